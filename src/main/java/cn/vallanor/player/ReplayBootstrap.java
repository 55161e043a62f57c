/*
 * Loads a saved battle replay from the app's files directory and checks its structure. It picks
 * the rule set the replay must be played with and hands the encoded bytes to native engine methods
 * in the ":replay" process. begin drives the flow: validate, strip the underscore-prefixed private
 * fields, submit, then watch polls the engine on the main thread every 500 ms and writes
 * telemetry, result and failure files. watchStartup installs a temporary default crash handler
 * that endStartup removes once begin returns, and tears the process down when the game activity is
 * destroyed. Every exit path funnels into finishProcess, which runs once per process and kills the
 * process 300 ms later.
 */
package cn.vallanor.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.MotionEvent;

import cn.vallanor.app.DiagnosticLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayBootstrap {
    /**
     * Set by the first finishProcess call and never reset, so later close calls in the same
     * process do nothing.
     */
    private static boolean ending;
    /**
     * Keeps the lifecycle callbacks registered at most once per process, even if watchStartup runs
     * again.
     */
    private static boolean lifecycleInstalled;
    /**
     * The handler watchStartup currently has installed; null means no startup guard is active, and
     * the handler lambda then skips recording.
     */
    private static Thread.UncaughtExceptionHandler startupGuard;
    private static Thread.UncaughtExceptionHandler startupPrevious;
    /**
     * Parallel to RULE_CONTENTS by index, so "38.4.10" pairs with content 10. The order is not
     * numeric, and the lookup loop returns the first match.
     */
    private static final String[] RULE_SOURCES = {
        "38.4.10","38.4.11","38.4.12","38.4.14","38.4.3","38.4.5","38.4.6","38.4.8","38.4.9"};
    private static final int[] RULE_CONTENTS = {10, 11, 12, 14, 4, 5, 6, 8, 9};
    // Each entry: source version, content version, rules used instead.
    private static final String[][] RULE_ALIASES = {
        {"38.4.7", "7", "38.4.8"}, {"38.4.7", "8", "38.4.8"}
    };
    private ReplayBootstrap() {}
    /**
     * On API 28 and above the name comes from Application.getProcessName. Below that it comes from
     * the running process whose pid equals ours; if none is found the name stays null and the
     * result is false. For package "a.b" only the process "a.b:replay" matches.
     */
    public static boolean isReplayProcess(Context context) {
        String name;
        if (Build.VERSION.SDK_INT >= 28) {
            name = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    manager == null ? null : manager.getRunningAppProcesses();
            name = null;
            if (processes != null) for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == android.os.Process.myPid()) {
                    name = process.processName;
                    break;
                }
            }
        }
        return (context.getPackageName() + ":replay").equals(name);
    }

    /**
     * True only for contents listed in RULE_CONTENTS, so 7 is false while 8 is true.
     */
    private static boolean registeredContent(int version) {
        for (int value : RULE_CONTENTS) if (value == version) return true;
        return false;
    }

    /**
     * Also accepts the alias content versions, so both 7 and 8 count here.
     */
    private static boolean supportedContent(int version) {
        if (registeredContent(version)) return true;
        for (String[] alias : RULE_ALIASES) if (Integer.parseInt(alias[1]) == version) return true;
        return false;
    }
    /**
     * Accepts listed sources, alias sources such as "38.4.7", and the empty string, so an untagged
     * replay is left to be resolved by its content version.
     */
    public static boolean hasSource(String version) {
        for (String source : RULE_SOURCES) if (source.equals(version)) return true;
        for (String[] alias : RULE_ALIASES) if (alias[0].equals(version)) return true;
        return version.isEmpty();
    }

    /**
     * Unlike hasSource, only directly listed sources count: "38.4.7" and "" both return false
     * here.
     */
    public static boolean hasRules(String source) {
        for (String supported : RULE_SOURCES) if (supported.equals(source)) return true;
        return false;
    }

    /**
     * Replays tagged 12 or 14, by content or by source, always go to the strict resolver. A replay
     * with an unknown source is looked up in the compatibility rules, and a found entry's "target"
     * wins. Example: source "38.4.2" with no entry falls through, matches nothing in the final
     * loop and throws.
     */
    public static String contentRules(JSONObject replay, JSONObject rules) throws Exception {
        if (replay.optInt("contentVersion", 5) == 12
                || replay.optInt("contentVersion", 5) == 14
                || "38.4.12".equals(replay.optString("_sourceVersion", ""))
                || "38.4.14".equals(replay.optString("_sourceVersion", ""))) return contentRules(replay);
        if (!hasSource(replay.optString("_sourceVersion", ""))) {
            JSONObject entry = ReplayCompatibility.find(rules, replay);
            if (entry != null) return entry.getString("target");
        }
        return contentRules(replay);
    }

    /**
     * Resolves which rule set a replay uses. A missing contentVersion defaults to 5.
     */
    public static String contentRules(JSONObject replay) throws IOException {
        String source = replay.optString("_sourceVersion", "");
        int version = replay.optInt("contentVersion", 5);
        // Upgrades source "38.4.12" to "38.4.14" only when contentVersion is stored as an Integer
        // 14. A string "14" or a double 14.0 fails the equals and reaches the strict check below.
        if (source.equals("38.4.12") && Integer.valueOf(14).equals(replay.opt("contentVersion")) && hasSource("38.4.14")) return "38.4.14";
        // Versions 12 and 14 need an explicit, matching source and content version.
        if ((version == 12 || version == 14 || source.equals("38.4.12") || source.equals("38.4.14"))
                && (version != 12 && version != 14 || !Integer.valueOf(version).equals(replay.opt("contentVersion"))
                || !source.equals("38.4." + version))) {
            // Example: source "38.4.12" with content 12 passes, while the same source with
            // contentVersion missing (read as 5) throws. Content stored as the string "12" also
            // throws, because optInt converts it but opt returns a String.
            throw new IOException("回放必须明确匹配来源和数据格式，请更新回放组件");
        }
        // An exact alias pair wins: source "38.4.7" with content 7 or 8 resolves to "38.4.8".
        for (String[] alias : RULE_ALIASES) {
            if (source.equals(alias[0]) && version == Integer.parseInt(alias[1])) return alias[2];
        }
        for (String[] alias : RULE_ALIASES) {
            // Reached only when no exact pair matched. Source "38.4.7" with content 9 throws, and
            // so does content 7 with any other source because 7 is not registered. Content 8 is
            // registered and continues.
            if (source.equals(alias[0]) || version == Integer.parseInt(alias[1]) && !registeredContent(version)) {
                throw new IOException("这份回放的规则版本尚未支持，请更新回放组件");
            }
        }
        for (int index = 0; index < RULE_SOURCES.length; ++index) {
            // With an empty source the content picks the rules (content 9 gives "38.4.9").
            // Otherwise the source alone decides and the content is ignored, so source "38.4.5"
            // with content 11 gives "38.4.5".
            if (source.isEmpty() ? version == RULE_CONTENTS[index] : source.equals(RULE_SOURCES[index])) return RULE_SOURCES[index];
        }
        throw new IOException("这份回放的规则版本尚未支持，请更新回放组件");
    }

    /**
     * Returns the UTF-8 bytes of the whole JSON. A size of exactly 16777216 bytes (16 MiB) is
     * still accepted.
     */
    public static byte[] encode(JSONObject replay) throws IOException {
        byte[] data = replay.toString().getBytes(StandardCharsets.UTF_8);
        if (data.length > 16777216) {
            throw new IOException("回放超过组件支持的 16 MiB，原始记录保留");
        }
        return data;
    }

    public static void validate(JSONObject replay) throws Exception { validate(replay, null); }

    public static void validate(JSONObject replay, JSONObject rules) throws Exception {
        if (rules != null) contentRules(replay, rules);
        validatePayload(replay);
    }

    /**
     * Most checks here are get calls that throw JSONException when a key is missing or has the
     * wrong type. The values they read are discarded.
     */
    public static void validatePayload(JSONObject replay) throws Exception {
        encode(replay);
        // endTick must be positive, and it also bounds every command time checked below.
        if (replay.getInt("endTick") <= 0) throw new IOException("回放结束时间无效");
        replay.getInt("rndSeed");
        JSONObject battle = replay.getJSONObject("battle");
        engineLocation(battle.getInt("location"));
        engineArena(battle.getInt("arena"));
        if (battle.has("hbd")) {
            JSONArray records = battle.getJSONArray("hbd");
            for (int index = 0; index < records.length(); ++index) {
                JSONObject record = records.getJSONObject(index);
                if (record.has("sa")) engineArena(record.getInt("sa"));
            }
        }
        if (battle.has("avatar2")) throw new IOException("当前回放组件尚未支持此多人模式");
        String viewer = replay.optString("_viewerAccount", "");
        int observerCount = 0;
        // Both avatar0 and avatar1 must exist. Each id half must fit an unsigned 32-bit range,
        // from 0 to 4294967295.
        for (int index = 0; index < 2; ++index) {
            JSONObject avatar = battle.getJSONObject("avatar" + index);
            long high = avatar.getLong("accountID.hi");
            long low = avatar.getLong("accountID.lo");
            if (high < 0 || high > 0xffffffffL || low < 0 || low > 0xffffffffL) {
                throw new IOException("回放玩家身份无效");
            }
            if (avatar.has("arena")) {
                engineArena(avatar.getInt("arena"));
            }
            // The viewer is compared as decimal "hi:lo". If both seats carry the same id the count
            // reaches 2 and the check after the loop rejects the replay.
            if ((avatar.getLong("accountID.hi") + ":" + avatar.getLong("accountID.lo")).equals(viewer)) {
                observerCount += 1;
            }
            JSONObject deck = battle.getJSONObject("deck" + index);
            JSONArray spells = deck.getJSONArray("sp");
            for (int item = 0; item < spells.length(); ++item) {
                validateCard(spells.getJSONObject(item).getInt("d"));
            }
            JSONArray towers = deck.getJSONArray("sc");
            for (int item = 0; item < towers.length(); ++item) {
                engineTower(towers.getJSONObject(item).getInt("d"));
            }
        }
        if (!viewer.isEmpty() && observerCount != 1) {
            throw new IOException("观看账号与回放身份不符");
        }
        JSONArray commands = replay.getJSONArray("cmd");
        for (int index = 0; index < commands.length(); ++index) {
            JSONObject command = commands.getJSONObject(index);
            int commandType = command.getInt("ct");
            JSONObject value = command.getJSONObject("c");
            int time = value.getInt("t");
            int pause = value.getInt("t2");
            // Command times may run from 0 up to and including endTick; t2 only has to be
            // non-negative.
            if (time < 0 || time > replay.getInt("endTick") || pause < 0) {
                throw new IOException("回放指令时间无效");
            }
            String owner = value.getLong("idHi") + ":" + value.getLong("idLo");
            boolean player = false;
            // The command owner must equal one of the two seat ids, compared in the same "hi:lo"
            // form.
            for (int seat = 0; seat < 2; ++seat) {
                JSONObject avatar = battle.getJSONObject("avatar" + seat);
                if (owner.equals(avatar.getLong("accountID.hi") + ":" + avatar.getLong("accountID.lo"))) player = true;
            }
            if (!player) {
                throw new IOException("回放指令的玩家身份不符");
            }
            // Types 153 and 189 require extra fields; every other type needs only the common ones
            // checked above.
            if (commandType == 153) {
                value.getInt("px");
                value.getInt("py");
                value.getInt("sid");
                JSONObject selected = value.getJSONObject("sel");
                validateCard(selected.getInt("os"));
                selected.getInt("pd");
            } else if (commandType == 189) {
                value.getInt("cgid");
            }
        }
    }

    private static void validateCard(int card) throws IOException {}
    public static int engineTower(int value) throws IOException {return value;}
    public static int engineLocation(int value) throws IOException {return value;}

    public static int engineArena(int value) throws IOException {return value;}

    public static void watchStartup(Context context) {
        // Runs first so a repeat call restores the handler saved last time before capturing the
        // current one, which keeps the guard from chaining to itself.
        endStartup();
        if (context instanceof Application && isReplayProcess(context) && !lifecycleInstalled) {
            lifecycleInstalled = true;
            ((Application) context).registerActivityLifecycleCallbacks(
                    new Application.ActivityLifecycleCallbacks() {
                        @Override public void onActivityCreated(Activity activity, Bundle state) {}

                        @Override public void onActivityStarted(Activity activity) {}

                        @Override public void onActivityResumed(Activity activity) {}

                        @Override public void onActivityPaused(Activity activity) {}

                        @Override public void onActivityStopped(Activity activity) {}

                        @Override public void onActivitySaveInstanceState(
                                Activity activity, Bundle state) {}

                        @Override public void onActivityDestroyed(Activity activity) {
                            // Only a real destruction of the named game activity class ends the
                            // process; a configuration change such as a rotation is ignored.
                            if (activity.getClass().getName().equals(
                                    "com.sellerex.clashroyale.GameApp")
                                    && !activity.isChangingConfigurations()) {
                                ReplayVideoService.activityDestroyed(activity);
                                finishProcess(activity);
                            }
                        }
                    });
        }
        // Records main-thread crashes during engine startup, then hands off to the previous handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The lambda keeps its own copy in previous, so it still chains correctly after endStartup
        // clears this field.
        startupPrevious = previous;
        Thread.setDefaultUncaughtExceptionHandler(startupGuard = (thread, error) -> {
            try {
                // Only main-thread crashes are recorded, and only while the guard is still active.
                if (startupGuard != null && thread == Looper.getMainLooper().getThread()) {
                    recordFailure(context, "engine_start_failed", "startup", error);
                }
            } finally {
                // Runs in finally so the guard is removed before delegating. With no previous
                // handler, the thread group's default handling applies.
                endStartup();
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                } else {
                    thread.getThreadGroup().uncaughtException(thread, error);
                }
            }
        });
    }

    private static void endStartup() {
        // Restores the saved handler only if ours is still the default; a handler installed later
        // by someone else is left in place. The fields are cleared either way.
        if (startupGuard != null && Thread.getDefaultUncaughtExceptionHandler() == startupGuard) {
            Thread.setDefaultUncaughtExceptionHandler(startupPrevious);
        }
        startupGuard = null;
        startupPrevious = null;
    }

    public static void begin(Activity activity) {
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            JSONObject replay = new JSONObject(new String(Files.readAllBytes(
                    new File(activity.getFilesDir(), "replay.json").toPath()), StandardCharsets.UTF_8));
            validate(replay);
            ReplayVideoService.expectTicks(activity, replay.getInt("endTick"));
            JSONObject battle = replay.getJSONObject("battle");
            // Without a viewer the playback is seen from avatar1. With a viewer, the seat whose id
            // matches is used instead.
            JSONObject avatar = battle.getJSONObject("avatar1");
            String viewer = replay.optString("_viewerAccount", "");
            if (!viewer.isEmpty()) {
                avatar = null;
                for (int seat = 0; seat < 2; ++seat) {
                    JSONObject current = battle.getJSONObject("avatar" + seat);
                    if ((current.getLong("accountID.hi") + ":" + current.getLong("accountID.lo")).equals(viewer)) avatar = current;
                }
                // validate has already required exactly one matching seat, so this is a second
                // guard before avatar is dereferenced.
                if (avatar == null) throw new IOException("观看账号与回放不符");
            }
            // Read before the private fields are removed, so the engine receives only battle
            // payload keys; encode then rechecks the size of the stripped JSON.
            String sources = replay.optString("_abilitySources", "");
            replay.remove("_replaySha256");
            replay.remove("_viewerAccount");
            replay.remove("_engineVersion");
            replay.remove("_sourceVersion");
            replay.remove("_abilitySources");
            // Ability sources are pushed to native code before submit, and a false return aborts
            // the start.
            if (!sources.isEmpty() && !setAbilitySources(sources)) throw new IOException("技能单位配置无效");
            byte[] input = encode(replay);
            // Passes the parent of the files directory together with the chosen seat's id halves.
            if (!submit(input, activity.getFilesDir().getParent(),
                    avatar.getLong("accountID.hi"), avatar.getLong("accountID.lo"))) {
                throw new IOException("播放引擎未就绪");
            }
            ReplayRun.observe(activity, "submitted"); watch(activity);
            Log.i("CRReplay", "queued_input_bytes=" + input.length);
        } catch (Exception | LinkageError e) {
            recordFailure(activity, "engine_start_failed", "begin", e);
            new AlertDialog.Builder(activity).setTitle("回放未启动").setMessage(e.getMessage())
                    .setPositiveButton("返回", (a, b) -> close(activity)).show();
        } finally {
            // Removes the crash guard whether begin succeeded or failed, so later crashes are no
            // longer recorded as startup failures.
            endStartup();
        }
    }

    /**
     * Synchronized because both the crash handler and the main thread can call it. Every error is
     * swallowed and logged, so it never throws back into a crash handler.
     */
    public static synchronized void recordFailure(
            Context context, String code, String stage, Throwable error) {
        try {
            AtomicFile state = new AtomicFile(new File(ReplayRun.directory(
                    ReplayRun.current(context), "files"), "playback-failure.json"));
            // Only the first failure of a run is kept.
            if (state.getBaseFile().exists() || new File(state.getBaseFile() + ".bak").exists()) return;
            JSONObject entry = DiagnosticLog.error(error).put("error_code", code)
                    .put("last_failure_stage", stage)
                    .put("time_ms", System.currentTimeMillis());
            FileOutputStream output = null;
            try {
                output = state.startWrite();
                output.write(entry.toString().getBytes(StandardCharsets.UTF_8));
                state.finishWrite(output);
            } catch (Exception e) {
                if (output != null) state.failWrite(output);
                throw e;
            }
        } catch (Exception e) { Log.w("CRReplay", "failure state unavailable"); }
    }

    private static native boolean setAbilitySources(String sources);

    public static native boolean submit(byte[] command, String files, long high, long low);

    private static native String failure();

    private static native long firstFrameElapsed();

    private static native boolean hasFinished();

    private static native boolean shouldExit();

    private static native String result();

    private static native int presentedFrames();

    static boolean hasVideoFrame() { return presentedFrames() > 0; }

    private static void watch(Activity activity) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Polls the engine every 500 ms for failures, exit requests, first frame and the final result.
        Runnable probe = new Runnable() {
            // Per-watch flags that stop the telemetry and result files from being written more
            // than once.
            boolean saved;
            boolean frameSaved;

            @Override public void run() {
                // Returning without rescheduling ends the polling loop once the activity is going
                // away.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                try {
                    String failure = failure();
                    if (failure != null) { recordFailure(activity, "engine_start_failed", "public_context", new IOException(failure)); close(activity); return; }
                    if (shouldExit()) { userExit(activity, "in_game_exit"); return; }
                    if (!frameSaved) {
                        int frames = presentedFrames();
                        // A negative frame count is written as count 0 with probe_available false.
                        // Zero means no frame yet, so the check runs again on the next tick.
                        if (frames != 0) {
                            File output = new File(activity.getFilesDir(), "playback-telemetry.json");
                            AtomicFile state = new AtomicFile(output);
                            FileOutputStream stream = null;
                            try {
                                stream = state.startWrite();
                                stream.write(new JSONObject()
                                        .put("native_frame_count", Math.max(0, frames))
                                        .put("first_frame_elapsed_ms", firstFrameElapsed())
                                        .put("probe_available", frames >= 0).toString()
                                        .getBytes(StandardCharsets.UTF_8));
                                state.finishWrite(stream);
                            } catch (Exception e) {
                                if (stream != null) state.failWrite(stream);
                                throw e;
                            }
                            frameSaved = true;
                        }
                    }
                    // result() is polled only until a result has been saved.
                    String json = saved ? null : result();
                    if (json != null) {
                        ReplayVideoService.result(activity);
                        File output = new File(activity.getFilesDir(), "playback-result.json");
                        File input = new File(activity.getFilesDir(), "playback-result.json.tmp");
                        // Writes to a temporary file, syncs it, then renames it over the result.
                        // If the rename fails, saved stays false and the next tick retries.
                        try (FileOutputStream stream = new FileOutputStream(input)) {
                            stream.write(resultBytes(json)); stream.getFD().sync();
                        }
                        if (!input.renameTo(output)) throw new IOException("回放结果保存未完成");
                        saved = true;
                    }
                } catch (Exception | LinkageError e) {
                    recordFailure(activity, "result_write_failed", "playback_watch", e);
                    Log.w("CRReplay", "completion state unavailable");
                }
                handler.postDelayed(this, 500);
            }
        };
        handler.postDelayed(probe, 500);
    }

    /**
     * Parses the engine's result JSON and adds the observation time, so malformed engine output
     * throws here.
     */
    private static byte[] resultBytes(String result) throws Exception {
        return new JSONObject(result).put("observed_at_ms", System.currentTimeMillis())
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    public static boolean onResultTouch(Activity activity, MotionEvent event) {
        // Once the engine has finished every touch is consumed, and only ACTION_UP closes, so a
        // full tap is needed.
        if (!hasFinished()) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) close(activity);
        return true;
    }

    public static void userExit(Activity activity) { userExit(activity, "system_back_exit"); }

    private static void userExit(Activity activity, String reason) {
        // An exit is recorded only before the engine finishes, so a normal completion is never
        // labelled as a user exit.
        try { if (!hasFinished()) recordExit(activity.getFilesDir(), reason); }
        catch (Exception | LinkageError e) { Log.w("CRReplay", "exit state unavailable"); }
        ReplayVideoService.cancel(activity);
        close(activity);
    }

    static void recordExit(File directory, String reason) throws Exception {
        // Only the two reasons produced in this class are accepted.
        if (!reason.equals("in_game_exit") && !reason.equals("system_back_exit")) throw new IllegalArgumentException("退出原因无效");
        AtomicFile state = new AtomicFile(new File(directory, "playback-exit.json"));
        FileOutputStream output = null;
        try {
            output = state.startWrite();
            output.write(new JSONObject().put("finish_reason", reason)
                    .put("time_ms", System.currentTimeMillis()).toString()
                    .getBytes(StandardCharsets.UTF_8));
            state.finishWrite(output);
        } catch (Exception e) {
            if (output != null) state.failWrite(output);
            throw e;
        }
    }

    public static void close(Activity activity) { finishProcess(activity); }

    static void finishProcess(Activity activity) {
        if (ending) return;
        ending = true;
        String exportId = activity.getIntent().getStringExtra("video_export_id");
        ReplayVideo.failed(activity.getApplication(), exportId, "failed");
        try {
            // The result is read only when the activity is the named game class. It is written
            // only if watch has not already saved it, so an existing file keeps its timestamp.
            String json = activity.getClass().getName().equals("com.sellerex.clashroyale.GameApp")
                    ? result() : null;
            if (json != null && !new File(activity.getFilesDir(), "playback-result.json").isFile()) {
                AtomicFile state = new AtomicFile(new File(activity.getFilesDir(), "playback-result.json"));
                FileOutputStream output = null;
                try { output = state.startWrite(); output.write(resultBytes(json));
                    state.finishWrite(output); } catch (Exception e) {
                    if (output != null) state.failWrite(output); throw e; } }
        } catch (Exception | LinkageError e) {
            recordFailure(activity, "result_write_failed", "result_write", e);
        }
        // A cleanup failure is only logged and does not stop the activity from finishing.
        try { ReplayRun.closing(activity); } catch (Exception e) { Log.w("CRReplay", "run cleanup pending"); }
        activity.setResult(Activity.RESULT_OK); activity.finish();
        // The kill is delayed 300 ms to give setResult and finish time to take effect first.
        new Handler(Looper.getMainLooper()).postDelayed(() ->
                android.os.Process.killProcess(android.os.Process.myPid()), 300);
    }

    /**
     * Any failure while attaching assets is rethrown as an IOException that keeps the original
     * cause.
     */
    public static synchronized void prepare(Context context) throws IOException {
        try {
            ExternalAssets.attach(context);
        } catch (Exception e) { throw new IOException("回放资源加载失败", e); }
    }
}
