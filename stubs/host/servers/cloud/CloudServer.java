/*
 * Replacement for the app's own cloud API, which can't be had: HTTPS on https://localhost:8443
 * (assets/cloud-config.json points api_url and share_origin here). It keeps users, sessions,
 * archives with their battles and replays, batch receipts, shares, plaza posts and marks,
 * favorites, consents, telemetry events, feedback, deletion requests and environment snapshots
 * in one in-memory store that lives as long as the JVM, and answers each endpoint the app calls.
 * Mails (register, forgot password) are printed to stderr and written to
 * <cloud.mail.dir, default target/cloud-mail>/<email>.txt; opening the link in a mail (an HTTPS
 * GET on this server) confirms the address or sets the new password. Each accepted analytics or
 * diagnostics batch is printed to stderr as one line: its kind and its events' names.
 */
package servers.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import servers.Tls;

public final class CloudServer {
  static final int PORT = 8443;
  static final String ORIGIN = "https://localhost:" + PORT;
  private static final String UUID_RE = "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
  private static final String CODE_RE = "[A-Za-z0-9_-]{21}[AQgw]";
  private static final String APP = "cn.vallanor.app", ENVIRONMENT = "test";
  private static final String SHARE_AGREEMENT = "2026-11-05-share";
  private static final long DAY = 86_400_000L;
  private static final int MIB = 1 << 20;
  private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer server;

  private static final Map<String, User> users = new HashMap<>(), usersByEmail = new HashMap<>();
  private static final Map<String, Session> sessions = new HashMap<>();
  private static final Map<String, Link> links = new HashMap<>();
  private static final Map<String, Archive> archives = new LinkedHashMap<>();
  private static final Map<String, Receipt> receipts = new HashMap<>();
  private static final Map<String, Share> shares = new HashMap<>();
  private static final Map<String, Post> posts = new LinkedHashMap<>();
  private static final Map<String, Deletion> deletions = new HashMap<>();
  private static final Map<String, Feedback> feedback = new HashMap<>();
  private static final Set<String> eventIds = new HashSet<>();
  private static final List<JSONObject> events = new ArrayList<>();
  private static final Map<String, byte[]> reports = new LinkedHashMap<>();

  private CloudServer() {}

  /** Starts the server once per JVM. */
  public static synchronized void start() throws Exception {
    if (server != null) return;
    HttpsServer https = Tls.server(PORT);
    https.createContext("/", CloudServer::handle);
    https.start();
    server = https;
  }

  static final class User {
    final String id = uuid();
    String email, terms = "", shareAgreement = "";
    byte[] salt = new byte[0], hash = new byte[0];
    boolean verified, deactivated;
    final Map<String, Long> mailAt = new HashMap<>();
    final Consent analytics = new Consent(), diagnostics = new Consent();
  }

  static final class Session {
    final User user; final long expires;
    Session(User user, long expires) { this.user = user; this.expires = expires; }
  }

  /** A mailed link: confirm (the address) or reset (the password). */
  static final class Link {
    final User user; final String kind; final long expires;
    Link(User user, String kind, long expires) { this.user = user; this.kind = kind; this.expires = expires; }
  }

  static final class Archive {
    final String id = uuid();
    String user, region, account, name;
    long revision, archivedAt;
    final Map<String, Battle> battles = new HashMap<>();
    final Map<String, Replay> replays = new HashMap<>();

    /** The archive as listed: its battles' count and when its last batch was committed. */
    JSONObject json() throws JSONException {
      return o("id", id, "region", region, "game_account_id", account, "name", name,
          "record_count", battles.size(), "last_archived_at_ms", archivedAt);
    }
  }

  static final class Battle {
    String id; long observed, played; int slot; JSONObject raw, reference; boolean favorite;

    JSONObject json(Archive archive) throws JSONException {
      return o("record_id", id, "observed_at_ms", observed, "estimated_played_ms", played, "own_slot", slot,
          "raw", raw, "replay_available", archive.replays.containsKey(id), "favorite", favorite);
    }
  }

  static final class Replay {
    final byte[] bytes; final String sha; final long fetchedAt;
    Replay(byte[] bytes, long fetchedAt) throws Exception { this.bytes = bytes; sha = sha256(bytes); this.fetchedAt = fetchedAt; }
  }

  static final class Receipt {
    final User user; final JSONObject json;
    Receipt(User user, JSONObject json) { this.user = user; this.json = json; }
  }

  static final class Share {
    final String code = code(); Archive archive; String record; long created, expires; int plays;
  }

  static final class Post {
    final String code = code(); Archive archive; String record; User owner; boolean published; long publishedAt;
    final Set<String> likes = new HashSet<>();
    final Map<String, Long> favorites = new HashMap<>();
  }

  static final class Deletion {
    User user; String hash; JSONObject result;
  }

  static final class Feedback {
    String digest; JSONObject receipt;
  }

  /** Telemetry consent of one user for one kind (analytics or diagnostics). */
  static final class Consent {
    final String epoch = uuid();
    String revision = "", operation = "";
    boolean enabled;
    int scope = 2, policy = 0;

    JSONObject json() throws JSONException {
      return o("app_id", APP, "environment", ENVIRONMENT, "epoch", epoch, "consent_revision", revision,
          "scope_version", scope, "policy_version", policy, "current_policy_version", 1, "enabled", enabled);
    }
  }

  /** A refusal: HTTP status, error code and an optional Retry-After in seconds. */
  static final class Fail extends Exception {
    final int status; final String code; final long retryAfter;
    Fail(int status, String code) { this(status, code, 0); }
    Fail(int status, String code, long retryAfter) {
      super(code, null, false, false); this.status = status; this.code = code; this.retryAfter = retryAfter;
    }
  }

  static final class Reply {
    final int status; final String type; final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();
    Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
  }

  /** One request: method, path, decoded query and body (gzip undone), and its bearer token. */
  static final class Request {
    final HttpExchange exchange; final String method, path, token; final byte[] body;
    final Map<String, String> query = new HashMap<>();

    Request(HttpExchange exchange) throws Exception {
      this.exchange = exchange;
      method = exchange.getRequestMethod();
      path = exchange.getRequestURI().getPath();
      String raw = exchange.getRequestURI().getRawQuery();
      if (raw != null) for (String pair : raw.split("&")) {
        int at = pair.indexOf('=');
        if (at > 0) query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
      }
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
      byte[] bytes = read(exchange.getRequestBody(), 40 * MIB);
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        try { bytes = read(new GZIPInputStream(new ByteArrayInputStream(bytes)), 40 * MIB); }
        catch (IOException bad) { throw new Fail(400, "invalid_encoding"); }
      }
      body = bytes;
    }

    JSONObject json() throws Fail {
      try { return new JSONObject(new String(body, StandardCharsets.UTF_8)); }
      catch (JSONException bad) { throw new Fail(422, "invalid_input"); }
    }

    String query(String name) { return query.getOrDefault(name, ""); }
  }

  private static void handle(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      Request request = new Request(exchange);
      Object result;
      synchronized (CloudServer.class) { result = route(request); }
      reply = result instanceof Reply ? (Reply) result : new Reply(200, "application/json", utf8(result.toString()));
    } catch (Fail fail) {
      reply = error(fail.status, fail.code);
      if (fail.retryAfter > 0) reply.headers.put("Retry-After", Long.toString(fail.retryAfter));
    } catch (JSONException | IllegalArgumentException | ClassCastException bad) {
      reply = error(422, "invalid_input");
    } catch (Exception failure) {
      failure.printStackTrace();
      reply = error(500, "internal");
    }
    exchange.getResponseHeaders().set("Content-Type", reply.type);
    exchange.getResponseHeaders().set("X-Request-ID", uuid());
    reply.headers.forEach(exchange.getResponseHeaders()::set);
    exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
  }

  private static Reply error(int status, String code) {
    return new Reply(status, "application/json", utf8("{\"error\":\"" + code + "\"}"));
  }

  private static Object route(Request r) throws Exception {
    String m = r.method, p = r.path;
    Matcher x;
    if (m.equals("GET") && (p.equals("/mail/confirm") || p.equals("/mail/reset"))) return mailLink(r, p.substring(6));
    if (m.equals("GET") && (x = match(p, "/b/(" + CODE_RE + ")")) != null) {
      return page(200, "对局分享", "在装有 App 的手机上打开：<a href=\"vallanor://battle-share/" + x.group(1)
          + "\">vallanor://battle-share/" + x.group(1) + "</a>");
    }
    switch (m + " " + p) {
      case "POST /v1/auth/register": return register(r.json());
      case "POST /v1/auth/forgot-password": return forgot(r.json());
      case "POST /v1/auth/login": return login(r.json());
      case "POST /v1/logout": user(r); sessions.remove(r.token); return o("revoked", true);
      case "GET /v1/me": return me(user(r));
      case "POST /v1/me/agreements": return agreements(user(r), r.json());
      case "GET /v1/archives": return archiveList(user(r), r);
      case "POST /v1/archives": return createArchive(user(r), r.json());
      case "GET /v1/analytics/consent": return user(r).analytics.json();
      case "POST /v1/analytics/consent": return choose(user(r).analytics, r.json());
      case "GET /v1/diagnostics/consent": return user(r).diagnostics.json();
      case "POST /v1/diagnostics/consent": return choose(user(r).diagnostics, r.json());
      case "POST /v1/diagnostics/batch": return telemetry(user(r), true, r);
      case "POST /v1/events/batch": return telemetry(user(r), false, r);
      case "POST /v1/feedback": return feedback(r);
      case "POST /v1/deletion-requests": return deletion(user(r), r.json());
      case "GET /v1/environment/latest": return environment();
      case "GET /v1/plaza": return plazaList(user(r), r, false);
      case "GET /v1/plaza/favorites": return plazaList(user(r), r, true);
      default: break;
    }
    if (m.equals("GET") && (x = match(p, "/v1/batches/(" + UUID_RE + ")")) != null) {
      Receipt receipt = receipts.get(x.group(1));
      if (receipt == null || receipt.user != user(r)) throw new Fail(404, "batch_not_found");
      return receipt.json;
    }
    if (m.equals("POST") && (x = match(p, "/v1/deletion-requests/(" + UUID_RE + ")/status")) != null) {
      return deletionStatus(x.group(1), r.json());
    }
    if (m.equals("GET") && (x = match(p, "/v1/environment/snapshots/([0-9r-]+)/week")) != null) {
      byte[] report = reports.get(x.group(1));
      if (report == null) throw new Fail(404, "snapshot_not_found");
      return new Reply(200, "application/json", report);
    }
    if ((x = match(p, "/v1/archives/([^/]+)/(batches|battles|replay-status)")) != null) {
      Archive archive = archive(user(r), x.group(1));
      if (m.equals("POST") && x.group(2).equals("batches")) return batch(archive, r.json(), user(r));
      if (m.equals("GET") && x.group(2).equals("battles")) return battles(archive, r);
      if (m.equals("POST") && x.group(2).equals("replay-status")) return replayStatus(archive, r.json());
    }
    if ((x = match(p, "/v1/archives/([^/]+)/battles/([0-9]+:[0-9]+)(?:/(replay|replay-info|favorite|share|plaza))?")) != null) {
      return battle(user(r), archive(user(r), x.group(1)), id(x.group(2), true), x.group(3) == null ? "" : x.group(3), r);
    }
    if ((x = match(p, "/v1/public/battle-shares/(" + CODE_RE + ")/(view|replay|events)")) != null) {
      return shared(r, x.group(1), x.group(2));
    }
    if ((x = match(p, "/v1/plaza/(" + CODE_RE + ")(?:/(like|favorite|publication))?")) != null) {
      return plaza(user(r), x.group(1), x.group(2) == null ? "" : x.group(2), r);
    }
    throw new Fail(404, "not_found");
  }

  // ---- accounts, sessions and mail

  private static Object register(JSONObject body) throws Exception {
    String email = email(body), password = password(string(body, "password", 256));
    User user = usersByEmail.get(key(email));
    if (user != null && user.verified) throw new Fail(409, "email_already_registered");
    if (user == null) {
      user = new User();
      user.email = email;
      users.put(user.id, user);
      usersByEmail.put(key(email), user);
    }
    cooldown(user, "confirm");
    setPassword(user, password);
    return mail(user, "confirm");
  }

  private static Object forgot(JSONObject body) throws Exception {
    User user = usersByEmail.get(key(email(body)));
    if (user == null || user.deactivated) throw new Fail(404, "email_not_registered");
    if (!user.verified) throw new Fail(409, "email_not_verified");
    cooldown(user, "reset");
    return mail(user, "reset");
  }

  /** One mail of a kind per address and minute. */
  private static void cooldown(User user, String kind) throws Fail {
    long wait = user.mailAt.getOrDefault(kind, 0L) + 60_000 - now();
    if (wait > 0) throw new Fail(429, "email_cooldown", (wait + 999) / 1000);
  }

  /** Writes the mail with its link to stderr and to the mail folder, as the real service mails it. */
  private static JSONObject mail(User user, String kind) throws Exception {
    links.values().removeIf(old -> old.user == user && old.kind.equals(kind));
    String token = token(), link = ORIGIN + "/mail/" + kind + "?token=" + token;
    boolean confirm = kind.equals("confirm");
    String text = "To: " + user.email + "\nSubject: " + (confirm ? "验证营地账号邮箱" : "重设营地账号密码") + "\n\n"
        + (confirm ? "打开下面的链接完成邮箱验证，然后在 App 中登录：" : "打开下面的链接设置新密码（也可在链接后加上 &password=新密码）：")
        + "\n" + link + "\n";
    try {
      Path folder = Paths.get(System.getProperty("cloud.mail.dir", "target/cloud-mail"));
      Files.createDirectories(folder);
      Files.write(folder.resolve(key(user.email).replaceAll("[^a-z0-9@._+-]", "_") + ".txt"), utf8(text));
    } catch (IOException unwritable) {
      throw new Fail(503, "email_unavailable");
    }
    System.err.println("[cloud mail]\n" + text);
    links.put(token, new Link(user, kind, now() + DAY));
    user.mailAt.put(kind, now());
    return o("status", "email_requested", "retry_after_seconds", 60);
  }

  private static Reply mailLink(Request r, String kind) throws Exception {
    String token = r.query("token");
    Link link = links.get(token);
    if (link == null || !link.kind.equals(kind) || link.expires < now() || users.get(link.user.id) != link.user) {
      return page(410, "链接已失效", "请回到 App 重新获取邮件。");
    }
    if (kind.equals("confirm")) {
      link.user.verified = true;
      links.remove(token);
      return page(200, "邮箱已验证", "请回到 App，用这个邮箱和密码登录。");
    }
    String password = r.query("password"), form = "<form method=\"get\" action=\"/mail/reset\">"
        + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
        + "<input type=\"password\" name=\"password\" placeholder=\"新密码（8 到 64 个字符）\"> <button>设置密码</button></form>";
    if (password.isEmpty()) return page(200, "设置新密码", form);
    int length = password.codePointCount(0, password.length());
    if (length < 8 || length > 64) return page(422, "设置新密码", "密码需为 8 到 64 个字符。" + form);
    setPassword(link.user, password);
    links.remove(token);
    sessions.values().removeIf(session -> session.user == link.user);
    return page(200, "密码已重设", "请回到 App 用新密码登录。");
  }

  private static Object login(JSONObject body) throws Exception {
    User user = usersByEmail.get(key(email(body)));
    String password = string(body, "password", 256);
    if (user == null || user.deactivated || !MessageDigest.isEqual(hash(password, user.salt), user.hash)) {
      throw new Fail(401, "invalid_credentials");
    }
    if (!user.verified) throw new Fail(403, "email_not_verified");
    user.terms = body.optString("terms_version");
    String token = token();
    long expires = now() + 30 * DAY;
    sessions.put(token, new Session(user, expires));
    return o("user_id", user.id, "token", token, "expires_at_ms", expires);
  }

  private static User user(Request r) throws Fail {
    Session session = r.token == null ? null : sessions.get(r.token);
    if (session != null && session.expires <= now()) sessions.remove(r.token);
    if (session == null || session.expires <= now()) throw new Fail(401, "unauthorized");
    return session.user;
  }

  private static Object me(User user) throws Exception {
    return o("user_id", user.id, "email", user.email,
        "upload_capabilities", o("batch_gzip", true, "replay_gzip", true),
        "agreements", o("current_version", SHARE_AGREEMENT, "accepted_current", SHARE_AGREEMENT.equals(user.shareAgreement)));
  }

  private static Object agreements(User user, JSONObject body) throws Exception {
    if (!SHARE_AGREEMENT.equals(body.opt("terms_version")) || !SHARE_AGREEMENT.equals(body.opt("privacy_version"))) {
      throw new Fail(422, "invalid_input");
    }
    user.shareAgreement = SHARE_AGREEMENT;
    return o("version", SHARE_AGREEMENT, "accepted", true);
  }

  private static Object deletion(User user, JSONObject body) throws Exception {
    String operation = string(body, "operation_id", 64), kind = string(body, "kind", 32);
    String hash = string(body, "query_hash", 64), password = string(body, "password", 256);
    if (!operation.matches(UUID_RE) || !hash.matches("[0-9a-f]{64}") || !Arrays.asList("account", "account_delete").contains(kind)) {
      throw new Fail(422, "invalid_input");
    }
    Deletion old = deletions.get(operation);
    if (old != null) {
      if (old.user != user) throw new Fail(409, "operation_conflict");
      return old.result;
    }
    if (!MessageDigest.isEqual(hash(password, user.salt), user.hash)) throw new Fail(401, "invalid_credentials");
    Deletion deletion = new Deletion();
    deletion.user = user;
    deletion.hash = hash;
    sessions.values().removeIf(session -> session.user == user);
    user.deactivated = true;
    // A deactivation is done at once; a deletion is carried out now, answered as accepted, and its
    // status query then reports it deleted.
    if (kind.equals("account_delete")) erase(user);
    deletion.result = o("operation_id", operation, "state", kind.equals("account") ? "deactivated" : "accepted");
    deletions.put(operation, deletion);
    return deletion.result;
  }

  private static Object deletionStatus(String operation, JSONObject body) throws Exception {
    Deletion deletion = deletions.get(operation);
    if (deletion == null) throw new Fail(404, "operation_not_found");
    String secret = string(body, "query_secret", 64);
    if (!secret.matches("[A-Za-z0-9_-]{43}") || !sha256(utf8(secret)).equals(deletion.hash)) throw new Fail(401, "invalid_secret");
    if (deletion.result.getString("state").equals("accepted")) {
      deletion.result = o("operation_id", operation, "state", "deleted",
          "backup_status", "historical_copies_retained_restore_blocked");
    }
    return deletion.result;
  }

  /** Deletes the user and everything the user holds: archives, battles, replays, shares, posts and marks. */
  private static void erase(User user) {
    users.remove(user.id);
    usersByEmail.remove(key(user.email));
    links.values().removeIf(link -> link.user == user);
    receipts.values().removeIf(receipt -> receipt.user == user);
    archives.values().removeIf(archive -> archive.user.equals(user.id));
    shares.values().removeIf(share -> archives.get(share.archive.id) != share.archive);
    posts.values().removeIf(post -> archives.get(post.archive.id) != post.archive);
    for (Post post : posts.values()) {
      post.likes.remove(user.id);
      post.favorites.remove(user.id);
    }
  }

  // ---- telemetry and feedback

  private static Object choose(Consent consent, JSONObject body) throws Exception {
    String operation = string(body, "operation_id", 64);
    if (!APP.equals(body.opt("app_id")) || !ENVIRONMENT.equals(body.opt("environment")) || !operation.matches(UUID_RE)) {
      throw new Fail(422, "invalid_input");
    }
    if (operation.equals(consent.operation)) return consent.json();
    if (!consent.epoch.equals(body.opt("epoch")) || !consent.revision.equals(body.opt("consent_revision"))) {
      throw new Fail(409, "consent_changed");
    }
    boolean enabled = bool(body, "enabled");
    long scope = number(body, "scope_version"), policy = number(body, "policy_version");
    if (scope < 1 || scope > 2 || policy < 0 || policy > 1) throw new Fail(422, "invalid_input");
    consent.enabled = enabled;
    consent.scope = (int) scope;
    consent.policy = (int) policy;
    consent.revision = uuid();
    consent.operation = operation;
    return consent.json();
  }

  /**
   * Diagnostics or analytics events, accepted under the user's current consent of that kind; the batch's
   * kind and the names of the events it accepted are printed to stderr.
   */
  private static Object telemetry(User user, boolean diagnostic, Request r) throws Exception {
    if (r.body.length > 64 * 1024) throw new Fail(413, "payload_too_large");
    JSONObject body = r.json();
    Consent consent = diagnostic ? user.diagnostics : user.analytics;
    if (!APP.equals(body.opt("app_id")) || !ENVIRONMENT.equals(body.opt("environment"))) throw new Fail(422, "invalid_input");
    if (!consent.enabled || consent.scope != 2 || !consent.epoch.equals(body.opt("epoch"))
        || !consent.revision.equals(body.opt("consent_revision"))) {
      throw new Fail(409, "consent_changed");
    }
    JSONArray list = body.getJSONArray("events"), items = new JSONArray(), names = new JSONArray();
    if (list.length() == 0 || list.length() > 50) throw new Fail(422, "invalid_input");
    for (int i = 0; i < list.length(); i++) {
      JSONObject event = list.getJSONObject(i);
      String id = string(event, "event_id", 64);
      if (!id.matches(UUID_RE)) throw new Fail(422, "invalid_input");
      boolean valid = diagnostic
          ? Integer.valueOf(1).equals(event.opt("schema")) && event.optString("event").matches("[a-z][a-z0-9_]{0,79}")
          : Integer.valueOf(3).equals(event.opt("schema_version")) && !event.optString("event_name").isEmpty();
      String status = !eventIds.add((diagnostic ? "d:" : "a:") + id) ? "duplicate" : valid ? "accepted" : "permanent_rejected";
      if (status.equals("accepted")) {
        events.add(o("user_id", user.id, "kind", diagnostic ? "diagnostics" : "analytics", "event", event));
        names.put(event.optString(diagnostic ? "event" : "event_name"));
      }
      items.put(o("event_id", id, "status", status));
    }
    System.err.println("[cloud " + (diagnostic ? "diagnostics" : "analytics") + " batch] " + names);
    return o("items", items);
  }

  /** Multipart feedback: a metadata part and up to three images; a resent submission gets its first receipt. */
  private static Object feedback(Request r) throws Exception {
    String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
    Matcher boundary = Pattern.compile("multipart/form-data;\\s*boundary=(\\S+)").matcher(type == null ? "" : type);
    if (!boundary.find()) throw new Fail(422, "feedback_invalid");
    if (r.body.length > 4 * MIB) throw new Fail(413, "feedback_too_large");
    String[] segments = new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)));
    JSONObject metadata = null;
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    int images = 0;
    for (int i = 1; i < segments.length; i++) {
      String segment = segments[i];
      int split = segment.indexOf("\r\n\r\n");
      if (segment.startsWith("--") || split < 0 || !segment.endsWith("\r\n")) continue;
      Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(segment.substring(0, split));
      byte[] part = segment.substring(split + 4, segment.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      String field = name.find() ? name.group(1) : "";
      if (field.equals("metadata")) metadata = new JSONObject(new String(part, StandardCharsets.UTF_8));
      else if (field.equals("images")) {
        if (++images > 3 || part.length > MIB) throw new Fail(413, "feedback_too_large");
      } else continue;
      content.write(part);
    }
    if (metadata == null) throw new Fail(422, "feedback_invalid");
    String submission = metadata.optString("submission_id"), description = metadata.optString("description").trim();
    int length = description.codePointCount(0, description.length());
    if (!submission.matches(UUID_RE) || length < 1 || length > 2000 || !(metadata.opt("app_version") instanceof String)
        || !(metadata.opt("app_version_code") instanceof Integer) || !(metadata.opt("android_api") instanceof Integer)) {
      throw new Fail(422, "feedback_invalid");
    }
    String digest = sha256(content.toByteArray());
    Feedback old = feedback.get(submission);
    if (old != null) {
      if (!old.digest.equals(digest)) throw new Fail(409, "feedback_conflict");
      return old.receipt;
    }
    Feedback entry = new Feedback();
    entry.digest = digest;
    entry.receipt = o("submission_id", submission, "feedback_id", uuid());
    feedback.put(submission, entry);
    return entry.receipt;
  }

  // ---- archives, batches, battles and replays

  private static Object archiveList(User user, Request r) throws Exception {
    JSONArray items = new JSONArray();
    for (Archive archive : archives.values()) if (archive.user.equals(user.id)) items.put(archive.json());
    JSONObject result = o("items", items);
    if ("true".equals(r.query("include_capabilities"))) result.put("capabilities", o("battle_share", true));
    return result;
  }

  /** Idempotent per user, region and game account: the existing archive is returned, under the name given. */
  private static Object createArchive(User user, JSONObject body) throws Exception {
    String region = string(body, "region", 16), account = id(string(body, "game_account_id", 32), false);
    String name = string(body, "name", 256);
    if (!region.equals("cr_cn")) throw new Fail(422, "invalid_input");
    for (Archive archive : archives.values()) {
      if (archive.user.equals(user.id) && archive.region.equals(region) && archive.account.equals(account)) {
        archive.name = name;
        return archive.json();
      }
    }
    Archive archive = new Archive();
    archive.user = user.id;
    archive.region = region;
    archive.account = account;
    archive.name = name;
    archives.put(archive.id, archive);
    return archive.json();
  }

  private static Archive archive(User user, String id) throws Fail {
    Archive archive = archives.get(id);
    if (archive == null || !archive.user.equals(user.id)) throw new Fail(404, "archive_not_found");
    return archive;
  }

  private static Object batch(Archive archive, JSONObject body, User user) throws Exception {
    String batchId = string(body, "batch_id", 64);
    if (!batchId.matches(UUID_RE)) throw new Fail(422, "invalid_input");
    Receipt old = receipts.get(batchId);
    if (old != null) {
      if (old.user == user && archive.id.equals(old.json.getString("archive_id"))) return old.json;
      throw new Fail(409, "batch_conflict");
    }
    if (!Integer.valueOf(1).equals(body.opt("schema"))
        || !Arrays.asList("manual", "scheduled", "binding", "legacy_import").contains(body.opt("source"))) {
      throw new Fail(422, "invalid_input");
    }
    JSONArray records = body.getJSONArray("records");
    List<Battle> parsed = new ArrayList<>();
    for (int i = 0; i < records.length(); i++) {
      JSONObject item = records.getJSONObject(i);
      Battle battle = new Battle();
      battle.id = id(string(item, "record_id", 32), true);
      battle.observed = number(item, "observed_at_ms");
      battle.played = number(item, "estimated_played_ms");
      battle.slot = (int) number(item, "own_slot");
      battle.raw = item.getJSONObject("raw");
      battle.reference = item.optJSONObject("replay_reference");
      if (battle.slot < 0 || battle.slot > 5) throw new Fail(422, "invalid_input");
      parsed.add(battle);
    }
    int inserted = 0, updated = 0;
    for (Battle battle : parsed) {
      Battle stored = archive.battles.get(battle.id);
      if (stored == null) {
        archive.battles.put(battle.id, battle);
        inserted++;
      } else if (stored.played != battle.played || stored.slot != battle.slot || !stored.raw.toString().equals(battle.raw.toString())
          || !String.valueOf(stored.reference).equals(String.valueOf(battle.reference))) {
        stored.played = battle.played;
        stored.slot = battle.slot;
        stored.raw = battle.raw;
        stored.reference = battle.reference;
        stored.observed = Math.min(stored.observed, battle.observed);
        updated++;
      }
    }
    if (inserted + updated > 0) archive.revision++;
    archive.archivedAt = now();
    JSONObject receipt = o("batch_id", batchId, "archive_id", archive.id, "input_count", records.length(),
        "committed_at_ms", archive.archivedAt, "inserted_count", inserted, "updated_count", updated);
    receipts.put(batchId, new Receipt(user, receipt));
    return receipt;
  }

  private static Object replayStatus(Archive archive, JSONObject body) throws Exception {
    JSONArray ids = body.getJSONArray("record_ids");
    if (ids.length() > 128) throw new Fail(422, "invalid_input");
    JSONObject result = new JSONObject();
    for (int i = 0; i < ids.length(); i++) {
      String id = id(ids.getString(i), true);
      result.put(id, archive.replays.containsKey(id));
    }
    return result;
  }

  private static final Comparator<Battle> NEWEST = Comparator.comparingLong((Battle b) -> b.played).reversed()
      .thenComparing((Battle b) -> b.id, Comparator.reverseOrder());

  /** One page, newest first, after the cursor (played time and record of the last row given). */
  private static Object battles(Archive archive, Request r) throws Exception {
    int limit = Integer.parseInt(r.query("limit"));
    long start = r.query("start_ms").isEmpty() ? 0 : Long.parseLong(r.query("start_ms"));
    long end = r.query("end_exclusive_ms").isEmpty() ? 0 : Long.parseLong(r.query("end_exclusive_ms"));
    boolean favorites = "true".equals(r.query("favorite_only"));
    String category = r.query("mode_category"), modeKey = r.query("mode_key"), deckKey = r.query("deck_key");
    if (limit < 1 || limit > 100) throw new Fail(422, "invalid_input");
    if (!category.isEmpty() && (!r.query("mode_revision").equals("6") || !Arrays.asList("all", "supported", "other",
        "royal", "ranked", "20-win-challenge", "classic-challenge", "grand-challenge").contains(category))) {
      throw new Fail(422, "invalid_input");
    }
    List<Battle> rows = new ArrayList<>();
    for (Battle battle : archive.battles.values()) {
      if ((start == 0 || battle.played >= start) && (end == 0 || battle.played < end) && (!favorites || battle.favorite)
          && matchesCategory(battle.raw, category.equals("all") ? "" : category)
          && (modeKey.isEmpty() || modeKey.equals(modeKey(battle.raw)))
          && (deckKey.isEmpty() || deckKey.equals(deckKey(battle.raw.optJSONObject("player" + battle.slot))))) {
        rows.add(battle);
      }
    }
    rows.sort(NEWEST);
    int from = 0;
    if (!r.query("cursor").isEmpty()) {
      String[] parts = r.query("cursor").split("_");
      if (parts.length != 3) throw new Fail(422, "invalid_input");
      Battle last = new Battle();
      last.played = Long.parseLong(parts[0]);
      last.id = parts[1] + ":" + parts[2];
      while (from < rows.size() && NEWEST.compare(rows.get(from), last) <= 0) from++;
    }
    JSONArray items = new JSONArray();
    List<Battle> page = rows.subList(from, Math.min(rows.size(), from + limit));
    for (Battle battle : page) items.put(battle.json(archive));
    Battle last = page.isEmpty() ? null : page.get(page.size() - 1);
    JSONObject result = o("items", items, "archive_revision", archive.revision,
        "next_cursor", from + limit < rows.size() ? last.played + "_" + last.id.replace(':', '_') : "");
    if (!category.isEmpty()) result.put("mode_category", category).put("mode_classification_revision", 6);
    if (favorites) result.put("favorite_only", true);
    return result;
  }

  /** One battle and what hangs off it: replay, replay-info, favorite, share and plaza state. */
  private static Object battle(User user, Archive archive, String id, String what, Request r) throws Exception {
    Battle battle = archive.battles.get(id);
    Replay replay = archive.replays.get(id);
    if (what.equals("replay") && r.method.equals("PUT")) {
      if (r.body.length > 16 * MIB) throw new Fail(413, "replay_too_large");
      if (r.body.length == 0) throw new Fail(422, "invalid_input");
      String fetched = r.query("fetched_at_ms");
      replay = new Replay(r.body, fetched.isEmpty() ? now() : Long.parseLong(fetched));
      archive.replays.put(id, replay);
      return o("available", true, "sha256", replay.sha, "raw_bytes", replay.bytes.length);
    }
    if (what.equals("replay") && r.method.equals("GET")) {
      if (replay == null) throw new Fail(404, "replay_not_found");
      return replayReply(replay);
    }
    if (battle == null) throw new Fail(404, "record_not_found");
    switch (r.method + " " + what) {
      case "GET ":
        return battle.json(archive).put("archive_revision", archive.revision);
      case "GET replay-info":
        if (replay == null) return o("available", false);
        return o("available", true, "sha256", replay.sha, "raw_bytes", replay.bytes.length, "reference", battle.reference);
      case "PUT favorite":
        boolean favorite = bool(r.json(), "favorite");
        if (favorite && !battle.favorite) {
          int count = 0;
          for (Archive own : archives.values()) {
            if (own.user.equals(user.id)) for (Battle b : own.battles.values()) if (b.favorite) count++;
          }
          if (count >= 100) throw new Fail(409, "favorite_limit_reached");
        }
        if (favorite != battle.favorite) archive.revision++;
        battle.favorite = favorite;
        return o("favorite", favorite, "archive_revision", archive.revision);
      case "POST share":
        for (Share share : shares.values()) {
          if (share.archive == archive && share.record.equals(id) && share.expires > now() + DAY) return shareJson(share);
        }
        Share share = new Share();
        share.archive = archive;
        share.record = id;
        share.created = now();
        share.expires = share.created + 30 * DAY;
        shares.put(share.code, share);
        return shareJson(share);
      case "GET plaza":
        return plazaState(postOf(archive, id));
      case "PUT plaza":
        boolean published = bool(r.json(), "published");
        Post post = postOf(archive, id);
        if (post == null && published) {
          post = new Post();
          post.archive = archive;
          post.record = id;
          post.owner = user;
          posts.put(post.code, post);
        }
        if (post != null) publish(post, published);
        return plazaState(post);
      default:
        throw new Fail(404, "not_found");
    }
  }

  private static Reply replayReply(Replay replay) {
    Reply reply = new Reply(200, "application/json", replay.bytes);
    reply.headers.put("X-Replay-SHA256", replay.sha);
    reply.headers.put("X-Replay-Raw-Bytes", Integer.toString(replay.bytes.length));
    return reply;
  }

  // ---- shares

  private static JSONObject shareJson(Share share) throws JSONException {
    return o("code", share.code, "url", ORIGIN + "/b/" + share.code, "created_at_ms", share.created, "expires_at_ms", share.expires);
  }

  /** A shared battle seen by the signed-in viewer, who must have played in it with one of the viewer's game accounts. */
  private static Object shared(Request r, String code, String what) throws Exception {
    Share share = shares.get(code);
    if (share == null) throw new Fail(404, "share_not_found");
    if (share.expires <= now()) throw new Fail(410, "share_expired");
    if (what.equals("events")) {
      if (!"play_start_attempt".equals(r.json().opt("event"))) throw new Fail(422, "invalid_input");
      share.plays++;
      return o("accepted", true);
    }
    User viewer = user(r);
    Battle battle = archives.get(share.archive.id) == share.archive ? share.archive.battles.get(share.record) : null;
    Replay replay = battle == null ? null : share.archive.replays.get(share.record);
    if (replay == null) throw new Fail(404, "replay_not_found");
    String account = null;
    int slot = -1;
    for (Archive own : archives.values()) {
      if (!own.user.equals(viewer.id)) continue;
      for (int i = 0; i < 6 && account == null; i++) {
        JSONObject player = battle.raw.optJSONObject("player" + i);
        if (player != null && own.account.equals(player.opt("acc_hi") + ":" + player.opt("acc_lo"))) {
          account = own.account;
          slot = i;
        }
      }
    }
    if (account == null) throw new Fail(404, "share_not_for_viewer");
    if (what.equals("replay")) return replayReply(replay);
    String version = battle.reference == null ? "" : battle.reference.optString("version");
    return o("schema_version", 1, "expires_at_ms", share.expires, "viewer_account_id", account,
        "sharer", share.archive.name.length() > 512 ? share.archive.name.substring(0, 512) : share.archive.name,
        "record", o("record_id", battle.id, "own_slot", slot, "estimated_played_ms", battle.played, "raw", battle.raw),
        "replay", o("sha256", replay.sha, "raw_bytes", replay.bytes.length,
            "replay_version", version.matches("(0|[1-9][0-9]{0,8})(\\.(0|[1-9][0-9]{0,8})){2}") ? version : JSONObject.NULL));
  }

  // ---- plaza

  private static Post postOf(Archive archive, String record) {
    for (Post post : posts.values()) if (post.archive == archive && post.record.equals(record)) return post;
    return null;
  }

  private static void publish(Post post, boolean published) {
    if (published && !post.published) post.publishedAt = now();
    post.published = published;
  }

  private static JSONObject plazaState(Post post) throws JSONException {
    boolean published = post != null && post.published;
    JSONObject state = o("published", published, "like_count", post == null ? 0 : post.likes.size(),
        "favorite_count", post == null ? 0 : post.favorites.size());
    return published ? state.put("code", post.code) : state;
  }

  private static Battle visible(Post post) {
    return post.published && archives.get(post.archive.id) == post.archive ? post.archive.battles.get(post.record) : null;
  }

  private static JSONObject plazaItem(Post post, Battle battle, User user) throws JSONException {
    return o("code", post.code, "published_at_ms", post.publishedAt, "estimated_played_ms", battle.played,
        "own_slot", battle.slot, "raw", battle.raw, "like_count", post.likes.size(), "favorite_count", post.favorites.size(),
        "liked", post.likes.contains(user.id), "favorited", post.favorites.containsKey(user.id), "mine", post.owner == user);
  }

  /** Published posts by latest or hot (likes, then latest), or the user's favorites; the cursor is an offset. */
  private static Object plazaList(User user, Request r, boolean favorites) throws Exception {
    int limit = Integer.parseInt(r.query("limit")), from = r.query("cursor").isEmpty() ? 0 : Integer.parseInt(r.query("cursor"));
    String sort = favorites ? "favorites" : r.query("sort");
    if (limit < 1 || limit > 50 || from < 0 || !Arrays.asList("latest", "hot", "favorites").contains(sort)) {
      throw new Fail(422, "invalid_input");
    }
    List<Post> rows = new ArrayList<>();
    for (Post post : posts.values()) {
      if (visible(post) != null && (!favorites || post.favorites.containsKey(user.id))) rows.add(post);
    }
    Comparator<Post> latest = Comparator.comparingLong((Post post) -> post.publishedAt).reversed()
        .thenComparing((Post post) -> post.code);
    rows.sort(sort.equals("hot") ? Comparator.comparingInt((Post post) -> post.likes.size()).reversed().thenComparing(latest)
        : sort.equals("latest") ? latest
        : Comparator.comparingLong((Post post) -> post.favorites.get(user.id)).reversed().thenComparing(latest));
    JSONArray items = new JSONArray();
    for (Post post : rows.subList(Math.min(from, rows.size()), Math.min(rows.size(), from + limit))) {
      items.put(plazaItem(post, visible(post), user));
    }
    return o("items", items, "next_cursor", from + limit < rows.size() ? Integer.toString(from + limit) : "");
  }

  private static Object plaza(User user, String code, String what, Request r) throws Exception {
    Post post = posts.get(code);
    Battle battle = post == null ? null : visible(post);
    if (what.equals("publication") && r.method.equals("PUT") && post != null && post.owner == user) {
      publish(post, bool(r.json(), "published"));
      return o("published", post.published, "like_count", post.likes.size(), "favorite_count", post.favorites.size());
    }
    if (battle == null) throw new Fail(404, "plaza_not_found");
    if (what.isEmpty() && r.method.equals("GET")) return plazaItem(post, battle, user);
    if (what.equals("like") && r.method.equals("PUT")) {
      if (bool(r.json(), "liked")) post.likes.add(user.id); else post.likes.remove(user.id);
      return o("liked", post.likes.contains(user.id), "like_count", post.likes.size(), "favorite_count", post.favorites.size());
    }
    if (what.equals("favorite") && r.method.equals("PUT")) {
      if (!bool(r.json(), "favorited")) post.favorites.remove(user.id);
      else post.favorites.putIfAbsent(user.id, now());
      return o("favorited", post.favorites.containsKey(user.id), "like_count", post.likes.size(),
          "favorite_count", post.favorites.size());
    }
    throw new Fail(404, "plaza_not_found");
  }

  // ---- mode classification (revision 6), as the app's history filters read it

  private static String integer(Object value) {
    if (!(value instanceof Number) && !(value instanceof String)) return "unknown";
    String text = value.toString();
    if (!text.matches("-?(0|[1-9][0-9]{0,9})")) return "unknown";
    try { return Integer.toString(Integer.parseInt(text)); } catch (NumberFormatException overflow) { return "unknown"; }
  }

  private static String flag(JSONObject raw, String key) {
    if (!raw.has(key)) return "false";
    Object value = raw.opt(key);
    if (value instanceof Boolean) return value.toString();
    if (value instanceof String && ("true".equalsIgnoreCase((String) value) || "false".equalsIgnoreCase((String) value))) {
      return ((String) value).toLowerCase(Locale.ROOT);
    }
    return "unknown";
  }

  static String modeKey(JSONObject raw) {
    JSONObject config = raw.optJSONObject("game_config");
    if (config == null) config = new JSONObject();
    return integer(config.opt("gamemode")) + ":" + flag(raw, "friendly_challenge") + ":" + flag(raw, "tournament") + ":"
        + flag(raw, "challenge") + ":" + integer(config.opt("trail")) + ":" + integer(config.opt("te")) + ":"
        + integer(config.opt("gmt"));
  }

  /** The category of a mode key: royal, ranked, 20-win-challenge, classic-challenge, grand-challenge, or "". */
  static String category(String key) {
    String[] parts = key.split(":", -1);
    if ((parts.length != 4 && parts.length != 7) || !parts[1].equals("false") || !parts[2].equals("false")
        || !parts[3].equals("false")) {
      return "";
    }
    if (parts[0].equals("72000006")) return "royal";
    if (Arrays.asList("72000327", "72000328", "72000451", "72000452", "72000465", "72000466", "72000323", "72000450",
        "72000464").contains(parts[0])) {
      return "ranked";
    }
    if (!parts[0].equals("72000474") || parts.length != 7 || !parts[6].equals("16")) return "";
    if ((parts[4].equals("181000046") || parts[4].equals("181000010")) && parts[5].equals("105867")) return "20-win-challenge";
    if (parts[4].equals("181000025") && parts[5].equals("104696")) return "classic-challenge";
    if (parts[4].equals("181000025") && parts[5].equals("104697")) return "grand-challenge";
    return "";
  }

  private static boolean matchesCategory(JSONObject raw, String wanted) {
    if (wanted.isEmpty()) return true;
    String category = category(modeKey(raw));
    if (wanted.equals("other")) return category.isEmpty();
    if (wanted.equals("supported")) return !category.isEmpty();
    return category.equals(wanted);
  }

  private static JSONArray cards(JSONObject player) {
    JSONObject spells = player == null ? null : player.optJSONObject("spells");
    return spells == null ? null : spells.optJSONArray("sp");
  }

  /** Eight cards as sorted "d:el" joined by "|", or "" when the deck can't be told. */
  static String deckKey(JSONObject player) {
    JSONArray cards = cards(player);
    if (cards == null || cards.length() != 8) return "";
    List<String> identities = new ArrayList<>();
    for (int i = 0; i < cards.length(); i++) {
      JSONObject card = cards.optJSONObject(i);
      if (card == null || !card.optString("d").matches("[0-9]+")) return "";
      identities.add(card.optString("d") + ":" + card.optInt("el", 0));
    }
    identities.sort(null);
    return String.join("|", identities);
  }

  // ---- environment snapshots, computed from the battles held

  /** One side of a battle: player, deck, cards, and the result 1, 0, -1 (or 2 when unknown). */
  static final class Side {
    String player, deck; List<String> cards; int result = 2; Side opponent;
  }

  static final class Tally {
    long appearances, wins, losses, draws, cleanWins, cleanDecided;
    final Set<String> players = new HashSet<>(), decks = new HashSet<>();
    final Map<String, Long> decidedBy = new HashMap<>();
    List<String> cards;

    void add(Side side) {
      appearances++;
      players.add(side.player);
      if (side.result == 1) wins++; else if (side.result == -1) losses++; else if (side.result == 0) draws++;
      if (side.result == 1 || side.result == -1) decidedBy.merge(side.player, 1L, Long::sum);
    }

    JSONObject json(String key, long total) throws JSONException {
      long decided = wins + losses, top = decidedBy.values().stream().mapToLong(Long::longValue).max().orElse(0);
      double share = decided == 0 ? 0 : top / (double) decided;
      return o("key", key, "name", key, "appearances", appearances, "players", players.size(), "decided", decided,
          "wins", wins, "losses", losses, "draws", draws, "decided_players", decidedBy.size(), "max_decided_player_share", share,
          "eligible_winrate", decided >= 100 && decidedBy.size() >= 5 && share <= 0.4,
          "usage", total == 0 ? 0 : appearances / (double) total, "win_rate", decided == 0 ? JSONObject.NULL : wins / (double) decided);
    }
  }

  static final class View {
    long battles, sides;
    final Set<String> players = new HashSet<>();
    final Map<String, Tally> decks = new TreeMap<>(), cards = new TreeMap<>();

    void add(Side side) {
      sides++;
      players.add(side.player);
      Tally deck = decks.computeIfAbsent(side.deck, key -> new Tally());
      deck.cards = side.cards;
      deck.add(side);
      for (String key : new HashSet<>(side.cards)) {
        Tally card = cards.computeIfAbsent(key, ignored -> new Tally());
        card.add(side);
        card.decks.add(side.deck);
        if (side.result != 2 && side.result != 0 && (side.opponent == null || !side.opponent.cards.contains(key))) {
          card.cleanDecided++;
          if (side.result == 1) card.cleanWins++;
        }
      }
    }

    JSONObject json() throws JSONException {
      List<String> order = new ArrayList<>(decks.keySet());
      order.sort(Comparator.comparingLong((String key) -> decks.get(key).appearances).reversed());
      JSONArray deckRows = new JSONArray(), cardRows = new JSONArray();
      for (String key : order.subList(0, Math.min(order.size(), 500))) {
        deckRows.put(decks.get(key).json(key, sides).put("cards", new JSONArray(decks.get(key).cards)).put("tower", ""));
      }
      for (Map.Entry<String, Tally> card : cards.entrySet()) {
        Tally tally = card.getValue();
        cardRows.put(tally.json(card.getKey(), sides).put("deck_count", tally.decks.size())
            .put("clean_decided", tally.cleanDecided).put("clean_small_sample", tally.cleanDecided < 100)
            .put("clean_win_rate", tally.cleanDecided == 0 ? JSONObject.NULL : tally.cleanWins / (double) tally.cleanDecided));
      }
      return o("battles", battles, "players", players.size(), "deck_count", decks.size(), "decks", deckRows, "cards", cardRows);
    }
  }

  private static final Map<String, String> VIEWS = Map.of("royal", "ranked", "ranked", "ladder", "20-win-challenge", "twenty_win",
      "classic-challenge", "classic", "grand-challenge", "grand");

  /** The week ending at the last 6-hour slot (Beijing time); a changed report for the same slot gets the next -rNN. */
  private static Object environment() throws Exception {
    ZonedDateTime now = ZonedDateTime.now(BEIJING);
    ZonedDateTime slot = now.truncatedTo(ChronoUnit.DAYS).plusHours(now.getHour() / 6 * 6);
    String base = slot.format(DateTimeFormatter.ofPattern("yyyyMMdd-HH")), id = null;
    byte[] report = weekReport(slot.toInstant());
    for (int revision = 0; revision < 100; revision++) {
      String candidate = revision == 0 ? base : base + String.format(Locale.ROOT, "-r%02d", revision);
      byte[] frozen = reports.get(candidate);
      if (frozen == null) {
        if (id == null || !Arrays.equals(reports.get(id), report)) {
          reports.put(candidate, report);
          id = candidate;
        }
        break;
      }
      id = candidate;
    }
    byte[] published = reports.get(id);
    return o("snapshot_id", id, "format_version", 2, "as_of", slot.toInstant().toString(),
        "reports", o("week", o("bytes", published.length, "sha256", sha256(published))));
  }

  private static byte[] weekReport(Instant asOf) throws Exception {
    long until = asOf.toEpochMilli(), from = until - 7 * DAY;
    Map<String, Battle> battles = new LinkedHashMap<>();
    int raw = 0;
    for (Archive archive : archives.values()) {
      for (Battle battle : archive.battles.values()) {
        if (battle.played >= from && battle.played < until) {
          raw++;
          battles.putIfAbsent(battle.id, battle);
        }
      }
    }
    Map<String, View> views = new LinkedHashMap<>();
    for (String mode : new String[] {"all", "ranked", "ladder", "classic", "grand", "twenty_win"}) views.put(mode, new View());
    Set<String> cardKeys = new java.util.TreeSet<>();
    List<Battle> ordered = new ArrayList<>(battles.values());
    ordered.sort(Comparator.comparing((Battle b) -> b.id));
    for (Battle battle : ordered) {
      String mode = VIEWS.get(category(modeKey(battle.raw)));
      if (mode == null) continue;
      List<Side> sides = new ArrayList<>();
      List<Object> stars = new ArrayList<>();
      int active = 0;
      for (int slot = 0; slot < 6; slot++) {
        JSONObject player = battle.raw.optJSONObject("player" + slot);
        JSONArray cards = cards(player);
        if (cards == null || cards.length() == 0) continue;
        active++;
        String deck = deckKey(player);
        if (deck.isEmpty()) continue;
        Side side = new Side();
        side.player = player.opt("acc_hi") + ":" + player.opt("acc_lo");
        side.deck = deck;
        side.cards = Arrays.asList(deck.split("\\|"));
        sides.add(side);
        stars.add(player.has("stars") ? player.opt("stars") : 0);
      }
      if (active == 2 && sides.size() == 2) {
        sides.get(0).opponent = sides.get(1);
        sides.get(1).opponent = sides.get(0);
        if (validStars(stars.get(0)) && validStars(stars.get(1))) {
          int compare = Double.compare(((Number) stars.get(0)).doubleValue(), ((Number) stars.get(1)).doubleValue());
          sides.get(0).result = compare;
          sides.get(1).result = -compare;
        }
      }
      for (View view : new View[] {views.get("all"), views.get(mode)}) {
        view.battles++;
        for (Side side : sides) {
          view.add(side);
          cardKeys.addAll(side.cards);
        }
      }
    }
    JSONObject dictionary = new JSONObject(), viewJson = new JSONObject();
    for (String key : cardKeys) dictionary.put(key, o("name", key));
    for (Map.Entry<String, View> view : views.entrySet()) viewJson.put(view.getKey(), view.getValue().json());
    String start = Instant.ofEpochMilli(from).toString(), end = asOf.toString();
    JSONObject meta = o("period", "week", "period_basis", "rolling", "as_of", end, "requested_from", start,
        "requested_until", end, "effective_from", start, "effective_until", end, "statistics_basis", "observed_battles",
        "last_run", o("succeeded_players", views.get("all").players.size(), "raw_records", raw));
    return utf8(o("format_version", 2, "meta", meta, "cards", dictionary, "views", viewJson).toString());
  }

  private static boolean validStars(Object value) {
    if (!(value instanceof Number)) return false;
    double stars = ((Number) value).doubleValue();
    return stars >= 0 && stars <= 3 && stars == Math.rint(stars);
  }

  // ---- helpers

  static JSONObject o(Object... pairs) throws JSONException {
    JSONObject object = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) object.put((String) pairs[i], pairs[i + 1]);
    return object;
  }

  private static Reply page(int status, String title, String html) {
    return new Reply(status, "text/html; charset=utf-8", utf8("<!doctype html><meta charset=\"utf-8\"><title>" + title
        + "</title><h1>" + title + "</h1><p>" + html + "</p>"));
  }

  private static Matcher match(String path, String pattern) {
    Matcher matcher = Pattern.compile(pattern).matcher(path);
    return matcher.matches() ? matcher : null;
  }

  private static String string(JSONObject object, String key, int max) throws Fail {
    Object value = object.opt(key);
    if (!(value instanceof String) || ((String) value).length() > max) throw new Fail(422, "invalid_input");
    return (String) value;
  }

  private static long number(JSONObject object, String key) throws Fail {
    Object value = object.opt(key);
    if (!(value instanceof Integer) && !(value instanceof Long)) throw new Fail(422, "invalid_input");
    return ((Number) value).longValue();
  }

  private static boolean bool(JSONObject object, String key) throws Fail {
    Object value = object.opt(key);
    if (!(value instanceof Boolean)) throw new Fail(422, "invalid_input");
    return (Boolean) value;
  }

  /** A game account or record id "hi:lo", each part 0..2^32-1 in plain decimal. */
  private static String id(String value, boolean allowZero) throws Fail {
    if (!value.matches("(0|[1-9][0-9]{0,9}):(0|[1-9][0-9]{0,9})") || (!allowZero && value.equals("0:0"))) {
      throw new Fail(422, "invalid_input");
    }
    for (String part : value.split(":")) if (Long.parseLong(part) > 0xffff_ffffL) throw new Fail(422, "invalid_input");
    return value;
  }

  private static String email(JSONObject body) throws Fail {
    String email = string(body, "email", 254).trim();
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(422, "invalid_input");
    return email;
  }

  private static String password(String password) throws Fail {
    int length = password.codePointCount(0, password.length());
    if (length < 8 || length > 64) throw new Fail(422, "invalid_input");
    return password;
  }

  private static void setPassword(User user, String password) throws Exception {
    user.salt = new byte[16];
    RANDOM.nextBytes(user.salt);
    user.hash = hash(password, user.salt);
  }

  private static byte[] hash(String password, byte[] salt) throws Exception {
    if (salt.length == 0) return new byte[] {1};
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
  }

  private static String key(String email) { return email.toLowerCase(Locale.ROOT); }

  private static long now() { return System.currentTimeMillis(); }

  private static String uuid() { return UUID.randomUUID().toString(); }

  /** 32 random bytes as 43 base64url characters. */
  private static String token() { return random(32); }

  /** 16 random bytes as 22 base64url characters; the last one is then A, Q, g or w. */
  private static String code() { return random(16); }

  private static String random(int size) {
    byte[] bytes = new byte[size];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
    return hex.toString();
  }

  private static byte[] utf8(String text) { return text.getBytes(StandardCharsets.UTF_8); }

  private static byte[] read(InputStream in, int limit) throws IOException, Fail {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1;) {
      if (out.size() + n > limit) throw new Fail(413, "payload_too_large");
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
