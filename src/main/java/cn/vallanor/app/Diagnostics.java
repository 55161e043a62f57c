/*
 * Collects structured diagnostic events from DiagnosticLog into a local SQLite queue and uploads
 * them in batches, keeping every stored row tagged with an owner, an endpoint and a consent stamp.
 * install registers a log sink. prepare samples detail events into per-operation memory and
 * replays them when a failure arrives, and appendEvent filters attributes and writes rows along
 * with operation and process bookkeeping. trim enforces age and size budgets inside each write
 * transaction. drain and flushBatch send only rows whose stamp matches the current consent, then
 * delete just the rows the server settled. erase, consentChanged and claimLogin rewrite or revoke
 * stamps so rows recorded under an earlier consent or session never leave the device.
 */
package cn.vallanor.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;

import cn.vallanor.player.ReplayRun;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static and shared by every thread of the process. Until install sets context,
 * appendEvent, known, link and the replay helpers return early, report RETRY or throw instead of
 * touching storage.
 */
public final class Diagnostics {
    /**
     * Byte budget that trim's first pass applies only to non-critical events (12 MiB).
     */
    private static final long NORMAL = 12L * 1024L * 1024L;
    /**
     * Byte budget that trim's second pass applies to all events, critical ones included (16 MiB).
     */
    private static final long LIMIT = 16L * 1024L * 1024L;
    /**
     * One day in milliseconds; it bounds which exit records are read and how far before an exit a
     * process_runs row may have started.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Set by drainInternal for the duration of an upload, so events the upload itself logs on that
     * thread are skipped by prepare and appendEvent instead of refilling the queue being drained.
     */
    private static final ThreadLocal<Boolean> SENDING = new ThreadLocal<>();

    private static volatile Context context;
    /**
     * Long-lived helper used only by appendEvent. The other paths open and close their own Queue
     * instance on the same database file.
     */
    private static volatile Queue eventQueue;
    /**
     * True in processes that may only add events to operations that already exist. Such processes
     * never create operation rows, never start recovery and never schedule the upload job.
     */
    private static boolean producerOnly;
    /**
     * Ensures the "exit reason API unavailable" result is logged at most once per process on
     * devices below API 30.
     */
    private static boolean exitApiUnavailable;

    /**
     * DONE means nothing more to do now, MORE means rows remain, RETRY means a failure worth
     * retrying, and WAIT means a cooldown applies. flush reports true for every value except DONE.
     */
    enum Flush { DONE, MORE, RETRY, WAIT }
    /**
     * Outcome of storing or checking replay evidence. RETRY leaves the caller free to try again
     * later, while DISCARDED is final.
     */
    public enum ReplayRetention { RETAINED, DISCARDED, RETRY }

    /**
     * Random id for this process instance. It is written to operations.process and
     * process_runs.instance, and recover uses it to tell operations owned by other instances apart
     * from this one's.
     */
    private static final String PROCESS = UUID.randomUUID().toString();
    /**
     * Count of storage failures reported through lost(); it appears in health events as
     * write_failed_count.
     */
    private static final AtomicLong LOST = new AtomicLong();
    /**
     * Attribute keys kept only as non-negative numbers. For example, "pid" with -1, or "pid" given
     * as a string, is dropped by appendEvent and rejected by the strict freezeReplay path.
     */
    private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList(
        "expected_own_crowns", "expected_opponent_crowns", "actual_own_crowns", "actual_opponent_crowns",
        "result_tick", "native_winner", "replay_observation_version", "update_target_code",
        "update_installed_code", "install_session_id", "content_version", "part_index",
        "range_start", "range_end", "headers_elapsed_ms", "first_byte_elapsed_ms",
        "elapsed_ms", "value", "message_id", "expected_bytes", "received_bytes", "http_status",
        "game_reject_code", "record_index", "record_kind", "parse_offset", "payload_length",
        "deadline_ms", "deadline_expired", "attempts", "next_retry_at", "queue_bytes",
        "queue_count", "oldest_age_ms", "dropped_count", "truncated", "exit_reason", "pid",
        "retry_after_ms", "network_metered", "network_validated", "arm64_supported",
        "replay_process_running", "android_api", "accepted_count", "rejected_count", "last_success_ms",
        "stop_reason", "planned_at_ms", "record_count", "replay_count", "native_frame_count",
        "sampled_count", "context_replayed", "first_frame_elapsed_ms", "stage_elapsed_ms",
        "expected_message_id", "last_message_id", "cooldown_until_ms", "actual_dropped_count",
        "counter_started_ms", "write_failed_count", "process_started_ms", "exited_pid",
        "journal_sequence", "journal_from_sequence", "journal_write_failed_count", "exit_timestamp_ms"));
    /**
     * Attribute keys kept only as strings that match the restricted character class and are at
     * most 2048 characters long. appendEvent exempts install_message from the pattern but still
     * requires it to be a String.
     */
    private static final Set<String> STRINGS = new HashSet<>(Arrays.asList(
        "install_target_sha256", "install_component", "install_manufacturer", "install_model",
        "install_message", "run_id", "replay_version", "actual_environment", "environment_state",
        "identity_state", "result_state", "score_comparison", "comparison_reason", "update_outcome",
        "record_key", "finish_reason", "resource_sha256", "replay_sha256", "download_source",
        "cdn_request_id", "download_error_code", "error_domain", "error_code", "exception_type",
        "cause_types", "stack_frames", "error_fingerprint", "http_route", "http_method",
        "server_error_code", "server_request_id", "task_id", "batch_id", "attempt_id", "trigger",
        "outcome", "data_state", "retry_disposition", "cancel_reason", "network_class",
        "operation_name", "linked_operation_id", "process_name",
        "source_span_id", "build_id", "replay_component_code", "engine_version", "rules_id", "last_failure_stage",
        "last_failure_code", "last_upload_state", "process_instance_id", "exited_process_name",
        "delivery_step", "delivery_reason", "exited_process_instance_id"));

    private static String buildId = "unknown";
    /**
     * Last failure stage and code recorded by uploadState, and the last upload outcome recorded by
     * uploadResult. They are volatile because they are written from many threads and read when a
     * health event is built.
     */
    private static volatile String lastFailureStage = "none";
    private static volatile String lastFailureCode = "none";
    private static volatile String lastUploadState = "none";
    /**
     * Captured when the class loads. It serves as process_started_ms, as the started value of this
     * instance's process_runs row and as the base time for the in-memory counters.
     */
    private static final long COUNTER_STARTED = System.currentTimeMillis();
    /**
     * Events lost after acceptance: evicted by trim, larger than 32 KiB, or refused by a full log
     * buffer.
     */
    private static final AtomicLong ACTUAL_DROPPED = new AtomicLong();
    /**
     * Per-operation buffer of sampled detail events, guarded by synchronizing on the map itself.
     * Insertion order lets prepare evict the oldest operation first once more than 64 are
     * buffered.
     */
    private static final LinkedHashMap<String, ArrayDeque<JSONObject>> CONTEXT = new LinkedHashMap<>();
    /**
     * In-memory sampling and truncation counts. trim moves them into the health row, and health
     * events add whatever has not yet been moved.
     */
    private static final AtomicLong SAMPLED = new AtomicLong(), TRUNCATED = new AtomicLong();
    /**
     * Event names that prepare may hold in memory instead of writing straight away.
     */
    private static final Set<String> DETAIL = new HashSet<>(Arrays.asList(
        "send_begin", "send_complete", "receive_begin", "receive_header",
        "receive_complete", "decrypt_complete", "unknown_frame_count"));
    /**
     * Maps an operation id to the scope it was first written under. It is capped at 256 entries,
     * and the oldest insertion is evicted first; every access synchronizes on the map.
     */
    private static final LinkedHashMap<String, Identity> IDENTITIES = new LinkedHashMap<>();
    /**
     * Guards observeExits so that at most one background exit-reading thread runs at a time.
     */
    private static final AtomicBoolean EXIT_READING = new AtomicBoolean();
    /**
     * Reason reported in drain's closing run_end record. end() sets it, and drain resets it per
     * call.
     */
    private static final ThreadLocal<String> END_REASON = new ThreadLocal<>();

    /**
     * In-memory snapshot of the user, endpoint and stamp an operation was first stored under.
     * Events are dropped when the live session no longer matches it. claimed replaces the snapshot
     * after claimLogin adopts a signed-out operation, revoked is set by erase, closed is set at
     * the root span's end, failed stops sampling, and terminalSequence stops late events from
     * changing operation state.
     */
    private static final class Identity {
        Identity(String user, String endpoint, String stamp) {
            this.user = user; this.endpoint = endpoint; this.stamp = stamp;
        }

        final String user, endpoint, stamp;
        volatile Identity claimed;
        volatile boolean revoked, closed, failed;
        volatile long terminalSequence;
    }

    /**
     * From API 28 the framework reports the process name directly. Older releases scan the running
     * processes for this pid, and the package name is the fallback when the scan fails or finds no
     * match.
     */
    private static String processName(Context context) {
        if (Build.VERSION.SDK_INT >= 28) return Application.getProcessName();
        try {
            for (ActivityManager.RunningAppProcessInfo info : context.getSystemService(ActivityManager.class)
                .getRunningAppProcesses()) if (info.pid == android.os.Process.myPid()) return info.processName;
        } catch (Exception ignored) {}
        return context.getPackageName();
    }

    public static synchronized void install(Context context) {
        install(context, false);
    }

    /**
     * Runs once per process, because later calls return while context is set. The process whose
     * name ends in the suffix tested below is always treated as producer-only, whatever the caller
     * passes.
     */
    public static synchronized void install(Context context, boolean producerOnly) {
        if (Diagnostics.context != null) return;
        Diagnostics.producerOnly = producerOnly || processName(context).endsWith(":wechat");
        Diagnostics.context = context.getApplicationContext();
        if (!Diagnostics.producerOnly) DiagnosticDelivery.install(Diagnostics.context);
        eventQueue = new Queue(Diagnostics.context);
        buildId = BuildInfo.metadata(Diagnostics.context).optString("buildId", "unknown");
        // Log files are kept in the diagnostics directory under the app's files directory.
        DiagnosticLog.configure(new File(context.getFilesDir(), "diagnostics"));
        // accept writes directly with no frozen identity, deferred routes events through prepare's
        // sampling, and dropped counts events the log could not buffer.
        DiagnosticLog.sink(new DiagnosticLog.Sink() {
            @Override public void accept(JSONObject event) { appendEvent(event, null); }
            @Override public DiagnosticLog.Deferred deferred(JSONObject event) { return prepare(event); }
            @Override public void dropped() { ACTUAL_DROPPED.incrementAndGet(); uploadState("append", "buffer_full"); }
        });
        // Only full processes recover interrupted operations from earlier instances and schedule
        // uploads. Both run on a background thread so install does not block on storage.
        if (!Diagnostics.producerOnly) new Thread(() -> { recover(); DiagnosticsJob.schedule(Diagnostics.context); }, "diagnostics-recovery").start();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Tries to log the crash first. The earlier handler is invoked on both the success and the
        // failure path, so the platform's crash behaviour is kept even if logging throws.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try { DiagnosticLog.crash(throwable); } catch (Throwable failure) {
                if (previous != null) previous.uncaughtException(thread, throwable);
                return;
            }
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }

    static boolean producerOnly() { return producerOnly; }
    /**
     * On a background thread, checks whether any event or evidence row exists and schedules the
     * upload job if one does. Any storage error is counted as a lost write.
     */
    static void foreground() {
        if (context == null || producerOnly) return;
        new Thread(() -> {
            try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase()
                .rawQuery("SELECT 1 FROM events UNION ALL SELECT 1 FROM replay_evidence LIMIT 1", null)) {
                if (cursor.moveToFirst()) DiagnosticsJob.schedule(context);
            } catch (Exception ignored) { lost(); }
        }, "diagnostics-wakeup").start();
    }

    /**
     * Wi-Fi is checked before cellular. "offline" means no active network capabilities, and
     * "unknown" covers other transports and any failure.
     */
    static String network(Context context) {
        try {
            ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
            if (capabilities == null) return "offline";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
        } catch (Exception ignored) {}
        return "unknown";
    }
    static long actualDropped() { return ACTUAL_DROPPED.get(); }
    /**
     * The outcome is lower-cased, so scope "diagnostics" with outcome DONE is stored as
     * "diagnostics_done".
     */
    static void uploadResult(String scope, String outcome) {
        lastUploadState = scope + "_" + outcome.toLowerCase(Locale.ROOT);
    }
    static void uploadState(String stage, String code) {
        lastFailureStage = stage;
        lastFailureCode = code;
    }
    /**
     * Counts one lost storage write, reports the running total to DiagnosticDelivery and records
     * it as the last failure.
     */
    static void lost() {
        long count = LOST.incrementAndGet();
        DiagnosticDelivery.record("write", "storage_failed", count, 0);
        uploadState("write", "storage_failed");
    }

    /**
     * Helper for "diagnostics.sqlite" at schema version 4 with write-ahead logging enabled. Many
     * short-lived instances open the same file, so any schema change must go through onUpgrade.
     */
    static final class Queue extends SQLiteOpenHelper {
        private final Context storageContext;
        Queue(Context context) {
            super(context, "diagnostics.sqlite", null, 4);
            storageContext = context.getApplicationContext();
            setWriteAheadLoggingEnabled(true);
        }
        @Override public void onConfigure(SQLiteDatabase database) {
            database.setMaximumSize(24L * 1024L * 1024L);
            try (Cursor cursor = database.rawQuery("PRAGMA journal_size_limit=1048576", null)) { cursor.moveToFirst(); }
        }
        /**
         * Creates the version-4 schema directly, terminal column included. The single health row
         * with id 1 must exist because every counter update targets WHERE id=1.
         */
        @Override public void onCreate(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE events(id TEXT PRIMARY KEY,operation TEXT NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,stamp TEXT NOT NULL,created INTEGER NOT NULL,payload TEXT NOT NULL,bytes INTEGER NOT NULL,critical INTEGER NOT NULL)");
            database.execSQL("CREATE INDEX diagnostic_scope ON events(owner,endpoint,created)");
            database.execSQL("CREATE TABLE operations(id TEXT PRIMARY KEY,owner TEXT NOT NULL,endpoint TEXT NOT NULL,process TEXT NOT NULL,stamp TEXT NOT NULL,pid INTEGER NOT NULL,started INTEGER NOT NULL,stage TEXT NOT NULL,active INTEGER NOT NULL,terminal TEXT NOT NULL DEFAULT '')");
            database.execSQL("CREATE TABLE links(task TEXT PRIMARY KEY,operation TEXT NOT NULL)");
            database.execSQL("CREATE TABLE health(id INTEGER PRIMARY KEY,dropped INTEGER NOT NULL,accepted INTEGER NOT NULL,rejected INTEGER NOT NULL,last_success INTEGER NOT NULL,sampled INTEGER NOT NULL,truncated INTEGER NOT NULL)");
            database.execSQL("INSERT INTO health VALUES(1,0,0,0,0,0,0)");
            evidence(database);
            exitSchema(database);
        }
        /**
         * Upgrades one version at a time, and each block advances oldVersion so an old database
         * falls through every later block. Any other starting version throws, which makes the
         * database fail to open.
         */
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            if (oldVersion == 1) {
                evidence(database);
                // Version 1 stamps lacked the fence. Each distinct live scope has ":" plus its
                // stored fence appended; for example, stamp "E:R" with fence "F" becomes "E:R:F".
                // Operations and events are rewritten together so they keep matching.
                try (Cursor cursor = database.rawQuery("SELECT DISTINCT owner,endpoint,stamp FROM operations WHERE stamp<>'' AND stamp<>'revoked'", null)) {
                    while (cursor.moveToNext()) {
                        String owner = cursor.getString(0), endpoint = cursor.getString(1), old = cursor.getString(2);
                        try {
                            // The preference key is a SHA-256 hash of the package id, endpoint and
                            // owner joined by newlines. A missing fence reads as empty, which
                            // leaves the new stamp ending in ":".
                            String accountHash = CloudApi.sha256(("cn.vallanor.app" + "\n" + endpoint + "\n" + owner).getBytes(StandardCharsets.UTF_8));
                            String fence = storageContext.getSharedPreferences("analytics", Context.MODE_PRIVATE).getString(accountHash + ":fence", "");
                            String updated = old + ":" + fence;
                            database.execSQL("UPDATE operations SET stamp=? WHERE owner=? AND endpoint=? AND stamp=?", new Object[] { updated, owner, endpoint, old });
                            database.execSQL("UPDATE events SET stamp=? WHERE owner=? AND endpoint=? AND stamp=?", new Object[] { updated, owner, endpoint, old });
                        } catch (Exception error) { throw new IllegalStateException(error); }
                    }
                }
                oldVersion = 2;
            }
            if (oldVersion == 2) {
                exitSchema(database);
                oldVersion = 3;
            }
            if (oldVersion == 3) {
                database.execSQL("ALTER TABLE operations ADD COLUMN terminal TEXT NOT NULL DEFAULT ''");
                oldVersion = 4;
            }
            if (oldVersion != newVersion) throw new IllegalStateException("诊断队列版本未知");
        }

        /**
         * process_runs records each process instance per scope, process_links records every
         * operation an instance touched, and exit_seen remembers which exit records have already
         * been queued.
         */
        private static void exitSchema(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE process_runs(instance TEXT NOT NULL,pid INTEGER NOT NULL,name TEXT NOT NULL,started INTEGER NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,stamp TEXT NOT NULL,PRIMARY KEY(instance,owner,endpoint,stamp))");
            database.execSQL("CREATE TABLE process_links(instance TEXT NOT NULL,operation TEXT NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,stamp TEXT NOT NULL,seen INTEGER NOT NULL,wechat INTEGER NOT NULL,PRIMARY KEY(instance,operation,owner,endpoint,stamp))");
            database.execSQL("CREATE TABLE exit_seen(evidence TEXT NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,stamp TEXT NOT NULL,created INTEGER NOT NULL,PRIMARY KEY(evidence,owner,endpoint,stamp))");
        }

        private static void evidence(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE replay_evidence(id TEXT PRIMARY KEY,operation TEXT NOT NULL,owner TEXT NOT NULL,endpoint TEXT NOT NULL,stamp TEXT NOT NULL,created INTEGER NOT NULL,payload TEXT NOT NULL,bytes INTEGER NOT NULL,critical INTEGER NOT NULL)");
        }
        /**
         * Runs inside the caller's transaction, so a failure here rolls back the write that
         * triggered it. The row just inserted can itself be evicted, and some callers check for
         * that afterwards.
         */
        void trim(SQLiteDatabase database) {
            long expired = System.currentTimeMillis() - 7L * DAY;
            int removedEvidence = 0;
            // Deletes one evidence row per iteration, lowest critical first and then oldest, until
            // at most 256 rows and 1 MiB remain. Every removal is added to health.dropped.
            while (true) {
                try (Cursor cursor = database.rawQuery("SELECT COUNT(*),COALESCE(SUM(bytes),0) FROM replay_evidence", null)) {
                    cursor.moveToFirst();
                    if (cursor.getLong(0) <= 256 && cursor.getLong(1) <= 1024L * 1024L) break;
                }
                database.execSQL("DELETE FROM replay_evidence WHERE id=(SELECT id FROM replay_evidence ORDER BY critical,created,rowid LIMIT 1)");
                removedEvidence++;
            }
            if (removedEvidence > 0) {
                database.execSQL("UPDATE health SET dropped=dropped+? WHERE id=1", new Object[] { removedEvidence });
                DiagnosticDelivery.record("retention", "evidence_removed", removedEvidence, 0);
            }
            // Exit-tracking rows older than seven days are removed. The next three statements then
            // keep only the newest 1024, 4096 and 256 rows respectively, because LIMIT -1 OFFSET n
            // selects everything after the first n.
            database.delete("process_runs", "started<?", new String[] { Long.toString(expired) });
            database.delete("process_links", "seen<?", new String[] { Long.toString(expired) });
            database.delete("exit_seen", "created<?", new String[] { Long.toString(expired) });
            database.execSQL("DELETE FROM process_runs WHERE rowid IN (SELECT rowid FROM process_runs ORDER BY started DESC,rowid DESC LIMIT -1 OFFSET 1024)");
            database.execSQL("DELETE FROM process_links WHERE rowid IN (SELECT rowid FROM process_links ORDER BY seen DESC,rowid DESC LIMIT -1 OFFSET 4096)");
            database.execSQL("DELETE FROM exit_seen WHERE rowid IN (SELECT rowid FROM exit_seen ORDER BY created DESC,rowid DESC LIMIT -1 OFFSET 256)");
            // The counters are swapped to zero before the update. On failure they are added back
            // and the error is rethrown, so no counts are lost and the caller's transaction fails.
            long sampled = SAMPLED.getAndSet(0), truncated = TRUNCATED.getAndSet(0);
            try { database.execSQL("UPDATE health SET sampled=sampled+?,truncated=truncated+? WHERE id=1", new Object[] { sampled, truncated }); }
            catch (Exception error) { SAMPLED.addAndGet(sampled); TRUNCATED.addAndGet(truncated); throw error; }
            int expiredEvidence = database.delete("replay_evidence", "created<?", new String[] { Long.toString(expired) });
            if (expiredEvidence > 0) DiagnosticDelivery.record("retention", "evidence_expired", expiredEvidence, 0);
            int evicted = database.delete("events", "created<?", new String[] { Long.toString(expired) });
            // Pass 0 evicts only non-critical rows until they total at most 12 MiB. Pass 1 evicts
            // from all rows, critical 0 then 1 then 2, until the total is at most 16 MiB. For
            // example, 13 MiB non-critical plus 2 MiB critical: pass 0 trims the non-critical rows
            // to 12 MiB, leaving 14 MiB in total, so pass 1 deletes nothing.
            for (int pass = 0; pass < 2; pass++) {
                long ceiling = pass == 0 ? NORMAL : LIMIT;
                while (true) {
                    try (Cursor cursor = database.rawQuery("SELECT COALESCE(SUM(bytes),0) FROM events" + (pass == 0 ? " WHERE critical=0" : ""), null)) {
                        cursor.moveToFirst();
                        if (cursor.getLong(0) <= ceiling) break;
                    }
                    database.execSQL("DELETE FROM events WHERE id=(SELECT id FROM events" + (pass == 0 ? " WHERE critical=0" : "") + " ORDER BY critical,created,rowid LIMIT 1)");
                    evicted++;
                }
            }
            if (evicted > 0) DiagnosticDelivery.record("retention", "removed", evicted, 0);
            // The age-expired events from above are included in this count along with the size
            // evictions.
            ACTUAL_DROPPED.addAndGet(evicted);
            // Operations older than seven days are removed, and task links that point to
            // operations no longer present are removed with them.
            database.delete("operations", "started<?", new String[] { Long.toString(expired) });
            database.execSQL("DELETE FROM links WHERE operation NOT IN (SELECT id FROM operations)");
        }
    }

    /**
     * A signed-out session is stored with the empty owner; claimLogin later looks for exactly that
     * value.
     */
    private static String owner(ProductSession session) { return session == null ? "" : session.user; }

    /**
     * Called through the sink's deferred hook before an event is stored. It returns SKIP to drop
     * or hold the event, returns null for start_ events with no further work, and otherwise
     * returns a deferred whose run writes the event together with any replayed context.
     */
    private static DiagnosticLog.Deferred prepare(JSONObject event) {
        if (Boolean.TRUE.equals(SENDING.get())) return DiagnosticLog.Sink.SKIP;
        String operation = event.optString("operation_id"), eventName = event.optString("event");
        if (eventName.startsWith("start_")) return null;
        Identity identity;
        // Lookup is done under the IDENTITIES lock. Once claimLogin has adopted the operation, the
        // claimed scope applies instead of the original one.
        synchronized (IDENTITIES) { identity = IDENTITIES.get(operation); }
        if (identity != null && identity.claimed != null) identity = identity.claimed;
        List<JSONObject> contextEvents = new ArrayList<>();
        synchronized (CONTEXT) {
            // floorMod keeps the remainder non-negative even for a negative hash; a hash of -7
            // gives 3. Operations whose remainder is 0, roughly one in ten, write every detail
            // event directly. All others hold detail events in memory.
            if (DETAIL.contains(eventName) && Math.floorMod(operation.hashCode(), 10) != 0) {
                // Detail events for operations that are unknown, finished or revoked are dropped
                // outright rather than buffered.
                if (identity == null || identity.closed || identity.revoked || identity.stamp.equals("revoked")) return DiagnosticLog.Sink.SKIP;
                // After a failure, detail events are no longer buffered and fall through to be
                // written directly.
                if (!identity.failed) {
                    SAMPLED.incrementAndGet();
                    ArrayDeque<JSONObject> steps = CONTEXT.computeIfAbsent(operation, id -> new ArrayDeque<>());
                    steps.addLast(event);
                    // The byte total is recomputed across the whole deque, then the oldest steps
                    // are dropped until at most 32 steps and 32 KiB remain. Each dropped step
                    // counts as truncated.
                    int bytes = 0; for (JSONObject step : steps) bytes += step.toString().getBytes(StandardCharsets.UTF_8).length;
                    while (steps.size() > 32 || bytes > 32 * 1024) { JSONObject removed = steps.removeFirst(); TRUNCATED.incrementAndGet(); bytes -= removed.toString().getBytes(StandardCharsets.UTF_8).length; }
                    while (CONTEXT.size() > 64) TRUNCATED.addAndGet(CONTEXT.remove(CONTEXT.keySet().iterator().next()).size());
                    return DiagnosticLog.Sink.SKIP;
                }
            }
            // A failure marks the identity as failed and removes the buffered steps, so they are
            // replayed exactly once, ahead of the failure event.
            if (event.has("failure")) {
                if (identity != null) identity.failed = true;
                ArrayDeque<JSONObject> steps = CONTEXT.remove(operation);
                if (steps != null) contextEvents.addAll(steps);
            }
            // Failure context is final once its operation reaches a terminal result.
            if (eventName.startsWith("end_") && operation.equals(event.optString("request_id"))) {
                // A root span's end, where request_id equals the operation id, closes the identity
                // so later detail events are dropped by the check above, and discards any buffered
                // steps.
                if (identity != null) identity.closed = true;
                CONTEXT.remove(operation);
            }
        }
        // Captured so the deferred write is checked against the scope that was seen while the
        // event was prepared.
        Identity committed = identity;
        return new DiagnosticLog.Deferred() {
            // Reports the size of the replayed steps so the caller can budget for them in addition
            // to the event itself.
            @Override public int extraBytes() {
                int bytes = 0;
                for (JSONObject context : contextEvents) bytes += context.toString().getBytes(StandardCharsets.UTF_8).length;
                return bytes;
            }
            // Replayed steps are written first, each tagged context_replayed=1, which appendEvent
            // treats as critical. They are also passed to DiagnosticLog.local.
            @Override public void run() {
                for (JSONObject context : contextEvents) {
                    try { JSONObject attrs = context.optJSONObject("attrs"); if (attrs == null) context.put("attrs", attrs = new JSONObject()); attrs.put("context_replayed", 1); } catch (Exception ignored) {}
                    appendEvent(context, committed); DiagnosticLog.local(context);
                }
                appendEvent(event, committed);
            }
        };
    }

    /**
     * Validates and stores one event. Scope mismatches and malformed ids return silently, and
     * those returns skip the upload scheduling at the end. Storage or JSON errors are counted
     * through lost(), after which the job is still scheduled.
     */
    private static void appendEvent(JSONObject event, Identity frozen) {
        if (context == null || Boolean.TRUE.equals(SENDING.get())) return;
        try {
            ProductSession current;
            try { current = CloudSync.session(context); }
            catch (Exception ignored) { current = null; }
            // The expected stamp is empty when no one is signed in or consent is disabled, so it
            // only matches operations stored under the empty stamp.
            JSONObject snapshot = current == null ? new JSONObject() : TelemetryConsent.snapshot(context, current, true);
            String expected = snapshot.optBoolean("enabled") ? stamp(context, current, snapshot) : "";
            String operation = event.getString("operation_id");
            if (frozen != null && frozen.claimed != null) frozen = frozen.claimed;
            // Drops the event when the operation's frozen scope is revoked or differs from the
            // live session. Examples are a different user signing in or the consent revision
            // changing since the operation began.
            if (frozen != null && (frozen.revoked || !frozen.user.equals(owner(current)) || !frozen.endpoint.equals(current == null ? "" : current.endpoint) || !frozen.stamp.equals(expected))) return;
            // A signed-in session without consent records the operation as revoked in memory, so
            // prepare drops its detail events. Nothing is stored.
            if (current != null && (!snapshot.optBoolean("enabled") || expected.equals("::"))) {
                synchronized (IDENTITIES) {
                    IDENTITIES.put(operation, new Identity(owner(current), current.endpoint, "revoked"));
                    while (IDENTITIES.size() > 256) IDENTITIES.remove(IDENTITIES.keySet().iterator().next());
                }
                return;
            }
            // The operation id must be exactly 36 lowercase hex digits or hyphens, and the event
            // name must be a lowercase identifier of at most 80 characters.
            if (!operation.matches("[a-f0-9-]{36}")) return;
            String eventName = event.getString("event"), stage = DiagnosticLog.stageCode(event.optString("stage"));
            if (!eventName.matches("[a-z][a-z0-9_]{0,79}")) return;
            JSONObject attrs = event.optJSONObject("attrs");
            if (attrs == null) attrs = new JSONObject();
            JSONObject failure = event.optJSONObject("failure");
            // Failure fields are merged into attrs first. The listed top-level numeric fields are
            // then copied over only when they are non-negative.
            if (failure != null) for (Iterator<String> keys = failure.keys(); keys.hasNext(); ) { String key = keys.next(); attrs.put(key, failure.get(key)); }
            for (String key : new String[] { "elapsed_ms", "value", "message_id", "expected_bytes", "received_bytes" }) if (event.has(key) && event.optLong(key) >= 0) attrs.put(key, event.getLong(key));
            // Every stored event carries the build, process, pid, network class and API level, so
            // each row can be analysed on its own.
            attrs.put("build_id", buildId).put("process_name", processName(context)).put("process_instance_id", PROCESS)
                .put("pid", android.os.Process.myPid()).put("process_started_ms", COUNTER_STARTED)
                .put("network_class", network(context)).put("android_api", Build.VERSION.SDK_INT);
            // Download requests also record metered and validated network flags as 1 or 0. A
            // failure while reading them leaves both flags unset.
            if (attrs.optString("operation_name").equals("download_request")) {
                try {
                    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
                    attrs.put("network_metered", manager.isActiveNetworkMetered() ? 1 : 0);
                    attrs.put("network_validated", capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1 : 0);
                } catch (Exception ignored) {}
            }
            // Only keys that validReplayField accepts survive, and each must then be a signed
            // install field, an allowlisted non-negative number stored as a long, or an
            // allowlisted string that passes the pattern.
            JSONObject filtered = new JSONObject();
            for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = attrs.get(key);
                if (!DiagnosticLog.validReplayField(key, value)) continue;
                if (DiagnosticLog.signedInstallField(key) || (NUMBERS.contains(key) && value instanceof Number && ((Number) value).longValue() >= 0)) filtered.put(key, ((Number) value).longValue());
                else if (STRINGS.contains(key) && value instanceof String && (key.equals("install_message") || ((String) value).matches("[A-Za-z0-9_.:$/{}, -]{0,2048}"))) filtered.put(key, value);
            }
            // The wrapper is the upload envelope. Each call mints a fresh event_id, which becomes
            // the primary key in both events and replay_evidence.
            JSONObject wrapper = new JSONObject().put("schema", 1).put("event_id", UUID.randomUUID().toString())
                .put("operation_id", operation).put("span_id", event.getString("request_id"))
                .put("sequence", event.getLong("sequence")).put("time_ms", event.getLong("time_ms"))
                .put("app_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
                .put("event", eventName).put("stage", stage).put("attrs", filtered);
            if (event.has("parent_id")) wrapper.put("parent_id", event.getString("parent_id"));
            // Events marked critical here are stored with critical 1 and survive trim's first
            // pass. Root-span ends later get critical 2.
            boolean critical = eventName.startsWith("install_") || filtered.optInt("context_replayed") == 1 || failure != null || eventName.contains("failed") || eventName.contains("interrupted") || eventName.equals("result") || eventName.equals("telemetry_health") || eventName.equals("sdk_crash_notify") || eventName.equals("process_exit");

            SQLiteDatabase database = eventQueue.getWritableDatabase();
            // An early return inside this transaction skips setTransactionSuccessful, so
            // endTransaction rolls back everything written so far.
            database.beginTransaction();
            try {
                String owner = owner(current), endpoint = current == null ? "" : current.endpoint;
                try (Cursor cursor = database.rawQuery("SELECT owner,endpoint,stamp FROM operations WHERE id=?", new String[] { operation })) {
                    // An existing operation row fixes the scope, and the event is discarded when
                    // the stored stamp is revoked or no longer matches the live owner, endpoint
                    // and stamp.
                    if (cursor.moveToFirst()) {
                        owner = cursor.getString(0);
                        endpoint = cursor.getString(1);
                        String storedStamp = cursor.getString(2);
                        if (!storedStamp.equals(expected) || storedStamp.equals("revoked") || !owner.equals(owner(current)) || !endpoint.equals(current == null ? "" : current.endpoint)) return;
                        expected = storedStamp;
                    } else {
                        // Producer-only processes never create operation rows, so their events are
                        // stored only for operations a full process has already recorded.
                        if (producerOnly) return;
                        ContentValues row = new ContentValues();
                        row.put("id", operation);
                        row.put("owner", owner);
                        row.put("endpoint", endpoint);
                        row.put("stamp", expected);
                        row.put("pid", android.os.Process.myPid());
                        row.put("process", PROCESS);
                        row.put("started", System.currentTimeMillis());
                        row.put("stage", stage);
                        row.put("active", 0);
                        database.insertOrThrow("operations", null, row);
                    }
                }
                // The identity is registered on the first write of each operation, using the scope
                // actually stored in the operations row.
                Identity identity;
                synchronized (IDENTITIES) {
                    identity = IDENTITIES.get(operation);
                    if (identity == null) {
                        identity = new Identity(owner, endpoint, expected);
                        IDENTITIES.put(operation, identity);
                        while (IDENTITIES.size() > 256) IDENTITIES.remove(IDENTITIES.keySet().iterator().next());
                    }
                }
                // Events older than the operation's recorded terminal event no longer change its
                // state. For example, with a terminal sequence of 40, a late event with sequence
                // 38 is stored but leaves active and stage untouched.
                boolean finalized = identity.terminalSequence > event.getLong("sequence");
                // A start_ event increments active and moves the operation to this process
                // instance. A repeated root start after a terminal has been recorded is ignored by
                // the terminal='' OR request_id<>id condition.
                if (!finalized && eventName.startsWith("start_")) database.execSQL("UPDATE operations SET active=active+1,process=?,pid=?,started=? WHERE id=? AND (terminal='' OR ?<>id)", new Object[] { PROCESS, android.os.Process.myPid(), System.currentTimeMillis(), operation, event.optString("request_id") });
                // MAX keeps active at zero or above when end_ events outnumber start_ events.
                if (!finalized && eventName.startsWith("end_")) database.execSQL("UPDATE operations SET active=MAX(0,active-1) WHERE id=?", new Object[] { operation });
                if (!finalized) database.execSQL("UPDATE operations SET stage=? WHERE id=?", new Object[] { stage, operation });
                // These rows record which process instances touched which operations in each
                // scope; enqueueExit uses them to attribute a process exit. The flag column is
                // raised when the operation name or stage starts with the prefix tested here, and
                // MAX keeps it raised once set.
                database.execSQL("INSERT OR IGNORE INTO process_runs(instance,pid,name,started,owner,endpoint,stamp) VALUES(?,?,?,?,?,?,?)", new Object[] { PROCESS, android.os.Process.myPid(), processName(context), COUNTER_STARTED, owner, endpoint, expected });
                database.execSQL("INSERT OR IGNORE INTO process_links(instance,operation,owner,endpoint,stamp,seen,wechat) VALUES(?,?,?,?,?,?,0)", new Object[] { PROCESS, operation, owner, endpoint, expected, System.currentTimeMillis() });
                database.execSQL("UPDATE process_links SET seen=?,wechat=MAX(wechat,?) WHERE instance=? AND operation=? AND owner=? AND endpoint=? AND stamp=?", new Object[] { System.currentTimeMillis(), filtered.optString("operation_name").startsWith("wechat_") || stage.startsWith("wechat_") ? 1 : 0, PROCESS, operation, owner, endpoint, expected });
                ContentValues values = new ContentValues();
                values.put("id", wrapper.getString("event_id"));
                values.put("operation", operation);
                values.put("owner", owner);
                values.put("endpoint", endpoint);
                values.put("stamp", expected);
                values.put("created", System.currentTimeMillis());
                values.put("payload", wrapper.toString());
                values.put("bytes", wrapper.toString().getBytes(StandardCharsets.UTF_8).length);
                // A root-span end is stored with critical 2, so it is evicted last and uploaded
                // first.
                boolean terminal = eventName.startsWith("end_") && operation.equals(event.optString("request_id"));
                values.put("critical", terminal ? 2 : (critical ? 1 : 0));
                // Events over 32 KiB are counted as dropped, and the whole transaction,
                // bookkeeping included, rolls back.
                if (values.getAsInteger("bytes") > 32 * 1024) { ACTUAL_DROPPED.incrementAndGet(); uploadState("append", "event_too_large"); return; }
                // Only the first terminal of an operation is kept: a second one rolls back
                // completely. The first also goes into replay_evidence under the same id, so it
                // survives even if trim evicts it from events.
                if (terminal) {
                    try (Cursor cursor = database.rawQuery("SELECT terminal FROM operations WHERE id=?", new String[] { operation })) {
                        if (cursor.moveToFirst() && !cursor.getString(0).isEmpty()) return;
                    }
                    database.execSQL("UPDATE operations SET terminal=?,active=0 WHERE id=?", new Object[] { wrapper.getString("event_id"), operation });
                    database.insertOrThrow("replay_evidence", null, values);
                }
                database.insertOrThrow("events", null, values);
                // trim runs inside the same transaction, so the queue never commits above its
                // budgets.
                eventQueue.trim(database);
                database.setTransactionSuccessful();
                // The terminal sequence is set only after the transaction has been marked
                // successful, so a rolled-back terminal cannot freeze the operation.
                if (terminal) identity.terminalSequence = event.getLong("sequence");
            } finally { database.endTransaction(); }
        } catch (Exception ignored) { lost(); }
        if (!producerOnly) DiagnosticsJob.schedule(context);
    }

    /**
     * Lenient form: it uses this app's version and build and requires the operation to be known
     * locally. Attributes outside the allowlists are silently dropped.
     */
    public static JSONObject freezeReplay(String operation, String event, JSONObject attrs) throws Exception {
        if (context == null) throw new IOException("诊断操作不可用");
        return freezeReplay(operation, event, attrs,
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
            buildId, System.currentTimeMillis(), false);
    }

    /**
     * Strict form for caller-supplied version, build and time. Any attribute that fails validation
     * throws, and the operation need not exist locally.
     */
    public static JSONObject freezeReplay(String operation, String event, JSONObject attrs,
        int appCode, String build, long timeMs) throws Exception {
        return freezeReplay(operation, event, attrs, appCode, build, timeMs, true);
    }

    private static JSONObject freezeReplay(String operation, String event, JSONObject attrs,
        int appCode, String expectedBuild, long timeMs, boolean requireKnown) throws Exception {
        // The operation id must be a lowercase UUID laid out as 8-4-4-4-12, which is stricter than
        // the check in appendEvent.
        if (context == null || operation == null
            || !operation.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
            || (!requireKnown && !known(operation)) || appCode < 1
            || timeMs < 1 || expectedBuild == null
            || !expectedBuild.matches("[A-Za-z0-9_.:$/{}, -]{1,128}")
            || !event.matches("[a-z][a-z0-9_]{0,79}")) {
            throw new IOException("诊断生产者或观察不可用");
        }
        JSONObject filtered = new JSONObject();
        for (Iterator<String> keys = attrs.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = attrs.get(key);
            if (!DiagnosticLog.validReplayField(key, value)) {
                if (requireKnown) throw new IOException("回放诊断字段无效");
                continue;
            }
            if ((NUMBERS.contains(key) && value instanceof Number && ((Number) value).longValue() >= 0)
                || (STRINGS.contains(key) && value instanceof String
                    && ((String) value).matches("[A-Za-z0-9_.:$/{}, -]{0,2048}"))) {
                filtered.put(key, value);
            } else if (requireKnown) throw new IOException("回放诊断字段无效");
        }
        // build_id and operation_name always override any supplied values and count toward the
        // 48-field limit.
        filtered.put("build_id", expectedBuild).put("operation_name", "replay_observed");
        if (filtered.length() > 48) throw new IOException("回放诊断字段过多");
        // parent_id is the operation id, so the event hangs off the root span. Masking the
        // nanoTime sequence keeps it non-negative.
        JSONObject wrapper = new JSONObject().put("schema", 1).put("event_id", UUID.randomUUID().toString())
            .put("operation_id", operation).put("span_id", UUID.randomUUID().toString())
            .put("parent_id", operation).put("sequence", System.nanoTime() & Long.MAX_VALUE)
            .put("time_ms", timeMs).put("app_code", appCode).put("event", event)
            .put("stage", "none").put("attrs", filtered);
        // Uses the same 32 KiB ceiling as stored events, so a frozen event is never rejected later
        // for size.
        if (wrapper.toString().getBytes(StandardCharsets.UTF_8).length > 32 * 1024) {
            throw new IOException("回放诊断事件过大");
        }
        return wrapper;
    }

    /**
     * Stores a frozen event under the operation's existing stamp. This happens only if the current
     * session owns the operation and its consent stamp is still current. Re-enqueuing the same
     * event_id returns true only when the stored payload is identical.
     */
    public static boolean enqueueReplay(JSONObject event) {
        try {
            if (context == null) return false;
            String operation = event.getString("operation_id"), payload = event.toString();
            ProductSession current = CloudSync.session(context);
            if (current == null || !current.valid()) return false;
            // Uses a short-lived Queue of its own rather than eventQueue, and trims within the
            // same transaction before committing.
            try (Queue queue = new Queue(context)) {
                SQLiteDatabase database = queue.getWritableDatabase();
                database.beginTransaction();
                try {
                    String stamp;
                    try (Cursor cursor = database.rawQuery("SELECT stamp FROM operations WHERE id=? AND owner=? AND endpoint=? AND stamp<>'' AND stamp<>'revoked'",
                        new String[] { operation, current.user, current.endpoint })) {
                        if (!cursor.moveToFirst()) return false;
                        stamp = cursor.getString(0);
                    }
                    JSONObject snapshot = TelemetryConsent.snapshot(context, current, true);
                    if (!snapshot.optBoolean("enabled") || !stamp.equals(stamp(context, current, snapshot))) return false;
                    try (Cursor cursor = database.rawQuery("SELECT payload FROM events WHERE id=?", new String[] { event.getString("event_id") })) {
                        if (cursor.moveToFirst()) return payload.equals(cursor.getString(0));
                    }
                    ContentValues values = new ContentValues();
                    values.put("id", event.getString("event_id"));
                    values.put("operation", operation);
                    values.put("owner", current.user);
                    values.put("endpoint", current.endpoint);
                    values.put("stamp", stamp);
                    values.put("created", System.currentTimeMillis());
                    values.put("payload", payload);
                    values.put("bytes", payload.getBytes(StandardCharsets.UTF_8).length);
                    values.put("critical", 1);
                    // Oversize events return false before insertion, and the unfinished
                    // transaction rolls back.
                    if (values.getAsInteger("bytes") > 32 * 1024) return false;
                    database.insertOrThrow("events", null, values);
                    queue.trim(database);
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
            }
            DiagnosticsJob.schedule(context);
            return true;
        } catch (Exception ignored) { lost(); return false; }
    }

    public static void replayEvidenceState(String state) {
        DiagnosticDelivery.record("replay_evidence", state, 0L, 0L);
    }

    public static void replayEvidenceLost() { replayEvidenceState("retention_failed"); lost(); }

    /**
     * RETRY when the operation is unknown or storage fails, DISCARDED when it was revoked, and
     * RETAINED otherwise.
     */
    public static ReplayRetention replayOperationStatus(String operationId) {
        if (context == null) return ReplayRetention.RETRY;
        try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase()
            .rawQuery("SELECT stamp FROM operations WHERE id=?", new String[] { operationId })) {
            if (!cursor.moveToFirst()) return ReplayRetention.RETRY;
            return "revoked".equals(cursor.getString(0))
                ? ReplayRetention.DISCARDED : ReplayRetention.RETAINED;
        } catch (Exception ignored) { return ReplayRetention.RETRY; }
    }

    private static ReplayRetention discardReplay(String state) {
        replayEvidenceState(state);
        return ReplayRetention.DISCARDED;
    }

    public static boolean retainReplay(JSONArray events) {
        return retainReplayStatus(events) == ReplayRetention.RETAINED;
    }

    /**
     * Stores a batch of events into replay_evidence all or nothing. Any discard or RETRY returns
     * before the transaction is marked successful, so no row of the batch is kept. Trimming before
     * and after and then checking that every id survived catches batches that do not fit.
     */
    public static ReplayRetention retainReplayStatus(JSONArray events) {
        if (context == null) return ReplayRetention.RETRY;
        try (Queue queue = new Queue(context)) {
            SQLiteDatabase database = queue.getWritableDatabase();
            database.beginTransaction();
            try {
                queue.trim(database);
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.getJSONObject(index);
                    String eventId = event.getString("event_id"), operation = event.getString("operation_id");
                    String payload = event.toString();
                    int bytes = payload.getBytes(StandardCharsets.UTF_8).length;
                    if (bytes > 32 * 1024) return discardReplay("event_too_large");
                    // Evidence older than seven days would be expired by trim at once, so it is
                    // discarded up front.
                    if (event.getLong("time_ms") < System.currentTimeMillis() - 7L * DAY) {
                        return discardReplay("expired");
                    }
                    try (Cursor owner = database.rawQuery("SELECT owner,endpoint,stamp FROM operations WHERE id=?", new String[] { operation })) {
                        // An unknown operation yields RETRY because its operation row may be
                        // created later, whereas a revoked one is final.
                        if (!owner.moveToFirst()) return ReplayRetention.RETRY;
                        if ("revoked".equals(owner.getString(2))) return discardReplay("revoked");
                        try (Cursor existing = database.rawQuery("SELECT payload FROM replay_evidence WHERE id=?", new String[] { eventId })) {
                            if (existing.moveToFirst()) {
                                // An id already stored with the same payload is skipped, which
                                // makes retries idempotent. The same id with a different payload
                                // discards the whole batch.
                                if (!payload.equals(existing.getString(0))) return discardReplay("event_conflict");
                                continue;
                            }
                        }
                        ContentValues values = new ContentValues();
                        values.put("id", eventId);
                        values.put("operation", operation);
                        values.put("owner", owner.getString(0));
                        values.put("endpoint", owner.getString(1));
                        values.put("stamp", owner.getString(2));
                        // created takes the event's own time rather than the insert time, so the
                        // seven-day expiry counts from when the event happened.
                        values.put("created", event.getLong("time_ms"));
                        values.put("payload", payload);
                        values.put("bytes", bytes);
                        values.put("critical", 1);
                        database.insertOrThrow("replay_evidence", null, values);
                    }
                }
                queue.trim(database);
                for (int index = 0; index < events.length(); index++) {
                    try (Cursor result = database.rawQuery("SELECT 1 FROM replay_evidence WHERE id=?", new String[] { events.getJSONObject(index).getString("event_id") })) {
                        if (!result.moveToFirst()) return discardReplay("capacity");
                    }
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        } catch (Exception ignored) {
            replayEvidenceState("retention_retry");
            return ReplayRetention.RETRY;
        }
        replayEvidenceState("retained");
        DiagnosticsJob.schedule(context);
        return ReplayRetention.RETAINED;
    }

    /**
     * A stamp joins epoch, consent revision and fence with ":". A change in any of the three makes
     * rows stored under the old stamp ineligible for upload.
     */
    private static String stamp(Context context, ProductSession session, JSONObject snapshot) {
        return snapshot.optString("epoch") + ":" + snapshot.optString("consent_revision") + ":" + TelemetryConsent.fence(context, session, true);
    }

    /**
     * Copies up to 50 evidence rows for the scope into events, highest critical first, then
     * oldest. INSERT OR IGNORE skips ids already copied. The evidence rows stay until a settled
     * receipt deletes both copies.
     */
    private static void bridgeReplay(SQLiteDatabase database, ProductSession session, String stamp) {
        database.execSQL("INSERT OR IGNORE INTO events SELECT id,operation,owner,endpoint,stamp,created,payload,bytes,critical FROM replay_evidence WHERE owner=? AND endpoint=? AND stamp=? ORDER BY critical DESC,created,id LIMIT 50",
            new Object[] { session.user, session.endpoint, stamp });
    }

    /**
     * An operation counts as known when it has a stored row that is not revoked; storage errors
     * read as unknown.
     */
    public static boolean known(String operation) {
        if (context == null) return false;
        try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase().rawQuery("SELECT 1 FROM operations WHERE id=? AND stamp<>'revoked'", new String[] { operation })) {
            return cursor.moveToFirst();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Ties a task id to the operation of the current trace, then records a local_committed event
     * with the task as batch_id. Without an installed context or a current trace nothing is
     * recorded.
     */
    static void link(String task) {
        DiagnosticLog.Trace trace = DiagnosticLog.current();
        if (context == null || trace == null) return;
        try (Queue queue = new Queue(context)) {
            queue.getWritableDatabase().execSQL("INSERT OR IGNORE INTO links(task,operation) VALUES(?,?)",
                new Object[] { task, trace.operationId });
            trace.detail("batch_id", task);
            trace.detail("data_state", "committed");
            trace.event("local_committed", 0);
        } catch (Exception ignored) { lost(); }
    }

    /**
     * Returns the operation linked to the task, or a fresh random id when there is no link or the
     * read fails, so callers always get an id.
     */
    static String origin(String task) {
        if (context != null) {
            try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase().rawQuery("SELECT operation FROM links WHERE task=?", new String[] { task })) {
                if (cursor.moveToFirst()) return cursor.getString(0);
            } catch (Exception ignored) { uploadState("read", "storage_failed"); }
        }
        return UUID.randomUUID().toString();
    }

    static void clear(Context context, ProductSession session) {
        try { erase(context, session); }
        catch (Exception ignored) { lost(); }
    }

    /**
     * With a null session every scope is erased. In-memory identities are revoked first so
     * in-flight events are dropped. Operation rows are kept with stamp "revoked", so later events
     * and known() reject them instead of recreating them.
     */
    static void erase(Context context, ProductSession session) throws Exception {
        DiagnosticDelivery.clear();
        synchronized (IDENTITIES) { for (Identity identity : IDENTITIES.values()) if (session == null || (identity.user.equals(session.user) && identity.endpoint.equals(session.endpoint))) { identity.revoked = true; if (identity.claimed != null) identity.claimed.revoked = true; } }
        synchronized (CONTEXT) { CONTEXT.clear(); }
        try (Queue queue = new Queue(context)) {
            String where = session == null ? null : "owner=? AND endpoint=?";
            String[] args = session == null ? null : new String[] { session.user, session.endpoint };
            SQLiteDatabase database = queue.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("replay_evidence", where, args);
                database.delete("events", where, args);
                for (String table : new String[] { "process_runs", "process_links", "exit_seen" }) database.delete(table, where, args);
                ContentValues update = new ContentValues();
                update.put("stamp", "revoked");
                update.put("active", 0);
                queue.getWritableDatabase().update("operations", update, where, args);
                queue.getWritableDatabase().execSQL("DELETE FROM links WHERE operation IN (SELECT id FROM operations WHERE stamp='revoked')");
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }
        ReplayRun.clearLocalObservation(context);
        ReplayRun.retryPendingDiagnostics(context);
    }

    /**
     * Keeps only rows stored under the new stamp for this session. Operations under any other
     * stamp become revoked. Local replay observation is cleared when an operation was revoked or
     * consent is now disabled.
     */
    static void consentChanged(Context context, ProductSession session, JSONObject state) {
        DiagnosticDelivery.bind(deliveryScope(session, stamp(context, session, state)));
        try (Queue queue = new Queue(context)) {
            String stamp = stamp(context, session, state);
            SQLiteDatabase database = queue.getWritableDatabase();
            database.beginTransaction();
            int operations;
            try {
                for (String table : new String[] { "process_runs", "process_links", "exit_seen" }) database.delete(table, "owner=? AND endpoint=? AND stamp<>?", new String[] { session.user, session.endpoint, stamp });
                database.delete("replay_evidence", "owner=? AND endpoint=? AND stamp<>?",
                    new String[] { session.user, session.endpoint, stamp });
                database.delete("events", "owner=? AND endpoint=? AND stamp<>?",
                    new String[] { session.user, session.endpoint, stamp });
                ContentValues update = new ContentValues();
                update.put("stamp", "revoked");
                update.put("active", 0);
                operations = database.update("operations", update,
                    "owner=? AND endpoint=? AND stamp<>? AND stamp<>'revoked'",
                    new String[] { session.user, session.endpoint, stamp });
                database.execSQL("DELETE FROM links WHERE operation NOT IN (SELECT id FROM operations)");
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            if (operations > 0 || !state.optBoolean("enabled")) ReplayRun.clearLocalObservation(context);
            ReplayRun.retryPendingDiagnostics(context);
        }
        catch (Exception ignored) { lost(); }
    }

    private static void discardStamp(Context context, ProductSession session, String stamp) {
        DiagnosticDelivery.clear();
        try (Queue queue = new Queue(context)) {
            SQLiteDatabase database = queue.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("replay_evidence", "owner=? AND endpoint=? AND stamp=?", new String[] { session.user, session.endpoint, stamp });
                database.delete("events", "owner=? AND endpoint=? AND stamp=?", new String[] { session.user, session.endpoint, stamp });
                database.execSQL("UPDATE operations SET stamp='revoked',active=0 WHERE owner=? AND endpoint=? AND stamp=?", new Object[] { session.user, session.endpoint, stamp });
                database.execSQL("DELETE FROM links WHERE operation IN (SELECT id FROM operations WHERE stamp='revoked')");
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            ReplayRun.clearLocalObservation(context);
            ReplayRun.retryPendingDiagnostics(context);
        } catch (Exception ignored) { lost(); }
    }

    /**
     * Adopts an operation that started while signed out: its empty-owner rows are reassigned to
     * the new session and the current stamp. This happens only when consent is enabled at scope
     * version 2. The in-memory identity gains a claimed scope, so later events pass appendEvent's
     * frozen check.
     */
    static void claimLogin(Context context, String operation, ProductSession session) {
        try {
            // The stop supplier always answers false, so the consent refresh is never cancelled
            // from here.
            JSONObject state = TelemetryConsent.refresh(context, session, true, () -> false);
            if (!state.optBoolean("enabled") || state.optInt("scope_version") != 2) return;
            String stamp = stamp(context, session, state);
            boolean claimed;
            try (Queue queue = new Queue(context)) {
                SQLiteDatabase database = queue.getWritableDatabase();
                database.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("owner", session.user);
                    values.put("endpoint", session.endpoint);
                    values.put("stamp", stamp);
                    claimed = database.update("operations", values, "id=? AND owner='' AND stamp<>'revoked'", new String[] { operation }) == 1;
                    if (claimed) for (String table : new String[] { "replay_evidence", "events" }) database.update(table, values, "operation=? AND owner=''", new String[] { operation });
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
            }
            if (claimed) synchronized (IDENTITIES) {
                Identity identity = IDENTITIES.get(operation);
                if (identity != null && identity.user.isEmpty() && identity.stamp.isEmpty()) identity.claimed = new Identity(session.user, session.endpoint, stamp);
            }
        } catch (Exception ignored) { uploadState("eligibility", "unavailable"); }
    }

    /**
     * Finds operations still marked active by other instances of the same process name. Those
     * whose pid no longer runs get a recovery trace: "interrupted_unknown" when an exit record
     * exists and "unobserved" otherwise. Their active count is then reset.
     */
    private static void recover() {
        observeExitsNow();
        try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase().rawQuery(
            "SELECT o.id,o.stage,o.pid,p.started FROM operations o JOIN process_runs p ON p.instance=o.process AND p.owner=o.owner AND p.endpoint=o.endpoint AND p.stamp=o.stamp WHERE o.active>0 AND o.stamp<>'revoked' AND o.process<>? AND p.name=?",
            new String[] { PROCESS, processName(context) })) {
            List<ActivityManager.RunningAppProcessInfo> running = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
            if (running == null) return;
            while (cursor.moveToNext()) {
                boolean alive = false;
                // A running process with the same pid is treated as alive, so its operations stay
                // active.
                for (ActivityManager.RunningAppProcessInfo info : running) if (info.pid == cursor.getInt(2)) alive = true;
                if (alive) continue;
                try (DiagnosticLog.Trace trace = DiagnosticLog.linked("recovery", cursor.getString(0))) {
                    trace.stage(cursor.getString(1));
                    trace.event(exitObserved(cursor.getInt(2), cursor.getLong(3)) ? "interrupted_unknown" : "unobserved", 0);
                    trace.result("not_observed", "");
                }
                queue.getWritableDatabase().execSQL("UPDATE operations SET active=0 WHERE id=?", new Object[] { cursor.getString(0) });
            }
        } catch (Exception ignored) { uploadState("recovery", "storage_or_exit_info"); }
    }

    /**
     * Needs API 30 or later. It matches an exit record for the pid and this process name whose
     * timestamp lies between the run's start and now.
     */
    private static boolean exitObserved(int pid, long started) {
        if (Build.VERSION.SDK_INT < 30) return false;
        try {
            for (ApplicationExitInfo info : context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, pid, 64))
                if (info.getPid() == pid && info.getProcessName().equals(processName(context)) && info.getTimestamp() >= started && info.getTimestamp() <= System.currentTimeMillis()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * compareAndSet lets only one reader thread start; the flag is cleared in finally even if
     * reading fails.
     */
    static void observeExits() {
        if (context == null || !EXIT_READING.compareAndSet(false, true)) return;
        new Thread(() -> { try { observeExitsNow(); } finally { EXIT_READING.set(false); } }, "diagnostics-exits").start();
    }

    /**
     * Only the main process, whose name equals the package name, reads exit records. Below API 30
     * it logs one "unavailable" result and stops.
     */
    private static void observeExitsNow() {
        if (context == null || !processName(context).equals(context.getPackageName())) return;
        if (Build.VERSION.SDK_INT < 30) {
            if (!exitApiUnavailable) {
                exitApiUnavailable = true;
                try (DiagnosticLog.Trace trace = DiagnosticLog.start("process_exit_observation")) {
                    trace.result("unavailable", "exit_reason_api_unavailable");
                }
            }
            return;
        }
        try {
            ProductSession current = CloudSync.session(context);
            JSONObject state = TelemetryConsent.snapshot(context, current, true);
            if (!state.optBoolean("enabled")) return;
            String stamp = stamp(context, current, state);
            // A stamp starting with ":" has an empty epoch, so nothing is queued.
            if (stamp.startsWith(":")) return;
            long now = System.currentTimeMillis();
            // Reads up to 16 recent exits of this package and keeps those from the last day for
            // the main process or its suffixed companion.
            for (ApplicationExitInfo info : context.getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(context.getPackageName(), 0, 16)) {
                if (info.getTimestamp() < now - DAY || info.getTimestamp() > now) continue;
                if (Arrays.asList(context.getPackageName(), context.getPackageName() + ":wechat").contains(info.getProcessName())) enqueueExit(current, stamp, info);
            }
        } catch (Exception ignored) { uploadState("exit_observation", "storage_or_exit_info"); }
    }

    /**
     * Queues one process exit as a critical event. The evidence key joins process name, pid,
     * timestamp and reason, and exit_seen deduplicates it per scope. The session and stamp are
     * checked again under ProductSession.LOCK because they may have changed since the caller read
     * them.
     */
    private static void enqueueExit(ProductSession session, String stamp, ApplicationExitInfo info) throws Exception {
        String evidence = info.getProcessName() + ":" + info.getPid() + ":" + info.getTimestamp() + ":" + info.getReason();
        synchronized (ProductSession.LOCK) {
            ProductSession current = CloudSync.session(context);
            JSONObject state = TelemetryConsent.snapshot(context, current, true);
            if (!state.optBoolean("enabled") || !session.user.equals(current.user) || !session.endpoint.equals(current.endpoint) || !stamp.equals(stamp(context, current, state))) return;
            try (Queue queue = new Queue(context)) {
                SQLiteDatabase database = queue.getWritableDatabase();
                database.beginTransaction();
                try {
                    try (Cursor seen = database.rawQuery("SELECT 1 FROM exit_seen WHERE evidence=? AND owner=? AND endpoint=? AND stamp=?", new String[] { evidence, session.user, session.endpoint, stamp })) {
                        if (seen.moveToFirst()) return;
                    }
                    String instance = "", operation = UUID.randomUUID().toString();
                    // The exit must match a process_runs row with the same pid and name that
                    // started at most one day before the exit. Without one, nothing is queued and
                    // the transaction rolls back.
                    try (Cursor run = database.rawQuery(
                        "SELECT instance FROM process_runs WHERE pid=? AND name=? AND started<=? AND started>=? AND owner=? AND endpoint=? AND stamp=? ORDER BY started DESC LIMIT 1",
                        new String[] { Integer.toString(info.getPid()), info.getProcessName(), Long.toString(info.getTimestamp()), Long.toString(info.getTimestamp() - DAY), session.user, session.endpoint, stamp })) {
                        if (run.moveToFirst()) instance = run.getString(0);
                    }
                    if (instance.isEmpty()) return;
                    // Attaches the exit to the most recently seen flagged operation of that
                    // instance. Without one, the exit gets a fresh operation whose row is inserted
                    // below.
                    try (Cursor link = database.rawQuery(
                        "SELECT l.operation FROM process_links l JOIN operations o ON o.id=l.operation WHERE l.instance=? AND l.owner=? AND l.endpoint=? AND l.stamp=? AND l.seen<=? AND l.wechat=1 ORDER BY l.seen DESC LIMIT 1",
                        new String[] { instance, session.user, session.endpoint, stamp, Long.toString(info.getTimestamp()) })) {
                        if (link.moveToFirst()) operation = link.getString(0);
                    }
                    ContentValues operationValue = new ContentValues();
                    operationValue.put("id", operation);
                    operationValue.put("owner", session.user);
                    operationValue.put("endpoint", session.endpoint);
                    operationValue.put("stamp", stamp);
                    operationValue.put("pid", android.os.Process.myPid());
                    operationValue.put("process", PROCESS);
                    operationValue.put("started", COUNTER_STARTED);
                    operationValue.put("stage", "process_exit_observation");
                    operationValue.put("active", 0);
                    database.insertWithOnConflict("operations", null, operationValue, SQLiteDatabase.CONFLICT_IGNORE);
                    JSONObject attrs = new JSONObject()
                        .put("operation_name", "process_exit_observation").put("process_name", processName(context))
                        .put("process_instance_id", PROCESS).put("process_started_ms", COUNTER_STARTED).put("pid", android.os.Process.myPid())
                        .put("exited_process_name", info.getProcessName()).put("exited_pid", info.getPid()).put("exit_timestamp_ms", info.getTimestamp())
                        .put("exit_reason", info.getReason()).put("build_id", buildId).put("android_api", Build.VERSION.SDK_INT);
                    if (!instance.isEmpty()) attrs.put("exited_process_instance_id", instance);
                    String eventId = UUID.randomUUID().toString();
                    JSONObject event = new JSONObject().put("schema", 1).put("event_id", eventId)
                        .put("operation_id", operation).put("span_id", UUID.randomUUID().toString()).put("parent_id", operation)
                        .put("sequence", System.nanoTime() & Long.MAX_VALUE).put("time_ms", info.getTimestamp())
                        .put("app_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
                        .put("event", "process_exit").put("stage", "process_exit_observation").put("attrs", attrs);
                    ContentValues value = new ContentValues();
                    value.put("id", eventId);
                    value.put("operation", operation);
                    value.put("owner", session.user);
                    value.put("endpoint", session.endpoint);
                    value.put("stamp", stamp);
                    value.put("created", System.currentTimeMillis());
                    value.put("payload", event.toString());
                    value.put("bytes", event.toString().getBytes(StandardCharsets.UTF_8).length);
                    value.put("critical", 1);
                    database.insertOrThrow("events", null, value);
                    // When trim evicts the new event, the method returns without marking the exit
                    // as seen, so the transaction rolls back and a later pass can queue the exit
                    // again.
                    queue.trim(database);
                    try (Cursor stored = database.rawQuery("SELECT 1 FROM events WHERE id=?", new String[] { eventId })) {
                        if (!stored.moveToFirst()) return;
                    }
                    database.execSQL("INSERT INTO exit_seen(evidence,owner,endpoint,stamp,created) VALUES(?,?,?,?,?)", new Object[] { evidence, session.user, session.endpoint, stamp, System.currentTimeMillis() });
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
            }
        }
        DiagnosticsJob.schedule(context);
    }

    static boolean flush(Context context, BooleanSupplier stopRequested) {
        return drain(context, stopRequested) != Flush.DONE;
    }

    private static Flush end(Flush result, String reason) {
        END_REASON.set(reason);
        return result;
    }

    /**
     * Every run is bracketed by run_start and run_end records. END_REASON defaults to "retry" for
     * paths that never call end, and the result is stored lower-cased, for example
     * "diagnostics_more".
     */
    static Flush drain(Context context, BooleanSupplier stopRequested) {
        DiagnosticDelivery.record("run_start", "requested", 0, 0);
        END_REASON.set("retry");
        try {
            Flush result = drainInternal(context, stopRequested);
            uploadResult("diagnostics", result.name());
            return result;
        } finally {
            DiagnosticDelivery.record("run_end", END_REASON.get(), 0, 0);
            END_REASON.remove();
        }
    }

    static boolean pending(Context context) throws Exception {
        ProductSession current = CloudSync.currentSession(context);
        return current != null && current.valid() && pending(context, current, false);
    }

    /**
     * If epoch or revision is missing, the stamp is empty and ?='' matches any non-revoked stamp.
     * With excludeTelemetry, health and summary rows are filtered out by their payload text, so
     * they alone never cause another health event. A queue holding only a telemetry_health row
     * therefore reports false.
     */
    private static boolean pending(Context context, ProductSession current, boolean excludeTelemetry) throws Exception {
        if (!excludeTelemetry && TelemetryConsent.pending(context, current, true)) return true;
        JSONObject state = TelemetryConsent.snapshot(context, current, true);
        String stamp = state.optString("epoch").isEmpty() || state.optString("consent_revision").isEmpty()
            ? "" : stamp(context, current, state);
        String telemetry = excludeTelemetry ? " AND payload NOT LIKE '%\"operation_name\":\"telemetry\"%' AND payload NOT LIKE '%\"event\":\"delivery_summary\"%'" : "";
        String predicate = "owner=? AND endpoint=? AND stamp<>'revoked' AND (stamp=? OR ?='')" + telemetry;
        try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase().rawQuery("SELECT 1 FROM events WHERE " + predicate + " UNION ALL SELECT 1 FROM replay_evidence WHERE " + predicate + " LIMIT 1",
            new String[] { current.user, current.endpoint, stamp, stamp, current.user, current.endpoint, stamp, stamp })) { return cursor.moveToFirst(); }
    }

    /**
     * Order: stop check, session, pending rows, cooldown round, consent refresh, delivery scope,
     * then health and summary events. After that come at most 12 batches within a 15-second
     * budget. Disabled consent or a wrong scope version erases this session's data.
     */
    private static Flush drainInternal(Context context, BooleanSupplier stopRequested) {
        SENDING.set(true);
        ProductSession current = null;
        try {
            long deadline = SystemClock.elapsedRealtime() + 15_000;
            if (stopRequested.getAsBoolean()) return end(Flush.DONE, "stopped");
            current = CloudSync.currentSession(context);
            if (current == null || !current.valid()) return end(Flush.DONE, "ineligible");
            if (!pending(context, current, false)) return end(Flush.DONE, "empty");
            if (!TelemetryCooldown.beginRound(context, current, "diagnostics")) return end(Flush.WAIT, "cooldown");
            JSONObject state = TelemetryConsent.refresh(context, current, true, stopRequested);
            if (!state.optBoolean("enabled") || state.optInt("scope_version") != 2) {
                clear(context, current);
                return end(Flush.DONE, "ineligible");
            }
            String stamp = stamp(context, current, state);
            DiagnosticDelivery.bind(deliveryScope(current, stamp));
            // Health and delivery-summary events are added only when real events are waiting, so
            // an otherwise empty queue stays empty.
            if (pending(context, current, true)) {
                health(context, current, stamp);
                enqueueDeliverySummary(context, current, stamp);
            }
            for (int batch = 0; batch < 12; batch++) {
                if (stopRequested.getAsBoolean()) break;
                Flush result = flushBatch(context, current, state, stamp, stopRequested);
                if (result != Flush.MORE) return result;
                if (SystemClock.elapsedRealtime() >= deadline) return end(Flush.MORE, "time_budget");
            }
            return stopRequested.getAsBoolean() ? end(Flush.DONE, "stopped") : end(Flush.MORE, "batch_budget");
        } catch (TelemetryCooldown.Waiting waiting) {
            return end(Flush.WAIT, "cooldown");
        } catch (CloudApi.Failure failure) {
            uploadState("diagnostics", "http_" + failure.status);
            DiagnosticDelivery.record("request", "http_" + failure.status, 0, 0);
            if (failure.status == 409) {
                if (current != null) {
                    try { TelemetryConsent.refresh(context, current, true, stopRequested); } catch (Exception ignored) {}
                }
                return end(Flush.RETRY, "session_changed");
            }
            if (failure.status == 429 && failure.retryAfterMs > 0) return end(Flush.WAIT, "cooldown");
            return failure.status == 401 || failure.status == 403 || failure.status == 404
                ? end(Flush.DONE, "ineligible") : end(Flush.RETRY, "retry");
        } catch (Exception ignored) {
            uploadState("diagnostics", "transport_or_receipt");
            DiagnosticDelivery.record("request", "transport_or_receipt", 0, 0);
            return stopRequested.getAsBoolean() ? end(Flush.DONE, "stopped") : end(Flush.RETRY, "retry");
        } finally { SENDING.remove(); }
    }

    private static String deliveryScope(ProductSession session, String fence) {
        return session.endpoint + "\n" + session.user + "\n" + fence;
    }

    /**
     * Queues the delivery summary for this scope when DiagnosticDelivery has one to report.
     */
    private static void enqueueDeliverySummary(Context context, ProductSession session, String fence) throws Exception {
        JSONObject event = DiagnosticDelivery.summary(deliveryScope(session, fence), buildId, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        if (event != null) insertSelf(context, session, fence, event);
    }

    /**
     * Re-checks user, endpoint, token and fence under ProductSession.LOCK before writing.
     * Duplicate event ids are ignored, and trim runs without a surrounding transaction.
     */
    private static void insertSelf(Context context, ProductSession owner, String fence, JSONObject event) throws Exception {
        synchronized (ProductSession.LOCK) {
            ProductSession current = CloudSync.session(context);
            if (current == null || !owner.user.equals(current.user) || !owner.endpoint.equals(current.endpoint)
                || !owner.token.equals(current.token)
                || !fence.equals(stamp(context, current, TelemetryConsent.snapshot(context, current, true)))) return;
            try (Queue queue = new Queue(context)) {
                SQLiteDatabase database = queue.getWritableDatabase();
                String payload = event.toString();
                ContentValues value = new ContentValues();
                value.put("id", event.getString("event_id")); value.put("operation", event.getString("operation_id"));
                value.put("owner", owner.user); value.put("endpoint", owner.endpoint); value.put("stamp", fence);
                value.put("created", event.getLong("time_ms")); value.put("payload", payload);
                value.put("bytes", payload.getBytes(StandardCharsets.UTF_8).length); value.put("critical", 1);
                database.insertWithOnConflict("events", null, value, SQLiteDatabase.CONFLICT_IGNORE);
                queue.trim(database);
            }
        }
    }

    /**
     * Synchronized on the class so batches never overlap. The session and the epoch and revision
     * in use are checked under the lock, and any change ends the run without sending.
     */
    private static synchronized Flush flushBatch(Context context, ProductSession owner, JSONObject state, String stamp, BooleanSupplier stopRequested) throws Exception {
        synchronized (ProductSession.LOCK) {
            ProductSession current;
            try { current = CloudSync.session(context); } catch (Exception ignored) { return end(Flush.DONE, "session_changed"); }
            if (current == null || !current.valid() || !owner.endpoint.equals(current.endpoint)
                || !owner.user.equals(current.user) || !owner.token.equals(current.token)) return end(Flush.DONE, "session_changed");
            JSONObject latest = TelemetryConsent.snapshot(context, owner, true);
            if (!latest.optBoolean("enabled") || !state.getString("epoch").equals(latest.getString("epoch"))
                || !state.getString("consent_revision").equals(latest.getString("consent_revision"))) return end(Flush.DONE, "session_changed");
        }
        try (Queue queue = new Queue(context)) {
            SQLiteDatabase database = queue.getWritableDatabase();
            queue.trim(database);
            bridgeReplay(database, owner, stamp);
            JSONArray events = new JSONArray();
            List<String> ids = new ArrayList<>();
            // The budget starts at 1024 bytes, reserved for the envelope. Pass 0 takes up to 10
            // critical rows within 24 KiB, and pass 1 fills up to 50 rows and 60 KiB from all
            // rows, skipping ids already taken. For example, a 20 KiB critical event brings the
            // total to 21504 bytes, so a following 4 KiB critical event (25600) is skipped in pass
            // 0 but may be taken in pass 1.
            int bytes = 1024;
            for (int priority = 0; priority < 2; priority++) {
                try (Cursor cursor = database.rawQuery("SELECT id,payload FROM events WHERE owner=? AND endpoint=? AND stamp=?"
                        + (priority == 0 ? " AND critical>0 ORDER BY critical DESC,created,rowid LIMIT 10" : " ORDER BY created,rowid LIMIT 50"),
                    new String[] { owner.user, owner.endpoint, stamp })) {
                    while (cursor.moveToNext() && ids.size() < 50) {
                        String id = cursor.getString(0), payload = cursor.getString(1);
                        if (ids.contains(id)) continue;
                        int eventBytes = payload.getBytes(StandardCharsets.UTF_8).length;
                        if (bytes + eventBytes > (priority == 0 ? 24 : 60) * 1024) continue;
                        bytes += eventBytes;
                        events.put(new JSONObject(payload));
                        ids.add(id);
                    }
                }
            }
            // Queue size and oldest-event age for the scope are reported before sending, including
            // when the batch turns out empty.
            try (Cursor cursor = database.rawQuery("SELECT COUNT(*),COALESCE(SUM(bytes),0),COALESCE(MIN(created),0) FROM events WHERE owner=? AND endpoint=? AND stamp=?", new String[] { owner.user, owner.endpoint, stamp })) {
                cursor.moveToFirst();
                DiagnosticDelivery.record("queue", "observed", cursor.getLong(0), cursor.getLong(1));
                DiagnosticDelivery.note("oldest_age_ms", cursor.getLong(2) == 0 ? 0 : Math.max(0, System.currentTimeMillis() - cursor.getLong(2)));
            }
            if (ids.isEmpty()) return end(Flush.DONE, "empty");
            JSONObject payload = new JSONObject().put("app_id", "cn.vallanor.app")
                .put("environment", state.getString("environment")).put("epoch", state.getString("epoch"))
                .put("consent_revision", state.getString("consent_revision")).put("events", events);
            if (payload.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) throw new IOException("诊断请求体超限");
            DiagnosticDelivery.record("request", "begin", ids.size(), bytes);
            JSONObject response = Analytics.request(context, owner, "POST", "/v1/diagnostics/batch", payload, stopRequested);
            JSONArray receipts = response.getJSONArray("items");
            Set<String> returned = new HashSet<>(), settled = new HashSet<>();
            long permanentRejections = 0;
            for (int index = 0; index < receipts.length(); index++) {
                JSONObject receipt = receipts.getJSONObject(index);
                String id = receipt.getString("event_id"), status = receipt.getString("status");
                // Each receipt must name an event in the batch, once, with a known status. Any
                // violation, or a missing receipt, throws, so nothing is deleted and the run
                // retries.
                if (!ids.contains(id) || !returned.add(id) || !Arrays.asList("accepted", "duplicate", "permanent_rejected", "retryable").contains(status)) throw new IOException("诊断回执无效");
                if (!status.equals("retryable")) settled.add(id);
                if (status.equals("permanent_rejected")) permanentRejections++;
            }
            if (returned.size() != ids.size()) throw new IOException("诊断回执不完整");
            // The session is checked again after the network call; if it changed, nothing is
            // deleted.
            ProductSession current = CloudSync.session(context);
            if (current == null || !owner.endpoint.equals(current.endpoint) || !owner.user.equals(current.user)
                || !owner.token.equals(current.token)) return end(Flush.DONE, "session_changed");
            database.beginTransaction();
            try {
                // Settled events are removed from both events and replay_evidence. Retryable ones
                // stay for the next batch.
                for (String id : settled) {
                    database.delete("replay_evidence", "id=? AND owner=? AND endpoint=? AND stamp=?",
                        new String[] { id, owner.user, owner.endpoint, stamp });
                    database.delete("events", "id=? AND owner=? AND endpoint=? AND stamp=?", new String[] { id, owner.user, owner.endpoint, stamp });
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
            for (int index = 0; index < receipts.length(); index++) {
                JSONObject receipt = receipts.getJSONObject(index);
                if (settled.contains(receipt.getString("event_id"))) DiagnosticDelivery.receipt(deliveryScope(owner, stamp), receipt.getString("event_id"), receipt.getString("status"));
            }
            DiagnosticDelivery.record("batch_receipt", permanentRejections > 0 ? "permanent_rejected" : "confirmed", settled.size(), bytes);
            // Accepted counts include duplicates. For example, 10 settled receipts with 2
            // permanent rejections add 8 to accepted and 2 to rejected.
            database.execSQL("UPDATE health SET accepted=accepted+?,rejected=rejected+?,last_success=? WHERE id=1",
                new Object[] { settled.size() - permanentRejections, permanentRejections, System.currentTimeMillis() });
            // Any retryable receipt turns the run into RETRY, even though the settled events have
            // already been deleted.
            if (settled.size() != ids.size()) return end(Flush.RETRY, "retryable_receipt");
            try (Cursor remaining = database.rawQuery("SELECT 1 FROM events WHERE owner=? AND endpoint=? AND stamp=? UNION ALL SELECT 1 FROM replay_evidence WHERE owner=? AND endpoint=? AND stamp=? LIMIT 1",
                new String[] { owner.user, owner.endpoint, stamp, owner.user, owner.endpoint, stamp })) {
                return remaining.moveToFirst() ? Flush.MORE : end(Flush.DONE, "empty");
            }
        }
    }

    /**
     * Entry point that queues a health event for the current session under its current stamp.
     * Failures are recorded as a health storage failure.
     */
    static void health() {
        if (context == null) return;
        try {
            ProductSession current = CloudSync.session(context);
            if (current != null) health(context, current, stamp(context, current, TelemetryConsent.snapshot(context, current, true)));
        } catch (Exception ignored) { uploadState("health", "storage_failed"); }
    }

    /**
     * Builds the health event from the scope's queue totals plus the health row, adding the
     * in-memory sampled and truncated counts that trim has not yet moved. It is written through
     * insertSelf, so the same session and fence checks apply.
     */
    private static void health(Context context, ProductSession owner, String stamp) throws Exception {
        JSONObject attrs = new JSONObject().put("operation_name", "telemetry").put("build_id", buildId)
            .put("process_name", processName(context)).put("process_instance_id", PROCESS).put("pid", android.os.Process.myPid())
            .put("process_started_ms", COUNTER_STARTED).put("android_api", Build.VERSION.SDK_INT);
        try (Queue queue = new Queue(context); Cursor cursor = queue.getReadableDatabase()
            .rawQuery("SELECT COUNT(*),COALESCE(SUM(bytes),0),COALESCE(MIN(created),0),(SELECT dropped FROM health WHERE id=1),(SELECT accepted FROM health WHERE id=1),(SELECT rejected FROM health WHERE id=1),(SELECT last_success FROM health WHERE id=1),(SELECT sampled FROM health WHERE id=1),(SELECT truncated FROM health WHERE id=1) FROM events WHERE owner=? AND endpoint=? AND stamp=?",
                new String[] { owner.user, owner.endpoint, stamp })) {
            cursor.moveToFirst();
            attrs.put("queue_count", cursor.getLong(0)).put("queue_bytes", cursor.getLong(1))
                .put("oldest_age_ms", cursor.getLong(2) == 0 ? 0 : Math.max(0, System.currentTimeMillis() - cursor.getLong(2)))
                .put("dropped_count", cursor.getLong(3)).put("accepted_count", cursor.getLong(4)).put("rejected_count", cursor.getLong(5))
                .put("last_success_ms", cursor.getLong(6)).put("sampled_count", cursor.getLong(7) + SAMPLED.get())
                .put("truncated", cursor.getLong(8) + TRUNCATED.get());
        }
        attrs.put("write_failed_count", LOST.get()).put("actual_dropped_count", ACTUAL_DROPPED.get())
            .put("counter_started_ms", COUNTER_STARTED).put("last_upload_state", lastUploadState)
            .put("last_failure_stage", lastFailureStage).put("last_failure_code", lastFailureCode)
            .put("cooldown_until_ms", System.currentTimeMillis() + TelemetryCooldown.delay(context, owner, "diagnostics"));
        // The same random id serves as both operation_id and span_id, so each health event forms
        // its own single-span operation.
        String id = UUID.randomUUID().toString();
        insertSelf(context, owner, stamp, new JSONObject().put("schema", 1).put("event_id", UUID.randomUUID().toString())
            .put("operation_id", id).put("span_id", id).put("sequence", System.nanoTime() & Long.MAX_VALUE)
            .put("time_ms", System.currentTimeMillis())
            .put("app_code", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
            .put("event", "telemetry_health").put("stage", "none").put("attrs", attrs));
    }

}
