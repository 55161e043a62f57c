/*
 * Gates replay playback: it checks the device and the replay file, makes sure the shared playback
 * resources are downloaded, may fetch newer replay rules, and then hands a prepared run to the
 * player entry activity. Two static slots coordinate all instances. SELECTION holds the token of
 * the most recent replay choice, so older pages finish themselves. PREPARATION holds the single
 * in-flight Preparation, which does its slow work on PREPARE_WORKER and is delivered on the main
 * thread. The UI is rebuilt by render, but only when a signature string of the displayed state
 * changes, and the refresh runnable polls it every second. The normal order is onCreate, which
 * validates and then either plays directly or renders and calls describe; then play runs hotGate,
 * newAttemptIfRetry, Preparation.prepare and deliver, which launches the player and finishes.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.vallanor.player.ReplayEntry;
import cn.vallanor.player.ReplayRun;
import cn.vallanor.player.ReplayVideo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class ReplayPrepareActivity extends Activity {
    /**
     * Delay before the spinner hint replaces the caller's screen on a direct start; if the page is
     * paused, re-rendered or destroyed first, the posted hint is removed and never shows.
     */
    private static final long HINT_DELAY_MS = 400;
    /**
     * Monitor shared by every instance so that two rule downloads never run at once; a second
     * download thread blocks until the first releases it.
     */
    private static final Object HOT_DOWNLOAD = new Object();
    /**
     * One thread for all prepare and abandon tasks, so they run in submission order; an abandon
     * queued by choose runs after any prepare already queued or running.
     */
    private static final ExecutorService PREPARE_WORKER = Executors.newSingleThreadExecutor();
    /**
     * Token of the latest replay choice, written by choose and, after process restart, restored
     * from preferences in onCreate; selected(token) compares intents against it.
     */
    private static final AtomicReference<String> SELECTION = new AtomicReference<>();
    /**
     * At most one preparation exists process-wide; it is cleared with compareAndSet(this, null) so
     * a finished old preparation can never clear a newer one.
     */
    private static final AtomicReference<Preparation> PREPARATION = new AtomicReference<>();
    private ReplayResources resources;
    private InstalledReplayRules hotRuntime;
    private InstalledReplayRules.Need hotNeed;
    /**
     * Written on the main thread by finish and onDestroy, and read by the download thread through
     * its stop supplier.
     */
    private volatile boolean hotStop;
    /**
     * Progress fields written from the download callback thread and read by render on the main
     * thread, hence volatile.
     */
    private volatile long hotReceived;
    private volatile long hotTotal;
    private UpdateUi ui;
    /**
     * signature is the last rendered state key, and setting it to "" forces the next render to
     * rebuild. hotState moves through "", "checking", "confirm", "downloading", "silent" and
     * "failed". attempt is the current operation id, and previousAttempt links a retry to the
     * failed one.
     */
    private String signature = "", error = "", attempt = "", previousAttempt = "", displayedFailure = "", hotState = "", hotError = "";
    /**
     * Unique per instance; registered with AnalyticsFlows.page as true on create or retry and
     * released as false on finish, destroy or retry.
     */
    private final String pageLease = java.util.UUID.randomUUID().toString();
    /**
     * Set only when the hint screen was built, so a silent rule download can change its text.
     */
    private TextView hintLabel;
    /**
     * closed stops callbacks after finish or destroy; starting is true while a launch or download
     * start is in progress; visible is true between onResume and onPause; direct marks a start
     * that skipped the resource page.
     */
    private boolean closed, starting, visible, describing, upgradeOffered, retryFlow, downloadObserved, prepareObserved, resourceObserved;
    /**
     * restoreWithoutFlow forces a new attempt after restoring a durable flow that is no longer
     * current; playbackHandedOff suppresses the preparationClosed notice once the player has been
     * launched.
     */
    private boolean restoreWithoutFlow, reporting, playbackHandedOff;
    private boolean reported, updateChecked, resourcesOnly, direct, hotDone;
    /**
     * updateStartVersion is the installed app version captured when the update screen opened, and
     * 0 when no update is pending; resourceBytes is the described download size.
     */
    private long updateStartVersion, resourceBytes;
    private Analytics.Flow flow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String descriptionError = "";
    /**
     * replayInput and replayRaw are set only after validateInput passes; hotGate treats null as
     * nothing to check.
     */
    private JSONObject replayInput;
    private byte[] replayRaw;
    private String owner = "", viewer = "", endpoint = "";
    private String downloadError = "", reportError = "";
    /**
     * The exception behind the failure page; reportable inspects its code and report submits it.
     */
    private Exception failure;
    private AppUpdater updater;

    /**
     * Polls every second while the page shows progress: resources.recover(null) then render, which
     * returns early when nothing visible changed.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            // The loop stops when closed; onPause removes it and onResume posts it again.
            resources.recover(null);
            render();
            handler.postDelayed(this, 1_000);
        }
    };

    /**
     * Builds a full-screen spinner in place of the resource page, but only while a direct start is
     * still pending and the page is visible.
     */
    private final Runnable hint = () -> {
        if (closed || isFinishing() || isDestroyed() || !direct || !starting || !visible) return;
        AppStyle.configure(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(AppStyle.PAPER);

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(AppStyle.ACCENT));
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(progress, new LinearLayout.LayoutParams(
                AppStyle.dp(this, 54), AppStyle.dp(this, 54)));

        TextView text = new TextView(this);
        hintLabel = text;
        // A silent rule download already running when the hint appears gets the rules wording;
        // startHotDownload changes the label for downloads that start later.
        text.setText("silent".equals(hotState) ? "正在更新回放规则…" : "正在准备回放…");
        text.setTextSize(16);
        text.setTextColor(AppStyle.INK);
        text.setGravity(Gravity.CENTER);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = AppStyle.dp(this, 16); root.addView(text, params);
        getWindow().setStatusBarColor(AppStyle.PAPER);
        getWindow().setNavigationBarColor(AppStyle.PAPER);
        // Light status and navigation bar icons are requested only in the light theme, so they
        // stay readable on the paper background.
        getWindow().getDecorView().setSystemUiVisibility(AppStyle.dark
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(root);
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ReplayEntry.keepCallerSystemBars(this);
        // Resource-only pages never play; they skip selection, input validation and the direct
        // start.
        resourcesOnly = getIntent().getBooleanExtra("resources_only", false);
        if (state != null) {
            reported = state.getBoolean("reported", false);
            updateChecked = state.getBoolean("update_checked", false);
            updateStartVersion = state.getLong("update_start_version", 0);
        }
        // The analytics flow is chosen in priority order: none for resource-only or shared views,
        // the instance retained across a configuration change, the flow saved in state, the flow
        // passed in the intent, and otherwise a new one.
        if (resourcesOnly || getIntent().hasExtra("shared_view_id")) {
            // Resource-only and shared views are not tracked as a flow.
        } else if (getLastNonConfigurationInstance() instanceof Analytics.Flow)
            flow = (Analytics.Flow) getLastNonConfigurationInstance();
        else if (state != null) {
            flow = Analytics.resume(
                    this, "replay", state.getString("flow_id", ""),
                    state.getLong("flow_started"), state.getString("flow_epoch", ""),
                    state.getString("flow_revision", ""), state.getBoolean("flow_durable"));
            // Restores the list of events already sent, so a recreated page does not send them
            // again.
            if (flow != null) flow.restore(state.getStringArrayList("flow_sent"));
        }
        else if (getIntent().hasExtra("analytics_flow_id"))
            flow = Analytics.resume(
                    this, "replay", getIntent().getStringExtra("analytics_flow_id"),
                    getIntent().getLongExtra("analytics_started", 0),
                    getIntent().getStringExtra("analytics_epoch"),
                    getIntent().getStringExtra("analytics_revision"),
                    getIntent().getBooleanExtra("analytics_durable", false));
        else flow = Analytics.begin(this, "replay");
        // A durable flow saved in state that is no longer current or has ended sets this flag; the
        // next play or download then starts a new attempt through newAttemptIfRetry.
        restoreWithoutFlow = state != null && state.getBoolean("flow_durable")
                && (flow == null || !Analytics.current(flow) || AnalyticsFlows.ended(flow));
        previousAttempt = state == null ? "" : state.getString("previous_attempt", "");
        // The operation id equals the flow id whenever a flow exists, so diagnostic traces and
        // analytics share one key.
        attempt = flow != null ? flow.id
                : (state != null ? state.getString("attempt", DiagnosticLog.newId())
                : DiagnosticLog.newId());
        retryFlow = state != null && state.getBoolean("retry_flow");
        resourceObserved = state != null && state.getBoolean("resource_observed");
        resources = new ReplayResources(this);
        viewer = getIntent().getStringExtra("viewer_account");
        owner = getIntent().getStringExtra("product_user");
        endpoint = getIntent().getStringExtra("product_endpoint");
        AnalyticsFlows.page(flow, pageLease, true);
        // A preparation that survived recreation for this same attempt is rebound so that its
        // deliver targets this new instance.
        Preparation retained = PREPARATION.get();
        if (retained != null && retained.operation.equals(attempt)) retained.bind(this);
        try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_validate", attempt)) {
            try {
                if (!resourcesOnly) {
                    // With no token this is a fresh launch, and choose mints one that cancels any
                    // older preparation. With a token this is a recreation, and compareAndSet
                    // restores the persisted value only when SELECTION is still null after process
                    // death.
                    String selected = getIntent().getStringExtra("replay_selection");
                    if (selected == null) {
                        selected = choose(this);
                        getIntent().putExtra("replay_selection", selected);
                    } else {
                        SELECTION.compareAndSet(null, getSharedPreferences("state", MODE_PRIVATE)
                                .getString("replay_selection", selected));
                    }
                    // A newer replay has been chosen since this intent was made, so this page
                    // quits.
                    if (!selected(selected)) { finish(); return; }
                }
                trace.stage("validate_device");
                trace.detail("android_api", android.os.Build.VERSION.SDK_INT);
                trace.detail("arm64_supported", Arrays.asList(android.os.Build.SUPPORTED_ABIS)
                        .contains("arm64-v8a") ? 1 : 0);
                validateDevice();
                // Resource-only pages have no replay file, so only the device is checked.
                if (!resourcesOnly) { trace.stage("validate_input"); validateInput(trace); }
                trace.success();
            } catch (Exception e) {
                trace.failure(e, false);
                Analytics.result(flow, "failed", DiagnosticLog.productError(e));
                // Rethrown to the outer catch, which turns it into the failure page; the trace has
                // already recorded it.
                throw e;
            }
            // A failure JSON returned from playback shows the failure page and marks a retry, so
            // the next play starts a new attempt linked to the failed operation_id.
            String failed = getIntent().getStringExtra("replay_failure");
            if (failed != null) {
                JSONObject value = new JSONObject(failed);
                displayedFailure = failed;
                previousAttempt = value.optString("operation_id", "");
                String code = value.optString("failure_code", "playback_failed");
                // For example "engine_start_failed" is kept, while "Engine-Fail" or an empty code
                // falls back to playback_failed.
                if (!code.matches("[a-z_]{1,80}")) code = "playback_failed";
                failure = new DiagnosticLog.ReplayFailure(code,
                        value.optString("message", "回放未能完成"), null);
                error = failure.getMessage();
                retryFlow = true;
            } else if (!resourcesOnly && !restoreWithoutFlow && updateStartVersion == 0 &&
                    ReplayResources.ready(this) != null) {
                direct = true;
                starting = true;
                // Resources are ready: start playback directly and show a delayed
                // progress hint, except while exporting a video.
                if (!exporting()) handler.postDelayed(hint, HINT_DELAY_MS);
                play();
                return;
            }
        } catch (Exception e) {
            failure = e;
            error = e.getMessage() == null ? "回放准备未完成，请重试" : e.getMessage();
        }
        // render shows either the failure or the resource page; the download size is fetched only
        // when there is no error.
        render();
        if (error.isEmpty()) describe();
    }

    /**
     * Returns true when play must wait, because a check has started or one is in progress, and
     * false to let play continue. When the check cannot run, hotDone is set so it is not tried
     * again. The background thread resolves trust from the caller's evidence, the owner key and
     * the file hash, and asks for missing rules only with a network; any exception yields null,
     * which hotChecked treats as nothing needed.
     */
    private boolean hotGate() {
        if (!hotState.isEmpty()) return true;
        if (hotRuntime == null) {
            try { hotRuntime = new InstalledReplayRules(this); }
            catch (Exception ignored) { hotDone = true; return false; }
        }
        if (hotRuntime == null || replayInput == null || replayRaw == null) {
            hotDone = true; return false;
        }
        InstalledReplayRules runtime = hotRuntime;
        JSONObject input = replayInput;
        byte[] raw = replayRaw;
        hotState = "checking";
        // A copy is read on the worker thread instead of the live activity intent, which the main
        // thread may still modify.
        Intent copy = new Intent(getIntent());
        new Thread(() -> {
            InstalledReplayRules.Need value = null;
            try {
                String evidence = copy.getStringExtra("replay_evidence");
                // The owner key is "shared" for shared views, "local" without a product user, and
                // otherwise sha256 of endpoint, newline, user, the same formula prepare and
                // consumeDisplayedFailure use.
                ReplayHotVersion.Trust trust = ReplayHotVersion.resolve(
                        evidence == null ? new JSONObject() : new JSONObject(evidence),
                        copy.hasExtra("shared_view_id") ? "shared" : copy.getStringExtra("product_user") == null
                                ? "local" : CloudApi.sha256((copy.getStringExtra("product_endpoint")
                                + "\n" + copy.getStringExtra("product_user"))
                                .getBytes(StandardCharsets.UTF_8)),
                        CloudApi.sha256(raw), input);
                // Newer rules are only looked for while a network is available.
                if (UpdateUi.network(this) != 0)
                    value = runtime.inspect(
                            trust.version, ReplayHotVersion.contentVersion(input), true);
            } catch (Exception ignored) { }
            InstalledReplayRules.Need result = value;
            runOnUiThread(() -> hotChecked(result));
        }, "replay-hot-check").start();
        return true;
    }

    /**
     * Null means nothing to download, so play runs again with hotDone set and skips the gate. A
     * need that does not require confirmation downloads straight away; otherwise the confirm page
     * is shown.
     */
    private void hotChecked(InstalledReplayRules.Need value) {
        if (closed || isFinishing() || isDestroyed()) return;
        if (value == null) { hotDone = true; hotState = ""; play(); return; }
        hotNeed = value;
        if (!value.confirm()) { startHotDownload(); return; }
        hotState = "confirm";
        showHotPage();
    }

    /**
     * Leaves direct mode by cancelling the hint and forcing a rebuild, then restarts the refresh
     * loop so download progress updates every second.
     */
    private void showHotPage() {
        direct = false;
        starting = false;
        handler.removeCallbacks(hint);
        signature = "";
        render();
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    /**
     * The download stays silent behind the hint when exporting or during a direct start, unless
     * the need asks for confirmation; otherwise the page shows progress. The stop supplier reads
     * hotStop, which finish and onDestroy set.
     */
    private void startHotDownload() {
        InstalledReplayRules.Need value = hotNeed;
        InstalledReplayRules local = hotRuntime;
        // Progress is reset before the thread starts, so a retry after failure begins from zero on
        // screen.
        hotStop = false; hotReceived = 0; hotTotal = value.bytes; hotError = "";
        if ((exporting() || direct && starting) && !value.confirm()) {
            hotState = "silent";
            TextView label = hintLabel;
            if (label != null) label.setText("正在更新回放规则…");
        } else {
            hotState = "downloading";
            showHotPage();
        }
        new Thread(() -> {
            String errorText = null;
            boolean cancelled = false;
            synchronized (HOT_DOWNLOAD) {
                try (DiagnosticLog.Trace trace =
                        DiagnosticLog.linked("replay_hot_update", attempt)) {
                    trace.detail("hot_missing_bytes", value.bytes);
                    try {
                        local.download(value, (received, total) -> {
                            hotReceived = received; hotTotal = total;
                        }, () -> hotStop);
                        trace.success();
                    } catch (ReplayHotSync.Stopped ignored) {
                        // A stop means the user left, and hotDownloaded ignores it.
                        cancelled = true; trace.cancelled();
                    } catch (Exception e) {
                        errorText = "更新没有完成，已下载的部分会保留";
                        trace.failure(e, false);
                    }
                } catch (Exception e) {
                    if (errorText == null && !cancelled) errorText = "更新没有完成，已下载的部分会保留";
                }
            }
            final String done = errorText; final boolean stopped = cancelled;
            runOnUiThread(() -> hotDownloaded(done, stopped));
        }, "replay-hot-download").start();
    }

    /**
     * On success play runs again; with hotDone set it passes the gate and goes on to prepare.
     */
    private void hotDownloaded(String errorText, boolean cancelled) {
        if (closed || isFinishing() || isDestroyed() || cancelled) return;
        if (errorText != null) {
            hotState = "failed"; hotError = errorText; showHotPage(); return;
        }
        hotDone = true; hotState = ""; hotNeed = null;
        starting = true; signature = ""; play();
    }

    /**
     * A valid video export id means this page prepares an export rather than viewing, which
     * changes button wording and failure handling.
     */
    private boolean exporting() {
        return ReplayVideo.valid(getIntent().getStringExtra("video_export_id"));
    }

    private boolean hotPage() {
        return hotState.equals("confirm") || hotState.equals("downloading") ||
                hotState.equals("failed");
    }

    /**
     * For example, 3,000,000 of 12,000,000 bytes shows 25%; min caps the figure at 100 if received
     * exceeds total, and an unknown total shows 0%.
     */
    private void renderHot(UpdateUi page) {
        if (hotState.equals("downloading")) {
            page.progress("正在更新 · " + (hotTotal > 0 ?
                    Math.min(100, hotReceived * 100 / hotTotal) : 0) + "%", hotReceived, hotTotal, false);
            page.button("取消更新", false, true, this::finish);
            return;
        }
        if (hotState.equals("failed")) {
            page.failure("更新未完成", hotError);
            page.button("继续更新", true, false, () -> {
                hotError = ""; startHotDownload();
            });
            page.button(exporting() ? "返回战绩，稍后保存" : "返回战绩，稍后观看",
                    false, true, this::finish);
            return;
        }
        // UpdateUi.download decides whether to proceed with this byte count; it either starts the
        // download or reports its message as a failed update.
        page.button(exporting() ? "更新并保存" : "更新并观看", true, false, () ->
                UpdateUi.download(this, hotNeed.bytes,
                        value -> startHotDownload(), value -> { hotError = value;
                            hotState = "failed"; signature = ""; render(); }));
        page.button(exporting() ? "返回战绩，稍后保存" : "返回战绩，稍后观看",
                false, true, this::finish);
    }

    /**
     * Guarded by describing so only one fetch runs. The measured byte count replaces
     * resourceBytes; on failure 0 is stored with a message, and render shows "暂未获取" with a retry
     * action.
     */
    private void describe() {
        if (describing) return;
        describing = true; descriptionError = ""; signature = ""; render();
        new Thread(() -> {
            long value = 0; String failure = "资源信息暂时无法获取，请重试";
            try { value = resources.describe().getLong("bytes"); failure = ""; }
            catch (Exception ignored) { }
            long measured = value; String error = failure;
            runOnUiThread(() -> {
                if (closed) return;
                describing = false; resourceBytes = measured; descriptionError = error;
                signature = ""; render();
            });
        }, "replay-resource-description").start();
    }

    /**
     * Requires API level 30 or higher and arm64-v8a among the supported ABIs; the failure carries
     * the device_unsupported code, which reportable does not offer to report.
     */
    public static void validateDevice() throws java.io.IOException {
        if (android.os.Build.VERSION.SDK_INT < 30 ||
                !Arrays.asList(android.os.Build.SUPPORTED_ABIS).contains("arm64-v8a")) {
            throw new DiagnosticLog.ReplayFailure(
                    "device_unsupported", "回放目前支持 Android 11 及以上的 ARM64 设备；战绩功能仍可使用", null);
        }
    }

    /**
     * The size limit is checked before each write, so exactly 16,777,216 bytes is accepted and one
     * byte more is rejected; a null stream fails at once.
     */
    static byte[] readRaw(java.io.InputStream input) throws Exception {
        if (input == null) throw new java.io.IOException("回放文件无法读取");
        try (java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int length; (length = input.read(buffer)) != -1; ) {
                if (output.size() + length > 16 * 1024 * 1024)
                    throw new java.io.IOException("回放文件过大");
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        }
    }

    static JSONObject readInput(java.io.InputStream input,
                                DiagnosticLog.Trace trace) throws Exception {
        return readInput(readRaw(input), trace);
    }

    /**
     * The hash is taken over the raw bytes before parsing, so it matches CloudApi.sha256(raw)
     * computed elsewhere; it is stored as _replaySha256 for evidence to read back.
     */
    static JSONObject readInput(byte[] raw, DiagnosticLog.Trace trace) throws Exception {
        String sha256 = CloudApi.sha256(raw);
        trace.detail("replay_sha256", sha256);
        JSONObject jsonInput = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        jsonInput.put("_replaySha256", sha256);
        Object contentVersion = jsonInput.opt("contentVersion");
        // Only a non-negative integer content version is recorded.
        if ((contentVersion instanceof Integer || contentVersion instanceof Long)
                && ((Number) contentVersion).longValue() >= 0)
            trace.detail("content_version", contentVersion);
        return jsonInput;
    }

    /**
     * Builds a whitelisted evidence object. The hash is kept only as 64 lowercase hex characters,
     * and engine and rules versions only as three dot-separated groups of one to three digits, so
     * "1.20.3" passes while "1.2" or "1.2.3-beta" is dropped. Null input gives an empty object.
     */
    public static JSONObject evidence(Context context, JSONObject jsonInput) throws Exception {
        JSONObject evidence = new JSONObject();
        if (jsonInput == null) return evidence;
        String sha256 = jsonInput.optString("_replaySha256");
        if (sha256.matches("[a-f0-9]{64}")) evidence.put("replay_sha256", sha256);
        String[][] copy = {{"_engineVersion", "engine_version"}, {"_sourceVersion", "rules_id"}};
        for (String[] item : copy) {
            Object value = jsonInput.opt(item[0]);
            if (value instanceof String && ((String) value).matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}"))
                evidence.put(item[1], value);
        }
        Object contentVersion = jsonInput.opt("contentVersion");
        if ((contentVersion instanceof Integer || contentVersion instanceof Long)
                && ((Number) contentVersion).longValue() >= 0) {
            evidence.put("content_version", contentVersion);
        }
        return evidence;
    }

    /**
     * Reads the replay from the intent's data URI, checks the expected hash, parses it, attaches
     * the viewer and validates the payload; the fields are stored only after every step passes.
     */
    private void validateInput(DiagnosticLog.Trace trace) throws Exception {
        try (java.io.InputStream input = getContentResolver().openInputStream(getIntent().getData())) {
            byte[] raw = readRaw(input);
            // The file must still match the hash the caller expected.
            String expected = getIntent().getStringExtra("replay_expected_sha");
            if (expected != null && !expected.equals(CloudApi.sha256(raw)))
                throw new java.io.IOException("回放版本已变化，请重新打开");
            JSONObject jsonInput = readInput(raw, trace);
            // The viewer is added before validation because validatePayload may reject a
            // mismatched viewer identity.
            if (viewer != null) jsonInput.put("_viewerAccount", viewer);
            try {
                cn.vallanor.player.ReplayBootstrap.validatePayload(jsonInput);
            } catch (Exception e) {
                // Identity mismatches are reported as an account change.
                if (Arrays.asList(
                        "观看账号与回放身份不符",
                        "回放玩家身份无效",
                        "回放指令的玩家身份不符").contains(e.getMessage()))
                    throw new DiagnosticLog.ReplayFailure("account_changed", "观看账号与回放身份不符", e);
                // Every other validation failure maps to content_unsupported, which the failure
                // page offers to report.
                throw new DiagnosticLog.ReplayFailure("content_unsupported", "回放内容暂不支持", e);
            }
            replayRaw = raw;
            replayInput = jsonInput;
        }
    }

    private boolean sameOwner() { return sameOwner(this, getIntent()); }

    /**
     * Claims under ProductSession.LOCK, the same monitor deliver and consumeDisplayedFailure hold
     * while checking ownership.
     */
    public static void claimReplayRun(Context context, String recordKey) throws Exception {
        synchronized (ProductSession.LOCK) {
            ReplayRun.claimAuthorized(context, recordKey);
        }
    }

    /**
     * The viewer must equal the stored viewed_account. A "local" owner is allowed only while cloud
     * sync is off, and any other owner must equal sha256 of the current session's endpoint,
     * newline, user. Any exception means false.
     */
    public static boolean runAuthorized(Context context, String owner, String viewer) {
        try {
            if (viewer == null || !viewer.equals(context.getSharedPreferences("state", MODE_PRIVATE)
                    .getString("viewed_account", ""))) return false;
            if ("local".equals(owner)) return !CloudSync.enabled(context);
            ProductSession session = CloudSync.session(context);
            return owner.equals(CloudApi.sha256((session.endpoint + "\n" + session.user)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) { return false; }
    }

    static String selected() { return SELECTION.get(); }

    /**
     * Objects.equals makes a null token match only while SELECTION is also null.
     */
    static boolean selected(String token) {
        return Objects.equals(token, SELECTION.get());
    }

    /**
     * The token is committed synchronously, and a failed write throws before SELECTION changes.
     * The previous preparation is then flagged stopped so prepare gives up, and its release is
     * queued behind any work on the worker.
     */
    static String choose(Context context) throws java.io.IOException {
        String token = UUID.randomUUID().toString();
        if (!context.getSharedPreferences("state", MODE_PRIVATE).edit().putString("replay_selection", token).commit())
            throw new java.io.IOException("回放选择保存失败，请检查可用空间后重试");
        SELECTION.set(token);
        Preparation old = PREPARATION.getAndSet(null);
        if (old != null) {
            old.stopped = true;
            // The replaced preparation is cancelled and released off the main thread.
            Analytics.finish(old.flow, "cancelled", "user_action", "replaced");
            PREPARE_WORKER.execute(old::abandon);
        }
        return token;
    }

    /**
     * Checks in order: the selection token; for shared views the shared view authorization; the
     * viewer against viewed_account; for local replays that cloud sync is off. For cloud replays
     * user, endpoint and the sha256 fingerprint of the session token must all match, so a fresh
     * login with a new token fails. Any exception, such as a missing endpoint, yields false.
     */
    private static boolean sameOwner(Context context, Intent intent) {
        try {
            if (!selected(intent.getStringExtra("replay_selection"))) return false;
            String viewer = intent.getStringExtra("viewer_account");
            String user = intent.getStringExtra("product_user");
            String endpoint = intent.getStringExtra("product_endpoint");
            if (intent.hasExtra("shared_view_id")) return SharedBattleView.authorized(context,
                    intent.getStringExtra("shared_view_id"), viewer, intent.getStringExtra("replay_expected_sha"));
            if (viewer != null && !viewer.equals(context.getSharedPreferences("state", MODE_PRIVATE)
                    .getString("viewed_account", ""))) return false;
            if (user == null) return !CloudSync.enabled(context);
            ProductSession session = CloudSync.session(context);
            String fingerprint = intent.getStringExtra("session_fingerprint");
            return user.equals(session.user) && endpoint.equals(session.endpoint) && fingerprint != null
                    && fingerprint.equals(CloudApi.sha256(session.token.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Request 1 is the update screen opened by openUpdate. If the installed version did not
     * increase, the pending update is cleared and logged; if it did, onResume's resumeAfterUpgrade
     * picks it up.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 1) {
            if (updateStartVersion > 0 && AppUpdater.version(this,
                    "cn.vallanor.app") <= updateStartVersion) {
                logUpdate("unchanged", 0); updateStartVersion = 0;
            }
            signature = "";
            render();
        }
    }

    /**
     * Hands the flow to the recreated instance, whose onCreate takes it from
     * getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance() { return flow; }

    /**
     * Steps in order: selection check, reuse of a matching preparation, the rules gate, retry
     * bookkeeping, the analytics permit, claiming the PREPARATION slot and queueing prepare.
     * Returning from hotGate leaves the later steps to a second call from hotChecked or
     * hotDownloaded.
     */
    private void play() {
        if (resourcesOnly) return;
        if (closed) return;
        if (!selected(getIntent().getStringExtra("replay_selection"))) {
            finish(); return;
        }
        Preparation current = PREPARATION.get();
        if (current != null && current.operation.equals(attempt)) {
            current.bind(this);
            current.deliver();
            return;
        }
        if (!hotDone && hotGate()) return;
        newAttemptIfRetry();
        if (!AnalyticsFlows.mayPrepare(flow)) {
            starting = false;
            if (exporting()) ReplayVideo.failed(this,
                    getIntent().getStringExtra("video_export_id"), "failed");
            // closed is set before finish so finish skips its own analytics finish and preparation
            // cleanup.
            closed = true;
            AnalyticsFlows.recoverLater(this);
            finish();
            return;
        }
        Preparation next = new Preparation(this);
        // The slot is taken only if empty; a preparation for another attempt still holding it
        // yields the busy failure, logged with that operation's id and state.
        if (!PREPARATION.compareAndSet(null, next)) {
            starting = false;
            failure = new DiagnosticLog.ReplayFailure("replay_prepare_busy", "已有回放正在准备，请稍后重试", null);
            try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_prepare", attempt)) {
                current = PREPARATION.get();
                if (current != null) {
                    trace.detail("linked_operation_id", current.operation);
                    trace.detail("data_state", current.done ? "prepared" : "preparing");
                }
                trace.failure(failure, false);
            }
            Analytics.result(flow, "failed", DiagnosticLog.productError(failure));
            error = failure.getMessage(); render();
            return;
        }
        PREPARE_WORKER.execute(next::prepare);
    }

    /**
     * A snapshot of the page taken when playing starts: application context, intent copy, input
     * and raw bytes, so the work does not depend on the activity. page is weak and rebound on
     * recreation. stopped is volatile because the main thread sets it while prepare runs on the
     * worker.
     */
    private static final class Preparation {
        final Context context; final Intent intent; final JSONObject input;
        final byte[] raw; final String operation, previous; final Analytics.Flow flow;
        WeakReference<ReplayPrepareActivity> page = new WeakReference<>(null);
        volatile boolean stopped; boolean committed, done; Exception error;

        Preparation(ReplayPrepareActivity owner) {
            context = owner.getApplicationContext(); intent = new Intent(owner.getIntent());
            input = owner.replayInput; raw = owner.replayRaw; operation = owner.attempt;
            previous = owner.previousAttempt; flow = owner.flow;
            page = new WeakReference<>(owner);
        }

        void bind(ReplayPrepareActivity owner) {
            page = new WeakReference<>(owner); owner.starting = true;
        }

        /**
         * Runs on PREPARE_WORKER. It merges evidence, checks stopped and ownership before and
         * after ReplayRun.replace, and prepares a shared or owned run. The result is then posted
         * to the main thread, where done and error are set and deliver is tried.
         */
        void prepare() {
            Exception failure = null;
            try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_prepare", operation)) {
                try {
                    if (!previous.isEmpty()) trace.detail("linked_operation_id", previous);
                    // The caller's evidence overrides the values read from the input.
                    JSONObject evidence = evidence(context, input);
                    String hotEvidence = intent.getStringExtra("replay_evidence");
                    if (hotEvidence != null) {
                        JSONObject values = new JSONObject(hotEvidence);
                        for (java.util.Iterator<String> keys = values.keys(); keys.hasNext();) {
                            String key = keys.next(); evidence.put(key, values.get(key));
                        }
                    }
                    // Every merged evidence value is recorded on the trace, including keys
                    // supplied by the caller.
                    for (java.util.Iterator<String> keys = evidence.keys(); keys.hasNext();) {
                        String key = keys.next(); trace.detail(key, evidence.get(key));
                    }
                    if (stopped) throw new java.io.IOException("回放选择已变化");
                    if (!sameOwner(context, intent))
                        throw new DiagnosticLog.ReplayFailure("account_changed", "账号状态已变化，请重新选择回放", null);
                    trace.stage("run_prepare");
                    ReplayRun.replace(context);
                    if (stopped || !sameOwner(context, intent))
                        throw new java.io.IOException("回放选择已变化");
                    String owner = intent.getStringExtra("product_user");
                    String endpoint = intent.getStringExtra("product_endpoint");
                    // Same owner key formula as hotGate, with "local" when there is no product
                    // user.
                    String productOwner = owner == null ? "local" : CloudApi.sha256(
                            (endpoint + "\n" + owner).getBytes(StandardCharsets.UTF_8));
                    if (intent.hasExtra("shared_view_id")) ReplayRun.prepareShared(context,
                            intent.getStringExtra("shared_view_id"), intent.getStringExtra("viewer_account"),
                            operation, raw, evidence);
                    else ReplayRun.prepare(context, productOwner,
                            intent.getStringExtra("viewer_account"), operation, raw, evidence);
                    trace.success();
                } catch (Exception e) { failure = e; trace.failure(e, false); }
            }
            // Cancelled during the work: the run is released here on the worker, and nothing is
            // posted.
            if (stopped) { abandon(); return; }
            if (failure != null && !stopped) {
                Analytics.result(flow, "failed", DiagnosticLog.productError(failure));
            }
            Exception result = failure;
            // Posted even on failure so that deliver rethrows the error and the page shows it.
            new Handler(Looper.getMainLooper()).post(() -> {
                done = true; error = result;
                if (stopped) abandon(); else deliver();
            });
        }

        /**
         * A release failure is only logged; the slot is still cleared, and only while it holds
         * this preparation.
         */
        void abandon() {
            try { ReplayRun.abandon(context, operation); }
            catch (Exception e) {
                try (DiagnosticLog.Trace trace =
                        DiagnosticLog.linked("replay_abandon", operation)) {
                    trace.failure(e, false);
                }
            }
            PREPARATION.compareAndSet(this, null);
        }

        /**
         * Returns silently until the work is done and a live, visible page holds the slot;
         * onResume and play call it again later. Under the session lock it rethrows a prepare
         * failure, rechecks ownership and the analytics commit, and commits the run with a lease.
         * Shared and local runs get Long.MAX_VALUE, cloud runs the session expiry.
         */
        void deliver() {
            ReplayPrepareActivity owner = page.get();
            if (!done || stopped || committed || owner == null || owner.closed || !owner.visible
                    || owner.isFinishing() || owner.isDestroyed()
                    || PREPARATION.get() != this) return;
            try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_start", operation)) {
                try {
                    synchronized (ProductSession.LOCK) {
                        if (error != null) throw error;
                        if (stopped || !sameOwner(context, intent) || !AnalyticsFlows.commitLaunch(flow))
                            throw new DiagnosticLog.ReplayFailure("account_changed", "账号状态已变化，请重新选择回放", null);
                        long lease = intent.hasExtra("shared_view_id") || intent.getStringExtra("product_user") == null ?
                                Long.MAX_VALUE : CloudSync.session(context).expires;
                        ReplayRun.commit(context, operation, lease); committed = true;
                    }
                    Intent launch = new Intent(intent).setClassName(owner,
                            "cn.vallanor.player.ReplayEntry");
                    // Exports pass their result through to the original caller.
                    if (owner.exporting())
                        launch.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    ReplayRun.launch(owner, launch);
                    owner.playbackHandedOff = true;
                    Analytics.result(flow, "launch_requested", "");
                    trace.success();
                    // closed is set before finish so finish skips cancellation and analytics, and
                    // the launched run is not abandoned.
                    owner.closed = true;
                    AnalyticsFlows.page(flow, owner.pageLease, false);
                    PREPARATION.compareAndSet(this, null);
                    owner.finish();
                } catch (Exception e) {
                    trace.failure(e, false);
                    // Any start failure releases the run and marks a retry, so the next play
                    // begins a new attempt linked to this operation.
                    stopped = true; abandon();
                    owner.starting = false; owner.retryFlow = true;
                    owner.previousAttempt = operation; owner.failure = e;
                    Analytics.result(flow, "failed", DiagnosticLog.productError(e));
                    owner.error = e.getMessage() == null ? "回放启动失败" : e.getMessage();
                    owner.render();
                }
            }
        }
    }

    /**
     * The cleanup runs once, only while not yet closed, and never for resource-only pages. It
     * fails an export still "starting", stops the preparation bound to this page (a running
     * prepare then abandons itself, a finished one is released here) and ends the flow. The reason
     * is backgrounded when a resource download continues.
     */
    @Override
    public void finish() {
        // Passes false here; onDestroy passes true and skips configuration changes.
        if (!playbackHandedOff) ReplayRun.preparationClosed(getIntent(), false);
        hotStop = true;
        if (!closed && !resourcesOnly) {
            if (exporting()) try {
                String id = getIntent().getStringExtra("video_export_id");
                if ("starting".equals(ReplayVideo.status(this, id).optString("state")))
                    ReplayVideo.failed(this, id, "cancelled");
            } catch (Exception ignored) { }
            closed = true;
            Preparation current = PREPARATION.get();
            if (current != null && current.page.get() == this && !current.committed) {
                current.stopped = true;
                // A preparation that already finished but was never launched is released here.
                if (current.done) current.abandon();
            }
            String phase;
            try { JSONObject observed = resources == null ? null : resources.observation();
                phase = observed == null ? "" : observed.optString("phase"); }
            catch (Exception ignored) { phase = ""; }
            // A resource download still in progress continues in the background.
            String reason = Arrays.asList("waiting", "downloading", "verifying").contains(phase) ? "backgrounded" : "deferred";
            Analytics.finish(flow, reason, "user_action", "");
            AnalyticsFlows.page(flow, pageLease, false);
        }
        super.finish();
    }

    /**
     * Saves the attempt chain, flags and flow identity, which onCreate reads back to resume the
     * same flow after the process is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("attempt", attempt);
        state.putString("previous_attempt", previousAttempt);
        state.putBoolean("retry_flow", retryFlow);
        state.putBoolean("resource_observed", resourceObserved);
        if (flow != null) {
            state.putBoolean("flow_durable", flow.durable); state.putString("flow_id", flow.id);
            state.putLong("flow_started", flow.started); state.putString("flow_epoch", flow.epoch);
            state.putString("flow_revision", flow.revision);
            state.putStringArrayList("flow_sent", flow.saved());
        }
        state.putBoolean("reported", reported);
        state.putBoolean("update_checked", updateChecked);
        state.putLong("update_start_version", updateStartVersion);
    }

    /**
     * Returns early when the signature of everything displayed is unchanged, which keeps the
     * one-second refresh cheap; the analytics calls before that check run on every call. The
     * scroll offset of the old page is read before replacement and restored after layout.
     */
    private void render() {
        handler.removeCallbacks(hint);
        // Because export failures close the page, renderFailure is reached only for viewing.
        if (exporting() && !error.isEmpty()) {
            // An export reports the failure and closes instead of showing the failure page.
            ReplayVideo.failed(this,
                    getIntent().getStringExtra("video_export_id"), "failed");
            finish();
            return;
        }
        try {
        JSONObject prepared = ReplayResources.ready(this);
        if (prepared != null) {
            resourceBytes = prepared.getLong("bytes");
            if (prepareObserved && (flow == null || !flow.durable))
                Analytics.stage(flow, "prepare_finished", "");
            Analytics.result(flow, "resources_ready", "");
        }
        String phase = prepared != null ? "ready" : resources.phase();
        if (phase.equals("waiting") || phase.equals("downloading") || phase.equals("verifying"))
            resourceObserved = true;
        // Stages are only recorded here for flows that are not durable.
        if (phase.equals("downloading") && (flow == null || !flow.durable)) {
            downloadObserved = true;
            Analytics.stage(flow, "download_started", "");
        }
        if (phase.equals("verifying") && (flow == null || !flow.durable)) {
            if (downloadObserved) Analytics.stage(flow, "download_finished", "");
            prepareObserved = true; Analytics.stage(flow, "prepare_started", "");
        }
        if (phase.equals("failed") && resourceObserved && !starting &&
                (flow == null || !flow.durable)) {
            retryFlow = true;
            Analytics.stage(flow, "failed", "unavailable");
            Analytics.result(flow, "failed", "unavailable");
        }
        if (flow != null && flow.durable) AnalyticsFlows.recoverLater(this);
        // For example, phase "downloading" with 5242880 bytes received gives a key that changes as
        // soon as any byte count, flag or message changes.
        String next = phase + resources.received() + resources.error() + error
                + downloadError + starting + resourceBytes + descriptionError + describing
                + reported + reporting + updateChecked + upgradeOffered + reportError
                + hotState + hotReceived + hotError + UpdateUi.networkText(this);
        if (next.equals(signature)) return;
        signature = next;
        UpdateUi previous = this.ui;
        int scroll = previous == null ? 0 : previous.scroll.getScrollY();
        UpdateUi page = new UpdateUi(this, "回放资源"); this.ui = page; page.brand("");
        UpdateUi.lineHeight(page.text(hotPage() ? "更新回放规则" :
                prepared != null ? "回放资源已就绪" : "首次观看，先准备资源", 23, 650, AppStyle.INK, 0), 1.55f);
        if (!error.isEmpty()) { renderFailure(page); return; }
        InstalledReplayRules.Need hot = hotPage() ? hotNeed : null;
        // The size shown prefers the rule need's bytes on the rules page, then the described size,
        // then resources.total().
        long totalBytes = hot != null ? hot.bytes : (resourceBytes > 0 ? resourceBytes : resources.total());

        LinearLayout size = new LinearLayout(this);
        size.setGravity(Gravity.CENTER_VERTICAL);
        size.setPadding(0, page.dp(18), 0, page.dp(18));
        size.addView(UpdateUi.label(this, "下载大小", 16, 400, AppStyle.MUTED),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        size.addView(UpdateUi.label(this, totalBytes > 0 ? "约 " + UpdateUi.size(totalBytes) :
                describing ? "正在获取…" : "暂未获取", 16, 600, AppStyle.INK));
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(-1, -2);
        sizeParams.topMargin = page.dp(24);
        page.body.addView(size, sizeParams);
        page.text(UpdateUi.networkText(this), 13, 400, AppStyle.MUTED, 0);
        if (hotPage()) {
            renderHot(page);
            // The scroll runs on whichever page is current when the post executes, read from the
            // field rather than this local.
            page.scroll.post(() -> ui.scroll.scrollTo(0, scroll));
            return;
        }

        if (prepared != null) {
            page.progress("资源已就绪", 0, 0, false);
            page.button(resourcesOnly ? "返回战绩" : "观看回放", true, false, () -> {
                // Repeated taps are ignored while playback is starting.
                if (resourcesOnly) { finish(); return; }
                // After the tap render rebuilds the page with the button disabled, since starting
                // is part of the signature.
                if (starting) return;
                starting = true; signature = ""; render(); play();
            }).setEnabled(!starting);
            if (!resourcesOnly) page.button(exporting() ? "返回战绩，稍后保存" : "返回战绩，稍后观看", false, true, this::finish);
        } else if (phase.equals("downloading") || phase.equals("waiting") ||
                phase.equals("verifying") || starting) {
            // starting is drawn like verifying, as indeterminate progress with a total of 0.
            boolean verifying = phase.equals("verifying") || starting;
            // For example, 50,000,000 of 200,000,000 bytes shows 25%; an unknown total shows 0%.
            page.progress(starting ? "正在准备…" : verifying ? "正在校验并准备资源…"
                    : phase.equals("waiting") ? "等待网络" :
                    "正在下载 · " + (totalBytes > 0 ?
                            Math.min(100, resources.received() * 100 / totalBytes) : 0) + "%",
                    resources.received(), verifying ? 0 : totalBytes, verifying);
            page.button(verifying ? "后台准备，继续使用" : "后台下载，继续使用", true, false, this::finish);
            page.button(verifying ? "取消准备" : "取消下载", false, true, () ->
                    new AlertDialog.Builder(this)
                            .setTitle(verifying ? "停止资源准备？" : "取消资源下载？")
                            .setMessage(resources.canPrepare() ? "完整资源包会保留，下次可以继续准备。"
                                    : "已下载的部分文件将删除，再次观看需要重新下载。")
                            .setNegativeButton("继续", null)
                            .setPositiveButton(verifying ? "停止准备" : "取消下载", (dialog, which) -> {
                                // Cancelling marks a retry, so the next download starts a new
                                // attempt.
                                resources.cancel(); retryFlow = true;
                                Analytics.stage(flow, "cancelled", "");
                                Analytics.result(flow, "cancelled", "");
                                downloadError = ""; signature = ""; render();
                            }).show()).setEnabled(!starting);
        } else {
            // Precedence for the message: a failure to start the download, then the resource
            // manager's error, then the size lookup error.
            String actionError = !downloadError.isEmpty() ? downloadError :
                    !resources.error().isEmpty() ? resources.error() : descriptionError;
            if (!actionError.isEmpty()) {
                page.failure(resources.canPrepare() ? "准备未完成" : "下载未完成", actionError);
            }

            // complete means the files are already local, so the action prepares without asking
            // about download size.
            boolean complete = resources.canPrepare() || resources.canFinishLocally();
            UpdateUi target = page;
            // The label follows the same precedence: fetching, retry the size lookup, prepare
            // again or check, continue a partial download, download again after failure, or a
            // first download.
            String action = describing ? "正在获取资源信息…" :
                    !descriptionError.isEmpty() && totalBytes <= 0 ? "重新获取" :
                            complete ? resources.verified() ? "重新准备" : "检查并准备" :
                                    resources.hasPartialDownload() ? "继续下载" :
                                            phase.equals("failed") ? "重新下载" : "下载回放资源";
            // With no known size the tap retries describe; otherwise UpdateUi.download confirms
            // the size and calls download with its choice, or shows its message as downloadError.
            target.button(action, true, false, () -> {
                if (complete) download(false);
                else if (totalBytes <= 0) describe();
                else UpdateUi.download(this, totalBytes,
                        this::download,
                        value -> { downloadError = value; signature = ""; render(); });
            }).setEnabled(!describing && (complete || totalBytes > 0 || !descriptionError.isEmpty()));
            page.button(exporting() ? "返回战绩，稍后保存" : "返回战绩，稍后观看", false, true, this::finish);
        }
        int restoredScroll = scroll;
        page.scroll.post(() -> ui.scroll.scrollTo(0, restoredScroll));
        } catch (Exception attentionFailure) {
            error = attentionFailure.getMessage() == null
                    ? "回放准备未完成，请重试" : attentionFailure.getMessage();
            UpdateUi page = this.ui = new UpdateUi(this, "回放资源");
            page.failure("回放准备未完成", error);
            page.button("返回战绩", false, true, this::finish);
        }
    }

    /**
     * Only these codes offer reporting or an app update; other failures, such as account_changed
     * or device_unsupported, show just a back button.
     */
    private boolean reportable() {
        if (!(failure instanceof DiagnosticLog.ReplayFailure)) return false;
        String code = ((DiagnosticLog.ReplayFailure) failure).code;
        return "content_unsupported".equals(code) ||
                "rules_unavailable".equals(code) ||
                "engine_start_failed".equals(code) ||
                "playback_failed".equals(code) ||
                "playback_process_failed".equals(code) ||
                "invalid_playback_result".equals(code);
    }

    /**
     * Checks for an app update once per page, a choice kept across recreation through
     * update_checked, and re-renders when the check ends. A fresh manifest with a higher code than
     * installed replaces the report button with an update button, and "shown" is logged only when
     * the offer first appears.
     */
    private void renderFailure(UpdateUi page) {
        page.failure("回放准备未完成", error);
        if (!reportable()) { page.button("返回", false, false, this::finish); return; }
        if (reported) page.status("已收到，我们会尽快适配", false);
        else if (!reportError.isEmpty()) page.status(reportError, true);
        if (updater == null) updater = new AppUpdater(this);
        if (!updateChecked) {
            updateChecked = true;
            updater.check(true, result -> {
                if (closed) return;
                UpdateManifest manifest = updater.cached();
                logUpdate(!updater.fresh() ? "check_failed" : manifest != null &&
                        manifest.app.code > AppUpdater.version(this,
                                "cn.vallanor.app") ? "available" : "no_newer",
                        manifest == null ? 0 : manifest.app.code);
                signature = ""; render();
            });
        }
        UpdateManifest update = updater.cached();
        boolean previous = upgradeOffered;
        upgradeOffered = update != null && updater.fresh() && update.app
                .code > AppUpdater.version(this, "cn.vallanor.app");
        if (upgradeOffered && !previous)
            logUpdate("shown", update.app.code);
        if (upgradeOffered) page.button("更新到 " + update.app.version, true, false, this::openUpdate);
        else page.button(reporting ? "上报中…" : "上报问题", true, false, this::report)
                .setEnabled(!reporting);
        page.button("返回", false, true, this::finish);
    }

    /**
     * Links the trace to the failed operation when there is one, and only to ids shaped like a
     * 36-character UUID; logging failures are ignored.
     */
    private void logUpdate(String outcome, long target) {
        try (DiagnosticLog.Trace trace = DiagnosticLog.start("replay_update")) {
            trace.detail("update_outcome", outcome);
            if (target > 0) trace.detail("update_target_code", target);
            long installed = AppUpdater.version(this, "cn.vallanor.app");
            if (installed > 0) trace.detail("update_installed_code", installed);
            String operation = previousAttempt.isEmpty() ? attempt : previousAttempt;
            if (operation.matches("[a-f0-9-]{36}"))
                trace.detail("linked_operation_id", operation);
            trace.result("success", "");
        } catch (Exception ignored) { }
    }

    /**
     * Records the installed version before opening the update screen, so a later higher version
     * shows that the update was installed.
     */
    private void openUpdate() {
        updateStartVersion = AppUpdater.version(this, "cn.vallanor.app");
        UpdateManifest update = updater.cached();
        logUpdate("selected", update == null ? 0 : update.app.code);
        startActivityForResult(new Intent(this, UpdateActivity.class), 1);
    }

    /**
     * The result code 1 means received, 2 gives the try-later message, and any other value gives
     * the check-network message.
     */
    private void report() {
        if (reporting) return;
        reporting = true; reported = false; reportError = ""; signature = ""; render();
        ReplayReport.submit(getApplicationContext(),
                previousAttempt.isEmpty() ? attempt : previousAttempt, failure, replayInput,
                result -> {
                    if (closed) return;
                    reporting = false;
                    if (result == 1) reported = true;
                    else reportError = result == 2 ?
                            "上报失败，请稍后再试" : "上报失败，请检查网络后重试";
                    signature = ""; render();
                });
    }

    /**
     * Runs from onResume only when an update is pending and the installed version is now higher.
     * The worker rechecks ownership; for cloud replays it re-fetches replay info, requires it to
     * be available with the same hash, and rewrites the evidence version. It then validates the
     * input again under the new app.
     */
    private void resumeAfterUpgrade() {
        if (updateStartVersion <= 0 || AppUpdater.version(this,
                "cn.vallanor.app") <= updateStartVersion || starting) return;
        logUpdate("installed", 0);
        updateStartVersion = 0; starting = true; retryFlow = true;
        new Thread(() -> {
            Exception resolved = null;
            String evidenceText = null;
            try {
                if (!sameOwner()) throw new IOException("账号状态已变化，请重新选择回放");
                if (owner != null) {
                    ProductSession session = CloudSync.session(this);
                    JSONObject entry = CloudSync.replayInfo(session,
                            CloudSync.replayArchive(this, session, viewer), getIntent().getStringExtra("record_id"));
                    String expected = getIntent().getStringExtra("replay_expected_sha");
                    if (expected == null || !entry.optBoolean("available") ||
                            !expected.equals(entry.optString("sha256")))
                        throw new IOException("回放版本已变化，请重新打开");
                    JSONObject reference = entry.optJSONObject("reference");
                    JSONObject values = new JSONObject(getIntent().getStringExtra("replay_evidence"));
                    String version = reference == null ? "unknown"
                            : reference.optString("version", "unknown");
                    // A version not shaped as three groups of one to three digits is recorded as
                    // "unknown".
                    values.put("replay_version", version.matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}")
                            ? version : "unknown");
                    if (reference != null) ReplayHotVersion.bind(values, version, "cloud", expected);
                    evidenceText = values.toString();
                }
                try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_validate", attempt)) {
                    validateInput(trace); trace.success();
                }
            } catch (Exception checkFailure) { resolved = checkFailure; }
            Exception result = resolved;
            String evidence = evidenceText;
            handler.post(() -> {
                // The rewritten evidence is stored on the main thread, which also reads the intent.
                if (evidence != null) getIntent().putExtra("replay_evidence", evidence);
                // starting is cleared first so that a hidden or closed page does not stay blocked;
                // the ready path sets it again before play.
                starting = false;
                if (!visible || closed || isFinishing() || isDestroyed()) return;
                String message;
                if (result != null) {
                    failure = result;
                    message = result.getMessage() == null ? "回放准备未完成，请重试" : result.getMessage();
                } else if (sameOwner()) {
                    failure = null; error = ""; reported = false; updateChecked = false;
                    try {
                        if (ReplayResources.ready(this) != null) {
                            starting = true; play(); return;
                        }
                        signature = ""; render(); return;
                    } catch (Exception replay) {
                        failure = replay; message = "回放资源暂不可用";
                    }
                } else {
                    Exception changed = new IOException("账号状态已变化，请重新选择回放");
                    failure = changed; message = changed.getMessage();
                }
                error = message; signature = ""; render();
            });
        }, "replay-upgrade-resume").start();
    }

    /**
     * Starts a new analytics flow and operation id when a retry is due, either by flag or because
     * the durable flow ended. previousAttempt is set only if empty, so a chain of retries keeps
     * linking to the first failed attempt. The page lease moves to the new flow and the
     * observation flags reset.
     */
    private void newAttemptIfRetry() {
        if (restoreWithoutFlow) { retryFlow = true; restoreWithoutFlow = false; }
        if (flow != null && flow.durable && AnalyticsFlows.ended(flow)) retryFlow = true;
        if (!retryFlow) return;
        if (previousAttempt.isEmpty()) previousAttempt = attempt;
        getIntent().removeExtra("replay_failure");
        AnalyticsFlows.page(flow, pageLease, false);
        Analytics.Flow next = null;
        if (!resourcesOnly && !getIntent().hasExtra("shared_view_id"))
            next = Analytics.begin(this, "replay");
        flow = next;
        attempt = next != null ? next.id : DiagnosticLog.newId();
        AnalyticsFlows.page(flow, pageLease, true);
        try (DiagnosticLog.Trace trace = DiagnosticLog.linked("replay_retry", attempt)) {
            trace.detail("linked_operation_id", previousAttempt);
            trace.success();
        }
        downloadObserved = false;
        prepareObserved = false;
        resourceObserved = false;
        retryFlow = false;
    }

    /**
     * Ignored while starting; resources.start runs on a worker. Success sets resourceObserved so a
     * later failed phase is reported, and a failure marks a retry.
     */
    private void download(boolean wifiOnly) {
        if (starting) return;
        newAttemptIfRetry();
        starting = true; downloadError = ""; signature = ""; render();
        Analytics.Flow owner = flow;
        new Thread(() -> {
            String failure = null;
            try {
                resources.start(wifiOnly, owner);
            } catch (Exception e) {
                failure = e.getMessage() == null ? "资源下载未能开始，请重试" : e.getMessage();
            }
            if (failure != null) Analytics.result(owner, "failed", "unavailable");
            String result = failure;
            runOnUiThread(() -> {
                starting = false;
                if (closed) return;
                downloadError = result == null ? "" : result;
                if (result != null) retryFlow = true;
                else resourceObserved = true;
                signature = ""; render();
            });
        }, "replay-download-start").start();
    }

    /**
     * Runs once per displayed failure, since the field is cleared before the thread starts, and
     * only while the page still belongs to the current owner. Missing evidence or a record_key
     * makes the worker fail quietly.
     */
    private void consumeDisplayedFailure() {
        if (displayedFailure.isEmpty() || !sameOwner()) return;
        String value = displayedFailure; displayedFailure = "";
        Intent copy = new Intent(getIntent()); Context context = getApplicationContext();
        new Thread(() -> {
            try {
                // The session lock keeps the owner from changing while the failure is consumed.
                synchronized (ProductSession.LOCK) {
                    if (!sameOwner(context, copy)) return;
                    JSONObject result = new JSONObject(value);
                    JSONObject values = new JSONObject(copy.getStringExtra("replay_evidence"));
                    String owner = copy.getStringExtra("product_user");
                    String endpoint = copy.getStringExtra("product_endpoint");
                    // Same owner key formula as prepare and hotGate.
                    String key = owner == null ? "local" : CloudApi.sha256(
                            (endpoint + "\n" + owner).getBytes(StandardCharsets.UTF_8));
                    ReplayRun.consumeFailure(context, key, copy.getStringExtra("viewer_account"),
                            values.getString("record_key"), result.getString("operation_id"));
                }
            } catch (Exception ignored) { }
        }, "replay-failure-consume").start();
    }

    /**
     * The preparation bound to this page is unbound. Outside a configuration change it is stopped,
     * and released at once if it is already done; all pending refresh, hint and result posts are
     * dropped.
     */
    @Override
    public void onDestroy() {
        if (!playbackHandedOff && !isChangingConfigurations())
            ReplayRun.preparationClosed(getIntent(), true);
        hotStop = true;
        AnalyticsFlows.page(flow, pageLease, false);
        Preparation current = PREPARATION.get();
        if (current != null && current.page.get() == this) {
            current.page.clear();
            // A configuration change keeps the preparation alive.
            if (!isChangingConfigurations() && !current.committed) {
                current.stopped = true;
                if (current.done) current.abandon();
            }
        }
        closed = true; handler.removeCallbacksAndMessages(null);
        // The shared view is released unless the activity is only being recreated.
        if (!isChangingConfigurations() && getIntent().hasExtra("shared_view_id"))
            try { SharedBattleView.unretain(this, getIntent().getStringExtra("shared_view_id")); }
            catch (Exception ignored) { }
        super.onDestroy();
    }

    /**
     * Stops the loops, so the hint cannot replace the page while it is hidden.
     */
    @Override public void onPause() {
        visible = false;
        handler.removeCallbacks(refresh);
        handler.removeCallbacks(hint);
        super.onPause();
    }

    /**
     * Order matters: selection check, failure consumption, upgrade resume, then delivery of a
     * retained preparation. deliver needs visible, so a preparation that finished while the page
     * was paused launches here.
     */
    @Override public void onResume() {
        super.onResume();
        if (!resourcesOnly && !selected(getIntent().getStringExtra("replay_selection"))) { finish(); return; }
        visible = true; consumeDisplayedFailure();
        resumeAfterUpgrade();
        Preparation retained = PREPARATION.get();
        if (retained != null && retained.operation.equals(attempt)) {
            retained.bind(this); retained.deliver();
        }
        handler.removeCallbacks(refresh);
        // A direct start keeps the hint instead of the resource page.
        if (direct && starting) return;
        handler.post(refresh);
    }
}
