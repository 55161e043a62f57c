/*
 * Tests the sharing features through the signed-in host: agreement versions, battle share links
 * made and cached per battle, opening a shared battle into a local view, link expiry and renewal,
 * and share and account links reaching the host intent queue, including links found on the
 * clipboard. `archived` seeds the local cloud server with battles over HTTPS; `expire` reaches
 * into the server's share table and the app's share cache by reflection to make a link outdated on
 * both sides. Each test stores its signed-in app in a field read by `clip`, `expire` and `away`.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.Host;

/** Share agreements, battle share links, shared battles, the share-link activity and the clipboard watcher. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * Account id whose hi 1 and lo 4242 match player0 and avatar0 in the seeded battles.
   */
  static final String ACCOUNT = "1:4242";
  private SignedIn app;

  /** Signs in and puts these battles of ACCOUNT into a cloud archive as a sync uploads them, the first with its replay. */
  static SignedIn archived(String... records) throws Exception {
    SignedIn signed = new SignedIn(true);
    String token = CloudSync.session(signed.host.app()).token;
    // The archive's name is what a shared battle later reports as its sharer.
    String archive = new JSONObject(cloud(token, "POST", "/v1/archives", new JSONObject()
        .put("region", "cr_cn").put("game_account_id", ACCOUNT).put("name", "分享者"))).getString("id");
    JSONArray rows = new JSONArray();
    for (String record : records) {
      rows.put(new JSONObject().put("record_id", record).put("observed_at_ms", System.currentTimeMillis())
          .put("estimated_played_ms", System.currentTimeMillis()).put("own_slot", 0).put("raw", new JSONObject()
              .put("player0", new JSONObject().put("acc_hi", 1).put("acc_lo", 4242).put("stars", 1).put("name", "我"))
              .put("player1", new JSONObject().put("acc_hi", 9).put("acc_lo", 77).put("stars", 0))));
    }
    cloud(token, "POST", "/v1/archives/" + archive + "/batches", new JSONObject().put("batch_id", UUID.randomUUID().toString())
        .put("schema", 1).put("source", "manual").put("records", rows));
    // The replay has 200 ticks and no commands; the other records stay without one.
    cloud(token, "PUT", "/v1/archives/" + archive + "/battles/" + records[0] + "/replay", new JSONObject().put("endTick", 200)
        .put("battle", new JSONObject().put("avatar0", new JSONObject().put("accountID.hi", 1).put("accountID.lo", 4242))
            .put("avatar1", new JSONObject().put("accountID.hi", 9).put("accountID.lo", 77)))
        .put("cmd", new JSONArray()));
    return signed;
  }

  /**
   * Posts the JSON body with the bearer token to the local cloud server and returns the response
   * text; an HTTP error status makes `getInputStream` throw.
   */
  static String cloud(String token, String method, String path, JSONObject body) throws Exception {
    HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:8443" + path).openConnection();
    https.setRequestMethod(method);
    https.setRequestProperty("Authorization", "Bearer " + token);
    https.setDoOutput(true);
    try (OutputStream out = https.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = https.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Request body naming one battle of ACCOUNT; callers add the code and text for the copy and send
   * commands.
   */
  static JSONObject battle(String record) throws Exception {
    return new JSONObject().put("accountId", ACCOUNT).put("recordId", record);
  }

  private String clip() {
    ClipData clip = app.host.app().getSystemService(ClipboardManager.class).getPrimaryClip();
    // Null when the clipboard holds nothing; otherwise the first item's text, which reads "null"
    // if that item has no text.
    return clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
  }

  @Test
  public void shareAgreementIsReadAndAccepted() throws Exception {
    app = archived("1:10");
    assertFalse(app.ok("shareAgreementsRead", new JSONObject()).getBoolean("acceptedCurrent"));
    // Accepting with a privacy version that differs from the terms version is refused as a bad
    // request, and the agreement stays unaccepted.
    assertEquals("BAD_REQUEST", app.call("shareAgreementsAccept", new JSONObject()
        .put("termsVersion", "2026-11-05-share").put("privacyVersion", "2025-01-01-share")).getString("code"));
    JSONObject accepted = app.ok("shareAgreementsAccept", new JSONObject()
        .put("termsVersion", "2026-11-05-share").put("privacyVersion", "2026-11-05-share"));
    assertTrue(accepted.getBoolean("accepted"));
    JSONObject read = app.ok("shareAgreementsRead", new JSONObject());
    assertEquals("2026-11-05-share", read.getString("currentVersion"));
    assertTrue(read.getBoolean("acceptedCurrent"));
  }

  @Test
  public void battleLinkIsMadeOnceThenCopiedAndSent() throws Exception {
    app = archived("1:10");
    JSONObject link = app.ok("battleShareGet", battle("1:10"));
    String code = link.getString("code");
    assertEquals("https://localhost:8443/b/" + code, link.getString("url"));
    assertTrue(link.getLong("expires_at_ms") > System.currentTimeMillis());
    // A second request for the same battle returns the same code, so the link is made only once.
    assertEquals(code, app.ok("battleShareGet", battle("1:10")).getString("code"));

    String text = "来看这局 " + link.getString("url");
    // Copying puts exactly the given text on the clipboard.
    assertTrue(app.ok("battleShareCopy", battle("1:10").put("code", code).put("text", text)).getBoolean("accepted"));
    assertEquals(text, clip());
    app.ok("battleShareSend", battle("1:10").put("code", code).put("text", text));
    assertTrue(app.host.external().toString().contains("action=android.intent.action.CHOOSER"));

    // A text that does not contain the link is refused.
    assertEquals("BAD_REQUEST", app.call("battleShareCopy", battle("1:10").put("code", code).put("text", "没有链接")).getString("code"));
    // Builds a 22-character code that surely differs from the real one: if the real code starts
    // with 21 A's, the substitute starts with B.
    String other = code.substring(0, 21).equals("AAAAAAAAAAAAAAAAAAAAA") ? "BAAAAAAAAAAAAAAAAAAAAA" : "AAAAAAAAAAAAAAAAAAAAAA";
    assertFalse(app.call("battleShareCopy", battle("1:10").put("code", other).put("text", text)).getBoolean("ok"));
    // A battle that was never archived has no link.
    assertEquals("NOT_FOUND", app.call("battleShareGet", battle("1:11")).getString("code"));
  }

  @Test
  public void sharedBattleOpensForItsPlayerAndIsReleased() throws Exception {
    app = archived("1:10");
    String code = app.ok("battleShareGet", battle("1:10")).getString("code");
    JSONObject view = app.ok("sharedBattleOpen", new JSONObject().put("code", code));
    assertEquals("分享者", view.getString("sharer"));
    assertEquals("1:10", view.getJSONObject("detail").getString("record_id"));
    assertTrue(view.getJSONObject("detail").getBoolean("replay_available"));
    String viewId = view.getString("viewId");
    // Opening the share writes the replay into a local file tied to the view id; releasing the
    // view deletes it.
    File replay = SharedBattleView.file(app.host.app(), viewId);
    assertTrue(replay.isFile());

    assertTrue(app.ok("sharedBattleRelease", new JSONObject().put("viewId", viewId)).getBoolean("released"));
    assertFalse(replay.exists());
  }

  /** The share's 30 days pass on the cloud's side and on the app's cached link. */
  @SuppressWarnings("unchecked")
  private void expire(String code) throws Exception {
    // The server's class is loaded through the system class loader so the test changes the same
    // static share table the running server reads.
    Class<?> server = ClassLoader.getSystemClassLoader().loadClass("servers.cloud.CloudServer");
    java.lang.reflect.Field shares = server.getDeclaredField("shares");
    shares.setAccessible(true);
    Object share = ((Map<String, Object>) shares.get(null)).get(code);
    java.lang.reflect.Field expires = share.getClass().getDeclaredField("expires");
    expires.setAccessible(true);
    // Sets the share's expiry one millisecond in the past.
    expires.setLong(share, System.currentTimeMillis() - 1);
    android.content.SharedPreferences cache = app.host.app().getSharedPreferences("share-cache", 0);
    // Every cached link is rewritten as expired as well; entries that are not strings are skipped.
    for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
      if (!(entry.getValue() instanceof String)) continue;
      JSONObject link = new JSONObject((String) entry.getValue()).put("expires_at_ms", System.currentTimeMillis() - 1);
      // `commit` writes synchronously, so the next command sees the expired cache.
      cache.edit().putString(entry.getKey(), link.toString()).commit();
    }
  }

  @Test
  public void expiredShareIsStaleAndItsLinkIsRenewed() throws Exception {
    app = archived("1:10");
    String code = app.ok("battleShareGet", battle("1:10")).getString("code");
    expire(code);
    // An expired code is refused as STALE, and asking for the battle's link again makes a new
    // code.
    assertEquals("STALE", app.call("sharedBattleOpen", new JSONObject().put("code", code)).getString("code"));
    String renewed = app.ok("battleShareGet", battle("1:10")).getString("code");
    assertNotEquals(code, renewed);
    assertTrue(app.ok("sharedBattleOpen", new JSONObject().put("code", renewed)).has("viewId"));
  }

  @Test
  public void malformedShareCodesAreRefused() throws Exception {
    app = new SignedIn(true);
    // A malformed code is refused outright, while a well-formed unknown one is reported as not
    // found.
    assertFalse(app.call("sharedBattleOpen", new JSONObject().put("code", "not-a-code")).getBoolean("ok"));
    assertEquals("NOT_FOUND", app.call("sharedBattleOpen", new JSONObject().put("code", "AAAAAAAAAAAAAAAAAAAAAA")).getString("code"));
    // Reads the events first, so the queue check below reflects only the two opens.
    app.host.events();
    // Neither of these links is queued: one has a different final character, the other adds a
    // query.
    app.host.open("vallanor://battle-share/AAAAAAAAAAAAAAAAAAAAAB");
    app.host.open("vallanor://battle-share/AAAAAAAAAAAAAAAAAAAAAA?x=1");
    assertEquals(0, app.ok("hostIntents", new JSONObject()).getJSONArray("intents").length());
    // A code one character longer than 22 is not found in the clipboard text.
    assertNull(ClipboardShareLink.find("https://localhost:8443/b/AAAAAAAAAAAAAAAAAAAAAAA", "https://localhost:8443"));
  }

  @Test
  public void shareAndAccountLinksAreQueuedForTheHost() throws Exception {
    // Not signed in, so these links are queued without an account session.
    app = new SignedIn(false);
    app.host.events();
    app.host.open("vallanor://battle-share/AbcdefghijklmnopqrstuQ");
    assertTrue(app.host.top() instanceof CampHostActivity);
    assertTrue(app.host.events().contains(Host.EVENT));
    app.host.open("vallanor://account?mode=forgot");
    // An unrecognised mode is queued as "login".
    app.host.open("vallanor://account?mode=admin");
    JSONArray intents = app.ok("hostIntents", new JSONObject()).getJSONArray("intents");
    // All three opens are queued in the order they were made.
    assertEquals(3, intents.length());
    assertEquals("battle-share", intents.getJSONObject(0).getString("kind"));
    assertEquals("AbcdefghijklmnopqrstuQ", intents.getJSONObject(0).getString("code"));
    assertEquals("forgot", intents.getJSONObject(1).getString("mode"));
    assertEquals("login", intents.getJSONObject(2).getString("mode"));
  }

  /** The user leaves the app for another screen and comes back. */
  private void away() {
    app.host.startActivity("cn.vallanor.app.EnvironmentActivity");
    app.host.back();
  }

  @Test
  public void copiedShareLinkIsOfferedOnceWhenTheAppRegainsFocus() throws Exception {
    app = archived("1:10");
    // A link inside surrounding text is found on the clipboard.
    app.host.clip("快来看 https://localhost:8443/b/AbcdefghijklmnopqrstuQ 这局");
    away();
    JSONArray intents = app.ok("hostIntents", new JSONObject()).getJSONArray("intents");
    assertEquals(1, intents.length());
    assertEquals("clipboard-share", intents.getJSONObject(0).getString("kind"));
    assertEquals("AbcdefghijklmnopqrstuQ", intents.getJSONObject(0).getString("code"));
    // The same code is not offered again, neither on a later return nor after the link is copied
    // once more.
    away();
    app.host.clip("https://localhost:8443/b/AbcdefghijklmnopqrstuQ");
    away();
    assertEquals(0, app.ok("hostIntents", new JSONObject()).getJSONArray("intents").length());

    // The app's own share link on the clipboard is not offered.
    JSONObject link = app.ok("battleShareGet", battle("1:10"));
    app.host.clip(link.getString("url"));
    away();
    assertEquals(0, app.ok("hostIntents", new JSONObject()).getJSONArray("intents").length());
  }
}
