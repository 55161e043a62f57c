/*
 * Drives battle sync through the host's commands: `bind` signs a game account in through the
 * on-screen form and confirms it, then the tests run a manual sync, its upload job and the
 * history, statistics and favourite reads, or save a scheduled plan and run, cancel and unbind it.
 * Helpers poll through `SignedIn`; `status` and `bindState` turn checked exceptions into assertion
 * errors so they can run inside await lambdas. The game server's static `hold` switch is reached
 * through the system class loader to keep a sync running until it is cancelled. Job 7816 is the
 * upload job and 7846 the scheduled plan job.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Battle sync (manual, scheduled, on entry), uploads and the cloud history, through CampCore. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  private static final String PASSWORD = "game-password";

  @Test
  public void manualSyncIsUploadedAndReadBackFromTheCloud() throws Exception {
    SignedIn s = new SignedIn(true);
    String account = bind(s, uin());
    JSONObject ids = ids(s, account);
    // A sync with a session id other than the snapshot's is refused as STALE.
    assertEquals("STALE", s.call("sync", new JSONObject(ids.toString())
        .put("sessionId", UUID.randomUUID().toString())).getString("code"));
    assertEquals("同步已完成。", s.call("sync", ids).getString("message"));
    // Right after the sync the status is pending, until the upload job has run.
    assertEquals("pending", s.call("syncStatus", ids).getString("statusKind"));
    s.runJob(7816);
    // Waits until no uploads remain; -1 stands for a missing count and keeps the wait going.
    s.host.await(() -> status(s, ids).optInt("pendingUploads", -1) == 0, 20_000);
    JSONObject session = new JSONObject().put("sessionId", ids.getString("sessionId"));
    // A retry is still accepted once everything is uploaded, and the receipt carries a commit
    // time.
    assertTrue(s.call("retryUpload", session).getBoolean("accepted"));
    assertTrue(status(s, ids).getJSONObject("receipt").getLong("committedAtMs") > 0);

    JSONArray items = s.call("history", new JSONObject().put("accountId", account)).getJSONArray("items");
    assertEquals(3, items.length());
    JSONObject listed = s.call("snapshot", new JSONObject()).getJSONArray("accounts").getJSONObject(0);
    assertEquals(account, listed.getString("id"));
    assertEquals(3, listed.getInt("recordCount"));
    // Of the three synced battles, the first has a replay and the third has none.
    assertTrue(items.getJSONObject(0).getBoolean("replay_available"));
    assertFalse(items.getJSONObject(2).getBoolean("replay_available"));
    JSONObject record = new JSONObject().put("accountId", account)
        .put("recordId", items.getJSONObject(0).getString("record_id"));
    assertEquals(0, s.call("detail", record).getInt("own_slot"));
    JSONObject statistics = s.call("statistics", new JSONObject().put("accountId", account)
        .put("timezone", "Asia/Shanghai"));
    assertEquals(3, statistics.getJSONObject("summary").getInt("total"));
    // Three battles with two wins are counted for the account.
    assertEquals(2, statistics.getJSONObject("summary").getInt("wins"));
    assertFalse(s.call("favoriteStatus", record).getBoolean("favorite"));
    assertTrue(s.call("setFavorite", new JSONObject(record.toString()).put("favorite", true)).getBoolean("favorite"));
    assertTrue(s.call("favoriteStatus", record).getBoolean("favorite"));
    assertEquals(1, s.call("history", new JSONObject().put("accountId", account).put("favoriteOnly", true))
        .getJSONArray("items").length());
    JSONObject environment = s.call("environment", new JSONObject().put("period", "week"));
    assertTrue(environment.toString(), environment.getJSONArray("decks").length() > 0);
  }

  @Test
  public void savedPlanRunsAsAJobThatCanBeCancelledMidwayAndUnbindPausesIt() throws Exception {
    SignedIn s = new SignedIn(true);
    String account = bind(s, uin());
    JSONObject ids = ids(s, account);
    JSONObject plan = s.call("syncPlanRead", new JSONObject().put("accountId", account));
    // A new account's plan is at revision 0; a write must send the revision it read.
    assertEquals(0, plan.getLong("revision"));
    JSONObject write = new JSONObject().put("accountId", account).put("enabled", true).put("daily", true)
        .put("hour", 6).put("minute", 30);
    JSONObject stale = new JSONObject(write.toString()).put("revision", 3);
    // Revision 3 does not match the stored 0, so the write is refused.
    assertEquals("STALE", s.call("syncPlanWrite", stale).getString("code"));
    // A matching revision is accepted and raised by one, from 0 to 1.
    assertEquals(1, s.call("syncPlanWrite", write.put("revision", 0)).getLong("revision"));
    assertEquals("每天 06:30", s.call("syncPlanRead", new JSONObject().put("accountId", account)).getString("label"));
    // The scheduled plan job carries the revision it was made from.
    assertEquals(1, scheduled(s).getExtras().getLong("revision"));

    // Holds the game server so the sync stays running long enough to be cancelled; released in the
    // finally block because the switch is static.
    game("hold", true);
    try {
      s.host.runJob(7846);
      s.host.await(() -> status(s, ids).optBoolean("running"), 20_000);
      JSONObject cancel = s.call("cancelSync", new JSONObject(ids.toString())
          .put("operationId", status(s, ids).getString("operationId")));
      assertTrue(cancel.toString(), cancel.getBoolean("accepted"));
    } finally {
      game("hold", false);
    }
    s.host.await(() -> !status(s, ids).optBoolean("running"), 20_000);
    assertEquals("cancelled", status(s, ids).getString("statusKind"));
    // After the cancelled run the plan job is scheduled again.
    s.host.await(() -> scheduled(s) != null, 20_000);

    assertTrue(s.call("unbind", new JSONObject().put("accountId", account)).getBoolean("accepted"));
    // Unbinding removes the scheduled job and disables the plan.
    assertNull(scheduled(s));
    assertFalse(s.call("syncPlanRead", new JSONObject().put("accountId", account)).getBoolean("enabled"));
  }

  /** Binds a QQ user's game account through CampCore's bind commands; returns the game account id. */
  static String bind(SignedIn s, String uin) throws Exception {
    JSONObject ids = s.call("bindStart", new JSONObject().put("mode", "qq_password"));
    // Keeps only the attempt id and generation, the ids every later bind command needs.
    ids = new JSONObject().put("attemptId", ids.getString("attemptId")).put("generation", ids.getLong("generation"));
    // The sign-in form is filled only once its number field is on screen.
    s.host.await(() -> s.host.texts().contains("QQ 号码"), 10_000);
    assertTrue(s.host.type("QQ 号码", uin));
    assertTrue(s.host.type("密码", PASSWORD));
    assertTrue(s.host.tap("登录"));
    bindState(s, ids, "confirm");
    assertTrue(s.call("bindConfirm", ids).getBoolean("accepted"));
    String account = bindState(s, ids, "saved").getJSONObject("account").getString("id");
    // Waits for the sync started by binding to finish, so a test's own sync does not overlap it.
    s.host.await(() -> !SyncEngine.running(), 30_000);
    return account;
  }

  private static JSONObject bindState(SignedIn s, JSONObject ids, String state) throws Exception {
    // A one-element array carries the last status out of the lambda, which can only capture
    // effectively final variables.
    JSONObject[] status = new JSONObject[1];
    s.host.await(() -> {
      try {
        // A wait of 0 ms makes each poll answer at once.
        status[0] = s.call("bindStatus", new JSONObject(ids.toString()).put("waitForMs", 0));
      } catch (Exception failure) {
        throw new AssertionError(failure);
      }
      return state.equals(status[0].optString("state"));
    }, 30_000);
    return status[0];
  }

  static String uin() {
    // Gives a nine-digit number: `floorMod` maps any hash into 0..799,999,999, so the result lies
    // in 100,000,000..899,999,999; a hash of -5 gives 799,999,995 and so 899,999,995.
    return String.valueOf(100_000_000 + Math.floorMod(UUID.randomUUID().hashCode(), 800_000_000));
  }

  /** The QQ sign-in of that user, as another device's game makes it. */
  static JSONObject qqLogin(String uin) throws Exception {
    HttpsURLConnection https = (HttpsURLConnection) new URL("https://graph.qq.com/oauth2.0/login").openConnection();
    https.setDoOutput(true);
    try (OutputStream out = https.getOutputStream()) {
      // Posts the game's client id with the number and the shared test password as a form body,
      // and returns the JSON answer.
      out.write(("client_id=" + AccountBindingTask.GAME_APP_ID + "&uin=" + uin + "&password=" + PASSWORD)
          .getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = https.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Calls the game server stand-in, which runs in the JVM's own class loader. */
  static Object game(String method, Object... on) throws Exception {
    Class<?> server = ClassLoader.getSystemClassLoader().loadClass("servers.game.GameServer");
    // Without arguments the named static method is called with none; otherwise a static method
    // taking one boolean receives the first argument, as in game("hold", true).
    return on.length == 0 ? server.getMethod(method).invoke(null)
        : server.getMethod(method, boolean.class).invoke(null, on);
  }

  /**
   * Pairs the account with the current session id from a fresh snapshot.
   */
  static JSONObject ids(SignedIn s, String account) throws Exception {
    return new JSONObject().put("accountId", account)
        .put("sessionId", s.call("snapshot", new JSONObject()).getString("sessionId"));
  }

  static JSONObject status(SignedIn s, JSONObject ids) {
    try {
      return s.call("syncStatus", ids);
    } catch (Exception failure) {
      throw new AssertionError(failure);
    }
  }

  /**
   * Null when no plan job with id 7846 is pending.
   */
  static JobInfo scheduled(SignedIn s) {
    return s.host.app().getSystemService(JobScheduler.class).getPendingJob(7846);
  }
}
