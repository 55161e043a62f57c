/*
 * The in-app browser that intlBrowserOpen starts: an address field and a WebView of the
 * international replay site. The page hands the replay it shows to the app through the
 * JavaScript interface CampIntl.submit(source), with the source JSON that IntlReplay reads. The
 * source is turned into a replay on a worker, imported as a local shared view and published for
 * intlBrowserTake, and the page closes; a replay that cannot be played shows its message.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CampCoreIntlBrowserActivity extends Activity {
    private WebView page;
    private TextView status;
    private boolean importing;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        EditText address = new EditText(this);
        address.setHint("回放页面地址");
        address.setSingleLine(true);
        address.setImeOptions(EditorInfo.IME_ACTION_GO);
        Button open = new Button(this);
        open.setText("打开");
        open.setOnClickListener(view -> load(address.getText().toString().trim()));
        bar.addView(address, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(open);
        status = new TextView(this);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebViewClient(new WebViewClient());
        page.addJavascriptInterface(this, "CampIntl");
        root.addView(bar);
        root.addView(status);
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    private void load(String address) {
        // A plain http address is loaded over https, as cleartext pages are not allowed.
        if (address.startsWith("http://")) address = address.substring("http://".length());
        if (!address.startsWith("https://")) address = "https://" + address;
        status.setText("");
        page.loadUrl(address);
    }

    /** Called by the page with the replay it shows. */
    @JavascriptInterface
    public void submit(String source) {
        synchronized (this) {
            if (importing) return;
            importing = true;
        }
        new Thread(() -> {
            String failure = null;
            try {
                IntlReplay.Result result = IntlReplay.synthesize(this, new JSONObject(source));
                JSONObject view = SharedBattleView.importLocal(getApplicationContext(),
                        result.replay.toString().getBytes(StandardCharsets.UTF_8), result.viewer,
                        result.summary.optString("bluePlayer"), result.replay.getInt("endTick"));
                CampCoreIntl.publish(getApplicationContext(), view.put("summary", result.summary));
            } catch (IntlReplay.Unsupported unsupported) {
                failure = unsupported.getMessage();
            } catch (Exception error) {
                failure = "这场回放暂时无法导入";
            }
            String message = failure;
            runOnUiThread(() -> {
                synchronized (this) {
                    importing = false;
                }
                if (message == null) finish();
                else status.setText(message);
            });
        }, "intl-replay-import").start();
    }

    @Override protected void onDestroy() {
        page.destroy();
        super.onDestroy();
    }
}
