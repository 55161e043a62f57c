/*
 * Stand-in for the QQ and WeChat sign-in hosts (graph.qq.com, open.weixin.qq.com, cr.qq.com,
 * api.weixin.qq.com), one HTTPS server on port 443 of loopback that tells the hosts apart by the
 * Host header; the hosts file handed to the JVM points those names here. It issues and checks its
 * own grants, kept in memory:
 *  - graph.qq.com/oauth2.0/: qrcode (a QR ticket for a client_id), qrconfirm (the signed-in phone,
 *    ?uin=, confirms the ticket), qrstatus (the page polls; a confirmed ticket gives its token once),
 *    login (QQ number and password; an unknown number is registered with that password), and me
 *    ({client_id, openid} for a token this server issued).
 *  - open.weixin.qq.com/connect/oauth2/authorize: inside WeChat (the cookie wxuin names the signed-in
 *    user) it redirects to redirect_uri with a one-time code and the state; elsewhere it says to
 *    open the link in WeChat. cr.qq.com's wx_mobile_redirect.html passes code and state on to its
 *    s_url on cr.qq.com, whose root page tells the user to go back to the app.
 *  - api.weixin.qq.com/sns/oauth2/access_token exchanges a code once for {openid, access_token};
 *    sns/auth checks a token.
 * Openids are derived per app id from the user; tokens are random. valid() lets the game server
 * stand-in check a token it is handed.
 */
package servers.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;
import servers.Tls;

public final class SignInServer {
  private static final long TOKEN_TTL_MS = 90L * 24 * 3600 * 1000, QR_TTL_MS = 120_000, CODE_TTL_MS = 300_000;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static HttpsServer server;

  /** A token (or ticket, or code) and what it stands for. */
  private static final class Grant {
    final String clientId;
    final long expiresAt;
    volatile String openid;

    Grant(String clientId, String openid, long ttl) {
      this.clientId = clientId;
      this.openid = openid;
      this.expiresAt = System.currentTimeMillis() + ttl;
    }

    boolean live() {
      return System.currentTimeMillis() < expiresAt;
    }
  }

  private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();
  private static final Map<String, Grant> TICKETS = new ConcurrentHashMap<>();
  private static final Map<String, Grant> CODES = new ConcurrentHashMap<>();
  private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

  private SignInServer() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    HttpsServer https = Tls.shared(443);
    https.createContext("/", SignInServer::handle);
    server = https;
  }

  /** True when this server issued the token to that openid and it has not expired. */
  public static boolean valid(String openid, String token) {
    Grant grant = token == null ? null : TOKENS.get(token);
    return grant != null && grant.live() && grant.openid.equals(openid);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getPath();
      Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
      if ("POST".equals(exchange.getRequestMethod())) {
        query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
      }
      switch (host + path) {
        case "graph.qq.com/oauth2.0/qrcode": qrcode(exchange, query); break;
        case "graph.qq.com/oauth2.0/qrconfirm": qrconfirm(exchange, query); break;
        case "graph.qq.com/oauth2.0/qrstatus": qrstatus(exchange, query); break;
        case "graph.qq.com/oauth2.0/login": login(exchange, query); break;
        case "graph.qq.com/oauth2.0/me": me(exchange, query); break;
        case "open.weixin.qq.com/connect/oauth2/authorize": authorize(exchange, query); break;
        case "cr.qq.com/comm-htdocs/login/wx_mobile_redirect.html": relay(exchange, query); break;
        case "cr.qq.com/": page(exchange, 200, "授权完成，请返回应用。"); break;
        case "api.weixin.qq.com/sns/oauth2/access_token": accessToken(exchange, query); break;
        case "api.weixin.qq.com/sns/auth":
          json(exchange, valid(query.get("openid"), query.get("access_token"))
              ? new JSONObject().put("errcode", 0).put("errmsg", "ok")
              : new JSONObject().put("errcode", 40003).put("errmsg", "invalid openid"));
          break;
        default: page(exchange, 404, "not found");
      }
    } catch (Exception error) {
      page(exchange, 500, String.valueOf(error));
    } finally {
      exchange.close();
    }
  }

  private static void qrcode(HttpExchange exchange, Map<String, String> query) throws Exception {
    String client = query.getOrDefault("client_id", "");
    if (client.isEmpty()) {
      json(exchange, new JSONObject().put("ret", 100001).put("msg", "缺少 client_id"));
      return;
    }
    String ticket = random(24);
    TICKETS.put(ticket, new Grant(client, null, QR_TTL_MS));
    json(exchange, new JSONObject().put("ret", 0).put("ticket", ticket)
        .put("url", "https://graph.qq.com/oauth2.0/qrconfirm?ticket=" + ticket)
        .put("expires_in", QR_TTL_MS / 1000));
  }

  private static void qrconfirm(HttpExchange exchange, Map<String, String> query) throws Exception {
    Grant ticket = TICKETS.get(query.getOrDefault("ticket", ""));
    String uin = query.getOrDefault("uin", "");
    if (ticket == null || !ticket.live() || ticket.openid != null) {
      json(exchange, new JSONObject().put("ret", -1).put("msg", "二维码已失效"));
    } else if (!uin.matches("[1-9][0-9]{4,11}")) {
      json(exchange, new JSONObject().put("ret", 1).put("msg", "请先登录 QQ"));
    } else {
      ticket.openid = qqOpenid(ticket.clientId, uin);
      json(exchange, new JSONObject().put("ret", 0).put("msg", "已确认登录"));
    }
  }

  private static void qrstatus(HttpExchange exchange, Map<String, String> query) throws Exception {
    String id = query.getOrDefault("ticket", "");
    Grant ticket = TICKETS.get(id);
    if (ticket == null || !ticket.live()) {
      TICKETS.remove(id);
      json(exchange, new JSONObject().put("ret", -1).put("msg", "二维码已失效，请重新登录"));
    } else if (ticket.openid == null) {
      json(exchange, new JSONObject().put("ret", 0).put("status", "waiting"));
    } else {
      TICKETS.remove(id);
      json(exchange, grant(ticket.clientId, ticket.openid).put("ret", 0));
    }
  }

  private static void login(HttpExchange exchange, Map<String, String> query) throws Exception {
    String client = query.getOrDefault("client_id", "");
    String uin = query.getOrDefault("uin", "");
    String password = query.getOrDefault("password", "");
    if (client.isEmpty() || !uin.matches("[1-9][0-9]{4,11}") || password.isEmpty()) {
      json(exchange, new JSONObject().put("ret", 1).put("msg", "请输入 QQ 号码和密码"));
      return;
    }
    String hash = hex(sha256("password:" + uin + ":" + password));
    if (!PASSWORDS.computeIfAbsent(uin, ignored -> hash).equals(hash)) {
      json(exchange, new JSONObject().put("ret", 1).put("msg", "帐号或密码不正确"));
      return;
    }
    json(exchange, grant(client, qqOpenid(client, uin)).put("ret", 0));
  }

  private static void me(HttpExchange exchange, Map<String, String> query) throws Exception {
    Grant grant = TOKENS.get(query.getOrDefault("access_token", ""));
    // graph.qq.com answers me in JSONP form, callback( {...} );, unless fmt=json is passed. This
    // stub ignores fmt and always sends plain JSON, for both the success and the error reply.
    json(exchange, grant == null || !grant.live()
        ? new JSONObject().put("error", 100016).put("error_description", "access token check failed")
        : new JSONObject().put("client_id", grant.clientId).put("openid", grant.openid));
  }

  private static void authorize(HttpExchange exchange, Map<String, String> query) throws Exception {
    String user = cookie(exchange, "wxuin");
    String appid = query.getOrDefault("appid", "");
    String redirect = query.getOrDefault("redirect_uri", "");
    if (user.isEmpty()) {
      page(exchange, 200, "请在微信客户端打开链接");
      return;
    }
    if (appid.isEmpty() || !redirect.startsWith("https://") || !"code".equals(query.get("response_type"))) {
      page(exchange, 400, "redirect_uri 参数错误");
      return;
    }
    String code = random(24);
    String openid = "o" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(sha256("wechat:" + appid + ":" + user)).substring(0, 27);
    CODES.put(code, new Grant(appid, openid, CODE_TTL_MS));
    redirect(exchange, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
        + "&state=" + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8"));
  }

  private static void relay(HttpExchange exchange, Map<String, String> query) throws Exception {
    String target = query.getOrDefault("s_url", "");
    if (!target.startsWith("https://cr.qq.com/") || !query.containsKey("code")) {
      page(exchange, 400, "登录参数错误");
      return;
    }
    redirect(exchange, target + (target.contains("?") ? "&" : "?") + "code="
        + URLEncoder.encode(query.get("code"), "UTF-8") + "&state="
        + URLEncoder.encode(query.getOrDefault("state", ""), "UTF-8"));
  }

  private static void accessToken(HttpExchange exchange, Map<String, String> query) throws Exception {
    Grant code = CODES.remove(query.getOrDefault("code", ""));
    if (code == null || !code.live() || !code.clientId.equals(query.get("appid"))
        || !"authorization_code".equals(query.get("grant_type"))) {
      json(exchange, new JSONObject().put("errcode", 40029).put("errmsg", "invalid code"));
      return;
    }
    // WeChat's access_token endpoint gives an expires_in of 7200 seconds and the scope the user
    // granted (snsapi_base or snsapi_userinfo). This stub gives the 90-day lifetime from grant and
    // always snsapi_base, whatever scope authorize was asked for. The refresh_token is random and
    // is stored nowhere, so no route here can redeem it, whereas WeChat has a refresh_token
    // endpoint for that.
    json(exchange, grant(code.clientId, code.openid).put("refresh_token", random(32))
        .put("scope", "snsapi_base"));
  }

  /** Issues a token to the openid for the app. */
  private static JSONObject grant(String client, String openid) throws Exception {
    String token = random(32);
    TOKENS.put(token, new Grant(client, openid, TOKEN_TTL_MS));
    return new JSONObject().put("openid", openid).put("access_token", token)
        .put("expires_in", TOKEN_TTL_MS / 1000);
  }

  private static String qqOpenid(String client, String uin) throws Exception {
    return hex(sha256("qq:" + client + ":" + uin)).substring(0, 32).toUpperCase();
  }

  private static String random(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static byte[] sha256(String text) throws Exception {
    return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder();
    for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
    return out.toString();
  }

  private static String cookie(HttpExchange exchange, String name) {
    for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
      for (String part : header.split(";")) {
        String[] pair = part.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals(name)) return pair[1];
      }
    }
    return "";
  }

  private static Map<String, String> form(String raw) {
    Map<String, String> values = new HashMap<>();
    if (raw == null || raw.isEmpty()) return values;
    for (String part : raw.split("&")) {
      String[] pair = part.split("=", 2);
      values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
          pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
    }
    return values;
  }

  private static void redirect(HttpExchange exchange, String location) throws IOException {
    exchange.getResponseHeaders().set("Location", URI.create(location).toASCIIString());
    exchange.sendResponseHeaders(302, -1);
  }

  private static void json(HttpExchange exchange, JSONObject body) throws IOException {
    send(exchange, 200, "application/json; charset=utf-8", body.toString());
  }

  private static void page(HttpExchange exchange, int status, String text) throws IOException {
    send(exchange, status, "text/html; charset=utf-8",
        "<!doctype html><meta charset=\"utf-8\"><p>" + text.replace("<", "&lt;") + "</p>");
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
