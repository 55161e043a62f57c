/*
 * Queues replay fetches for battle records, rebuilds records from stored replay references, and
 * keeps a per-account snapshot of which recently listed matches carried a replay entry. enqueue
 * turns a record's replay id, code and version into a JSON payload, and reference parses that
 * payload back and validates it. observeWindow writes the snapshot into the "replay-window"
 * preferences and windowMessage reads it. Both use the key from windowKey, so each must be given
 * the same session and account.
 */
package cn.vallanor.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

final class ReplayBackup {
    private ReplayBackup() {
    }

    /**
     * Records without a replay id or version are skipped. A record that already has a pending row
     * with kind 'replay' for this user, endpoint and account is not queued again.
     */
    static void enqueue(SQLiteDatabase database, ProductSession session, String database_key,
            String upload_id, List<BattleRecord> records, long now) throws Exception {
        for (BattleRecord record : records) {
            if (record.replayId == null || record.replayVersion == null) continue;
            try (Cursor current = database.rawQuery(
                    "SELECT 1 FROM pending WHERE user_id=? AND endpoint=? "
                            + "AND account=? AND record_id=? AND kind='replay' LIMIT 1",
                    new String[]{session.user, session.endpoint, database_key, record.id})) {
                if (current.moveToFirst()) {
                    continue;
                }
            }
            // The version array is joined with dots, so {1, 2, 3} becomes "1.2.3", the form
            // reference later requires; only the first three elements are read.
            JSONObject object = new JSONObject().put("id", record.replayId)
                    .put("code", record.replayCode).put("version",
                            record.replayVersion[0] + "." + record.replayVersion[1]
                                    + "." + record.replayVersion[2]);
            CloudPending.addTo(database, session, database_key, upload_id, "replay-fetch",
                    record.id, object.toString().getBytes(StandardCharsets.UTF_8), now);
        }
    }

    static BattleRecord reference(String record_id, JSONObject reference) throws Exception {
        String id = reference.getString("id"), version = reference.getString("version");
        if (!id.matches("[0-9]{1,10}:[0-9]{1,10}")
                || !version.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) {
            throw new IOException("回放引用格式异常");
        }
        // Each side must fit in an unsigned 32-bit value, so "4294967296:1" passes the ten-digit
        // pattern but is rejected here.
        for (String part : id.split(":")) {
            if (Long.parseLong(part) > 0xffffffffL) {
                throw new IOException("回放引用超出支持范围");
            }
        }
        BattleRecord record = new BattleRecord(record_id, 0, 0, new JSONObject());
        record.replayId = id;
        record.replayCode = reference.getInt("code");
        // The pattern already limits each part to six digits, so Integer.parseInt cannot overflow.
        String[] part = version.split("\\.");
        record.replayVersion = new int[]{Integer.parseInt(part[0]),
                Integer.parseInt(part[1]), Integer.parseInt(part[2])};
        return record;
    }

    /**
     * Joining user, endpoint and account with newlines before hashing gives each account its own
     * preference key.
     */
    private static String windowKey(ProductSession session, String account) throws Exception {
        return CloudApi.sha256((session.user + "\n" + session.endpoint + "\n" + account)
                .getBytes(StandardCharsets.UTF_8));
    }

    static void observeWindow(Context context, ProductSession session, String account,
            List<BattleRecord> records, long now) throws Exception {
        synchronized (ProductSession.LOCK) {
            // The owner check runs first and under the shared lock, so the snapshot is written
            // only after BattleStore.requireOwner returns normally.
            try (BattleStore store = new BattleStore(context)) {
                BattleStore.requireOwner(store.getReadableDatabase(), session.endpoint, session.user);
            }
            JSONObject values = new JSONObject();
            // Each listed record id maps to whether it carried a replay id. The new snapshot
            // replaces the previous one entirely, and commit writes synchronously, so a failed
            // write raises IOException.
            for (BattleRecord record : records) values.put(record.id, record.replayId != null);
            if (!context.getSharedPreferences("replay-window", Context.MODE_PRIVATE)
                    .edit().putString(windowKey(session, account), new JSONObject()
                            .put("observed_at", now).put("records", values).toString())
                    .commit()) throw new IOException("近期回放入口观察未保存");
        }
    }

    static String windowMessage(Context context, ProductSession session, String account,
            String record_id, boolean saved_reference) throws Exception {
        String text = context.getSharedPreferences("replay-window", Context.MODE_PRIVATE)
                .getString(windowKey(session, account), "");
        // With no snapshot the message is empty. Otherwise the text depends on whether the id was
        // in the last list and whether it had a replay entry, and saved_reference picks the
        // closing sentence.
        if (text.isEmpty()) return "";
        JSONObject records = new JSONObject(text).getJSONObject("records");
        if (!records.has(record_id)) return "最近一次成功读取的战绩列表未包含这场。"
                + (saved_reference ? "仍可尝试已保存的旧引用。" : "本机没有保存回放引用，已有战绩保留。");
        if (records.getBoolean(record_id)) {
            return "最近一次成功读取时，这场对局有回放入口，可在同步时获取。";
        }
        return "最近一次成功读取时，这场对局未带回放入口。"
                + (saved_reference ? "仍可尝试已保存的旧引用。" : "已有战绩保留，后续同步会重新确认。");
    }
}
