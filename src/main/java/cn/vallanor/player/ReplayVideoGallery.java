/*
 * Moves a finished replay video into the shared gallery through MediaStore in steps that can be
 * resumed. copy inserts a pending item under a staging name and writes the file, publish gives it
 * the display name and clears the pending flag, and recover settles a staged export after an
 * interruption. Each step first calls ReplayVideo, passing the URI string once it exists, and
 * stops with an IOException if that returns false. recover returns the URI of an item that is
 * already published, or deletes leftover pending items and returns null.
 */
package cn.vallanor.player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;

final class ReplayVideoGallery {
    private static final String DIRECTORY = "Movies/皇室营地/";
    private static final String NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String PENDING = MediaStore.MediaColumns.IS_PENDING;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private ReplayVideoGallery() {
    }

    private static String stagingName(String id) {
        return "camp-export-" + id + ".mp4";
    }

    /**
     * ReplayVideo is called twice: first with no URI before the insert, then with the new URI so
     * that recover can find the item by it. Copying zero bytes counts as a failure.
     */
    static Uri copy(Context context, File source, String id) throws Exception {
        if (!ReplayVideo.stageGallery(context, id, null)) {
            throw new IOException("Replay export is no longer running");
        }
        var values = new ContentValues();
        values.put(NAME, stagingName(id));
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, DIRECTORY);
        // A pending item stays hidden from other apps until publish clears the flag.
        values.put(PENDING, 1);
        var resolver = context.getContentResolver();
        var uri = resolver.insert(VIDEOS, values);
        if (uri == null) {
            throw new IOException("Gallery storage unavailable");
        }
        if (!ReplayVideo.stageGallery(context, id, uri.toString())) {
            throw new IOException("Replay export is no longer running");
        }
        try (var output = resolver.openOutputStream(uri)) {
            if (output == null || Files.copy(source.toPath(), output) <= 0) {
                throw new IOException("Missing gallery video");
            }
        }
        return uri;
    }

    /**
     * The update has to change exactly one row, or the save is treated as unconfirmed.
     */
    static void publish(Context context, Uri uri, String id) throws Exception {
        if (!ReplayVideo.beginGalleryPublish(context, id, uri.toString())) {
            throw new IOException("Replay export is no longer running");
        }
        var values = new ContentValues();
        values.put(NAME, ReplayVideo.displayName(context, id));
        values.put(PENDING, 0);
        if (context.getContentResolver().update(uri, values, null, null) != 1) {
            throw new IOException("Gallery save not confirmed");
        }
    }

    /**
     * MATCH_INCLUDE makes pending items visible to these queries. With a recorded URI, a missing
     * row gives null, a published row returns the URI, and a still-pending row is deleted.
     */
    static String recover(Context context, JSONObject staged) throws IOException {
        var resolver = context.getContentResolver();
        var arguments = new Bundle();
        arguments.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        String uriText = staged.optString("gallery_uri");
        if (!uriText.isEmpty()) {
            var uri = Uri.parse(uriText);
            int pending;
            try (var cursor = resolver.query(uri, new String[]{PENDING}, arguments, null)) {
                if (cursor == null) {
                    throw new IOException("Gallery save state unavailable");
                }
                if (!cursor.moveToFirst()) {
                    return null;
                }
                pending = cursor.getInt(0);
            }
            if (pending == 0) {
                return uriText;
            }
            removePending(context, uri);
            return null;
        }
        // Without a recorded URI, remove any staged item left behind under the staging name
        arguments.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + PENDING + "=1");
        arguments.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{stagingName(staged.optString("id")), DIRECTORY});
        try (var cursor = resolver.query(VIDEOS, new String[]{MediaStore.MediaColumns._ID}, arguments, null)) {
            if (cursor == null) {
                throw new IOException("Pending gallery items unavailable");
            }
            while (cursor.moveToNext()) {
                removePending(context, ContentUris.withAppendedId(VIDEOS, cursor.getLong(0)));
            }
        }
        return null;
    }

    private static void removePending(Context context, Uri uri) throws IOException {
        // The selection matches only a pending row; if the row was published meanwhile or is
        // already gone, nothing is deleted and this throws.
        if (context.getContentResolver().delete(uri, PENDING + "=1", null) != 1) {
            throw new IOException("Pending gallery video was not removed");
        }
    }
}
