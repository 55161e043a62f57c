package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import start.DocumentSaver;
import start.Host;
import start.PendingRequest;

/**
 * App updates against the update server's newer release: the check and the replay offer, the
 * download in AppUpdateJob and its refusal by the signer check (the release is not signed with
 * the pinned keys), cancel, the prompt, the background notice, the hourly check, the diagnostics
 * export, and the error paths: no newer version, a download cut short and resumed, a wrong SHA-256.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
  private Host host;
  private Application app;

  @Before
  public void device() throws Exception {
    // Robolectric keeps the classes' statics between tests while ForegroundUpdates installs once
    // per process: install it for this test's application, as a new process would.
    Field installed = ForegroundUpdates.class.getDeclaredField("instance");
    installed.setAccessible(true);
    installed.set(null, null);
    ForegroundUpdates.install(RuntimeEnvironment.getApplication());
    host = Host.boot();
    app = host.app();
    server("cutAt", -1L);
    server("corrupt", false);
  }

  /** A test knob of the update server, which runs in the JVM's own class loader. */
  private static Object server(String name, Object... args) throws Exception {
    for (Method method : ClassLoader.getSystemClassLoader().loadClass("servers.update.UpdateServer").getMethods()) {
      if (method.getName().equals(name)) return method.invoke(null, args);
    }
    throw new NoSuchMethodException(name);
  }

  private JSONObject call(String command, String json) throws Exception {
    return new JSONObject(host.request(command, json));
  }

  private JSONObject status() {
    try {
      return call("updateStatus", "{}");
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  /** Checks, starts the download and runs the job; returns the offered size. */
  private long download() throws Exception {
    long size = call("updateCheck", "{\"force\":true}").getJSONObject("offered").getJSONObject("app").getLong("bytes");
    JSONObject started = call("updateDownload", "{}");
    assertTrue(started.toString(), started.getBoolean("accepted"));
    host.runJob(AppUpdateJob.ID);
    return size;
  }

  /** The app's diagnostics log, as diagExport saves it. */
  private static String log() {
    try {
      return new String(DiagnosticLog.snapshot(), StandardCharsets.UTF_8);
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  private String settled() {
    host.await(() -> !status().optString("phase").matches("waiting|downloading|verifying"), 30_000);
    return status().optJSONObject("error").optString("message");
  }

  @Test
  public void checkOffersTheNewerReleaseAndTheReplayPageToo() throws Exception {
    JSONObject check = call("updateCheck", "{\"force\":true}");
    assertTrue(check.toString(), check.getBoolean("available"));
    assertEquals(1, check.getJSONObject("installed").getJSONObject("app").getInt("code"));
    JSONObject offered = check.getJSONObject("offered").getJSONObject("app");
    assertEquals(2, offered.getInt("code"));
    assertEquals("1.1.0", offered.getString("versionName"));
    assertEquals(check.getLong("checkedAtMs"), call("updateCheck", "{\"cached\":true}").getLong("checkedAtMs"));
    JSONObject offer = call("replayUpdateOffer", "{}");
    assertTrue(offer.getBoolean("offered"));
    assertEquals("1.1.0", offer.getString("version"));
  }

  @Test
  public void downloadRunsInItsJobAndTheUnpinnedPackageIsRefused() throws Exception {
    call("updateCheck", "{\"force\":true}");
    assertTrue(call("updateDownload", "{}").getBoolean("accepted"));
    JSONObject waiting = status();
    assertEquals("waiting", waiting.getString("phase"));
    JobScheduler jobs = app.getSystemService(JobScheduler.class);
    JobInfo pending = jobs.getPendingJob(AppUpdateJob.ID);
    assertTrue(AppUpdateJob.schedule(app));
    assertSame(pending, jobs.getPendingJob(AppUpdateJob.ID));
    host.runJob(AppUpdateJob.ID);
    assertEquals("安装包身份校验失败", settled());
    // The diagnostics log (what diagExport saves) shows where the check stopped: size, digest,
    // package, version and minSdk passed, and the signer check (AppUpdater.java:3462) refused it.
    host.await(() -> log().contains("\"stack_frames\":\"cn.vallanor.app.AppUpdater.validateFile:3462,"), 10_000);
    assertEquals(waiting.getLong("total"), status().getLong("received"));
    JSONObject install = call("updateInstall", "{\"autoInstall\":true}");
    assertFalse(install.toString(), install.getBoolean("accepted"));
    assertTrue(status().getBoolean("autoInstall"));
  }

  @Test
  public void cancelEndsTheTaskAndItsJob() throws Exception {
    call("updateCheck", "{\"force\":true}");
    assertTrue(call("updateDownload", "{}").getBoolean("accepted"));
    assertTrue(call("updateCancel", "{}").getBoolean("accepted"));
    assertEquals("idle", status().getString("phase"));
    assertNull(app.getSystemService(JobScheduler.class).getPendingJob(AppUpdateJob.ID));
  }

  @Test
  public void noNewerVersionIsOfferedOrDownloaded() throws Exception {
    PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    installed.setLongVersionCode(2);
    Shadows.shadowOf(app.getPackageManager()).installPackage(installed);
    JSONObject check = call("updateCheck", "{\"force\":true}");
    assertFalse(check.getBoolean("available"));
    assertEquals("已是最新", check.getString("message"));
    assertFalse(call("replayUpdateOffer", "{}").getBoolean("offered"));
    assertEquals("该版本已安装，不需要下载", call("updateDownload", "{}").getString("message"));
  }

  @Test
  public void downloadCutShortResumesFromItsBytes() throws Exception {
    long size = call("updateCheck", "{\"force\":true}").getJSONObject("offered").getJSONObject("app").getLong("bytes");
    server("cutAt", size / 2);
    assertTrue(call("updateDownload", "{}").getBoolean("accepted"));
    host.runJob(AppUpdateJob.ID);
    host.await(() -> "waiting".equals(status().optString("phase")) && status().optLong("received") == size / 2, 30_000);
    server("cutAt", -1L);
    // The host page's recovery re-arms the job, as the system's backoff would.
    host.await(() -> app.getSystemService(JobScheduler.class).getPendingJob(AppUpdateJob.ID) != null, 10_000);
    host.runJob(AppUpdateJob.ID);
    assertEquals("安装包身份校验失败", settled());
    assertEquals("bytes=" + size / 2 + "-", server("lastRange"));
  }

  @Test
  public void packageWithAWrongDigestIsRefused() throws Exception {
    server("corrupt", true);
    download();
    assertEquals("安装包摘要不符，请重新下载", settled());
  }

  @Test
  public void promptOffersTheUpdateAndStartsTheDownload() throws Exception {
    call("updateCheck", "{\"force\":true}");
    // The launched window gets the focus, as on a device.
    ((ShadowViewRootImpl) Shadow.extract(host.top().getWindow().getDecorView().getViewRootImpl()))
        .callWindowFocusChanged(true);
    host.await(() -> host.texts().contains("发现新版本"), 10_000);
    assertTrue(host.texts().toString(), host.texts().stream().anyMatch(text -> text.endsWith("1.1.0")));
    assertTrue(host.tap("更新"));
    assertEquals("waiting", status().getString("phase"));
  }

  @Test
  public void noticeInTheBackgroundOpensTheUpdate() throws Exception {
    call("updateCheck", "{\"force\":true}");
    host.home();
    NotificationManager notices = app.getSystemService(NotificationManager.class);
    Notification notice = Shadows.shadowOf(notices).getAllNotifications().get(0);
    assertEquals("发现新版本 1.1.0", notice.extras.getString(Notification.EXTRA_TITLE));
    // The periodic job, run in the background, checks again and posts the notice anew.
    notices.cancelAll();
    host.runJob(UpdateNoticeJob.ID);
    host.await(() -> notices.getActiveNotifications().length == 1, 10_000);
    host.events();
    assertTrue(host.tapNotice("发现新版本 1.1.0"));
    host.await(() -> host.top() instanceof CampHostActivity, 10_000);
    assertTrue(host.events().contains(Host.EVENT));
    assertTrue(call("hostIntents", "{}").toString().contains("\"kind\":\"update\""));
    assertEquals(0, notices.getActiveNotifications().length);
  }

  @Test
  public void foregroundChecksAgainEveryHour() throws Exception {
    SharedPreferences state = app.getSharedPreferences("app-updates", 0);
    host.await(() -> state.getBoolean("last_check_ok", false), 10_000);
    // An hour passes: on the wall clock the last check is that old, and the looper runs what fell due.
    long hourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
    state.edit().putLong("attempt_at", hourAgo).putLong("checked_at", hourAgo).commit();
    ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
    host.await(() -> state.getLong("checked_at", 0L) > hourAgo, 10_000);
  }

  @Test
  public void diagnosticsExportSavesTheLogWhereTheUserPicks() throws Exception {
    call("updateCheck", "{\"force\":true}");
    PendingRequest export = PendingRequest.send(host, "diagExport", "{\"name\":\"诊断.jsonl\"}");
    assertTrue(host.tap("Save"));
    JSONObject exported = new JSONObject(export.answer(host));
    File saved = new File(DocumentSaver.FOLDER, "诊断.jsonl");
    assertEquals(exported.toString(), "done", exported.getString("state"));
    assertEquals(saved.length(), exported.getLong("bytes"));
    assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("update_check"));
  }
}
