/*
 * Exercises the account and app-state commands through SignedIn.call and checks their JSON
 * replies. A success carries result fields, while a failure carries a code such as BAD_REQUEST,
 * AUTH_REQUIRED or STALE, sometimes with a message or a server_code. Mail steps read the mail file
 * for an address and post its link. Archives made "from another device" go straight to the cloud
 * over HTTPS with a token from its login endpoint. The static helpers build credentials, random
 * addresses and mail links, and AccountScreensTest reuses them.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import start.LegacyInstall;

/** The cloud account commands, against the cloud replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * The tests expect accounts from SignedIn(true) to use this password, and archive logs in with
   * it.
   */
  static final String PASSWORD = "camp-secret-1";
  /**
   * Replaced by each test and read by call.
   */
  private SignedIn app;

  @Test
  public void registerConfirmByMailThenSignInAndSnapshot() throws Exception {
    app = new SignedIn(false);
    String email = email();
    JSONObject registered = call("accountRegister", credentials(email, PASSWORD));
    // Registering reports the mail as sent with sent set to register. Sign-in is still refused
    // with email_not_verified until the link in that mail is posted.
    assertTrue(registered.toString(), registered.getBoolean("mailConfirmed"));
    assertEquals("register", registered.getString("sent"));
    assertEquals("email_not_verified", call("accountSignIn", credentials(email, PASSWORD)).getString("server_code"));
    SignedIn.post(link(email), null);
    JSONObject signedIn = call("accountSignIn", credentials(email, PASSWORD));
    assertTrue(signedIn.toString(), signedIn.getBoolean("signedIn"));
    assertEquals("2026-11-10-plaza", signedIn.getString("termsVersion"));
    JSONObject snapshot = call("snapshot", new JSONObject());
    assertTrue(snapshot.getBoolean("signedIn"));
    assertEquals(email, snapshot.getString("email"));
    // A new account has no cloud archives, and registering a confirmed address again is refused
    // with email_already_registered.
    assertEquals(0, snapshot.getJSONArray("cloudArchives").length());
    assertEquals("email_already_registered", call("accountRegister", credentials(email, PASSWORD)).getString("server_code"));
  }

  @Test
  public void emailPasswordAndAgreementRules() throws Exception {
    app = new SignedIn(false);
    // An empty email gives a bare BAD_REQUEST, while a malformed one (ending in "@", lacking "@",
    // or containing a space) gets the invalid-email message from each command.
    assertEquals("BAD_REQUEST", call("accountSignIn", credentials("", PASSWORD)).getString("code"));
    assertEquals("请输入有效邮箱", call("accountSignIn", credentials("name@", PASSWORD)).getString("message"));
    assertEquals("请输入有效邮箱", call("accountRegister", credentials("name.example.com", PASSWORD)).getString("message"));
    assertEquals("请输入有效邮箱", call("accountRecover", new JSONObject().put("email", "a b@example.com")).getString("message"));
    assertEquals("BAD_REQUEST", call("accountResendMail", new JSONObject().put("email", "")).getString("code"));
    // Passwords must be 8 to 64 characters, so "short", with 5, is refused.
    assertEquals("密码需为 8 到 64 个字符", call("accountRegister", credentials(email(), "short")).getString("message"));
    JSONObject declined = credentials(email(), PASSWORD).put("agreed", false);
    assertEquals("请先阅读并同意用户协议和隐私政策。", call("accountSignIn", declined).getString("message"));
    // agreed must be the boolean true: false gives the agreement message, while the string "true"
    // is a BAD_REQUEST, so the type is checked.
    assertEquals("BAD_REQUEST", call("accountSignIn", declined.put("agreed", "true")).getString("code"));
    // A well-formed but unregistered address reaches the server, and its refusal comes back as
    // server_code.
    assertEquals("email_not_registered", call("accountRecover", new JSONObject().put("email", email())).getString("server_code"));
  }

  @Test
  public void signOutRevokesTheSession() throws Exception {
    app = new SignedIn(true);
    // Sign-out reports both the local sign-out and the server-confirmed revocation. Afterwards the
    // snapshot email is empty and commands needing a session answer AUTH_REQUIRED.
    JSONObject out = call("accountSignOut", new JSONObject());
    assertTrue(out.getBoolean("localSignedOut"));
    assertEquals("confirmed", out.getString("revokeState"));
    JSONObject snapshot = call("snapshot", new JSONObject());
    assertFalse(snapshot.getBoolean("signedIn"));
    assertEquals("", snapshot.getString("email"));
    assertEquals("AUTH_REQUIRED", call("accountDeactivate", new JSONObject().put("password", PASSWORD)).getString("code"));
  }

  @Test
  public void recoverSetsANewPasswordAndExpiresTheOldSession() throws Exception {
    app = new SignedIn(true);
    String email = email(app);
    JSONObject sent = call("accountRecover", new JSONObject().put("email", email));
    assertEquals("forgot", sent.getString("sent"));
    assertTrue(sent.getBoolean("mailConfirmed"));
    // Posting the reset link with a new password expires the app's session, so the next snapshot
    // is signed out. The old password then fails with the same message as any wrong password.
    SignedIn.post(link(email) + "&password=camp-secret-2", null);
    JSONObject expired = call("snapshot", new JSONObject());
    assertFalse(expired.toString(), expired.getBoolean("signedIn"));
    JSONObject oldPassword = call("accountSignIn", credentials(email, PASSWORD));
    assertEquals("AUTH_REQUIRED", oldPassword.getString("code"));
    assertEquals("邮箱或密码不正确，请检查后重试。", oldPassword.getString("message"));
    assertTrue(call("accountSignIn", credentials(email, "camp-secret-2")).getBoolean("signedIn"));
  }

  @Test
  public void resendMailWaitsOutItsCooldown() throws Exception {
    app = new SignedIn(true);
    String email = email(app);
    JSONObject resent = call("accountResendMail", new JSONObject().put("email", email));
    assertTrue(resent.toString(), resent.getBoolean("accepted"));
    // resendAtMs is an absolute wall-clock time, and being over 50 seconds ahead shows a cooldown
    // of about a minute starting now. Because the account exists, the resent mail is a reset mail.
    assertTrue(resent.getLong("resendAtMs") > System.currentTimeMillis() + 50_000);
    assertTrue(link(email).contains("/mail/reset"));
    JSONObject again = call("accountResendMail", new JSONObject().put("email", email));
    // Within the cooldown the request is refused, and retry_after_ms is a remaining duration
    // rather than a time.
    assertEquals("email_cooldown", again.getString("server_code"));
    assertTrue(again.getLong("retry_after_ms") > 50_000);
  }

  @Test
  public void deletionIsAcceptedThenConfirmedThroughItsReceipt() throws Exception {
    app = new SignedIn(true);
    String email = email(app);
    // A wrong password is refused with AUTH_REQUIRED.
    assertEquals("AUTH_REQUIRED", call("accountDeactivate", new JSONObject().put("password", "camp-secret-9")).getString("code"));
    // With kind account_delete, deletion is only submitted. It signs the app out at once and
    // leaves one pending receipt whose query returns the same operationId with the state deleted,
    // after which nothing is pending.
    JSONObject accepted = call("accountDeactivate", new JSONObject().put("password", PASSWORD).put("kind", "account_delete"));
    assertEquals(accepted.toString(), "submitted", accepted.getString("state"));
    assertTrue(accepted.has("queryValidUntilMs"));
    assertFalse(call("snapshot", new JSONObject()).getBoolean("signedIn"));
    assertEquals(1, call("accountDeactivationQuery", new JSONObject().put("action", "pending")).getInt("pending"));
    JSONObject query = call("accountDeactivationQuery", new JSONObject().put("action", "query"));
    JSONObject receipt = query.getJSONArray("queries").getJSONObject(0);
    assertEquals(accepted.getString("operationId"), receipt.getString("operationId"));
    assertEquals("deleted", receipt.getString("state"));
    assertEquals(0, call("accountDeactivationQuery", new JSONObject().put("action", "pending")).getInt("pending"));
    // Querying with all set to true is refused.
    assertEquals("BAD_REQUEST", call("accountDeactivationQuery", new JSONObject().put("action", "query").put("all", true)).getString("code"));
    assertEquals("AUTH_REQUIRED", call("accountSignIn", credentials(email, PASSWORD)).getString("code"));
  }

  @Test
  public void deactivationStopsTheAccountAtOnce() throws Exception {
    app = new SignedIn(true);
    String email = email(app);
    // With kind account, the deactivation finishes in the reply itself and leaves no pending
    // receipt.
    JSONObject done = call("accountDeactivate", new JSONObject().put("password", PASSWORD).put("kind", "account"));
    assertEquals(done.toString(), "deactivated", done.getString("state"));
    assertEquals(0, call("accountDeactivationQuery", new JSONObject().put("action", "pending")).getInt("pending"));
    assertEquals("AUTH_REQUIRED", call("accountSignIn", credentials(email, PASSWORD)).getString("code"));
  }

  @Test
  public void selectAccountPicksAnArchivedAccount() throws Exception {
    app = new SignedIn(true);
    // Two archives made from another device show up as two accounts in the snapshot.
    archive(email(app), "1:101", "甲");
    archive(email(app), "1:102", "乙");
    JSONObject snapshot = call("snapshot", new JSONObject());
    assertEquals(2, snapshot.getJSONArray("accounts").length());
    String session = snapshot.getString("sessionId");
    // selectAccount needs the current sessionId and a listed account id; a random session or an
    // unknown id both give STALE.
    assertEquals("STALE", call("selectAccount", select("1:102", UUID.randomUUID().toString())).getString("code"));
    assertEquals("STALE", call("selectAccount", select("1:103", session)).getString("code"));
    assertTrue(call("selectAccount", select("1:102", session)).getBoolean("accepted"));
    assertEquals("1:102", call("snapshot", new JSONObject()).getString("selectedAccountId"));
  }

  @Test
  public void savedUiStateComesBackInTheSnapshot() throws Exception {
    app = new SignedIn(false);
    JSONObject state = new JSONObject().put("tab", "history");
    // UI state saved while signed out comes back in the snapshot, but a seq of -1 is refused.
    assertTrue(call("saveUiState", new JSONObject().put("seq", 1).put("state", state)).getBoolean("saved"));
    assertEquals("history", call("snapshot", new JSONObject()).getJSONObject("uiState").getString("tab"));
    assertEquals("BAD_REQUEST", call("saveUiState", new JSONObject().put("seq", -1).put("state", state)).getString("code"));

    String email = email();
    call("accountRegister", credentials(email, PASSWORD));
    SignedIn.post(link(email), null);
    call("accountSignIn", credentials(email, PASSWORD));
    // After sign-in, the state saved while signed out is not shown, so saved state is kept per
    // scope.
    assertFalse(call("snapshot", new JSONObject()).has("uiState"));
    archive(email, "1:201", "丙");
    call("selectAccount", select("1:201", call("snapshot", new JSONObject()).getString("sessionId")));
    // state is changed in place to stats and saved with a higher seq; its reply's scopeId must
    // match the snapshot's.
    JSONObject saved = call("saveUiState", new JSONObject().put("seq", 2).put("state", state.put("tab", "stats")));
    JSONObject snapshot = call("snapshot", new JSONObject());
    assertEquals(saved.getString("scopeId"), snapshot.getString("scopeId"));
    assertEquals("1:201", snapshot.getString("selectedAccountId"));
    assertEquals("stats", snapshot.getJSONObject("uiState").getString("tab"));
  }

  @Test
  public void networkInfoNamesTheActiveNetwork() throws Exception {
    app = new SignedIn(false);
    // The test expects wifi as the active network's kind, and an extra kind argument is refused.
    assertEquals("wifi", call("networkInfo", new JSONObject()).getString("kind"));
    assertEquals("BAD_REQUEST", call("networkInfo", new JSONObject().put("kind", "any")).getString("code"));
  }

  @Test
  public void agreementTextsForTheAccountAndForSharing() throws Exception {
    app = new SignedIn(false);
    // With no document named, agreements returns the terms, and chars equals the length of the
    // returned text.
    JSONObject terms = call("agreements", new JSONObject());
    assertEquals("terms", terms.getString("document"));
    assertTrue(terms.getString("text").startsWith("营地用户协议"));
    assertEquals(terms.getString("text").length(), terms.getInt("chars"));
    assertEquals("2026-11-10-plaza", call("agreements", new JSONObject().put("document", "privacy")).getString("version"));
    // The sharing agreements are a separate set with their own version and text, and they require
    // kind.
    JSONObject share = call("shareAgreementsDocument", new JSONObject().put("kind", "privacy"));
    assertEquals("2026-11-05-share", share.getString("version"));
    assertFalse(share.getString("text").equals(terms.getString("text")));
    assertEquals("BAD_REQUEST", call("agreements", new JSONObject().put("document", "cookies")).getString("code"));
    assertEquals("BAD_REQUEST", call("shareAgreementsDocument", new JSONObject()).getString("code"));
  }

  @Test
  public void accountOrderIsSavedUnderItsRevision() throws Exception {
    app = new SignedIn(true);
    String email = email(app);
    archive(email, "1:301", "丁");
    archive(email, "1:302", "戊");
    JSONObject read = call("accountOrderRead", new JSONObject());
    // The order lists archived accounts in archive order, together with a revision.
    assertEquals("[\"1:301\",\"1:302\"]", read.getJSONArray("order").toString());
    long revision = read.getLong("revision");
    JSONArray reversed = new JSONArray().put("1:302").put("1:301");
    // A write listing only one of the two ids is refused.
    assertEquals("BAD_REQUEST", call("accountOrderWrite", order(new JSONArray().put("1:302"), revision)).getString("code"));
    JSONObject written = call("accountOrderWrite", order(reversed, revision));
    assertTrue(written.toString(), written.getBoolean("saved"));
    // A write must carry the current revision: reusing the one just replaced gives STALE, and the
    // stored revision matches the one the successful write returned.
    assertEquals("STALE", call("accountOrderWrite", order(reversed, revision)).getString("code"));
    read = call("accountOrderRead", new JSONObject());
    assertEquals(reversed.toString(), read.getJSONArray("order").toString());
    assertEquals(written.getLong("revision"), read.getLong("revision"));
    call("accountSignOut", new JSONObject());
    // After sign-out the order cannot be read and gives STALE.
    assertEquals("STALE", call("accountOrderRead", new JSONObject()).getString("code"));
  }

  @Test
  public void legacyAuthorizationIsClaimedOnce() throws Exception {
    app = new SignedIn(true);
    LegacyInstall.leave(app.host.app(), "2:4242", "老账号");
    // After LegacyInstall.leave, the status reports a claimable account with that id and a
    // claimId.
    JSONObject status = call("legacyClaimStatus", new JSONObject());
    assertTrue(status.toString(), status.getBoolean("claimable"));
    assertEquals("2:4242", status.getJSONObject("account").getString("id"));
    // A claim needs that exact claimId; a random one gives STALE.
    assertEquals("STALE", call("legacyClaim", new JSONObject().put("claimId", UUID.randomUUID().toString())).getString("code"));
    JSONObject claimed = call("legacyClaim", new JSONObject().put("claimId", status.getString("claimId")));
    assertTrue(claimed.toString(), claimed.getBoolean("claimed"));
    assertEquals("老账号", claimed.getJSONObject("account").getString("name"));
    JSONObject snapshot = call("snapshot", new JSONObject());
    // Claiming selects the account and marks it hasLocalGrant. Afterwards the status reason is
    // none and reusing the claimId gives STALE.
    assertEquals("2:4242", snapshot.getString("selectedAccountId"));
    assertTrue(snapshot.getJSONArray("accounts").getJSONObject(0).getBoolean("hasLocalGrant"));
    assertEquals("none", call("legacyClaimStatus", new JSONObject()).getString("reason"));
    assertEquals("STALE", call("legacyClaim", new JSONObject().put("claimId", status.getString("claimId"))).getString("code"));
  }

  private JSONObject call(String command, JSONObject payload) throws Exception {
    return app.call(command, payload);
  }

  /**
   * agreed is always true here, and tests override it with put when they need otherwise.
   */
  static JSONObject credentials(String email, String password) throws Exception {
    return new JSONObject().put("email", email).put("password", password).put("agreed", true);
  }

  private static JSONObject select(String account, String session) throws Exception {
    return new JSONObject().put("accountId", account).put("sessionId", session);
  }

  private static JSONObject order(JSONArray ids, long revision) throws Exception {
    return new JSONObject().put("ids", ids).put("revision", revision);
  }

  static String email() {
    // Eight characters of a random UUID make each address practically unique, so registrations do
    // not clash with earlier ones.
    return "account-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
  }

  static String email(SignedIn app) throws Exception {
    // Reads the signed-in address from the snapshot, which is empty when signed out.
    return app.call("snapshot", new JSONObject()).getString("email");
  }

  /** The link in the latest mail to this address. */
  static String link(String email) throws Exception {
    // The mail file is named after the address, under the directory from cloud.mail.dir or the
    // default. The first https URL found in it is returned, and if there is none the test fails,
    // showing the mail text.
    String mail = new String(Files.readAllBytes(Paths.get(System.getProperty("cloud.mail.dir", "target/cloud-mail"),
        email + ".txt")), StandardCharsets.UTF_8);
    Matcher link = Pattern.compile("https://\\S+").matcher(mail);
    assertTrue(mail, link.find());
    return link.group();
  }

  /** Another device of the same user archives a game account. */
  private static void archive(String email, String account, String name) throws Exception {
    // Logs in straight to the cloud with PASSWORD, so the address must use that password, then
    // creates the archive under that token without the app.
    String token = https("/v1/auth/login", null, new JSONObject().put("email", email).put("password", PASSWORD)).getString("token");
    https("/v1/archives", token, new JSONObject().put("region", "cr_cn").put("game_account_id", account).put("name", name));
  }

  private static JSONObject https(String path, String token, JSONObject body) throws Exception {
    // Every request sends a JSON body; setDoOutput makes the connection use POST. getInputStream
    // throws on an error status, so a refused request fails the test with an exception instead of
    // returning JSON.
    HttpsURLConnection https = (HttpsURLConnection) new URL("https://localhost:8443" + path).openConnection();
    if (token != null) https.setRequestProperty("Authorization", "Bearer " + token);
    https.setDoOutput(true);
    https.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = https.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    try (InputStream in = https.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
