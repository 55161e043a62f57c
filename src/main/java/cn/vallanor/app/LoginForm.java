/*
 * Builds a sign-in style screen in code: a toolbar with a back button, and a scrolling column
 * holding either a plain padded area or a dark hero header over a rounded sheet, with a card of
 * floating-label input rows, an inline status box, a submit button and an optional footer link. A
 * caller first runs one of the build methods, then adds pieces in order through heading, field,
 * failureBox, submit and suggestions, and stores the returned rows in email and password itself.
 * The busy flag, retryAt and the agreement flags are shared state read by Submit.update and
 * Field.refresh, so each setter re-runs those updates. Email domain completions appear as a chip
 * rail under the email row, and reveal scrolls the focused part of the form into view.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class LoginForm {
    /**
     * Domains offered as completions, in display order; matches keeps this order in its result.
     */
    static final String[] DOMAINS = {
        "qq.com", "163.com", "126.com", "gmail.com",
        "outlook.com", "foxmail.com", "icloud.com", "sina.com"
    };
    /**
     * Shared easing for every label, line, badge and chip animation; the factor 2 makes the
     * slowdown stronger than the default.
     */
    static final DecelerateInterpolator EASE = new DecelerateInterpolator(2f);

    final Context c;
    /**
     * Read once when the form is created, so a later change to AppStyle.dark does not recolor this
     * instance.
     */
    final boolean dark = AppStyle.dark;
    FrameLayout screen;
    LinearLayout toolbar;
    ScrollView scroll;
    LinearLayout content;
    LinearLayout hero;
    /**
     * Receives everything add places: in the plain layout it is the same view as content, in the
     * shell layout it is the rounded panel under the hero.
     */
    LinearLayout sheet;
    LinearLayout footer;
    /**
     * Card holding the field rows, created lazily by the first field call.
     */
    LinearLayout group;
    LinearLayout failureBox;
    FrameLayout suggest;
    HorizontalScrollView suggestRail;
    LinearLayout suggestTrack;
    Field email;
    Field password;
    TextView status;
    Submit submit;
    /**
     * Elapsed-realtime millisecond mark before which the shell-mode button stays disabled with a
     * countdown; only Submit.update reads it.
     */
    long retryAt;
    /**
     * True while a request runs; it disables the whole form, swaps the button label and hides the
     * clear buttons and completions.
     */
    private boolean busy;
    private boolean agreementRequired;
    private boolean agreed;
    /**
     * Records which layout build produced; heading, Submit.update and the button shape branch on
     * it.
     */
    private boolean shell;
    /**
     * Callback given to suggestions, kept so setBusy can redraw the chips; it stays null until
     * suggestions runs, which is harmless because refreshSuggestions returns early while suggest
     * is null.
     */
    private Runnable afterComplete;

    LoginForm(Context c) {
        this.c = c;
    }

    /**
     * Converts density-independent units to whole pixels, rounding to nearest; at density 2.75, 24
     * gives 66 and 1.6 gives 4.
     */
    int dp(float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Looks up a drawable by resource name at run time; Resources.getIdentifier returns 0 when the
     * name is unknown.
     */
    int res(String name) {
        return c.getResources().getIdentifier(name, "drawable", c.getPackageName());
    }

    /**
     * The radius is given in dp and converted here.
     */
    GradientDrawable round(int color, int radius) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(radius));
        return bg;
    }

    TextView text(String value, int sp, int color, int weight) {
        TextView view = new TextView(c);
        view.setText(value);
        AppStyle.typography(view, sp, weight);
        view.setTextColor(color);
        // Every text gets 3dp of extra line spacing; callers may override it afterwards, as
        // heading and Field do.
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    /**
     * Plain layout: toolbar stacked above the scroll view, and sheet set to content so add puts
     * rows straight into the padded column. hero and footer stay null, so brand and footer must
     * not be used with it.
     */
    void build(int insetTop, View.OnClickListener back) {
        screen = new FrameLayout(c);
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        screen.addView(column, new FrameLayout.LayoutParams(-1, -1));

        toolbar = new LinearLayout(c);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(12), insetTop, dp(12), 0);
        // Toolbar height includes the status-bar inset, which is also its top padding, so the 64dp
        // row sits below it.
        column.addView(toolbar, new LinearLayout.LayoutParams(-1, insetTop + dp(64)));
        ImageButton previous = new ImageButton(c);
        previous.setImageResource(res("ic_back"));
        previous.setColorFilter(AppStyle.INK);
        previous.setContentDescription("返回");
        previous.setBackgroundColor(Color.TRANSPARENT);
        previous.setOnClickListener(back);
        toolbar.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        toolbar.addView(text("营地账号", 18, AppStyle.INK, 600));

        scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        // Weight 1 with zero height lets the scroll view take all space left under the toolbar.
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(32));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        sheet = content;
    }

    /**
     * Shell layout when newShell is true; otherwise falls back to the plain layout. Only this path
     * creates hero and footer.
     */
    void build(int insetTop, View.OnClickListener back, boolean newShell) {
        shell = newShell;
        if (!newShell) {
            build(insetTop, back);
            return;
        }

        screen = new FrameLayout(c);
        screen.setBackgroundColor(AppStyle.PAPER);
        LinearLayout column = new LinearLayout(c);
        column.setOrientation(LinearLayout.VERTICAL);
        screen.addView(column, new FrameLayout.LayoutParams(-1, -1));
        scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);

        // Two backdrop tones chosen by the dark flag; the same tone colors the scroll background's
        // upper band, the hero gradient's last stop and the toolbar once scrolled.
        int toneDark = 0xff0f2236;
        int toneLight = 0xff163a5c;
        // SplitDrawable paints the upper two fifths in the backdrop tone and the rest in PAPER,
        // matching the hero above and the sheet below.
        scroll.setBackground(new SplitDrawable(dark ? toneDark : toneLight, AppStyle.PAPER));
        content = new LinearLayout(c);
        content.setOrientation(LinearLayout.VERTICAL);
        // Clipping is off so the sheet's negative top margin and the card's elevation shadow can
        // draw outside their parents.
        content.setClipChildren(false);
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // Footer sits below the scroll view rather than inside it, so its link stays at the bottom
        // while the content scrolls.
        footer = new LinearLayout(c);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(dp(24), dp(10), dp(24), dp(16));
        column.addView(footer, new LinearLayout.LayoutParams(-1, -2));

        // Added to the FrameLayout after the column, so the toolbar floats over the scrolling hero
        // instead of taking space above it.
        toolbar = new LinearLayout(c);
        toolbar.setPadding(dp(4), insetTop, 0, 0);
        screen.addView(toolbar, new FrameLayout.LayoutParams(-1, insetTop + dp(52), Gravity.TOP));
        ImageButton previous = new ImageButton(c);
        previous.setImageResource(res("ic_back"));
        previous.setColorFilter(Color.WHITE);
        previous.setContentDescription("返回");
        previous.setBackgroundColor(Color.TRANSPARENT);
        previous.setPadding(dp(12), dp(12), dp(12), dp(12));
        previous.setOnClickListener(back);
        toolbar.addView(previous, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // The toolbar stays transparent over the hero and fills with the backdrop tone once the
        // content has scrolled more than 24dp.
        scroll.setOnScrollChangeListener((scrolledView, x, y, ox, oy) -> toolbar.setBackgroundColor(
            y > dp(24) ? (dark ? toneDark : toneLight) : Color.TRANSPARENT));

        hero = new LinearLayout(c);
        hero.setOrientation(LinearLayout.VERTICAL);
        // Top padding of inset plus 60dp clears the overlaid 52dp toolbar; the 64dp bottom padding
        // leaves room for the sheet to overlap.
        hero.setPadding(dp(28), insetTop + dp(60), dp(28), dp(64));
        hero.setBackground(new HeroDrawable(c,
            dark ? 0xff1c3b5c : 0xff2a5a88,
            dark ? 0xff173452 : 0xff224d78,
            dark ? toneDark : toneLight));
        content.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        sheet = new LinearLayout(c);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setClipChildren(false);
        sheet.setClipToPadding(false);
        sheet.setPadding(dp(24), 0, dp(24), dp(32));
        GradientDrawable sheetShape = round(AppStyle.PAPER, 0);
        // Corner radii come in x/y pairs starting at the top-left and going clockwise, so only the
        // two top corners are rounded.
        sheetShape.setCornerRadii(new float[]{dp(28), dp(28), dp(28), dp(28), 0, 0, 0, 0});
        sheet.setBackground(sheetShape);
        LinearLayout.LayoutParams sheetLp = new LinearLayout.LayoutParams(-1, -2, 1);
        // The negative margin pulls the sheet 28dp up into the hero's bottom padding, equal to the
        // corner radius so the rounded edge overlaps the header; weight 1 lets the sheet stretch
        // to the bottom when fillViewport makes content taller than its rows.
        sheetLp.topMargin = -dp(28);
        content.addView(sheet, sheetLp);
    }

    void setIme(boolean open) {
        // Does nothing in the plain layout, which has no footer.
        if (footer == null) {
            return;
        }
        // The footer is hidden while the keyboard is open or when it has nothing to show.
        footer.setVisibility(open || footer.getChildCount() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Needs the shell layout, since only that build creates footer; adding children here also lets
     * setIme show it.
     */
    void footer(String question, String action, View.OnClickListener listener) {
        footer.addView(text(question, 14, AppStyle.MUTED, 400));
        footer.addView(link(action, listener));
    }

    /**
     * Adds to hero, which exists only in the shell layout.
     */
    void brand() {
        ImageView icon = new ImageView(c);
        icon.setImageResource(res("ic_camp_launcher"));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(icon, new LinearLayout.LayoutParams(dp(60), dp(60)));
    }

    /**
     * The plain layout puts a dark title and muted intro into sheet; the shell layout puts a
     * larger white title and a translucent lead into hero. The heading flag lets screen readers
     * jump to the title on API 28 and above.
     */
    void heading(String title, String subtitle) {
        if (!shell) {
            TextView heading = text(title, 27, AppStyle.INK, 650);
            if (Build.VERSION.SDK_INT >= 28) {
                heading.setAccessibilityHeading(true);
            }
            add(heading, 0, 10);
            TextView intro = text(subtitle, 15, AppStyle.MUTED, 400);
            intro.setLineSpacing(dp(5), 1f);
            add(intro, 0, 30);
            return;
        }

        TextView headline = text(title, 30, 0xffffffff, 650);
        if (Build.VERSION.SDK_INT >= 28) {
            headline.setAccessibilityHeading(true);
        }
        LinearLayout.LayoutParams headlineLp = new LinearLayout.LayoutParams(-1, -2);
        headlineLp.topMargin = dp(26);
        hero.addView(headline, headlineLp);
        TextView lead = text(subtitle, 15, 0xb8ffffff, 400);
        lead.setLineSpacing(dp(4), 1f);
        LinearLayout.LayoutParams leadLp = new LinearLayout.LayoutParams(-1, -2);
        leadLp.topMargin = dp(8);
        hero.addView(lead, leadLp);
    }

    /**
     * Margins are in dp; a negative top, as field uses, pulls the view up over the space before
     * it.
     */
    void add(View view, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(top);
        lp.bottomMargin = dp(bottom);
        sheet.addView(view, lp);
    }

    /**
     * The first call creates the card and adds it to sheet 14dp up; later calls only append. Rows
     * after the first get a 1dp divider indented 48dp to line up with the text past the icon
     * column. The returned row is not stored in email or password here.
     */
    Field field(String label, String hint, boolean password) {
        if (group == null) {
            group = new LinearLayout(c);
            group.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable shape = round(AppStyle.SOFT, 16);
            // Math.max keeps the stroke at least one pixel where dp(1) could round to 0.
            shape.setStroke(Math.max(1, dp(1)), AppStyle.LINE);
            group.setBackground(shape);
            // Outline clipping keeps dividers, rows and the chip rail inside the rounded corners,
            // while the elevation casts the card's shadow.
            group.setClipToOutline(true);
            group.setElevation(dp(12));
            add(group, -14, 0);
        }
        Field field = new Field(label, res(password ? "ic_login_lock" : "ic_login_mail"), password);
        if (group.getChildCount() > 0) {
            android.view.View divider = new android.view.View(c);
            divider.setBackgroundColor(AppStyle.LINE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(1));
            lp.leftMargin = dp(48);
            group.addView(divider, lp);
        }
        group.addView(field, new LinearLayout.LayoutParams(-1, -2));
        return field;
    }

    /**
     * The ripple mask is a white rounded shape, so the press effect stays inside 8dp corners; the
     * 48dp minimum height gives a full touch target.
     */
    TextView link(String value, View.OnClickListener listener) {
        TextView view = text(value, 14, AppStyle.ACCENT, 500);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(4), 0, dp(4), 0);
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18224d78), null, round(0xffffffff, 8)));
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Must run before notice is used; field rows clear the notice only once status exists. The
     * watcher ties the box's visibility to whether status holds text, so setting empty text hides
     * it.
     */
    void failureBox() {
        failureBox = new LinearLayout(c);
        failureBox.setPadding(dp(14), dp(12), dp(14), dp(12));
        status = text("", 14, AppStyle.RED, 400);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        failureBox.addView(status);
        add(failureBox, 0, 14);
        failureBox.setVisibility(View.GONE);
        status.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { }
            public void afterTextChanged(Editable value) {
                failureBox.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Color and background follow the error flag, and setText comes last so the watcher shows or
     * hides the box after it is styled.
     */
    void notice(String value, boolean error) {
        status.setTextColor(error ? AppStyle.RED : AppStyle.ACCENT);
        failureBox.setBackground(round(error ? AppStyle.RED_SOFT : AppStyle.SOFT, 8));
        status.setText(value);
    }

    /**
     * The runnable is wrapped so the caller needs no View parameter; the button goes 8dp below the
     * previous row in sheet.
     */
    Submit submit(String normal, String loading, Runnable listener) {
        submit = new Submit(normal, loading);
        submit.setOnClickListener(view -> listener.run());
        add(submit, 8, 0);
        return submit;
    }

    /**
     * The button stays disabled while required is true and value is false; calling this before
     * submit exists only stores the flags.
     */
    void agreement(boolean required, boolean value) {
        this.agreementRequired = required;
        this.agreed = value;
        if (submit != null) {
            submit.update();
        }
    }

    /**
     * Disables every descendant of content, footer and toolbar, refreshes the fields, then updates
     * the button and rebuilds the chips, which are empty while busy, so the chip rail hides.
     */
    void setBusy(boolean value) {
        busy = value;
        enable(content, !value);
        if (footer != null) {
            enable(footer, !value);
        }
        enable(toolbar, !value);
        if (email != null) {
            email.refresh();
        }
        if (password != null) {
            password.refresh();
        }
        if (submit != null) {
            submit.update();
        }
        refreshSuggestions(afterComplete);
    }

    /**
     * Recurses through all descendants because setEnabled on a ViewGroup does not pass down to its
     * children.
     */
    private void enable(View view, boolean value) {
        view.setEnabled(value);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enable(group.getChildAt(i), value);
            }
        }
    }

    /**
     * Scrolls so the fields and button stay visible, trying three targets from largest to
     * smallest; it does nothing unless an EditText has focus and both the card and the button
     * exist. All positions are screen coordinates, and stickyTop is the lower of the scroll's top
     * and the toolbar's bottom, which matters in the shell layout where the toolbar overlays the
     * scroll view.
     */
    void reveal() {
        View focused = screen.findFocus();
        if (!(focused instanceof EditText) || group == null || submit == null) {
            return;
        }
        int[] location = new int[2];
        scroll.getLocationOnScreen(location);
        int visibleTop = location[1];
        int visibleBottom = visibleTop + scroll.getHeight();
        int stickyTop = visibleTop;
        toolbar.getLocationOnScreen(location);
        stickyTop = Math.max(stickyTop, location[1] + toolbar.getHeight());
        // top is 12dp above the card, need is 16dp below the button, and limit is 12dp below the
        // card.
        int top = screenTop(group) - dp(12);
        int need = screenTop(submit) + submit.getHeight() + dp(16);
        int limit = screenTop(group) + group.getHeight() + dp(12);
        // The focused EditText's parent is its Field row.
        View rail = (View) focused.getParent();
        // When the email row has focus and chips are showing, the chip rail under it becomes the
        // bottom edge of the focused area.
        View onScreen = focused == email.edit && suggest != null && suggest.getVisibility() == View.VISIBLE
            ? suggest : rail;
        int room = visibleBottom - stickyTop;
        // Prefer showing the fields and the button, then the fields alone, then only the focused row.
        if (need - top > room) {
            if (limit - top <= room) {
                need = limit;
            } else {
                top = screenTop(rail) - dp(8);
                need = screenTop(onScreen) + onScreen.getHeight() + dp(8);
            }
        }
        // Worked case: visibleBottom 1800 and need 1900 scrolls down by 100; if need fits but top
        // is 40 above stickyTop, delta is -40 and the view scrolls up. Overflow at the bottom
        // takes precedence over the top.
        int delta = need > visibleBottom ? need - visibleBottom
            : top < stickyTop ? top - stickyTop : 0;
        if (delta != 0) {
            scroll.smoothScrollBy(0, delta);
        }
    }

    private int screenTop(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /**
     * Must be called after the email row is created and stored in email, because the rail is
     * inserted right after it in the card, ahead of any divider. Both typing and focus changes
     * rebuild the chips with the given callback, which is also kept for setBusy.
     */
    void suggestions(Runnable refresh) {
        afterComplete = refresh;
        suggest = new FrameLayout(c);
        suggestRail = new HorizontalScrollView(c);
        suggestRail.setHorizontalScrollBarEnabled(false);
        suggestRail.setOverScrollMode(View.OVER_SCROLL_NEVER);
        suggestTrack = new LinearLayout(c);
        suggestTrack.setPadding(dp(48), dp(2), dp(16), dp(12));
        suggestRail.addView(suggestTrack);
        suggest.addView(suggestRail, new FrameLayout.LayoutParams(-1, -2));
        suggest.setVisibility(View.GONE);
        group.addView(suggest, group.indexOfChild(email) + 1,
            new LinearLayout.LayoutParams(-1, -2));
        TextWatcher watch = new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            public void onTextChanged(CharSequence value, int start, int before, int count) { }
            public void afterTextChanged(Editable value) { refreshSuggestions(refresh); }
        };
        email.edit.addTextChangedListener(watch);
        email.focusListeners.add((Runnable) () -> refreshSuggestions(refresh));
    }

    static List<String> matches(String value) {
        List<String> out = new ArrayList<>();
        // The -1 limit keeps trailing empty parts, so amy@ splits into two parts instead of one.
        String[] parts = value.trim().split("@", -1);
        // More than one @, an empty local part or whitespace cannot be completed.
        if (parts.length > 2 || parts[0].isEmpty() || parts[0].matches(".*\\s.*")) {
            return out;
        }
        String partial = parts.length == 2 ? parts[1].toLowerCase(Locale.ROOT) : "";
        for (String domain : DOMAINS) {
            if (domain.startsWith(partial) && !domain.equals(partial)) {
                out.add(domain);
            }
        }
        return out;
    }

    /**
     * Rebuilds the chip row on every call, with no chips unless the email box has focus and the
     * form is idle. local is the trimmed text before the first @, used in each chip's description
     * and in the text it writes. Visibility and the reveal scroll change only when chips go from
     * none to some or back.
     */
    void refreshSuggestions(Runnable refresh) {
        if (suggest == null) {
            return;
        }
        List<String> completions = email.edit.hasFocus() && !busy
            ? matches(email.edit.getText().toString()) : new ArrayList<>();
        String local = email.edit.getText().toString().trim().split("@", -1)[0];
        suggestTrack.removeAllViews();
        for (int index = 0; index < completions.size(); index++) {
            String domain = completions.get(index);
            TextView item = text("", 14, AppStyle.ACCENT, 500);
            SpannableString label = new SpannableString("@" + domain);
            // Only the leading @ is drawn in a translucent form of ACCENT, so the domain stands
            // out.
            label.setSpan(new ForegroundColorSpan((AppStyle.ACCENT & 0x00ffffff) | 0x8c000000),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            item.setText(label);
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(12), 0, dp(12), 0);
            item.setMinHeight(dp(48));
            item.setBackground(new RippleDrawable(
                ColorStateList.valueOf((AppStyle.ACCENT & 0x2effffff) | 0x2e000000),
                round(AppStyle.ACCENT_SOFT, 999), null));
            // Not focusable, so tapping a chip leaves focus in the email box; a focus change would
            // run the focus listener and clear the chips.
            item.setFocusable(false);
            item.setContentDescription("补全为 " + local + "@" + domain);
            // Writing the completed address fires the email text watcher, which rebuilds the
            // chips; the full domain now matches exactly, so none remain and the rail hides.
            // refresh runs last for the caller's own updates.
            item.setOnClickListener(view -> {
                email.edit.setText(local + "@" + domain);
                email.edit.setSelection(email.edit.length());
                email.setError(null);
                refresh.run();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dp(48));
            if (index > 0) {
                lp.leftMargin = dp(8);
            }
            suggestTrack.addView(item, lp);
            item.setAlpha(0f);
            item.setTranslationY(-dp(4));
            // Chips fade and slide in with staggered delays of 0, 30 and 60ms, then 90ms for the
            // fourth and every later chip.
            item.animate().alpha(1f).translationY(0f).setStartDelay(Math.min(3, index) * 30L)
                .setDuration(220).setInterpolator(EASE).start();
        }
        boolean shown = !completions.isEmpty();
        // Same visibility as before: chips were replaced in place, so no scroll is needed.
        if (shown == (suggest.getVisibility() == View.VISIBLE)) {
            return;
        }
        if (shown) {
            // A newly shown rail starts scrolled back to its first chip.
            suggestRail.scrollTo(0, 0);
        }
        suggest.setVisibility(shown ? View.VISIBLE : View.GONE);
        // reveal is posted so it measures after the rail's visibility change has been laid out.
        suggest.post(this::reveal);
    }

    /**
     * Fills its bounds with two flat bands, the upper two fifths in the first color; for bounds
     * 1000px tall the split falls at 400px.
     */
    static final class SplitDrawable extends Drawable {
        final Paint topPaint = new Paint();
        final Paint bottomPaint = new Paint();

        SplitDrawable(int top, int bottom) {
            topPaint.setColor(top);
            bottomPaint.setColor(bottom);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Multiplying before dividing keeps the fraction, since 2 / 5 alone is 0 in integer
            // math.
            int split = bounds.top + bounds.height() * 2 / 5;
            canvas.drawRect(bounds.left, bounds.top, bounds.right, split, topPaint);
            canvas.drawRect(bounds.left, split, bounds.right, bounds.bottom, bottomPaint);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Paints the hero: a vertical three-stop gradient, a soft glow from the top-right corner and
     * three faint rings. density is captured once so ring sizes scale with the screen.
     */
    static final class HeroDrawable extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int top;
        final int mid;
        final int bottom;
        final float density;

        HeroDrawable(Context context, int top, int mid, int bottom) {
            this.top = top;
            this.mid = mid;
            this.bottom = bottom;
            density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect box = getBounds();
            // White paint keeps the paint alpha at full, so the shader colors draw as given.
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, box.top, 0, box.bottom,
                new int[]{top, mid, bottom}, new float[]{0f, .38f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(box, paint);
            float rings0X = box.right + density * 12f;
            float rings0Y = box.top + density * 70f;
            // The glow is centred on the top-right corner and fades out by 62% of a radius of 1.1
            // widths; Math.max keeps the radius positive, which RadialGradient requires, while the
            // bounds are still empty.
            paint.setShader(new RadialGradient(box.right, box.top, Math.max(1f, box.width() * 1.1f),
                new int[]{0x429cc4ea, 0x009cc4ea}, new float[]{0f, .62f}, Shader.TileMode.CLAMP));
            canvas.drawRect(box, paint);
            // Clearing the shader lets the ring strokes use the plain colors set below.
            paint.setShader(null);

            paint.setStyle(Paint.Style.STROKE);
            // All three rings share a centre 48dp left of the right edge (12dp out minus 60dp
            // back) and 70dp below the top; radii are 146, 128 and 110dp with stroke widths 72, 36
            // and 1dp, alpha rising as the strokes narrow.
            float radius = 110f * density;
            paint.setStrokeWidth(72f * density);
            paint.setColor(0x05ffffff);
            canvas.drawCircle(rings0X - 60f * density, rings0Y, radius + 36f * density, paint);
            paint.setStrokeWidth(36f * density);
            paint.setColor(0x08ffffff);
            canvas.drawCircle(rings0X - 60f * density, rings0Y, radius + 18f * density, paint);
            paint.setStrokeWidth(density);
            paint.setColor(0x14ffffff);
            canvas.drawCircle(rings0X - 60f * density, rings0Y, radius, paint);
        }

        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter filter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Green check badge: a translucent disc sized to the view and a rounded check stroke placed at
     * fixed fractions of width and height, so it scales with its 20dp box.
     */
    final class ValidMark extends View {
        final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path check = new Path();

        ValidMark() {
            super(c);
            // Keeps GREEN's RGB and replaces its alpha so the disc is only lightly tinted.
            dot.setColor((AppStyle.GREEN & 0x00ffffff) | 0x24000000);
            stroke.setColor(AppStyle.GREEN);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(dp(1.6f));
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, dot);
            check.reset();
            check.moveTo(width * 0.29f, height * 0.52f);
            check.lineTo(width * 0.44f, height * 0.66f);
            check.lineTo(width * 0.72f, height * 0.36f);
            canvas.drawPath(check, stroke);
        }
    }

    /**
     * One input row: an EditText with an icon on the left, a label that rises and shrinks on focus
     * or content, a bottom accent line, a clear button, an optional email check badge and, for
     * passwords, a show or hide toggle. refresh sets colors and the label position from focus,
     * text, the error string and the form's busy flag.
     */
    final class Field extends FrameLayout {
        final String name;
        final EditText edit;
        final ImageView icon;
        final TextView label;
        final View line;
        final ImageButton clear;
        final ImageButton toggle;
        final View valid;
        /**
         * Whether the label is in its raised, shrunken position; place reads it.
         */
        private boolean floated;
        /**
         * When set, the check badge may show once the text is a valid email address.
         */
        boolean validMark;
        /**
         * Extra callbacks run after the row restyles on each focus change; suggestions registers
         * one.
         */
        final java.util.List<Runnable> focusListeners = new java.util.ArrayList<>();
        /**
         * Non-null while an error message replaces the label; changed through setError.
         */
        String error;

        Field(String value, int iconId, boolean password) {
            super(c);
            name = value;
            setClipChildren(false);
            edit = new EditText(c);
            edit.setId(View.generateViewId());
            edit.setBackground(null);
            edit.setSingleLine(true);
            AppStyle.typography(edit, 17, 400);
            edit.setTextColor(AppStyle.INK);
            edit.setHighlightColor((AppStyle.ACCENT & 0x00ffffff) | 0x40000000);
            // With saving off, the framework does not restore typed text when the view is
            // recreated.
            edit.setSaveEnabled(false);
            edit.setContentDescription(value);
            if (Build.VERSION.SDK_INT >= 29) {
                edit.setTextCursorDrawable(cursor());
            }
            // Top padding grows with font scale and density so the text stays below the raised
            // label; the right padding of 108 or 100dp clears the buttons at the right edge.
            float extra = c.getResources().getConfiguration().fontScale * 12.92f
                * c.getResources().getDisplayMetrics().density * 1.25f;
            edit.setPadding(dp(48), Math.round(extra) + dp(12), dp(password ? 108 : 100), dp(9));
            edit.setGravity(Gravity.START | Gravity.BOTTOM);
            edit.setMinHeight(dp(64));
            addView(edit, new FrameLayout.LayoutParams(-1, -2));

            icon = new ImageView(c);
            icon.setImageResource(iconId);
            icon.setColorFilter(AppStyle.MUTED);
            icon.setImageAlpha(180);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.START | Gravity.CENTER_VERTICAL);
            iconLp.leftMargin = dp(16);
            addView(icon, iconLp);

            label = text(value, 17, AppStyle.MUTED, 400);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPivotX(0);
            label.setPivotY(0);
            label.setLabelFor(edit.getId());
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams labelLp = new FrameLayout.LayoutParams(-1, -2,
                Gravity.START | Gravity.TOP);
            labelLp.leftMargin = dp(48);
            labelLp.rightMargin = dp(password ? 108 : 100);
            addView(label, labelLp);

            line = new View(c);
            line.setBackground(round(AppStyle.ACCENT, 1));
            line.setScaleX(0f);
            FrameLayout.LayoutParams lineLp = new FrameLayout.LayoutParams(-1, dp(2), Gravity.BOTTOM);
            lineLp.leftMargin = dp(48);
            lineLp.rightMargin = dp(16);
            addView(line, lineLp);

            clear = iconButton(res("ic_mode_close"), "清空" + value, dp(48));
            clear.setPadding(dp(17), dp(17), dp(17), dp(17));
            FrameLayout.LayoutParams clearLp = new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.END | Gravity.CENTER_VERTICAL);
            // In a password row the toggle spans 4 to 52dp from the right and clear 52 to 100dp,
            // inside the 108dp padding; in an email row the check badge spans 16 to 36dp and clear
            // 36 to 84dp, inside 100dp.
            clearLp.rightMargin = dp(password ? 52 : 36);
            addView(clear, clearLp);
            // Clearing also drops any error and returns focus to the text box.
            clear.setOnClickListener(view -> {
                edit.setText("");
                setError(null);
                edit.requestFocus();
            });
            clear.setVisibility(GONE);

            valid = new ValidMark();
            valid.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams validLp = new FrameLayout.LayoutParams(
                dp(20), dp(20), Gravity.END | Gravity.CENTER_VERTICAL);
            validLp.rightMargin = dp(16);
            addView(valid, validLp);
            valid.setAlpha(0f);
            valid.setScaleX(0.5f);
            valid.setScaleY(0.5f);

            if (password) {
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                toggle = iconButton(res("ic_login_eye"), "显示密码", dp(48));
                FrameLayout.LayoutParams toggleLp = new FrameLayout.LayoutParams(dp(48), dp(48),
                    Gravity.END | Gravity.CENTER_VERTICAL);
                toggleLp.rightMargin = dp(4);
                addView(toggle, toggleLp);
                toggle.setOnClickListener(view -> {
                    // The current type tells which state is active. The caret is saved because
                    // setInputType can move the selection, and getSelectionEnd gives -1 with no
                    // selection, hence the Math.max; typography is reapplied because password
                    // types can change the typeface.
                    boolean visible = edit.getInputType() == (InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    int cursor = edit.getSelectionEnd();
                    edit.setInputType(InputType.TYPE_CLASS_TEXT | (visible
                        ? InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
                    AppStyle.typography(edit, 17, 400);
                    edit.setSelection(Math.max(0, cursor));
                    toggle.setSelected(!visible);
                    toggle.setImageResource(res(visible ? "ic_login_eye" : "ic_login_eye_off"));
                    toggle.setColorFilter(visible ? AppStyle.MUTED : AppStyle.ACCENT);
                    toggle.setContentDescription(visible ? "显示密码" : "隐藏密码");
                });
            } else {
                toggle = null;
                edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }

            // Focus changes restyle the row first, then run focusListeners, so listeners see the
            // updated state.
            edit.setOnFocusChangeListener((focused, hasFocus) -> {
                refresh();
                for (Runnable callback : focusListeners) {
                    callback.run();
                }
            });
            edit.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
                public void onTextChanged(CharSequence value, int start, int before, int count) { }
                public void afterTextChanged(Editable value) {
                    // Typing clears a shown error.
                    if (error != null) {
                        setError(null);
                    } else {
                        refresh();
                    }
                    if (submit != null) {
                        submit.update();
                    }
                    if (status != null) {
                        notice("", false);
                    }
                }
            });
            // When the row's height changes, the label is repositioned without animation on the
            // next frame, since its lowered position depends on the height.
            addOnLayoutChangeListener((changed, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> {
                if (bottom - top != oldBottom - oldTop) {
                    post(() -> place(false));
                }
            });
            // A tap anywhere on the row focuses the text box.
            setOnClickListener(view -> edit.requestFocus());
        }

        private Drawable cursor() {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(AppStyle.ACCENT);
            shape.setSize(dp(2), dp(20));
            return shape;
        }

        /**
         * The ripple mask limits the press effect; the button is not focusable, so taps keep
         * keyboard focus in the text box.
         */
        private ImageButton iconButton(int iconId, String description, int size) {
            ImageButton button = new ImageButton(c);
            button.setImageResource(iconId);
            button.setColorFilter(AppStyle.MUTED);
            button.setContentDescription(description);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x1f182531), null, round(0xffffffff, size / 2)));
            button.setFocusable(false);
            return button;
        }

        String value() {
            return edit.getText().toString();
        }

        /**
         * null restores the field name as the label. A message is shown in place of the label in
         * red and announced politely, and the text box's description joins name and message with a
         * full-width comma.
         */
        void setError(String value) {
            error = value;
            label.setText(value == null ? name : value);
            label.setAccessibilityLiveRegion(value == null
                ? View.ACCESSIBILITY_LIVE_REGION_NONE
                : View.ACCESSIBILITY_LIVE_REGION_POLITE);
            edit.setContentDescription(value == null ? name : name + "，" + value);
            refresh();
        }

        /**
         * Sets icon, label, line, clear button and check badge from focus, content, error and
         * busy, then raises or lowers the label. The badge shows only when validMark is set, there
         * is no error and the trimmed text matches Patterns.EMAIL_ADDRESS.
         */
        void refresh() {
            boolean focused = edit.hasFocus();
            boolean filled = edit.length() > 0;
            boolean invalid = error != null;
            int tone = invalid ? AppStyle.RED : focused ? AppStyle.ACCENT : AppStyle.MUTED;
            icon.setColorFilter(tone);
            icon.setImageAlpha(invalid || focused ? 255 : 180);
            label.setTextColor(invalid ? AppStyle.RED
                : focused ? AppStyle.ACCENT : AppStyle.MUTED);
            AppStyle.typography(label, 17, invalid ? 500 : 400);
            line.setBackground(round(invalid ? AppStyle.RED : AppStyle.ACCENT, 1));
            line.animate().scaleX(focused || invalid ? 1f : 0f)
                .setDuration(320).setInterpolator(EASE).start();
            clear.setVisibility(focused && filled && !busy ? VISIBLE : GONE);
            boolean shown = validMark && !invalid && Patterns.EMAIL_ADDRESS.matcher(value().trim()).matches();
            valid.animate().alpha(shown ? 1f : 0f)
                .scaleX(shown ? 1f : 0.5f).scaleY(shown ? 1f : 0.5f)
                .setDuration(260).setInterpolator(EASE).start();
            boolean lifted = focused || filled || invalid;
            // Skips placing when the raised state is unchanged and the label has already moved; a
            // label still at translation 0 has never been placed, so the first call always
            // positions it.
            if (lifted == floated && label.getTranslationY() != 0f) {
                return;
            }
            floated = lifted;
            place(true);
        }

        /**
         * Raised means 0.76 scale at 10dp from the top; lowered means full size, centred
         * vertically, so a 64px row and 24px label give 20px down. Before the first layout the
         * height is 0, so the call retries on the next frame without animation.
         */
        private void place(boolean animate) {
            if (getHeight() == 0) {
                post(() -> place(false));
                return;
            }
            float target = floated ? 0.76f : 1f;
            float y = floated ? dp(10) : (getHeight() - label.getHeight()) / 2f;
            if (animate) {
                label.animate().scaleX(target).scaleY(target).translationY(y)
                    .setDuration(240).setInterpolator(EASE).start();
            } else {
                // Cancelling first stops a running animation from overriding the direct values.
                label.animate().cancel();
                label.setScaleX(target);
                label.setScaleY(target);
                label.setTranslationY(y);
            }
        }
    }

    /**
     * Submit button with normal and loading text. update recomputes its look and enabled state
     * from the fields, busy, retryAt and the agreement flags, and runs from the constructor, every
     * text change, setBusy and agreement.
     */
    final class Submit extends FrameLayout {
        final String normal;
        final String loading;
        final TextView label;

        Submit(String normalText, String loadingText) {
            super(c);
            normal = normalText;
            loading = loadingText;
            setMinimumHeight(dp(52));
            setFocusable(true);
            label = text(normalText, 16, 0xffffffff, 600);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(14), dp(14), dp(14), dp(14));
            addView(label, new FrameLayout.LayoutParams(-1, -2));
            update();
        }

        /**
         * complete needs a non-blank email and, when a password row exists, a non-empty password;
         * with no email row it counts as complete. Outside the shell layout the button is always
         * filled; in the shell it is an outlined ghost until complete or busy.
         */
        void update() {
            boolean complete = email == null || !(email.value().trim().isEmpty()
                || password != null && password.value().isEmpty());
            boolean primary = !shell || complete || busy;
            GradientDrawable fill = round(primary ? (dark ? 0xff285b85 : AppStyle.ACCENT) : 0,
                shell ? 14 : 10);
            if (!primary) {
                fill.setStroke(dp(1.5f), (AppStyle.ACCENT & 0x00ffffff) | 0x5a000000);
            }
            setBackground(new RippleDrawable(ColorStateList.valueOf(0x22224d78), fill, null));
            label.setTextColor(primary ? 0xffffffff : AppStyle.ACCENT);
            // Remaining wait rounds up to whole seconds: 1500ms left gives 2, 1ms gives 1, a past
            // retryAt gives 0. update does not schedule itself, so the countdown text changes only
            // when update is called again.
            long remaining = shell
                ? Math.max(0, (retryAt - SystemClock.elapsedRealtime() + 999) / 1000) : 0;
            setEnabled(!busy && remaining == 0 && (!agreementRequired || agreed));
            label.setText(busy ? loading
                : remaining > 0 ? "请等待 " + remaining + " 秒后重新提交" : normal);
            // Alpha is 0.6 while busy, full when enabled, and 0.45 when disabled for any other
            // reason.
            setAlpha(busy ? 0.6f : isEnabled() ? 1f : 0.45f);
            setContentDescription(label.getText());
        }
    }
}
