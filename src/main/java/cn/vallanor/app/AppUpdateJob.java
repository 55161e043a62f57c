/*
 * Runs the app package download in the background: each run calls AppUpdater.transfer, which
 * downloads and verifies the current app task. schedule keeps one persisted job under ID and
 * leaves a pending or running one alone, because recover calls it on every UI poll. The job needs
 * a network that is not roaming, and an unmetered one unless the task allows mobile data. A run
 * that leaves the task waiting comes back after the stored retry deadline, or through the
 * system's backoff when there is none; a system stop pauses the transfer and is retried.
 */
package cn.vallanor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

public final class AppUpdateJob extends JobService {
    static final int ID = 7416;

    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) return false;
        if (scheduler.getPendingJob(ID) != null) return true;
        return register(context, scheduler);
    }

    /** Schedules the job anew, replacing any job under ID; its delay is the retry deadline. */
    private static boolean register(Context context, JobScheduler scheduler) {
        SharedPreferences state = context.getSharedPreferences("app-updates", MODE_PRIVATE);
        long wait = Math.min(FileDownload.MAX_RETRY_WAIT_MS, state.getLong("retry_not_before", 0L)
                - System.currentTimeMillis());
        JobInfo.Builder job = new JobInfo.Builder(ID, new ComponentName(context, AppUpdateJob.class))
                .setRequiredNetworkType(state.getBoolean("mobile", false)
                        ? JobInfo.NETWORK_TYPE_NOT_ROAMING : JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true);
        if (wait > 0) job.setMinimumLatency(wait);
        return scheduler.schedule(job.build()) == JobScheduler.RESULT_SUCCESS;
    }

    @Override public boolean onStartJob(JobParameters params) {
        AppUpdater updater = new AppUpdater(this);
        updater.transfer(() -> {
            SharedPreferences state = updater.state;
            String phase = state.getString("phase", "");
            boolean waiting = state.getBoolean("parallel", false) && "waiting".equals(phase);
            if (waiting && state.getLong("retry_not_before", 0L) > System.currentTimeMillis()) {
                register(this, getSystemService(JobScheduler.class));
                return;
            }
            jobFinished(params, waiting);
            // An automatic task that became ready while the app is in the background is installed
            // silently; installSilently declines every other case.
            if ("ready".equals(phase)) updater.installSilently(message -> {});
        });
        return true;
    }

    /** The transfer stops and keeps its bytes; returning true asks the system to run it again. */
    @Override public boolean onStopJob(JobParameters params) {
        AppUpdater.pauseDownload();
        return true;
    }
}
