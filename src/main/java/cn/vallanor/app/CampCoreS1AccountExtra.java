/*
 * Handles account and telemetry-consent requests that arrive as a method name plus a JSON body,
 * and answers each with a JSON envelope string built by CampCoreEnvelope. run dispatches to one
 * handler per method. Each handler first checks the body's shape and throws
 * CampCoreService.BadRequest on structural errors. Content errors come back as fail envelopes with
 * a user-facing message instead. Handlers then obtain the cloud API or a signed-in ProductSession
 * from CloudSync, make the request, and map each failure kind to a status code. Deactivation work
 * runs under ProductSession.LOCK so stored receipts are not read while another thread is creating
 * or submitting one.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static handlers; the private constructor keeps it from being instantiated.
 */
final class CampCoreS1AccountExtra {
    private static final String SIGN_IN_REQUIRED = "请先登录皇室营地云端账号，游戏授权仍保留在本机";
    private static final String INVALID_EMAIL = "请输入有效邮箱";
    private static final String STALE_MESSAGE = "账号或数据已变化，请重新加载后重试。";
    private static final String CONSENT_SIGN_IN_REQUIRED = "请先登录营地账号";
    private static final String NETWORK_MESSAGE = "请求未完成，请检查网络后重试。";
    private static final String CONSENT_UNCONFIRMED = "用途回执未确认，请稍后重试。";
    private static final String DEACTIVATE_UNCONFIRMED = "尚未确认完成。请返回账号，联网后查询原请求结果；网络超时不代表取消。";
    private static final String MAIL_UNCONFIRMED = "连接中断，无法确认邮件是否已发送。请检查邮箱；未收到时稍后重试。";
    private static final String INTERNAL_MESSAGE = "操作未完成，请稍后重试。";
    /**
     * Length caps are counted in UTF-16 chars by text() and checked before any format validation,
     * so oversized input is rejected as BadRequest without being pattern-matched.
     */
    private static final int EMAIL_MAX = 254;
    private static final int PASSWORD_MAX = 256;
    /**
     * 30 days in milliseconds, 2,592,000,000; added to the current time to tell the caller how
     * long a pending deactivation can still be queried.
     */
    private static final long QUERY_VALID_MS = 30L * 24L * 60L * 60L * 1000L;
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private CampCoreS1AccountExtra() {
    }

    /**
     * Returns null for any method name not listed, which signals that this class does not handle
     * that method.
     */
    static String run(Context context, Activity activity, String method, JSONObject body) throws Exception {
        switch (method) {
            case "accountRegister":
                return register(context, body);
            case "accountResendMail":
                return resendMail(context, body);
            case "accountRecover":
                return recover(context, body);
            case "accountDeactivationQuery":
                return deactivationQuery(context, body);
            case "accountDeactivate":
                return deactivate(context, body);
            case "telemetryConsent":
                return consent(context, body);
            default:
                return null;
        }
    }

    /**
     * Checks run in a fixed order: body keys, types and caps, then email format, then password
     * length, then agreement. The first failing check decides the reply.
     */
    private static String register(Context context, JSONObject body) throws Exception {
        exact(body, "email", "password", "agreed");
        String email = text(body, "email", EMAIL_MAX);
        String password = text(body, "password", PASSWORD_MAX);
        Object agreed = body.opt("agreed");
        // A missing or non-boolean "agreed" is a malformed request and throws. A boolean false is
        // a valid request and gets the agreement message below.
        if (!(agreed instanceof Boolean)) throw new CampCoreService.BadRequest();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return CampCoreEnvelope.fail("BAD_REQUEST", INVALID_EMAIL);
        }
        if (!validPasswordLength(password)) {
            return CampCoreEnvelope.fail("BAD_REQUEST", "密码需为 8 到 64 个字符");
        }
        if (!((Boolean) agreed).booleanValue()) {
            return CampCoreEnvelope.fail("BAD_REQUEST", "请先阅读并同意用户协议和隐私政策。");
        }

        CloudApi api;
        // Any failure to build the API client is reported as the service not being available, not
        // as a network error.
        try {
            api = CloudSync.api(context);
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("UNSUPPORTED", "云端服务尚未开放");
        }
        JSONObject account = new JSONObject().put("email", email).put("password", password);
        try (DiagnosticLog.Trace trace = DiagnosticLog.start("product_register")) {
            JSONObject response;
            // The password leaves the device only in this request body and is not echoed back in
            // the success payload.
            try {
                response = api.request("POST", "/v1/auth/register", account, null);
            } catch (CloudApi.Failure failure) {
                trace.failure(failure, false);
                return mailFailure(failure);
            } catch (SocketTimeoutException e) {
                trace.failure(e, true);
                return CampCoreEnvelope.fail("UNCONFIRMED", MAIL_UNCONFIRMED);
            } catch (IOException e) {
                trace.failure(e, false);
                return CampCoreEnvelope.fail("NETWORK", NETWORK_MESSAGE);
            }
            trace.success();
            // A successful register never signs the user in. The caller gets the email back,
            // whether the server reported the mail as requested, and the earliest time to offer a
            // resend.
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", true)
                    .put("signedIn", false)
                    .put("sent", "register")
                    .put("email", email)
                    .put("mailConfirmed", mailConfirmed(response))
                    .put("resendAtMs", resendAtMs(response)));
        }
    }

    /**
     * Shares the request, error mapping and tracing of recover but replies only with acceptance
     * and the resend time.
     */
    private static String resendMail(Context context, JSONObject body) throws Exception {
        exact(body, "email");
        String email = text(body, "email", EMAIL_MAX);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return CampCoreEnvelope.fail("BAD_REQUEST", INVALID_EMAIL);
        }
        CloudApi api;
        try {
            api = CloudSync.api(context);
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("UNSUPPORTED", "云端服务尚未开放");
        }
        try (DiagnosticLog.Trace trace = DiagnosticLog.start("product_resend")) {
            JSONObject response;
            try {
                response = api.request("POST", "/v1/auth/forgot-password",
                        new JSONObject().put("email", email), null);
            } catch (CloudApi.Failure failure) {
                trace.failure(failure, false);
                return mailFailure(failure);
            } catch (SocketTimeoutException e) {
                trace.failure(e, true);
                return CampCoreEnvelope.fail("UNCONFIRMED", MAIL_UNCONFIRMED);
            } catch (IOException e) {
                trace.failure(e, false);
                return CampCoreEnvelope.fail("NETWORK", NETWORK_MESSAGE);
            }
            trace.success();
            return CampCoreEnvelope.ok(new JSONObject().put("accepted", true).put("resendAtMs", resendAtMs(response)));
        }
    }

    private static String recover(Context context, JSONObject body) throws Exception {
        exact(body, "email");
        String email = text(body, "email", EMAIL_MAX);
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return CampCoreEnvelope.fail("BAD_REQUEST", INVALID_EMAIL);
        }
        CloudApi api;
        try {
            api = CloudSync.api(context);
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("UNSUPPORTED", "云端服务尚未开放");
        }
        try (DiagnosticLog.Trace trace = DiagnosticLog.start("product_forgot")) {
            JSONObject response;
            try {
                response = api.request("POST", "/v1/auth/forgot-password",
                        new JSONObject().put("email", email), null);
            } catch (CloudApi.Failure failure) {
                trace.failure(failure, false);
                return mailFailure(failure);
            } catch (SocketTimeoutException e) {
                trace.failure(e, true);
                return CampCoreEnvelope.fail("UNCONFIRMED", MAIL_UNCONFIRMED);
            } catch (IOException e) {
                trace.failure(e, false);
                return CampCoreEnvelope.fail("NETWORK", NETWORK_MESSAGE);
            }
            trace.success();
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", true)
                    .put("sent", "forgot")
                    .put("email", email)
                    .put("mailConfirmed", mailConfirmed(response))
                    .put("resendAtMs", resendAtMs(response)));
        }
    }

    /**
     * Server errors (status 500 and up) are reported as NETWORK so the user retries. Any lower
     * status is BAD_REQUEST and carries the server's own message and code.
     */
    private static String mailFailure(CloudApi.Failure failure) {
        return CampCoreEnvelope.fail(failure.status >= 500 ? "NETWORK" : "BAD_REQUEST",
                failure.getMessage(), retry(failure), failure.code);
    }

    /**
     * True only when the response status is exactly "email_requested". A missing or different
     * status yields false even though the request succeeded.
     */
    private static boolean mailConfirmed(JSONObject response) {
        return "email_requested".equals(response.optString("status"));
    }

    /**
     * Defaults to 60 seconds when the server sends no "retry_after_seconds", and clamps negative
     * values to 0. For example, 90 gives now + 90,000 ms, and -5 gives now.
     */
    private static long resendAtMs(JSONObject response) {
        long seconds = Math.max(0L, response.optLong("retry_after_seconds", 60L));
        return System.currentTimeMillis() + seconds * 1000L;
    }

    private static String deactivationQuery(Context context, JSONObject body) throws Exception {
        exact(body, "action");
        // Any action other than "pending" or "query" is rejected, and strings over 16 chars never
        // reach that comparison.
        String action = text(body, "action", 16);
        if (!"pending".equals(action) && !"query".equals(action)) {
            throw new CampCoreService.BadRequest();
        }
        String origin;
        try {
            // The API base URL is used as the origin key, so only receipts stored for the
            // currently configured server are listed.
            origin = CloudSync.api(context).base;
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("INTERNAL", "注销回执暂不可读取，请保留本机数据后重试。");
        }
        List<AccountDeactivation> pending;
        try {
            // Reading stored receipts takes the same lock that deactivate holds while preparing
            // and submitting. A receipt therefore cannot be read halfway through being written.
            synchronized (ProductSession.LOCK) {
                pending = AccountDeactivation.pending(context, origin);
            }
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("INTERNAL", "注销回执损坏，请保留本机数据后重试。");
        }
        JSONObject responseBody = new JSONObject().put("pending", pending.size());
        // "pending" only reports how many receipts exist and makes no network calls.
        if ("pending".equals(action)) {
            return CampCoreEnvelope.ok(responseBody.put("action", "pending"));
        }
        JSONArray queries = new JSONArray();
        StringBuilder message = new StringBuilder();
        // Queries each receipt in stored order. The first failure returns immediately, so results
        // already gathered for earlier receipts are dropped and the caller gets no partial list.
        for (AccountDeactivation item : pending) {
            JSONObject query = new JSONObject();
            try {
                JSONObject response = item.query(context);
                // Falls back to the locally stored state when the server response has no "state"
                // field.
                String state = response.optString("state", item.state);
                query.put("operationId", item.operation).put("state", state);
            } catch (CloudApi.Failure failure) {
                // A 401 or 404 means the query credential or the operation is no longer
                // recognised, which is reported as STALE. All other server failures are
                // UNCONFIRMED, and both pass through the server's retry delay and code.
                if (failure.status == 401 || failure.status == 404) {
                    return CampCoreEnvelope.fail("STALE",
                            "暂无法确认注销结果。请保留本机回执后重试；查询凭据有效 30 天。",
                            failure.retryAfterMs, failure.code);
                }
                return CampCoreEnvelope.fail("UNCONFIRMED",
                        "暂无法确认注销结果。请保留本机回执后重试；查询凭据有效 30 天。",
                        failure.retryAfterMs, failure.code);
            } catch (Exception exception) {
                return CampCoreEnvelope.fail("UNCONFIRMED",
                        "暂无法确认注销结果。请保留本机回执后重试；查询凭据有效 30 天。");
            }
            queries.put(query);
            if (message.length() > 0) message.append('\n');
            // One message line per receipt, joined by newlines. States other than deleted or
            // deactivated all get the "not yet confirmed" text.
            message.append(deactivationMessage(query.optString("state")));
        }
        return CampCoreEnvelope.ok(responseBody
                .put("action", "query")
                .put("queries", queries)
                .put("message", pending.isEmpty() ? "没有待查询的账号处理请求。" : message.toString()));
    }

    private static String deactivate(Context context, JSONObject body) throws Exception {
        // "kind" is optional. Without it the request is a hard delete. "account" selects
        // deactivation only, and any other value, including a non-string, throws.
        exact(body, "password", "kind");
        String password = text(body, "password", 128);
        boolean hardDelete = true;
        if (body.has("kind")) {
            Object kind = body.opt("kind");
            if ("account_delete".equals(kind)) {
                hardDelete = true;
            } else if ("account".equals(kind)) {
                hardDelete = false;
            } else {
                throw new CampCoreService.BadRequest();
            }
        }
        ProductSession session;
        try {
            // A disabled cloud sync is turned into an exception so that it takes the same
            // AUTH_REQUIRED path as a missing session.
            if (!CloudSync.enabled(context)) throw new IOException();
            session = CloudSync.session(context);
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED", SIGN_IN_REQUIRED);
        }
        // Prepare and submit happen under one lock, so a concurrent query never sees a receipt
        // that has been prepared but not yet submitted.
        synchronized (ProductSession.LOCK) {
            try {
                AccountDeactivation operation = AccountDeactivation.prepare(context, session, hardDelete);
                JSONObject response = operation.submit(context, session, password);
                // The server state is collapsed to one of three public values before it is
                // returned or turned into a message.
                String state = publicState(response.optString("state"));
                JSONObject payload = new JSONObject()
                        .put("operationId", operation.operation)
                        .put("state", state)
                        .put("message", deactivationMessage(state));
                // A deleted account leaves nothing to query later, so only non-final results carry
                // the 30-day query deadline.
                if (!"deleted".equals(state)) {
                    payload.put("queryValidUntilMs", System.currentTimeMillis() + QUERY_VALID_MS);
                }
                return CampCoreEnvelope.ok(payload);
            } catch (CloudApi.Failure failure) {
                return deactivationFailure(failure);
            } catch (SocketTimeoutException e) {
                return CampCoreEnvelope.fail("UNCONFIRMED", DEACTIVATE_UNCONFIRMED);
            } catch (IOException e) {
                return deactivationFailure(e);
            }
        }
    }

    /**
     * Anything other than "deleted" or "deactivated", including an empty or missing state, is
     * reported as "submitted".
     */
    private static String publicState(String state) {
        if ("deleted".equals(state)) return "deleted";
        if ("deactivated".equals(state)) return "deactivated";
        return "submitted";
    }

    private static String deactivationMessage(String state) {
        if ("deleted".equals(state)) {
            return "私人云端数据和本机对应数据已删除。历史备份仍保留，恢复备份时会重新执行删除。";
        }
        if ("deactivated".equals(state)) return "账号已停用，档案数据保留。";
        return "请求已接受，最终状态尚未确认，请保留本机回执并查询。";
    }

    /**
     * A 401 is treated as a wrong password, and the message also points the user to the query flow
     * in case an earlier attempt already went through.
     */
    private static String deactivationFailure(CloudApi.Failure failure) {
        if (failure.status == 401) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED",
                    "未完成，请检查密码后重试。若先前已提交，可返回查询处理结果。",
                    retry(failure), failure.code);
        }
        if (failure.status >= 500) {
            return CampCoreEnvelope.fail("NETWORK", failure.getMessage(), retry(failure), failure.code);
        }
        return CampCoreEnvelope.fail("BAD_REQUEST", failure.getMessage(), retry(failure), failure.code);
    }

    /**
     * Classifies local failures by substrings of the exception message, so these texts must stay
     * in step with the messages thrown by the code called in deactivate. The checks run top to
     * bottom and the first match wins. A null or unmatched message falls through to NETWORK.
     */
    private static String deactivationFailure(IOException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        if (message.contains("账号已变化") || message.contains("注销账号不匹配")) {
            return CampCoreEnvelope.fail("BAD_REQUEST", "账号已变化，请重新确认");
        }
        if (message.contains("请先查询已有账号处理请求")) {
            return CampCoreEnvelope.fail("BAD_REQUEST", "请先查询已有账号处理请求");
        }
        if (message.contains("回执") || message.contains("注销类型")) {
            return CampCoreEnvelope.fail("INTERNAL", "注销回执损坏");
        }
        if (message.contains("删除尚未完成") || message.contains("产品会话清除未完成")) {
            return CampCoreEnvelope.fail("UNCONFIRMED",
                    "尚未确认完成。请返回账号，联网后查询原请求结果；网络超时不代表取消。");
        }
        return CampCoreEnvelope.fail("NETWORK", "请求未完成，请检查网络后重试。");
    }

    /**
     * Validation depends on the action. "set" requires both flags as booleans. "read" must not
     * include either flag, so a read with "analytics": false still throws.
     */
    private static String consent(Context context, JSONObject body) throws Exception {
        exact(body, "action", "analytics", "diagnostics");
        Object actionValue = body.opt("action");
        if (!(actionValue instanceof String)) throw new CampCoreService.BadRequest();
        String action = (String) actionValue;
        boolean write = "set".equals(action);
        if (!write && !"read".equals(action)) throw new CampCoreService.BadRequest();
        Object analytics = body.opt("analytics");
        Object diagnostics = body.opt("diagnostics");
        if (write) {
            if (!(analytics instanceof Boolean) || !(diagnostics instanceof Boolean)) {
                throw new CampCoreService.BadRequest();
            }
        } else if (body.has("analytics") || body.has("diagnostics")) {
            throw new CampCoreService.BadRequest();
        }

        ProductSession session;
        try {
            // As in deactivate, a disabled cloud sync is forced into the sign-in-required reply.
            if (!CloudSync.enabled(context)) throw new IOException();
            session = CloudSync.session(context);
        } catch (Exception exception) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED", CONSENT_SIGN_IN_REQUIRED);
        }

        if (!write) {
            return CampCoreEnvelope.ok(consentState(context, session));
        }
        try {
            // Analytics is set before diagnostics. If the second call fails, the analytics choice
            // made just before it is already applied, and the failure reply describes only the
            // second call.
            TelemetryConsent.choose(context, session, false, ((Boolean) analytics).booleanValue());
            TelemetryConsent.choose(context, session, true, ((Boolean) diagnostics).booleanValue());
        } catch (CloudApi.Failure failure) {
            if (failure.status == 401) {
                return CampCoreEnvelope.fail("AUTH_REQUIRED", CONSENT_SIGN_IN_REQUIRED,
                        retry(failure), failure.code);
            } else if (failure.status >= 500) {
                return CampCoreEnvelope.fail("NETWORK", failure.getMessage(), retry(failure), failure.code);
            } else {
                return CampCoreEnvelope.fail("BAD_REQUEST", failure.getMessage(), retry(failure), failure.code);
            }
        } catch (SocketTimeoutException e) {
            return CampCoreEnvelope.fail("UNCONFIRMED", CONSENT_UNCONFIRMED);
        } catch (IOException e) {
            return consentFailure(e);
        }
        // After a successful write, the state is read back through consentState, so the reply
        // reflects what was stored and not simply the requested flags.
        return CampCoreEnvelope.ok(consentState(context, session));
    }

    /**
     * Maps local consent failures by exception type and message substrings, first match wins. The
     * specific "not saved" messages are tested before the generic "未保存" check. Without that order,
     * "上报资格隔离未保存" would be reported as the generic INTERNAL_MESSAGE.
     */
    private static String consentFailure(IOException exception) {
        String message = exception.getMessage() == null ? "" : exception.getMessage();
        if (exception instanceof TelemetryCooldown.Waiting || message.contains("尚未确认")) {
            return CampCoreEnvelope.fail("UNCONFIRMED", CONSENT_UNCONFIRMED);
        }
        if (message.contains("营地账号已变化") || message.contains("上报已停止")) {
            return CampCoreEnvelope.fail("STALE", STALE_MESSAGE);
        }
        if (message.contains("用途回执无效")) return CampCoreEnvelope.fail("INTERNAL", "用途回执无效");
        if (message.contains("上报资格隔离未保存")) return CampCoreEnvelope.fail("INTERNAL", "上报资格隔离未保存");
        if (message.contains("本机用途记录未清理")) return CampCoreEnvelope.fail("INTERNAL", "本机用途记录未清理");
        if (message.contains("未保存")) {
            return CampCoreEnvelope.fail("INTERNAL", INTERNAL_MESSAGE);
        }
        return CampCoreEnvelope.fail("NETWORK", NETWORK_MESSAGE);
    }

    /**
     * Merges the analytics and diagnostics snapshots into one view. Both flags are reported
     * separately. The version is the larger of the two scope versions, and pending is true if
     * either side is pending.
     */
    private static JSONObject consentState(Context context, ProductSession session) throws Exception {
        JSONObject analytics = TelemetryConsent.snapshot(context, session, false);
        JSONObject diagnostics = TelemetryConsent.snapshot(context, session, true);
        // Environment comes from the diagnostics snapshot first, then from analytics, and defaults
        // to "production" when both are empty.
        String environment = diagnostics.optString("environment", "");
        if (environment.isEmpty()) environment = analytics.optString("environment", "");
        if (environment.isEmpty()) environment = "production";
        return new JSONObject()
                .put("analytics", analytics.optBoolean("enabled"))
                .put("diagnostics", diagnostics.optBoolean("enabled"))
                .put("epoch", stableNumber(analytics.optString("epoch", "") + "|"
                        + diagnostics.optString("epoch", "")))
                .put("consentRevision", stableNumber(analytics.optString("consent_revision", "") + "|"
                        + diagnostics.optString("consent_revision", "")))
                .put("scopeVersion", Math.max(scopeVersion(context, session, false),
                        scopeVersion(context, session, true)))
                .put("pending", TelemetryConsent.pending(context, session, false)
                        || TelemetryConsent.pending(context, session, true))
                .put("environment", environment);
    }

    /**
     * Reads the scope version straight from the preferences file that matches the consent kind,
     * keyed by the session's scope. It returns 0 when nothing has been stored yet.
     */
    private static int scopeVersion(Context context, ProductSession session, boolean diagnostic) {
        SharedPreferences state = context.getSharedPreferences(
                diagnostic ? "diagnostic_consent" : "analytics",
                Context.MODE_MULTI_PROCESS);
        return state.getInt(Analytics.scope(session) + ":scope_version", 0);
    }

    /**
     * Empty text, or just the "|" separator, returns 0 without hashing. Otherwise the first 6
     * bytes of the SHA-256 digest are read as a big-endian unsigned number. For example, leading
     * bytes 00 00 00 00 01 02 give 258. The result is always non-negative and below 2^48.
     */
    private static long stableNumber(String text) throws Exception {
        if (text.isEmpty() || "|".equals(text)) return 0;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                text.getBytes(StandardCharsets.UTF_8));
        long value = 0;
        for (int i = 0; i < 6; i++) value = (value << 8) | (hash[i] & 0xffL);
        return value;
    }

    /**
     * A retry delay of zero or less is normalised to -1, so every failure envelope receives either
     * a positive delay or -1.
     */
    private static long retry(CloudApi.Failure failure) {
        return failure.retryAfterMs > 0 ? failure.retryAfterMs : -1;
    }

    /**
     * Counts code points rather than chars, so a character outside the BMP counts once. Eight such
     * characters (16 chars) pass the minimum of 8.
     */
    private static boolean validPasswordLength(String value) {
        int count = value.codePointCount(0, value.length());
        return count >= 8 && count <= 64;
    }

    /**
     * Converts the validator's payload error into the BadRequest type that the handlers throw.
     */
    private static void exact(JSONObject body, String... names) throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(body, names);
        } catch (CampCoreValidation.InvalidPayload exception) {
            throw new CampCoreService.BadRequest();
        }
    }

    /**
     * Missing keys, JSON null, numbers and other non-strings all throw. Empty strings and strings
     * longer than the maximum in UTF-16 chars also throw, and no trimming is applied, so
     * whitespace counts toward the length.
     */
    private static String text(JSONObject body, String name, int maximum)
            throws CampCoreService.BadRequest {
        Object value = body.opt(name);
        if (!(value instanceof String)) throw new CampCoreService.BadRequest();
        String text = (String) value;
        if (text.isEmpty() || text.length() > maximum) throw new CampCoreService.BadRequest();
        return text;
    }
}
