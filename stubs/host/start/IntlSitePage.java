/*
 * The script of the international replay site's pages (servers.intl.IntlSiteServer), played by the
 * host: Robolectric's WebView loads no page and runs no script. When the in-app browser
 * (CampCoreIntlBrowserActivity) loads a page of that site, the page is fetched over HTTPS and, as
 * its script does, the replay it carries (or {"ok":false}) goes to the CampIntl interface the
 * activity registered.
 */
package start;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import cn.vallanor.app.CampCoreIntlBrowserActivity;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.Shadows;
import servers.intl.IntlSiteServer;

final class IntlSitePage {
  private static final Pattern REPLAY =
      Pattern.compile("<script type=\"application/json\" id=\"replay\">(.*?)</script>", Pattern.DOTALL);
  /** The address each WebView last loaded and was played: every load hands it a new string. */
  private static final Map<WebView, String> PLAYED = new WeakHashMap<>();

  private IntlSitePage() {}

  /** Plays a new load of a site page in the front browser; true when it did. */
  static boolean play(Activity top) {
    if (!(top instanceof CampCoreIntlBrowserActivity)) return false;
    WebView page = webView(top.getWindow().getDecorView());
    String url = page == null ? null : Shadows.shadowOf(page).getLastLoadedUrl();
    if (url == null || PLAYED.get(page) == url) return false;
    PLAYED.put(page, url);
    if (!IntlSiteServer.SITE.equals(Uri.parse(url).getHost())) return false;
    String html;
    try {
      html = fetch(url);
    } catch (IOException notLoaded) {
      return false;
    }
    if (!html.contains("CampIntl.submit(")) return false;
    Matcher replay = REPLAY.matcher(html);
    Object bridge = Shadows.shadowOf(page).getJavascriptInterface("CampIntl");
    ((CampCoreIntlBrowserActivity) bridge).submit(replay.find() ? replay.group(1) : "{\"ok\":false}");
    return true;
  }

  /** The page's HTML, whatever its status. */
  private static String fetch(String url) throws IOException {
    HttpURLConnection https = (HttpURLConnection) new URL(url).openConnection();
    try (InputStream in = https.getResponseCode() < 400 ? https.getInputStream() : https.getErrorStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } finally {
      https.disconnect();
    }
  }

  private static WebView webView(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }
}
