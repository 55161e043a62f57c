/*
 * Receives VIEW intents that carry a URL and hands the URL to WechatLoginActivity.acceptCallback.
 * A rejected URL that is exactly the cr.qq.com root is passed on to the default browser. Any other
 * rejected URL shows a toast, and the activity always finishes.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

public final class WechatCallbackActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Uri uri = getIntent().getData();
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && uri != null) {
            if (!WechatLoginActivity.acceptCallback(uri.toString())) {
                if ("https://cr.qq.com/".equals(uri.toString())) {
                    Intent browser = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER);
                    ResolveInfo resolved = getPackageManager().resolveActivity(browser, 0);
                    // Skips forwarding when the default browser is this app itself, which would
                    // otherwise route the same URL back here.
                    if (resolved != null && !getPackageName().equals(resolved.activityInfo.packageName)) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                    .setPackage(resolved.activityInfo.packageName));
                        } catch (RuntimeException ignored) {
                        }
                    }
                } else {
                    Toast.makeText(this, "授权地址已失效或不属于本次登录，请返回营地重新连接。", Toast.LENGTH_LONG).show();
                }
            }
        }
        finish();
    }
}
