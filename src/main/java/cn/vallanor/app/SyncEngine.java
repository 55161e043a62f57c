/*
 * Runs at most one battle-record sync at a time, keeps the running sync's account, operation id,
 * batch id and progress in static fields for other threads to read, and writes each outcome into
 * the "state" shared preferences. The manual, scheduled and admitted-manual entry points all pass
 * through overloads into execute. Execute checks the update requirement, game busyness and
 * schedule revision, then claims RUNNING under lock G and loads the stored authorization. It then
 * collects either through the cloud path with an archive, a save callback and replay callbacks, or
 * through a local query followed by a BattleStore save. A run is cancelled when CANCEL_EPOCH moves
 * away from the epoch the caller captured, except while SAVING marks a commit in progress.
 * Execute's finally block resets all shared fields and releases RUNNING.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import org.json.JSONObject;

/** Runs one battle-record sync at a time and records its outcome in the "state" preferences. */
public final class SyncEngine {
    /**
     * RUNNING is claimed by compare-and-set in execute and released only at the end of its finally
     * block. SAVING is true while collected records are being committed, and both cancel paths
     * refuse to act while it is set.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(), SAVING = new AtomicBoolean();
    /**
     * Counter that only grows. Callers capture it before asking for a sync, and a run counts as
     * cancelled once the value differs. For example, a caller captures 5, then a cancel raises it
     * to 6, so execute returns the cancelled message without starting.
     */
    private static final AtomicLong CANCEL_EPOCH = new AtomicLong();
    /**
     * Guards activeSchedule, cloudCancellation and the combined checks on RUNNING, SAVING and
     * CANCEL_EPOCH. Execute takes it inside ProductSession.LOCK, so any new code that needs both
     * locks must take them in that order.
     */
    private static final Object G = new Object();
    /**
     * Schedule revision of the running scheduled sync, and -1 for a manual run or when idle.
     * cancelScheduled only acts when its argument matches this value.
     */
    private static long activeSchedule = -1;
    /**
     * These are volatile so status readers on other threads see fresh values. Execute's finally
     * clears the first three to empty, while progress keeps the last stage text.
     */
    private static volatile String activeAccount = "", activeOperation = "", activeBatch = "", progress = "准备同步";
    private static volatile boolean cancelling;
    /**
     * A new signal is created each time a run claims RUNNING. It is passed to the cloud calls,
     * signalled by a cancel, and cleared in finally.
     */
    private static CancellationSignal cloudCancellation;

    public static String activeAccount() {
        return activeAccount;
    }

    public static String activeOperation() {
    return activeOperation;
}

    static String activeBatch() {
        return activeBatch;
    }

    public static String progress() {
        // While a cancel is pending, a fixed cancelling text replaces the stage text. The flag is
        // reset when the run ends, or at the next start when no run is active.
        return cancelling ? "正在取消本次同步" : progress;
    }

    private SyncEngine() {}

    public static boolean running() { return RUNNING.get(); }

    public static boolean cancel() {
        return cancel(null);
    }

    /**
     * A null operationId cancels whatever is active; otherwise the id must equal activeOperation.
     * The request is refused while SAVING so a commit is not interrupted. Execute only watches the
     * epoch bump; the signal and GameClient.cancel stop requests already in flight. The call
     * returns true even when nothing is running, and the bumped epoch then cancels any caller that
     * captured the older value but has not yet started.
     */
    public static boolean cancel(String operationId) {
        synchronized (G) {
            if (SAVING.get() || operationId != null && !operationId.equals(activeOperation)) return false;
            cancelling = true;
            CANCEL_EPOCH.incrementAndGet();
            CancellationSignal cancellation = cloudCancellation;
            if (cancellation != null) cancellation.cancel();
            GameClient.cancel(activeOperation);
            return true;
        }
    }

    /**
     * Negative values mean a manual run and are ignored. Unlike cancel, this acts only when a sync
     * is running for exactly this revision and is not saving, so an outdated schedule id cannot
     * cancel a manual run or a newer scheduled one.
     */
    static void cancelScheduled(long schedule) {
        if (schedule < 0) return;
        synchronized (G) {
            if (RUNNING.get() && activeSchedule == schedule && !SAVING.get()) {
                cancelling = true;
                CANCEL_EPOCH.incrementAndGet();
                CancellationSignal cancellation = cloudCancellation;
                if (cancellation != null) cancellation.cancel();
                GameClient.cancel(activeOperation);
            }
        }
    }

    /**
     * A null session means a local-only run, which has no cloud owner that could change. Only user
     * and endpoint are compared, so a token change for the same user still counts as the same
     * owner. Any exception while reading the current session counts as a changed owner.
     */
    private static boolean sameOwner(Context context, ProductSession session) {
        if (session == null) return true;
        try {
            ProductSession current = CloudSync.session(context);
            return session.user.equals(current.user) && session.endpoint.equals(current.endpoint);
        } catch (Exception unchanged) {
            return false;
        }
    }

    /**
     * Callers read this before requesting a sync and pass it back as epoch, so a cancel issued in
     * between is detected before the run starts.
     */
    static long cancellationEpoch() {
        return CANCEL_EPOCH.get();
    }

    /** Returns a user-facing result message. */
    static String syncRequested(Context context, long epoch) {
        // Targets the last synced account, or "" when none was recorded; an empty account accepts
        // whichever account the vault returns.
        return syncRequested(context, epoch, context.getSharedPreferences("state", Context.MODE_PRIVATE)
            .getString("last_account", ""));
    }

    static String syncRequested(Context context, long epoch, String account) {
        return sync(context, false, -1, epoch, account);
    }

    /**
     * Writes the cancelled status only when cancel was accepted, so nothing is written while a
     * save is in progress.
     */
    static boolean cancelCurrent(Context context, String account) {
        if (!cancel()) return false;
        cancelled(context.getSharedPreferences("state", Context.MODE_PRIVATE), account);
        return true;
    }

    /**
     * The epoch is captured at call time. The account is schedule_account, falling back to
     * last_account and then to "".
     */
    static String syncScheduled(Context context, long revision) {
        return sync(context, true, revision, CANCEL_EPOCH.get(), context.getSharedPreferences("state", Context.MODE_PRIVATE).getString(
            "schedule_account", context.getSharedPreferences("state", Context.MODE_PRIVATE).getString("last_account", "")));
    }

    /**
     * commit() writes synchronously, so the status is stored before the caller shows the same
     * returned text.
     */
    private static String cancelled(SharedPreferences state, String account) {
        state.edit().putString("status_kind", "cancelled").putString("status_account", account)
            .putString("status", "本次同步已取消，已有战绩保留")
            .putLong("last_attempt_at", System.currentTimeMillis()).commit();
        return "本次同步已取消，已有战绩保留";
    }

    public static String sync(Context context) {
        return sync(context, false);
    }

    /** Runs a manual sync, or a scheduled one bound to the current schedule revision. */
    public static String sync(Context context, boolean scheduled) {
        // A scheduled run captures the current schedule revision here. If the revision changes
        // before or during the run, the run is skipped or treated as cancelled.
        return sync(context, scheduled, scheduled ? ArchiveJob.revision(context) : -1, CANCEL_EPOCH.get());
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch) {
        return sync(context, scheduled, revision, epoch, context.getSharedPreferences("state", Context.MODE_PRIVATE)
            .getString("last_account", ""));
    }

    static String syncRequested(Context context, long epoch, String account, ProductSession session) {
        return sync(context, false, -1, epoch, account, session);
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch, String requestedAccount) {
        return sync(context, scheduled, revision, epoch, requestedAccount, null);
    }

    /** The consumer receives the batch id once the collected records are saved. */
    static String syncRequested(Context context, long epoch, String requestedAccount, ProductSession session,
                                Consumer<String> committed) {
        return sync(context, false, -1, epoch, requestedAccount, session, committed, null);
    }

    static String syncRequested(Context context, long epoch, String requestedAccount, ProductSession session,
                                Consumer<String> committed, Analytics.Flow flow) {
        return sync(context, false, -1, epoch, requestedAccount, session, committed, flow);
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch,
                               String requestedAccount, ProductSession expectedSession) {
        return sync(context, scheduled, revision, epoch, requestedAccount, expectedSession, null, null, null);
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch,
                               String requestedAccount, ProductSession expectedSession, Consumer<String> committed) {
        return sync(context, scheduled, revision, epoch, requestedAccount, expectedSession, committed, null, null);
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch,
                               String requestedAccount, ProductSession expectedSession, Consumer<String> committed,
                               Analytics.Flow flow) {
        return sync(context, scheduled, revision, epoch, requestedAccount, expectedSession, committed, flow, null);
    }

    /** Starts a newly admitted manual sync only within its captured authority generation. */
    static String syncRequestedManual(Context context, long epoch, String requestedAccount,
                                      ProductSession expectedSession, String sessionId, String taskId,
                                      Admission admitted, Consumer<String> committed, Analytics.Flow flow) {
        // taskId becomes the operation id used for the trace, for activeOperation and for matching
        // cancel(operationId).
        return sync(context, false, -1, epoch, requestedAccount, expectedSession, committed, flow,
            new AdmissionContext(sessionId, taskId, admitted));
    }

    private static String sync(Context context, boolean scheduled, long revision, long epoch,
                               String requestedAccount, ProductSession expectedSession, Consumer<String> committed,
                               Analytics.Flow flow, AdmissionContext admission) {
        // With an operation id, the trace carries that id, so diagnostics and targeted cancels
        // refer to the same run.
        try (DiagnosticLog.Trace trace = admission == null || admission.operationId == null
            ? DiagnosticLog.start("sync") : DiagnosticLog.start("sync", admission.operationId)) {
            trace.detail("trigger", scheduled ? "scheduled" : "manual");
            trace.stage("admission");
            return execute(context, scheduled, revision, epoch, requestedAccount, expectedSession, committed,
                trace, flow, admission);
        }
    }

    /**
     * Throws StaleSession unless three things hold: the ProductSession generation still equals the
     * captured sessionId, the cloud session matches the expected one, and admitted.check passes.
     * By the ternary, no expected session is stale if any session is current, and an expected
     * session is stale if the current one is missing or differs in user, endpoint or token.
     * Callers hold ProductSession.LOCK, so the state cannot change between this check and their
     * next steps.
     */
    private static void validateManualAdmission(Context context, ProductSession expectedSession,
                                                AdmissionContext admission) {
        try {
            synchronized (ProductSession.LOCK) {
                if (!admission.sessionId.equals(ProductSession.generation())) throw new StaleSession();
                ProductSession current = CloudSync.enabled(context) ? CloudSync.session(context) : null;
                if (expectedSession == null ? current != null : current == null
                    || !expectedSession.user.equals(current.user)
                    || !expectedSession.endpoint.equals(current.endpoint)
                    || !expectedSession.token.equals(current.token)) throw new StaleSession();
                if (admission.admitted != null) admission.admitted.check();
            }
        } catch (StaleSession stale) {
            // Rethrown unchanged so the general catch below does not replace it with a new
            // instance.
            throw stale;
        } catch (Exception invalid) {
            // If authority state cannot be proven current, treat the admission as stale.
            throw new StaleSession();
        }
    }

    /**
     * Returns a user-facing message on every normal path. A StaleSession from an admitted run
     * escapes to the caller instead, without writing any status.
     */
    private static String execute(Context context, boolean scheduled, long revision, long epoch,
                                  String requestedAccount, ProductSession expectedSession,
                                  Consumer<String> committed, DiagnosticLog.Trace trace, Analytics.Flow flow,
                                  AdmissionContext admission) {
        // An empty string means no version requirement blocks syncing.
        String update = new AppUpdater(context).featureRequirement("sync");
        if (!update.isEmpty()) {
            // For admitted manual runs, the schedule pause and update status are written only
            // while the admission is still valid. A stale admission throws before anything is
            // written.
            if (admission != null) {
                synchronized (ProductSession.LOCK) {
                    validateManualAdmission(context, expectedSession, admission);
                    trace.result("blocked", "version_requirement");
                    Analytics.finish(flow, "blocked", "version_requirement", "");
                    ArchiveJob.setEnabled(context, false);
                    context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                        .putString("status_kind", "update").putString("status_account", requestedAccount)
                        .putString("status", update + "；定时计划已暂停").commit();
                }
                return update;
            }
            trace.result("blocked", "version_requirement");
            Analytics.finish(flow, "blocked", "version_requirement", "");
            ArchiveJob.setEnabled(context, false);
            context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putString("status_kind", "update").putString("status_account", requestedAccount)
                .putString("status", update + "；定时计划已暂停").commit();
            return update;
        }
        // These early checks happen before RUNNING is claimed, so there is no shared state to
        // undo.
        if (GameClient.busy()) {
            trace.result("skipped", "game_busy");
            Analytics.finish(flow, "skipped", "game_busy", "");
            return "其他游戏请求正在进行，本次同步稍后再试";
        }
        // A scheduled run whose revision is no longer current returns without touching the stored
        // status.
        if (scheduled && !ArchiveJob.current(context, revision)) {
            trace.result("skipped", "schedule_changed");
            Analytics.finish(flow, "skipped", "schedule_changed", "");
            return "计划已暂停或已修改，本次不执行";
        }
        SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        boolean cancelledBeforeStart, alreadyRunning;
        // The admitted path nests G inside ProductSession.LOCK, so the validity check and the
        // RUNNING claim happen with no session change in between.
        if (admission != null) {
            synchronized (ProductSession.LOCK) {
                validateManualAdmission(context, expectedSession, admission);
                synchronized (G) {
                    // An epoch mismatch means a cancel arrived before start. The cancelling flag
                    // is cleared only when nothing is running, because a running sync still owns
                    // it.
                    cancelledBeforeStart = epoch != CANCEL_EPOCH.get();
                    if (cancelledBeforeStart) {
                        alreadyRunning = false;
                        if (!RUNNING.get()) cancelling = false;
                    } else {
                        // A failed compare-and-set means another sync holds RUNNING. On success,
                        // the per-run fields are reset for this run.
                        alreadyRunning = !RUNNING.compareAndSet(false, true);
                        if (!alreadyRunning) {
                            activeSchedule = scheduled ? revision : -1;
                            SAVING.set(false);
                            cancelling = false;
                            cloudCancellation = new CancellationSignal();
                            // The admitted task id replaces the trace id that is assigned below
                            // for other runs.
                            if (admission.operationId != null) activeOperation = admission.operationId;
                        }
                    }
                }
            }
        } else synchronized (G) {
            cancelledBeforeStart = epoch != CANCEL_EPOCH.get();
            if (cancelledBeforeStart) {
                alreadyRunning = false;
                if (!RUNNING.get()) cancelling = false;
            } else {
                alreadyRunning = !RUNNING.compareAndSet(false, true);
                if (!alreadyRunning) {
                    activeSchedule = scheduled ? revision : -1;
                    SAVING.set(false);
                    cancelling = false;
                    cloudCancellation = new CancellationSignal();
                }
            }
        }
        if (cancelledBeforeStart) {
            trace.result("cancelled", "request_cancelled");
            Analytics.finish(flow, "cancelled", "user_action", "cancelled");
            // The cancelled status is recorded against last_account, not the requested account.
            return cancelled(state, state.getString("last_account", ""));
        }
        if (alreadyRunning) {
            trace.result("skipped", "sync_busy");
            Analytics.finish(flow, "skipped", "sync_busy", "");
            return "已有同步正在进行，本次计划跳过";
        }
        DiagnosticLog.configure(new File(context.getFilesDir(), "diagnostics"));
        trace.result("started", "");
        if (admission == null || admission.operationId == null) {
            // Falls back to the trace id, so cancel(operationId) can still target this run.
            activeOperation = trace.id;
        }
        activeAccount = requestedAccount;
        // elapsedRealtime is monotonic, so last_sync_ms is unaffected by wall-clock changes.
        long started = SystemClock.elapsedRealtime();
        progress = "读取本地授权";
        trace.stage(progress);
        AuthVault vault = null;
        ProductSession session = null;
        String account = requestedAccount;
        Result result = new Result();
        // A local copy lets the lambdas keep this run's signal even after finally clears the
        // field.
        CancellationSignal cancellation = cloudCancellation;
        try {
            // Without cloud backup there is no session and records are only stored locally.
            session = CloudSync.enabled(context) ? CloudSync.session(context) : null;
            // Only user and endpoint are compared here. A mismatch fails with an IOException whose
            // message becomes the status text.
            if (expectedSession != null && (session == null
                || !expectedSession.user.equals(session.user) || !expectedSession.endpoint.equals(session.endpoint))) {
                throw new IOException("营地账号已改变，原账号待上传数据仍保留");
            }
            vault = new AuthVault(context, session);
            // Null means no stored authorization exists for the requested account.
            GameAuth selected = vault.loadForRequest(requestedAccount);
            if (selected == null) {
                trace.result("blocked", "missing_authorization");
                Analytics.finish(flow, "blocked", "missing_authorization", "");
                trace.event("missing_authorization", 0);
                // The schedule is paused for a local-only install or for the schedule's own
                // account. Otherwise a cloud user's schedule for other accounts keeps running.
                if (!CloudSync.enabled(context) || requestedAccount.equals(state.getString("schedule_account", ""))) {
                    ArchiveJob.setEnabled(context, false);
                }
                state.edit().putString("status_kind", "auth").putString("status_account", requestedAccount)
                    .putBoolean("auth_required", true).putString("status", "请重新连接账号，定时计划已暂停")
                    .putLong("last_attempt_at", System.currentTimeMillis()).commit();
                return "请重新连接账号，定时计划已暂停";
            }
            // An empty requested account accepts the vault's choice; otherwise the loaded account
            // must match exactly.
            if (!requestedAccount.isEmpty() && !requestedAccount.equals(selected.account)) {
                throw new IOException("当前联网账号与所选档案不同，请连接该档案对应的账号");
            }
            account = selected.account;
            activeAccount = account;
            // The replay scope key is "local\n" plus the account, or user, endpoint and account
            // joined by newlines. It is reset to null in finally.
            GameClient.replayScope(session == null ? "local\n" + account
                : session.user + "\n" + session.endpoint + "\n" + account);
            // Second cancel check, after the authorization load and before any network collection.
            if (CANCEL_EPOCH.get() != epoch || scheduled && !ArchiveJob.current(context, revision)) {
                trace.cancelled();
                Analytics.finish(flow, "cancelled", "user_action", "cancelled");
                return cancelled(state, account);
            }
            trace.stage("执行战绩请求");
            String selectedAccount = selected.account;
            // One timestamp is shared by the whole collected batch and its replay window.
            long collectedAt = System.currentTimeMillis();
            final AuthVault selectedVault = vault;
            List<BattleRecord> records;
            int scheduledRecords;
            if (session != null) {
                trace.stage("cloud_archive");
                // The remote archive id is obtained first because the save callback passes it to
                // CloudSync.unbacked.
                String archive = CloudSync.archive(context, session, selected.account, selected.name, cancellation)
                    .getString("id");
                final GameAuth collected = selected;
                List<String> replays = new ArrayList<>();
                final ProductSession collectedSession = session;
                // Refreshed credentials are stored only if the vault still holds the authorization
                // this run started with.
                GameClient.CredentialReceiver receiver = refreshed -> selectedVault.updateIfCurrent(collected, refreshed);
                // GameClient polls this to decide whether to keep going. It turns false after a
                // cancel or when the schedule revision changes.
                BooleanSupplier current = () -> CANCEL_EPOCH.get() == epoch
                    && (!scheduled || ArchiveJob.current(context, revision));
                Consumer<String> stage = value -> { progress = value; trace.stage(value); };
                // Called by queryAndBackup with the collected batch, it returns the stats inputs
                // still lacking cloud backup. Setting SAVING under G after the epoch check means
                // later cancels are refused until the commit ends. The enqueue callback clears
                // SAVING as soon as the batch is stored, and the finally clears it on every path.
                Function<List<BattleRecord>, List<BattleRecord>> save = collectedBatch -> {
                    try {
                        synchronized (G) {
                            if (CANCEL_EPOCH.get() != epoch) throw new IOException("采集已取消");
                            SAVING.set(true);
                        }
                        trace.stage("local_save");
                        AtomicReference<String> localBatchId = new AtomicReference<>();
                        try {
                            localBatchId.set(CloudSync.enqueue(context, collectedSession, selectedAccount, collectedBatch.isEmpty()
                                ? collected.name : collectedBatch.get(0).ownName(), collectedBatch, collectedAt,
                                scheduled ? "scheduled" : "manual", flow, localBatch -> {
                                // Set from enqueue's callback. Execute later uses it to choose
                                // between the partial and failure messages and to decide whether
                                // to wake the upload.
                                result.committed = true;
                                result.batchId = localBatch;
                                activeBatch = localBatch;
                                synchronized (G) { SAVING.set(false); }
                            }));
                        } catch (Exception problem) {
                            // Wrapping as StorageFailure lets DiagnosticLog classify the problem.
                            // The catch below then wraps it again, because a Function cannot throw
                            // checked exceptions.
                            throw new DiagnosticLog.StorageFailure(problem);
                        }
                        synchronized (G) { SAVING.set(false); }
                        activeBatch = localBatchId.get();
                        trace.detail("batch_id", localBatchId.get());
                        trace.detail("data_state", "committed");
                        trace.detail("record_count", collectedBatch.size());
                        trace.event("collection_saved", 0);
                        // A failing UI consumer is only logged, since the records are already
                        // saved.
                        if (committed != null) try {
                            committed.accept(localBatchId.get());
                        } catch (RuntimeException uiProblem) {
                            trace.event("collection_notification_failed", 1);
                        }
                        ReplayBackup.observeWindow(context, collectedSession, selectedAccount, collectedBatch, collectedAt);
                        return CloudSync.unbacked(context, collectedSession, archive, selectedAccount, collectedBatch,
                            cancellation);
                    } catch (Exception problem) {
                        // Every failure here, including the epoch check, leaves as
                        // UncheckedIOException with the same message. Execute's catch tests the
                        // epoch before using that message, so a cancel still reports as cancelled.
                        throw new UncheckedIOException(new IOException("战绩已采集，保存或云端核对未完成", problem));
                    } finally {
                        synchronized (G) { SAVING.set(false); }
                    }
                };
                // The three replay callbacks record a download start, queue the downloaded data,
                // and record a failed download.
                records = GameClient.queryAndBackup(selected, receiver, current, stage, save,
                    details -> {
                    result.replayStarted++;
                    // Record that the replay download started.
                    try (CloudPending pending = new CloudPending(context)) {
                        pending.fetchStarted(collectedSession, selectedAccount, details.id);
                    }
                }, (details, data) -> {
                    try {
                        replays.add(CloudSync.enqueueReplay(context, collectedSession, selectedAccount,
                            collected.name, details.id, data, System.currentTimeMillis()));
                        result.replaySaved++;
                    } catch (Exception problem) {
                        // A replay that cannot be queued aborts the whole collection as a storage
                        // failure.
                        throw new UncheckedIOException(new DiagnosticLog.StorageFailure(problem));
                    }
                }, (details, error) -> {
                    try (CloudPending pending = new CloudPending(context)) {
                        pending.fetchFailed(collectedSession, selectedAccount, details.id, error);
                    }
                });
                // On the cloud path the "new" count is simply the total collected, so the cloud
                // message below ignores it.
                scheduledRecords = records.size();
                trace.event("replay_collected_count", replays.size());
            } else {
                // Local-only sync stores the collected records directly.
                records = GameClient.query(selected, refreshed -> selectedVault.updateIfCurrent(selected, refreshed),
                    () -> CANCEL_EPOCH.get() == epoch && (!scheduled || ArchiveJob.current(context, revision)),
                    value -> { progress = value; trace.stage(value); });
                // Same cancel-then-claim-SAVING step as the cloud save callback, done under G.
                boolean cancelledBeforeSave;
                synchronized (G) {
                    cancelledBeforeSave = CANCEL_EPOCH.get() != epoch;
                    if (!cancelledBeforeSave) SAVING.set(true);
                }
                if (cancelledBeforeSave) {
                    trace.cancelled();
                    Analytics.finish(flow, "cancelled", "user_action", "cancelled");
                    return cancelled(state, account);
                }
                try (BattleStore store = new BattleStore(context)) {
                    trace.stage("local_save");
                    try {
                        // The returned count feeds the new-record figure in the local-only
                        // message.
                        scheduledRecords = store.save(selected.account, records, System.currentTimeMillis());
                        result.committed = true;
                    } catch (Exception problem) {
                        throw new DiagnosticLog.StorageFailure(problem);
                    }
                    trace.detail("data_state", "committed");
                    trace.detail("record_count", records.size());
                    trace.event("local_committed", 0);
                }
            }
            // Takes the display name from the first collected record and writes it to the stored
            // authorization only if that stored entry is still current.
            if (!records.isEmpty()) {
                // Keep the stored authorization's display name in line with the newest record.
                GameAuth stored = vault.load(selected.account);
                if (stored != null && stored.account.equals(selected.account)) {
                    JSONObject renamed = new JSONObject(stored.json.toString())
                        .put("name", records.get(0).ownName());
                    vault.updateIfCurrent(stored, new GameAuth(renamed));
                }
            }
            trace.event("saved_record_count", records.size());
            trace.event("new_record_count", scheduledRecords);
            // Cloud backup always gives the waiting message. Local-only with 20 records and 0 new
            // gives the "latest, checked 20" text, 20 records with 3 new gives "archived 3 new",
            // and no records gives the empty message.
            String localMessage = CloudSync.enabled(context) ? "战绩已采集，正在等待云端确认；回放在后台备份"
                : records.isEmpty() ? "暂无近期对局，已有历史仍保留"
                : scheduledRecords == 0 ? "已是最新，核对最近 " + records.size() + " 场"
                : "已归档新增 " + scheduledRecords + " 场对局";
            // Only update the status while the cloud owner is unchanged.
            if (sameOwner(context, session)) {
            // Local-only runs are marked success and update last_success. Cloud runs stay pending
            // and keep the previous last_success until the upload is confirmed.
            state.edit().putInt("last_frame_id", GameClient.lastFrameId())
                .putLong("last_sync_ms", SystemClock.elapsedRealtime() - started)
                .putString("last_sync_stage", progress).putString("last_sync_error_type", "")
                .putString("last_sync_finish_reason", "")
                .putLong("last_attempt_at", System.currentTimeMillis())
                .putString("status_kind", session == null ? "success" : "pending")
                .putString("status_account", account).putBoolean("auth_required", false)
                .putString("status", localMessage)
                .putLong("last_success", session == null ? System.currentTimeMillis() : state.getLong("last_success", 0))
                .putString("last_account", selected.account).commit();
            // A successful collection clears any earlier rejected mark for this account.
            vault.markRejected(account, false);
            trace.result(records.isEmpty() ? "empty" : "success", "");
            Analytics.finish(flow, records.isEmpty() ? "empty" : "completed", "normal_return", "");
            return localMessage;
            }
            // When the cloud owner changed, no status is written, so the new owner's status is not
            // overwritten.
            trace.cancelled();
            Analytics.finish(flow, "interrupted_unknown", "owner_changed", "");
            return "营地账号已变化，数据保存在原账号的待上传队列中";
        } catch (Exception problem) {
            // Outcomes are checked in order: owner change, then cancellation, then budget yield,
            // then general failure.
            if (!sameOwner(context, session)) {
                trace.cancelled();
                Analytics.finish(flow, "interrupted_unknown", "owner_changed", "");
                return "营地账号已变化，请在原账号下核对同步结果";
            }
            // Read as an epoch change, or a scheduled run whose revision changed while not saving.
            // An epoch change always reports as cancelled.
            if (CANCEL_EPOCH.get() != epoch || scheduled && !ArchiveJob.current(context, revision) && !SAVING.get()) {
                trace.cancelled();
                Analytics.finish(flow, "cancelled", "user_action", "cancelled");
                return cancelled(state, account);
            }
            // Running out of budget after the commit is a partial success. Without a commit it
            // falls through to the general failure path.
            if (problem instanceof GameClient.BudgetYield && result.committed) {
                trace.detail("data_state", "committed");
                trace.detail("batch_id", result.batchId);
                trace.detail("finish_reason", "budget_exhausted");
                trace.result("partial", "");
                Analytics.collectionYield(flow);
                String yielded = "战绩已保存，剩余回放下次同步继续尝试；云端状态以保存回执为准";
                state.edit().putString("status_kind", "pending").putString("status_account", account)
                    .putString("status", yielded).putString("last_sync_error_type", "")
                    .putString("last_sync_stage", progress).putString("last_sync_finish_reason", "budget_exhausted")
                    .putLong("last_attempt_at", System.currentTimeMillis()).commit();
                return yielded;
            }
            trace.detail("data_state", result.committed ? "committed" : "uncommitted");
            trace.failure(problem, false);
            Analytics.finish(flow, "failed", "exception", DiagnosticLog.productError(problem));
            // Only IO exception messages are shown to the user. A null message or one longer than
            // 160 characters is replaced by the generic retry text.
            String message = problem instanceof IOException || problem instanceof UncheckedIOException ? problem.getMessage() : "同步未完成，请稍后重试";
            if (message == null || message.length() > 160) message = "同步未完成，请稍后重试";
            boolean authProblem = problem instanceof GameClient.LoginRejected
                || problem instanceof AuthVault.Unavailable;
            if (authProblem) {
                if (vault != null) vault.markRejected(account, true);
                // Same pause rule as for missing authorization: local-only, or the account the
                // schedule uses.
                boolean selected = !CloudSync.enabled(context)
                    || account.equals(state.getString("schedule_account", ""));
                // With cloud backup, only the scheduled account's failure pauses the schedule.
                if (selected) ArchiveJob.setEnabled(context, false);
                message = (problem instanceof AuthVault.Unavailable
                    ? problem.getMessage() : "游戏账号验证未通过，请重新连接账号") + (selected ? "；定时计划已暂停" : "");
            } else if (problem instanceof SocketTimeoutException) {
                message = "同步超时：" + progress + "，请重试";
            } else if (problem instanceof UnknownHostException || problem instanceof ConnectException
                || problem instanceof SocketException) {
                message = "网络连接失败，请检查网络后重试";
            }
            // A network failure after the commit replaces any earlier message, including the auth
            // one, because the records are already stored.
            if (result.committed && DiagnosticLog.productError(problem).equals("network")) {
                // The records are already saved; only the replay step is incomplete.
                message = "战绩已保存，回放获取未完成；后续同步继续尝试";
            }
            // The error type is the exception's simple class name. The finish reason tells whether
            // the records were stored before the failure.
            state.edit().putString("last_sync_error_type", problem.getClass().getSimpleName())
                .putString("status_account", account)
                .putInt("last_frame_id", GameClient.lastFrameId())
                .putLong("last_sync_ms", SystemClock.elapsedRealtime() - started)
                .putString("last_sync_stage", progress).putLong("last_attempt_at", System.currentTimeMillis())
                .putString("last_sync_finish_reason", result.committed ? "replay_interrupted" : "collection_failed")
                .putString("status_kind", authProblem ? "auth" : "error").putBoolean("auth_required", authProblem)
                .putString("status", message).commit();
            return message;
        } finally {
            // Runs on every exit after RUNNING was claimed, including the early cancelled and
            // blocked returns.
            trace.event("replay_started_count", result.replayStarted);
            trace.event("replay_saved_count", result.replaySaved);
            try {
                // The upload is woken only when something was committed under a cloud session
                // whose owner is unchanged. A failure to wake is just logged.
                if (result.committed && session != null && sameOwner(context, session)) CloudSync.wake(context);
            } catch (RuntimeException wakeUnavailable) {
                trace.event("upload_wake_failed", 1);
            }
            GameClient.replayScope(null);
            // All fields are reset under G so a concurrent cancel never sees half-cleared state.
            // RUNNING is released last, so a new run cannot start before the reset is complete.
            synchronized (G) {
                cloudCancellation = null;
                SAVING.set(false);
                cancelling = false;
                activeSchedule = -1;
                activeAccount = "";
                activeOperation = "";
                activeBatch = "";
                RUNNING.set(false);
            }
            trace.close();
        }
    }

    /**
     * Mutable holder, because the lambdas cannot assign execute's local variables.
     */
    private static final class Result {
        boolean committed;
        int replayStarted, replaySaved;
        String batchId = "";
    }

    /**
     * Carries the captured ProductSession generation, the optional operation id and an extra
     * admission check for manual runs.
     */
    private static final class AdmissionContext {
        final String sessionId, operationId;
        final Admission admitted;

        AdmissionContext(String sessionId, String operationId, Admission admitted) {
            this.sessionId = sessionId;
            this.operationId = operationId;
            this.admitted = admitted;
        }
    }

    /**
     * An exception from check refuses the run; validateManualAdmission turns any such exception
     * into StaleSession.
     */
    interface Admission {
        void check();
    }

    /**
     * Unchecked, so it passes out of execute to the caller of syncRequestedManual without being
     * recorded as a sync failure.
     */
    static final class StaleSession extends RuntimeException {}

}
