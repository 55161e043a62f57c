/*
 * Routes string commands with small JSON payloads from the app's UI host to handlers, and always
 * answers through a Callback on the main looper with a JSON string. request checks the payload and
 * the allowed keys on the calling thread, then runs the handler on a two-thread pool. Read paths
 * cover the account snapshot, paged history, single records, statistics, sync status and network
 * kind. Write paths cover account selection, manual sync start and cancel, unbinding and upload
 * retry. Static state ties the calls together: snapshot records the selection that later sync and
 * status calls must match, and every write checks the caller's sessionId against
 * ProductSession.generation().
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated; every field is static, so all requests in the process share the flights,
 * locks and remembered selection below.
 */
final class CampCoreService {
    static {
        // Runs once when the class loads and hands AppUpdater a hook it can call to learn whether
        // a sync or binding flow is under way.
        AppUpdater.hostBlocksUpdate = CampCoreService::blocksUpdate;
    }

    /**
     * True while either the manual-sync flight or the binding flight is held, whichever thread
     * asks.
     */
    static boolean blocksUpdate() {
        return SYNC.active() || BIND.active();
    }

    /**
     * Each request path hands this exactly one response string, and always posts it to the main
     * looper, including rejections found before any work is queued.
     */
    interface Callback { void complete(String response); }
    /**
     * Used for CampCoreS1 commands, whose handler already returns the encoded response string
     * instead of a JSONObject built here.
     */
    interface RawJob { String run() throws Exception; }
    /**
     * Marker exceptions that error() turns into failure codes. BadRequest means malformed input,
     * StaleRequest means the account or session changed under the request, and Unsupported means
     * no handler produced a result.
     */
    static final class BadRequest extends Exception {}
    private static final class StaleRequest extends Exception {}
    static final class Unsupported extends Exception {}

    /**
     * User-facing texts returned in failure envelopes or account errors. snapshot compares
     * archiveError against RECONFIRM by content to decide whether a reconfirmation notice may be
     * cleared.
     */
    private static final String BAD_REQUEST = "请求无效，请刷新后重试。";
    private static final String STALE = "账号或数据已变化，请重新加载后重试。";
    private static final String INVALID_CREDENTIALS = "云端登录已失效，请重新登录。游戏授权和待上传数据仍保留。";
    private static final String RECONFIRM = "登录状态需要重新确认，请重新登录。待上传数据仍保留。";
    private static final String FAILED = "操作未完成，请稍后重试。";

    /**
     * Raw payload limit, counted in UTF-16 chars before parsing.
     */
    private static final int MAX_INPUT = 8192;
    /** How long the binding command waits for a running sync to end. */
    private static final long BIND_WAIT_MS = 30_000L;
    /**
     * Responses longer than this many chars are swapped for an error in finish, and history also
     * checks it before returning.
     */
    private static final int MAX_OUTPUT = 4 * 1024 * 1024;
    private static final int PAGE_SIZE = 100;
    /**
     * Upper bound on rows scanned in one local query, on rows read across all statistics pages,
     * and on a local history offset.
     */
    private static final int MAX_SCAN = 100_000;
    private static final int MAX_CURSOR = 4096;
    /**
     * Two fixed threads with a bounded queue of 32. Once both threads are busy and the queue is
     * full, execute throws RejectedExecutionException, which submitWork turns into a failure
     * response.
     */
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(
            2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32));
    /**
     * Every Callback.complete call and the binding poll run through this handler, so callers never
     * see a worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Single-holder guards: code goes on only when start() succeeds and must call finish() on
     * every exit path, or later starts are refused. SYNC covers a manual sync from acceptance
     * until its worker ends, and BIND covers the binding flow until the host activity resumes
     * after the login screen.
     */
    private static final CampCoreValidation.Flight SYNC = new CampCoreValidation.Flight();
    private static final CampCoreValidation.Flight BIND = new CampCoreValidation.Flight();
    private static final CampCoreValidation.Flight REPLAY = new CampCoreValidation.Flight();
    /**
     * Held by retryUpload from acceptance until its worker ends, so only one forced flush runs at
     * a time.
     */
    private static final CampCoreValidation.Flight UPLOAD = new CampCoreValidation.Flight();
    /**
     * LIFECYCLE_LOCK guards lifecycleInstalled. ACTION_LOCK makes sync acceptance, operation-id
     * bookkeeping and cancellation atomic. When both ACTION_LOCK and ProductSession.LOCK are
     * needed, ACTION_LOCK is taken first, as cancelSync does.
     */
    private static final Object LIFECYCLE_LOCK = new Object();
    private static final Object ACTION_LOCK = new Object();
    private static boolean lifecycleInstalled;
    /**
     * Set when the login activity resumes and cleared when the host resumes after it, which is the
     * signal that binding has ended.
     */
    private static boolean bindingActivitySeen;
    /**
     * Makes sure the binding wait asks SyncEngine to cancel a running sync at most once.
     */
    private static volatile boolean bindingCancelRequested;
    /**
     * Owner key plus newline plus account of the manual sync now running. runSync sets it and
     * startSync's worker clears it, and status and cancel use it to recognise their own sync.
     */
    private static volatile String syncScope = "";
    /**
     * Operation id and session generation of the accepted manual sync. They are cleared only by
     * the worker that owns that id, so a later sync's ids are never wiped.
     */
    private static volatile String syncOperationId = "";
    private static volatile String syncOperationGeneration = "";
    /**
     * Selection that snapshotJson last resolved, and the generation, owner key and viewed account
     * it was resolved under. requireSelected accepts an account only while these still match the
     * present state.
     */
    private static volatile String resolvedSelected = "";
    private static volatile String resolvedSelectedGeneration = "";
    private static volatile String resolvedSelectedOwner = "";
    /**
     * Pipe-delimited account ids such as "|111|222|", so contains("|" + id + "|") tests whole ids:
     * "|11|" does not match inside "|111|".
     */
    private static volatile String resolvedAccounts = "";
    private static volatile String resolvedViewed = "";
    /**
     * Guards the home archive memory and the replay-notice memory below, which the snapshot and
     * status paths read and write from worker threads.
     */
    private static final Object HOME_RESULT_LOCK = new Object();
    /**
     * Scope is owner key plus newline plus account; syncStateJson only uses homeArchiveId when its
     * own scope matches exactly.
     */
    private static String homeArchiveScope = "";
    private static String homeArchiveId = "";
    /**
     * Memory for newUnavailableReplays: the result key last evaluated, whether the notice decision
     * for it was made, the decision itself, and the record ids announced for that result.
     */
    private static String replayNoticeResult = "";
    private static boolean replayNoticeDecided;
    private static boolean replayNoticeEligible;
    private static final Set<String> replayNoticeRecords = new HashSet<>();
    /**
     * Generation and owner of the last signed-in snapshot, recorded even when no account was
     * selected. requireSelected prefers them over the selection-only fields.
     */
    private static volatile String resolvedSnapshotGeneration = "";
    private static volatile String resolvedSnapshotOwner = "";
    /**
     * Whether the selected account had a local grant when resolved. If so, the fallback selection
     * in snapshotJson needs that account still listed.
     */
    private static volatile boolean resolvedSelectedHadGrant;
    /**
     * Keeps at most one replay-video resume job queued or running.
     */
    private static final CampCoreValidation.Flight CONTINUE_VIDEO = new CampCoreValidation.Flight();

    private CampCoreService() {}

    /**
     * The command is at most 32 chars, the payload at most MAX_INPUT chars, and the payload must
     * parse. Each case then checks the exact key set before anything is queued, so an extra or
     * unknown key fails at once with BAD_REQUEST.
     */
    static void request(Context context, Activity presentation, String command, String inputJson, Callback callback) {
        // Queued work keeps the application context rather than the caller's, so a finished
        // activity is not the context used for stores and preferences.
        Context application = context.getApplicationContext();
        final String operation;
        final JSONObject input;
        try {
            if (command == null || command.length() > 32 || inputJson == null || inputJson.length() > MAX_INPUT)
                throw new BadRequest();
            try { input = CampCoreValidation.parsePayload(inputJson); }
            catch (CampCoreValidation.InvalidPayload invalid) { throw new BadRequest(); }
            operation = command;
            // Called on every request but registers the callbacks only once; it needs the
            // application context obtained above.
            installLifecycle(application);
            // CampCoreS1 is consulted before the switch, so a command it supports never reaches
            // the cases below. A null result there is reported as UNSUPPORTED.
            if (CampCoreS1.supports(operation)) {
                workRaw(() -> {
                    String result = CampCoreS1.run(application, presentation, operation, input);
                    if (result == null) throw new Unsupported();
                    return result;
                }, callback);
                return;
            }
            switch (operation) {
                case "snapshot":
                    exact(input);
                    work(() -> snapshot(application), callback);
                    return;
                case "history":
                    exact(input, "accountId", "fromMs", "toMs", "modeCategory", "modeKey", "deckKey", "cursor", "favoriteOnly");
                    work(() -> history(application, input), callback);
                    return;
                case "detail":
                    exact(input, "accountId", "recordId");
                    work(() -> detail(application, input), callback);
                    return;
                case "statistics":
                    exact(input, "accountId", "fromMs", "toMs", "timezone");
                    work(() -> statistics(application, input), callback);
                    return;
                case "selectAccount":
                    exact(input, "accountId", "sessionId");
                    work(() -> selectAccount(application, input), callback);
                    return;
                case "networkInfo":
                    exact(input);
                    work(() -> networkInfo(application), callback);
                    return;
                case "syncStatus":
                    exact(input, "accountId", "sessionId");
                    work(() -> syncStatus(application, input), callback);
                    return;
                case "sync":
                    exact(input, "accountId", "sessionId");
                    // Scheduled by startSync itself, because the SYNC flight must be taken before
                    // the job is queued.
                    startSync(application, input, callback);
                    return;
                case "cancelSync":
                    exact(input, "accountId", "sessionId", "operationId");
                    // Checks and cancels on a worker thread under both locks; see cancelSync.
                    cancelSync(application, input, callback);
                    return;
                case "bind":
                    exact(input, "accountId");
                    bind(application, presentation, input, callback);
                    return;
                case "unbind":
                    exact(input, "accountId");
                    // Checks ownership and the local grant here, then removes the grant on a
                    // worker; the response comes only after removal.
                    unbind(application, presentation, input, callback);
                    return;
                case "replayGameDownload":
                    exact(input);
                    // Runs on the main looper because it starts an activity.
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the
                    // application context, not an activity. Any failure to open becomes an
                    // INTERNAL envelope.
                    MAIN.post(() -> {
                        try {
                            application.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://sj.qq.com/appdetail/com.tencent.tmgp.supercell.clashroyale"))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            callback.complete(CampCoreEnvelope.ok(new JSONObject()
                                    .put("opened", true)));
                        } catch (Exception exception) {
                            callback.complete(CampCoreEnvelope.fail("INTERNAL", "无法打开官方游戏下载页面"));
                        }
                    });
                    return;
                case "retryUpload":
                    exact(input, "sessionId");
                    // A missing, empty or over-long sessionId throws BadRequest here, before
                    // retryUpload checks its format.
                    retryUpload(application, text(input, "sessionId", true, 64), callback);
                    return;
                default:
                    throw new BadRequest();
            }
        } catch (Exception error) {
            finish(callback, error(error));
        }
    }

    /**
     * Classifies the active network in a fixed order: "none" without internet capability or
     * without an active network, then "metered", then "wifi", else "unmetered". Metered Wi-Fi
     * therefore reports "metered", and a missing ConnectivityManager reports "none".
     */
    private static JSONObject networkInfo(Context context) throws JSONException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        boolean connected = capabilities != null && capabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean wifi = capabilities != null && capabilities.hasTransport(
                NetworkCapabilities.TRANSPORT_WIFI);
        boolean metered = manager != null && manager.isActiveNetworkMetered();
        return new JSONObject().put("kind", !connected ? "none"
                : metered ? "metered" : wifi ? "wifi" : "unmetered");
    }

    /**
     * Queues one background attempt to continue a replay export for the given activity. A second
     * call while one is queued or running returns at once.
     */
    static void continueReplayVideo(Activity activity, BooleanSupplier current) {
        if (!CONTINUE_VIDEO.start()) return;
        try {
            // Failures are only logged. The flight is released in finally, and also when the pool
            // rejects the job, so the guard is never left held.
            WORK.execute(() -> {
                try {
                    CampCoreS1Task.resumeVideo(activity.getApplicationContext(), activity, current);
                } catch (Exception failure) {
                    Log.w("CRReplayVideo",
                            "Queued replay export check will retry", failure);
                } finally {
                    CONTINUE_VIDEO.finish();
                }
            });
        } catch (RejectedExecutionException closed) {
            CONTINUE_VIDEO.finish();
        }
    }

    /**
     * Runs a job whose result is already a string. Thrown exceptions become error envelopes, so
     * the callback gets one answer either way.
     */
    private static void workRaw(RawJob job, Callback callback) {
        submitWork(() -> {
            try { finish(callback, job.run()); }
            catch (Exception error) { finish(callback, error(error)); }
        }, callback);
    }

    private interface Job { JSONObject run() throws Exception; }

    /**
     * Same as workRaw, but the job returns a JSONObject that is serialized on the worker thread.
     */
    private static void work(Job job, Callback callback) {
        submitWork(() -> {
            try { finish(callback, job.run().toString()); }
            catch (Exception error) { finish(callback, error(error)); }
        }, callback);
    }

    /**
     * Returns false after already sending the failure response, so callers only need to release
     * any flight they hold.
     */
    private static boolean submitWork(Runnable job, Callback callback) {
        try {
            WORK.execute(job);
            return true;
        } catch (RejectedExecutionException closed) {
            finish(callback, objectError(FAILED));
            return false;
        }
    }

    /**
     * Length is counted in chars, not bytes. An oversize response is replaced by an error before
     * posting, and the completion is always posted to the main looper, whichever thread calls.
     */
    private static void finish(Callback callback, String response) {
        String completion = response.length() > MAX_OUTPUT
                ? objectError("返回内容过大，请缩小查询范围后重试。")
                : response;
        MAIN.post(() -> callback.complete(completion));
    }

    /**
     * Shape of accept/refuse answers from sync, cancel, select and unbind: a boolean plus a
     * user-facing message.
     */
    private static JSONObject accepted(boolean value, String message) throws JSONException {
        return new JSONObject().put("accepted", value).put("message", message);
    }

    /**
     * Falls back to a generic failure envelope if building the accepted object throws.
     */
    private static String acceptedJson(boolean value, String message) {
        try { return accepted(value, message).toString(); }
        catch (JSONException impossible) { return objectError(FAILED); }
    }

    /**
     * Maps the marker exceptions to their codes. Everything else, including network and JSON
     * failures, becomes INTERNAL with the generic message, so no exception text reaches the UI.
     */
    private static String error(Exception error) {
        if (error instanceof QueryTooLarge)
            return CampCoreEnvelope.fail("TOO_LARGE", "数据量较大，请缩小日期范围后重试。");
        if (error instanceof StaleRequest)
            return CampCoreEnvelope.fail("STALE", STALE);
        if (error instanceof Unsupported)
            return CampCoreEnvelope.fail("UNSUPPORTED", "该操作尚未接入，请稍后重试。");
        if (error instanceof BadRequest)
            return CampCoreEnvelope.fail("BAD_REQUEST", BAD_REQUEST);
        return CampCoreEnvelope.fail("INTERNAL", FAILED);
    }

    private static String objectError(String message) {
        return CampCoreEnvelope.fail("INTERNAL", message);
    }

    static boolean validGameId(String value) {
        return CampCoreValidation.validGameId(value);
    }

    static boolean validRecordId(String value) {
        return CampCoreValidation.validRecordId(value);
    }

    static boolean validArchiveId(String value) {
        return CampCoreValidation.validArchiveId(value);
    }

    /**
     * Converts the validation failure for unexpected or missing keys into BadRequest so error()
     * reports BAD_REQUEST.
     */
    private static void exact(JSONObject input, String... allowed) throws BadRequest {
        try { CampCoreValidation.exact(input, allowed); }
        catch (CampCoreValidation.InvalidPayload invalid) { throw new BadRequest(); }
    }

    /**
     * Absent keys and JSON null count as missing: required fields throw, optional ones return "".
     * Non-string values are rejected, not coerced, so 5 fails where "5" passes. Required fields
     * must be non-empty, and all fields must be no longer than maximum.
     */
    private static String text(JSONObject input, String name, boolean required, int maximum) throws BadRequest {
        Object value = input.opt(name);
        if (value == null || value == JSONObject.NULL) {
            if (required) throw new BadRequest();
            return "";
        }
        if (!(value instanceof String)) throw new BadRequest();
        String text = (String) value;
        if (text.length() > maximum || required && text.isEmpty()) throw new BadRequest();
        return text;
    }

    /**
     * Absent returns fallback, but an explicit JSON null is not a Number and is rejected. The
     * value must be a finite, whole, non-negative number. Example: 1.5 gives integer 1 and fails
     * the equality check; 1e19 clamps to Long.MAX_VALUE, whose double differs from 1e19, so it
     * fails too.
     */
    private static long number(JSONObject input, String name, long fallback) throws BadRequest {
        if (!input.has(name)) return fallback;
        Object value = input.opt(name);
        if (!(value instanceof Number)) throw new BadRequest();
        double decimal = ((Number) value).doubleValue();
        long integer = ((Number) value).longValue();
        if (!Double.isFinite(decimal) || decimal != integer || integer < 0) throw new BadRequest();
        return integer;
    }

    /**
     * Builds the normalized filter used by history and statistics, with keys account, start, end,
     * category, mode, deck, zone and favorites. The range is half-open, so fromMs 1000 with toMs
     * 1000 is rejected. toMs defaults to Long.MAX_VALUE, which history treats as unbounded.
     */
    private static JSONObject filter(JSONObject input, boolean requireZone) throws Exception {
        String account = text(input, "accountId", true, 32);
        if (!validGameId(account)) throw new BadRequest();
        long start = number(input, "fromMs", 0);
        long end = number(input, "toMs", Long.MAX_VALUE);
        if (end <= start) throw new BadRequest();
        String category = text(input, "modeCategory", false, 32);
        String modeKey = text(input, "modeKey", false, 160);
        String deckKey = text(input, "deckKey", false, 512);
        // modeKey may hold only ASCII letters, digits, colon, underscore and hyphen; deckKey only
        // digits, colon and pipe. Empty strings pass both patterns.
        if (!BattleModes.validHistory(category) || !modeKey.matches("[A-Za-z0-9:_-]*")
                || !deckKey.matches("[0-9:|]*")) throw new BadRequest();
        // Statistics requires a timezone that ZoneId accepts, for day bucketing. History never
        // reads timezone, and favoriteOnly is ignored for statistics.
        String zone = requireZone ? text(input, "timezone", true, 64) : "";
        if (requireZone) try { ZoneId.of(zone); } catch (Exception invalid) { throw new BadRequest(); }
        boolean favorite = !requireZone && input.optBoolean("favoriteOnly", false);
        return new JSONObject().put("account", account).put("start", start)
                .put("end", end).put("category", category).put("mode", modeKey)
                .put("deck", deckKey).put("zone", zone).put("favorites", favorite);
    }

    /**
     * Shared check for accountId: required, at most 32 chars, and a valid game id.
     */
    private static String account(JSONObject input) throws BadRequest {
        String account = text(input, "accountId", true, 32);
        if (!validGameId(account)) throw new BadRequest();
        return account;
    }

    private static String recordId(JSONObject input) throws BadRequest {
        String record = text(input, "recordId", true, 32);
        if (!validRecordId(record)) throw new BadRequest();
        return record;
    }

    /**
     * Null means either cloud sync is disabled or CloudSync reports no session; current() compares
     * against this same value later.
     */
    private static ProductSession owner(Context context) throws Exception {
        return CloudSync.enabled(context) ? CloudSync.session(context) : null;
    }

    /**
     * "local" stands for no session. Otherwise it is a hash over endpoint, user and token, so a
     * new token for the same user yields a new owner key and invalidates everything scoped by it.
     */
    private static String ownerKey(ProductSession session) throws Exception {
        return session == null ? "local"
                : hash(session.endpoint + "\n" + session.user + "\n" + session.token);
    }

    static String publicScopeId(String endpoint, String account) throws Exception {
        return CampCoreValidation.publicScopeId(endpoint, account);
    }

    /**
     * An unreadable stored session is treated as absent instead of failing the snapshot.
     */
    private static ProductSession snapshotStoredSession(Context context) {
        try { return ProductSession.load(context, CloudSync.api(context).base); }
        catch (Exception unreadable) { return null; }
    }

    /**
     * Unlike snapshotStoredSession, also drops a stored session that reports itself invalid, which
     * snapshot uses to detect expiry.
     */
    private static ProductSession snapshotSession(Context context) {
        ProductSession session = snapshotStoredSession(context);
        return session == null || !session.valid() ? null : session;
    }

    /**
     * Two nulls count as the same; otherwise endpoint, user and token must all be equal.
     */
    private static boolean sameSession(ProductSession first, ProductSession second) {
        if (first == null) return second == null;
        return second != null && first.endpoint.equals(second.endpoint)
                && first.user.equals(second.user) && first.token.equals(second.token);
    }

    private static String hash(String value) throws Exception {
        return CampCoreValidation.hash(value);
    }

    /**
     * Throws StaleRequest when the present owner differs from expected. Null expected needs a null
     * present session; otherwise endpoint, user and token must all match. Handlers call it again
     * after slow work, so a sign-out or token change mid-request never returns old data.
     */
    private static void current(Context context, ProductSession expected) throws Exception {
        ProductSession actual = owner(context);
        if (expected == null ? actual != null : actual == null
                || !expected.user.equals(actual.user)
                || !expected.endpoint.equals(actual.endpoint)
                || !expected.token.equals(actual.token)) throw new StaleRequest();
    }

    /**
     * Reads the account grant map through the vault built without a session.
     */
    private static Map<String, String> grants(Context context) {
        return new AuthVault(context).accounts();
    }

    private static boolean authorized(Context context, String account) throws Exception {
        return authorized(context, owner(context), account);
    }

    /**
     * A stored grant must exist for exactly this account. In cloud mode it must also not be marked
     * rejected by the vault.
     */
    private static boolean authorized(Context context, ProductSession session, String account) throws Exception {
        AuthVault vault = new AuthVault(context, session);
        GameAuth auth = vault.load(account);
        if (CloudSync.enabled(context))
            return auth != null && auth.account.equals(account) && !vault.rejected(account);
        return auth != null && auth.account.equals(account);
    }

    /**
     * Order of choice: the viewed account if listed; in local mode, the store's session account;
     * in cloud mode, the vault's selected account; else the first account. Example: accounts [A,
     * B], viewed "C", vault selection "B" gives "B". An empty list gives "".
     */
    private static String selected(Context context, ProductSession session, List<JSONObject> accounts) {
        SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        String viewed = state.getString("viewed_account", "");
        for (JSONObject account : accounts)
            if (viewed.equals(account.optString("id"))) return viewed;
        if (session == null) {
            try (BattleStore store = new BattleStore(context)) {
                String account = store.sessionAccount();
                if (has(accounts, account)) return account;
            } catch (Exception ignored) {}
        }
        if (session != null) {
            String account = new AuthVault(context).selectedAccount();
            if (has(accounts, account)) return account;
        }
        return accounts.isEmpty() ? "" : accounts.get(0).optString("id");
    }

    /**
     * Compares against the "id" field of each entry, so ids missing from the list never match.
     */
    private static boolean has(List<JSONObject> accounts, String accountId) {
        for (JSONObject account : accounts)
            if (accountId.equals(account.optString("id"))) return true;
        return false;
    }

    /**
     * Negative record counts or timestamps are clamped to 0 so the UI never shows them.
     */
    private static JSONObject accountJson(String id, String name, int records, long lastSynced,
            boolean authorized, boolean needsAuthorization, boolean gapPossible,
            boolean hasLocalGrant) throws JSONException {
        return new JSONObject().put("id", id).put("name", name)
                .put("recordCount", Math.max(0, records))
                .put("lastSyncedMs", Math.max(0, lastSynced))
                .put("authorized", authorized)
                .put("needsReauthorization", needsAuthorization)
                .put("gapPossible", gapPossible)
                .put("hasLocalGrant", hasLocalGrant);
    }

    /**
     * Lists archives first in the order given, keeping only region "cr_cn", valid account and
     * archive ids, and the first archive per account. Grants with no archive follow with zero
     * counts. needsReauthorization can only be true for accounts with a local grant.
     */
    private static List<JSONObject> cloudAccounts(Context context, ProductSession session, JSONArray archives)
            throws Exception {
        List<JSONObject> result = new ArrayList<>();
        Map<String, String> grants = new AuthVault(context, session).accounts();
        Set<String> known = new HashSet<>();
        if (archives != null) for (int index = 0; index < archives.length(); index++) {
            JSONObject archive = archives.optJSONObject(index);
            if (archive == null || !"cr_cn".equals(archive.optString("region"))) continue;
            String accountId = archive.optString("game_account_id", "");
            String archiveId = archive.optString("id", "");
            // known.add fails for a repeated account, so a later archive for the same account is
            // skipped.
            if (!validGameId(accountId) || !validArchiveId(archiveId) || !known.add(accountId)) continue;
            boolean hasLocal = grants.containsKey(accountId);
            boolean authorized = false, needsAuthorization = false;
            // A vault read failure is not fatal: the account is listed as unauthorized and needing
            // reauthorization.
            if (hasLocal) try {
                AuthVault vault = new AuthVault(context, session);
                authorized = authorized(context, session, accountId);
                needsAuthorization = !authorized || vault.rejected(accountId);
            } catch (Exception unreadable) { needsAuthorization = true; }
            // Name falls back to the grant's name, then to the id; last sync time prefers
            // last_archived_at_ms, then last_synced_ms. gapPossible is always false on the cloud
            // path.
            result.add(accountJson(accountId, archive.optString("name",
                            grants.getOrDefault(accountId, accountId)),
                    archive.optInt("record_count"),
                    archive.optLong("last_archived_at_ms",
                            archive.optLong("last_synced_ms", 0)),
                    authorized, hasLocal && needsAuthorization, false,
                    hasLocal));
        }
        // Grants without a cloud archive still appear, with zero counts and hasLocalGrant true, so
        // they can be selected and synced.
        for (Map.Entry<String, String> grant : grants.entrySet()) {
            if (known.contains(grant.getKey())) continue;
            boolean authorized = false, needsAuthorization;
            try {
                AuthVault vault = new AuthVault(context, session);
                authorized = authorized(context, session, grant.getKey());
                needsAuthorization = !authorized || vault.rejected(grant.getKey());
            } catch (Exception unreadable) { needsAuthorization = true; }
            result.add(accountJson(grant.getKey(), grant.getValue(), 0, 0,
                    authorized, needsAuthorization, false, true));
        }
        return result;
    }

    /**
     * Builds the home snapshot. In cloud mode it captures the session and generation under the
     * lock, fetches archives without the lock, then re-checks both under the lock before trusting
     * the result. A 401 invalidates the session, and a failed cleanup is remembered so the expired
     * session is not shown as signed in. The final block under the lock reconciles the stored
     * session with the one used for the fetch. Local mode lists accounts from BattleStore.
     */
    private static JSONObject snapshot(Context context) throws Exception {
        boolean cloud = CloudSync.enabled(context);
        ProductSession cloudSession = null;
        String requestEpoch = "", recoveryEpoch = "", recoveryOwner = "";
        boolean recoverExpired = false;
        String archiveError = "";
        JSONArray cloudArchives = null;
        boolean battleShareEnabled = false;
        if (cloud) {
            // Session and generation are read together under the lock so the generation belongs to
            // that exact session.
            synchronized (ProductSession.LOCK) {
                cloudSession = snapshotSession(context);
                if (cloudSession != null) requestEpoch = ProductSession.generation();
            }
        }
        // Session seen when the archive request started; sharing is only reported while it stays current.
        ProductSession requestSession = cloudSession;
        // With no usable session, a pending reconfirmation shows RECONFIRM from the start; later
        // steps may replace or clear it.
        boolean reconfirmationAtStart = cloudSession == null && ProductSession.reconfirmationRequired();
        if (reconfirmationAtStart) archiveError = RECONFIRM;
        if (cloudSession != null) {
            try {
                ProductSession expected = cloudSession;
                // The network call runs outside ProductSession.LOCK so other requests are not
                // blocked while it waits.
                JSONObject archiveBody = new CloudApi(cloudSession.endpoint).request("GET",
                        "/v1/archives?include_capabilities=true", null, cloudSession.token);
                JSONArray archiveItems = archiveBody.getJSONArray("items");
                JSONArray ordered = CampCoreArchiveResolver.ordered(archiveItems);
                battleShareEnabled = battleShareEnabled(archiveBody);
                synchronized (ProductSession.LOCK) {
                    // The archive list is accepted only if no sign-in change happened during the
                    // fetch and the same credentials are still current; otherwise it is discarded
                    // like any load error.
                    if (!requestEpoch.equals(ProductSession.generation())) throw new StaleRequest();
                    current(context, expected);
                    cloudArchives = ordered;
                }
            } catch (Exception loadError) {
                // Only a 401 triggers invalidation; any other failure just re-reads the stored
                // session and reports the archive error.
                if (loadError instanceof CloudApi.Failure
                        && ((CloudApi.Failure) loadError).status == 401) {
                    ProductSession expired = cloudSession;
                    boolean missing = false;
                    try {
                        // A CleanupFailure records its generation, and recoverExpired is set, so
                        // the final block can hide the expired owner if the store still holds it.
                        missing = ProductSession.invalidateCurrent(context, expired, requestEpoch);
                    } catch (ProductSession.CleanupFailure cleanup) {
                        missing = true;
                        recoveryEpoch = cleanup.generation;
                        recoverExpired = true;
                    }
                    // After a failed cleanup the owner key of the expired session is saved and
                    // cloudSession cleared, so this snapshot reports signed out even though the
                    // stored session may still load.
                    if (missing) synchronized (ProductSession.LOCK) {
                        cloudSession = snapshotSession(context);
                        if (recoverExpired) {
                            recoveryOwner = ownerKey(expired);
                            cloudSession = null;
                        }
                    } else cloudSession = snapshotSession(context);
                } else cloudSession = snapshotSession(context);
                archiveError = "营地档案暂时无法读取。";
            }
        }
        List<JSONObject> accounts = new ArrayList<>();
        // Everything below runs under the session lock, so the generation, stored session and
        // account grants read while building the result cannot change in between.
        if (cloud) synchronized (ProductSession.LOCK) {
            ProductSession confirmed = snapshotStoredSession(context);
            // A stored session that fails valid() is treated as signed out and later flagged with
            // sessionExpired.
            boolean storedExpired = confirmed != null && !confirmed.valid();
            if (storedExpired) confirmed = null;
            // The generation moved after the archives were accepted, so they belong to an older
            // sign-in and are dropped.
            if (cloudArchives != null && !requestEpoch.equals(ProductSession.generation())) {
                if (archiveError.isEmpty()) archiveError = "营地档案暂时无法读取。";
                cloudSession = confirmed;
                cloudArchives = null;
            }
            // A session whose cleanup failed after a 401 is not shown as signed in.
            if (!recoveryOwner.isEmpty() && recoveryEpoch.equals(ProductSession.generation())
                    && recoveryOwner.equals(ownerKey(confirmed))) {
                if (recoverExpired) archiveError = INVALID_CREDENTIALS;
                confirmed = null;
            }
            // When the stored session is not the one used for the fetch, its archives are dropped
            // and the stored one is shown instead. An error is reported only if someone is signed
            // in.
            if (!sameSession(confirmed, cloudSession)) {
                if (archiveError.isEmpty() && confirmed != null) archiveError = "营地档案暂时无法读取。";
                cloudArchives = null;
                cloudSession = confirmed;
            }
            // A signed-out view with a pending reconfirmation shows INVALID_CREDENTIALS after a
            // failed cleanup, otherwise RECONFIRM. A present session clears a reconfirmation
            // notice left from the start.
            if (cloudSession == null && ProductSession.reconfirmationRequired()) {
                archiveError = recoverExpired ? INVALID_CREDENTIALS : RECONFIRM;
            } else if (cloudSession != null && (RECONFIRM.equals(archiveError)
                    || reconfirmationAtStart)) {
                archiveError = "";
            }
            if (cloudSession != null) accounts = cloudAccounts(context, cloudSession, cloudArchives);
            // Sharing is reported only with fresh archives that enabled it, an unchanged
            // generation, and the session that made the request.
            boolean shareStillCurrent = cloudArchives != null && battleShareEnabled
                    && requestEpoch.equals(ProductSession.generation())
                    && sameSession(requestSession, cloudSession);
            JSONObject result = snapshotJson(context, cloudSession, accounts, archiveError,
                    cloudArchives, shareStillCurrent);
            if (cloudSession == null && storedExpired) result.put("sessionExpired", true);
            return result;
        }
        // Local mode reads column 0 as id, 1 as name, 2 as last sync and 3 as count. Only the
        // store's session account can be authorized or flagged for reauthorization.
        try (BattleStore store = new BattleStore(context); Cursor cursor = store.accounts()) {
            String sessionAccount = store.sessionAccount();
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                boolean authorized = id.equals(sessionAccount) && authorized(context, id);
                accounts.add(accountJson(id, cursor.getString(1), cursor.getInt(3),
                        cursor.getLong(2), authorized,
                        id.equals(sessionAccount) && !authorized, store.gapPossible(id),
                        id.equals(sessionAccount)));
            }
        }
        return snapshotJson(context, null, accounts, "", null, false);
    }

    /**
     * Only a JSON boolean true enables sharing; a string "true" or a missing capabilities object
     * does not.
     */
    static boolean battleShareEnabled(JSONObject archiveResponse) {
        JSONObject capabilities = archiveResponse.optJSONObject("capabilities");
        return capabilities != null
                && Boolean.TRUE.equals(capabilities.opt("battle_share"));
    }

    /**
     * Turns the reconciled session and accounts into the snapshot response. It then records the
     * resolved selection that requireSelected and later snapshots compare against. Nothing is
     * recorded if building the response throws first.
     */
    private static JSONObject snapshotJson(Context context, ProductSession session,
            List<JSONObject> accounts, String archiveError, JSONArray cloudArchives,
            boolean battleShareEnabled) throws Exception {
        boolean signedIn = session != null;
        SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        // Signed in but without archives, meaning they are loading or failed, the account list
        // holds only grants, so normal selection could pick the wrong account.
        boolean archiveLoading = signedIn && cloudArchives == null;
        String viewed = state.getString("viewed_account", "");
        // While archives are unavailable, keep the last selection resolved for the same owner and view.
        boolean sameArchiveResult = archiveLoading && !resolvedSelected.isEmpty()
                && resolvedSelectedGeneration.equals(ProductSession.generation())
                && resolvedSelectedOwner.equals(ownerKey(session))
                && viewed.equals(resolvedViewed)
                && resolvedAccounts.contains("|" + resolvedSelected + "|")
                && (viewed.equals(resolvedSelected) || !has(accounts, viewed))
                && (!resolvedSelectedHadGrant || has(accounts, resolvedSelected));
        // While archives are missing, falls back to the reused selection, then the viewed account
        // if listed, else "". selectionKnown is false in that last case so the UI can wait for
        // archives.
        String selected = !archiveLoading ? selected(context, session, accounts)
                : sameArchiveResult ? resolvedSelected : has(accounts, viewed) ? viewed : "";
        boolean selectionKnown = !archiveLoading || !selected.isEmpty();
        String snapshotGeneration = signedIn ? ProductSession.generation() : "";
        String snapshotOwner = signedIn ? ownerKey(session) : "";
        // Signed-out snapshots record an empty viewed account, so the resolved-selection checks
        // will not match.
        if (!signedIn) viewed = "";
        String selectedId = "", selectedGeneration = "", selectedOwner = "", selectedAccounts = "";
        boolean selectedHadGrant = false;
        if (signedIn && !selected.isEmpty()) {
            selectedGeneration = ProductSession.generation();
            selectedOwner = ownerKey(session);
            // Builds the "|id|id|" list with a leading pipe so every id, the first included, is
            // framed on both sides.
            StringBuilder ids = new StringBuilder("|");
            for (JSONObject account : accounts) {
                String id = account.optString("id");
                ids.append(id).append('|');
                if (selected.equals(id)) selectedHadGrant = account.optBoolean("hasLocalGrant");
            }
            // A reused selection missing from the grant-only list is still added, so sync and
            // status checks keep accepting it until archives load.
            if (sameArchiveResult && !has(accounts, selected)) ids.append(selected).append('|');
            selectedAccounts = ids.toString();
            selectedId = selected;
        }
        // The home archive is only refreshed from a fresh archive list, so a failed load keeps the
        // last known archive for receipt matching.
        if (signedIn && !selected.isEmpty() && cloudArchives != null)
            rememberHomeArchive(session, selected, cloudArchives);
        JSONObject sync = syncStateJson(context, session, selected);
        JSONObject result = new JSONObject()
                .put("sessionId", ProductSession.generation())
                .put("signedIn", signedIn)
                .put("email", signedIn ? session.email : "")
                .put("scopeId", signedIn
                        ? publicScopeId(session.endpoint, session.user) : "")
                .put("accounts", new JSONArray(accounts))
                .put("selectedAccountId", selected)
                .put("selectionKnown", selectionKnown)
                .put("sync", sync)
                .put("battleShareEnabled", signedIn && battleShareEnabled)
                .put("capabilities", new JSONObject()
                        .put("binding", true)
                        .put("manualSync", true)
                        .put("replay", true)
                        .put("syncPlan", signedIn && !selected.isEmpty())
                        .put("update", true)
                        .put("sessionBoundRetry", true))
                .put("notices", new JSONArray());
        // Lists archives separately from accounts, using the same id checks and first-per-account
        // rule, but with no region filter.
        if (cloudArchives != null) {
            JSONArray cloud = new JSONArray();
            Set<String> archivedAccounts = new HashSet<>();
            for (int index = 0; index < cloudArchives.length(); index++) {
                JSONObject archive = cloudArchives.optJSONObject(index);
                if (archive == null) continue;
                String account = archive.optString("game_account_id", "");
                if (!validGameId(account) || !validArchiveId(archive.optString("id", ""))
                        || !archivedAccounts.add(account)) continue;
                cloud.put(new JSONObject()
                        .put("id", account)
                        .put("name", archive.optString("name"))
                        .put("recordCount", Math.max(0, archive.optInt("record_count"))));
            }
            result.put("cloudArchives", cloud);
        }
        if (!archiveError.isEmpty()) result.put("accountsReadError", archiveError);
        // Read under the key saveUiState writes: the vault's selection while signed in.
        JSONObject uiState = CampCoreS1.uiState(context, signedIn
                ? publicScopeId(session.endpoint, session.user) : "",
                signedIn ? new AuthVault(context).selectedAccount() : "");
        if (uiState != null) result.put("uiState", uiState);
        result.put("app", new JSONObject()
                .put("versionCode", AppUpdater.version(context, "cn.vallanor.app"))
                .put("versionName", AppUpdater.versionName(
                        context, "cn.vallanor.app")));
        // Published only after the whole result was built without error, so a failed snapshot
        // leaves the previous resolution for requireSelected to use.
        resolvedSnapshotGeneration = snapshotGeneration;
        resolvedSnapshotOwner = snapshotOwner;
        resolvedViewed = viewed;
        resolvedSelected = selectedId;
        resolvedSelectedGeneration = selectedGeneration;
        resolvedSelectedOwner = selectedOwner;
        resolvedAccounts = selectedAccounts;
        resolvedSelectedHadGrant = selectedHadGrant;
        return result;
    }

    /**
     * Builds the sync panel for one account. Status preference values count only when
     * status_account is this account, and pending counts come only from a signed-in queue. The
     * result is marked as watched and cancellable only when the running sync can be matched to
     * this owner and account.
     */
    private static JSONObject syncStateJson(Context context, ProductSession session, String accountId)
            throws Exception {
        SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        boolean scopedStatus = !accountId.isEmpty() && accountId.equals(state.getString("status_account", ""));
        String rawKind = scopedStatus ? state.getString("status_kind", "") : "";
        boolean localSyncRunning = SyncEngine.running();
        // A manual sync started here counts as watched only while its scope names this owner and
        // account and the engine reports this account as active.
        boolean watchedSync = SYNC.active() && syncScope.equals(ownerKey(session)
                + "\n" + accountId) && localSyncRunning
                && SyncEngine.activeAccount().equals(accountId);
        JSONObject receipt = session == null || accountId.isEmpty() ? new JSONObject()
                : CloudSync.receipt(context, session, accountId);
        int pendingUploads = 0, pendingReplays = 0, replayFailures = 0;
        int unavailableReplays = 0, parseFailedReplays = 0, writeBlocked = 0;
        Set<String> unavailableMatches = null;
        // Counts are read in one pass. If any read fails, all are reported as zero and the
        // unavailable set stays null, which turns off the new-unavailable notice.
        if (session != null && !accountId.isEmpty()) {
            CloudPending pending = null;
            Set<String> matches = null;
            boolean counted = false;
            try {
                pending = new CloudPending(context);
                pendingUploads = pending.uploadCount(session, accountId);
                pendingReplays = pending.replayCount(session, accountId);
                replayFailures = pending.replayFetchCount(session, accountId);
                matches = pending.unavailableReplayRecords(session, accountId);
                unavailableReplays = pending.unavailableReplayCount(session, accountId);
                parseFailedReplays = pending.parseFailedReplayCount(session, accountId);
                writeBlocked = pending.blockedCount(session, accountId);
                counted = true;
            } catch (Exception unavailable) {
                // Partial counts are not reported when the queue cannot be read.
                pendingUploads = 0;
                pendingReplays = 0;
                replayFailures = 0;
                unavailableReplays = 0;
                parseFailedReplays = 0;
                writeBlocked = 0;
            } finally {
                if (pending != null) try { pending.close(); } catch (Exception ignored) { }
            }
            if (counted) unavailableMatches = matches;
        }
        // Changes whenever the attempt time, receipt batch, commit time or pending count changes.
        // Example: "5:b1:9:2". It lets the UI detect a changed state from one string.
        String revision = state.getLong("last_attempt_at", 0) + ":"
                + receipt.optString("batch_id") + ":"
                + receipt.optLong("committed_at_ms", 0) + ":" + pendingUploads;
        // The operation id is only exposed if the generation that started the sync is still
        // current.
        String operationId = watchedSync && syncOperationGeneration.equals(
                ProductSession.generation()) ? syncOperationId : "";
        // A sync started elsewhere for this account can still be cancelled by its own operation id.
        if (!watchedSync && !SYNC.active() && localSyncRunning && session != null
                && !accountId.isEmpty() && SyncEngine.activeAccount().equals(accountId)) {
            String activeOperation = SyncEngine.activeOperation();
            if (activeOperation != null && !activeOperation.isEmpty()
                    && activeOperation.length() <= 64) {
                operationId = activeOperation;
                watchedSync = true;
            }
        }
        boolean canCancel = watchedSync && !operationId.isEmpty();
        String homeArchiveId = "";
        // The remembered home archive is used only when recorded for this exact owner key and
        // account.
        synchronized (HOME_RESULT_LOCK) {
            if (session != null && homeArchiveScope.equals(ownerKey(session)
                    + "\n" + accountId)) homeArchiveId = CampCoreService.homeArchiveId;
        }
        // A receipt not accepted by CloudSync.matchesReceipt for the home archive is emptied, so
        // its batch and commit time are not shown.
        boolean confirmedForHome = CloudSync.matchesReceipt(receipt,
                receipt.optString("batch_id"), homeArchiveId);
        if (!confirmedForHome) receipt = new JSONObject();
        long inspectedAt = receipt.optLong("committed_at_ms", 0);
        // Confirmed when a commit time exists and either no sync is running or the receipt is for
        // the engine's active batch.
        boolean activeBatchConfirmed = inspectedAt > 0 && (!localSyncRunning
                || receipt.optString("batch_id").equals(SyncEngine.activeBatch()));
        // Result time is the later of the last attempt and the commit time. It anchors the notice
        // age check and keys the notice memory.
        long lastAttempt = scopedStatus ? state.getLong("last_attempt_at", 0) : 0;
        long resultAt = Math.max(lastAttempt, inspectedAt);
        boolean interrupted = "error".equals(rawKind) && scopedStatus
                && "replay_interrupted".equals(state.getString("last_sync_finish_reason", ""));
        // The new-unavailable notice is computed only for a confirmed, finished result with no
        // blocked writes that was not cancelled and did not fail, except a failure caused by a
        // replay interruption.
        int newUnavailableReplays = session != null && unavailableMatches != null
                ? newUnavailableReplays(state, session, accountId, unavailableMatches,
                resultAt, activeBatchConfirmed && !localSyncRunning
                        && writeBlocked == 0 && !"cancelled".equals(rawKind)
                        && (!"error".equals(rawKind) || interrupted)) : 0;
        String required = "";
        boolean featureRequired = false;
        // A failure to read the update requirement is treated as none, so the status still
        // renders.
        try {
            AppUpdater updater = new AppUpdater(context);
            required = updater.featureRequirement("sync");
            featureRequired = !required.isEmpty();
        } catch (Exception ignored) { }
        JSONObject receiptJson = new JSONObject()
                .put("committedAtMs", inspectedAt)
                .put("batchId", receipt.optString("batch_id", ""))
                .put("insertedCount", Math.max(0, receipt.optInt("inserted_count", 0)));
        // batchState is always "unknown" here, and activeAccount is empty while no sync runs.
        return new JSONObject()
                .put("running", localSyncRunning)
                .put("canCancel", canCancel)
                .put("pendingUploads", pendingUploads)
                .put("operationId", operationId)
                .put("batchState", "unknown")
                .put("activeAccount", localSyncRunning ? SyncEngine.activeAccount() : "")
                .put("revision", revision)
                .put("progress", SyncEngine.progress())
                .put("status", scopedStatus ? state.getString("status", "") : "")
                .put("statusKind", rawKind)
                .put("finishReason", scopedStatus
                        ? state.getString("last_sync_finish_reason", "") : "")
                .put("phase", syncPhase(watchedSync, rawKind))
                .put("replays", pendingReplays)
                .put("fetches", replayFailures)
                .put("unavailableCount", unavailableReplays)
                .put("parseFailed", parseFailedReplays)
                .put("blocked", writeBlocked)
                .put("newUnavailable", newUnavailableReplays)
                .put("receipt", receiptJson)
                .put("battleConfirmed", activeBatchConfirmed)
                .put("resultAt", resultAt)
                .put("lastErrorType", scopedStatus
                        ? state.getString("last_sync_error_type", "") : "")
                .put("updateRequired", featureRequired)
                .put("updateRequiredMessage", required);
    }

    /**
     * Remembers the first archive in the given order with region "cr_cn", this account and a valid
     * id. If none qualifies it stores "", so a stale id from an earlier list is cleared.
     */
    private static void rememberHomeArchive(ProductSession session, String account,
            JSONArray archives) throws Exception {
        String selected = "";
        for (int index = 0; index < archives.length(); index++) {
            JSONObject archive = archives.optJSONObject(index);
            if (archive == null || !"cr_cn".equals(archive.optString("region"))
                    || !account.equals(archive.optString("game_account_id", ""))) continue;
            String id = archive.optString("id", "");
            if (validArchiveId(id)) { selected = id; break; }
        }
        String scope = ownerKey(session) + "\n" + account;
        synchronized (HOME_RESULT_LOCK) {
            homeArchiveScope = scope;
            homeArchiveId = selected;
        }
    }

    /**
     * Counts replay records newly unavailable since a persisted baseline. The stored key encodes
     * endpoint, user and account, not the token, so the baseline survives a token change. The
     * notice is decided once per result time and shown only if that result is under 8000 ms old
     * when first seen.
     */
    private static int newUnavailableReplays(SharedPreferences state, ProductSession session,
            String accountId, Set<String> current, long resultAt, boolean resultDisplayable) {
        String scope = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (session.endpoint + "\n" + session.user + "\n" + accountId)
                        .getBytes(StandardCharsets.UTF_8));
        String key = "unavailable_replays_shown:" + scope;
        synchronized (HOME_RESULT_LOCK) {
            Set<String> known = knownUnavailableReplays(state, key, current);
            // A new result time resets the memory, so records announced for an earlier result are
            // not counted again.
            String resultKey = key + "\n" + resultAt;
            if (!resultKey.equals(replayNoticeResult)) {
                replayNoticeResult = resultKey;
                replayNoticeRecords.clear();
                replayNoticeDecided = false;
                replayNoticeEligible = false;
            }
            // Only a result finished within the last few seconds announces newly unavailable replays.
            if (!replayNoticeDecided) {
                if (!resultDisplayable || resultAt <= 0) return 0;
                long age = System.currentTimeMillis() - resultAt;
                replayNoticeDecided = true;
                replayNoticeEligible = age >= 0 && age < 8000;
            }
            if (!replayNoticeEligible) return 0;
            // New ids are those not in the baseline. The running set keeps only ids still
            // unavailable, then adds the new ones.
            Set<String> newMatches = new HashSet<>(current);
            newMatches.removeAll(known);
            replayNoticeRecords.retainAll(current);
            replayNoticeRecords.addAll(newMatches);
            // Announced ids join the persisted baseline, so the next result does not announce them
            // again. A failed save is only logged.
            if (!known.containsAll(replayNoticeRecords)) {
                known.addAll(replayNoticeRecords);
                if (!state.edit().putStringSet(key, known).commit())
                    DiagnosticLog.event("replay_notice", "shown_save_failed", 0);
            }
            return replayNoticeRecords.size();
        }
    }

    /**
     * On the first call for a key the whole current set becomes the baseline, so records
     * unavailable before any notice are never announced. Returns a copy, so callers can change it
     * without touching the stored set.
     */
    private static Set<String> knownUnavailableReplays(SharedPreferences state,
            String key, Set<String> current) {
        if (!state.contains(key)) {
            if (state.edit().putStringSet(key, new HashSet<>(current)).commit())
                return new HashSet<>(current);
            DiagnosticLog.event("replay_notice", "baseline_save_failed", 0);
        }
        Set<String> stored = state.getStringSet(key, null);
        return stored == null ? new HashSet<>() : new HashSet<>(stored);
    }

    /**
     * Requires the caller's generation, a signed-in session and the currently resolved account,
     * all under the session lock. An open page from an older sign-in or account gets STALE.
     */
    private static JSONObject syncStatus(Context context, JSONObject input) throws Exception {
        String accountId = account(input);
        String expectedId = text(input, "sessionId", true, 64);
        synchronized (ProductSession.LOCK) {
            if (!expectedId.equals(ProductSession.generation())) throw new StaleRequest();
            ProductSession session = owner(context);
            if (session == null) throw new StaleRequest();
            requireSelected(context, session, accountId);
            return syncStateJson(context, session, accountId);
        }
    }

    /**
     * collecting takes priority over any stored status kind; unknown kinds map to idle.
     */
    private static String syncPhase(boolean collecting, String statusKind) {
        if (collecting) return "collecting";
        if ("pending".equals(statusKind)) return "pending";
        if ("success".equals(statusKind)) return "done";
        if ("error".equals(statusKind)) return "failed";
        return "idle";
    }

    /**
     * Accepts accountId only if it is the account the user is looking at. Local mode uses the
     * viewed account, or the store's session account if none is viewed. Cloud mode trusts the
     * snapshot's resolved selection while its generation, owner and view still match, and rejects
     * if the vault's selection moved to an unlisted viewed account. Without a matching resolution
     * it falls back to the viewed or vault-selected account.
     */
    private static void requireSelected(Context context, ProductSession expected, String accountId) throws Exception {
        current(context, expected);
        String viewed = context.getSharedPreferences("state", Context.MODE_PRIVATE).getString("viewed_account", "");
        if (expected == null) {
            if (viewed.isEmpty()) try (BattleStore store = new BattleStore(context)) {
                viewed = store.sessionAccount();
            } catch (Exception ignored) {}
            if (accountId.equals(viewed)) return;
        } else {
            // The snapshot-level fields match even when the snapshot resolved no selection. In
            // that case nothing is accepted here and the call falls through to StaleRequest.
            if (!resolvedSnapshotGeneration.isEmpty()
                    && resolvedSnapshotGeneration.equals(ProductSession.generation())
                    && resolvedSnapshotOwner.equals(ownerKey(expected)) && viewed.equals(resolvedViewed)) {
                if (validGameId(viewed) && !viewed.equals(resolvedSelected)
                        && !resolvedAccounts.contains("|" + viewed + "|")
                        && viewed.equals(new AuthVault(context, expected).selectedAccount()))
                    throw new StaleRequest();
                if (!resolvedSelected.isEmpty() && accountId.equals(resolvedSelected)
                        && resolvedAccounts.contains("|" + accountId + "|")) return;
            }
            else if (!resolvedSelected.isEmpty() && resolvedSelectedGeneration.equals(ProductSession.generation())
                    && resolvedSelectedOwner.equals(ownerKey(expected)) && viewed.equals(resolvedViewed)) {
                if (validGameId(viewed) && !viewed.equals(resolvedSelected)
                        && !resolvedAccounts.contains("|" + viewed + "|")
                        && viewed.equals(new AuthVault(context, expected).selectedAccount()))
                    throw new StaleRequest();
                if (accountId.equals(resolvedSelected) && resolvedAccounts.contains("|" + accountId + "|")) return;
            }
            else if (accountId.equals(viewed.isEmpty() ? new AuthVault(context).selectedAccount() : viewed))
                return;
        }
        throw new StaleRequest();
    }

    /**
     * Looser than requireSelected: the viewed account, the store's session account or the vault's
     * selection is accepted. In cloud mode so is any account that has a valid replay archive. A
     * failed archive lookup falls through to StaleRequest.
     */
    private static void requireViewable(Context context, ProductSession expected,
            String accountId) throws Exception {
        current(context, expected);
        String viewed = context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("viewed_account", "");
        if (viewed.isEmpty()) {
            if (expected == null) try (BattleStore store = new BattleStore(context)) {
                viewed = store.sessionAccount();
            } else viewed = new AuthVault(context).selectedAccount();
        }
        if (accountId.equals(viewed)) return;
        if (expected != null) try {
            if (validArchiveId(CloudSync.replayArchive(context, expected, accountId))) return;
        } catch (Exception ignored) { }
        throw new StaleRequest();
    }

    private static long start(JSONObject filter) { return filter.optLong("start"); }

    private static long end(JSONObject filter) { return filter.optLong("end"); }

    /**
     * Hashes the owner key, account, full filter, source tag and a fixed suffix, so a cursor
     * issued for one owner, filter or source is rejected as stale with any other.
     */
    private static String scope(ProductSession session, String accountId,
            JSONObject filter, String sourceTag) throws Exception {
        String seed = ownerKey(session) + "\n" + accountId + "\n"
                + start(filter) + "\n" + end(filter) + "\n"
                + filter.optString("category") + "\n"
                + filter.optString("mode") + "\n" + filter.optString("deck") + "\n"
                + filter.optString("zone") + "\n" + filter.optBoolean("favorites")
                + "\n" + sourceTag + "\n6";
        return hash(seed);
    }

    /**
     * Length is checked before decoding. An empty cursor gives an empty object, and bad Base64 or
     * bad JSON becomes BAD_REQUEST.
     */
    private static JSONObject cursor(String text) throws Exception {
        if (text.length() > MAX_CURSOR) throw new BadRequest();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(new String(
                    Base64.getUrlDecoder().decode(text),
                    StandardCharsets.UTF_8));
        }
        catch (Exception malformed) { throw new BadRequest(); }
    }

    /**
     * URL-safe Base64 without padding, matching the decoder in cursor.
     */
    private static String encodeCursor(JSONObject value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Own slot must be 0 through 5 and the record id valid. A bad row is reported as STALE, not
     * BAD_REQUEST, since it came from stored or cloud data.
     */
    private static JSONObject battle(String recordId, long firstSeen,
            long played, int ownSlot, JSONObject raw, boolean replayAvailable) throws Exception {
        if (!validRecordId(recordId) || ownSlot < 0 || ownSlot > 5) throw new StaleRequest();
        return new JSONObject().put("record_id", recordId)
                .put("observed_at_ms", firstSeen)
                .put("estimated_played_ms", played)
                .put("own_slot", ownSlot)
                .put("raw", raw)
                .put("replay_available", replayAvailable);
    }

    /**
     * Returns one page of up to PAGE_SIZE records, read from the cloud archive when signed in and
     * from BattleStore otherwise. Cursors are opaque to the UI: a local cursor holds scope, offset
     * and store revision, and a cloud cursor holds scope and the server's cursor. Owner and
     * viewable checks run again after every slow step.
     */
    private static JSONObject history(Context context, JSONObject input) throws Exception {
        JSONObject filter = filter(input, false);
        String accountId = filter.getString("account");
        String suppliedCursor = text(input, "cursor", false, MAX_CURSOR);
        ProductSession expectedSession = owner(context);
        requireViewable(context, expectedSession, accountId);
        String validationScope = scope(expectedSession, accountId, filter, "history");
        JSONObject decoded = cursor(suppliedCursor);
        long localOffset = 0;
        String cloudCursor = "";
        if (!suppliedCursor.isEmpty()) {
            // A cursor must carry the same scope hash the current filter and owner would produce;
            // a changed filter or sign-in yields STALE.
            if (!(decoded.opt("scope") instanceof String)) throw new BadRequest();
            if (!validationScope.equals(decoded.optString("scope"))) throw new StaleRequest();
            if (expectedSession == null) {
                // Local cursors have exactly three keys. A store revision that moved since issue,
                // or an offset past MAX_SCAN, makes the cursor stale.
                if (decoded.length() != 3 || !(decoded.opt("offset") instanceof Number)
                        || !(decoded.opt("revision") instanceof Number)) throw new BadRequest();
                localOffset = cursorLong(decoded, "offset");
                long revision = localRevision(context, accountId);
                if (cursorLong(decoded, "revision") != revision || localOffset > MAX_SCAN)
                    throw new StaleRequest();
            } else {
                // Cloud cursors have exactly two keys and a non-empty server cursor of at most
                // 2048 chars.
                if (decoded.length() != 2 || !(decoded.opt("cursor") instanceof String))
                    throw new BadRequest();
                cloudCursor = decoded.optString("cursor", "");
                if (cloudCursor.isEmpty() || cloudCursor.length() > 2048)
                    throw new BadRequest();
            }
        }
        JSONObject output;
        if (expectedSession != null) {
            // Only the unfiltered first page is cached for offline use.
            boolean firstPage = suppliedCursor.isEmpty()
                    && start(filter) == 0 && end(filter) == Long.MAX_VALUE
                    && filter.getString("mode").isEmpty()
                    && filter.getString("deck").isEmpty()
                    && filter.getString("category").isEmpty()
                    && !filter.optBoolean("favorites");
            String archiveId;
            JSONObject cloudPage;
            try {
                archiveId = CloudSync.replayArchive(context, expectedSession, accountId);
                if (!validArchiveId(archiveId)) throw new StaleRequest();
                cloudPage = CloudSync.page(expectedSession, archiveId, start(filter),
                        end(filter), cloudCursor, filter.getString("mode"),
                        filter.getString("deck"), filter.getString("category"),
                        PAGE_SIZE, filter.optBoolean("favorites"));
            } catch (SocketTimeoutException | UnknownHostException | SocketException networkError) {
                JSONObject cached = firstPage ? cachedHistory(context,
                        expectedSession, accountId) : null;
                if (cached == null) throw networkError;
                current(context, expectedSession);
                requireViewable(context, expectedSession, accountId);
                return cached;
            }
            current(context, expectedSession);
            requireViewable(context, expectedSession, accountId);
            JSONArray cloudItems = cloudPage.getJSONArray("items");
            JSONArray items = new JSONArray();
            List<BattleRow> cachedRows = new ArrayList<>();
            for (int index = 0; index < cloudItems.length(); index++) {
                JSONObject row = cloudItems.getJSONObject(index);
                items.put(battle(row.getString("record_id"),
                        row.optLong("observed_at_ms"),
                        row.getLong("estimated_played_ms"), row.getInt("own_slot"),
                        row.getJSONObject("raw"), row.optBoolean("replay_available")));
                // Cached rows keep 0 as first-seen time and only the fields needed to rebuild a
                // page.
                if (firstPage) cachedRows.add(new BattleRow(new BattleRecord(row.getString("record_id"),
                        0, row.getInt("own_slot"), row.getJSONObject("raw")),
                        row.getLong("estimated_played_ms")));
            }
            if (firstPage) CloudHistorySnapshot.save(context, expectedSession, accountId,
                    new JSONObject().put("id", archiveId).put("game_account_id", accountId)
                            .put("region", "cr_cn"), cachedRows);
            String nextCloudCursor = cloudPage.optString("next_cursor", "");
            // The server cursor is wrapped with the scope hash. A wrapped cursor longer than
            // MAX_CURSOR would be rejected on the next call, so it fails now as STALE.
            if (nextCloudCursor.length() > 2048) throw new StaleRequest();
            cloudCursor = nextCloudCursor.isEmpty() ? ""
                    : encodeCursor(new JSONObject()
                            .put("scope", validationScope).put("cursor", nextCloudCursor));
            if (cloudCursor.length() > MAX_CURSOR) throw new StaleRequest();
            output = new JSONObject().put("items", items)
                    .put("next_cursor", cloudCursor)
                    .put("archive_revision", cloudPage.getLong("archive_revision"))
                    .put("favorite_only", filter.optBoolean("favorites"));
        } else {
            // Repeats the revision comparison with a freshly read revision; an empty cursor
            // decodes to an object without the key, which skips it.
            long revision = localRevision(context, accountId);
            if (decoded.has("revision") && decoded.optLong("revision") != revision)
                throw new StaleRequest();
            JSONArray items = localPage(context, accountId, filter, localOffset, PAGE_SIZE);
            // localHasMore scans again with limit 1 past nextOffset. Example: offset 0 returning
            // 100 items checks whether a 101st match exists before issuing a cursor.
            long nextOffset = localOffset + items.length();
            String nextCursor = localHasMore(context, accountId, filter, nextOffset)
                    ? encodeCursor(new JSONObject().put("scope", validationScope)
                    .put("revision", revision).put("offset", nextOffset)) : "";
            output = new JSONObject().put("items", items).put("next_cursor", nextCursor)
                    .put("archive_revision", revision)
                    .put("favorite_only", filter.optBoolean("favorites"));
        }
        current(context, expectedSession);
        requireViewable(context, expectedSession, accountId);
        // A final size guard on the page; oversize fails as BAD_REQUEST before finish's own limit.
        if (output.toString().length() > MAX_OUTPUT) throw new BadRequest();
        return output;
    }

    /**
     * Serves the saved first page only for the same session and account with at least one row. It
     * has no next cursor and revision 0, and is flagged cached; replay availability comes from
     * local file presence.
     */
    private static JSONObject cachedHistory(Context context, ProductSession session,
            String account) throws Exception {
        CloudHistorySnapshot.Value value = CloudHistorySnapshot.load(context, session);
        if (value == null || !account.equals(value.account) || value.rows.isEmpty()) return null;
        JSONArray items = new JSONArray();
        for (BattleRow row : value.rows)
            items.put(battle(row.record.id, 0, row.estimated, row.record.ownSlot,
                    row.record.raw, ReplayFiles.file(context, account, row.record.id).isFile()));
        return new JSONObject().put("items", items).put("next_cursor", "")
                .put("archive_revision", 0).put("favorite_only", false).put("cached", true);
    }

    /**
     * Same whole, finite, non-negative rule as number(), applied to decoded cursor fields.
     */
    private static long cursorLong(JSONObject value, String name) throws BadRequest {
        Object raw = value.opt(name);
        if (!(raw instanceof Number)) throw new BadRequest();
        double decimal = ((Number) raw).doubleValue();
        long integer = ((Number) raw).longValue();
        if (!Double.isFinite(decimal) || decimal != integer || integer < 0)
            throw new BadRequest();
        return integer;
    }

    /**
     * The store's last success value doubles as the revision, so a local sync that succeeds
     * invalidates outstanding cursors.
     */
    private static long localRevision(Context context, String account) {
        try (BattleStore store = new BattleStore(context)) { return store.lastSuccess(account); }
    }

    static boolean matches(JSONObject raw, int ownSlot, JSONObject filter) {
        return CampCoreValidation.matches(raw, ownSlot, filter);
    }

    /**
     * The SQL applies only the half-open play-time range. Mode, deck and favorite filters run on
     * each row, so the offset counts matching rows, not raw rows. MAX_SCAN counts every row read,
     * skipped ones included, and sorting by record_id after play time keeps pages stable for equal
     * times.
     */
    private static JSONArray localPage(Context context, String account, JSONObject filter,
            long requestedOffset, int limit) throws Exception {
        JSONArray items = new JSONArray();
        try (BattleStore store = new BattleStore(context); Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT record_id,first_seen,estimated_played,own_slot,raw_json FROM battles "
                        + "WHERE account_id=? AND estimated_played>=? AND estimated_played<? "
                        + "ORDER BY estimated_played DESC,record_id DESC", new String[]{
                        account, Long.toString(start(filter)), Long.toString(end(filter))})) {
            long matchIndex = 0;
            int scanned = 0;
            while (cursor.moveToNext()) {
                if (++scanned > MAX_SCAN) throw new QueryTooLarge();
                int ownSlot = cursor.getInt(3);
                JSONObject raw = new JSONObject(cursor.getString(4));
                if (!matches(raw, ownSlot, filter)
                        || filter.optBoolean("favorites") && !raw.optBoolean("favorite")) continue;
                if (matchIndex++ < requestedOffset) continue;
                // Checked before adding, so the loop stops on the first match beyond the page
                // instead of scanning to the end.
                if (items.length() == limit) break;
                items.put(battle(cursor.getString(0), cursor.getLong(1),
                        cursor.getLong(2), ownSlot, raw,
                        ReplayFiles.file(context, account, cursor.getString(0)).isFile()));
            }
        }
        return items;
    }

    private static boolean localHasMore(Context context, String account,
            JSONObject filter, long offset) throws Exception {
        return localPage(context, account, filter, offset, 1).length() > 0;
    }

    /**
     * Loads one stored record's slot and raw data with first-seen set to 0. A missing row is
     * reported as STALE.
     */
    private static BattleRecord loadBattle(Context context, String account, String recordId) throws Exception {
        try (BattleStore store = new BattleStore(context); Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT own_slot,raw_json FROM battles WHERE account_id=? AND record_id=?",
                new String[]{account, recordId})) {
            if (!cursor.moveToFirst()) throw new StaleRequest();
            return new BattleRecord(recordId, 0, cursor.getInt(0), new JSONObject(cursor.getString(1)));
        }
    }

    /**
     * Returns one record from the account's cloud archive when signed in, or from BattleStore
     * otherwise. The cloud row's replay_available flag is used as sent, while locally it means a
     * replay file exists.
     */
    private static JSONObject detail(Context context, JSONObject input) throws Exception {
        String accountId = account(input);
        String recordId = recordId(input);
        ProductSession expectedSession = owner(context);
        requireViewable(context, expectedSession, accountId);
        JSONObject result;
        if (expectedSession != null) {
            String archiveId = CloudSync.replayArchive(context, expectedSession, accountId);
            if (!validArchiveId(archiveId)) throw new StaleRequest();
            JSONObject row = new CloudApi(expectedSession.endpoint).request("GET",
                    "/v1/archives/" + archiveId + "/battles/" + recordId,
                    null, expectedSession.token);
            JSONObject raw = row.getJSONObject("raw");
            result = battle(row.getString("record_id"), row.optLong("observed_at_ms"),
                    row.getLong("estimated_played_ms"), row.getInt("own_slot"),
                    raw, row.optBoolean("replay_available"));
            current(context, expectedSession);
            requireViewable(context, expectedSession, accountId);
            return result;
        }
        try (BattleStore store = new BattleStore(context);
             Cursor cursor = store.getReadableDatabase().rawQuery(
                     "SELECT record_id,first_seen,estimated_played,own_slot,raw_json FROM "
                             + "battles WHERE account_id=? AND record_id=?",
                     new String[]{accountId, recordId})) {
            if (!cursor.moveToFirst()) throw new StaleRequest();
            result = battle(cursor.getString(0), cursor.getLong(1), cursor.getLong(2),
                    cursor.getInt(3), new JSONObject(cursor.getString(4)),
                    ReplayFiles.file(context, accountId, recordId).isFile());
        }
        current(context, expectedSession);
        requireViewable(context, expectedSession, accountId);
        return result;
    }

    /**
     * Aggregates totals, per-day, per-mode and per-deck counts for the filtered range. Locally it
     * scans the store once. In the cloud it walks every page, asking for supported modes only, and
     * fails STALE if the archive revision or classification revision changes between pages or a
     * record or cursor repeats.
     */
    private static JSONObject statistics(Context context, JSONObject input) throws Exception {
        JSONObject filter = filter(input, true);
        String accountId = filter.getString("account");
        ProductSession expectedSession = owner(context);
        requireViewable(context, expectedSession, accountId);
        BattleStatistics statistics = new BattleStatistics();
        Map<String, BattleStatistics.Count> days = new LinkedHashMap<>();
        long archiveRevision;
        int revision;
        Set<String> cloudCursors = new HashSet<>();
        Set<String> cloudRows = new HashSet<>();
        if (expectedSession == null) {
            try (BattleStore store = new BattleStore(context)) {
                // Local data always reports classification revision 6, the same default used when
                // the cloud omits it.
                revision = 6;
                try (Cursor cursor = store.records(accountId, start(filter), end(filter))) {
                    archiveRevision = store.lastSuccess(accountId);
                    int rows = 0;
                    while (cursor.moveToNext()) {
                        if (++rows > MAX_SCAN) throw new QueryTooLarge();
                        String recordId = cursor.getString(0);
                        if (!validRecordId(recordId))
                            throw new StaleRequest();
                        // Local rows with a repeated record id are skipped silently, while a
                        // repeated id from the cloud is treated as STALE.
                        if (!cloudRows.add(recordId)) continue;
                        addStatistics(statistics, days, recordId, cursor.getLong(1), cursor.getInt(2),
                                new JSONObject(cursor.getString(3)), filter);
                    }
                }
            }
        } else {
            String archiveId = CloudSync.replayArchive(context, expectedSession, accountId);
            if (!validArchiveId(archiveId)) throw new StaleRequest();
            archiveRevision = -1;
            int cloudRevision = -1;
            int rows = 0;
            String cursor = "";
            // Every page must come from the same archive revision and classification revision.
            for (int page = 0; ; page++) {
                // Stops after 1000 pages even if MAX_SCAN has not been reached, so a server that
                // keeps returning cursors cannot loop forever.
                if (page >= 1000) throw new QueryTooLarge();
                int pageRevision = cloudRevision;
                JSONObject value = CloudSync.page(expectedSession, archiveId,
                        start(filter), end(filter), cursor, "", "", "supported", PAGE_SIZE);
                long currentRevision = value.getLong("archive_revision");
                if (archiveRevision >= 0 && archiveRevision != currentRevision)
                    throw new StaleRequest();
                archiveRevision = currentRevision;
                JSONArray items = value.getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    JSONObject row = items.getJSONObject(index);
                    if (++rows > MAX_SCAN) throw new QueryTooLarge();
                    String recordId = row.getString("record_id");
                    if (!validRecordId(recordId) || !cloudRows.add(recordId))
                        throw new StaleRequest();
                    addStatistics(statistics, days, recordId,
                            row.getLong("estimated_played_ms"), row.getInt("own_slot"),
                            row.getJSONObject("raw"), filter);
                }
                int currentRev = value.optInt("mode_classification_revision", 6);
                if (pageRevision >= 0 && pageRevision != currentRev)
                    throw new StaleRequest();
                cloudRevision = currentRev;
                cursor = value.optString("next_cursor", "");
                // A cursor seen before would restart a page already counted, so it is reported as
                // STALE.
                if (!cursor.isEmpty() && !cloudCursors.add(cursor))
                    throw new StaleRequest();
                if (cursor.isEmpty()) break;
            }
            revision = cloudRevision;
        }
        // With no pages read the revisions stay at -1 and are reported as 0 and 6.
        if (archiveRevision < 0) archiveRevision = 0;
        if (revision < 0) revision = 6;
        JSONObject output = statistics.json(archiveRevision);
        JSONObject dailyJson = new JSONObject();
        // A first value still at Long.MAX_VALUE means no counted row had a positive play time, and
        // it is reported as 0.
        if (statistics.first == Long.MAX_VALUE) statistics.first = 0;
        output.put("first_played_ms", statistics.first)
                .put("mode_classification_revision", revision);
        for (Map.Entry<String, BattleStatistics.Count> entry : days.entrySet())
            dailyJson.put(entry.getKey(), new JSONObject()
                    .put("total", entry.getValue().total)
                    .put("wins", entry.getValue().wins)
                    .put("losses", entry.getValue().losses)
                    .put("equal", entry.getValue().equal)
                    .put("unknown", entry.getValue().unknown));
        output.put("days", dailyJson).put("timezone", filter.getString("zone"));
        current(context, expectedSession);
        requireViewable(context, expectedSession, accountId);
        return output;
    }

    /**
     * Adds one row to all aggregates once it passes BattleModes.matches with an empty key and the
     * user filter. Rows with a play time of 0 or less count in totals, modes and decks but not in
     * days or the first/last range.
     */
    private static void addStatistics(BattleStatistics statistics,
            Map<String, BattleStatistics.Count> days, String recordId,
            long playedAt, int ownSlot, JSONObject raw, JSONObject filter) {
        BattleRecord record = new BattleRecord(recordId, 0, ownSlot, raw);
        if (!BattleModes.matches(raw, "")
                || !matches(raw, ownSlot, filter))
            return;
        int outcome = BattleStatistics.outcome(record);
        statistics.total.add(outcome);
        if (playedAt > 0) {
            statistics.first = Math.min(statistics.first, playedAt);
            statistics.last = Math.max(statistics.last, playedAt);
            // Days are bucketed in the filter's timezone as year-month-day with zero padding.
            // Calendar months start at 0, hence the +1.
            Calendar calendar = Calendar.getInstance(
                    TimeZone.getTimeZone(filter.optString("zone")), Locale.ROOT);
            calendar.setTimeInMillis(playedAt);
            String day = String.format(Locale.ROOT, "%04d-%02d-%02d",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH));
            days.computeIfAbsent(day,
                    ignored -> new BattleStatistics.Count()).add(outcome);
        }
        // Modes are grouped by BattleModes.groupKey, and a group's label comes from the first row
        // that creates it.
        String modeKey = BattleModes.groupKey(
                BattleStatistics.modeKey(raw));
        BattleStatistics.Group mode = statistics.modes.get(modeKey);
        if (mode == null) {
            mode = new BattleStatistics.Group(modeKey,
                    BattleStatistics.modeLabel(raw), null);
            statistics.modes.put(modeKey, mode);
        }
        mode.count.add(outcome);
        String deckKey = BattleStatistics.deckKey(record);
        // Rows without a deck key are left out of deck groups. A new deck group takes its cards
        // from the raw "player" entry for the own slot.
        if (!deckKey.isEmpty()) {
            BattleStatistics.Group deck = statistics.decks.get(deckKey);
            if (deck == null) {
                deck = new BattleStatistics.Group(deckKey, "",
                        BattleStatistics.cards(raw.optJSONObject(
                                "player" + ownSlot)));
                statistics.decks.put(deckKey, deck);
            }
            deck.count.add(outcome);
        }
    }

    /**
     * Changes the viewed account. The generation is checked before and after requireKnown, because
     * that check may call the cloud without the lock. The resolved selection is then cleared, so
     * requireSelected follows the new vault selection until the next snapshot.
     */
    private static JSONObject selectAccount(Context context, JSONObject input) throws Exception {
        String accountId = account(input);
        String sessionId = text(input, "sessionId", true, 64);
        ProductSession expectedSession;
        synchronized (ProductSession.LOCK) {
            if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
            expectedSession = owner(context);
        }
        requireKnown(context, expectedSession, accountId);
        synchronized (ProductSession.LOCK) {
            if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
            current(context, expectedSession);
            // A failed select is reported as INTERNAL through the IOException.
            if (!AuthVault.select(context, accountId, "user_selected")) throw new IOException();
            resolvedSelected = "";
            resolvedSelectedGeneration = "";
            resolvedSelectedOwner = "";
            resolvedAccounts = "";
            resolvedViewed = "";
            resolvedSelectedHadGrant = false;
        }
        return accepted(true, "已切换档案。");
    }

    /**
     * In cloud mode an account is known if authorized, granted or present in CloudSync's archive
     * list with region "cr_cn". In local mode it must exist in the store. Otherwise the request is
     * STALE.
     */
    private static void requireKnown(Context context, ProductSession expected, String accountId) throws Exception {
        current(context, expected);
        if (expected != null) {
            if (authorized(context, accountId) || grants(context).containsKey(accountId))
                return;
            JSONArray archives = CloudSync.archives(context);
            for (int index = 0; index < archives.length(); index++) {
                JSONObject archive = archives.optJSONObject(index);
                if (archive != null && "cr_cn".equals(archive.optString("region")) &&
                        accountId.equals(archive.optString("game_account_id"))) return;
            }
            throw new StaleRequest();
        }
        try (BattleStore store = new BattleStore(context)) {
            if (store.hasAccount(accountId)) return;
        }
        throw new StaleRequest();
    }

    /**
     * The selected account and generation are checked under the session lock. Acceptance happens
     * under ACTION_LOCK: refused during binding or while the engine runs, and SYNC must be
     * acquired. The callback is answered only when runSync ends, not at acceptance.
     */
    private static void startSync(Context context, JSONObject input, Callback callback) throws Exception {
        String accountId = account(input);
        String sessionId = text(input, "sessionId", true, 64);
        ProductSession expectedSession;
        synchronized (ProductSession.LOCK) {
            if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
            expectedSession = owner(context);
            requireSelected(context, expectedSession, accountId);
        }
        // A fresh id per accepted sync; cleanup and cancellation match on it so they never touch a
        // later sync.
        String operationId = UUID.randomUUID().toString();
        boolean accepted;
        synchronized (ACTION_LOCK) {
            accepted = !BIND.active() && !SyncEngine.running() && SYNC.start();
            if (accepted) { syncOperationId = operationId; syncOperationGeneration = sessionId; }
        }
        if (!accepted) {
            finish(callback, accepted(false, "已有同步或授权流程正在进行。").toString());
            return;
        }
        if (!submitWork(() -> {
            try {
                finish(callback, runSync(context, accountId, expectedSession,
                        sessionId, operationId).toString());
            } catch (Exception error) { finish(callback, error(error)); }
                    finally {
                        // Always clears the scope and releases SYNC, but clears the ids only if
                        // they still belong to this operation.
                        synchronized (ACTION_LOCK) {
                            syncScope = "";
                            if (operationId.equals(syncOperationId)) {
                                syncOperationId = "";
                                syncOperationGeneration = "";
                            }
                            SYNC.finish();
                        }
                    }
        }, callback)) {
            // The pool refused the job and submitWork already answered the callback; only the
            // bookkeeping taken at acceptance is undone here.
            synchronized (ACTION_LOCK) { if (operationId.equals(syncOperationId)) {
                syncOperationId = "";
                syncOperationGeneration = "";
            } SYNC.finish(); }
        }
    }

    /**
     * Runs the accepted manual sync. Because the job may have waited in the queue, the generation,
     * owner, selection, known account and grant are checked again. The engine gets a check it
     * calls to detect the selection changing mid-run. After the run the same checks repeat, and
     * success is judged from the engine's final status text and the stored status fields.
     */
    private static JSONObject runSync(Context context, String accountId,
            ProductSession expectedSession, String sessionId, String operationId) throws Exception {
        synchronized (ProductSession.LOCK) {
            if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
            current(context, expectedSession);
            requireSelected(context, expectedSession, accountId);
        }
        requireKnown(context, expectedSession, accountId);
        if (!authorized(context, accountId)) throw new StaleRequest();
        synchronized (ACTION_LOCK) {
            // A binding or another engine run may have started while queued, or the ids may belong
            // to a newer operation; the sync is then refused without running.
            if (BIND.active() || SyncEngine.running() || !operationId.equals(syncOperationId)) return accepted(
                    false, "已有同步或授权流程正在进行。");
            syncScope = ownerKey(expectedSession) + "\n" + accountId;
        }
        // Read before starting so the engine can tell whether a cancel was issued after this run
        // began.
        final long epoch = SyncEngine.cancellationEpoch();
        Analytics.Flow syncAnalyticsFlow = CollectionAnalytics.begin(context, accountId);
        String finalStatus;
        try {
            finalStatus = SyncEngine.syncRequestedManual(context, epoch, accountId,
                    expectedSession, sessionId, operationId,
                    () -> {
                        try { requireSelected(context, expectedSession, accountId); }
                        catch (Exception stale) { throw new SyncEngine.StaleSession(); }
                    },
                    result -> CollectionAnalytics.batch(syncAnalyticsFlow, result),
                    syncAnalyticsFlow);
        } catch (SyncEngine.StaleSession stale) {
            Analytics.finish(syncAnalyticsFlow, "interrupted_unknown", "owner_changed", "");
            throw new StaleRequest();
        } finally { CollectionAnalytics.finished(syncAnalyticsFlow); }
        synchronized (ProductSession.LOCK) {
            if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
            current(context, expectedSession);
            requireSelected(context, expectedSession, accountId);
        }
        String finalKind = context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("status_kind", "");
        // Confirmed only when the final status equals or starts with one of these fixed engine
        // texts, the stored status is for this account, and its kind is success or pending.
        boolean confirmed = (finalStatus.equals("战绩已采集，正在等待云端确认；回放在后台备份")
                || finalStatus.equals("暂无近期对局，已有历史仍保留")
                || finalStatus.startsWith("已是最新，核对最近 ")
                || finalStatus.startsWith("已归档新增 "))
                && accountId.equals(context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("status_account", ""))
                && ("success".equals(finalKind) || "pending".equals(finalKind));
        return accepted(confirmed, confirmed ? "同步已完成。" : "同步未完成，请查看状态后重试。");
    }

    /**
     * Runs on a worker under ACTION_LOCK, then ProductSession.LOCK, so no sync can be accepted or
     * cleaned up halfway through the check.
     */
    private static void cancelSync(Context context, JSONObject input, Callback callback) {
        work(() -> {
            String accountId = account(input);
            String sessionId = text(input, "sessionId", true, 64);
            String operationId = text(input, "operationId", true, 64);
            synchronized (ACTION_LOCK) {
                synchronized (ProductSession.LOCK) {
                    if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
                    if (!SyncEngine.running())
                        return accepted(false, "当前没有同步任务。");
                    ProductSession expectedSession = owner(context);
                    current(context, expectedSession);
                    // A sync started here is cancellable only with its own operation id, the
                    // generation it started under, its scope and the same active account.
                    boolean watchedOperation = SYNC.active() && operationId.equals(syncOperationId)
                            && sessionId.equals(syncOperationGeneration)
                            && syncScope.equals(ownerKey(expectedSession) + "\n"
                            + SyncEngine.activeAccount())
                            && SyncEngine.activeAccount().equals(accountId);
                    // A sync started elsewhere, while SYNC is not held, is cancellable only by a
                    // signed-in caller viewing that account and giving the engine's own operation
                    // id.
                    boolean watchedManualSync = SYNC.active() || expectedSession == null
                            || !SyncEngine.activeAccount().equals(accountId)
                            || !accountId.equals(context.getSharedPreferences("state",
                            Context.MODE_PRIVATE).getString("viewed_account", ""))
                            || !operationId.equals(SyncEngine.activeOperation()) ? false : true;
                    if (!(watchedOperation || watchedManualSync))
                        return accepted(false, "当前同步不属于此页面的账号范围。");
                    // The engine may refuse, and the refusal is reported as still saving.
                    boolean accepted = SyncEngine.cancel(operationId);
                    return accepted(accepted, accepted ? "已请求取消同步。"
                            : "同步正在保存，暂时无法取消。");
                }
            }
        }, callback);
    }

    /**
     * Rejects a missing, finishing or destroyed activity as STALE.
     */
    private static Activity active(Activity presentation) throws StaleRequest {
        if (presentation == null || presentation.isFinishing() || presentation.isDestroyed())
            throw new StaleRequest();
        return presentation;
    }

    /**
     * Opens the native binding screen over the presenting activity; accountId, when given, is the
     * account that screen must connect. BIND is taken here and held until the host resumes after
     * the login screen; waitForSync answers.
     */
    private static void bind(Context context, Activity presentation, JSONObject input, Callback callback)
            throws Exception {
        String accountId = input.has("accountId") ? account(input) : "";
        Activity screen = active(presentation);
        ProductSession managedSession = owner(context);
        if (!BIND.start()) {
            finish(callback, acceptedJson(false, "已有同步或授权流程正在进行。"));
            return;
        }
        bindingCancelRequested = false;
        waitForSync(screen, accountId, managedSession, callback, SystemClock.elapsedRealtime() + BIND_WAIT_MS);
    }

    /**
     * Polls on the main looper every 150 ms. Once no sync runs, it opens the login activity with
     * request code 140 and answers accepted; BIND stays held until the host resumes. While a sync
     * runs it asks the engine to cancel once, and at the deadline it releases BIND and answers
     * with the generic failure.
     */
    private static void waitForSync(Activity presentation, String accountId,
            ProductSession managedSession, Callback callback, long deadline) {
        MAIN.postDelayed(() -> {
            // A closed activity ends the wait, releases BIND and answers STALE, so the flight is
            // never left held with no screen to finish it.
            if (presentation.isFinishing() || presentation.isDestroyed()) {
                BIND.finish();
                finish(callback, objectError(STALE));
                return;
            }
            if (!SyncEngine.running() && !SYNC.active()) {
                try {
                    // A managed session that changed during the wait becomes STALE instead of
                    // opening the login screen.
                    if (managedSession != null) current(presentation, managedSession);
                    bindingActivitySeen = false;
                    presentation.startActivityForResult(new Intent(presentation, QqLoginActivity.class)
                            .putExtra("expected_account", accountId), 140);
                    finish(callback, accepted(true, "已打开原生游戏账号连接页面。").toString());
                } catch (Exception error) {
                    BIND.finish();
                    finish(callback, error(error));
                }
                return;
            }
            if (SyncEngine.running()
                    && BIND.active() && !bindingCancelRequested && SyncEngine.cancel())
                bindingCancelRequested = true;
            if (SystemClock.elapsedRealtime() >= deadline) {
                BIND.finish();
                finish(callback, objectError(FAILED));
                return;
            }
            waitForSync(presentation, accountId, managedSession, callback, deadline);
        }, 150);
    }

    /**
     * Checks the owner and the local grant on the calling thread, then removes the grant on a
     * worker. The worker compares owner keys again, since the session may have changed while
     * queued.
     */
    private static void unbind(Context context, Activity presentation, JSONObject input, Callback callback)
            throws Exception {
        String accountId = account(input);
        ProductSession expectedSession = owner(context);
        current(context, expectedSession);
        if (!hasLocalGrant(context, expectedSession, accountId)) throw new StaleRequest();
        String expectedOwner = ownerKey(expectedSession);
        submitWork(() -> {
            try {
                ProductSession capturedSession = owner(context);
                if (!expectedOwner.equals(ownerKey(capturedSession))) throw new StaleRequest();
                current(context, capturedSession);
                // Unbinding is refused while any sync runs, with a rejected "busy" envelope
                // instead of an error.
                if (SyncEngine.running()) {
                    finish(callback, CampCoreEnvelope.rejected("busy", "请先取消本次同步，再解除授权"));
                    return;
                }
                AuthVault vault = new AuthVault(context, capturedSession);
                if (!hasLocalGrant(context, capturedSession, accountId)) throw new StaleRequest();
                SharedPreferences state = context.getSharedPreferences("state", Context.MODE_PRIVATE);
                // Scheduled archiving is switched off and entry sync paused when they target this
                // account, before the grant is removed. Saved records are kept.
                if (accountId.equals(state.getString("schedule_account", ""))) ArchiveJob.setEnabled(context, false);
                if (EntrySync.enabled(context, accountId)) EntrySync.pause(context);
                vault.remove(accountId);
                // Clears the reauthorization flag and status text only if they belong to this
                // account.
                if (accountId.equals(state.getString("status_account", ""))) {
                    state.edit().putBoolean("auth_required", false).putString("status", "").commit();
                }
                finish(callback, accepted(true, "本机授权已解除，已保存的战绩保留。").toString());
            } catch (Exception error) { finish(callback, error(error)); }
        }, callback);
    }

    /**
     * In cloud mode this is a grant in the session's vault; in local mode only the store's session
     * account counts.
     */
    private static boolean hasLocalGrant(Context context, ProductSession session, String accountId) throws Exception {
        if (CloudSync.enabled(context))
            return new AuthVault(context, session).accounts().containsKey(accountId);
        try (BattleStore store = new BattleStore(context)) { return accountId.equals(store.sessionAccount()); }
    }

    /**
     * Forces a flush of the upload queue for the given generation. The format check runs first and
     * the UPLOAD flight stops overlapping retries. Cloud sync must be enabled with a current
     * session under the same generation, and a session change during the flush is reported as
     * STALE.
     */
    private static void retryUpload(Context context, String sessionId, Callback callback) {
        if (!CampCoreValidation.validSessionId(sessionId)) { finish(callback, error(new BadRequest())); return; }
        if (!UPLOAD.start()) { finish(callback, objectError("上传队列正在处理。")); return; }
        if (!submitWork(() -> {
            try {
                if (!CloudSync.enabled(context)) throw new StaleRequest();
                synchronized (ProductSession.LOCK) {
                    if (!sessionId.equals(ProductSession.generation())) throw new StaleRequest();
                    if (CloudSync.currentSession(context) == null) throw new StaleRequest();
                }
                try { CloudSync.flush(context, true, null, sessionId); }
                catch (CloudSync.StaleSession stale) { throw new StaleRequest(); }
                finish(callback, accepted(true, "已处理待上传队列。").toString());
            } catch (Exception error) { finish(callback, error(error)); }
            finally { UPLOAD.finish(); }
        }, callback)) UPLOAD.finish();
    }

    /**
     * Registers the lifecycle callbacks once per process. A non-Application context is skipped and
     * leaves the flag unset, so a later call can still register.
     */
    private static void installLifecycle(Context context) {
        synchronized (LIFECYCLE_LOCK) {
            if (lifecycleInstalled) return;
            if (!(context instanceof Application)) return;
            ((Application) context).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        // Binding ends only when the host resumes after the login activity
                        // resumed. The seen flag and the cancel request are then reset and BIND
                        // released, so returning from other screens does not end it.
                        public void onActivityResumed(Activity presentation) {
                            String name = presentation.getClass().getName();
                            if (name.equals("cn.vallanor.app.QqLoginActivity")) bindingActivitySeen = true;
                            // Returning to the host after the login screen ends the binding flow.
                            if (name.equals("cn.vallanor.app.CampHostActivity")
                                    && bindingActivitySeen) { bindingActivitySeen = false;
                                bindingCancelRequested = false; BIND.finish(); }
                        }
                        public void onActivityCreated(Activity activity, Bundle state) {}
                        public void onActivityStarted(Activity activity) {}
                        public void onActivityPaused(Activity activity) {}
                        public void onActivityStopped(Activity activity) {}
                        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                        public void onActivityDestroyed(Activity activity) {}
                    });
            lifecycleInstalled = true;
        }
    }

    /**
     * Thrown when a scan passes MAX_SCAN or the page limit; error() maps it to TOO_LARGE with a
     * hint to narrow the date range.
     */
    private static final class QueryTooLarge extends Exception {}
}
