/*
 * Records diagnostic events as JSON rows, handing each one to an optional sink and/or appending it
 * to a size-capped pair of JSONL files in a configured directory. Traces form a per-thread stack
 * through a ThreadLocal: each constructor pushes itself and emits a start_ row, and close emits
 * stage_end and end_ rows, then pops back to the nearest open ancestor. Every row goes through
 * write, which builds the JSON and then either buffers it in a held child trace or passes it to
 * dispatch. dispatch picks immediate sink delivery, queued deferred work via DiagnosticWriter, or
 * a synchronous local append. error() reduces a throwable chain to type names, stack frames, a
 * fingerprint and a domain/code pair, from which product errors and retry dispositions are
 * derived.
 */
package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Bounded local event log. Values omit raw exception text and only keep
 * allow-listed, validated attributes.
 */
public final class DiagnosticLog {
    /**
     * Work a sink returns for later execution; extraBytes is added to the serialized row size when
     * the work is offered to DiagnosticWriter.
     */
    public interface Deferred extends Runnable {
        default int extraBytes() { return 0; }
    }
    /**
     * accept is the immediate path, used when deferred returns null. Returning SKIP drops the row
     * entirely. Any other Deferred is queued, and dropped is called when a non-persisted deferred
     * row cannot be queued.
     */
    public interface Sink {
        /**
         * dispatch compares against this instance by identity, so an equivalent empty lambda does
         * not count as SKIP.
         */
        Deferred SKIP = () -> {};
        void accept(JSONObject event);
        default Deferred deferred(JSONObject event) { return null; }
        default void dropped() {}
    }
    /**
     * When an append would push events.jsonl past this many bytes, that file becomes
     * events.previous.jsonl, so disk use stays near twice this cap.
     */
    private static final int LIMIT = 256 * 1024;
    /**
     * Process-wide ordering across threads. A number is taken whenever a row is built, so rows
     * held and then discarded by a quiet trace leave gaps.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    /**
     * Innermost open trace on this thread; every new Trace takes it as its parent.
     */
    private static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();
    /**
     * Set only inside crash(). It makes dispatch bypass the writer queue and makes local fsync the
     * file.
     */
    private static final ThreadLocal<Boolean> CRASH = new ThreadLocal<>();
    /**
     * Set only inside persistedEvent, with the same synchronous, synced effect as CRASH.
     */
    private static final ThreadLocal<Boolean> PERSIST = new ThreadLocal<>();
    /**
     * Successful held cloud_http_ child traces that finish faster than this are discarded without
     * writing any rows.
     */
    static volatile long quietLimitMs = 3_000L;
    /**
     * Keys copied to the parent trace when a quiet child is discarded, so the HTTP details still
     * reach the log.
     */
    private static final String[] QUIET_KEYS = {
        "http_status", "http_route", "http_method", "server_request_id"
    };
    /**
     * Allow-list enforced by Trace.detail; attributes with other keys are silently ignored.
     * Row-level fields built in write do not pass through this check.
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "run_id", "replay_version", "actual_environment", "environment_state",
        "identity_state", "result_state", "score_comparison",
        "comparison_reason", "update_outcome", "expected_own_crowns",
        "expected_opponent_crowns", "actual_own_crowns",
        "actual_opponent_crowns", "result_tick", "native_winner",
        "replay_observation_version", "update_target_code",
        "update_installed_code", "install_status",
        "install_legacy_status", "install_session_id",
        "install_target_sha256", "install_component",
        "install_manufacturer", "install_model", "install_message",
        "record_key", "finish_reason", "resource_sha256", "replay_sha256",
        "download_source", "cdn_request_id", "download_error_code",
        "error_domain", "error_code", "exception_type", "cause_types",
        "stack_frames", "error_fingerprint", "http_route", "http_method",
        "server_error_code", "server_request_id", "task_id", "batch_id",
        "attempt_id", "trigger", "outcome", "data_state",
        "retry_disposition", "cancel_reason", "network_class",
        "operation_name", "linked_operation_id", "process_name",
        "source_span_id", "build_id", "replay_component_code",
        "engine_version", "rules_id", "last_failure_stage",
        "last_failure_code", "last_upload_state", "process_instance_id",
        "exited_process_name", "delivery_step", "delivery_reason",
        "exited_process_instance_id", "content_version", "part_index",
        "range_start", "range_end", "headers_elapsed_ms",
        "first_byte_elapsed_ms", "elapsed_ms", "value", "message_id",
        "expected_bytes", "received_bytes", "http_status",
        "game_reject_code", "record_index", "record_kind", "parse_offset",
        "payload_length", "deadline_ms", "deadline_expired", "attempts",
        "next_retry_at", "queue_bytes", "queue_count", "oldest_age_ms",
        "dropped_count", "truncated", "exit_reason", "pid",
        "retry_after_ms", "network_metered", "network_validated",
        "arm64_supported", "replay_process_running", "android_api",
        "accepted_count", "rejected_count", "last_success_ms",
        "stop_reason", "planned_at_ms", "record_count", "replay_count",
        "native_frame_count", "sampled_count", "context_replayed",
        "first_frame_elapsed_ms", "stage_elapsed_ms",
        "expected_message_id", "last_message_id", "cooldown_until_ms",
        "actual_dropped_count", "counter_started_ms",
        "write_failed_count", "process_started_ms", "exited_pid",
        "journal_sequence", "journal_from_sequence",
        "journal_write_failed_count", "exit_timestamp_ms"
    ));

    /**
     * Read and changed under the class lock by configure, local and snapshot; null disables the
     * local files.
     */
    private static File directory;
    /**
     * Wall-clock time of the last complete trim; 0 makes the next trimFiles call run.
     */
    private static long lastTrim;
    /**
     * Volatile so that set-up from one thread is seen by writers on others; dispatch reads it once
     * into a local variable.
     */
    private static volatile Sink sink;

    /**
     * Passing null leaves only the local-file path.
     */
    public static void sink(Sink next) { sink = next; }
    private DiagnosticLog() {}

    /**
     * A different directory resets lastTrim, so the new directory is trimmed right away instead of
     * waiting for the daily interval.
     */
    public static synchronized void configure(File logDirectory) {
        if (!logDirectory.equals(directory)) {
            lastTrim = 0;
        }
        directory = logDirectory;
        trimFiles();
    }

    /**
     * Must run under the class lock. Runs at most once per 24 hours, or again as soon as the clock
     * reads earlier than lastTrim. Each file is rewritten to keep only lines from the last 7 days.
     * lastTrim advances only when both files succeed, so an I/O failure is retried on the next
     * call.
     */
    private static void trimFiles() {
        long now = System.currentTimeMillis();
        if (directory == null || (now >= lastTrim
                && now - lastTrim < 24L * 60 * 60_000L)) return;
        try {
            for (String name : new String[] {"events.previous.jsonl", "events.jsonl"}) {
                File file = new File(directory, name);
                if (!file.isFile()) continue;
                StringBuilder kept = new StringBuilder();
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    try {
                        // Lines that fail to parse are dropped. A row without time_ms reads as 0
                        // and is also dropped: with a cutoff of now minus 604800000 ms, 0 is
                        // always older.
                        if (new JSONObject(line).optLong("time_ms") >= now - 7 * 24L
                                * 60 * 60_000L) kept.append(line).append('\n');
                    } catch (Exception ignored) {}
                }
                // Writing a sibling temp file and then moving it over the original means the live
                // file is replaced only after the filtered content is fully written.
                File next = new File(directory, name + ".tmp");
                Files.write(next.toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
                Files.move(next.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            lastTrim = now;
        } catch (Exception ignored) {}
    }
    /**
     * Lowercase UUID text, which is the format validReplayField requires for run_id and
     * linked_operation_id.
     */
    public static String newId() { return UUID.randomUUID().toString(); }
    public static Trace current() { return CURRENT.get(); }
    public static Trace start(String operation) { return new Trace(operation, newId()); }
    public static Trace start(String operation, String id) { return new Trace(operation, id); }
    /**
     * attrs pairs are applied after operation_name, before the start_ row is written, so they
     * appear on that row.
     */
    static Trace start(String operation, String[][] attrs) {
        return new Trace(operation, newId(), null, null, attrs);
    }
    /**
     * The flag makes every row of this trace skip the queue and be fsynced. try-with-resources
     * adds the end_ row after the failure row, and finally clears the flag even if logging throws.
     */
    static void crash(Throwable failure) {
        CRASH.set(true);
        try (Trace trace = start("java_crash")) {
            trace.failure(failure, false);
        } finally { CRASH.remove(); }
    }

    /**
     * Snapshot of the current trace's identity, meant to be passed to work on another thread; null
     * when no trace is open.
     */
    public static Context capture() {
        Trace trace = CURRENT.get();
        return trace == null ? null : new Context(trace.operationId, trace.id);
    }

    /**
     * Sets an explicit parent span and operation id, so a child on another thread links to the
     * captured trace even though its own CURRENT differs.
     */
    public static Trace start(String operation, Context parent) {
        return parent == null ? start(operation) :
            new Trace(operation, newId(), parent.operationId, parent.spanId);
    }
    /**
     * Emits start_, result and end_ rows at once for an operation whose id is also its operation
     * id; result makes the end row carry the given outcome.
     */
    public static void finish(String operation, String id, String outcome, String code) {
        try (Trace trace = new Trace(operation, id, id)) {
            trace.result(outcome, code);
        }
    }

    /**
     * Joins an existing operation. parentId then reports that operation id unless the enclosing
     * trace shares it, in which case the enclosing trace's id is used.
     */
    public static Trace linked(String operation, String operationId) {
        return new Trace(operation, newId(), operationId);
    }

    /**
     * A traceless row without attrs; its operation_id falls back to the request id.
     */
    public static void event(String id, String event, long elapsedMs) {
        write(null, id, null, event, "", -1, -1, -1, elapsedMs, null);
    }

    /**
     * Negative message, expected and received values mean absent and are omitted. Any exception is
     * swallowed, so a failed build writes nothing.
     */
    private static void write(Trace trace, String id, String parentId, String event,
            String stage, int message, int expected, int received, long elapsedMs,
            Throwable failure) {
        // With no directory and no sink the row is not built, so no sequence number is used.
        if (directory == null && sink == null) return;
        try {
            // The event-name suffix decides whether the number is a measured value or a duration.
            // For example, "received_count" stores it under value, while "stage_end" stores it
            // under elapsed_ms.
            JSONObject row = new JSONObject()
                .put("schema", 1)
                .put("time_ms", System.currentTimeMillis())
                .put("request_id", id)
                .put("event", event)
                .put("stage", stage)
                .put(event.endsWith("_bytes") || event.endsWith("_count") ||
                    event.endsWith("_code") || event.endsWith("_kind") ||
                    event.endsWith("_index") || event.endsWith("_offset")
                    ? "value" : "elapsed_ms", elapsedMs);
            if (parentId != null) row.put("parent_id", parentId);
            if (message >= 0) row.put("message_id", message);
            if (expected >= 0) row.put("expected_bytes", expected);
            if (received >= 0) row.put("received_bytes", received);
            if (failure != null) {
                row.put("error_type", failure.getClass().getSimpleName())
                    .put("failure", error(failure));
            }
            row.put("operation_id", trace != null ? trace.operationId : id)
                .put("sequence", SEQUENCE.incrementAndGet());
            // attrs are copied by serializing and reparsing, so later detail calls on the trace do
            // not change rows already queued.
            if (trace != null) row.put("attrs", new JSONObject(trace.attrs.toString()));
            // A held trace keeps the row; otherwise it is dispatched now.
            if (trace == null || !trace.hold(row)) dispatch(row);
        } catch (Exception ignored) {}
    }

    /**
     * Routes one row. Failures anywhere, including in the sink, are swallowed so logging never
     * throws to the caller.
     */
    private static void dispatch(JSONObject row) {
        try {
            String event = row.optString("event");
            Sink sink = DiagnosticLog.sink;
            Deferred deferred = sink != null ? sink.deferred(row) : null;
            // SKIP suppresses the local file write as well.
            if (deferred == Sink.SKIP) return;
            if (deferred != null) {
                // Failure rows, result rows, end_ rows, crash rows and persistedEvent rows count
                // as persistent; they are never dropped when the queue refuses them.
                boolean persist = CRASH.get() != null || Boolean.TRUE.equals(PERSIST.get()) ||
                    row.has("failure") || event.equals("result") ||
                    event.startsWith("end_");
                // Size budget in bytes offered to DiagnosticWriter: UTF-8 length of the row plus
                // the deferred's own extra bytes.
                int bytes = row.toString()
                    .getBytes(StandardCharsets.UTF_8).length + deferred.extraBytes();
                // Under the crash or persist flag the queue is skipped entirely and the row is
                // handled inline. Otherwise a refused offer sends persistent rows down the same
                // inline path, while other rows are reported through dropped and not written
                // locally.
                if (CRASH.get() != null || PERSIST.get() != null ||
                        !DiagnosticWriter.offer(() -> {
                            try { deferred.run(); } catch (Exception ignored) {}
                            local(row);
                        }, bytes, persist)) {
                    if (persist) {
                        try { deferred.run(); } catch (Exception ignored) {}
                        local(row);
                    } else sink.dropped();
                }
            } else {
                // A sink failure does not stop the local append.
                if (sink != null) try { sink.accept(row); }
                    catch (Exception ignored) {}
                local(row);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The whole append, including rotation, runs under the class lock so concurrent rows do not
     * interleave and length checks stay consistent. Returns without writing if the directory
     * cannot be created.
     */
    static void local(JSONObject row) {
        try {
            synchronized (DiagnosticLog.class) {
                if (directory == null || (!directory.exists() && !directory.mkdirs())) return;
                trimFiles();
                byte[] line = (row.toString() + "\n").getBytes(StandardCharsets.UTF_8);
                File current = new File(directory, "events.jsonl");
                File previous = new File(directory, "events.previous.jsonl");
                // Example: with events.jsonl at 262000 bytes and a 300-byte line, 262300 exceeds
                // 262144, so the file rotates and the line starts a fresh file. If the old
                // previous file cannot be deleted or the rename fails, this row is skipped.
                if (current.length() + line.length > LIMIT) {
                    if (previous.exists() && !previous.delete()) return;
                    if (current.exists() && !current.renameTo(previous)) return;
                }
                // Crash and persisted events are synced to disk before returning.
                try (FileOutputStream output = new FileOutputStream(current, true)) {
                    output.write(line);
                    if (CRASH.get() != null || PERSIST.get() != null) output.getFD().sync();
                }
            }
        } catch (Exception ignored) {}
    }
    /**
     * Concatenates the previous file and then the current one, giving oldest-first order, after
     * trimming if a trim is due. Returns an empty array when unconfigured. Unlike the write paths,
     * read errors propagate as IOException.
     */
    public static synchronized byte[] snapshot() throws IOException {
        trimFiles();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (directory == null) return output.toByteArray();
        for (String name : new String[] {"events.previous.jsonl", "events.jsonl"}) {
            File file = new File(directory, name);
            if (file.exists()) output.write(Files.readAllBytes(file.toPath()));
        }
        return output.toByteArray();
    }
    /**
     * Maps substrings of display stage labels to stable codes; stageCode checks entries in order
     * and the first match wins.
     */
    private static final String[][] STAGE_CODES = {
        {"读取本地授权", "authorization"}, {"执行战绩请求", "collection"},
        {"连接游戏服务器", "game_connect"}, {"握手", "game_handshake"},
        {"登录", "game_login"}, {"等待游戏资料", "game_profile"},
        {"读取最近战绩", "battle_receive"}, {"获取回放", "replay_fetch"},
        {"下载", "download"}, {"保存", "save"},
        {"核对QQ身份", "qq_identity"}, {"获取游戏授权", "game_authorize"},
        {"读取首次战绩", "binding_initial"}
    };

    /**
     * Stages that are already codes pass through: a lowercase identifier of up to 80 characters,
     * such as "download", is returned unchanged. Otherwise the first table substring found picks
     * the code. Empty or null gives "none", and no match gives "other".
     */
    public static String stageCode(String stage) {
        if (stage == null || stage.isEmpty()) return "none";
        if (stage.matches("[a-z][a-z0-9_]{0,79}")) return stage;
        for (String[] value : STAGE_CODES) {
            if (stage.contains(value[0])) return value[1];
        }
        return "other";
    }

    /**
     * Collapses an error domain into a coarse product category. Every other domain, including
     * replay, protocol, cloud_http, unknown and the empty string, becomes "unavailable". The shown
     * callers pass optString results, which are never null.
     */
    public static String productError(String domain) {
        if (domain.equals("unsupported")) return "unsupported";
        if (domain.equals("network")) return "network";
        if (domain.equals("storage")) return "storage";
        if (domain.equals("game_auth") || domain.equals("local_authorization")) {
            return "unauthorized";
        }
        if (domain.equals("control")) return "cancelled";
        return "unavailable";
    }

    public static String productError(Throwable failure) {
        return productError(error(failure).optString("error_domain"));
    }

    // Unwrap the immediate failure domain, then retain only stable structure
    // from the cause tree. Exception messages are excluded.
    public static JSONObject error(Throwable failure) {
        JSONObject error = new JSONObject();
        try {
            // An identity set stops the walk on cause cycles even when exceptions override equals;
            // the depth counter caps the walk at 8 levels.
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            StringBuilder types = new StringBuilder();
            StringBuilder frames = new StringBuilder();
            Throwable root = null;
            Throwable current = failure;
            Throwable deepest = failure;
            int depth = 0;
            while (current != null && seen.add(current) && depth++ < 8) {
                // root is the outermost exception of a recognised application type; if none is
                // found, the deepest cause examined is used. Example: an IOException wrapping a
                // ReplayFailure wrapping a SocketException classifies as the ReplayFailure. A bare
                // IOException wrapping a SocketTimeoutException classifies as read_timeout.
                if (root == null && (current instanceof ReplayFailure
                    || current instanceof StorageFailure
                    || current instanceof DeadlineExceeded
                    || current.getClass().getName().contains("AuthVault$")
                    || Arrays.asList("LoginRejected", "ResourceUpdateRequired",
                        "UnsupportedRecord", "Unavailable", "Invalid")
                        .contains(current.getClass().getSimpleName()))) {
                    root = current;
                }
                if (types.length() > 0) types.append(',');
                types.append(current.getClass().getName());
                for (StackTraceElement frame : current.getStackTrace()) {
                    // Frame text stops growing once past 1600 characters, so one trace cannot
                    // crowd out the others; the later 2000-character cut bounds the total.
                    if (frames.length() > 1600) break;
                    String value = frame.getClassName() + "." + frame.getMethodName()
                        + ":" + Math.max(0, frame.getLineNumber());
                    // Frames whose text contains characters outside this set, such as spaces or
                    // non-ASCII, are left out, so the signature holds only code structure.
                    if (value.matches("[A-Za-z0-9_.$:]+")) frames.append(value).append(',');
                }
                deepest = current;
                current = current.getCause();
            }
            if (root == null) root = deepest;
            String name = root.getClass().getSimpleName(), domain, code;
            // Order matters because of subclassing. DeadlineExceeded is tested before
            // SocketTimeoutException, SocketTimeoutException before InterruptedIOException, and
            // ConnectException before SocketException.
            if (root instanceof ReplayFailure) {
                code = ((ReplayFailure) root).code;
                // A ReplayFailure's own code is used verbatim; only "device_unsupported" moves it
                // to the unsupported domain.
                domain = code.equals("device_unsupported") ? "unsupported" : "replay";
            } else if (root instanceof StorageFailure) { domain = "storage"; code = "storage_failed"; }
            else if (root instanceof DeadlineExceeded) { domain = "network"; code = "deadline_exceeded"; }
            else if (root instanceof SocketTimeoutException) { domain = "network"; code = "read_timeout"; }
            else if (root instanceof UnknownHostException) { domain = "network"; code = "dns_failed"; }
            else if (root instanceof ConnectException) { domain = "network"; code = "connect_failed"; }
            else if (root instanceof SocketException) { domain = "network"; code = "socket_failed"; }
            else if (root instanceof EOFException) { domain = "protocol"; code = "unexpected_eof"; }
            else if (root instanceof InterruptedIOException) { domain = "control"; code = "interrupted"; }
            else if (name.contains("SQLite")) { domain = "storage"; code = "sqlite_failed"; }
            else if (name.equals("UnsupportedRecord")) {
                domain = "game_protocol"; code = "battle_parse_unsupported_kind";
            } else if (name.equals("LoginRejected")) {
                domain = "game_auth"; code = "game_login_rejected";
            } else if (name.equals("ResourceUpdateRequired")) {
                domain = "game_protocol"; code = "resource_update_required";
            } else if (name.equals("JSONException") || name.equals("DataFormatException")) {
                domain = "protocol"; code = "decode_failed";
            } else if (root.getClass().getName().contains("AuthVault$")) {
                domain = "local_authorization"; code = "authorization_unavailable";
            } else if (root.getClass().getName().equals("cn.vallanor.app.CloudApi$Failure")) {
                domain = "cloud_http"; code = "http_rejected";
            } else if (root instanceof SSLException) {
                domain = "network"; code = "tls_failed";
            } else if (name.equals("Unavailable") || name.equals("Invalid")) {
                domain = "game_protocol";
                code = name.equals("Invalid") ? "replay_invalid" : "replay_unavailable";
            } else { domain = "unknown"; code = "unknown"; }
            // The fingerprint hashes the root's simple name with the frame signature and never the
            // messages, so the same failure site yields the same value. Line numbers are included,
            // so it changes when code shifts.
            String signature = frames.substring(0, Math.min(frames.length(), 2000));
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((name + ":" + signature).getBytes(StandardCharsets.UTF_8));
            StringBuilder fingerprint = new StringBuilder();
            // Produces 64 lowercase hex characters from the 32-byte digest.
            for (byte value : hash) fingerprint.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            // exception_type is the outermost thrown type, while domain and code come from the
            // root. If anything above throws, the returned object may be empty.
            error.put("exception_type", failure.getClass().getName())
                .put("cause_types", types.substring(0, Math.min(types.length(), 2000)))
                .put("stack_frames", signature)
                .put("error_fingerprint", fingerprint.toString())
                .put("error_domain", domain).put("error_code", code);
        } catch (Exception ignored) {}
        return error;
    }

    public static boolean allowed(String key) {
        return KEYS.contains(key);
    }

    /**
     * These two install fields must be integers within int range and may be negative, unlike the
     * other numeric fields.
     */
    public static boolean signedInstallField(String key) {
        return key.equals("install_status") || key.equals("install_legacy_status");
    }

    // Keep one sanitized display line without URIs, paths, e-mail addresses
    // or secret values, capped at 512 characters.
    public static String installMessage(String value) {
        if (value == null) return "";
        // Control and format characters become spaces first, so the result is one line. URIs are
        // replaced before paths, so the slashes inside a URI are not taken as a path, and e-mail
        // addresses go before the key=value redaction.
        value = value.replaceAll("[\\p{Cc}\\p{Cf}]", " ")
            .replaceAll("(?i)(?:https?|content|file)://[^\\s]+", "[uri]")
            .replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[email]")
            .replaceAll("(?:[A-Za-z]:\\\\|/)[^\\s,;]+", "[path]")
            .replaceAll("(?i)(token|authorization|cookie|password|secret|imei|android_id)"
                + "\\s*[=:]\\s*[^\\s,;]+", "$1=[redacted]").trim();
        // When character 511 is a high surrogate, the cut moves back one so a surrogate pair is
        // not split, giving 511 characters instead of 512.
        return value.length() > 512
            ? value.substring(0, Character.isHighSurrogate(value.charAt(511)) ? 511 : 512)
            : value;
    }

    /**
     * Checks the format of keys with known shapes; any other key returns true and is left to the
     * general string check in detail.
     */
    public static boolean validReplayField(String key, Object value) {
        if (signedInstallField(key)) {
            return (value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long)
                && ((Number) value).longValue() >= Integer.MIN_VALUE
                && ((Number) value).longValue() <= Integer.MAX_VALUE;
        }
        if (key.equals("install_message")) {
            // The message must already be in sanitized form, meaning installMessage returns it
            // unchanged, so callers have to sanitize before calling detail.
            return value instanceof String && ((String) value).length() <= 512
                && installMessage((String) value).equals(value);
        }
        if (key.equals("install_target_sha256")) {
            return value instanceof String && ((String) value).matches("[a-f0-9]{64}");
        }
        if (Arrays.asList("run_id", "linked_operation_id").contains(key)) {
            return value instanceof String && ((String) value)
                .matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
        }
        if (Arrays.asList("actual_environment", "record_key", "resource_sha256",
                "replay_sha256").contains(key)) {
            return value instanceof String && ((String) value).matches("[a-f0-9]{64}");
        }
        if (key.equals("replay_version")) {
            return value instanceof String && ((String) value).matches("[A-Za-z0-9_.:$/{}, -]{1,64}");
        }
        // Closed vocabularies: the value must be exactly one of the space-separated words listed
        // for its key.
        String vocabulary = key.equals("environment_state")
            ? "prepared attached submitted terminal" : key.equals("identity_state")
            ? "matched unknown conflict" : key.equals("result_state")
            ? "valid partial invalid unobserved" : key.equals("score_comparison")
            ? "match mismatch unknown" : key.equals("comparison_reason")
            ? "none missing_expected missing_actual identity_unknown identity_conflict invalid_result not_completed"
            : key.equals("update_outcome") ? "available no_newer check_failed shown selected declined cancelled installed unchanged install_failed" : null;
        if (vocabulary != null) {
            return value instanceof String && Arrays.asList(vocabulary.split(" ")).contains(value);
        }
        // Only integral boxed types count; Double or Float values are rejected even when whole.
        if (Arrays.asList("expected_own_crowns", "expected_opponent_crowns",
            "actual_own_crowns", "actual_opponent_crowns", "result_tick",
            "native_winner", "replay_observation_version",
            "update_target_code", "update_installed_code").contains(key)) {
            if (!(value instanceof Byte || value instanceof Short
                    || value instanceof Integer || value instanceof Long)) return false;
            long number = ((Number) value).longValue();
            // Ranges: crowns 0–3, native_winner 0–1, version and update codes at least 1, others
            // at least 0. For example, actual_own_crowns = 4 fails, and replay_observation_version
            // = 0 fails.
            return number >= 0 && (!key.equals("native_winner") || number <= 1)
                && (!key.endsWith("_crowns") || number <= 3)
                && (!(key.equals("replay_observation_version")
                    || key.equals("update_target_code")
                    || key.equals("update_installed_code")) || number > 0);
        }
        return true;
    }

    /**
     * Immutable trace identity; the private constructor means only capture creates one.
     */
    public static final class Context {
        public final String operationId;
        public final String spanId;
        private Context(String operationId, String spanId) {
            this.operationId = operationId; this.spanId = spanId;
        }
    }
    /**
     * The constructor pushes onto this thread's CURRENT and close pops it, so a trace should be
     * closed on the thread that opened it. Its fields are not synchronized.
     */
    public static final class Trace implements AutoCloseable {
        public final String id;
        public final String operationId;
        /**
         * Span id given by the caller; when set, it takes priority in parentId.
         */
        private final String explicitParent;
        private final long started = System.nanoTime();
        private final JSONObject attrs = new JSONObject();
        /**
         * The trace that was current when this one was built, possibly null. close restores it,
         * and sync and quiet children copy attributes into it.
         */
        private final Trace parent;
        /**
         * Non-null only for a quiet cloud_http_ child; its rows are buffered here until close
         * decides whether to drop or flush them.
         */
        private List<JSONObject> held;
        private long stageStarted = started;
        private String outcome = "unfinished";
        private String stage = "";
        private boolean closed;
        private Trace(String operation, String id) { this(operation, id, null); }
        private Trace(String operation, String id, String operationId) {
            this(operation, id, operationId, null);
        }
        private Trace(String operation, String id, String operationId, String parentId) {
            this(operation, id, operationId, parentId, null);
        }
        /**
         * The operation id is chosen in order: the caller's value, then the parent's, then this
         * trace's own id, which starts a new operation.
         */
        private Trace(String operation, String id, String operationId,
                String parentId, String[][] attrs) {
            explicitParent = parentId;
            this.id = id;
            parent = CURRENT.get();
            this.operationId = operationId != null ? operationId
                : parent != null ? parent.operationId : id;
            // Holding applies only to an implicit child inside an open cloud_request trace of the
            // same operation, and only when the child's name starts with cloud_http_.
            if (operationId == null && explicitParent == null && parent != null && !parent.closed
                    && parent.operationId.equals(this.operationId)
                    && operation.startsWith("cloud_http_")
                    && "cloud_request".equals(parent.attrs.optString("operation_name"))) {
                held = new ArrayList<>();
            }
            // The trace is pushed before the start_ row is written, so that row is already subject
            // to holding.
            CURRENT.set(this);
            detail("operation_name", operation);
            // Only well-formed pairs with a non-empty value are applied, and each still passes
            // detail's checks.
            if (attrs != null) for (String[] value : attrs)
                if (value.length == 2 && value[1] != null && !value[1].isEmpty()) {
                    detail(value[0], value[1]);
                }
            event("start_" + operation, 0);
        }
        /**
         * Under crash or persist the buffered rows are flushed first, keeping them ahead of the
         * current row, and holding stops for the rest of the trace.
         */
        private boolean hold(JSONObject row) {
            if (held == null) return false;
            if (CRASH.get() != null || PERSIST.get() != null) {
                release();
                return false;
            }
            held.add(row);
            return true;
        }
        /**
         * held is cleared before dispatching, so rows written during the flush are not buffered
         * again.
         */
        private void release() {
            List<JSONObject> rows = held;
            held = null;
            if (rows != null) {
                for (JSONObject row : rows) dispatch(row);
            }
        }
        /**
         * A value is stored only if the key is allow-listed, it passes validReplayField, and it is
         * a Number, Boolean or restricted String. Ordinary strings are limited to 2048 characters
         * from a narrow charset. Rejections are silent.
         */
        public void detail(String key, Object value) {
            try {
                if (KEYS.contains(key) && validReplayField(key, value)
                        && (value instanceof Number || value instanceof Boolean
                    || value instanceof String
                    && (key.equals("install_message")
                        || ((String) value).matches("[A-Za-z0-9_.:$/{}, -]{0,2048}")))) {
                    attrs.put(key, value);
                }
            } catch (Exception ignored) {}
        }
        public String stage() {
            return stage;
        }
        public String outcome() {
            return outcome;
        }
        public String productError() {
            return DiagnosticLog.productError(attrs.optString("error_domain"));
        }
        /**
         * True only when data_state was recorded as exactly "committed".
         */
        public boolean committed() {
            return attrs.optString("data_state").equals("committed");
        }

        // Successful logical results carry their semantic outcome. Close will
        // therefore emit exactly this value instead of collapsing to success.
        public void result(String value, String code) {
            // code must not be null; an empty code leaves any earlier error_code in place.
            detail("outcome", value);
            if (!code.isEmpty()) detail("error_code", code);
            outcome = value;
            event("result", 0);
        }
        /**
         * Example: a trace opened inside another of the same operation reports the enclosing
         * trace's id. A root trace whose id equals its operation id reports null, and a linked
         * trace reports the operation id.
         */
        private String parentId() {
            if (explicitParent != null) return explicitParent;
            if (parent != null && parent.operationId.equals(operationId))
                return parent.id;
            return operationId.equals(id) ? null : operationId;
        }
        public void event(String event, long value) {
            write(this, id, parentId(), event, stage, -1, -1, -1, value, null);
        }
        /**
         * The flag makes this row persistent and synchronous, bypassing the queue and syncing the
         * file; finally clears it even if writing throws.
         */
        public void persistedEvent(String event) {
            PERSIST.set(true);
            try { event(event, 0); } finally { PERSIST.remove(); }
        }
        /**
         * Repeating the current stage is a no-op. Otherwise the previous stage's duration in
         * milliseconds is emitted as stage_end, and stage_begin is written with the new stage
         * name.
         */
        public void stage(String value) {
            if (value.equals(stage)) return;
            if (!stage.isEmpty()) event("stage_end", (System.nanoTime() - stageStarted) / 1_000_000);
            stage = value; stageStarted = System.nanoTime();
            event("stage_begin", 0);
        }
        /**
         * Each progress report first becomes this trace's stage, then reaches the wrapped
         * consumer.
         */
        public Consumer<String> progress(Consumer<String> target) {
            return value -> { stage(value); target.accept(value); };
        }
        /**
         * from must be a System.nanoTime value. The message id and byte counts are also stored in
         * attrs, so later rows of this trace carry them.
         */
        public void frame(String event, int message, int expected, int received, long from, Throwable failure) {
            if (message >= 0) detail("last_message_id", message);
            if (expected >= 0) detail("expected_bytes", expected);
            if (received >= 0) detail("received_bytes", received);
            write(this, id, parentId(), event, stage, message, expected, received, (System.nanoTime() - from) / 1_000_000, failure);
        }
        /**
         * Writes no row itself; the outcome shows up in the end_success row at close.
         */
        public void success() {
            outcome = "success";
            detail("outcome", "success");
        }
        public void cancelled() {
            outcome = "cancelled";
            detail("cancel_reason", "requested");
        }
        /**
         * Error fields go into attrs through detail's filters, and an existing retry_disposition
         * is kept. Example: domain local_authorization contains "auth" and gives reauthorize,
         * while cloud_http gives needs_inspection. The row is named after the outcome and carries
         * the failure, so it always counts as persistent.
         */
        public void failure(Throwable failure, boolean timeout) {
            JSONObject error = error(failure);
            Iterator<String> keys = error.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                detail(key, error.opt(key));
            }
            detail("stage_elapsed_ms", (System.nanoTime() - stageStarted) / 1_000_000);
            detail("last_failure_stage", stageCode(stage));
            if (!attrs.has("retry_disposition")) detail("retry_disposition",
                error.optString("error_domain").equals("network") ? "next_sync"
                    : error.optString("error_domain").contains("auth") ? "reauthorize"
                    : "needs_inspection");
            // The timeout flag or a DeadlineExceeded gives deadline. This is tested before
            // SocketTimeoutException, which DeadlineExceeded extends, and that in turn is tested
            // before InterruptedIOException.
            outcome = timeout || failure instanceof DeadlineExceeded
                ? "deadline" : failure instanceof SocketTimeoutException
                    ? "read_timeout" : failure instanceof InterruptedIOException
                        ? "interrupted" : "failed";
            detail("outcome", outcome);
            write(this, id, parentId(), outcome, stage, -1, -1, -1, (System.nanoTime() - started) / 1_000_000, failure);
        }
        /**
         * Idempotent; a second close does nothing.
         */
        @Override public void close() {
            if (closed) return; closed = true;
            detail("outcome", outcome);
            long elapsed = (System.nanoTime() - started) / 1_000_000;
            // A quiet child that succeeds within quietLimitMs drops all its buffered rows,
            // including start_, and emits no end row; only QUIET_KEYS move to the parent. Slower
            // or unsuccessful children flush their buffer before the stage_end and end_ rows.
            if (held != null && outcome.equals("success") && elapsed < quietLimitMs) {
                held = null;
                for (String key : QUIET_KEYS) {
                    if (attrs.has(key)) parent.detail(key, attrs.opt(key));
                }
            } else {
                release();
                if (!stage.isEmpty()) event("stage_end", (System.nanoTime() - stageStarted) / 1_000_000);
                event("end_" + outcome, elapsed);
            }
            // A closing sync trace passes its outcome and error attributes to its parent, so the
            // parent's end row reports the sync result.
            if (parent != null && attrs.optString("operation_name").equals("sync")) {
                parent.outcome = outcome;
                String[] copy = {"outcome", "error_domain", "error_code", "exception_type",
                    "cause_types", "stack_frames", "error_fingerprint", "data_state",
                    "record_count", "batch_id", "retry_disposition", "last_failure_stage",
                    "stage_elapsed_ms"};
                for (String key : copy) {
                    if (attrs.has(key)) parent.detail(key, attrs.opt(key));
                }
            }
            // Only the current trace pops. It skips ancestors already closed, and closing a trace
            // that is not current leaves CURRENT unchanged.
            if (CURRENT.get() == this) {
                Trace open = parent;
                while (open != null && open.closed) open = open.parent;
                if (open == null) CURRENT.remove(); else CURRENT.set(open);
            }
        }
    }
    /**
     * Being a SocketTimeoutException lets callers treat it as a timeout, while error() and
     * failure() test for it first so it maps to deadline_exceeded and deadline.
     */
    public static final class DeadlineExceeded extends SocketTimeoutException {
        public DeadlineExceeded() { super("游戏请求超过整体期限"); }
    }
    /**
     * code becomes the error_code in error(), so it should be a stable identifier rather than
     * display text.
     */
    public static final class ReplayFailure extends IOException {
        public final String code;
        public ReplayFailure(String code, String message, Throwable cause) {
            super(message, cause); this.code = code;
        }
    }
    /**
     * error() maps it to the storage domain regardless of its cause.
     */
    public static final class StorageFailure extends IOException {
        public StorageFailure(Throwable cause) { super("本地保存未完成", cause); }
    }
}
