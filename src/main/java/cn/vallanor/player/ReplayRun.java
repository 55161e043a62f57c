/*
 * One replay run, from prepare in the main process to reclaim after the ":replay" process has
 * ended. A run lives in files/replay/run under the app data directory, which both processes
 * share. The main process writes run.json (run id, operation, owner, viewer, evidence, rules and a
 * state that moves prepared, committed, launched) and files/replay.json for the engine. The
 * ":replay" process writes only its own notes there: process.json when it takes the run,
 * observed.json, closing.json, and the playback-*.json files that ReplayBootstrap writes into
 * files/. reclaim reads a run whose process has gone, records one diagnostic event for it and,
 * for a failed run, a failure marker under files/replay/failures, then deletes the run. Playback
 * requests are a registry of the main process only.
 */
package cn.vallanor.player;

import android.app.Activity;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import cn.vallanor.app.DiagnosticLog;
import cn.vallanor.app.Diagnostics;
import cn.vallanor.app.InstalledReplayRules;
import cn.vallanor.app.ReplayHotVersion;
import cn.vallanor.app.ReplayResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayRun {
    /** Extra that carries the run id from launch to ReplayEntry. */
    public static final String RUN_ID = "replay_run_id";
    /** Extra that carries the playback request id from requestPlayback to launch. */
    private static final String REQUEST = "replay_playback_request";
    /** A launched run whose process has not yet taken it is left alone this long. */
    private static final long START_GRACE_MS = 30_000L;
    private static final Object LOCK = new Object();
    /** Playback requests of this process, oldest first; at most 32 are kept. */
    private static final Map<String, PlaybackStatus> REQUESTS = new LinkedHashMap<>();
    /** Operations prepared in this process and neither launched nor abandoned yet. */
    private static final Set<String> PREPARING = new HashSet<>();
    /** The run this ":replay" process took in enter; null in the main process. */
    private static String bound;

    /** State of one playback request: pending until handed off, failure null while none. */
    public record PlaybackStatus(boolean pending, String failure) {}

    private ReplayRun() {}

    private static File root(Context context) {
        return new File(context.getDataDir(), "files/replay");
    }

    private static File run(Context context) {
        return new File(root(context), "run");
    }

    /** Stops a run left by an earlier preparation before a new one is prepared. */
    public static void replace(Context context) throws Exception {
        if (ReplayResources.playing(context)) throw new IOException("已有回放正在播放，请稍后重试");
        reclaim(context);
        synchronized (LOCK) {
            JSONObject state = read(new File(run(context), "run.json"));
            if (state != null && "launched".equals(state.optString("state"))) {
                throw new IOException("上一场回放仍在启动，请稍后重试");
            }
            if (state != null) PREPARING.remove(state.optString("operation"));
            delete(run(context));
        }
    }

    public static void prepare(Context context, String owner, String viewer, String operation,
            byte[] raw, JSONObject evidence) throws Exception {
        create(context, owner, null, viewer, operation, raw, evidence);
    }

    public static void prepareShared(Context context, String sharedViewId, String viewer,
            String operation, byte[] raw, JSONObject evidence) throws Exception {
        create(context, "shared", sharedViewId, viewer, operation, raw, evidence);
    }

    /**
     * Holds the prepared resources while the run is built: the rule set is resolved, the hot rules
     * for it are installed into rules/, and replay.json gets the viewer when it does not name one.
     * run.json is written last, so a half-built directory never counts as a run.
     */
    private static void create(Context context, String owner, String sharedViewId, String viewer,
            String operation, byte[] raw, JSONObject evidence) throws Exception {
        ReplayResources.Snapshot base = ReplayResources.beginPreparation(context);
        try {
            JSONObject replay = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (viewer != null && !replay.has("_viewerAccount")) replay.put("_viewerAccount", viewer);
            ReplayBootstrap.validatePayload(replay);
            String rulesId;
            try {
                rulesId = ReplayBootstrap.contentRules(replay, compatibility(context));
            } catch (IOException e) {
                throw new DiagnosticLog.ReplayFailure("rules_unavailable", e.getMessage(), e);
            }
            String sha256 = sha256(raw);
            ReplayHotVersion.Trust trust = ReplayHotVersion.resolve(evidence, owner, sha256, replay);
            synchronized (LOCK) {
                if (new File(run(context), "run.json").exists()) throw new IOException("上一场回放尚未结束");
                PREPARING.add(operation);
            }
            File directory = run(context);
            delete(directory);
            if (!new File(directory, "files").mkdirs()) throw new IOException("回放空间不可用");
            JSONObject rules;
            try {
                rules = new InstalledReplayRules(context).install(new File(directory, "rules"),
                        base.archive, trust.version, ReplayHotVersion.contentVersion(replay), trust.trust);
            } catch (Exception e) {
                delete(directory);
                throw new DiagnosticLog.ReplayFailure("rules_unavailable", "回放规则暂不可用，请稍后重试", e);
            }
            write(new File(directory, "rules.json"), rules.put("rules_id", rulesId));
            write(new File(directory, "files/replay.json"), replay);
            write(new File(directory, "run.json"), new JSONObject()
                    .put("run_id", UUID.randomUUID().toString()).put("operation", operation)
                    .put("owner", owner).put("shared_view_id", sharedViewId).put("viewer", viewer)
                    .put("evidence", evidence).put("replay_sha256", sha256).put("rules_id", rulesId)
                    .put("state", "prepared").put("created_at", System.currentTimeMillis()));
        } finally {
            ReplayResources.endPreparation();
        }
    }

    /** The compatibility entries shipped with the app; ReplayCompatibility reads them. */
    private static JSONObject compatibility(Context context) throws Exception {
        try (InputStream input = context.getAssets().open("replay-compatibility.json")) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Makes the prepared run of this operation launchable until the lease ends. */
    public static void commit(Context context, String operation, long leaseExpiresAtMs) throws Exception {
        synchronized (LOCK) {
            JSONObject state = owned(context, operation);
            if (!"prepared".equals(state.optString("state")) || state.optBoolean("invalidated")
                    || leaseExpiresAtMs <= System.currentTimeMillis()) {
                throw new IOException("回放准备已失效，请重试");
            }
            write(new File(run(context), "run.json"),
                    state.put("state", "committed").put("lease", leaseExpiresAtMs));
        }
    }

    /**
     * Marks the committed run launched and starts the entry with the run id; a failed start puts
     * the run back to committed so that abandon can release it.
     */
    public static void launch(Activity activity, Intent intent) throws Exception {
        JSONObject state;
        synchronized (LOCK) {
            state = read(new File(run(activity), "run.json"));
            if (state == null || !"committed".equals(state.optString("state"))
                    || state.optBoolean("invalidated")
                    || state.getLong("lease") <= System.currentTimeMillis()) {
                throw new IOException("回放准备已失效，请重试");
            }
            write(new File(run(activity), "run.json"), state.put("state", "launched")
                    .put("launched_at", System.currentTimeMillis())
                    .put("request", intent.getStringExtra(REQUEST)));
        }
        try {
            activity.startActivity(intent.putExtra(RUN_ID, state.getString("run_id")));
        } catch (RuntimeException e) {
            synchronized (LOCK) {
                write(new File(run(activity), "run.json"), state.put("state", "committed"));
            }
            throw e;
        }
        synchronized (LOCK) {
            PREPARING.remove(state.getString("operation"));
            String request = intent.getStringExtra(REQUEST);
            if (REQUESTS.containsKey(request)) REQUESTS.put(request, new PlaybackStatus(false, null));
            JSONArray launched = new JSONArray(activity.getSharedPreferences("replay-run",
                    Context.MODE_PRIVATE).getString("launched", "[]"));
            launched.put(state.getString("operation"));
            while (launched.length() > 16) launched.remove(0);
            activity.getSharedPreferences("replay-run", Context.MODE_PRIVATE).edit()
                    .putString("launched", launched.toString()).commit();
        }
    }

    /** Releases the prepared, unlaunched run of this operation. */
    public static void abandon(Context context, String operation) throws Exception {
        synchronized (LOCK) {
            PREPARING.remove(operation);
            JSONObject state = read(new File(run(context), "run.json"));
            if (state != null && operation.equals(state.optString("operation"))
                    && !"launched".equals(state.optString("state"))) delete(run(context));
        }
    }

    /** Lets the run of this record play again after its owner was authorized once more. */
    public static void claimAuthorized(Context context, String recordKey) throws Exception {
        synchronized (LOCK) {
            JSONObject state = read(new File(run(context), "run.json"));
            if (state == null || "launched".equals(state.optString("state"))
                    || !recordKey.equals(state.getJSONObject("evidence").optString("record_key"))) {
                throw new IOException("回放已变化，请重新选择");
            }
            write(new File(run(context), "run.json"), state.put("invalidated", false));
        }
    }

    /** Registers a playback request on the intent; it stays pending until the hand-off. */
    public static String requestPlayback(Intent intent) {
        String id = UUID.randomUUID().toString();
        intent.putExtra(REQUEST, id);
        synchronized (LOCK) {
            REQUESTS.put(id, new PlaybackStatus(true, null));
            while (REQUESTS.size() > 32) REQUESTS.remove(REQUESTS.keySet().iterator().next());
        }
        return id;
    }

    /** The page of the intent's request closed without handing the run to the player. */
    public static void preparationClosed(Intent intent, boolean destroyed) {
        String id = intent.getStringExtra(REQUEST);
        synchronized (LOCK) {
            PlaybackStatus status = id == null ? null : REQUESTS.get(id);
            if (status != null && status.pending()) REQUESTS.put(id, new PlaybackStatus(false,
                    destroyed ? "回放页面已关闭，请重新打开" : "回放未开始"));
        }
    }

    public static PlaybackStatus playbackStatus(String requestId) {
        synchronized (LOCK) {
            PlaybackStatus status = REQUESTS.get(requestId);
            return status == null ? new PlaybackStatus(false, null) : status;
        }
    }

    /**
     * Finalizes a run whose ":replay" process has gone, and drops an unlaunched run that no
     * preparation of this process holds.
     */
    public static void reclaim(Context context) throws Exception {
        synchronized (LOCK) {
            File directory = run(context);
            JSONObject state = read(new File(directory, "run.json"));
            if (state == null) {
                if (PREPARING.isEmpty()) delete(directory);
                return;
            }
            if (!"launched".equals(state.optString("state"))) {
                if (!PREPARING.contains(state.optString("operation"))) delete(directory);
                return;
            }
            if (running(context, state)) return;
            finish(context, state, directory);
            delete(directory);
        }
    }

    /**
     * True while the run's process may still play it, or may still be starting: a process that
     * closed the run before taking it no longer counts.
     */
    private static boolean running(Context context, JSONObject state) throws Exception {
        JSONObject process = read(new File(run(context), "process.json"));
        if (process == null) {
            return !new File(run(context), "closing.json").exists()
                    && System.currentTimeMillis() - state.optLong("launched_at") < START_GRACE_MS;
        }
        return ReplayResources.playing(context, process.getInt("pid"));
    }

    /** Reads the files the run left and records its outcome. */
    private static void finish(Context context, JSONObject state, File directory) throws Exception {
        File files = new File(directory, "files");
        JSONObject failure = readQuietly(new File(files, "playback-failure.json"));
        JSONObject result = readQuietly(new File(files, "playback-result.json"));
        JSONObject exit = readQuietly(new File(files, "playback-exit.json"));
        JSONObject telemetry = readQuietly(new File(files, "playback-telemetry.json"));
        JSONObject observed = readQuietly(new File(directory, "observed.json"));
        JSONObject replay = readQuietly(new File(files, "replay.json"));
        JSONObject evidence = state.getJSONObject("evidence");
        JSONObject attrs = new JSONObject().put("run_id", state.getString("run_id"))
                .put("replay_sha256", state.getString("replay_sha256"))
                .put("rules_id", state.getString("rules_id"));
        for (String key : new String[] {"record_key", "engine_version", "content_version",
                "expected_own_crowns", "expected_opponent_crowns", "identity_state", "replay_version"}) {
            if (evidence.has(key)) attrs.put(key, evidence.get(key));
        }
        if (observed != null) attrs.put("last_failure_stage", observed.optString("stage"));
        if (telemetry != null) attrs.put("native_frame_count", telemetry.optLong("native_frame_count"))
                .put("first_frame_elapsed_ms", telemetry.optLong("first_frame_elapsed_ms"));
        String code = null;
        if (state.optBoolean("invalidated")) {
            attrs.put("finish_reason", "account_changed");
        } else if (failure != null) {
            code = failure.optString("error_code");
            if (!code.matches("[a-z_]{1,80}")) code = "playback_failed";
            attrs.put("last_failure_stage", failure.optString("last_failure_stage"));
        } else if (result != null) {
            if (!compare(result, replay, attrs)) code = "invalid_playback_result";
        } else if (new File(files, "playback-result.json").exists()) {
            code = "invalid_playback_result";
        } else if (exit != null) {
            attrs.put("finish_reason", exit.optString("finish_reason"));
        } else {
            code = "playback_process_failed";
        }
        attrs.put("outcome", code == null ? "success" : "failed");
        if (code != null) attrs.put("error_code", code);
        String message = code == null ? null : message(code);
        if (code != null && !"shared".equals(state.optString("owner"))
                && evidence.optString("record_key").matches("[a-f0-9]{64}")) {
            write(marker(context, state.getString("owner"), state.optString("viewer"),
                    evidence.getString("record_key")), new JSONObject()
                    .put("operation_id", state.getString("operation"))
                    .put("replay_sha256", state.getString("replay_sha256"))
                    .put("failure_code", code).put("message", message)
                    .put("time_ms", System.currentTimeMillis()));
        }
        String request = state.optString("request", "");
        if (REQUESTS.containsKey(request)) REQUESTS.put(request, new PlaybackStatus(false, message));
        JSONObject event;
        try {
            event = Diagnostics.freezeReplay(state.getString("operation"),
                    code == null ? "result" : "failed", attrs);
        } catch (Exception e) {
            return;
        }
        if (Diagnostics.retainReplayStatus(new JSONArray().put(event))
                == Diagnostics.ReplayRetention.RETRY) {
            write(new File(root(context), "pending/" + event.getString("event_id") + ".json"), event);
        }
    }

    /**
     * The engine's result must carry a tick within the replay and, when it reports crowns, two
     * values from 0 to 3; they are compared with the crowns the battle record expects.
     */
    private static boolean compare(JSONObject result, JSONObject replay, JSONObject attrs) throws Exception {
        Object tick = result.opt("tick");
        if (!(tick instanceof Integer) || (Integer) tick < 0 || replay == null
                || (Integer) tick > replay.optInt("endTick")) return false;
        attrs.put("result_tick", tick).put("result_state", "finished");
        JSONArray crowns = result.optJSONArray("crowns");
        if (crowns == null) {
            attrs.put("score_comparison", "unavailable");
            return true;
        }
        if (crowns.length() != 2) return false;
        int seat = 1;
        String viewer = replay.optString("_viewerAccount");
        JSONObject battle = replay.getJSONObject("battle");
        for (int index = 0; index < 2; index++) {
            JSONObject avatar = battle.getJSONObject("avatar" + index);
            if ((avatar.getLong("accountID.hi") + ":" + avatar.getLong("accountID.lo")).equals(viewer)) seat = index;
        }
        int own = crowns.optInt(seat, -1), opponent = crowns.optInt(1 - seat, -1);
        if (own < 0 || own > 3 || opponent < 0 || opponent > 3) return false;
        attrs.put("actual_own_crowns", own).put("actual_opponent_crowns", opponent);
        if (result.has("winner")) attrs.put("native_winner", result.getInt("winner"));
        attrs.put("score_comparison", !attrs.has("expected_own_crowns") ? "unavailable"
                : attrs.getInt("expected_own_crowns") == own
                        && attrs.getInt("expected_opponent_crowns") == opponent ? "match" : "mismatch");
        return true;
    }

    private static String message(String code) {
        switch (code) {
            case "engine_start_failed": return "回放引擎未能启动";
            case "playback_process_failed": return "回放意外中断";
            case "invalid_playback_result": return "回放结果无效";
            default: return "回放未能完成";
        }
    }

    /** True while a run is prepared, committed or playing; a run that cannot be read blocks too. */
    public static boolean installBlocked(Context context) {
        synchronized (LOCK) {
            try {
                JSONObject state = read(new File(run(context), "run.json"));
                return state != null && (!"launched".equals(state.optString("state"))
                        || running(context, state));
            } catch (Exception e) {
                return true;
            }
        }
    }

    /**
     * Marks the run invalid for the next account; returns the id of a launched run that must be
     * stopped, or "".
     */
    public static String invalidateForAccountSwitch(Context context) throws Exception {
        synchronized (LOCK) {
            JSONObject state = read(new File(run(context), "run.json"));
            if (state == null) return "";
            write(new File(run(context), "run.json"), state.put("invalidated", true));
            return "launched".equals(state.optString("state")) ? state.getString("run_id") : "";
        }
    }

    /** Ends the ":replay" process that plays the invalidated run. */
    public static void stopInvalidated(Context context, String runId) throws Exception {
        JSONObject process;
        synchronized (LOCK) {
            JSONObject state = read(new File(run(context), "run.json"));
            if (state == null || !runId.equals(state.optString("run_id"))) return;
            process = read(new File(run(context), "process.json"));
        }
        if (process != null && ReplayResources.playing(context, process.getInt("pid"))) {
            android.os.Process.killProcess(process.getInt("pid"));
        }
    }

    /** True when the run of this operation was launched. */
    public static boolean launchEvidence(Context context, String flowId) throws Exception {
        JSONArray launched = new JSONArray(context.getSharedPreferences("replay-run",
                Context.MODE_PRIVATE).getString("launched", "[]"));
        for (int index = 0; index < launched.length(); index++) {
            if (launched.getString(index).equals(flowId)) return true;
        }
        return false;
    }

    /** Drops diagnostic events and observations kept for later, after consent changed. */
    public static void clearLocalObservation(Context context) throws Exception {
        synchronized (LOCK) {
            delete(new File(root(context), "pending"));
            Files.deleteIfExists(new File(run(context), "observed.json").toPath());
            Files.deleteIfExists(new File(run(context), "files/playback-telemetry.json").toPath());
        }
    }

    /** Hands the kept events to the diagnostics store again; a RETRY keeps them. */
    public static void retryPendingDiagnostics(Context context) throws Exception {
        synchronized (LOCK) {
            File[] pending = new File(root(context), "pending").listFiles();
            if (pending == null) return;
            for (File file : pending) {
                JSONObject event = readQuietly(file);
                if (event == null || Diagnostics.retainReplayStatus(new JSONArray().put(event))
                        != Diagnostics.ReplayRetention.RETRY) Files.deleteIfExists(file.toPath());
            }
        }
    }

    private static File marker(Context context, String namespace, String viewer, String recordKey)
            throws Exception {
        return new File(root(context), "failures/" + sha256((namespace + "\n" + viewer + "\n"
                + recordKey).getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    /** The failure marker the last run of this record left, or null. */
    public static JSONObject peekFailure(Context context, String namespace, String viewer,
            String recordKey) throws Exception {
        synchronized (LOCK) {
            return read(marker(context, namespace, viewer, recordKey));
        }
    }

    /** Removes the marker when it belongs to the given operation. */
    public static void consumeFailure(Context context, String namespace, String viewer,
            String recordKey, String operationId) throws Exception {
        synchronized (LOCK) {
            File marker = marker(context, namespace, viewer, recordKey);
            JSONObject value = read(marker);
            if (value != null && operationId.equals(value.optString("operation_id"))) {
                Files.deleteIfExists(marker.toPath());
            }
        }
    }

    /**
     * Takes the launched run in the ":replay" process; called once by InstalledReplayHost before
     * anything reads the run.
     */
    static void enter(Context context, String runId) throws Exception {
        synchronized (LOCK) {
            JSONObject state = read(new File(run(context), "run.json"));
            if (runId == null || state == null || !runId.equals(state.optString("run_id"))
                    || !"launched".equals(state.optString("state")) || state.optBoolean("invalidated")
                    || state.getLong("lease") <= System.currentTimeMillis()) {
                throw new IOException("回放已失效，请重新打开");
            }
            bound = runId;
            write(new File(run(context), "process.json"), new JSONObject()
                    .put("pid", android.os.Process.myPid()).put("time_ms", System.currentTimeMillis()));
        }
    }

    /** Notes the last stage the ":replay" process reached. */
    public static void observe(Context context, String stage) throws Exception {
        write(new File(current(context), "observed.json"), new JSONObject().put("stage", stage)
                .put("time_ms", System.currentTimeMillis()));
    }

    /** The root of the run this process plays; it fails once another run has replaced it. */
    public static File current(Context context) throws Exception {
        JSONObject state = read(new File(run(context), "run.json"));
        if (state == null || bound != null && !bound.equals(state.optString("run_id"))) {
            throw new IOException("回放已结束");
        }
        return run(context);
    }

    public static File directory(File run, String name) {
        return new File(run, name);
    }

    /** Notes that the ":replay" process is closing the run on purpose. */
    public static void closing(Activity activity) throws Exception {
        write(new File(current(activity), "closing.json"), new JSONObject()
                .put("time_ms", System.currentTimeMillis()));
    }

    /** The exit of the ":replay" process with this pid that played the given run, or null. */
    public static ApplicationExitInfo matchingExit(List<ApplicationExitInfo> exits,
            String packageName, int pid, String runId) {
        for (ApplicationExitInfo exit : exits) {
            byte[] summary = exit.getProcessStateSummary();
            if (exit.getPid() == pid && (packageName + ":replay").equals(exit.getProcessName())
                    && summary != null && runId.equals(new String(summary, StandardCharsets.UTF_8))) {
                return exit;
            }
        }
        return null;
    }

    private static JSONObject owned(Context context, String operation) throws Exception {
        JSONObject state = read(new File(run(context), "run.json"));
        if (state == null || !operation.equals(state.optString("operation"))) {
            throw new IOException("回放准备已失效，请重试");
        }
        return state;
    }

    private static JSONObject read(File file) throws Exception {
        try {
            return new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
        } catch (java.io.FileNotFoundException | NoSuchFileException e) {
            return null;
        }
    }

    /** A file the other process wrote; one that does not parse counts as missing. */
    private static JSONObject readQuietly(File file) {
        try {
            return read(file);
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(File file, JSONObject value) throws Exception {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("回放空间不可用");
        AtomicFile target = new AtomicFile(file);
        FileOutputStream output = target.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            target.finishWrite(output);
        } catch (Exception e) {
            target.failWrite(output);
            throw e;
        }
    }

    private static void delete(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        Files.deleteIfExists(file.toPath());
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            text.append(String.format("%02x", b & 255));
        }
        return text.toString();
    }
}
