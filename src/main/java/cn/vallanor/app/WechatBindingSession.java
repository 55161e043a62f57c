/*
 * Keeps one stored WeChat binding attempt in the wechat_waiting table and moves it through the
 * statuses awaiting, exchanging and delivered. begin() replaces whatever row exists. Every later
 * step first goes through load(), which rejects the row when its attempt id, generation, boot,
 * expiry window or cloud-sync owner no longer match. attach() stores a lease, claim() turns
 * awaiting into exchanging only for that lease, and delivered() finishes it, so calls must run in
 * that order. QR image URIs kept on the row are deleted from the media store whenever the row is
 * replaced or removed.
 */
package cn.vallanor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.util.Arrays;

final class WechatBindingSession {
    static final class Waiting {
        final String attempt;
        final long generation;
        final String owner;
        final String endpoint;
        final String expected;
        final String state;
        final long expires;
        final int boot;
        final long created;
        final String status;
        final String qr;
        final String lease;

        /**
         * Columns are read by position, so this order must match the SELECT column list in load().
         */
        Waiting(Cursor cursor) {
            attempt = cursor.getString(0);
            generation = cursor.getLong(1);
            owner = cursor.getString(2);
            endpoint = cursor.getString(3);
            expected = cursor.getString(4);
            state = cursor.getString(5);
            expires = cursor.getLong(6);
            boot = cursor.getInt(7);
            created = cursor.getLong(8);
            status = cursor.getString(9);
            qr = cursor.getString(10);
            lease = cursor.getString(11);
        }

        /**
         * Rebuilds the authorization from the stored state instead of drawing a new one. A stored
         * state of the wrong shape throws IllegalArgumentException, which reason() reports as
         * storage_failed.
         */
        WechatH5Auth authorization() {
            return new WechatH5Auth(state, expires);
        }
    }

    static void createSchema(SQLiteDatabase db) {
        // The primary key plus CHECK(slot=1) allows at most one row, which is why every query uses
        // slot=1 and begin() deletes before inserting.
        db.execSQL("CREATE TABLE wechat_waiting(slot INTEGER PRIMARY KEY CHECK(slot=1),attempt TEXT NOT NULL,generation INTEGER NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,expected_account TEXT NOT NULL,state TEXT NOT NULL,expires_elapsed INTEGER NOT NULL,boot_count INTEGER NOT NULL,created_wall INTEGER NOT NULL,status TEXT NOT NULL,qr_uri TEXT NOT NULL DEFAULT '',lease TEXT NOT NULL DEFAULT '')");
    }

    // Device boot counter, or -1 when unavailable. A waiting attempt is only valid within the
    // boot it was created in, since its expiry uses the elapsed-realtime clock.
    static int boot(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
    }

    /**
     * A null owner is stored as an empty owner and endpoint, which load() later requires while
     * cloud sync is off.
     */
    static void begin(Context context, String attempt, long generation, ProductSession owner,
            String expectedAccount) throws Exception {
        WechatH5Auth auth = new WechatH5Auth();
        int boot = boot(context);
        if (boot < 0) throw new IOException("无法确认授权等待期限");
        ContentValues values = new ContentValues();
        values.put("slot", 1);
        values.put("attempt", attempt);
        values.put("generation", generation);
        values.put("owner", owner == null ? "" : owner.user);
        values.put("endpoint", owner == null ? "" : owner.endpoint);
        values.put("expected_account", expectedAccount == null ? "" : expectedAccount);
        values.put("state", auth.state());
        values.put("expires_elapsed", auth.expiresAt());
        values.put("boot_count", boot);
        values.put("created_wall", System.currentTimeMillis());
        values.put("status", "awaiting");
        String oldQr;
        try (BattleStore store = new BattleStore(context)) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Replace any earlier attempt, remembering its QR image so it can be deleted.
                try (Cursor old = db.rawQuery("SELECT qr_uri FROM wechat_waiting WHERE slot=1", null)) {
                    oldQr = old.moveToFirst() ? old.getString(0) : "";
                }
                // Doing the delete and the insert in one transaction means a reader never sees
                // zero or two rows, and a failure keeps the previous attempt.
                db.delete("wechat_waiting", null, null);
                db.insertOrThrow("wechat_waiting", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The old image is deleted only after the commit; if the transaction throws, this line is
        // skipped and the previous row keeps its image.
        deleteQr(context, oldQr);
        event(attempt, "wechat_binding", "started", "");
    }

    static Waiting load(Context context, String attempt, long generation) throws Exception {
        return load(context, attempt, generation, false);
    }

    // Like load(), but skips the boot and expiry checks so an expired attempt can still be found.
    static Waiting forReopen(Context context, String attempt, long generation) throws Exception {
        return load(context, attempt, generation, true);
    }

    /**
     * Every failure is an IOException whose message is one of the codes that reason() passes
     * through.
     */
    private static Waiting load(Context context, String attempt, long generation, boolean reopen) throws Exception {
        Waiting waiting;
        try (BattleStore store = new BattleStore(context); Cursor cursor = store.getReadableDatabase()
                .rawQuery("SELECT attempt,generation,owner,endpoint,expected_account,state,expires_elapsed,boot_count,created_wall,status,qr_uri,lease FROM wechat_waiting WHERE slot=1", null)) {
            if (!cursor.moveToFirst()) throw new IOException("no_active_attempt");
            waiting = new Waiting(cursor);
        }
        if (!waiting.attempt.equals(attempt)) throw new IOException("no_active_attempt");
        if (waiting.generation != generation) throw new IOException("generation_mismatch");
        // A row counts as expired on a different boot, once now reaches expires, or when expires
        // is more than ten minutes ahead. Example: begin() at elapsed 1,000,000 ms stores
        // 1,600,000; a load at 1,599,999 passes, and one at 1,600,000 throws expired.
        if (!reopen && (waiting.boot < 0 || waiting.boot != boot(context)
                || SystemClock.elapsedRealtime() >= waiting.expires
                || waiting.expires - SystemClock.elapsedRealtime() > 10L * 60L * 1000L))
            throw new IOException("expired");
        // With cloud sync on, the stored user and endpoint must equal the current session; with it
        // off, both must be empty, so switching the sync mode either way ends the attempt.
        if (CloudSync.enabled(context)) {
            ProductSession current = CloudSync.session(context);
            if (!waiting.owner.equals(current.user) || !waiting.endpoint.equals(current.endpoint))
                throw new IOException("owner_changed");
        } else if (!waiting.owner.isEmpty() || !waiting.endpoint.isEmpty()) {
            throw new IOException("owner_changed");
        }
        return waiting;
    }

    /**
     * Only the listed messages pass through unchanged; anything else, including a null message or
     * an SQLite error, becomes storage_failed.
     */
    static String reason(Exception error) {
        String message = error.getMessage();
        if (Arrays.asList("no_active_attempt", "generation_mismatch", "expired", "owner_changed",
                "consumed", "expected_account_mismatch", "sdk_response_invalid").contains(message)) return message;
        return "storage_failed";
    }

    static boolean absent(Context context) {
        try (BattleStore store = new BattleStore(context); Cursor cursor = store.getReadableDatabase()
                .rawQuery("SELECT 1 FROM wechat_waiting WHERE slot=1", null)) {
            return !cursor.moveToFirst();
        }
    }

    /**
     * forReopen is needed because load() would throw expired for exactly the rows this method
     * retires. Attempt, generation and owner mismatches still throw.
     */
    static boolean retireExpired(Context context, String attempt, long generation) throws Exception {
        Waiting waiting = forReopen(context, attempt, generation);
        if (!waiting.status.equals("awaiting")) return false;
        // Mirrors the boot and expiry test in load().
        if (waiting.boot >= 0 && waiting.boot == boot(context)
                && SystemClock.elapsedRealtime() < waiting.expires
                && waiting.expires - SystemClock.elapsedRealtime() <= 10L * 60L * 1000L) return false;
        int deleted;
        try (BattleStore store = new BattleStore(context)) {
            // Repeating the awaiting condition means a row claimed since the read above is left
            // alone, and the method then returns false without touching its image.
            deleted = store.getWritableDatabase().delete("wechat_waiting",
                    "attempt=? AND generation=? AND status='awaiting'", new String[]{
                            attempt, Long.toString(generation)});
        }
        if (deleted != 1) return false;
        deleteQr(context, waiting.qr);
        return true;
    }

    static Waiting attach(Context context, String attempt, long generation, String lease) throws Exception {
        // Only a still-valid awaiting attempt can take a lease; both the load and the update
        // below require the awaiting status.
        if (!"awaiting".equals(load(context, attempt, generation).status)) throw new IOException("consumed");
        ContentValues values = new ContentValues();
        values.put("lease", lease);
        try (BattleStore store = new BattleStore(context)) {
            // The status condition closes the gap after the load: a row that left awaiting in
            // between matches nothing, and consumed is thrown. Attaching again replaces the
            // earlier lease.
            if (store.getWritableDatabase().update("wechat_waiting", values,
                    "attempt=? AND generation=? AND status='awaiting'",
                    new String[]{attempt, Long.toString(generation)}) != 1)
                throw new IOException("consumed");
        }
        return load(context, attempt, generation);
    }

    /**
     * Returns false rather than throwing when another lease is stored or the row already left
     * awaiting; an invalid or expired attempt still throws from load().
     */
    static boolean claim(Context context, String attempt, long generation, String lease) throws Exception {
        load(context, attempt, generation);
        ContentValues values = new ContentValues();
        values.put("status", "exchanging");
        try (BattleStore store = new BattleStore(context)) {
            return store.getWritableDatabase().update("wechat_waiting", values,
                    "attempt=? AND generation=? AND lease=? AND status='awaiting'",
                    new String[]{attempt, Long.toString(generation), lease}) == 1;
        }
    }

    static void delivered(Context context, String attempt, long generation, String lease) throws Exception {
        load(context, attempt, generation);
        ContentValues values = new ContentValues();
        values.put("status", "delivered");
        try (BattleStore store = new BattleStore(context)) {
            // The row must still be exchanging under the same lease, so a second call for the same
            // attempt throws consumed.
            if (store.getWritableDatabase().update("wechat_waiting", values,
                    "attempt=? AND generation=? AND lease=? AND status='exchanging'",
                    new String[]{attempt, Long.toString(generation), lease}) != 1)
                throw new IOException("consumed");
        }
    }

    /**
     * The qr_uri='' condition keeps the first saved URI, and a later save returns false. Every
     * failure, including a load() rejection, is reported as false.
     */
    static boolean saveQr(Context context, String attempt, long generation, Uri uri) {
        try {
            load(context, attempt, generation);
            ContentValues values = new ContentValues();
            values.put("qr_uri", uri.toString());
            try (BattleStore store = new BattleStore(context)) {
                return store.getWritableDatabase().update("wechat_waiting", values,
                        "attempt=? AND status='awaiting' AND qr_uri=''", new String[]{attempt}) == 1;
            }
        } catch (Exception error) {
            return false;
        }
    }

    static void clear(Context context, String attemptId) {
        // An id that is not exactly 36 lowercase hex digits or hyphens is ignored.
        if (attemptId == null || !attemptId.matches("[a-f0-9-]{36}")) return;
        remove(context, attemptId);
    }

    static void invalidate(Context context) {
        remove(context, null);
    }

    /**
     * A null attemptId removes the single row whatever its attempt. On any error the image is
     * kept, since the row may still point to it.
     */
    private static void remove(Context context, String attemptId) {
        String qr = "";
        try (BattleStore store = new BattleStore(context)) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                String selection = attemptId == null ? "slot=1" : "attempt=?";
                String[] args = attemptId == null ? null : new String[]{attemptId};
                try (Cursor cursor = db.query("wechat_waiting", new String[]{"qr_uri"},
                        selection, args, null, null, null)) {
                    qr = cursor.moveToFirst() ? cursor.getString(0) : "";
                }
                db.delete("wechat_waiting", selection, args);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception ignored) {
            return;
        }
        deleteQr(context, qr);
    }

    /**
     * The image counts as present if it can be opened for reading. Otherwise qr_uri is cleared
     * only while it still holds this value, so a newer saved URI survives, and saveQr() can then
     * store a new one.
     */
    static String existingQr(Context context, Waiting waiting) {
        if (waiting.qr.isEmpty()) return "";
        try {
            ParcelFileDescriptor in = context.getContentResolver().openFileDescriptor(
                    Uri.parse(waiting.qr), "r");
            if (in != null) {
                try {
                    return waiting.qr;
                } finally {
                    in.close();
                }
            }
        } catch (Exception ignored) {
        }
        try (BattleStore store = new BattleStore(context)) {
            ContentValues reset = new ContentValues();
            reset.put("qr_uri", "");
            store.getWritableDatabase().update("wechat_waiting", reset,
                    "attempt=? AND qr_uri=?", new String[]{waiting.attempt, waiting.qr});
        } catch (Exception ignored) {
        }
        event(waiting.attempt, "wechat_handoff", "qr_missing", "");
        return "";
    }

    static void deleteQr(Context context, String value) {
        if (value == null || value.isEmpty()) return;
        try {
            Uri uri = Uri.parse(value);
            // Only content URIs under the media authority are deleted; other values, parse errors
            // and resolver errors are ignored.
            if ("content".equals(uri.getScheme()) && "media".equals(uri.getAuthority()))
                context.getContentResolver().delete(uri, null, null);
        } catch (Exception ignored) {
        }
    }

    static void event(String attemptId, String action, String outcome, String reason) {
        // Uses the same id check as clear(), so events for a malformed id are dropped.
        if (attemptId == null || !attemptId.matches("[a-f0-9-]{36}")) return;
        try (DiagnosticLog.Trace trace = DiagnosticLog.linked("wechat_binding", attemptId)) {
            trace.detail("attempt_id", attemptId);
            trace.stage(action);
            trace.result(outcome, reason);
        }
    }
}
