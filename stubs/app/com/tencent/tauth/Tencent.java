/*
 * Stand-in for the QQ open SDK's entry class (the SDK is not served by any registry). Login shows
 * the SDK's web login in a dialog, at the place the SDK constructs its own dialogs: the app's
 * QqSdkAuthDialog for the QR login and QqSdkFallbackDialog for the account and password form.
 * The page signs in with the QQ sign-in stand-in (https://graph.qq.com/oauth2.0/, see
 * com.tencent.open.LoginPage) and answers the listener as QQ does: {ret, openid, access_token}.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.connect.auth.QQToken;

import cn.vallanor.app.QqSdkAuthDialog;
import cn.vallanor.app.QqSdkFallbackDialog;

public class Tencent {
    private static volatile boolean permissionGranted;
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    /** The app states that the user accepted its privacy terms; the SDK stays idle until then. */
    public static boolean setIsPermissionGranted(boolean granted, String model) {
        permissionGranted = granted;
        return granted;
    }

    public static Tencent createInstance(String appId, Context context) {
        if (!permissionGranted || appId == null || appId.isEmpty() || context == null) return null;
        return new Tencent(appId);
    }

    /** Returns 0 once the login page is shown, or -1 when it cannot be. */
    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        if (activity == null || activity.isFinishing() || listener == null) return -1;
        String url = Uri.parse("https://graph.qq.com/oauth2.0/authorize").buildUpon()
                .appendQueryParameter("response_type", "token")
                .appendQueryParameter("client_id", token.getAppId())
                .appendQueryParameter("scope", scope == null ? "" : scope)
                .appendQueryParameter("display", "mobile")
                .appendQueryParameter("qr", qrcode ? "1" : "0")
                .build().toString();
        Dialog dialog = qrcode
                ? new QqSdkAuthDialog(activity, "action_login", url, listener, token)
                : new QqSdkFallbackDialog(activity, "action_login", url, listener, token);
        dialog.show();
        return 0;
    }

    public QQToken getQQToken() {
        return token;
    }

    public void logout(Context context) {
        token.removeSession(token.getAppId());
    }

    /** This SDK starts no activity for a result, so no result is its own. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }
}
