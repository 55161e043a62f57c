/*
 * An HTTPS client for one cloud backend whose base address is checked when the object is built.
 * Every public call goes through the private send method. send accepts only paths from a fixed
 * list and enforces one overall deadline through a shared scheduler thread. It honours an optional
 * CancellationSignal, decodes gzip responses, caps response size and traces each attempt. Non-2xx
 * replies become Failure exceptions that carry a sanitised error code, a retry delay and a
 * user-facing message. Replay downloads are only returned after their SHA-256 headers have been
 * checked against the body.
 */
package cn.vallanor.app;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudApi {
    /**
     * One daemon thread is shared by all instances and only runs deadline tasks, so pending timers
     * never keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "cloud-http-deadline"); t.setDaemon(true); return t;
    });
    final String base;
    /**
     * Upper bound for the whole request. Connect and read timeouts are derived from it in send,
     * and the constructor rejects values outside 1..45000.
     */
    private int timeoutMs = 45_000;
    /**
     * When null, cancellation checks and listener registration are skipped entirely.
     */
    private CancellationSignal cancellation;
    CloudApi(String base) throws IOException { try { URI uri = new URI(base); if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !(uri.getPath().isEmpty() || uri.getPath().equals("/"))) throw new IOException("云端服务地址无效"); this.base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base; } catch (URISyntaxException e) { throw new IOException("云端服务地址无效"); } }
    CloudApi(String base, int timeoutMs) throws IOException { this(base); if (timeoutMs < 1 || timeoutMs > 45_000) throw new IllegalArgumentException("请求期限无效"); this.timeoutMs = timeoutMs; }
    CloudApi(String base, CancellationSignal cancellation) throws IOException { this(base, 45_000, cancellation); }
    CloudApi(String base, int timeoutMs, CancellationSignal cancellation) throws IOException { this(base, timeoutMs); this.cancellation = cancellation; }
    /**
     * sha and rawBytes hold the X-Replay-SHA256 and X-Replay-Raw-Bytes headers and are null when
     * the server omits them.
     */
    private static final class Response { byte[] bytes; String sha; String rawBytes; }
    private Response send(String method, String path, byte[] body, String token) throws Exception { return send(method, path, body, token, false); }
    /**
     * Masks identifiers so traces log a route shape instead of concrete ids. For example
     * "/v1/archives/<uuid>/battles/12:34/replay" becomes
     * "/v1/archives/{id}/battles/{record}/replay". Any parse error yields "".
     */
    static String routeTemplate(String target) { try { String p = new URI(target).getPath(); return p == null ? "" : p.replaceAll("[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}", "{id}").replaceAll("[0-9]+:[0-9]+", "{record}").replaceAll("battle-shares/[A-Za-z0-9_-]{22}", "battle-shares/{code}").replaceAll("plaza/[A-Za-z0-9_-]{22}", "plaza/{code}"); } catch (Exception ignored) { return ""; } }
    private Response send(String method, String path, byte[] body, String token, boolean gzip) throws Exception { return send(method, path, body, token, gzip, "application/json"); }
    private Response send(String method, String path, byte[] body, String token, boolean gzip, String type) throws Exception {
        if (cancellation != null) cancellation.throwIfCanceled();
        // Only known relative API routes may be requested.
        URI parsed = new URI(path); String route = parsed.getPath();
        // String.matches must cover the whole path, so only listed routes pass. The check runs
        // before any connection is opened. A query string is still allowed and is sent, because
        // only the path part is tested.
        if (parsed.isAbsolute() || parsed.getRawFragment() != null || !route.matches("/v1/(environment/(latest|snapshots/[0-9]{8}(-(00|06|12|18))?(-r[0-9]{2})?/(yesterday|three|week))|auth/(register|login|forgot-password)|feedback|analytics/consent|events/batch|diagnostics/(consent|batch)|deletion-requests(/[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}/status)?|me(/agreements)?|logout|public/battle-shares/[A-Za-z0-9_-]{21}[AQgw]/(view|replay|events)|archives|batches/[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}|archives/[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}/(batches|battles|statistics|replay-status)|archives/[A-Fa-f0-9]{8}(-[A-Fa-f0-9]{4}){3}-[A-Fa-f0-9]{12}/battles/[0-9]+:[0-9]+(/(replay|replay-info|favorite|share|plaza))?|plaza(/favorites|/[A-Za-z0-9_-]{21}[AQgw](/(like|favorite|publication))?)?)")) throw new IOException("云端请求路径无效");
        // A null token means an unauthenticated request. A non-null token must be exactly 43
        // URL-safe characters, otherwise no request is made.
        if (token != null && !token.matches("[A-Za-z0-9_-]{43}")) throw new IOException("产品会话无效，请重新登录");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(base + path).openConnection();
        // With timeoutMs 5000, connect and read both get 5000. With the default 45000 they get
        // 8000 and 35000, and the overall deadline still caps the total at 45000.
        connection.setConnectTimeout(Math.min(8_000, timeoutMs));
        connection.setReadTimeout(Math.min(35_000, timeoutMs));
        // Redirects are never followed. A 3xx reply falls into the non-2xx branch and becomes a
        // Failure.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "gzip");
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        DiagnosticLog.Trace span = DiagnosticLog.start("cloud_http_" + method.toLowerCase(Locale.ROOT));
        long started = System.nanoTime();
        span.detail("http_route", routeTemplate(route)); span.detail("http_method", method);
        span.detail("attempt_id", DiagnosticLog.newId()); span.detail("deadline_ms", timeoutMs);
        // The trace's operation and span ids are sent as headers so server logs can be matched
        // with client traces.
        connection.setRequestProperty("X-Client-Operation-ID", span.operationId);
        connection.setRequestProperty("X-Client-Span-ID", span.id);
        // Overall deadline: disconnecting aborts a request that is still running.
        AtomicBoolean deadlineExpired = new AtomicBoolean();
        // Scheduled before the try block so the finally block can always cancel it. If it fires,
        // the disconnect makes blocked I/O throw, and the flag lets the catch block report that
        // error as a timeout.
        ScheduledFuture<?> deadline = DEADLINES.schedule(() -> {
            deadlineExpired.set(true); connection.disconnect();
        }, timeoutMs, TimeUnit.MILLISECONDS);
        int code = -1;
        try {
            // The listener is registered first and the signal is checked again afterwards. This
            // covers a cancel that arrived after the first check at the top of send.
            if (cancellation != null) { cancellation.setOnCancelListener(connection::disconnect); cancellation.throwIfCanceled(); }
            if (gzip) connection.setRequestProperty("Content-Encoding", "gzip");
            // Fixed-length streaming sends the exact byte count instead of chunking. Content-Type
            // is only set when there is a body.
            if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", type); connection.setFixedLengthStreamingMode(body.length); try (OutputStream out = connection.getOutputStream()) { out.write(body); } }
            code = connection.getResponseCode();
            span.detail("http_status", code); span.detail("headers_elapsed_ms", (System.nanoTime() - started) / 1_000_000);
            String serverId = connection.getHeaderField("X-Request-ID");
            if (serverId != null && serverId.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) span.detail("server_request_id", serverId);
            // getErrorStream may return null, for example when there is no body; out then stays
            // empty.
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            byte[] out = new byte[0];
            // The limit counts decoded bytes because read wraps the gzip stream. Limits are 64 KiB
            // for errors, 1 MiB for share views, 16 MiB for share replays and 32 MiB for
            // everything else. A 1,048,577-byte share view therefore throws.
            if (stream != null) { try (InputStream raw = stream) { InputStream in = "gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(raw) : raw; int limit = code < 200 || code >= 300 ? 65_536 : route.matches("/v1/public/battle-shares/.*/view") ? 1_048_576 : route.matches("/v1/public/battle-shares/.*/replay") ? 16_777_216 : 33_554_432; out = read(in, limit); } }
            if (code >= 200 && code < 300) { Response response = new Response(); response.bytes = out; response.sha = connection.getHeaderField("X-Replay-SHA256"); response.rawBytes = connection.getHeaderField("X-Replay-Raw-Bytes"); span.success(); return response; }
            String error = "request_failed";
            // A body that is not a JSON object keeps the default code "request_failed".
            try { error = new JSONObject(new String(out, StandardCharsets.UTF_8)).optString("error", error); } catch (JSONException ignoredError) {}
            Failure failure = new Failure(code, error, retryAfter(connection.getHeaderField("Retry-After")));
            span.detail("server_error_code", failure.code); span.detail("retry_after_ms", failure.retryAfterMs); throw failure;
        } catch (Exception e) {
            // A Failure is always rethrown unchanged. Any other error after cancel becomes
            // OperationCanceledException, unless a 4xx status was already read; then a generic
            // Failure keeps that status.
            if (!(e instanceof Failure) && cancellation != null && cancellation.isCanceled()) {
                if (code >= 400 && code < 500) { Failure failure = new Failure(code, "request_failed", retryAfter(connection.getHeaderField("Retry-After"))); span.failure(failure, false); throw failure; }
                span.result("cancelled", "cancelled");
                throw new OperationCanceledException();
            }
            span.failure(e, deadlineExpired.get());
            // Only errors caused by the deadline task are turned into SocketTimeoutException;
            // everything else propagates as thrown.
            if (deadlineExpired.get()) throw new SocketTimeoutException("云端请求超过整体期限");
            throw e;
        } finally { if (cancellation != null) cancellation.setOnCancelListener(null); deadline.cancel(false); connection.disconnect(); span.close(); }
    }
    /**
     * Unauthenticated GET that returns the raw body without parsing it.
     */
    byte[] environment(String path) throws Exception { return send("GET", path, null, null).bytes; }
    JSONObject request(String method, String path, JSONObject body, String token) throws Exception { return request(method, path, body, token, false); }
    /**
     * Gzip is used only when it shrinks the body: a 100-byte body that compresses to 120 bytes is
     * sent plain, with no Content-Encoding. A reply starting with "[" is wrapped as {"items":
     * [...]}, and an empty reply becomes {}. Parse errors are tagged with the json_decode stage.
     */
    JSONObject request(String method, String path, JSONObject body, String token, boolean gzip) throws Exception { byte[] raw = body == null ? null : Json.stringify(body).getBytes(StandardCharsets.UTF_8); byte[] encoded = gzip && raw != null ? compress(raw) : raw; boolean compressed = gzip && raw != null && encoded.length < raw.length; try (DiagnosticLog.Trace span = DiagnosticLog.start("cloud_request", new String[][]{{"http_route", routeTemplate(path)}, {"http_method", method}})) { try { byte[] out = send(method, path, compressed ? encoded : raw, token, compressed).bytes; JSONObject result; try { String text = new String(out, StandardCharsets.UTF_8); result = text.trim().startsWith("[") ? new JSONObject().put("items", new JSONArray(text)) : text.isEmpty() ? new JSONObject() : new JSONObject(text); } catch (JSONException e) { span.stage("json_decode"); throw e; } span.success(); return result; } catch (OperationCanceledException e) { span.result("cancelled", "cancelled"); throw e; } catch (Exception e) { span.failure(e, false); throw e; } } }
    /**
     * The whole multipart body is built in memory: a JSON metadata part, then at most three image
     * parts of 1 MiB each. The total is checked against 4 MiB before sending. metadata must
     * contain submission_id, and the reply must echo it and carry a lowercase UUID feedback_id.
     */
    JSONObject feedback(JSONObject metadata, List<File> screenshots) throws Exception { String boundary = "feedback-" + UUID.randomUUID(); ByteArrayOutputStream out = new ByteArrayOutputStream(); out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"metadata\"\r\nContent-Type: application/json\r\n\r\n").getBytes(StandardCharsets.UTF_8)); out.write(metadata.toString().getBytes(StandardCharsets.UTF_8)); if (screenshots.size() > 3) throw new IOException("最多选择3张截图"); for (File screenshot : screenshots) { if (screenshot.length() > 1_048_576L) throw new IOException("截图过大，请重新选择"); out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"images\"; filename=\"screenshot\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8)); try (InputStream input = new FileInputStream(screenshot)) { out.write(read(input, 1_048_576)); } } out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8)); if (out.size() > 4_194_304) throw new IOException("反馈超过支持大小"); JSONObject result = new JSONObject(new String(send("POST", "/v1/feedback", out.toByteArray(), null, false, "multipart/form-data; boundary=" + boundary).bytes, StandardCharsets.UTF_8)); if (!metadata.getString("submission_id").equals(result.optString("submission_id")) || !result.optString("feedback_id").matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) throw new IOException("反馈回执无效，请重试"); return result; }
    JSONObject uploadReplay(String path, byte[] raw, String token) throws Exception { return uploadReplay(path, raw, token, false); }
    /**
     * Raw input above 16 MiB is refused. If the server answers 415 to a gzip upload, the same path
     * is retried once with the uncompressed bytes.
     */
    JSONObject uploadReplay(String path, byte[] raw, String token, boolean gzip) throws Exception { if (raw.length > 16_777_216) throw new IOException("回放超过支持大小"); byte[] body = raw; boolean compressed = false; if (gzip) { body = compress(raw); compressed = body.length < raw.length; if (!compressed) body = raw; } try { return new JSONObject(new String(send("PUT", path, body, token, compressed).bytes, StandardCharsets.UTF_8)); } catch (CloudApi.Failure failure) { if (compressed && failure.status == 415) return new JSONObject(new String(send("PUT", path, raw, token).bytes, StandardCharsets.UTF_8)); throw failure; } }
    /**
     * The body must carry an X-Replay-SHA256 header equal to the lowercase hex digest computed
     * locally. Otherwise the bytes are discarded and an IOException is thrown.
     */
    byte[] replay(String path, String token) throws Exception { Response response = send("GET", path, null, token); if (response.bytes.length > 16_777_216 || response.sha == null || !response.sha.equals(sha256(response.bytes))) throw new IOException("云端回放校验失败，请重新下载"); return response.bytes; }
    JSONObject sharedView(String code, String token) throws Exception { if (!validShareCode(code)) throw new IOException("分享链接无效"); Response response = send("GET", "/v1/public/battle-shares/" + code + "/view", null, token); return new JSONObject(new String(response.bytes, StandardCharsets.UTF_8)); }
    void sharedEvent(String code, String event) throws Exception { if (!validShareCode(code) || !event.equals("play_start_attempt")) throw new IOException("分享事件无效"); request("POST", "/v1/public/battle-shares/" + code + "/events", new JSONObject().put("event", event), null); }
    /**
     * The expected hash and size are validated before any request is made. Afterwards four checks
     * must all pass: the header hash, the raw-bytes header as exact decimal text, the body length
     * and the computed hash. With expectedRawBytes 5000 the header must read exactly "5000".
     */
    byte[] sharedReplay(String code, String expectedHash, int expectedRawBytes, String token) throws Exception { if (!validShareCode(code) || expectedHash == null || !expectedHash.matches("[a-f0-9]{64}") || expectedRawBytes <= 0 || expectedRawBytes > 16_777_216) throw new IOException("分享回放信息无效"); Response response = send("GET", "/v1/public/battle-shares/" + code + "/replay", null, token); if (!expectedHash.equals(response.sha) || !Integer.toString(expectedRawBytes).equals(response.rawBytes) || response.bytes.length != expectedRawBytes || !expectedHash.equals(sha256(response.bytes))) throw new IOException("分享回放校验失败"); return response.bytes; }
    /**
     * Same pattern as the share-code segments in send's route list: 21 URL-safe characters
     * followed by one of A, Q, g or w.
     */
    static boolean validShareCode(String code) { return code != null && code.matches("[A-Za-z0-9_-]{21}[AQgw]"); }
    private static byte[] compress(byte[] raw) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); try (GZIPOutputStream gzip = new GZIPOutputStream(out)) { gzip.write(raw); } return out.toByteArray(); }
    /**
     * The numeric form is seconds capped at 1800: "120" gives 120000 ms, "5000" gives 1800000 ms,
     * and "0" or a negative value gives 0. The HTTP-date form gives the milliseconds until that
     * time, clamped to 0..1,800,000. Anything unparsable gives 0.
     */
    static long retryAfter(String value) { if (value == null) return 0; try { long seconds = Long.parseLong(value.trim()); return seconds <= 0 ? 0 : Math.min(1800, seconds) * 1000; } catch (NumberFormatException ignored) {} try { ZonedDateTime date = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME); return Math.max(0, Math.min(1_800_000, date.toInstant().toEpochMilli() - System.currentTimeMillis())); } catch (Exception ignored) { return 0; } }
    /**
     * Produces 64 lowercase hex characters. The & 255 keeps negative bytes from printing as
     * sign-extended values.
     */
    static String sha256(byte[] data) throws Exception { byte[] hash = MessageDigest.getInstance("SHA-256").digest(data); StringBuilder text = new StringBuilder(); for (byte b : hash) text.append(String.format(Locale.ROOT, "%02x", b & 255)); return text.toString(); }
    /**
     * Throws as soon as the total would pass the limit, so with limit 65536 a 65536-byte stream
     * passes and a 65537-byte one fails. The caller owns and closes the stream.
     */
    private static byte[] read(InputStream in, int limit) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; for (int n; (n = in.read(buffer)) != -1;) { if (out.size() + n > limit) throw new IOException("云端响应异常"); out.write(buffer, 0, n); } return out.toByteArray(); }
    /**
     * Non-2xx result of send that carries the HTTP status, an error code and a retry delay in
     * milliseconds. Its message text comes from message().
     */
    static final class Failure extends IOException {
        final int status; final String code; final long retryAfterMs;
        Failure(int status, String errorCode) { this(status, errorCode, 0); }
        Failure(int status, String errorCode, long retryAfterMs) {
            // The message is chosen from the raw error code. The stored code is kept only if it is
            // 1 to 64 lowercase letters or underscores, otherwise it becomes "request_failed".
            super(message(status, errorCode)); this.status = status; code = errorCode.matches("[a-z_]{1,64}") ? errorCode : "request_failed"; this.retryAfterMs = retryAfterMs;
        }
        static String message(int status, String errorCode) {
            // Order decides the message. Any 401 returns one of two texts whatever the code.
            // email_cooldown outranks 429, while a 429 with email_unavailable gets the rate-limit
            // text. A known code such as archive_policy_not_configured outranks the 409, 413, 404
            // and 422 fallbacks.
            if (status == 401) return "unauthorized".equals(errorCode) ? "云端登录已失效，请重新登录。" : "邮箱或密码不正确，请检查后重试。";
            if ("email_already_registered".equals(errorCode)) return "该邮箱已注册，请直接登录；忘记密码可通过找回密码重设。";
            if ("email_not_registered".equals(errorCode)) return "该邮箱尚未注册，请先创建账号。";
            if ("email_not_verified".equals(errorCode)) return "该邮箱尚未完成验证，请设置密码并获取验证邮件。";
            if ("email_cooldown".equals(errorCode)) return "距离上次请求不足一分钟，本次未发送邮件，也未更新密码。请使用上一封邮件，或等待后重新提交。";
            if (status == 429) return "操作过于频繁，请稍后重试。";
            if ("email_unavailable".equals(errorCode)) return "暂时无法确认邮件是否已发送。请检查邮箱；未收到时稍后重试。";
            if ("archive_policy_not_configured".equals(errorCode)) return "游戏档案关联尚未开放。待上传数据已保留。";
            if (status == 409) return "云端已有不同内容，请重新读取核对；原记录未覆盖。";
            if (status == 413) return "上传数据超过当前容量；待上传数据已保留。";
            if (status == 404) return "云端尚未找到这份记录或回放。";
            if (status == 422) return "输入内容不符合要求，请核对后重试。";
            return "云端请求未完成，请稍后重试。";
        }
    }
}
