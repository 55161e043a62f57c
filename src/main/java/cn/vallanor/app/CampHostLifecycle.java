/*
 * Ties the host activity's lifecycle to update prompts, install continuation, clipboard share
 * detection and a process-wide queue of host intents. onCreate must run before onResume. onResume
 * starts a main-thread refresh loop that keeps installs and replay video moving and may show the
 * update dialog. onPause stops the loop, and onDestroy releases the activity. The static
 * postIntent gathers JSON intents from links, the clipboard and the update dialog into a bounded
 * queue without duplicates, notifies a listener, and drainIntents empties the queue.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.vallanor.player.ReplayRun;
import cn.vallanor.player.ReplayVideo;

import java.io.File;
import java.util.ArrayDeque;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CampHostLifecycle {
  /**
   * A boolean extra that makes acceptIntent queue an update intent instead of reading a link.
   */
  static final String EXTRA_OPEN_UPDATE = "cn.vallanor.app.OPEN_UPDATE";
  /**
   * The refresh interval, shortened to ACTIVE_REFRESH_MS while an install is being verified or
   * run.
   */
  private static final long REFRESH_MS = 3000L, ACTIVE_REFRESH_MS = 500L;
  private static final int MAX_INTENTS = 8;
  /**
   * Shared by all instances and guarded by the class lock. It holds at most MAX_INTENTS entries
   * and drops the oldest when full.
   */
  private static final ArrayDeque<JSONObject> INTENTS = new ArrayDeque<>();
  private static Runnable intentListener;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable refresh = new Runnable() {
    // Stops rescheduling once paused; otherwise each run posts itself again with a delay from
    // nextRefreshDelay. Replay video continues only while this same activity stays resumed,
    // focused and alive, which the supplied condition checks again.
    @Override public void run() {
      if (!resumed) return;
      continueInstall();
      Activity current = activity;
      if (current != null && current.hasWindowFocus())
        CampCoreService.continueReplayVideo(current, () -> resumed && activity == current
            && current.hasWindowFocus() && !current.isFinishing() && !current.isDestroyed());
      showPendingUpdate(); handler.postDelayed(this, nextRefreshDelay());
    }
  };
  private Activity activity;
  private AppUpdater updater;
  private UpdateDialog updateDialog;
  private ClipboardShareLink clipboard;
  private boolean resumed, updatePending;

  /**
   * Does nothing when installerContinuity is true, so UI state survives. A failure while clearing
   * is only logged.
   */
  public static void prepareUiState(Context context, boolean installerContinuity) {
    if (installerContinuity) return;
    try { CampCoreS1.clearUiState(context.getApplicationContext()); }
    catch (Exception failure) { Log.w("CampHost", "ui state reset pending"); }
  }

  /**
   * Stores the activity for the refresh loop and dialogs. Replay video reports are reconciled on a
   * background thread so startup is not blocked, and any failure there is ignored.
   */
  public void onCreate(Activity current) {
    activity = current; clipboard = new ClipboardShareLink(current); clipboard.attach();
    SharedBattleView.purgeStale(current); updater = new AppUpdater(current);
    DiagnosticLog.configure(new File(current.getFilesDir(), "diagnostics"));
    try { ArchiveJob.restoreIfNeeded(current); } catch (Exception ignored) {}
    new Thread(() -> { try {
      JSONObject report = ReplayVideo.reconcile(current, current);
      if (report != null) ReplayVideo.report(current, report.optString("id"));
    } catch (Exception ignored) {} }, "replay-video-report").start();
  }

  /**
   * Does nothing until onCreate has stored an activity. Removing refresh before posting it again
   * keeps a single loop even if onResume runs twice.
   */
  public void onResume() {
    Activity current = activity; if (current == null) return; resumed = true;
    new Thread(() -> { try { ReplayRun.reclaim(current); }
      catch (Exception failure) { Log.w("CRReplay", "run cleanup pending"); }
      InstalledGameCatalog.refresh(current); }, "replay-run-reclaim").start();
    ReplayResources.clearLegacyLater(current); updater.recover();
    UpdateNoticeJob.clear(current); CollectionAnalytics.resumed(current);
    handler.removeCallbacks(refresh); handler.post(refresh); showPendingUpdate();
  }

  /**
   * Clearing resumed also makes any refresh already queued return without rescheduling itself.
   */
  public void onPause() {
    resumed = false; CollectionAnalytics.paused(); handler.removeCallbacks(refresh);
    if (updateDialog != null) { updateDialog.dismiss(); updateDialog = null; }
  }

  /**
   * Removing all handler messages and setting activity and updater to null leaves later refresh or
   * update calls with nothing to act on.
   */
  public void onDestroy() {
    onPause(); if (clipboard != null) clipboard.detach(); clipboard = null;
    handler.removeCallbacksAndMessages(null); activity = null; updater = null;
  }

  /**
   * Example: continue_install true with phase "ready" gives 500 ms. Phase "installing" with
   * install_stage "confirmation_launch" gives 3000 ms. A missing updater, or a failure while
   * reading state, falls back to 3000 ms.
   */
  private long nextRefreshDelay() {
    AppUpdater current = updater; if (current == null) return REFRESH_MS;
    try {
      boolean pending = current.state.getBoolean("continue_install", false);
      String phase = current.state.getString("phase", "");
      boolean verifying = "verifying".equals(phase) || "ready".equals(phase) || "permission".equals(phase);
      boolean activeInstall = "installing".equals(phase)
          && !"confirmation_launch".equals(current.state.getString("install_stage", ""));
      return (pending && verifying) || activeInstall ? ACTIVE_REFRESH_MS : REFRESH_MS;
    } catch (RuntimeException failure) { return REFRESH_MS; }
  }

  /**
   * The install may go ahead only while the window has focus and no sync, service, account binding
   * or game client work is active. The callback shows a toast only when the state records a task
   * error and the message is not empty.
   */
  private void continueInstall() {
    Activity current = activity; AppUpdater target = updater;
    if (current == null || target == null || current.isFinishing() || current.isDestroyed()) return;
    try {
      target.recover();
      UpdateUi.continueInstall(current, target, current.hasWindowFocus() && !SyncEngine.running()
          && !CampCoreService.blocksUpdate() && !AccountBindingTask.blocksUpdate() && !GameClient.busy(),
          message -> {
        if (!target.state.getString("task_error", "").isEmpty() && message != null && !message.isEmpty())
          Toast.makeText(current, message, Toast.LENGTH_SHORT).show();
      });
    } catch (RuntimeException failure) { Log.w("CRUpdate", "continue install skipped", failure); }
  }

  public void updatesChecked() { updatePending = true; showPendingUpdate(); }

  /**
   * updatePending stays set while any blocker holds, so the next refresh tick tries again. It is
   * cleared when auto download is on, when the cached manifest is missing or stale, when the
   * version is not newer or a prompt is not due, or when the dialog actually appears. The prompt
   * time and app code are committed only once the dialog is showing.
   */
  private void showPendingUpdate() {
    Activity current = activity; AppUpdater target = updater;
    if (!updatePending || !resumed || current == null || target == null
        || !current.hasWindowFocus() || current.isFinishing() || current.isDestroyed()
        || SyncEngine.running() || CampCoreService.blocksUpdate() || AccountBindingTask.blocksUpdate()
        || GameClient.busy() || ReplayResources.playing(current)
        || new ReplayResources(current).phase().equals("verifying")
        || (updateDialog != null && updateDialog.isShowing())) return;
    target.recover(); target.autoUpdate(current);
    if (target.state.getBoolean("auto_download", false)) { updatePending = false; return; }
    UpdateManifest manifest = target.cached();
    if (manifest == null || !target.fresh()) { updatePending = false; return; }
    long now = System.currentTimeMillis();
    if (manifest.app.code <= AppUpdater.version(current, "cn.vallanor.app")
        || !AppUpdater.promptDue(now, target.state.getLong("prompted_at", 0L),
            manifest.app.code, target.state.getLong("prompted_app_code", 0L))) {
      updatePending = false; return;
    }
    // Choosing update in the dialog queues an update intent for the listener.
    updateDialog = new UpdateDialog(current, () -> postIntent(intent("update")));
    updateDialog.show();
    if (updateDialog.isShowing()) {
      target.state.edit().putLong("prompted_app_code", manifest.app.code)
          .putLong("prompted_at", now).commit();
      updatePending = false;
    }
  }

  static synchronized void setIntentListener(Runnable listener) { intentListener = listener; }

  /**
   * Empties the queue in arrival order while holding the class lock.
   */
  static synchronized JSONArray drainIntents() {
    JSONArray drained = new JSONArray();
    while (!INTENTS.isEmpty()) drained.put(INTENTS.pollFirst());
    return drained;
  }

  /**
   * The listener is read under the lock but run outside it. It is called even when the value was
   * dropped as a duplicate, and its exceptions are logged, not thrown.
   */
  static void postIntent(JSONObject value) {
    if (value == null) return; Runnable listener;
    synchronized (CampHostLifecycle.class) {
      JSONObject previous = INTENTS.peekLast();
      // Battle shares are skipped if the same code is queued anywhere; everything else only repeats of the last entry.
      boolean duplicate = false;
      if ("battle-share".equals(value.optString("kind"))) {
        for (JSONObject queued : INTENTS)
          if ("battle-share".equals(queued.optString("kind"))
              && value.optString("code").equals(queued.optString("code"))) {
            duplicate = true;
            break;
          }
      }
      if (!duplicate) duplicate = previous != null && previous.toString().equals(value.toString());
      if (!duplicate) {
        // At capacity the oldest entry is dropped first; for example, a ninth distinct intent
        // evicts the first one.
        if (INTENTS.size() >= MAX_INTENTS) INTENTS.pollFirst(); INTENTS.addLast(value);
      }
      listener = intentListener;
    }
    if (listener != null) {
      try {
        listener.run();
      } catch (Exception failure) {
        Log.w("CampHost", "host intent notify pending");
      }
    }
  }

  /**
   * The update extra is removed before queuing, so handling the same Intent object again does not
   * queue a second update. A battle-share link must have no query or fragment and exactly one path
   * segment holding a valid code, and each one gets a fresh requestId. An account link uses login
   * mode unless its mode is register or forgot.
   */
  public static void acceptIntent(Intent value) {
    if (value != null && value.getBooleanExtra(EXTRA_OPEN_UPDATE, false)) {
      value.removeExtra(EXTRA_OPEN_UPDATE); postIntent(intent("update")); return;
    }
    Uri link = value == null ? null : value.getData();
    if (link == null || !"vallanor".equals(link.getScheme())) return;
    if ("battle-share".equals(link.getHost())) {
    try (DiagnosticLog.Trace trace = DiagnosticLog.start("share_link_received")) {
    List<String> parts = link.getPathSegments();
    if (link.getQuery() != null || link.getFragment() != null || parts.size() != 1) {
      trace.result("rejected", "invalid_link"); return;
    }
    String code = parts.get(0);
    // Comparing the whole link string also rejects forms that the segment checks let through, such
    // as a port or user info in the authority.
    if (!CloudApi.validShareCode(code) || !link.toString()
        .equals("vallanor://battle-share/" + code)) {
      trace.result("rejected", "invalid_link"); return;
    }
    JSONObject item = intent("battle-share");
    try { item.put("requestId", UUID.randomUUID().toString()).put("code", code); }
    catch (Exception failure) { trace.result("failed", "intent_build"); return; }
    postIntent(item); trace.success();
    }
    return;
    }
    if (!"account".equals(link.getHost())) return;
    String mode = link.getQueryParameter("mode");
    if (!"register".equals(mode) && !"forgot".equals(mode)) mode = "login";
    JSONObject item = intent("account"); if (item == null) return;
    try { item.put("mode", mode); } catch (Exception ignored) { return; }
    postIntent(item);
  }

  /**
   * Returns null only if building the JSON fails; callers check for null.
   */
  private static JSONObject intent(String kind) {
    try { return new JSONObject().put("kind", kind); }
    catch (Exception ignored) { return null; }
  }
}
