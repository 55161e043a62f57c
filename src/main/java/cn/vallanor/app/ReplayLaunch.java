/*
 * Opens a battle replay in the viewer activity, using either a local replay file or a copy read
 * and cached from the cloud account. open and recoverFailure do their account and failure-marker
 * checks on a worker thread, then post to the main thread to show a message, ask the user to
 * acknowledge a changed replay, or start the viewer through play. A cloud read is held as the
 * single Read in ACTIVE. The lifecycle callbacks from install rebind that Read when its activity
 * is recreated, show or hide its progress dialog, and cancel it when its page really finishes. The
 * Read's worker posts its results back to MAIN, where deliver either calls play or reports the
 * failure.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.vallanor.player.ReplayRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Holds only static state, so every open, recovery and cloud read in the process shares ACTIVE,
 * RECOVERY_ATTEMPT and MAIN.
 */
final class ReplayLaunch {
  /**
   * Request code that onActivityResult compares against; any other code is left to the caller to
   * handle.
   */
  private static final int INSTALL_PLAYER = 7817;
  /**
   * The single cloud read in flight, or null. openCloud sets it only from null, and cancel,
   * deliver and open clear it. open's swap and saveCloudCache's rename both lock this object, so a
   * read that has just been replaced cannot commit its file afterwards.
   */
  private static final AtomicReference<Read> ACTIVE = new AtomicReference<>();
  /**
   * operation_id of the failure marker whose automatic cloud recovery is running. recoverFailure
   * claims it only while it is null, and Read.release frees it, so at most one cloud recovery runs
   * at a time.
   */
  private static final AtomicReference<String> RECOVERY_ATTEMPT = new AtomicReference<>();
  /**
   * Every dialog, every activity-state check and every write to a Read's result fields is posted
   * through this main-looper handler.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private ReplayLaunch() {}

  static void open(
      Activity activity,
      String viewer,
      BattleRecord record,
      BooleanSupplier stillVisible) {
    String selection;
    // choose runs first because the selection token it returns is checked again at each later
    // step; if choose fails, its exception message is shown and nothing else happens.
    try {
      selection = ReplayPrepareActivity.choose(activity);
    } catch (IOException exception) {
      message(activity, "回放未打开", exception.getMessage());
      return;
    }
    // Counts as visible only while this selection is still the current one and the caller's page
    // is still shown, so any later open makes this one drop out at its next check.
    BooleanSupplier visible =
        () -> ReplayPrepareActivity.selected(selection) && stillVisible.getAsBoolean();
    // A new explicit open supersedes any older download/dialog even in another account. The
    // generation is also checked immediately before the viewer launch.
    Read old;
    // Same lock that saveCloudCache holds around its rename, so the older read's cache commit
    // cannot interleave with this swap.
    synchronized (ACTIVE) {
      old = ACTIVE.getAndSet(null);
    }
    if (old != null) {
      // Cancelling outside the lock dismisses the old progress dialog, frees its recovery claim
      // and closes its analytics flow as cancelled.
      old.cancel();
    }
    String record_id = record.id;
    Analytics.Flow flow = Analytics.begin(activity, "replay", viewer);
    // Device validation runs on the caller's thread before any worker starts. The trace is linked
    // to the analytics flow id when a flow was started, and is standalone otherwise.
    try (DiagnosticLog.Trace check =
        flow == null
            ? DiagnosticLog.start("replay_validate")
            : DiagnosticLog.linked("replay_validate", flow.id)) {
      check.stage("validate_device");
      check.detail("android_api", Build.VERSION.SDK_INT);
      // Recorded as 1 or 0 depending on whether arm64-v8a appears among the supported ABIs.
      check.detail(
          "arm64_supported",
          Arrays.asList(Build.SUPPORTED_ABIS).contains("arm64-v8a") ? 1 : 0);
      try {
        ReplayPrepareActivity.validateDevice();
        check.success();
      } catch (Exception exception) {
        check.failure(exception, false);
        Analytics.result(flow, "failed", DiagnosticLog.productError(exception));
        message(activity, "回放暂不支持此设备", exception.getMessage());
        return;
      }
    }
    // The session lookup, hashing, failure-marker read and local file hashing all happen off the
    // main thread; only the final decision is posted to MAIN.
    new Thread(
            () -> {
              try {
                ProductSession expected =
                    CloudSync.enabled(activity) ? CloudSync.session(activity) : null;
                // Failure markers are stored per namespace, which is "local" without cloud sync or
                // the SHA-256 of endpoint, newline, user with it. record_key also hashes the
                // viewer and record id, so the local viewer "v1" with record "r9" hashes
                // "local\nv1\nr9".
                String namespace =
                    expected == null
                        ? "local"
                        : CloudApi.sha256(
                            (expected.endpoint + "\n" + expected.user).getBytes(StandardCharsets.UTF_8));
                String record_key =
                    CloudApi.sha256(
                        ((expected == null
                                    ? "local\n" + viewer
                                    : expected.user + "\n" + expected.endpoint + "\n" + viewer)
                                + "\n"
                                + record_id)
                            .getBytes(StandardCharsets.UTF_8));
                // Throwing here goes to the outer catch, which shows the error only if this
                // selection is still current and the page is still visible.
                if (!ReplayPrepareActivity.runAuthorized(activity, namespace, viewer)) {
                  throw new IOException("账号状态已变化，请重新选择回放");
                }
                if (expected != null) {
                  checkOwner(activity, expected);
                }
                // A newer selection replaced this one while the worker ran, so the flow is closed
                // as replaced and the worker stops without any dialog.
                if (!ReplayPrepareActivity.selected(selection)) {
                  Analytics.finish(flow, "cancelled", "user_action", "replaced");
                  return;
                }
                // Reads the unfinished-run marker for this record without consuming it; the marker
                // is consumed only from acknowledgeChanged.
                JSONObject failure = ReplayRun.peekFailure(activity, namespace, viewer, record_key);
                File localChange =
                    expected == null ? ReplayFiles.file(activity, viewer, record_id) : null;
                // Only set in local mode with a marker present: true when the local file's hash
                // differs from the marker's replay_sha256, and also when the marker has no valid
                // hash, because sameFailureRaw returns false then.
                boolean changed =
                    failure != null && localChange != null && localChange.isFile()
                        && !sameFailureRaw(localChange, failure);
                MAIN.post(
                    () -> {
                      // Checked again on the main thread because the page may have been left or a
                      // new selection made while the worker ran.
                      if (!visible.getAsBoolean()
                          || activity.isFinishing()
                          || activity.isDestroyed()) {
                        Analytics.finish(flow, "cancelled", "user_action", "cancelled");
                        return;
                      }
                      try {
                        // The account is checked again at the moment of use. The cloud path hands
                        // over to openCloud with no settled callback, because this is a
                        // user-started open and not a recovery.
                        if (expected != null) {
                          checkOwner(activity, expected);
                          openCloud(activity, viewer, record, flow, failure, visible, null);
                          return;
                        }
                        // The state was captured while cloud sync was off but is on now, so the
                        // local decision no longer applies.
                        if (CloudSync.enabled(activity)) {
                          throw new IOException("产品账号已变化，请重新打开回放");
                        }
                        File file = ReplayFiles.file(activity, viewer, record_id);
                        if (file.isFile()) {
                          // A marker whose replay no longer matches the local file is shown to the
                          // user to acknowledge instead of being replayed.
                          if (changed) {
                            Analytics.result(
                                flow, "failed", DiagnosticLog.productError(new ChangedFailure()));
                            acknowledgeChanged(
                                activity, null, viewer, record, failure, visible);
                            return;
                          }
                          play(activity, viewer, record, file, flow, null, null, failure);
                        } else {
                          Analytics.result(flow, "failed", "unavailable");
                          message(
                              activity,
                              "暂无可观看回放",
                              "请同步战绩，系统会自动获取并上传可用回放；较早对局可能已无法获取。");
                        }
                      } catch (Exception exception) {
                        Analytics.result(flow, "failed", DiagnosticLog.productError(exception));
                        message(activity, "回放未打开", readFailure(exception));
                      }
                    });
              } catch (Exception exception) {
                MAIN.post(
                    () -> {
                      // A replaced selection is closed quietly; otherwise the error is shown only
                      // if the page can still show it.
                      if (!ReplayPrepareActivity.selected(selection)) {
                        Analytics.finish(flow, "cancelled", "user_action", "replaced");
                      } else if (visible.getAsBoolean()
                          && !activity.isFinishing()
                          && !activity.isDestroyed()) {
                        Analytics.result(flow, "failed", DiagnosticLog.productError(exception));
                        message(activity, "回放未打开", readFailure(exception));
                      }
                    });
              }
            },
            "replay-open-check")
        .start();
  }

  /**
   * Registered on the Application so a Read can outlive the activity that started it. Each
   * callback acts only when the activity is the page of the current Read.
   */
  static void install(Application application) {
    application.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle saved) {
            Read read = ACTIVE.get();
            // After recreation the saved Bundle carries the read id written in
            // onActivitySaveInstanceState. A match rebinds the read to the new instance, and bind
            // leaves visible false until that instance resumes.
            if (read != null && saved != null && read.id.equals(saved.getString("replay_read")))
              read.bind(activity);
          }

          @Override
          public void onActivityStarted(Activity activity) {}

          @Override
          public void onActivityResumed(Activity activity) {
            Read read = ACTIVE.get();
            // Compared by identity with the weakly held page, so an activity that was collected or
            // a different activity is ignored.
            if (read != null && read.page.get() == activity) {
              read.visible = true;
              // On resume deliver either shows the progress dialog again or hands over a result
              // that arrived while the page was in the background.
              read.deliver();
            }
          }

          @Override
          public void onActivityPaused(Activity activity) {
            Read read = ACTIVE.get();
            if (read != null && read.page.get() == activity) {
              read.visible = false;
              // Pausing hides the dialog but keeps the read running; deliver does nothing while
              // visible is false.
              read.dismiss();
            }
          }

          @Override
          public void onActivityStopped(Activity activity) {}

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle out) {
            Read read = ACTIVE.get();
            if (read != null && read.page.get() == activity) out.putString("replay_read", read.id);
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            Read read = ACTIVE.get();
            if (read != null && read.page.get() == activity) {
              read.dismiss();
              read.page.clear();
              // A configuration change destroys the activity without finishing it, so the read
              // survives for the recreated page; only a real finish cancels it.
              if (activity.isFinishing() && !activity.isChangingConfigurations()) read.cancel();
            }
          }
        });
  }

  /**
   * Starts a cloud read only when no other Read is active. settled is non-null only for recovery
   * reads and runs once the replay has been handled.
   */
  private static void openCloud(
      Activity activity,
      String viewer,
      BattleRecord record,
      Analytics.Flow flow,
      JSONObject failure,
      BooleanSupplier stillVisible,
      Runnable settled) {
    Read read = new Read(activity, viewer, record, flow, failure, stillVisible, settled);
    // A second read is refused rather than queued. release gives back any recovery claim this
    // attempt made, and the busy trace records the running read's flow id when it has one.
    if (!ACTIVE.compareAndSet(null, read)) {
      read.release();
      try (DiagnosticLog.Trace busy =
          flow == null
              ? DiagnosticLog.start("replay_read")
              : DiagnosticLog.linked("replay_read", flow.id)) {
        Read current = ACTIVE.get();
        if (current != null && current.flow != null)
          busy.detail("linked_operation_id", current.flow.id);
        busy.detail("data_state", "reading");
        busy.failure(
            new DiagnosticLog.ReplayFailure(
                "replay_read_busy",
                "已有回放读取请求正在进行",
                null),
            false);
      }
      Analytics.result(flow, "failed", "unavailable");
      message(activity, "请稍候", "已有回放读取请求正在进行。");
      return;
    }
    AnalyticsFlows.phase(flow, "reading", null);
    // The constructor set visible to true, so this deliver shows the progress dialog at once,
    // before the worker begins.
    read.deliver();
    new Thread(read::read, "cloud-replay-read").start();
  }

  /**
   * Builds the text for a replay that is not available. When no replay body is pending upload, a
   * nonempty backup-window hint from ReplayBackup is added on a new line. The CloudPending is
   * closed when the method returns.
   */
  static String unavailableMessage(
      Context context,
      ProductSession expected,
      String viewer,
      String record_id,
      boolean hasReference)
      throws Exception {
    try (CloudPending pending = new CloudPending(context)) {
      String base =
          pending.replayMessage(expected, viewer, record_id, hasReference);
      if (pending.hasReplayBody(expected, viewer, record_id)) return base;
      String repair = ReplayBackup.windowMessage(context, expected, viewer, record_id, hasReference);
      return repair.isEmpty() ? base : base + "\n" + repair;
    }
  }

  /**
   * Maps an exception to user-facing text. HTTP statuses are checked first, so a CloudApi.Failure
   * with status 503 gives the busy text and one with 400 falls through to the later checks.
   */
  static String readFailure(Exception exception) {
    if (exception instanceof CloudApi.Failure) {
      int status = ((CloudApi.Failure) exception).status;
      if (status == 401) return "营地登录已失效，请重新登录后查看回放。";
      if (status == 403) return "当前营地账号无法读取这场回放，请返回后重新选择。";
      if (status == 404) return "云端暂未找到这场回放，请返回后重新检查。";
      if (status == 429 || status >= 500) return "回放服务暂时繁忙，请稍后重试。";
    }
    // Socket-level failures all map to the same network-retry text, whatever their message.
    if (exception instanceof SocketTimeoutException
        || exception instanceof ConnectException
        || exception instanceof UnknownHostException
        || exception instanceof SocketException) return "回放读取未完成，请检查网络后重试。";
    // These exact strings are the messages thrown by checkOwner, saveCloudCache and read in this
    // class, plus others; any other message, including a null one, gets the generic retry text.
    String message = exception.getMessage();
    if ("请先登录皇室营地云端账号，游戏授权仍保留在本机".equals(message))
      return "请先登录营地账号，再查看回放。已有游戏授权保留。";
    if ("无法创建临时回放目录".equals(message) || "临时回放保存失败".equals(message))
      return "回放已保存在云端，但本机保存未完成。请检查可用空间后重试。";
    if ("回放版本已变化，请重新打开".equals(message))
      return "回放资料校验未通过，请返回后重新打开这场回放。";
    if ("产品账号已变化，请重新打开回放".equals(message)
        || "产品账号已改变，请重新选择回放".equals(message))
      return "营地账号已变化，请返回后重新选择回放。";
    return "回放暂时未能打开，请稍后重试。";
  }

  /**
   * The token must also match, so signing in again as the same user still counts as an account
   * change. A null expected always throws.
   */
  private static void checkOwner(Context context, ProductSession expected) throws Exception {
    ProductSession current = CloudSync.session(context);
    if (expected == null
        || !current.user.equals(expected.user)
        || !current.endpoint.equals(expected.endpoint)
        || !current.token.equals(expected.token)) {
      throw new IOException("产品账号已变化，请重新打开回放");
    }
  }

  /**
   * Writes to a temporary file in the target directory and syncs it to disk, then renames it into
   * place. The rename happens only while holding the ACTIVE lock and only while this read is still
   * active and not cancelled.
   */
  private static void saveCloudCache(File output, byte[] raw, Read read) throws Exception {
    File directory = output.getParentFile();
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("无法创建临时回放目录");
    File temporary = File.createTempFile("replay-", ".tmp", directory);
    try {
      try (FileOutputStream stream = new FileOutputStream(temporary)) {
        stream.write(raw);
        stream.getFD().sync();
      }
      synchronized (ACTIVE) {
        if (read.cancelled.get() || ACTIVE.get() != read) return;
        if (!temporary.renameTo(output)) throw new IOException("临时回放保存失败");
      }
    } finally {
      // Once the rename has succeeded there is nothing left to delete. After an early return or a
      // failure this removes the partial file, so no temporary file is left behind.
      temporary.delete();
    }
  }

  /**
   * True only when the file exists, its length equals metadata raw_bytes and its SHA-256 equals
   * metadata sha256. Because of the length check, a file larger than the cap is never read into
   * memory.
   */
  static boolean cached(File file, JSONObject metadata) throws Exception {
    // At most 16 MiB.
    return file.isFile()
        && file.length() <= 16777216L
        && file.length() == metadata.getLong("raw_bytes")
        && metadata.getString("sha256")
            .equals(CloudApi.sha256(Files.readAllBytes(file.toPath())));
  }

  /**
   * Starts the viewer activity with a read-only content URI for the replay file plus evidence for
   * checking it. Returns true only if startActivity was reached; on any exception it shows a
   * message and returns false.
   */
  private static boolean play(
      Activity activity,
      String viewer,
      BattleRecord record,
      File file,
      Analytics.Flow flow,
      JSONObject replayReference,
      ProductSession expected,
      JSONObject failure) {
    Uri uri = ReplayFiles.uri(activity, file);
    Intent intent =
        new Intent(Intent.ACTION_VIEW)
            .putExtra("replay_selection", ReplayPrepareActivity.selected())
            .setClassName(activity, ReplayPrepareActivity.class.getName())
            .setDataAndType(uri, "application/json")
            .putExtra("viewer_account", viewer)
            .putExtra("record_id", record.id)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      // Checked once more right before launch: a cloud owner must be unchanged, and a local launch
      // is refused if cloud sync has since been turned on.
      if (expected != null) checkOwner(activity, expected);
      else if (CloudSync.enabled(activity)) throw new IOException("产品账号已变化，请重新打开回放");
      JSONObject evidence = BattleStatistics.expected(record, viewer);
      // This is the same raw string that open hashes, so the record_key placed in evidence matches
      // the failure-marker key for this record.
      String namespace =
          expected == null
              ? "local\n" + viewer
              : expected.user + "\n" + expected.endpoint + "\n" + viewer;
      if (record.id != null && !record.id.isEmpty())
        evidence.put(
            "record_key",
            CloudApi.sha256((namespace + "\n" + record.id).getBytes(StandardCharsets.UTF_8)));
      JSONObject reference =
          replayReference == null ? null : replayReference.optJSONObject("reference");
      // Uses the cloud reference version when there is one. With no cloud metadata at all, it
      // falls back to the record's three-part replayVersion, so {1, 2, 3} becomes "1.2.3".
      String version =
          reference != null
              ? reference.optString("version", "unknown")
              : replayReference == null
                      && record.replayId != null
                      && record.replayVersion != null
                      && record.replayVersion.length == 3
                  ? record.replayVersion[0]
                      + "."
                      + record.replayVersion[1]
                      + "."
                      + record.replayVersion[2]
                  : "unknown";
      // Each part must be one to three digits, so "1.2.3" is kept while "1.2" or "1000.0.0" is
      // sent as unknown.
      evidence.put(
          "replay_version",
          version.matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}") ? version : "unknown");
      if (replayReference != null && reference != null) {
        ReplayHotVersion.bind(
            evidence,
            reference.optString("version", ""),
            "cloud",
            replayReference.getString("sha256"));
      }
      // Hash from the cloud metadata comes first; a local launch instead uses the marker's hash
      // when it is 64 lowercase hex characters.
      if (replayReference != null)
        intent.putExtra("replay_expected_sha", replayReference.getString("sha256"));
      else if (failure != null && failure.optString("replay_sha256").matches("[a-f0-9]{64}"))
        intent.putExtra("replay_expected_sha", failure.getString("replay_sha256"));
      intent.putExtra("replay_evidence", evidence.toString());
      if (failure != null) intent.putExtra("replay_failure", failure.toString());
      // Only a SHA-256 of the token is passed to the viewer, never the token itself.
      if (expected != null) {
        intent
            .putExtra("product_user", expected.user)
            .putExtra("product_endpoint", expected.endpoint)
            .putExtra(
                "session_fingerprint",
                CloudApi.sha256(expected.token.getBytes(StandardCharsets.UTF_8)));
      }
      // Passes the flow's identity and counters so the viewer continues the same analytics flow
      // instead of starting a new one.
      if (flow != null) {
        intent
            .putExtra("analytics_flow_id", flow.id)
            .putExtra("analytics_started", flow.started)
            .putExtra("analytics_epoch", flow.epoch)
            .putExtra("analytics_revision", flow.revision)
            .putExtra("analytics_durable", flow.durable);
      }
      // The URI is also set as ClipData, which carries the URI read grant to the started activity.
      intent.setClipData(ClipData.newRawUri("对局回放", uri));
      AnalyticsFlows.phase(flow, "preparing", uri.toString());
      activity.startActivity(intent);
      return true;
    } catch (Exception exception) {
      Analytics.result(flow, "failed", DiagnosticLog.productError(exception));
      message(activity, "无法打开回放", readFailure(exception));
      return false;
    }
  }

  /**
   * Silent automatic retry of a run that has a failure marker. Every failure or mismatch ends
   * quietly, and settled runs only once the replay was launched or the change was shown to the
   * user.
   */
  static void recoverFailure(
      Activity activity, String viewer, BattleRecord record, BooleanSupplier stillVisible,
      Runnable settled) {
    // Reuses the current selection instead of choosing a new one, so a user-started open made
    // afterwards makes this recovery drop out.
    String selection = ReplayPrepareActivity.selected();
    BooleanSupplier visible =
        () -> ReplayPrepareActivity.selected(selection) && stillVisible.getAsBoolean();
    new Thread(
            () -> {
              try {
                ProductSession expected =
                    CloudSync.enabled(activity) ? CloudSync.session(activity) : null;
                String namespace =
                    expected == null
                        ? "local"
                        : CloudApi.sha256(
                            (expected.endpoint + "\n" + expected.user)
                                .getBytes(StandardCharsets.UTF_8));
                String record_key =
                    CloudApi.sha256(
                        ((expected == null
                                    ? "local\n" + viewer
                                    : expected.user + "\n" + expected.endpoint + "\n" + viewer)
                                + "\n"
                                + record.id)
                            .getBytes(StandardCharsets.UTF_8));
                JSONObject failure = ReplayRun.peekFailure(activity, namespace, viewer, record_key);
                // With no marker there is nothing to recover, and settled is not run.
                if (failure == null) return;
                File localChange =
                    expected == null ? ReplayFiles.file(activity, viewer, record.id) : null;
                boolean changed =
                    localChange != null
                        && localChange.isFile()
                        && !sameFailureRaw(localChange, failure);
                MAIN.post(
                    () -> {
                      if (!visible.getAsBoolean() || activity.isFinishing() || activity.isDestroyed())
                        return;
                      try {
                        if (expected != null) checkOwner(activity, expected);
                        else if (CloudSync.enabled(activity)) return;
                        if (expected != null) {
                          String operation = failure.optString("operation_id");
                          // Skipped when any read is active, when the marker has no operation id,
                          // or when any recovery claim is already held, since the claim succeeds
                          // only from null.
                          if (ACTIVE.get() != null
                              || operation.isEmpty()
                              || !RECOVERY_ATTEMPT.compareAndSet(null, operation)) return;
                          // The claim taken above is freed by Read.release once this read is
                          // cancelled, refused or delivered.
                          openCloud(activity, viewer, record, null, failure, visible, settled);
                          return;
                        }
                        File file = ReplayFiles.file(activity, viewer, record.id);
                        if (!file.isFile()) return;
                        if (changed) {
                          acknowledgeChanged(activity, null, viewer, record, failure, visible);
                          settled.run();
                          return;
                        }
                        if (play(activity, viewer, record, file, null, null, null, failure))
                          settled.run();
                      } catch (Exception ignored) {
                        // Best-effort recovery; failures are ignored.
                      }
                    });
              } catch (Exception ignored) {
                // Best-effort recovery; failures are ignored.
              }
            },
            "replay-failure-check")
        .start();
  }

  /**
   * False when the marker has no valid hash, so that case counts as changed. Otherwise the file is
   * read with readRaw and its SHA-256 compared with the marker.
   */
  private static boolean sameFailureRaw(File file, JSONObject failure) throws Exception {
    String expected = failure.optString("replay_sha256");
    if (!expected.matches("[a-f0-9]{64}")) return false;
    try (InputStream input = new FileInputStream(file)) {
      return expected.equals(CloudApi.sha256(ReplayPrepareActivity.readRaw(input)));
    }
  }

  /**
   * The dialog text depends on whether the marker had a hash to compare. Confirming it consumes
   * the marker on a worker thread; if the dialog is just closed, the marker stays and the next
   * recovery finds it again.
   */
  private static void acknowledgeChanged(
      Activity activity,
      ProductSession expected,
      String viewer,
      BattleRecord record,
      JSONObject failure,
      BooleanSupplier stillVisible) {
    boolean changed = failure.optString("replay_sha256").matches("[a-f0-9]{64}");
    new AlertDialog.Builder(activity)
        .setTitle(changed ? "回放已变化" : "无法核对上次回放")
        .setMessage(
            changed
                ? "上次回放未完成，当前回放内容已变化。请返回后重新打开。"
                : "上次回放未完成，缺少可核对的原件信息。请返回后重新打开。")
        .setPositiveButton(
            "知道了",
            (dialog, which) -> {
              // A confirmation that arrives after the page or selection has changed leaves the
              // marker untouched.
              if (stillVisible != null && !stillVisible.getAsBoolean()) return;
              new Thread(
                      () -> {
                        try {
                          // Holds ProductSession.LOCK while checking authorisation and consuming
                          // the marker, and builds the same namespace and hashed record key that
                          // open uses, so exactly the marker it peeked is removed.
                          synchronized (ProductSession.LOCK) {
                            String namespace;
                            String rawKey;
                            if (expected == null) {
                              if (!ReplayPrepareActivity.runAuthorized(
                                  activity, "local", viewer)) return;
                              namespace = "local";
                              rawKey = "local\n" + viewer;
                            } else {
                              checkOwner(activity, expected);
                              namespace =
                                  CloudApi.sha256(
                                      (expected.endpoint + "\n" + expected.user)
                                          .getBytes(StandardCharsets.UTF_8));
                              rawKey = expected.user + "\n" + expected.endpoint + "\n" + viewer;
                            }
                            if (!ReplayPrepareActivity.runAuthorized(
                                activity, namespace, viewer)) return;
                            ReplayRun.consumeFailure(
                                activity,
                                namespace,
                                viewer,
                                CloudApi.sha256(
                                    (rawKey + "\n" + record.id).getBytes(StandardCharsets.UTF_8)),
                                failure.getString("operation_id"));
                          }
                        } catch (Exception ignored) {
                          // Failures here are ignored; the failure marker is left in place.
                        }
                      },
                      "replay-failure-expire")
                  .start();
            })
        .show();
  }

  /**
   * Returns whether the result code belonged to this class, so the caller can stop handling it.
   */
  static boolean onActivityResult(Activity activity, int code) {
    if (code != INSTALL_PLAYER) return false;
    // Clears the stored viewer state.
    activity.getSharedPreferences("replay-viewer", Activity.MODE_PRIVATE).edit().clear().commit();
    return true;
  }

  /**
   * A null text falls back to a generic retry text, since readFailure and exception messages can
   * be null.
   */
  private static void message(Activity activity, String title, String text) {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(text == null ? "请稍后重试" : text)
        .setPositiveButton("知道了", null)
        .show();
  }

  /**
   * One cloud read, from worker to dialog. Result fields are written only in the runnable the
   * worker posts to MAIN, and cancelled is atomic because both threads check it.
   */
  private static final class Read {
    final String id = DiagnosticLog.newId();
    final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Held weakly so a read that outlives its page does not keep a destroyed activity alive; the
     * lifecycle callbacks replace or clear it.
     */
    WeakReference<Activity> page = new WeakReference<>(null);
    ProgressDialog progress;
    boolean visible;
    /**
     * Set on the main thread once the worker's results have been stored; until then deliver only
     * shows progress.
     */
    boolean done;
    JSONObject metadata;
    ProductSession expected;
    File file;
    Exception error;
    final Context context;
    final String viewer;
    final BattleRecord battle;
    final String record;
    final Analytics.Flow flow;
    final JSONObject failed;
    final BooleanSupplier stillVisible;
    final Runnable settled;

    Read(
        Activity activity,
        String viewer,
        BattleRecord record,
        Analytics.Flow flow,
        JSONObject failed,
        BooleanSupplier stillVisible,
        Runnable settled) {
      this.failed = failed;
      this.stillVisible = stillVisible;
      this.settled = settled;
      // The worker uses the application context, so it holds no reference to the activity.
      context = activity.getApplicationContext();
      this.viewer = viewer;
      battle = record;
      this.record = record.id;
      this.flow = flow;
      bind(activity);
      // bind leaves visible false for recreated pages, but a new read always starts from the page
      // the user is looking at, so it is marked visible at once.
      visible = true;
    }

    void bind(Activity activity) {
      // Any dialog attached to the previous activity is dismissed before the new page is bound.
      dismiss();
      page = new WeakReference<>(activity);
      visible = false;
    }

    void dismiss() {
      if (progress != null) {
        // Detaching the listener first stops this dialog from calling cancel on the read once it
        // has been handed off.
        progress.setOnCancelListener(null);
        progress.dismiss();
        progress = null;
      }
    }

    void release() {
      // Only recovery reads have both settled and a marker. The claim is cleared only if it still
      // holds this marker's operation id.
      if (settled != null && failed != null) {
        RECOVERY_ATTEMPT.compareAndSet(failed.optString("operation_id"), null);
      }
    }

    void cancel() {
      // Only the first call has any effect, so the dialog's cancel listener, lifecycle callbacks
      // and open may all call this safely.
      if (!cancelled.compareAndSet(false, true)) return;
      dismiss();
      ACTIVE.compareAndSet(this, null);
      release();
      Analytics.finish(flow, "cancelled", "user_action", "cancelled");
    }

    /**
     * Called from openCloud, on resume, and from the worker's post. It does nothing unless the
     * read is current, not cancelled, and its page is alive and resumed.
     */
    void deliver() {
      Activity activity = page.get();
      if (cancelled.get()
          || !visible
          || activity == null
          || activity.isFinishing()
          || activity.isDestroyed()
          || ACTIVE.get() != this) return;
      // The caller's page or selection has moved on, so the read is cancelled instead of shown
      // later.
      if (stillVisible != null && !stillVisible.getAsBoolean()) {
        cancel();
        return;
      }
      if (!done) {
        if (progress == null) {
          progress = new ProgressDialog(activity);
          progress.setTitle("读取回放");
          progress.setMessage("核对云端回放…");
          progress.setCancelable(true);
          // Backing out of the progress dialog cancels the whole read, and the worker's later post
          // is then dropped.
          progress.setOnCancelListener(dialog -> cancel());
          progress.show();
        }
        return;
      }
      dismiss();
      // Clearing ACTIVE only from this read makes the result hand-over happen at most once, even
      // if deliver runs again.
      if (!ACTIVE.compareAndSet(this, null)) return;
      release();
      if (error != null) {
        // A marker whose hash no longer matches the cloud replay goes to the acknowledge dialog,
        // and the recovery counts as settled.
        if (failed != null && error instanceof ChangedFailure) {
          acknowledgeChanged(activity, expected, viewer, battle, failed, stillVisible);
          if (settled != null) settled.run();
          return;
        }
        message(activity, "回放未打开", readFailure(error));
        return;
      }
      try {
        checkOwner(context, expected);
        // hasReference is true when the cloud metadata had a reference object, even if the replay
        // itself is not available.
        if (metadata == null || !metadata.optBoolean("available")) {
          message(
              activity,
              "暂无可观看回放",
              unavailableMessage(
                  context,
                  expected,
                  viewer,
                  record,
                  metadata != null && metadata.optJSONObject("reference") != null));
          return;
        }
        if (play(activity, viewer, battle, file, flow, metadata, expected, failed) && settled != null)
          settled.run();
      } catch (Exception exception) {
        Analytics.result(flow, "failed", DiagnosticLog.productError(exception));
        message(activity, "回放未打开", readFailure(exception));
      }
    }

    /**
     * Runs on the worker thread: gets the session, archive and replay info, checks the owner and
     * the marker hash, then reuses the cache or downloads and checks a fresh copy. Any exception
     * becomes the error handed over on MAIN.
     */
    void read() {
      JSONObject result = null;
      ProductSession expected = null;
      File downloaded = null;
      Exception failure = null;
      try (DiagnosticLog.Trace operation =
          flow == null
              ? DiagnosticLog.start("replay_read")
              : DiagnosticLog.linked("replay_read", flow.id)) {
        expected = CloudSync.session(context);
        String archive = CloudSync.replayArchive(context, expected, viewer);
        result = CloudSync.replayInfo(expected, archive, record);
        checkOwner(context, expected);
        // For recovery reads the cloud hash must be valid and equal the marker's hash; a different
        // hash raises ChangedFailure so the user is told it changed.
        if (result.optBoolean("available") && failed != null) {
          String sha = result.optString("sha256");
          if (!sha.matches("[a-f0-9]{64}")) throw new IOException("回放版本校验失败");
          if (!failed.optString("replay_sha256").equals(sha)) throw new ChangedFailure();
        }
        if (result.optBoolean("available") && !cancelled.get()) {
          downloaded = ReplayFiles.file(context, viewer, record);
          // A cached file that matches the metadata is reused, so the download and write are
          // skipped.
          if (!cached(downloaded, result)) {
            byte[] raw = CloudSync.replay(expected, archive, record);
            // The downloaded bytes must hash to the announced sha256 before they are written to
            // disk.
            if (!result.getString("sha256").equals(CloudApi.sha256(raw)))
              throw new IOException("回放版本已变化，请重新打开");
            checkOwner(context, expected);
            if (!cancelled.get()) saveCloudCache(downloaded, raw, this);
          }
        }
      } catch (Exception exception) {
        failure = exception;
      }
      // Copied into final locals because the posted lambda can only capture effectively final
      // values.
      JSONObject metadata = result;
      File file = downloaded;
      ProductSession owner = expected;
      Exception error = failure;
      // A cancelled read already closed its flow in cancel, so a failure is recorded only when the
      // read was not cancelled.
      if (!cancelled.get() && (error != null || metadata == null || !metadata.optBoolean("available")))
        Analytics.result(flow, "failed", error == null ? "unavailable" : DiagnosticLog.productError(error));
      MAIN.post(
          () -> {
            // Results that arrive after a cancel are dropped, so a cancelled read never reaches
            // deliver's hand-over.
            if (cancelled.get()) return;
            this.metadata = metadata;
            this.expected = owner;
            this.file = file;
            this.error = error;
            done = true;
            deliver();
          });
    }
  }

  /**
   * Thrown by read only when a failure marker is present, and deliver checks for this type to show
   * the acknowledge dialog.
   */
  private static final class ChangedFailure extends IOException {}

}
