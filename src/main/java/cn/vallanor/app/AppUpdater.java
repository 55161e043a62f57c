/*
 * Keeps the app and its replay player package up to date. It reads a small bundled JSON config of
 * primary and backup routes, fetches and caches a release manifest, and downloads a package. The
 * app package goes through its own background transfer and the player package through the system
 * DownloadManager. Each download is checked for size, SHA-256 and identity, may be pre-written
 * into an installer session, and is then committed to PackageInstaller with either user
 * confirmation or silent install. All task state lives in the "app-updates" preferences as a phase
 * string plus a task_generation counter; starting, cancelling or finishing a task bumps the
 * counter so late background work can tell it is stale. Process-wide flags guarded by LOCK, plus
 * four single-thread executors, keep checks, file work, logging and transfers serialized. Install
 * results come back by broadcast to onInstallResult, and recover reconciles stored state with what
 * the system reports.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import cn.vallanor.player.ReplayRun;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * Intent extra key that carries the serialized InstallAttempt on the result broadcast, so
     * readInstallResult can match a callback to the attempt that committed it even after stored
     * state has moved on.
     */
    private static final String INSTALL_CONTEXT =
            "cn.vallanor.app.INSTALL_CONTEXT";
    /**
     * Second integer extra read from the install result broadcast; installError only uses it to
     * refine the message for an aborted status.
     */
    private static final String LEGACY_STATUS =
            "android.content.pm.extra.LEGACY_STATUS";
    /**
     * Results of the pre-commit freshness gate: commitInstall proceeds only on GATE_OK, abandons
     * the session and records a block on GATE_BLOCKED, and treats GATE_SKIP (also used for a null
     * result) as the attempt no longer being wanted.
     */
    static final int GATE_OK = 0;
    static final int GATE_SKIP = 1;
    static final int GATE_BLOCKED = 2;
    /**
     * Used by promptDue: 6 * 60 * 60 * 1000 = 21,600,000 ms between repeat prompts for the same
     * installed version.
     */
    static final long PROMPT_INTERVAL_MS = 6L * 60 * 60 * 1000;
    /**
     * decisionLog writes an identical signature again only after this much time: 86,400,000 ms.
     */
    static final long DECISION_HEARTBEAT_MS = 24L * 60 * 60 * 1000;
    /**
     * recoverStateLocked treats a sealed installing session older than 30 minutes (1,800,000 ms)
     * as lost and falls back to a retryable state.
     */
    static final long INSTALLING_STALE_MS = 30L * 60 * 1000;
    /**
     * manifestRecentlyChecked lets an install skip a new manifest fetch when the last successful
     * check is younger than 600,000 ms.
     */
    static final long RECHECK_FRESH_MS = 10L * 60 * 1000;
    static final String AUTO_TRIGGER = "background_auto";
    /**
     * Global switch read without LOCK: installSilently refuses to run when false, and
     * skipUserAction only waives confirmation for silent attempts while it is true.
     */
    static volatile boolean autoUpdate = true;
    /**
     * First condition in installBlocked; the default supplier never blocks, so other blockers
     * decide unless a host replaces it.
     */
    static volatile BooleanSupplier hostBlocksUpdate = () -> false;
    /**
     * Serializes manifest fetches so that at most one network check runs; concurrent callers wait
     * in WAITERS instead.
     */
    private static final ExecutorService CHECK =
            Executors.newSingleThreadExecutor();
    /**
     * Runs verification, session staging, install preparation and recovery fallbacks one after
     * another, so two of them never touch the same package file or session at once.
     */
    private static final ExecutorService FILES =
            Executors.newSingleThreadExecutor();
    /**
     * Keeps install log writes in submission order and off the calling thread.
     */
    private static final ExecutorService LOGS =
            Executors.newSingleThreadExecutor();
    /**
     * Runs the app package transfer; transfer's transferring flag keeps a second transfer from
     * being queued behind a running one.
     */
    private static final ExecutorService TRANSFER =
            Executors.newSingleThreadExecutor();
    /**
     * Guards every static flag below and any read-modify-write of state that must see a consistent
     * phase and task_generation.
     */
    private static final Object LOCK = new Object();
    /**
     * Callbacks of callers that joined an in-flight check; the check thread drains and answers all
     * of them with one message.
     */
    private static final List<Consumer<String>> WAITERS = new ArrayList<>();
    private static boolean checking;
    private static boolean preparingInstall;
    /**
     * Read by the running transfer's stop supplier on the TRANSFER thread; set by pauseDownload,
     * cancel, finishInstalled, and when a retry deadline cannot be saved.
     */
    private static volatile boolean transferStopped;
    private static boolean transferring;
    private static boolean verifying;
    /**
     * When a retry deadline cannot be committed, the largest one is kept in unsavedDeadline.
     * transfer then refuses to run, and startDownload must persist the deadline before any new
     * task begins, so a restart cannot ignore the backoff.
     */
    private static volatile boolean deadlinePersistenceFailed;
    private static long unsavedDeadline;

    final Context context;
    final SharedPreferences state;
    final DownloadManager downloads;
    /**
     * Allowed hosts collected from the config by UpdateManifest; every manifest and Artifact parse
     * is checked against this set.
     */
    final Set<String> hosts = new HashSet<>();
    /**
     * An empty endpoint means updates are unavailable (configured() is false); the constructor
     * clears it on any config error and sets configurationError for the user.
     */
    String endpoint = "";
    String apkBase = "";
    String backupEndpoint = "";
    String backupApkBase = "";
    String configurationError = "";

    /**
     * Loads the bundled config once per instance; any failure leaves the updater unconfigured
     * rather than throwing to the caller.
     */
    AppUpdater(Context context) {
        this.context = context.getApplicationContext();
        state = this.context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
        downloads = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        // try-with-resources closes the asset stream even when the size cap or JSON parse throws.
        try (InputStream stream = this.context.getAssets().open("update-config.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Caps the config at 4096 bytes. With 1024-byte reads, a fifth full chunk would
                // bring the total to 5120 and throw, sending control to the catch, which disables
                // updates.
                if (bytes.size() + read > 4096) throw new IOException();
                bytes.write(buffer, 0, read);
            }
            JSONObject config = new JSONObject(bytes.toString("UTF-8"));
            endpoint = UpdateManifest.configuredEndpoint(config, hosts);
            apkBase = UpdateManifest.configuredApkBase(config, hosts);
            // The backup manifest default path is built from the channel key; getString throws
            // when channel is missing, which also lands in the catch.
            backupEndpoint = UpdateManifest.configuredBackup(
                    config,
                    hosts,
                    "backup_manifest_url",
                    "/updates/" + config.getString("channel") + "/manifest.json"
            );
            backupApkBase = UpdateManifest.configuredBackup(
                    config,
                    hosts,
                    "backup_apk_base_url",
                    "/updates/stable/apks/"
            );
            // The backup route must be complete: a backup manifest without a backup APK base, or
            // the reverse, disables updates.
            if (backupEndpoint.isEmpty() != backupApkBase.isEmpty()) {
                throw new IOException("备用更新配置不完整");
            }
            // The backup manifest and backup APKs must share one host, and that host must differ
            // from the primary manifest host and from the primary APK host when one is set, so a
            // fallback really changes route.
            if (!backupEndpoint.isEmpty()) {
                String backupHost = UpdateManifest.https(backupEndpoint).getHost();
                if (!backupHost.equals(UpdateManifest.https(backupApkBase).getHost())
                        || backupHost.equals(UpdateManifest.https(endpoint).getHost())
                        || (!apkBase.isEmpty()
                        && backupHost.equals(UpdateManifest.https(apkBase).getHost()))) {
                    throw new IOException("备用更新线路与主线路冲突");
                }
            }
        } catch (Exception exception) {
            // Reached on oversize input, bad JSON, missing keys, rejected hosts or a conflicting
            // backup; clearing endpoint makes configured() false, so check() answers with
            // configurationError.
            endpoint = "";
            configurationError = "更新配置不可用，请使用已确认的安装包更新";
        }
    }

    /**
     * Decides whether an installer session may skip user confirmation on Android 12+. It is only
     * allowed for this app's own package, and then either because the user enabled auto_install or
     * because the attempt is silent while autoUpdate is on. Example: sameApp true, autoInstall
     * false, autoUpdate true, silent false gives false, so confirmation is required.
     */
    static boolean skipUserAction(boolean sameApp, boolean autoInstall,
                                  boolean silent) {
        return sameApp && (autoInstall || (autoUpdate && silent));
    }

    /** Records a terminal decision once per signature and at the 24-hour heartbeat. */
    void decisionLog(String name, String signature, String status,
                     String code, long targetCode, long durationMs) {
        // A metered value of -1 means the network_metered detail is left out of the trace.
        decisionLog(name, signature, status, code, targetCode, durationMs, -1);
    }

    /**
     * Writes one trace per decision name, suppressing repeats of the same signature for 24 hours;
     * callers encode what makes a decision distinct into the signature string.
     */
    void decisionLog(String name, String signature, String status,
                     String code, long targetCode, long durationMs,
                     int metered) {
        try {
            long now = System.currentTimeMillis();
            String stateKey = "log_" + name;
            long lastLogged = state.getLong(stateKey + "_at", 0L);
            // Skips only when the stored signature matches, the stored time is positive, the clock
            // has not gone backwards and less than 24h have passed. Example: logged at T, the same
            // signature at T+1h is skipped, at T+25h it is written again, and if the clock moves
            // before T it is written immediately.
            if (signature.equals(state.getString(stateKey, ""))
                    && lastLogged > 0L && now >= lastLogged
                    && now - lastLogged < DECISION_HEARTBEAT_MS) return;
            // The dedupe key is stored before the trace is written, so a trace failure still
            // counts as logged; the commit result is not checked.
            state.edit()
                    .putString(stateKey, signature)
                    .putLong(stateKey + "_at", now)
                    .commit();
            // Points diagnostics at files/diagnostics before starting a trace, because this can
            // run on background threads where no other setup has happened.
            DiagnosticLog.configure(
                    new File(context.getFilesDir(), "diagnostics")
            );
            try (DiagnosticLog.Trace trace = DiagnosticLog.start(name)) {
                trace.detail("trigger", AUTO_TRIGGER);
                if (targetCode > 0) {
                    trace.detail("update_target_code", targetCode);
                }
                // The installed code is read at log time; 0 means the package info could not be
                // read, and the detail is then omitted.
                long installedCode = version(context, "cn.vallanor.app");
                if (installedCode > 0) {
                    trace.detail("update_installed_code", installedCode);
                }
                trace.detail("android_api", Build.VERSION.SDK_INT);
                if (durationMs >= 0) {
                    trace.detail("elapsed_ms", durationMs);
                }
                if (metered >= 0) {
                    trace.detail("network_metered", metered);
                }
                trace.detail("finish_reason", code);
                trace.result(status, "");
            }
        } catch (RuntimeException exception) {
            // Decision telemetry is strictly best-effort.
        }
    }

    boolean configured() { return !endpoint.isEmpty(); }

    /**
     * Returns null when no manifest was ever stored (the default fails to parse) or when the
     * stored JSON no longer passes UpdateManifest validation against the current hosts.
     */
    UpdateManifest cached() {
        try {
            return new UpdateManifest(
                    new JSONObject(state.getString("manifest", "")),
                    hosts
            );
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * True only within 24 hours of the last successful check; a negative age from a clock set
     * backwards counts as not fresh, so gated features fall back to allowing use.
     */
    boolean fresh() {
        long age = System.currentTimeMillis() - state.getLong("checked_at", 0L);
        return age >= 0 && age < 24L * 60 * 60 * 1000;
    }

    /**
     * Returns the long version code on API 28+ and the int code before that; any failure,
     * including the package not being installed, returns 0, so comparisons such as artifact.code
     * <= version treat a missing package as older than everything.
     */
    static long version(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Falls back to a fixed not-installed label when the package cannot be read.
     */
    static String versionName(Context context, String packageName) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (Exception exception) {
            return "未安装";
        }
    }

    /**
     * Reads the contract meta-data from the installed player package; 0 means absent, unreadable
     * or not installed.
     */
    static int replayContract(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("cn.vallanor.player", PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt(
                    "cn.vallanor.player.contract_version",
                    0
            );
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * The player target only counts when the replay is not embedded in this app, per
     * updateAvailable.
     */
    String updateMessage(UpdateManifest manifest) {
        return updateAvailable(
                version(context, "cn.vallanor.app"),
                manifest.app.code,
                version(context, "cn.vallanor.player"),
                manifest.player.code,
                embedded(context)
        ) ? "发现可用更新" : "已是最新";
    }

    void check(boolean force, Consumer<String> callback) {
        check(force, null, callback);
    }

    /**
     * A null trigger leaves the trigger detail off the trace. Callbacks always run on the main
     * thread through deliver, even when answered immediately.
     */
    void check(boolean force, String trigger, Consumer<String> callback) {
        if (!configured()) {
            deliver(callback, configurationError.isEmpty()
                    ? "更新服务尚未开放" : configurationError);
            return;
        }
        synchronized (LOCK) {
            // A caller arriving while a check runs only registers its callback; the running check
            // answers it with the same message.
            if (checking) {
                WAITERS.add(callback);
                return;
            }
            long now = System.currentTimeMillis();
            // Throttling uses attempt_at, which failed checks also set. Per checkDue, a non-forced
            // call within 5 minutes of a success, or 1 minute of a failure, is answered from
            // stored state.
            if (!force && !checkDue(
                    now,
                    state.getLong("attempt_at", 0L),
                    state.getBoolean("last_check_ok", false)
            )) {
                // A throttled caller gets the current update message computed from the cached
                // manifest after a success, or the stored failure message otherwise.
                UpdateManifest cached = cached();
                deliver(callback, state.getBoolean("last_check_ok", false)
                        && cached != null
                        ? updateMessage(cached)
                        : state.getString("check_message", ""));
                return;
            }
            // checking and the callback registration happen under LOCK before the work is queued,
            // so no waiter can miss the result.
            checking = true;
            WAITERS.add(callback);
        }
        CHECK.execute(() -> {
            DiagnosticLog.configure(new File(context.getFilesDir(), "diagnostics"));
            String message;
            try (DiagnosticLog.Trace trace = DiagnosticLog.start("update_check")) {
                if (trigger != null) trace.detail("trigger", trigger);
                try {
                    trace.stage("检查发布清单");
                    // The lambda parses each fetched body as an UpdateManifest before returning
                    // it, so a body that fails validation throws inside UpdateHttp.get rather than
                    // being returned; the accepted body is then parsed again for use.
                    UpdateManifest manifest = new UpdateManifest(
                            UpdateHttp.get(
                                    endpoint,
                                    backupEndpoint,
                                    url -> {
                                        JSONObject body = UpdateHttp.get(url);
                                        new UpdateManifest(body, hosts);
                                        return body;
                                    }
                            ),
                            hosts
                    );
                    long now = System.currentTimeMillis();
                    message = updateMessage(manifest);
                    // Manifest, timestamps, success flag and message are committed together; if
                    // the commit fails the check is treated as failed and the failure path
                    // overwrites the flags.
                    if (!state.edit()
                            .putString("manifest", manifest.json.toString())
                            .putLong("checked_at", now)
                            .putLong("attempt_at", now)
                            .putBoolean("last_check_ok", true)
                            .putString("check_message", message)
                            .commit()) throw new IOException("更新结果未保存");
                    trace.success();
                } catch (Exception exception) {
                    // A failure still records attempt_at, so checkDue throttles non-forced retries
                    // for one minute, and last_check_ok false makes install-time gates reject the
                    // manifest.
                    message = "暂时无法检查更新，请稍后重试";
                    state.edit()
                            .putLong("attempt_at", System.currentTimeMillis())
                            .putBoolean("last_check_ok", false)
                            .putString("check_message", message)
                            .commit();
                    trace.failure(exception, false);
                }
            }
            List<Consumer<String>> callbacks;
            // checking is cleared and the waiter list taken in the same locked step, so a caller
            // arriving afterwards starts a new check instead of being dropped.
            synchronized (LOCK) {
                checking = false;
                callbacks = new ArrayList<>(WAITERS);
                WAITERS.clear();
            }
            for (Consumer<String> waiter : callbacks) {
                deliver(waiter, message);
            }
        });
    }

    /**
     * Always posts to the main looper, so the callback runs after the current main-thread message
     * even when called from the main thread.
     */
    private static void deliver(Consumer<String> callback, String value) {
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(value));
    }

    /**
     * Returns an empty string, meaning no blocker, whenever there is no fresh cached manifest, so
     * a stale or missing manifest never blocks a feature.
     */
    String featureRequirement(String feature) {
        UpdateManifest manifest = cached();
        if (manifest == null || !fresh()) return "";
        long app = version(context, "cn.vallanor.app");
        // Any feature other than sync is treated as replay and checked against the replay
        // minimums.
        if ("sync".equals(feature)) {
            return app < manifest.syncApp
                    ? "同步功能需要更新到新版本。你的账号授权和历史记录都会保留。"
                    : "";
        }
        if (app < manifest.replayApp) return "回放需要更新主 App";
        // The player minimum is ignored when the replay is embedded, because no separate player
        // package is needed then.
        if (version(context, "cn.vallanor.player") < manifest.replayPlayer
                && !embedded(context)) return "回放需要安装或更新回放组件";
        return "";
    }

    /**
     * Called with a foreground activity. It starts an automatic download or install only when a
     * fresh manifest exists, the user enabled auto_download, and no sync, game, account binding,
     * replay playback or replay resource verification or preparation is active.
     */
    void autoUpdate(Activity activity) {
        UpdateManifest manifest = cached();
        if (manifest == null || !fresh()
                || !state.getBoolean("auto_download", false)
                || SyncEngine.running()
                || GameClient.busy()
                || AccountBindingTask.blocksUpdate()
                || ReplayResources.playing(context)
                || Arrays.asList("verifying", "preparing")
                .contains(new ReplayResources(context).phase())) return;
        try {
            String phase = state.getString("phase", "");
            // A task that already failed for this same app artifact is not restarted here, so a
            // broken download is not retried in a loop; the user restarts it.
            if ("failed".equals(phase) && manifest.app.same(taskArtifact())) {
                return;
            }
            // A newer app code with no active task starts a download. start(..., false) passes a
            // null trigger, so the task is not marked auto_task and mobile data stays off.
            if (manifest.app.code > version(context, "cn.vallanor.app")
                    && Arrays.asList("", "cancelled", "failed", "installed")
                    .contains(phase)) {
                start(manifest.app, false);
            } else if (state.getString("task_pkg", "").equals(context.getPackageName())
                    && phase.equals("ready")
                    && activity.hasWindowFocus()
                    && state.getBoolean("auto_install", false)
                    && context.getPackageManager()
                    .canRequestPackageInstalls()) {
                // A ready own-package task is installed only when the window has focus,
                // auto_install is on and install permission is already granted; errors reach
                // task_error through the install flow, so the callback is ignored here.
                requestInstall(activity, error -> {});
            }
        } catch (Exception exception) {
            // Any exception from starting the download is kept only as a task_error message shown
            // later on the update screen.
            state.edit()
                    .putString("task_error", "自动更新未完成，可在软件更新页重试")
                    .commit();
        }
    }

    /**
     * True when this app's own manifest declares a positive replay contract, meaning the separate
     * player package is not required.
     */
    static boolean embedded(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    );
            return info.metaData != null && info.metaData.getInt(
                    "cn.vallanor.player.contract_version",
                    0
            ) > 0;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Any package name other than the app's returns the player artifact, so callers must pass one
     * of the two known names.
     */
    UpdateManifest.Artifact artifact(String packageName) {
        UpdateManifest manifest = cached();
        if (manifest == null) return null;
        return "cn.vallanor.app".equals(packageName)
                ? manifest.app : manifest.player;
    }

    /**
     * Rebuilds the active task's artifact from stored JSON; missing or invalid data returns null,
     * which callers treat as no task.
     */
    UpdateManifest.Artifact taskArtifact() {
        try {
            String packageName = state.getString("task_pkg", "");
            return new UpdateManifest.Artifact(
                    new JSONObject(state.getString("task_artifact", "")),
                    packageName,
                    "cn.vallanor.app".equals(packageName)
                            ? "13234b4818e30b80a85faa27b437438ddc7cc278be1d0dbf5ec49afe6285433f"
                            : "9e2a756f74c33039156bc5aee73990c9174e00c238e0a39f720181378d731087",
                    hosts
            );
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Throws when external storage is unavailable or the directory cannot be created;
     * startDownload, transfer and install map this to their own failures.
     */
    File directory() throws IOException {
        File dir = context.getExternalFilesDir("updates");
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            throw new IOException("安装包目录不可用");
        }
        return dir;
    }

    /**
     * The file name matches the one startDownload chose, e.g. cn.vallanor.app-120-<sha>.apk for
     * code 120, so each code and digest pair gets its own file.
     */
    File taskFile() throws IOException {
        UpdateManifest.Artifact artifact = taskArtifact();
        if (artifact == null) throw new IOException("下载任务信息不可用");
        return new File(
                directory(),
                artifact.pkg + "-" + artifact.code + "-" + artifact.sha + ".apk"
        );
    }

    /**
     * Free bytes on the filesystem holding the file, as StatFs reports them.
     */
    static long available(File file) {
        return new StatFs(file.getAbsolutePath()).getAvailableBytes();
    }

    void start(UpdateManifest.Artifact artifact,
               boolean allowMobile) throws Exception {
        start(artifact, allowMobile, null);
    }

    /**
     * A null trigger means a user-started download, which may allow mobile data; any trigger marks
     * the task automatic and forces mobile data off. The trace ends as pending because the
     * download continues in the background.
     */
    void start(UpdateManifest.Artifact artifact, boolean allowMobile,
               String trigger) throws Exception {
        try (DiagnosticLog.Trace trace = DiagnosticLog.start("update_download")) {
            if (trigger != null) trace.detail("trigger", trigger);
            try {
                startDownload(
                        artifact,
                        allowMobile && trigger == null,
                        trigger != null,
                        trace.operationId
                );
                trace.result("pending", "");
            } catch (Exception exception) {
                trace.failure(exception, false);
                throw exception;
            }
        }
    }

    /**
     * Runs entirely under LOCK, so phase checks, cleanup and the new task record cannot interleave
     * with cancel, recovery or install.
     */
    private void startDownload(UpdateManifest.Artifact artifact,
                               boolean allowMobile,
                               boolean automatic,
                               String operationId) throws Exception {
        synchronized (LOCK) {
            String phase = state.getString("phase", "");
            // Only one task at a time: any active phase rejects a new download until it finishes
            // or is cancelled.
            if (Arrays.asList("waiting", "downloading", "verifying", "ready",
                    "permission", "installing").contains(phase)) {
                throw new IOException("请先完成或取消当前安装包任务");
            }
            // A deadline that could not be saved earlier must be stored now; otherwise the new
            // task would start without its backoff.
            if (deadlinePersistenceFailed) {
                if (!saveDeadline(unsavedDeadline)) {
                    throw new IOException("无法保存下载等待时间，请检查存储后重试");
                }
                deadlinePersistenceFailed = false;
                unsavedDeadline = 0L;
            }
            // A cancelled transfer or verification may still be running on its executor; starting
            // now could race it on the same file.
            if (transferring || verifying) throw new IOException("上次任务正在停止，请稍后重试");
            if (!artifact.deviceCompatible(
                    Build.VERSION.SDK_INT,
                    Build.SUPPORTED_ABIS
            )) {
                throw new IOException("当前手机系统或架构不支持此版本");
            }
            // Rejects codes equal to or below the installed one; version returns 0 for a missing
            // package, so first installs pass.
            if (artifact.code <= version(context, artifact.pkg)) {
                throw new IOException("该版本已安装，不需要下载");
            }
            File directory = directory();
            // An empty result means not installed; an installed package signed by a different
            // certificate would fail to update, so it is rejected before downloading.
            String installed = certificate(
                    context.getPackageManager(),
                    artifact.pkg,
                    false
            );
            if (!installed.isEmpty() && !artifact.certificate.equals(installed)) {
                throw new IOException("已安装软件来源不同，请保留原软件和数据");
            }
            // A player package is only accepted when its contract is one this app build supports,
            // per supportedContracts.
            if ("cn.vallanor.player".equals(artifact.pkg)
                    && !supportedContracts(context)
                    .contains(artifact.contract)) {
                throw new IOException("请先更新主 App，再安装这个回放组件");
            }
            File output = new File(directory, artifact.pkg + "-" + artifact.code + "-" + artifact.sha + ".apk");
            UpdateManifest.Artifact active = taskArtifact();
            boolean same = artifact.same(active);
            boolean sameSource = sameSource(artifact, active, apkBase);
            // Resume is only allowed for a failed app task (parallel) that flagged resume_download
            // and targets this same artifact; every other start begins from zero.
            boolean resume = "failed".equals(phase)
                    && state.getBoolean("resume_download", false)
                    && state.getBoolean("parallel", false)
                    && same;
            // Leftovers of an ended task are cleared through cancel(false), which bumps
            // task_generation and deletes the old file and parts without a cancel event.
            if (!resume && Arrays.asList("failed", "cancelled", "installed").contains(phase)) {
                cancel(false);
            }
            // Space check subtracts bytes already saved. Example: downloadSpace 300 MB with 120 MB
            // saved needs 180 MB free.
            long savedBytes = resume
                    ? FileDownload.savedBytes(output, artifact.bytes)
                    : 0L;
            long requiredBytes = remainingSpace(
                    artifact.downloadSpace(),
                    savedBytes
            );
            if (available(directory) < requiredBytes) {
                throw new IOException(
                        "空间不足，需要至少 " + size(requiredBytes) + " 可用空间"
                );
            }
            // A fresh start deletes any old file and partial parts, so stale bytes are never
            // resumed.
            if (!resume) {
                if (output.exists() && !output.delete()) {
                    throw new IOException("旧安装包无法清理");
                }
                FileDownload.clearParts(output, artifact.bytes);
            }
            // Retry deadlines carry over only while the download host stays the same.
            if (!sameSource) {
                // A different host drops both retry deadlines; the same host keeps them and raises
                // retry_not_before to the deadline saved for the primary route. Example:
                // retry_not_before 1000 and primary deadline 5000 become 5000, so a backoff earned
                // there is not skipped.
                if (!state.edit()
                        .remove("retry_not_before")
                        .remove("cos_primary_retry_not_before")
                        .commit()) throw new IOException("下载等待时间未保存");
            } else if (state.getLong("cos_primary_retry_not_before", 0L)
                    > state.getLong("retry_not_before", 0L)
                    && !state.edit()
                    .putLong(
                            "retry_not_before",
                            state.getLong("cos_primary_retry_not_before", 0L)
                    )
                    .commit()) throw new IOException("下载等待时间未保存");
            // App tasks use this class's own background transfer (parallel true); player tasks use
            // DownloadManager.
            boolean app = "cn.vallanor.app".equals(artifact.pkg);
            // The new task identity, phase, flags and generation bump are written in one commit,
            // so after a crash either the old or the new task is fully recorded; removing the
            // install keys drops every link to an earlier attempt.
            if (!state.edit()
                    .putString("task_pkg", artifact.pkg)
                    .putString("task_artifact", artifact.json.toString())
                    .putString("phase", "waiting")
                    .putBoolean("parallel", app)
                    .putBoolean("mobile", allowMobile)
                    .putBoolean("auto_task", automatic)
                    .putLong("task_started_at", System.currentTimeMillis())
                    .putString("diagnostic_operation", operationId)
                    .remove("using_backup")
                    .remove("cos_using_backup")
                    .putLong("received", savedBytes)
                    .putBoolean("resume_download", resume)
                    .putInt("download_retries", 0)
                    .remove("continue_install")
                    .remove("waiting_reason")
                    .remove("confirmation_uri")
                    .remove("download_id")
                    .remove("session_id")
                    .remove("install_attempt")
                    .remove("install_finished")
                    .remove("install_stage")
                    .remove("install_message")
                    .remove("task_error")
                    .putLong("task_generation", state.getLong("task_generation", 0L) + 1)
                    .commit()) throw new IOException("下载任务未保存");
            // The app download runs from AppUpdateJob; if the job cannot be scheduled, the task is
            // marked failed before throwing, so it is not left waiting forever.
            if (app) {
                if (!AppUpdateJob.schedule(context)) {
                    fail(
                            "job_schedule_failed",
                            "后台下载任务未能建立，请重试"
                    );
                    throw new IOException("后台下载任务未能建立，请重试");
                }
                updateEvent(
                        "update_download_started",
                        "pending",
                        "",
                        artifact.code
                );
                return;
            }
            // Player downloads go through DownloadManager: never while roaming, over metered
            // networks only when allowMobile, with a visible notification, written straight to the
            // task file.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(artifact.url))
                    .setTitle("cn.vallanor.app".equals(artifact.pkg) ? "皇室营地更新" : "战绩回放更新")
                    .setDescription(artifact.version + " · " + size(artifact.bytes))
                    .setDestinationUri(Uri.fromFile(output))
                    .setAllowedOverRoaming(false)
                    .setAllowedOverMetered(allowMobile)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            try {
                // If the id cannot be stored, the enqueued download is removed, so no system
                // download runs without a record; recoverStateLocked can also find an unrecorded
                // download by its local URI.
                long id = downloads.enqueue(request);
                if (!state.edit().putLong("download_id", id).commit()) {
                    downloads.remove(id);
                    throw new IOException("下载编号未保存");
                }
            } catch (Exception exception) {
                fail("download_start_failed", "下载未能开始，请重试");
                throw exception;
            }
            updateEvent("update_download_started", "pending", "", artifact.code);
        }
    }

    /**
     * Bytes still needed, never negative. Example: declared 100, saved 150 gives 0.
     */
    static long remainingSpace(long declared, long saved) {
        return Math.max(0L, declared - saved);
    }

    /**
     * Clears the thread's interrupt flag during the commits and restores it afterwards. It tries
     * twice and returns false only when both commits fail. The stored deadline only moves later:
     * stored 5000 with deadline 3000 stays 5000.
     */
    private boolean saveDeadline(long deadline) {
        boolean interrupted = Thread.interrupted();
        try {
            for (int attempt = 0; attempt < 2; attempt++) {
                if (state.edit()
                        .putLong(
                                "retry_not_before",
                                Math.max(
                                        deadline,
                                        state.getLong("retry_not_before", 0L)
                                )
                        )
                        .commit()) return true;
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
        return false;
    }

    /** True when both app artifacts download from the same scheme, host and port. */
    private static boolean sameSource(UpdateManifest.Artifact artifact,
                                      UpdateManifest.Artifact active,
                                      String base) {
        // Only two app artifacts are compared; a missing active task or a player artifact counts
        // as a different source, so retry deadlines are reset.
        if (active == null || !"cn.vallanor.app".equals(artifact.pkg)
                || !"cn.vallanor.app".equals(active.pkg)) return false;
        Uri next = Uri.parse(artifact.downloadUrl(base));
        Uri previous = Uri.parse(active.downloadUrl(base));
        int nextPort = next.getPort();
        int previousPort = previous.getPort();
        return Objects.equals(next.getScheme(), previous.getScheme())
                && Objects.equals(next.getHost(), previous.getHost())
                && (nextPort < 0 ? 443 : nextPort)
                == (previousPort < 0 ? 443 : previousPort);
    }

    /**
     * Holds at most one value, the replay contract from BuildInfo metadata; a value of 0 leaves
     * the set empty, so every player package is rejected.
     */
    static Set<Integer> supportedContracts(Context context) {
        Set<Integer> values = new HashSet<>();
        int contract = BuildInfo.metadata(context)
                .optInt("replayContractVersion", 0);
        if (contract > 0) values.add(contract);
        return values;
    }

    /**
     * Compares install_stage before and after reconciliation, so the observed success is logged
     * once, outside LOCK, at the moment it first becomes installed.
     */
    void recover() {
        InstallAttempt observed = null;
        synchronized (LOCK) {
            boolean installed = state.getString("install_stage", "")
                    .equals("installed");
            recoverStateLocked();
            if (!installed && state.getString("install_stage", "")
                    .equals("installed")) {
                observed = installAttempt();
            }
        }
        if (observed != null) {
            installLog(
                    observed,
                    "install_observed_success",
                    "installed",
                    0,
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Must run under LOCK. It reconciles stored phase with the real system state in priority
     * order: installed version, running install session, ready or permission task, then pending
     * download.
     */
    private void recoverStateLocked() {
        UpdateManifest.Artifact artifact = taskArtifact();
        String phase = state.getString("phase", "");
        // Tasks with no artifact, no phase, or a finished cancelled or installed phase need no
        // reconciliation.
        if (artifact == null || phase.isEmpty() || "cancelled".equals(phase) || "installed".equals(phase)) return;
        // If the installed version already reached the target, the task counts as installed only
        // when the installed signer matches the artifact certificate; otherwise it fails, keeping
        // the existing app and its data.
        if (version(context, artifact.pkg) >= artifact.code) {
            try {
                if (artifact.certificate.equals(certificate(
                        context.getPackageManager(),
                        artifact.pkg,
                        false
                ))) {
                    finishInstalled();
                } else {
                    fail("signer_mismatch", "已安装软件来源不同，请保留原软件和数据");
                }
            } catch (Exception exception) {
                fail("install_unverifiable", "安装结果暂不可核对，请重试");
            }
            return;
        }
        // For installing, the system session decides: a sealed session younger than 30 minutes is
        // still awaited; a missing, unsealed or stale one is given up.
        if ("installing".equals(phase)) {
            // An install preparation in progress owns the session; reconciling now would abandon
            // it underneath.
            if (preparingInstall) return;
            int sessionId = state.getInt("session_id", -1);
            PackageInstaller.SessionInfo session =
                    context.getPackageManager()
                    .getPackageInstaller().getSessionInfo(sessionId);
            long now = System.currentTimeMillis();
            long startedAt = state.getLong("installing_at", 0L);
            boolean sealed =
                    session != null && session.isSealed();
            // The first time a sealed session is seen without a timestamp, now is recorded, so the
            // 30-minute staleness clock starts from the first observation.
            if (sealed && startedAt <= 0L) {
                state.edit().putLong("installing_at", now).commit();
            }
            if (sealed && !installingStale(now, startedAt)) return;
            InstallAttempt attempt = installAttempt();
            // preparingInstall is set before the fallback is queued, so no new install starts
            // until the fallback finishes; the finally releases it only if the attempt is still
            // the stored one.
            preparingInstall = true;
            // The message tells the user whether the session vanished, never reported back, or was
            // interrupted before sealing.
            String message = session == null ? "安装结果尚未确认，可以重新安装"
                    : sealed ? "系统安装结果长时间没有返回，可以重新安装"
                    : "上次安装准备已中断，可以重试";
            FILES.execute(() -> {
                try {
                    if (attempt != null && attempt.silent) {
                        silentFallback(
                            attempt,
                            "install_silent_failed",
                            "recovery",
                            false
                        );
                    } else {
                        installFailure(attempt, "recovery", message);
                    }
                } finally {
                    synchronized (LOCK) {
                        if (current(attempt)) preparingInstall = false;
                    }
                }
            });
            return;
        }
        // A recorded but unfinished session that is gone or unsealed means preparation was
        // interrupted; silent attempts fall back quietly, others are marked failed and retryable.
        if ("ready".equals(phase) || "permission".equals(phase)) {
            int sessionId = state.getInt("session_id", -1);
            if (!preparingInstall && sessionId >= 0
                    && !state.getBoolean("install_finished", false)) {
                PackageInstaller.SessionInfo session =
                        context.getPackageManager().getPackageInstaller()
                        .getSessionInfo(sessionId);
                if (session == null || !session.isSealed()) {
                    InstallAttempt attempt = installAttempt();
                    if (attempt != null && attempt.silent) {
                        silentFallback(
                                attempt,
                                "install_silent_failed",
                                "recovery",
                                false
                        );
                    } else {
                        installFailure(
                                attempt,
                                "recovery",
                                "上次安装准备已中断，可以重试"
                        );
                    }
                }
            }
            // A ready task still needs its package file at the exact size; a cleaned or truncated
            // file fails the task, so install never reads a missing file.
            try {
                if (!taskFile().isFile() || taskFile().length() != artifact.bytes) {
                    fail("package_cleaned", "安装包已被清理，请取消后重新下载");
                }
            } catch (Exception exception) {
                fail("package_unavailable", "安装包不可用，请重试");
            }
            return;
        }
        if ("failed".equals(phase)) return;
        // App tasks are driven by the background job, so recovery only reschedules it; the job
        // runs transfer to read and advance the phase.
        if (state.getBoolean("parallel", false)) {
            AppUpdateJob.schedule(context);
            return;
        }
        // Without a stored id, the download is looked up by its local file URI among all
        // DownloadManager entries; the id is stored again once found.
        long id = state.getLong("download_id", -1);
        if (id < 0) {
            try (Cursor cursor = downloads.query(new DownloadManager.Query())) {
                String fileUri = Uri.fromFile(taskFile()).toString();
                while (cursor.moveToNext()) {
                    if (fileUri.equals(cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_LOCAL_URI
                            )
                    ))) {
                        id = cursor.getLong(cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_ID
                        ));
                        state.edit().putLong("download_id", id).commit();
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (id < 0) {
            fail("download_unregistered", "上次下载未完整登记，请取消后重试");
            return;
        }
        // The download's status decides the phase: over size fails, success moves to verification,
        // failure records the system reason, and anything else is waiting or downloading.
        try (Cursor cursor = downloads.query(
                new DownloadManager.Query().setFilterById(id)
        )) {
            if (!cursor.moveToFirst()) {
                fail("download_cleared", "下载任务已被系统清理，请重试");
                return;
            }
            int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS
                    )
            );
            int progressIndex = cursor.getColumnIndexOrThrow(
                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
            );
            long bytes = cursor.getLong(progressIndex);
            state.edit().putLong("received", bytes).commit();
            // More bytes than the artifact declares means the wrong content; the download is
            // removed and the task fails before verification.
            if (bytes > artifact.bytes) {
                downloads.remove(id);
                fail("download_size_abnormal",
                        "下载大小异常，已停止下载");
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                // The phase is committed as verifying before verify runs, because verify only
                // applies its result while the phase still reads verifying.
                state.edit().putString("phase", "verifying").commit();
                verify(artifact);
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                                DownloadManager.COLUMN_REASON
                        )
                );
                updateEvent(
                        "update_download_failed",
                        "failed",
                        "download_manager_failed",
                        reason
                );
                fail(
                        "download_manager_failed",
                        "下载失败（系统码 " + reason + "），请重试"
                );
            } else {
                // Running maps to downloading, anything else to waiting; the DownloadManager
                // reason is stored for waitingMessage(int).
                state.edit()
                        .putString(
                                "phase",
                                status == DownloadManager.STATUS_RUNNING
                                        ? "downloading"
                                        : "waiting"
                        )
                        .putInt(
                                "waiting_reason",
                                cursor.getInt(
                                        cursor.getColumnIndexOrThrow(
                                                DownloadManager.COLUMN_REASON
                                        )
                                )
                        )
                        .commit();
            }
        } catch (Exception exception) {
            fail("download_status_unavailable", "系统下载状态暂不可用，请重试");
        }
    }

    private void verify(UpdateManifest.Artifact artifact) {
        verify(artifact, null);
    }

    private void verify(UpdateManifest.Artifact artifact,
                        Runnable finished) {
        // Re-entry while a verification runs returns at once and calls finished now, so the
        // caller's completion is never lost.
        if (verifying) {
            if (finished != null) finished.run();
            return;
        }
        verifying = true;
        // The generation snapshot lets the result be dropped if the task was cancelled or replaced
        // during hashing.
        long generation = state.getLong("task_generation", 0L);
        FILES.execute(() -> {
            String error = null;
            try (DiagnosticLog.Trace trace = DiagnosticLog.linked(
                    "update_verify",
                    state.getString("diagnostic_operation",
                            DiagnosticLog.newId())
            )) {
                try {
                    validateFile(artifact);
                    trace.success();
                } catch (Exception exception) {
                    trace.failure(exception, false);
                    error = exception.getMessage() == null
                            ? "安装包校验未通过" : exception.getMessage();
                }
            }
            // Applies the result only if the generation is unchanged and the phase is still
            // verifying; on success it records which sha and generation were verified, so
            // prepareInstall can skip hashing again.
            synchronized (LOCK) {
                verifying = false;
                if (state.getLong("task_generation", 0L) == generation
                        && "verifying".equals(state.getString("phase", ""))) {
                    if (error == null) {
                        state.edit()
                                .putString("phase", "ready")
                                .remove("task_error")
                                .putString("verified_sha", artifact.sha)
                                .putLong("verified_generation", generation)
                                .commit();
                    } else {
                        fail("verify_failed", error);
                    }
                }
            }
            // Staging is attempted only after a successful check; stageSession re-checks that the
            // phase is ready and the generation unchanged before doing anything.
            if (error == null) stageSession(artifact, generation);
            if (finished != null) finished.run();
        });
    }

    /** Asks a running transfer to stop. */
    static void pauseDownload() {
        // Only sets the flag; the running transfer notices it through shouldStop and ends in the
        // waiting phase.
        transferStopped = true;
    }

    /** Downloads need internet, no roaming and, unless allowed, an unmetered network. */
    boolean networkAllowed() {
        // On API 28+ roaming is read from the active network's capabilities, before that from
        // NetworkInfo. A missing network or capability counts as not allowed.
        ConnectivityManager connectivity =
                context.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null
                : connectivity.getNetworkCapabilities(network);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        boolean notRoaming = Build.VERSION.SDK_INT >= 28
                ? capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                : active != null && !active.isRoaming();
        return capabilities != null
                && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && notRoaming
                && (state.getBoolean("mobile", false)
                || !connectivity.isActiveNetworkMetered());
    }

    /** Downloads the current app task in the background and then verifies it. */
    void transfer(Runnable finished) {
        // Every path must end by running finished exactly once: directly on early returns, through
        // verify when the download completes, or at the end of the background work.
        UpdateManifest.Artifact artifact;
        File file;
        long generation;
        synchronized (LOCK) {
            artifact = taskArtifact();
            String phase = state.getString("phase", "");
            // Runs only for app tasks in waiting, downloading or verifying; any other task or
            // phase just reports completion.
            if (artifact == null || !state.getBoolean("parallel", false)
                    || !Arrays.asList("waiting", "downloading", "verifying").contains(phase)) {
                finished.run();
                return;
            }
            if (transferring) {
                finished.run();
                return;
            }
            // An interrupted verification is resumed, and its completion is passed through.
            if (phase.equals("verifying")) {
                verify(artifact, finished);
                return;
            }
            // With an unsaved deadline the task fails but keeps resume_download, so a retry keeps
            // the saved bytes once storage works again.
            if (deadlinePersistenceFailed) {
                state.edit().putBoolean("resume_download", true).commit();
                fail("deadline_unsaved",
                        "无法保存下载等待时间，请检查存储后重试");
                finished.run();
                return;
            }
            long now = System.currentTimeMillis();
            long retryNotBefore = state.getLong("retry_not_before", 0L);
            // The stored deadline is limited by FileDownload.cappedDeadline relative to now and
            // written back when it was above that value, so a far-future deadline cannot stall the
            // task indefinitely.
            long cappedRetry =
                    FileDownload.cappedDeadline(retryNotBefore, now);
            if (retryNotBefore > cappedRetry) {
                retryNotBefore = cappedRetry;
                state.edit().putLong("retry_not_before", retryNotBefore)
                        .commit();
            }
            // Before the deadline the task only waits; waitingLog records the reason once per
            // generation per day.
            if (now < retryNotBefore) {
                state.edit().putString("phase", "waiting").commit();
                waitingLog("retry_after", generationOf());
                finished.run();
                return;
            }
            try {
                file = taskFile();
            } catch (IOException exception) {
                fail("directory_unavailable", "安装包目录不可用，请重试");
                finished.run();
                return;
            }
            generation = state.getLong("task_generation", 0L);
            // transferring is set under LOCK before queuing, so a second call, cancel, or
            // finishInstalled sees the running transfer and leaves the file alone.
            transferring = true;
            transferStopped = false;
            state.edit().putString("phase", "downloading").commit();
        }
        TRANSFER.execute(() -> {
            // One-element arrays give the lambdas mutable timestamps; both use System.nanoTime,
            // which the wall clock cannot move.
            long[] networkCheckAt = {0L};
            long[] progressAt = {0L};
            // Stops on pause, on a generation change, or when the network is no longer allowed;
            // the network is rechecked at most once per second through checkNetwork.
            BooleanSupplier shouldStop = () -> transferStopped
                    || state.getLong("task_generation", 0L) != generation
                    || (System.nanoTime() > networkCheckAt[0]
                    && !checkNetwork(networkCheckAt));
            // Progress writes are throttled to one per 500 ms, but the final count is always
            // written. Example: 10 MB reported 0.2 s after a write is skipped, while received ==
            // artifact.bytes is stored. Writes use apply and only for the current generation.
            LongConsumer onProgress = received -> {
                long now = System.nanoTime();
                if (now < progressAt[0] && received != artifact.bytes) return;
                progressAt[0] = now + 500000000L;
                synchronized (LOCK) {
                    if (state.getLong("task_generation", 0L) == generation) {
                        state.edit().putLong("received", received).apply();
                    }
                }
            };
            boolean ready = false;
            boolean backoff = false;
            long retryNotBefore = 0L;
            String bodyError = null;
            try (DiagnosticLog.Trace trace = DiagnosticLog.linked(
                    "update_transfer",
                    state.getString("diagnostic_operation",
                            DiagnosticLog.newId())
            )) {
                try {
                    // When the parts on disk already hold the whole package, it is finished
                    // locally without the network; stopping then depends only on pause or a
                    // generation change.
                    if (FileDownload.canFinishLocally(file, artifact.bytes)) {
                        FileDownload.finishLocal(
                                file,
                                artifact.bytes,
                                () -> transferStopped
                                        || state.getLong("task_generation", 0L)
                                        != generation,
                                onProgress
                        );
                    } else {
                        // Saves retry deadlines as they are reported. It also accepts the moment
                        // right after a cancel of this same artifact (generation + 1, phase
                        // cancelled, transfer still running), so a restart keeps the backoff. If
                        // saving fails, the deadline is kept in memory and the transfer stops.
                        LongConsumer onDeadline = deadline -> {
                            synchronized (LOCK) {
                                long currentGeneration =
                                        state.getLong("task_generation", 0L);
                                boolean sameTask = currentGeneration == generation
                                        || (transferring
                                        && currentGeneration == generation + 1
                                        && "cancelled".equals(
                                        state.getString("phase", ""))
                                        && artifact.same(taskArtifact()));
                                if (sameTask && !saveDeadline(deadline)) {
                                    unsavedDeadline = Math.max(
                                            unsavedDeadline,
                                            deadline
                                    );
                                    deadlinePersistenceFailed = true;
                                    transferStopped = true;
                                }
                            }
                        };
                        // The backup route is used only when already switched to it and
                        // configured; otherwise the primary APK base is used.
                        boolean usingBackup =
                                state.getBoolean("cos_using_backup", false);
                        boolean onBackup = usingBackup && !backupApkBase.isEmpty();
                        String base = onBackup ? backupApkBase : apkBase;
                        try {
                            FileDownload.transfer(
                                    artifact.downloadUrl(base),
                                    file,
                                    artifact.bytes,
                                    shouldStop,
                                    onProgress,
                                    onDeadline
                            );
                        } catch (FileDownload.DownloadFailure failure) {
                            int primaryRetries = state.getInt(
                                    "download_retries",
                                    0
                            );
                            // Falls back to the backup route only when not already on it, the
                            // backup is configured, nothing asked to stop, primary retries are
                            // used up, the failure is not a TLS certificate error, and it happened
                            // while connecting or reading the body.
                            boolean primaryExhausted = backupAfterRetries(
                                    failure.disposition,
                                    primaryRetries
                            );
                            if (onBackup || backupApkBase.isEmpty()
                                    || shouldStop.getAsBoolean()
                                    || !primaryExhausted
                                    || failure.code.equals(
                                    "tls_certificate_failed")
                                    || !Arrays.asList(
                                    "connect_headers",
                                    "body_read"
                            ).contains(failure.stage)) throw failure;
                            // The switch is persisted first: backup flag on, retries reset to 0,
                            // the later of the current and failure deadlines saved under
                            // cos_primary_retry_not_before, and retry_not_before cleared so the
                            // backup starts now. A changed generation or failed commit aborts
                            // instead.
                            synchronized (LOCK) {
                                long startupDeadline = Math.max(
                                        state.getLong("retry_not_before", 0L),
                                        failure.retryNotBeforeMs
                                );
                                if (state.getLong("task_generation", 0L)
                                        != generation
                                        || !state.edit()
                                        .putBoolean("cos_using_backup", true)
                                        .putInt("download_retries", 0)
                                        .putLong(
                                                "cos_primary_retry_not_before",
                                                startupDeadline
                                        )
                                        .remove("retry_not_before")
                                        .commit()) throw new IOException(
                                        "备用下载状态未保存"
                                );
                            }
                            trace.event("update_download_fallback", 0L);
                            // Failures on the backup route are not caught here and reach the outer
                            // handlers like any other failure.
                            FileDownload.transfer(
                                    artifact.downloadUrl(backupApkBase),
                                    file,
                                    artifact.bytes,
                                    shouldStop,
                                    onProgress,
                                    onDeadline
                            );
                        }
                    }
                    ready = true;
                    trace.success();
                } catch (InterruptedIOException exception) {
                    if (transferStopped
                            || state.getLong("task_generation", 0L)
                            != generation || !networkAllowed()) {
                        trace.cancelled();
                    } else {
                        bodyError = "安装包下载中断，请重试";
                        trace.failure(exception, false);
                    }
                } catch (FileDownload.DownloadFailure failure) {
                    // Exhausted or deferred failures, except TLS certificate errors, back off and
                    // retry later with the server deadline; all other download failures end the
                    // task.
                    backoff = ("exhausted".equals(failure.disposition)
                            || "deferred".equals(failure.disposition))
                            && !failure.code.equals(
                            "tls_certificate_failed");
                    retryNotBefore = failure.retryNotBeforeMs;
                    if (backoff) {
                        trace.result("pending", "network_retry");
                    } else {
                        bodyError = "安装包下载失败，请重试";
                        trace.failure(failure, false);
                    }
                } catch (Exception exception) {
                    bodyError = "安装包下载失败，请重试";
                    trace.failure(exception, false);
                }
            }
            // Settles the outcome under LOCK; transferring is cleared first, so cancel and
            // finishInstalled may delete files from here on.
            synchronized (LOCK) {
                transferring = false;
                // The task was cancelled or replaced while downloading; since cancel left the file
                // alone during the transfer, it is deleted here.
                if (state.getLong("task_generation", 0L)
                        != generation) {
                    try {
                        FileDownload.clearParts(
                                file,
                                artifact.bytes
                        );
                    } catch (IOException ignored) {
                    }
                    file.delete();
                } else if (deadlinePersistenceFailed) {
                    state.edit()
                            .putBoolean("resume_download", true)
                            .commit();
                    fail("deadline_unsaved",
                            "无法保存下载等待时间，请检查存储后重试");
                } else if (ready) {
                    state.edit()
                            .remove("resume_download")
                            .remove("download_retries")
                            .remove("retry_not_before")
                            .putString("phase", "verifying")
                            .commit();
                    verify(artifact, finished);
                    return;
                } else {
                    // Progress is re-read from the saved parts, falling back to the file length if
                    // they cannot be read, so the shown count matches what a resume would keep.
                    long received = file.length();
                    try {
                        received = FileDownload.savedBytes(
                                file,
                                artifact.bytes
                        );
                    } catch (IOException ignored) {
                    }
                    state.edit().putLong("received", received).commit();
                    // Each backoff increments download_retries and keeps the later deadline. The
                    // count is read before incrementing, so reads of 0, 1 and 2 wait, while a read
                    // of 3 (the fourth backoff) fails the task with resume kept.
                    if (backoff) {
                        int retries = state.getInt(
                                "download_retries",
                                0
                        );
                        state.edit()
                                .putBoolean(
                                        "resume_download",
                                        true
                                )
                                .putInt(
                                        "download_retries",
                                        retries + 1
                                )
                                .putLong(
                                        "retry_not_before",
                                        Math.max(
                                                retryNotBefore,
                                                state.getLong(
                                                        "retry_not_before",
                                                        0L
                                                )
                                        )
                                )
                                .commit();
                        if (retries >= 3) {
                            fail(
                                    "network_unstable",
                                    "网络不稳定，点击重新下载可继续已有进度"
                            );
                        } else {
                            state.edit()
                                    .putString(
                                            "phase",
                                            "waiting"
                                    )
                                    .commit();
                            waitingLog(
                                    "network_retry",
                                    state.getLong(
                                            "task_generation",
                                            0L
                                    )
                            );
                        }
                    } else if (bodyError != null) {
                        state.edit()
                                .remove("resume_download")
                                .commit();
                        fail(
                                "transfer_failed",
                                bodyError
                        );
                    } else {
                        // A pause or lost network leaves the task waiting with progress kept; the
                        // job resumes it later.
                        state.edit()
                                .putString("phase", "waiting")
                                .commit();
                        waitingLog(
                                "paused_or_offline",
                                state.getLong(
                                        "task_generation",
                                        0L
                                )
                        );
                    }
                }
            }
            finished.run();
        });
    }

    private long generationOf() {
        return state.getLong("task_generation", 0L);
    }

    /**
     * The signature is generation:reason, e.g. "7:retry_after", so each waiting reason is logged
     * once per task per day; elapsed time counts from task_started_at, or -1 when that is unknown.
     */
    private void waitingLog(String reason, long generation) {
        UpdateManifest.Artifact artifact = taskArtifact();
        long startedAt = state.getLong("task_started_at", 0L);
        decisionLog(
                "update_download_waiting",
                generation + ":" + reason,
                "waiting",
                reason,
                artifact == null ? 0L : artifact.code,
                startedAt > 0L
                        ? Math.max(0L, System.currentTimeMillis() - startedAt)
                        : -1L
        );
    }

    /** Re-checks the network at most once per second. */
    private boolean checkNetwork(long[] nextCheck) {
        // The next check time is set before querying, so a slow or failing query still counts as
        // the one check for that second.
        nextCheck[0] = System.nanoTime() + 1000000000L;
        return networkAllowed();
    }

    /**
     * Exhausted failures switch to backup at once; deferred ones only after at least two primary
     * retries. Example: deferred with 1 retry gives false.
     */
    static boolean backupAfterRetries(String disposition, int retries) {
        return disposition.equals("exhausted")
                || (disposition.equals("deferred") && retries >= 2);
    }

    private PackageInstaller.SessionParams sessionParams(
            UpdateManifest.Artifact artifact) {
        return sessionParams(artifact, false);
    }

    /**
     * Full install of the artifact's package with its declared size; on Android 12+ the
     * user-action requirement follows skipUserAction. Other versions always show the system
     * confirmation.
     */
    private PackageInstaller.SessionParams sessionParams(
            UpdateManifest.Artifact artifact,
            boolean silent) {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        params.setAppPackageName(artifact.pkg);
        params.setSize(artifact.bytes);
        if (Build.VERSION.SDK_INT >= 31) {
            params.setRequireUserAction(skipUserAction(
                    artifact.pkg.equals(context.getPackageName()),
                    state.getBoolean("auto_install", false),
                    silent
            )
                    ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }
        return params;
    }

    /**
     * Streams the file into the session as base.apk and hashes the same bytes. The returned hex
     * digest lets the caller confirm that what was written matches the manifest, even if the file
     * changed since verification. fsync is called before the session closes.
     */
    private String writeSession(PackageInstaller installer, int id,
                                File file,
                                long size) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (PackageInstaller.Session session = installer.openSession(id);
             InputStream source = new FileInputStream(file);
             OutputStream output = session.openWrite("base.apk", 0, size)) {
            byte[] buffer = new byte[256 * 1024];
            int read;
            while ((read = source.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
                output.write(buffer, 0, read);
            }
            session.fsync(output);
        }
        return hex(digest.digest());
    }

    /**
     * Clears the staged record under LOCK, then abandons the session outside it; nothing happens
     * when no session is staged.
     */
    private void discardStaged() {
        int id;
        synchronized (LOCK) {
            id = state.getInt("staged_session", -1);
            if (id < 0) return;
            state.edit()
                    .remove("staged_session")
                    .remove("staged_generation")
                    .remove("staged_sha")
                    .commit();
        }
        abandonSession(id);
    }

    /**
     * Hands over the staged session only if it was staged for this generation and sha and is still
     * unsealed. A matching but unusable one is abandoned, a mismatched one discarded. Returns -1
     * when nothing can be reused.
     */
    private int takeStaged(UpdateManifest.Artifact artifact, long generation) {
        int id;
        boolean matches;
        synchronized (LOCK) {
            id = state.getInt("staged_session", -1);
            if (id < 0) return -1;
            matches = generation == state.getLong("staged_generation", -1)
                    && artifact.sha.equals(state.getString("staged_sha", ""));
            if (matches) {
                state.edit()
                        .remove("staged_session")
                        .remove("staged_generation")
                        .remove("staged_sha")
                        .commit();
            }
        }
        if (matches) {
            try {
                PackageInstaller.SessionInfo info =
                        context.getPackageManager()
                                .getPackageInstaller()
                                .getSessionInfo(id);
                if (info != null && !info.isSealed()) return id;
            } catch (Exception ignored) {
            }
        }
        // On mismatch the record was left in place, so discardStaged clears and abandons whatever
        // session is stored at that point.
        if (matches) abandonSession(id);
        else discardStaged();
        return -1;
    }

    /** Writes the verified app package into an installer session ahead of time. */
    void stageSession(UpdateManifest.Artifact artifact, long generation) {
        // Only the app's own package is staged ahead of time.
        if (!"cn.vallanor.app".equals(artifact.pkg)) return;
        long started = System.nanoTime();
        String result = "exception";
        try {
            result = stageSessionInner(artifact, generation);
        } catch (RuntimeException ignored) {
        }
        // Logs one decision per code, generation and result, e.g. "120:7:staged", with elapsed
        // milliseconds; anything but staged is reported as skipped.
        decisionLog(
                "update_stage_session",
                artifact.code + ":" + generation + ":" + result,
                "staged".equals(result) ? "success" : "skipped",
                result,
                artifact.code,
                (System.nanoTime() - started) / 1_000_000
        );
    }

    /**
     * Returns a short result code instead of throwing. Each stage re-checks that the task is still
     * ready and current, because install or cancel may run between the locked sections.
     */
    private String stageSessionInner(UpdateManifest.Artifact artifact,
                                     long generation) {
        int id = -1;
        synchronized (LOCK) {
            // A running install preparation, a newer generation, or a phase other than ready means
            // there is nothing to stage.
            if (preparingInstall
                    || state.getLong("task_generation", 0L) != generation
                    || !"ready".equals(state.getString("phase", ""))) {
                return "stale_state";
            }
        }
        // Any earlier staged session is abandoned first, so at most one exists.
        discardStaged();
        try {
            File file = taskFile();
            if (file.length() != artifact.bytes) return "size_mismatch";
            if (artifact.code <= version(context, artifact.pkg)) {
                return "already_installed";
            }
            // Requires twice the package size plus resourceBytes plus 128 MiB free. Example: 100
            // MB package with 50 MB resources needs 250 MB + 128 MiB.
            long staged = artifact.bytes * 2 + artifact.resourceBytes;
            if (available(directory()) < staged + 128L * 1024 * 1024) {
                return "no_space";
            }
            PackageInstaller installer =
                    context.getPackageManager().getPackageInstaller();
            id = installer.createSession(sessionParams(artifact));
            synchronized (LOCK) {
                if (state.getLong("task_generation", 0L) != generation
                        || !"ready".equals(state.getString("phase", ""))) {
                    abandonSession(id);
                    return "stale_state";
                }
                // The session is recorded before writing, without a sha, so an interrupted write
                // leaves a record that takeStaged will not reuse and discardStaged can abandon.
                if (!state.edit().putInt("staged_session", id)
                        .putLong("staged_generation", generation)
                        .remove("staged_sha")
                        .commit()) {
                    abandonSession(id);
                    return "state_unsaved";
                }
            }
            // The written bytes must hash to the manifest sha; a mismatch discards the session.
            if (!artifact.sha.equals(
                    writeSession(installer, id, file, artifact.bytes)
            )) {
                discardStaged();
                return "sha_mismatch";
            }
            // The record and task are checked again after the long write; only then is staged_sha
            // stored, which makes the session reusable.
            synchronized (LOCK) {
                if (state.getInt("staged_session", -1) != id
                        || state.getLong("task_generation", 0L) != generation
                        || !"ready".equals(state.getString("phase", ""))) {
                    if (state.getInt("staged_session", -1) == id) {
                        discardStaged();
                    }
                    return "stale_state";
                }
                state.edit().putString("staged_sha", artifact.sha).commit();
            }
            return "staged";
        } catch (Exception exception) {
            // The record is cleared only if it still names this session, then the session is
            // abandoned; abandonSession ignores -1 when creation itself failed.
            synchronized (LOCK) {
                if (state.getInt("staged_session", -1) == id) {
                    state.edit().remove("staged_session")
                            .remove("staged_generation")
                            .remove("staged_sha").commit();
                }
            }
            abandonSession(id);
            return "exception";
        }
    }

    /**
     * Runs on FILES after install has set preparingInstall. It checks the package, creates or
     * reuses a session, writes it, then waits for the freshness gate before commitInstall runs.
     * Failures go to installAborted, and preparingInstall is released unless commitInstall took
     * ownership.
     */
    void prepareInstall(Consumer<String> callback, InstallAttempt attempt,
                        UpdateManifest.Artifact artifact, long generation,
                        boolean confirmed,
                        CompletableFuture<Integer> freshness) {
        int id = -1;
        boolean preparationOwned = false;
        String stage = "verify";
        try {
            state.edit().putString("install_stage", "verify")
                    .putString("install_message", "正在校验安装包…").commit();
            installLog(attempt, "install_preparing", "verify", null, null, null, null);
            File file = taskFile();
            if (file.length() != artifact.bytes) {
                throw new InstallFailure("apk_size", "安装包大小不符，请重新下载");
            }
            // Hashing again is skipped only when verify already passed for this sha and task
            // generation.
            if (!artifact.sha.equals(state.getString("verified_sha", ""))
                    || generation != state.getLong("verified_generation", -1)) {
                validateFile(artifact);
            }
            // Silent attempts drop any staged session, since staged sessions were created with
            // non-silent parameters.
            if (attempt != null && attempt.silent) {
                discardStaged();
            }
            // Same space rule as staging: twice the package plus resources plus 128 MiB.
            long required = artifact.bytes * 2 + artifact.resourceBytes
                    + 128L * 1024 * 1024;
            if (available(directory()) < required) {
                throw new InstallFailure(
                        "storage",
                        "空间不足，需要至少 " + size(required) + " 可用空间才能安装"
                );
            }
            if (artifact.code <= version(context, artifact.pkg)) {
                throw new InstallFailure("target_version", "该版本已安装，请返回检查更新");
            }
            PackageInstaller installer =
                    context.getPackageManager().getPackageInstaller();
            stage = "session_create";
            boolean silent = attempt != null && attempt.silent;
            // Silent attempts always create their own session; others reuse a matching staged one
            // when possible.
            id = silent ? -1 : takeStaged(artifact, generation);
            boolean reusableSession = id >= 0;
            if (!reusableSession) {
                id = installer.createSession(sessionParams(artifact, silent));
            }
            // The session id is saved in the attempt JSON, so a result broadcast can be matched
            // even after session_id is cleared.
            if (attempt != null) attempt.session = id;
            SharedPreferences.Editor editor = state.edit();
            if (attempt != null) {
                editor.putString("install_attempt", attempt.json());
            }
            // session_id and the next stage are committed together; if that fails the new session
            // is abandoned, so no session exists that recovery cannot see.
            if (!editor
                    .putInt("session_id", id)
                    .putString(
                            "install_stage",
                            reusableSession
                                    ? "session_commit"
                                    : "session_write"
                    ).commit()) {
                try {
                    installer.abandonSession(id);
                } catch (Exception ignored) {
                }
                throw new IOException("安装会话未保存");
            }
            installLog(
                    attempt,
                    reusableSession
                            ? "install_session_reused"
                            : "install_session_created",
                    "session_create",
                    null,
                    null,
                    null,
                    null
            );
            if (!reusableSession) {
                stage = "session_write";
                if (!artifact.sha.equals(
                        writeSession(installer, id, file, artifact.bytes)
                )) {
                    throw new InstallFailure("apk_sha256", "安装包摘要不符，请重新下载");
                }
            }
            stage = "session_commit";
            // From here commitInstall owns preparingInstall and releases it in its own finally.
            preparationOwned = true;
            installStep("正在提交给系统…");
            int sessionId = id;
            // The commit waits for the freshness check and then runs on FILES, whichever thread
            // completes the future.
            freshness.whenComplete((status, error) -> FILES.execute(() ->
                    commitInstall(
                            callback,
                            attempt,
                            artifact,
                            generation,
                            confirmed,
                            sessionId,
                            status,
                            error
                    )));
        } catch (Exception exception) {
            installAborted(
                    callback,
                    attempt,
                    generation,
                    stage,
                    id,
                    exception
            );
        } finally {
            // Releases the flag only when this attempt is still the stored one, so a newer
            // attempt's flag is left alone.
            if (!preparationOwned) {
                synchronized (LOCK) {
                    if (current(attempt)) preparingInstall = false;
                }
            }
        }
    }

    /**
     * Runs on FILES once the freshness gate completes. It applies the gate result, checks that the
     * attempt is still wanted, and commits the session with a result broadcast tied to the session
     * id.
     */
    private void commitInstall(Consumer<String> callback,
                               InstallAttempt attempt,
                               UpdateManifest.Artifact artifact,
                               long generation,
                               boolean confirmed,
                               int id,
                               Integer freshness,
                               Throwable freshnessError) {
        try {
            // A gate failure such as manifest_unavailable or manifest_changed is rethrown, and
            // installAborted reports it with its own code.
            if (freshnessError != null) {
                throw freshnessError instanceof Exception
                        ? (Exception) freshnessError
                        : new IOException(freshnessError);
            }
            // A missing gate result counts as GATE_SKIP.
            int status = freshness == null
                    ? GATE_SKIP : freshness;
            // Blockers are checked again at commit time, because sync or replay work may have
            // started while the session was written.
            if (status == GATE_OK && installBlocked()) status = GATE_BLOCKED;
            // Blocked: the session is abandoned. Silent attempts finish quietly as skipped; user
            // attempts get an error asking them to finish sync or account linking first.
            if (status == GATE_BLOCKED) {
                abandonSession(id);
                synchronized (LOCK) {
                    if (current(attempt)
                            && generation == state.getLong("task_generation", 0L)) {
                        SharedPreferences.Editor editor = state.edit()
                                .remove("session_id")
                                .remove("install_message");
                        if (attempt != null && attempt.silent) {
                            editor.putBoolean("install_finished", true)
                                    .putString("install_stage", "silent_skipped");
                        } else {
                            editor.putString("task_error",
                                    "请先完成同步或账号连接，再安装更新");
                        }
                        editor.commit();
                    }
                }
                deliver(callback, "请先完成同步或账号连接，再安装更新");
                return;
            }
            boolean silent;
            synchronized (LOCK) {
                silent = attempt != null && attempt.silent;
                // Proceeds only on GATE_OK, with the attempt still wanted for this generation and
                // artifact, and, for silent attempts, only while the app is not in the foreground.
                boolean proceed = status == GATE_OK
                        && installWanted(
                        attempt,
                        confirmed,
                        generation,
                        artifact
                )
                        && !(silent && ForegroundUpdates.foreground());
                if (proceed) {
                    SharedPreferences.Editor editor = state.edit()
                            .putString("phase", "installing")
                            .putString("install_stage", "session_commit")
                            .putLong("installing_at", System.currentTimeMillis())
                            .remove("task_error");
                    if (silent) {
                        // Records the attempted code, so installSilently will not silently retry
                        // the same version.
                        editor.putLong("silent_attempt_code", artifact.code);
                    }
                    editor.commit();
                } else {
                    SharedPreferences.Editor editor = state.edit()
                            .remove("session_id");
                    // When not proceeding, a silent attempt is marked finished and skipped, so a
                    // later user install starts a fresh attempt.
                    if (silent) {
                        editor.remove("install_message");
                        if (current(attempt)) {
                            editor.putBoolean("install_finished", true)
                                    .putString("install_stage", "silent_skipped");
                        }
                    }
                    editor.commit();
                }
                status = proceed ? GATE_OK : GATE_SKIP;
            }
            if (status != GATE_OK) {
                abandonSession(id);
                if (silent) deliver(callback, "");
                return;
            }
            installLog(attempt, "install_commit_requested", "session_commit", null, null, null, null);
            PackageInstaller.Session session =
                    context.getPackageManager().getPackageInstaller().openSession(id);
            try {
                // The result broadcast carries the session id in its data URI, which
                // readInstallResult matches. The id is also the request code, so each session gets
                // its own PendingIntent, and FLAG_MUTABLE on 31+ lets the system add the result
                // extras.
                Intent result = new Intent(context, UpdateReceiver.class)
                        .setAction("cn.vallanor.app.UPDATE_INSTALL_RESULT")
                        .setData(Uri.parse("crupdate://session/" + id));
                if (attempt != null) {
                    result.putExtra(INSTALL_CONTEXT, attempt.json());
                }
                session.commit(PendingIntent.getBroadcast(
                        context,
                        id,
                        result,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | (Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_MUTABLE : 0)
                ).getIntentSender());
            } finally {
                session.close();
            }
            // The waiting message is set only if no result has finished the attempt in the
            // meantime.
            synchronized (LOCK) {
                if (current(attempt)
                        && !state.getBoolean("install_finished", false)) {
                    state.edit().remove("continue_install")
                            .putString("install_message", "安装包已提交系统，等待安装结果").commit();
                }
            }
            installLog(attempt, "install_committed", "session_commit", null, null, null, null);
            deliver(callback, installMessage());
        } catch (Exception exception) {
            installAborted(
                    callback,
                    attempt,
                    generation,
                    "session_commit",
                    id,
                    exception
            );
        } finally {
            synchronized (LOCK) {
                if (current(attempt)) preparingInstall = false;
            }
        }
    }

    /**
     * The log code comes from an InstallFailure, or else from the stage that failed.
     */
    private void installAborted(Consumer<String> callback,
                                InstallAttempt attempt,
                                long generation,
                                String stage,
                                int id,
                                Exception exception) {
        String code = exception instanceof InstallFailure
                ? ((InstallFailure) exception).code : stage;
        installLog(attempt, "install_exception", code, null, null, null, null, exception);
        boolean silent = attempt != null && attempt.silent;
        // Silent failures that retrying would not help record the target code, so no further
        // silent attempts are made for it; retryable codes leave it unrecorded.
        if (silent && !silentRetryable(code)) {
            state.edit()
                    .putLong("silent_attempt_code", attempt.target)
                    .commit();
        }
        // The task changed meanwhile; only the session is abandoned and the new task's state is
        // not touched.
        if (generation != state.getLong("task_generation", 0L)) {
            abandonSession(id);
            if (silent) deliver(callback, "");
            return;
        }
        // Silent failures return quietly to ready through silentFallback, which restages the
        // package for a later attempt.
        if (silent) {
            abandonSession(id);
            silentFallback(
                    attempt,
                    "install_silent_failed",
                    code,
                    !silentRetryable(code)
            );
            deliver(callback, "");
            return;
        }
        // User attempts show the InstallFailure message, or a generic retry message for unexpected
        // exceptions.
        installFailure(
                attempt,
                code,
                exception instanceof InstallFailure
                        ? exception.getMessage()
                        : "安装准备未完成，可以重试"
        );
        deliver(callback, state.getString("task_error", "安装未完成"));
    }

    /**
     * Builds the user message for a failed install: known statuses get a specific reason, an
     * aborted status is refined by the legacy value, and the codes are appended as status/legacy.
     * A null status gives the generic reason without codes.
     */
    static String installError(Integer status, Integer legacy) {
        String reason = "系统安装未完成，可以重试";
        if (status != null) {
            if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
                reason = "系统安装空间不足，请清理后重试";
            } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
                reason = "系统检测到安装冲突，请保留原软件和数据";
            } else if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) {
                reason = "系统阻止了安装，请检查系统提示后重试";
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                if (legacy != null && legacy == -21) {
                    reason = "系统安装验证超时，可以重试";
                } else if (legacy != null && legacy == -22) {
                    reason = "系统安装验证未通过，可以重试";
                } else if (legacy != null && legacy == -115) {
                    reason = "安装已中止，可以重试";
                }
            }
            return reason + "（错误码 " + status
                    + (legacy == null ? "" : "/" + legacy) + "）";
        }
        return reason;
    }

    /**
     * A malformed broadcast fails the attempt only when its data URI names the attempt's or stored
     * session, so an unrelated broadcast cannot cancel an install.
     */
    void onInstallResult(Intent intent) {
        try {
            readInstallResult(intent);
        } catch (RuntimeException exception) {
            InstallAttempt current = installAttempt();
            installLog(
                    current,
                    "install_exception",
                    "callback_decode",
                    null,
                    null,
                    null,
                    null,
                    exception
            );
            int id = current == null
                    ? state.getInt("session_id", -1) : current.session;
            if (id >= 0 && intent.getData() != null
                    && String.valueOf(id)
                    .equals(intent.getData().getLastPathSegment())) {
                installFailure(
                        current,
                        "callback_decode",
                        "系统安装结果不可读取，可以重试"
                );
            }
        }
    }

    /**
     * Matches the broadcast to the stored session_id, or to the session in the attempt it carries.
     * Only a matching, current and unfinished attempt is acted on; recovery-finished attempts may
     * still record a real result.
     */
    private void readInstallResult(Intent intent) {
        int expected = state.getInt("session_id", -1);
        boolean sameSession = expected >= 0
                && intent.getData() != null
                && String.valueOf(expected).equals(
                intent.getData().getLastPathSegment()
        );
        InstallAttempt attempt = installAttempt(intent.getStringExtra(
                INSTALL_CONTEXT
        ));
        // Without attempt context, the stored attempt is used only when the session matches.
        if (attempt == null && sameSession) attempt = installAttempt();
        if (!sameSession && attempt != null && attempt.session >= 0
                && intent.getData() != null
                && String.valueOf(attempt.session).equals(
                intent.getData().getLastPathSegment()
        )) {
            sameSession = true;
        }
        // Extras are type-checked, so a non-integer status becomes null instead of throwing.
        Object rawStatus = intent.getExtras() == null ? null
                : intent.getExtras().get(
                        PackageInstaller.EXTRA_STATUS
                );
        Object rawLegacy = intent.getExtras() == null ? null
                : intent.getExtras().get(LEGACY_STATUS);
        Integer status = rawStatus instanceof Integer
                ? (Integer) rawStatus : null;
        Integer legacy = rawLegacy instanceof Integer
                ? (Integer) rawLegacy : null;
        installLog(
                attempt,
                "install_system_result",
                "system_result",
                status,
                legacy,
                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE),
                null
        );
        boolean ignore;
        synchronized (LOCK) {
            // Ignored when the session differs or the attempt is not current. Also ignored when
            // already finished, unless recovery finished it and a non-negative status arrives.
            // Example: recovery marked the attempt failed, then the system reports success, so
            // recover still records the install.
            ignore = !sameSession || !current(attempt)
                    || (state.getBoolean("install_finished", false)
                    && (!state.getString("install_stage", "")
                    .equals("recovery")
                    || status == null || status < 0));
        }
        if (ignore) {
            installLog(
                    attempt,
                    "install_callback_ignored",
                    "system_result",
                    status,
                    legacy,
                    null,
                    null
            );
            return;
        }
        // A silent attempt that would need the user gives up quietly instead of showing a
        // confirmation page.
        if (status != null
                && status == PackageInstaller.STATUS_PENDING_USER_ACTION
                && attempt != null && attempt.silent) {
            silentFallback(attempt, "install_silent_needs_user");
            return;
        }
        if (status != null
                && status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation;
            // The confirmation intent is stored as a URI for takeConfirmation; a parse failure or
            // missing intent fails the attempt as retryable.
            try {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            } catch (Exception exception) {
                installLog(
                        attempt,
                        "install_exception",
                        "confirmation_parse",
                        null,
                        null,
                        null,
                        null,
                        exception
                );
                installFailure(
                        attempt,
                        "confirmation_parse",
                        "系统安装确认信息不可用，可以重试"
                );
                return;
            }
            if (confirmation == null) {
                installFailure(
                        attempt,
                        "confirmation_missing",
                        "系统未提供安装确认页面，可以重试"
                );
                return;
            }
            try {
                synchronized (LOCK) {
                    if (current(attempt)
                            && !state.getBoolean("install_finished", false)) {
                        state.edit()
                                .putString("confirmation_uri", confirmation.toUri(0))
                                .putString(
                                        "install_stage",
                                        "confirmation_received"
                                )
                                .commit();
                    }
                }
                installLog(
                        attempt,
                        "install_confirmation_received",
                        "confirmation_received",
                        status,
                        legacy,
                        null,
                        confirmationComponent(confirmation)
                );
            } catch (Exception exception) {
                installFailure(
                        attempt,
                        "confirmation_parse",
                        "系统安装确认信息不可用，可以重试"
                );
            }
        } else if (status != null
                && status == PackageInstaller.STATUS_SUCCESS) {
            // Success is confirmed by recover, which checks the installed version and signer
            // before marking installed.
            recover();
        } else if (status != null && status == -2) {
            return;
        } else {
            // Any other status fails the attempt; silent attempts fall back quietly instead of
            // showing the error.
            if (attempt != null && attempt.silent) {
                silentFallback(attempt, "install_silent_rejected");
                return;
            }
            installFailure(
                    attempt,
                    "system_result",
                    installError(status, legacy)
            );
        }
    }

    private void silentFallback(InstallAttempt attempt, String stage) {
        silentFallback(attempt, stage, "system_result", true);
    }

    /**
     * Ends a silent attempt without user-visible error. The phase returns to ready and the session
     * and confirmation data are removed. When recordAttempted is set, silent retries for this code
     * stop. The package is then restaged in the background.
     */
    private void silentFallback(InstallAttempt attempt, String stage,
                                String code,
                                boolean recordAttempted) {
        int sessionId;
        UpdateManifest.Artifact artifact;
        long generation;
        synchronized (LOCK) {
            // Only the current, unfinished attempt is handled, so duplicate callbacks act once.
            if (!current(attempt)
                    || state.getBoolean("install_finished", false)) return;
            sessionId = state.getInt("session_id", -1);
            SharedPreferences.Editor editor = state.edit()
                    .putBoolean("install_finished", true)
                    .putString(
                            "install_stage",
                            stage.equals("install_silent_rejected")
                                    ? "silent_rejected"
                                    : stage.equals("install_silent_failed")
                                    ? "silent_failed"
                                    : "silent_needs_user"
                    )
                    .putString("phase", "ready");
            if (recordAttempted) {
                editor.putLong("silent_attempt_code", attempt.target);
            }
            editor.remove("install_message").remove("task_error")
                    .remove("session_id").remove("confirmation_uri")
                    .remove("continue_install").remove("installing_at").commit();
            preparingInstall = false;
            artifact = taskArtifact();
            generation = state.getLong("task_generation", 0L);
        }
        installLog(attempt, stage, code, null, null, null, null);
        abandonSession(sessionId);
        if (artifact != null) {
            FILES.execute(() -> stageSession(artifact, generation));
        }
    }

    /**
     * Failures here come from temporary conditions, so installAborted does not record the code and
     * a later silent attempt may retry.
     */
    static boolean silentRetryable(String code) {
        return "storage".equals(code)
                || "manifest_unavailable".equals(code)
                || "manifest_changed".equals(code)
                || "session_create".equals(code)
                || "verify".equals(code);
    }

    /**
     * One-shot: the stored confirmation is removed under LOCK, so two callers cannot both launch
     * it; a parse failure fails the attempt on FILES.
     */
    Intent takeConfirmation() {
        InstallAttempt attempt;
        String uri;
        synchronized (LOCK) {
            attempt = installAttempt();
            uri = state.getString("confirmation_uri", "");
            if (uri.isEmpty()) return null;
            state.edit().remove("confirmation_uri").commit();
        }
        try {
            Intent confirmation = Intent.parseUri(uri, 0);
            installLog(
                    attempt,
                    "install_confirmation_parsed",
                    "confirmation_parse",
                    null,
                    null,
                    null,
                    confirmationComponent(confirmation)
            );
            return confirmation;
        } catch (Exception exception) {
            FILES.execute(() -> {
                installLog(
                        attempt,
                        "install_exception",
                        "confirmation_parse",
                        null,
                        null,
                        null,
                        null,
                        exception
                );
                installFailure(
                        attempt,
                        "confirmation_parse",
                        "系统安装确认信息不可用，可以重试"
                );
            });
            return null;
        }
    }

    /**
     * Called from recoverStateLocked under LOCK. It marks installed, stops any transfer, cancels
     * the background job, removes the download and bumps the generation, so pending background
     * work sees itself as stale.
     */
    private void finishInstalled() {
        if (!state.getString("install_stage", "").equals("installed")) {
            state.edit()
                    .putBoolean("install_finished", true)
                    .putString("install_stage", "installed")
                    .remove("install_message").commit();
        }
        transferStopped = true;
        context.getSystemService(JobScheduler.class)
                .cancel(7416);
        try {
            File file = taskFile();
            // A running transfer still owns the file; it deletes the file itself when it sees the
            // generation change.
            if (!transferring) {
                FileDownload.clearParts(file, taskArtifact().bytes);
                file.delete();
            }
        } catch (Exception ignored) {
        }
        long id = state.getLong("download_id", -1);
        if (id >= 0) downloads.remove(id);
        state.edit()
                .putLong("task_generation", state.getLong("task_generation", 0L) + 1)
                .putString("phase", "installed")
                .remove("continue_install")
                .remove("session_id")
                .remove("download_id")
                .remove("confirmation_uri")
                .remove("task_error")
                .commit();
        discardStaged();
    }

    /**
     * Adds an event to the task's diagnostic operation, or a new one if none was recorded; the
     * numeric argument is logged as the value detail.
     */
    private void updateEvent(String event, String result, String code,
                             long attempt) {
        try (DiagnosticLog.Trace trace = DiagnosticLog.linked(
                "update_task",
                state.getString("diagnostic_operation",
                        DiagnosticLog.newId())
        )) {
            trace.detail("value", attempt);
            trace.result(result, code);
            trace.event(event, 0L);
        }
    }

    /**
     * Marks the task failed with a user message and drops any staged session, which would
     * otherwise stay unused.
     */
    private void fail(String code, String message) {
        updateEvent("update_task_failed", "failed", code, 0L);
        state.edit()
                .putString("phase", "failed")
                .remove("continue_install")
                .putString("task_error", message)
                .commit();
        discardStaged();
    }

    /**
     * Example: 1,572,864 bytes gives "1.5 MB".
     */
    static String size(long bytes) {
        return String.format(
                Locale.CHINA,
                "%.1f MB",
                bytes / 1024d / 1024d
        );
    }

    /** Checks again after five minutes when the last check succeeded, after one when it failed. */
    static boolean checkDue(long now, long last, boolean succeeded) {
        // Due when never attempted or the clock went backwards. Example: success at T, a call at
        // T+4 min is not due, at T+5 min it is.
        long age = now - last;
        long interval = (succeeded ? 5 : 1)
                * 60 * 1000L;
        return last <= 0 || age < 0 || age >= interval;
    }

    /**
     * A new attempt id is used when none is stored, the last one finished, or it was silent;
     * otherwise a user retry continues the same attempt.
     */
    static boolean freshAttempt(boolean noInstall, boolean finished,
                                boolean silent) {
        return noInstall || finished || silent;
    }

    /**
     * A zero start time never counts as stale; recoverStateLocked records a start time the first
     * time it sees a sealed session.
     */
    static boolean installingStale(long now, long since) {
        return since > 0 && now - since >= INSTALLING_STALE_MS;
    }

    /** A successful check from the last ten minutes may be reused instead of polling again. */
    static boolean manifestRecentlyChecked(long now, long last,
                                           boolean succeeded) {
        // Example: success at T, install at T+9 min reuses it, at T+10 min a forced check runs
        // first.
        long age = now - last;
        return succeeded && last > 0 && age >= 0
                && age < RECHECK_FRESH_MS;
    }

    static boolean promptDue(long now, long last, long installed,
                             long prompted) {
        // A newer installed code than the one last prompted makes a prompt due at once; otherwise
        // every 6 hours, or immediately when never prompted or the clock went backwards.
        long age = now - last;
        return installed > prompted || last <= 0 || age < 0
                || age >= PROMPT_INTERVAL_MS;
    }

    static boolean updateAvailable(long rushInstalled, long rushTarget,
                                   long replayInstalled,
                                   long replayTarget,
                                   boolean embeddedReplay) {
        // Either package being behind counts; the player is ignored when the replay is embedded.
        return rushTarget > rushInstalled
                || (!embeddedReplay && replayTarget > replayInstalled);
    }

    String waitingMessage() {
        // App tasks report from live network state and the mobile setting; player tasks use the
        // stored DownloadManager reason.
        if (state.getBoolean("parallel", false)) {
            return networkAllowed() ? "等待后台继续下载"
                    : (state.getBoolean("mobile", false)
                    ? "等待网络连接" : "等待 Wi-Fi 或不计费网络");
        }
        return waitingMessage(state.getInt("waiting_reason", 0));
    }

    static String waitingMessage(int reason) {
        if (reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
            return "等待 Wi-Fi 或不计费网络";
        }
        if (reason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
            return "等待网络连接";
        }
        if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) {
            return "下载暂时中断，等待系统重试";
        }
        return "等待系统开始下载";
    }

    /**
     * Starts a user install with a clean attempt record; continue_install is what a later
     * deferInstall withdraws.
     */
    void requestInstall(Activity activity,
                        Consumer<String> callback) {
        synchronized (LOCK) {
            if (preparingInstall
                    || "installing".equals(state.getString("phase", ""))) {
                return;
            }
            state.edit().remove("install_attempt")
                    .remove("install_message")
                    .putBoolean("continue_install", true)
                    .commit();
        }
        install(activity, callback);
    }

    String installMessage() {
        return state.getString("install_message", "");
    }

    private InstallAttempt installAttempt() {
        return installAttempt(state.getString("install_attempt", ""));
    }

    private static InstallAttempt installAttempt(String value) {
        try { return new InstallAttempt(new JSONObject(value)); }
        catch (Exception ignored) { return null; }
    }

    /**
     * With no attempt, current means no attempt is stored either; otherwise the ids must match.
     */
    private boolean current(InstallAttempt attempt) {
        InstallAttempt saved = installAttempt();
        if (attempt == null) return saved == null;
        return saved != null && attempt.id.equals(saved.id);
    }

    private InstallAttempt newInstallAttempt() {
        return newInstallAttempt(false);
    }

    /**
     * Captures the signed-in user and endpoint, so writeInstallLog writes only under the same
     * session; returns null on any failure, which turns off install logging for that attempt.
     */
    private InstallAttempt newInstallAttempt(boolean silent) {
        try {
            UpdateManifest.Artifact artifact = taskArtifact();
            ProductSession session = CloudSync.currentSession(context);
            return new InstallAttempt(new JSONObject()
                    .put("id", DiagnosticLog.newId())
                    .put("owner", session == null ? "" : session.user)
                    .put("endpoint", session == null ? "" : session.endpoint)
                    .put("target", artifact == null ? 0L : artifact.code)
                    .put("sha", artifact == null ? "" : artifact.sha)
                    .put("download", state.getString("diagnostic_operation", ""))
                    .put("silent", silent));
        } catch (Exception ignored) { return null; }
    }

    private void installLog(InstallAttempt attempt, String name, String stage,
                            Integer systemStatus, Integer legacyStatus,
                            String message,
                            String receiver) {
        installLog(attempt, name, stage, systemStatus, legacyStatus, message,
                receiver, null);
    }

    /**
     * Attempts without identity are not logged; writes are queued on LOGS so callers never wait on
     * diagnostics.
     */
    private void installLog(InstallAttempt attempt, String name, String stage,
                            Integer systemStatus, Integer legacyStatus,
                            String message, String receiver,
                            Throwable failure) {
        if (attempt == null) return;
        LOGS.execute(() -> writeInstallLog(
                attempt,
                name,
                stage,
                systemStatus,
                legacyStatus,
                message,
                receiver,
                failure
        ));
    }

    private void writeInstallLog(InstallAttempt attempt, String name,
                                 String stage, Integer systemStatus,
                                 Integer legacyStatus,
                                 String systemMessage,
                                 String receiver,
                                 Throwable failure) {
        // Writes only while the current product session is valid and matches the attempt's owner
        // and endpoint, so a sign-out or account switch stops logging for old attempts.
        synchronized (ProductSession.LOCK) {
            try {
                ProductSession current = CloudSync.currentSession(context);
                if (current == null || !current.valid()
                        || !attempt.owner.equals(current.user)
                        || !attempt.endpoint.equals(current.endpoint)) return;
                try (DiagnosticLog.Trace trace = DiagnosticLog.linked(
                        "update_install",
                        attempt.id
                )) {
                    trace.detail("linked_operation_id", attempt.download);
                    if (attempt.silent) {
                        trace.detail("trigger", AUTO_TRIGGER);
                    }
                    if (attempt.target > 0) {
                        trace.detail("update_target_code", attempt.target);
                    }
                    if (!attempt.sha.isEmpty()) {
                        trace.detail("install_target_sha256", attempt.sha);
                    }
                    trace.detail(
                            "install_manufacturer",
                            deviceText(Build.MANUFACTURER)
                    );
                    trace.detail("install_model", deviceText(Build.MODEL));
                    trace.detail(
                            "install_message",
                            DiagnosticLog.installMessage(systemMessage)
                    );
                    if (receiver != null) {
                        trace.detail("install_component", receiver);
                    }
                    if (attempt.session >= 0) {
                        trace.detail("install_session_id", attempt.session);
                    }
                    if (systemStatus != null) {
                        trace.detail("install_status", systemStatus);
                    }
                    if (legacyStatus != null) {
                        trace.detail("install_legacy_status", legacyStatus);
                    }
                    trace.stage(stage);
                    if (failure != null) {
                        trace.failure(failure, false);
                    } else {
                        // Maps the event name and system status to a result label; a positive
                        // system status without a more specific name counts as failed.
                        trace.result(
                                name.equals("install_silent_needs_user")
                                        ? "needs_user"
                                        : name.equals("install_silent_rejected")
                                        ? "rejected"
                                        : name.equals("install_callback_ignored")
                                        ? "ignored"
                                        : name.equals("install_unobserved")
                                        ? "unknown"
                                        : name.equals("install_failed")
                                        || name.equals("install_silent_failed")
                                        || (systemStatus != null
                                        && systemStatus > 0)
                                        ? "failed"
                                        : name.equals("install_observed_success")
                                        ? "success"
                                        : "pending",
                                name.equals("install_failed")
                                        || name.equals("install_silent_failed")
                                        ? stage : ""
                        );
                    }
                    trace.persistedEvent(name);
                }
            } catch (Exception ignored) {
                // Any logging failure is only counted through Diagnostics.lost.
                Diagnostics.lost();
            }
        }
    }

    private static String confirmationComponent(Intent confirmation) {
        return confirmation.getComponent() == null
                ? confirmation.getPackage()
                : confirmation.getComponent().flattenToShortString();
    }

    /**
     * Keeps letters, digits, underscore, dot, space and hyphen and caps the result at 80
     * characters. Example: "Pixel (Pro)" gives "Pixel _Pro_".
     */
    private static String deviceText(String value) {
        String sanitized = value == null
                ? "unknown" : value.replaceAll("[^A-Za-z0-9_. -]", "_");
        return sanitized.length() > 80
                ? sanitized.substring(0, 80) : sanitized;
    }

    /**
     * User install entry. It checks phase and blockers under LOCK, claims preparingInstall, saves
     * the attempt, sends the user to grant install permission when needed, then starts the
     * freshness check and prepareInstall in parallel.
     */
    void install(Activity activity, Consumer<String> callback) {
        InstallAttempt attempt;
        synchronized (LOCK) {
            if (preparingInstall) return;
            // recover takes LOCK again, which Java allows for the same thread; it updates the
            // phase before it is checked.
            recover();
            if (!Arrays.asList("ready", "permission")
                    .contains(state.getString("phase", ""))) {
                deliver(callback, "安装包尚未校验完成");
                return;
            }
            if (installBlocked()) {
                state.edit()
                        .putString("task_error", "请先完成同步或账号连接，再安装更新")
                        .commit();
                deliver(callback, "请先完成同步或账号连接，再安装更新");
                return;
            }
            // Returns without a message when the activity is not resumed; nothing has been claimed
            // yet.
            if (!ForegroundUpdates.resumed(activity)) return;
            preparingInstall = true;
            InstallAttempt saved = installAttempt();
            boolean fresh = freshAttempt(
                    saved == null,
                    state.getBoolean("install_finished", false),
                    saved != null && saved.silent
            );
            attempt = fresh ? newInstallAttempt() : saved;
            SharedPreferences.Editor editor = state.edit()
                    .putBoolean("install_finished", false)
                    .remove("task_error")
                    .putString("install_message", "正在准备安装…")
                    .putString("install_stage", "preflight");
            if (attempt != null) editor.putString(
                    "install_attempt",
                    attempt.json()
            );
            // If the attempt cannot be saved, preparingInstall is released and the user sees a
            // storage error.
            if (!editor.commit()) {
                preparingInstall = false;
                state.edit()
                        .putString(
                                "task_error",
                                "安装任务未保存，请检查存储后重试"
                        )
                        .commit();
                deliver(callback, "安装任务未保存，请检查存储后重试");
                return;
            }
            if (fresh) installLog(
                    attempt,
                    "install_started",
                    "preflight",
                    null,
                    null,
                    null,
                    null
            );
        }
        try {
            // Without permission the task moves to the permission phase, opens the system settings
            // page and releases preparingInstall; install is called again once permission is
            // granted.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                state.edit()
                        .putString("phase", "permission")
                        .putString("install_stage", "permission")
                        .putString("install_message", "允许安装后继续")
                        .commit();
                installLog(
                        attempt,
                        "install_permission_required",
                        "permission",
                        null,
                        null,
                        null,
                        null
                );
                try {
                    activity.startActivity(
                            new Intent(
                                    "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + context.getPackageName())
                            )
                    );
                } finally {
                    synchronized (LOCK) {
                        preparingInstall = false;
                    }
                }
                return;
            }
            UpdateManifest.Artifact freshArtifact = taskArtifact();
            long generation = state.getLong("task_generation", 0L);
            boolean confirmed = state.getBoolean("continue_install", false);
            if (freshArtifact == null) {
                throw new InstallFailure(
                        "task_identity",
                        "安装任务不可用"
                );
            }
            CompletableFuture<Integer> freshness =
                    new CompletableFuture<>();
            // Completes the gate: OK or BLOCKED when the attempt is still wanted and the manifest
            // is confirmed unchanged, SKIP when the activity is gone or the attempt is no longer
            // wanted, exceptionally when the manifest is unavailable or changed.
            Consumer<String> check = message -> {
                try {
                    if (!activity.isFinishing()
                            && !activity.isDestroyed()
                            && ForegroundUpdates.resumed(activity)) {
                        synchronized (LOCK) {
                            if (installWanted(
                                    attempt,
                                    confirmed,
                                    generation,
                                    freshArtifact
                            )) {
                                if (!configured()
                                        || !state.getBoolean(
                                        "last_check_ok",
                                        false
                                )) {
                                    throw new InstallFailure(
                                            "manifest_unavailable",
                                            "暂时无法核对发布版本，联网后请重试安装"
                                    );
                                } else if (!freshArtifact.same(artifact(
                                        freshArtifact.pkg
                                ))) {
                                    throw new InstallFailure(
                                            "manifest_changed",
                                            "发布版本已变化，请取消本次更新后下载当前版本"
                                    );
                                }
                                freshness.complete(
                                        installBlocked()
                                                ? GATE_BLOCKED : GATE_OK
                                );
                                return;
                            }
                        }
                    }
                    freshness.complete(GATE_SKIP);
                } catch (Exception exception) {
                    freshness.completeExceptionally(exception);
                }
            };
            // A recent successful check is used right away; otherwise a forced check runs and the
            // gate completes from its main-thread callback.
            if (manifestRecentlyChecked(
                    System.currentTimeMillis(),
                    state.getLong("checked_at", 0L),
                    state.getBoolean("last_check_ok", false)
            )) check.accept("");
            else check(true, check);
            // Preparation starts without waiting for the check; only the commit waits for the
            // gate.
            FILES.execute(() -> prepareInstall(
                    callback,
                    attempt,
                    freshArtifact,
                    generation,
                    confirmed,
                    freshness
            ));
        } catch (Exception exception) {
            // Reached only before preparation is queued, so preparingInstall is released here and
            // the failure is recorded on FILES.
            synchronized (LOCK) {
                preparingInstall = false;
            }
            String code = exception instanceof InstallFailure
                    ? ((InstallFailure) exception).code
                    : "permission_launch";
            String message = exception instanceof InstallFailure
                    ? exception.getMessage()
                    : "系统安装页面未能打开，可以重试";
            FILES.execute(() -> {
                installLog(
                        attempt,
                        "install_exception",
                        code,
                        null,
                        null,
                        null,
                        null,
                        exception
                );
                installFailure(attempt, code, message);
            });
            deliver(callback, message);
        }
    }

    static boolean installPreparing() {
        synchronized (LOCK) { return preparingInstall; }
    }

    private void installStep(String message) {
        state.edit().putString("install_message", message).commit();
    }

    /** Called while holding LOCK. */
    private boolean installWanted(InstallAttempt attempt, boolean confirmed,
                                  long generation,
                                  UpdateManifest.Artifact artifact) {
        return current(attempt)
                && (!confirmed || state.getBoolean("continue_install", false))
                && generation == state.getLong("task_generation", 0L)
                && Arrays.asList("ready", "permission")
                .contains(state.getString("phase", ""))
                && artifact.same(taskArtifact());
    }

    /**
     * Negative ids mean no session; errors from the installer are ignored.
     */
    private void abandonSession(int id) {
        if (id >= 0) {
            try {
                context.getPackageManager().getPackageInstaller()
                        .abandonSession(id);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Marks the current attempt failed with a message, then abandons its session outside LOCK.
     * Finished attempts are only overwritten by a system result after recovery. The phase returns
     * to ready only if the stage still shows this failure.
     */
    private void installFailure(InstallAttempt attempt, String code,
                                String message) {
        int sessionId;
        synchronized (LOCK) {
            if (!current(attempt)
                    || (state.getBoolean("install_finished", false)
                    && (!code.equals("system_result")
                    || !state.getString("install_stage", "")
                    .equals("recovery")))) return;
            sessionId = state.getInt("session_id", -1);
            state.edit()
                    .putBoolean("install_finished", true)
                    .putString("install_stage", code)
                    .putString("task_error", message)
                    .remove("install_message")
                    .remove("continue_install")
                    .remove("session_id")
                    .remove("confirmation_uri")
                    .commit();
        }
        installLog(
                attempt,
                code.equals("recovery")
                        ? "install_unobserved" : "install_failed",
                code,
                null,
                null,
                null,
                null
        );
        abandonSession(sessionId);
        synchronized (LOCK) {
            if (current(attempt) && state.getString("install_stage", "")
                    .equals(code)) {
                preparingInstall = false;
                state.edit().putString("phase", "ready").commit();
            }
        }
    }

    /**
     * Records that launching the confirmation page failed and fails the attempt on FILES.
     */
    void confirmationFailed(Throwable exception) {
        InstallAttempt attempt = installAttempt();
        FILES.execute(() -> {
            installLog(
                    attempt,
                    "install_exception",
                    "confirmation_launch",
                    null,
                    null,
                    null,
                    null,
                    exception
            );
            installFailure(
                    attempt,
                    "confirmation_launch",
                    "系统安装页面未能打开，可以重试"
            );
        });
    }

    /**
     * The user returned without granting install permission; the attempt fails as retryable.
     */
    void permissionNotGranted() {
        InstallAttempt attempt = installAttempt();
        FILES.execute(() -> installFailure(
                attempt,
                "permission",
                "尚未允许安装，可点击安装更新重试"
        ));
    }

    /**
     * Records that the confirmation page is being opened, unless the attempt already finished.
     */
    void confirmationStarted(Intent confirmation) {
        InstallAttempt attempt = installAttempt();
        synchronized (LOCK) {
            if (current(attempt)
                    && !state.getBoolean("install_finished", false)) {
                state.edit()
                        .putString(
                                "install_stage",
                                "confirmation_launch"
                        )
                        .putString("install_message", "已请求打开系统安装页面")
                        .commit();
            }
        }
        installLog(
                attempt,
                "install_confirmation_requested",
                "confirmation_launch",
                null,
                null,
                null,
                confirmationComponent(confirmation)
        );
    }

    /** Installs a ready automatic app task in the background on Android 12+. */
    boolean installSilently(Consumer<String> callback) {
        // Returns false without side effects when any condition fails. It requires Android 12+,
        // app in background, autoUpdate on, a ready automatic app task matching the cached
        // manifest, no earlier silent try of this code, no blockers, and install permission.
        UpdateManifest.Artifact artifact;
        InstallAttempt attempt;
        long commitGeneration;
        synchronized (LOCK) {
            if (preparingInstall || !autoUpdate
                    || Build.VERSION.SDK_INT < 31
                    || ForegroundUpdates.foreground()) return false;
            // Reconciliation runs first, so an install that already completed is not attempted
            // again.
            recover();
            commitGeneration = state.getLong("task_generation", 0L);
            artifact = taskArtifact();
            if (artifact == null
                    || !"ready".equals(state.getString("phase", ""))
                    || !state.getBoolean("auto_task", false)
                    || !"cn.vallanor.app".equals(artifact.pkg)
                    || !artifact.same(artifact(artifact.pkg))
                    || state.getLong("silent_attempt_code", 0L)
                    == artifact.code
                    || installBlocked()
                    || !context.getPackageManager().canRequestPackageInstalls()) {
                return false;
            }
            attempt = newInstallAttempt(true);
            if (attempt == null) return false;
            preparingInstall = true;
            SharedPreferences.Editor editor = state.edit()
                    .putBoolean("install_finished", false)
                    .remove("task_error")
                    .remove("continue_install")
                    .putString("install_message", "正在准备安装…")
                    .putString("install_stage", "preflight");
            if (attempt != null) {
                editor.putString("install_attempt", attempt.json());
            }
            if (!editor.commit()) {
                preparingInstall = false;
                return false;
            }
            installLog(
                    attempt,
                    "install_started",
                    "preflight",
                    null,
                    null,
                    null,
                    null
            );
        }
        CompletableFuture<Integer> freshness =
                new CompletableFuture<>();
        // Same gate as install, but there is no user confirmation to honour and the app must still
        // be in the background.
        Consumer<String> check = message -> {
            try {
                synchronized (LOCK) {
                    if (!ForegroundUpdates.foreground()
                            && installWanted(
                            attempt,
                            false,
                            commitGeneration,
                            artifact
                    )) {
                        if (!configured()
                                || !state.getBoolean(
                                "last_check_ok",
                                false
                        )) {
                            throw new InstallFailure(
                                    "manifest_unavailable",
                                    "暂时无法核对发布版本，联网后请重试安装"
                            );
                        } else if (!artifact.same(artifact(
                                artifact.pkg
                        ))) {
                            throw new InstallFailure(
                                    "manifest_changed",
                                    "发布版本已变化，请取消本次更新后下载当前版本"
                            );
                        }
                        freshness.complete(
                                installBlocked()
                                        ? GATE_BLOCKED : GATE_OK
                        );
                        return;
                    }
                }
                freshness.complete(GATE_SKIP);
            } catch (Exception exception) {
                freshness.completeExceptionally(exception);
            }
        };
        if (manifestRecentlyChecked(
                System.currentTimeMillis(),
                state.getLong("checked_at", 0L),
                state.getBoolean("last_check_ok", false)
        )) check.accept("");
        else check(true, check);
        FILES.execute(() -> prepareInstall(
                callback,
                attempt,
                artifact,
                commitGeneration,
                false,
                freshness
        ));
        return true;
    }

    /**
     * Returns an empty string for a package that is not installed; other lookup failures
     * propagate.
     */
    static String certificate(PackageManager packages,
                              String packageName,
                              boolean ignore) throws Exception {
        try {
            return certificate(packages.getPackageInfo(
                    packageName,
                    Build.VERSION.SDK_INT >= 28
                            ? PackageManager.GET_SIGNING_CERTIFICATES
                            : PackageManager.GET_SIGNATURES
            ));
        } catch (PackageManager.NameNotFoundException exception) {
            return "";
        }
    }

    /**
     * Hashes the single signer certificate; zero or several signers give an empty string.
     */
    static String certificate(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= 28
                ? info.signingInfo == null ? null
                : info.signingInfo.getApkContentsSigners()
                : info.signatures;
        if (signatures == null || signatures.length != 1) return "";
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(signatures[0].toByteArray()));
    }

    /**
     * Checks run from cheapest to most specific: size, SHA-256 of the whole file, then the parsed
     * package name, version code and name, minSdk, signer, and for the player its contract. Each
     * failure throws an InstallFailure with its own code.
     */
    void validateFile(UpdateManifest.Artifact artifact) throws Exception {
        File file = taskFile();
        if (file.length() != artifact.bytes) {
            throw new InstallFailure("apk_size", "安装包大小不符，请重新下载");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!artifact.sha.equals(hex(digest.digest()))) {
            throw new InstallFailure("apk_sha256", "安装包摘要不符，请重新下载");
        }
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                file.getAbsolutePath(),
                flags | PackageManager.GET_META_DATA
        );
        if (info == null || info.applicationInfo == null) {
            throw new InstallFailure("apk_parse", "安装包身份校验失败");
        }
        if (!artifact.pkg.equals(info.packageName)) {
            throw new InstallFailure("apk_package", "安装包身份校验失败");
        }
        long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        if (code != artifact.code || !artifact.version.equals(info.versionName)) {
            throw new InstallFailure("apk_version", "安装包身份校验失败");
        }
        if (info.applicationInfo.minSdkVersion != artifact.minSdk) {
            throw new InstallFailure("apk_sdk", "安装包身份校验失败");
        }
        if (!artifact.certificate.equals(certificate(info))) {
            throw new InstallFailure("apk_signer", "安装包身份校验失败");
        }
        if ("cn.vallanor.player".equals(artifact.pkg)
                && (info.applicationInfo.metaData == null
                || info.applicationInfo.metaData.getInt(
                "cn.vallanor.player.contract_version",
                0
        ) != artifact.contract)) {
            throw new InstallFailure("apk_contract", "安装包的回放契约不符");
        }
    }

    /**
     * Lowercase, two digits per byte. Example: bytes 0x0f and 0xa0 give "0fa0".
     */
    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte value : data) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    void cancel() throws Exception { cancel(true); }

    /**
     * Refused while the system is installing. Otherwise it stops the transfer, cancels the job and
     * system download, and bumps the generation so pending work sees it as stale. The file is
     * deleted here only when no transfer still owns it.
     */
    private void cancel(boolean recordEvent) throws Exception {
        synchronized (LOCK) {
            if ("installing".equals(state.getString("phase", ""))) {
                throw new IOException("请在系统安装页面取消本次安装");
            }
            transferStopped = true;
            context.getSystemService(JobScheduler.class)
                    .cancel(7416);
            long id = state.getLong("download_id", -1);
            if (id >= 0) downloads.remove(id);
            File file;
            try {
                file = taskFile();
            } catch (Exception exception) {
                file = null;
            }
            if (recordEvent) {
                updateEvent("update_cancelled", "cancelled", "user_cancelled", 0L);
            }
            state.edit()
                    .putLong("task_generation", state.getLong("task_generation", 0L) + 1)
                    .putString("phase", "cancelled")
                    .remove("resume_download")
                    .remove("download_retries")
                    .remove("continue_install")
                    .remove("confirmation_uri")
                    .remove("download_id")
                    .remove("session_id")
                    .putLong("received", 0L)
                    .commit();
            discardStaged();
            if (file != null && !transferring) {
                FileDownload.clearParts(file, taskArtifact().bytes);
                file.delete();
            }
        }
    }

    /** Cancels a ready automatic app task that no longer matches the latest artifact. */
    boolean discardStaleAutoTask(UpdateManifest.Artifact latest)
            throws Exception {
        // Cancels only a ready automatic app task that no install is preparing and that differs
        // from the latest artifact; the cancel happens under the same lock as the check.
        synchronized (LOCK) {
            UpdateManifest.Artifact current = taskArtifact();
            String phase = state.getString("phase", "");
            if (preparingInstall || current == null
                    || !"ready".equals(phase)
                    || !state.getBoolean("auto_task", false)
                    || !"cn.vallanor.app".equals(current.pkg)
                    || latest.same(current)) return false;
            updateEvent(
                    "update_stale_discarded",
                    "cancelled",
                    "stale_replaced",
                    latest.code
            );
            cancel(false);
            return true;
        }
    }

    /**
     * Installs wait while the host vetoes, sync, game or account binding work runs, ReplayRun
     * reports a block, or replay resources are waiting, downloading, verifying or preparing.
     */
    boolean installBlocked() {
        return hostBlocksUpdate.getAsBoolean()
                || SyncEngine.running()
                || GameClient.busy()
                || AccountBindingTask.blocksUpdate()
                || ReplayRun.installBlocked(context)
                || Arrays.asList(
                "waiting",
                "downloading",
                "verifying",
                "preparing"
        ).contains(new ReplayResources(context).phase());
    }

    /**
     * Withdrawing continue_install makes installWanted false for attempts started with
     * confirmation, so a pending commit is skipped.
     */
    void deferInstall() {
        state.edit().remove("continue_install").commit();
    }

    /**
     * The code is used as the failure stage in logs and install_stage, separate from the user
     * message.
     */
    private static final class InstallFailure extends IOException {
        final String code;
        InstallFailure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Persisted identity of one install attempt. */
    private static final class InstallAttempt {
        final String id;
        final String owner;
        final String endpoint;
        final String sha;
        final String download;
        final long target;
        final boolean silent;
        int session = -1;

        /**
         * Rejects ids that are not lowercase UUID form, a sha that is neither empty nor 64
         * lowercase hex, and a negative target; the exception makes installAttempt return null.
         */
        InstallAttempt(JSONObject json) throws Exception {
            silent = json.optBoolean("silent", false);
            id = json.getString("id");
            owner = json.getString("owner");
            endpoint = json.getString("endpoint");
            sha = json.getString("sha");
            download = json.optString("download");
            target = json.getLong("target");
            session = json.optInt("session", -1);
            if (!id.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                    || (!sha.isEmpty()
                    && !sha.matches("[a-f0-9]{64}")) || target < 0) {
                throw new IOException();
            }
        }

        /**
         * Writes the fields the constructor reads, including the current session, so stored
         * attempts load back unchanged.
         */
        String json() {
            try {
                return new JSONObject().put("id", id)
                        .put("owner", owner)
                        .put("endpoint", endpoint)
                        .put("sha", sha)
                        .put("target", target)
                        .put("download", download)
                        .put("session", session)
                        .put("silent", silent)
                        .toString();
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
