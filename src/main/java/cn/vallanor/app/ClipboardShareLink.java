/*
 * Listens for window focus and, each time the activity gains it, scans the primary clipboard text
 * for a share URL under the configured https share origin. A found code is queued as a
 * clipboard-share intent for CampHostLifecycle, unless its SHA-256 digest is already in a stored
 * list of the last 64 codes seen. remember adds codes handled elsewhere to the same list. attach
 * and detach register and remove the focus listener.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClipboardShareLink {
  private static final String PREFS = "clipboard-share", KEY_SEEN = "seen",
      KEY_CLIP_TIME = "clip_time";
  /**
   * MAX_SEEN caps the stored digest list; MAX_TEXT caps how much clipboard text is scanned.
   */
  private static final int MAX_SEEN = 64, MAX_TEXT = 4096;
  private final Activity activity;
  private final ViewTreeObserver.OnWindowFocusChangeListener listener =
      focused -> { if (focused) check(); };
  private View decor;

  ClipboardShareLink(Activity activity) { this.activity = activity; }

  void attach() {
    try {
      decor = activity.getWindow().getDecorView();
      decor.getViewTreeObserver().addOnWindowFocusChangeListener(listener);
    } catch (RuntimeException failure) { Log.w("CampHost", "clipboard watch unavailable"); }
  }

  void detach() {
    View target = decor; decor = null;
    if (target != null) {
      try { target.getViewTreeObserver().removeOnWindowFocusChangeListener(listener); }
      catch (RuntimeException ignored) {}
    }
  }

  /**
   * Invalid codes are ignored. The class lock makes this read-modify-write of the seen list take
   * turns with check.
   */
  static void remember(Context context, String code) {
    if (!CloudApi.validShareCode(code)) return;
    synchronized (ClipboardShareLink.class) {
      try { addSeen(prefs(context), digest(code)); }
      catch (Exception failure) { Log.w("CampHost", "clipboard seen pending"); }
    }
  }

  /**
   * Only plain text or HTML clips are read. The timestamp is stored before the content is read, so
   * a clip that yields nothing is not inspected again. A zero timestamp never counts as already
   * handled.
   */
  private void check() {
    if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
    try {
      ClipboardManager clipboardManager = (ClipboardManager)
          activity.getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) return;
      ClipDescription description = clipboardManager.getPrimaryClipDescription();
      if (description == null || (!description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
          && !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))) return;
      SharedPreferences preferences = prefs(activity);
      long clipTime = description.getTimestamp();
      // A clip with an already handled timestamp is not inspected again.
      synchronized (ClipboardShareLink.class) {
        if (clipTime != 0L && clipTime == preferences.getLong(KEY_CLIP_TIME, 0L)) return;
        preferences.edit().putLong(KEY_CLIP_TIME, clipTime).apply();
      }
      ClipData data = clipboardManager.getPrimaryClip();
      if (data == null || data.getItemCount() == 0) return;
      CharSequence value = data.getItemAt(0).coerceToText(activity);
      if (value == null) return;
      // Only the first 4096 characters are searched, so a link that starts later is missed.
      if (value.length() > MAX_TEXT) value = value.subSequence(0, MAX_TEXT);
      String code = find(value.toString(), shareOrigin(activity));
      if (code == null) return;
      synchronized (ClipboardShareLink.class) {
        String key = digest(code);
        if (seen(preferences).contains(key)) return;
        addSeen(preferences, key);
      }
      CampHostLifecycle.postIntent(new JSONObject().put("kind", "clipboard-share")
          .put("requestId", UUID.randomUUID().toString()).put("code", code));
    } catch (Exception failure) { Log.w("CampHost", "clipboard check skipped"); }
  }

  /**
   * Matches the origin plus "/b/" followed by exactly 22 URL-safe characters, with no further such
   * character after them, so a run of 23 characters does not match. The first match that passes
   * validShareCode is returned. Example: for origin O, the text "see O/b/" followed by 22 letters
   * returns those letters.
   */
  static String find(String text, String origin) {
    if (text == null || origin == null || origin.isEmpty()) return null;
    Matcher matcher = Pattern.compile(
        Pattern.quote(origin + "/b/")
        + "([A-Za-z0-9_-]{22})(?![A-Za-z0-9_-])").matcher(text);
    while (matcher.find()) {
      String code = matcher.group(1);
      if (CloudApi.validShareCode(code)) return code;
    }
    return null;
  }

  /**
   * Reads share_origin from the bundled cloud-config asset. It returns null unless the origin is
   * https with a host, and it strips one trailing slash so that "/b/" joins cleanly.
   */
  private static String shareOrigin(Context context) throws Exception {
    JSONObject value;
    try (InputStream input = context.getAssets().open("cloud-config.json")) {
      value = new JSONObject(QqLoginActivity.read(input, 4096));
    }
    String origin = value.optString("share_origin", "");
    URI parsed = new URI(origin);
    return "https".equals(parsed.getScheme()) && parsed.getHost() != null
        ? origin.endsWith("/") ? origin.substring(0, origin.length() - 1) : origin : null;
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String digest(String code) throws Exception {
    return CloudApi.sha256(code.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * If the stored JSON cannot be read, the result is an empty list rather than an error.
   */
  private static List<String> seen(SharedPreferences preferences) {
    ArrayList<String> values = new ArrayList<>();
    try {
      JSONArray array = new JSONArray(preferences.getString(KEY_SEEN, "[]"));
      for (int index = 0; index < array.length(); index++) values.add(array.optString(index));
    } catch (Exception ignored) {}
    return values;
  }

  /**
   * Moves an existing digest to the end and drops the oldest entries beyond MAX_SEEN, so the list
   * keeps the most recently seen codes in order.
   */
  private static void addSeen(SharedPreferences preferences, String digest) {
    List<String> values = seen(preferences);
    values.remove(digest); values.add(digest);
    while (values.size() > MAX_SEEN) values.remove(0);
    preferences.edit().putString(KEY_SEEN, new JSONArray(values).toString()).apply();
  }
}
