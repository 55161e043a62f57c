/*
 * Registers one lifecycle observer per process and counts started activities to tell foreground
 * from background. Entering the foreground runs an update check, with a prompt only on the first
 * entry, and starts an hourly repeat. Leaving the foreground cancels the repeat and passes the
 * updater to UpdateNoticeJob. It also remembers the resumed activity and the resumed update
 * listener, which is told whenever a check finishes and each time it resumes.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

// Tracks whether the app is in the foreground and checks for updates hourly while it is.
final class ForegroundUpdates implements Application.ActivityLifecycleCallbacks {
    static final long INTERVAL = 60L * 60L * 1000L;
    private static ForegroundUpdates instance;
    private final AppUpdater updater;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself on the main looper only while in the foreground, so the repeat also stops on
     * its own once foreground is false.
     */
    private final Runnable hourly = new Runnable() {
        @Override
        public void run() {
            if (!foreground) return;
            check(false);
            handler.postDelayed(this, INTERVAL);
        }
    };
    private int started;
    private boolean foreground;
    private boolean launched;
    private Activity resumed;
    /**
     * The resumed activity that implements the update listener, or null; it is read when a check
     * finishes.
     */
    private Activity main;

    private ForegroundUpdates(Application application) { this.updater = new AppUpdater(application); }

    static void install(Application application) {
        // Repeated installs are ignored, so the callbacks are registered only once.
        if (instance != null) return;
        instance = new ForegroundUpdates(application);
        application.registerActivityLifecycleCallbacks(instance);
    }
    static boolean foreground() { return instance != null && instance.foreground; }
    static boolean resumed(Activity activity) { return instance != null && instance.resumed == activity; }
    private void check(boolean prompt) {
        // main is read when the result arrives, so the listener resumed at that moment is
        // notified, and nothing happens when there is none.
        updater.check(prompt, result -> updatesChecked(main));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A configuration change drops started to zero without leaving the foreground, so the
        // recreated activity's start returns here instead of running a second check or posting a
        // second timer.
        if (started++ != 0 || foreground) return;
        foreground = true;
        Diagnostics.foreground();
        check(!launched);
        launched = true;
        handler.postDelayed(hourly, INTERVAL);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped so that an unmatched stop cannot push the count below zero.
        started = Math.max(0, started - 1);
        if (started != 0 || activity.isChangingConfigurations()) return;
        foreground = false;
        handler.removeCallbacks(hourly);
        UpdateNoticeJob.backgrounded(updater);
    }

    @Override public void onActivityResumed(Activity activity) {
        resumed = activity;
        if (activity instanceof CampApplication.UpdateListener) {
            main = activity;
            // Notifying on resume lets a listener that was paused during a check pick up the
            // result.
            updatesChecked(activity);
        }
    }
    @Override public void onActivityPaused(Activity activity) {
        if (resumed == activity) resumed = null;
        if (main == activity) main = null;
    }
    private static void updatesChecked(Activity activity) {
        if (activity instanceof CampApplication.UpdateListener) ((CampApplication.UpdateListener) activity).onUpdateChecked();
    }
    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
