/*
 * Serves cached replay JSON files to other apps through a read-only content provider, and stores a
 * reference sidecar beside each cached replay. file maps a match key and version to a path: under
 * the cache directory in a per-account folder when cloud sync is enabled, otherwise under the
 * files directory. uri builds the matching content URI and resolve reverses it, so the two must
 * stay in step. Shared replays use a separate "shared/<id>" path that is handed to
 * SharedBattleView.
 */
package cn.vallanor.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

public final class ReplayFiles extends ContentProvider {
    /**
     * Any failure returns null rather than throwing, including a missing, linked or oversized
     * sidecar, or one that ReplayLaunch.cached no longer accepts against the replay file.
     */
    static JSONObject reference(Context context, String key, String version) {
        try {
            File file = file(context, key, version);
            File reference = new File(file.getPath() + ".reference.json");
            if (!reference.isFile() || Files.isSymbolicLink(reference.toPath())
                    || reference.length() > 65536) return null;
            final JSONObject value;
            try (InputStream input = new AtomicFile(reference).openRead()) {
                // The read is also given the same 65536-byte limit as the length check above.
                value = new JSONObject(new String(ReplayHotCatalog.read(input, 65536), StandardCharsets.UTF_8));
            }
            return ReplayLaunch.cached(file, value) ? value : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    static void saveReference(Context context, String key, String version, JSONObject value)
            throws Exception {
        File file = file(context, key, version);
        // A reference with available set to false, or one the cached file does not satisfy, is
        // refused; a missing available flag counts as true.
        if (!value.optBoolean("available", true) || !ReplayLaunch.cached(file, value)) {
            throw new IOException("回放引用与缓存不一致");
        }
        AtomicFile target = new AtomicFile(new File(file.getPath() + ".reference.json"));
        // AtomicFile writes aside and replaces the sidecar only on finishWrite, and failWrite
        // discards the partial output, so readers see either the old or the new reference.
        FileOutputStream output = target.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            target.finishWrite(output);
        } catch (Exception exception) {
            target.failWrite(output);
            throw exception;
        }
    }

    static File file(Context context, String key, String version) {
        // Both arguments need digits around one colon, so key "12:34" with version "5:6" becomes
        // "12-34_5-6.json", the shape resolve accepts.
        if (!key.matches("[0-9]+:[0-9]+") || !version.matches("[0-9]+:[0-9]+")) {
            throw new IllegalArgumentException("对局标识无效");
        }
        File root = new File(CloudSync.enabled(context) ? context.getCacheDir()
                : context.getFilesDir(), "replays");
        if (CloudSync.enabled(context)) root = new File(root, scope(context));
        return new File(root, key.replace(':', '-') + "_"
                + version.replace(':', '-') + ".json");
    }

    private static String scope(Context context) {
        try {
            ProductSession session = CloudSync.session(context);
            // The folder name is a hash of endpoint and user, so switching accounts changes the
            // folder and URIs issued for the old one stop resolving.
            return CloudApi.sha256((session.endpoint + "\n" + session.user)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception exception) {
            throw new IllegalStateException("回放账号不可用", exception);
        }
    }

    static Uri uri(Context context, File file) {
        Uri.Builder builder = new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".replays");
        // With cloud sync the URI carries the scope folder as an extra segment, which resolve
        // compares against the current session.
        if (CloudSync.enabled(context)) builder.appendPath(file.getParentFile().getName());
        return builder.appendPath(file.getName()).build();
    }

    static Uri sharedUri(Context context, String id) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".replays")
                .appendPath("shared").appendPath(id).build();
    }

    private File resolve(Uri uri) throws FileNotFoundException {
        if ((getContext().getPackageName() + ".replays").equals(uri.getAuthority())
                && uri.getPathSegments().size() == 2
                && "shared".equals(uri.getPathSegments().get(0))) {
            try {
                return SharedBattleView.file(getContext(), uri.getPathSegments().get(1));
            } catch (Exception exception) {
                throw new FileNotFoundException("分享回放已失效");
            }
        }
        String name = uri.getLastPathSegment();
        boolean cloud = CloudSync.enabled(getContext());
        // The expected segment count follows the current cloud setting, so a URI built before that
        // setting changed is rejected. The name pattern keeps separators and dot segments out of
        // the path.
        if (!(getContext().getPackageName() + ".replays").equals(uri.getAuthority())
                || uri.getPathSegments().size() != (cloud ? 2 : 1) || name == null
                || !name.matches("[0-9]+-[0-9]+_[0-9]+-[0-9]+\\.json")) {
            throw new FileNotFoundException("回放地址无效");
        }
        Context context = getContext();
        File root = new File(cloud ? context.getCacheDir() : context.getFilesDir(), "replays");
        if (cloud) {
            String scope;
            try { scope = scope(getContext()); } catch (RuntimeException exception) {
                throw new FileNotFoundException("回放账号已失效");
            }
            if (!scope.equals(uri.getPathSegments().get(0))) {
                throw new FileNotFoundException("回放账号已变化");
            }
            root = new File(root, scope);
        }
        return new File(root, name);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/json";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only plain "r" mode is accepted, and the descriptor is always opened read-only.
        if (!"r".equals(mode)) throw new FileNotFoundException("只允许读取回放");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sort) {
        try {
            // Projection, selection and sort are ignored. The cursor always has one row with a
            // fixed display name and the file's length, and null is returned when the URI does not
            // resolve.
            File file = resolve(uri);
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"对局回放.json", file.length()});
            return cursor;
        } catch (FileNotFoundException exception) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider exposes no writes: insert, update and delete all throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
