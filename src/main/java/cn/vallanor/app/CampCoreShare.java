/*
 * Serves the battle-sharing bridge calls: getting or reusing a share link for a recorded battle,
 * copying or sending its text, reading and accepting the sharing agreement, opening a shared
 * battle by code, and preparing then starting native replay of it. run wraps most methods in a
 * diagnostic trace and classifies their results, while dispatch applies the login gate, checks
 * parameters exactly and maps cloud HTTP failures to envelope error codes. Each call captures the
 * session generation first, and sameSession rechecks it and the user, endpoint and token before
 * anything is cached or shown, so a mid-call account switch fails with account_changed. The
 * preparations map ties each shared view to its current preparation id: prepare issues it and
 * start consumes it, both under the map's lock.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.vallanor.player.ReplayRun;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CampCoreShare {
    /**
     * Maps a shared viewId to its current preparation id. Every read and write synchronizes on the
     * map itself. Removal by sharedBattleRelease, by start, or replacement by a later prepare
     * makes any older id stale.
     */
    private static final Map<String, String> preparations = new HashMap<>();
    /**
     * Maps bridge method names to trace names. A method missing here, such as sharedBattleRelease,
     * runs through dispatch with no trace at all.
     */
    private static final Map<String, String> TRACES = new HashMap<>();
    /**
     * One worker with a queue of 8 and DiscardPolicy: while one event runs and 8 wait, further
     * play-start events are dropped silently instead of blocking the caller.
     */
    private static final ExecutorService EVENTS = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8),
            new ThreadPoolExecutor.DiscardPolicy());
    static {
        TRACES.put("shareAgreementsRead", "share_agreements_read");
        TRACES.put("shareAgreementsAccept", "share_agreements_accept");
        TRACES.put("battleShareGet", "share_link_get");
        TRACES.put("battleShareCopy", "share_link_copy");
        TRACES.put("battleShareSend", "share_link_send");
        TRACES.put("sharedBattleOpen", "shared_battle_open");
        TRACES.put("sharedReplayPrepare", "shared_replay_prepare");
        TRACES.put("sharedReplayStart", "shared_replay_start");
    }

    private CampCoreShare() {}

    /**
     * Classifies a traced response: ok false is "failed" with the lowercased code, or "unknown" if
     * it has none. Only a Boolean false in "accepted" counts as "rejected"; a missing or
     * non-Boolean accepted is a success.
     */
    static String run(Context context, Activity activity, String method,
                      JSONObject params) throws Exception {
        String traced = TRACES.get(method);
        if (traced == null) {
            return dispatch(context, activity, method, params);
        }
        String response; try (DiagnosticLog.Trace trace = DiagnosticLog.start(traced)) {
            try {
                response = dispatch(context, activity, method, params);
                JSONObject value = new JSONObject(response);
                if (!value.optBoolean("ok")) {
                    trace.result("failed", value.optString("code", "unknown")
                            .toLowerCase(Locale.ROOT));
                } else if (Boolean.FALSE.equals(value.opt("accepted"))) {
                    trace.result("rejected", value.optString("reason", "unknown")
                            .toLowerCase(Locale.ROOT));
                } else trace.success();
            } catch (Exception throwable) {
                trace.failure(throwable, false);
                if (throwable instanceof ShareFailure) {
                    trace.detail("error_code", ((ShareFailure) throwable).code);
                } else if (throwable instanceof CampCoreService.BadRequest) {
                    trace.detail("error_code", "bad_request");
                } else if (throwable instanceof DiagnosticLog.ReplayFailure) {
                    // A ReplayFailure is turned into an envelope instead of being rethrown: code
                    // account_changed becomes STALE and any other code UNSUPPORTED.
                    DiagnosticLog.ReplayFailure failure =
                            (DiagnosticLog.ReplayFailure) throwable;
                    return CampCoreEnvelope.fail(
                            "account_changed".equals(failure.code)
                                    ? "STALE" : "UNSUPPORTED",
                            failure.getMessage());
                }
                throw throwable;
            }
        }
        return response;
    }

    private static String dispatch(Context context, Activity activity, String method,
                                   JSONObject params) throws Exception {
        try {
            // Captured before any work so that every later sameSession check compares against the
            // state at the start of the call.
            String generation = ProductSession.generation();
            // Login gate only for the battleShare* and shareAgreements* methods. sharedBattleOpen
            // checks login itself, after remembering the code, and the replay and release methods
            // have no check here.
            if ((method.startsWith("battleShare")
                    || method.startsWith("shareAgreements"))
                    && CloudSync.currentSession(context) == null) {
                return CampCoreEnvelope.fail("AUTH_REQUIRED", "请先登录营地账号。");
            }
            switch (method) {
                case "battleShareGet":
                    // A cached link is keyed by session, account and record. It is reused only if
                    // it still passes validateLink; otherwise a new one is created by POST,
                    // validated and stored.
                    exact(params, "accountId", "recordId");
                    String accountId = account(params), recordId = record(params);
                    ProductSession session = CloudSync.session(context);
                    String key = key(session, accountId, recordId);
                    DiagnosticLog.Trace trace = DiagnosticLog.current();
                    if (trace != null) trace.stage("cache");
                    JSONObject value = cached(context, key);
                    if (value != null) {
                        // Any validation failure on a cached entry, such as expiry or a changed
                        // share origin, discards it and forces a new link rather than failing the
                        // call.
                        try { validateLink(context, value); } catch (Exception ignored) {
                            value = null;
                        }
                    }
                    if (value == null) {
                        if (trace != null) trace.stage("create");
                        String archiveId = CloudSync.archiveId(session, accountId);
                        value = new CloudApi(session.endpoint).request("POST",
                                "/v1/archives/" + archiveId + "/battles/"
                                        + recordId + "/share", new JSONObject(), session.token);
                        validateLink(context, value);
                        // The write happens under ProductSession.LOCK after the session is
                        // rechecked, so a link fetched for an account that has since changed is
                        // never stored. commit writes synchronously before the lock is released.
                        synchronized (ProductSession.LOCK) {
                            sameSession(context, session, generation);
                            context.getSharedPreferences("share-cache", 0).edit()
                                    .putString(cacheKey(key), value.toString())
                                    .commit();
                        }
                    }
                    // Rechecked on the cached path too, before the code is handed to
                    // ClipboardShareLink and returned.
                    sameSession(context, session, generation);
                    ClipboardShareLink.remember(context, value.getString("code"));
                    return CampCoreEnvelope.ok(new JSONObject()
                            .put("code", value.getString("code"))
                            .put("url", value.getString("url"))
                            .put("created_at_ms", value.getLong("created_at_ms"))
                            .put("expires_at_ms", value.getLong("expires_at_ms")));
                case "battleShareCopy":
                case "battleShareSend":
                    // The code must match the link cached for this exact session, account and
                    // record, so battleShareGet must have run first in the same session; otherwise
                    // link_stale.
                    exact(params, "accountId", "recordId", "code", "text");
                    ProductSession shareSession = CloudSync.session(context);
                    accountId = account(params);
                    recordId = record(params);
                    String code = string(params, "code"), text = string(params, "text");
                    value = cached(context, key(shareSession, accountId, recordId));
                    if (value == null || !code.equals(value.optString("code"))) {
                        throw new ShareFailure("link_stale", "分享链接已失效，请重新获取");
                    }
                    validateLink(context, value);
                    sameSession(context, shareSession, generation);
                    if (activity == null || activity.isFinishing()) {
                        throw new ShareFailure("page_closed", "页面已关闭");
                    }
                    // The text to share must contain the cached link's URL verbatim.
                    if (!text.contains(value.getString("url"))) {
                        throw new CampCoreService.BadRequest();
                    }
                    // The clipboard and the share chooser are used on the main thread. The calling
                    // thread blocks on the latch until the posted runnable finishes, and the
                    // one-slot array carries any exception back so it is rethrown here.
                    CountDownLatch done = new CountDownLatch(1);
                    Exception[] errors = new Exception[1];
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            // Checked again on the main thread because the page may have finished
                            // between the earlier check and this posted task running.
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                throw new ShareFailure("page_closed", "页面已关闭");
                            }
                            sameSession(context, shareSession, generation);
                            if (method.equals("battleShareCopy")) {
                                ((ClipboardManager) context.getSystemService(
                                        Context.CLIPBOARD_SERVICE)).setPrimaryClip(
                                        ClipData.newPlainText("对局分享", text));
                            } else {
                                activity.startActivity(Intent.createChooser(new Intent(
                                        Intent.ACTION_SEND).setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, text), "分享对局"));
                            }
                        } catch (Exception exception) { errors[0] = exception; }
                        finally { done.countDown(); }
                    });
                    // Waits with no timeout until the posted task has counted down.
                    done.await();
                    if (errors[0] != null) throw errors[0];
                    return CampCoreEnvelope.ok(new JSONObject().put("accepted", true));
                // Accepts the agreement state only if current_version is the one supported version
                // string and accepted_current is a real Boolean; anything else is
                // agreement_state_invalid. The result is cached per session.
                case "shareAgreementsRead":
                    exact(params);
                    session = CloudSync.session(context);
                    try {
                        JSONObject resource = new CloudApi(session.endpoint).request("GET",
                                "/v1/me", null, session.token).getJSONObject("agreements");
                        if (!"2026-11-05-share".equals(
                                resource.getString("current_version"))
                                || !(resource.opt("accepted_current") instanceof Boolean)) {
                            throw new ShareFailure("agreement_state_invalid", "协议状态无效");
                        }
                        boolean acceptedCurrent = resource.getBoolean("accepted_current");
                        cacheAgreement(context, session, generation, acceptedCurrent);
                        return CampCoreEnvelope.ok(new JSONObject()
                                .put("currentVersion", "2026-11-05-share")
                                .put("acceptedCurrent", acceptedCurrent));
                    } catch (CloudApi.Failure failure) {
                        // HTTP failures go unchanged to the status mapping at the end of dispatch,
                        // not to the offline fallback below.
                        throw failure;
                    } catch (SocketException | SocketTimeoutException
                             | UnknownHostException uncertain) {
                        // Offline: fall back to a previously cached acceptance for this session
                        sameSession(context, session, generation);
                        // Only a cached true answers offline. A cached false or no entry rethrows
                        // the network error, and the session is rechecked before the cache is
                        // read.
                        if (context.getSharedPreferences("share-cache", 0)
                                .getBoolean(agreementKey(session), false)) {
                            return CampCoreEnvelope.ok(new JSONObject()
                                    .put("currentVersion", "2026-11-05-share")
                                    .put("acceptedCurrent", true));
                        }
                        throw uncertain;
                    }
                case "shareAgreementsAccept":
                    // Both versions must equal the one supported version string. The two shareText
                    // calls run before the request, so an exception from either stops the
                    // acceptance before anything is sent.
                    exact(params, "termsVersion", "privacyVersion");
                    session = CloudSync.session(context);
                    String terms = string(params, "termsVersion");
                    String privacy = string(params, "privacyVersion");
                    if (!"2026-11-05-share".equals(terms)
                            || !terms.equals(privacy)) {
                        throw new CampCoreService.BadRequest();
                    }
                    ProductAgreements.shareText(context, false);
                    ProductAgreements.shareText(context, true);
                    JSONObject resource = new CloudApi(session.endpoint).request("POST",
                            "/v1/me/agreements", new JSONObject()
                                    .put("terms_version", terms)
                                    .put("privacy_version", privacy), session.token);
                    // The receipt must echo the submitted version with accepted true. Only then is
                    // the acceptance cached for this session.
                    if (!terms.equals(resource.optString("version"))
                            || !resource.optBoolean("accepted")) {
                        throw new ShareFailure("agreement_receipt_invalid", "协议回执无效");
                    }
                    cacheAgreement(context, session, generation, true);
                    return CampCoreEnvelope.ok(new JSONObject()
                            .put("version", terms).put("accepted", true));
                case "sharedBattleOpen":
                    exact(params, "code");
                    // The code is remembered before the login check, so it is kept even when
                    // AUTH_REQUIRED is returned.
                    ClipboardShareLink.remember(context, string(params, "code"));
                    if (CloudSync.currentSession(context) == null) {
                        return CampCoreEnvelope.fail("AUTH_REQUIRED", "请先登录营地账号。");
                    }
                    return CampCoreEnvelope.ok(SharedBattleView.open(
                            context, string(params, "code")));
                case "sharedBattleRelease":
                    exact(params, "viewId");
                    String viewId = string(params, "viewId");
                    // The preparation is removed under the same lock that prepare and start use,
                    // so a concurrent prepare or start sees its id gone and answers STALE.
                    synchronized (preparations) {
                        preparations.remove(viewId);
                        SharedBattleView.release(context, viewId);
                    }
                    return CampCoreEnvelope.ok(new JSONObject().put("released", true));
                case "sharedReplayPrepare":
                    return prepare(context, params);
                case "sharedReplayStart":
                    return start(context, activity, params);
                default: throw new CampCoreService.BadRequest();
            }
        } catch (CloudApi.Failure failure) {
            // Status mapping: 401 is AUTH_REQUIRED, 404 is NOT_FOUND, 410 is STALE, and any other
            // status, for example 500, is NETWORK. The retry delay and server code are carried
            // into the envelope.
            return CampCoreEnvelope.fail(failure.status == 401 ? "AUTH_REQUIRED"
                    : failure.status == 404 ? "NOT_FOUND"
                    : failure.status == 410 ? "STALE" : "NETWORK",
                    failure.getMessage(), failure.retryAfterMs, failure.code);
        }
    }

    /**
     * download may be absent, JSON null, "wifi" or "mobile". The id is reused only when one exists
     * and a download is requested. For example, a call without download issues A, a "wifi" call
     * reuses A and starts the resource download tagged with A, and a later call without download
     * replaces A with B, so starting with A is stale.
     */
    private static String prepare(Context context, JSONObject params) throws Exception {
        exact(params, "viewId", "download");
        String viewId = string(params, "viewId");
        String download = params.has("download") && !params.isNull("download")
                ? string(params, "download") : null;
        if (download != null && !download.equals("wifi") && !download.equals("mobile")) {
            throw new CampCoreService.BadRequest();
        }
        ReplayPrepareActivity.validateDevice();
        String id;
        synchronized (preparations) {
            // The replay file is read and checked against the viewer account while holding the
            // lock, so the view cannot be released part-way through validation.
            File replay = SharedBattleView.file(context, viewId);
            JSONObject metadata = SharedBattleView.metadata(context, viewId);
            CampCoreValidation.validateReplay(Files.readAllBytes(replay.toPath()),
                    metadata.getString("viewer_account_id"));
            id = preparations.get(viewId);
            if (id == null || download == null) {
                id = UUID.randomUUID().toString();
                preparations.put(viewId, id);
            }
        }
        ReplayResources resources = new ReplayResources(context);
        String owner = "shared:" + viewId;
        JSONObject snapshot = CampCoreS1Task.resources(context);
        // If resources are missing, a requested download is started, on mobile data only for
        // "mobile", and the snapshot is refreshed. It starts under the lock and only if the id is
        // still current, so a released view never triggers it. Without download, an unknown total
        // (0 or less) is filled from the described byte size, and errors there are ignored.
        if (!snapshot.optBoolean("ready")) {
            if (download != null) {
                synchronized (preparations) {
                    if (!id.equals(preparations.get(viewId))) {
                        return CampCoreEnvelope.fail("STALE", "分享页面已关闭");
                    }
                    CampCoreS1Task.startResource(context, resources,
                            download.equals("mobile"), null, owner, id);
                }
                snapshot = CampCoreS1Task.resources(context);
            } else if (snapshot.optLong("total") <= 0) {
                try {
                    long size = resources.describe().optLong("bytes");
                    if (size > 0) snapshot.put("total", size);
                } catch (Exception ignored) {}
            }
        }
        // The resource work above runs unlocked, so the id is checked once more in case a release
        // or a newer prepare replaced it meanwhile.
        synchronized (preparations) {
            if (!id.equals(preparations.get(viewId)))
                return CampCoreEnvelope.fail("STALE", "分享页面已关闭");
        }
        // The message depends on whether resources are ready, otherwise on whether a download was
        // requested.
        return CampCoreEnvelope.ok(new JSONObject().put("accepted", true)
                .put("preparationId", id)
                .put("device", "ok")
                .put("resources", snapshot)
                .put("message", snapshot.optBoolean("ready") ? "回放资源已就绪"
                        : download != null ? "正在准备本机回放资源" : "本机回放资源尚未准备"));
    }

    /**
     * Order: the preparation id must match, the page must be alive, the device valid, nothing
     * already playing (rejected "busy"), and resources ready. Then the id is rechecked and
     * consumed under the lock, so a second start with the same id returns STALE.
     */
    private static String start(Context context, Activity activity, JSONObject params)
            throws Exception {
        exact(params, "viewId", "preparationId");
        String viewId = string(params, "viewId");
        String preparationId = string(params, "preparationId");
        synchronized (preparations) {
            if (!preparationId.equals(preparations.get(viewId))) {
                return CampCoreEnvelope.fail("STALE", "回放准备已失效");
            }
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return CampCoreEnvelope.fail("STALE", "页面已关闭");
        }
        ReplayPrepareActivity.validateDevice();
        if (ReplayResources.playing(context)) {
            return CampCoreEnvelope.rejected("busy",
                    CampCoreS1Task.busyMessage(context));
        }
        if (ReplayResources.ready(context) == null) {
            return CampCoreEnvelope.fail("UNSUPPORTED", "回放资源尚未准备完成");
        }
        JSONObject metadata = SharedBattleView.metadata(context, viewId);
        JSONObject record = metadata.getJSONObject("record");
        JSONObject replay = metadata.getJSONObject("replay");
        String viewer = metadata.getString("viewer_account_id");
        String hash = replay.getString("sha256");
        synchronized (preparations) {
            if (!preparationId.equals(preparations.get(viewId))) {
                return CampCoreEnvelope.fail("STALE", "回放准备已失效");
            }
            // The view is retained before its preparation is removed. The catch below unretains it
            // if anything after this point throws, which keeps retain and release balanced.
            SharedBattleView.retain(context, viewId);
            preparations.remove(viewId);
        }
        try {
            Uri uri = ReplayFiles.sharedUri(context, viewId);
            JSONObject evidence = BattleStatistics.expected(new BattleRecord(
                    record.getString("record_id"), 0, record.getInt("own_slot"),
                    record.getJSONObject("raw")), viewer);
            // A non-string replay_version appears as "unknown" in the evidence but is passed to
            // bind as null.
            Object version = replay.opt("replay_version");
            evidence.put("replay_version", version instanceof String
                    ? version : "unknown");
            ReplayHotVersion.bind(evidence, version instanceof String
                    ? (String) version : null, "shared", hash);
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setClassName(context,
                            "cn.vallanor.app.ReplayPrepareActivity")
                    .setDataAndType(uri, "application/json")
                    .putExtra("shared_view_id", viewId)
                    .putExtra("viewer_account", viewer)
                    .putExtra("record_id", record.getString("record_id"))
                    .putExtra("replay_expected_sha", hash)
                    .putExtra("replay_evidence", evidence.toString())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The clip data together with FLAG_GRANT_READ_URI_PERMISSION lets the launched
            // activity read the shared replay URI.
            intent.setClipData(ClipData.newRawUri("对局回放", uri));
            // The playback request is registered before launch. If startActivity throws, it is
            // closed with preparationClosed and the exception is rethrown, and the outer catch
            // then unretains the view.
            String requestId = ReplayRun.requestPlayback(intent);
            try {
                activity.startActivity(intent);
            } catch (Exception exception) {
                ReplayRun.preparationClosed(intent, false);
                throw exception;
            }
            // The play event is sent only after a successful launch. The response's generation is
            // 0 if replay-resources has never stored one.
            playStarted(context, metadata.optString("code"));
            return CampCoreEnvelope.ok(new JSONObject().put("accepted", true)
                    .put("playback", "starting").put("generation",
                            context.getSharedPreferences("replay-resources", 0)
                                    .getLong("generation", 0))
                    .put("message", "已提交原生回放请求。")
                    .put("preparationId", preparationId)
                    .put("playbackRequestId", requestId));
        } catch (Exception exception) {
            SharedBattleView.unretain(context, viewId);
            throw exception;
        }
    }

    /**
     * Reports a play-start attempt in the background. Invalid codes, including the empty string
     * optString gives for a missing code, are skipped. The application context is used inside the
     * task, and the diagnostic context is captured on the calling thread so the worker's trace is
     * linked to the caller. Failures are only traced and never reach the caller.
     */
    private static void playStarted(Context context, String code) {
        if (!CloudApi.validShareCode(code)) return;
        Context app = context.getApplicationContext();
        DiagnosticLog.Context caller = DiagnosticLog.capture();
        EVENTS.execute(() -> {
            try (DiagnosticLog.Trace trace =
                         DiagnosticLog.start("shared_play_event", caller)) {
                try {
                    CloudSync.api(app).sharedEvent(code, "play_start_attempt");
                    trace.success();
                } catch (Exception exception) {
                    trace.failure(exception, false);
                }
            }
        });
    }

    /**
     * A link is valid only if the code passes validShareCode, created_at_ms is positive and
     * expires_at_ms is strictly in the future. The URL must also equal the configured share origin
     * plus "/b/" plus the code.
     */
    private static void validateLink(Context context, JSONObject value) throws Exception {
        String code = value.getString("code"), link = value.getString("url");
        if (!CloudApi.validShareCode(code) || value.getLong("created_at_ms") <= 0
                || value.getLong("expires_at_ms") <= System.currentTimeMillis()) {
            throw new ShareFailure("link_expired", "分享链接已失效");
        }
        JSONObject config; try (InputStream input =
                                         context.getAssets().open("cloud-config.json")) {
            config = new JSONObject(QqLoginActivity.read(input, 4096));
        }
        String origin = config.optString("share_origin", ""); URI uri = new URI(origin);
        // The origin must be https with a host, no user info, query or fragment, and a path that
        // is empty or "/". A missing share_origin yields an empty URI, which fails here as
        // share_origin_missing.
        if (!"https".equals(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                || uri.getRawFragment() != null
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new ShareFailure("share_origin_missing", "分享地址尚未配置");
        }
        // A trailing slash on the origin is dropped before "/b/" is appended, so both
        // "/"-terminated and bare origins produce the same expected URL.
        String expected = (origin.endsWith("/") ? origin.substring(0, origin.length() - 1)
                : origin) + "/b/" + code;
        if (!link.equals(expected)) throw new ShareFailure("share_url_mismatch", "分享地址校验失败");
    }

    /**
     * Preference names are the SHA-256 of the UTF-8 key, so the joined endpoint, user, token and
     * ids never appear as names themselves.
     */
    private static String cacheKey(String value) throws Exception {
        return CloudApi.sha256(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Includes the token and the version string, so a new token or a different agreement version
     * never reuses an old acceptance. The prefix keeps these entries apart from link entries in
     * the same file.
     */
    private static String agreementKey(ProductSession session) throws Exception {
        return "agreement:" + cacheKey(session.endpoint + "\n"
                + session.user + "\n" + session.token + "\n2026-11-05-share");
    }

    /**
     * Newline-joined, so a change to any of endpoint, user, token, account or record selects a
     * different cache entry.
     */
    private static String key(ProductSession session, String accountId,
                              String recordId) {
        return session.endpoint + "\n" + session.user + "\n" + session.token + "\n"
                + accountId + "\n" + recordId;
    }

    /**
     * A missing entry reads as "" and returns null, and unparseable text also returns null, so
     * both count as a cache miss.
     */
    private static JSONObject cached(Context context, String key) throws Exception {
        String text = context.getSharedPreferences("share-cache", 0)
                .getString(cacheKey(key), "");
        try { return text.isEmpty() ? null : new JSONObject(text); }
        catch (Exception ignored) { return null; }
    }

    /**
     * Writes under ProductSession.LOCK after a session recheck, so a result fetched for a previous
     * account is never cached under the current one.
     */
    private static void cacheAgreement(Context context, ProductSession session,
                                       String generation, boolean value) throws Exception {
        synchronized (ProductSession.LOCK) {
            sameSession(context, session, generation);
            context.getSharedPreferences("share-cache", 0).edit()
                    .putBoolean(agreementKey(session), value).commit();
        }
    }

    /**
     * Fails if the generation has moved or if the user, endpoint or token differ from those
     * captured at the start. This throws a ShareFailure, not a ReplayFailure, so run rethrows it
     * with error_code account_changed.
     */
    private static void sameSession(Context context, ProductSession expected,
                                    String generation) throws Exception {
        ProductSession current = CloudSync.session(context);
        if (!generation.equals(ProductSession.generation())
                || !expected.user.equals(current.user)
                || !expected.endpoint.equals(current.endpoint)
                || !expected.token.equals(current.token)) {
            throw new ShareFailure("account_changed", "账号已变化");
        }
    }

    /**
     * Turns any InvalidPayload from the exact-keys check into BadRequest, so callers see a single
     * error type.
     */
    private static void exact(JSONObject object, String... names)
            throws CampCoreService.BadRequest {
        try { CampCoreValidation.exact(object, names); }
        catch (CampCoreValidation.InvalidPayload exception) {
            throw new CampCoreService.BadRequest();
        }
    }

    /**
     * The value must be a JSON string of at most 512 characters. Missing keys, JSON null, numbers
     * and a 513-character string all raise BadRequest.
     */
    private static String string(JSONObject object, String name)
            throws CampCoreService.BadRequest {
        Object value = object.opt(name);
        if (!(value instanceof String) || ((String) value).length() > 512) {
            throw new CampCoreService.BadRequest();
        }
        return (String) value;
    }

    /**
     * Adds a game-id format check on top of the string limits.
     */
    private static String account(JSONObject object) throws Exception {
        String value = string(object, "accountId");
        if (!CampCoreValidation.validGameId(value)) throw new CampCoreService.BadRequest();
        return value;
    }

    /**
     * Adds a record-id format check on top of the string limits.
     */
    private static String record(JSONObject object) throws Exception {
        String value = string(object, "recordId");
        if (!CampCoreValidation.validRecordId(value)) throw new CampCoreService.BadRequest();
        return value;
    }

    /**
     * An IOException carrying a machine-readable code. run records the code as error_code while
     * the message holds the user-facing text.
     */
    static final class ShareFailure extends IOException {
        final String code;
        ShareFailure(String code, String message) { super(message); this.code = code; }
    }
}
