/*
 * Stand-in for the QQ open SDK's web login page (the SDK is not served by any registry). Both SDK
 * dialogs show it as their one content view. QR login: the page asks the QQ sign-in stand-in
 * (https://graph.qq.com/oauth2.0/qrcode) for a ticket, shows the ticket's link as a QR image in a
 * WebView, and polls qrstatus until a signed-in phone confirms the ticket (qrconfirm). Account
 * login: a QQ number and password form posted to oauth2.0/login. The sign-in server issues the
 * openid and access_token; the listener gets {ret: 0, openid, access_token, expires_in}. Closing
 * the dialog cancels, and a failure to reach the sign-in host or an expired ticket is an error.
 */
package com.tencent.open;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tencent.connect.auth.QQToken;
import com.tencent.open.log.SLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class LoginPage {
    private static final String HOST = "https://graph.qq.com/oauth2.0/";
    private final Dialog dialog;
    private final String appId;
    private final IUiListener listener;
    private final QQToken token;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView status;
    /** Set once the listener has been answered; later answers and polls stop. */
    private boolean answered;

    private LoginPage(Dialog dialog, String url, IUiListener listener, QQToken token,
            TextView status) {
        this.dialog = dialog;
        this.appId = Uri.parse(url).getQueryParameter("client_id");
        this.listener = listener;
        this.token = token;
        this.status = status;
    }

    public static void attach(Dialog dialog, String url, IUiListener listener, QQToken token) {
        Context context = dialog.getContext();
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(context);
        title.setText("QQ 登录");
        title.setTextSize(20);
        title.setTextColor(Color.BLACK);
        page.addView(title);
        TextView status = new TextView(context);
        status.setTextColor(Color.DKGRAY);
        LoginPage login = new LoginPage(dialog, url, listener, token, status);
        if ("1".equals(Uri.parse(url).getQueryParameter("qr"))) {
            WebView web = new WebView(context);
            page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
            TextView link = new TextView(context);
            link.setTextIsSelectable(true);
            page.addView(status);
            page.addView(link);
            status.setText("正在获取二维码…");
            login.ticket(web, link);
        } else {
            EditText uin = new EditText(context);
            uin.setHint("QQ 号码");
            uin.setInputType(InputType.TYPE_CLASS_NUMBER);
            EditText password = new EditText(context);
            password.setHint("密码");
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            Button submit = new Button(context);
            submit.setText("登录");
            submit.setOnClickListener(v -> login.password(submit,
                    uin.getText().toString().trim(), password.getText().toString()));
            page.addView(uin);
            page.addView(password);
            page.addView(submit);
            page.addView(status);
        }
        Button close = new Button(context);
        close.setText("取消");
        close.setOnClickListener(v -> dialog.cancel());
        page.addView(close);
        dialog.setOnCancelListener(ignored -> login.answer(null, null));
        dialog.setContentView(page);
    }

    /** Asks for a QR ticket, shows it, then polls until it is confirmed, expires or closes. */
    private void ticket(WebView web, TextView link) {
        new Thread(() -> {
            try {
                JSONObject ticket = call("qrcode", "client_id=" + encode(appId));
                String id = ticket.getString("ticket");
                String target = ticket.getString("url");
                main.post(() -> {
                    if (answered) return;
                    web.loadDataWithBaseURL(HOST, "<html><body style=\"margin:0;text-align:center\">"
                            + "<img width=\"240\" height=\"240\" src=\"data:image/png;base64,"
                            + qr(target) + "\"></body></html>", "text/html", "utf-8", null);
                    status.setText("请使用手机 QQ 扫描二维码，并在手机上确认登录");
                    link.setText("无法扫码时，在已登录 QQ 的手机上打开：" + target);
                });
                while (true) {
                    Thread.sleep(1000);
                    if (closed()) return;
                    JSONObject state = call("qrstatus?ticket=" + encode(id), null);
                    if (state.optInt("ret", -1) != 0) {
                        main.post(() -> answer(null, new UiError(state.optInt("ret", -1),
                                state.optString("msg", "二维码已失效"), id)));
                        return;
                    }
                    if (!state.optString("access_token").isEmpty()) {
                        main.post(() -> answer(state, null));
                        return;
                    }
                }
            } catch (Exception error) {
                SLog.i("openSDK_LOG", "qr login failed: " + error);
                main.post(() -> answer(null, new UiError(-6, "网络异常，请重试", String.valueOf(error))));
            }
        }, "qq-login-qr").start();
    }

    private void password(Button submit, String uin, String password) {
        if (!uin.matches("[1-9][0-9]{4,11}") || password.isEmpty()) {
            status.setText("请输入 QQ 号码和密码");
            return;
        }
        submit.setEnabled(false);
        status.setText("正在登录…");
        new Thread(() -> {
            JSONObject result;
            try {
                result = call("login", "client_id=" + encode(appId) + "&uin=" + encode(uin)
                        + "&password=" + encode(password));
            } catch (Exception error) {
                result = new JSONObject();
            }
            JSONObject answer = result;
            main.post(() -> {
                submit.setEnabled(true);
                if (answer.optInt("ret", -1) == 0) {
                    answer(answer, null);
                } else {
                    status.setText(answer.optString("msg", "网络异常，请重试"));
                }
            });
        }, "qq-login-password").start();
    }

    private synchronized boolean closed() {
        return answered;
    }

    /** Answers the listener once: a signed-in result, an error, or (both null) a cancel. */
    private void answer(JSONObject signedIn, UiError error) {
        synchronized (this) {
            if (answered) return;
            answered = true;
        }
        if (dialog.isShowing()) dialog.dismiss();
        if (signedIn != null) {
            try {
                JSONObject response = new JSONObject().put("ret", 0)
                        .put("openid", signedIn.getString("openid"))
                        .put("access_token", signedIn.getString("access_token"))
                        .put("expires_in", signedIn.optLong("expires_in"));
                token.signedIn(response.getString("openid"), response.getString("access_token"));
                listener.onComplete(response);
            } catch (Exception invalid) {
                listener.onError(new UiError(-4, "登录响应异常", String.valueOf(invalid)));
            }
        } else if (error != null) {
            listener.onError(error);
        } else {
            listener.onCancel();
        }
    }

    /** POSTs the form when one is given, else GETs; the sign-in host answers JSON. */
    private static JSONObject call(String path, String form) throws Exception {
        HttpsURLConnection https = (HttpsURLConnection) new URL(HOST + path).openConnection();
        https.setConnectTimeout(10_000);
        https.setReadTimeout(10_000);
        if (form != null) {
            https.setDoOutput(true);
            https.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = https.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = https.getResponseCode() < 400 ? https.getInputStream()
                : https.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1 && body.size() < 65536; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            https.disconnect();
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /** The QR image of the text, as base64 PNG. */
    private static String qr(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480);
            int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(),
                    Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } catch (Exception error) {
            return "";
        }
    }
}
