/*
 * Builds the update screens in code, with no layout files. The constructor sets a header, a body
 * that scrolls and a footer fixed below it as the activity's content. Instance helpers add text,
 * bullets, branding, dividers and transfer panels to the body, and buttons and status lines to the
 * footer, so calling order sets the visual order. Static helpers format byte sizes, build progress
 * or failure panels, classify the active network, ask before downloading on a metered network, and
 * pass install steps to AppUpdater.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Locale;
import java.util.function.Consumer;

final class UpdateUi {
  final Activity activity;
  final LinearLayout root;
  final LinearLayout body;
  final ScrollView scroll;
  final LinearLayout footer;

  UpdateUi(Activity activity, String title) {
    this.activity = activity;
    AppStyle.configure(activity);
    root = column(activity);
    root.setBackgroundColor(AppStyle.PAPER);
    activity.getWindow().setStatusBarColor(AppStyle.PAPER);
    activity.getWindow().setNavigationBarColor(AppStyle.PAPER);
    // With a dark theme the flags are cleared so the system bars keep light icons; with a light
    // theme they ask for dark icons on the paper colour.
    activity.getWindow().getDecorView().setSystemUiVisibility(
        AppStyle.dark ? 0
            : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // Pads the root by the top and bottom system insets so the header and footer stay clear of the
    // bars, and returns the insets without consuming them.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(0, insets.getSystemWindowInsetTop(), 0,
          insets.getSystemWindowInsetBottom());
      return insets;
    });

    LinearLayout header = AppStyle.toolbar(activity, title, view -> activity.finish());
    header.setPadding(dp(12), 0, dp(12), 0);
    // Depends on the child order that AppStyle.toolbar builds: index 0 is the back view and index
    // 1 must be a TextView, or the cast fails.
    View back = header.getChildAt(0);
    back.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(48)));
    back.setPadding(dp(8), dp(12), dp(8), dp(12));
    TextView headerTitle = (TextView) header.getChildAt(1);
    headerTitle.setPadding(dp(2), 0, 0, 0);
    AppStyle.typography(headerTitle, 21, 650);
    root.addView(header, new LinearLayout.LayoutParams(-1, dp(58)));

    body = column(activity);
    body.setPadding(dp(20), dp(28), dp(20), dp(24));
    scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.addView(body);
    // Height 0 with weight 1 gives the scroll view all the space left over, which keeps the footer
    // at the bottom of the screen.
    root.addView(scroll,
        new LinearLayout.LayoutParams(-1, 0, 1));

    footer = column(activity);
    footer.setPadding(dp(20), dp(16), dp(20), dp(24));
    root.addView(footer);

    activity.setContentView(root);
  }

  int dp(int value) {
    return AppStyle.dp(activity, value);
  }

  static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  static TextView label(Context context, String text, int size, int weight, int color) {
    TextView view = new TextView(context);
    view.setText(text);
    AppStyle.typography(view, size, weight);
    view.setTextColor(color);
    view.setLineSpacing(0, 1.4f);
    return view;
  }

  // Forces a fixed line height of text size times the multiplier, text centred vertically.
  static void lineHeight(TextView view, float multiplier) {
    // Worked case: 40 px text at 1.8 gives a height of 72; if the font's natural line height is
    // 47, each line gets 25 px of extra spacing.
    int height = Math.round(view.getTextSize() * multiplier);
    view.setLineSpacing(height - view.getPaint().getFontMetricsInt(null), 1);
    view.setMinHeight(height);
    view.setGravity(view.getGravity() | Gravity.CENTER_VERTICAL);
  }

  TextView text(String value, int size, int weight, int color, int top) {
    TextView view = label(activity, value, size, weight, color);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(top);
    body.addView(view, params);
    return view;
  }

  void bullet(String value, int top) {
    LinearLayout row = new LinearLayout(activity);
    TextView marker = label(activity, "•", 16, 400, AppStyle.INK);
    // This local shadows the body field, which is why the row is added through this.body.
    TextView body = label(activity, value, 16, 400, AppStyle.INK);
    lineHeight(marker, 1.8f);
    lineHeight(body, 1.8f);
    body.setPadding(dp(4), 0, 0, 0);
    // The marker sits in a fixed 20 dp column and the text takes the remaining width, so wrapped
    // lines stay aligned after the bullet.
    row.addView(marker, new LinearLayout.LayoutParams(dp(20), -2));
    row.addView(body, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(top);
    this.body.addView(row, params);
  }

  static ImageView icon(Context context, int logicalDp) {
    ImageView view = new ImageView(context);
    view.setContentDescription("皇室营地");
    view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Any exception while opening or decoding the asset falls back to the application's own icon.
    try (InputStream in = context.getAssets().open("camp-icon.png")) {
      view.setImageBitmap(BitmapFactory.decodeStream(in));
    } catch (Exception ignored) {
      view.setImageResource(context.getApplicationInfo().icon);
    }
    view.setLayoutParams(new LinearLayout.LayoutParams(
        AppStyle.dp(context, logicalDp), AppStyle.dp(context, logicalDp)));
    return view;
  }

  void brand(String product) {
    LinearLayout brand = new LinearLayout(activity);
    brand.setGravity(Gravity.CENTER_VERTICAL);
    brand.addView(icon(activity, 86));
    LinearLayout labels = column(activity);
    labels.addView(label(activity, "皇室营地", 23, 650, AppStyle.INK));
    TextView productLabel = label(activity, product, 16, 400, AppStyle.MUTED);
    // product must not be null; an empty string hides the second line so only the name shows.
    productLabel.setVisibility(product.isEmpty() ? View.GONE : View.VISIBLE);
    LinearLayout.LayoutParams productParams = new LinearLayout.LayoutParams(-1, -2);
    productParams.topMargin = dp(7);
    labels.addView(productLabel, productParams);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
    labelParams.leftMargin = dp(18);
    brand.addView(labels, labelParams);
    LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(-1, -2);
    brandParams.bottomMargin = dp(38);
    body.addView(brand, brandParams);
  }

  void divider() {
    View view = new View(activity);
    view.setBackgroundColor(AppStyle.LINE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1));
    params.topMargin = dp(28);
    params.bottomMargin = dp(28);
    body.addView(view, params);
  }

  static Button action(
      Context context, String text, boolean primary, boolean quiet, Runnable action) {
    Button button = new Button(context);
    button.setText(text);
    button.setAllCaps(false);
    AppStyle.typography(button, primary ? 17 : 16, primary ? 600 : 500);
    button.setTextColor(primary ? Color.WHITE : AppStyle.ACCENT);
    // Quiet buttons are transparent, primary buttons get a white ripple over a rounded blue
    // surface, and all others use AppStyle.button.
    button.setBackground(quiet
        ? new ColorDrawable(Color.TRANSPARENT)
        : primary
            ? new RippleDrawable(
                ColorStateList.valueOf(0x33ffffff),
                AppStyle.surface(context, 0xff224d78, 12),
                null)
            : AppStyle.button(context, false));
    // Clearing the state list animator removes the press elevation, and zeroing both minimums lets
    // the padding set the size; button() then sets its own minimum height.
    button.setStateListAnimator(null);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setPadding(AppStyle.dp(context, 16), AppStyle.dp(context, 12),
        AppStyle.dp(context, 16), AppStyle.dp(context, 12));
    button.setGravity(Gravity.CENTER);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  Button button(String text, boolean primary, boolean quiet, Runnable action) {
    Button button = action(activity, text, primary, quiet, action);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    // Only the first footer child has no top margin; a status line added earlier also counts as a
    // child, so it gives the button a 12 dp gap.
    if (footer.getChildCount() > 0) {
      params.topMargin = dp(12);
    }
    button.setMinHeight(dp(primary ? 52 : 50));
    footer.addView(button, params);
    return button;
  }

  void status(String value, boolean bad) {
    // A null or empty message adds nothing.
    if (value == null || value.isEmpty()) {
      return;
    }
    // Passing the text through error() replaces any storage-space message with the fixed wording.
    TextView status = label(activity, error(value), 14, 400,
        bad ? AppStyle.RED : AppStyle.MUTED);
    status.setGravity(Gravity.CENTER);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.bottomMargin = dp(12);
    footer.addView(status, params);
  }

  void progress(String value, long current, long total, boolean indeterminate) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(24);
    body.addView(transfer(activity, value, current, total, indeterminate, "", false), params);
  }

  void failure(String action, String cause) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(24);
    body.addView(transfer(activity, action, 0, 0, false, cause, false), params);
  }

  static String size(long bytes) {
    // Uses decimal units: 1,500,000,000 gives "1.50 GB" and 734,000,000 gives "734 MB"; anything
    // under 500,000 rounds to "0 MB". Locale.CHINA keeps the decimal point as '.'.
    return bytes >= 1000000000
        ? String.format(Locale.CHINA, "%.2f GB", bytes / 1_000_000_000.0)
        : String.format(Locale.CHINA, "%.0f MB", bytes / 1_000_000.0);
  }

  static LinearLayout transfer(Activity activity, String title, long current, long total,
      boolean indeterminate, String failure, boolean compact) {
    LinearLayout panel = column(activity);
    int pad = AppStyle.dp(activity, compact ? 10 : 18);
    panel.setPadding(pad, AppStyle.dp(activity, compact ? 10 : 16), pad,
        AppStyle.dp(activity, compact ? 10 : 16));
    panel.setBackground(AppStyle.surface(activity,
        failure.isEmpty() ? AppStyle.ACCENT_SOFT : AppStyle.RED_SOFT, 10));
    int color = failure.isEmpty() ? AppStyle.ACCENT : AppStyle.RED;
    TextView name = label(activity, title, 16, 600, color);
    panel.addView(name);
    panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // A failure text always wins. Otherwise, with a known total and a determinate state, it shows
    // the current value clamped to 0..total over the total: 300,000,000 of 1,200,000,000 gives
    // "300 MB / 1.20 GB". In every other case no amount line is added.
    String amount = !failure.isEmpty() ? error(failure)
        : total > 0 && !indeterminate ? size(Math.max(0, Math.min(current, total)))
            + " / " + size(total) : "";
    if (!amount.isEmpty()) {
      TextView progress = label(activity, amount, 13, 400, color);
      LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(-1, -2);
      amountParams.topMargin = AppStyle.dp(activity, 4);
      panel.addView(progress, amountParams);
    }
    // The bar appears only when progress is indeterminate or a total is known; failure panels pass
    // 0 and false, so they never get one.
    if (indeterminate || total > 0) {
      ProgressBar bar = new ProgressBar(
          activity, null, android.R.attr.progressBarStyleHorizontal);
      bar.setIndeterminate(indeterminate);
      bar.setMax(100);
      // Integer percentage with a negative current treated as 0 and the result capped at 100:
      // 250,000,000 of 1,000,000,000 gives 25.
      bar.setProgress(total > 0 ? (int) Math.min(100, Math.max(0, current) * 100 / total) : 0);
      bar.setProgressTintList(ColorStateList.valueOf(AppStyle.ACCENT));
      bar.setIndeterminateTintList(ColorStateList.valueOf(AppStyle.ACCENT));
      bar.setContentDescription(
          indeterminate ? title : "下载进度 " + bar.getProgress() + "%");
      LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(-1,
          AppStyle.dp(activity, 5));
      barParams.topMargin = AppStyle.dp(activity, compact ? 10 : 14);
      panel.addView(bar, barParams);
    }
    return panel;
  }

  static String error(String value) {
    // Any message that contains the insufficient-space phrase is swapped for one fixed message;
    // null and all other values pass through unchanged.
    return value != null && value.contains("空间不足")
        ? "存储空间不足，请清理后重试" : value;
  }

  // 0: no network, 1: unmetered, 2: metered.
  static int network(Context context) {
    ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = manager == null ? null
        : manager.getNetworkCapabilities(manager.getActiveNetwork());
    // A missing ConnectivityManager, no capabilities for the active network, or no INTERNET
    // capability all count as no network.
    if (capabilities == null
        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      return 0;
    }
    return manager.isActiveNetworkMetered()
        ? 2 : 1;
  }

  static String networkText(Activity activity) {
    int state = network(activity);
    if (state == 0) return "当前无网络。";
    if (state == 2) return "当前网络可能产生流量费用。";
    // Only state 1 reaches this point; the network is queried again to tell Wi-Fi apart from other
    // unmetered transports.
    ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
    return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        ? "当前使用 Wi-Fi。" : "当前网络不计费。";
  }

  static void download(Activity activity, long bytes, Consumer<Boolean> allowed,
      Consumer<String> unavailable) {
    download(activity, network(activity), bytes, allowed, unavailable);
  }

  static void download(Activity activity, int state, long bytes, Consumer<Boolean> allowed,
      Consumer<String> unavailable) {
    // State 0 reports the problem through unavailable, and state 1 calls allowed(false) at once
    // with no prompt. Any other state shows a dialog with the estimated size and calls
    // allowed(true) only on confirmation; cancelling calls neither consumer.
    if (state == 0) {
      unavailable.accept("当前没有网络连接，请连接后重试");
    } else if (state == 1) {
      allowed.accept(false);
    } else {
      new AlertDialog.Builder(activity)
          .setTitle("使用计费网络下载？")
          .setMessage("本次下载约 " + size(bytes) + "，可能产生流量费用。")
          .setNegativeButton("取消", null)
          .setPositiveButton("继续下载", (dialog, button) -> allowed.accept(true))
          .show();
    }
  }

  static void install(Activity activity, AppUpdater updater, Consumer<String> error) {
    updater.requestInstall(activity, error);
  }

  static void continueInstall(Activity activity, AppUpdater updater,
      boolean unknownSources, Consumer<String> error) {
    // Acts only when unknown sources is true, the activity is alive and resumed, and the updater
    // does not block installs. Any pending system confirmation is started first; then, if
    // continue_install is set, the "permission" phase without install permission is reported as
    // not granted. The "ready" phase, and "permission" once it has been granted, go on to install.
    if (unknownSources && !activity.isFinishing() && !activity.isDestroyed()
        && ForegroundUpdates.resumed(activity) && !updater.installBlocked()) {
      confirmation(activity, updater, error);
      if (updater.state.getBoolean("continue_install", false)) {
        String phase = updater.state.getString("phase", "");
        if ("permission".equals(phase)
            && !activity.getPackageManager().canRequestPackageInstalls()) {
          updater.permissionNotGranted();
          error.accept("尚未允许安装，可点击安装更新重试");
        } else if ("ready".equals(phase) || "permission".equals(phase)) {
          updater.install(activity, error);
        }
      }
    }
  }

  static void confirmation(Activity activity, AppUpdater updater,
      Consumer<String> error) {
    // takeConfirmation yields a pending system intent or null. A successful start is recorded with
    // confirmationStarted; any exception is recorded with confirmationFailed and reported to the
    // user through error.
    Intent confirm = updater.takeConfirmation();
    if (confirm == null) return;
    try {
      activity.startActivity(confirm);
      updater.confirmationStarted(confirm);
    } catch (Exception cause) {
      updater.confirmationFailed(cause);
      error.accept("系统安装页面未能打开，请返回重试");
    }
  }
}
