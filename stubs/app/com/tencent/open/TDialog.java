/*
 * Stand-in for the QQ open SDK's web dialog (the SDK is not served by any registry). It shows the
 * web login page of LoginPage, as the auth dialog does.
 */
package com.tencent.open;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class TDialog extends Dialog {
    private final String url;
    private final IUiListener listener;
    private final QQToken token;

    public TDialog(Context context, String action, String url, IUiListener listener,
            QQToken token) {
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
