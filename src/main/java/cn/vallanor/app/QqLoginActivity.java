/*
 * Runs the game-account binding flow. A retained AccountBindingTask fragment holds the phase,
 * login mode, account, counts and messages, and this activity only redraws from that state.
 * render() rebuilds the whole screen for the current phase and wires each button back to a task
 * method. Lifecycle hooks pass outside results into the task: the WeChat activity result, the QQ
 * SDK result, and the storage permission asked for by the QR handoff. Two Handler runnables poll,
 * one redrawing each second during archiving and one prompting the task after the user comes back
 * from an outside authorization app. Static helpers check a QQ token against the QQ graph
 * endpoint, with a cap on how much of the response is read.
 */
package cn.vallanor.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tauth.Tencent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Acts as the host for QqQrHandoff, which asks it for the current authorization generation,
 * whether that generation is still live, and for the storage permission.
 */
public final class QqLoginActivity extends Activity implements QqQrHandoff.Host {
    /**
     * Found by tag in onCreate, so the same fragment and its binding state are reused when the
     * activity is recreated.
     */
    private AccountBindingTask task;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms only while the phase is ARCHIVING and stops on any other phase.
     * render() removes it before posting it again, so only one copy is ever pending.
     */
    private final Runnable archiveRefresh = new Runnable() {
        @Override
        public void run() {
            if (task == null || task.phase != AccountBindingTask.Phase.ARCHIVING) return;
            render();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Posted from onResume after an outside pause. It prompts the task only if authorization is
     * still in progress by the time it runs.
     */
    private final Runnable awaitingReturn = () -> {
        if (task != null && task.phase == AccountBindingTask.Phase.AUTHORIZING) {
            task.awaitResult();
        }
    };
    private LinearLayout root;
    private LinearLayout body;
    private LinearLayout actions;
    /**
     * The handoff waiting for the permission result. It is cleared before the callback runs, so a
     * second result for the same request is ignored.
     */
    private QqQrHandoff qrPermission;
    /**
     * Set when the activity pauses during AUTHORIZING, marking that the user left the screen while
     * authorization was pending.
     */
    private boolean externalPause;
    /**
     * Kept as a field so the posted accessibility event reaches the headline of the latest render.
     */
    private TextView title;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Style is set up first because the window colors and the dark flag below read from
        // AppStyle.
        AppStyle.configure(this);
        DiagnosticLog.configure(new File(getFilesDir(), "diagnostics"));
        getWindow().setStatusBarColor(AppStyle.PAPER);
        getWindow().setNavigationBarColor(AppStyle.PAPER);
        // Light status and navigation bar icons are used only when the theme is not dark.
        getWindow().getDecorView().setSystemUiVisibility(AppStyle.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = column();
        root.setBackgroundColor(AppStyle.PAPER);
        // Pads the root by the system bar insets so the toolbar and actions stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(0, insets.getSystemWindowInsetTop(), 0, insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        // Reuses the fragment kept across recreation. Otherwise it adds a new one and runs
        // executePendingTransactions, so the fragment is attached before render() reads it.
        task = (AccountBindingTask) getFragmentManager().findFragmentByTag("account-binding");
        if (task == null) {
            task = new AccountBindingTask();
            getFragmentManager().beginTransaction().add(task, "account-binding").commit();
            getFragmentManager().executePendingTransactions();
        }
        render();
    }

    @Override
    public long qrGeneration() {
        // Returns -1 when there is no task.
        return task == null ? -1L : task.authorizationGeneration();
    }

    @Override
    public boolean qrCurrent(long generation) {
        // A handoff callback counts as current only while the activity is alive, the task is in QR
        // mode and still AUTHORIZING, and the generation matches. A callback from an earlier
        // generation is rejected.
        return !isFinishing() && !isDestroyed() && task != null &&
                task.authorizationGeneration() == generation &&
                task.mode == AccountBindingTask.LoginMode.QR &&
                task.phase == AccountBindingTask.Phase.AUTHORIZING;
    }

    /**
     * Tears down and rebuilds every view from task state on each call, so it can be called again
     * after any state change. It bails out once the activity is finishing or destroyed.
     */
    void render() {
        if (task == null || isFinishing() || isDestroyed()) return;
        if (task.phase == AccountBindingTask.Phase.CANCELLED) { finish(); return; }
        // During WeChat authorization the root is made invisible and no views are rebuilt.
        boolean hidden = task.mode.wechat() && task.phase == AccountBindingTask.Phase.AUTHORIZING;
        root.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        if (hidden) return;
        root.removeAllViews();
        // START uses the LoginUi toolbar. The archive phases are titled "归档对局" and every other
        // phase "游戏账号". All of them route the back arrow through back().
        root.addView(task.phase == AccountBindingTask.Phase.START
                        ? LoginUi.toolbar(this, "连接游戏账号", v -> back())
                        : AppStyle.toolbar(this,
                        task.phase == AccountBindingTask.Phase.ARCHIVING || task.phase == AccountBindingTask.Phase.ARCHIVE_ERROR
                                ? "归档对局"
                                : "游戏账号", v -> back()));
        // START draws the login list and returns here, which is why the START case in the switch
        // below throws.
        if (task.phase == AccountBindingTask.Phase.START) {
            renderLoginMethods();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        body = column(); body.setPadding(dp(24), dp(24), dp(24), dp(20));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -1));
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        // These phases use a centered hero with 42dp top padding instead of 24dp. DONE is among
        // them but gets a seal instead of a spinner.
        boolean waiting = task.phase == AccountBindingTask.Phase.CONNECTING
                || task.phase == AccountBindingTask.Phase.READING
                || task.phase == AccountBindingTask.Phase.SAVING
                || task.phase == AccountBindingTask.Phase.ARCHIVING
                || task.phase == AccountBindingTask.Phase.DONE;
        LinearLayout hero = column(); hero.setPadding(0, dp(waiting ? 42 : 24), 0, 0);
        if (waiting) hero.setGravity(Gravity.CENTER_HORIZONTAL);
        body.addView(hero);
        AccountBindingTask.Phase phase = task.phase;
        if (phase == AccountBindingTask.Phase.CONNECTING || phase == AccountBindingTask.Phase.READING
                || phase == AccountBindingTask.Phase.SAVING || phase == AccountBindingTask.Phase.ARCHIVING) {
            ProgressBar bar = new ProgressBar(this);
            bar.setIndeterminateTintList(ColorStateList.valueOf(AppStyle.ACCENT));
            bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hero.addView(bar, new LinearLayout.LayoutParams(dp(72), dp(72)));
        } else {
            // Picks the seal glyph: a check for DONE, a circle for CONFIRM and SAVE_ERROR, "!" for
            // ERROR, and an arrow for the rest, such as AUTHORIZING or ARCHIVE_ERROR. DONE is 72dp
            // with corner radius 36, which draws a circle; the others are 56dp with radius 16.
            TextView seal = text(phase == AccountBindingTask.Phase.DONE ? "✓"
                            : phase == AccountBindingTask.Phase.CONFIRM || phase == AccountBindingTask.Phase.SAVE_ERROR
                            ? "○"
                            : phase == AccountBindingTask.Phase.ERROR ? "!" : "↔",
                    28, phase == AccountBindingTask.Phase.DONE ? AppStyle.GREEN : AppStyle.ACCENT, true);
            seal.setGravity(Gravity.CENTER);
            seal.setBackground(AppStyle.surface(this,
                    phase == AccountBindingTask.Phase.DONE ? AppStyle.GREEN_SOFT : AppStyle.ACCENT_SOFT,
                    phase == AccountBindingTask.Phase.DONE ? 36 : 16));
            seal.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            hero.addView(seal, new LinearLayout.LayoutParams(dp(phase == AccountBindingTask.Phase.DONE ? 72 : 56),
                    dp(phase == AccountBindingTask.Phase.DONE ? 72 : 56)));
        }
        // The provider name is spliced into the AUTHORIZING and CONNECTING texts.
        String host = task.mode.provider();
        String headline, detail;
        switch (phase) {
            case START:
                throw new IllegalStateException("登录方式已单独渲染");
            case AUTHORIZING:
                // Once the user has come back with no result, both texts change to the "still
                // waiting" wording.
                headline = task.returnedWithoutResult ? "等待" + host + "授权结果" : "正在打开" + host + "授权";
                detail = task.returnedWithoutResult
                        ? "尚未收到授权结果。请确认已在" + host + "完成授权，或重新打开授权页。"
                        : task.mode.qr ? "请使用" + host + "扫一扫完成授权，再返回这里。"
                        : "请使用你的游戏 QQ 账号完成授权，再返回这里。";
                break;
            case CONNECTING:
                headline = task.slow ? "连接时间较长" : "正在连接游戏账号";
                detail = task.slow
                        ? "仍在连接游戏账号。你可以继续等待，或退出后重新连接。"
                        : host + "授权已完成，无需再次扫码。";
                break;
            case READING:
                headline = task.slow ? "读取时间较长" : "正在读取近期战绩";
                detail = task.slow
                        ? "游戏授权已完成，战绩仍在读取。你可以继续等待，或退出绑定。"
                        : "读取完成后，请核对游戏账号。";
                break;
            case CONFIRM:
                headline = "确认游戏账号";
                detail = task.warning.isEmpty() ? "请确认这是你要绑定的游戏账号。" : "游戏授权已完成，请核对要保存的账号。";
                break;
            case ARCHIVING:
                headline = "正在归档近期对局";
                // Shows the engine's live progress while it runs. The refresh is reposted so this
                // text updates about once a second.
                detail = SyncEngine.running() ? SyncEngine.progress() : "游戏授权已保存，正在核对云端保存结果。";
                handler.removeCallbacks(archiveRefresh);
                handler.postDelayed(archiveRefresh, 1000L);
                break;
            case ARCHIVE_ERROR:
                headline = "账号已连接，归档尚未完成";
                // Login-required comes first, then blocked, and only otherwise is the task's own
                // message shown.
                detail = task.archiveLoginRequired()
                        ? "请先登录原营地账号，再继续上传。游戏授权和待上传数据仍保留。"
                        : task.archiveBlocked() ? "上传数据需要核对，已保留。请返回战绩页查看或导出诊断。" : task.message;
                break;
            case SAVING:
                headline = "正在保存游戏授权";
                detail = "保存完成后，即可继续使用。";
                break;
            case DONE:
                // Reads "战绩已经保存" only when the archive is confirmed and the count is positive. For
                // example, confirmed with 0 records still reads "游戏账号已连接".
                headline = task.archiveConfirmed && task.confirmedCount > 0
                        ? "战绩已经保存" : "游戏账号已连接";
                // Without cloud sync, a non-empty warning wins over the loaded count when choosing
                // the detail text.
                if (!CloudSync.enabled(this)) {
                    detail = !task.warning.isEmpty()
                            ? "授权已保存在本机，战绩尚未同步。"
                            : task.loadedCount == 0 ? "授权已保存在本机，目前暂无近期对局。"
                            : "已保存账号，并归档近期对局。";
                } else {
                    detail = task.archiveConfirmed
                            ? task.confirmedCount == 0 ? "云端已确认，当前暂无近期对局。"
                            : "云端已确认 " + task.confirmedCount + " 场战绩，回放备份状态可在详情查看。"
                            : "游戏授权已保存在本机，近期战绩尚未归档。";
                }
                break;
            case SAVE_ERROR:
                headline = "保存未完成"; detail = task.message;
                break;
            default:
                // Covers ERROR and any other phase not listed. An empty message falls back to the
                // network hint.
                headline = "连接未完成"; detail = task.message.isEmpty() ? "请检查网络后重新连接。" : task.message;
                break;
        }
        title = text(headline, 28, AppStyle.INK, true);
        // Accessibility headings exist only on API 28 and above.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        add(hero, title, 18);
        TextView subtitle = text(detail, 15, AppStyle.MUTED, false);
        if (waiting) { title.setGravity(Gravity.CENTER); subtitle.setGravity(Gravity.CENTER); }
        add(hero, subtitle, 10);
        if (phase == AccountBindingTask.Phase.CONNECTING || phase == AccountBindingTask.Phase.READING) {
            TextView sync = text("✓ " + (phase == AccountBindingTask.Phase.CONNECTING ? host + "授权完成" : "游戏授权完成"), 13, AppStyle.GREEN, false);
            sync.setGravity(Gravity.CENTER);
            add(hero, sync, 20);
        }

        // The account card appears only in CONFIRM, SAVE_ERROR and DONE, and only when an account
        // has been read.
        if ((phase == AccountBindingTask.Phase.CONFIRM
                || phase == AccountBindingTask.Phase.SAVE_ERROR || phase == AccountBindingTask.Phase.DONE) && task.account != null) {
            LinearLayout card = column(); card.setPadding(dp(20), dp(16), dp(20), dp(16));
            card.setBackground(AppStyle.surface(this, AppStyle.SOFT, 16));
            String accountName = task.account.name;
            // Generic placeholder names are shown as "游戏账号" instead of being displayed as if they
            // were a real name.
            if ("已授权的游戏账号".equals(accountName) || "已绑定账号".equals(accountName)) accountName = "游戏账号";
            card.addView(text(accountName, 20, AppStyle.INK, true));
            add(card, text("账号 ID · " + task.account.account, 12, AppStyle.MUTED, false), 4);
            if (CloudSync.enabled(this) && !task.campEmail().isEmpty()) {
                add(card, text("营地账号 · " + task.campEmail(), 12, AppStyle.MUTED, false), 4);
            }
            add(body, card, 26);
            if (phase == AccountBindingTask.Phase.CONFIRM) {
                if (!task.warning.isEmpty()) {
                    add(body, text("战绩尚未同步", 14, AppStyle.INK, true), 20);
                    // A warning starting with "首次" is swapped for a fixed hint. Any other warning
                    // is shown with a line appended.
                    add(body, text(task.warning.startsWith("首次")
                            ? "可以先保存账号，稍后重试同步。无需重复授权。"
                            : task.warning + "\n可以先保存账号，无需重复授权。", 13, AppStyle.MUTED, false), 5);
                } else {
                    add(body, text(task.records.isEmpty()
                            ? "暂无近期对局"
                            : "已读取近期对局 · " + task.records.size() + " 场", 14, AppStyle.MUTED, false), 16);
                }
            }
        }
        // A weighted spacer, together with fillViewport, pushes the actions to the bottom when the
        // content is shorter than the screen.
        body.addView(new View(this), new LinearLayout.LayoutParams(-1, 0, 1));
        // Must be created before action(), quiet() and hint(), which all add into this field.
        actions = column();
        add(body, actions, 28);
        switch (phase) {
            case CONNECTING:
            case READING:
                // The "keep waiting" button appears only after the task has flagged the step as
                // slow.
                if (task.slow) action("继续等待", true, task::keepWaiting, 0);
                quiet("退出绑定", task::exit);
                break;
            case AUTHORIZING:
                if (task.returnedWithoutResult) {
                    action("重新打开授权页", true, task::reopenAuthorization, 0);
                }
                quiet("其他登录方式", this::otherLoginMethods);
                quiet("退出绑定", task::exit);
                break;
            case CONFIRM:
                action(task.warning.isEmpty() ? "确认并开始归档" : "保存账号，稍后同步", true, task::save, 0);
                quiet("换一个游戏账号", task::restart);
                hint("原有账号的历史战绩会保留。");
                break;
            case SAVE_ERROR:
                action("重试保存", true, task::save, 0);
                quiet("退出绑定", task::exit); break;
            case ARCHIVING:
                quiet("查看战绩，后台继续", this::finishBound);
                break;
            case ARCHIVE_ERROR:
                // When the camp login is required, the primary action opens the account screen.
                // When upload is blocked there is no retry button at all.
                if (task.archiveLoginRequired()) {
                    action("检查营地账号", true,
                            () -> startActivity(new Intent(this, ProductAccountActivity.class)), 0);
                } else if (!task.archiveBlocked()) {
                    action("重试上传", true, task::retryArchive, 0);
                }
                quiet("稍后处理", this::finishBound);
                break;
            case DONE:
                action(task.warning.isEmpty() ? "查看战绩" : "前往战绩，稍后同步", true, this::finishBound, 0);
                hint("定时同步保持关闭，可在「我的」中设置。");
                break;
            case ERROR:
                // Reconnecting sets the phase straight back to START and redraws, which shows the
                // login list again.
                action("重新连接", true, () -> {
                    task.phase = AccountBindingTask.Phase.START;
                    render();
                }, 0);
                quiet("其他登录方式", this::otherLoginMethods);
                quiet("返回查看当前账号", () -> finish());
                break;
            default:
                break;
        }
        // Posted so the event fires after the new views are laid out, letting accessibility
        // services announce the new screen.
        title.post(() -> {
            if (!isDestroyed() && title != null) title.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        });
    }

    /**
     * Builds the start screen: a WeChat card with one QR method, and a QQ card with QR and
     * password (WEB) methods split by a divider. Each row starts the task with its mode.
     */
    private void renderLoginMethods() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout column = column();
        column.setPadding(dp(20), dp(4), dp(20), dp(32));
        scroll.addView(column);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        column.addView(LoginUi.text(this,
                "连接后读取账号与近期战绩；确认后归档战绩和回放，用于本人统计及播放。游戏授权加密保存在本机；解绑停止新采集，已确认数据仍可上传重试。登录营地后默认采集诊断和使用分析。",
                15, 400, 24, AppStyle.MUTED));
        loginBrand(column, "微信", "login_wechat", true);
        LinearLayout wechat = LoginUi.card(this, 12);
        column.addView(wechat, LoginUi.fill(this, 10));
        loginMethod(wechat, "扫码登录", "用微信扫码并确认授权", "微信扫码登录",
                AccountBindingTask.LoginMode.WECHAT);
        loginBrand(column, "QQ", "login_qq", false);
        LinearLayout qq = LoginUi.card(this, 12);
        column.addView(qq, LoginUi.fill(this, 10));
        loginMethod(qq, "扫码登录", "用 QQ 扫码并确认授权", "QQ扫码登录",
                AccountBindingTask.LoginMode.QR);
        loginDivider(qq);
        loginMethod(qq, "密码登录", "使用 QQ 账号和密码登录", "QQ密码登录",
                AccountBindingTask.LoginMode.WEB);
    }

    private void loginBrand(LinearLayout parent, String name, String asset, boolean wechat) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout iconWrap = new FrameLayout(this);
        iconWrap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // The WeChat icon gets a colored rounded backing and shrinks to 29dp inside it; the QQ
        // icon fills the whole 40dp.
        if (wechat) iconWrap.setBackground(AppStyle.surface(this, 0xFF07C160, 10));
        ImageView icon = new ImageView(this);
        // The drawable is looked up by name at runtime; getIdentifier returns 0 when no drawable
        // has that name.
        icon.setImageResource(getResources().getIdentifier(asset, "drawable", getPackageName()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconWrap.addView(icon, new FrameLayout.LayoutParams(dp(wechat ? 29 : 40),
                dp(wechat ? 29 : 40), Gravity.CENTER));
        row.addView(iconWrap, new LinearLayout.LayoutParams(dp(40), dp(40)));
        TextView title = LoginUi.text(this, name, 17, 650, 24, AppStyle.INK);
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        LoginUi.pad(title, dp(12), 0, 0, 0);
        row.addView(title);
        parent.addView(row, LoginUi.fill(this, 24));
    }

    private void loginMethod(LinearLayout card, String title, String detail,
                             String description, AccountBindingTask.LoginMode mode) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), dp(10), dp(12), dp(10));
        row.setMinimumHeight(dp(64));
        row.setBackground(LoginUi.press(this, null, 0));
        // The row speaks the label plus the detail, because its text children are hidden from
        // accessibility below.
        row.setContentDescription(description + "，" + detail);
        row.setFocusable(true); row.setClickable(true);
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Reported to accessibility services as a Button, so the row is announced as
                // actionable.
                info.setClassName(Button.class.getName());
            }
        });
        row.setOnClickListener(v -> task.begin(mode));
        LinearLayout text = column();
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        text.addView(LoginUi.text(this, title, 16, 600, 24, AppStyle.INK));
        text.addView(LoginUi.text(this, detail, 13, 400, 19.5f, AppStyle.MUTED),
                LoginUi.fill(this, 1));
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView chevron = new ImageView(this);
        chevron.setImageResource(getResources().getIdentifier("ic_chevron_right", "drawable", getPackageName()));
        chevron.setColorFilter(AppStyle.MUTED);
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams chevronParams = new LinearLayout.LayoutParams(dp(18), dp(18));
        chevronParams.leftMargin = dp(12);
        row.addView(chevron, chevronParams);
        card.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }

    private void loginDivider(LinearLayout card) {
        View divider = new View(this);
        divider.setBackgroundColor(AppStyle.LINE);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(-1, Math.max(1, dp(1)));
        params.leftMargin = dp(16);
        card.addView(divider, params);
    }

    private void otherLoginMethods() {
        // The item index maps 0 to WEB, 1 to QR and 2 to WECHAT, so this array order must match
        // the ternary.
        new AlertDialog.Builder(this).setTitle("其他登录方式")
                .setItems(new String[]{"QQ 账号密码登录", "QQ 扫码登录", "微信扫码登录"}, (dialog, which) -> task.begin(
                        which == 0 ? AccountBindingTask.LoginMode.WEB
                                : which == 1 ? AccountBindingTask.LoginMode.QR
                                : AccountBindingTask.LoginMode.WECHAT))
                .setNegativeButton("取消", null).show();
    }

    /**
     * Phases after saving leave with an OK result, and SAVING blocks leaving with a toast. START
     * and CANCELLED just finish, and every other phase restarts the flow instead of closing.
     */
    private void back() {
        if (task.phase == AccountBindingTask.Phase.DONE
                || task.phase == AccountBindingTask.Phase.ARCHIVING
                || task.phase == AccountBindingTask.Phase.ARCHIVE_ERROR) {
            finishBound();
        } else if (task.phase == AccountBindingTask.Phase.SAVING) {
            Toast.makeText(this, "正在保存，完成后即可返回", Toast.LENGTH_SHORT).show();
        } else if (task.phase == AccountBindingTask.Phase.START
                || task.phase == AccountBindingTask.Phase.CANCELLED) {
            finish();
        } else task.restart();
    }

    private void finishBound() {
        // Reports the saved binding to the caller. The account is "" when none was read, and the
        // owner and endpoint come from the task.
        setResult(RESULT_OK, new Intent()
                .putExtra("binding_saved", true)
                .putExtra("bound_account", task.account == null ? "" : task.account.account)
                .putExtra("bound_owner", task.campUser())
                .putExtra("bound_endpoint", task.campEndpoint()));
        finish();
    }

    @Override
    public void onBackPressed() { back(); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Request 7412 carries the WeChat result; a non-OK code is passed on as a cancellation
        // with its data. Every other request goes to the QQ SDK, but only while the task holds a
        // listener.
        if (request == 7412) {
            if (result == RESULT_OK) task.wechatResult(data); else task.wechatCancelled(data);
        } else if (task.listener != null) {
            Tencent.onActivityResultData(request, result, data, task.listener);
        }
    }

    @Override
    public void requestQrPermission(QqQrHandoff handoff) {
        qrPermission = handoff;
        // Uses request code 9201, which onRequestPermissionsResult matches before answering the
        // stored handoff.
        requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9201);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != 9201 || qrPermission == null) return;
        QqQrHandoff handoff = qrPermission;
        qrPermission = null;
        // Granted only when the first result is PERMISSION_GRANTED. An empty results array, as
        // from an interrupted request, counts as denied.
        handoff.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    protected void onPause() {
        // Pending runnables are removed so none of them run while the activity is paused.
        if (task != null && task.phase == AccountBindingTask.Phase.AUTHORIZING) {
            externalPause = true;
        }
        handler.removeCallbacks(awaitingReturn);
        handler.removeCallbacks(archiveRefresh);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Diagnostics.observeExits();
        // Resumes after an outside pause, or any resume during WeChat authorization, schedule the
        // prompt: at once for WeChat, or after 600 ms otherwise.
        if ((externalPause || (task != null && task.mode.wechat()
                && task.phase == AccountBindingTask.Phase.AUTHORIZING))) {
            externalPause = false;
            handler.removeCallbacks(awaitingReturn);
            handler.postDelayed(awaitingReturn,
                    task != null && task.mode.wechat() ? 0L : 600L);
        }
        // Redraws on every resume so the screen matches whatever changed in the task while it was
        // paused.
        if (task != null) render();
    }

    @Override
    protected void onDestroy() {
        // Removes all runnables and messages so none of them touches views after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private int dp(int value) { return AppStyle.dp(this, value); }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view;
    }

    /**
     * Adds 4dp of extra line spacing; bold applies the bold style to the default typeface.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setLineSpacing(dp(4), 1); if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private void add(LinearLayout panel, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top); panel.addView(child, params);
    }

    /**
     * Full-width 52dp button added to the actions column, with the press animation turned off.
     */
    private void action(String value, boolean primary, Runnable callback, int top) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false);
        button.setTextSize(14); button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(primary ? AppStyle.ON_ACCENT : AppStyle.ACCENT);
        button.setBackground(AppStyle.button(this, primary)); button.setStateListAnimator(null);
        button.setOnClickListener(v -> callback.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(52));
        params.topMargin = dp(top); actions.addView(button, params);
    }

    /**
     * Transparent secondary button added 5dp below the previous action, with a 48dp minimum
     * height.
     */
    private void quiet(String value, Runnable callback) {
        Button button = new Button(this);
        button.setText(value); button.setAllCaps(false);
        button.setTextSize(14); button.setTextColor(AppStyle.MUTED);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(v -> callback.run());
        add(actions, button, 5);
        button.setMinHeight(dp(48));
    }

    private void hint(String value) {
        TextView note = text(value, 12, AppStyle.MUTED, false);
        note.setGravity(Gravity.CENTER); add(actions, note, 14);
    }

    /**
     * Rejects badly formed input before any network call: the openId must be 32 hex digits and the
     * token 16 to 512 URL-safe characters. It then asks the graph "me" endpoint for JSON, with 10
     * s timeouts and no redirects followed. Any failure surfaces as an IOException.
     */
    static void verifyQqIdentity(String openId, String accessToken) throws Exception {
        if (!openId.matches("[A-Fa-f0-9]{32}") || !accessToken.matches("[A-Za-z0-9_-]{16,512}")) {
            throw new IOException("QQ 授权字段异常");
        }
        HttpsURLConnection https = (HttpsURLConnection) new URL(
                "https://graph.qq.com/oauth2.0/me?fmt=json&access_token="
                        + URLEncoder.encode(accessToken, "UTF-8")).openConnection();
        https.setConnectTimeout(10_000); https.setReadTimeout(10_000);
        https.setInstanceFollowRedirects(false);
        try {
            int code = https.getResponseCode();
            // The HTTP code is logged only when a diagnostic trace is active on this call.
            DiagnosticLog.Trace trace = DiagnosticLog.current(); if (trace != null) {
                trace.event("qq_identity_http_code", code);
            }
            // Anything other than 200, including a redirect, fails the check.
            if (code != HttpsURLConnection.HTTP_OK) throw new IOException("QQ 身份核对失败");
            JSONObject response;
            try (InputStream input = https.getInputStream()) {
                // The response body is capped at 8192 bytes.
                response = new JSONObject(read(input, 8192));
            }
            // Both the client_id and the openid must match, so a token issued to another app, or
            // for another user, is refused.
            if (!AccountBindingTask.GAME_APP_ID.equals(response.optString("client_id"))
                    || !openId.equals(response.optString("openid"))) {
                throw new IOException("QQ 授权与游戏应用身份不匹配");
            }
        } finally { https.disconnect(); }
    }

    /**
     * Copies the stream in 2048-byte chunks and fails as soon as the next chunk would go past the
     * limit. With limit 8192, having 8000 bytes and reading 400 more gives 8400 > 8192 and throws,
     * while exactly 8192 is allowed. The bytes are decoded as UTF-8 only after the whole stream
     * has been read.
     */
    static String read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048]; for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > limit) throw new IOException("授权响应过大");
            output.write(buffer, 0, count);
        }
        return output.toString("UTF-8");
    }
}
