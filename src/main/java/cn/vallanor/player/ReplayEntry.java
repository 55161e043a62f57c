/*
 * The launch activity of the ":replay" process. It sets the process up for the run that
 * ReplayRun.launch named, checks the engine's resources, stamps a video export with the run, and
 * hands over to the engine activity, forwarding the export extras and, for an export, the result.
 * A failure on the way is recorded on the run and closes the process. The two statics shape the
 * window of the pages around the engine.
 */
package cn.vallanor.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import cn.vallanor.app.MainApplication;

public final class ReplayEntry extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String runId = getIntent().getStringExtra(ReplayRun.RUN_ID);
        try {
            ((MainApplication) getApplication()).initializeReplay(runId);
            ReplayBootstrap.prepare(this);
            ReplayVideo.entered(this, getIntent().getStringExtra(ReplayVideo.ID), runId);
            Intent target = new Intent().setClassName(this, "com.sellerex.clashroyale.GameApp")
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            ReplayVideo.forward(getIntent(), target);
            if (target.hasExtra(ReplayVideo.ID)) target.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(target);
            finish();
        } catch (Exception e) {
            ReplayBootstrap.recordFailure(this, "engine_start_failed", "entry", e);
            ReplayBootstrap.close(this);
        }
    }

    /** Shows the status and navigation bars as the page that started the replay had them. */
    public static void keepCallerSystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        if (controller != null) controller.show(WindowInsets.Type.systemBars());
    }

    /** Full screen, bars hidden until swiped in, and the screen kept on while the replay plays. */
    public static void showPlaybackWindow(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        WindowInsetsController controller = window.getDecorView().getWindowInsetsController();
        if (controller != null) {
            controller.hide(WindowInsets.Type.systemBars());
            controller.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
