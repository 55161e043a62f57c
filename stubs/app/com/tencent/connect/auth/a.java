/*
 * Stand-in for the QQ open SDK's auth dialog (the SDK is not served by any registry; the SDK
 * ships it under this obfuscated name). It shows the web login page of com.tencent.open.LoginPage.
 */
package com.tencent.connect.auth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.tencent.open.LoginPage;
import com.tencent.tauth.IUiListener;

public class a extends Dialog {
    private final String url;
    private final IUiListener listener;
    private final QQToken token;

    public a(Context context, String action, String url, IUiListener listener, QQToken token) {
        super(context, android.R.style.Theme_Material_Light_NoActionBar);
        this.url = url;
        this.listener = listener;
        this.token = token;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginPage.attach(this, url, listener, token);
    }
}
