/*
 * Keeps one MP4 replay export's life cycle as a JSON status in a single active slot file under the
 * app data directory. When a different export starts, the previous status is copied to its own
 * per-ID archive file. start writes a waiting or starting status, and launchQueued moves waiting
 * to starting. entered stamps the run ID and pid, and progress, stageGallery and
 * beginGalleryPublish update a running export. status, gallerySaved and failed move it to a
 * terminal state through writeState. reconcile turns a non-terminal status whose process is no
 * longer playing into an interruption, and profile separately picks an AVC encoder and output
 * size; mutators are synchronized on the class so read-modify-write steps on the slot do not
 * interleave in one process.
 */
package cn.vallanor.player;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.VideoCapabilities;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;
import android.view.WindowManager;
import android.view.WindowMetrics;

import cn.vallanor.app.DiagnosticLog;
import cn.vallanor.app.ReplayResources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persists the MP4 export life cycle.
 *
 * <p>{@code "waiting"}, {@code "starting"} and {@code "running"} are kept while an export is in
 * progress. The terminals {@code "saved"}, {@code "failed"}, {@code "cancelled"}, and
 * {@code "interrupted"} replace it atomically. {@link #reconcile} treats a non-terminal status
 * whose process is gone as interrupted.</p>
 *
 * <p>MP4 export requires Android 11; whether a quality and frame rate can be encoded is decided
 * from the display size and the AVC encoder capabilities.</p>
 */
public final class ReplayVideo {
    /** Request code of the export Activity. */
    public static final int ACTIVITY_REQUEST = 7421;
    /**
     * MIME type passed to getCapabilitiesForType while searching encoders in profile.
     */
    private static final String AVC = "video/avc";
    /** Export ID extra. */
    public static final String ID = "video_export_id";
    /** Export resolution extra. */
    public static final String QUALITY = "video_export_quality";
    /** Frame rate requested for the export. */
    public static final String FRAME_RATE = "video_export_frame_rate";

    /** Frame rate used when none is requested. */
    public static final int LEGACY_FRAME_RATE = 30;

    /**
     * Only static members; no instance is ever created.
     */
    private ReplayVideo() {}

    /**
     * Accepts exactly 32 lowercase hex characters, so uppercase or a null ID is rejected. IDs
     * become archive filenames as id + ".json", and forBattle filters the archive with the same
     * pattern, so only valid IDs ever map to files.
     */
    public static boolean valid(String id) {
        return id != null && id.matches("[0-9a-f]{32}");
    }

    /** Returns qualities supported by the device, ordered from lower to higher. */
    public static org.json.JSONArray options(android.content.Context context) {
        org.json.JSONArray values = new org.json.JSONArray();
        // Below API 30 nothing is offered, which matches profile's own API 30 check, since
        // getMaximumWindowMetrics needs that level.
        if (Build.VERSION.SDK_INT < 30) {
            return values;
        }
        for (int quality : new int[] { 720, 1080 }) {
            // A quality is offered if 30 fps works, or if 60 or 120 works even when 30 does not.
            // Each supports call repeats the full encoder search, so one quality can enumerate the
            // codec list up to three times.
            if (supports(context, quality, LEGACY_FRAME_RATE) || frameRates(context, quality).length() != 0) {
                values.put(quality);
            }
        }
        return values;
    }

    /** Returns the higher frame rates supported at the given quality. */
    public static org.json.JSONArray frameRates(
            android.content.Context context, int quality) {
        org.json.JSONArray values = new org.json.JSONArray();
        // 30 fps is not tested here because options checks it separately; an empty array means no
        // higher rate fits at this quality.
        for (int rate : new int[] { 60, 120 }) {
            if (supports(context, quality, rate)) {
                values.put(rate);
            }
        }
        return values;
    }

    /** Checks whether an AVC encoder can export the given quality and frame rate. */
    public static boolean supports(
            android.content.Context context, int quality, int frameRate) {
        // A null profile is the only way unsupported is signalled.
        return profile(context, quality, frameRate) != null;
    }

    /**
     * The AVC encoder, output size, frame rate and bitrate chosen for an export. Values are stored
     * as given; profile passes a bitrate already clamped to the encoder range.
     */
    static record VideoProfile(String encoder, Point size, int frameRate, int bitRate) {}

    /**
     * Returns null when below API 30, when quality is not 720 or 1080, when the rate is not 30, 60
     * or 120, when the display is too small, or when no encoder qualifies.
     */
    static VideoProfile profile(
            android.content.Context context, int quality, int frameRate) {
        if (Build.VERSION.SDK_INT < 30
                || (quality != 720 && quality != 1080)
                || (frameRate != LEGACY_FRAME_RATE && frameRate != 60
                        && frameRate != 120)) {
            return null;
        }
        // Maximum window bounds are used, and the min/max below make the result independent of the
        // current orientation.
        WindowMetrics windowMetrics = context.getSystemService(
                        WindowManager.class)
                .getMaximumWindowMetrics();
        Rect bounds = windowMetrics.getBounds();
        // The short side is treated as height and the long side as width. For example, 2400x1080
        // bounds give height 1080 and width 2400.
        int height = Math.min(bounds.width(), bounds.height());
        int width = Math.max(bounds.width(), bounds.height());
        // A device whose short side is 720 can never offer 1080.
        if (height < quality) {
            return null;
        }
        VideoProfile fallback = null;
        // Codecs are tried in list order; the first encoder that fully supports the size and rate
        // wins immediately.
        for (MediaCodecInfo codec :
                new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            try {
                if (!codec.isEncoder()) {
                    continue;
                }
                // getCapabilitiesForType throws IllegalArgumentException for a codec without AVC;
                // the catch below skips such a codec.
                CodecCapabilities caps = codec.getCapabilitiesForType(AVC);
                // The encoder must accept Surface input.
                boolean yuv = false;
                // The flag is ORed over every entry, so a single matching format is enough.
                for (int format : caps.colorFormats) {
                    yuv |= format == 0x7f000789;
                }
                if (!yuv) {
                    continue;
                }
                VideoCapabilities video = caps.getVideoCapabilities();
                // The short output side is quality rounded down to the width alignment, and the
                // long side keeps the display aspect ratio. With quality 1080 and alignment 16,
                // width is 1072. Then 1072 * 2400 / 1080 rounds to 2382, which is cut to 2368 by a
                // height alignment of 16.
                int outputWidth = quality - quality % video.getWidthAlignment();
                int outputHeight = (int) Math.round(outputWidth * (double) width / height);
                outputHeight -= outputHeight % video.getHeightAlignment();
                VideoProfile chosen = new VideoProfile(
                        codec.getName(),
                        new Point(outputWidth, outputHeight),
                        frameRate,
                        video.getBitrateRange()
                                .clamp(quality == 720 ? 6_000_000 : 12_000_000));
                // If the size and rate together fail, the loop moves on to the next codec.
                if (video.areSizeAndRateSupported(
                        chosen.size().x, chosen.size().y, frameRate)) {
                    return chosen;
                }
                // Debuggable emulator builds may use the software encoder at the size alone,
                // unless another encoder fully supports the rate.
                if (frameRate > LEGACY_FRAME_RATE && "ranchu".equals(Build.HARDWARE)
                        && (context.getApplicationInfo().flags
                                        & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                        && "c2.android.avc.encoder".equals(codec.getName())
                        && video.isSizeSupported(chosen.size().x, chosen.size().y)) {
                    // The fallback is only remembered here; a later codec that fully supports the
                    // rate still returns first.
                    fallback = chosen;
                }
            } catch (IllegalArgumentException ignored) {
                // A codec without usable AVC capabilities is skipped.
            }
        }
        // Null when no encoder qualified, either fully or through the fallback.
        return fallback;
    }

    /** Copies the export extras to another intent when the export ID is valid. */
    public static void forward(Intent source, Intent target) {
        // A missing or invalid ID copies nothing. Otherwise a missing quality becomes 0 and a
        // missing frame rate becomes 30.
        if (!valid(source.getStringExtra(ID))) {
            return;
        }
        target.putExtra(ID, source.getStringExtra(ID));
        target.putExtra(QUALITY, source.getIntExtra(QUALITY, 0));
        target.putExtra(FRAME_RATE, source.getIntExtra(FRAME_RATE, LEGACY_FRAME_RATE));
    }

    /**
     * The active slot; there is one per app, holding the newest export's status.
     */
    private static AtomicFile statusFile(Context context) {
        return new AtomicFile(
                new File(context.getApplicationInfo().dataDir,
                        "replay-video-result.json"));
    }

    /**
     * The archive copy of one export, named by its validated ID.
     */
    private static AtomicFile archivedFile(Context context, String id) {
        return new AtomicFile(new File(archive(context), id + ".json"));
    }

    /**
     * The archive directory is not created here; listFiles returns null while it does not exist.
     */
    private static File archive(Context context) {
        return new File(context.getApplicationInfo().dataDir,
                "replay-video-results");
    }

    /** Finds a current or previously archived token without exposing file details. */
    private static JSONObject find(Context context, String id) throws Exception {
        // Invalid IDs return null without touching storage.
        if (!valid(id)) {
            return null;
        }
        // The active slot takes priority, so an ID that is both active and archived resolves to
        // the live copy.
        JSONObject latest = latest(context);
        if (latest != null && id.equals(latest.optString("id"))) {
            return latest;
        }
        return read(archivedFile(context, id));
    }

    /** Returns the token's latest state, accepting currently running or archived exports. */
    public static JSONObject status(Context context, String id) throws Exception {
        // Never returns null; an unknown ID yields the state "missing". Read and parse errors
        // still propagate.
        JSONObject status = find(context, id);
        return status != null
                ? status
                : new JSONObject().put("state", "missing");
    }

    /** Finds the current or most recent archived export owned by this battle. */
    public static synchronized JSONObject forBattle(Context context,
            String scope, String account, String record) throws Exception {
        // The active slot wins regardless of its start time compared with archived entries.
        JSONObject current = latest(context);
        if (ownedBy(current, scope, account, record)) {
            return current;
        }
        // Null means the directory is absent or could not be listed, so there is no archived
        // match.
        File[] files = archive(context).listFiles((directory, name) ->
                name.matches("[0-9a-f]{32}\\.json"));
        if (files == null) {
            return null;
        }
        JSONObject latest = null;
        for (File file : files) {
            // read returns null if a file disappeared after listing, and ownedBy treats null as
            // not owned.
            JSONObject status = read(new AtomicFile(file));
            // Keeps the newest started_at; on a tie the first file listed stays.
            if (ownedBy(status, scope, account, record)
                    && (latest == null
                            || status.getLong("started_at") > latest.getLong("started_at"))) {
                latest = status;
            }
        }
        return latest;
    }

    /**
     * account must match and must be non-null. A null record matches any record, and a status
     * without a scope matches any scope. For example, record null returns exports of any record
     * for that account.
     */
    public static boolean ownedBy(JSONObject status, String scope, String account, String record) {
        return status != null && account.equals(status.optString("account"))
                && (record == null || record.equals(status.optString("record")))
                && (!status.has("scope") || scope.equals(status.optString("scope")));
    }

    public static synchronized void start(
            Context context, String id, String scope, String account, String record, String battleName, int quality,
            int frameRate, JSONObject pending) throws Exception {
        // Starting again with the active ID overwrites the slot. A different ID is refused while
        // the slot is in progress or still holds a staged gallery row.
        if (!valid(id)) {
            throw new IOException("Invalid replay video ID");
        }
        JSONObject previous = latest(context);
        if (previous != null && !id.equals(previous.optString("id"))) {
            if (inProgress(previous.optString("state")) || previous.optBoolean("gallery_staged")) {
                throw new IOException("Another replay video is active");
            }
            String previousId = previous.optString("id");
            if (valid(previousId)) {
                // report stores "reported" into the slot first, and the slot is then re-read so
                // the archived copy carries that flag and is never reported twice.
                report(context, previousId);
                write(archivedFile(context, previousId), latest(context));
            }
        }
        // started_at is kept strictly after the previous export, even on the same millisecond or a
        // clock step back. For example, a previous value of 1000 and a clock of 999 give 1001,
        // which keeps forBattle's ordering strict.
        long startedAt = Math.max(System.currentTimeMillis(),
                previous == null ? 0 : previous.optLong("started_at") + 1);
        // A pending payload means the export is queued as waiting; otherwise it starts
        // immediately.
        JSONObject status = new JSONObject()
                .put("id", id)
                .put("state", pending == null ? "starting" : "waiting")
                .put("scope", scope)
                .put("account", account)
                .put("record", record)
                .put("title", battleName)
                .put("quality", quality)
                .put("fps", frameRate)
                .put("started_at", startedAt);
        if (pending != null) {
            status.put("pending", pending);
        }
        write(statusFile(context), status);
    }

    public static synchronized boolean launchQueued(
            Context context, String id) throws Exception {
        // Only a waiting status with this ID advances. The pending payload is dropped, and
        // launch_started_at starts reconcile's 60-second grace period.
        JSONObject status = unfinished(context, id);
        if (status == null || !"waiting".equals(status.optString("state"))) {
            return false;
        }
        status.remove("pending");
        write(statusFile(context), status
                .put("state", "starting")
                .put("launch_started_at", System.currentTimeMillis()));
        return true;
    }

    public static JSONObject latest(Context context) throws Exception {
        // Null when no slot file exists yet.
        return read(statusFile(context));
    }

    private static JSONObject read(AtomicFile file) throws Exception {
        try {
            // Reads the base file directly; a missing file gives null, while malformed JSON
            // throws.
            return new JSONObject(new String(
                    Files.readAllBytes(file.getBaseFile().toPath()),
                    StandardCharsets.UTF_8));
        } catch (NoSuchFileException ignored) {
            return null;
        }
    }

    /** Records the run ID and process of the export once it has started. */
    static synchronized void entered(
            Context context, String id, String runId) throws Exception {
        // Invalid IDs are ignored silently rather than thrown.
        if (!valid(id)) {
            return;
        }
        // Only an unfinished status of this ID is stamped. The current pid is what reconcile later
        // checks with ReplayResources.playing and observeExit.
        JSONObject status = unfinished(context, id);
        if (status != null) {
            writeCurrent(context, status.put("run_id", runId)
                    .put("pid", android.os.Process.myPid()));
        }
    }

    /**
     * Converts an unexpected status left by a dead process into a user-visible interruption.
     */
    public static synchronized JSONObject reconcile(Context context, Activity host)
            throws Exception {
        JSONObject status = latest(context);
        // An empty or invalid slot is returned unchanged, possibly as null.
        String id = status == null ? "" : status.optString("id");
        if (!valid(id)) {
            return status;
        }
        String state = status.optString("state");
        int pid = status.optInt("pid");
        // A starting status with no pid yet is left alone for 60 seconds from launch_started_at,
        // or from started_at if that is missing. For example, at 45 seconds it is still preparing,
        // but at 61 seconds it is reconciled.
        boolean preparing = "starting".equals(state) && pid == 0
                && System.currentTimeMillis() - status.optLong(
                                "launch_started_at", status.optLong("started_at"))
                        <= 60_000;
        // The status is untouched when it is terminal with nothing staged, queued as waiting,
        // still preparing, or its recorded pid is still playing.
        if ((!inProgress(state) && !status.optBoolean("gallery_staged"))
                || "waiting".equals(state)
                || preparing
                || ReplayResources.playing(context, pid)) {
            return status;
        }
        if (status.optBoolean("gallery_staged")) {
            // A non-null result is the recovered gallery URI, which makes the export saved.
            String rescued = ReplayVideoGallery.recover(context, status);
            // Clear the staging marks so the status is no longer treated as an in-flight gallery write.
            status.remove("gallery_staged");
            status.remove("gallery_uri");
            status.remove("gallery_publishing");
            if (rescued == null) {
                // Nothing was recovered: the marks are dropped, the state stays as it was, and an
                // unfinished export continues to be interrupted below.
                writeCurrent(context, status);
            } else {
                status = writeState(context, status, "saved", rescued);
                finishExportActivity(context, host, status.getString("id"));
                return status;
            }
        }
        // A terminal status whose leftover staging marks were just cleared needs no further
        // change.
        if (!inProgress(state)) {
            return status;
        }
        // Re-reads from disk so the interruption is built on the slot as written above, not on the
        // earlier object.
        JSONObject current = unfinished(context, status.getString("id"));
        if (current == null) {
            return latest(context);
        }
        // Exit details are attached only when a matching exit record is found.
        ApplicationExitInfo exit = observeExit(context, current);
        if (exit != null) {
            current.put("exit_reason", exit.getReason())
                    .put("exited_pid", exit.getPid())
                    .put("exit_timestamp_ms", exit.getTimestamp());
        }
        // error_code is set before writeState so it lands in the same terminal write.
        status = writeState(
                context,
                current.put("error_code", "export_ended_unexpectedly"),
                "interrupted", null);
        finishExportActivity(context, host, status.getString("id"));
        return status;
    }

    private static void finishExportActivity(
            Context context, Activity host, String id) {
        // Without a host there is nothing to close.
        if (host == null) {
            return;
        }
        host.runOnUiThread(() -> {
            try {
                JSONObject latest = ReplayVideo.latest(context);
                // Rechecks on the UI thread that the slot still holds this ID, so a newer export's
                // Activity is not closed.
                if (latest != null && id.equals(latest.optString("id"))) {
                    host.finishActivity(ACTIVITY_REQUEST);
                }
            } catch (Exception error) {
                Log.w("CRReplayVideo", "Unable to close export Activity", error);
            }
        });
    }

    private static ApplicationExitInfo observeExit(
            Context context, JSONObject status) {
        // Returns null below API 30, when no pid was recorded, or when no run_id exists to match
        // against.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || status.optInt("pid") <= 0 || !status.has("run_id")) {
            return null;
        }
        try {
            int pid = status.getInt("pid");
            ActivityManager manager = context.getSystemService(
                    ActivityManager.class);
            if (manager == null) {
                return null;
            }
            // maxNum 0 asks for all recorded exits of that pid; any failure while querying gives
            // null.
            return ReplayRun.matchingExit(
                    manager.getHistoricalProcessExitReasons(
                            context.getPackageName(), pid, 0),
                    context.getPackageName(), pid, status.getString("run_id"));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static boolean inProgress(String state) {
        // States outside both sets, such as "missing" or empty, count as neither in progress nor
        // finished.
        return "waiting".equals(state) || "starting".equals(state)
                || "running".equals(state);
    }

    private static boolean finished(String state) {
        return "saved".equals(state) || "failed".equals(state)
                || "cancelled".equals(state)
                || "interrupted".equals(state);
    }

    /** Returns the latest status only if it has this ID and is still in progress. */
    private static JSONObject unfinished(Context context, String id) throws Exception {
        JSONObject status = latest(context);
        // A slot of another export, or one already terminal, gives null, so callers cannot change
        // finished results.
        return status != null && id.equals(status.optString("id"))
                && inProgress(status.optString("state"))
                ? status : null;
    }

    /** True while the latest token is unfinished or may still own a MediaStore copy. */
    public static boolean busy(Context context) {
        // A read or parse failure reports not busy.
        try {
            JSONObject status = latest(context);
            String state = status == null ? "" : status.optString("state");
            return inProgress(state)
                    || (status != null && status.optBoolean("gallery_staged"));
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Marks a finished result as seen. */
    public static synchronized void seen(Context context, String id) throws Exception {
        // Only a finished, not yet seen result is written. writeReceipt stores it wherever it
        // currently lives.
        JSONObject status = find(context, id);
        if (status != null && finished(status.optString("state"))
                && !status.optBoolean("seen")) {
            writeReceipt(context, status.put("seen", true));
        }
    }

    /** Derives a human-readable gallery filename from the export title. */
    public static String displayName(Context context, String id) {
        String title = "";
        try {
            JSONObject status = find(context, id);
            if (status != null) {
                title = status.optString("title");
            }
        } catch (Exception ignored) {
            // Falls back to the ID-based name below.
        }
        // Removes control characters and / \ : * ? " < > |, then collapses whitespace. For
        // example, "Final: A/B" becomes "Final AB".
        String safe = title.replaceAll("[\\p{Cntrl}/\\\\:*?\"<>|]", "")
                .replaceAll("\\s+", " ").trim();
        // Caps the name at 60 characters and trims again in case the cut lands on a space.
        if (safe.length() > 60) {
            safe = safe.substring(0, 60).trim();
        }
        // With an empty title, the first 12 characters of the ID are used, so the ID must be at
        // least 12 characters long.
        return "皇室营地-" + (safe.isEmpty() ? "回放-" + id.substring(0, 12) : safe) + ".mp4";
    }

    /** Updates live progress; updates for other or non-running exports are ignored. */
    public static synchronized void progress(
            Context context, String id, double muxProgress, long remainingMs,
            boolean saving)
            throws Exception {
        JSONObject status = latest(context);
        // Progress for another ID, or for a waiting, starting or terminal export, is dropped.
        if (status == null || !id.equals(status.optString("id"))
                || !"running".equals(status.optString("state"))) {
            return;
        }
        // Negative progress becomes 0, 1.2 becomes 0.99, and a negative remaining time becomes 0.
        writeCurrent(context, status
                // A terminal status owns completion; keep the live value below 100%.
                .put("progress", Math.max(0d, Math.min(0.99d, muxProgress)))
                .put("remaining_ms", Math.max(0L, remainingMs))
                .put("saving", saving));
    }

    /** Updates an unfinished status to the given state and URI. */
    public static synchronized boolean status(
            Context context, String id, String state, String path) throws Exception {
        // False when this ID is not the unfinished active export. The state string is not
        // validated, and path is stored under "uri".
        JSONObject status = unfinished(context, id);
        if (status == null) {
            return false;
        }
        writeState(context, status, state, path);
        return true;
    }

    private static JSONObject writeState(
            Context context, JSONObject status, String state, String path)
            throws Exception {
        // put with a null path removes any earlier uri, per org.json.
        status.put("state", state).put("uri", path);
        // Terminal states strip the live progress fields and stamp finished_at; non-terminal
        // states keep them.
        if (finished(state)) {
            status.remove("pending");
            status.remove("progress");
            status.remove("remaining_ms");
            status.remove("saving");
            status.put("finished_at", System.currentTimeMillis());
        }
        writeCurrent(context, status);
        return status;
    }

    /**
     * Reports a finished export to the diagnostic log.
     *
     * <p>The reported flag keeps the same export from being reported twice.</p>
     */
    public static synchronized void report(Context context, String id) {
        try {
            JSONObject status = find(context, id);
            // The reported flag makes repeated calls no-ops.
            if (status == null || status.optBoolean("reported")) {
                return;
            }
            String state = status.optString("state");
            if (!finished(state)) {
                return;
            }
            // Elapsed time runs from launch_started_at, or from started_at if that is missing, to
            // finished_at, defaulting to now.
            long launchStartedAt = status.optLong(
                    "launch_started_at", status.optLong("started_at", 0));
            long finishedAt = status.optLong(
                    "finished_at", System.currentTimeMillis());
            JSONObject summary = status.optJSONObject("summary");
            // The flag is written before tracing, so a failing trace still does not cause a second
            // report.
            writeReceipt(context, status.put("reported", true));
            try (DiagnosticLog.Trace trace = DiagnosticLog.start(
                        "replay_video_export")) {
                if (status.optInt("quality") > 0) {
                    // Produces values such as "1080p60".
                    trace.detail("trigger",
                            status.optInt("quality") + "p"
                                    + status.optInt("fps"));
                }
                if (launchStartedAt > 0) {
                    trace.detail("stage_elapsed_ms",
                            Math.max(0, finishedAt - launchStartedAt));
                }
                for (String key : new String[] {
                        "run_id", "exit_reason", "exited_pid",
                        "exit_timestamp_ms" }) {
                    if (status.has(key)) {
                        trace.detail(key, status.opt(key));
                    }
                }
                if (summary != null) {
                    for (String key : new String[] {
                            "exception_type", "cause_types",
                            "stack_frames", "error_fingerprint",
                            "error_domain" }) {
                        if (summary.has(key)) {
                            trace.detail(key, summary.opt(key));
                        }
                    }
                }
                if ("saved".equals(state)) {
                    trace.result("success", "");
                } else if ("cancelled".equals(state)) {
                    trace.result("cancelled", "cancelled");
                } else {
                    // The status error_code wins. Otherwise the summary's error_code is used, or
                    // "unknown" if the summary has none, and "export_ended_unexpectedly" applies
                    // when there is no summary.
                    trace.result("failed", status.optString("error_code",
                            summary == null ? "export_ended_unexpectedly"
                                    : summary.optString(
                                            "error_code", "unknown")));
                }
            }
        } catch (Exception | LinkageError error) {
            // Reporting must not affect a completed export status.
            Log.w("CRReplayVideo", "Unable to report export result", error);
        }
    }

    /** Records the MediaStore row of a running export while the file is being written. */
    static synchronized boolean stageGallery(Context context, String id, String uri)
            throws Exception {
        // Only a running export can stage a row. The staged mark then blocks start for other IDs
        // and makes reconcile attempt recovery.
        JSONObject status = unfinished(context, id);
        if (status == null || !"running".equals(status.optString("state"))) {
            return false;
        }
        writeCurrent(context, status.put("gallery_staged", true)
                .put("gallery_uri", uri));
        return true;
    }

    /** Marks the export saved at the given gallery URI. */
    static synchronized boolean gallerySaved(Context context, String id, String uri)
            throws Exception {
        // Any unfinished state may complete. The staging marks are cleared first so the saved
        // status is not treated as an in-flight write.
        JSONObject status = unfinished(context, id);
        if (status == null) {
            return false;
        }
        status.remove("gallery_staged");
        status.remove("gallery_uri");
        status.remove("gallery_publishing");
        writeState(context, status, "saved", uri);
        return true;
    }

    /** Marks the staged gallery row as being published. */
    static synchronized boolean beginGalleryPublish(
            Context context, String id, String uri) throws Exception {
        JSONObject status = unfinished(context, id);
        // The URI must equal the staged one. The publishing flag then makes failed leave the
        // export untouched.
        if (status == null || !uri.equals(status.optString("gallery_uri"))) {
            return false;
        }
        writeCurrent(context, status.put("gallery_publishing", true));
        return true;
    }

    /** Receipt is stored only in the active slot or its own token archive file. */
    private static void writeReceipt(Context context, JSONObject status) throws Exception {
        JSONObject latest = latest(context);
        String id = status.getString("id");
        // The status may have come from the slot or the archive; it is written back to the same
        // place.
        AtomicFile target = latest != null && id.equals(latest.optString("id"))
                ? statusFile(context) : archivedFile(context, id);
        write(target, status);
    }

    private static void writeCurrent(Context context, JSONObject status) throws Exception {
        write(statusFile(context), status);
    }

    /**
     * Stores the final object atomically.
     *
     * @param file target file
     * @param status new status object
     * @throws Exception storage failure; the prior object remains intact
     */
    private static void write(AtomicFile file, JSONObject status) throws Exception {
        // finishWrite sits inside the try, so its own failure also goes through failWrite before
        // being rethrown.
        FileOutputStream output = file.startWrite();
        try {
            output.write(status.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    public static void failed(Context context, String id, String message) {
        // Records a failure with no error code and no cause.
        failed(context, id, message, null);
    }

    /** Records a failure with a bounded cause chain. */
    public static void failed(
            Context context, String id, String message, Throwable cause) {
        // Adds no error code; the cause chain is still recorded.
        failed(context, id, message, null, cause);
    }

    /** Records a failure unless the export is already finished or publishing to the gallery. */
    static synchronized void failed(
            Context context, String id, String message, String errorCode, Throwable cause) {
        // Invalid IDs are dropped without logging.
        if (!valid(id)) {
            return;
        }
        try {
            JSONObject status = unfinished(context, id);
            // A finished export, another export, or one publishing to the gallery is left
            // untouched.
            if (status == null || status.optBoolean("gallery_publishing")) {
                return;
            }
            if (cause != null) {
                StringBuilder trail = new StringBuilder();
                // The length is checked before each append, so the trail can exceed 600 characters
                // by the last entry. The limit also ends a chain that loops back on itself.
                for (Throwable value = cause; value != null
                        && trail.length() < 600; value = value.getCause()) {
                    if (trail.length() > 0) {
                        trail.append(" <- ");
                    }
                    trail.append(value.getClass().getSimpleName())
                            .append(": ").append(value.getMessage());
                }
                status.put("error", trail.toString())
                        .put("summary", DiagnosticLog.error(cause));
            }
            // message becomes the stored state. A null errorCode removes any earlier error_code,
            // so report falls back to the summary.
            writeState(context, status.put("error_code", errorCode), message, null);
        } catch (Exception error) {
            // Preserve the original export cause if its status cannot be recorded.
            Log.w("CRReplayVideo", "Unable to record export status", error);
        }
    }
}
