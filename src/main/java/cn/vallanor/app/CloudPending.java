/*
 * Keeps a per-user, per-endpoint queue of cloud work in the SQLite table "pending", with three
 * kinds of task: "batch" and "replay" uploads, and "replay-fetch" jobs. Uploads are enqueued
 * through add or addTo. The upload loop takes one row from next, streams its body with payload,
 * and then deletes it with acknowledged or reschedules it with failed or blocked. Replay fetches
 * use fetchTasks or fetchEligible to choose rows, fetchStarted to mark them and fetchFailed to
 * record a coded error and a backoff. Every query filters on the session's user and endpoint, and
 * retry_at holds the schedule: a time in millis, 0 to run now, or Long.MAX_VALUE
 * (9223372036854775807) to hold the row until it is checked by hand.
 */
package cn.vallanor.app;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/**
 * Owns its BattleStore, so it should be used in try-with-resources; close releases the store's
 * database.
 */
final class CloudPending implements AutoCloseable {
    /**
     * Application context, kept for the analytics calls that blocked and failed make after
     * construction.
     */
    private final Context context;
    private final BattleStore store;

    /**
     * getApplicationContext keeps the queue from holding on to the caller's shorter-lived context.
     */
    CloudPending(Context context) { this.context = context.getApplicationContext(); store = new BattleStore(context); }
    private android.database.sqlite.SQLiteDatabase db() { return store.getWritableDatabase(); }
    android.database.sqlite.SQLiteDatabase getReadableDatabaseForCheck() { return store.getReadableDatabase(); }
    private android.database.sqlite.SQLiteDatabase readableDb() { return store.getReadableDatabase(); }
    @Override public void close() { store.close(); }

    /**
     * Opens a writable database and enqueues in its own transaction; see addTo for the id rules.
     */
    String add(ProductSession session, String account, String name, String kind, String recordId, byte[] payload, long observedMillis) {
        return addTo(db(), session, account, name, kind, recordId, payload, observedMillis);
    }

    /**
     * Static, so a caller that already has a database open can enqueue through it. Returns the
     * task id, which is the existing id when a stable-id task is added twice.
     */
    static String addTo(android.database.sqlite.SQLiteDatabase database, ProductSession session, String account, String name, String kind, String recordId, byte[] payload, long observedMillis) {
        database.beginTransactionNonExclusive();
        String id;
        try {
            BattleStore.requireOwner(database, session.endpoint, session.user);
            // By default each call gets a fresh random id, so repeated adds make separate rows.
            id = UUID.randomUUID().toString();
            try {
                // Only a "batch" payload is parsed as JSON; short-circuiting skips the parse for
                // replay-fetch and every other kind.
                final boolean replayFetch = "replay-fetch".equals(kind);
                boolean durableBatchId =
                        !replayFetch
                                && "batch".equals(kind)
                                && "legacy_import".equals(
                                        new JSONObject(new String(payload, StandardCharsets.UTF_8))
                                                .optString("source"));
                // The stable name for replay-fetch is "replay-fetch", user, endpoint, account,
                // recordId and the payload's SHA-256, joined by newlines. A legacy-import batch
                // drops the kind and recordId parts, so the same import for the same account maps
                // to one id.
                if (replayFetch || durableBatchId) {
                    // 重复加入同一回放或同一旧版导入时使用由内容推导的稳定 ID。
                    id = UUID.nameUUIDFromBytes((("replay-fetch".equals(kind) ? kind + '\n' : "") + session.user + '\n' + session.endpoint + '\n' + account + '\n' + ("replay-fetch".equals(kind) ? recordId + '\n' : "") + CloudApi.sha256(payload)).getBytes(StandardCharsets.UTF_8)).toString();
                }
            } catch (Exception parseError) {
                // Any failure in this block, including a payload that is not JSON, ends the
                // transaction without marking it successful, so nothing is written.
                throw new IllegalArgumentException("待上传任务格式异常");
            }
            android.content.ContentValues value = new android.content.ContentValues();
            value.put("id", id);
            DiagnosticLog.Trace operation = DiagnosticLog.current();
            // Stores an empty string when no diagnostic operation is current, never null.
            value.put("diag_operation", operation != null ? operation.operationId : "");
            value.put("user_id", session.user); value.put("endpoint", session.endpoint);
            value.put("account", account); value.put("name", name); value.put("kind", kind);
            value.put("record_id", recordId); value.put("payload", payload); value.put("observed_at", observedMillis);
            // 已存在同 ID 的任务时忽略插入，只确认该任务确实在队列中。
            if (database.insertWithOnConflict("pending", null, value, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                // A -1 from the insert means either that the conflict was ignored or that the
                // insert failed. The lookup tells these apart, and it also requires the same user
                // and endpoint, so a row with this id under another owner counts as a failure.
                try (android.database.Cursor cursor = database.rawQuery("SELECT id FROM pending WHERE id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint})) {
                    if (!cursor.moveToFirst()) {
                        throw new IllegalStateException("上传队列保存失败");
                    }
                }
            }
            // Commits only after the row is known to exist.
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        return id;
    }

    /**
     * The returned cursor must be closed by the caller. The payload column is selected as NULL so
     * large bodies never pass through the cursor window; payload streams them separately. Only due
     * rows qualify, so blocked rows are never chosen, and replay-fetch rows are never returned.
     * Batches come first, then replays, and within each kind the lowest rowid wins.
     */
    android.database.Cursor next(ProductSession session) {
        long nowLookup = System.currentTimeMillis();
        // 同一账号的 batch 未全部清空前，该账号的 replay 不参与选择；其余账号仍可继续排空。
        return readableDb().rawQuery("SELECT id,account,name,kind,record_id,NULL AS payload,observed_at,attempts,diag_operation FROM pending "
                + "WHERE user_id=? AND endpoint=? AND kind IN ('batch','replay') AND retry_at<=? "
                + "AND (kind='batch' OR NOT EXISTS(SELECT 1 FROM pending b WHERE b.user_id=pending.user_id "
                + "AND b.endpoint=pending.endpoint AND b.account=pending.account AND b.kind='batch')) "
                + "ORDER BY CASE kind WHEN 'batch' THEN 0 ELSE 1 END,rowid LIMIT 1",
                new String[]{session.user, session.endpoint, Long.toString(nowLookup)});
    }

    /**
     * Uses the same selection as next but ignores timing. It counts every non-blocked upload that
     * will eventually be picked, including rows still waiting out a backoff.
     */
    int retryableCount(ProductSession session) {
        try (android.database.Cursor cur = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND kind IN ('batch','replay') AND retry_at<>9223372036854775807 AND (kind='batch' OR NOT EXISTS(SELECT 1 FROM pending b WHERE b.user_id=pending.user_id AND b.endpoint=pending.endpoint AND b.account=pending.account AND b.kind='batch'))", new String[]{session.user, session.endpoint})) { cur.moveToFirst(); return cur.getInt(0); }
    }

    /**
     * MIN over no rows is NULL, reported as -1. A result in the past, or 0 after retry, means a
     * row is ready now.
     */
    long nextRetryAt(ProductSession session) {
        try (android.database.Cursor cur = readableDb().rawQuery("SELECT MIN(retry_at) FROM pending WHERE user_id=? AND endpoint=? AND kind IN ('batch','replay') AND retry_at<>9223372036854775807 AND (kind='batch' OR NOT EXISTS(SELECT 1 FROM pending b WHERE b.user_id=pending.user_id AND b.endpoint=pending.endpoint AND b.account=pending.account AND b.kind='batch'))", new String[]{session.user, session.endpoint})) { cur.moveToFirst(); return cur.isNull(0) ? -1 : cur.getLong(0); }
    }

    /**
     * Counts blocked rows of every kind for the account, replay-fetch included.
     */
    int blockedCount(ProductSession session, String account) {
        try (android.database.Cursor cur = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND account=? AND retry_at=9223372036854775807", new String[]{session.user, session.endpoint, account})) { cur.moveToFirst(); return cur.getInt(0); }
    }

    /**
     * Sets retry_at to the hold-forever value and stores a fixed message; attempts stays
     * unchanged.
     */
    void blocked(ProductSession session, String id, String reason) {
        android.content.ContentValues value = new android.content.ContentValues();
        value.put("retry_at", Long.MAX_VALUE); value.put("error", "数据需核对，不自动重试");
        db().update("pending", value, "id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint});
        AnalyticsFlows.uploadState(context, session, id, "blocked");
    }
    /**
     * Returns an empty string when the task no longer exists.
     */
    String error(ProductSession session, String id) {
        try (android.database.Cursor cur = readableDb().rawQuery("SELECT error FROM pending WHERE id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint})) { return cur.moveToFirst() ? cur.getString(0) : ""; }
    }

    // 以 ParcelFileDescriptor 流式读出正文，超过 16 MiB 时报错。
    byte[] payload(ProductSession session, String id) throws IOException {
        try (android.database.sqlite.SQLiteStatement statement = readableDb().compileStatement("SELECT payload FROM pending WHERE id=? AND user_id=? AND endpoint=?")) {
            statement.bindString(1, id); statement.bindString(2, session.user); statement.bindString(3, session.endpoint);
            // Reading through a file descriptor avoids loading the whole blob into a cursor
            // window.
            android.os.ParcelFileDescriptor descriptor = statement.simpleQueryForBlobFileDescriptor();
            if (descriptor == null) throw new IOException("待上传正文不存在");
            // The size check runs before each write, so a body of exactly 16 MiB is accepted. At
            // 100 bytes under the limit, a further 8192-byte read throws. Closing the stream also
            // closes the descriptor.
            byte[] payload; try (java.io.InputStream input = new android.os.ParcelFileDescriptor.AutoCloseInputStream(descriptor); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int read; while ((read = input.read(buffer)) != -1) { if (output.size() + read > 16 * 1024 * 1024) throw new IOException("待上传正文超过支持大小"); output.write(buffer, 0, read); } payload = output.toByteArray(); } return payload;
        }
    }

    /**
     * Counts every row for the session, whatever its kind or state, blocked rows included.
     */
    int count(ProductSession session) { try (android.database.Cursor cur = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=?", new String[]{session.user, session.endpoint})) { cur.moveToFirst(); return cur.getInt(0); } }

    /**
     * Counts batch and replay rows across all accounts, blocked rows included.
     */
    int uploadCount(ProductSession session) { return countKinds(session, null, false); }

    /**
     * Same as above but limited to one account.
     */
    int uploadCount(ProductSession session, String account) { return countKinds(session, account, false); }

    /**
     * Counts replay bodies and replay fetches together for the account.
     */
    int replayCount(ProductSession session, String account) { return countKinds(session, account, true); }

    /**
     * Ignores blocked rows, so a record held for checking reports no active replay task.
     */
    boolean hasReplayTask(ProductSession session, String account, String recordId) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT 1 FROM pending WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND retry_at<>9223372036854775807 AND kind IN ('replay','replay-fetch') LIMIT 1", new String[]{session.user, session.endpoint, account, recordId})) { return cursor.moveToFirst(); }
    }

    /**
     * Counts every replay-fetch row, including rows that are blocked or waiting on a retry time.
     */
    int replayFetchCount(ProductSession session, String account) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='replay-fetch'", new String[]{session.user, session.endpoint, account})) { cursor.moveToFirst(); return cursor.getInt(0); }
    }

    /**
     * A null account means all accounts. Arguments are appended in the same order as the
     * placeholders: user, endpoint, then account.
     */
    private int countKinds(ProductSession session, String account, boolean replaysOnly) {
        String kindClause = replaysOnly
                ? "kind IN ('replay','replay-fetch')"
                : "kind IN ('batch','replay')";
        java.util.List<String> arguments = new java.util.ArrayList<>(java.util.Arrays.asList(session.user, session.endpoint));
        if (account != null) { kindClause += " AND account=?"; arguments.add(account); }
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND " + kindClause, arguments.toArray(new String[0]))) { cursor.moveToFirst(); return cursor.getInt(0); }
    }

    /**
     * 把内部待处理状态收敛为可直接展示的文案；不会暴露请求路径、账号标识或服务器报错正文。
     */
    String replayMessage(ProductSession session, String account, String recordId, boolean unlocked) {
        // A "replay" row wins over a replay-fetch row because it means the body was already
        // obtained; among rows of the same kind, the newest rowid is used.
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT kind,error,retry_at FROM pending WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND kind IN ('replay','replay-fetch') ORDER BY CASE kind WHEN 'replay' THEN 0 ELSE 1 END,rowid DESC LIMIT 1", new String[]{session.user, session.endpoint, account, recordId})) {
            if (!cursor.moveToFirst()) return unlocked ? "这场回放尚未取得，已有战绩保留。" : "这场对局暂无可获取的回放，战绩仍可查看。";
            String kind = cursor.getString(0);
            String error = cursor.getString(1);
            if ("replay".equals(kind)) {
                // Blocked means kept on the device. An empty error means no upload has failed yet.
                // Any other error means failed will reschedule it.
                final long retryAt = cursor.getLong(2);
                if (retryAt == Long.MAX_VALUE) return "回放保存未完成，资料已保留在本机。";
                return error.isEmpty() ? "回放已取得，正在保存到云端。" : "回放已取得，云端保存未完成，系统会稍后重试。";
            }
            // These codes are the ones written by fetchFailed and fetchStarted. Any other code,
            // such as replay_budget_wait, falls through to the generic text at the end.
            if ("replay_server_unavailable".equals(error)) return "游戏暂未提供这场回放，战绩已保存。";
            if ("replay_parse_failed".equals(error)) return "回放资料暂时无法读取，战绩已保存。";
            if ("replay_timeout".equals(error)) return "这场回放获取超时，下次同步会重试，已有战绩保留。";
            if ("replay_network_failed".equals(error)) return "这场回放获取时连接中断，下次同步会重试，已有战绩保留。";
            if ("replay_cancelled".equals(error)) return "这场回放获取已中止，下次同步可重试，已有战绩保留。";
            if ("replay_save_failed".equals(error)) return "回放本机保存未完成，下次同步可重新获取，已有战绩保留。";
            if ("replay_fetching".equals(error)) return "这场回放获取尚未完成，已有战绩保留。";
            return "这场回放尚未取得，已有战绩保留。";
        }
    }

    String summary(ProductSession session) {
        final int uploadCount = uploadCount(session);
        // Rows that are neither batch nor replay are reported as replays still to fetch. For
        // example, 5 rows with 3 uploads give "还有 3 项待上传；2 场回放待下次同步获取". Blocked rows count in both
        // figures.
        final int replayFetchCount = count(session) - uploadCount;
        return uploadCount == 0 && replayFetchCount == 0
                ? "云端已确认保存"
                : "还有 " + uploadCount + " 项待上传" + (replayFetchCount == 0 ? "" : "；" + replayFetchCount + " 场回放待下次同步获取");
    }

    /**
     * Unlike next, this returns the payload and up to 128 rows; the caller closes the cursor.
     * Because fetchStarted sets attempted_at to now, a row that was just tried moves to the back
     * of this order.
     */
    android.database.Cursor fetchTasks(ProductSession session, String account) {
        // 按最近尝试时间（未尝试时按采集时间）先后轮转。
        return readableDb().rawQuery("SELECT id,name,record_id,payload,attempts,CASE WHEN attempted_at>0 THEN attempted_at ELSE observed_at END AS fair_at,rowid FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='replay-fetch' AND retry_at<=? ORDER BY fair_at,rowid LIMIT 128", new String[]{session.user, session.endpoint, account, Long.toString(System.currentTimeMillis())});
    }

    /**
     * Returns {fair_at, rowid} for a due fetch of the record, using the same key that orders
     * fetchTasks, or null when none is due.
     */
    long[] fetchEligible(ProductSession session, String account, String recordId) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT CASE WHEN attempted_at>0 THEN attempted_at ELSE observed_at END,rowid FROM pending WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch' AND retry_at<=? LIMIT 1", new String[]{session.user, session.endpoint, account, recordId, Long.toString(System.currentTimeMillis())})) { return cursor.moveToFirst() ? new long[]{cursor.getLong(0), cursor.getLong(1)} : null; }
    }

    /**
     * True when some replay-fetch row for the record has a retry_at at or before now.
     */
    boolean fetchReady(ProductSession session, String account, String recordId) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT 1 FROM pending WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch' AND retry_at<=? LIMIT 1", new String[]{session.user, session.endpoint, account, recordId, Long.toString(System.currentTimeMillis())})) { return cursor.moveToFirst(); }
    }

    /**
     * Matches blocked replay bodies too, unlike hasReplayTask.
     */
    boolean hasReplayBody(ProductSession session, String account, String recordId) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT 1 FROM pending WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay' LIMIT 1", new String[]{session.user, session.endpoint, account, recordId})) { return cursor.moveToFirst(); }
    }

    /**
     * Updates every replay-fetch row for the record. retry_at is left alone, so the row stays due
     * until fetchFailed reschedules it or the row is deleted.
     */
    void fetchStarted(ProductSession session, String account, String recordId) {
        android.content.ContentValues value = new android.content.ContentValues();
        value.put("attempted_at", System.currentTimeMillis());
        value.put("error", "replay_fetching");
        value.putNull("response_code");
        db().update("pending", value,
                "user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch'",
                new String[]{session.user, session.endpoint, account, recordId});
    }

    void fetchFailed(ProductSession session, String account, String recordId, Exception error) {
        // Returns early so that attempts and response_code keep their earlier values.
        if (error instanceof GameClient.BudgetYield) {
            // 预算退让不是回放获取失败：不累计重试次数，30 秒后再试。
            android.content.ContentValues value = new android.content.ContentValues();
            value.put("error", "replay_budget_wait");
            value.put("retry_at", System.currentTimeMillis() + 30_000L);
            db().update("pending", value,
                    "user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch'",
                    new String[]{session.user, session.endpoint, account, recordId});
            return;
        }
        final boolean unavailable = error instanceof ReplayProtocol.Unavailable;
        // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
        // first or timeouts would be recorded as replay_cancelled.
        final String errorCode = unavailable
                ? "replay_server_unavailable"
                : error instanceof ReplayProtocol.Invalid
                        || error instanceof org.json.JSONException
                        || error instanceof java.util.zip.DataFormatException
                        ? "replay_parse_failed"
                        : error instanceof java.net.SocketTimeoutException
                        ? "replay_timeout"
                        : error instanceof java.io.InterruptedIOException
                        ? "replay_cancelled"
                        : error instanceof java.io.UncheckedIOException
                        ? "replay_save_failed"
                        : "replay_network_failed";
        // A response code is stored only for the unavailable case; every other error clears it to
        // null.
        final Integer responseCode = unavailable
                ? ((ReplayProtocol.Unavailable) error).code
                : null;
        // Server-unavailable and parse failures wait 30 minutes; everything else waits 30 seconds.
        // Attempts grows on each failure, but this path never blocks a row.
        db().execSQL("UPDATE pending SET attempts=attempts+1,retry_at=?,error=?,response_code=? WHERE user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch'",
                new Object[]{System.currentTimeMillis() + (unavailable || "replay_parse_failed".equals(errorCode) ? 1_800_000L : 30_000L), errorCode, responseCode, session.user, session.endpoint, account, recordId});
    }

    /**
     * The set removes duplicate record ids when one record has several fetch rows.
     */
    Set<String> unavailableReplayRecords(ProductSession session, String account) {
        Set<String> records = new HashSet<>();
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT DISTINCT record_id FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='replay-fetch' AND error='replay_server_unavailable'", new String[]{session.user, session.endpoint, account})) { while (cursor.moveToNext()) records.add(cursor.getString(0)); }
        return records;
    }

    int unavailableReplayCount(ProductSession session, String account) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='replay-fetch' AND error='replay_server_unavailable'", new String[]{session.user, session.endpoint, account})) { cursor.moveToFirst(); return cursor.getInt(0); }
    }

    int parseFailedReplayCount(ProductSession session, String account) {
        try (android.database.Cursor cursor = readableDb().rawQuery("SELECT count(*) FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='replay-fetch' AND error='replay_parse_failed'", new String[]{session.user, session.endpoint, account})) { cursor.moveToFirst(); return cursor.getInt(0); }
    }

    /**
     * Deletes without recording analytics; nothing happens if the row is already gone.
     */
    void acknowledged(ProductSession session, String id) { db().delete("pending", "id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint}); }

    // 在同一事务内记录确认并删除该任务，随后调度统计上传。
    void acknowledged(Context context, ProductSession session, String id, boolean batch) {
        // The analytics sample is taken before the shared lock is acquired.
        AnalyticsFlows.Sample capture = AnalyticsFlows.sample(context);
        synchronized (ProductSession.LOCK) {
            android.database.sqlite.SQLiteDatabase database = db();
            database.beginTransactionNonExclusive();
            try {
                // The analytics record and the delete share one transaction, so either both happen
                // or neither does.
                AnalyticsFlows.acknowledged(database, context, session, id, batch, capture);
                database.delete("pending", "id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint});
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
        // Scheduled after commit and outside the lock, so the job runs only after the data is
        // written.
        AnalyticsJob.schedule(context);
    }
    /**
     * Passes 0 as the server delay, so only the exponential backoff applies.
     */
    void failed(ProductSession session, String id, int attempts, String error) { failed(session, id, attempts, 0L); }

    void failed(ProductSession session, String id, int attempts, long retryAfterMillis) {
        android.content.ContentValues value = new android.content.ContentValues();
        value.put("attempts", attempts + 1);
        // 30 s doubled per earlier attempt, with the doubling capped at 6: attempts 0 gives 30 s,
        // 3 gives 240 s, and 6 or more gives 1920 s.
        long exponential = 30_000L << Math.min(attempts, 6);
        // The larger of the server delay and the backoff, plus up to 10 s of random jitter, capped
        // at 30 minutes. For attempts 6 this is 1920 s plus jitter, capped to 1800 s.
        long delay = Math.min(30 * 60_000L, Math.max(retryAfterMillis, exponential) + ThreadLocalRandom.current().nextLong(10_000));
        value.put("retry_at", System.currentTimeMillis() + delay);
        // A non-empty error is what replayMessage reads as "will retry later".
        value.put("error", "上传失败，请稍后重试");
        db().update("pending", value, "id=? AND user_id=? AND endpoint=?", new String[]{id, session.user, session.endpoint});
        AnalyticsFlows.uploadState(context, session, id, "retry_wait");
    }

    /**
     * Makes every non-blocked row due at once, replay-fetch waits included; blocked rows stay
     * held.
     */
    void retry(ProductSession session) { android.content.ContentValues value = new android.content.ContentValues(); value.put("retry_at", 0); db().update("pending", value, "user_id=? AND endpoint=? AND retry_at<>9223372036854775807", new String[]{session.user, session.endpoint}); }
}
