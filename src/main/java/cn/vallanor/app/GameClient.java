/*
 * Talks to the game server over a TCP socket on port 9339, either turning a one-time login code
 * into a GameAuth (bootstrap) or reusing a stored GameAuth to read the recent battle log and,
 * optionally, replay bodies. Every run goes through the same sequence: take the process-wide
 * request flag, set a 30 s per-thread deadline, and connect. It then does the X25519 login
 * handshake in login and loops over frames. In that loop tx is advanced before each send and rx
 * before each decrypt. Frames share one layout (2-byte id, 3-byte length, 2-byte version, body)
 * written by send and read by Frame. The live socket and trace are kept in static volatile fields
 * so another thread can cancel by closing the socket. A ResourceUpdateRequired with a new
 * fingerprint gets exactly one retry.
 */
package cn.vallanor.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.zip.DataFormatException;

import org.bouncycastle.math.ec.rfc7748.X25519;
import org.json.JSONException;

/**
 * Holds only static state and methods; the private constructor below prevents instances.
 */
public final class GameClient {

    /**
     * Total budget for one public call, including its single resource-fingerprint retry, because
     * the deadline is computed once before the retry loop.
     */
    private static final long BUDGET_MS = 30_000L;

    /**
     * Written by the attempt methods just before connecting and cleared in their finally blocks;
     * cancel() reads it from another thread to close the socket.
     */
    private static volatile Socket activeSocket;
    /**
     * Lets cancel() and loginFailure log into the running attempt's trace without being passed it.
     */
    private static volatile DiagnosticLog.Trace activeTrace;
    /**
     * Updated by every Frame as soon as its id is read and reset to 0 at the start of each
     * attempt, so after a failure it names the last frame whose header arrived.
     */
    private static volatile int lastFrameId;
    /**
     * True only between enterRequest and leaveRequest; busy() reads it without taking the gate, so
     * its answer can already be stale when the caller acts on it.
     */
    private static final AtomicBoolean REQUESTING = new AtomicBoolean();
    /**
     * Makes the flag and requestOwner change together, so cancel(owner) never matches an owner
     * against a request that has already left.
     */
    private static final Object REQUEST_GATE = new Object();
    /**
     * Trace id of the thread that entered the request; it is empty when no trace was current at
     * entry or when idle, and cancel(owner) refuses to match an empty value.
     */
    private static volatile String requestOwner = "";
    /**
     * Per-thread, so remainingBudgetMillis only sees the deadline of a request running on the
     * calling thread; both entry points remove it in their finally.
     */
    private static final ThreadLocal<Long> DEADLINE = new ThreadLocal<>();
    /**
     * Per-thread salt for replayEvidence hashes; it stays set until replayScope(null) is called.
     */
    private static final ThreadLocal<String> REPLAY_SCOPE = new ThreadLocal<>();
    public static boolean busy() { return REQUESTING.get(); }
    /**
     * Fails fast with an IOException instead of waiting when another request holds the flag; every
     * successful call is paired with leaveRequest in a finally block.
     */
    private static void enterRequest() throws IOException {
        synchronized (REQUEST_GATE) {
            if (!REQUESTING.compareAndSet(false, true))
                throw new IOException("已有游戏请求正在进行，请稍后重试");
            DiagnosticLog.Trace trace = DiagnosticLog.current();
            requestOwner = trace == null ? "" : trace.id;
        }
    }
    private static void leaveRequest() {
        synchronized (REQUEST_GATE) {
            requestOwner = "";
            REQUESTING.set(false);
        }
    }
    /**
     * Holding the gate means leaveRequest cannot run between the owner check and the socket close,
     * so only the matching request's socket is closed.
     */
    public static void cancel(String owner) {
        synchronized (REQUEST_GATE) {
            if (owner != null && !owner.isEmpty() && owner.equals(requestOwner)) cancel();
        }
    }
    public static int lastFrameId() { return lastFrameId; }
    /**
     * Closing the socket makes a blocked connect, read or write on the request thread fail; that
     * thread's catch block then decides, from enabled and the deadline flags, how the failure is
     * reported. The event goes to a "control" trace when no attempt trace is active.
     */
    private static void cancel() {
        DiagnosticLog.Trace trace = activeTrace;
        DiagnosticLog.event(trace == null ? "control" : trace.id, "cancel_requested", 0);
        Socket socket = activeSocket;
        if (socket != null) {
            try { socket.close(); } catch (IOException ignore) {}
        }
    }
    private GameClient() {}

    /**
     * Concatenates in argument order, e.g. [1,2] and [3] give [1,2,3]; with no arguments it
     * returns an empty array.
     */
    private static byte[] join(byte[]... values) {
        int total = 0;
        for (byte[] value : values) total += value.length;
        byte[] out = new byte[total];
        int offset = 0;
        for (byte[] value : values) {
            System.arraycopy(value, 0, out, offset, value.length);
            offset += value.length;
        }
        return out;
    }

    /**
     * Writes one frame: 2-byte id, 3-byte big-endian length, 2-byte frameVersion, then the body.
     * The 2,000,000-byte limit fits easily in 24 bits (at most 16,777,215).
     */
    private static void send(DataOutputStream out, int id, int frameVersion, byte[] body)
            throws IOException {
        if (body.length > 2_000_000) throw new IOException("请求长度异常");
        DiagnosticLog.Trace trace = DiagnosticLog.current();
        long started = System.nanoTime();
        if (trace != null) {
            // Records which response id the request loop waits for: 21467 answers the log request
            // 18590, and 27500 answers the replay request 13257.
            if (id == 18590) trace.detail("expected_message_id", 21467);
            else if (id == 13257) trace.detail("expected_message_id", 27500);
            trace.frame("send_begin", id, body.length, 0, started, null);
        }
        out.writeShort(id);
        // writeByte keeps only the low 8 bits, so these three shifts emit the length big-endian; a
        // length of 300 (0x00012C) becomes 0x00, 0x01, 0x2C.
        out.writeByte(body.length >>> 16);
        out.writeByte(body.length >>> 8);
        out.writeByte(body.length);
        out.writeShort(frameVersion);
        out.write(body);
        // Flushed here because the caller's next step is a blocking read that expects the server
        // to have the whole frame.
        out.flush();
        if (trace != null) {
            trace.frame("send_complete", id, body.length, body.length, started, null);
        }
    }

    /**
     * Overloads fill in a no-op progress consumer and, one level down, the non-WeChat login frame.
     */
    static GameAuth bootstrap(GameLoginTemplate template, String code, String account,
            BooleanSupplier enabled) throws Exception {
        return bootstrap(template, code, account, enabled, ignored -> {});
    }

    static GameAuth bootstrap(GameLoginTemplate template, String code, String account,
            BooleanSupplier enabled, Consumer<String> progress) throws Exception {
        return bootstrap(template, code, account, enabled, progress, false);
    }

    /**
     * The request flag and the deadline cover both attempts, so a retry cannot be interleaved with
     * another request and does not get a fresh 30 s.
     */
    static GameAuth bootstrap(GameLoginTemplate template, String code, String account,
            BooleanSupplier enabled, Consumer<String> progress, boolean wechat)
            throws Exception {
        enterRequest();
        try {
            long deadline = System.nanoTime() + BUDGET_MS * 1_000_000L;
            DEADLINE.set(deadline);
            GameLoginTemplate current = template;
            // At most two attempts; a second attempt either returns or throws, because its catch
            // always rethrows.
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    return bootstrapAttempt(current, code, account, enabled, progress,
                            deadline, wechat);
                } catch (ResourceUpdateRequired required) {
                    // Retries only after the first attempt, and only when the server named a
                    // non-empty fingerprint that differs from the 40 ASCII characters at hello
                    // bytes 24–63. An empty fingerprint, or the same one already sent, is rethrown
                    // to the caller.
                    if (attempt != 0 || required.fingerprint.isEmpty() || required.fingerprint.equals(
                            new String(current.hello, 24, 40, StandardCharsets.US_ASCII)))
                        throw required;
                    if (!enabled.getAsBoolean())
                        throw new InterruptedIOException("授权已取消");
                    progress.accept("校验并更新游戏资源配置");
                    DiagnosticLog.Trace trace = DiagnosticLog.current();
                    if (trace != null) trace.event("resource_refresh_retry_count", 1);
                    // The second attempt uses a template rebuilt with the server's fingerprint;
                    // the original template object is left as passed.
                    current = current.withFingerprint(required.fingerprint);
                }
            }
            throw new IOException("资源配置更新未完成");
        } finally { DEADLINE.remove(); leaveRequest(); }
    }

    /**
     * Each attempt gets its own trace and socket. remainingMillis throws DeadlineExceeded before
     * anything is opened if the budget is already gone.
     */
    private static GameAuth bootstrapAttempt(GameLoginTemplate template, String code,
            String account, BooleanSupplier enabled, Consumer<String> progress,
            long deadline, boolean wechat) throws Exception {
        int remaining = remainingMillis(deadline);
        DiagnosticLog.Trace trace = DiagnosticLog.start("game_bootstrap");
        trace.detail("deadline_ms", remaining);
        trace.detail("attempt_id", DiagnosticLog.newId());
        progress = trace.progress(progress);
        activeTrace = trace;
        Socket socket = new Socket();
        // The watcher is given the remaining budget at this moment; the catch block reads its
        // expired flag to recognise a deadline-driven failure.
        RequestDeadline deadlineGuard = new RequestDeadline(socket, remaining);
        // Closes the deadline watcher first, then the socket.
        try (Socket closing = socket; RequestDeadline guard = deadlineGuard) {
            lastFrameId = 0;
            progress.accept("连接游戏服务器");
            activeSocket = socket;
            if (!enabled.getAsBoolean()) throw new InterruptedIOException("授权已取消");
            // The connect timeout is capped at 8 s and the read timeout at 10 s, each also limited
            // by what is left of the shared deadline.
            socket.connect(new InetSocketAddress(template.host, 9339), Math.min(8000, remainingMillis(deadline)));
            socket.setSoTimeout(Math.min(10000, remainingMillis(deadline)));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The login frame is built by the template from the code and account, as a WeChat or
            // an SDK frame depending on the flag.
            AcceptedLogin accepted = login(in, out, template.hello, template.serverKey,
                    wechat ? template.wechatLogin(code, account)
                            : template.sdkLogin(code, account), enabled, progress);
            // The credential is built from the account and pass the server returned, not from the
            // values the caller passed in.
            GameAuth auth = template.credential(accepted.account, accepted.pass);
            // Later request calls check this marker to send their first data request right after
            // login, without waiting for frame 25727.
            if (wechat) auth.json.put("auth_provider", "wechat");
            trace.success();
            return auth;
        } catch (Exception e) {
            Exception failure = e;
            // When the watcher has fired, whatever exception the resulting socket close produced
            // is replaced by DeadlineExceeded.
            if (deadlineGuard.expired) failure = new DiagnosticLog.DeadlineExceeded();
            // Cancellation is judged after the fact from enabled, so a socket closed by cancel()
            // is logged as cancelled rather than as a failure when enabled has turned false.
            boolean explicitCancellation = !enabled.getAsBoolean();
            if (explicitCancellation) trace.cancelled();
            else trace.failure(failure, failure instanceof DiagnosticLog.DeadlineExceeded);
            throw failure;
        } finally {
            // Cleared so a later cancel() cannot close a socket that belongs to a finished
            // attempt.
            activeSocket = null;
            activeTrace = null;
            trace.close();
        }
    }

    /**
     * Converts a decrypted 20103 rejection into an exception for the caller to throw. It skips the
     * same 56-byte prefix the success path uses and reads a varint reason, so at least 57 bytes
     * are needed. Reason 7 becomes ResourceUpdateRequired, carrying the fingerprint decoded from
     * the same tail, or an empty one if decoding fails, which the retry loops then rethrow. Reason
     * 17 becomes LoginRejected, and any other reason a generic IOException.
     */
    static IOException loginFailure(byte[] decrypted) throws IOException {
        if (decrypted.length < 57) return new IOException("游戏拒绝响应不完整");
        int reason = new ProtocolReader(Arrays.copyOfRange(decrypted, 56, decrypted.length)).vint();
        DiagnosticLog.Trace trace = activeTrace;
        if (trace != null) trace.event("login_rejection_code", reason);
        if (reason == 7) {
            try {
                return new ResourceUpdateRequired(ResourceFingerprint.decode(
                        Arrays.copyOfRange(decrypted, 56, decrypted.length)).sha);
            } catch (Exception ignored) {
                if (trace != null) trace.event("resource_refresh_unavailable", 0);
                return new ResourceUpdateRequired();
            }
        }
        if (reason == 17) return new LoginRejected();
        return new IOException("游戏服务暂时拒绝连接，请稍后重试；已有授权和记录保留");
    }

    /**
     * Its fingerprint is empty when the server's payload could not be decoded; both retry loops
     * treat that as not retryable.
     */
    public static final class ResourceUpdateRequired extends IOException {
        final String fingerprint;

        ResourceUpdateRequired() { this(""); }

        ResourceUpdateRequired(String fingerprint) {
            super("游戏数据版本已更新，需要更新战绩 App 的连接配置；无需重复游戏授权");
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Overload that supplies a no-op progress consumer.
     */
    private static AcceptedLogin login(DataInputStream in, DataOutputStream out,
            byte[] hello, byte[] serverKey, byte[] authFrame, BooleanSupplier enabled)
            throws Exception {
        return login(in, out, hello, serverKey, authFrame, enabled, ignored -> {});
    }

    /**
     * Handshake order: send hello as 10100, read the 20100 challenge, derive keys, and send 10101
     * with the public key and the encrypted payload. Then read either a 20103 rejection or a 24742
     * acceptance. The enabled checks sit before each send, so a pause stops the run before the
     * next round trip.
     */
    private static AcceptedLogin login(DataInputStream in, DataOutputStream out,
            byte[] hello, byte[] serverKey, byte[] authFrame, BooleanSupplier enabled,
            Consumer<String> progress) throws Exception {
        if (!enabled.getAsBoolean()) throw new InterruptedIOException("采集已暂停");
        progress.accept("等待服务器握手");
        send(out, 10100, 0, hello);
        Frame challengeFrame = new Frame(in);
        // The challenge must start with an integer equal to 24, matching the 24 nonce bytes copied
        // from offsets 4 to 27 just after it.
        if (challengeFrame.id != 20100 || challengeFrame.body.length < 28
                || new ProtocolReader(challengeFrame.body).integer() != 24)
            throw new IOException("服务器握手不符合当前版本");
        byte[] serverNonce = Arrays.copyOfRange(challengeFrame.body, 4, 28);

        // A fresh ephemeral key pair is made for every login; a false result from
        // calculateAgreement is treated as an invalid server key.
        SecureRandom rng = new SecureRandom();
        byte[] privateKey = new byte[32], publicKey = new byte[32], shared = new byte[32];
        X25519.generatePrivateKey(rng, privateKey);
        X25519.generatePublicKey(privateKey, 0, publicKey, 0);
        if (!X25519.calculateAgreement(privateKey, 0, serverKey, 0, shared, 0))
            throw new IOException("服务器密钥无效");
        // rx is passed in the argument position that the session key takes in the later frame
        // loop, with a 24-byte digest in the nonce position.
        byte[] rx = ProtocolCrypto.core(shared, new byte[16], true);
        byte[] clientNonce = new byte[24];
        rng.nextBytes(clientNonce);
        // Forces the first byte of the client nonce to be even. This nonce later becomes tx for
        // the frame loop.
        clientNonce[0] &= ~1;
        if (!enabled.getAsBoolean()) throw new InterruptedIOException("采集已暂停");
        progress.accept("验证游戏登录");
        byte[] key = ProtocolCrypto.digest24(publicKey, serverKey);
        // The plaintext is the server nonce (24 bytes), then the client nonce (24 bytes), then the
        // login frame.
        byte[] payload = join(serverNonce, clientNonce, authFrame);
        send(out, 10101, 4, join(publicKey,
                ProtocolCrypto.encrypt(payload, key, rx)));

        Frame auth = new Frame(in);
        // The rejection body is decrypted with a digest over the client nonce and both public
        // keys, the same derivation used for the success body below.
        if (auth.id == 20103) {
            byte[] loginKey = ProtocolCrypto.digest24(clientNonce, publicKey, serverKey);
            byte[] decrypted = ProtocolCrypto.decrypt(auth.body, loginKey, rx);
            throw loginFailure(decrypted);
        }
        if (auth.id != 24742) throw new IOException("未收到预期的认证响应");
        byte[] authKey = ProtocolCrypto.digest24(clientNonce, publicKey, serverKey);
        byte[] decryptedAuth = ProtocolCrypto.decrypt(auth.body, authKey, rx);
        // Decrypted layout: bytes 0–23 become the incoming nonce, bytes 24–55 the session key, and
        // the rest holds an account id, a second id that is read and dropped, and the pass.
        if (decryptedAuth.length < 56) throw new IOException("认证响应不完整");
        ProtocolReader authReader = new ProtocolReader(
                Arrays.copyOfRange(decryptedAuth, 56, decryptedAuth.length));
        String account = authReader.id();
        authReader.id();
        String pass = authReader.string();
        // The pass must be exactly 40 UTF-8 bytes; a null pass or an account of "0:0" is rejected.
        if (account.equals("0:0") || pass == null
                || pass.getBytes(StandardCharsets.UTF_8).length != 40)
            throw new IOException("游戏授权格式异常");
        // tx starts from the client nonce sent above, so the first data request uses
        // nextNonce(clientNonce).
        return new AcceptedLogin(account, pass, clientNonce,
                Arrays.copyOf(decryptedAuth, 24), Arrays.copyOfRange(decryptedAuth, 24, 56));
    }

    /**
     * Called after login with the GameAuth carrying the server's current pass, before any data
     * request is sent; an exception from it ends the attempt.
     */
    public interface CredentialReceiver { void accept(GameAuth validated) throws Exception; }

    /**
     * Overloads default enabled to always true, progress to a no-op and the raw-log consumer to
     * none.
     */
    public static List<BattleRecord> query(GameAuth auth, CredentialReceiver validatedSink)
            throws Exception {
        return query(auth, validatedSink, () -> true);
    }

    public static List<BattleRecord> query(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled) throws Exception {
        return query(auth, validatedSink, enabled, ignored -> {});
    }

    public static List<BattleRecord> query(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress) throws Exception {
        return query(auth, validatedSink, enabled, progress, null);
    }

    public static List<BattleRecord> query(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress,
            Consumer<byte[]> rawBattleLog) throws Exception {
        // Only the records are returned; the replay slot of the result is unused on this path.
        return request(auth, validatedSink, enabled, progress, null, rawBattleLog).records;
    }

    /**
     * The id must be two digit runs joined by a colon, e.g. "12:345". The replay is fetched only
     * if a record with that id appears in the freshly read log page.
     */
    public static byte[] queryReplay(GameAuth auth, CredentialReceiver validatedSink,
            String recordId, BooleanSupplier enabled, Consumer<String> progress)
            throws Exception {
        if (recordId == null || !recordId.matches("[0-9]+:[0-9]+"))
            throw new IOException("对局标识无效");
        return request(auth, validatedSink, enabled, progress, recordId, null).replay;
    }

    /**
     * Passes the record as the initial replay record, so the replay is requested directly and the
     * battle log is never read.
     */
    public static byte[] queryReplay(GameAuth auth, CredentialReceiver validatedSink,
            BattleRecord record, BooleanSupplier enabled, Consumer<String> progress)
            throws Exception {
        if (record == null || record.replayId == null)
            throw new IOException("云端没有这场对局的回放引用");
        return request(auth, validatedSink, enabled, progress, record.id,
                null, record).replay;
    }

    public static List<BattleRecord> queryAndBackup(GameAuth auth,
            CredentialReceiver validatedSink, BooleanSupplier enabled,
            Consumer<String> progress,
            Function<List<BattleRecord>, List<BattleRecord>> planner,
            BiConsumer<BattleRecord, byte[]> backup,
            BiConsumer<BattleRecord, Exception> replayFailure) throws Exception {
        return queryAndBackup(auth, validatedSink, enabled, progress, planner,
                ignored -> {}, backup, replayFailure);
    }

    /**
     * The planner picks which records of the page get replays. backup receives each body, and
     * replayFailure receives each failed record with its cause. If the budget runs out with
     * replays still planned, BudgetYield is thrown instead of returning, after callbacks for the
     * records already handled have run.
     */
    public static List<BattleRecord> queryAndBackup(GameAuth auth,
            CredentialReceiver validatedSink, BooleanSupplier enabled,
            Consumer<String> progress,
            Function<List<BattleRecord>, List<BattleRecord>> planner,
            Consumer<BattleRecord> beforeReplayFetch,
            BiConsumer<BattleRecord, byte[]> backup,
            BiConsumer<BattleRecord, Exception> replayFailure) throws Exception {
        return request(auth, validatedSink, enabled, progress, null, null, null,
                planner, beforeReplayFetch, backup, replayFailure).records;
    }

    private static QueryResult request(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress, String replayId,
            Consumer<byte[]> rawBattleLog) throws Exception {
        return request(auth, validatedSink, enabled, progress, replayId,
                rawBattleLog, null);
    }

    private static QueryResult request(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress, String replayId,
            Consumer<byte[]> rawBattleLog, BattleRecord replayRecord) throws Exception {
        return request(auth, validatedSink, enabled, progress, replayId,
                rawBattleLog, replayRecord, null, null, null, null);
    }

    /**
     * Milliseconds left on this thread's request deadline, never negative; e.g. 12.5 s into a 30 s
     * budget this gives 17,500. Outside a request it returns 4,000.
     */
    static long remainingBudgetMillis() {
        Long end = DEADLINE.get();
        // Fallback when no request deadline is active on this thread.
        return end == null ? 4000L : Math.max(0, (end - System.nanoTime()) / 1_000_000L);
    }

    /**
     * A new replay is started only with at least 2 s of the shared deadline left.
     */
    static boolean canStartReplay(long deadline) {
        return deadline - System.nanoTime() >= 2_000_000_000L;
    }

    /**
     * Sets or, with null, clears this thread's scope; it persists across requests until changed.
     */
    static void replayScope(String scope) {
        if (scope == null) REPLAY_SCOPE.remove();
        else REPLAY_SCOPE.set(scope);
    }

    private static String authScope() {
        String scope = REPLAY_SCOPE.get();
        return scope == null ? "unscoped" : scope;
    }

    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, 0xFF} gives "0aff".
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Logs a SHA-256 of the scope, a newline and the record id instead of the raw id. If hashing
     * fails, only the key detail is skipped and the phase event is still logged.
     */
    private static void replayEvidence(DiagnosticLog.Trace trace, BattleRecord record, String phase) {
        try {
            trace.detail("record_key", hex(MessageDigest.getInstance("SHA-256")
                    .digest((authScope() + "\n" + record.id).getBytes(StandardCharsets.UTF_8))));
        } catch (Exception ignored) {}
        trace.event(phase, 0);
    }

    /**
     * Same flag, deadline and single-retry structure as bootstrap, but it rebuilds the GameAuth
     * rather than a template and reports cancellation with its own message.
     */
    private static QueryResult request(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress, String replayId,
            Consumer<byte[]> rawBattleLog, BattleRecord replayRecord,
            Function<List<BattleRecord>, List<BattleRecord>> replayPlanner,
            Consumer<BattleRecord> beforeReplayFetch,
            BiConsumer<BattleRecord, byte[]> replayBackup,
            BiConsumer<BattleRecord, Exception> replayFailure) throws Exception {
        enterRequest();
        try {
            long deadline = System.nanoTime() + BUDGET_MS * 1_000_000L;
            DEADLINE.set(deadline);
            GameAuth current = auth;
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    return requestAttempt(current, validatedSink, enabled, progress,
                            replayId, rawBattleLog, deadline, replayRecord, replayPlanner,
                            beforeReplayFetch, replayBackup, replayFailure);
                } catch (ResourceUpdateRequired required) {
                    if (attempt != 0 || required.fingerprint.isEmpty()
                            || required.fingerprint.equals(new String(current.hello, 24, 40, StandardCharsets.US_ASCII)))
                        throw required;
                    if (!enabled.getAsBoolean())
                        throw new InterruptedIOException("采集已取消");
                    progress.accept("校验并更新游戏资源配置");
                    DiagnosticLog.Trace trace = DiagnosticLog.current();
                    if (trace != null) trace.event("resource_refresh_retry_count", 1);
                    current = current.withFingerprint(required.fingerprint);
                }
            }
            throw new IOException("资源配置更新未完成");
        } finally { DEADLINE.remove(); leaveRequest(); }
    }

    /**
     * Truncating division counts less than 1 ms left as expired, e.g. 0.4 ms gives 0 and throws.
     * The 30,000 cap keeps the int cast in range.
     */
    private static int remainingMillis(long deadline) throws IOException {
        long remaining = (deadline - System.nanoTime()) / 1_000_000L;
        if (remaining <= 0) throw new DiagnosticLog.DeadlineExceeded();
        return (int) Math.min(30_000L, remaining);
    }

    /**
     * Connects, logs in, checks the account and hands the refreshed credential to the sink. It
     * then loops reading frames until it has what its mode needs. There are three modes: a plain
     * log query, a single replay (by id or by record), and a planned backup of several replays.
     * replayRecord and currentPageRecords are tracked outside the try so the catch block can tell
     * a resumable backup from a plain failure.
     */
    private static QueryResult requestAttempt(GameAuth auth, CredentialReceiver validatedSink,
            BooleanSupplier enabled, Consumer<String> progress, String replayId,
            Consumer<byte[]> rawBattleLog, long deadline, BattleRecord initialReplayRecord,
            Function<List<BattleRecord>, List<BattleRecord>> replayPlanner,
            Consumer<BattleRecord> beforeReplayFetch,
            BiConsumer<BattleRecord, byte[]> replayBackup,
            BiConsumer<BattleRecord, Exception> replayFailure) throws Exception {
        int remaining = remainingMillis(deadline);
        DiagnosticLog.Trace trace = DiagnosticLog.start(replayId == null ? "battlelog_query"
                : "replay_query");
        progress = trace.progress(progress);
        activeTrace = trace;
        Socket socket = new Socket();
        RequestDeadline deadlineGuard = new RequestDeadline(socket, remaining);
        // Kept outside the resource block so the failure path can see how far the run got.
        BattleRecord replayRecord = null;
        List<BattleRecord> currentPageRecords = null;
        // Closes the deadline watcher first, then the socket.
        try (Socket closing = socket; RequestDeadline guard = deadlineGuard) {
            lastFrameId = 0;
            progress.accept("连接游戏服务器");
            activeSocket = socket;
            if (!enabled.getAsBoolean()) throw new InterruptedIOException("采集已暂停");
            socket.connect(new InetSocketAddress(auth.host, 9339),
                    Math.min(8000, remainingMillis(deadline)));
            socket.setSoTimeout(Math.min(10000, remainingMillis(deadline)));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            AcceptedLogin accepted = login(in, out, auth.hello, auth.serverKey,
                    auth.login, enabled, progress);
            // The server must confirm the same account that is stored in the credential; otherwise
            // the run stops before any data request is sent.
            if (!accepted.account.equals(auth.account))
                throw new IOException("服务器返回的账号与授权不一致");
            GameAuth persisted = auth.withPass(accepted.pass);
            if (validatedSink != null) validatedSink.accept(persisted);
            // tx is advanced before each encrypted send and rx before each decrypt, so each must
            // follow the exact count of frames sent or received since login.
            byte[] tx = accepted.tx, rx = accepted.rx, key = accepted.key;
            progress.accept("等待游戏资料");
            // replayRequested: a replay response is expected; logRequested: the first request was sent.
            boolean replayRequested = false;
            boolean logRequested = false;
            if ("wechat".equals(auth.json.optString("auth_provider"))) {
                // WeChat sessions send the first request without waiting for frame 25727.
                tx = ProtocolCrypto.nextNonce(tx);
                // Sends 13257 with the replay request when a record was given, otherwise 18590
                // with an empty body.
                int requestId = initialReplayRecord == null ? 18590 : 13257;
                byte[] requestBody = initialReplayRecord != null
                        ? ReplayProtocol.request(initialReplayRecord) : new byte[0];
                send(out, requestId, 0, ProtocolCrypto.encrypt(requestBody, tx, key));
                replayRequested = initialReplayRecord != null;
                logRequested = true;
            }
            // unknownFrameCount only feeds the trace; the failure and save counters produce the
            // final result detail in backup mode.
            int unknownFrameCount = 0;
            int replayFailures = 0;
            int replaysSaved = 0;
            int replayPlanIndex = 0;
            List<BattleRecord> replayPlan = null;
            while (true) {
                // Checked before every read. A backup run that already holds its page yields so it
                // can resume later; any other run fails with DeadlineExceeded.
                if (System.nanoTime() >= deadline) {
                    if (replayPlanner != null && currentPageRecords != null)
                        throw new BudgetYield();
                    throw new DiagnosticLog.DeadlineExceeded();
                }
                if (!enabled.getAsBoolean()) throw new InterruptedIOException("采集已暂停");
                // The read timeout is the remaining time rounded up to whole milliseconds, clamped
                // to 1–10,000. For example, 2,345,600 ns left gives (2,345,600 + 999,999) /
                // 1,000,000 = 3 ms.
                socket.setSoTimeout((int) Math.max(
                        1L, Math.min(10_000L, (deadline - System.nanoTime() + 999_999L) / 1_000_000L)));
                Frame frame = new Frame(in);
                // The watcher is told that the replay answer arrived before the body is decrypted
                // or parsed, so parsing time does not count against the per-replay limit.
                if (replayBackup != null && replayRequested
                        && (frame.id == 27500 || frame.id == 25307))
                    deadlineGuard.completeReplay();
                if (frame.id != 27500 && frame.id != 25307
                        && frame.id != 25727 && frame.id != 21467)
                    trace.event("unknown_frame_count", ++unknownFrameCount);
                // rx advances and the body is decrypted for every frame, including ones the loop
                // then ignores, so the nonce sequence counts every received frame.
                rx = ProtocolCrypto.nextNonce(rx);
                long decryptStarted = System.nanoTime();
                byte[] decrypted = ProtocolCrypto.decrypt(frame.body, rx, key);
                trace.frame("decrypt_complete", frame.id, frame.body.length,
                        decrypted.length, decryptStarted, null);
                if ((frame.id == 27500 || frame.id == 25307) && replayRequested) {
                    // Single-replay mode: 25307 becomes an Unavailable carrying its code, and
                    // 27500 is parsed and returned. Parsing is followed by a check of the watcher
                    // and enabled, so a late or cancelled download is not returned.
                    if (replayBackup == null) {
                        if (frame.id == 25307) {
                            ReplayProtocol.Unavailable unavailable = ReplayProtocol.unavailable(decrypted);
                            trace.event("replay_unavailable_code", unavailable.code);
                            throw unavailable;
                        }
                        progress.accept("保存回放数据");
                        byte[] replay = ReplayProtocol.response(decrypted, auth.account);
                        if (deadlineGuard.expired || !enabled.getAsBoolean())
                            throw new InterruptedIOException("回放下载已取消或超时");
                        trace.success();
                        return new QueryResult(null, replay);
                    }
                    // Backup mode: parse errors and unavailability are reported per record through
                    // replayFailure, and the loop moves on to the next planned record instead of
                    // ending the run. Exceptions of other types still reach the outer catch.
                    byte[] replay;
                    try {
                        if (frame.id == 25307) throw ReplayProtocol.unavailable(decrypted);
                        replay = ReplayProtocol.response(decrypted, auth.account,
                                replayRecord.replayVersion);
                    } catch (IOException | JSONException | DataFormatException e) {
                        trace.frame("replay_not_collected", frame.id, decrypted.length,
                                decrypted.length, System.nanoTime(), e);
                        if (e instanceof ReplayProtocol.Unavailable)
                            trace.event("replay_unavailable_code",
                                    ((ReplayProtocol.Unavailable) e).code);
                        replayFailures++;
                        BattleRecord failedRecord = replayRecord;
                        // Cleared first so this failure is not reported a second time.
                        replayRecord = null;
                        replayFailure.accept(failedRecord, e instanceof ReplayProtocol.Unavailable
                                ? e
                                : new ReplayProtocol.Invalid(e));
                        replay = null;
                    }
                    // On success the body is handed to backup before the record is cleared; if
                    // backup throws, replayRecord is still set, so the outer catch reports it as
                    // interrupted.
                    if (replay != null) {
                        replayBackup.accept(replayRecord, replay);
                        replayEvidence(trace, replayRecord, "replay_body_saved");
                        replaysSaved++;
                        replayRecord = null;
                    }
                    // The plan is finished. The result is "complete" with no failures and
                    // "partial" otherwise, and the failure count is logged under "value".
                    if (replayPlanIndex >= replayPlan.size()) {
                        trace.detail("replay_count", replaysSaved);
                        trace.detail("value", replayFailures);
                        trace.result(replayFailures == 0 ? "complete" : "partial",
                                replayFailures == 0 ? "" : "replay_partial");
                        return new QueryResult(currentPageRecords, null);
                    }
                    if (!enabled.getAsBoolean()) throw new InterruptedIOException("采集已暂停");
                    // Below 2 s of budget no new fetch starts; BudgetYield keeps the page and
                    // leaves the rest of the plan for a later run.
                    if (!canStartReplay(deadline)) throw new BudgetYield();
                    replayRecord = replayPlan.get(replayPlanIndex++);
                    progress.accept("获取回放 " + replayPlanIndex + "/" + replayPlan.size());
                    beforeReplayFetch.accept(replayRecord);
                    replayEvidence(trace, replayRecord, "replay_fetch_started");
                    // Starts the watcher's 10,000 ms per-replay limit; its replayExpired flag
                    // later turns a network failure into ReplayTimeout.
                    deadlineGuard.replay(10_000L);
                    tx = ProtocolCrypto.nextNonce(tx);
                    send(out, 13257, 0, ProtocolCrypto.encrypt(
                            ReplayProtocol.request(replayRecord), tx, key));
                    continue;
                }
                // For non-WeChat sessions 25727 triggers the first request. With an initial record
                // the replay is asked for directly, and because replayRequested is then true, any
                // 21467 log frame is skipped below.
                if (frame.id == 25727 && !logRequested) {
                    if (initialReplayRecord != null) {
                        progress.accept("下载已归档引用的回放");
                        tx = ProtocolCrypto.nextNonce(tx);
                        send(out, 13257, 0, ProtocolCrypto.encrypt(
                                ReplayProtocol.request(initialReplayRecord), tx, key));
                        logRequested = true;
                        replayRequested = true;
                        continue;
                    }
                    progress.accept("读取最近战绩");
                    tx = ProtocolCrypto.nextNonce(tx);
                    send(out, 18590, 0, ProtocolCrypto.encrypt(new byte[0], tx, key));
                    logRequested = true;
                    continue;
                }
                // Only a log frame that arrives after the log request, while no replay is
                // outstanding, is parsed; every other frame is dropped once it has been decrypted.
                if (frame.id != 21467 || !logRequested || replayRequested) continue;
                if (rawBattleLog != null) rawBattleLog.accept(decrypted);
                long parseStarted = System.nanoTime();
                List<BattleRecord> recent;
                try {
                    recent = BattleRecord.decode(decrypted, auth.account);
                } catch (BattleRecord.UnsupportedRecord e) {
                    trace.detail("record_kind", e.kind);
                    trace.detail("record_index", e.index);
                    trace.detail("parse_offset", e.offset);
                    trace.detail("payload_length", decrypted.length);
                    trace.event("unsupported_record_kind", e.kind);
                    trace.event("unsupported_record_index", e.index);
                    trace.event("unsupported_record_offset", e.offset);
                    throw e;
                }
                trace.frame("parse_complete", frame.id, decrypted.length,
                        decrypted.length, parseStarted, null);
                trace.event("record_count", recent.size());
                // Checked after parsing, because parsing a large page can outlast the watcher or a
                // pause.
                if (deadlineGuard.expired)
                    throw new DiagnosticLog.DeadlineExceeded();
                if (!enabled.getAsBoolean())
                    throw new InterruptedIOException("采集已暂停");
                if (replayPlanner == null) {
                    if (replayId == null) {
                        trace.success();
                        return new QueryResult(recent, null);
                    }
                    // If several records share the id, the last one in the page is the one
                    // requested.
                    BattleRecord requested = null;
                    for (BattleRecord record : recent) {
                        if (record.id.equals(replayId)) requested = record;
                    }
                    if (requested == null)
                        throw new IOException("这场对局已不在近期窗口内，无法新获取回放");
                    progress.accept("下载对局回放");
                    byte[] replayRequest = ReplayProtocol.request(requested);
                    tx = ProtocolCrypto.nextNonce(tx);
                    send(out, 13257, 0, ProtocolCrypto.encrypt(replayRequest, tx, key));
                    replayRequested = true;
                    continue;
                }
                // Backup mode keeps the page first, so a later yield can still hand the caller a
                // resumable state; an empty plan returns the page right away.
                currentPageRecords = recent;
                replayPlan = replayPlanner.apply(recent);
                if (replayPlan == null) throw new IOException("回放采集清单异常");
                if (replayPlan.isEmpty()) {
                    trace.success();
                    return new QueryResult(recent, null);
                }
                if (!enabled.getAsBoolean())
                    throw new InterruptedIOException("采集已暂停");
                if (!canStartReplay(deadline)) throw new BudgetYield();
                // Starts the first planned fetch the same way the replay branch above starts each
                // later one.
                replayRecord = replayPlan.get(replayPlanIndex++);
                progress.accept("获取回放 " + replayPlanIndex + "/" + replayPlan.size());
                beforeReplayFetch.accept(replayRecord);
                replayEvidence(trace, replayRecord, "replay_fetch_started");
                deadlineGuard.replay(10_000L);
                tx = ProtocolCrypto.nextNonce(tx);
                send(out, 13257, 0, ProtocolCrypto.encrypt(
                        ReplayProtocol.request(replayRecord), tx, key));
                replayRequested = true;
            }
        } catch (Exception e) {
            // Classifies the failure in priority order. A "storage" product error keeps its own
            // exception. Otherwise a pause becomes InterruptedIOException, a resumable backup
            // becomes BudgetYield, a network failure after the per-replay limit becomes
            // ReplayTimeout, and a network failure after the overall deadline becomes
            // DeadlineExceeded.
            boolean stillEnabled = enabled.getAsBoolean();
            // The overall deadline counts as reached when the watcher expired, or when the clock
            // passed it without the per-replay limit being the cause.
            boolean deadlineReached = deadlineGuard.expired
                    || (!deadlineGuard.replayExpired && System.nanoTime() >= deadline);
            boolean networkFailure = e instanceof SocketException
                    || e instanceof SocketTimeoutException || e instanceof EOFException;
            // A planned backup run that already has its page keeps it and resumes replays later.
            boolean yielded = stillEnabled && replayPlanner != null && currentPageRecords != null
                    && (e instanceof BudgetYield || deadlineReached && networkFailure);
            Exception cause = e;
            if (!DiagnosticLog.productError(e).equals("storage")) {
                if (!stillEnabled) cause = new InterruptedIOException("采集已暂停");
                else if (yielded) cause = new BudgetYield();
                else if (deadlineGuard.replayExpired && networkFailure) cause = new ReplayTimeout();
                else if (deadlineReached && networkFailure) cause = new DiagnosticLog.DeadlineExceeded();
            }
            // A non-null replayRecord means a fetch was in flight; replay failures that were
            // already reported set it to null first, so they are not logged here again.
            if (replayRecord != null) {
                replayEvidence(trace, replayRecord, yielded
                        ? "replay_budget_wait" : "replay_fetch_interrupted");
            }
            if (replayRecord != null && replayFailure != null) {
                // A failure inside the sink is attached to the cause as suppressed, so the
                // original cause is still the one thrown.
                try { replayFailure.accept(replayRecord, cause); }
                catch (Exception sinkFailure) { cause.addSuppressed(sinkFailure); }
            }
            trace.detail("deadline_expired", deadlineGuard.expired ? 1 : 0);
            // A yield is logged as a partial result, not as a failure.
            if (yielded) {
                trace.detail("finish_reason", "budget_exhausted");
                trace.result("partial", "");
            } else if (!stillEnabled) trace.cancelled();
            else trace.failure(cause, cause instanceof DiagnosticLog.DeadlineExceeded);
            throw cause;
        } finally {
            // Cleared so cancel() cannot touch a finished attempt's socket or trace.
            activeSocket = null;
            activeTrace = null;
            trace.close();
        }
    }
    /**
     * Extends SocketTimeoutException, so callers that handle socket timeouts also catch a
     * per-replay timeout.
     */
    static final class ReplayTimeout extends SocketTimeoutException {
        ReplayTimeout() { super("单场回放网络期限已到"); }
    }

    /**
     * Every return path sets exactly one field: records for log and backup runs, replay for
     * single-replay runs.
     */
    private static final class QueryResult {
        final List<BattleRecord> records;
        final byte[] replay;
        QueryResult(List<BattleRecord> records, byte[] replay) {
            this.records = records;
            this.replay = replay;
        }
    }

    /**
     * Produced by loginFailure for rejection reason 17.
     */
    public static final class LoginRejected extends IOException {
        public LoginRejected() {
            super("游戏账号验证未通过，请重新连接账号；已有记录保留");
        }
    }

    /**
     * tx is the client nonce sent during login, rx the 24-byte nonce from the acceptance body, and
     * key the 32 bytes after it.
     */
    private static final class AcceptedLogin {
        final String account, pass;
        final byte[] tx, rx, key;
        AcceptedLogin(String account, String pass, byte[] tx, byte[] rx, byte[] key) {
            this.account = account; this.pass = pass; this.tx = tx; this.rx = rx; this.key = key;
        }
    }

    private static final class Frame {
        final int id;
        final byte[] body;
        /**
         * Reads the layout that send writes; the 2-byte version is read and discarded. The body is
         * read in a loop because read may return fewer bytes than asked, and a -1 return becomes
         * EOFException.
         */
        Frame(DataInputStream in) throws IOException {
            DiagnosticLog.Trace trace = DiagnosticLog.current();
            long started = System.nanoTime();
            if (trace != null) trace.event("receive_begin", 0);
            // Start values of -1 let the failure trace show how far the header was read, e.g.
            // headerId -1 when the id itself never arrived.
            int headerId = -1, length = -1, received = 0;
            try {
                id = headerId = in.readUnsignedShort();
                lastFrameId = id;
                length = (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8)
                        | in.readUnsignedByte();
                in.readUnsignedShort();
                if (trace != null) trace.frame("receive_header", id, length, 0, started, null);
                // Rejects oversized frames before allocating, with the same 2,000,000-byte limit
                // that send uses.
                if (length > 2_000_000) throw new IOException("响应过大");
                body = new byte[length];
                while (received < length) {
                    int count = in.read(body, received, length - received);
                    if (count < 0) throw new EOFException();
                    received += count;
                }
                if (trace != null) trace.frame("receive_complete", id, length, received, started, null);
            } catch (IOException failure) {
                if (trace != null) trace.frame("receive_failed", headerId, length, received, started, failure);
                throw failure;
            }
        }
    }

    /**
     * Signals that planned replays remain and should resume on a later sync; queryAndBackup
     * callers receive it instead of the record list.
     */
    static final class BudgetYield extends IOException {
        BudgetYield() { super("本轮预算已用完，回放待下次同步继续"); }
    }
}
