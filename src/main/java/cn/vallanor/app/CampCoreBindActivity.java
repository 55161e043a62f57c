/*
 * Runs an account-binding flow in an activity that keeps a retained AccountBindingTask fragment,
 * and mirrors the task's phase into one private SharedPreferences record so other code can read
 * progress without holding the activity. Static methods seed that record (begin), read it (record,
 * pending, published, cancelledSince, await), and pass user actions to the live instance through
 * ACTIVE, running them on the main thread and waiting up to ACTION_WAIT_MS. While the activity is
 * alive it polls every POLL_MS and calls publish, which maps the task phase to a state string and
 * writes only when the visible fields change. It finishes itself once the state is terminal. If it
 * is destroyed without being marked closed, and not for a configuration change, onDestroy records
 * a failure.
 */
package cn.vallanor.app;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.tauth.Tencent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the account binding flow and publishes its progress to shared preferences. */
public final class CampCoreBindActivity extends Activity implements QqQrHandoff.Host {
  /**
   * Intent extra keys. onCreate reads the request, channel and mode extras, and the channel is
   * only a fallback when the mode extra is not one of the known modes.
   */
  static final String EXTRA_REQUEST = "camp_core_request";
  static final String EXTRA_CHANNEL = "camp_core_channel";
  static final String EXTRA_MODE = "camp_core_mode";
  static final String EXTRA_EXPECTED = "expected_account";
  /**
   * Name of the preferences file that holds a single record, so only one binding attempt is
   * tracked at a time and every writer replaces fields of that record.
   */
  static final String PREFS = "camp-core-bind";
  static final String STATE_STARTING = "starting", STATE_WAITING = "waiting";
  static final String STATE_AUTHORIZED = "authorized", STATE_SAVING = "saving";
  static final String STATE_CONFIRM = "confirm", STATE_SAVED = "saved";
  static final String STATE_SAVE_FAILED = "save_failed";
  static final String STATE_SAVED_UNCONFIRMED = "saved_unconfirmed";
  static final String STATE_CANCELLED = "cancelled", STATE_FAILED = "failed";

  private static final String TAG = "camp-core", FRAGMENT = "camp-core-bind";
  /**
   * TTL_MS is 10 * 60 * 1000 = 600000 ms. It bounds both how fresh a stored record must be for
   * running() and the expiresAtMs written for each attempt.
   */
  private static final long TTL_MS = 10 * 60 * 1000L, POLL_MS = 250L;
  /**
   * How long a caller that is not on the main thread blocks in cancel or act before it gets
   * "timeout" or "busy".
   */
  private static final long ACTION_WAIT_MS = 2000L;
  private static final int SAVE_WAIT_MS = 3000;
  /**
   * The single live host in this process. onCreate sets it, and onDestroy clears it only if it
   * still points at that instance, so an older instance being destroyed cannot clear a newer one.
   */
  private static final AtomicReference<CampCoreBindActivity> ACTIVE = new AtomicReference<>();
  /**
   * All perform, cancelNow, poll and dismiss work is posted to this main-thread handler, so task
   * fields are read and changed on one thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AccountBindingTask task;
  /**
   * signature holds the last published field string, so publish can tell whether anything changed.
   */
  private String request = "", channel = "qq", mode = "qq_qr", signature = "";
  private QqQrHandoff qrPermission;
  /**
   * closed is set before finish() so that publish, perform and poll stop, and so onDestroy does
   * not overwrite the record. externalPause marks a pause that happened during AUTHORIZING, which
   * makes onResume schedule awaitingReturn.
   */
  private boolean closed, resumed, externalPause;
  private long expiresAt;
  /**
   * Cached archive checks that publish refreshes at most once a second and that retryable() reads.
   */
  private boolean archiveBlocked, archiveLoginRequired;
  private long archiveCheckedAt;
  /**
   * Reconciles the authorization after the activity resumes. It does nothing if the task has left
   * AUTHORIZING in the meantime, and it publishes whatever result the task reached.
   */
  private final Runnable awaitingReturn = () -> {
    if (closed || task == null || task.phase != AccountBindingTask.Phase.AUTHORIZING) return;
    task.awaitResult();
    publish();
  };
  /**
   * Reschedules itself every POLL_MS until the activity is closed or finishing. An exception is
   * only logged, so one failed publish does not stop later polls.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (closed || isFinishing() || isDestroyed()) return;
      try {
        publish();
        if (terminal(state())) {
          // closed is set first so that neither later publishes nor onDestroy replace the terminal
          // record.
          closed = true;
          finish();
          return;
        }
      } catch (Exception error) {
        Log.w(TAG, "bind host poll failed", error);
      }
      handler.postDelayed(this, POLL_MS);
    }
  };

  /**
   * Returns true for a live host in this process. Otherwise it trusts the stored flag only if
   * updatedAt is within TTL_MS. Because publish refreshes updatedAt on every poll, a record left
   * by a process that was killed reads as not running after ten minutes.
   */
  static boolean running(Context context) {
    if (ACTIVE.get() != null) return true;
    SharedPreferences prefs = prefs(context);
    return prefs.getBoolean("running", false)
        && System.currentTimeMillis() - prefs.getLong("updatedAt", 0) < TTL_MS;
  }

  /**
   * Resets the record for a new request: attempt is empty, generation is -1 and state is starting,
   * and every field left from an earlier attempt is cleared. The host's first publish fills in
   * attempt and generation.
   */
  static void begin(Context context, String request, String channel, String mode, String expected) {
    long now = System.currentTimeMillis();
    prefs(context).edit().putString("request", request).putString("channel", channel)
        .putString("mode", mode).putString("expected", expected == null ? "" : expected)
        .putString("attempt", "").putLong("generation", -1).putString("phase", "")
        .putString("state", STATE_STARTING).putString("reason", "").putString("message", "")
        .putBoolean("retryable", false).remove("accountId").remove("accountName")
        .remove("candidateAccount").remove("candidateName").remove("warning")
        .remove("loadedCount").remove("slow").remove("returnedWithoutResult")
        .remove("archiveLoginRequired").remove("archiveBlocked").remove("archiveConfirmed")
        .remove("confirmedCount").remove("cloudEnabled")
        .putLong("expiresAtMs", now + TTL_MS).putBoolean("running", true)
        .putLong("updatedAt", now).apply();
  }

  /**
   * Marks the request failed only while it is still the stored request and no host has published
   * an attempt yet. Once an attempt id exists, the host owns the record and this does nothing.
   */
  static void abandon(Context context, String request) {
    SharedPreferences prefs = prefs(context);
    if (!request.equals(prefs.getString("request", ""))
        || !prefs.getString("attempt", "").isEmpty()) return;
    prefs.edit().putString("state", STATE_FAILED).putString("reason", "expired")
        .putString("message", "绑定流程未能打开，请重新连接。").putBoolean("retryable", false)
        .putBoolean("running", false).putLong("updatedAt", System.currentTimeMillis())
        .remove("candidateAccount").remove("candidateName").remove("warning")
        .remove("loadedCount").apply();
  }

  /** Marks the recorded attempt cancelled when it matches the given one. */
  static void cancelled(Context context, String attempt) {
    SharedPreferences prefs = prefs(context);
    String recorded = prefs.getString("attempt", "");
    // Attempt ids are compared without regard to case. An empty recorded attempt means there is
    // nothing to cancel. Unlike release, this also clears accountId and accountName.
    if (attempt == null || recorded.isEmpty() || !recorded.equalsIgnoreCase(attempt)) return;
    prefs.edit().putString("state", STATE_CANCELLED).putString("reason", "cancelled")
        .putString("message", "已取消本次绑定。").putBoolean("retryable", false)
        .putBoolean("running", false).putLong("updatedAt", System.currentTimeMillis())
        .remove("candidateAccount").remove("candidateName").remove("warning")
        .remove("loadedCount").remove("accountId").remove("accountName").apply();
  }

  /**
   * Builds a JSON snapshot of the record, with defaults for missing keys. Straight after begin,
   * for example, it gives generation -1, loadedCount 0 and empty strings.
   */
  static JSONObject record(Context context) {
    SharedPreferences prefs = prefs(context);
    try {
      JSONObject value = new JSONObject();
      value.put("request", prefs.getString("request", ""));
      value.put("channel", prefs.getString("channel", ""));
      value.put("mode", prefs.getString("mode", ""));
      value.put("expected", prefs.getString("expected", ""));
      value.put("attempt", prefs.getString("attempt", ""));
      value.put("generation", prefs.getLong("generation", -1));
      value.put("phase", prefs.getString("phase", ""));
      value.put("state", prefs.getString("state", ""));
      value.put("reason", prefs.getString("reason", ""));
      value.put("message", prefs.getString("message", ""));
      value.put("retryable", prefs.getBoolean("retryable", false));
      value.put("candidateAccount", prefs.getString("candidateAccount", ""));
      value.put("candidateName", prefs.getString("candidateName", ""));
      value.put("warning", prefs.getString("warning", ""));
      value.put("loadedCount", prefs.getInt("loadedCount", 0));
      value.put("accountId", prefs.getString("accountId", ""));
      value.put("accountName", prefs.getString("accountName", ""));
      value.put("slow", prefs.getBoolean("slow", false));
      value.put("returnedWithoutResult", prefs.getBoolean("returnedWithoutResult", false));
      value.put("archiveLoginRequired", prefs.getBoolean("archiveLoginRequired", false));
      value.put("archiveBlocked", prefs.getBoolean("archiveBlocked", false));
      value.put("archiveConfirmed", prefs.getBoolean("archiveConfirmed", false));
      value.put("confirmedCount", prefs.getInt("confirmedCount", 0));
      value.put("cloudEnabled", prefs.getBoolean("cloudEnabled", false));
      value.put("expiresAtMs", prefs.getLong("expiresAtMs", 0));
      value.put("running", prefs.getBoolean("running", false));
      value.put("updatedAt", prefs.getLong("updatedAt", 0));
      return value;
    } catch (JSONException error) {
      return null;
    }
  }

  static JSONObject pending(Context context, String request) {
    JSONObject value = record(context);
    // A null request, or a stored record for a different request, gives null rather than another
    // request's progress.
    return value != null && request != null && request.equals(value.optString("request", ""))
        ? value : null;
  }

  /** Returns the record only when it matches the given attempt and generation. */
  static JSONObject published(Context context, String attempt, long generation) {
    JSONObject value = record(context);
    // The generation must match exactly, so a caller holding an older authorization generation
    // gets null once the task has moved on.
    if (value == null || attempt == null || attempt.isEmpty()
        || !attempt.equalsIgnoreCase(value.optString("attempt", ""))
        || value.optLong("generation", -1) != generation) return null;
    return value;
  }

  /** Returns the record when the given attempt was cancelled after the given generation. */
  static JSONObject cancelledSince(Context context, String attempt, long generation) {
    JSONObject value = record(context);
    if (value == null || attempt == null || attempt.isEmpty()
        || !attempt.equalsIgnoreCase(value.optString("attempt", ""))
        || value.optLong("generation", -1) <= generation) return null;
    return STATE_CANCELLED.equals(value.optString("state", "")) ? value : null;
  }

  /**
   * These wrappers return act's status: accepted, closed, stale, busy, failed, or one of perform's
   * phase-rejection codes.
   */
  static String confirm(String attempt, long generation) {
    return act("confirm", attempt, generation, null);
  }

  static String retryArchive(String attempt, long generation) {
    return act("retryArchive", attempt, generation, null);
  }

  static String reopen(String attempt, long generation) {
    return act("reopen", attempt, generation, null);
  }

  static String keepWaiting(String attempt, long generation) {
    return act("keepWaiting", attempt, generation, null);
  }
  /** Switches the login mode of the current attempt. */
  static String switchMode(String attempt, long generation, String mode) {
    return act("switchMode", attempt, generation, mode);
  }

  /** Finishes the host once the matching attempt is done or saved without archive confirmation. */
  static void dismiss(String attempt) {
    CampCoreBindActivity activity = ACTIVE.get();
    if (activity == null || attempt == null) return;
    // Runs on the main thread so the phase check and finish see current task state. Only DONE or
    // ARCHIVE_ERROR close the host. publish runs before closed is set, because afterwards publish
    // would do nothing.
    activity.handler.post(() -> {
      if (activity.closed || activity.task == null
          || !attempt.equalsIgnoreCase(activity.trace())) return;
      AccountBindingTask.Phase phase = activity.task.phase;
      if (phase == AccountBindingTask.Phase.DONE
          || phase == AccountBindingTask.Phase.ARCHIVE_ERROR) {
        activity.publish();
        activity.closed = true;
        activity.finish();
      }
    });
  }

  /**
   * On the main thread cancelNow runs directly. Otherwise the call is posted, and the caller waits
   * ACTION_WAIT_MS and gets "timeout" if the main thread did not run it in time.
   */
  static String cancel() {
    CampCoreBindActivity activity = ACTIVE.get();
    if (activity == null) return "closed";
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try {
        return activity.cancelNow();
      } catch (RuntimeException error) {
        Log.w(TAG, "bind host cancel rejected", error);
        return "closed";
      }
    }
    // A one-element array lets the lambda hand back a result. The latch's countDown and await make
    // the write visible to the waiting thread. If cancelNow throws, the value stays "closed".
    String[] result = {"closed"};
    CountDownLatch done = new CountDownLatch(1);
    activity.handler.post(() -> {
      try {
        result[0] = activity.cancelNow();
      } catch (RuntimeException error) {
        Log.w(TAG, "bind host cancel rejected", error);
      } finally {
        done.countDown();
      }
    });
    try {
      return done.await(ACTION_WAIT_MS, TimeUnit.MILLISECONDS)
          ? result[0] : "timeout";
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      return "timeout";
    }
  }

  /** Cancels any live host unless it is saving or unresponsive, then releases the stored record. */
  static String takeOver(Context context) {
    // A host that reports saving, or does not answer in time, keeps its record and the same status
    // is returned. release does nothing while ACTIVE is still set, so after a cancel whose
    // onDestroy has not run yet, the record keeps the cancel's own write.
    if (ACTIVE.get() != null) {
      String cancel = cancel();
      if (STATE_SAVING.equals(cancel) || "timeout".equals(cancel)) return cancel;
    }
    release(context);
    return "released";
  }

  /**
   * Marks a running record as cancelled with reason "replaced", but only when no host is alive. It
   * uses commit rather than apply, so the write is on disk before the method returns.
   */
  static void release(Context context) {
    if (ACTIVE.get() != null) return;
    SharedPreferences prefs = prefs(context);
    if (!prefs.getBoolean("running", false)) return;
    prefs.edit().putString("state", STATE_CANCELLED).putString("reason", "replaced")
        .putString("message", "已取消本次绑定。").putBoolean("retryable", false)
        .putBoolean("running", false).putLong("updatedAt", System.currentTimeMillis())
        .remove("candidateAccount").remove("candidateName").remove("warning")
        .remove("loadedCount").commit();
  }

  /**
   * Polls every 50 ms for up to SAVE_WAIT_MS (3000 ms) on the calling thread. It returns once the
   * record for this request carries a published attempt with a generation of 0 or more, or has a
   * failed state. A record just written by begin (empty attempt, generation -1) is not enough, and
   * null means the deadline passed.
   */
  static JSONObject await(Context context, String request) throws InterruptedException {
    long deadline = System.currentTimeMillis() + SAVE_WAIT_MS;
    while (true) {
      JSONObject value = pending(context, request);
      if (value != null) {
        String attempt = value.optString("attempt", "");
        long generation = value.optLong("generation", -1);
        if ((!attempt.isEmpty() && generation >= 0)
            || STATE_FAILED.equals(value.optString("state"))) return value;
      }
      if (System.currentTimeMillis() >= deadline) return null;
      Thread.sleep(50);
    }
  }

  private static SharedPreferences prefs(Context context) {
    // MODE_PRIVATE is inherited from Context through Activity.
    return context.getSharedPreferences(PREFS, MODE_PRIVATE);
  }

  /**
   * Known modes pass through. Otherwise the channel decides: mode null with channel "wechat" gives
   * "wechat", and mode "x" with channel "qq" gives "qq_qr".
   */
  private static String mode(String channel, String mode) {
    if ("wechat".equals(mode) || "qq_qr".equals(mode) || "qq_password".equals(mode))
      return mode;
    return "wechat".equals(channel) ? "wechat" : "qq_qr";
  }
  private static String channel(String value) {
    return "wechat".equals(value) ? "wechat" : "qq";
  }

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    AppStyle.configure(this);
    Intent intent = getIntent();
    request = value(intent.getStringExtra(EXTRA_REQUEST));
    mode = mode(intent.getStringExtra(EXTRA_CHANNEL), intent.getStringExtra(EXTRA_MODE));
    // The channel is derived from the normalized mode rather than the channel extra, so the stored
    // channel always agrees with the mode.
    channel = channel(mode);
    // Registered before the task is attached so static calls reach this instance. Any earlier
    // instance stops being the target.
    ACTIVE.set(this);
    FragmentManager manager = getFragmentManager();
    // The task is a fragment found by tag, so an activity recreated after a configuration change
    // reuses the task already in progress. executePendingTransactions attaches a new fragment at
    // once.
    AccountBindingTask retained =
        (AccountBindingTask) manager.findFragmentByTag(FRAGMENT);
    if (retained == null) {
      retained = new AccountBindingTask();
      manager.beginTransaction().add(retained, FRAGMENT).commit();
      manager.executePendingTransactions();
    }
    task = retained;
    JSONObject prepared = pending(this, request);
    // The expiry comes from the prepared record when one exists for this request. Otherwise it is
    // now plus TTL_MS.
    if (prepared != null) expiresAt = prepared.optLong("expiresAtMs", 0);
    if (expiresAt <= 0) expiresAt = System.currentTimeMillis() + TTL_MS;
    // A request already settled in the record makes the host close without starting a task, unless
    // a retained task with a trace id is reattached. closed keeps onDestroy from replacing that
    // outcome.
    if (prepared != null && trace().isEmpty() && settled(prepared.optString("state"))) {
      closed = true;
      finish();
      return;
    }
    // A task is only begun when it is in START with no trace id. If start fails it has already
    // written the failure and finished, so setup stops here.
    if (task.phase == AccountBindingTask.Phase.START && trace().isEmpty() && !start()) return;
    publish();
    handler.post(poll);
  }

  private boolean start() {
    try {
      // Any exception from begin becomes a failed record and closes the host, so callers waiting
      // in await see state failed.
      task.begin(loginMode());
      return true;
    } catch (Exception error) {
      Log.w(TAG, "bind host could not begin", error);
      write(STATE_FAILED, "failed", "无法打开授权页面，请重试。", false);
      closed = true;
      finish();
      return false;
    }
  }
  private AccountBindingTask.LoginMode loginMode() {
    switch (mode) {
      case "wechat": return AccountBindingTask.LoginMode.WECHAT;
      case "qq_password": return AccountBindingTask.LoginMode.WEB;
      default: return AccountBindingTask.LoginMode.QR;
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (task == null) return;
    try {
      // Request code 7412 is the same code cancelNow passes to finishActivity, and its results go
      // to the task's wechat handlers. Other codes are handed to the Tencent SDK, but only when
      // the task has a listener.
      if (request == 7412) {
        if (result == RESULT_OK) task.wechatResult(data);
        else task.wechatCancelled(data);
      } else if (task.listener != null) {
        Tencent.onActivityResultData(request, result, data, task.listener);
      }
    } catch (Exception error) {
      Log.w(TAG, "bind host result rejected", error);
      // A result the task rejects ends the attempt as failed instead of leaving it waiting.
      write(STATE_FAILED, "failed", "授权结果读取失败，请重新连接。", false);
      closed = true;
      finish();
      return;
    }
    publish();
  }

  @Override public long qrGeneration() {
    return task == null ? -1 : task.authorizationGeneration();
  }

  /**
   * Lets the QR handoff check that its generation is still the live QR authorization of an open
   * host before it acts.
   */
  @Override public boolean qrCurrent(long generation) {
    return !closed && !isFinishing() && !isDestroyed() && task != null
        && task.authorizationGeneration() == generation
        && task.mode == AccountBindingTask.LoginMode.QR
        && task.phase == AccountBindingTask.Phase.AUTHORIZING;
  }

  @Override public void requestQrPermission(QqQrHandoff handoff) {
    // Only one handoff waits at a time, and a second request replaces the first. The answer
    // arrives in onRequestPermissionsResult with code 9201.
    qrPermission = handoff;
    requestPermissions(
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9201);
  }

  @Override public void onRequestPermissionsResult(
      int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request == 9201 && qrPermission != null) {
      // The field is cleared before the callback, so a new request made from inside the callback
      // is not dropped. An empty results array counts as denied.
      QqQrHandoff handoff = qrPermission;
      qrPermission = null;
      handoff.permission(
          results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }
  }

  @Override protected void onPause() {
    resumed = false;
    // Only a pause during AUTHORIZING is recorded, and any pending reconcile is dropped while the
    // activity is not in front.
    if (task != null && task.phase == AccountBindingTask.Phase.AUTHORIZING)
      externalPause = true;
    handler.removeCallbacks(awaitingReturn);
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    // Runs before the externalPause check, so the app is brought forward on every resume where the
    // state is past waiting.
    if (task != null) yieldToCamp(state());
    if (!externalPause || task == null || closed) return;
    externalPause = false;
    handler.removeCallbacks(awaitingReturn);
    // Reconcile the authorization result after returning from the external login.
    handler.postDelayed(awaitingReturn,
        task.mode.wechat() ? 0L : 600L);
  }

  /**
   * Same main-thread hand-off as cancel. A timeout or interrupt returns "busy", and the interrupt
   * flag is restored for the caller. A thrown RuntimeException becomes "failed".
   */
  private static String act(String name, String attempt, long generation, String mode) {
    CampCoreBindActivity activity = ACTIVE.get();
    if (activity == null) return "closed";
    if (Looper.myLooper() == Looper.getMainLooper()) {
      try {
        return activity.perform(name, attempt, generation, mode);
      } catch (RuntimeException error) {
        Log.w(TAG, "bind host action rejected", error);
        return "failed";
      }
    }
    String[] result = {"stale"};
    CountDownLatch done = new CountDownLatch(1);
    activity.handler.post(() -> {
      try {
        result[0] = activity.perform(name, attempt, generation, mode);
      } catch (RuntimeException error) {
        Log.w(TAG, "bind host action rejected", error);
        result[0] = "failed";
      } finally {
        done.countDown();
      }
    });
    try {
      return done.await(ACTION_WAIT_MS, TimeUnit.MILLISECONDS)
          ? result[0] : "busy";
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      return "busy";
    }
  }

  private String perform(String name, String attempt, long generation, String mode) {
    if (closed || task == null) return "closed";
    // The attempt id and authorization generation must both match the live task, otherwise the
    // action is "stale". An action meant for an earlier login therefore never reaches a newer one.
    if (attempt == null || attempt.isEmpty() || !attempt.equalsIgnoreCase(trace())
        || task.authorizationGeneration() != generation) return "stale";
    AccountBindingTask.Phase phase = task.phase;
    switch (name) {
      case "confirm":
        // Each action is gated by phase. For example, confirm is accepted only in CONFIRM or
        // SAVE_ERROR, so calling it while SAVING gives "not_confirmable".
        if (phase != AccountBindingTask.Phase.CONFIRM
            && phase != AccountBindingTask.Phase.SAVE_ERROR)
          return "not_confirmable";
        task.save();
        break;
      case "retryArchive":
        if (phase != AccountBindingTask.Phase.ARCHIVE_ERROR) return "not_archive_error";
        task.retryArchive();
        break;
      case "reopen":
        if (phase != AccountBindingTask.Phase.AUTHORIZING) return "not_authorizing";
        // Reopening grants a fresh TTL_MS from now.
        expiresAt = System.currentTimeMillis() + TTL_MS;
        task.reopenAuthorization();
        break;
      case "keepWaiting":
        if (phase != AccountBindingTask.Phase.CONNECTING
            && phase != AccountBindingTask.Phase.READING) return "not_waiting";
        task.keepWaiting();
        break;
      case "switchMode":
        if (phase != AccountBindingTask.Phase.AUTHORIZING
            && phase != AccountBindingTask.Phase.ERROR) return "not_switchable";
        // Normalizes the requested mode with no channel fallback, so an unknown mode becomes
        // "qq_qr". It also drops any pending reconcile for the old login before the task begins
        // again.
        this.mode = mode(null, mode);
        this.channel = channel(this.mode);
        this.expiresAt = System.currentTimeMillis() + TTL_MS;
        this.externalPause = false;
        handler.removeCallbacks(awaitingReturn);
        task.begin(loginMode());
        break;
      default: return "failed";
    }
    // A publish after each accepted action writes the new phase without waiting for the next poll.
    publish();
    return "accepted";
  }

  private String cancelNow() {
    if (closed) return "closed";
    if (task != null) {
      // A task awaiting confirmation restarts; otherwise exit reports false while saving.
      boolean exited;
      // A task awaiting confirmation is restarted and counts as exited. Any other phase asks
      // task.exit(), and false leaves the host open and reports saving.
      if (task.phase == AccountBindingTask.Phase.CONFIRM) {
        task.restart();
        exited = true;
      } else {
        exited = task.exit();
      }
      if (!exited) {
        publish();
        return STATE_SAVING;
      }
    }
    // closed is set before write and finish so the cancelled record is not replaced by a publish
    // or by onDestroy. finishActivity closes any child activity started with code 7412.
    closed = true;
    write(STATE_CANCELLED, "cancelled", "已取消本次绑定。", false);
    finishActivity(7412);
    finish();
    return "cancelled";
  }

  @Override protected void onDestroy() {
    handler.removeCallbacks(poll);
    handler.removeCallbacks(awaitingReturn);
    qrPermission = null;
    ACTIVE.compareAndSet(this, null);
    // An unexpected destroy writes failed with reason expired and running false. During a
    // configuration change the record is left alone, because the next instance reattaches to the
    // retained task.
    if (!closed && !isChangingConfigurations()) {
      write(STATE_FAILED, "expired", "绑定流程已中断，请重新连接。", false);
    }
    super.onDestroy();
  }
  /**
   * An empty string stands for a missing task or trace id, which lets callers compare with
   * equalsIgnoreCase without null checks.
   */
  private String trace() { return task == null || task.traceId == null ? "" : task.traceId; }

  private String state() {
    AccountBindingTask.Phase phase = task == null ? AccountBindingTask.Phase.START : task.phase;
    switch (phase) {
      // START with a trace id maps to cancelled, and START without one maps to starting.
      case START: return trace().isEmpty() ? STATE_STARTING : STATE_CANCELLED;
      case AUTHORIZING: return STATE_WAITING;
      case CONNECTING:
      case READING: return STATE_AUTHORIZED;
      case CONFIRM: return STATE_CONFIRM;
      case SAVING:
      case ARCHIVING: return STATE_SAVING;
      case DONE: return STATE_SAVED;
      case ARCHIVE_ERROR: return STATE_SAVED_UNCONFIRMED;
      case SAVE_ERROR: return STATE_SAVE_FAILED;
      case ERROR: return STATE_FAILED;
      case CANCELLED: return STATE_CANCELLED;
      default: return STATE_WAITING;
    }
  }

  /**
   * Reasons for ERROR and SAVE_ERROR come from fixed substrings of the task message, so changing
   * those messages changes the reason codes callers receive.
   */
  private String reason() {
    AccountBindingTask.Phase phase = task == null ? AccountBindingTask.Phase.START : task.phase;
    if (phase == AccountBindingTask.Phase.CANCELLED) return "cancelled";
    if (phase == AccountBindingTask.Phase.START && !trace().isEmpty()) return "cancelled";
    if (phase == AccountBindingTask.Phase.ARCHIVE_ERROR) return "archive_unconfirmed";
    if (phase != AccountBindingTask.Phase.ERROR && phase != AccountBindingTask.Phase.SAVE_ERROR)
      return "";
    String message = task.message == null ? "" : task.message;
    if (message.contains("与当前选择的档案不同")) return "expected_account_mismatch";
    if (message.contains("营地账号已变化")) return "owner_changed";
    if (message.contains("失效") || message.contains("过期") || message.contains("中断"))
      return "expired";
    return phase == AccountBindingTask.Phase.SAVE_ERROR ? "save_failed" : "failed";
  }

  /** Save failures and archive errors that need no login and are not blocked can be retried. */
  private boolean retryable() {
    AccountBindingTask.Phase phase = task == null ? AccountBindingTask.Phase.START : task.phase;
    if (phase == AccountBindingTask.Phase.SAVE_ERROR) return true;
    // Relies on the archive flags cached by publish, so the answer can lag the task by up to a
    // second.
    return phase == AccountBindingTask.Phase.ARCHIVE_ERROR
        && !archiveLoginRequired && !archiveBlocked;
  }

  /**
   * Terminal states make poll finish the host.
   */
  static boolean terminal(String state) {
    return STATE_SAVED.equals(state) || STATE_FAILED.equals(state)
        || STATE_CANCELLED.equals(state);
  }

  /**
   * Settled adds saved_unconfirmed. Settled states set running false and make onCreate finish at
   * once when no retained task is reattached, but poll does not finish on them, so the host stays
   * open for retryArchive until dismiss.
   */
  static boolean settled(String state) {
    return terminal(state) || STATE_SAVED_UNCONFIRMED.equals(state);
  }

  private void yieldToCamp(String state) {
    // The app's launch activity is brought forward only when this host is resumed and open, and
    // the state is past waiting but not terminal, such as authorized, confirm or saving.
    if (!resumed || closed || isFinishing() || isDestroyed()
        || STATE_STARTING.equals(state) || STATE_WAITING.equals(state)
        || terminal(state)) return;
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch == null) return;
    try {
      // SINGLE_TOP with REORDER_TO_FRONT moves an existing activity forward instead of stacking a
      // new copy.
      startActivity(launch.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    } catch (RuntimeException error) {
      Log.w(TAG, "bind host could not yield to camp", error);
    }
  }

  private void publish() {
    // After closed is set this writes nothing, so the record keeps whatever write or the last
    // publish stored.
    if (task == null || closed) return;
    String current = state();
    String reason = reason();
    String message = task.message == null ? "" : task.message;
    if (STATE_STARTING.equals(current)) message = "";
    // An empty message in the authorized state gets a fixed default text, so readers always have
    // something to show.
    if (STATE_AUTHORIZED.equals(current) && message.isEmpty()) {
      message = "授权已收到，正在连接游戏账号…";
    }
    // No message is stored while awaiting confirmation.
    if (STATE_CONFIRM.equals(current)) message = "";
    GameAuth account = task.account;
    String id = account == null || account.account == null ? "" : account.account;
    // The display name falls back to the account id when the name is missing or empty.
    String name = account == null || account.name == null || account.name.isEmpty()
        ? id : account.name;
    // Warning and loaded count are reported only while a candidate account exists, otherwise they
    // are empty and 0.
    String warning = account == null || task.warning == null ? "" : task.warning;
    int loaded = account == null ? 0 : task.loadedCount;
    boolean slow = (task.phase == AccountBindingTask.Phase.CONNECTING
        || task.phase == AccountBindingTask.Phase.READING) && task.slow;
    boolean returned = task.phase == AccountBindingTask.Phase.AUTHORIZING
        && task.returnedWithoutResult;
    boolean savedPending = task.phase == AccountBindingTask.Phase.ARCHIVE_ERROR;
    boolean archiveLogin = false, archiveBlock = false;
    if (savedPending) {
      // Refresh the archive checks at most once a second.
      long checked = System.currentTimeMillis();
      if (checked - archiveCheckedAt >= 1000) {
        archiveCheckedAt = checked;
        archiveLoginRequired = task.archiveLoginRequired();
        archiveBlocked = !archiveLoginRequired && task.archiveBlocked();
      }
      archiveLogin = archiveLoginRequired;
      archiveBlock = archiveBlocked;
    } else {
      // Resetting the time to 0 forces a fresh check as soon as the task next enters
      // ARCHIVE_ERROR.
      archiveCheckedAt = 0;
      archiveLogin = false;
      archiveBlock = false;
    }
    boolean confirmedArchive = task.phase == AccountBindingTask.Phase.DONE
        && task.archiveConfirmed;
    int confirmedCount = confirmedArchive ? task.confirmedCount : 0;
    boolean cloud = task.phase == AccountBindingTask.Phase.DONE
        && CloudSync.enabled(this);
    // The signature joins every published field, mode included, so a mode switch always causes a
    // full write.
    String next = current + '|' + reason + '|' + message + '|' + trace() + '|'
        + task.authorizationGeneration() + '|' + id + '|' + name + '|' + warning + '|'
        + loaded + '|' + slow + '|' + returned + '|' + archiveLogin + '|'
        + archiveBlock + '|' + confirmedArchive + '|' + confirmedCount + '|'
        + cloud + '|' + mode;
    // When nothing changed only updatedAt is refreshed. This acts as the heartbeat that running()
    // checks against TTL_MS.
    if (next.equals(signature)) {
      prefs(this).edit().putLong("updatedAt", System.currentTimeMillis()).apply();
      return;
    }
    signature = next;
    // Runs only when the state actually changes, so the app is brought forward once per transition
    // rather than on every poll.
    yieldToCamp(current);
    SharedPreferences.Editor editor = prefs(this).edit().putString("request", request)
        .putString("channel", channel).putString("mode", mode)
        .putString("attempt", trace())
        .putLong("generation", task.authorizationGeneration())
        .putString("phase", task.phase.name()).putString("state", current)
        .putString("reason", reason).putString("message", message)
        .putBoolean("retryable", retryable())
        .putString("candidateAccount", id).putString("candidateName", name)
        .putString("warning", warning).putInt("loadedCount", loaded)
        .putBoolean("slow", slow).putBoolean("returnedWithoutResult", returned)
        .putBoolean("archiveLoginRequired", archiveLogin)
        .putBoolean("archiveBlocked", archiveBlock)
        .putBoolean("archiveConfirmed", confirmedArchive)
        .putInt("confirmedCount", confirmedCount).putBoolean("cloudEnabled", cloud)
        .putLong("expiresAtMs", expiresAt).putBoolean("running", !settled(current))
        .putLong("updatedAt", System.currentTimeMillis());
    // accountId and accountName exist only while the task holds an account, and are removed
    // otherwise.
    if (account == null) editor.remove("accountId").remove("accountName");
    else editor.putString("accountId", id).putString("accountName", name);
    editor.apply();
  }

  private void write(String state, String reason, String message, boolean running) {
    // The signature here is shorter than publish's, so the next publish always differs from it and
    // writes the full record again.
    signature = state + '|' + reason + '|' + message + '|' + trace();
    // Writes a fixed outcome directly and clears every candidate, account and archive field.
    // retryable is always false here.
    prefs(this).edit().putString("request", request).putString("channel", channel)
        .putString("mode", mode)
        .putString("attempt", trace())
        .putLong("generation", task == null ? -1 : task.authorizationGeneration())
        .putString("phase", task == null ? "" : task.phase.name())
        .putString("state", state).putString("reason", reason).putString("message", message)
        .putBoolean("retryable", false).putLong("expiresAtMs", expiresAt)
        .putBoolean("running", running).putLong("updatedAt", System.currentTimeMillis())
        .remove("candidateAccount").remove("candidateName").remove("warning")
        .remove("loadedCount").remove("accountId").remove("accountName").remove("slow")
        .remove("returnedWithoutResult").remove("archiveLoginRequired")
        .remove("archiveBlocked").remove("archiveConfirmed")
        .remove("confirmedCount").remove("cloudEnabled").apply();
  }

  private static String value(String input) { return input == null ? "" : input; }
}
