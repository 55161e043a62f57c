/*
 * Runs the cloud account screen. With no API URL configured it shows a notice; with a valid
 * session it shows the signed-in account with logout and deactivation; otherwise a LoginForm
 * handles login, registration or password reset, followed by a mail-sent page. render() throws
 * away and rebuilds the whole view tree from fields, so anything that must persist lives in fields
 * and the saved Bundle, not in views. Network work runs on one shared single-thread executor and
 * returns through runOnUiThread, where isDestroyed, a generation counter and the busy flag drop
 * stale or overlapping results. While resumed, a 500 ms loop polls the stored session and drives
 * the resend countdown.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class ProductAccountActivity extends Activity {
    /**
     * Static and single-threaded, so auth, deletion, query, logout and the /v1/me check run one at
     * a time in submit order, even across an activity recreation.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Incremented by each auth request and logout. Callbacks compare their captured value with the
     * current one, so only the newest request may touch the UI, including one started by a
     * recreated instance.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Static handoff of an in-flight deletion, so an instance recreated mid-request can adopt it
     * in onCreate. finishDelete clears it once consumed.
     */
    private static volatile DeleteAttempt lastDelete;

    /**
     * Shared between the worker and the UI thread. The worker writes message and failed before
     * setting done in its finally block. Because the fields are volatile, a UI read that sees done
     * also sees the message.
     */
    private static final class DeleteAttempt {
        final ProductSession owner;
        volatile boolean done;
        volatile boolean failed;
        volatile String message = "";
        DeleteAttempt(ProductSession owner) { this.owner = owner; }
    }

    private LinearLayout root;
    private LinearLayout body;
    private ProductSession session;
    private CloudApi api;
    /**
     * True while any request runs. It blocks mode switches, back navigation, resubmits and the
     * session polling in refresh.
     */
    private boolean busy;
    private TextView status;
    private AlertDialog actionDialog;
    /**
     * The deletion this instance waits for; null once finishDelete has consumed it.
     */
    private DeleteAttempt deletion;
    /**
     * Owner and open flag of the deletion dialog, kept only so onSaveInstanceState can ask the
     * next instance to reopen it.
     */
    private ProductSession deleteDialogOwner;
    private boolean deleteDialogOpen;
    private EditText deletePassword;
    private TextView deleteStatus;
    private Button deleteConfirm;
    private Button deleteCancel;
    private ImageButton deleteVisibility;
    /**
     * Non-null only while the sign-in screen is shown. The insets listener, setEnabled and
     * onBackPressed use it to tell that screen from the others.
     */
    private LoginForm form;
    private EditText email;
    private EditText password;
    private TextView recovery;
    private TextView resend;
    private boolean agreed;
    /**
     * One of "login", "register" or "forgot". onCreate and onNewIntent accept only these from a
     * link.
     */
    private String mode = "login";
    private String sessionError = "";
    private String emailDraft = "";
    private String mailNotice = "";
    private int insetTop;
    /**
     * Empty while the user is editing. Otherwise it holds the mode whose mail request succeeded,
     * which makes renderSignIn show the mail-sent page.
     */
    private String sent = "";
    private boolean mailConfirmed;
    private boolean mailFailed;
    private boolean mailHelpOpen;
    /**
     * Registration password kept in memory so a verification mail can be resent. It is never put
     * in the Bundle and is cleared on mode switch, on login success and in onDestroy.
     */
    private String mailPassword = "";
    /**
     * Deadline on the SystemClock.elapsedRealtime scale, in milliseconds. 0 means no cooldown.
     */
    private long resendAt;
    private final Handler handler = new Handler();
    /**
     * Polls every 500 ms while resumed. It first completes a deletion whose worker has already
     * finished. It then reloads the stored session and re-renders only when that session
     * disappeared or a different valid token appeared. Reload is skipped while busy so a request's
     * screen is not replaced mid-flight.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (deletion != null && deletion.done && busy) finishDelete();
            if (api != null && !busy) try {
                ProductSession current = ProductSession.load(ProductAccountActivity.this, api.base);
                if (current == null && session != null) {
                    session = null;
                    render();
                } else if (current != null && current.valid()
                        && (session == null || !current.token.equals(session.token))) {
                    session = current;
                    render();
                }
            } catch (Exception ignored) {}
            // Recomputed every tick, which is what counts the resend label down second by second.
            updateResend();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Order matters: restore fields from the Bundle or a deep link, build the root, read the
     * config, render, and only then reattach a deletion dialog, which needs the session and the
     * views.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            mode = state.getString("product_mode", "login");
            emailDraft = state.getString("email_draft", "");
            mailNotice = state.getString("mail_notice", "");
            sent = state.getString("mail_sent", "");
            resendAt = state.getLong("resend_at", 0);
            mailConfirmed = state.getBoolean("mail_confirmed", false);
            mailHelpOpen = state.getBoolean("mail_help_open", false);
        } else if (getIntent().getData() != null) {
            Uri link = getIntent().getData();
            if ("vallanor".equals(link.getScheme()) && "account".equals(link.getHost())) {
                String requested = link.getQueryParameter("mode");
                if ("register".equals(requested) || "forgot".equals(requested) || "login".equals(requested))
                    mode = requested;
            }
        }
        // The agreement tick is restored only from saved state, so every fresh launch starts
        // unchecked.
        if (state != null) agreed = state.getBoolean("agreement", false);
        AppStyle.configure(this);
        getWindow().setStatusBarColor(AppStyle.PAPER);
        getWindow().setNavigationBarColor(AppStyle.PAPER);
        getWindow().getDecorView().setSystemUiVisibility(AppStyle.dark
                ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        root = column();
        root.setBackgroundColor(AppStyle.PAPER);
        // On the sign-in screen the form draws under the status bar, so the root gets no top
        // padding and the form receives insetTop through build(). Other screens pad the root
        // instead. A changed top inset while the form is shown posts a render so the form is
        // rebuilt with the new value.
        root.setOnApplyWindowInsetsListener((view, rootInsets) -> {
            boolean auth = form != null;
            int top = rootInsets.getSystemWindowInsetTop();
            view.setPadding(0, auth ? 0 : top, 0,
                    rootInsets.getSystemWindowInsetBottom());
            if (top != insetTop) {
                insetTop = top;
                if (auth) view.post(this::render);
            }
            if (auth) {
                // On API 30 and later the IME visibility is read directly. Older versions assume a
                // keyboard when the bottom inset exceeds 100 dp.
                boolean keyboard = Build.VERSION.SDK_INT >= 30
                        ? rootInsets.isVisible(WindowInsets.Type.ime())
                        : rootInsets.getSystemWindowInsetBottom() > dp(100);
                form.setIme(keyboard);
                // Posted 300 ms later, so it runs after this inset pass has been applied.
                view.postDelayed(form::reveal, 300);
            }
            return rootInsets;
        });
        setContentView(root);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A missing asset, bad JSON or empty api_url leaves api null. render then shows the
        // unavailable notice, and onResume skips polling and the /v1/me check.
        try (InputStream stream = getAssets().open("cloud-config.json")) {
            String url = new JSONObject(QqLoginActivity.read(stream, 4096)).optString("api_url", "");
            if (!url.isEmpty()) {
                api = new CloudApi(url);
                try {
                    session = ProductSession.load(this, api.base);
                } catch (Exception ignored) {
                    sessionError = "本机产品会话读取失败，请重新登录。游戏授权和历史未改变。";
                }
            }
        } catch (Exception ignored) {
            api = null;
        }
        render();
        // Adopts a running deletion only when the static attempt matches the saved owner identity,
        // was saving when state was saved, and the current session is gone or belongs to that same
        // owner. A completed worker is finished immediately. Otherwise an open dialog for the same
        // owner is reopened with an empty password.
        if (state != null && state.getBoolean("delete_dialog")) {
            DeleteAttempt attempt = lastDelete;
            // Owners are compared through deleteIdentity, so the Bundle holds a hash rather than
            // the raw token.
            if (attempt != null
                    && deleteIdentity(attempt.owner).equals(state.getString("delete_owner"))
                    && state.getBoolean("delete_saving")
                    && (session == null || deleteIdentity(session).equals(state.getString("delete_owner")))) {
                deletion = attempt; busy = true; setEnabled(false);
                if (session != null) confirmDeactivation();
                if (attempt.done) finishDelete();
            } else if (session != null
                    && deleteIdentity(session).equals(state.getString("delete_owner"))) {
                confirmDeactivation();
            }
        }
    }

    private LinearLayout column() { LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private int dp(int value) { return AppStyle.dp(this, value); }
    /**
     * Appends a plain paragraph to body; used only by the simpler screens.
     */
    private void text(String value, int size) { TextView view=new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(AppStyle.INK); view.setPadding(0,dp(8),0,dp(8)); body.addView(view); }
    /**
     * Primary buttons use the accent style. Secondary ones get an outlined paper surface inside a
     * ripple whose tint depends on the dark theme.
     */
    private void button(String label, boolean primary, Runnable action) { Button button=new Button(this); button.setText(label); button.setTextColor(primary?AppStyle.ON_ACCENT:AppStyle.ACCENT); button.setBackground(AppStyle.button(this,primary)); if(!primary){GradientDrawable secondary=AppStyle.surface(this,AppStyle.PAPER,12);secondary.setStroke(dp(1),AppStyle.LINE);button.setBackground(new RippleDrawable(ColorStateList.valueOf(AppStyle.dark?0x24FFFFFF:0x14182531),secondary,null));} button.setStateListAnimator(null); button.setElevation(0); button.setMinHeight(dp(52)); button.setPadding(dp(16),dp(12),dp(16),dp(12)); button.setOnClickListener(view->action.run()); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2); layout.topMargin=dp(12); body.addView(button,layout); }
    /**
     * The typed email is copied into emailDraft before view references are dropped, except on the
     * mail-sent page, where emailDraft already holds the accepted address. Pending autofill is
     * cancelled because its fields are about to be discarded. A valid session routes to the
     * account screen. Otherwise pendingReceipt runs first, so its view is body's first child when
     * renderSignIn starts.
     */
    private void render() { finishAutofill(false); if(email!=null&&sent.isEmpty())emailDraft=email.getText().toString(); email=null;password=null;form=null; root.removeAllViews(); root.addView(AppStyle.toolbar(this, session != null && session.valid() ? "" : "营地账号", view->onBackPressed())); ScrollView scroll=new ScrollView(this); body=column(); body.setPadding(dp(24),dp(16),dp(24),dp(24)); scroll.addView(body); root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1)); getWindow().setStatusBarColor(AppStyle.PAPER); getWindow().getDecorView().setSystemUiVisibility(AppStyle.dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR); root.setPadding(0,insetTop,0,root.getPaddingBottom()); if(api==null){text("云端服务尚未开放",23);text("当前版本仍可使用本机战绩。云端服务上线后，可在这里登录并查看云端档案。",14);return;} if(session!=null&&session.valid())renderAccount(); else { pendingReceipt(); renderSignIn(); } }

    /**
     * The view taken here is whatever pendingReceipt added to body. It is detached so it can be
     * placed in the form under the heading. The root, including the toolbar, is then replaced by
     * the form's own screen.
     */
    private void renderSignIn() {
        View header = body.getChildCount() > 0 ? body.getChildAt(0) : null;
        if (header != null) body.removeView(header);
        root.removeAllViews();
        root.setPadding(0, 0, 0, root.getPaddingBottom());
        // The status bar goes transparent and the layout extends behind it. Light status bar icons
        // are requested only on the mail-sent page in the light theme.
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        int lightBars = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!AppStyle.dark) {
            lightBars |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            if (!sent.isEmpty()) lightBars |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(lightBars);
        form = new LoginForm(this);
        form.build(insetTop, view -> navigateBack(), sent.isEmpty());
        root.addView(form.screen, new LinearLayout.LayoutParams(-1, 0, 1));
        resend = null;
        // The mail-sent page replaces the input fields entirely. resend was reset just above so no
        // stale link keeps being updated.
        if (!sent.isEmpty()) { renderSent(); return; }
        boolean register = mode.equals("register"), forgot = mode.equals("forgot");
        form.brand();
        form.heading(register ? "创建营地账号" : forgot ? "找回密码"
                        : "登录皇室营地",
                register ? "设置密码后，前往邮箱完成验证。"
                        : forgot ? "输入营地账号的注册邮箱。"
                        : "使用邮箱登录，查看你的战绩和回放。");
        if (header != null) form.add(header, 0, 20);
        form.email = form.field("邮箱", "例如 name@qq.com", false);
        email = form.email.edit; form.email.validMark = true;
        // The username hint applies on login so saved credentials match; register and forgot ask
        // for an email address instead.
        email.setAutofillHints(mode.equals("login")
                ? View.AUTOFILL_HINT_USERNAME : View.AUTOFILL_HINT_EMAIL_ADDRESS);
        // Forgot has only the email field, so its IME action sends. Otherwise Next moves on to the
        // password, whose Done submits.
        email.setImeOptions(forgot ? EditorInfo.IME_ACTION_SEND : EditorInfo.IME_ACTION_NEXT);
        email.setText(emailDraft);
        if (!forgot) {
            form.password = form.field(register ? "设置密码" : "密码",
                    register ? "8 到 64 个字符" : "输入营地账号密码", true);
            password = form.password.edit;
            password.setAutofillHints(register ? "newPassword"
                    : View.AUTOFILL_HINT_PASSWORD);
            password.setImeOptions(EditorInfo.IME_ACTION_DONE);
            password.setOnEditorActionListener((view, action, event) -> {
                if (action == EditorInfo.IME_ACTION_DONE) { submit(); return true; }
                return false;
            });
            if (register) form.add(form.text("8 到 64 个字符", 12, AppStyle.MUTED,
                    400), 12, 0);
        } else email.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_SEND) { submit(); return true; }
            return false;
        });
        // A chosen suggestion moves focus to the password field when there is one.
        form.suggestions(() -> {
            if (form.password != null) form.password.edit.requestFocus();
        });
        if (mode.equals("login")) {
            TextView forgotLink = form.link("忘记密码？", view -> switchMode("forgot"));
            forgotLink.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            form.add(forgotLink, 4, 0);
        }
        // Only login shows the agreement; submit refuses a login until it is ticked.
        if (mode.equals("login")) agreement();
        form.failureBox(); status = form.status;
        // Hidden until a forgot request fails with not-registered or not-verified. Its action
        // always switches to registration, and any edit to the email hides it again.
        recovery = form.link("", view -> switchMode("register"));
        recovery.setVisibility(View.GONE); form.add(recovery, 0, 0);
        email.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int removed, int added) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                recovery.setVisibility(View.GONE);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        form.submit(register ? "继续，验证邮箱" : forgot ? "获取重设密码邮件" : "登录",
                mode.equals("login") ? "正在登录…" : "正在提交…", this::submit);
        if (mode.equals("login")) form.footer("还没有账号？ ", "创建账号",
                view -> switchMode("register"));
        else form.footer("", "已有账号？返回登录",
                view -> switchMode("login"));
        form.content.setOnClickListener(noView -> hideKeyboard());
        // One notice at most, in priority order: mail notice, then expired session, then the load
        // error. A non-null session reaching this point is never valid, because render sends valid
        // sessions to the account screen.
        if (!mailNotice.isEmpty()) form.notice(mailNotice, mailFailed);
        else if (session != null)
            form.notice("产品会话已过期，请重新登录。游戏授权和历史没有删除。", false);
        else if (!sessionError.isEmpty()) form.notice(sessionError, false);
    }

    /**
     * Each clickable span is placed by indexOf inside the same literal it decorates, so its
     * offsets always line up. Index 1 is the privacy policy. Toggling the box stores agreed,
     * updates the form and clears any notice.
     */
    private void agreement() {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox box = new CheckBox(this);
        box.setMinHeight(dp(48));
        box.setMinimumWidth(dp(48));
        box.setChecked(agreed);
        box.setContentDescription("我已阅读并同意用户协议和隐私政策");
        row.addView(box, new LinearLayout.LayoutParams(dp(48), -2));
        TextView text = form.text("", 13, AppStyle.INK, 400);
        String agreement = "我已阅读并同意《用户协议》和《隐私政策》";
        SpannableString value = new SpannableString(agreement);
        String[] titles = { "《用户协议》", "《隐私政策》" };
        for (int i = 0; i < titles.length; i++) {
            // Captured per iteration so each span's click opens its own text.
            boolean privacy = i == 1;
            int start = agreement.indexOf(titles[i]);
            value.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                    showAgreement(privacy);
                }
                @Override public void updateDrawState(TextPaint paint) {
                    paint.setColor(AppStyle.ACCENT);
                    paint.setUnderlineText(false);
                }
            }, start, start + titles[i].length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        text.setText(value);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setMinHeight(dp(48));
        text.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        form.add(row, 4, 0);
        form.agreement(true, agreed);
        box.setOnCheckedChangeListener((ignored, value1) -> {
            agreed = value1;
            form.agreement(true, value1);
            if (status != null) form.notice("", false);
        });
    }

    /**
     * Ignored while a request runs. If the text cannot be loaded, a toast appears and no dialog
     * opens.
     */
    private void showAgreement(boolean privacy) {
        if (busy) return;
        hideKeyboard();
        final String value;
        try {
            value = ProductAgreements.text(this, privacy);
        } catch (Exception ignored) {
            Toast.makeText(this, "协议正文加载失败，请更新应用后重试。",
                    Toast.LENGTH_LONG).show();
            return;
        }
        TextView content = copy(value, 15, AppStyle.INK);
        content.setPadding(dp(24), dp(8), dp(24), dp(8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        new AlertDialog.Builder(this)
                .setTitle(privacy ? "隐私政策" : "用户协议")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .show();
    }

    /**
     * The heading text depends on mailConfirmed, which is true only when the server answered
     * status "email_requested". The help panel's open state lives in mailHelpOpen so it survives
     * re-renders and recreation. "Change email" returns to the mode that sent the mail, with the
     * address prefilled.
     */
    private void renderSent() {
        boolean forgot = sent.equals("forgot");
        form.add(form.text("请求已提交", 12, AppStyle.ACCENT, 400), 0, 10);
        form.heading(forgot ? "前往邮箱重设密码" : "前往邮箱验证",
                mailConfirmed
                        ? "邮件发送请求已受理，请查收邮箱。"
                        : forgot ? "若邮箱已注册并验证，请查收重设邮件。"
                        : "若该邮箱尚未完成验证，请查收验证邮件；已注册可直接登录。");
        TextView account = form.text(emailDraft.trim(), 16, AppStyle.INK,
                550);
        account.setPadding(dp(16), dp(15), dp(16), dp(15));
        account.setBackground(form.round(AppStyle.dark ? 0xFF273B50 : 0xFFE8EFF7, 10));
        form.add(account, 0, 22);
        form.add(form.text(forgot ? "点击邮件链接设置新密码，15 分钟内有效。"
                : "点击邮件链接完成验证，30 分钟内有效。", 14, AppStyle.MUTED, 400), 0, 24);
        View divider = new View(this);
        divider.setBackgroundColor(AppStyle.LINE);
        form.sheet.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        LinearLayout helpPanel = new LinearLayout(this);
        helpPanel.setOrientation(LinearLayout.VERTICAL);
        helpPanel.setVisibility(mailHelpOpen ? View.VISIBLE : View.GONE);
        helpPanel.addView(form.text(
                "检查邮箱拼写及垃圾邮件；重新发送后请使用最新邮件。",
                13, AppStyle.MUTED, 400));
        resend = form.link("", view -> resendMail());
        helpPanel.addView(resend);
        helpPanel.addView(form.link("更换邮箱", view -> switchMode(sent.equals("forgot")
                ? "forgot" : "register")));
        TextView help = form.link("没收到邮件？", view -> {
            boolean show = helpPanel.getVisibility() != View.VISIBLE;
            mailHelpOpen = show;
            helpPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            if (Build.VERSION.SDK_INT >= 30) view.setStateDescription(show ? "已展开" : "已折叠");
        });
        help.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Resolved by resource name through the form.
        Drawable folded = getDrawable(form.res("ic_chevron_down"));
        folded.setTint(AppStyle.ACCENT);
        folded.setBounds(0, 0, dp(16), dp(16));
        help.setCompoundDrawables(folded, null, null, null);
        help.setCompoundDrawablePadding(dp(6));
        if (Build.VERSION.SDK_INT >= 30) help.setStateDescription(
                mailHelpOpen ? "已展开" : "已折叠");
        form.add(help, 18, 0);
        form.add(helpPanel, 0, 22);
        form.failureBox(); status = form.status;
        form.submit("返回登录", "正在提交…",
                () -> switchMode("login"));
        // Sets the resend label right away instead of waiting for the next refresh tick.
        updateResend();
    }

    /**
     * Seconds are rounded up. 1500 ms remaining gives (1500+999)/1000 = 2; 1 ms gives 1; any past
     * deadline clamps to 0.
     */
    private void updateResend() {
        long seconds = Math.max(0, (resendAt - SystemClock.elapsedRealtime()
                + 999) / 1000);
        // On the input form, a cooldown from a failed request is pushed into the submit button.
        // Once the cooldown expires, resendAt goes back to 0 so the button stops being updated.
        if (form != null && sent.isEmpty() && resendAt > 0) {
            form.retryAt = resendAt;
            form.submit.update();
            if (seconds == 0) resendAt = 0;
        }
        if (resend == null) return;
        // Resending a registration needs the password. If mailPassword is empty, for example after
        // recreation, the link offers to re-enter it and stays enabled regardless of the
        // countdown.
        boolean needsPassword = sent.equals("register") && mailPassword.isEmpty();
        boolean available = !busy && (needsPassword || seconds == 0);
        resend.setEnabled(available);
        resend.setText(busy ? "正在提交…"
                : needsPassword ? "重新填写密码"
                        : seconds > 0 ? "重新发送（" + seconds + " 秒）" : "重新发送");
        resend.setAlpha(resend.isEnabled() ? 1 : .5f);
    }

    /**
     * Repeats the original request with the stored address and password. The deadline is checked
     * again because a tap can land between refresh ticks.
     */
    private void resendMail() {
        if (!busy) {
            if (sent.equals("register") && mailPassword.isEmpty()) {
                switchMode("register");
                form.notice("请重新填写密码后获取验证邮件。", false);
                return;
            }
            if (SystemClock.elapsedRealtime() >= resendAt)
                requestAuth(sent, emailDraft.trim(), mailPassword);
        }
    }

    /**
     * Counts code points, so a surrogate pair counts once. Seven letters plus one emoji is 9 chars
     * but 8 code points, which passes.
     */
    private static boolean validLength(String value) {
        int length = value.codePointCount(0, value.length());
        return length >= 8 && length <= 64;
    }

    /**
     * Ignored while busy. It keeps the typed email but clears every piece of mail-sent and
     * cooldown state before rebuilding.
     */
    private void switchMode(String next) {
        if (busy) return;
        hideKeyboard();
        if (email != null) emailDraft = email.getText().toString();
        mailPassword = "";
        resend = null;
        resendAt = 0;
        mailHelpOpen = false;
        mode = next;
        sent = "";
        mailNotice = "";
        mailFailed = false;
        render();
    }

    /**
     * The mail-sent page and the register or forgot screens step back to login; only the login
     * screen leaves the activity. Nulling email keeps emailDraft as the address that was sent.
     */
    private void navigateBack() {
        if (busy) return;
        if (!sent.isEmpty()) { email = null; switchMode("login"); }
        else if (!mode.equals("login")) switchMode("login");
        else returnFromLogin();
    }

    /**
     * Opened from a link without a caller waiting for a result, it first starts this package's
     * launcher entry with SINGLE_TOP and CLEAR_TOP. All other launches simply finish.
     */
    private void returnFromLogin() {
        if (getCallingActivity() == null && getIntent().getData() != null) {
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
    }

    /**
     * While busy, the intent is neither stored nor acted on. An unrecognised mode falls back to
     * login.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (busy) return;
        setIntent(intent);
        Uri link = intent.getData();
        if (link != null&&"vallanor".equals(link.getScheme())&&"account".equals(link.getHost())) {
            String requested=link.getQueryParameter("mode");
            switchMode("register".equals(requested)||"forgot".equals(requested)
                    ? requested : "login");
        }
    }

    /**
     * commit lets the autofill service save the credentials after a successful login; cancel
     * discards them. The manager can be null, which is checked.
     */
    private void finishAutofill(boolean saved) {
        AutofillManager manager = getSystemService(AutofillManager.class);
        if (manager == null) return;
        if (saved) manager.commit();
        else manager.cancel();
    }

    @Override public void finish() {
        // Cancels autofill on every exit path, including returnFromLogin.
        finishAutofill(false);
        super.finish();
    }

    private void hideKeyboard() {
        View focus = getCurrentFocus();
        if (focus != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(focus.getWindowToken(), 0);
            focus.clearFocus();
        }
    }

    /**
     * Paragraph builder that uses AppStyle typography and returns the view instead of adding it.
     */
    private TextView copy(String value,int size,int color){TextView view=new TextView(this);view.setText(value);AppStyle.typography(view,size,400);view.setTextColor(color);view.setPadding(0,dp(6),0,dp(6));return view;}
    /**
     * Adds the query button only when local deactivation receipts exist. An unreadable receipt
     * store shows a notice instead.
     */
    private void pendingReceipt(){try{if(!AccountDeactivation.pending(this, api.base).isEmpty())button("查询账号处理结果",false,this::queryDeactivation);}catch(Exception ignored){text("处理回执暂不可读取，请保留本机数据后重试。",14);}}
    /**
     * The status view starts with mailNotice, such as a logout or deletion result, and later
     * updates target it. Logout goes through a confirmation dialog; deactivation opens its own
     * dialog.
     */
    private void renderAccount(){body.setPadding(dp(28),dp(8),dp(28),dp(32));TextView title=copy("营地账号",24,AppStyle.INK);AppStyle.typography(title,24,650);title.setPadding(0,dp(8),0,0);LinearLayout.LayoutParams titleLayout=new LinearLayout.LayoutParams(-1,-2);titleLayout.bottomMargin=dp(24);body.addView(title,titleLayout);TextView identity=copy(session.email,18,AppStyle.INK);identity.setPadding(0,0,0,dp(6));body.addView(identity);TextView state=copy("已登录",14,AppStyle.MUTED);state.setPadding(0,0,0,0);body.addView(state);LinearLayout actions=column();GradientDrawable actionBg=AppStyle.surface(this,AppStyle.dark?0xFF202C37:0xFFFAFBFC,12);actionBg.setStroke(dp(1),AppStyle.LINE);actions.setBackground(actionBg);actions.setClipToOutline(true);LinearLayout.LayoutParams actionsLayout=new LinearLayout.LayoutParams(-1,-2);actionsLayout.topMargin=dp(28);body.addView(actions,actionsLayout);accountAction(actions,"退出登录",false,()->new AlertDialog.Builder(this).setTitle("退出登录？").setMessage("退出此手机上的营地账号，游戏授权和历史记录保留。已开始的手动同步可能继续收尾。").setNegativeButton("取消",null).setPositiveButton("退出登录",(dialog,which)->logout()).show());View divider=new View(this);divider.setBackgroundColor(AppStyle.LINE);actions.addView(divider,new LinearLayout.LayoutParams(-1,dp(1)));accountAction(actions,"注销账号",true,this::confirmDeactivation);status=copy(mailNotice,14,AppStyle.ACCENT);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);body.addView(status);pendingReceipt();}

    /**
     * Full-width row button with a theme-dependent danger colour and a transparent surface under a
     * ripple.
     */
    private void accountAction(LinearLayout parent,String label,boolean danger,Runnable action){Button button=new Button(this);button.setText(label);AppStyle.typography(button,16,500);button.setTextColor(danger?(AppStyle.dark?0xFFF3A29C:0xFFB23634):AppStyle.ACCENT);button.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);button.setPadding(dp(20),dp(16),dp(20),dp(16));button.setMinHeight(dp(56));button.setStateListAnimator(null);button.setElevation(0);button.setBackground(new RippleDrawable(ColorStateList.valueOf(AppStyle.dark?0x24FFFFFF:0x14182531),AppStyle.surface(this,0,0),null));button.setOnClickListener(ignored->action.run());parent.addView(button,new LinearLayout.LayoutParams(-1,-2));}

    /**
     * Scope joined with the SHA-256 of the token identifies an owner without storing the token.
     * Any failure is rethrown unchecked.
     */
    private String deleteIdentity(ProductSession value) {
        try {
            return Analytics.scope(value) + ":" + CloudApi.sha256(
                    value.token.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("账号归属校验失败", error);
        }
    }

    /**
     * Only one dialog at a time. The session shown when the dialog opens is captured as owner, so
     * the deletion targets it even if session changes later. Back or outside cancel closes it only
     * while idle. Dismissal always clears the password. The keyboard starts hidden and the scroll
     * view takes focus, so the password field is not focused on open.
     */
    private void confirmDeactivation(){if(session==null||(actionDialog!=null&&actionDialog.isShowing()))return;hideKeyboard();ProductSession owner=deleteDialogOwner=session;deleteDialogOpen=true;LinearLayout dialog=column();dialog.setPadding(dp(22),dp(22),dp(22),dp(22));TextView title=copy("注销账号？",23,AppStyle.INK);AppStyle.typography(title,23,650);title.setPadding(0,0,0,0);LinearLayout.LayoutParams titleLayout=new LinearLayout.LayoutParams(-1,-2);titleLayout.bottomMargin=dp(18);dialog.addView(title,titleLayout);String[] details={"删除此账号的私人档案、战绩、回放及本机对应数据，无法恢复。","历史备份仍保留，恢复时会重新执行删除。其他账号不受影响。"};for(int index=0;index<details.length;index++){TextView item=copy(details[index],17,AppStyle.INK);item.setPadding(0,0,0,0);item.setLineSpacing(Math.max(0,getResources().getDisplayMetrics().scaledDensity*27.2f-item.getPaint().getFontMetricsInt(null)),1);LinearLayout.LayoutParams itemLayout=new LinearLayout.LayoutParams(-1,-2);itemLayout.bottomMargin=dp(20);dialog.addView(item,itemLayout);}TextView passwordLabel=copy("营地账号密码",16,AppStyle.MUTED);passwordLabel.setPadding(0,dp(8),0,0);dialog.addView(passwordLabel);deletePassword=new EditText(this);deletePassword.setId(View.generateViewId());passwordLabel.setLabelFor(deletePassword.getId());deletePassword.setContentDescription("营地账号密码");deletePassword.setHint("请输入密码");deletePassword.setSingleLine(true);deletePassword.setSaveEnabled(false);deletePassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);AppStyle.typography(deletePassword,17,400);deletePassword.setTextColor(AppStyle.INK);deletePassword.setHintTextColor(AppStyle.MUTED);deletePassword.setMinHeight(dp(56));deletePassword.setBackgroundColor(Color.TRANSPARENT);deletePassword.setPadding(dp(44),dp(14),dp(52),dp(14));FrameLayout passwordField=new FrameLayout(this);GradientDrawable passwordBg=AppStyle.surface(this,AppStyle.dark?0xFF26323E:0xFFFFFFFF,9);passwordBg.setStroke(dp(1),AppStyle.dark?AppStyle.LINE:0xFFCCD8E6);passwordField.setBackground(passwordBg);passwordField.addView(deletePassword,new FrameLayout.LayoutParams(-1,-2));ImageView lock=new ImageView(this);lock.setImageResource(formIcon("ic_login_lock"));lock.setColorFilter(AppStyle.MUTED);lock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);FrameLayout.LayoutParams lockLayout=new FrameLayout.LayoutParams(dp(20),dp(20),Gravity.START|Gravity.CENTER_VERTICAL);lockLayout.leftMargin=dp(15);passwordField.addView(lock,lockLayout);deletePassword.setOnFocusChangeListener((view,focused)->passwordBg.setStroke(dp(focused?2:1),focused?AppStyle.ACCENT:(AppStyle.dark?AppStyle.LINE:0xFFCCD8E6)));deleteVisibility=new ImageButton(this);deleteVisibility.setImageResource(formIcon("ic_login_eye"));deleteVisibility.setColorFilter(AppStyle.MUTED);deleteVisibility.setBackgroundColor(Color.TRANSPARENT);deleteVisibility.setContentDescription("显示密码");deleteVisibility.setPadding(dp(13),dp(16),dp(13),dp(16));deleteVisibility.setFocusable(false);FrameLayout.LayoutParams eyeLayout=new FrameLayout.LayoutParams(dp(48),dp(56),Gravity.END|Gravity.CENTER_VERTICAL);passwordField.addView(deleteVisibility,eyeLayout);deleteVisibility.setOnClickListener(view->{boolean visible=deleteVisibility.isSelected();int cursor=deletePassword.getSelectionStart();deletePassword.setTransformationMethod(visible?PasswordTransformationMethod.getInstance():HideReturnsTransformationMethod.getInstance());deletePassword.setSelection(Math.max(0,cursor));deleteVisibility.setSelected(!visible);deleteVisibility.setImageResource(formIcon(visible?"ic_login_eye":"ic_login_eye_off"));deleteVisibility.setContentDescription(visible?"显示密码":"隐藏密码");});LinearLayout.LayoutParams fieldLayout=new LinearLayout.LayoutParams(-1,-2);fieldLayout.topMargin=dp(8);dialog.addView(passwordField,fieldLayout);deleteStatus=copy("",14,AppStyle.RED);deleteStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);deleteStatus.setVisibility(View.GONE);dialog.addView(deleteStatus);LinearLayout actions=new LinearLayout(this);deleteCancel=deleteButton("取消",false);deleteCancel.setId(android.R.id.button2);deleteConfirm=deleteButton("确认注销",true);deleteConfirm.setId(android.R.id.button1);actions.addView(deleteCancel,new LinearLayout.LayoutParams(0,-2,1));LinearLayout.LayoutParams confirmLayout=new LinearLayout.LayoutParams(0,-2,1);confirmLayout.leftMargin=dp(10);actions.addView(deleteConfirm,confirmLayout);LinearLayout.LayoutParams actionLayout=new LinearLayout.LayoutParams(-1,-2);actionLayout.topMargin=dp(26);dialog.addView(actions,actionLayout);ScrollView scroll=new ScrollView(this);scroll.addView(dialog);scroll.setFocusableInTouchMode(true);scroll.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);scroll.setClipToOutline(true);actionDialog=new AlertDialog.Builder(this).create();actionDialog.setView(scroll,0,0,0,0);deleteCancel.setOnClickListener(view->{actionDialog.dismiss();render();});deleteConfirm.setOnClickListener(view->submitDeletion(owner));actionDialog.setOnCancelListener(dialog2->{if(!busy){deleteDialogOpen=false;render();}});actionDialog.setOnDismissListener(dialog2->{deletePassword.setText("");deleteDialogOpen=false;});actionDialog.setOnShowListener(ignored->{Window window=actionDialog.getWindow();window.setTitle("注销账号？");window.setBackgroundDrawable(AppStyle.surface(this,AppStyle.dark?0xFF26323E:0xFFFFFFFF,12));window.setLayout(getResources().getDisplayMetrics().widthPixels-dp(40),-2);window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);window.setDimAmount(.55f);updateDeleteDialog();scroll.requestFocus();});actionDialog.show();actionDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);deletePassword.addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence value,int start,int removed,int added){}@Override public void onTextChanged(CharSequence value,int start,int before,int count){updateDeleteDialog();}@Override public void afterTextChanged(Editable value){}});}

    /**
     * Primary is a filled danger button; secondary is outlined in the accent colour.
     */
    private Button deleteButton(String label,boolean primary){
        Button button=new Button(this);button.setText(label);button.setAllCaps(false);AppStyle.typography(button,17,600);
        button.setTextColor(primary?(AppStyle.dark?0xFF291B1B:0xFFFFFFFF):AppStyle.ACCENT);
        GradientDrawable background=AppStyle.surface(this,primary?(AppStyle.dark?0xFFD9A09B:0xFFB23F3D):0,10);
        if(!primary)background.setStroke(dp(1),AppStyle.ACCENT);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(AppStyle.dark?0x24FFFFFF:0x14182531),background,null));button.setStateListAnimator(null);button.setElevation(0);
        button.setMinWidth(0);button.setMinHeight(dp(52));button.setPadding(dp(8),dp(12),dp(8),dp(12));return button;
    }

    /**
     * Looks up a drawable by name; returns 0 when it does not exist.
     */
    private int formIcon(String name){
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    /**
     * Does nothing unless the dialog is showing. While busy, every control and cancelling are
     * disabled. Confirm also needs a non-empty password.
     */
    private void updateDeleteDialog(){
        if(actionDialog==null||!actionDialog.isShowing())return;
        deletePassword.setEnabled(!busy);deleteVisibility.setEnabled(!busy);actionDialog.setCancelable(!busy);
        actionDialog.setCanceledOnTouchOutside(!busy);deleteCancel.setEnabled(!busy);
        deleteConfirm.setEnabled(!busy&&deletePassword.length()>0);deleteConfirm.setAlpha(deleteConfirm.isEnabled()?1:.4f);
        deleteConfirm.setText(busy?"正在提交…":"确认注销");
        if(busy){deleteStatus.setText("正在提交，请等待结果…");deleteStatus.setVisibility(View.VISIBLE);}
    }

    /**
     * The attempt is stored in both the instance field and the static handoff before work starts,
     * so a recreation mid-request can reattach. A 401 reports a password problem. Any other error
     * reports an unknown outcome, because a timeout does not cancel the request. done is set in
     * finally, so the UI is always released.
     */
    private void submitDeletion(ProductSession owner){
        if(busy||deletePassword.length()==0)return;
        String password=deletePassword.getText().toString();hideKeyboard();busy=true;setEnabled(false);
        DeleteAttempt attempt=deletion=lastDelete=new DeleteAttempt(owner);updateDeleteDialog();
        WORK.execute(()->{
            try{JSONObject queued=AccountDeactivation.prepare(getApplicationContext(),owner,true).submit(getApplicationContext(),owner,password);attempt.message=deletionMessage(queued);}
            catch(Exception error){attempt.failed=true;attempt.message=error instanceof CloudApi.Failure&&((CloudApi.Failure)error).status==401?"未完成，请检查密码后重试。若先前已提交，可返回查询处理结果。":"尚未确认完成。请返回账号，联网后查询原请求结果；网络超时不代表取消。";}
            finally{attempt.done=true;runOnUiThread(this::finishDelete);}
        });
    }

    /**
     * Repeated calls do nothing because deletion is cleared on the first one. A failure for the
     * still-current session with the dialog open keeps the dialog, with the password cleared and
     * the error shown. Otherwise the dialog closes and the reloaded session is adopted. The
     * message names the earlier account's email if a different user is now signed in.
     */
    private void finishDelete(){
        if(isDestroyed()||deletion==null||!deletion.done)return;
        DeleteAttempt attempt=deletion;deletion=null;if(lastDelete==attempt)lastDelete=null;busy=false;
        ProductSession current=null;try{current=ProductSession.load(this,api.base);}catch(Exception ignored){}
        if(attempt.failed&&current!=null&&current.token.equals(attempt.owner.token)&&actionDialog!=null&&actionDialog.isShowing()){
            session=current;setEnabled(true);deletePassword.setText("");updateDeleteDialog();deleteStatus.setText(attempt.message);deleteStatus.setVisibility(View.VISIBLE);return;
        }
        if(actionDialog!=null)actionDialog.dismiss();session=current;
        mailNotice=current==null||current.user.equals(attempt.owner.user)?attempt.message:"先前账号（"+attempt.owner.email+"）的处理结果："+attempt.message;
        render();
    }

    /**
     * Queries every pending receipt in turn on the worker and writes one line per receipt. An
     * empty list gives its own message. Any exception discards the partial lines and shows the
     * generic retry text.
     */
    private void queryDeactivation(){if(busy)return;busy=true;setEnabled(false);WORK.execute(()->{String message="暂无法确认注销结果。请保留本机回执后重试；查询凭据有效 30 天。";try{StringBuilder builder=new StringBuilder();for(AccountDeactivation receipt:AccountDeactivation.pending(getApplicationContext(),api.base)){if(builder.length()>0)builder.append("\n");builder.append(deletionMessage(receipt.query(getApplicationContext())));}message=builder.length()==0?"没有待查询的账号处理请求。":builder.toString();}catch(Exception ignored){}finishDeactivation(message);});}

    /**
     * deleted and deactivated map to final messages. Any other state, including a missing one that
     * optString returns as empty, is reported as accepted but unconfirmed.
     */
    private static String deletionMessage(JSONObject body){String state=body.optString("state");if(state.equals("deleted"))return "私人云端数据和本机对应数据已删除。历史备份仍保留，恢复备份时会重新执行删除。";if(state.equals("deactivated"))return "账号已停用，档案数据保留。";return "请求已接受，最终状态尚未确认，请保留本机回执并查询。";}

    /**
     * Reloads the session, since a deletion may have removed it, then renders. status is set again
     * because the sign-in screen's failure box does not start from mailNotice.
     */
    private void finishDeactivation(String message){runOnUiThread(()->{busy=false;try{session=ProductSession.load(this,api.base);}catch(Exception ignored){session=null;}mailNotice=message;render();if(status!=null)status.setText(message);});}
    /**
     * Checks run in order: cooldown, busy, agreement (login only), empty fields (focus moves to
     * the first empty one), email format, then password length (register only). Forgot never needs
     * a password. Field errors are reported inline on the form.
     */
    private void submit(){if(SystemClock.elapsedRealtime()<resendAt){updateResend();return;}if(busy)return;if(mode.equals("login")&&!agreed){form.notice("请先阅读并同意用户协议和隐私政策。",true);return;}String address=email.getText().toString().trim();String secret=password==null?"":password.getText().toString();if(address.isEmpty()||(!mode.equals("forgot")&&secret.isEmpty())){if(form!=null){(address.isEmpty()?email:password).requestFocus();showKeyboard(address.isEmpty()?email:password);}else status.setText(mode.equals("forgot")?"请填写邮箱。":"请填写邮箱和密码。");return;}String emailError=Patterns.EMAIL_ADDRESS.matcher(address).matches()?null:"请输入有效邮箱";String passwordError=mode.equals("register")&&!validLength(secret)?"密码需为 8 到 64 个字符":null;if(emailError!=null||passwordError!=null){if(form!=null){form.email.setError(emailError);if(form.password!=null)form.password.setError(passwordError);form.notice("",true);}else status.setText((emailError==null?passwordError:emailError)+"。");return;}mailNotice="";mailFailed=false;requestAuth(mode,address,secret);}

    /**
     * The new generation makes older replies stale. Login posts email, password and agreement data
     * to /v1/auth/login, while forgot posts only the email to /v1/auth/forgot-password. A
     * superseded login returns before saving and posts nothing back; follow-up analytics jobs run
     * outside WORK. A mail request starts a cooldown from retry_after_seconds, default 60, so 30
     * gives now plus 30000 ms. A failure with retryAfterMs of 1500 sets the cooldown and appends a
     * wait of 2 seconds, unless its code is email_cooldown.
     */
    private void requestAuth(String authMode,String address,String secret){long generation=GENERATION.incrementAndGet();busy=true;setEnabled(false);hideKeyboard();if(form!=null){form.notice("",true);form.setBusy(true);}else status.setText(authMode.equals("login")?"正在登录…":authMode.equals("register")?"正在创建账号…":"正在发送重设邮件…");Context appContext=getApplicationContext();WORK.execute(()->{ProductSession next=null;String acceptedEmail=address;String acceptedPassword=secret;JSONObject acceptedResponse=null;Exception failure=null;try(DiagnosticLog.Trace trace=DiagnosticLog.start("product_"+authMode)){try{JSONObject payload=new JSONObject().put("email",address);if(!authMode.equals("forgot"))payload.put("password",secret);if(authMode.equals("login"))ProductAgreements.attach(appContext,payload);JSONObject response=acceptedResponse=api.request("POST","/v1/auth/"+(authMode.equals("forgot")?"forgot-password":authMode),payload,null);if(authMode.equals("login")){next=new ProductSession(api.base,address,response);if(generation!=GENERATION.get())return;next.save(appContext);UploadJob.schedule(appContext);String operationId=trace.operationId;ProductSession installed=next;CompletableFuture.runAsync(()->{try{Analytics.consent(appContext,installed);}catch(Exception ignored){}AnalyticsJob.schedule(appContext);Diagnostics.claimLogin(appContext,operationId,installed);DiagnosticsJob.schedule(appContext);});}trace.success();}catch(Exception error){failure=error;trace.failure(error,false);}}ProductSession finalNext=next;String finalAddress=acceptedEmail;String finalPassword=acceptedPassword;JSONObject finalResponse=acceptedResponse;Exception finalFailure=failure;runOnUiThread(()->{if(isDestroyed()||generation!=GENERATION.get())return;busy=false;if(form!=null)form.setBusy(false);if(finalFailure==null&&finalNext!=null){finishAutofill(true);mailPassword="";session=finalNext;setResult(RESULT_OK,new Intent().putExtra("product_signed_in",true));returnFromLogin();return;}finishAutofill(false);setEnabled(true);if(finalFailure==null){emailDraft=finalAddress;sent=authMode;mailPassword=authMode.equals("register")?finalPassword:"";mailConfirmed="email_requested".equals(finalResponse.optString("status"));resendAt=SystemClock.elapsedRealtime()+Math.max(0,finalResponse.optLong("retry_after_seconds",60))*1000L;mailNotice="";render();return;}CloudApi.Failure failed=finalFailure instanceof CloudApi.Failure?(CloudApi.Failure)finalFailure:null;String message=failed!=null?failed.getMessage():authMode.equals("login")?"请求或本机保存未完成，请检查网络后重试。":"连接中断，无法确认邮件是否已发送。请检查邮箱；未收到时稍后重试。";if(failed!=null&&failed.retryAfterMs>0){resendAt=SystemClock.elapsedRealtime()+failed.retryAfterMs;if(!"email_cooldown".equals(failed.code))message+=" 请等待 "+((failed.retryAfterMs+999)/1000)+" 秒后再试。";}if(form!=null){form.notice(message,true);if(sent.isEmpty()&&authMode.equals("forgot")&&failed!=null&&("email_not_registered".equals(failed.code)||"email_not_verified".equals(failed.code))){recovery.setText("email_not_registered".equals(failed.code)?"创建账号":"继续验证邮箱");recovery.setVisibility(View.VISIBLE);}updateResend();}else status.setText(message);});});}

    /**
     * The local session is cleared first; only if that fails is the UI restored. Success shows the
     * signed-out screen at once, then revokes on the server. A 401 counts as already logged out.
     * Resetting agreed makes the next login ask for consent again. The final result reaches status
     * only if the login screen is idle.
     */
    private void logout(){if(busy)return;ProductSession token=session;long generation=GENERATION.incrementAndGet();busy=true;setEnabled(false);status.setText("正在退出…");Context appContext=getApplicationContext();WORK.execute(()->{try{ProductSession.clear(appContext);}catch(Exception error){runOnUiThread(()->{if(!isDestroyed()&&generation==GENERATION.get()){busy=false;setEnabled(true);status.setText("本机退出未完成，请重试。");}});return;}runOnUiThread(()->{if(!isDestroyed()&&generation==GENERATION.get()){busy=false;session=null;agreed=false;mailNotice="已退出此手机，正在撤销服务器会话。";render();}});String result;try{new CloudApi(api.base,8_000).request("POST","/v1/logout",null,token.token);result="已退出登录。";}catch(CloudApi.Failure error){result=error.status==401?"已退出登录。":"已退出此手机；服务器会话撤销未确认。";}catch(Exception error){result="已退出此手机；服务器会话撤销未确认。";}final String finalResult=result;runOnUiThread(()->{if(!isDestroyed()&&generation==GENERATION.get()){mailNotice=finalResult;if(session==null&&!busy&&mode.equals("login"))status.setText(finalResult);}});});}

    /**
     * The form manages its own busy state; other screens recursively toggle every view under body.
     */
    private void setEnabled(boolean enabled){if(form==null){setChildrenEnabled(body,enabled);return;}form.setBusy(!enabled);}
    private void setChildrenEnabled(View view,boolean enabled){view.setEnabled(enabled);if(view instanceof ViewGroup)for(int index=0;index<((ViewGroup)view).getChildCount();index++)setChildrenEnabled(((ViewGroup)view).getChildAt(index),enabled);}
    /**
     * Posted so the focus request above has been applied before the keyboard is asked for.
     */
    private void showKeyboard(View field){field.post(()->((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(field,0));}
    /**
     * Starts the polling loop, then checks a valid session with /v1/me. Only a 401 invalidates it.
     * The UI returns to sign-in only if it is idle and still shows that same token. Other
     * failures, such as being offline, keep the session.
     */
    @Override protected void onResume(){super.onResume();if(api==null)return;handler.post(refresh);ProductSession token=session;if(token==null||!token.valid())return;WORK.execute(()->{try{api.request("GET","/v1/me",null,token.token);}catch(CloudApi.Failure failure){if(failure.status==401)try{ProductSession.invalidate(getApplicationContext(),token);runOnUiThread(()->{if(isDestroyed()||busy)return;if(session!=null&&session.token.equals(token.token)){session=null;sessionError="云端会话已失效，请重新登录。游戏授权和待上传数据仍保留。";render();}});}catch(Exception ignored){}}catch(Exception ignored){}});}

    /**
     * Stops polling so no render runs while the screen is not in the foreground.
     */
    @Override protected void onPause(){handler.removeCallbacks(refresh);super.onPause();}

    /**
     * Drops every pending callback and the in-memory password, and dismisses any open dialog
     * before the window goes away.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null);mailPassword="";if(actionDialog!=null)actionDialog.dismiss();super.onDestroy();}

    /**
     * The owner comes from the running deletion if there is one, otherwise from the dialog. The
     * draft is read from the live field when one exists. mailPassword and the deletion password
     * are never written here.
     */
    @Override protected void onSaveInstanceState(Bundle state){super.onSaveInstanceState(state);state.putBoolean("agreement",agreed);ProductSession owner=deletion!=null?deletion.owner:deleteDialogOwner;if(owner!=null)state.putString("delete_owner",deleteIdentity(owner));state.putBoolean("delete_dialog",deleteDialogOpen||(busy&&deletion!=null));state.putBoolean("delete_saving",busy&&deletion!=null);state.putString("product_mode",mode);state.putString("email_draft",email==null?emailDraft:email.getText().toString());state.putString("mail_notice",mailNotice);state.putString("mail_sent",sent);state.putLong("resend_at",resendAt);state.putBoolean("mail_confirmed",mailConfirmed);state.putBoolean("mail_help_open",mailHelpOpen);}
    /**
     * While busy, back is refused with a message. On the sign-in screen it steps through modes;
     * the account screen closes normally.
     */
    @Override public void onBackPressed(){if(busy){if(status!=null)status.setText("请求正在执行，请等待结果。");return;}if(form!=null)navigateBack();else super.onBackPressed();}

}
