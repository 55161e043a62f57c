/*
 * Stand-in for the international replay site (replays.intl.example; the hosts file points the name
 * here): on the shared HTTPS port 443 of loopback, one page per replay of
 * stubs/data/intl-replays.json at /replay/<id>. A page shows the match and carries its replay in
 * the source form IntlReplay reads, and the page's script hands that source to the app's browser
 * through CampIntl.submit; a page without a replay (an unknown id) hands {"ok":false}.
 */
package servers.intl;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.json.JSONObject;
import servers.Tls;

public final class IntlSiteServer {
  /** The site's name. */
  public static final String SITE = "replays.intl.example";
  private static final String PAGES = "/replay/";
  /** The script every page of the site carries. */
  private static final String SCRIPT = "<script>var replay = document.getElementById('replay');"
      + "if (window.CampIntl) CampIntl.submit(replay ? replay.textContent : '{\"ok\":false}');</script>";
  private static JSONObject replays;

  private IntlSiteServer() {}

  public static synchronized void start() throws Exception {
    if (replays != null) return;
    replays = new JSONObject(new String(
        Files.readAllBytes(Paths.get(Tls.dataDir(), "intl-replays.json")), StandardCharsets.UTF_8));
    Tls.shared(443).createContext(PAGES, IntlSiteServer::handle);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      String id = exchange.getRequestURI().getPath().substring(PAGES.length());
      JSONObject source = SITE.equals(host) ? replays.optJSONObject(id) : null;
      byte[] page = page(source).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      exchange.sendResponseHeaders(source == null ? 404 : 200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    } finally {
      exchange.close();
    }
  }

  /** The page of a replay (its players and tag, and its source for the script), or of none. */
  private static String page(JSONObject source) {
    StringBuilder html = new StringBuilder("<!doctype html><meta charset=\"utf-8\">");
    if (source == null) {
      html.append("<title>回放不存在</title><p>没有这场回放。</p>");
    } else {
      JSONArray players = source.optJSONArray("players");
      String title = players.optJSONObject(0).optString("name") + " 对 " + players.optJSONObject(1).optString("name")
          + " " + source.optString("tag");
      html.append("<title>").append(escape(title)).append("</title><h1>").append(escape(title)).append("</h1>")
          // JSON text escapes "</" as "<\/", so the source cannot end the element early.
          .append("<script type=\"application/json\" id=\"replay\">").append(source).append("</script>");
    }
    return html.append(SCRIPT).toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;");
  }
}
