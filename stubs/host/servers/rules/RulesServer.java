/*
 * Replacement for the replay-rules server: the manifests under /updates/stable/replay/hot/installed-v2/
 * that the app's assets/replay-config.json names. At start it publishes what stubs/data/rules.json
 * lists, as the app checks it: the game compatibility catalog (compatibility/<component>/) and one
 * rules catalog per installed build (<contentSha256>/), each as canonical JSON bytes with
 * catalog.json.sig, SHA256withECDSA by the project's own stand-in key (its public half is in
 * assets/replay-hot.json), and every rule file as a zlib object under objects/<sha[0,2]>/<sha>,
 * served with Range. The app takes these only from the default HTTPS port, so the server shares
 * port 443 with the sign-in hosts (Tls.shared).
 */
package servers.rules;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import servers.Tls;

public final class RulesServer {
  public static final String ROOT = "/updates/stable/replay/hot/installed-v2/";
  private static final Map<String, byte[]> FILES = new HashMap<>();
  private static boolean started;

  private RulesServer() {}

  public static synchronized void start() throws Exception {
    if (started) return;
    JSONObject data = new JSONObject(new String(
        Files.readAllBytes(Paths.get(Tls.dataDir(), "rules.json")), StandardCharsets.UTF_8));
    publish(data, System.currentTimeMillis());
    Tls.shared(443).createContext(ROOT, RulesServer::handle);
    started = true;
  }

  private static void publish(JSONObject data, long now) throws Exception {
    JSONObject key = data.getJSONObject("signingKey");
    PrivateKey signer = KeyFactory.getInstance("EC").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.getString("pkcs8"))));
    long expires = now + 30L * 24 * 3600 * 1000;
    JSONObject compatibility = data.getJSONObject("compatibility");
    JSONObject registry = new JSONObject().put("schema", 2)
        .put("packageName", cn.vallanor.app.InstalledGame.PACKAGE)
        .put("games", compatibility.getJSONArray("games"));
    sign("compatibility/" + data.getString("componentSha256") + "/", new JSONObject()
        .put("schema", 2).put("kind", "installed-game-compatibility")
        .put("engineId", data.getString("engineId"))
        .put("componentSha256", data.getString("componentSha256"))
        .put("minAppCode", data.getInt("minAppCode"))
        .put("revision", compatibility.getLong("revision"))
        .put("createdAt", now).put("expiresAt", expires).put("registry", registry),
        key.getString("keyId"), signer);
    JSONObject builds = data.getJSONObject("builds");
    for (String content : new ArrayList<>(builds.keySet())) {
      JSONObject build = builds.getJSONObject(content);
      JSONObject versions = new JSONObject();
      JSONObject given = build.getJSONObject("versions");
      for (String version : new ArrayList<>(given.keySet())) {
        JSONObject item = given.getJSONObject(version);
        JSONObject texts = item.getJSONObject("files");
        List<String> paths = new ArrayList<>(texts.keySet());
        Collections.sort(paths);
        JSONArray files = new JSONArray();
        for (String path : paths) {
          byte[] raw = texts.getString(path).getBytes(StandardCharsets.UTF_8);
          byte[] object = zlib(raw);
          String sha = hex(MessageDigest.getInstance("SHA-256").digest(raw));
          FILES.put(content + "/objects/" + sha.substring(0, 2) + "/" + sha, object);
          files.put(new JSONObject().put("path", path).put("sha256", sha)
              .put("bytes", raw.length).put("zbytes", object.length));
        }
        versions.put(version, new JSONObject().put("fingerprint", item.getString("fingerprint"))
            .put("contentVersion", item.getInt("contentVersion")).put("files", files));
      }
      sign(content + "/", new JSONObject().put("schema", 3)
          .put("engineId", data.getString("engineId")).put("baseContentSha256", content)
          .put("coreSha256", build.getString("coreSha256"))
          .put("minAppCode", data.getInt("minAppCode")).put("revision", build.getLong("revision"))
          .put("createdAt", now).put("expiresAt", expires)
          .put("defaultVersion", build.getString("defaultVersion")).put("versions", versions),
          key.getString("keyId"), signer);
    }
  }

  private static void sign(String base, JSONObject catalog, String keyId, PrivateKey key)
      throws Exception {
    StringBuilder text = new StringBuilder();
    canonical(text, catalog);
    byte[] raw = text.toString().getBytes(StandardCharsets.UTF_8);
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(key);
    signature.update(raw);
    FILES.put(base + "catalog.json", raw);
    FILES.put(base + "catalog.json.sig", new JSONObject().put("keyId", keyId)
        .put("sig", Base64.getEncoder().encodeToString(signature.sign())).toString()
        .getBytes(StandardCharsets.UTF_8));
  }

  /** The one byte form the app accepts: sorted keys, no spaces, integers, ASCII escapes. */
  private static void canonical(StringBuilder out, Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      TreeMap<String, Object> sorted = new TreeMap<>();
      for (String name : object.keySet()) sorted.put(name, object.get(name));
      out.append('{');
      String comma = "";
      for (Map.Entry<String, Object> entry : sorted.entrySet()) {
        out.append(comma);
        comma = ",";
        canonical(out, entry.getKey());
        out.append(':');
        canonical(out, entry.getValue());
      }
      out.append('}');
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      out.append('[');
      for (int i = 0; i < array.length(); i++) {
        if (i > 0) out.append(',');
        canonical(out, array.get(i));
      }
      out.append(']');
    } else if (value instanceof String) {
      out.append('"');
      for (char c : ((String) value).toCharArray()) {
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c == '\n') out.append("\\n");
        else if (c == '\r') out.append("\\r");
        else if (c == '\t') out.append("\\t");
        else if (c >= 0x20 && c <= 0x7e) out.append(c);
        else out.append(String.format("\\u%04x", (int) c));
      }
      out.append('"');
    } else if (value instanceof Integer || value instanceof Long || value instanceof Boolean) {
      out.append(value);
    } else {
      throw new IllegalArgumentException("not canonical: " + value);
    }
  }

  private static byte[] zlib(byte[] raw) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (DeflaterOutputStream deflate = new DeflaterOutputStream(out)) {
      deflate.write(raw);
    }
    return out.toByteArray();
  }

  private static String hex(byte[] value) {
    StringBuilder text = new StringBuilder();
    for (byte b : value) text.append(String.format("%02x", b & 0xff));
    return text.toString();
  }

  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      byte[] body = FILES.get(exchange.getRequestURI().getPath().substring(ROOT.length()));
      if (!"GET".equals(exchange.getRequestMethod()) || body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      int start = 0;
      int end = body.length - 1;
      int status = 200;
      String range = exchange.getRequestHeaders().getFirst("Range");
      if (range != null) {
        // HTTP lets a client ask for the last 500 bytes with bytes=-500, or for several ranges at
        // once, and a server may either serve those or ignore the header and send the whole body
        // with 200. This stub matches only bytes=a-b and bytes=a- and answers anything else with
        // 416.
        Matcher matcher = RANGE.matcher(range);
        if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= body.length
            || !matcher.group(2).isEmpty() && Long.parseLong(matcher.group(2)) < Long.parseLong(matcher.group(1))) {
          exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
          exchange.sendResponseHeaders(416, -1);
          return;
        }
        start = Integer.parseInt(matcher.group(1));
        if (!matcher.group(2).isEmpty()) end = (int) Math.min(end, Long.parseLong(matcher.group(2)));
        status = 206;
        exchange.getResponseHeaders().set("Content-Range",
            "bytes " + start + "-" + end + "/" + body.length);
      }
      exchange.sendResponseHeaders(status, end - start + 1);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body, start, end - start + 1);
      }
    } finally {
      exchange.close();
    }
  }
}
