/*
 * Drives the account screens through the test host, tapping and typing by visible label and
 * polling until a screen or message appears. Each test builds its own app, signed in or not, and
 * keeps it and its host in fields that the private helpers read. Mail steps are completed by
 * posting the mailed link directly instead of going through the screens. The binding test reaches
 * the account screen through a failed archive, while the others open it directly with open.
 * tapLink and textView find a link inside a text view and press it at its drawn position.
 */
package cn.vallanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import start.Host;

/** The native account screens: the binding screen opens the account screen, which signs in, registers, resets and deletes. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
  /**
   * Set by each test or by open before any helper runs, because the helpers use it without a null
   * check.
   */
  private SignedIn app;
  private Host host;

  @Test
  public void bindingScreenOpensTheAccountScreenOnceTheCloudSessionExpired() throws Exception {
    app = new SignedIn(true);
    host = app.host;
    String email = AccountTest.email(app);
    host.request("bind", "{}");
    host.await(() -> host.top() instanceof QqLoginActivity, 40_000);
    assertTrue(host.tap("使用 QQ 账号和密码登录"));
    host.await(() -> host.texts().contains("QQ 号码"), 10_000);
    assertTrue(host.type("QQ 号码", "20011") && host.type("密码", "screen-password") && host.tap("登录"));
    host.await(() -> host.texts().contains("确认游戏账号"), 30_000);
    // Resetting the password after the confirmation step is shown, but before it is tapped,
    // revokes the session the archive then uses. The new password travels as a query parameter on
    // the mailed link.
    app.call("accountRecover", new JSONObject().put("email", email));
    SignedIn.post(AccountTest.link(email) + "&password=camp-secret-2", null);
    assertTrue(host.tap("确认并开始归档"));
    // The archive fails on the revoked session; a retry, if offered first, finds the session expired.
    host.await(() -> host.texts().contains("重试上传") || host.texts().contains("检查营地账号"), 30_000);
    if (!host.texts().contains("检查营地账号")) assertTrue(host.tap("重试上传"));
    host.await(() -> host.texts().contains("检查营地账号"), 30_000);
    assertTrue(host.tap("检查营地账号"));
    // This is checked right after the tap with no wait, so the account screen must already be in
    // front when tap returns.
    assertTrue(host.top() instanceof ProductAccountActivity);
    signIn(email, "camp-secret-2");
    // Signing in with the new password returns to the binding screen, where the retried upload now
    // succeeds.
    host.await(() -> host.top() instanceof QqLoginActivity, 20_000);
    assertTrue(host.tap("重试上传"));
    host.await(() -> host.texts().contains("战绩已经保存"), 30_000);
  }

  @Test
  public void registerOnTheScreenThenResendWaitsForTheCooldown() throws Exception {
    open(false);
    assertTrue(host.tap("创建账号"));
    String email = AccountTest.email();
    // An address ending in "@" is rejected on the screen itself, so the error is checked without
    // awaiting. The email field's label then includes the error text, which is why the next type
    // uses the combined label.
    assertTrue(host.type("邮箱", "name@") && host.type("设置密码", AccountTest.PASSWORD));
    assertTrue(host.tap("继续，验证邮箱"));
    assertTrue(host.texts().contains("请输入有效邮箱"));
    assertTrue(host.type("邮箱，请输入有效邮箱", email) && host.tap("继续，验证邮箱"));
    host.await(() -> host.texts().contains("前往邮箱验证"), 20_000);
    assertTrue(host.texts().contains(email));
    assertTrue(host.tap("没收到邮件？"));
    assertTrue(host.texts().stream().anyMatch(text -> text.startsWith("重新发送（")));
    // Advancing the main looper by 61 seconds ends the countdown shown on the resend button. The
    // refusal awaited below shows that the cooldown checked for the resend request is not
    // satisfied by this advance.
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
    assertTrue(host.tap("重新发送"));
    host.await(() -> host.texts().contains(
        "距离上次请求不足一分钟，本次未发送邮件，也未更新密码。请使用上一封邮件，或等待后重新提交。"), 20_000);
    assertTrue(host.tap("返回登录"));
    // The mail is confirmed only after returning to sign-in, and the sign-in form must still hold
    // the address typed during registration.
    SignedIn.post(AccountTest.link(email), null);
    assertTrue(host.texts().contains(email));
    signIn(email, AccountTest.PASSWORD);
    host.await(() -> host.top() instanceof CampHostActivity, 20_000);
    assertTrue(app.call("snapshot", new JSONObject()).getBoolean("signedIn"));
  }

  @Test
  public void signInNeedsTheAgreementsAndTheRightPassword() throws Exception {
    open(false);
    String email = registered();
    // The agreement box is not ticked yet, so sign-in is refused on the screen with the agreement
    // prompt, without any request to await.
    assertTrue(host.type("邮箱", email) && host.type("密码", "camp-secret-9") && host.tap("登录"));
    assertTrue(host.texts().contains("请先阅读并同意用户协议和隐私政策。"));
    // The policy link sits inside the agreement sentence rather than on its own label, so it is
    // pressed by position through tapLink.
    tapLink("《隐私政策》");
    assertTrue(host.texts().contains("隐私政策"));
    assertTrue(host.texts().stream().anyMatch(text -> text.startsWith("营地隐私政策")));
    assertTrue(host.tap("关闭"));
    assertTrue(host.tap("我已阅读并同意用户协议和隐私政策") && host.tap("登录"));
    host.await(() -> host.texts().contains("邮箱或密码不正确，请检查后重试。"), 20_000);
    assertTrue(host.type("密码", AccountTest.PASSWORD) && host.tap("登录"));
    host.await(() -> host.top() instanceof CampHostActivity, 20_000);
    assertEquals(email, app.call("snapshot", new JSONObject()).getString("email"));
  }

  @Test
  public void forgotPasswordMailsOnlyARegisteredAddress() throws Exception {
    open(false);
    String email = registered();
    assertTrue(host.tap("忘记密码？"));
    // A fresh random address is not registered, so the screen must show the not-registered message
    // and offer account creation.
    assertTrue(host.type("邮箱", AccountTest.email()) && host.tap("获取重设密码邮件"));
    host.await(() -> host.texts().contains("该邮箱尚未注册，请先创建账号。"), 20_000);
    assertTrue(host.texts().contains("创建账号"));
    assertTrue(host.type("邮箱", email) && host.tap("获取重设密码邮件"));
    host.await(() -> host.texts().contains("前往邮箱重设密码"), 20_000);
    // The reset mail is told apart from the registration mail by its link path.
    assertTrue(AccountTest.link(email).contains("/mail/reset"));
  }

  @Test
  public void accountPageSignsOut() throws Exception {
    open(true);
    assertTrue(host.texts().contains("已登录"));
    assertTrue(host.tap("退出登录"));
    // The first tap on this label opens a confirmation dialog, and the second tap on the same
    // label confirms it.
    assertTrue(host.texts().contains("退出登录？"));
    assertTrue(host.tap("退出登录"));
    host.await(() -> host.texts().contains("登录皇室营地"), 20_000);
    assertFalse(app.call("snapshot", new JSONObject()).getBoolean("signedIn"));
  }

  @Test
  public void accountPageDeletesTheAccountThenQueriesItsReceipt() throws Exception {
    open(true);
    assertTrue(host.tap("注销账号"));
    assertTrue(host.type("请输入密码", "camp-secret-9") && host.tap("确认注销"));
    host.await(() -> host.texts().contains("未完成，请检查密码后重试。若先前已提交，可返回查询处理结果。"), 20_000);
    assertTrue(host.type("请输入密码", AccountTest.PASSWORD) && host.tap("确认注销"));
    host.await(() -> host.texts().contains("查询账号处理结果"), 20_000);
    // Deletion is at first only accepted; the screen keeps a local receipt and a query button, and
    // querying resolves it to the deleted message, after which the button is gone.
    assertTrue(host.texts().contains("请求已接受，最终状态尚未确认，请保留本机回执并查询。"));
    assertTrue(host.tap("查询账号处理结果"));
    host.await(() -> host.texts().contains("私人云端数据和本机对应数据已删除。历史备份仍保留，恢复备份时会重新执行删除。"), 20_000);
    assertFalse(host.texts().contains("查询账号处理结果"));
  }

  /** Boots the app and opens the account screen as the binding screen opens it. */
  private void open(boolean signedIn) throws Exception {
    app = new SignedIn(signedIn);
    host = app.host;
    Activity top = host.top();
    // The account screen is started from whatever activity is on top, as the binding screen starts
    // it.
    top.startActivity(new Intent(top, ProductAccountActivity.class));
    host.await(() -> host.top() instanceof ProductAccountActivity, 10_000);
  }

  /** An address registered and confirmed through its mail. */
  private String registered() throws Exception {
    // Registration and confirmation go through the command interface and the mail link, so a test
    // starts on the sign-in form with a usable account.
    String email = AccountTest.email();
    app.call("accountRegister", AccountTest.credentials(email, AccountTest.PASSWORD));
    SignedIn.post(AccountTest.link(email), null);
    return email;
  }

  /**
   * Leaves any wait for the result of sign-in to the caller.
   */
  private void signIn(String email, String password) {
    assertTrue(host.type("邮箱", email) && host.type("密码", password));
    assertTrue(host.tap("我已阅读并同意用户协议和隐私政策") && host.tap("登录"));
  }

  /** Touches the link with this text inside a text of the front screen, as a finger would. */
  private void tapLink(String link) {
    // The front screen must show a text view containing link.
    TextView view = textView(host.top().getWindow().getDecorView(), link);
    Layout layout = view.getLayout();
    // Using one character past the link's start puts the point inside the link, not on its edge.
    // For example, in a text where the link starts at index 3, offset is 4.
    int offset = view.getText().toString().indexOf(link) + 1;
    int line = layout.getLineForOffset(offset);
    // Layout coordinates are shifted by the view's total padding so they match the view
    // coordinates that dispatchTouchEvent expects; y is the vertical middle of the line.
    float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft();
    float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
    // A press followed by a release at the same point, which is what fires a clickable span.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
    // Lets work posted by the click run before the caller reads the screen texts.
    host.idle();
  }

  /**
   * Depth-first search in child order, returning the first text view whose text contains the
   * string, or null if none does.
   */
  private static TextView textView(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
    if (!(view instanceof ViewGroup)) return null;
    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = textView(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }
}
