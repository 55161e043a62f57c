/*
 * TDialog that only adds the QR save handoff after the superclass's onCreate has built its
 * content; attach changes nothing if that content doesn't match.
 */
package cn.vallanor.app;

import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.open.TDialog;
import com.tencent.tauth.IUiListener;

public final class QqSdkFallbackDialog extends TDialog {
    public QqSdkFallbackDialog(Context context, String action, String url,
            IUiListener listener, QQToken token) {
        super(context, action, url, listener, token);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QqQrHandoff.attach(this);
    }
}
