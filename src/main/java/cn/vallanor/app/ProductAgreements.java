/*
 * Reads the bundled terms and privacy texts for a policy version from assets, and records which
 * version a request accepted. attach reads both texts first, so a missing or unreadable asset
 * throws before any version field is written. It stamps both fields with VERSION.
 */
package cn.vallanor.app;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

final class ProductAgreements {
   static final String VERSION = "2026-11-10-plaza";
   static final String SHARE_VERSION = "2026-11-05-share";

   static String text(Context c, boolean privacy) throws Exception {
      return text(c, VERSION, privacy);
   }

   static String shareText(Context c, boolean privacy) throws Exception {
      return text(c, SHARE_VERSION, privacy);
   }

   private static String text(Context c, String version, boolean privacy) throws Exception {
      // The path is policies/<version>/terms.txt or privacy.txt, and the stream is closed whether
      // or not the read succeeds.
      try (InputStream in = c.getAssets().open("policies/" + version + "/" + (privacy ? "privacy" : "terms") + ".txt")) {
         return QqLoginActivity.read(in, 65536);
      }
   }

   static void attach(Context c, JSONObject body) throws Exception {
      text(c, false);
      text(c, true);
      body.put("terms_version", VERSION).put("privacy_version", VERSION);
   }
}
