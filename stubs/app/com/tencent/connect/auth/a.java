/*
 * Stand-in for the QQ open SDK's auth dialog (the SDK is not served by any registry; the SDK
 * ships it under this obfuscated name). Like the web dialog, it shows the web login page of
 * com.tencent.open.LoginPage.
 */
package com.tencent.connect.auth;

import android.content.Context;

import com.tencent.open.TDialog;
import com.tencent.tauth.IUiListener;

public class a extends TDialog {
    public a(Context context, String action, String url, IUiListener listener, QQToken token) {
        super(context, action, url, listener, token);
    }
}
