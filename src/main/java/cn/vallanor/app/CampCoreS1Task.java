/*
 * Routes named JSON actions to handlers for the sync schedule, app update checks and status,
 * replay preparation and launch, replay video export and sharing, replay failure reports, feedback
 * drafts, and game-account binding. Each handler checks the request with exact() and the field
 * helpers at the bottom, then returns a string built by CampCoreEnvelope. Replay preparation,
 * start and cancel share static owner state: resourcePreparation, resourceSource and
 * resourceGeneration. This state is changed under the class lock and mirrored to the
 * "replay-resource-owner" preferences, so a later cancel or status call can tell whether the
 * caller owns the running resource download. Several handlers block the calling thread on latches
 * that wait for callbacks or UI-thread work, for up to 45 seconds.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import cn.vallanor.player.ReplayRun;
import cn.vallanor.player.ReplayVideo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * A holder of static handlers only; the private constructor keeps it from being instantiated, and
 * every entry point goes through run or the package-level resource and video helpers.
 */
final class CampCoreS1Task {
    private static final String TAG = "camp-core";
    /**
     * Upper bound that replayReport blocks while waiting for ReplayReport.submit to call back;
     * when it runs out, the report is answered as failed.
     */
    private static final long REPORT_WAIT_MS = 45_000L;
    /**
     * Upper bound that updateCheck blocks while waiting for AppUpdater.check to call back; when it
     * runs out, the result is a NETWORK failure.
     */
    private static final long UPDATE_WAIT_MS = 45_000L;
    /**
     * User-facing texts returned in envelope messages; several handlers share them so that the
     * same condition always shows the same wording.
     */
    private static final String REPLAY_BUSY = "已有回放读取正在进行。";
    private static final String REPLAY_STALE = "账号状态已变化，请重新选择回放";
    private static final String REPLAY_MISSING = "云端暂未找到这场回放，请返回后重新检查。";
    private static final String REPLAY_FAILED = "回放准备未完成，请重试";
    private static final String PLAN_STALE = "账号或计划已变化，请返回重新打开";
    private static final String PLAN_BUSY = "请等待本次同步结束";
    private static final String PLAN_AUTH = "请先在外部授权当前游戏账号";
    private static final String PLAN_UNSAVED = "同步计划未保存，请重试";
    private static final String BIND_BUSY = "绑定流程已打开，请先完成或退出。";
    /**
     * Besides being shown to the user, this text is compared with AppUpdater messages in
     * updateCheck to decide whether an update is available, so it has to match what the updater
     * reports word for word.
     */
    private static final String UPDATE_AVAILABLE = "发现可用更新";
    /**
     * Single-entry gate around the cloud read in replayPrepare: when start() returns false the
     * call is rejected as busy, and finish() runs in a finally block once start() has succeeded.
     */
    private static final CampCoreValidation.Flight REPLAY = new CampCoreValidation.Flight();
    /**
     * Single-entry gate around the launch part of replayStart; a second concurrent launch gets a
     * busy rejection instead of waiting.
     */
    private static final CampCoreValidation.Flight LAUNCH = new CampCoreValidation.Flight();
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. Downloaded replay blocks above this are refused as
     * TOO_LARGE, and local replay files above it count as not prepared in replayStart and are not
     * attached by replayReport.
     */
    private static final long REPLAY_LIMIT = 16L * 1024L * 1024L;
    /**
     * Makes the running check, take-over and begin steps of bindStart one step with respect to
     * other bindStart calls, so two starts cannot both see "not running" and begin.
     */
    private static final Object BIND_LOCK = new Object();
    /**
     * Only these failure codes may be reported through replayReport; any other code is rejected
     * with BadRequest before anything is read or sent.
     */
    private static final Set<String> REPORTABLE = new HashSet<>(Arrays.asList(
            "content_unsupported",
            "rules_unavailable",
            "engine_start_failed",
            "playback_failed",
            "playback_process_failed",
            "invalid_playback_result"));
    /**
     * Preparation id that currently owns the replay resource download. It is written only inside
     * the synchronized resource methods and replayCancel, and is compared in ownsResource; it is
     * volatile so unsynchronized readers see the latest id.
     */
    static volatile String resourcePreparation = "";
    /**
     * Owner key, as built by privateResourceSource, of the download being tracked. An empty value
     * makes attachResource reload it from preferences before comparing.
     */
    private static String resourceSource = "";
    /**
     * Resource generation that was current when the owner took the download; -1 means none.
     * ownsResource compares it with the persisted generation, so a restarted or replaced download
     * drops the old owner.
     */
    private static long resourceGeneration = -1L;

    private CampCoreS1Task() {
    }

    /**
     * Dispatches on action; each handler reads only the request fields it whitelists. Any action
     * not listed here returns null instead of an envelope.
     */
    static String run(
            Context context,
            Activity activity,
            String action,
            JSONObject request) throws Exception {
        switch (action) {
            case "syncPlanRead":
                return syncPlanRead(context, request);
            case "syncPlanWrite":
                return syncPlanWrite(context, request);
            case "updateCheck":
                return updateCheck(context, request);
            case "updateStatus":
                return updateStatus(context, request);
            case "replayUpdateOffer":
                return replayUpdateOffer(context, request);
            case "replayVideoOptions":
                // Takes no request fields; reports the supported video qualities and the frame
                // rates offered at 720 and 1080 lines, as ReplayVideo gives them for this device.
                exact(request);
                return CampCoreEnvelope.ok(new JSONObject()
                        .put("qualities", ReplayVideo.options(context))
                        .put("frameRates720p", ReplayVideo.frameRates(context, 720))
                        .put("frameRates1080p", ReplayVideo.frameRates(context, 1080)));
            case "replayVideoLatest":
                return replayVideoLatest(context, activity, request);
            case "replayPrepare":
                return replayPrepare(context, request);
            case "replayStatus":
                return replayStatus(context, request);
            case "replayVideoStatus":
            case "replayVideoShare":
                return replayVideo(context, activity, action, request);
            // The id is checked for format before lookup. The seen flag is set only when the
            // current scope and account own the row and are still authorized, yet the same empty
            // ok body comes back either way.
            case "replayVideoSeen": {
                exact(request, "id");
                if (!ReplayVideo.valid(request.optString("id")))
                    throw new CampCoreService.BadRequest();
                String id = request.optString("id");
                JSONObject row = ReplayVideo.status(context, id);
                if (ownsVideo(context, row))
                    ReplayVideo.seen(context, id);
                return CampCoreEnvelope.ok(new JSONObject());
            }
            case "replayStart":
                return replayStart(context, activity, request);
            case "replayCancel":
                return replayCancel(context, request);
            case "replayReport":
                return replayReport(context, request);
            case "feedbackDraft":
                return feedbackDraft(context, request);
            case "bindStart":
                return bindStart(context, activity, request);
            case "bindReadCallback":
                return bindReadCallback();
            case "bindStatus":
                return bindStatus(context, request);
            case "bindConfirm":
                return bindConfirm(context, request);
            case "bindRetryArchive":
                return bindRetryArchive(context, request);
            case "bindCancel":
                return bindCancel(context, request);
            default:
                return null;
        }
    }

    /**
     * Answers only for the account the app is currently viewing (see planScoped); otherwise it
     * returns STALE. The revision in the reply is what syncPlanWrite later needs to send back.
     */
    private static String syncPlanRead(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "accountId");
        String account = account(request);
        if (!planScoped(context, account)) {
            return CampCoreEnvelope.fail(
                    "STALE", PLAN_STALE);
        }
        SyncPlan plan;
        try {
            // A stored schedule that ArchiveJob cannot parse raises IllegalArgumentException,
            // which is reported as INTERNAL instead of being thrown to the caller.
            plan = ArchiveJob.plan(context);
        } catch (IllegalArgumentException error) {
            return CampCoreEnvelope.fail(
                    "INTERNAL", "同步计划无效");
        }
        boolean enabled = EntrySync.enabled(context, account);
        SharedPreferences prefs = state(context);
        // entryPaused is true only when entry sync was confirmed once ("entry_sync_confirmed") but
        // is now disabled for this account, which tells a paused schedule apart from one never set
        // up.
        return CampCoreEnvelope.ok(new JSONObject()
                .put("accountId", account)
                .put("enabled", enabled)
                .put("daily", plan.daily)
                .put("minutes", plan.minutes)
                .put("hour", plan.hour)
                .put("minute", plan.minute)
                .put("revision", ArchiveJob.revision(context))
                .put("label", plan.label())
                .put("authorization", authorization(context, account))
                .put("restrictions", new JSONObject()
                        .put("syncRunning", SyncEngine.running())
                        .put("entryPaused", prefs.getBoolean(
                                "entry_sync_confirmed", false) && !enabled)));
    }

    /**
     * Uses optimistic concurrency on the schedule revision. The caller sends the revision it last
     * read; a mismatch returns STALE, and a successful save stores revision + 1. For example, a
     * read returns 4 and a write with 4 saves as 5; a second write still carrying 4 then gets
     * STALE.
     */
    private static String syncPlanWrite(Context context, JSONObject request)
            throws Exception {
        exact(request, "accountId", "revision", "enabled", "daily", "minutes",
                "hour", "minute");
        String account = account(request);
        long revision = number(request, "revision", -1);
        // number() returns the -1 default when the field is missing or null, so this rejects an
        // absent revision as well as a negative one.
        if (revision < 0L) throw new CampCoreService.BadRequest();
        boolean enabled = required(request, "enabled");
        boolean daily = required(request, "daily");
        // When these fields are absent they default to a 15-minute interval at 23:00; the range
        // check is left to the SyncPlan constructor below.
        int minutes = (int) number(request, "minutes", 15);
        int hour = (int) number(request, "hour", 23);
        int minute = (int) number(request, "minute", 0);
        // The scope and revision check runs before the busy and validity checks, so a stale caller
        // learns it is stale even while a sync is running.
        if (!planScoped(context, account) ||
                revision != ArchiveJob.revision(context)) {
            return CampCoreEnvelope.fail(
                    "STALE", PLAN_STALE);
        }
        if (SyncEngine.running()) {
            return CampCoreEnvelope.rejected("busy", PLAN_BUSY);
        }
        SyncPlan next;
        try {
            // An IllegalArgumentException from SyncPlan means the combination of values is out of
            // range, and it is reported as BAD_REQUEST.
            next = new SyncPlan(daily, minutes, hour, minute);
        } catch (IllegalArgumentException error) {
            return CampCoreEnvelope.fail(
                    "BAD_REQUEST", "同步计划无效");
        }
        // Credentials are required only when turning sync on; disabling is allowed even when the
        // account's stored authorization is missing or rejected.
        if (enabled && !authorized(context, account)) {
            return CampCoreEnvelope.fail(
                    "AUTH_REQUIRED", PLAN_AUTH);
        }
        try {
            // The per-account flag is saved before the schedule. An IllegalStateException whose
            // message contains the connect prompt is passed through as AUTH_REQUIRED with that
            // message; any other one becomes UNCONFIRMED.
            EntrySync.save(context, account, enabled);
        } catch (IllegalStateException error) {
            String message = error.getMessage();
            if (message != null && message.contains("请先连接"))
                return CampCoreEnvelope.fail("AUTH_REQUIRED", message);
            return CampCoreEnvelope.fail("UNCONFIRMED", PLAN_UNSAVED);
        }
        long next_revision = revision + 1L;
        // commit() writes synchronously and returns false if the write fails, so a true result
        // means the schedule and the new revision are stored together before the reply.
        if (!state(context).edit()
                .putBoolean("schedule_daily", next.daily)
                .putInt("schedule_minutes", next.minutes)
                .putInt("schedule_hour", next.hour)
                .putInt("schedule_minute", next.minute)
                .putLong("schedule_revision", next_revision).commit()) {
            return CampCoreEnvelope.fail(
                    "UNCONFIRMED", PLAN_UNSAVED);
        }
        ArchiveJob.setEnabled(context, enabled);
        // enabled is read back from EntrySync instead of echoing the request, so the reply shows
        // what was actually stored.
        return CampCoreEnvelope.ok(new JSONObject()
                .put("saved", true)
                .put("revision", next_revision)
                .put("enabled", EntrySync.enabled(context, account)));
    }

    /**
     * Three modes: a normal check, force (bypasses whatever AppUpdater skips when not forced), or
     * cached (no network, only a stored manifest). force and cached together are a BadRequest.
     */
    private static String updateCheck(Context context, JSONObject request)
            throws Exception {
        exact(request, "force", "cached");
        boolean force = flag(request, "force"), cached = flag(request, "cached");
        if (force && cached) throw new CampCoreService.BadRequest();
        AppUpdater updater = new AppUpdater(context);
        // An unconfigured updater returns UNSUPPORTED with the updater's own configuration error,
        // or a generic text when that error is empty.
        if (!updater.configured()) {
            return CampCoreEnvelope.fail(
                    "UNSUPPORTED", updater.configurationError.isEmpty()
                            ? "更新配置不可用，请使用已确认的安装包更新"
                            : updater.configurationError);
        }
        if (cached) {
            UpdateManifest manifest = updater.cached();
            // The cached answer is used only if a manifest exists, it is still fresh, and the last
            // real check succeeded; otherwise it is reported as a NETWORK failure instead of
            // showing old data.
            if (manifest == null || !updater.fresh() ||
                    !updater.state.getBoolean("last_check_ok", false)) {
                return CampCoreEnvelope.fail(
                        "NETWORK", "暂无可用的更新信息");
            }
            return updateBody(context, updater, manifest,
                    UPDATE_AVAILABLE.equals(updater.updateMessage(manifest)));
        }
        // The one-slot array carries the callback's message back to this thread, and the latch
        // releases the wait on the first callback.
        CountDownLatch latch = new CountDownLatch(1);
        String[] result = new String[1];
        updater.check(force, message -> {
            result[0] = message;
            latch.countDown();
        });
        boolean completed;
        try {
            completed = latch.await(UPDATE_WAIT_MS,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return CampCoreEnvelope.fail(
                    "NETWORK", "检查更新未完成，请稍后重试");
        }
        // On timeout the callback may still arrive later; it then only writes into the array and
        // the latch, which nothing reads any more.
        if (!completed)
            return CampCoreEnvelope.fail(
                    "NETWORK", "检查更新未完成，请稍后重试");
        String message = result[0] == null ? "" : result[0];
        // Success is judged from the persisted last_check_ok flag, not from the message; the
        // message is used as the error text only when it is non-empty.
        if (!updater.state.getBoolean("last_check_ok", false)) {
            return CampCoreEnvelope.fail(
                    "NETWORK", message.isEmpty()
                            ? "暂时无法检查更新，请稍后重试"
                            : message);
        }
        UpdateManifest manifest = updater.cached();
        // An update counts as available if the check said so directly, or if the message is empty
        // and the freshly cached manifest yields the update-available message. For example, a
        // message of "" plus a manifest newer than the install gives true.
        return updateBody(context, updater, manifest,
                UPDATE_AVAILABLE.equals(message) ||
                        (message.isEmpty() && manifest != null &&
                                UPDATE_AVAILABLE.equals(
                                        updater.updateMessage(manifest))));
    }

    /**
     * Builds the update reply: the installed app version, the player version only when the player
     * is installed, and an offered block only when an update is available and the manifest has an
     * app artifact.
     */
    private static String updateBody(
            Context context,
            AppUpdater updater,
            UpdateManifest manifest,
            boolean available) throws Exception {
        JSONObject installed = new JSONObject().put("app", artifact(
                AppUpdater.version(context, "cn.vallanor.app"),
                AppUpdater.versionName(context, "cn.vallanor.app")));
        // A version code of 0 or below is taken as "player not installed", so no player entry is
        // added.
        long playerCode = AppUpdater.version(context, "cn.vallanor.player");
        if (playerCode > 0L) {
            installed.put("player", artifact(playerCode,
                    AppUpdater.versionName(context, "cn.vallanor.player")));
        }
        JSONObject body = new JSONObject()
                .put("checkedAtMs", updater.state.getLong("checked_at", 0L))
                .put("available", available)
                .put("installed", installed);
        if (available && manifest != null && manifest.app != null) {
            JSONObject offered = new JSONObject().put("app", artifact(manifest.app));
            if (manifest.player != null)
                offered.put("player", artifact(manifest.player));
            // Release notes are attached only when present and non-empty, so the client can tell
            // "no notes" apart from an empty string.
            if (manifest.app.notes != null && !manifest.app.notes.isEmpty())
                offered.put("notes", manifest.app.notes);
            body.put("offered", offered);
        }
        // message and autoDownload are added last, so they are present in both the available and
        // the up-to-date reply.
        return CampCoreEnvelope.ok(body
                .put("message", available ? UPDATE_AVAILABLE : "已是最新")
                .put("autoDownload",
                        updater.state.getBoolean("auto_download", false)));
    }

    /**
     * Installed-version form: code and name only, because an installed package has no download
     * size here.
     */
    private static JSONObject artifact(long code, String version)
            throws Exception {
        return new JSONObject()
                .put("code", code)
                .put("versionName", version);
    }

    /**
     * Offered-version form, which adds the download size in bytes taken from the manifest
     * artifact.
     */
    private static JSONObject artifact(UpdateManifest.Artifact source)
            throws Exception {
        return new JSONObject()
                .put("code", source.code)
                .put("versionName", source.version)
                .put("bytes", source.bytes);
    }

    /**
     * Reports the persisted progress of an update task. Any phase outside the known set, including
     * a missing one, is reported as "idle", so clients only ever see these eight values.
     */
    private static String updateStatus(
            Context context,
            JSONObject request) throws Exception {
        exact(request);
        AppUpdater updater = new AppUpdater(context);
        String raw = updater.state.getString("phase", "");
        String phase;
        switch (raw == null ? "" : raw) {
            case "waiting":
            case "downloading":
            case "verifying":
            case "ready":
            case "permission":
            case "installing":
            case "failed":
                phase = raw;
                break;
            default:
                phase = "idle";
                break;
        }
        UpdateManifest.Artifact total;
        // A task artifact that cannot be read is treated as unknown, and total is then reported as
        // 0.
        try {
            total = updater.taskArtifact();
        } catch (Exception unavailable) {
            total = null;
        }
        JSONObject body = new JSONObject()
                .put("game", ReplayResources.gameStatus(context))
                .put("phase", phase)
                .put("received", Math.max(0L,
                        updater.state.getLong("received", 0L)))
                .put("total", total == null ? 0L : Math.max(0L, total.bytes));
        String taskError = updater.state.getString("task_error", "");
        // An error block is added for a failed phase, and also for any non-idle phase that has a
        // stored task_error; an idle phase never carries one.
        if ("failed".equals(phase) ||
                (!"idle".equals(phase) && taskError != null && !taskError.isEmpty())) {
            body.put("error", new JSONObject()
                    .put("code", "update_failed")
                    .put("message", taskError == null ? "" : taskError));
        }
        body.put("autoInstall", updater.state.getBoolean("auto_install", false))
                .put("installPreparing", AppUpdater.installPreparing())
                .put("canInstall", context.getPackageManager()
                        .canRequestPackageInstalls())
                .put("permissionPrompted", updater.state.getBoolean(
                        "permission_prompted", false));
        String taskPackage = updater.state.getString("task_pkg", "");
        boolean appUpdate = "cn.vallanor.app".equals(taskPackage);
        // A task is armed only when it updates this app and sits in one of the in-progress phases.
        boolean armed = appUpdate && Arrays.asList(
                "waiting", "downloading", "verifying", "ready", "permission",
                "installing").contains(phase);
        UpdateManifest.Artifact offered;
        try {
            offered = updater.artifact("cn.vallanor.app");
        } catch (Exception unavailable) {
            offered = null;
        }
        // changed is true when an armed app task was built from an artifact that differs from the
        // one the manifest offers now. For example, a task downloading code 120 while the manifest
        // now offers 121 reports changed = true.
        body.put("changed", armed && total != null && offered != null &&
                !offered.same(total));
        body.put("appTask", appUpdate);
        if ("waiting".equals(phase)) {
            body.put("waitingMessage", updater.waitingMessage());
        }
        String installMessage = updater.installMessage();
        if (installMessage != null && !installMessage.isEmpty()) {
            body.put("installMessage", installMessage);
        }
        // Only failed and waiting tasks are marked retryable; phases that are in progress or ready
        // are not.
        body.put("retryable", "failed".equals(phase) ||
                "waiting".equals(phase));
        return CampCoreEnvelope.ok(body);
    }

    /**
     * Reads the persisted download generation of the resource manager, defaulting to 0. The static
     * field of the same name holds the owner's remembered copy, and the two are compared to detect
     * a replaced download.
     */
    private static long resourceGeneration(Context context) {
        return context.getSharedPreferences("replay-resources", Context.MODE_PRIVATE)
                .getLong("generation", 0L);
    }

    /**
     * Phases in which a resource download is in progress; ownership, cancel and start decisions
     * all rely on this set.
     */
    private static boolean resourceActive(String phase) {
        return "waiting".equals(phase) || "downloading".equals(phase) ||
                "verifying".equals(phase) || "preparing".equals(phase);
    }

    /**
     * Builds an owner key by hashing scope, account and record joined by newlines, with a
     * "private:" prefix. startResource persists only owners that carry this prefix.
     */
    static String privateResourceSource(String scope, String account, String record)
            throws Exception {
        return "private:" + CloudApi.sha256(
                (scope + "\n" + account + "\n" + record).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An empty owner never owns. Otherwise the caller must hold the current preparation id and the
     * download generation must not have moved since ownership was taken.
     */
    private static synchronized boolean ownsResource(
            Context context,
            String owner) {
        return !owner.isEmpty() && owner.equals(resourcePreparation) &&
                resourceGeneration == resourceGeneration(context);
    }

    /**
     * Returns true when there is no active download, leaving the caller free to start one. While a
     * download runs, the in-memory owner is reloaded from preferences if it is empty. A matching
     * owner with an unchanged generation adopts the new preparation id and returns true; any other
     * caller gets false because the download belongs to someone else.
     */
    static synchronized boolean attachResource(
            Context context,
            ReplayResources resources,
            String owner,
            String preparationId) {
        if (!resourceActive(resources.phase())) return true;
        if (resourceSource.isEmpty()) {
            SharedPreferences state = context.getSharedPreferences(
                    "replay-resource-owner", Context.MODE_PRIVATE);
            resourceSource = state.getString("source", "");
            resourceGeneration = state.getLong("generation", -1L);
        }
        if (owner.equals(resourceSource) &&
                resourceGeneration == resourceGeneration(context)) {
            resourcePreparation = preparationId;
            return true;
        }
        return false;
    }

    /**
     * Starts or joins the resource download for one owner. The foreign-activity flag is taken
     * before attaching, so the code can still tell "already running" from "started now" after
     * startForOwner. A negative generation means nothing new was started; the branches below
     * decide whether that is someone else's download (throw) or a finished one (return without
     * taking ownership).
     */
    static synchronized void startResource(
            Context context,
            ReplayResources resources,
            boolean mobile,
            Analytics.Flow flow,
            String owner,
            String preparationId)
            throws Exception {
        boolean foreignActive = resourceActive(resources.phase());
        // A false result means another owner's download is active; this throws and leaves that
        // download running.
        if (!attachResource(context, resources, owner, preparationId)) {
            throw new IOException("另一场回放正在准备");
        }
        long staleGeneration = resourceGeneration;
        long generation = resources.startForOwner(mobile, flow);
        // A download was active, nothing new started, and the persisted generation is no longer
        // the one this owner recorded, so the running download is not ours. For example, recorded
        // 7 and persisted 8 throws.
        if (generation < 0L && foreignActive &&
                staleGeneration != resourceGeneration(context)) {
            throw new IOException("另一场回放正在准备");
        }
        // Nothing was active and startForOwner did not start anything. If a download became active
        // in the meantime, it was not started by us, so this throws; otherwise there is nothing to
        // own.
        if (generation < 0L && !foreignActive) {
            if (resourceActive(resources.phase())) {
                throw new IOException("另一场回放正在准备");
            }
            return;
        }
        resourcePreparation = preparationId;
        resourceSource = owner;
        // A negative generation means the already running preparation was kept.
        resourceGeneration = generation >= 0L ? generation : staleGeneration;
        // Only private owners are written to disk with their generation; other owners persist as
        // empty and -1, so attachResource cannot restore them after the in-memory state is empty.
        context.getSharedPreferences("replay-resource-owner", Context.MODE_PRIVATE)
                .edit()
                .putString("source", owner.startsWith("private:") ? owner : "")
                .putLong("generation", owner.startsWith("private:")
                        ? resourceGeneration : -1L)
                .commit();
    }

    /**
     * Prepares one replay. It checks the account scope and the device, reads or downloads the
     * replay under the REPLAY gate, verifies it against the cloud info, and reports resource
     * readiness. Without "download" this opens a new flow and only reports resources. With "wifi"
     * or "mobile" it resumes the flow and may start the resource download on that network type.
     */
    private static String replayPrepare(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "accountId", "recordId", "download");
        String account = account(request), record = record(request), download = null;
        // An explicit null counts as absent; any value other than the strings "wifi" or "mobile"
        // is a BadRequest.
        if (request.has("download") && !request.isNull("download")) {
            Object raw = request.opt("download");
            if (!(raw instanceof String)) throw new CampCoreService.BadRequest();
            download = (String) raw;
            if (!"wifi".equals(download) && !"mobile".equals(download))
                throw new CampCoreService.BadRequest();
        }
        ProductSession active = cloud(context);
        // Without a cloud session the scope is "local"; the missing session is turned into
        // AUTH_REQUIRED only later, inside the REPLAY gate.
        String scope = active == null ? "local" :
                CampCoreValidation.publicScopeId(active.endpoint, active.user);
        if (!ReplayPrepareActivity.runAuthorized(context, scope, account)) {
            return CampCoreEnvelope.fail("STALE",
                    "账号状态已变化，请重新选择回放");
        }
        CampCoreReplayFlows.Replay outcome = download == null
                ? CampCoreReplayFlows.open(context, account, record)
                : CampCoreReplayFlows.resume(context, account, record);
        // Device validation runs before the gate is taken, so an unsupported device fails without
        // touching REPLAY and needs no finish().
        try (DiagnosticLog.Trace validation = DiagnosticLog.linked(
                "replay_validate", outcome.preparationId)) {
            validation.stage("validate_device");
            validation.detail("android_api", Build.VERSION.SDK_INT);
            validation.detail("arm64_supported",
                    Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a") ? 1 : 0);
            try {
                ReplayPrepareActivity.validateDevice();
                validation.success();
            } catch (IOException error) {
                validation.failure(error, false);
                CampCoreReplayFlows.failed(account, record, outcome, error);
                String message = error.getMessage();
                return CampCoreEnvelope.fail("UNSUPPORTED",
                        message == null ? "当前设备不支持回放" : message);
            }
        }
        // The owner key is computed here so that a later startResource ties the download to this
        // scope, account and record.
        String owner = privateResourceSource(scope, account, record);
        // When the gate is taken, a diagnostic with data_state "reading" is written under this
        // preparation, the flow is failed as unavailable, and the caller gets a busy rejection.
        if (!REPLAY.start()) {
            try (DiagnosticLog.Trace unavailable = DiagnosticLog.linked(
                    "replay_read", outcome.preparationId)) {
                unavailable.detail("data_state", "reading");
                unavailable.failure(new DiagnosticLog.ReplayFailure(
                        "replay_read_busy", "已有回放读取请求正在进行", null), false);
            }
            CampCoreReplayFlows.failed(account, record, outcome, "unavailable");
            return CampCoreEnvelope.rejected("busy", REPLAY_BUSY);
        }
        try {
            // This check sits inside the try so that the gate is released by the finally block on
            // this early return too.
            if (active == null) {
                CampCoreReplayFlows.failed(account, record, outcome, "unauthorized");
                return CampCoreEnvelope.fail(
                        "AUTH_REQUIRED", "请先登录营地账号，再查看回放。已有游戏授权保留。");
            }
            File output = ReplayFiles.file(context, account, record);
            byte[] block;
            JSONObject info;
            String replaySource;
            try (DiagnosticLog.Trace read = DiagnosticLog.linked(
                    "replay_read", outcome.preparationId)) {
                try {
                    // A locally stored reference is reused only when UpdateUi.network returns 0
                    // and a reference exists; otherwise the archive source and the info are
                    // fetched from the cloud.
                    info = ReplayFiles.reference(
                            context, account, record);
                    if (UpdateUi.network(context) != 0 || info == null) {
                        replaySource = CloudSync.replayArchive(context, active, account);
                        info = CloudSync.replayInfo(active, replaySource, record);
                    } else {
                        // An empty replaySource marks that no archive was looked up in this call.
                        replaySource = "";
                    }
                } catch (Exception unavailable) {
                    read.failure(unavailable, false);
                    CampCoreReplayFlows.failed(
                            account, record, outcome, unavailable);
                    // A socket timeout becomes UNCONFIRMED, since the server may still have acted;
                    // a CloudApi.Failure is mapped by status in replayFailure; everything else is
                    // a NETWORK failure.
                    if (unavailable instanceof SocketTimeoutException)
                        return CampCoreEnvelope.fail("UNCONFIRMED",
                                REPLAY_FAILED);
                    if (unavailable instanceof CloudApi.Failure) {
                        return replayFailure((CloudApi.Failure) unavailable);
                    }
                    return CampCoreEnvelope.fail("NETWORK",
                            REPLAY_FAILED);
                }
                // The download is skipped when the cloud marks the replay unavailable, or when the
                // file already on disk matches the info.
                if (!info.optBoolean("available", true) ||
                        ReplayLaunch.cached(output, info)) {
                    read.success();
                } else {
                    read.detail("data_state", "downloading");
                    try {
                        block = CloudSync.replay(active, replaySource, record);
                    } catch (Exception unavailable) {
                        read.failure(unavailable, false);
                        CampCoreReplayFlows.failed(
                                account, record, outcome, unavailable);
                        if (unavailable instanceof SocketTimeoutException)
                            return CampCoreEnvelope.fail("UNCONFIRMED",
                                    REPLAY_FAILED);
                        if (unavailable instanceof CloudApi.Failure) {
                            return replayFailure((CloudApi.Failure) unavailable);
                        }
                        return CampCoreEnvelope.fail("NETWORK",
                                REPLAY_FAILED);
                    }
                    // An empty or missing body is treated as a network failure instead of being
                    // saved.
                    if (block == null || block.length == 0) {
                        read.failure(new IOException("回放内容为空"), false);
                        CampCoreReplayFlows.failed(account, record, outcome,
                                "network");
                        return CampCoreEnvelope.fail("NETWORK", REPLAY_FAILED);
                    }
                    // The size cap is checked before saving, so a block over 16,777,216 bytes is
                    // never written to disk.
                    if (block.length > REPLAY_LIMIT) {
                        read.failure(new DiagnosticLog.ReplayFailure(
                                "content_unsupported", "回放文件过大", null), false);
                        CampCoreReplayFlows.failed(account, record, outcome,
                                "unsupported");
                        return CampCoreEnvelope.fail("TOO_LARGE", "回放文件过大");
                    }
                    try {
                        // Storage errors are wrapped as StorageFailure for the diagnostics; the
                        // exception's own message, when present, is shown to the user.
                        save(output, block);
                    } catch (IOException error) {
                        DiagnosticLog.StorageFailure failure =
                                new DiagnosticLog.StorageFailure(error);
                        read.failure(failure, false);
                        CampCoreReplayFlows.failed(account, record, outcome, failure);
                        String message = error.getMessage();
                        return CampCoreEnvelope.fail("INTERNAL", message == null
                                ? "回放已保存在云端，但本机保存未完成。请检查可用空间后重试。"
                                : message);
                    }
                    // Checks again after writing: the saved bytes must match the info the cloud
                    // returned, or the replay changed while it was being read.
                    if (!ReplayLaunch.cached(output, info)) {
                        IOException mismatch = new IOException(
                                "回放版本已变化，请重新打开");
                        read.failure(mismatch, false);
                        CampCoreReplayFlows.failed(account, record, outcome, mismatch);
                        return CampCoreEnvelope.fail(
                                "INTERNAL", "回放资料校验未通过，请返回后重新打开这场回放。");
                    }
                    read.success();
                }
            }
            // The reference is saved only for an available replay whose file matches the info; a
            // failure to save it is logged and does not fail the prepare.
            if (info.optBoolean("available", true)) {
                try {
                    if (ReplayLaunch.cached(output, info)) {
                        ReplayFiles.saveReference(context, account, record, info);
                    }
                } catch (Exception reference) {
                    Log.i(TAG, "replay version not bound", reference);
                }
            }
            // An unavailable replay is an ok envelope with accepted = false, not an error. If the
            // explanatory message cannot be built, the reply falls back to NOT_FOUND.
            if (!info.optBoolean("available", true)) {
                CampCoreReplayFlows.failed(account, record, outcome, "unavailable");
                JSONObject body = new JSONObject()
                        .put("accepted", false)
                        .put("reason", "unavailable")
                        .put("message", REPLAY_MISSING);
                try {
                    body.put("unavailableMessage",
                            ReplayLaunch.unavailableMessage(
                                    context, active, account, record,
                                    info.optJSONObject("reference") != null));
                } catch (Exception message) {
                    return CampCoreEnvelope.fail("NOT_FOUND", REPLAY_MISSING);
                }
                return CampCoreEnvelope.ok(body);
            }
            // A second validation runs after the network work. Authorization is checked again
            // because the account may have changed meanwhile, and the whole file is re-read and
            // compared with raw_bytes and sha256 before its content is validated for this account.
            try (DiagnosticLog.Trace validation = DiagnosticLog.linked(
                    "replay_validate", outcome.preparationId)) {
                validation.stage("validate_input");
                try {
                    if (!ReplayPrepareActivity.runAuthorized(
                            context, scope, account)) {
                        throw new DiagnosticLog.ReplayFailure(
                                "account_changed", REPLAY_STALE, null);
                    }
                    byte[] local = Files.readAllBytes(output.toPath());
                    if (local.length != info.getLong("raw_bytes") ||
                            !CloudApi.sha256(local).equals(
                                    info.getString("sha256"))) {
                        throw new IOException("回放版本已变化，请重新打开");
                    }
                    CampCoreValidation.validateReplay(local, account);
                    validation.success();
                } catch (DiagnosticLog.ReplayFailure error) {
                    validation.failure(error, false);
                    CampCoreReplayFlows.failed(account, record, outcome, error);
                    return CampCoreEnvelope.fail(
                            "account_changed".equals(error.code) ? "STALE" : "UNSUPPORTED",
                            error.getMessage());
                } catch (Exception unexpected) {
                    validation.failure(unexpected, false);
                    CampCoreReplayFlows.failed(account, record, outcome, unexpected);
                    return CampCoreEnvelope.fail("INTERNAL", "回放资料校验未通过，请返回后重新打开这场回放。");
                }
            }
            // Resource handling runs only when the resources are not ready. With a download mode
            // it starts or joins the download and takes a fresh snapshot; without one it fills in
            // an unknown total from describe(), so the client can show the size.
            JSONObject resources = resources(context);
            if (!resources.optBoolean("ready")) {
                ReplayResources manager = new ReplayResources(context);
                if (download != null) {
                    try {
                        startResource(context, manager, "mobile".equals(
                                download), outcome.flow, owner, outcome.preparationId);
                    } catch (Exception start) {
                        CampCoreReplayFlows.failed(account, record, outcome,
                                "unavailable");
                        String message = start.getMessage();
                        return CampCoreEnvelope.fail("NETWORK", message == null
                                ? "回放资源下载未能开始，请重试。" : message);
                    }
                    resources = resources(context);
                } else if (resources.optLong("total") <= 0L) {
                    try {
                        long bytes = manager.describe().optLong("bytes");
                        if (bytes > 0L) resources.put("total", bytes);
                    } catch (Exception error) {
                        Log.i(TAG, "replay resource size unavailable", error);
                    }
                }
            }
            // The message follows the resource state: ready, being prepared because a download was
            // requested, or not yet prepared.
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", true)
                    .put("preparationId", outcome.preparationId)
                    .put("device", "ok")
                    .put("resources", resources)
                    .put("message", resources.optBoolean("ready")
                            ? "回放资源已就绪"
                            : download != null ? "正在准备本机回放资源"
                            : "本机回放资源尚未准备"));
        } finally {
            // Releases the REPLAY gate on every path after a successful start(), including early
            // returns and exceptions.
            REPLAY.finish();
        }
    }

    /**
     * Maps a cloud failure to an envelope, passing through retryAfterMs and the server code. 401 →
     * AUTH_REQUIRED, 403 → STALE, 404 → NOT_FOUND, and 429 or 5xx → a busy-service NETWORK error.
     * For example, 503 gives NETWORK with the busy text, while 418 is logged and gets the generic
     * NETWORK message.
     */
    private static String replayFailure(CloudApi.Failure error) {
        // The retry delay is rendered as text only for the log line at the end.
        String request = Long.toString(error.retryAfterMs);
        if (error.status == 401) {
            return CampCoreEnvelope.fail("AUTH_REQUIRED",
                    "营地登录已失效，请重新登录后查看回放。", error.retryAfterMs, error.code);
        }
        if (error.status == 403) {
            return CampCoreEnvelope.fail("STALE",
                    "当前营地账号无法读取这场回放，请返回后重新选择。",
                    error.retryAfterMs, error.code);
        }
        if (error.status == 404) {
            return CampCoreEnvelope.fail("NOT_FOUND",
                    REPLAY_MISSING,
                    error.retryAfterMs, error.code);
        }
        if (error.status == 429 || error.status >= 500) {
            return CampCoreEnvelope.fail("NETWORK",
                    "回放服务暂时繁忙，请稍后重试。", error.retryAfterMs, error.code);
        }
        Log.i(TAG, "replay request rejected " + error.status + " " +
                error.code + " " + request);
        return CampCoreEnvelope.fail("NETWORK", REPLAY_FAILED, error.retryAfterMs, error.code);
    }

    /**
     * Entry point for client requests; it whitelists the fields and calls the shared launcher with
     * no pending row. A pending row is supplied only when resumeVideo relaunches a queued export.
     */
    private static String replayStart(
            Context context,
            Activity activity,
            JSONObject request) throws Exception {
        exact(request, "accountId", "recordId", "preparationId",
                "videoQuality", "videoFrameRate", "videoTitle",
                "deferVideo", "sessionId");
        return replayStart(context, activity, request, null, null);
    }

    /**
     * Launches a prepared replay: plain playback, playback with a video export, or a deferred
     * export that is only queued. The order is field checks, checks of the page and device,
     * account and session checks, resource and file checks, and then the LAUNCH gate around the
     * actual start.
     */
    private static String replayStart(
            Context context,
            Activity activity,
            JSONObject request,
            JSONObject pending,
            BooleanSupplier queueUiAvailable) throws Exception {
        // deferVideo must be a real boolean and is meaningful only together with videoQuality; an
        // absent flag reads as false.
        boolean deferVideo = request.optBoolean("deferVideo");
        if (request.has("deferVideo") &&
                (!(request.opt("deferVideo") instanceof Boolean) ||
                        !request.has("videoQuality"))) {
            throw new CampCoreService.BadRequest();
        }
        Object rawTitle = request.opt("videoTitle");
        if (rawTitle != null && !(rawTitle instanceof String)) {
            throw new CampCoreService.BadRequest();
        }
        String title = rawTitle == null ? "" : (String) rawTitle;
        // Titles are cut to 80 UTF-16 units rather than rejected.
        if (title.length() > 80) title = title.substring(0, 80);
        // A quality of 0 means no video export.
        int videoQuality = request.optInt("videoQuality", 0);
        // The frame rate defaults to 30. An explicit rate is accepted only with videoQuality and
        // only as 60 or 120. For example, {videoQuality: 720, videoFrameRate: 90} and
        // {videoFrameRate: 60} without a quality are both UNSUPPORTED.
        int videoFrameRate = request.optInt("videoFrameRate", 30);
        if (request.has("videoFrameRate") &&
                (!request.has("videoQuality") ||
                        (videoFrameRate != 60 && videoFrameRate != 120))) {
            return CampCoreEnvelope.fail("UNSUPPORTED", "当前设备不支持所选视频帧率");
        }
        // Device support is checked only when a quality is given, using the default 30 when no
        // rate was sent.
        if (request.has("videoQuality") &&
                !ReplayVideo.supports(context, videoQuality, videoFrameRate))
            return CampCoreEnvelope.fail("UNSUPPORTED", "当前设备不支持此视频清晰度");
        String account = account(request), record = record(request);
        String preparationId = "";
        if (request.has("preparationId") && !request.isNull("preparationId")) {
            Object rawPreparation = request.opt("preparationId");
            if (!(rawPreparation instanceof String)) throw new CampCoreService.BadRequest();
            preparationId = (String) rawPreparation;
            if (preparationId.length() > 64) throw new CampCoreService.BadRequest();
        }
        // The flow for this account, record and preparation is looked up so that each early
        // failure below can close it with a reason.
        CampCoreReplayFlows.Replay outcome = CampCoreReplayFlows.find(
                account, record, preparationId);
        // With the page gone, a resumed queued export returns busy so that resumeVideo does not
        // fail the row. A direct request instead drops the flow and records it as cancelled.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            if (pending != null) return CampCoreEnvelope.rejected("busy", "");
            CampCoreReplayFlows.drop(account, record, outcome);
            if (outcome != null) {
                Analytics.finish(outcome.flow, "cancelled", "user_action", "cancelled");
            }
            return CampCoreEnvelope.fail("STALE", "页面已关闭，请重新打开回放。");
        }
        try {
            ReplayPrepareActivity.validateDevice();
        } catch (IOException error) {
            CampCoreReplayFlows.failed(account, record, outcome, error);
            String message = error.getMessage();
            return CampCoreEnvelope.fail("UNSUPPORTED",
                    message == null ? "当前设备不支持回放" : message);
        }
        ProductSession active = cloud(context);
        String scope = active == null ? "local" :
                CampCoreValidation.publicScopeId(active.endpoint, active.user);
        // A sessionId, when sent, must equal the current session generation, and the scope must
        // still be authorized for the account; either mismatch returns STALE.
        if ((request.has("sessionId") &&
                !ProductSession.generation().equals(request.optString("sessionId"))) ||
                !ReplayPrepareActivity.runAuthorized(context, scope, account)) {
            CampCoreReplayFlows.failed(account, record, outcome,
                    new IOException(REPLAY_STALE));
            return CampCoreEnvelope.fail("STALE", REPLAY_STALE);
        }
        // A deferred export may be queued while something is playing; every other launch is
        // refused as busy.
        if (!deferVideo && ReplayResources.playing(context))
            return CampCoreEnvelope.rejected("busy", busyMessage(context));
        // Ready resources are required, except that a deferred export may be queued while a
        // resource download is still active.
        if (ReplayResources.ready(context) == null &&
                (!deferVideo || !resourceActive(
                        new ReplayResources(context).phase()))) {
            CampCoreReplayFlows.failed(account, record, outcome, "unavailable");
            return CampCoreEnvelope.fail("UNSUPPORTED", "回放资源尚未准备完成");
        }
        File output = ReplayFiles.file(context, account, record);
        // The local file must exist and hold between 1 and 16,777,216 bytes, matching what
        // replayPrepare accepts.
        if (!output.isFile() || output.length() <= 0L ||
                output.length() > REPLAY_LIMIT) {
            CampCoreReplayFlows.failed(account, record, outcome, "unavailable");
            return CampCoreEnvelope.fail("UNSUPPORTED", "回放文件尚未准备完成，请重新打开这场回放。");
        }
        String rawSha;
        try {
            // The hash of the local bytes is taken once here and travels with the intent as the
            // expected hash and with the hot-version binding.
            rawSha = CloudApi.sha256(Files.readAllBytes(output.toPath()));
        } catch (Exception exception) {
            CampCoreReplayFlows.failed(account, record, outcome, new DiagnosticLog.StorageFailure(exception));
            return CampCoreEnvelope.fail("INTERNAL", "回放文件读取失败，请重新打开这场回放。");
        }
        BattleRecord stored = stored(context, account, record);
        // A battle missing from the local store is replaced by an empty record, so evidence can
        // still be built.
        if (stored == null) stored = new BattleRecord(record, 0, 0, new JSONObject());
        // The gate is taken only after all the checks above; finish() in the finally block
        // releases it on every return.
        if (!LAUNCH.start()) return CampCoreEnvelope.rejected("busy", "回放正在启动，请稍候。");
        try {
            // Only a new export (no pending row) runs reconcile and refuses while another export
            // is busy; a resumed export is itself the busy one.
            if (videoQuality != 0 && pending == null) {
                ReplayVideo.reconcile(context, activity);
                if (ReplayVideo.busy(context))
                    return CampCoreEnvelope.rejected("busy", busyMessage(context));
            }
            if (deferVideo) {
                // Under ProductSession.LOCK the live session must still be the same token, the
                // sessionId must match the current generation, and the account must be authorized.
                // The queued row stores the preparation id, a hash of the token and the current
                // resource generation, which resumeVideo and queuedOwner later compare.
                synchronized (ProductSession.LOCK) {
                    ProductSession live = cloud(context);
                    if (active == null || live == null || !live.token.equals(active.token) ||
                            !ProductSession.generation().equals(
                                    request.optString("sessionId")) ||
                            !ReplayPrepareActivity.runAuthorized(context, scope, account)) {
                        return CampCoreEnvelope.fail(
                                "STALE", REPLAY_STALE);
                    }
                    String id = newVideoId();
                    ReplayVideo.start(context, id, scope, account, record, title,
                            videoQuality, videoFrameRate,
                            new JSONObject()
                                    .put("preparation_id", preparationId)
                                    .put("credential_hash",
                                            CampCoreValidation.hash(live.token))
                                    .put("generation", resourceGeneration(context)));
                    return CampCoreEnvelope.ok(new JSONObject()
                            .put("accepted", true)
                            .put("videoId", id));
                }
            }
            // Replay evidence: the expected battle statistics, a record_key hashed from user and
            // endpoint (or "local"), account and record, and the replay version in dotted form.
            JSONObject replayInfo = BattleStatistics.expected(stored, account);
            replayInfo.put("record_key", CloudApi.sha256((
                    (active == null ? "local\n" :
                            active.user + "\n" + active.endpoint + "\n") +
                            account + "\n" + record).getBytes(StandardCharsets.UTF_8)));
            replayInfo.put("replay_version", replayVersion(stored));
            JSONObject reference = ReplayFiles.reference(context, account, record);
            // The hot version is bound only when the stored reference hash matches the file on
            // disk, so a reference left over from another download is not used.
            if (reference != null && rawSha.equals(reference.getString("sha256"))) {
                JSONObject referenceInfo = reference.optJSONObject("reference");
                ReplayHotVersion.bind(replayInfo,
                        referenceInfo == null ? null : referenceInfo.optString("version", ""),
                        "cloud", rawSha);
            }
            Uri source = ReplayFiles.uri(context, output);
            // The file URI goes to ReplayPrepareActivity with a read grant; it is also set as
            // ClipData below, since Android also applies the grant flags to ClipData URIs.
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setClassName(context,
                            "cn.vallanor.app.ReplayPrepareActivity")
                    .setDataAndType(source, "application/json")
                    .putExtra("viewer_account", account)
                    .putExtra("record_id", record)
                    .putExtra("replay_expected_sha", rawSha)
                    .putExtra("replay_evidence", replayInfo.toString())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
            String queuedVideoId = null;
            // A new export gets a fresh id and a row started here; a resumed export reuses its
            // pending id and existing row.
            if (videoQuality != 0) {
                queuedVideoId = pending == null
                        ? newVideoId() : pending.getString("id");
                if (pending == null) {
                    ReplayVideo.start(context, queuedVideoId, scope,
                            account, record, title, videoQuality,
                            videoFrameRate, null);
                }
                intent.putExtra("video_export_id", queuedVideoId)
                        .putExtra("video_export_quality", videoQuality)
                        .putExtra("video_export_frame_rate", videoFrameRate);
            }
            // Only a SHA-256 fingerprint of the session token is passed on, not the token.
            if (active != null) {
                intent.putExtra("product_user", active.user)
                        .putExtra("product_endpoint", active.endpoint)
                        .putExtra("session_fingerprint", CloudApi.sha256(
                                active.token.getBytes(StandardCharsets.UTF_8)));
            }
            // The flow's identity and timing are passed so that the launched activity can continue
            // the same analytics flow.
            if (outcome != null && outcome.flow != null) {
                intent.putExtra("analytics_flow_id", outcome.flow.id)
                        .putExtra("analytics_started", outcome.flow.started)
                        .putExtra("analytics_epoch", outcome.flow.epoch)
                        .putExtra("analytics_revision", outcome.flow.revision)
                        .putExtra("analytics_durable", outcome.flow.durable);
            }
            intent.setClipData(ClipData.newRawUri("对局回放", source));
            if (outcome != null && outcome.flow != null) {
                AnalyticsFlows.phase(outcome.flow,
                        "preparing", source.toString());
            }
            String playbackRequestId = null;
            try {
                // Plain playback registers a playback request id first, which replayStatus can
                // later poll. An export goes through startActivityForResult; finishActivity(7421)
                // first closes any activity still running under that request code.
                if (queuedVideoId == null) {
                    playbackRequestId = ReplayRun.requestPlayback(intent);
                    activity.startActivity(intent);
                } else {
                    if (pending != null) {
                        // A queued launch that the UI could not take, or that no longer belongs to
                        // the caller, returns busy with no message.
                        if (!launchQueuedVideo(context, activity, intent,
                                pending, queueUiAvailable)) {
                            return CampCoreEnvelope.rejected("busy", "");
                        }
                    } else {
                        activity.finishActivity(7421);
                        activity.startActivityForResult(intent, 7421);
                    }
                }
                // After a successful start the flow is handed over, so it is dropped from the
                // pending list.
                CampCoreReplayFlows.drop(account, record, outcome);
            } catch (Exception error) {
                // On a launch failure the export row is failed, or the playback request is closed.
                // The start diagnostic is written only when the preparation id has the lowercase
                // UUID form, and errors while writing it are ignored.
                if (queuedVideoId != null) {
                    ReplayVideo.failed(context, queuedVideoId,
                            "failed", error);
                } else ReplayRun.preparationClosed(intent, false);
                if (outcome != null) CampCoreReplayFlows.failed(account, record, outcome, error);
                if (preparationId.matches(
                        "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
                    try (DiagnosticLog.Trace diagnostic = DiagnosticLog.linked(
                            "replay_start", preparationId)) {
                        diagnostic.failure(new DiagnosticLog.ReplayFailure(
                                "engine_start_failed", "回放启动失败，请重试", error), false);
                    } catch (Exception ignored) {
                    }
                }
                return CampCoreEnvelope.fail(
                        "INTERNAL", "回放启动失败，请重试",
                        0L, "engine_start_failed");
            }
            // The reply carries the ids the client needs for polling, and the resource generation
            // at launch time.
            JSONObject body = new JSONObject()
                    .put("accepted", true)
                    .put("playback", "starting");
            if (queuedVideoId != null) body.put("videoId", queuedVideoId);
            if (playbackRequestId != null)
                body.put("playbackRequestId", playbackRequestId);
            body.put("generation", context.getSharedPreferences(
                    "replay-resources", Context.MODE_PRIVATE)
                    .getLong("generation", 0L))
                    .put("message", "已提交原生回放请求。");
            if (!preparationId.isEmpty()) {
                body.put("preparationId", preparationId);
            }
            return CampCoreEnvelope.ok(body);
        } finally {
            LAUNCH.finish();
        }
    }
    /**
     * A random UUID without hyphens: 32 lowercase hex characters.
     */
    private static String newVideoId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Scope of a session, or "local" without one; used wherever video rows are matched to their
     * owner.
     */
    private static String replayScope(ProductSession session) throws Exception {
        return session == null ? "local" : CampCoreValidation.publicScopeId(
                session.endpoint,
                session.user);
    }

    /**
     * A queued export belongs to the caller only if a cloud session exists, the row matches its
     * scope and account, the account is authorized, and the token hash equals the one stored when
     * the export was queued. Signing out or signing in with another session therefore makes the
     * row unlaunchable.
     */
    private static boolean queuedOwner(
            Context context,
            JSONObject row) throws Exception {
        ProductSession active = cloud(context);
        String scope = replayScope(active);
        String account = row.getString("account");
        return active != null && ReplayVideo.ownedBy(row, scope, account, null) &&
                ReplayPrepareActivity.runAuthorized(context, scope, account) &&
                CampCoreValidation.hash(active.token).equals(
                        row.getJSONObject("pending").getString("credential_hash"));
    }

    /**
     * Picks up a queued export after the app comes back. Only a "waiting" row whose started_at
     * lies at least 500 ms in the past is handled. If the owner or the resource generation
     * changed, the row fails as interrupted. While resources are still downloading it waits; if no
     * download is active it fails.
     */
    static void resumeVideo(
            Context context,
            Activity activity,
            BooleanSupplier queueUiAvailable) throws Exception {
        JSONObject row = ReplayVideo.reconcile(context, activity);
        if (row == null || !"waiting".equals(row.optString("state")) ||
                System.currentTimeMillis() - row.getLong("started_at") < 500L) {
            return;
        }
        String id = row.getString("id");
        JSONObject pending = row.getJSONObject("pending");
        if (!queuedOwner(context, row) ||
                resourceGeneration(context) != pending.getLong("generation")) {
            ReplayVideo.failed(context, id, "interrupted");
            return;
        }
        if (ReplayResources.ready(context) == null) {
            if (!resourceActive(new ReplayResources(context).phase())) {
                ReplayVideo.failed(context, id, "interrupted");
            }
            return;
        }
        // The relaunch request is rebuilt from the row without sessionId or deferVideo, so it
        // takes the immediate launch path through replayStart.
        JSONObject request = new JSONObject()
                .put("accountId", row.getString("account"))
                .put("recordId", row.getString("record"))
                .put("preparationId", pending.getString("preparation_id"))
                .put("videoQuality", row.getInt("quality"))
                .put("videoTitle", row.getString("title"));
        // The frame rate is sent only when it is not 30, because an explicit rate must be 60 or
        // 120 and an absent one defaults to 30.
        if (row.getInt("fps") != 30)
            request.put("videoFrameRate", row.getInt("fps"));
        JSONObject response = new JSONObject(replayStart(
                context, activity, request, row, queueUiAvailable));
        // A busy rejection leaves the row waiting for a later try; any other refusal fails it as
        // interrupted.
        if (!response.optBoolean("accepted") && !"busy".equals(
                response.optString("reason"))) {
            ReplayVideo.failed(context, id, "interrupted");
        }
    }

    /**
     * Performs the queued launch on the UI thread. It stops if the UI is not available, then under
     * ProductSession.LOCK re-checks ownership and generation and requires ReplayVideo.launchQueued
     * to agree before starting the activity. The calling thread waits without a time limit, any
     * exception is rethrown here, and the result is true only when the activity was started.
     */
    private static boolean launchQueuedVideo(
            Context context,
            Activity activity,
            Intent intent,
            JSONObject row,
            BooleanSupplier queueUiAvailable) throws Exception {
        String id = row.getString("id");
        CountDownLatch done = new CountDownLatch(1);
        Exception[] failure = new Exception[1];
        boolean[] launched = new boolean[1];
        activity.runOnUiThread(() -> {
            try {
                if (!queueUiAvailable.getAsBoolean()) return;
                synchronized (ProductSession.LOCK) {
                    if (queuedOwner(context, row) && resourceGeneration(context) ==
                            row.getJSONObject("pending").getLong("generation")) {
                        if (!ReplayVideo.launchQueued(context, id)) return;
                        activity.finishActivity(7421);
                        activity.startActivityForResult(intent, 7421);
                        launched[0] = true;
                    } else {
                        // An owner or generation that changed between queueing and launch fails
                        // the row here instead of launching under different credentials or
                        // resources.
                        ReplayVideo.failed(context, id, "interrupted");
                    }
                }
            } catch (Exception error) {
                failure[0] = error;
            } finally {
                done.countDown();
            }
        });
        done.await();
        if (failure[0] != null) throw failure[0];
        return launched[0];
    }

    /**
     * Formats a three-part version as "a.b.c" only when every part has 1 to 4 digits. For example,
     * [1, 2, 3] gives "1.2.3"; a missing array, another length, or a part such as 12345 gives
     * "unknown".
     */
    private static String replayVersion(BattleRecord record) {
        if (record.replayVersion == null || record.replayVersion.length != 3)
            return "unknown";
        String value = record.replayVersion[0] + "." +
                record.replayVersion[1] + "." + record.replayVersion[2];
        return value.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")
                ? value : "unknown";
    }

    /**
     * Loads the stored battle for an account and record; a missing row or any read or parse error
     * yields null, which replayStart replaces with an empty record.
     */
    private static BattleRecord stored(
            Context context,
            String account,
            String record) {
        try (BattleStore store = new BattleStore(context);
             Cursor cursor = store.getReadableDatabase().rawQuery(
                     "SELECT own_slot,raw_json FROM battles WHERE account_id=? AND record_id=?",
                     new String[]{account, record})) {
            if (!cursor.moveToFirst()) return null;
            return new BattleRecord(record, 0, cursor.getInt(0),
                    new JSONObject(cursor.getString(1)));
        } catch (Exception error) {
            return null;
        }
    }
    /**
     * Cancels a resource download, but only for the preparation that owns it. It is synchronized
     * on the class, like the resource methods, so ownership cannot change halfway through.
     * cancelIfGeneration is given the owner's generation, so a newer download is not cancelled.
     */
    private static synchronized String replayCancel(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "preparationId");
        if (request.has("preparationId") && !request.isNull("preparationId")) {
            Object raw = request.opt("preparationId");
            // An explicit null is allowed and reads as an empty id, which never owns anything, so
            // the call answers "none".
            if (!(raw instanceof String) || ((String) raw).length() > 64) {
                throw new CampCoreService.BadRequest();
            }
        }
        String preparation = request.optString("preparationId", "");
        if (!ownsResource(context, preparation)) {
            return CampCoreEnvelope.rejected("none", "没有可取消的回放准备。");
        }
        if (ReplayResources.playing(context)) {
            return CampCoreEnvelope.rejected(
                    "not_cancellable", "回放已在播放，无法取消。");
        }
        ReplayResources resources = new ReplayResources(context);
        String phase = resources.phase();
        if (!resourceActive(phase == null ? "" : phase)) {
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", false)
                    .put("reason", "none")
                    .put("message", "没有可取消的回放准备。"));
        }
        try {
            if (!resources.cancelIfGeneration(resourceGeneration)) {
                return CampCoreEnvelope.rejected("none", "没有可取消的回放准备。");
            }
            // After a successful cancel, both the in-memory owner and its persisted copy are
            // cleared, so attachResource cannot restore the cancelled owner.
            resourcePreparation = "";
            resourceSource = "";
            resourceGeneration = -1L;
            context.getSharedPreferences("replay-resource-owner",
                            Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception error) {
            return CampCoreEnvelope.fail("INTERNAL",
                    message(error, "取消失败，请稍后重试。"));
        }
        return CampCoreEnvelope.ok(new JSONObject()
                .put("accepted", true)
                .put("message", "已取消回放准备。"));
    }

    /**
     * Tells whether an app update newer than the installed one is offered in a fresh cached
     * manifest. With check set it also starts a forced check but does not wait for it; the reply
     * is built from whatever manifest is cached at this moment.
     */
    private static String replayUpdateOffer(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "check");
        boolean check = flag(request, "check");
        AppUpdater updater = new AppUpdater(context);
        if (check) {
            updater.check(true, ignored -> {
            });
        }
        UpdateManifest manifest = updater.cached();
        boolean offered = manifest != null && manifest.app != null &&
                updater.fresh() && manifest.app.code >
                AppUpdater.version(context, "cn.vallanor.app");
        JSONObject body = new JSONObject().put("offered", offered);
        if (offered) {
            body.put("version", manifest.app.version)
                    .put("code", manifest.app.code);
        }
        return CampCoreEnvelope.ok(body);
    }

    /**
     * Sends a failure report for a replay and waits up to 45 seconds for the outcome. Only
     * whitelisted codes are accepted. The local replay JSON and its hash are attached when the
     * file is within the size cap and parses; otherwise the report is sent without it.
     */
    private static String replayReport(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "accountId", "recordId", "preparationId", "code");
        String account = account(request), record = record(request);
        String preparation = text(request, "preparationId", 64);
        String code = text(request, "code", 80);
        if (!REPORTABLE.contains(code)) throw new CampCoreService.BadRequest();
        JSONObject json = null;
        try {
            File output = ReplayFiles.file(context, account, record);
            if (output.isFile() && output.length() > 0L &&
                    output.length() <= REPLAY_LIMIT) {
                byte[] raw = Files.readAllBytes(output.toPath());
                json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                json.put("_replaySha256", CloudApi.sha256(raw));
            }
        } catch (Exception ignored) {
        }
        CountDownLatch done = new CountDownLatch(1);
        // Report outcome: 1 accepted, 2 rate limited, anything else failed.
        int[] result = new int[]{3};
        ReplayReport.submit(context.getApplicationContext(), preparation,
                new DiagnosticLog.ReplayFailure(code, "回放未能完成", null), json,
                outcome -> {
                    result[0] = outcome;
                    done.countDown();
                });
        boolean reported;
        try {
            reported = done.await(REPORT_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            reported = false;
        }
        // A timeout or interruption always ends as "failed", even if the submit later succeeds;
        // "rate_limited" is used only for an outcome of 2 that arrived in time.
        boolean accepted = reported && result[0] == 1;
        JSONObject body = new JSONObject().put("accepted", accepted);
        if (!accepted) {
            body.put("reason", reported && result[0] == 2
                    ? "rate_limited" : "failed");
        }
        return CampCoreEnvelope.ok(body);
    }

    /**
     * Writes through a temporary file in the same directory, calls fsync, then renames it over the
     * target, so the target is replaced only by a complete write. A failed rename deletes the
     * temporary file and throws.
     */
    private static void save(File output, byte[] value) throws IOException {
        File parent = output.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("无法创建临时回放目录");
        }
        File temporary = File.createTempFile("replay-", ".tmp", parent);
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(value);
            stream.getFD().sync();
        } catch (IOException error) {
            temporary.delete();
            throw error;
        }
        if (!temporary.renameTo(output)) {
            temporary.delete();
            throw new IOException("临时回放保存失败");
        }
    }

    /**
     * Picks the busy text: an export running in the background takes precedence over plain
     * playback.
     */
    static String busyMessage(Context context) {
        return ReplayVideo.busy(context)
                ? "正在后台导出回放视频，完成后再试。"
                : "回放已在播放，请先退出。";
    }

    /**
     * Returns the latest export for a battle, or an empty ok body when the account is not
     * authorized or no valid row exists. An empty body rather than an error is the client's signal
     * for "no video".
     */
    private static String replayVideoLatest(
            Context context,
            Activity activity,
            JSONObject request) throws Exception {
        exact(request, "accountId", "recordId");
        String account = account(request), record = record(request);
        ReplayVideo.reconcile(context, activity);
        String scope = replayScope(cloud(context));
        JSONObject body = new JSONObject();
        if (!ReplayPrepareActivity.runAuthorized(context, scope, account))
            return CampCoreEnvelope.ok(body);
        JSONObject row = ReplayVideo.forBattle(context, scope, account, record);
        if (row == null || !ReplayVideo.valid(row.optString("id")))
            return CampCoreEnvelope.ok(body);
        String state = row.optString("state");
        ReplayVideo.report(context, row.optString("id"));
        return CampCoreEnvelope.ok(withProgress(body.put("id", row.optString("id"))
                .put("state", state).put("seen", row.optBoolean("seen", false)), row, state));
    }

    /**
     * Progress fields are added only for running rows that record progress; for all other states
     * the body is returned unchanged.
     */
    private static JSONObject withProgress(JSONObject body, JSONObject row, String state)
            throws Exception {
        if (!"running".equals(state) || !row.has("progress")) return body;
        return body.put("progress", row.optDouble("progress", 0.0))
                .put("remainingMs", row.optLong("remaining_ms", 0L))
                .put("saving", row.optBoolean("saving", false));
    }

    /**
     * Handles status and share for one export id. Status reports "missing" for rows the caller
     * does not own, so other accounts' rows are hidden. Sharing needs ownership, a live page, a
     * saved row and a URI that can still be opened.
     */
    private static String replayVideo(
            Context context,
            Activity activity,
            String action,
            JSONObject request) throws Exception {
        exact(request, "id");
        String id = request.optString("id");
        if (!ReplayVideo.valid(id)) throw new CampCoreService.BadRequest();
        if ("replayVideoStatus".equals(action)) ReplayVideo.reconcile(context, activity);
        JSONObject row = ReplayVideo.status(context, id);
        boolean owned = ownsVideo(context, row);
        if ("replayVideoStatus".equals(action)) {
            String state = owned ? row.optString("state") : "missing";
            if (owned) ReplayVideo.report(context, id);
            return CampCoreEnvelope.ok(withProgress(new JSONObject().put("state", state)
                    .put("seen", owned && row.optBoolean("seen")), row, state));
        }
        if (!owned || activity == null || activity.isFinishing() ||
                !"saved".equals(row.optString("state"))) {
            return CampCoreEnvelope.fail("STALE", "请从相册打开视频后分享");
        }
        Uri uri = Uri.parse(row.getString("uri"));
        // The descriptor is opened only to confirm the media still exists and is closed right
        // away; a null result or FileNotFoundException means it was removed.
        try (ParcelFileDescriptor ignored = context.getContentResolver()
                .openFileDescriptor(uri, "r")) {
            if (ignored == null) return CampCoreEnvelope.fail("STALE", "视频已从相册移除");
        } catch (FileNotFoundException missing) {
            return CampCoreEnvelope.fail("STALE", "视频已从相册移除");
        }
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("回放视频", uri));
        activity.startActivity(Intent.createChooser(intent, "分享视频"));
        return CampCoreEnvelope.ok(new JSONObject());
    }

    /**
     * A row is owned when its account id is valid, it matches the current scope and account, and
     * the account is still authorized.
     */
    private static boolean ownsVideo(Context context, JSONObject row) throws Exception {
        String account = row.optString("account");
        String scope = replayScope(cloud(context));
        return CampCoreValidation.validGameId(account) && ReplayVideo.ownedBy(
                row, scope, account, null) &&
                ReplayPrepareActivity.runAuthorized(context, scope, account);
    }

    /**
     * Polls resource download state and, optionally, a playback request. The local preparationId
     * holds the playbackRequestId, which must have the lowercase UUID form; the preparationId
     * field is the resource owner and is checked only for canCancel.
     */
    private static String replayStatus(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "preparationId", "playbackRequestId");
        String preparationId = request.optString("playbackRequestId", "");
        if (request.has("playbackRequestId") &&
                !preparationId.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")) {
            throw new CampCoreService.BadRequest();
        }
        String owner = "";
        if (request.has("preparationId") && !request.isNull("preparationId")) {
            Object raw = request.opt("preparationId");
            if (!(raw instanceof String)) throw new CampCoreService.BadRequest();
            owner = (String) raw;
            if (owner.length() > 64) throw new CampCoreService.BadRequest();
        }
        ReplayResources resources = new ReplayResources(context);
        JSONObject ready = null;
        try {
            ready = ReplayResources.ready(context);
        } catch (Exception ignored) {
        }
        // Phase mapping: ready files always give "ready"; a stored "ready" without ready files
        // gives "idle"; waiting and verifying become "checking"; an empty phase becomes "idle".
        // For example, stored "verifying" with no ready files is reported as "checking".
        String phase = resources.phase();
        if (phase == null) phase = "";
        if (ready != null) phase = "ready";
        else if ("ready".equals(phase)) phase = "idle";
        if ("waiting".equals(phase) || "verifying".equals(phase)) phase = "checking";
        if (phase.isEmpty()) phase = "idle";
        JSONObject body = new JSONObject();
        if (!owner.isEmpty()) body.put("preparationId", owner);
        body.put("game", ReplayResources.gameStatus(context))
                .put("phase", phase)
                .put("received", Math.max(0L, resources.received()));
        long total = resources.total();
        // An unknown total is filled from describe() when the manager can prepare, so the size can
        // be shown before the download begins.
        if (total <= 0L && resources.canPrepare()) {
            try {
                total = resources.describe().getLong("bytes");
            } catch (Exception ignored) {
            }
        }
        body.put("total", Math.max(0L, total));
        // requiredSpace adds 2L << 30 = 2,147,483,648 bytes to the download size. For example, a
        // total of 500,000,000 gives 2,647,483,648; an unknown total gives 0.
        body.put("requiredSpace", total <= 0L ? 0L : total + (2L << 30));
        boolean playing = ReplayResources.playing(context);
        // reclaim runs only when nothing is playing.
        if (!playing) ReplayRun.reclaim(context);
        body.put("playing", playing);
        if (!preparationId.isEmpty()) {
            ReplayRun.PlaybackStatus playback = ReplayRun.playbackStatus(preparationId);
            body.put("playbackPending", playback.pending());
            if (playback.failure() != null) {
                body.put("playbackFailure",
                        new JSONObject().put("message", playback.failure()));
            }
        }
        // canCancel uses the same conditions replayCancel checks: not playing, a download active,
        // and the given preparation owning it.
        body.put("canCancel",
                !playing && resourceActive(resources.phase()) &&
                        ownsResource(context, owner));
        body.put("generation", context.getSharedPreferences("replay-resources",
                Context.MODE_PRIVATE).getLong("generation", 0L));
        // A failed download gets an error block whose code tells network failures apart; the
        // stored error text is used as the message when present.
        if ("failed".equals(phase)) {
            String error = resources.error();
            body.put("error", new JSONObject()
                    .put("code", resources.errorNetwork()
                            ? "replay_network_failed" : "replay_failed")
                    .put("message", error == null ? "" : error));
            body.put("message", error == null ? "回放资源下载失败，请重试。" : error);
        } else {
            body.put("message", "ready".equals(phase) ? "回放资源已就绪" : "正在准备回放资源");
        }
        return CampCoreEnvelope.ok(body);
    }

    /**
     * Snapshot of resource state used by replayPrepare. The game catalog is refreshed first, the
     * same ready and idle mapping as replayStatus is applied without "checking", and ready is
     * reported as a boolean.
     */
    static JSONObject resources(Context context) throws Exception {
        InstalledGameCatalog.refresh(context);
        ReplayResources resources = new ReplayResources(context);
        JSONObject ready = null;
        try {
            ready = ReplayResources.ready(context);
        } catch (Exception ignored) {
        }
        String phase = resources.phase();
        if (phase == null) phase = "";
        if (ready != null) phase = "ready";
        else if ("ready".equals(phase)) phase = "idle";
        if (phase.isEmpty()) phase = "idle";
        JSONObject body = new JSONObject()
                .put("game", ReplayResources.gameStatus(context))
                .put("ready", ready != null).put("phase", phase)
                .put("received", Math.max(0L, resources.received()));
        long total = resources.total();
        if (total <= 0L && resources.canPrepare()) {
            try {
                total = resources.describe().getLong("bytes");
            } catch (Exception ignored) {
            }
        }
        body.put("total", Math.max(0L, total))
                .put("requiredSpace", total <= 0L ? 0L : total + (2L << 30));
        return body;
    }

    /**
     * Reads or saves the feedback draft. A save needs a description of 1 to 4096 UTF-16 units and
     * at most 2000 code points. For example, 2001 emoji take 4002 units, pass the first limit, and
     * fail the second. A read uses an empty text, which passes the length check.
     */
    private static String feedbackDraft(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "action", "description");
        String action = text(request, "action", 16);
        if (!"read".equals(action) && !"save".equals(action)) {
            throw new CampCoreService.BadRequest();
        }
        String text = "save".equals(action)
                ? text(request, "description", 4096) : "";
        if (text.codePointCount(0, text.length()) > 2000) {
            return CampCoreEnvelope.fail(
                    "BAD_REQUEST", "请填写1至2000字的问题描述");
        }
        // Saving is refused while a submission runs, so the draft cannot change under it.
        if ("save".equals(action) && CampCoreS1FeedbackExtra.submitting()) {
            return CampCoreEnvelope.rejected("busy", "正在提交反馈，请稍候。");
        }
        // DRAFT_LOCK serializes loading, changing and saving the draft with other holders of that
        // lock. The draft is written only when the text actually differs.
        synchronized (CampCoreS1FeedbackExtra.DRAFT_LOCK) {
            FeedbackDraft draft;
            try {
                draft = new FeedbackDraft(context);
            } catch (Exception error) {
                return CampCoreEnvelope.fail(
                        "INTERNAL", message(error, "反馈暂存失败"));
            }
            if ("save".equals(action) && !text.equals(draft.description)) {
                draft.description = text;
                draft.changed();
                try {
                    draft.save();
                } catch (Exception error) {
                    return CampCoreEnvelope.fail(
                            "INTERNAL", message(error, "反馈暂存未保存，请重试"));
                }
            }
            return CampCoreEnvelope.ok(CampCoreS1FeedbackExtra.draftBody(draft));
        }
    }

    /**
     * Opens the binding activity for a new attempt. The mode and channel are resolved and checked
     * for agreement, then the page, the running sync and the cloud sign-in are checked. Under
     * BIND_LOCK any running flow is taken over and the attempt begins. The activity is started on
     * the UI thread with a 3-second wait, and the reply waits for the page to publish an attempt
     * id and generation.
     */
    private static String bindStart(
            Context context,
            Activity activity,
            JSONObject request) throws Exception {
        exact(request, "channel", "mode", "expectedAccount",
                "expectedAccountId");
        String mode = mode(request);
        // Both QQ modes map to the "qq" channel; a channel sent in the request must match that
        // derived channel.
        String channel = "wechat".equals(mode) ? "wechat" : "qq";
        if (request.has("channel") && !request.isNull("channel") &&
                !channel.equals(text(request, "channel", 8))) {
            throw new CampCoreService.BadRequest();
        }
        String expected = expected(request);
        if (activity == null || activity.isFinishing()) {
            return CampCoreEnvelope.fail(
                    "STALE", "页面已关闭，请重新打开绑定页。");
        }
        if (SyncEngine.running()) {
            return CampCoreEnvelope.rejected("busy", "请等待本次同步结束");
        }
        // With cloud sync enabled but no session, binding is blocked with needsSignIn rather than
        // failing.
        if (CloudSync.enabled(context) && cloud(context) == null) {
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", false)
                    .put("reason", "blocked")
                    .put("needsSignIn", true)
                    .put("message", "请先登录营地账号，再发起游戏账号绑定。"));
        }
        String request_id = DiagnosticLog.newId();
        Intent intent = new Intent(activity, CampCoreBindActivity.class)
                .putExtra("camp_core_request", request_id)
                .putExtra("camp_core_channel", channel)
                .putExtra("camp_core_mode", mode)
                .putExtra("expected_account", expected);
        synchronized (BIND_LOCK) {
            if (CampCoreBindActivity.running(context)) {
                // Only a "released" take-over lets the new attempt proceed; "saving" gets its own
                // message because the previous authorization is still being stored.
                String result = CampCoreBindActivity.takeOver(context);
                if (!"released".equals(result)) {
                    DiagnosticLog.event(request_id,
                            "bind_start_busy", 0L);
                    return CampCoreEnvelope.rejected("busy",
                            "saving".equals(result)
                                    ? "授权正在保存，请稍候。"
                                    : BIND_BUSY);
                }
                DiagnosticLog.event(request_id,
                        "bind_start_replaced", 0L);
            }
            CampCoreBindActivity.begin(context, request_id, channel, mode, expected);
        }
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        activity.runOnUiThread(() -> {
            try {
                activity.startActivity(intent);
            } catch (Exception error) {
                failure.set(error);
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(3L, TimeUnit.SECONDS)) {
                failure.set(new IllegalStateException("timeout"));
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            failure.set(error);
        }
        // If the activity could not be started in time, the attempt is abandoned so that it does
        // not stay registered as running.
        if (failure.get() != null) {
            CampCoreBindActivity.abandon(context, request_id);
            return CampCoreEnvelope.fail(
                    "INTERNAL", "绑定页面未能打开，请重试");
        }
        JSONObject page = CampCoreBindActivity.await(context, request_id);
        String attempt = page == null ? "" : page.optString("attempt", "");
        long generation = page == null ? -1L :
                page.optLong("generation", -1L);
        // A page that published no attempt or generation is abandoned and the flow is cancelled.
        // The page's message is passed on when it has one.
        if (attempt.isEmpty() || generation < 0L) {
            CampCoreBindActivity.abandon(context, request_id);
            CampCoreBindActivity.cancel();
            String message = page == null ? "" :
                    page.optString("message", "");
            return CampCoreEnvelope.ok(new JSONObject()
                    .put("accepted", false)
                    .put("reason", "blocked")
                    .put("message", message.isEmpty()
                            ? BIND_BUSY : message));
        }
        return CampCoreEnvelope.ok(new JSONObject()
                .put("accepted", true)
                .put("attemptId", attempt)
                .put("generation", generation)
                .put("channel", channel)
                .put("mode", mode)
                .put("message", greeting(mode)));
    }

    /**
     * An explicit mode wins; otherwise "wechat" maps to "wechat" and "qq" maps to "qq_qr".
     * Anything outside wechat, qq_qr and qq_password, including nothing at all, is a BadRequest.
     */
    private static String mode(JSONObject request) throws CampCoreService.BadRequest {
        String value = request.has("mode") && !request.isNull("mode")
                ? text(request, "mode", 12) : "";
        if (value.isEmpty()) {
            String channel = request.has("channel") && !request.isNull("channel")
                    ? text(request, "channel", 8) : "";
            value = "wechat".equals(channel) ? "wechat"
                    : "qq".equals(channel) ? "qq_qr" : "";
        }
        if (!"wechat".equals(value) && !"qq_qr".equals(value) &&
                !"qq_password".equals(value)) {
            throw new CampCoreService.BadRequest();
        }
        return value;
    }

    /**
     * Both expected-account fields may be sent, but they must then be equal. Whichever is present
     * is returned, and an empty string when neither is.
     */
    private static String expected(JSONObject request)
            throws CampCoreService.BadRequest {
        String numeric = gameId(request, "expectedAccount");
        String explicit = gameId(request, "expectedAccountId");
        if (!numeric.isEmpty() && !explicit.isEmpty() &&
                !numeric.equals(explicit)) {
            throw new CampCoreService.BadRequest();
        }
        return numeric.isEmpty() ? explicit : numeric;
    }

    /**
     * An absent or null field yields ""; a present value must be a string that passes validGameId,
     * otherwise the request is bad.
     */
    private static String gameId(JSONObject request, String name)
            throws CampCoreService.BadRequest {
        if (request.has(name) && !request.isNull(name)) {
            Object value = request.opt(name);
            if (value instanceof String && CampCoreValidation.validGameId(
                    (String) value)) return (String) value;
            throw new CampCoreService.BadRequest();
        }
        return "";
    }

    private static String greeting(String mode) {
        switch (mode) {
            case "wechat":
                return "请在微信完成授权，返回应用后自动读取。";
            case "qq_password":
                return "请在 QQ登录页使用账号密码完成授权，返回应用后自动读取。";
            default:
                return "请在 QQ窗口中完成授权，返回应用后自动读取。";
        }
    }

    /**
     * Reading a callback is not supported; the reply is a fixed not-accepted body with the
     * return-to-app hint.
     */
    private static String bindReadCallback() throws Exception {
        return CampCoreEnvelope.ok(new JSONObject()
                .put("accepted", false)
                .put("reason", "unsupported")
                .put("message", "请在微信完成授权，返回应用后自动读取。"));
    }

    /**
     * Long-polls the status of a binding attempt for up to 30 seconds, checking every 150 ms until
     * something changes. The answer is taken from the first source that applies: a published
     * non-starting state, the waiting session, a published starting state, a recorded
     * cancellation, or finally a state derived from the load error. For example, waitForMs 2000
     * allows about 14 checks.
     */
    private static String bindStatus(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "attemptId", "generation", "waitForMs");
        String id = attempt(request);
        long generation = number(request, "generation", -1L);
        if (generation < 0L) throw new CampCoreService.BadRequest();
        long wait = number(request, "waitForMs", 0L);
        if (wait > 30_000L) throw new CampCoreService.BadRequest();
        long deadline = SystemClock.elapsedRealtime() + wait;
        WechatBindingSession.Waiting waiting = null;
        String reason = null;
        JSONObject published = null;
        do {
            try {
                waiting = WechatBindingSession.load(context, id, generation);
                reason = null;
            } catch (Exception error) {
                // A storage failure ends the poll at once as INTERNAL; any other load error just
                // means no waiting session, and its reason is kept for the fallback reply.
                reason = WechatBindingSession.reason(error);
                if ("storage_failed".equals(reason)) {
                    return CampCoreEnvelope.fail(
                            "INTERNAL", reason);
                }
                waiting = null;
            }
            published = CampCoreBindActivity.published(context, id, generation);
            // && binds tighter than ||: the poll ends when a published state is settled or past
            // "starting", or when the waiting session left "awaiting".
            boolean changed = published != null &&
                    (CampCoreBindActivity.settled(published.optString("state")) ||
                            !"starting".equals(published.optString("state"))) ||
                    (waiting != null && !"awaiting".equals(waiting.status));
            if (wait > 0L && !changed &&
                    SystemClock.elapsedRealtime() < deadline) {
                Thread.sleep(150L);
                continue;
            }
            break;
        } while (true);
        JSONObject body = new JSONObject()
                .put("attemptId", id)
                .put("generation", generation);
        if (published != null && !"starting".equals(published.optString("state")))
            return publishedStatus(context, body, published, waiting);
        if (waiting != null) {
            // While only the session exists, the exchanging and delivered states are reported as
            // "authorized" and everything else as "waiting".
            return CampCoreEnvelope.ok(body
                    .put("state", "exchanging".equals(waiting.status) ||
                            "delivered".equals(waiting.status)
                            ? "authorized" : "waiting")
                    .put("phase", "")
                    .put("qrAvailable",
                            !WechatBindingSession.existingQr(
                                    context, waiting).isEmpty())
                    .put("expiresAtMs", expiresAt(waiting))
                    .put("retryable", false));
        }
        if (published != null) {
            return publishedStatus(context, body, published, null);
        }
        JSONObject cancelled = CampCoreBindActivity.cancelledSince(
                context, id, generation);
        if (cancelled != null) {
            return publishedStatus(context, body, cancelled, null);
        }
        return CampCoreEnvelope.ok(body
                .put("state", state(reason))
                .put("qrAvailable", false)
                .put("expiresAtMs", 0)
                .put("retryable", false)
                .put("reason", reason == null ? "no_active_attempt" : reason));
    }

    /**
     * Copies the published attempt state into the reply, showing "starting" as "waiting" and
     * filling defaults for missing fields. A QR image is reported only when a waiting session
     * still has one. Candidate account fields are added only when a candidate exists, with the
     * account id used as the name when the name is empty.
     */
    private static String publishedStatus(
            Context context,
            JSONObject body,
            JSONObject published,
            WechatBindingSession.Waiting waiting) throws Exception {
        String state = published.optString("state", "waiting");
        body.put("state", "starting".equals(state) ? "waiting" : state)
                .put("phase", published.optString("phase", ""))
                .put("mode", published.optString("mode", ""))
                .put("channel", published.optString("channel", ""))
                .put("expectedAccount", published.optString("expected", ""))
                .put("qrAvailable", waiting != null &&
                        !WechatBindingSession.existingQr(context, waiting).isEmpty())
                .put("expiresAtMs", published.optLong("expiresAtMs", 0L))
                .put("retryable", published.optBoolean("retryable", false))
                .put("slow", published.optBoolean("slow", false))
                .put("returnedWithoutResult",
                        published.optBoolean("returnedWithoutResult", false))
                .put("archiveLoginRequired",
                        published.optBoolean("archiveLoginRequired", false))
                .put("archiveBlocked",
                        published.optBoolean("archiveBlocked", false))
                .put("archiveConfirmed",
                        published.optBoolean("archiveConfirmed", false))
                .put("confirmedCount",
                        published.optInt("confirmedCount", 0))
                .put("cloudEnabled",
                        published.optBoolean("cloudEnabled", false));
        copy(published, body, "reason");
        copy(published, body, "message");
        String account = published.optString("candidateAccount", "");
        if (!account.isEmpty()) {
            String name = published.optString("candidateName", "");
            body.put("candidateAccount", account)
                    .put("candidateName", name.isEmpty() ? account : name)
                    .put("warning", published.optString("warning", ""))
                    .put("loadedCount", published.optInt("loadedCount", 0))
                    .put("account", new JSONObject()
                            .put("id", account)
                            .put("name", name.isEmpty() ? account : name));
        }
        return CampCoreEnvelope.ok(body);
    }

    /**
     * Copies a text field only when it is non-empty, so an absent value is never sent as "".
     */
    private static void copy(
            JSONObject source,
            JSONObject target,
            String key) throws Exception {
        String value = source.optString(key, "");
        if (!value.isEmpty()) target.put(key, value);
    }

    /**
     * Converts an expiry measured on the elapsedRealtime clock into wall-clock milliseconds; an
     * expiry in the past gives the current time. For example, 10 seconds left gives now + 10,000.
     */
    private static long expiresAt(
            WechatBindingSession.Waiting waiting) {
        long remaining = waiting.expires - SystemClock.elapsedRealtime();
        return System.currentTimeMillis() +
                Math.max(0L, remaining);
    }

    /**
     * A load-error reason becomes a client state: no reason means "waiting", known reasons map to
     * saved, cancelled or failed, and any other reason means "expired".
     */
    private static String state(String reason) {
        if (reason == null) return "waiting";
        switch (reason) {
            case "consumed":
                return "saved";
            case "cancelled":
                return "cancelled";
            case "expected_account_mismatch":
            case "sdk_response_invalid":
                return "failed";
            default:
                return "expired";
        }
    }

    /**
     * Confirms the candidate account. A not_confirmable answer is refined to busy when the attempt
     * is already saving or saved; unknown results are reported as a finished flow.
     */
    private static String bindConfirm(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "attemptId", "generation");
        String id = attempt(request);
        long generation = number(request, "generation", -1L);
        if (generation < 0L) throw new CampCoreService.BadRequest();
        String result = CampCoreBindActivity.confirm(id, generation);
        switch (result) {
            case "accepted":
                return CampCoreEnvelope.accepted("正在保存游戏账号，请稍候。");
            case "not_confirmable": {
                JSONObject pending = CampCoreBindActivity.published(
                        context, id, generation);
                String state = pending == null ? ""
                        : pending.optString("state");
                return "saving".equals(state) || "saved".equals(state) ||
                        "saved_unconfirmed".equals(state)
                        ? CampCoreEnvelope.rejected(
                        "busy", "游戏账号已提交保存，请稍候。")
                        : CampCoreEnvelope.rejected(
                        "not_confirmable", "当前没有待确认的游戏账号，请重新连接。");
            }
            case "failed":
                return CampCoreEnvelope.fail(
                        "INTERNAL", "保存未完成，请重试。");
            default:
                return CampCoreEnvelope.fail(
                        "STALE", "绑定流程已结束，请重新连接。");
        }
    }

    /**
     * Asks the binding flow to retry the archive upload, mapping its answer to accepted, nothing
     * to retry, failed, or a finished flow.
     */
    private static String bindRetryArchive(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "attemptId", "generation");
        String id = attempt(request);
        long generation = number(request, "generation", -1L);
        if (generation < 0L) throw new CampCoreService.BadRequest();
        switch (CampCoreBindActivity.retryArchive(id, generation)) {
            case "accepted":
                return CampCoreEnvelope.accepted("正在重试上传，请稍候。");
            case "not_archive_error":
                return CampCoreEnvelope.rejected(
                        "not_archive_error", "当前没有等待确认的归档。");
            case "failed":
                return CampCoreEnvelope.fail(
                        "INTERNAL", "重试上传未完成，请重试。");
            default:
                return CampCoreEnvelope.fail(
                        "STALE", "绑定流程已结束，请重新连接。");
        }
    }

    /**
     * Cancels an attempt in a fixed order of checks. A session that is exchanging is busy. A
     * published saving state cannot be cancelled. A settled attempt is only cleared and dismissed.
     * No session and no published state means nothing to cancel. If cancel() reports saving, the
     * attempt cannot be cancelled; otherwise the session is cleared and the attempt is marked
     * cancelled.
     */
    private static String bindCancel(
            Context context,
            JSONObject request) throws Exception {
        exact(request, "attemptId", "generation");
        String id = attempt(request);
        long generation = number(request, "generation", -1L);
        if (generation < 0L) throw new CampCoreService.BadRequest();
        WechatBindingSession.Waiting waiting = null;
        try {
            waiting = WechatBindingSession.load(context, id, generation);
        } catch (Exception error) {
            String reason = WechatBindingSession.reason(error);
            if ("storage_failed".equals(reason)) {
                return CampCoreEnvelope.fail("INTERNAL", reason);
            }
        }
        if (waiting != null && "exchanging".equals(waiting.status)) {
            DiagnosticLog.event(id, "bind_cancel_busy", 0L);
            return bindCancelled("busy", "");
        }
        JSONObject active = CampCoreBindActivity.published(context, id, generation);
        if (active != null) {
            String state = active.optString("state");
            if ("saving".equals(state)) {
                DiagnosticLog.event(id, "bind_cancel_saving", 0L);
                return bindCancelled(
                        "not_cancellable", "授权正在保存，请稍候。");
            }
            if (CampCoreBindActivity.settled(state)) {
                if (waiting != null)
                    WechatBindingSession.clear(context, id);
                CampCoreBindActivity.dismiss(id);
                return bindCancelled("none", "");
            }
        }
        if (waiting == null && active == null) {
            return bindCancelled("none", "");
        }
        if ("saving".equals(CampCoreBindActivity.cancel())) {
            DiagnosticLog.event(id, "bind_cancel_saving", 0L);
            return bindCancelled("not_cancellable",
                    "授权正在保存，请稍候。");
        }
        if (waiting != null) WechatBindingSession.clear(context, id);
        CampCoreBindActivity.cancelled(context, id);
        return CampCoreEnvelope.ok(new JSONObject()
                .put("accepted", true)
                .put("message", "已取消本次绑定。"));
    }

    /**
     * Builds a not-accepted ok reply with a reason, adding the message only when it is non-empty.
     */
    private static String bindCancelled(
            String reason,
            String message) throws Exception {
        JSONObject body = new JSONObject()
                .put("accepted", false)
                .put("reason", reason);
        if (!message.isEmpty()) body.put("message", message);
        return CampCoreEnvelope.ok(body);
    }

    /**
     * The "state" preferences hold the sync schedule, the viewed account and the entry-sync
     * confirmation read above.
     */
    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("state", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when cloud sync is off or the session cannot be loaded, so callers treat both
     * cases as not signed in.
     */
    private static ProductSession cloud(Context context) {
        if (!CloudSync.enabled(context)) return null;
        try {
            return CloudSync.session(context);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The schedule may be read or written only while entry sync has a scope and the requested
     * account is the one currently being viewed.
     */
    private static boolean planScoped(Context context, String account) {
        if (EntrySync.scope(context).isEmpty()) return false;
        String viewed = state(context).getString("viewed_account", "");
        return viewed != null && !viewed.isEmpty() && viewed.equals(account);
    }

    /**
     * True only when stored credentials exist and are not marked rejected; any vault error counts
     * as not authorized.
     */
    private static boolean authorized(Context context, String account) {
        try {
            AuthVault vault = new AuthVault(context);
            return vault.load(account) != null && !vault.rejected(account);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Three-way version of authorized for display: "missing", "needs_reauth" or "ok". A vault
     * error is reported as "missing".
     */
    private static String authorization(Context context, String account) {
        try {
            AuthVault vault = new AuthVault(context);
            if (vault.load(account) == null) return "missing";
            return vault.rejected(account) ? "needs_reauth" : "ok";
        } catch (Exception ignored) {
            return "missing";
        }
    }

    /**
     * Uses the exception message, or the fallback when it is null or empty.
     */
    private static String message(Exception error, String fallback) {
        String value = error.getMessage();
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * Checks the request against the listed field names, using the validation class's rules, and
     * turns its InvalidPayload into the BadRequest the dispatcher expects.
     */
    private static void exact(
            JSONObject object,
            String... names) throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(object, names);
        } catch (CampCoreValidation.InvalidPayload error) {
            throw new CampCoreService.BadRequest();
        }
    }

    /**
     * A missing accountId reads as "", which must still pass validGameId, so absence is rejected
     * like a malformed id.
     */
    private static String account(JSONObject object) throws CampCoreService.BadRequest {
        String value = object.optString("accountId", "");
        if (!CampCoreValidation.validGameId(value)) {
            throw new CampCoreService.BadRequest();
        }
        return value;
    }

    private static String record(JSONObject object) throws CampCoreService.BadRequest {
        String value = object.optString("recordId", "");
        if (!CampCoreValidation.validRecordId(value)) {
            throw new CampCoreService.BadRequest();
        }
        return value;
    }

    /**
     * Attempt ids are checked with the archive-id rules.
     */
    private static String attempt(JSONObject object)
            throws CampCoreService.BadRequest {
        String value = object.optString("attemptId", "");
        if (!CampCoreValidation.validArchiveId(value)) {
            throw new CampCoreService.BadRequest();
        }
        return value;
    }

    /**
     * The field must be a string of 1 to limit UTF-16 units; absent, null, empty or non-string
     * values are all BadRequest.
     */
    private static String text(
            JSONObject object,
            String name,
            int limit) throws CampCoreService.BadRequest {
        Object raw = object.opt(name);
        if (!(raw instanceof String)) throw new CampCoreService.BadRequest();
        String value = (String) raw;
        if (value.isEmpty() || value.length() > limit) {
            throw new CampCoreService.BadRequest();
        }
        return value;
    }

    /**
     * Requires a real JSON boolean; strings such as "true" are rejected.
     */
    private static boolean required(
            JSONObject object,
            String name) throws CampCoreService.BadRequest {
        Object value = object.opt(name);
        if (!(value instanceof Boolean)) throw new CampCoreService.BadRequest();
        return (Boolean) value;
    }

    /**
     * An optional boolean: absent or null reads as false, and a present value must be a real
     * boolean.
     */
    private static boolean flag(
            JSONObject object,
            String name) throws CampCoreService.BadRequest {
        return object.has(name) && !object.isNull(name) &&
                required(object, name);
    }

    /**
     * An optional whole number: absent or null gives the default. A present value must be a finite
     * integral number from 0 to 9,007,199,254,740,991, the largest integer a double holds exactly.
     * For example, 3.0 gives 3, while 3.5 or -1 are BadRequest, so a default of -1 can only come
     * from an absent field.
     */
    private static long number(
            JSONObject object,
            String name,
            long defaultValue) throws CampCoreService.BadRequest {
        if (!object.has(name) || object.isNull(name)) return defaultValue;
        Object value = object.opt(name);
        if (!(value instanceof Number)) throw new CampCoreService.BadRequest();
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number) ||
                number < 0.0 || number > 9_007_199_254_740_991.0) {
            throw new CampCoreService.BadRequest();
        }
        return (long) number;
    }
}
