/*
 * Handles the account operations that run dispatches by name: cloud sign-in and sign-out, reading
 * and saving the display order of game accounts, and claiming a legacy authorization. Each handler
 * first checks that the JSON payload has exactly the expected keys, then returns a
 * CampCoreEnvelope string. Malformed input throws CampCoreService.BadRequest, while expected
 * failures come back as fail envelopes. Order reads and writes share a revision derived from the
 * stored order and the visible account ids, so a write must carry a revision obtained from an
 * earlier read. Claiming takes two steps: claimStatus caches a prepared claim in pendingClaim, and
 * claim proceeds only when it is given that claim's id.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Patterns;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

final class CampCoreS1Account {
  private static final String STATE = "state";
  /**
   * Caps the number of ids in one write; the cap is checked before any single id is validated.
   */
  private static final int MAX_ORDER_IDS = 500;
  /**
   * Holds the claim most recently prepared by claimStatus until claim consumes it or a stale check
   * clears it; volatile because it is read and written across calls without locking.
   */
  private static volatile AuthVault.LegacyClaim pendingClaim;

  private CampCoreS1Account() {
  }

  /**
   * Returns null for an unrecognised operation rather than failing; host is not used by any
   * handler here.
   */
  static String run(Context context, Activity host, String operation, JSONObject payload)
          throws Exception {
    switch (operation) {
      case "accountSignIn":
        return signIn(context, payload);
      case "accountSignOut":
        return signOut(context, payload);
      case "accountOrderRead":
        return orderRead(context, payload);
      case "accountOrderWrite":
        return orderWrite(context, payload);
      case "legacyClaimStatus":
        return claimStatus(context, payload);
      case "legacyClaim":
        return claim(context, payload);
      default:
        return null;
    }
  }

  private static String signIn(Context context, JSONObject payload) throws Exception {
    // The key check runs first, so extra or missing fields fail as BadRequest before any value is
    // read.
    exact(payload, "email", "password", "agreed");
    String email = text(payload, "email", 254);
    String password = text(payload, "password", 256);
    Object agreed = payload.opt("agreed");
    // Only a JSON boolean is accepted; a string such as "true" or a number is treated as
    // malformed, not as declined.
    if (!(agreed instanceof Boolean)) {
      throw new CampCoreService.BadRequest();
    }
    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
      return CampCoreEnvelope.fail("BAD_REQUEST", "请输入有效邮箱");
    }
    if (!validPasswordLength(password)) {
      return CampCoreEnvelope.fail("BAD_REQUEST", "密码需为 8 到 64 个字符");
    }
    if (!(Boolean) agreed) {
      return CampCoreEnvelope.fail("BAD_REQUEST", "请先阅读并同意用户协议和隐私政策。");
    }
    CloudApi api;
    // Any failure to build the API client is reported as the cloud service not being available,
    // not as an internal error.
    try {
      api = CloudSync.api(context);
    } catch (Exception exc) {
      return CampCoreEnvelope.fail("UNSUPPORTED", "云端服务尚未开放");
    }
    JSONObject credentials = new JSONObject().put("email", email).put("password", password);
    try {
      // A failure to attach the agreement text stops sign-in before any network request is made.
      ProductAgreements.attach(context, credentials);
    } catch (Exception exc) {
      return CampCoreEnvelope.fail("INTERNAL", "协议正文加载失败，请更新应用后重试。");
    }
    try (DiagnosticLog.Trace trace = DiagnosticLog.start("product_login")) {
      JSONObject response;
      try {
        response = api.request("POST", "/v1/auth/login", credentials, null);
      } catch (CloudApi.Failure failure) {
        trace.failure(failure, false);
        // A 401 maps to AUTH_REQUIRED, 500 and above map to NETWORK, and every other status (for
        // example 400 or 429) maps to BAD_REQUEST; retryAfterMs and the server code are passed
        // through.
        String code = failure.status == 401
                ? "AUTH_REQUIRED"
                : failure.status >= 500 ? "NETWORK" : "BAD_REQUEST";
        return CampCoreEnvelope.fail(code, failure.getMessage(), failure.retryAfterMs,
                failure.code);
      } catch (SocketTimeoutException unknown) {
        trace.failure(unknown, true);
        return CampCoreEnvelope.fail(
                "UNCONFIRMED", "登录结果未确认，请重新打开本页确认登录状态。");
      } catch (IOException exc) {
        trace.failure(exc, false);
        return CampCoreEnvelope.fail("NETWORK", "请求未完成，请检查网络后重试。");
      }

      ProductSession session;
      try {
        // The session is persisted before trace.success, so a failed local save is recorded as a
        // failed login even though the server accepted the credentials.
        session = new ProductSession(api.base, email, response);
        session.save(context);
      } catch (Exception exc) {
        trace.failure(exc, false);
        return CampCoreEnvelope.fail("INTERNAL", "本机保存未完成，请重试。");
      }
      trace.success();
      afterSignIn(context, session, trace.operationId);
      return CampCoreEnvelope.ok(consent(context, session)
              .put("signedIn", true).put("email", email).put("termsVersion", "2026-11-10-plaza"));
    }
  }

  /**
   * Every step swallows its own exception, so one failing scheduler neither stops the others nor
   * affects the sign-in result. UploadJob is scheduled on the caller's thread. The analytics and
   * diagnostics steps run in sequence on a background task that captures the application context.
   */
  private static void afterSignIn(Context context, ProductSession session, String operationId) {
    Context appContext = context.getApplicationContext();
    try {
      UploadJob.schedule(appContext);
    } catch (RuntimeException ignored) {
    }
    CompletableFuture.runAsync(() -> {
      try {
        Analytics.consent(appContext, session);
      } catch (Exception ignored) {
      }
      try {
        AnalyticsJob.schedule(appContext);
      } catch (RuntimeException ignored) {
      }
      try {
        Diagnostics.claimLogin(appContext, operationId, session);
      } catch (RuntimeException ignored) {
      }
      try {
        DiagnosticsJob.schedule(appContext);
      } catch (RuntimeException ignored) {
      }
    });
  }

  /**
   * The third argument to TelemetryConsent.enabled is false for the analytics entry and true for
   * the diagnostics entry.
   */
  private static JSONObject consent(Context context, ProductSession session) throws Exception {
    return new JSONObject()
            .put("analyticsConsent", new JSONObject().put(
                    "enabled", TelemetryConsent.enabled(context, session, false)))
            .put("diagnosticsConsent", new JSONObject().put(
                    "enabled", TelemetryConsent.enabled(context, session, true)));
  }

  /**
   * Counts code points rather than UTF-16 units, so eight emoji (16 chars) count as 8 and pass;
   * text() has already capped the raw length at 256 units.
   */
  private static boolean validPasswordLength(String password) {
    int characters = password.codePointCount(0, password.length());
    return characters >= 8 && characters <= 64;
  }

  private static String signOut(Context context, JSONObject payload) throws Exception {
    exact(payload);
    ProductSession session = null;
    // The session is captured before the local clear so that the server logout can still use its
    // endpoint and token; a read failure leaves it null.
    try {
      if (CloudSync.enabled(context)) {
        session = CloudSync.session(context);
      }
    } catch (Exception ignored) {
    }
    // Clearing the local session is the only step whose failure fails the whole call; server
    // revocation afterwards is best effort.
    try {
      ProductSession.clear(context);
    } catch (Exception exc) {
      return CampCoreEnvelope.fail("INTERNAL", "本机退出未完成，请重试。");
    }
    boolean syncFinishing = SyncEngine.running();
    // With no session there is nothing to revoke on the server, so the sign-out counts as revoked.
    boolean serverRevoked = session == null;
    if (session != null) {
      try {
        new CloudApi(session.endpoint, 8_000).request(
                "POST", "/v1/logout", null, session.token);
        serverRevoked = true;
      } catch (CloudApi.Failure failure) {
        // A 401 means the server already rejects the token, so the sign-out counts as revoked; any
        // other failure leaves revocation unconfirmed.
        serverRevoked = failure.status == 401;
      } catch (Exception ignored) {
      }
    }
    return CampCoreEnvelope.ok(new JSONObject().put("localSignedOut", true)
            .put("serverRevoked", serverRevoked)
            .put("revokeState", serverRevoked ? "confirmed" : "unconfirmed")
            .put("syncFinishing", syncFinishing).put(
                    "notice", serverRevoked ? "已退出登录。" : "已退出此手机；服务器会话撤销未确认。"));
  }

  private static String orderRead(Context context, JSONObject payload) throws Exception {
    exact(payload);
    ProductSession session = null;
    // When cloud sync is on but no current session can be read, the call answers STALE instead of
    // falling back to local accounts.
    if (CloudSync.enabled(context)) {
      try {
        session = CloudSync.currentSession(context);
      } catch (Exception ignored) {
      }
      if (session == null) {
        return CampCoreEnvelope.fail("STALE", "账号或数据已变化，请重新加载后重试。");
      }
    }
    String orderKey = orderKey(session);
    Map<String, String> accounts = visibleAccounts(context, session);
    // Only the key order of the map returned by AccountOrder.apply is used; "order" and "ids"
    // carry the same array.
    List<String> order = new ArrayList<>(
            AccountOrder.apply(accounts, storedOrder(context, orderKey)).keySet());
    JSONArray values = new JSONArray();
    for (String account : order) {
      values.put(account);
    }
    return CampCoreEnvelope.ok(new JSONObject()
            .put("order", values).put("ids", values)
            .put("source", session == null ? "local" : "cloud")
            .put("revision", orderRevision(context, orderKey, accounts)));
  }

  private static String orderWrite(Context context, JSONObject payload) throws Exception {
    exact(payload, "ids", "revision");
    JSONArray values = payload.optJSONArray("ids");
    // A null covers both a missing key and a non-array value.
    if (values == null || values.length() > MAX_ORDER_IDS) {
      throw new CampCoreService.BadRequest();
    }
    List<String> order = new ArrayList<>();
    for (int index = 0; index < values.length(); index++) {
      Object value = values.opt(index);
      if (!(value instanceof String) || !CampCoreValidation.validGameId((String) value)) {
        throw new CampCoreService.BadRequest();
      }
      order.add((String) value);
    }
    long revision = number(payload, "revision");
    ProductSession session = null;
    if (CloudSync.enabled(context)) {
      try {
        session = CloudSync.currentSession(context);
      } catch (Exception ignored) {
      }
      if (session == null) {
        return CampCoreEnvelope.fail("STALE", "账号或数据已变化，请重新加载后重试。");
      }
    }
    String orderKey = orderKey(session);
    Map<String, String> accounts = visibleAccounts(context, session);
    SharedPreferences preferences = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    // The revision is recomputed from what is stored now, so any change to the stored order or to
    // the set of visible ids since the read refuses the write.
    if (revision != orderRevision(context, orderKey, accounts)) {
      return CampCoreEnvelope.fail("STALE", "账号或数据已变化，请重新加载后重试。");
    }
    if (!AccountOrder.valid(order, new HashSet<>(accounts.keySet()))) {
      return CampCoreEnvelope.fail("BAD_REQUEST", "账号列表已变化，请重新打开管理");
    }
    // The old value is kept so a failed write can be restored; commit is synchronous and reports
    // whether the write succeeded.
    String previous = preferences.getString(orderKey, null);
    if (!preferences.edit().putString(orderKey, new JSONArray(order).toString()).commit()) {
      SharedPreferences.Editor rollback = preferences.edit();
      if (previous == null) {
        rollback.remove(orderKey);
      } else {
        rollback.putString(orderKey, previous);
      }
      rollback.commit();
      return CampCoreEnvelope.fail("BAD_REQUEST", "账号顺序未保存，请重试");
    }
    JSONArray saved = new JSONArray();
    for (String account : order) {
      saved.put(account);
    }
    // The returned revision reflects the order just saved, so the client can write again without
    // reading first.
    return CampCoreEnvelope.ok(new JSONObject().put("saved", true).put("order", saved)
            .put("revision", orderRevision(context, orderKey, accounts)));
  }

  /**
   * Cloud orders are keyed by AuthVault.selectionKey, so each signed-in selection keeps an order
   * separate from the local one.
   */
  private static String orderKey(ProductSession session) {
    return session == null ? "game_account_order:local"
            : "game_account_order:" + AuthVault.selectionKey(session);
  }

  /**
   * Unparseable JSON yields an empty list and non-string entries are dropped, so a corrupt value
   * falls back to the order AccountOrder.apply produces without one.
   */
  private static List<String> storedOrder(Context context, String key) {
    List<String> order = new ArrayList<>();
    try {
      JSONArray values = new JSONArray(context.getSharedPreferences(STATE, Context.MODE_PRIVATE)
              .getString(key, "[]"));
      for (int index = 0; index < values.length(); index++) {
        Object value = values.opt(index);
        if (value instanceof String) {
          order.add((String) value);
        }
      }
    } catch (Exception ignored) {
    }
    return order;
  }

  private static Map<String, String> visibleAccounts(Context context, ProductSession session)
          throws Exception {
    // Insertion order is kept: server archives come first, then accounts known only to the vault.
    Map<String, String> accounts = new LinkedHashMap<>();
    if (session != null) {
      JSONObject response = new CloudApi(session.endpoint)
              .request("GET", "/v1/archives", null, session.token);
      JSONArray items = response.optJSONArray("items");
      if (items != null) {
        for (int index = 0; index < items.length(); index++) {
          JSONObject item = items.optJSONObject(index);
          // Only items whose region is cr_cn and whose game account id passes validation are
          // listed; an item whose name is missing gets a default label.
          if (item != null && "cr_cn".equals(item.optString("region"))) {
            String gameAccountId = item.optString("game_account_id", "");
            if (CampCoreValidation.validGameId(gameAccountId)) {
              accounts.put(gameAccountId, item.optString("name", "已绑定账号"));
            }
          }
        }
      }
      // putIfAbsent keeps the server's name when an id is present both on the server and in the
      // vault.
      for (Map.Entry<String, String> stored
              : new AuthVault(context, session).accounts().entrySet()) {
        accounts.putIfAbsent(stored.getKey(), stored.getValue());
      }
    } else {
      // Without a session, accounts come from BattleStore, with column 0 as the id and column 1 as
      // the name; try-with-resources closes the cursor.
      try (Cursor cursor = new BattleStore(context).accounts()) {
        while (cursor.moveToNext()) {
          accounts.put(cursor.getString(0), cursor.getString(1));
        }
      }
    }
    return accounts;
  }

  // Revision is the first 6 bytes of a SHA-256 over the stored order and the sorted account ids.
  private static long orderRevision(Context context, String key, Map<String, String> accounts)
          throws Exception {
    SharedPreferences preferences = context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    // TreeSet sorts the ids, so the revision depends on the set of accounts and not on map
    // iteration order, for example ["a","b"]|[a, b].
    String value = preferences.getString(key, "[]") + "|" + new TreeSet<>(accounts.keySet());
    byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest(value.getBytes(StandardCharsets.UTF_8));
    long revision = 0;
    // Folds the bytes big-endian into a non-negative 48-bit value; digest bytes 01 02 03 04 05 06
    // give 0x010203040506. The maximum, 2^48 − 1, survives a JSON round trip as a double and
    // passes number()'s range check.
    for (int index = 0; index < 6; index++) {
      revision = (revision << 8) | (digest[index] & 0xff);
    }
    return revision;
  }

  private static final String CLAIM_STALE = "旧授权已变化，请重新确认";
  private static final String STALE_MESSAGE = "账号或数据已变化，请重新加载后重试。";

  private static String claimStatus(Context context, JSONObject payload) throws Exception {
    exact(payload);
    if (!CloudSync.enabled(context)) {
      return notClaimable("none");
    }
    try {
      CloudSync.session(context);
    } catch (Exception exc) {
      return notClaimable("none");
    }
    // A running sync reports in_use before the vault is read at all.
    if (SyncEngine.running()) {
      return notClaimable("in_use");
    }
    AuthVault vault = new AuthVault(context);
    AuthVault.LegacyClaim claim;
    try {
      claim = vault.prepareLegacyClaim();
    } catch (AuthVault.Unavailable unavailable) {
      return notClaimable("unreadable");
    } catch (Exception exc) {
      return CampCoreEnvelope.fail("INTERNAL", "旧授权无法读取，请重新授权游戏账号");
    }
    // Clears any earlier cached claim so that its claimId can no longer be used.
    if (claim == null) {
      pendingClaim = null;
      return notClaimable("none");
    }
    pendingClaim = claim;
    return CampCoreEnvelope.ok(new JSONObject().put("claimable", true)
            .put("claimId", claim.operation)
            .put("account", new JSONObject().put("id", claim.account)
                    .put("name", claim.auth.name)));
  }

  private static String notClaimable(String reason) throws Exception {
    return CampCoreEnvelope.ok(
            new JSONObject().put("claimable", false).put("reason", reason));
  }

  private static String claim(Context context, JSONObject payload) throws Exception {
    exact(payload, "claimId");
    String claimId = text(payload, "claimId", 64);
    if (!CampCoreValidation.validArchiveId(claimId)) {
      throw new CampCoreService.BadRequest();
    }
    AuthVault.LegacyClaim claim = pendingClaim;
    // A missing or mismatched claim answers STALE but leaves any cached claim in place.
    if (claim == null || !claim.operation.equals(claimId)) {
      return CampCoreEnvelope.fail("STALE", CLAIM_STALE);
    }
    // Busy does not clear pendingClaim, so the same claimId can be retried once sync ends.
    if (SyncEngine.running()) {
      return CampCoreEnvelope.rejected("busy", "请等待同步结束");
    }
    ProductSession session;
    try {
      session = CloudSync.session(context);
    } catch (Exception exc) {
      pendingClaim = null;
      return CampCoreEnvelope.fail("STALE", CLAIM_STALE);
    }
    // A claim prepared for one endpoint and user is invalid after the session switches to another.
    if (!session.endpoint.equals(claim.endpoint) || !session.user.equals(claim.user)) {
      pendingClaim = null;
      return CampCoreEnvelope.fail("STALE", CLAIM_STALE);
    }
    boolean copiesRemoved;
    try {
      copiesRemoved = new AuthVault(context).claimLegacy(claim);
    } catch (Exception exc) {
      String message = exc.getMessage() == null ? "" : exc.getMessage();
      // Stale cases are recognised only by text in the exception message; other failures keep
      // pendingClaim so the same claimId can be retried.
      if (message.contains("已变化") || message.contains("不匹配") || message.contains("已认领")) {
        pendingClaim = null;
        return CampCoreEnvelope.fail("STALE", CLAIM_STALE);
      }
      return CampCoreEnvelope.fail(
              "INTERNAL", message.isEmpty() ? "认领未完成，请重新确认；已有授权与历史保留" : message);
    }
    pendingClaim = null;
    // After a successful claim the claimed account becomes the selected one; copiesRemoved only
    // changes the message.
    AuthVault.select(context, claim.account, "legacy_authorization_selected");
    return CampCoreEnvelope.ok(new JSONObject().put("claimed", true)
            .put("account", new JSONObject().put("id", claim.account)
                    .put("name", claim.auth.name))
            .put("message", copiesRemoved ? "授权归属已保存" : "授权归属已保存，旧副本清理待重试"));
  }

  /**
   * Converts the validation failure into the BadRequest that run's caller handles.
   */
  private static void exact(JSONObject payload, String... keys)
          throws CampCoreService.BadRequest {
    try {
      CampCoreValidation.exact(payload, keys);
    } catch (CampCoreValidation.InvalidPayload invalid) {
      throw new CampCoreService.BadRequest();
    }
  }

  private static String text(JSONObject payload, String key, int maximum)
          throws CampCoreService.BadRequest {
    Object raw = payload.opt(key);
    if (!(raw instanceof String)) {
      throw new CampCoreService.BadRequest();
    }
    String value = (String) raw;
    // Length is measured in UTF-16 units; an empty string is rejected as malformed.
    if (value.isEmpty() || value.length() > maximum) {
      throw new CampCoreService.BadRequest();
    }
    return value;
  }

  private static long number(JSONObject payload, String key)
          throws CampCoreService.BadRequest {
    Object raw = payload.opt(key);
    if (!(raw instanceof Number)) {
      throw new CampCoreService.BadRequest();
    }
    Number number = (Number) raw;
    double value = number.doubleValue();
    long integral = number.longValue();
    // value != integral rejects fractions such as 1.5 (longValue 1) and values outside the long
    // range. The upper bound is 2^53 − 1, below which every integer is exact in a double.
    if (!Double.isFinite(value) || value != integral || integral < 0
            || integral > 9007199254740991L) {
      throw new CampCoreService.BadRequest();
    }
    return integral;
  }
}
