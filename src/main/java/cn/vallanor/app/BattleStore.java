/*
 * Keeps the local SQLite history of game battles per account, plus the cloud upload queue and
 * related tables, behind one process-wide SQLiteOpenHelper that every BattleStore instance shares.
 * save checks a batch of records against the account, then in one transaction inserts new battles,
 * refreshes ones already stored and rewrites the account row with its latest window of record ids
 * and a gap flag. The query methods read those tables back as cursors or single values. Schema
 * steps run all at once in onCreate for new installs and one version at a time in onUpgrade.
 * onOpen reshapes an older pending table layout whenever it finds one.
 */
package cn.vallanor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * close does nothing, so try-with-resources on a BattleStore never closes the shared helper or its
 * databases.
 */
public final class BattleStore implements AutoCloseable {
    /**
     * Created under the class lock by the first constructor call and reused afterwards, so all
     * instances and threads go through one helper.
     */
    private static Helper shared;
    private final Context context;
    private final Helper helper;

    public BattleStore(Context context) {
        // The application context is kept because the helper built from it is static and outlives
        // any single caller.
        this.context = context.getApplicationContext();
        synchronized (BattleStore.class) {
            if (shared == null) shared = new Helper(this.context);
            this.helper = shared;
        }
    }

    public SQLiteDatabase getReadableDatabase() { return helper.getReadableDatabase(); }

    public SQLiteDatabase getWritableDatabase() { return helper.getWritableDatabase(); }

    /**
     * Throws when the endpoint and user pair is listed in deleted_owners and returns normally
     * otherwise. It takes the caller's database, so it can run inside a transaction the caller
     * already holds.
     */
    static void requireOwner(SQLiteDatabase db, String endpoint, String user) {
        try (Cursor deleted = db.rawQuery("SELECT 1 FROM deleted_owners WHERE endpoint=? AND user_id=?",
                new String[]{endpoint, user})) {
            if (deleted.moveToFirst()) throw new IllegalStateException("此营地账号已注销，旧任务已停止");
        }
    }

    private static final class Helper extends SQLiteOpenHelper {
        /**
         * Version 11 must equal the last step reached in onUpgrade. Write-ahead logging lets
         * readers proceed while a write transaction is open.
         */
        Helper(Context c) { super(c, "history.db", null, 11); setWriteAheadLoggingEnabled(true); }

        /**
         * A fresh install runs every schema step in upgrade order, because later steps alter
         * tables made by earlier ones: createScopedAuthSchema alters binding_results, and
         * createReplayAttemptSchema and createDiagnosticLinkSchema alter pending.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE accounts(account_id TEXT PRIMARY KEY,name TEXT NOT NULL,last_success INTEGER NOT NULL DEFAULT 0,last_window TEXT NOT NULL DEFAULT '[]',gap_possible INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE battles(account_id TEXT NOT NULL,record_id TEXT NOT NULL,first_seen INTEGER NOT NULL,last_seen INTEGER NOT NULL,age_seconds INTEGER NOT NULL,estimated_played INTEGER NOT NULL,own_slot INTEGER NOT NULL,raw_json TEXT NOT NULL,PRIMARY KEY(account_id,record_id))");
            db.execSQL("CREATE INDEX battle_time ON battles(account_id,estimated_played DESC)");
            createReliabilitySchema(db);
            createCloudQueueSchema(db);
            createScopedAuthSchema(db);
            createReplayAttemptSchema(db);
            createLegacyClaimSchema(db);
            createDiagnosticLinkSchema(db);
            AnalyticsFlows.create(db);
            WechatBindingSession.createSchema(db);
            createDeletionFence(db);
        }

        /**
         * Each step moves version up by one, so a database at version 5 runs steps 5 through 10 in
         * order, while 3 to 4 changes nothing. A start outside 1 to 10 falls through unchanged,
         * fails the final check and throws without clearing existing rows.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            int version = oldVersion;
            if (version == 1) { createReliabilitySchema(db); version = 2; }
            if (version == 2) { createCloudQueueSchema(db); version = 3; }
            if (version == 3) version = 4;
            if (version == 4) { createScopedAuthSchema(db); version = 5; }
            if (version == 5) { createReplayAttemptSchema(db); version = 6; }
            if (version == 6) { createLegacyClaimSchema(db); version = 7; }
            if (version == 7) { createDiagnosticLinkSchema(db); version = 8; }
            if (version == 8) { AnalyticsFlows.create(db); version = 9; }
            if (version == 9) { WechatBindingSession.createSchema(db); version = 10; }
            if (version == 10) { createDeletionFence(db); version = 11; }
            if (version != newVersion) {
                throw new IllegalStateException("此数据版本需要受支持的迁移，已有记录未清除");
            }
        }

        /**
         * Runs on every open. If pending still has an operation_id column, it is rebuilt into the
         * layout the create and upgrade steps produce, and two tables are dropped. Once the
         * rebuild has run the column is gone, so later opens return early.
         */
        @Override public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            boolean sealed = false;
            // table_info returns one row per column, with the name at index 1. A missing pending
            // table yields no rows, so sealed stays false.
            try (Cursor columns = db.rawQuery("PRAGMA table_info(pending)", null)) {
                while (columns.moveToNext()) {
                    if ("operation_id".equals(columns.getString(1))) sealed = true;
                }
            }
            if (!sealed) return;
            // Rebuild the pending queue without the operation_id/state columns.
            db.beginTransaction();
            try {
                db.execSQL("CREATE TABLE pending_compact(id TEXT PRIMARY KEY,user_id TEXT NOT NULL,endpoint TEXT NOT NULL,account TEXT NOT NULL,name TEXT NOT NULL,kind TEXT NOT NULL,record_id TEXT NOT NULL,payload BLOB NOT NULL,observed_at INTEGER NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,retry_at INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '',attempted_at INTEGER NOT NULL DEFAULT 0,response_code INTEGER,diag_operation TEXT NOT NULL DEFAULT '')");
                // Rows whose state is 'blocked' get retry_at set to Long.MAX_VALUE, which carries
                // the dropped state column into the retry time. All other rows keep their own
                // retry_at.
                db.execSQL("INSERT INTO pending_compact SELECT id,user_id,endpoint,account,name,kind,record_id,payload,observed_at,attempts,CASE WHEN state='blocked' THEN 9223372036854775807 ELSE retry_at END,error,attempted_at,response_code,diag_operation FROM pending");
                db.execSQL("DROP TABLE pending");
                db.execSQL("ALTER TABLE pending_compact RENAME TO pending");
                db.execSQL("DROP TABLE IF EXISTS archive_links");
                db.execSQL("DROP TABLE IF EXISTS sync_operations");
                // The copy, drop, rename and extra drops commit together. Any exception makes
                // endTransaction roll back, so the old pending table stays as it was.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static void createDeletionFence(SQLiteDatabase db) {
        // The (endpoint,user_id) key lets each owner be listed only once. requireOwner checks for
        // existing rows.
        db.execSQL("CREATE TABLE deleted_owners(endpoint TEXT NOT NULL,user_id TEXT NOT NULL,PRIMARY KEY(endpoint,user_id))");
    }

    private static void createDiagnosticLinkSchema(SQLiteDatabase db) {
        // SQLite only lets ALTER add a NOT NULL column that has a default, so existing queue rows
        // get an empty diag_operation.
        db.execSQL("ALTER TABLE pending ADD COLUMN diag_operation TEXT NOT NULL DEFAULT ''");
    }

    private static void createLegacyClaimSchema(SQLiteDatabase db) {
        // source_hash is UNIQUE as well as operation_id being the key, so two claims can never
        // share a hash even when their operation ids differ.
        db.execSQL("CREATE TABLE legacy_claims(operation_id TEXT PRIMARY KEY,endpoint TEXT NOT NULL,user_id TEXT NOT NULL,account_id TEXT NOT NULL,source_revision INTEGER NOT NULL,source_hash TEXT NOT NULL UNIQUE,prefs_hash TEXT NOT NULL,prefs_pending INTEGER NOT NULL DEFAULT 1)");
    }

    private static void createScopedAuthSchema(SQLiteDatabase db) {
        // Rows written before this step get empty user_id and endpoint values. recordBinding also
        // writes empty strings when it has no session.
        db.execSQL("ALTER TABLE binding_results ADD COLUMN user_id TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE binding_results ADD COLUMN endpoint TEXT NOT NULL DEFAULT ''");
        db.execSQL("CREATE TABLE game_authorizations(endpoint TEXT NOT NULL,user_id TEXT NOT NULL,account_id TEXT NOT NULL,iv TEXT NOT NULL,ciphertext TEXT NOT NULL,revision INTEGER NOT NULL,rejected INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(endpoint,user_id,account_id))");
    }

    private static void createCloudQueueSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pending(id TEXT PRIMARY KEY,user_id TEXT NOT NULL,endpoint TEXT NOT NULL,account TEXT NOT NULL,name TEXT NOT NULL,kind TEXT NOT NULL,record_id TEXT NOT NULL,payload BLOB NOT NULL,observed_at INTEGER NOT NULL,attempts INTEGER NOT NULL DEFAULT 0,retry_at INTEGER NOT NULL DEFAULT 0,error TEXT NOT NULL DEFAULT '')");
    }

    private static void createReplayAttemptSchema(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE pending ADD COLUMN attempted_at INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE pending ADD COLUMN response_code INTEGER");
    }

    private static void createReliabilitySchema(SQLiteDatabase db) {
        // With slot as the key and CHECK(slot=1), current_session holds at most one row, which
        // sessionAccount reads.
        db.execSQL("CREATE TABLE current_session(slot INTEGER PRIMARY KEY CHECK(slot=1),account_id TEXT NOT NULL,iv TEXT NOT NULL,ciphertext TEXT NOT NULL,revision INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE binding_results(operation_id TEXT PRIMARY KEY,account_id TEXT NOT NULL,warning TEXT NOT NULL,added INTEGER NOT NULL,record_count INTEGER NOT NULL,observed_at INTEGER NOT NULL)");
    }

    /**
     * The LEFT JOIN keeps accounts with no battles, counting 0 for them. The newest last_success
     * comes first, ties go by account_id, and the columns are id, name, last_success and battle
     * count.
     */
    public Cursor accounts() { return getReadableDatabase().rawQuery("SELECT a.account_id,a.name,a.last_success,COUNT(b.record_id) FROM accounts a LEFT JOIN battles b ON a.account_id=b.account_id GROUP BY a.account_id ORDER BY a.last_success DESC,a.account_id", null); }
    public boolean hasAccount(String id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM accounts WHERE account_id=?", new String[]{id})) {
            return c.moveToFirst();
        }
    }
    /**
     * Returns the account with the latest last_success, or an empty string when no account exists.
     */
    public String firstAccount() { try (Cursor c = accounts()) { return c.moveToFirst() ? c.getString(0) : ""; } }
    public String sessionAccount() {
        // When cloud sync is enabled, the account comes from AuthVault and current_session is not
        // read at all.
        if (CloudSync.enabled(context)) return new AuthVault(context).selectedAccount();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT account_id FROM current_session WHERE slot=1", null)) {
            return c.moveToFirst() ? c.getString(0) : "";
        }
    }
    /**
     * CONFLICT_REPLACE means repeating an operation id overwrites its earlier result instead of
     * failing. A null session stores empty user_id and endpoint, and auth must be non-null.
     */
    public void recordBinding(String operationId, GameAuth auth, String warning, int added, int recordCount, long now, ProductSession session) {
        if (operationId == null || operationId.isEmpty()) throw new IllegalArgumentException("缺少绑定操作标识");
        ContentValues v = new ContentValues();
        v.put("operation_id", operationId);
        v.put("user_id", session == null ? "" : session.user);
        v.put("endpoint", session != null ? session.endpoint : "");
        v.put("account_id", auth.account); v.put("warning", warning); v.put("added", added);
        v.put("record_count", recordCount); v.put("observed_at", now);
        if (getWritableDatabase().insertWithOnConflict("binding_results", null, v, SQLiteDatabase.CONFLICT_REPLACE) == -1) throw new IllegalStateException("绑定结果未保存");
    }
    public Cursor bindingResult(String operationId) { return getReadableDatabase().rawQuery("SELECT account_id,warning,added,record_count,observed_at,user_id,endpoint FROM binding_results WHERE operation_id=?", new String[]{operationId}); }

    /**
     * Returns how many records were new to the battles table. Duplicate ids or a record owned by
     * another account throw before any write. An empty list still advances last_success.
     */
    public int save(String account, List<BattleRecord> records, long completedAt) throws JSONException {
        // Account ids have the form digits:digits, such as 123:456, matching how each record's own
        // player id is rebuilt below.
        if (account == null || !account.matches("[0-9]+:[0-9]+") || completedAt <= 0) {
            throw new IllegalArgumentException("账号或采集时间错误");
        }
        HashSet<String> ids = new HashSet<>();
        for (BattleRecord r : records) {
            if (!ids.add(r.id)) throw new IllegalArgumentException("不能保存重复的战绩响应");
            // The record's own player is the object named "player" plus ownSlot, such as player1
            // for slot 1. Its acc_hi 123 and acc_lo 456 give "123:456", which must equal account.
            JSONObject ownValue = r.raw.getJSONObject("player" + r.ownSlot);
            String ownAccount = ownValue.getLong("acc_hi") + ":" + ownValue.getLong("acc_lo");
            if (!ownAccount.equals(account)) {
                throw new IllegalArgumentException("账号身份不一致");
            }
        }
        // Every read and write below commits together, so a throw anywhere leaves both battles and
        // accounts unchanged.
        SQLiteDatabase db = getWritableDatabase(); db.beginTransactionNonExclusive();
        try {
            // These defaults apply when the account has no row yet: no previous window, a
            // placeholder name and no gap.
            JSONArray previous = new JSONArray(); String name = "已绑定账号"; boolean gap = false;
            try (Cursor current = db.rawQuery("SELECT name,last_window,gap_possible FROM accounts WHERE account_id=?", new String[]{account})) {
                if (current.moveToFirst()) {
                    name = current.getString(0);
                    previous = new JSONArray(current.getString(1));
                    gap = current.getInt(2) != 0;
                }
            }
            boolean overlap = false;
            // A gap is flagged when a stored window and a non-empty batch share no id. For
            // example, previous [a,b] and batch [c,d] may have missed records between the two
            // fetches. save reads the flag back and only ever sets it, never clears it.
            for (int i = 0; i < previous.length(); i++) if (ids.contains(previous.getString(i))) overlap = true;
            if (previous.length() > 0 && !records.isEmpty() && !overlap) gap = true;

            int newCount = 0; JSONArray window = new JSONArray();
            for (BattleRecord r : records) {
                window.put(r.id);
                // Each record overwrites name, so the stored name comes from the last record in
                // the list.
                name = r.ownName();
                ContentValues v = new ContentValues();
                v.put("account_id", account); v.put("record_id", r.id); v.put("first_seen", completedAt); v.put("last_seen", completedAt);
                // estimated_played is completedAt minus the age in milliseconds: completedAt
                // 1,000,000 and an age of 60 s give 940,000. The 1000L keeps the multiplication in
                // long.
                v.put("age_seconds", r.ageSeconds); v.put("estimated_played", completedAt - r.ageSeconds * 1000L);
                v.put("own_slot", r.ownSlot); v.put("raw_json", Json.stringify(r.raw));
                // With CONFLICT_IGNORE an existing row returns -1. The update then keeps its
                // first_seen and estimated_played and refreshes last_seen, age, slot and raw JSON.
                // It must touch exactly one row or the transaction aborts.
                if (db.insertWithOnConflict("battles", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1) newCount++;
                else {
                    v.remove("first_seen"); v.remove("estimated_played");
                    if (db.update("battles", v, "account_id=? AND record_id=?", new String[]{account, r.id}) != 1) {
                        throw new IllegalStateException("战绩更新失败");
                    }
                }
            }

            ContentValues account_values = new ContentValues();
            account_values.put("account_id", account); account_values.put("name", name); account_values.put("last_success", completedAt);
            // An empty batch keeps the previous window, so the next save still has ids to compare.
            // Otherwise the window becomes this batch's ids in list order.
            account_values.put("last_window", records.isEmpty() && previous.length() > 0 ? previous.toString() : window.toString());
            account_values.put("gap_possible", gap ? 1 : 0);
            // CONFLICT_REPLACE rewrites the whole account row, which is why every column is set
            // above.
            if (db.insertWithOnConflict("accounts", null, account_values, SQLiteDatabase.CONFLICT_REPLACE) == -1) throw new IllegalStateException("保存账号同步状态失败");
            db.setTransactionSuccessful();
            return newCount;
        } finally { db.endTransaction(); }
    }

    public Cursor records(String account) { return getReadableDatabase().rawQuery("SELECT record_id,estimated_played,own_slot,raw_json FROM battles WHERE account_id=? ORDER BY estimated_played DESC", new String[]{account}); }
    /**
     * Same as records but capped at the 200 most recently played battles.
     */
    public Cursor recentRecords(String account) { return getReadableDatabase().rawQuery("SELECT record_id,estimated_played,own_slot,raw_json FROM battles WHERE account_id=? ORDER BY estimated_played DESC LIMIT 200", new String[]{account}); }
    /**
     * The range is half-open, from <= estimated_played < to, in epoch milliseconds. The bounds are
     * bound as strings, and the INTEGER column's affinity makes the comparison numeric.
     */
    public Cursor records(String account, long from, long to) { return getReadableDatabase().rawQuery("SELECT record_id,estimated_played,own_slot,raw_json FROM battles WHERE account_id=? AND estimated_played>=? AND estimated_played<? ORDER BY estimated_played DESC", new String[]{account, Long.toString(from), Long.toString(to)}); }
    /**
     * COUNT(*) always yields exactly one row, so the unchecked moveToFirst is sufficient.
     */
    public int count(String account) { try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM battles WHERE account_id=?", new String[]{account})) { c.moveToFirst(); return c.getInt(0); } }
    /**
     * Falls back to a fixed default label when the account has no row.
     */
    public String accountName(String account) { try (Cursor c = getReadableDatabase().rawQuery("SELECT name FROM accounts WHERE account_id=?", new String[]{account})) { return c.moveToFirst() ? c.getString(0) : "本地历史"; } }
    public long lastSuccess(String account) { try (Cursor c = getReadableDatabase().rawQuery("SELECT last_success FROM accounts WHERE account_id=?", new String[]{account})) { return c.moveToFirst() ? c.getLong(0) : 0; } }
    /**
     * Inserts the account if it is absent, with defaults for the other columns, then sets the name
     * in either case. An existing account therefore keeps its last_success, window and gap flag.
     */
    public void register(String account, String name) { ContentValues v=new ContentValues(); v.put("account_id", account); v.put("name", name); SQLiteDatabase db=getWritableDatabase(); db.insertWithOnConflict("accounts", null, v, SQLiteDatabase.CONFLICT_IGNORE); v.remove("account_id"); db.update("accounts", v, "account_id=?", new String[]{account}); }
    public boolean gapPossible(String account) { try (Cursor c = getReadableDatabase().rawQuery("SELECT gap_possible FROM accounts WHERE account_id=?", new String[]{account})) { return c.moveToFirst() && c.getInt(0) != 0; } }
    @Override public void close() {}
}
