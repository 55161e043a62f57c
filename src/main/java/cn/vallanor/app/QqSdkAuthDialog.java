/*
 * Auth dialog that, once the superclass has built its views, swaps a back-arrow image for the
 * app's own drawable and then hands itself to QqQrHandoff to add the QR save button.
 */
package cn.vallanor.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.auth.a;
import com.tencent.tauth.IUiListener;

public final class QqSdkAuthDialog extends a {
    public QqSdkAuthDialog(Context context, String action, String url,
            IUiListener listener, QQToken token) {
        super(context, action, url, listener, token);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the views exist, and before attach wraps the content view.
        clearBackIcon(getWindow().getDecorView());
        QqQrHandoff.attach(this);
    }

    // Replaces the SDK's 26x42 back arrow bitmap with the app's qq_auth_back drawable.
    private void clearBackIcon(View root) {
        // Recurses over the whole decor tree, so every ImageView holding a bitmap of exactly that
        // size is swapped, not just the first.
        if (root instanceof ImageView) {
            ImageView image = (ImageView) root;
            if (image.getDrawable() instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                if (bitmap.getWidth() == 26 && bitmap.getHeight() == 42) {
                    // The drawable is looked up by name at runtime, resolved against the app's own
                    // package.
                    image.setImageResource(getContext().getResources().getIdentifier(
                            "qq_auth_back", "drawable", getContext().getPackageName()));
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                clearBackIcon(group.getChildAt(i));
            }
        }
    }
}
