/*
 * Replacement for the app's update server (not the real one): HTTPS on localhost:8444, static
 * hosting of a release manifest and its APK files, as AppUpdater, UpdateHttp and FileDownload
 * read them. At start it builds each release of stubs/data/update-releases.json (a newer version
 * of the app and a replay player) as an APK with aapt, the tool the build uses, from a manifest
 * with the release's package, version code and name, minSdk and contract meta-data, and signs it
 * (a JAR signature, which start/PackageArchiveStandIn reads on the device) with this machine's
 * server key (stubs/data/server.p12), so it is not signed with the keys the app pins. The
 * manifest's sizes and SHA-256 digests are those of the files built.
 * Routes: GET /updates/<channel>/manifest.json and GET /updates/<channel>/apks/<file>, the latter
 * with Range (bytes=a-b or bytes=a-; 206 with Content-Range, 416 when unsatisfiable).
 * Tests may call cutAt(offset) (responses break off at that byte, as a dropped connection does),
 * corrupt(true) (one byte of every APK body is changed in transit) and lastRange().
 */
package servers.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;
import jdk.security.jarsigner.JarSigner;
import servers.Tls;
import org.json.JSONObject;

public final class UpdateServer {
  private static final int PORT = 8444;
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
  private static final Map<String, Path> FILES = new HashMap<>();
  private static HttpsServer server;
  private static byte[] manifest;
  private static volatile long cut = -1;
  private static volatile boolean corrupt;
  private static volatile String lastRange = "";

  private UpdateServer() {}

  public static synchronized void start() throws Exception {
    if (server != null) return;
    JSONObject data = new JSONObject(Files.readString(Path.of(Tls.dataDir(), "update-releases.json")));
    String route = "/updates/" + data.getString("channel") + "/";
    Path dir = Files.createTempDirectory("update-server");
    JSONObject published = new JSONObject();
    for (String key : new String[] {"min_sync_app", "min_replay_app", "min_replay_player"}) {
      published.put(key, data.getLong(key));
    }
    for (String slot : new String[] {"app", "player"}) {
      JSONObject release = data.getJSONObject(slot);
      Path apk = build(dir, release);
      String name = apk.getFileName().toString();
      FILES.put(name, apk);
      published.put(slot, new JSONObject()
          .put("code", release.getLong("code"))
          .put("version", release.getString("version"))
          .put("sha256", sha256(Files.readAllBytes(apk)))
          .put("size", Files.size(apk))
          .put("url", "https://localhost:" + PORT + route + "apks/" + name)
          .put("notes", release.optString("notes"))
          .put("min_sdk", release.getInt("min_sdk"))
          .put("contract", release.optInt("contract", 0)));
    }
    manifest = published.toString().getBytes(StandardCharsets.UTF_8);
    HttpsServer https = Tls.server(PORT);
    https.createContext(route, UpdateServer::handle);
    https.start();
    server = https;
  }

  /** Responses break off once this byte offset of the file is reached; -1 turns it off. */
  public static void cutAt(long offset) { cut = offset; }

  public static void corrupt(boolean on) { corrupt = on; }

  /** The Range header of the last APK request, "" when it had none. */
  public static String lastRange() { return lastRange; }

  private static Path build(Path dir, JSONObject release) throws Exception {
    String pkg = release.getString("package");
    long code = release.getLong("code");
    Path xml = Files.createDirectories(dir.resolve(pkg)).resolve("AndroidManifest.xml");
    String meta = release.has("contract")
        ? "<meta-data android:name=\"cn.vallanor.player.contract_version\" android:value=\""
            + release.getInt("contract") + "\"/>" : "";
    Files.writeString(xml, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
        + " package=\"" + pkg + "\" android:versionCode=\"" + code + "\" android:versionName=\""
        + release.getString("version") + "\"><uses-sdk android:minSdkVersion=\""
        + release.getInt("min_sdk") + "\"/><application>" + meta + "</application></manifest>");
    Path unsigned = dir.resolve(pkg + ".unsigned");
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", xml.toString(), "-I",
        System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk"),
        "-F", unsigned.toString()).redirectErrorStream(true).start();
    String log = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (aapt.waitFor() != 0) throw new IOException("aapt failed: " + log);
    Path apk = dir.resolve(pkg + "-" + code + ".apk");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of(Tls.dataDir(), "server.p12"))) {
      keys.load(in, "changeit".toCharArray());
    }
    String alias = keys.aliases().nextElement();
    JarSigner signer = new JarSigner.Builder(
        (PrivateKey) keys.getKey(alias, "changeit".toCharArray()),
        CertificateFactory.getInstance("X.509")
            .generateCertPath(Arrays.asList(keys.getCertificateChain(alias))))
        .digestAlgorithm("SHA-256").build();
    try (ZipFile zip = new ZipFile(unsigned.toFile()); OutputStream out = Files.newOutputStream(apk)) {
      signer.sign(zip, out);
    }
    return apk;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String name = exchange.getRequestURI().getPath()
          .substring(exchange.getHttpContext().getPath().length());
      if (!"GET".equals(exchange.getRequestMethod())) {
        exchange.sendResponseHeaders(405, -1);
      } else if (name.equals("manifest.json")) {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, manifest.length);
        exchange.getResponseBody().write(manifest);
      } else if (name.startsWith("apks/") && FILES.containsKey(name.substring(5))) {
        apk(exchange, FILES.get(name.substring(5)));
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    } finally {
      exchange.close();
    }
  }

  private static void apk(HttpExchange exchange, Path file) throws IOException {
    byte[] data = Files.readAllBytes(file);
    if (corrupt) data[data.length / 2] ^= 0x01;
    long start = 0;
    long end = data.length - 1L;
    int status = 200;
    String range = exchange.getRequestHeaders().getFirst("Range");
    lastRange = range == null ? "" : range;
    if (range != null) {
      Matcher matcher = RANGE.matcher(range);
      if (matcher.matches()) {
        start = Long.parseLong(matcher.group(1));
        if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
      }
      if (!matcher.matches() || start > end) {
        exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
        exchange.sendResponseHeaders(416, -1);
        return;
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
    }
    exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
    exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
    exchange.sendResponseHeaders(status, end - start + 1);
    long stop = cut < 0 ? end + 1 : Math.max(start, Math.min(end + 1, cut));
    // Fewer bytes than announced: closing the exchange then drops the connection.
    exchange.getResponseBody().write(data, (int) start, (int) (stop - start));
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
      hex.append(String.format("%02x", value & 0xff));
    }
    return hex.toString();
  }
}
