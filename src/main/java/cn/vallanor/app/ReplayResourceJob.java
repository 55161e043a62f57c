/*
 * Job service that calls ReplayResources.recover with a null argument directly inside onStartJob.
 * Returning false then tells the scheduler the work is already finished.
 */
package cn.vallanor.app;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

public final class ReplayResourceJob extends JobService {
    static final int ID = 7415;

    @Override public boolean onStartJob(JobParameters params) {
        new ReplayResources(this).recover(null);
        return false;
    }
    /**
     * Returning false asks the scheduler not to reschedule a stopped run.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }

    // Only cancels a pending job; nothing is scheduled here.
    static boolean schedule(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(ID);
        return true;
    }
}
