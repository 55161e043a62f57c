/*
 * Runs the account-binding flow as a retained fragment. It opens QQ or WeChat authorization and
 * exchanges the returned openid and token for a game pass on a single worker thread. It then reads
 * an initial batch of battle records, waits for the user to confirm, and commits account, records
 * and binding result in one local transaction; with cloud sync on, it also waits for the server to
 * acknowledge the uploaded batch. Every state change goes through move(), which updates the phase,
 * the static update-blocker set, the slow-wait timer and the hosting QqLoginActivity. A generation
 * counter ties each background result to its attempt: begin() and exit() bump it, so late work is
 * dropped by allowed() and post().
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.tencent.open.log.SLog;
import com.tencent.open.log.Tracer;
import com.tencent.open.log.e;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Kept alive across activity recreation by setRetainInstance in onCreate, so the worker, the
 * running future and the flow state survive rotation while the activity is rebuilt around them.
 */
public final class AccountBindingTask extends Fragment {
    /**
     * WEB and QR both authorize through the QQ SDK, and the qr flag becomes the last argument of
     * sdk.login. WECHAT never reaches sdk.login, so its flag only matters where code reads
     * mode.qr.
     */
    enum LoginMode {
        WEB(false), QR(true), WECHAT(true);

        final boolean qr;

        LoginMode(boolean qr) {
            this.qr = qr;
        }

        boolean wechat() {
            return this == WECHAT;
        }

        /**
         * Used to name the provider in the account-mismatch message shown after game
         * authorization.
         */
        String provider() {
            return wechat() ? "微信" : "QQ";
        }
    }

    /**
     * Only AUTHORIZING, CONNECTING, READING, CONFIRM, SAVE_ERROR and SAVING register the trace in
     * UPDATE_BLOCKERS; every other phase removes it.
     */
    enum Phase {
        START, AUTHORIZING, CONNECTING, READING, CONFIRM, SAVING, ARCHIVING, ARCHIVE_ERROR, DONE, ERROR, SAVE_ERROR, CANCELLED
    }

    static final String GAME_APP_ID = "QQ_APP_ID_PLACEHOLDER";
    LoginMode mode = LoginMode.QR;
    Phase phase = Phase.START;
    GameAuth account;
    String message = "";
    String warning = "";
    /**
     * Wall-clock time of the record read. saveAccountLinked rejects zero or negative values, so it
     * must be set before save().
     */
    long observedAt;
    List<BattleRecord> records = Collections.emptyList();
    /**
     * Number of newly archived matches returned by saveAccount; in cloud mode it is always 0.
     */
    int added;
    /**
     * Count of records read during binding. confirmArchive requires the server batch's input_count
     * to equal it.
     */
    int loadedCount;
    int confirmedCount;
    boolean archiveConfirmed;
    /**
     * Cloud queue batch id for this binding. It is only taken from the "state" preferences when
     * their stored trace matches this attempt, otherwise it stays empty and confirmArchive rejects
     * it.
     */
    private String bindingBatch = "";
    String traceId = "";
    /**
     * Set by the waiting runnable after 12 seconds in CONNECTING or READING, and cleared on every
     * move and by keepWaiting.
     */
    boolean slow;
    boolean returnedWithoutResult;
    IUiListener listener;
    /**
     * Elapsed-realtime stamp reset on begin and every move; connect logs callback latency relative
     * to it.
     */
    long startedAt;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so connect, save, archive and prepare jobs run one at a time in submit
     * order; operation holds only the latest future, which exit cancels.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Future<?> operation;
    private Context context;
    private Tencent sdk;
    /**
     * Volatile because allowed() reads it on the worker thread while begin and exit change it on
     * the main thread.
     */
    private volatile long generation;
    /**
     * Cloud session captured when the attempt starts. save, confirmArchive and retryArchive refuse
     * to continue if the current session's user or endpoint no longer matches it.
     */
    private ProductSession productOwner;
    /**
     * Static and shared by every instance, keyed by trace id, so a binding in a blocking phase is
     * visible to blocksUpdate even from other code paths.
     */
    private static final Set<String> UPDATE_BLOCKERS =
            Collections.synchronizedSet(new HashSet<String>());

    static boolean blocksUpdate() {
        return !UPDATE_BLOCKERS.isEmpty();
    }

    /**
     * Ignored if the phase has moved past CONNECTING and READING by the time the delay expires.
     */
    private final Runnable waiting = () -> {
        if (phase != Phase.CONNECTING && phase != Phase.READING) return;
        slow = true;
        notifyView();
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setRetainInstance(true);
        // Application context, so background work and SharedPreferences access never hold the
        // activity that is recreated on rotation.
        context = getActivity().getApplicationContext();
        // A fresh launch keeps the START phase and empty fields.
        if (saved == null) return;
        traceId = saved.getString("trace", "");
        generation = saved.getLong("generation", 0);
        // Only the WeChat mode is restored from the bundle; any QQ attempt comes back in the
        // default QR mode.
        if (saved.getBoolean("wechat", false)) mode = LoginMode.WECHAT;
        try (BattleStore store = new BattleStore(context)){
            try (Cursor row = store.bindingResult(traceId)) {
                // The stored binding row is used only if it exists and, with cloud sync enabled,
                // its columns 5 and 6 match the current session's user and endpoint. Otherwise the
                // attempt counts as unfinished and at most an in-progress state is rebuilt.
                if (!row.moveToFirst() || CloudSync.enabled(context)
                        && (!row.getString(5).equals(CloudSync.session(context).user)
                        || !row.getString(6).equals(CloudSync.session(context).endpoint))) {
                    // True when the saved phase was anything but START or CANCELLED.
                    if (saved.getBoolean("in_progress", false)) {
                        if (mode.wechat()) {
                            try {
                                WechatBindingSession.Waiting waiting =
                                        WechatBindingSession.load(context, traceId, generation);
                                String expected = getActivity().getIntent().getStringExtra(
                                        "expected_account");
                                // A missing expected_account extra is compared as the empty
                                // string, so a session begun without one still matches.
                                if (!waiting.expected.equals(expected == null ? "" : expected))
                                    throw new IllegalStateException();
                                if (CloudSync.enabled(context)) productOwner = CloudSync.session(context);
                                // Re-enters AUTHORIZING through move, which adds the trace back to
                                // the update blockers after process recreation.
                                move(Phase.AUTHORIZING);
                                WechatBindingSession.event(traceId, "wechat_binding", "restored", "");
                            } catch (Exception ex) {
                                WechatBindingSession.event(traceId, "wechat_binding", "rejected",
                                        WechatBindingSession.reason(ex));
                                WechatBindingSession.clear(context, traceId);
                                phase = Phase.ERROR;
                                message = "绑定流程已中断，请重新连接。已保存的历史仍保留。";
                            }
                        } else {
                            // A QQ attempt has no stored session to resume, so an interrupted QQ
                            // authorization always ends in ERROR and needs a new connection.
                            phase = Phase.ERROR;
                            message = "绑定流程已中断，请重新连接。已保存的历史仍保留。";
                        }
                    }
                    return;
                }
                // Column 0 is the account key loaded back from AuthVault. A null result jumps to
                // the outer catch and the ERROR message.
                account = new AuthVault(context).load(row.getString(0));
                if (account == null) throw new IllegalStateException();
                warning = row.getString(1);
                added = row.getInt(2);
                loadedCount = row.getInt(3);
                observedAt = row.getLong(4);
                phase = Phase.DONE;
                // In cloud mode a successful binding still needs its upload acknowledged, so the
                // restored state is ARCHIVE_ERROR and the user can retry. The batch id is restored
                // only when the stored trace, owner and endpoint all match; otherwise
                // confirmArchive rejects the empty id.
                if (CloudSync.enabled(context) && warning.isEmpty()) {
                    productOwner = CloudSync.session(context);
                    SharedPreferences state =
                            context.getSharedPreferences("state", Context.MODE_PRIVATE);
                    if (traceId.equals(state.getString("binding_complete_trace", ""))
                            && productOwner.user.equals(state.getString("binding_owner", ""))
                            && productOwner.endpoint.equals(
                            state.getString("binding_endpoint", ""))) {
                        bindingBatch = state.getString("binding_batch_id", "");
                    }
                    phase = Phase.ARCHIVE_ERROR;
                    message = "游戏授权已保存，请重试上传或返回核对战绩。";
                }
            }
        } catch (Exception ex) {
            // Any failure to read the store or vault leaves a generic error rather than a
            // half-restored DONE state.
            phase = Phase.ERROR;
            message = "保存结果需要重新核对，请返回查看当前账号。";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("trace", traceId);
        outState.putLong("generation", generation);
        outState.putBoolean("wechat", mode.wechat());
        // Read back by onCreate to decide whether an unfinished attempt must be resumed or
        // reported as interrupted.
        outState.putBoolean("in_progress", phase != Phase.START
                && phase != Phase.CANCELLED);
    }

    /**
     * Renders only when hosted by a live QqLoginActivity; for any other host the state change is
     * kept but not drawn.
     */
    private void notifyView() {
        if (getActivity() instanceof QqLoginActivity &&
                !getActivity().isDestroyed()) {
            ((QqLoginActivity) getActivity()).render();
        }
    }

    private void move(Phase next) {
        // Cancels the slow timer left by the previous phase so it cannot mark the new phase as
        // slow.
        main.removeCallbacks(waiting);
        phase = next;
        if (mode.wechat()) {
            // The WeChat diagnostic trace is closed once, on the terminal phases DONE, ERROR and
            // CANCELLED.
            if (next == Phase.DONE || next == Phase.ERROR || next == Phase.CANCELLED) {
                DiagnosticLog.finish("wechat_binding", traceId,
                        next == Phase.DONE ? "completed" : next == Phase.CANCELLED ?
                                "cancelled" : "failed", "");
            }
        }
        if (next == Phase.AUTHORIZING || next == Phase.CONNECTING ||
                next == Phase.READING || next == Phase.CONFIRM ||
                next == Phase.SAVE_ERROR || next == Phase.SAVING) {
            UPDATE_BLOCKERS.add(traceId);
        } else {
            UPDATE_BLOCKERS.remove(traceId);
        }
        slow = false;
        // Because of this reset, the latency logged in connect measures time since entering
        // AUTHORIZING.
        startedAt = SystemClock.elapsedRealtime();
        if (next == Phase.CONNECTING || next == Phase.READING) {
            // Only the network-bound phases get the 12-second slow notice.
            main.postDelayed(waiting, 12_000);
        }
        notifyView();
    }

    /**
     * Called on the worker thread between steps. It turns false once begin or exit bumps the
     * generation, or when operation.cancel(true) interrupts the thread.
     */
    private boolean allowed(long expected) {
        return generation == expected && !Thread.currentThread().isInterrupted();
    }

    /**
     * The generation is checked when the action runs on the main thread, not when it is posted.
     * For example, work posted under generation 3 is dropped if the user restarts and the field
     * becomes 4 before the looper reaches it.
     */
    private void post(long expected, Runnable action) {
        main.post(() -> {
            if (generation == expected) action.run();
        });
    }

    void begin(LoginMode requestedMode) {
        begin(requestedMode, false);
    }

    /**
     * For QQ this starts a new attempt with a new generation. For WeChat it relaunches
     * WechatLoginActivity under the same trace and generation, so a result still in flight remains
     * valid.
     */
    void reopenAuthorization() {
        if (phase != Phase.AUTHORIZING) return;
        if (!mode.wechat()) {
            begin(mode);
            return;
        }
        try {
            WechatBindingSession.Waiting waiting =
                    WechatBindingSession.forReopen(context, traceId, generation);
            String expected = getActivity().getIntent().getStringExtra(
                    "expected_account");
            if (!waiting.expected.equals(expected == null ? "" : expected)) {
                throw new IOException("expected_account_mismatch");
            }
            // Only awaiting, exchanging and delivered sessions can be reopened; any other status
            // is treated as consumed.
            if (!waiting.status.equals("awaiting")
                    && !waiting.status.equals("exchanging")
                    && !waiting.status.equals("delivered")) {
                throw new IOException("consumed");
            }
            // An awaiting session is also passed through load, whose exceptions reach the catch
            // below like any other rejection.
            if (waiting.status.equals("awaiting")) {
                WechatBindingSession.load(context, traceId, generation);
            }
            // Uses the same request code 7412 as begin. The flags bring an existing
            // WechatLoginActivity forward instead of stacking a second instance.
            getActivity().startActivityForResult(
                    wechatIntent(generation).addFlags(
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            .putExtra("reopen", true),
                    7412);
            WechatBindingSession.event(traceId, "wechat_handoff", "reopened", "");
        } catch (Exception ex) {
            String reason = WechatBindingSession.reason(ex);
            WechatBindingSession.event(traceId, "wechat_handoff", "rejected", reason);
            try {
                // An expired session is retired and a new attempt started with rescan set. If
                // retireExpired returns false the method returns without changing the phase.
                // Storage failures fall through to fail.
                if (reason.equals("expired")) {
                    if (WechatBindingSession.retireExpired(
                            context, traceId, generation)) {
                        begin(mode, true);
                    }
                    return;
                }
            } catch (Exception retire) {
                WechatBindingSession.event(traceId, "wechat_handoff",
                        "rejected", "storage_failed");
            }
            fail("微信授权暂时无法续接，请返回核对后重新连接。", generation);
        }
    }

    /**
     * Ignored while work is in flight or the binding is finished. It runs from START, AUTHORIZING,
     * CONFIRM, SAVE_ERROR, ERROR and CANCELLED, so a confirmed but unsaved result can be discarded
     * by starting over.
     */
    private void begin(LoginMode requestedMode, boolean restart) {
        if (phase == Phase.SAVING || phase == Phase.CONNECTING ||
                phase == Phase.READING || phase == Phase.ARCHIVING ||
                phase == Phase.ARCHIVE_ERROR || phase == Phase.DONE) {
            return;
        }
        // Runs before traceId is replaced, so the previous attempt's WeChat session, QQ SDK state
        // and update-blocker entry are cleared under the old id.
        WechatBindingSession.clear(context, traceId);
        cleanupQq();
        UPDATE_BLOCKERS.remove(traceId);
        // Invalidates every callback, post and worker check belonging to the previous attempt.
        generation++;
        mode = requestedMode;
        account = null;
        records = Collections.emptyList();
        warning = "";
        message = "";
        returnedWithoutResult = false;
        traceId = DiagnosticLog.newId();
        startedAt = SystemClock.elapsedRealtime();
        // This local copy shadows the field and is captured by the listener and lambdas, tying
        // them to this attempt's number.
        final long generation = this.generation;
        DiagnosticLog.event(traceId, mode.wechat() ? "wechat_qr_open" :
                mode.qr ? "qq_qr_open" : "qq_web_open", 0);
        if (mode.wechat()) {
            try {
                WechatLoginActivity.stopSdkProcess(context);
                productOwner = CloudSync.enabled(context) ?
                        CloudSync.session(context) : null;
                WechatBindingSession.begin(context, traceId, generation,
                        productOwner, getActivity().getIntent().getStringExtra(
                                "expected_account"));
                // Entered before the child activity starts, because wechatDelivery accepts results
                // only in AUTHORIZING.
                move(Phase.AUTHORIZING);
                getActivity().startActivityForResult(wechatIntent(generation)
                        .putExtra("rescan", restart), 7412);
            } catch (Exception ex) {
                WechatBindingSession.clear(context, traceId);
                WechatBindingSession.event(traceId, "wechat_init",
                        "failed", "initialization_failed");
                fail("无法打开微信授权，请稍后重试。", generation);
            }
            return;
        }
        // Each callback posts to the main thread under this attempt's generation and acts only
        // while still AUTHORIZING, so duplicate or late SDK calls are dropped.
        listener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                post(generation, () -> {
                    if (phase == Phase.AUTHORIZING) complete(generation, response);
                });
            }

            @Override
            public void onError(UiError error) {
                post(generation, () -> {
                    if (phase == Phase.AUTHORIZING) {
                        DiagnosticLog.event(traceId, "qq_error_code", error.errorCode);
                        fail("QQ 授权未完成，请重新连接。", generation);
                        cleanupQq();
                    }
                });
            }

            @Override
            public void onCancel() {
                post(generation, () -> {
                    if (phase == Phase.AUTHORIZING) {
                        DiagnosticLog.event(traceId, "qq_cancelled", 0);
                        // A user cancel returns to START rather than ERROR, so no failure message
                        // is shown.
                        restart();
                    }
                });
            }

            @Override
            public void onWarning(int code) {
            }
        };
        try {
            productOwner = CloudSync.enabled(context) ? CloudSync.session(context) : null;
            e.a.a(false);
            Field field = SLog.class.getDeclaredField("a");
            field.setAccessible(true);
            Object impl = field.get(SLog.getInstance());
            if (impl instanceof Tracer) ((Tracer) impl).a(false);
            // Set before createInstance; a null instance throws and is handled by the catch below.
            Tencent.setIsPermissionGranted(true, Build.MODEL);
            sdk = Tencent.createInstance(GAME_APP_ID, context);
            if (sdk == null) throw new IllegalStateException();
            // Ask the SDK for its QR login page.
            getActivity().getIntent().putExtra("KEY_FORCE_QR_LOGIN", true);
            // Entered before login so the posted callbacks, which require AUTHORIZING, are
            // accepted.
            move(Phase.AUTHORIZING);
            // A negative return means the login page did not open; the flow then ends in ERROR.
            if (sdk.login(getActivity(), "get_user_info", listener, mode.qr) < 0) {
                fail("QQ 登录页未能打开，请重新连接。", generation);
            }
        } catch (Exception ex) {
            fail("无法打开 QQ 登录，请稍后重试。", generation);
            cleanupQq();
        }
    }

    /**
     * Besides the attempt and generation, the intent carries a ResultReceiver. The child sends a
     * Bundle holding its own "reply" receiver. This side then runs ReplayResources.prepareAndWait
     * on the worker and answers RESULT_OK, or RESULT_CANCELED with an "error" string.
     */
    private Intent wechatIntent(long generation) {
        ResultReceiver prepare = new ResultReceiver(main) {
            @Override
            protected void onReceiveResult(int code, Bundle response) {
                if (AccountBindingTask.this.generation != generation
                        || phase != Phase.AUTHORIZING || response == null) return;
                // The bundle's class loader is set so the nested ResultReceiver can be
                // unparcelled.
                response.setClassLoader(AccountBindingTask.class.getClassLoader());
                ResultReceiver prepare = response.getParcelable("reply");
                if (prepare == null) return;
                // Replaces operation, so exit cancels this preparation if the user leaves.
                operation = worker.submit(() -> {
                    String error = null;
                    try {
                        new ReplayResources(context).prepareAndWait();
                    } catch (Exception ex) {
                        error = ReplayResources.readable(ex, "本机准备未完成，请重试");
                    }
                    final String failure = error;
                    post(generation, () -> {
                        // Rechecked on the main thread, so no reply is sent once the attempt has
                        // left AUTHORIZING.
                        if (phase != Phase.AUTHORIZING) return;
                        Bundle reply = new Bundle();
                        if (failure != null) reply.putString("error", failure);
                        prepare.send(failure == null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                                reply);
                    });
                });
            }
        };
        return new Intent(getActivity(), WechatLoginActivity.class)
                .putExtra("attempt", traceId)
                .putExtra("generation", generation)
                .putExtra("prepareBase", prepare);
    }

    /**
     * The response must be a JSONObject whose ret is 0; a missing ret counts as 0. Missing openid
     * or access_token reach connect as empty strings.
     */
    private void complete(long generation, Object response) {
        if (!(response instanceof JSONObject)) {
            fail("QQ 授权响应异常，请重新连接。", generation);
            cleanupQq();
            return;
        }
        JSONObject values = (JSONObject) response;
        if (values.optInt("ret", 0) != 0) {
            fail("QQ 授权未完成，请重新连接。", generation);
            cleanupQq();
            return;
        }
        connect(generation, values.optString("openid", ""),
                values.optString("access_token", ""));
    }

    /**
     * Matches a child result to the current attempt by generation and trace id. For example, a
     * result carrying generation 4 is rejected once the field is 5, as is a null intent or any
     * phase other than AUTHORIZING.
     */
    private boolean wechatDelivery(Intent result) {
        return mode.wechat() && phase == Phase.AUTHORIZING && result != null
                && result.getLongExtra("generation", -1) == generation
                && traceId.equals(result.getStringExtra("attempt"));
    }

    void wechatCancelled(Intent result) {
        if (wechatDelivery(result)) {
            DiagnosticLog.finish("wechat_binding", traceId, "cancelled", "");
            restart();
        }
    }

    /**
     * On success the WeChat session is cleared before connect. Every failure path also clears it,
     * so a delivered result can be used only once.
     */
    void wechatResult(Intent result) {
        if (!wechatDelivery(result)) {
            WechatBindingSession.event(traceId,
                    "wechat_binding_result_delivery", "rejected",
                    "generation_mismatch");
            return;
        }
        if (result.hasExtra("error")) {
            WechatBindingSession.event(traceId,
                    "wechat_binding_result_delivery", "failed", "child_authorization_failed");
            WechatBindingSession.clear(context, traceId);
            fail(result.getStringExtra("error"), generation);
            return;
        }
        try {
            WechatBindingSession.Waiting waiting =
                    WechatBindingSession.load(context, traceId, generation);
            String expected = getActivity().getIntent().getStringExtra(
                    "expected_account");
            // Only a session marked delivered may be consumed here.
            if (!waiting.status.equals("delivered")) {
                throw new IOException("consumed");
            }
            if (!waiting.expected.equals(expected == null ? "" : expected)) {
                throw new IOException("expected_account_mismatch");
            }
            String openid = result.getStringExtra("openid");
            String token = result.getStringExtra("access_token");
            // openid must be 16 to 128 and the token 16 to 1024 characters from letters, digits,
            // underscore and hyphen. A 15-character openid is rejected as sdk_response_invalid.
            if (openid == null || token == null
                    || !openid.matches("[A-Za-z0-9_-]{16,128}")
                    || !token.matches("[A-Za-z0-9_-]{16,1024}")) {
                throw new IOException("sdk_response_invalid");
            }
            WechatBindingSession.clear(context, traceId);
            WechatBindingSession.event(traceId,
                    "wechat_binding_result_delivery", "accepted", "");
            connect(generation, openid, token);
        } catch (Exception ex) {
            WechatBindingSession.clear(context, traceId);
            WechatBindingSession.event(traceId,
                    "wechat_binding_result_delivery", "rejected",
                    WechatBindingSession.reason(ex));
            fail("微信授权已失效，请重新连接。", generation);
        }
    }

    /**
     * On the worker it verifies the QQ identity (QQ only), bootstraps the game pass, checks the
     * expected account, reads records and builds a named GameAuth. It checks allowed() between
     * steps and publishes results to the main thread as CONFIRM.
     */
    private void connect(long generation, String openid, String token) {
        final boolean wechat = mode.wechat();
        DiagnosticLog.event(traceId, wechat ? "wechat_callback_received" :
                "qq_callback_received", SystemClock.elapsedRealtime() - startedAt);
        move(Phase.CONNECTING);
        final String trace = traceId;
        // Read on the main thread before submitting. A null or empty expected account accepts
        // whichever game account authorization returns.
        final String expected = getActivity() == null ? "" :
                getActivity().getIntent().getStringExtra("expected_account");
        operation = worker.submit(() -> {
            try (DiagnosticLog.Trace log = DiagnosticLog.start(
                    wechat ? "wechat_authorization" : "qq_authorization", trace)) {
                try {
                    log.stage(wechat ? "wechat_game_authorize" : "核对授权身份");
                    if (!wechat) QqLoginActivity.verifyQqIdentity(openid, token);
                    if (!allowed(generation)) {
                        log.cancelled();
                        return;
                    }
                    log.event(wechat ? "wechat_sdk_shape_valid" : "qq_identity_verified", 0);
                    GameLoginTemplate template =
                            ConnectionConfig.load(context);
                    log.stage(!wechat ? "获取游戏授权" : "wechat_game_authorize");
                    // The cancellation check lets bootstrap stop early; the progress callback is a
                    // no-op.
                    GameAuth current = GameClient.bootstrap(template, openid, token,
                            () -> allowed(generation), ignored -> {
                            }, wechat);
                    if (!allowed(generation)) {
                        log.cancelled();
                        return;
                    }
                    // A different account ends the attempt with ERROR before any record is read,
                    // leaving the existing profile unchanged.
                    if (expected != null && !expected.isEmpty() &&
                            !current.account.equals(expected)) {
                        log.result("rejected", "expected_account_mismatch");
                        log.event("binding_account_mismatch", 0);
                        post(generation, () -> fail("授权返回的账号与当前选择的档案不同，请使用该档案对应的"
                                + mode.provider() + "账号。原有档案未改变。", generation));
                        return;
                    }
                    if (wechat) log.event("wechat_game_authorized", 0);
                    post(generation, () -> move(Phase.READING));
                    log.stage(wechat ? "wechat_binding_initial" : "读取首次战绩");
                    // A single-element array lets the query callback swap in a refreshed GameAuth;
                    // active[0] is then used to build the saved account.
                    GameAuth[] active = {current};
                    List<BattleRecord> loaded;
                    String nonFatal = "";
                    try {
                        loaded = GameClient.query(active[0], next -> active[0] = next,
                                () -> allowed(generation));
                        // More than 128 records is treated as a failure, matching the limit
                        // enforced again in saveAccountLinked.
                        if (loaded.size() > 128) throw new IOException("战绩响应过多，需要更新采集版本");
                    } catch (Exception ex) {
                        // Cancellation and LoginRejected go to the outer catch and fail the
                        // attempt. Any other read failure becomes a non-fatal warning with an
                        // empty record list, and binding continues.
                        if (!allowed(generation) ||
                                ex instanceof GameClient.LoginRejected) throw ex;
                        try (DiagnosticLog.Trace syncLog =
                                DiagnosticLog.start("binding_initial")) {
                            syncLog.failure(ex, false);
                            syncLog.result("failed",
                                    "initial_sync_failed_after_authorization");
                        }
                        log.event("initial_sync_failed_after_authorization", 0);
                        loaded = Collections.emptyList();
                        if (ex instanceof GameClient.ResourceUpdateRequired) {
                            nonFatal = "连接配置需要更新，更新战绩 App 后重试同步。";
                        } else if (ex instanceof BattleRecord.UnsupportedRecord) {
                            nonFatal = "部分战绩暂无法读取，更新战绩 App 后重试同步。";
                        } else {
                            nonFatal = "首次战绩读取未完成，可以稍后重试同步。";
                        }
                    }
                    if (!allowed(generation)) {
                        log.cancelled();
                        return;
                    }
                    // The JSON is copied through toString so the refreshed auth object is not
                    // altered. The display name is taken from the first record. With no records it
                    // falls back to the stored local name unless that is "本地历史", and otherwise to
                    // a generic label.
                    JSONObject name = new JSONObject(active[0].json.toString());
                    String current2 = loaded.isEmpty() ? "已授权的游戏账号" :
                            loaded.get(0).ownName();
                    if (loaded.isEmpty()) {
                        try (BattleStore store = new BattleStore(context)) {
                            String local = store.accountName(current.account);
                            if (!"本地历史".equals(local)) current2 = local;
                        }
                    }
                    name.put("name", current2);
                    GameAuth next = new GameAuth(name);
                    long observed = System.currentTimeMillis();
                    log.event("record_count", loaded.size());
                    // Written with commit, so the diagnostics stage and count are on disk before
                    // the result is published.
                    context.getSharedPreferences("auth_diagnostics", Context.MODE_PRIVATE)
                            .edit().putString("stage", nonFatal.isEmpty() ?
                            "game_pass_and_records" : "game_pass_sync_pending")
                            .putInt("record_count", loaded.size())
                            .putBoolean("qq_identity_verified", !wechat).commit();
                    log.success();
                    final List<BattleRecord> found = loaded;
                    final String notice = nonFatal;
                    // All fields are assigned together on the main thread before CONFIRM, so the
                    // view never renders a partial result.
                    post(generation, () -> {
                        account = next;
                        records = found;
                        loadedCount = found.size();
                        warning = notice;
                        observedAt = observed;
                        move(Phase.CONFIRM);
                        if (wechat) {
                            WechatBindingSession.event(trace, "wechat_confirm",
                                    notice.isEmpty() ? "ready" : "warning",
                                    notice.isEmpty() ? "" :
                                            "initial_sync_failed_after_authorization");
                        }
                    });
                } catch (Exception ex) {
                    // A failure caused by cancellation or a newer attempt ends silently without an
                    // error message.
                    if (!allowed(generation)) {
                        log.cancelled();
                        return;
                    }
                    log.failure(ex, false);
                    post(generation, () -> fail(ex instanceof GameClient.ResourceUpdateRequired ?
                            "游戏连接配置需要更新，请更新战绩 App 后重试。" :
                            "游戏账号连接未完成，请检查网络后重新连接。", generation));
                } finally {
                    // Runs on every outcome, but is posted under this generation, so it is skipped
                    // when begin or exit already replaced the attempt and cleaned up.
                    post(generation, this::cleanupQq);
                }
            }
        });
    }

    void save() {
        // Allowed only from CONFIRM or SAVE_ERROR with an account. A second tap finds SAVING and
        // returns, so the result is never saved twice.
        if ((phase != Phase.CONFIRM && phase != Phase.SAVE_ERROR) || account == null) return;
        final long generation = this.generation;
        // The fields are copied before submitting, so changes on the main thread cannot alter what
        // the worker saves.
        final GameAuth authorized = account;
        final List<BattleRecord> snapshot = records;
        final String checkedWarning = warning;
        final long checkedObservedAt = observedAt;
        final String checkedTrace = traceId;
        DiagnosticLog.event(checkedTrace, "account_confirmed", 0);
        if (mode.wechat()) {
            WechatBindingSession.event(checkedTrace, "wechat_confirm", "confirmed", "");
        }
        move(Phase.SAVING);
        operation = worker.submit(() -> {
            boolean failed = false;
            try {
                // With cloud sync enabled, the product account must still be the one captured at
                // begin; otherwise the save fails into SAVE_ERROR.
                if (CloudSync.enabled(context)) {
                    ProductSession current = CloudSync.session(context);
                    if (productOwner == null ||
                            !current.user.equals(productOwner.user) ||
                            !current.endpoint.equals(productOwner.endpoint)) {
                        throw new IOException("产品账号已改变，请重新开始绑定");
                    }
                }
                int number = saveAccount(context, authorized, snapshot, checkedObservedAt,
                                checkedWarning, checkedTrace, productOwner);
                // Only a cloud binding without a warning has a queued batch to confirm. Local
                // saves and warned saves go straight to DONE.
                if (productOwner != null && checkedWarning.isEmpty()) {
                    SharedPreferences state = context.getSharedPreferences(
                            "state", Context.MODE_PRIVATE);
                    // Picks up the batch id that saveAccountLinked stored in preferences, but only
                    // if it belongs to this trace.
                    bindingBatch = checkedTrace.equals(
                            state.getString("binding_complete_trace", "")) ?
                            state.getString("binding_batch_id", "") : "";
                    post(generation, () -> {
                        added = number;
                        move(Phase.ARCHIVING);
                    });
                    try (DiagnosticLog.Trace upload =
                                 DiagnosticLog.linked("binding_archive", checkedTrace)) {
                        upload.detail("trigger", "binding");
                        SyncEngine.syncRequested(context, SyncEngine.cancellationEpoch(),
                                        authorized.account, productOwner);
                        confirmArchive(generation);
                    } catch (Exception archiveError) {
                        if (mode.wechat()) {
                            WechatBindingSession.event(checkedTrace, "wechat_archive",
                                    "failed", "archive_not_confirmed");
                        }
                        post(generation, () -> {
                            message = "游戏授权已保存，归档尚未确认。请重试上传。";
                            move(Phase.ARCHIVE_ERROR);
                        });
                    }
                    return;
                }
                post(generation, () -> {
                    added = number;
                    move(Phase.DONE);
                });
            } catch (Exception ex) {
                // SAVE_ERROR lets save() run again with the same authorization, without scanning
                // again.
                DiagnosticLog.event(checkedTrace, "account_save_failed", 0);
                failed = true;
                UPDATE_BLOCKERS.remove(checkedTrace);
                post(generation, () -> {
                    message = "本机保存未完成，可以重试保存。无需重新扫码。";
                    move(Phase.SAVE_ERROR);
                });
            } finally {
                // The blocker is removed on every outcome, before a posted move to SAVE_ERROR adds
                // it back.
                if (!failed) UPDATE_BLOCKERS.remove(checkedTrace);
            }
        });
    }

    /**
     * Derives the owner from the current cloud session, or null when sync is off.
     */
    static int saveAccount(Context context, GameAuth authorized,
                           List<BattleRecord> snapshot, long checkedObservedAt, String checkedWarning, String checkedTrace) throws Exception {
        return saveAccount(context, authorized, snapshot, checkedObservedAt,
                checkedWarning, checkedTrace, CloudSync.enabled(context) ?
                        CloudSync.session(context) : null);
    }

    /**
     * Wraps the save in a trace linked to the binding trace, records committed or the failure, and
     * rethrows so callers still see the exception.
     */
    static int saveAccount(Context context, GameAuth authorized,
                           List<BattleRecord> snapshot, long checkedObservedAt, String checkedWarning,
                           String checkedTrace, ProductSession owner) throws Exception {
        try (DiagnosticLog.Trace trace =
                     DiagnosticLog.linked("binding_save", checkedTrace)) {
            trace.stage("binding_save");
            try {
                int number = saveAccountLinked(context, authorized, snapshot,
                        checkedObservedAt, checkedWarning, checkedTrace, owner);
                trace.result("committed", "");
                return number;
            } catch (Exception ex) {
                trace.failure(ex, false);
                throw ex;
            }
        }
    }

    private static int saveAccountLinked(Context context, GameAuth authorized,
                           List<BattleRecord> snapshot, long checkedObservedAt, String checkedWarning,
                           String checkedTrace, ProductSession owner) throws Exception {
        // Requires a positive observation time and at most 128 records. A warning and records are
        // mutually exclusive, since a warning is only produced when the initial read failed and
        // the list is empty.
        if (checkedObservedAt <= 0 || snapshot.size() > 128 ||
                (!checkedWarning.isEmpty() && !snapshot.isEmpty())) {
            throw new IllegalArgumentException("绑定结果或采集时间错误");
        }
        ArchiveJob.setEnabled(context, false);
        AuthVault vault = new AuthVault(context, owner);
        // The auth is sealed before the transaction opens; only saveSealed runs inside it.
        ContentValues sealed = vault.seal(authorized);
        int number;
        String sync;
        try (BattleStore store = new BattleStore(context)) {
            SQLiteDatabase database =
                    store.getWritableDatabase();
            // Account registration, record save or queueing, sealed auth and binding row commit
            // together. endTransaction in finally rolls everything back unless
            // setTransactionSuccessful was reached.
            database.beginTransactionNonExclusive();
            int count;
            try {
                store.register(authorized.account, authorized.name);
                // In cloud mode, records are queued through enqueueBinding, which returns the
                // batch id, and number stays 0; with a warning nothing is queued. In local mode
                // store.save returns the newly added count.
                if (CloudSync.enabled(context)) {
                    number = 0;
                    sync = checkedWarning.isEmpty() ? CloudSync.enqueueBinding(context, database,
                            owner, authorized.account, authorized.name, snapshot,
                            checkedObservedAt) : "";
                } else {
                    number = checkedWarning.isEmpty() ? store.save(authorized.account,
                            snapshot, checkedObservedAt) : 0;
                    sync = "";
                }
                AuthVault.saveSealed(database, sealed);
                count = snapshot.size();
                store.recordBinding(checkedTrace, authorized, checkedWarning,
                        number, count, checkedObservedAt, owner);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            DiagnosticLog.Trace committedTrace = DiagnosticLog.current();
            if (committedTrace != null) {
                committedTrace.detail("data_state", "committed");
                committedTrace.event("local_committed", 0);
            }
            // Checked after the commit. The data stays under the original owner, but the exception
            // makes the caller report a save failure.
            if (owner != null) {
                ProductSession current = CloudSync.session(context);
                if (!current.user.equals(owner.user)
                        || !current.endpoint.equals(owner.endpoint)) {
                    throw new IOException("营地账号已变化，授权保存在原账号下");
                }
            }
            // Example: local mode, no warning, 5 records of which 3 are new gives "账号已连接，已归档新增 3
            // 场对局"; cloud mode always reports waiting for cloud confirmation.
            String result = CloudSync.enabled(context) ?
                    "游戏账号已连接，采集数据等待云端确认" :
                    !checkedWarning.isEmpty() ? "账号已连接。" + checkedWarning :
                    snapshot.isEmpty() ? "账号已连接，暂无近期对局" :
                    "账号已连接，已归档新增 " + number + " 场对局";
            // status_kind is success for a local save without a warning, pending with an owner,
            // and error with a warning. last_success uses the observation time only in the local
            // success case, and otherwise keeps the store's value.
            boolean displayCommitted = context.getSharedPreferences(
                    "state", Context.MODE_PRIVATE).edit()
                    .putString("last_account", authorized.account)
                    .putString("status_account", authorized.account)
                    .putString("status_kind", checkedWarning.isEmpty() ?
                            owner == null ? "success" : "pending" : "error")
                    .putBoolean("auth_required", false)
                    .putLong("last_success", checkedWarning.isEmpty() &&
                            owner == null ? checkedObservedAt : store.lastSuccess(authorized.account))
                    .putString("status", result)
                    .putString("binding_sync_warning", checkedWarning)
                    .putInt("binding_new_count", number)
                    .putInt("binding_record_count", count)
                    .putString("binding_complete_trace", checkedTrace)
                    .putString("binding_batch_id", sync)
                    .putString("binding_owner", owner == null ? "" : owner.user)
                    .putString("binding_endpoint", owner == null ? "" : owner.endpoint)
                    .commit();
            // The account is selected for display only after the preferences were written; a
            // failed selection is only logged.
            if (displayCommitted && !AuthVault.select(context, authorized.account,
                    "binding_saved_selected", owner)) {
                DiagnosticLog.event(checkedTrace, "binding_display_state_unpublished", 0);
            }
            if (!displayCommitted) {
                DiagnosticLog.event(checkedTrace, "binding_display_state_unpublished", 0);
                DiagnosticLog.Trace cacheTrace = DiagnosticLog.current();
                if (cacheTrace != null) {
                    cacheTrace.detail("data_state", "committed");
                    cacheTrace.event("display_cache_failed_after_commit", 0);
                }
            }
        }
        // Runs after the store is closed and only when a batch was queued.
        if (!sync.isEmpty()) Diagnostics.link(sync);
        if (CloudSync.enabled(context)) UploadJob.schedule(context);
        vault.retireLegacy();
        ConnectionConfig.remember(context, authorized);
        DiagnosticLog.event(checkedTrace, "bound_new_record_count", number);
        return number;
    }

    /**
     * Checks that the session still matches and the batch id has UUID shape, then fetches the
     * batch. It requires the same batch_id, a positive committed_at_ms and input_count equal to
     * loadedCount; with 12 records loaded and 11 reported, it fails. The session is checked again
     * after the request.
     */
    private void confirmArchive(long generation) throws Exception {
        ProductSession current = CloudSync.session(context);
        if (productOwner == null ||
                !current.user.equals(productOwner.user) ||
                !current.endpoint.equals(productOwner.endpoint)) {
            throw new IOException("营地账号已变化");
        }
        // Requires the 8-4-4-4-12 hexadecimal layout, so an empty bindingBatch fails here before
        // any request.
        if (!bindingBatch.matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            throw new IOException("保存结果需要在战绩页核对");
        }
        JSONObject response = new CloudApi(current.endpoint)
                .request("GET", "/v1/batches/" + bindingBatch, null, current.token);
        if (!bindingBatch.equals(response.getString("batch_id")) ||
                response.getLong("committed_at_ms") <= 0 ||
                response.getInt("input_count") != loadedCount) {
            throw new IOException("归档回执不匹配");
        }
        ProductSession latest = CloudSync.session(context);
        if (!latest.user.equals(current.user) ||
                !latest.endpoint.equals(current.endpoint)) {
            throw new IOException("营地账号已变化");
        }
        if (mode.wechat()) {
            WechatBindingSession.event(traceId, "wechat_archive", "confirmed", "");
        }
        post(generation, () -> {
            archiveConfirmed = true;
            confirmedCount = response.optInt("input_count");
            move(Phase.DONE);
        });
    }

    /**
     * True only when the pending queue holds this batch for the owner with retry_at at
     * Long.MAX_VALUE. Any error or missing row gives false.
     */
    boolean archiveBlocked() {
        if (productOwner == null) return false;
        try (CloudPending queue = new CloudPending(context);
             Cursor row = queue.getReadableDatabaseForCheck().rawQuery(
                     "SELECT retry_at FROM pending WHERE id=? AND user_id=? AND endpoint=?",
                     new String[]{bindingBatch, productOwner.user,
                             productOwner.endpoint})) {
            return row.moveToFirst() && row.getLong(0) == Long.MAX_VALUE;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Empty when no product session was captured for this attempt.
     */
    String campUser() {
        return productOwner == null ? "" : productOwner.user;
    }

    String campEndpoint() {
        return productOwner == null ? "" : productOwner.endpoint;
    }

    /**
     * Falls back to the current session when none was captured; any failure returns an empty
     * string.
     */
    String campEmail() {
        try {
            ProductSession current = productOwner == null ?
                    CloudSync.session(context) : productOwner;
            return current.email;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * True when no owner was captured, the session changed, or reading the session fails.
     */
    boolean archiveLoginRequired() {
        try {
            ProductSession current = CloudSync.session(context);
            return productOwner == null ||
                    !current.user.equals(productOwner.user) ||
                    !current.endpoint.equals(productOwner.endpoint);
        } catch (Exception ignored) {
            return true;
        }
    }

    /**
     * Runs only from ARCHIVE_ERROR. The session check and generation read happen under
     * ProductSession.LOCK. A mismatch keeps ARCHIVE_ERROR with a message, and the generation is
     * passed to flush.
     */
    void retryArchive() {
        if (phase != Phase.ARCHIVE_ERROR) return;
        final long generation = this.generation;
        final String expected;
        try {
            synchronized (ProductSession.LOCK) {
                ProductSession current = CloudSync.session(context);
                if (productOwner == null || !current.user.equals(productOwner.user)
                        || !current.endpoint.equals(productOwner.endpoint)) {
                    throw new IOException("请重新登录原营地账号");
                }
                expected = ProductSession.generation();
            }
        } catch (Exception ignored) {
            post(generation, () -> {
                message = "上传尚未确认，游戏授权和待上传数据仍保留。";
                move(Phase.ARCHIVE_ERROR);
            });
            return;
        }
        move(Phase.ARCHIVING);
        operation = worker.submit(() -> {
            try {
                // Flushes the queue before checking the server receipt; either failure returns to
                // ARCHIVE_ERROR.
                CloudSync.flush(context, true, null, expected);
                confirmArchive(generation);
            } catch (Exception ex) {
                post(generation, () -> {
                    message = "上传尚未确认，游戏授权和待上传数据仍保留。";
                    move(Phase.ARCHIVE_ERROR);
                });
            }
        });
    }

    /**
     * Returns false only while SAVING; finished or archiving bindings return true unchanged.
     */
    boolean exit() {
        return exit(Phase.CANCELLED);
    }

    void restart() {
        exit(Phase.START);
    }

    /**
     * A completed save is never undone. Otherwise the generation is bumped first, the game request
     * is cancelled only if one had started, and the worker future is interrupted.
     */
    private boolean exit(Phase nextPhase) {
        if (phase == Phase.SAVING) return false;
        if (phase != Phase.DONE && phase != Phase.ARCHIVING &&
                phase != Phase.ARCHIVE_ERROR) {
            if (mode.wechat()) {
                WechatBindingSession.event(traceId, "wechat_binding",
                        "cancelled", "");
                WechatBindingSession.clear(context, traceId);
            }
            DiagnosticLog.event(traceId, "account_binding_cancelled", 0);
            // Computed before move changes the phase.
            boolean remoteRequestStarted = phase == Phase.CONNECTING ||
                    phase == Phase.READING;
            generation++;
            main.removeCallbacks(waiting);
            if (remoteRequestStarted) GameClient.cancel(traceId);
            if (operation != null) operation.cancel(true);
            cleanupQq();
            account = null;
            records = Collections.emptyList();
            move(nextPhase);
        }
        return true;
    }

    /**
     * WeChat reopens the child activity. QQ only flags returnedWithoutResult so the view can
     * react.
     */
    void awaitResult() {
        if (phase == Phase.AUTHORIZING) {
            if (mode.wechat()) {
                reopenAuthorization();
                return;
            }
            returnedWithoutResult = true;
            notifyView();
        }
    }

    long authorizationGeneration() {
        return generation;
    }

    /**
     * Restarts the 12-second timer and hides the slow notice without changing the phase.
     */
    void keepWaiting() {
        slow = false;
        main.removeCallbacks(waiting);
        main.postDelayed(waiting, 12_000);
        notifyView();
    }

    /**
     * Ignored when the attempt was replaced, so a late failure cannot overwrite a newer attempt's
     * state.
     */
    private void fail(String text, long expected) {
        if (generation != expected) return;
        message = text;
        move(Phase.ERROR);
        context.getSharedPreferences("auth_diagnostics", Context.MODE_PRIVATE).edit()
                .putString("stage", "not_completed").commit();
    }

    /**
     * Clears the saved QR handoff, drops the SDK session and logs out. It removes every WebView
     * cookie, not only those from QQ, and flushes once the removal completes.
     */
    private void cleanupQq() {
        QqQrHandoff.clearSaved(context);
        if (sdk != null) {
            sdk.getQQToken().removeSession(GAME_APP_ID);
            sdk.logout(context);
            sdk = null;
        }
        CookieManager cookies = CookieManager.getInstance();
        cookies.removeAllCookies(ignore -> CookieManager.getInstance().flush());
    }

    /**
     * Unfinished attempts are cancelled. During SAVING the blocker is left for the worker's
     * finally to remove. Pending main-thread posts are dropped, and shutdown lets the running task
     * finish while accepting no new ones.
     */
    @Override
    public void onDestroy() {
        if (phase != Phase.SAVING && phase != Phase.DONE &&
                phase != Phase.ARCHIVING && phase != Phase.ARCHIVE_ERROR) exit();
        if (phase != Phase.SAVING) UPDATE_BLOCKERS.remove(traceId);
        main.removeCallbacksAndMessages(null);
        worker.shutdown();
        super.onDestroy();
    }
}
