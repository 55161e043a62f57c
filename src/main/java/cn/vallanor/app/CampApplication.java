/*
 * Runs app-wide startup when the process is created. It does nothing in the replay process and
 * stops after installing Diagnostics when that reports producer-only mode.
 */
package cn.vallanor.app;

import android.app.Application;

import cn.vallanor.player.ReplayBootstrap;

public final class CampApplication extends Application {
    @Override public void onCreate() {
        super.onCreate(); install(this);
    }

    public static void install(Application app) {
        if (ReplayBootstrap.isReplayProcess(app)) {
            return;
        }
        Diagnostics.install(app);
        if (Diagnostics.producerOnly()) return;
        ArchiveJob.restoreIfNeeded(app);
        AppUpdateJob.schedule(app);
        UpdateNoticeJob.schedule(app);
        ForegroundUpdates.install(app);
        AnalyticsFlows.recoverLater(app);
        ReplayLaunch.install(app);
    }

    public interface UpdateListener {
        void onUpdateChecked();
    }
}
