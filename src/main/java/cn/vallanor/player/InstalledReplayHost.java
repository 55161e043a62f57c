/*
 * Sets up a ":replay" process for one run played on the installed game: it takes the launched
 * run, tags the process with the run id so that a later exit record can be matched to the run,
 * and installs ReplayBootstrap's start-up guard. MainApplication.initializeReplay calls it from
 * ReplayEntry before anything reads the run.
 */
package cn.vallanor.player;

import android.app.ActivityManager;
import android.app.Application;
import android.os.Build;

import java.nio.charset.StandardCharsets;

public final class InstalledReplayHost {
    private InstalledReplayHost() {}

    public static void initialize(Application app, String runId) throws Exception {
        ReplayRun.enter(app, runId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            app.getSystemService(ActivityManager.class)
                    .setProcessStateSummary(runId.getBytes(StandardCharsets.UTF_8));
        }
        ReplayBootstrap.watchStartup(app);
    }
}
