/*
 * Drives game-account binding end to end against locally running servers. Each test registers a
 * fresh email over HTTPS, opens the verification link from the mail file, signs in with
 * accountSignIn, then starts a bind attempt and follows it through bindStatus. Every attempt is
 * addressed by attemptId and generation, and commands carrying an older pair get STALE. fetch
 * imitates a browser, a scanning phone or WeChat, while game toggles the game server's hold
 * through the system class loader. The state helper polls bindStatus until a wanted state appears,
 * failing after 30 s with the status, the stored bind record and the screen texts.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import start.Host;

/** Game-account binding through CampCore's bind commands and the native screens. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {
  private Host host;

  @Before
  public void signIn() throws Exception {
    host = Host.boot();
    // The random eight-character suffix gives each run an unregistered address.
    String email = "bind-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    fetch("https://localhost:8443/v1/auth/register", null,
        new JSONObject().put("email", email).put("password", "camp-secret-1").toString());
    // Registration writes the mail to <email>.txt under cloud.mail.dir, defaulting to
    // target/cloud-mail; the first https URL in it is the verification link.
    String mail = new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.mail.dir", "target/cloud-mail"),
        email + ".txt")), StandardCharsets.UTF_8);
    fetch(find(mail, "https://\\S+"), null, null);
    JSONObject signedIn = call("accountSignIn", new JSONObject().put("email", email)
        .put("password", "camp-secret-1").put("agreed", true));
    assertTrue(signedIn.toString(), signedIn.getBoolean("ok"));
    // Robolectric loads and instruments the web view and QR classes on first use; the app's 3 s
    // wait for the binding page should not count that.
    new android.webkit.WebView(host.top()).destroy();
    new com.google.zxing.qrcode.QRCodeWriter().encode("warm", com.google.zxing.BarcodeFormat.QR_CODE, 64, 64);
  }

  @Test
  public void qqQrLoginReachesTheGameAndCanBeKeptWaitingThenCancelled() throws Exception {
    JSONObject start = call("bindStart", new JSONObject().put("mode", "qq_qr"));
    assertTrue(start.toString(), start.getBoolean("accepted"));
    String attempt = start.getString("attemptId");
    long generation = start.getLong("generation");
    // The line starting with this prefix carries the fallback link; its appearance means the QR
    // page is showing.
    host.await(() -> line("无法扫码时") != null, 20_000);
    assertTrue(host.tap("保存二维码"));
    // Saving before the QR is ready produces a toast rather than a file.
    assertTrue(host.texts().contains("toast: 二维码尚未就绪，请稍后再试"));
    // The hold keeps the game server from finishing while the attempt sits in authorized; the
    // finally block releases it even if an assertion fails.
    game("hold", true);
    try {
      // Adding uin to the fallback link imitates a phone approving the login as that number.
      fetch(find(line("无法扫码时"), "https://\\S+") + "&uin=20001", null, null);
      state(attempt, generation, "authorized");
      assertTrue(call("bindKeepWaiting", ids(attempt, generation)).getBoolean("accepted"));
      // A launcher entry for the QQ package is registered so bindOpenQq has an app to open;
      // host.external then shows the launch.
      ResolveInfo qq = new ResolveInfo();
      qq.activityInfo = new ActivityInfo();
      qq.activityInfo.packageName = "com.tencent.mobileqq";
      qq.activityInfo.name = "com.tencent.mobileqq.activity.SplashActivity";
      Shadows.shadowOf(host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
          .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mobileqq"), qq);
      assertTrue(call("bindOpenQq", new JSONObject().put("attemptId", attempt)).getBoolean("opened"));
      assertTrue(host.external().toString().contains("com.tencent.mobileqq"));
      // In authorized the attempt cannot be confirmed yet, so bindConfirm answers not_confirmable.
      assertEquals("not_confirmable", call("bindConfirm", ids(attempt, generation)).getString("reason"));
      assertTrue(call("bindCancel", ids(attempt, generation)).getBoolean("accepted"));
      assertEquals("cancelled", state(attempt, generation, "cancelled").getString("reason"));
    } finally {
      game("hold", false);
    }
  }

  @Test
  public void qqPasswordLoginSavesAndArchivesWhileAWrongPasswordStaysOnThePage() throws Exception {
    JSONObject start = call("bindStart", new JSONObject().put("mode", "qq_password"));
    String attempt = start.getString("attemptId");
    long generation = start.getLong("generation");
    password("20002", "right-password");
    JSONObject confirm = state(attempt, generation, "confirm");
    // This account loads 3 items at confirm, and the same 3 appear as confirmedCount after saving.
    assertEquals(3, confirm.getInt("loadedCount"));
    // bindRetryArchive is refused because no archive error occurred.
    assertEquals("not_archive_error", call("bindRetryArchive", ids(attempt, generation)).getString("reason"));
    assertTrue(call("bindConfirm", ids(attempt, generation)).getBoolean("accepted"));
    JSONObject saved = saved(attempt, generation);
    assertTrue(saved.getBoolean("archiveConfirmed"));
    assertEquals(3, saved.getInt("confirmedCount"));

    // The second attempt starts once the host activity is back on top.
    host.await(() -> host.top() instanceof CampHostActivity, 10_000);
    start = call("bindStart", new JSONObject().put("channel", "qq").put("mode", "qq_password"));
    password("20002", "wrong-password");
    // A wrong password leaves the login page showing its error; pressing back then cancels the
    // attempt.
    host.await(() -> host.texts().contains("帐号或密码不正确"), 10_000);
    host.back();
    state(start.getString("attemptId"), start.getLong("generation"), "cancelled");
  }

  @Test
  public void wechatQrIsSavedReopenedAndItsCallbackBindsTheAccount() throws Exception {
    JSONObject start = call("bindStart", new JSONObject().put("channel", "wechat"));
    String attempt = start.getString("attemptId");
    long generation = start.getLong("generation");
    host.await(() -> host.top() instanceof WechatLoginActivity, 10_000);
    WechatLoginActivity screen = (WechatLoginActivity) host.top();
    // host.qr() returns the authorize URL encoded in the QR on screen.
    String authorize = host.qr();
    assertTrue(authorize, authorize.startsWith("https://open.weixin.qq.com/connect/oauth2/authorize?appid=WECHAT_APP_ID_PLACEHOLDER"));

    // bindSaveQr accepts a data URI, after which the status reports qrAvailable.
    JSONObject save = call("bindSaveQr", ids(attempt, generation).put("uri", "data:image/png;base64,iVBORw0KGgo="));
    assertTrue(save.toString(), save.getBoolean("saved"));
    assertTrue(state(attempt, generation, "waiting").getBoolean("qrAvailable"));
    assertTrue(call("bindReopen", ids(attempt, generation)).getBoolean("accepted"));
    // Reopening brings back the same activity instance rather than a new one.
    assertTrue(host.top() == screen);
    // With no ids, bindReadCallback answers unsupported.
    assertEquals("unsupported", call("bindReadCallback", new JSONObject()).getString("reason"));

    // A callback whose state does not belong to this attempt only produces a toast.
    host.open("https://cr.qq.com/?code=ABCDEFGHIJKL&state=camp_00000000000000000000000000000000");
    assertTrue(host.texts().contains("toast: 授权地址已失效或不属于本次登录，请返回营地重新连接。"));
    // Fetching the authorize URL with the cookie imitates WeChat approving; the redirect's final
    // URL is the real callback, which the host then opens.
    String callback = fetch(authorize, "wxuin=wechat-user-1", null);
    assertTrue(callback, callback.startsWith("https://cr.qq.com/?code="));
    host.open(callback);
    assertEquals(3, state(attempt, generation, "confirm").getInt("loadedCount"));
    assertTrue(call("bindConfirm", ids(attempt, generation)).getBoolean("accepted"));
    saved(attempt, generation);
  }

  @Test
  public void wechatCancelExpiryAndStaleGenerations() throws Exception {
    // "mode": "wechat" starts the same screen as "channel": "wechat".
    JSONObject start = call("bindStart", new JSONObject().put("mode", "wechat"));
    host.await(() -> host.top() instanceof WechatLoginActivity, 10_000);
    host.back();
    state(start.getString("attemptId"), start.getLong("generation"), "cancelled");

    host.await(() -> host.top() instanceof CampHostActivity, 10_000);
    start = call("bindStart", new JSONObject().put("mode", "wechat"));
    assertTrue(start.toString(), start.getBoolean("accepted"));
    String attempt = start.getString("attemptId");
    long generation = start.getLong("generation");
    host.await(() -> host.top() instanceof WechatLoginActivity, 10_000);
    // Advancing the main looper by 11 minutes expires the QR. The screen shows the renewal notice,
    // the attempt becomes expired, and the stored record moves to a new attempt id.
    ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
    host.await(() -> host.texts().contains("二维码已更新，请用微信重新扫码授权"), 10_000);
    state(attempt, generation, "expired");
    JSONObject record = CampCoreBindActivity.record(host.app());
    assertFalse(attempt.equals(record.getString("attempt")));

    // The expired attempt is STALE, while the record's current pair switches mode and raises the
    // generation.
    assertEquals("STALE", call("bindSwitchMode", ids(attempt, generation).put("mode", "qq_qr")).getString("code"));
    JSONObject switched = call("bindSwitchMode", ids(record.getString("attempt"), record.getLong("generation"))
        .put("mode", "qq_qr"));
    assertEquals("qq_qr", switched.getString("mode"));
    assertTrue(switched.getLong("generation") > record.getLong("generation"));
    host.await(() -> line("无法扫码时") != null, 20_000);
    // The old attemptId stays STALE even when paired with the current generation.
    assertEquals("STALE", call("bindReopen", ids(attempt, record.getLong("generation"))).getString("code"));
  }

  @Test
  public void nativeBindingScreenSavesAQqPasswordLogin() throws Exception {
    // An empty bind request opens the native QQ login screen instead of going through bindStart.
    host.request("bind", "{}");
    host.await(() -> host.top() instanceof QqLoginActivity, 40_000);
    assertTrue(host.tap("使用 QQ 账号和密码登录"));
    password("20003", "screen-password");
    host.await(() -> host.texts().contains("确认游戏账号"), 30_000);
    assertTrue(host.tap("确认并开始归档"));
    host.await(() -> host.texts().contains("战绩已经保存") || host.texts().contains("重试上传"), 30_000);
    // The archive upload may need the retry button; it is tapped only when shown.
    if (host.tap("重试上传")) host.await(() -> host.texts().contains("战绩已经保存"), 30_000);
  }

  private void password(String uin, String password) {
    host.await(() -> host.texts().contains("QQ 号码"), 10_000);
    assertTrue(host.type("QQ 号码", uin));
    assertTrue(host.type("密码", password));
    assertTrue(host.tap("登录"));
  }

  /** The saved attempt; an archive receipt still missing (a sync ran alongside) is retried as the user would. */
  private JSONObject saved(String attempt, long generation) throws Exception {
    // Either state counts as saved; saved_unconfirmed is then retried through bindRetryArchive.
    JSONObject status = state(attempt, generation, "saved", "saved_unconfirmed");
    if (status.getString("state").equals("saved")) return status;
    assertTrue(call("bindRetryArchive", ids(attempt, generation)).getBoolean("accepted"));
    return state(attempt, generation, "saved");
  }

  private JSONObject state(String attempt, long generation, String... states) throws Exception {
    // The 30 s limit is measured on the wall clock, apart from the host.pass call between polls.
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      JSONObject status = call("bindStatus", ids(attempt, generation).put("waitForMs", 0));
      if (java.util.Arrays.asList(states).contains(status.optString("state"))) return status;
      if (System.currentTimeMillis() > end) throw new AssertionError(status + " " + CampCoreBindActivity.record(host.app()) + host.texts());
      host.pass(100);
    }
  }

  private JSONObject call(String command, JSONObject payload) throws Exception {
    return new JSONObject(host.request(command, payload.toString()));
  }

  /**
   * A new object on each call lets callers put extra fields without affecting other calls.
   */
  private static JSONObject ids(String attempt, long generation) throws Exception {
    return new JSONObject().put("attemptId", attempt).put("generation", generation);
  }

  private String line(String prefix) {
    for (String text : host.texts()) if (text.startsWith(prefix)) return text;
    return null;
  }

  private static String find(String text, String pattern) {
    Matcher match = Pattern.compile(pattern).matcher(text);
    // Only the first match is returned; the assertion message is the whole searched text.
    assertTrue(text, match.find());
    return match.group();
  }

  /** Calls a server method in the JVM's own class loader, where the servers run. */
  private static void game(String method, boolean on) throws Exception {
    // The method is static and takes a boolean, so it is invoked with a null target.
    ClassLoader.getSystemClassLoader().loadClass("servers.game.GameServer")
        .getMethod(method, boolean.class).invoke(null, on);
  }

  /** An HTTPS request as a browser, a phone or WeChat makes it; returns the final URL. */
  private static String fetch(String url, String cookie, String json) throws Exception {
    HttpsURLConnection https = (HttpsURLConnection) new URL(url).openConnection();
    if (cookie != null) https.setRequestProperty("Cookie", cookie);
    // A body is sent only when json is given; setDoOutput turns the default GET into a POST.
    if (json != null) {
      https.setDoOutput(true);
      https.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = https.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
    }
    // Reading the whole response completes the request and any redirects it follows, so getURL
    // then gives the final address.
    try (InputStream in = https.getInputStream()) {
      in.readAllBytes();
    }
    return https.getURL().toString();
  }
}
