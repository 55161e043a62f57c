/*
 * Handles five bind-flow commands that run dispatches by name, and each one checks its JSON
 * payload strictly before acting. Mode switching, reopening and keep-waiting pass the attempt id
 * and generation to CampCoreBindActivity and turn its string outcome into a CampCoreEnvelope
 * response; the first two share switched, which re-reads the stored record on success. Saving a QR
 * loads the waiting session and reads the image from a content or data URI under a size cap. It
 * then writes the image atomically under the app files directory, records its file URI in the
 * wechat_waiting table and deletes every other file in that folder. Opening QQ checks the current
 * attempt, then launches the app on the UI thread and waits up to three seconds.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class CampCoreS1BindExtra {
    /**
     * Upper bound of 2 * 1024 * 1024 = 2,097,152. It caps the bytes read from a content URI and
     * the whole character length of a data URI, so a base64 data URI decodes to at most about
     * three quarters of that.
     */
    private static final int MAX_QR = 2 * 1024 * 1024;
    private static final String TAG = "camp-core";

    /**
     * Subfolder of getFilesDir for saved QR images; prune empties it of everything but the newest
     * image after each successful save.
     */
    private static final String QR_FOLDER = "wechat-qr";
    private static final String ATTEMPT_STALE = "\u8d26\u53f7\u6216\u6570\u636e\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d\u540e\u91cd\u8bd5\u3002";
    private static final String QR_INVALID = "\u4e8c\u7ef4\u7801\u65e0\u6548";
    private static final String QR_TOO_LARGE = "\u8fd4\u56de\u5185\u5bb9\u8fc7\u5927\uff0c\u8bf7\u7f29\u5c0f\u67e5\u8be2\u8303\u56f4\u540e\u91cd\u8bd5\u3002";
    private static final String QR_SAVE_FAILED = "\u4fdd\u5b58\u4e8c\u7ef4\u7801\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_SAVED_NOTICE = "\u4e8c\u7ef4\u7801\u5df2\u4fdd\u5b58\u5230\u76f8\u518c";
    private static final String QQ_OPEN_FAILED = "\u6253\u5f00 QQ\u672a\u5b8c\u6210\uff0c\u8bf7\u4ece\u76f8\u518c\u624b\u52a8\u626b\u7801\u3002";

    private CampCoreS1BindExtra() {
    }

    /**
     * A method name this class does not handle returns null; a null method throws
     * NullPointerException from the string switch.
     */
    static String run(Context context, Activity activity, String method, JSONObject payload) throws Exception {
        switch (method) {
            case "bindKeepWaiting":
                return bindKeepWaiting(payload);
            case "bindSwitchMode":
                return bindSwitchMode(context, payload);
            case "bindReopen":
                return bindReopen(context, payload);
            case "bindSaveQr":
                return bindSaveQr(context, payload);
            case "bindOpenQq":
                return bindOpenQq(context, activity, payload);
            default:
                return null;
        }
    }

    /**
     * A missing generation becomes -1 through number and is rejected like a negative one. Only
     * not_authorizing gets its own rejection here, and every other outcome goes through switched
     * with the reopen failure message.
     */
    private static String bindReopen(Context context, JSONObject payload) throws Exception {
        exact(payload, "attemptId", "generation");
        String attemptId = attempt(payload);
        long generation = number(payload, "generation", -1L);
        if (generation < 0) throw new CampCoreService.BadRequest();
        String result = CampCoreBindActivity.reopen(attemptId, generation);
        if ("not_authorizing".equals(result)) return CampCoreEnvelope.rejected("not_authorizing",
                "\u6388\u6743\u9875\u5df2\u5173\u95ed\uff0c\u8bf7\u8fd4\u56de\u6838\u5bf9\u540e\u91cd\u65b0\u8fde\u63a5\u3002");
        return switched(context, result, "\u91cd\u65b0\u6253\u5f00\u6388\u6743\u9875\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u3002");
    }

    /**
     * Maps keepWaiting outcomes straight to envelopes and, unlike switched, does not re-read the
     * record. Any string other than the four listed counts as a finished flow and is reported
     * STALE.
     */
    private static String bindKeepWaiting(JSONObject payload) throws Exception {
        exact(payload, "attemptId", "generation");
        String attemptId = attempt(payload);
        long generation = number(payload, "generation", -1L);
        if (generation < 0) throw new CampCoreService.BadRequest();
        String result = CampCoreBindActivity.keepWaiting(attemptId, generation);
        switch (result) {
            case "accepted":
                return CampCoreEnvelope.accepted("");
            case "not_waiting":
                return CampCoreEnvelope.rejected("not_waiting", "");
            case "busy":
                return CampCoreEnvelope.rejected("busy", "");
            case "failed":
                return CampCoreEnvelope.fail("INTERNAL",
                        "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002");
            default:
                return CampCoreEnvelope.fail("STALE",
                        "\u7ed1\u5b9a\u6d41\u7a0b\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002");
        }
    }

    private static String bindSwitchMode(Context context, JSONObject payload) throws Exception {
        exact(payload, "attemptId", "generation", "mode");
        String attemptId = attempt(payload);
        long generation = number(payload, "generation", -1L);
        if (generation < 0) throw new CampCoreService.BadRequest();
        Object rawMode = payload.opt("mode");
        // opt returns the raw JSON value, so a numeric or boolean mode is rejected here rather
        // than converted to text.
        if (!(rawMode instanceof String)) throw new CampCoreService.BadRequest();
        String mode = (String) rawMode;
        if (!"wechat".equals(mode) && !"qq_qr".equals(mode) && !"qq_password".equals(mode)) {
            throw new CampCoreService.BadRequest();
        }
        String result = CampCoreBindActivity.switchMode(attemptId, generation, mode);
        if ("not_switchable".equals(result)) return CampCoreEnvelope.rejected("not_switchable",
                "\u5f53\u524d\u72b6\u6001\u65e0\u6cd5\u5207\u6362\u767b\u5f55\u65b9\u5f0f\uff0c\u8bf7\u8fd4\u56de\u6838\u5bf9\u3002");
        return switched(context, result, "\u65e0\u6cd5\u6253\u5f00\u6388\u6743\u9875\u9762\uff0c\u8bf7\u91cd\u8bd5\u3002");
    }

    /**
     * On accepted it re-reads the stored bind record instead of echoing the request, so the
     * response carries the attempt and generation now stored. A missing record, an empty attempt
     * or a negative generation is reported STALE, and so is any unknown outcome string.
     */
    private static String switched(Context context, String result, String failedMessage) throws Exception {
        switch (result) {
            case "busy":
                return CampCoreEnvelope.rejected("busy", "");
            case "failed":
                return CampCoreEnvelope.fail("INTERNAL", failedMessage);
            case "accepted":
                JSONObject record = CampCoreBindActivity.record(context);
                String returnedAttempt = record == null ? "" : record.optString("attempt", "");
                long returnedGeneration = record == null ? -1L : record.optLong("generation", -1L);
                if (returnedAttempt.isEmpty() || returnedGeneration < 0) {
                    return CampCoreEnvelope.fail("STALE", "\u7ed1\u5b9a\u6d41\u7a0b\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002");
                }
                JSONObject dispositionResult = new JSONObject();
                dispositionResult.put("accepted", true);
                dispositionResult.put("attemptId", returnedAttempt);
                dispositionResult.put("generation", returnedGeneration);
                // record is non-null here because a null record yields an empty attempt and
                // returns above; mode and channel default to empty strings.
                dispositionResult.put("mode", record.optString("mode", ""));
                dispositionResult.put("channel", record.optString("channel", ""));
                return CampCoreEnvelope.ok(dispositionResult);
            default:
                return CampCoreEnvelope.fail("STALE", "\u7ed1\u5b9a\u6d41\u7a0b\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5\u3002");
        }
    }

    /**
     * The steps run in a fixed order: check the session, read and write the image, update the row
     * conditionally, and prune old files only after that update succeeds. A failed or non-matching
     * update deletes the new file, so this call leaves no unreferenced image behind.
     */
    private static String bindSaveQr(Context context, JSONObject payload) throws Exception {
        exact(payload, "attemptId", "generation", "uri");
        String attemptId = attempt(payload);
        long generation = number(payload, "generation", -1L);
        if (generation < 0) throw new CampCoreService.BadRequest();
        Object rawUri = payload.opt("uri");
        if (!(rawUri instanceof String)) throw new CampCoreService.BadRequest();
        String uri = (String) rawUri;
        WechatBindingSession.Waiting waiting;
        try {
            waiting = WechatBindingSession.load(context, attemptId, generation);
        } catch (Exception e) {
            // A storage failure while loading is INTERNAL; any other load error means the attempt
            // or generation no longer matches and is STALE.
            if ("storage_failed".equals(WechatBindingSession.reason(e))) {
                return CampCoreEnvelope.fail("INTERNAL", QR_SAVE_FAILED);
            }
            return CampCoreEnvelope.fail("STALE", ATTEMPT_STALE);
        }
        // The awaiting status is checked here and again in store's SQL, since the row can change
        // between the load and the update.
        if (!"awaiting".equals(waiting.status)) return CampCoreEnvelope.fail("STALE", ATTEMPT_STALE);
        byte[] bytes;
        // Only content and data URIs are accepted, and the prefix checks are case-sensitive; every
        // other scheme falls to the final branch as invalid.
        if (uri.startsWith("content://")) {
            try {
                bytes = content(context, uri);
            } catch (TooLarge e) {
                return CampCoreEnvelope.fail("TOO_LARGE", QR_TOO_LARGE);
            } catch (Exception e) {
                return CampCoreEnvelope.fail("BAD_REQUEST", QR_INVALID);
            }
        } else if (uri.startsWith("data:")) {
            // The limit counts the whole URI string, header included, and is checked before any
            // decoding happens.
            if (uri.length() > MAX_QR) return CampCoreEnvelope.fail("TOO_LARGE", QR_TOO_LARGE);
            bytes = dataUrl(uri);
        } else {
            return CampCoreEnvelope.fail("BAD_REQUEST", QR_INVALID);
        }
        // dataUrl returns null for a bad header or bad base64, and an empty stream gives zero
        // bytes; both count as an invalid QR.
        if (bytes == null || bytes.length == 0) return CampCoreEnvelope.fail("BAD_REQUEST", QR_INVALID);
        File folder = new File(context.getFilesDir(), QR_FOLDER);
        // The file is named after the validated attempt id, so a second save for the same attempt
        // replaces the earlier image.
        File output = new File(folder, attemptId + ".png");
        try {
            write(folder, output, bytes);
        } catch (Exception e) {
            return CampCoreEnvelope.fail("INTERNAL", QR_SAVE_FAILED);
        }
        try {
            // false means no row matched the attempt, generation and awaiting status, so the
            // session changed after load.
            if (!store(context, attemptId, generation, Uri.fromFile(output).toString())) {
                output.delete();
                return CampCoreEnvelope.fail("STALE", ATTEMPT_STALE);
            }
        } catch (Exception e) {
            output.delete();
            return CampCoreEnvelope.fail("INTERNAL", QR_SAVE_FAILED);
        }
        // Pruning waits until the database points at the new file, so the file it keeps is the one
        // just recorded.
        prune(folder, output.getName());
        return CampCoreEnvelope.ok(new JSONObject()
                .put("saved", true)
                .put("qrAvailable", true)
                .put("qqPackageAvailable", qqInstalled(context)));
    }

    /**
     * Only attemptId is needed; it is compared case-insensitively with the stored record's
     * attempt, and no generation is checked. A missing QQ package is returned as an ok envelope
     * with opened false and the saved-image notice, not as an error.
     */
    private static String bindOpenQq(Context context, Activity activity, JSONObject payload) throws Exception {
        exact(payload, "attemptId");
        String attemptId = attempt(payload);
        JSONObject record = CampCoreBindActivity.record(context);
        String currentAttempt = record == null ? "" : record.optString("attempt", "");
        if (currentAttempt.isEmpty() || !currentAttempt.equalsIgnoreCase(attemptId)) {
            return CampCoreEnvelope.fail("STALE", ATTEMPT_STALE);
        }
        if (!qqInstalled(context)) {
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("opened", false)
                    .put("qqPackageAvailable", false)
                    .put("reason", "qq_missing")
                    .put("message", QQ_SAVED_NOTICE));
        }
        // The launch needs a live activity; a null or finishing one means the bind page is gone
        // and is reported STALE.
        if (activity == null || activity.isFinishing()) {
            return CampCoreEnvelope.fail("STALE",
                    "\u9875\u9762\u5df2\u5173\u95ed\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u7ed1\u5b9a\u9875\u3002");
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE);
        // The latch and launchError carry the UI-thread outcome back to this thread. The latch is
        // counted down in finally, so the wait ends whether or not startActivity throws.
        AtomicReference<Throwable> launchError = new AtomicReference<>();
        CountDownLatch launched = new CountDownLatch(1);
        // Start QQ on the UI thread and wait briefly for the outcome.
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(launch);
            } catch (Exception e) {
                launchError.set(e);
            } finally {
                launched.countDown();
            }
        });
        try {
            // If the launch has not run within three seconds, a placeholder IOException is
            // recorded, and compareAndSet keeps any real error set first. The posted launch may
            // still run later even though opened false is returned.
            if (!launched.await(3, TimeUnit.SECONDS)) {
                launchError.compareAndSet(null, new IOException("qq launch"));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up still sees the interruption.
            Thread.currentThread().interrupt();
            launchError.compareAndSet(null, e);
        }
        // A launch failure is reported inside an ok envelope, with opened false and reason
        // qq_unavailable, rather than as an error code.
        if (launchError.get() != null) {
            Log.w(TAG, "qq launch failed", launchError.get());
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("opened", false)
                    .put("qqPackageAvailable", true)
                    .put("reason", "qq_unavailable")
                    .put("message", QQ_OPEN_FAILED));
        }
        return CampCoreEnvelope.ok(new JSONObject()
                .put("opened", true)
                .put("qqPackageAvailable", true));
    }

    /**
     * The package counts as installed only if it has a launch intent, so a package with no launch
     * intent counts as missing.
     */
    private static boolean qqInstalled(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(QQ_PACKAGE) != null;
    }

    private static byte[] dataUrl(String value) {
        int comma = value.indexOf(',');
        // The comma must fall between indexes 6 and 160, so the header after "data:" is 1 to 155
        // characters. For data:image/png;base64,AAAA the comma is at 21 and the header is
        // image/png;base64. The header is lowercased before its checks, and a decode error becomes
        // null, not an exception.
        if (comma < 6 || comma > 160) return null;
        String header = value.substring(5, comma).toLowerCase(Locale.ROOT);
        if (!header.startsWith("image/") || !header.endsWith(";base64")) return null;
        String data = value.substring(comma + 1);
        if (data.isEmpty()) return null;
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] content(Context context, String value) throws Exception {
        // Reads in 8 KiB chunks and throws TooLarge as soon as the running total passes MAX_QR, so
        // exactly 2,097,152 bytes still passes. A null stream from the resolver raises an
        // IOException, which the caller maps to an invalid QR.
        try (InputStream input = context.getContentResolver().openInputStream(Uri.parse(value))) {
            if (input == null) throw new IOException("qr source");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) > 0) {
                total += read;
                if (total > MAX_QR) throw new TooLarge();
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    // Writes to a temporary file first and renames it into place.
    private static void write(File folder, File output, byte[] bytes) throws IOException {
        // Creates the folder on first use. The bytes are flushed and synced before the rename, so
        // they are on disk before the file appears under its final name, and the finally block
        // removes the temporary file whenever the write or rename fails.
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("qr folder");
        File temporary = new File(folder, output.getName() + ".tmp");
        boolean committed = false;
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(bytes);
                stream.flush();
                stream.getFD().sync();
            }
            committed = temporary.renameTo(output);
            if (!committed) throw new IOException("qr rename");
        } finally {
            if (!committed) temporary.delete();
        }
    }

    private static boolean store(Context context, String attemptId, long generation,
                                 String uri) throws Exception {
        // The WHERE clause repeats the attempt, generation and awaiting checks. Success needs
        // exactly one updated row, so zero or several return false; the store is closed by
        // try-with-resources.
        ContentValues values = new ContentValues();
        values.put("qr_uri", uri);
        try (BattleStore store = new BattleStore(context)) {
            SQLiteDatabase database = store.getWritableDatabase();
            return database.update("wechat_waiting", values,
                    "attempt=? AND generation=? AND status='awaiting'",
                    new String[] {attemptId, Long.toString(generation)}) == 1;
        }
    }

    /**
     * Deletes every entry except keep, including images from other attempts and leftover .tmp
     * files. A null listing is ignored, as are deletes that fail.
     */
    private static void prune(File folder, String keep) {
        File[] files = folder.listFiles();
        if (files == null) return;
        for (File candidate : files) {
            if (!keep.equals(candidate.getName())) candidate.delete();
        }
    }

    /**
     * Turns CampCoreValidation's payload error into BadRequest, so every handler throws a single
     * exception type for bad input.
     */
    private static void exact(JSONObject payload, String... names)
            throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(payload, names);
        } catch (CampCoreValidation.InvalidPayload e) {
            throw new CampCoreService.BadRequest();
        }
    }

    private static String attempt(JSONObject payload) throws CampCoreService.BadRequest {
        // optString turns a missing value into the empty string and a number into its text form;
        // either must then pass validArchiveId.
        String value = payload.optString("attemptId", "");
        if (!CampCoreValidation.validArchiveId(value)) throw new CampCoreService.BadRequest();
        return value;
    }

    private static long number(JSONObject payload, String name, long missingValue)
            throws CampCoreService.BadRequest {
        // An absent key or JSON null returns missingValue; callers pass -1 so that their own
        // negative check rejects absence. The string "3", 2.5, -1 and NaN are rejected, while 3.0
        // passes and becomes 3.
        if (!payload.has(name) || payload.isNull(name)) return missingValue;
        Object raw = payload.opt(name);
        if (!(raw instanceof Number)) throw new CampCoreService.BadRequest();
        double value = ((Number) raw).doubleValue();
        // Accept only non-negative integers a JavaScript number holds exactly.
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < 0 || value > 9007199254740991d) {
            throw new CampCoreService.BadRequest();
        }
        return (long) value;
    }

    /**
     * Thrown by content so bindSaveQr can tell an oversized source from other read failures.
     */
    private static final class TooLarge extends Exception {
    }
}
