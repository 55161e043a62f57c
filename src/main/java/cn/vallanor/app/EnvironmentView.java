/*
 * Builds a screen of environment statistics from a JSON snapshot report: a list page of decks or
 * single cards for one battle mode, and detail pages stacked on top when a row is tapped. Loading
 * and cloud refresh run on the supplied executor and post results back to the UI thread, where a
 * generation counter drops stale loads. Navigation is a stack of Page objects plus the current
 * page; saveState turns that stack into selection paths and scroll offsets, and showLoaded replays
 * them after a reload or recreation. Static sort helpers order report rows with missing values
 * kept last. Factory helpers build the rows, metrics, sort popup and the bottom-sheet explanation.
 */
package cn.vallanor.app;

import static cn.vallanor.app.AppStyle.ACCENT;
import static cn.vallanor.app.AppStyle.INK;
import static cn.vallanor.app.AppStyle.LINE;
import static cn.vallanor.app.AppStyle.MUTED;
import static cn.vallanor.app.AppStyle.PAPER;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Snapshot-only environment data: hot decks, card environments, and hierarchical details. */
final class EnvironmentView extends LinearLayout {
    /**
     * MODES and MODE_LABELS are parallel arrays read by index. modeLabel() looks up the label
     * through the index of mode, so mode must always hold one of these values.
     */
    static final String[] MODES = {"all", "twenty_win", "ranked", "ladder", "classic", "grand"};
    static final String[] MODE_LABELS = {"全部", "20胜挑战", "皇室征程", "天梯", "经典挑战", "终极挑战"};
    /**
     * Parallel to PERIOD_LABELS. period is set only to "week" in this class and is never read back
     * from a restored bundle.
     */
    static final String[] PERIODS = {"yesterday", "three", "week"};
    static final String[] PERIOD_LABELS = {"近24小时", "近3天", "近7天"};
    /**
     * SORTS and SORT_LABELS are parallel arrays. Each sort name maps to a JSON field through
     * sortField(): "usage" reads usage and "rate" reads win_rate.
     */
    static final String[] SORTS = {"usage", "rate"};
    static final String[] SORT_LABELS = {"使用率", "胜率"};

    private final Activity activity;
    private final Executor work;
    /**
     * Runs when the "我的统计" tab is tapped. That tab does not change section; it hands control to
     * whoever built this view.
     */
    private final Runnable openPersonal;
    /**
     * Caches decoded tower bitmaps by card key, so repeated picture() calls for the same tower
     * decode the asset only once for the life of this view.
     */
    private final Map<String, Bitmap> towers = new HashMap<>();
    /**
     * Pages under the current one, with the nearest parent last. back() pops from the end, and
     * saveState walks the stack from the root outward.
     */
    private final Deque<Page> parents = new ArrayDeque<>();

    /**
     * Pending navigation state. showLoaded() replays it and then sets it to null. selectSection
     * clears it so a stale restore cannot override a choice the user just made.
     */
    private Bundle restored;
    /**
     * Guards refresh() so that only one cloud refresh is in flight. It is reset on the UI thread
     * when the attempt finishes, whatever the result.
     */
    private boolean refreshing;
    private JSONObject report;
    private Page current;
    private String mode = "all";
    private String period = "week";
    private String section = "decks";
    private String deckSort = "usage";
    private String cardSort = "usage";
    private boolean deckFlipped, cardFlipped;

    private TextView sortControl;
    private PopupWindow sortMenu;
    private Dialog sheet;
    private Bitmap elixir;
    /**
     * Incremented by every load(). A background result is applied only if its captured value still
     * equals this field, so when loads overlap only the newest one renders.
     */
    private int loadGeneration;

    /**
     * Restores validated filter values from the bundle, then starts an asynchronous load right
     * away. Unknown strings fall back to defaults. deckFlipped is kept only when the saved deck
     * sort is a known SORTS value.
     */
    EnvironmentView(Activity activity, Executor work, Bundle restoredState, Runnable openPersonal) {
        super(activity);
        this.activity = activity;
        this.work = work;
        this.openPersonal = openPersonal;
        restored = restoredState;
        setOrientation(VERTICAL);
        setBackgroundColor(PAPER);
        if (restoredState != null) {
            mode = valid(restoredState.getString("mode"), MODES, "all");
            section = "cards".equals(restoredState.getString("section")) ? "cards" : "decks";
            deckSort = valid(restoredState.getString("deck_sort"), SORTS, "usage");
            cardSort = valid(restoredState.getString("card_sort"), SORTS, "usage");
            deckFlipped = Arrays.asList(SORTS).contains(restoredState.getString("deck_sort"))
                    && restoredState.getBoolean("deck_flipped");
            cardFlipped = restoredState.getBoolean("card_flipped");
        }
        load();
    }

    /**
     * Directory under the app's private files dir where EnvironmentSnapshots keeps the downloaded
     * snapshots.
     */
    private File snapshotCache() { return new File(activity.getFilesDir(), "environment-snapshots"); }
    /**
     * Returns value only when it appears in the allowed array, otherwise fallback. A null value is
     * not in the list, so it also yields fallback.
     */
    private static String valid(String value, String[] valid, String fallback) {
        return Arrays.asList(valid).contains(value) ? value : fallback;
    }

    /**
     * Resets navigation and shows a placeholder, then reads the snapshot off the UI thread.
     * Bundled assets come through bundled(). Any exception leaves the report null, and the UI
     * shows a failure message instead of the list. Either way a refresh is started afterwards, so
     * a failed or outdated cache can still be replaced from the cloud.
     */
    private void load() {
        parents.clear();
        current = null;
        report = null;
        removeAllViews();
        addView(AppStyle.toolbar(activity, "环境数据", null));
        TextView loading = note("正在读取环境样本…");
        loading.setPadding(dp(20), dp(24), dp(20), dp(24));
        addView(loading);
        // Captures this load's generation. If another load() starts before this one finishes, its
        // result is ignored when it reaches the UI thread.
        int generation = ++loadGeneration;
        work.execute(() -> {
            JSONObject report = null;
            try {
                report = EnvironmentSnapshots.load(snapshotCache(),
                        EnvironmentView.this::bundled).report;
            } catch (Exception ignored) {
            }
            JSONObject loaded = report;
            activity.runOnUiThread(() -> {
                // Skips the result when the activity is gone or a newer load has begun. This keeps
                // an older, slower read from overwriting the newer screen.
                if (activity.isDestroyed() || generation != loadGeneration) return;
                if (loaded == null) {
                    removeAllViews();
                    addView(AppStyle.toolbar(activity, "环境数据", null));
                    TextView failure = label("环境样本暂未载入", 16, MUTED);
                    failure.setPadding(dp(20), dp(24), dp(20), 0);
                    addView(failure);
                    refresh();
                    return;
                }
                EnvironmentView.this.report = loaded;
                showLoaded();
                refresh();
            });
        });
    }

    /**
     * Reads a bundled asset under environment/ fully into memory. It refuses anything larger than
     * 32 * 1024 * 1024 = 33,554,432 bytes by throwing IOException("environment_size") before
     * writing the chunk that would pass the limit.
     */
    private byte[] bundled(String name) throws Exception {
        try (InputStream input = activity.getAssets().open("environment/" + name);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The size check runs before each write. A stream of exactly 32 MiB is accepted;
                // one more byte throws.
                if (output.size() + read > 32 * 1024 * 1024)
                    throw new java.io.IOException("environment_size");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Asks EnvironmentSnapshots to fetch a newer snapshot through the cloud API, with bundled
     * assets as fallback input. A rejected update is only logged and the current screen stays.
     * When the cache changed, the current navigation is saved into restored and load() rebuilds
     * and replays it on the new report.
     */
    void refresh() {
        if (refreshing) return;
        refreshing = true;
        work.execute(() -> {
            boolean changed;
            try {
                CloudApi cloud = CloudSync.api(activity);
                changed = EnvironmentSnapshots.refresh(snapshotCache(), cloud::environment,
                        EnvironmentView.this::bundled, System.currentTimeMillis());
            } catch (Exception error) {
                changed = false;
                Log.w("Environment", "Environment snapshot update rejected", error);
            }
            boolean updated = changed;
            activity.runOnUiThread(() -> {
                // Cleared even when the activity is destroyed, so the flag cannot stay stuck.
                refreshing = false;
                if (!activity.isDestroyed() && updated) {
                    restored = saveState();
                    load();
                }
            });
        });
    }
    /**
     * Builds the root list page, then walks the saved selection paths. Index 0 is always the list
     * page with selection "", so only later entries are looked up with find(). Replay stops at the
     * first path missing from the new report. Scroll offsets are applied through post() because
     * the ScrollView has no laid-out content yet.
     */
    private void showLoaded() {
        current = page("");
        renderList(current);
        show(current);
        if (restored == null) return;
        ArrayList<String> paths = restored.getStringArrayList("paths");
        ArrayList<Integer> tops = restored.getIntegerArrayList("tops");
        if (paths != null) {
            for (int index = 0; index < paths.size(); index++) {
                String path = paths.get(index);
                if (index > 0) {
                    JSONObject object = find(path);
                    if (object == null) break;
                    parents.addLast(current);
                    current = detail(path, object);
                    show(current);
                }
                if (tops != null && index < tops.size()) {
                    Page page = current;
                    int top = tops.get(index);
                    // page is captured per iteration, so each saved offset goes to the page that
                    // was current when it was read, not to the last page pushed.
                    page.scroll.post(() -> page.scroll.scrollTo(0, top));
                }
            }
        }
        restored = null;
    }

    /**
     * While a load is pending (current is null), returns a copy of the pending restore bundle, so
     * a second save does not lose state that has not yet been replayed. Otherwise it records
     * filters and one path and scroll offset per page, from the root list up to the current detail
     * page.
     */
    Bundle saveState() {
        if (current == null && restored != null) return new Bundle(restored);
        Bundle state = new Bundle();
        state.putString("mode", mode);
        state.putString("period", period);
        state.putString("section", section);
        state.putString("deck_sort", deckSort);
        state.putString("card_sort", cardSort);
        state.putBoolean("deck_flipped", deckFlipped);
        state.putBoolean("card_flipped", cardFlipped);
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Integer> tops = new ArrayList<>();
        for (Page page : parents) {
            paths.add(page.selection);
            tops.add(page.scroll.getScrollY());
        }
        if (current != null) {
            paths.add(current.selection);
            tops.add(current.scroll.getScrollY());
        }
        state.putStringArrayList("paths", paths);
        state.putIntegerArrayList("tops", tops);
        return state;
    }

    /**
     * Dismisses an open sort popup first. Then it pops one detail page. It returns false at the
     * root list so the caller can handle the back press. After popping, focus and an accessibility
     * focus event go back to the row that opened the detail, once it is attached again.
     */
    boolean back() {
        if (sortMenu != null && sortMenu.isShowing()) { sortMenu.dismiss(); return true; }
        if (parents.isEmpty()) return false;
        current = parents.removeLast();
        show(current);
        if (current.trigger != null) {
            View trigger = current.trigger;
            trigger.post(() -> {
                if (trigger.isAttachedToWindow()) {
                    trigger.requestFocus();
                    trigger.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            });
        }
        return true;
    }

    /**
     * Dismisses both the sort popup and the explanation dialog and drops references to them, so
     * later checks against null treat them as closed.
     */
    void closeSheet() {
        if (sortMenu != null) { sortMenu.dismiss(); sortMenu = null; }
        if (sheet != null) { sheet.dismiss(); sheet = null; }
    }

    /**
     * Replaces this view's children with the page root, filling the whole view. Page objects keep
     * their view trees, so going back shows the parent exactly as it was left.
     */
    private void show(Page page) {
        if (sortMenu != null) sortMenu.dismiss();
        removeAllViews();
        addView(page.root, new LayoutParams(-1, -1));
    }

    /**
     * Rows for the selected mode, taken from report.views. It returns null when the snapshot has
     * no entry for that mode, and renderList handles that case.
     */
    private JSONObject scope() { return report.optJSONObject("views").optJSONObject(mode); }
    private JSONObject info() { return report.optJSONObject("meta"); }
    private String modeLabel() { return MODE_LABELS[Arrays.asList(MODES).indexOf(mode)]; }
    private String periodLabel() { return PERIOD_LABELS[Arrays.asList(PERIODS).indexOf(period)]; }
    private String sort() { return section.equals("decks") ? deckSort : cardSort; }
    private boolean flipped() { return section.equals("decks") ? deckFlipped : cardFlipped; }
    /**
     * Ascending is the default only for "average" or "cycle" sorts; the flip flag inverts it.
     * Neither is in SORTS, so "usage" and "rate" read high to low unless flipped.
     */
    private boolean ascending() { return (sort().equals("average") || sort().equals("cycle")) != flipped(); }
    private String sortLabel() { return SORT_LABELS[Arrays.asList(SORTS).indexOf(sort())]; }

    /**
     * Formats the snapshot's effective range. Rolling periods include time of day and use the end
     * as given. Other periods treat effective_until as exclusive and step back one nanosecond, so
     * an end exactly at midnight shows as the previous day. Equal start and end collapse to a
     * single value. Any missing or unparsable field yields "—".
     */
    private String dates() {
        try {
            boolean rolling = "rolling".equals(info().optString("period_basis"));
            String pattern = rolling ? "MM-dd HH:mm" : "MM-dd";
            // Non-rolling ranges end at an exclusive instant.
            String start = date(info().getString("effective_from"), pattern);
            String end = date(rolling
                    ? info().getString("effective_until")
                    : Instant.parse(info().getString("effective_until"))
                            .minusNanos(1).toString(), pattern);
            return start.equals(end) ? start : start + "—" + end;
        } catch (Exception error) {
            return "—";
        }
    }

    /**
     * Formats an ISO instant in the Asia/Shanghai zone with the given pattern. Null or malformed
     * input returns "—" instead of throwing.
     */
    static String date(String value, String pattern) {
        try {
            return DateTimeFormatter.ofPattern(pattern, Locale.CHINA).withZone(ZoneId.of("Asia/Shanghai"))
                    .format(Instant.parse(value));
        } catch (Exception error) {
            return "—";
        }
    }

    /**
     * Computes the requested calendar range ending on the as_of day in Shanghai. The end moves
     * back one day for "yesterday" or complete-day snapshots, and the start lies 6, 2 or 0 days
     * before the end. A week therefore spans seven dates inclusive.
     */
    private String requestedDates(String value) {
        LocalDate end = Instant.parse(info().optString("as_of")).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate();
        if (value.equals("yesterday") || "complete_days".equals(info().optString("period_basis")))
            end = end.minusDays(1);
        LocalDate start = end.minusDays(value.equals("week") ? 6 : value.equals("three") ? 2 : 0);
        DateTimeFormatter day = DateTimeFormatter.ofPattern("MM-dd");
        if (start.equals(end)) return start.format(day);
        return start.format(day) + "—" + end.format(day);
    }

    /**
     * An empty selection builds the root page, with the section tabs and the mode bar. Any other
     * selection builds a detail page with a back toolbar titled by its "deck:" or "card:" prefix.
     * The ScrollView takes the remaining height through weight 1. The body is returned separately
     * so callers fill it, and renderList can clear and refill it.
     */
    private Page page(String selection) {
        LinearLayout root = column();
        if (selection.isEmpty()) {
            addHeader(root, activity, section, section -> {
                if (section.equals("personal")) openPersonal.run();
                else selectSection(section);
            }, view -> source());
            root.addView(modeBar());
        } else {
            LinearLayout bar = AppStyle.toolbar(activity,
                    selection.startsWith("deck:") ? "卡组详情" : "单卡环境", view -> back());
            bar.addView(infoButton(activity, "数据来源与统计说明", view -> source()),
                    new LayoutParams(dp(48), dp(48)));
            root.addView(bar);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        LinearLayout body = column();
        body.setClipChildren(false);
        // The root list has no top padding because the mode bar sits directly above. Detail pages
        // get 12dp.
        body.setPadding(dp(12), dp(selection.isEmpty() ? 0 : 12), dp(12), dp(24));
        scroll.addView(body);
        root.addView(scroll, new LayoutParams(-1, 0, 1));
        return new Page(root, body, scroll, selection);
    }

    /**
     * Builds the horizontally scrolling mode chips. Tapping any chip sets mode and rebuilds the
     * list. The "twenty_win" chip is wrapped in a row with a "新" badge and hidden from
     * accessibility, so the wrapper's combined description is read once. The selected chip is
     * scrolled toward the middle after layout.
     */
    private View modeBar() {
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        scroll.setPadding(dp(12), 0, dp(12), 0);
        scroll.setContentDescription("对战模式");
        LinearLayout row = row();
        row.setBackground(new InsetDrawable(
                AppStyle.surface(activity, AppStyle.ACCENT_SOFT, 12), 0, dp(4), 0, dp(4)));
        row.setPadding(dp(3), 0, dp(3), 0);
        for (int index = 0; index < MODES.length; index++) {
            String value = MODES[index];
            boolean selected = mode.equals(value);
            boolean fresh = value.equals("twenty_win");
            TextView chip = new TextView(activity);
            chip.setText(MODE_LABELS[index]);
            AppStyle.typography(chip, 13, selected ? 650 : 500);
            chip.setTextColor(selected ? (AppStyle.dark ? 0xffffffff : ACCENT) : MUTED);
            chip.setGravity(Gravity.CENTER);
            View tab = chip;
            if (fresh) {
                LinearLayout content = row();
                chip.setPadding(dp(13), 0, dp(3), 0);
                chip.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                content.addView(chip, new LayoutParams(-2, -1));
                TextView badge = label("新", 9, 0xffffffff);
                AppStyle.typography(badge, 9, 650);
                badge.setGravity(Gravity.CENTER);
                badge.setPadding(dp(3), dp(1), dp(3), dp(1));
                badge.setBackground(AppStyle.surface(activity, 0xffbf5700, 5));
                badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams badgeParams = new LayoutParams(-2, -2);
                badgeParams.gravity = Gravity.TOP;
                badgeParams.topMargin = dp(6);
                badgeParams.rightMargin = dp(7);
                content.addView(badge, badgeParams);
                tab = content;
            }
            tab.setFocusable(true);
            tab.setSelected(selected);
            tab.setContentDescription(MODE_LABELS[index] + (fresh ? "，新模式" : "")
                    + (selected ? "，已选中" : "，切换模式"));
            tab.setBackground(segmentSurface(selected));
            tab.setOnClickListener(view -> { mode = value; rebuild(); });
            // A plain chip carries its own 13dp side padding. For the badged chip the padding sits
            // on the inner text and the badge margin instead, so the wrapper gets none.
            tab.setPadding(fresh ? 0 : dp(13), 0, fresh ? 0 : dp(13), 0);
            LayoutParams parameters = new LayoutParams(-2, dp(48));
            if (index > 0) parameters.leftMargin = dp(2);
            row.addView(tab, parameters);
            if (selected) {
                View selectedTab = tab;
                scroll.post(() -> {
                    // Centres the selected tab once widths are known. For example, left 300px, tab
                    // width 80px and viewport 360px give 300 - (360 - 80) / 2 = 160. A negative
                    // result is clamped to 0.
                    int target = selectedTab.getLeft() - (scroll.getWidth()
                            - selectedTab.getWidth()) / 2;
                    scroll.smoothScrollTo(Math.max(0, target), 0);
                });
            }
        }
        scroll.addView(row);
        LayoutParams params = new LayoutParams(-1, -2);
        params.topMargin = dp(8);
        scroll.setLayoutParams(params);
        return scroll;
    }

    /**
     * Selected chips get a raised pill: in the light theme a shadow layer peeks 1dp below the
     * fill, and both are inset 7dp vertically. The white mask uses the same inset and radius, so
     * the touch ripple stays inside the pill shape. Unselected chips show only the ripple.
     */
    private Drawable segmentSurface(boolean selected) {
        Drawable content = null;
        if (selected) {
            GradientDrawable shadow = AppStyle.surface(activity, AppStyle.dark ? 0 : 0x2e182531, 9);
            GradientDrawable fill = AppStyle.surface(activity, AppStyle.dark ? 0xff3a5268 : 0xffffffff, 9);
            LayerDrawable shadowed = new LayerDrawable(new Drawable[]{shadow, fill});
            shadowed.setLayerInset(1, 0, 0, 0, AppStyle.dark ? 0 : dp(1));
            content = new InsetDrawable(shadowed, 0, dp(7), 0, dp(7));
        }
        ColorStateList ripple = ColorStateList.valueOf(
                AppStyle.dark ? 0x24ffffff : 0x14224d78);
        return new RippleDrawable(ripple, content,
                new InsetDrawable(AppStyle.surface(activity, Color.WHITE, 9), 0, dp(7), 0, dp(7)));
    }

    /**
     * Switching section clears any pending restore. It rebuilds only when a page already exists;
     * before the first load finishes, the new section is just remembered for showLoaded.
     */
    void selectSection(String nextSection) {
        section = nextSection;
        restored = null;
        if (current != null) rebuild();
    }

    /**
     * Static so another screen can draw the same title, info button, section tabs and rule. The
     * select callback receives "decks", "cards" or "personal". The caller decides what each one
     * does.
     */
    static void addHeader(LinearLayout root, Activity activity, String current, Consumer<String> select,
                          View.OnClickListener onSource) {
        LinearLayout title = new LinearLayout(activity);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(AppStyle.dp(activity, 20), AppStyle.dp(activity, 2),
                AppStyle.dp(activity, 18), 0);
        TextView heading = new TextView(activity);
        heading.setText("环境数据");
        heading.setTextColor(AppStyle.INK);
        AppStyle.typography(heading, 26, 650);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setMinHeight(AppStyle.dp(activity, 48));
        title.addView(heading, new LayoutParams(0, -2, 1));
        title.addView(infoButton(activity, "数据来源与统计说明", onSource),
                new LayoutParams(AppStyle.dp(activity, 48), AppStyle.dp(activity, 48)));
        root.addView(title);
        root.addView(tabs(activity, current, select));
        View rule = new View(activity);
        rule.setBackgroundColor(AppStyle.LINE);
        root.addView(rule, new LayoutParams(-1, AppStyle.dp(activity, 1)));
    }

    /**
     * Looks up the info icon by resource name. mutate() makes the tint apply only to this instance
     * and not to other users of the same drawable.
     */
    static ImageButton infoButton(Activity activity, String description, View.OnClickListener onSource) {
        ImageButton button = new ImageButton(activity);
        Drawable glyph = activity.getDrawable(activity.getResources().getIdentifier(
                "ic_environment_info", "drawable", activity.getPackageName())).mutate();
        glyph.setTint(AppStyle.INK);
        button.setImageDrawable(glyph);
        button.setContentDescription(description);
        int pad = AppStyle.dp(activity, 12);
        button.setPadding(pad, pad, pad, pad);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(AppStyle.dark ? 0x24ffffff : 0x14182531),
                AppStyle.surface(activity, 0, 24), null));
        button.setOnClickListener(onSource);
        return button;
    }

    /**
     * Three equal-width tabs, each with a label and a 2dp underline that is coloured only when
     * selected. The -6dp bottom margin pulls the row over the rule that addHeader adds next. A tap
     * on the already-selected tab does nothing. The accessibility delegate reports each label as a
     * Button.
     */
    static LinearLayout tabs(Activity activity, String current, Consumer<String> select) {
        LinearLayout tabs = new LinearLayout(activity);
        int pad = AppStyle.dp(activity, 20);
        tabs.setPadding(pad, 0, pad, 0);
        LayoutParams params = new LayoutParams(-1, -2);
        params.bottomMargin = -AppStyle.dp(activity, 6);
        tabs.setLayoutParams(params);
        String[] values = {"decks", "cards", "personal"};
        String[] labels = {"热门卡组", "单卡环境", "我的统计"};
        for (int index = 0; index < values.length; index++) {
            String value = values[index];
            boolean selected = value.equals(current);
            FrameLayout tab = new FrameLayout(activity);
            TextView label = new TextView(activity);
            label.setText(labels[index]);
            AppStyle.typography(label, 15, selected ? 650 : 500);
            label.setTextColor(selected ? ACCENT : MUTED);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, 0, 0, AppStyle.dp(activity, 6));
            label.setFocusable(true);
            label.setContentDescription(labels[index] + (selected ? "，已选中" : ""));
            label.setSelected(selected);
            label.setBackground(new RippleDrawable(ColorStateList.valueOf(
                    AppStyle.dark ? 0x24ffffff : 0x18224d78), null, null));
            label.setOnClickListener(view -> { if (!selected) select.accept(value); });
            label.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(Button.class.getName());
                }
            });
            tab.addView(label, new FrameLayout.LayoutParams(-1, AppStyle.dp(activity, 48)));
            View mark = new View(activity);
            mark.setBackground(AppStyle.surface(activity, selected ? ACCENT : 0, 1));
            FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
                    AppStyle.dp(activity, 32), AppStyle.dp(activity, 2),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            markParams.bottomMargin = AppStyle.dp(activity, 6);
            tab.addView(mark, markParams);
            tabs.addView(tab, new LayoutParams(0, AppStyle.dp(activity, 48), 1));
        }
        return tabs;
    }
    /**
     * Returns to a fresh root list under the current filters. It closes any popup or sheet and
     * drops every detail page. Detail pages built for the old mode or sort would show rows from
     * the wrong scope.
     */
    private void rebuild() {
        closeSheet();
        parents.clear();
        current = page("");
        renderList(current);
        show(current);
    }

    /**
     * Default-direction sort, used where no flip applies, for example ranking a card's related
     * decks by usage.
     */
    static List<JSONObject> sorted(JSONArray source, String sort) {
        return sorted(source, sort, false);
    }

    /**
     * Maps a sort name to the JSON field compared. Any unknown name falls through to "usage".
     */
    private static String sortField(String sort) {
        return sort.equals("rate") ? "win_rate" : sort.equals("average") ? "average_elixir"
                : sort.equals("cycle") ? "four_card_cycle" : "usage";
    }

    /**
     * Keeps the first {@code limit} rows of the default order for the sort. When
     * flipped, only those rows are reversed, and rows missing the sort value stay last.
     */
    static List<JSONObject> window(JSONArray source, String sort, boolean flipped, int limit) {
        // Cuts the list to the top `limit` rows of the unflipped order first, so flipping never
        // brings in rows outside that set.
        List<JSONObject> ordered = sorted(source, sort, false);
        if (ordered.size() > limit) ordered = new ArrayList<>(ordered.subList(0, limit));
        if (!flipped) return ordered;

        String field = sortField(sort);
        List<JSONObject> visible = new ArrayList<>();
        List<JSONObject> unrated = new ArrayList<>();
        // Only rows with a value are reversed. With three rows at 60%, 40% and none, the flipped
        // result is 40%, 60%, then the row with no value.
        for (JSONObject entry : ordered) (entry.isNull(field) ? unrated : visible).add(entry);
        Collections.reverse(visible);
        visible.addAll(unrated);
        return visible;
    }

    /**
     * Drops null entries, and for "rate" also drops rows without eligible_winrate. The comparator
     * puts rows missing the field last in either direction, and orders by value in the chosen
     * direction. Ties go to more appearances first, then to the lexicographically smaller key,
     * which gives a total order.
     */
    static List<JSONObject> sorted(JSONArray source, String sort, boolean flipped) {
        List<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.optJSONObject(index);
            if (item != null && (!sort.equals("rate") || item.optBoolean("eligible_winrate"))) rows.add(item);
        }
        final String field = sortField(sort);
        final boolean ascending = (sort.equals("average") || sort.equals("cycle")) != flipped;
        rows.sort((first, second) -> {
            boolean firstMissing = first.isNull(field), secondMissing = second.isNull(field);
            // Missing values are decided before the direction is applied, so reversing never moves
            // them to the top.
            if (firstMissing != secondMissing) return firstMissing ? 1 : -1;
            int value = firstMissing ? 0
                    : Double.compare(first.optDouble(field), second.optDouble(field));
            // Negating the value comparison gives descending order. For usage 0.12 vs 0.08,
            // Double.compare returns 1, so the 0.12 row sorts first.
            if (!ascending) value = -value;
            if (value == 0) value = Long.compare(second.optLong("appearances"), first.optLong("appearances"));
            return value != 0 ? value : first.optString("key").compareTo(second.optString("key"));
        });
        return rows;
    }

    /**
     * Fills a page body with the sort control, totals and the rows for the current section. A mode
     * absent from the snapshot gets a short message and a link back to "全部". Decks render as
     * panels limited to 30. Cards render as numbered rows inside one outlined list. An empty
     * result shows a message that depends on whether the mode had any battles.
     */
    private void renderList(Page page) {
        JSONObject object = scope();
        if (object == null) {
            add(page.body, heading("当前快照尚未提供20胜挑战数据"), 40);
            add(page.body, action("查看全部模式", false, view -> { mode = "all"; rebuild(); }), 12);
            return;
        }
        LinearLayout summary = row();
        summary.setPadding(0, 0, 0, dp(6));
        // Stored in a field because sortChoices anchors its popup to this view, so the popup
        // always attaches to the control of the last rendered list.
        sortControl = label(sortLabel(), 13, INK);
        AppStyle.typography(sortControl, 13, 600);
        sortControl.setTextColor(INK);
        sortControl.setMinHeight(dp(48));
        sortControl.setGravity(Gravity.CENTER_VERTICAL);
        sortControl.setCompoundDrawablePadding(dp(8));
        sortControl.setCompoundDrawablesWithIntrinsicBounds(sortGlyph(ascending()), null, null, null);
        sortControl.setFocusable(true);
        sortControl.setContentDescription("排序，当前" + sortLabel() + "，"
                + (ascending() ? "从低到高" : "从高到低"));
        sortControl.setBackground(new RippleDrawable(
                ColorStateList.valueOf(AppStyle.dark ? 0x24ffffff : 0x14224d78),
                new InsetDrawable(outline(10), 0, dp(4), 0, dp(4)),
                new InsetDrawable(AppStyle.surface(activity, Color.WHITE, 10), 0, dp(4), 0, dp(4))));
        sortControl.setPadding(dp(12), 0, dp(14), 0);
        sortControl.setOnClickListener(view -> sortChoices());
        summary.addView(sortControl, new LayoutParams(-2, -2));
        TextView total = label(number(object.optLong("battles")) + "场对局 · "
                + number(object.optLong("players")) + "位玩家", 13, INK);
        AppStyle.typography(total, 13, 600);
        total.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        LayoutParams totalParams = new LayoutParams(0, -2, 1);
        totalParams.leftMargin = dp(12);
        summary.addView(total, totalParams);
        add(page.body, summary, 0);

        if (sort().equals("rate")) {
            add(page.body, note("胜率榜：至少100次有效胜负出场、5位有效胜负玩家，单人有效胜负占比≤40%。"), 10);
        }

        // Decks keep only the top 30 in the selected order. Reversing keeps
        // that same set and simply reverses those 30 rows.
        List<JSONObject> rows = section.equals("decks")
                ? window(object.optJSONArray(section), sort(), flipped(), 30)
                : sorted(object.optJSONArray(section), sort(), flipped());
        if (section.equals("decks")) {
            // Rank follows the unflipped order, independent of display direction.
            List<JSONObject> usageRows = window(object.optJSONArray(section),
                    sort(), false, 30);
            for (int index = 0; index < rows.size(); index++)
                add(page.body, deck(rows.get(index),
                        usageRows.indexOf(rows.get(index)) + 1), index == 0 ? 0 : 12);
        } else {
            LinearLayout header = row();
            header.setPadding(dp(12), 0, dp(12), 0);
            header.addView(label("卡牌与形态", 12, MUTED), new LayoutParams(0, -2, 1));
            String[] titles = {"胜率", "使用率"};
            for (int title = 0; title < 2; title++) {
                TextView value = label(titles[title], 12, MUTED);
                value.setGravity(Gravity.END);
                header.addView(value, new LayoutParams(dp(60), -2));
            }
            add(page.body, header, 20);
            LinearLayout list = column();
            list.setBackground(outline(12));
            for (int index = 0; index < rows.size(); index++) {
                if (index > 0) add(list, divider(), 0);
                add(list, card(rows.get(index), index + 1), 0);
            }
            // The outlined list is added only when it has rows, so an empty cards section shows
            // just the header and the empty message below.
            if (!rows.isEmpty()) add(page.body, list, 8);
        }
        if (rows.isEmpty()) {
            // With battles but no rows, the rate threshold must have removed every entry, so the
            // message explains that. A button then switches this section to usage and clears its
            // flip.
            boolean hadBattles = object.optLong("battles") > 0;
            add(page.body, heading(hadBattles ? "暂时排不出胜率榜"
                    : mode.equals("twenty_win") ? "当前统计期暂无20胜样本" : "这个模式暂无对局"), 40);
            add(page.body, note(hadBattles
                    ? modeLabel() + "已有对局，但没有结果同时满足胜率榜的三项条件。"
                    : "这次采样没有收集到所选模式的对局。"), 12);
            if (hadBattles) add(page.body, action("改按使用率排序", true, view -> {
                if (section.equals("decks")) { deckSort = "usage"; deckFlipped = false; }
                else { cardSort = "usage"; cardFlipped = false; }
                rebuild();
            }), 24);
            add(page.body, action("查看全部模式", false, view -> { mode = "all"; rebuild(); }), 12);
        }
    }

    /**
     * Records the tapped view on the page being left, so back() can return focus to it. Then it
     * pushes that page and shows the new detail.
     */
    private void open(String selection, JSONObject object, View trigger) {
        current.trigger = trigger;
        parents.addLast(current);
        current = detail(selection, object);
        show(current);
    }

    /**
     * Splits at the first colon only. The prefix picks the decks or cards array, and the rest is
     * the key. A card key such as "id:evolution" keeps its own colon. Returns null when the prefix
     * is missing, the mode has no scope, or no entry has that key.
     */
    private JSONObject find(String selection) {
        int position = selection.indexOf(':');
        JSONObject object = scope();
        if (position < 0 || object == null) return null;
        JSONArray values = object.optJSONArray(selection.startsWith("deck:") ? "decks" : "cards");
        String key = selection.substring(position + 1);
        for (int index = 0; index < values.length(); index++)
            if (values.optJSONObject(index).optString("key").equals(key)) return values.optJSONObject(index);
        return null;
    }

    /**
     * Builds a deck or card detail page under a note with the mode and date range. A deck shows
     * its title, a large preview, costs, detailed metrics and a win/loss line with an eligibility
     * tag. A card shows its art, counts, metrics and non-mirror win rate, then the ten most used
     * decks that contain it, with the focused card highlighted.
     */
    private Page detail(String selection, JSONObject item) {
        Page page = page(selection);
        LinearLayout body = page.body;
        add(body, note(modeLabel() + " · " + dates()), 0);
        if (selection.startsWith("deck:")) {
            LinearLayout panel = surface();
            add(panel, heading(deckTitle(item)), 0);
            View preview = preview(item, false);
            LayoutParams preview0 = new LayoutParams(-2, -2);
            preview0.gravity = Gravity.CENTER_HORIZONTAL;
            preview0.topMargin = dp(16);
            panel.addView(preview, preview0);
            add(panel, facts(item), 12);
            add(panel, divider(), 14);
            add(panel, metrics(item, false, true), 14);
            LinearLayout result = row();
            result.addView(note(results(item)), new LayoutParams(0, -2, 1));
            // Eligible decks say they met the ranking threshold. Others show the first threshold
            // they failed, as chosen by reason().
            TextView tag = sampleFlag(item.optBoolean("eligible_winrate")
                        ? "达到排名门槛" : reason(item),
                    item.optBoolean("eligible_winrate"));
            LayoutParams tag0 = new LayoutParams(-2, -2);
            tag0.leftMargin = dp(8);
            result.addView(tag, tag0);
            add(panel, result, 12);
            add(page.body, panel, 16);
        } else {
            LinearLayout panel = surface();
            LinearLayout top = row();
            top.addView(picture(item.optString("key")), new LayoutParams(dp(56), dp(84)));
            LinearLayout text = column();
            add(text, heading(item.optString("name")), 0);
            add(text, note(number(item.optLong("players")) + "位玩家使用 · "
                    + number(item.optLong("appearances")) + "次出场"), 8);
            LayoutParams text0 = new LayoutParams(0, -2, 1);
            text0.leftMargin = dp(16);
            top.addView(text, text0);
            add(panel, top, 0);
            add(panel, metrics(item, false), 20);
            add(panel, divider(), 16);
            LinearLayout clean = row();
            clean.addView(heading("非镜像胜率"), new LayoutParams(0, -2, 1));
            TextView value = label(percent(item, "clean_win_rate"), 20, ACCENT);
            AppStyle.typography(value, 20, 600);
            clean.addView(value);
            add(panel, clean, 16);
            add(panel, note("剔除对手也使用同卡同形态的对局，剩"
                    + number(item.optLong("clean_decided")) + "次有效出场。"
                    + (item.optBoolean("clean_small_sample") ? " 小样本，仅供参考。" : "")), 8);
            add(page.body, panel, 16);
            List<JSONObject> related = sorted(related(scope().optJSONArray("decks"),
                    item.optString("key")), "usage");
            // The card's own deck count may exceed the listed rows; only the first ten are shown.
            long relatedCount = relatedDeckCount(item, related.size());
            add(page.body, heading("包含这张卡的热门卡组"), 28);
            add(page.body, note(number(relatedCount) + "套"
                    + (relatedCount > 10 ? " · 前10套" : "")), 4);
            for (int index = 0; index < java.lang.Math.min(10, related.size()); index++)
                add(page.body, deck(related.get(index), index + 1, item.optString("key")), 12);
        }
        return page;
    }

    /** Prefers the snapshot's own deck count, falling back to the number of listed rows. */
    static long relatedDeckCount(JSONObject card, int listedRows) {
        return card.optLong("deck_count", listedRows);
    }

    /**
     * Collects every deck whose card list contains the key. The break ensures each deck is added
     * at most once, even if the key appears twice.
     */
    static JSONArray related(JSONArray decks, String key) {
        JSONArray related = new JSONArray();
        for (int index = 0; index < decks.length(); index++) {
            JSONObject deck = decks.optJSONObject(index);
            JSONArray cards = deck.optJSONArray("cards");
            for (int card = 0; card < cards.length(); card++)
                if (cards.optString(card).equals(key)) { related.put(deck); break; }
        }
        return related;
    }

    private View deck(JSONObject item, int rankNumber) { return deck(item, rankNumber, null); }

    /**
     * The pattern is anchored at the end of the name, so only a final full-width bracket ending in
     * "费" is removed.
     */
    private static String deckTitle(JSONObject item) {
        // Drops a trailing full-width cost suffix such as "（3.5费）".
        return item.optString("name").replaceFirst("（[^）]*费）$", "");
    }

    /**
     * Builds a clickable deck panel: a rank badge, a title that wraps only at separators, a
     * chevron, a compact single-row preview and the compact facts block. The tag "deck:key"
     * matches the selection string that open() uses. When focused is set, that card is outlined in
     * the preview and the other cards are dimmed.
     */
    private View deck(JSONObject item, int rankNumber, String focused) {
        LinearLayout panel = surface();
        panel.setClipChildren(false);
        panel.setPadding(dp(12), dp(13), dp(12), dp(12));
        LinearLayout header = row();
        header.setClipChildren(false);
        header.setMinimumHeight(dp(30));
        LayoutParams rank0 = new LayoutParams(-2, -2);
        rank0.rightMargin = dp(10);
        header.addView(rankBadge(rankNumber), rank0);
        TextView title = label(wrapTitle(deckTitle(item)), 15, INK);
        AppStyle.typography(title, 15, 650);
        lineHeight(title, 1.4f);
        header.addView(title, new LayoutParams(0, -2, 1));
        ImageView arrow = new ImageView(activity);
        arrow.setImageDrawable(icon("ic_chevron_down", MUTED));
        arrow.setRotation(-90);
        arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams arrow0 = new LayoutParams(dp(20), dp(20));
        arrow0.leftMargin = dp(8);
        header.addView(arrow, arrow0);
        add(panel, header, 0);
        add(panel, preview(item, true, focused), 8);
        add(panel, facts(item, true), 8);
        panel.setTag("deck:" + item.optString("key"));
        panel.setFocusable(true);
        panel.setBackground(clickableSurface());
        panel.setContentDescription("查看" + item.optString("name") + "卡组，"
                + number(item.optLong("appearances")) + "次出场");
        panel.setOnClickListener(view -> open("deck:" + item.optString("key"), item, view));
        return panel;
    }

    /**
     * Ranks 1–3 pick index rankNumber - 1 into the paired gradient and text-colour arrays. Higher
     * ranks use the accent colour on a soft fill. Tabular figures keep multi-digit ranks at the
     * same width.
     */
    private TextView rankBadge(int rankNumber) {
        // Gold, silver and bronze gradients for the top three ranks.
        int[][] colours = {{0xfff8dc86, 0xffe2a93b}, {0xffe6eaee, 0xffb3bcc6},
                {0xffefc09a, 0xffc7855a}};
        int[] glyph = {0xff5a3a00, 0xff34404c, 0xff5a2f12};
        TextView rank = new TextView(activity);
        rank.setText(String.valueOf(rankNumber));
        AppStyle.typography(rank, 14, 700);
        rank.setTextColor(rankNumber <= 3 ? glyph[rankNumber - 1] : ACCENT);
        rank.setGravity(Gravity.CENTER);
        rank.setMinWidth(dp(24));
        rank.setMinHeight(dp(24));
        lineHeight(rank, 1.15f);
        rank.setPadding(dp(6), 0, dp(6), 0);
        rank.setFontFeatureSettings("tnum");
        rank.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        GradientDrawable fill;
        if (rankNumber <= 3) {
            fill = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colours[rankNumber - 1]);
        } else {
            fill = AppStyle.surface(activity, AppStyle.ACCENT_SOFT, 8);
        }
        fill.setCornerRadius(dp(8));
        rank.setBackground(fill);
        return rank;
    }

    /**
     * Joins the characters of each clause with word joiners, so a title only
     * breaks at its " · " separators.
     */
    private static String wrapTitle(String input) {
        StringBuilder output = new StringBuilder();
        String[] clauses = input.split(" · ");
        for (int clause = 0; clause < clauses.length; clause++) {
            if (clause > 0) output.append(" ·\u00a0");
            int[] codePoints = clauses[clause].codePoints().toArray();
            for (int index = 0; index < codePoints.length; index++) {
                if (index > 0) output.append('\u2060');
                output.appendCodePoint(codePoints[index]);
            }
        }
        return output.toString();
    }

    /**
     * Sets an exact line height of text size times multiplier. From API 28 it turns off fallback
     * spacing and calls setLineHeight. Older versions add the difference between the target and
     * the font's natural line height as extra spacing.
     */
    private void lineHeight(TextView text, float multiplier) {
        int height = Math.round(text.getTextSize() * multiplier);
        if (Build.VERSION.SDK_INT >= 28) {
            text.setFallbackLineSpacing(false);
            text.setLineHeight(height);
        } else {
            text.setLineSpacing(height - text.getPaint().getFontMetricsInt(null), 1);
        }
    }

    /**
     * One row of the cards list: rank, small art, name with appearance and player counts, then
     * fixed 60dp columns for win rate and usage that line up with the header renderList builds. A
     * "小样本" note appears when decided is below 100.
     */
    private View card(JSONObject item, int rankNumber) {
        LinearLayout row = row();
        row.setMinimumHeight(dp(80));
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.addView(label(String.valueOf(rankNumber), 11, MUTED), new LayoutParams(dp(20), -2));
        row.addView(picture(item.optString("key"), 2), new LayoutParams(dp(34), dp(51)));
        LinearLayout text = column();
        text.setPadding(dp(8), 0, dp(4), 0);
        TextView name = label(item.optString("name"), 13, INK);
        AppStyle.typography(name, 13, 600);
        add(text, name, 0);
        add(text, label(number(item.optLong("appearances")) + "次 · "
                        + number(item.optLong("players")) + "位玩家"
                        + (item.optLong("decided") < 100 ? " · 小样本" : ""), 11, MUTED), 4);
        row.addView(text, new LayoutParams(0, -2, 1));
        String[] keys = {"win_rate", "usage"};
        for (String key : keys) {
            TextView value = label(percent(item, key), 13,
                    key.equals("win_rate") ? INK : MUTED);
            AppStyle.typography(value, 13, key.equals("win_rate") ? 500 : 400);
            value.setFontFeatureSettings("tnum");
            value.setGravity(Gravity.END);
            row.addView(value, new LayoutParams(dp(60), -2));
        }
        row.setBackground(ripple(null));
        row.setTag("card:" + item.optString("key"));
        row.setFocusable(true);
        row.setContentDescription("查看" + item.optString("name") + "单卡环境");
        row.setOnClickListener(view -> open("card:" + item.optString("key"), item, view));
        return row;
    }
    private View preview(JSONObject item, boolean compact) { return preview(item, compact, null); }

    /**
     * Lays out exactly eight cards. Compact mode uses one row of eight; detail uses two rows of
     * four, capped at 248dp wide. Cards whose picture tag is 0 move ahead of those tagged 1.
     * List.sort is stable, so deck order is kept within each group.
     */
    private View preview(JSONObject item, boolean compact, String focused) {
        LinearLayout wrapper = new LinearLayout(activity) {
            @Override protected void onMeasure(int width, int height) {
                if (!compact) width = MeasureSpec.makeMeasureSpec(Math.min(
                        MeasureSpec.getSize(width), dp(248)), MeasureSpec.EXACTLY);
                super.onMeasure(width, height);
            }
        };
        wrapper.setOrientation(VERTICAL);
        wrapper.setClipChildren(false);
        wrapper.setTag(compact ? "deck-preview-compact" : "deck-preview-detail");
        JSONArray deckCards = item.optJSONArray("cards");
        List<View> cards = new ArrayList<>();
        for (int index = 0; index < 8; index++) {
            String key = deckCards.optString(index);
            View card = picture(key, compact ? 0 : 1);
            if (focused != null) {
                if (focused.equals(key)) {
                    GradientDrawable outline = AppStyle.surface(activity, 0, 4);
                    outline.setStroke(dp(2), ACCENT);
                    card.setForeground(outline);
                    card.setContentDescription(card.getContentDescription() + "，当前单卡");
                } else card.setAlpha(0.45f);
            }
            cards.add(card);
        }
        // Views without an Integer tag, such as text fallbacks, count as 1 and sort with plain
        // cards.
        cards.sort(Comparator.comparingInt(card -> card.getTag() instanceof Integer
                ? (Integer) card.getTag() : 1));
        int columns = compact ? 8 : 4;
        for (int rowIndex = 0; rowIndex < 8 / columns; rowIndex++) {
            LinearLayout line = row();
            line.setClipChildren(false);
            if (rowIndex > 0) line.setPadding(0, dp(8), 0, 0);
            for (int column = 0; column < columns; column++) {
                LayoutParams params = new LayoutParams(0, -2, 1);
                if (column > 0) params.leftMargin = dp(2);
                line.addView(cards.get(rowIndex * columns + column), params);
            }
            wrapper.addView(line);
        }
        return wrapper;
    }

    private View picture(String key) { return picture(key, 1); }

    /**
     * Turns a card key into a view at one of three sizes. Keys beginning with "159" load a PNG
     * from assets, cached in towers and decoded at half resolution. Other keys must be
     * "id:evolution" with evolution up to 2 and known art, or the name is shown as plain text. Any
     * parse or lookup failure also falls back to the name label.
     */
    private View picture(String key, int size) {
        JSONObject card = report.optJSONObject("cards").optJSONObject(key);
        String name = card == null ? key : card.optString("name", key);
        if (key.startsWith("159")) {
            ImageView tower = new ImageView(activity);
            tower.setScaleType(ImageView.ScaleType.FIT_CENTER);
            tower.setContentDescription(name);
            try {
                Bitmap bitmap = towers.get(key);
                if (bitmap == null) {
                    try (InputStream input = activity.getAssets().open(
                            "environment/" + key.replace(':', '-') + ".png")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                        towers.put(key, bitmap);
                    }
                }
                tower.setImageBitmap(bitmap);
                return tower;
            } catch (IOException ignored) {
                return label(name, 12, MUTED);
            }
        }
        try {
            int id = Integer.parseInt(key.split(":")[0]);
            int evolution = Integer.parseInt(key.split(":")[1]);
            JSONObject data = new JSONObject()
                    .put("d", id)
                    .put("el", evolution);
            BattleCardView cardView = new BattleCardView(activity);
            if (evolution > 2 || BattleCardView.info(data).optString(evolution == 2 ? "hero"
                    : evolution == 1 ? "evolution" : "base").isEmpty())
                return label(name, 12, MUTED);
            FrameLayout frame = new FrameLayout(activity) {
                // Widens the card art and shifts it up and left, showing only its middle.
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    int width = MeasureSpec.getSize(widthSpec);
                    View artwork = getChildAt(0);
                    ViewGroup.LayoutParams parameters = artwork.getLayoutParams();
                    parameters.width = Math.round(width * 1.25f);
                    artwork.setTranslationX(-width * 0.125f);
                    artwork.setTranslationY(-width * 0.4593f);
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                            Math.round(width * 1.2713f), MeasureSpec.EXACTLY));
                }
            };
            frame.setClipChildren(false);
            boolean champion = "Champion".equals(BattleCardView.info(data).optString("rarity"));
            cardView.bindCard(data, false);
            cardView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            frame.addView(cardView, new FrameLayout.LayoutParams(-1, -2));
            // Champions, evolutions and heroes sort ahead of plain cards.
            frame.setTag(evolution <= 0 && !champion ? 1 : 0);
            // The elixir stamp is drawn only when the card has a cost and the snapshot says its
            // costs come from official battle logs or match the rules. Otherwise no cost is shown
            // on the art.
            if (card != null && !card.isNull("cost")
                    && ("official_battlelog.elixirCost".equals(info().optString("costs_source"))
                    || info().optJSONObject("rules").optBoolean("costs_match_rules"))) {
                if (elixir == null) {
                    try (InputStream input = activity.getAssets()
                            .open("environment/elixir.png")) {
                        elixir = BitmapFactory.decodeStream(input);
                    }
                }
                String text = card.optString("cost");
                View stamp = new View(activity) {
                    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    @Override protected void onDraw(Canvas canvas) {
                        canvas.drawBitmap(elixir, null, new Rect(0, 0, getWidth(),
                                getHeight()), paint);
                        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
                        paint.setTextSize(getWidth() * .53f);
                        paint.setTextAlign(Paint.Align.CENTER);
                        // Centres the digits vertically around 62% of the stamp height. Ascent is
                        // negative, so subtracting half of ascent plus descent moves the baseline
                        // down by half the text height.
                        float baseline = getHeight() * .62f
                                - (paint.ascent() + paint.descent()) / 2;
                        // An outline stroke is drawn first and the white fill on top, so the
                        // digits stay readable over the bitmap.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(dp(1));
                        paint.setColor(0xff3b0a4d);
                        canvas.drawText(text, getWidth() / 2f, baseline, paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(0xffffffff);
                        canvas.drawText(text, getWidth() / 2f, baseline, paint);
                    }
                };
                // Stamp width, height and outward offset for each picture size.
                int[] geometry = {17, 20, 5, 28, 33, 7, 19, 22, 4};
                // Each size uses three consecutive entries. Size 2 reads indexes 6–8, giving a
                // 19×22dp stamp pulled 4dp up and left past the art's corner.
                int base = size * 3;
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        dp(geometry[base]), dp(geometry[base + 1]), Gravity.TOP | Gravity.START);
                params.leftMargin = params.topMargin = -dp(geometry[base + 2]);
                frame.addView(stamp, params);
            }
            frame.setContentDescription((evolution == 1 ? "觉醒"
                    : evolution == 2 ? "英雄" : champion ? "勇士" : "") + name);
            return frame;
        } catch (Exception ignored) {
            return label(name, 12, MUTED);
        }
    }

    private View facts(JSONObject item) { return facts(item, false); }

    /**
     * Builds the facts block: a divider, then the tower picture with its name, and a column of
     * cost values that wraps as a flow. In compact mode it also shows a sample warning tag and the
     * inline metrics line. A font scale above 1.15 enlarges the tower and its label.
     */
    private View facts(JSONObject item, boolean compact) {
        LinearLayout outer = column();
        outer.setClipChildren(false);
        add(outer, divider(), 0);
        LinearLayout grid = row();
        grid.setTag("environment-facts");
        grid.setGravity(Gravity.TOP);
        boolean accessibility = getResources().getConfiguration().fontScale > 1.15f;
        LinearLayout tower = column();
        tower.addView(picture(item.optString("tower")),
                new LayoutParams(dp(accessibility ? 29 : 25), dp(accessibility ? 38 : 33)));
        JSONObject towerCard = report.optJSONObject("cards").optJSONObject(item.optString("tower"));
        TextView towerName = label(towerCard == null ? "塔兵未知" : towerCard.optString("name"),
                accessibility ? 13 : 11, ACCENT);
        AppStyle.typography(towerName, accessibility ? 13 : 11, 650);
        towerName.setTextSize(2, accessibility ? 12.5f : 10.5f);
        towerName.setSingleLine();
        lineHeight(towerName, 1.15f);
        LayoutParams name0 = new LayoutParams(-2, -2);
        name0.topMargin = dp(2);
        tower.addView(towerName, name0);
        grid.addView(tower, new LayoutParams(-2, -2));
        LinearLayout costs = column();
        costs.setGravity(Gravity.TOP);
        // Flow layout: children wrap onto a new row when the width runs out.
        ViewGroup costGrid = new ViewGroup(activity) {
            // Measuring and layout use the same wrap rule: 12dp between items and 2dp between
            // rows. With 200px available and items 120px and 90px wide, the second item starts a
            // new row because 132 + 90 > 200.
            @Override protected void onMeasure(int width, int height) {
                int available = MeasureSpec.getSize(width);
                int x = 0, y = 0, rowHeight = 0;
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // The x > 0 check keeps an item wider than the row on the current line, so it
                    // never leaves an empty row above it.
                    if (x > 0 && x + child.getMeasuredWidth() > available) {
                        y += rowHeight + dp(2);
                        x = rowHeight = 0;
                    }
                    x += child.getMeasuredWidth() + dp(12);
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                setMeasuredDimension(available, y + rowHeight);
            }
            @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int x = 0, y = 0, rowHeight = 0;
                for (int index = 0; index < getChildCount(); index++) {
                    View child = getChildAt(index);
                    if (x > 0 && x + child.getMeasuredWidth() > right - left) {
                        y += rowHeight + dp(2);
                        x = rowHeight = 0;
                    }
                    child.layout(x, y, x + child.getMeasuredWidth(),
                            y + child.getMeasuredHeight());
                    x += child.getMeasuredWidth() + dp(12);
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
            }
        };
        String[] costKeys = {"average_elixir", "four_card_cycle"};
        String[] costTitles = {"均费", "最低过牌圣水"};
        String[] glyphNames = {"ic_environment_elixir", "ic_environment_cycle"};
        for (int index = 0; index < costKeys.length; index++) {
            String string = cost(item, costKeys[index]);
            TextView value = label("", 12, MUTED);
            lineHeight(value, 1.2f);
            value.setText(valued(costTitles[index] + " ", string));
            Drawable glyph = activity.getDrawable(getResources().getIdentifier(
                    glyphNames[index], "drawable", activity.getPackageName())).mutate();
            // The average-cost glyph is replaced by the elixir bitmap when the asset opens. If the
            // asset read fails, the vector glyph stays.
            if (index == 0) {
                try (InputStream input = activity.getAssets()
                        .open("environment/elixir.png")) {
                    if (elixir == null) elixir = BitmapFactory.decodeStream(input);
                    glyph = new BitmapDrawable(getResources(), elixir);
                } catch (IOException ignored) { }
            }
            glyph.setBounds(0, 0, dp(index == 0 ? 16 : 20), dp(index == 0 ? 18 : 20));
            value.setCompoundDrawables(glyph, null, null, null);
            value.setCompoundDrawablePadding(dp(4));
            value.setTag("environment-cost:" + costKeys[index]);
            value.setContentDescription(costTitles[index] + "，"
                    + (string.equals("—") ? "暂未核实" : string));
            costGrid.addView(value, new ViewGroup.LayoutParams(-2, -2));
        }
        // Only compact list panels carry the ineligibility tag here. The detail page shows it next
        // to the results line instead.
        if (compact && !item.optBoolean("eligible_winrate"))
            costGrid.addView(sampleFlag(reason(item), false),
                    new ViewGroup.LayoutParams(-2, -2));
        add(costs, costGrid, 0);
        if (compact) add(costs, metrics(item, true), accessibility ? 5 : 4);
        LayoutParams costs0 = new LayoutParams(0, -2, 1);
        costs0.leftMargin = dp(10);
        costs0.gravity = Gravity.CENTER_VERTICAL;
        grid.addView(costs, costs0);
        add(outer, grid, 8);
        return outer;
    }

    /**
     * Renders prefix in the muted colour and value in ink. The value gets weight 600 through a
     * TypefaceSpan on API 28 and later, or bold on older versions.
     */
    private CharSequence valued(String prefix, String value) {
        SpannableStringBuilder text = new SpannableStringBuilder(prefix);
        text.setSpan(new ForegroundColorSpan(MUTED), 0, text.length(), 0);
        int start = text.length();
        text.append(value);
        text.setSpan(new ForegroundColorSpan(INK), start, text.length(), 0);
        Object weight = Build.VERSION.SDK_INT >= 28
                ? new TypefaceSpan(Typeface.create(Typeface.create("sans-serif",
                        Typeface.NORMAL), 600, false))
                : new StyleSpan(Typeface.BOLD);
        text.setSpan(weight, start, text.length(), 0);
        return text;
    }

    private TextView sampleFlag(String status, boolean eligible) {
        TextView view = label(status, 10, eligible ? ACCENT : (AppStyle.dark ? 0xffecd09a : 0xff8a5a18));
        view.setPadding(dp(5), dp(2), dp(5), dp(2));
        view.setBackground(AppStyle.surface(activity,
                eligible ? AppStyle.ACCENT_SOFT : (AppStyle.dark ? 0xff47381f : 0xfffcf2df), 4));
        return view;
    }

    /**
     * A deck with no decided games shows "—". Otherwise it shows its sampled win rate whether or
     * not it passed the ranking threshold.
     */
    static String sampledWinrate(JSONObject item) {
        return item.optLong("decided") == 0 ? "—" : percent(item, "win_rate");
    }

    /**
     * List panels hide the win rate of ineligible rows and show "暂不展示".
     */
    static String listedWinrate(JSONObject item) {
        return item.optBoolean("eligible_winrate")
                ? percent(item, "win_rate") : "暂不展示";
    }

    private View metrics(JSONObject item, boolean compact) {
        return metrics(item, compact, compact);
    }

    /**
     * Compact mode shows appearances, listed win rate and usage. At normal font scale they share
     * one line of "title：value" pieces split by 1dp rules. At a large font scale they become
     * stacked columns. The full layout shows win rate, usage and appearances. For decks the win
     * rate is the sampled one, shown even when the deck is ineligible.
     */
    private View metrics(JSONObject item, boolean compact, boolean deckContext) {
        LinearLayout row = row();
        row.setTag("environment-metrics");
        if (compact) row.setGravity(Gravity.TOP);
        String[] values = new String[3];
        if (compact) {
            values[0] = number(item.optLong("appearances"));
            values[1] = listedWinrate(item);
            values[2] = percent(item, "usage");
        } else {
            values[0] = deckContext ? sampledWinrate(item) : percent(item, "win_rate");
            values[1] = percent(item, "usage");
            values[2] = number(item.optLong("appearances"));
        }
        String[] titles = compact ? new String[]{"出场次数", "胜率", "使用率"}
                : new String[]{deckContext ? "已采样对局胜率" : "胜率", "使用率", "出场次数"};
        boolean large = compact && getResources().getConfiguration().fontScale > 1.15f;
        for (int index = 0; index < values.length; index++) {
            if (compact && !large) {
                if (index > 0) {
                    View split = new View(activity);
                    split.setBackgroundColor(LINE);
                    split.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    LayoutParams rule = new LayoutParams(dp(1), dp(12));
                    rule.leftMargin = rule.rightMargin = dp(8);
                    row.addView(split, rule);
                }
                TextView value = label("", 12, MUTED);
                lineHeight(value, 1.2f);
                value.setText(valued(titles[index] + "：", values[index]));
                value.setFontFeatureSettings("tnum");
                row.addView(value, new LayoutParams(-2, -2));
                continue;
            }
            LinearLayout metric = column();
            TextView value = label(values[index], large ? 14 : 18, INK);
            AppStyle.typography(value, large ? 14 : 18, 600);
            value.setFontFeatureSettings("tnum");
            if (large) lineHeight(value, 1.25f);
            add(metric, value, 0);
            TextView title = label(titles[index], 11, MUTED);
            if (large) lineHeight(title, 1.2f);
            add(metric, title, large ? 1 : 4);
            if (large) metric.setTag(titles[index] + "：" + values[index]);
            LayoutParams parameters = new LayoutParams(0, -2,
                    large && index == 0 ? 1.25f : 1f);
            row.addView(metric, parameters);
        }
        return row;
    }

    /**
     * decided_players falls back to players when absent. Draws appear only when non-zero.
     */
    static String results(JSONObject item) {
        return number(item.optLong("wins")) + "胜 · " + number(item.optLong("losses")) + "负"
                + (item.optLong("draws") == 0 ? "" : " · " + number(item.optLong("draws")) + "平")
                + " · " + number(item.optLong("decided_players", item.optLong("players")))
                + "位有效胜负玩家 · 最大单人有效胜负占比 "
                + percent(item, "max_decided_player_share");
    }

    /**
     * Checks in order and returns the first failure. With decided 150 and decided_players 3, the
     * result is "玩家数较少". Only when both counts pass does it blame the single-player share.
     */
    static String reason(JSONObject item) {
        if (item.optLong("decided") < 100) return "小样本";
        if (item.optLong("decided_players", item.optLong("players")) < 5) return "玩家数较少";
        return "单人占比较高";
    }

    private Drawable sortGlyph(boolean ascending) {
        return icon(ascending ? "ic_environment_sort_up" : "ic_environment_sort_down", ACCENT);
    }

    /**
     * Tapping the control while the popup is open closes it. Otherwise it builds a focusable popup
     * anchored under sortControl, with one option per entry in SORTS.
     */
    private void sortChoices() {
        if (sortMenu != null && sortMenu.isShowing()) { sortMenu.dismiss(); return; }
        LinearLayout menu = column();
        menu.setPadding(dp(6), dp(6), dp(6), dp(6));
        sortMenu = new PopupWindow(menu, dp(188), -2, true);
        sortMenu.setBackgroundDrawable(outline(14));
        sortMenu.setElevation(dp(8));
        sortMenu.setOutsideTouchable(true);
        fillSortOptions(menu);
        sortMenu.showAsDropDown(sortControl, 0, 0);
    }

    /**
     * Tapping the active option flips the direction. It refills only the current page body and
     * scrolls to the top, then redraws the options in place, so the popup stays open. Choosing
     * another sort stores it for this section with the flip cleared, then rebuild() closes the
     * popup.
     */
    private void fillSortOptions(LinearLayout menu) {
        menu.removeAllViews();
        for (int index = 0; index < SORTS.length; index++) {
            String value = SORTS[index];
            boolean selected = sort().equals(value);
            LinearLayout option = row();
            option.setMinimumHeight(dp(48));
            option.setPadding(dp(12), 0, dp(12), 0);
            option.setFocusable(true);
            option.setSelected(selected);
            TextView name = label(SORT_LABELS[index], 14,
                    selected ? ACCENT : INK);
            AppStyle.typography(name, 14, selected ? 650 : 500);
            option.addView(name, new LayoutParams(0, -2, 1));
            if (selected) {
                TextView hint = label(ascending() ? "低→高" : "高→低", 12, ACCENT);
                AppStyle.typography(hint, 12, 500);
                option.addView(hint, new LayoutParams(-2, -2));
                ImageView glyph = new ImageView(activity);
                glyph.setImageDrawable(sortGlyph(ascending()));
                glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LayoutParams glyph0 = new LayoutParams(dp(16), dp(16));
                glyph0.leftMargin = dp(6);
                option.addView(glyph, glyph0);
            }
            option.setBackground(ripple(AppStyle.surface(activity,
                    selected ? AppStyle.ACCENT_SOFT : 0, 9)));
            option.setContentDescription(SORT_LABELS[index] + (selected
                    ? "，" + (ascending() ? "从低到高" : "从高到低") + "，再点一次倒序" : "，切换排序"));
            option.setOnClickListener(view -> {
                if (value.equals(sort())) {
                    if (section.equals("decks")) deckFlipped = !deckFlipped;
                    else cardFlipped = !cardFlipped;
                    current.body.removeAllViews();
                    renderList(current);
                    current.scroll.scrollTo(0, 0);
                    fillSortOptions(menu);
                    return;
                }
                if (section.equals("decks")) { deckSort = value; deckFlipped = false; }
                else { cardSort = value; cardFlipped = false; }
                rebuild();
            });
            add(menu, option, 0);
        }
    }

    /**
     * Builds the explanation sheet from snapshot meta: sampling strategy chosen by players_source,
     * mode coverage, formulas, thresholds, time range by period_basis, rule relationship by
     * statistics_basis, and cost source. Each section becomes a heading and a body text.
     */
    private void source() {
        LinearLayout panel = sheet("数据来源与统计说明");
        JSONObject observed = info().optJSONObject("last_run");
        String source = info().optString("players_source");
        String strategy = source.equals("global_pol_seeds_and_mode_opponents_round_80_20")
                ? "从全球皇室征程种子和已见模式对手中选人，按各模式近7日缺口分配每轮名额，按8:2穿插跟踪与探索，每轮最多查询300位玩家，统计对局双方。"
                : source.equals("global_pol_seeds_and_mode_opponents_daily_80_20")
                ? "从全球皇室征程种子和已见模式对手中选人，每日固定跟踪与探索名单，每小时最多查询300位玩家，统计对局双方。"
                : "按本快照记录的采集范围主动读取玩家近期战绩，统计对局双方。";
        boolean realSource = "observed_battles".equals(info().optString("statistics_basis"));
        String[][] sections = {
                {"真实主动采样", "来源为 Supercell 官方 Clash Royale API。" + strategy
                        + "该轮成功读取" + observed.optInt("succeeded_players")
                        + "位玩家，取得" + number(observed.optLong("raw_records"))
                        + "条原始记录；重复、范围外和无法确认的活动不混入统计。同一位玩家只查询一次，参与者人数可能超过300人。"},
                {"全部与五种模式", "全部为皇室征程、天梯、经典挑战、终极挑战和20胜挑战的并集，每场对局只计一次。20胜挑战与终极挑战独立统计；五种模式互不重叠，玩家和卡组可能跨模式出现，人数不能直接相加。旧快照可能尚未提供20胜挑战。采样配额会影响模式比例，不代表全服模式热度。排除友谊、休闲、2v2和特殊活动。"},
                {"数字怎么计算", "已采样对局胜率＝胜场÷（胜场＋负场），平局单列。已采样对局使用率＝该卡组或单卡形态的出场次数÷当前范围双方总出场次数，每局计两次。非镜像胜率剔除对手也使用同卡同形态的对局，采用独立的有效胜负分母。"},
                {"排序与样本门槛", "使用率默认从高到低，列表保留出场次数。卡组列表只显示当前排序的前30套；再次点击当前排序可倒序，卡组倒序只翻转这30套，名次保持不变；卡组与单卡分别记住排序。胜率榜同时要求100次有效胜负出场、至少5位有效胜负玩家、单一玩家有效胜负占比不超过40%。卡组列表未达门槛时胜率暂不展示，详情仍保留已采样对局胜率与原始胜负。门槛不保证代表全服。"},
                {"时间与样本范围", "快照时刻为北京时间" + date(info().optString("as_of"), "yyyy-MM-dd HH:mm")
                        + "；本范围只纳入" + date(info().optString("effective_until"), "yyyy-MM-dd HH:mm")
                        + "之前的对局；最近成功取回战绩为"
                        + date(info().optString("last_successful_fetch_at",
                                info().optString("as_of")), "yyyy-MM-dd HH:mm") + "。"
                        + ("rolling".equals(info().optString("period_basis"))
                                ? (realSource ? "本页展示" : "本页请求范围为")
                                + "快照时刻之前的"
                                + (period.equals("week") ? "7天"
                                : period.equals("three") ? "3天" : "24小时")
                                + (realSource ? "滚动样本。"
                                : "，实际样本范围受历史规则窗口限制。")
                                + "每6小时生成一次，校验完成后发布；进入本页或回到 App 时检查更新，失败继续展示上一份快照。"
                                : "complete_days".equals(info().optString("period_basis"))
                                ? (realSource ? "本页展示" : "本页请求范围为") + "快照零点之前的"
                                + (period.equals("week") ? 7 : period.equals("three") ? 3 : 1)
                                + (realSource ? "个完整自然日。"
                                : "个完整自然日，实际样本范围受历史规则窗口限制。")
                                + "此份为每日快照；进入本页或回到 App 时检查更新，失败继续展示上一份快照。"
                                : "此份为包内历史快照，日期包含统计当天。联网取得晚于包内组的有效快照后会自动替换。")
                        + "样本不代表完整收齐。"},
                {"与国服规则的关系", realSource
                        ? "国际服实际采样可能跨越游戏更新，不代表单一版本的胜率。历史规则记录仅供参考，国服完整卡池、槽位、模式限制和运行时机制尚未证实等价，不能作为国服胜率。"
                        : "规则窗口内的国际服参考数据。国服部分卡牌核心参数已核对，完整卡池、槽位、模式限制和运行时机制尚未证实等价，不能作为国服胜率。"},
                {"中文名称与费用", "按卡牌ID及形态辨认，完整八卡、形态及塔兵分别统计；标题不作为卡组身份。"
                        + ("official_battlelog.elixirCost".equals(info().optString("costs_source"))
                        ? "费用取自本统计窗口内官方对局返回的单卡圣水费用。均费为八张卡费用的平均值；最低过牌圣水为四张最低费用之和，不含塔兵或英雄技能费用。缺失或同一形态费用冲突时显示“—”。"
                        : "当前费用与规则窗口的对应关系尚未核实，均费与最低过牌显示“—”。")}
        };
        for (int index = 0; index < sections.length; index++) {
            add(panel, heading(sections[index][0]), index == 0 ? 8 : 24);
            TextView body = label(sections[index][1], 14, MUTED);
            body.setLineSpacing(dp(4), 1.1f);
            add(panel, body, 8);
        }
        showSheet();
    }

    /**
     * Closes any previous sheet first, so only one dialog exists. Returns the scrollable content
     * column, not the outer panel, so callers add only body content below the title bar.
     */
    private LinearLayout sheet(String title) {
        closeSheet();
        sheet = new Dialog(activity, AppStyle.dark
                ? android.R.style.Theme_Material_Dialog_NoActionBar
                : android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        LinearLayout panel = column();
        panel.setPadding(dp(20), dp(12), dp(20), dp(24));
        panel.setBackground(AppStyle.surface(activity, AppStyle.SOFT, 20));
        LinearLayout bar = row();
        TextView heading = label(title, 18, INK);
        AppStyle.typography(heading, 18, 600);
        bar.addView(heading, new LayoutParams(0, -2, 1));
        ImageButton close = iconButton("ic_mode_close", "关闭", view -> closeSheet());
        bar.addView(close, new LayoutParams(dp(48), dp(48)));
        panel.addView(bar);
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = column();
        scroll.addView(content);
        panel.addView(scroll, new LayoutParams(-1, -2));
        sheet.setContentView(panel);
        return content;
    }

    /**
     * Window settings are applied after show() because the dialog window is set up by then. The
     * height cap runs after layout. On a 2000px-tall display a sheet taller than 1640px is limited
     * to 1640px, and the ScrollView inside scrolls the rest.
     */
    private void showSheet() {
        sheet.show();
        Window window = sheet.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(-1, -2);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.35f);
        window.setNavigationBarColor(AppStyle.SOFT);
        // Caps very tall sheets at 82% of the screen height.
        window.getDecorView().post(() -> {
            if (sheet == null || !sheet.isShowing()) return;
            int limit = Math.round(getResources().getDisplayMetrics().heightPixels * .82f);
            if (window.getDecorView().getHeight() > limit)
                window.setLayout(-1, limit);
        });
    }

    /**
     * Groups thousands with commas, so 12345 becomes "12,345".
     */
    private static String number(long value) { return String.format(Locale.CHINA, "%,d", value); }
    /**
     * Treats the stored value as a fraction: 0.5234 becomes "52.3%". A missing or JSON null value
     * shows "—".
     */
    static String percent(JSONObject item, String key) {
        return item.isNull(key) ? "—" : String.format(Locale.CHINA, "%.1f%%",
                item.optDouble(key) * 100);
    }

    /**
     * One decimal place, so 3.5 shows as "3.5". A missing or JSON null cost shows "—".
     */
    private static String cost(JSONObject item, String key) {
        return item.isNull(key) ? "—"
                : String.format(Locale.CHINA, "%.1f", item.optDouble(key));
    }

    private int dp(int value) { return AppStyle.dp(activity, value); }
    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(VERTICAL);
        return layout;
    }
    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    /**
     * The opaque white mask limits the ripple to the view bounds when content is null.
     */
    private Drawable ripple(Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(AppStyle.dark
                ? 0x24ffffff : 0x14224d78), content, AppStyle.surface(activity, Color.WHITE, 0));
    }

    /**
     * Soft fill with a 1dp line-coloured border. Most panels and the sort popup share it.
     */
    private Drawable outline(int radius) {
        GradientDrawable drawable = AppStyle.surface(activity, AppStyle.SOFT, radius);
        drawable.setStroke(dp(1), LINE);
        return drawable;
    }

    private Drawable clickableSurface() {
        return ripple(outline(12));
    }

    private Drawable icon(String name, int color) {
        Drawable source = activity.getDrawable(getResources().getIdentifier(
                name, "drawable", activity.getPackageName()));
        // Tint an owned state, never the cached Drawable.
        Drawable drawable = source.mutate();
        drawable.setTint(color);
        return drawable;
    }

    private ImageButton iconButton(String name, String description, View.OnClickListener action) {
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(icon(name, INK));
        button.setContentDescription(description);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(
                AppStyle.dark ? 0x24ffffff : 0x14182531),
                AppStyle.surface(activity, 0, 24), null));
        button.setOnClickListener(action);
        return button;
    }

    private View divider() {
        // Always measures 1dp tall at the full given width, whatever the layout params.
        View line = new View(activity) {
            @Override protected void onMeasure(int width, int height) {
                setMeasuredDimension(MeasureSpec.getSize(width), dp(1));
            }
        };
        line.setBackgroundColor(LINE);
        return line;
    }

    private LinearLayout surface() {
        LinearLayout panel = column();
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));
        panel.setBackground(outline(12));
        return panel;
    }

    /**
     * Base text factory: weight 400, given size and colour, and 3dp extra line spacing. Other
     * helpers override the weight afterwards.
     */
    private TextView label(String text, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(text);
        AppStyle.typography(view, size, 400);
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1);
        return view;
    }

    private TextView note(String text) { return label(text, 13, MUTED); }
    private TextView heading(String text) {
        TextView view = label(text, 16, INK);
        AppStyle.typography(view, 16, 600);
        return view;
    }

    /**
     * A primary action uses the accent button background with ON_ACCENT text and is marked
     * selected. Both kinds keep a 48dp minimum touch height.
     */
    private TextView action(String text, boolean primary, View.OnClickListener action) {
        TextView view = label(text, 14, primary ? AppStyle.ON_ACCENT : INK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(10), dp(8), dp(10));
        view.setMinHeight(dp(48));
        view.setBackground(AppStyle.button(activity, primary));
        view.setFocusable(true);
        view.setSelected(primary);
        view.setOnClickListener(action);
        return view;
    }

    /**
     * Adds child at full width and wrapped height, with the top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int topDp) {
        LayoutParams parameters = new LayoutParams(-1, -2);
        parameters.topMargin = dp(topDp);
        parent.addView(child, parameters);
    }

    /**
     * A built page: its view tree, the body filled by renderList or detail, its scroll view for
     * saving offsets, and the selection string ("" for the list, otherwise "deck:key" or
     * "card:key"). trigger is set only when a detail is opened from this page, and back() uses it
     * to restore focus.
     */
    private static final class Page {
        final LinearLayout root, body;
        final ScrollView scroll;
        final String selection;
        View trigger;
        Page(LinearLayout root, LinearLayout body, ScrollView scroll, String selection) {
            this.root = root; this.body = body; this.scroll = scroll; this.selection = selection;
        }
    }
}
