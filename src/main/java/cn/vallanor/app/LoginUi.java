/*
 * Builds the styled pieces of the sign-in screens: a toolbar, cards, three button variants, and
 * labels whose line height is set in dp instead of taken from the font. Colours are read from
 * AppStyle.dark each time a view is built and baked into its drawables, so views already on screen
 * keep their old colours after the flag changes. Every button and label goes through
 * text(TextView, ...), which overwrites top and bottom padding. Extra vertical padding must
 * therefore be added afterwards with pad. keepTogether prepares label strings so CJK runs wrap
 * only where the caller allows.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class LoginUi {
   static final int PRIMARY = 0xFF224D78;
   /**
    * Chosen on each call from the dark flag, so callers get the current theme but drawables made
    * earlier do not follow a later change.
    */
   static int card() { return AppStyle.dark ? 0xFF222C36 : 0xFFFFFFFF; }
   static int warnBackground() { return AppStyle.dark ? 0xFF3B2F20 : 0xFFFBF0E2; }
   static int warnInk() { return AppStyle.dark ? 0xFFF1C98D : 0xFF8A4A12; }

   /**
    * Restyles the shared AppStyle toolbar and marks its title as an accessibility heading on API
    * 28+, where that call exists.
    */
   static LinearLayout toolbar(Context context, String title, View.OnClickListener close) {
      LinearLayout bar = AppStyle.toolbar(context, title, close);
      bar.setPadding(AppStyle.dp(context, 8), AppStyle.dp(context, 8), AppStyle.dp(context, 20), 0);
      bar.setMinimumHeight(AppStyle.dp(context, 64));
      // Assumes the title TextView is the last child AppStyle adds; if anything else were appended
      // after it, this cast would fail.
      TextView heading = (TextView) bar.getChildAt(bar.getChildCount() - 1);
      text(heading, 19, 650, 26);
      // Runs after text() so that left and right padding are zeroed while the top and bottom
      // padding text() set for line height is kept.
      pad(heading, 0, 0, 0, 0);
      if (Build.VERSION.SDK_INT >= 28) {
         heading.setAccessibilityHeading(true);
      }
      return bar;
   }

   /**
    * Forces the rendered line height to lineHeightDp. The target in pixels minus the font's
    * natural line height becomes extra spacing between lines, and it is also split into top and
    * bottom padding so a single line gets the full height too. Example: 24dp at scaledDensity 3 is
    * 72px; with a natural height of 57px the spacing is 15, giving 7px above and 8px below. A
    * negative spacing tightens the lines but the padding is clamped at zero. Any top or bottom
    * padding already on the view is replaced.
    */
   static TextView text(TextView v, float size, int weight, float lineHeightDp) {
      v.setTextSize(size);
      Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
      // Before API 28 arbitrary weights cannot be requested, so weights of 600 and above map to
      // the medium family and everything else to regular.
      v.setTypeface(Build.VERSION.SDK_INT >= 28
              ? Typeface.create(base, weight, false)
              : Typeface.create(weight >= 600 ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
      v.setIncludeFontPadding(false);
      v.setLetterSpacing(0f);
      v.setTextLocale(Locale.SIMPLIFIED_CHINESE);
      // Uses scaledDensity so the target grows with the user's font scale, just as the sp text
      // size does.
      int spacing = Math.round(lineHeightDp * v.getResources().getDisplayMetrics().scaledDensity) -
              naturalLineHeight(v.getPaint());
      v.setLineSpacing(spacing, 1f);
      int before = spacing / 2;
      v.setPadding(v.getPaddingLeft(), Math.max(0, before), v.getPaddingRight(), Math.max(0, spacing - before));
      return v;
   }

   /**
    * Before API 28 this uses the paint's recommended line spacing. From 28 it lays out a sample
    * holding a Han character and Latin letters with fallback line spacing, so the height includes
    * the fallback font drawing the Han glyph. The 100000px width keeps the sample on one line.
    */
   private static int naturalLineHeight(TextPaint paint) {
      if (Build.VERSION.SDK_INT < 28) return paint.getFontMetricsInt(null);
      String sample = "国Ag";
      return StaticLayout.Builder.obtain(sample, 0, sample.length(), paint, 100000)
              .setIncludePad(false).setUseLineSpacingFromFallbacks(true).build().getHeight();
   }

   /**
    * Replaces the left and right padding but adds to the top and bottom, keeping the padding
    * text() computed.
    */
   static void pad(View v, int l, int t, int r, int b) {
      v.setPadding(l, v.getPaddingTop() + t, r, v.getPaddingBottom() + b);
   }

   static TextView text(Context c, String value, float size, int weight, float lineHeightDp, int color) {
      TextView v = text(new TextView(c), size, weight, lineHeightDp);
      v.setText(value);
      v.setTextColor(color);
      return v;
   }

   static GradientDrawable cardBackground(Context c, int radius) {
      GradientDrawable d = AppStyle.surface(c, card(), radius);
      d.setStroke(Math.max(1, AppStyle.dp(c, 1)), AppStyle.LINE);
      return d;
   }

   static LinearLayout card(Context c, int radius) {
      LinearLayout l = new LinearLayout(c);
      l.setOrientation(LinearLayout.VERTICAL);
      l.setBackground(cardBackground(c, radius));
      l.setClipToOutline(true);
      return l;
   }

   /**
    * The mask is an opaque rounded rectangle with the same radius, so the ripple stays inside the
    * rounded shape even when content is null, as it is for quiet buttons.
    */
   static RippleDrawable press(Context c, Drawable content, int radius) {
      return new RippleDrawable(ColorStateList.valueOf(
              AppStyle.dark ? 0x33B6D3F0 : 0x29224D78), content,
              AppStyle.surface(c, 0xFFFFFFFF, radius));
   }

   static Button button(Context c, String value) {
      // Every setEnabled call also sets the opacity, so a disabled button always shows at 45% and
      // an enabled one at full.
      Button b = new Button(c) {
         @Override
         public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.45f);
         }
      };
      b.setText(value);
      b.setAllCaps(false);
      // Removing the state animator drops the default press elevation. Both the TextView minimum
      // and the View minimum are set because they are separate properties. A width of 0 lets
      // buttons with short labels shrink to their text.
      b.setStateListAnimator(null);
      b.setMinHeight(AppStyle.dp(c, 48));
      b.setMinimumHeight(AppStyle.dp(c, 48));
      b.setMinWidth(0);
      b.setMinimumWidth(0);
      // Only the horizontal padding holds; each variant then calls text(), which replaces the top
      // and bottom.
      b.setPadding(AppStyle.dp(c, 16), 0, AppStyle.dp(c, 16), 0);
      return b;
   }

   static Button primary(Context c, String value) {
      Button b = button(c, value);
      text(b, 16, 600, 24);
      b.setTextColor(Color.WHITE);
      // With no mask the ripple is bounded by the PRIMARY surface it draws over.
      b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),
              AppStyle.surface(c, PRIMARY, 12), null));
      return b;
   }

   static Button outline(Context c, String value) {
      Button b = button(c, value);
      text(b, 15, 600, 22);
      b.setTextColor(AppStyle.ACCENT);
      b.setBackground(press(c, cardBackground(c, 12), 12));
      return b;
   }

   static Button quiet(Context c, String value) {
      Button b = button(c, value);
      text(b, 14, 400, 20);
      b.setTextColor(AppStyle.ACCENT);
      b.setBackground(press(c, null, 8));
      return b;
   }

   // Inserts WORD JOINER between adjacent CJK characters inside each part so they are not
   // broken apart when wrapping; a break stays possible between parts.
   static String keepTogether(String... parts) {
      // With fewer than two parts nothing is inserted at all, even inside a single part. Because
      // previous restarts at -1 for each part, no joiner is placed across a part boundary.
      // Example: keepTogether("登录", "账号") puts joiners between 登 and 录 and between 账 and 号, but
      // not between 录 and 账.
      if (parts.length < 2) return parts.length == 0 ? "" : parts[0];
      StringBuilder out = new StringBuilder();
      for (String part : parts) {
         int previous = -1;
         // Steps by code point so a supplementary Han character counts as one character and is
         // never split from its surrogate pair.
         for (int index = 0; index < part.length();) {
            int cp = part.codePointAt(index);
            if (previous >= 0 && cjk(previous) && cjk(cp)) out.append('\u2060');
            out.appendCodePoint(cp);
            previous = cp;
            index += Character.charCount(cp);
         }
      }
      return out.toString();
   }

   /**
    * Counts Han script, the CJK symbols and punctuation block, halfwidth and fullwidth forms other
    * than 0xFF0B, and the two curly double quotes as CJK for joining.
    */
   private static boolean cjk(int codePoint) {
      Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
      return Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN ||
              block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION ||
              (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS &&
                      codePoint != 0xFF0B) || codePoint == 0x201C || codePoint == 0x201D;
   }

   static LinearLayout.LayoutParams fill(Context c, int topDp) {
      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.WRAP_CONTENT);
      p.topMargin = AppStyle.dp(c, topDp);
      return p;
   }

   private LoginUi() {}
}
