/*
 * Hosts the environment screen. The view keeps its navigation in saveState, which is handed back
 * on recreation; back pops a detail page before leaving, and the "我的统计" tab returns to the host.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EnvironmentActivity extends Activity {
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    private EnvironmentView view;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        AppStyle.configure(this);
        getWindow().setStatusBarColor(AppStyle.PAPER);
        view = new EnvironmentView(this, WORK, state == null ? null : state.getBundle("environment"),
                () -> { startActivity(new Intent(this, CampHostActivity.class)); finish(); });
        setContentView(view);
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBundle("environment", view.saveState());
    }

    @Override public void onBackPressed() {
        if (!view.back()) super.onBackPressed();
    }

    @Override protected void onDestroy() {
        view.closeSheet();
        super.onDestroy();
    }
}
