/*
 * Keeps a durable SQLite record of each analytics flow: one analytics_flows row per operation plus
 * a small, capped set of event rows in analytics_outbox or analytics_business_facts. Callers begin
 * a flow, then report pages, phases, events, states and resource links, and finally finish it.
 * Each write matches the flow's five identity columns, so a flow whose epoch, revision or fence no
 * longer matches cannot change current rows. Most mutators hold ProductSession.LOCK and run inside
 * one transaction, and a thrown cap violation rolls the whole step back. prepare freezes pending
 * events into JSON for upload and dispose records each outcome. recover closes or resumes flows
 * left behind by another process, and expire, collect and clear delete rows.
 */
package cn.vallanor.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;
import android.provider.Settings;

import cn.vallanor.player.ReplayRun;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

final class AnalyticsFlows {
    /**
     * MAX_FLOWS caps the row count that begin admits. MAX_PAYLOAD caps the UTF-8 size of a frozen
     * JSON payload in prepare. RESERVATION is 16 << 10 = 16384, the per-flow logicalBytes budget
     * that bounds enforces.
     */
    static final int MAX_FLOWS = 256, MAX_PAYLOAD = 640, RESERVATION = 16 << 10;
    /**
     * A new random token each time the class loads, stored in the process column of flows this
     * process claims; recover treats any other value as a flow left by an earlier process.
     */
    static final String PROCESS = java.util.UUID.randomUUID().toString();
    /**
     * Its placeholders line up, in order, with the five-element array that identity() builds.
     */
    private static final String IDENTITY =
        "id=? AND scope=? AND epoch=? AND revision=? AND fence=?";
    /**
     * A single thread, so recovery passes queued through queueRecovery never overlap each other.
     */
    private static final java.util.concurrent.ExecutorService RECOVERY =
        java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * True from the moment a recovery task is submitted until it finishes; it keeps at most one
     * task queued or running.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean QUEUED =
        new java.util.concurrent.atomic.AtomicBoolean();
    /**
     * Counts recoverLater calls, so a running task can tell whether another request arrived during
     * its pass.
     */
    private static final java.util.concurrent.atomic.AtomicLong REQUESTED =
        new java.util.concurrent.atomic.AtomicLong();
    private AnalyticsFlows() {}

    /**
     * Creates the flow, outbox, business-fact and health tables. Outbox and facts share one column
     * order, because materialize copies with SELECT *; text columns default to '' so concatenation
     * and isEmpty never meet null, and producer starts at 1 until end clears it.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE analytics_flows(id TEXT PRIMARY KEY,scope TEXT NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,epoch TEXT NOT NULL,revision TEXT NOT NULL,fence TEXT NOT NULL,environment TEXT NOT NULL,action TEXT NOT NULL,account TEXT NOT NULL,created INTEGER NOT NULL,started INTEGER NOT NULL,boot INTEGER NOT NULL,process TEXT NOT NULL,page TEXT NOT NULL DEFAULT '',phase TEXT NOT NULL DEFAULT '',batch TEXT NOT NULL DEFAULT '',records INTEGER NOT NULL DEFAULT 0,upload INTEGER NOT NULL DEFAULT 0,resource INTEGER NOT NULL DEFAULT 0,resource_generation INTEGER NOT NULL DEFAULT 0,resource_key TEXT NOT NULL DEFAULT '',input_uri TEXT NOT NULL DEFAULT '',seq INTEGER NOT NULL DEFAULT 0,ended INTEGER NOT NULL DEFAULT 0,producer INTEGER NOT NULL DEFAULT 1)");
        for (String table : new String[]{"analytics_outbox", "analytics_business_facts"})
            db.execSQL("CREATE TABLE " + table + "(id TEXT PRIMARY KEY,flow TEXT NOT NULL,event_key TEXT NOT NULL,seq INTEGER NOT NULL,name TEXT NOT NULL,stage TEXT NOT NULL,error TEXT NOT NULL,occurred INTEGER NOT NULL,code INTEGER NOT NULL,duration INTEGER,network TEXT NOT NULL,reason TEXT NOT NULL,task TEXT NOT NULL,generation INTEGER NOT NULL,payload TEXT,frozen INTEGER NOT NULL DEFAULT 0,disposition TEXT NOT NULL DEFAULT 'pending',rejection TEXT NOT NULL DEFAULT '')");
        db.execSQL("CREATE TABLE analytics_flow_health(kind TEXT PRIMARY KEY,value INTEGER NOT NULL)");
    }

    static final class Sample {
        /**
         * Wall time and elapsed realtime are captured when the object is built. Durations are
         * computed only when the stored boot count matches, because elapsed realtime restarts at
         * each boot.
         */
        final long time = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime(), boot;
        final int code;
        Sample(Context context) throws Exception {
            // BOOT_COUNT falls back to -1 when the setting is absent, and appendTo then never
            // computes a duration.
            boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
            // Throws when package info cannot be read; sample() turns that failure into null.
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
    }
    /**
     * A null result makes saved and the database-taking acknowledged return without writing
     * anything.
     */
    static Sample sample(Context c) {
        try { return new Sample(c); } catch (Exception e) { return null; }
    }
    /**
     * The first statement creates the counter at 0 only if it is missing. The second statement
     * increments it, capped at Integer.MAX_VALUE so it never wraps. A first call for a kind
     * therefore leaves the value at 1.
     */
    static void health(SQLiteDatabase db, String kind) {
        db.execSQL("INSERT OR IGNORE INTO analytics_flow_health VALUES(?,0)", new Object[]{kind});
        db.execSQL("UPDATE analytics_flow_health SET value=MIN(value+1,2147483647) WHERE kind=?"
            , new Object[]{kind});
    }

    /**
     * Runs in a fresh store, outside the caller's transaction, which has already rolled back by
     * the time this is called. If even this write fails, the failure is reported through
     * Diagnostics instead.
     */
    static void failed(Context c, String cause) {
        try (BattleStore store = new BattleStore(c)) {
            health(store.getWritableDatabase(), cause);
        } catch (Exception ignored) {
            Diagnostics.uploadState("events", "flow_storage_failed");
        }
    }

    /**
     * The length checks run before any transaction is opened: the action argument may be at most
     * 64 UTF-8 bytes and the endpoint at most 512. Note that the action argument is stored in the
     * account column, while flow.action goes into the action column.
     */
    static boolean begin(Analytics.Flow flow, String action) {
        try (BattleStore store = new BattleStore(flow.c)) {
            // A failing Sample raises into the outer catch and is counted as admission_failed.
            Sample now = new Sample(flow.c);
            if (utf8Length(action) > 64 || utf8Length(flow.owner.endpoint) > 512)
                return false;
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Expiry runs first so that flows deleted as expired free their admission slots
                // before the count is taken.
                expire(db, System.currentTimeMillis());
                try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM analytics_flows", null)) {
                    count.moveToFirst();
                    // A rejection is still committed, so the expiry deletions and the
                    // admission_rejected counter persist even though no row is inserted.
                    if (count.getInt(0) >= MAX_FLOWS) {
                        health(db, "admission_rejected");
                        db.setTransactionSuccessful();
                        return false;
                    }
                }
                ContentValues v = new ContentValues();
                v.put("id", flow.id); v.put("scope", Analytics.scope(flow.owner));
                v.put("owner", flow.owner.user); v.put("endpoint", flow.owner.endpoint);
                v.put("epoch", flow.epoch); v.put("revision", flow.revision); v.put("fence", flow.fence);
                v.put("environment", flow.environment); v.put("action", flow.action);
                v.put("account", action);
                v.put("created", now.time); v.put("started", flow.started); v.put("boot", now.boot);
                v.put("process", PROCESS);
                // A duplicate id throws here, which rolls back the transaction and is counted as
                // admission_failed.
                db.insertOrThrow("analytics_flows", null, v);
                // Takes event slot 1. Its key core_attempt can exist only once per flow.
                append(db, flow.id, "core_attempt", "requested", "", "none", "operation",
                    1, now);
                // Runs last so that a flow already over 16384 logical bytes after its first event
                // is rolled back and not admitted.
                bounds(db, flow.id);
                db.setTransactionSuccessful();
                return true;
            } finally { db.endTransaction(); }
        } catch (Exception e) { failed(flow.c, "admission_failed"); return false; }
    }

    /**
     * Reads no database: it checks only the in-memory durable flag and Analytics.current.
     */
    static boolean authorized(Analytics.Flow flow) {
        return flow != null && flow.durable && Analytics.current(flow);
    }

    /**
     * The order must match IDENTITY and every "id=? AND scope=? AND epoch=? AND revision=? AND
     * fence=?" query.
     */
    private static String[] identity(Analytics.Flow flow) {
        return new String[]{flow.id, Analytics.scope(flow.owner), flow.epoch, flow.revision,
            flow.fence};
    }

    /**
     * Rebuilds a Flow from the stored action and start time, then requires the new object's epoch,
     * revision and fence to equal the stored columns. A mismatch, a missing row, a failed
     * authorization or any exception all yield null.
     */
    static Analytics.Flow load(Context c, ProductSession owner, String id) {
        try (BattleStore store = new BattleStore(c); Cursor flow = store.getReadableDatabase()
                .rawQuery("SELECT action,started,epoch,revision,fence FROM analytics_flows WHERE id=? AND scope=?",
                    new String[]{id, Analytics.scope(owner)})) {
            if (!flow.moveToFirst()) return null;
            Analytics.Flow result = new Analytics.Flow(c, owner, flow.getString(0), id,
                flow.getLong(1), true);
            return result.epoch.equals(flow.getString(2))
                && result.revision.equals(flow.getString(3)) && result.fence.equals(flow.getString(4))
                ? (authorized(result) ? result : null) : null;
        } catch (Exception e) { return null; }
    }

    /**
     * A name longer than 36 chars is ignored. On entry the page is recorded, and a replay flow
     * with an input URI that has not reached launch_commit is also claimed for this PROCESS, so
     * this process's recover does not treat it as lost.
     */
    static void page(Analytics.Flow flow, String name, boolean entered) {
        if (!authorized(flow) || name.length() > 36) return;
        try (BattleStore store = new BattleStore(flow.c)) {
            SQLiteDatabase db = store.getWritableDatabase();
            if (entered) {
                db.execSQL("UPDATE analytics_flows SET page=? WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?",
                    new Object[]{name, flow.id, Analytics.scope(flow.owner),
                        flow.epoch, flow.revision, flow.fence});
                db.execSQL("UPDATE analytics_flows SET process=? WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=? AND action='replay' AND phase<>'launch_commit' AND input_uri<>''",
                    new Object[]{PROCESS, flow.id, Analytics.scope(flow.owner), flow.epoch,
                        flow.revision, flow.fence});
            } else db.execSQL("UPDATE analytics_flows SET page='' WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=? AND page=?",
                    new Object[]{flow.id, Analytics.scope(flow.owner), flow.epoch,
                        flow.revision, flow.fence, name});
        } catch (Exception e) { failed(flow.c, "page_failed"); }
    }

    /**
     * The input URI is written only when non-null and at most 512 UTF-8 bytes; otherwise the old
     * value stays.
     */
    static void phase(Analytics.Flow flow, String next, String inputUri) {
        if (!authorized(flow)) return;
        try (BattleStore store = new BattleStore(flow.c)) {
            ContentValues v = new ContentValues(); v.put("phase", next);
            if (inputUri != null && utf8Length(inputUri) <= 512) v.put("input_uri", inputUri);
            // Skips ended flows and flows at launch_commit, so a phase change can never move a
            // flow back out of the committed launch.
            store.getWritableDatabase().update("analytics_flows", v,
                IDENTITY + " AND ended=0 AND phase<>'launch_commit'", identity(flow));
        } catch (Exception ignored) { failed(flow.c, "phase_failed"); }
    }

    /**
     * Always writes to analytics_outbox, never to business facts.
     */
    private static boolean append(SQLiteDatabase db, String flow, String name, String stage,
            String error, String reason, String task, long generation, Sample now) {
        return appendTo(db, flow, name, stage, error, reason, task, generation, now, false);
    }

    /**
     * Builds the per-flow de-duplication key. flow_end and core_attempt get one key each per flow.
     * Any failed or cancelled stage collapses into a single terminal key, so only the first
     * terminal event is kept. Every other event is keyed by name and stage.
     */
    private static String eventKey(SQLiteDatabase db, String flow, String name, String stage) {
        if (name.equals("flow_end") || name.equals("core_attempt")) return name;
        if (name.equals("flow_state")) {
            try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM analytics_outbox WHERE flow=? AND name='flow_state'", new String[]{flow})) {
                count.moveToFirst(); int n = count.getInt(0);
                // flow_state keys are numbered by the existing count, state:0 to state:2; at a
                // count of 3 the key is null and the event is dropped. For example, the third
                // state sees n=2 and becomes state:2.
                return n >= 3 ? null : "state:" + n;
            }
        }
        if (stage.equals("failed") || stage.equals("cancelled"))
            return name.equals("resource_stage") ? "resource_terminal" : "compat_terminal";
        return name + ":" + stage;
    }

    /**
     * Returns false when an event is dropped quietly. It throws when the flow's event slots are
     * exhausted or the event breaks the contract, so the caller's transaction rolls back.
     */
    private static boolean appendTo(SQLiteDatabase db, String flow, String name, String stage,
            String error, String reason, String task, long generation, Sample now, boolean business) {
        String key = eventKey(db, flow, name, stage);
        if (key == null) return false;
        // At most four resource_stage rows per flow; extra ones are dropped and counted as
        // observation_limited.
        if (name.equals("resource_stage")) {
            try (Cursor count = db.rawQuery("SELECT COUNT(*) FROM analytics_outbox WHERE flow=? AND name='resource_stage'", new String[]{flow})) {
                count.moveToFirst();
                if (count.getInt(0) >= 4) {
                    health(db, "observation_limited");
                    return false;
                }
            }
        }
        // Checks both tables because a business fact keeps its key until materialize moves it into
        // the outbox.
        try (Cursor exists = db.rawQuery("SELECT 1 FROM analytics_outbox WHERE flow=? AND event_key=? UNION ALL SELECT 1 FROM analytics_business_facts WHERE flow=? AND event_key=?",
                new String[]{flow, key, flow, key})) {
            if (exists.moveToFirst()) return false;
        }
        try (Cursor f = db.rawQuery("SELECT action,started,boot,seq,ended,resource_generation,upload,page FROM analytics_flows WHERE id=?",
                new String[]{flow})) {
            if (!f.moveToFirst()) return false;
            String action = f.getString(0);
            // A resource event from a generation other than the one linked to the flow is dropped.
            if (task.equals("resource") && generation != f.getLong(5)) return false;
            // An ended flow never gets a second flow_end.
            if (name.equals("flow_end") && f.getInt(4) != 0) return false;
            // visible is recorded only after the upload flag is cleared and while a page is set.
            if (name.equals("core_result") && stage.equals("visible")
                && (f.getInt(6) != 0 || f.getString(7).isEmpty())) return false;
            // Event slots: collection flows have 9, all others 13. For example, a collection flow
            // at seq 9 would need seq 10 and throws.
            int seq = f.getInt(3) + 1;
            int cap = action.equals("collection") ? 9 : 13;
            if (seq > cap) throw new IllegalStateException("流程事件超出预留槽位");
            // The third state keeps its slot but becomes an observation_limited marker, whatever
            // stage the caller asked for.
            if (key.equals("state:2")) {
                health(db, "observation_limited");
                stage = "observation_limited";
                reason = "observation_limited";
            }
            // Checked after the rewrite above, which is why observation_limited is among the
            // allowed flow_state stages.
            if (!allowed(action, name, stage, task))
                throw new IllegalArgumentException("流程事件不在受控契约内");
            ContentValues v = new ContentValues();
            v.put("id", java.util.UUID.randomUUID().toString());
            v.put("flow", flow); v.put("event_key", key); v.put("seq", seq);
            v.put("name", name); v.put("stage", stage); v.put("error", error);
            v.put("occurred", now.time); v.put("code", now.code);
            // started and now.elapsed share the elapsed-realtime clock. For example, started at
            // 1000 and now at 61000 on the same boot stores 60000. A negative value, a value over
            // 86,400,000 (one day) or a boot mismatch stores null.
            long duration = now.elapsed - f.getLong(1);
            if (now.boot >= 0 && now.boot == f.getLong(2) && duration >= 0
                && duration <= 86_400_000L) v.put("duration", duration); else v.putNull("duration");
            v.put("network", "unknown"); v.put("reason", reason); v.put("task", task);
            v.put("generation", generation);
            // Business facts go into a separate table until materialize copies them into the
            // outbox.
            db.insertOrThrow(business ? "analytics_business_facts" : "analytics_outbox", null, v);
            // The slot counter advances only after the insert succeeds, so a failed insert never
            // consumes a slot.
            db.execSQL("UPDATE analytics_flows SET seq=? WHERE id=?", new Object[]{seq, flow});
        }
        return true;
    }

    /**
     * An allow-list. Anything not matched returns false, and appendTo then throws. flow_end stages
     * depend on the action: collection flows allow outcomes such as completed, empty and partial,
     * and other flows allow launch-oriented outcomes. core_result accepts upload stages only for
     * collection flows, and accepts resources_ready or launch_requested only for replay flows.
     */
    private static boolean allowed(String action, String name, String stage, String task) {
        if (name.equals("core_attempt")) return stage.equals("requested") && task.equals("operation");
        if (name.equals("flow_end")) return task.equals("operation") && Arrays.asList(action.equals("collection")
            ? new String[]{"completed", "empty", "partial", "cancelled", "blocked", "skipped",
                "failed", "interrupted_unknown"}
            : new String[]{"launch_requested", "deferred", "backgrounded", "cancelled", "failed",
                "interrupted_unknown"}).contains(stage);
        if (name.equals("flow_state")) return Arrays.asList(
            "pending", "retry_wait", "blocked", "resource_pending", "awaiting_page",
            "observation_limited").contains(stage);
        if (name.equals("resource_stage")) return action.equals("replay") && task.equals("resource") && Arrays.asList(
            "download_started", "download_finished", "prepare_started", "prepare_finished",
            "failed", "cancelled").contains(stage);
        if (!name.equals("core_result")) return false;
        if (Arrays.asList("failed", "cancelled").contains(stage)) return task.equals("operation");
        if (action.equals("collection"))
            return task.equals("upload") && Arrays.asList("local_saved", "cloud_ack", "visible").contains(stage);
        return action.equals("replay") && (stage.equals("resources_ready") && task.equals("resource")
            || stage.equals("launch_requested") && task.equals("operation"));
    }

    /**
     * Runs under ProductSession.LOCK and schedules AnalyticsJob afterwards, even when nothing was
     * written.
     */
    static void event(Analytics.Flow flow, String name, String stage, String error) {
        synchronized (ProductSession.LOCK) {
            if (!authorized(flow)) return;
            try (BattleStore store = new BattleStore(flow.c)) {
                Sample now = new Sample(flow.c);
                SQLiteDatabase db = store.getWritableDatabase();
                db.beginTransactionNonExclusive();
                try {
                    // Returning here leaves the transaction unmarked, so endTransaction rolls it
                    // back; nothing has been written yet.
                    if (!exists(db, flow)) return;
                    // The task is derived, not passed in. resource_stage and resources_ready map
                    // to resource, the three upload stages of a collection flow map to upload, and
                    // everything else maps to operation. For example, a collection cloud_ack maps
                    // to upload with generation 1.
                    String task = name.equals("resource_stage") || stage.equals("resources_ready")
                        ? "resource"
                        : flow.action.equals("collection") && Arrays.asList(
                            "local_saved", "cloud_ack", "visible").contains(stage) ? "upload" : "operation";
                    long generation = task.equals("resource") ? resourceGeneration(db, flow.id) : 1;
                    append(db, flow.id, name, stage, error, "observed", task,
                        generation, now);
                    // Clearing the resource flag is one of the conditions collect needs before it
                    // can delete the flow.
                    if (stage.equals("resources_ready") || (name.equals("resource_stage")
                            && Arrays.asList("failed", "cancelled").contains(stage))) {
                        db.execSQL("UPDATE analytics_flows SET resource=0 WHERE id=?",
                            new Object[]{flow.id});
                    }
                    // A terminal core_result also ends the flow. launch_requested maps to reason
                    // launch_returned, cancelled to user_action, and failed to exception.
                    if (name.equals("core_result") && Arrays.asList("failed", "cancelled", "launch_requested").contains(stage))
                        end(db, flow.id, stage, stage.equals("launch_requested") ? "launch_returned"
                            : stage.equals("cancelled") ? "user_action" : "exception", error, now);
                    bounds(db, flow.id);
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
            } catch (Exception e) { failed(flow.c, "append_failed"); }
        }
        // Called outside the lock.
        AnalyticsJob.schedule(flow.c);
    }

    /**
     * Matches all five identity columns, not just the id.
     */
    private static boolean exists(SQLiteDatabase db, Analytics.Flow flow) {
        try (Cursor found = db.rawQuery("SELECT 1 FROM analytics_flows WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?", identity(flow))) {
            return found.moveToFirst();
        }
    }

    /**
     * Falls back to generation 1 when the row is missing.
     */
    private static long resourceGeneration(SQLiteDatabase db, String flow) {
        try (Cursor resource = db.rawQuery("SELECT resource_generation FROM analytics_flows WHERE id=?", new String[]{flow})) {
            return resource.moveToFirst() ? resource.getLong(0) : 1;
        }
    }

    /**
     * The ended flag and producer are updated only when the flow_end event was really appended; a
     * duplicate or an already ended flow leaves the row as it is.
     */
    private static void end(SQLiteDatabase db, String flow, String stage, String reason,
            String error, Sample now) {
        if (append(db, flow, "flow_end", stage, error, reason, "operation", 1, now))
            db.execSQL("UPDATE analytics_flows SET ended=1,producer=0 WHERE id=?",
                new Object[]{flow});
    }

    /**
     * A failed or cancelled finish first records a matching core_result, then the flow_end.
     */
    static void finish(Analytics.Flow flow, String stage, String reason, String error) {
        synchronized (ProductSession.LOCK) {
            if (!authorized(flow)) return;
            try (BattleStore store = new BattleStore(flow.c)) {
                SQLiteDatabase db = store.getWritableDatabase(); Sample now = new Sample(flow.c);
                db.beginTransactionNonExclusive();
                try {
                    if (!exists(db, flow)) return;
                    if (stage.equals("failed")) {
                        try (Cursor batch = db.rawQuery(
                                "SELECT batch FROM analytics_flows WHERE id=?",
                                new String[]{flow.id})) {
                            batch.moveToFirst();
                            // A failed flow that already has a batch is ended as partial, while
                            // its core_result is still recorded as failed.
                            if (!batch.getString(0).isEmpty()) stage = "partial";
                        }
                        append(db, flow.id, "core_result", "failed", error, reason,
                            "operation", 1, now);
                    } else if (stage.equals("cancelled"))
                        append(db, flow.id, "core_result", "cancelled", "cancelled",
                            reason, "operation", 1, now);
                    end(db, flow.id, stage, reason, error, now); bounds(db, flow.id);
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
            } catch (Exception ignored) { failed(flow.c, "end_failed"); }
        }
        AnalyticsJob.schedule(flow.c);
    }

    /**
     * Unlike event and finish, this does not schedule AnalyticsJob.
     */
    static void state(Analytics.Flow flow, String stage, String reason, String task, long generation) {
        synchronized (ProductSession.LOCK) {
            if (!authorized(flow)) return;
            try (BattleStore store = new BattleStore(flow.c)) {
                SQLiteDatabase db = store.getWritableDatabase();
                db.beginTransactionNonExclusive();
                try {
                    if (!exists(db, flow)) return;
                    append(db, flow.id, "flow_state", stage, "", reason, task, generation, new Sample(flow.c));
                    bounds(db, flow.id);
                    db.setTransactionSuccessful();
                } finally { db.endTransaction(); }
            } catch (Exception e) { failed(flow.c, "state_failed"); }
        }
    }

    /**
     * Works on the caller's database and transaction. It returns quietly unless the flow is
     * durable, authorized, still present and owned by the same user and endpoint. Each failure is
     * contained by a catch or savepoint, so the caller's transaction continues.
     */
    static void saved(SQLiteDatabase db, Analytics.Flow flow, ProductSession user, String batch,
            int slices, Sample now) {
        try {
            if (now == null || flow == null || !flow.durable || !flow.owner.user.equals(user.user)
                || !flow.owner.endpoint.equals(user.endpoint) || !authorized(flow) || !exists(db, flow)) return;
            try {
                // The batch is set only once; a later call with another batch leaves the first one
                // in place.
                db.execSQL("UPDATE analytics_flows SET batch=?,records=?,upload=1 WHERE id=? AND batch=''",
                    new Object[]{batch, slices, flow.id});
                appendTo(db, flow.id, "core_result", "local_saved", "", "observed", "upload", 1, now, true);
            } catch (Exception e) { try { health(db, "business_fact_failed"); } catch (Exception ignored) {} }
            // Moves the new fact into the outbox before the pending state is appended.
            materialize(db);
            // The savepoint lets a failing state append, for example when the slot cap is
            // exceeded, undo only itself.
            db.execSQL("SAVEPOINT analytics_state");
            try { append(db, flow.id, "flow_state", "pending", "", "observed", "upload", 1, now);
                db.execSQL("RELEASE analytics_state");
            } catch (Exception ignored) { db.execSQL("ROLLBACK TO analytics_state");
                db.execSQL("RELEASE analytics_state"); }
        } catch (Exception ignored) { try { health(db, "business_fact_failed"); } catch (Exception inner) {} }
    }

    /**
     * Copies every business fact into the outbox and then deletes the facts whose ids are now
     * present. SELECT * relies on both tables having the same columns in the same order. On
     * failure the savepoint undoes both steps, the facts stay for a later pass, and
     * business_fact_deferred is counted.
     */
    private static void materialize(SQLiteDatabase db) {
        db.execSQL("SAVEPOINT analytics_materialize");
        try { db.execSQL("INSERT OR IGNORE INTO analytics_outbox SELECT * FROM analytics_business_facts");
            db.execSQL("DELETE FROM analytics_business_facts WHERE id IN (SELECT id FROM analytics_outbox)");
            db.execSQL("RELEASE analytics_materialize");
        } catch (Exception ignored) {
            db.execSQL("ROLLBACK TO analytics_materialize"); db.execSQL("RELEASE analytics_materialize");
            try { health(db, "business_fact_deferred"); } catch (Exception inner) {}
        }
    }

    /**
     * Returns an empty string when the flow is unauthorized or missing, and also after a database
     * error.
     */
    static String batch(SQLiteDatabase db, Analytics.Flow flow) {
        try {
            if (flow == null || !authorized(flow)) return "";
            try (Cursor row = db.rawQuery("SELECT batch FROM analytics_flows WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?",
                    identity(flow))) {
                return row.moveToFirst() ? row.getString(0) : "";
            }
        } catch (Exception ignored) { try { health(db, "business_fact_failed"); } catch (Exception inner) {} }
        return "";
    }

    /**
     * Uses only the first flow in the scope that carries this batch. It clears the upload flag and
     * records cloud_ack; recovered changes the reason to receipt_recovered.
     */
    static void acknowledged(SQLiteDatabase db, Context c,
            ProductSession owner, String batch, boolean recovered, Sample now) {
        if (now == null) return;
        try {
            try (Cursor row = db.rawQuery("SELECT id FROM analytics_flows WHERE batch=? AND scope=?",
                    new String[]{batch, Analytics.scope(owner)})) {
                if (row.moveToFirst()) {
                    String flow = row.getString(0);
                    if (authorized(flowFrom(db, c, owner, flow))) {
                        db.execSQL("UPDATE analytics_flows SET upload=0 WHERE id=?", new Object[]{flow});
                        String reason = recovered ? "receipt_recovered" : "observed";
                        try {
                            appendTo(db, flow, "core_result", "cloud_ack", "", reason, "upload", 1, now, true);
                        } catch (Exception ignored) { try { health(db, "business_fact_failed"); } catch (Exception inner) {} }
                    }
                }
            }
            // Runs even when no flow matched, so any facts that were left over are still moved.
            materialize(db);
        } catch (Exception e) { try { health(db, "business_fact_failed"); } catch (Exception inner) {} }
    }

    /**
     * Like load, but without the scope filter or the authorization check. Database errors
     * propagate to the caller.
     */
    private static Analytics.Flow flowFrom(SQLiteDatabase db, Context c, ProductSession owner, String id) {
        try (Cursor flow = db.rawQuery("SELECT action,started,epoch,revision,fence FROM analytics_flows WHERE id=?",
                new String[]{id})) {
            if (!flow.moveToFirst()) return null;
            Analytics.Flow result = new Analytics.Flow(c, owner, flow.getString(0), id,
                flow.getLong(1), true);
            return result.epoch.equals(flow.getString(2))
                && result.revision.equals(flow.getString(3)) && result.fence.equals(flow.getString(4))
                ? result : null;
        }
    }

    /**
     * True once a batch is set and its upload flag has been cleared.
     */
    static boolean acknowledged(Analytics.Flow flow) {
        try {
            if (!authorized(flow)) return false;
            try (BattleStore store = new BattleStore(flow.c); Cursor pending = store.getReadableDatabase()
                    .rawQuery("SELECT 1 FROM analytics_flows WHERE id=? AND batch<>'' AND upload=0",
                        new String[]{flow.id})) {
                return pending.moveToFirst();
            }
        } catch (Exception e) { return false; }
    }

    /**
     * Picks the newest collection flow for this scope whose account column equals user.
     */
    static Analytics.Flow collection(Context c, ProductSession owner, String user) {
        try (BattleStore store = new BattleStore(c); Cursor flow = store.getReadableDatabase()
                .rawQuery("SELECT id FROM analytics_flows WHERE scope=? AND account=? AND action='collection' ORDER BY created DESC LIMIT 1",
                    new String[]{Analytics.scope(owner), user})) {
            return flow.moveToFirst() ? flowFrom(store.getReadableDatabase(), c, owner,
                flow.getString(0)) : null;
        } catch (SQLiteException e) {
            // 本地存储故障须上抛，不能当作没有流程。
            throw e;
        } catch (Exception e) { return null; }
    }

    static String batch(Analytics.Flow flow) {
        if (!authorized(flow)) return "";
        try (BattleStore store = new BattleStore(flow.c)) {
            return batch(store.getReadableDatabase(), flow);
        } catch (Exception e) { return ""; }
    }

    /**
     * A null user wipes all three tables. Otherwise only the rows belonging to that user's scope
     * are deleted.
     */
    static void clear(Context c, ProductSession user) {
        try (BattleStore store = new BattleStore(c)) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                String where = user == null ? null : "scope=?";
                String[] args = user == null ? null : new String[]{Analytics.scope(user)};
                // The event tables are handled first, because their subquery finds the flows
                // through analytics_flows rows that are deleted next.
                for (String table : new String[]{"analytics_outbox", "analytics_business_facts"}) {
                    if (user == null) db.delete(table, null, null);
                    else db.execSQL("DELETE FROM " + table + " WHERE flow IN (SELECT id FROM analytics_flows WHERE scope=?)",
                            args);
                }
                db.delete("analytics_flows", where, args);
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } catch (Exception ignored) { failed(c, "clear_failed"); }
    }

    /**
     * Child rows are deleted before the flow row.
     */
    private static void remove(SQLiteDatabase db, String flow) {
        db.delete("analytics_business_facts", "flow=?", new String[]{flow});
        db.delete("analytics_outbox", "flow=?", new String[]{flow});
        db.delete("analytics_flows", "id=?", new String[]{flow});
    }

    /**
     * 604,800,000 ms is seven days. A flow expires when it was created that long ago or when it
     * has a pending outbox event that old. The ids are collected before any deletion so the cursor
     * is not read while rows are removed.
     */
    private static void expire(SQLiteDatabase db, long now) {
        List<String> flows = new ArrayList<>();
        try (Cursor old = db.rawQuery(
                "SELECT id,ended FROM analytics_flows WHERE created<=? OR EXISTS(SELECT 1 FROM analytics_outbox e WHERE e.flow=analytics_flows.id AND e.disposition='pending' AND e.occurred<=?)",
                new String[]{Long.toString(now - 604_800_000L), Long.toString(now - 604_800_000L)})) {
            while (old.moveToNext()) {
                flows.add(old.getString(0));
                // Unended flows count as expired_unclosed and ended ones as expired_unconfirmed.
                health(db, old.getInt(1) == 0 ? "expired_unclosed" : "expired_unconfirmed");
            }
        }
        for (String flow : flows) remove(db, flow);
    }

    /**
     * A size estimate: 512 plus the byte length of the flow's concatenated text, plus 128 plus the
     * text bytes for each of its events in both tables. For example, 300 text bytes and two
     * 200-byte events give 512+300+2*(128+200)=1468. Returns 0 when the row is missing.
     */
    static long logicalBytes(SQLiteDatabase db, String flow) {
        try (Cursor size = db.rawQuery("SELECT 512+length(CAST(scope||owner||endpoint||epoch||revision||fence||environment||action||account||process||page||phase||batch||resource_key||input_uri AS BLOB))+(SELECT COALESCE(SUM(128+length(CAST(id||flow||event_key||name||stage||error||network||reason||task||COALESCE(payload,'')||disposition||rejection AS BLOB))),0) FROM (SELECT * FROM analytics_outbox UNION ALL SELECT * FROM analytics_business_facts) WHERE flow=analytics_flows.id) FROM analytics_flows WHERE id=?",
            new String[]{flow})) { return size.moveToFirst() ? size.getLong(0) : 0; }
    }

    /**
     * The throw makes the caller's transaction roll back the write that crossed the budget.
     */
    private static void bounds(SQLiteDatabase db, String flow) {
        if (logicalBytes(db, flow) > RESERVATION)
            throw new IllegalStateException("流程预留字节预算不足");
    }

    /**
     * A frozen upload payload, paired with the outbox id and flow it belongs to and the time it
     * was frozen.
     */
    static final class Copy {
        final String id, flow, payload; final long frozen;
        Copy(String id, String flow, String payload, long frozen) {
            this.id = id; this.flow = flow; this.payload = payload; this.frozen = frozen;
        }
    }

    /**
     * Runs under ProductSession.LOCK in three steps. First a transaction materializes facts,
     * expires old flows and purges this scope's flows whose identity no longer matches the current
     * snapshot. Next, up to 50 pending events are read and frozen. Finally a second transaction
     * stores the payloads. It returns every copy read, including events frozen earlier.
     */
    static List<Copy> prepare(Context c, ProductSession user) throws Exception {
        synchronized (ProductSession.LOCK) {
        List<Copy> copies = new ArrayList<>(); List<String> frozenFailures = new ArrayList<>();
        try (BattleStore store = new BattleStore(c)) {
            SQLiteDatabase db = store.getWritableDatabase(); db.beginTransactionNonExclusive();
            try {
                materialize(db); expire(db, System.currentTimeMillis());
                // Events are deleted before their flows, because the subqueries locate them
                // through analytics_flows.
                db.execSQL("DELETE FROM analytics_outbox WHERE flow IN (SELECT id FROM analytics_flows WHERE scope=? AND (epoch<>? OR revision<>? OR fence<>?))",
                    new Object[]{Analytics.scope(user), Analytics.snapshot(c, user).optString("epoch"),
                        Analytics.snapshot(c, user).optString("consent_revision"), Analytics.fence(c, user)});
                db.execSQL("DELETE FROM analytics_business_facts WHERE flow IN (SELECT id FROM analytics_flows WHERE scope=? AND (epoch<>? OR revision<>? OR fence<>?))",
                    new Object[]{Analytics.scope(user), Analytics.snapshot(c, user).optString("epoch"),
                        Analytics.snapshot(c, user).optString("consent_revision"), Analytics.fence(c, user)});
                db.execSQL("DELETE FROM analytics_flows WHERE scope=? AND (epoch<>? OR revision<>? OR fence<>?)",
                    new Object[]{Analytics.scope(user), Analytics.snapshot(c, user).optString("epoch"),
                        Analytics.snapshot(c, user).optString("consent_revision"), Analytics.fence(c, user)});
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
            // The read happens after the first transaction commits. The order uses the freeze time
            // once an event is frozen and its occurrence time before that, with the id breaking
            // ties.
            try (Cursor rows = db.rawQuery("SELECT e.id,e.flow,e.seq,e.name,e.stage,e.error,e.occurred,e.code,e.duration,"
                    + "e.network,e.reason,e.task,e.generation,e.payload,e.frozen,f.action FROM analytics_outbox e "
                    + "JOIN analytics_flows f ON f.id=e.flow WHERE f.scope=? AND e.disposition='pending' "
                    + "ORDER BY CASE WHEN e.frozen=0 THEN e.occurred ELSE e.frozen END,e.id LIMIT 50",
                    new String[]{Analytics.scope(user)})) {
                while (rows.moveToNext()) {
                    String payload = rows.getString(13);
                    // A payload is built only for an event that has none. A build error or a
                    // payload over 640 bytes skips the event and records its id for a
                    // freeze_failed count.
                    if (payload == null) {
                        try {
                            payload = new JSONObject().put("event_id", rows.getString(0))
                                .put("flow_id", rows.getString(1)).put("schema_version", 3)
                                .put("event_name", rows.getString(3))
                                .put("action", rows.getString(15))
                                .put("stage", rows.getString(4)).put("occurred_at_ms", rows.getLong(6))
                                .put("app_code", rows.getInt(7)).put("duration_ms", rows.isNull(8) ? JSONObject.NULL : rows.getLong(8))
                                .put("network_class", rows.getString(9)).put("error_code", rows.getString(5))
                                .put("flow_seq", rows.getInt(2)).put("reason", rows.getString(10))
                                .put("task_kind", rows.getString(11))
                                .put("task_generation", rows.getLong(12)).toString();
                            if (payload.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD)
                                throw new IllegalStateException("冻结事件超出预留");
                        } catch (Exception e) { frozenFailures.add(rows.getString(0)); continue; }
                    }
                    // An existing freeze time is kept; otherwise now becomes the freeze time.
                    copies.add(new Copy(rows.getString(0), rows.getString(1), payload, rows.getLong(14) == 0 ? System.currentTimeMillis() : rows.getLong(14)));
                }
            }
        }
        try (BattleStore store = new BattleStore(c)) { SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Adds one freeze_failed increment per skipped event.
                for (String ignored : frozenFailures) health(db, "freeze_failed");
                for (Copy copy : copies) { ContentValues v = new ContentValues();
                    v.put("payload", copy.payload); v.put("frozen", copy.frozen);
                    // Writes only while the payload is still null and the event is pending, so an
                    // earlier freeze is never overwritten. bounds then counts the payload toward
                    // the budget; an overflow rolls back every write and the exception leaves
                    // prepare.
                    db.update("analytics_outbox", v, "id=? AND payload IS NULL AND disposition='pending'", new String[]{copy.id});
                    bounds(db, copy.flow); }
                db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        }
        return copies;
        }
    }

    /**
     * True when this scope has any pending outbox event or any business fact that has not been
     * materialized yet.
     */
    static boolean pending(Context c, ProductSession user) throws Exception {
        try (BattleStore store = new BattleStore(c); Cursor found = store.getReadableDatabase().rawQuery(
                "SELECT 1 FROM analytics_flows f WHERE f.scope=? AND (EXISTS(SELECT 1 FROM analytics_outbox e WHERE e.flow=f.id AND e.disposition='pending') OR EXISTS(SELECT 1 FROM analytics_business_facts b WHERE b.flow=f.id)) LIMIT 1",
                new String[]{Analytics.scope(user)})) {
            return found.moveToFirst();
        }
    }

    /**
     * False for a missing event as well as for one already disposed.
     */
    static boolean needsCopy(Context c, String id) throws Exception {
        try (BattleStore store = new BattleStore(c); Cursor row = store.getReadableDatabase().rawQuery("SELECT disposition FROM analytics_outbox WHERE id=?", new String[]{id})) {
            return row.moveToFirst() && row.getString(0).equals("pending");
        }
    }

    /**
     * The update touches only pending rows and drops the payload. It returns true even when no row
     * changed; permanent_rejected is counted whether or not a row matched.
     */
    static boolean dispose(Context c, ProductSession user, String id, String state, String reason) throws Exception {
        try (BattleStore store = new BattleStore(c)) {
            SQLiteDatabase db = store.getWritableDatabase();
            db.beginTransactionNonExclusive();
            try (Cursor owner = db.rawQuery(
                    "SELECT f.scope FROM analytics_outbox e JOIN analytics_flows f ON f.id=e.flow WHERE e.id=?",
                    new String[]{id})) {
                // 仅拒绝属于其他作用域的事件；找不到的事件照常处理
                if (owner.moveToFirst() && !owner.getString(0).equals(Analytics.scope(user))) {
                    return false;
                }
                ContentValues v = new ContentValues();
                v.put("disposition", state); v.put("rejection", reason); v.putNull("payload");
                db.update("analytics_outbox", v, "id=? AND disposition='pending'", new String[]{id});
                if (state.equals("permanent_rejected")) health(db, "permanent_rejected");
                db.setTransactionSuccessful();
                return true;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes a flow only when it is finished in every respect: ended, producer cleared, no page,
     * upload and resource flags cleared, no business facts and no pending events.
     */
    static void collect(Context c) {
        try (BattleStore store = new BattleStore(c)) {
            SQLiteDatabase db = store.getWritableDatabase(); db.beginTransactionNonExclusive();
            try { List<String> flows = new ArrayList<>();
                try (Cursor rows = db.rawQuery(
                        "SELECT id FROM analytics_flows f WHERE ended=1 AND producer=0 AND page='' "
                            + "AND upload=0 AND resource=0 AND NOT EXISTS(SELECT 1 FROM analytics_business_facts b WHERE b.flow=f.id) "
                            + "AND NOT EXISTS(SELECT 1 FROM analytics_outbox e WHERE e.flow=f.id AND e.disposition='pending')",
                        null)) {
                    while (rows.moveToNext()) flows.add(rows.getString(0)); }
                for (String flow : flows) remove(db, flow); db.setTransactionSuccessful();
            } finally { db.endTransaction(); }
        } catch (Exception ignored) { failed(c, "collect_failed"); }
    }

    /**
     * The counter is incremented before queueing, so a task that is already running notices the
     * new request.
     */
    static void recoverLater(Context c) {
        Context app = c.getApplicationContext(); REQUESTED.incrementAndGet(); queueRecovery(app);
    }

    /**
     * The compare-and-set lets only one caller submit a task. For example, if REQUESTED is 1 when
     * a pass starts and another call makes it 2 during the pass, the loop runs recover again. The
     * finally block requeues when a request slips in after the last check.
     */
    private static void queueRecovery(Context app) {
        if (!QUEUED.compareAndSet(false, true)) return;
        RECOVERY.execute(() -> {
            long seen = 0;
            try {
                do { seen = REQUESTED.get(); recover(app); } while (seen != REQUESTED.get());
            } finally {
                QUEUED.set(false);
                if (seen != REQUESTED.get()) queueRecovery(app);
            }
        });
    }

    /**
     * observeResources runs before the lock is taken. For each flow in the current user's scope
     * left by another process, the flow is claimed and then handled: an unended launch_commit flow
     * is ended, a replay flow still waiting on resources or a page is resumed, and any other
     * unended flow is ended as interrupted_unknown. collect runs after the lock is released.
     */
    static void recover(Context c) {
        observeResources(c);
        synchronized (ProductSession.LOCK) {
            try {
                ProductSession user = CloudSync.session(c);
                if (!Analytics.enabled(c, user)) return;
                List<String> ids = new ArrayList<>();
                try (BattleStore store = new BattleStore(c);
                        Cursor rows = store.getReadableDatabase().rawQuery(
                            "SELECT id FROM analytics_flows WHERE scope=?",
                            new String[]{Analytics.scope(user)})) {
                    while (rows.moveToNext()) ids.add(rows.getString(0));
                }
                for (String id : ids) {
                    Analytics.Flow flow = load(c, user, id);
                    if (flow == null) continue;
                    try (BattleStore store = new BattleStore(c)) {
                        SQLiteDatabase db = store.getWritableDatabase(); Sample now = new Sample(c);
                        db.beginTransactionNonExclusive();
                        try (Cursor row = db.rawQuery("SELECT process,ended,phase,resource,resource_generation,resource_key,input_uri FROM analytics_flows WHERE id=?", new String[]{id})) {
                            if (row.moveToFirst()) {
                                if (!PROCESS.equals(row.getString(0))) {
                                    // The update is conditional on the old process value, so only
                                    // the first claimant takes over the row, and the stale page is
                                    // cleared at the same time.
                                    db.execSQL("UPDATE analytics_flows SET page='',process=? WHERE id=? AND process=?", new Object[]{PROCESS, id, row.getString(0)});
                                    if (row.getInt(1) == 0) {
                                        if (row.getString(2).equals("launch_commit")) {
                                            String stage = "interrupted_unknown", reason = "process_lost";
                                            // With launch evidence, the flow is closed as
                                            // launch_requested; otherwise it is closed as
                                            // interrupted_unknown with reason process_lost.
                                            if (ReplayRun.launchEvidence(c, id)) {
                                                append(db, id, "core_result",
                                                    "launch_requested", "", "launch_returned",
                                                    "operation", 1, now);
                                                stage = "launch_requested";
                                                reason = "launch_returned";
                                            }
                                            end(db, id, stage, reason, "", now);
                                        } else if (flow.action.equals("replay") && (row.getInt(3) != 0
                                                    || row.getString(2).equals("resources")
                                                    || !row.getString(6).isEmpty())) {
                                            db.execSQL("UPDATE analytics_flows SET phase='resources' WHERE id=?",
                                                new Object[]{id});
                                            append(db, id, "flow_state",
                                                row.getInt(3) != 0 ? "resource_pending"
                                                    : "awaiting_page", "", "observed",
                                                row.getInt(3) != 0 ? "resource" : "operation",
                                                row.getInt(3) != 0 ? row.getLong(4) : 1, now);
                                        } else {
                                            end(db, id, "interrupted_unknown", "process_lost", "", now);
                                        }
                                    }
                                }
                                // The commit is marked only when the row still exists.
                                db.setTransactionSuccessful();
                            }
                        } finally { db.endTransaction(); }
                    }
                }
            } catch (Exception ignored) { failed(c, "recovery_failed"); }
        }
        collect(c);
    }

    /**
     * False when the flow is unauthorized, missing or unreadable.
     */
    static boolean ended(Analytics.Flow flow) {
        try { if (!authorized(flow)) return false;
            try (BattleStore store = new BattleStore(flow.c); Cursor row = store.getReadableDatabase().rawQuery("SELECT ended FROM analytics_flows WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?", identity(flow))) {
                return row.moveToFirst() && row.getInt(0) != 0; } } catch (Exception e) { return false; }
    }

    /**
     * Returns false only for an existing flow that has ended or reached launch_commit. A
     * non-durable or unauthorized flow, a missing row or an error all allow the operation.
     */
    static boolean mayPrepare(Analytics.Flow flow) {
        try { if (flow == null || !flow.durable || !authorized(flow)) return true;
            try (BattleStore store = new BattleStore(flow.c); Cursor row = store.getReadableDatabase().rawQuery("SELECT ended,phase FROM analytics_flows WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?", identity(flow))) {
                return row.moveToFirst() ? row.getInt(0) == 0 && !row.getString(1).equals("launch_commit") : true; } } catch (Exception e) { failed(flow.c, "launch_ticket_failed"); return true; }
    }

    /**
     * Moves the phase to launch_commit at most once. It returns true when this call made the move,
     * when no row matches the identity, or on error, and false when the row exists but is ended or
     * already committed.
     */
    static boolean commitLaunch(Analytics.Flow flow) {
        if (flow == null || !flow.durable) return true;
        synchronized (ProductSession.LOCK) {
            if (!authorized(flow)) return true;
            try (BattleStore store = new BattleStore(flow.c)) {
                ContentValues v = new ContentValues(); v.put("phase", "launch_commit");
                SQLiteDatabase db = store.getWritableDatabase();
                if (db.update("analytics_flows", v, IDENTITY + " AND ended=0 AND phase<>'launch_commit'", identity(flow)) == 1) return true;
                try (Cursor row = db.rawQuery("SELECT 1 FROM analytics_flows WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=?", identity(flow))) {
                    return !row.moveToFirst(); } } catch (Exception e) { failed(flow.c, "launch_ticket_failed"); return true; }
        }
    }

    /**
     * Links a flow to a resource generation and key only while it has no key yet or already holds
     * the same pair. The resource flag becomes 1 unless a resources_ready or terminal resource
     * event already exists, and a reading or preparing phase becomes resources.
     */
    static void resource(Analytics.Flow flow, long generation, String key) {
        if (!authorized(flow) || generation < 1 || key.length() > 128) return;
        synchronized (ProductSession.LOCK) {
            try (BattleStore store = new BattleStore(flow.c)) {
                store.getWritableDatabase().execSQL("UPDATE analytics_flows SET resource=CASE WHEN EXISTS(SELECT 1 FROM analytics_outbox WHERE flow=analytics_flows.id AND (event_key='core_result:resources_ready' OR event_key='resource_terminal')) THEN 0 ELSE 1 END,resource_generation=?,resource_key=?,phase=CASE WHEN phase IN ('reading','preparing') THEN 'resources' ELSE phase END WHERE id=? AND scope=? AND epoch=? AND revision=? AND fence=? AND (resource_key='' OR resource_generation=? AND resource_key=?)", new Object[]{generation, key, flow.id, Analytics.scope(flow.owner), flow.epoch, flow.revision, flow.fence, generation, key});
            } catch (Exception e) { failed(flow.c, "resource_link_failed"); }
        }
    }

    /**
     * Only a flow whose upload flag is still set is updated. When load returns null, state returns
     * without writing because the flow fails authorization.
     */
    static void uploadState(Context c, ProductSession user, String batch, String stage) {
        try (BattleStore store = new BattleStore(c); Cursor row = store.getReadableDatabase().rawQuery("SELECT id FROM analytics_flows WHERE scope=? AND batch=? AND upload=1", new String[]{Analytics.scope(user), batch})) {
            if (row.moveToFirst()) state(load(c, user, row.getString(0)), stage, "observed", "upload", 1);
        } catch (Exception e) { failed(c, "upload_observation_failed"); }
    }

    /**
     * Turns the current resource observation into events. The requested flow is linked first, then
     * every flow in scope waiting on the same generation and key gets events. ready sends
     * prepare_finished and then resources_ready, downloading sends download_started, preparing or
     * verifying sends prepare_started (after download_finished unless the source is installed),
     * and failed or cancelled ends the flow. event and finish take the same lock again, which
     * synchronized allows.
     */
    static void observeResources(Context c) {
        try {
            JSONObject state = new ReplayResources(c).observation();
            if (state == null) return;
            ProductSession user = CloudSync.session(c);
            Analytics.Flow requested = load(c, user, state.optString("flow", ""));
            // A missing generation or key throws and is counted as resource_observation_failed.
            if (requested != null) resource(requested, state.getLong("generation"), state.getString("key"));
            synchronized (ProductSession.LOCK) {
                List<String> matches = new ArrayList<>();
                try (BattleStore store = new BattleStore(c);
                        Cursor rows = store.getReadableDatabase().rawQuery(
                            "SELECT id FROM analytics_flows WHERE scope=? AND resource=1 AND resource_generation=? AND resource_key=?",
                            new String[]{Analytics.scope(user), Long.toString(state.getLong("generation")), state.getString("key")})) {
                    while (rows.moveToNext()) matches.add(rows.getString(0));
                }
                for (String id : matches) { Analytics.Flow flow = load(c, user, id);
                    if (flow == null) continue;
                    String phase = state.getString("phase"), name, stage;
                    if (phase.equals("ready")) { name = "core_result"; stage = "resources_ready";
                        event(flow, "resource_stage", "prepare_finished", "");
                    } else if (phase.equals("downloading")) { name = "resource_stage";
                        stage = "download_started";
                    } else if (phase.equals("preparing") || phase.equals("verifying")) {
                        name = "resource_stage"; stage = "prepare_started";
                        if (!state.optString("source").equals("installed"))
                            event(flow, name, "download_finished", "");
                    } else if (phase.equals("failed") || phase.equals("cancelled")) {
                        event(flow, "resource_stage", phase, phase.equals("failed") ? "unavailable" : "");
                        try (BattleStore store = new BattleStore(c)) {
                            store.getWritableDatabase().execSQL("UPDATE analytics_flows SET resource=0 WHERE id=?", new Object[]{id});
                        }
                        finish(flow, phase, phase.equals("failed") ? "resource_failed" : "user_action", phase.equals("failed") ? "unavailable" : "cancelled");
                        continue;
                    } else continue;
                    event(flow, name, stage, "");
                }
            }
        } catch (Exception ignored) { failed(c, "resource_observation_failed"); }
    }

    /**
     * A null value throws.
     */
    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }
}
