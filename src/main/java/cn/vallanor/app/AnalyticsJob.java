/*
 * Runs Analytics.drain in a persisted JobScheduler job with a single ID, and handles schedule
 * requests that arrive while a run is in progress. The static active flag is the running job's
 * stop flag, and again records requests made during that run. When the run finishes, the worker
 * either reports a retry or registers the next job. Each due time is kept as a wall-clock due_wall
 * extra so register() can compare jobs.
 */
package cn.vallanor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnalyticsJob extends JobService {
    private static final int ID = 7826;
    // A single worker thread serializes Analytics.drain calls.
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Null when no job is running. The worker compares it by identity with its own flag to tell
     * whether it is still current.
     */
    private static AtomicBoolean active;
    private static boolean again;
    private JobParameters parameters;
    private AtomicBoolean stopped;

    /**
     * The first check skips the delay computation when a run is active. The second check covers a
     * job that started while pending() ran outside the lock. If the delay cannot be computed, the
     * next attempt is scheduled 30 seconds out.
     */
    static void schedule(Context context) {
        synchronized (AnalyticsJob.class) {
            if (active != null) {
                again = true;
                return;
            }
        }
        try {
            JobInfo pending = pending(context);
            synchronized (AnalyticsJob.class) {
                if (active != null) {
                    again = true;
                } else {
                    register(context, pending, false);
                }
            }
        } catch (Exception ignored) {
            Diagnostics.uploadState("schedule", "unavailable");
            synchronized (AnalyticsJob.class) {
                if (active != null) again = true;
                else register(context, after(context, 30_000L), false);
            }
        }
    }

    private static JobInfo pending(Context context) throws Exception {
        return after(context, TelemetryCooldown.roundDelay(context,
                CloudSync.currentSession(context), "events"));
    }

    private static JobInfo after(Context context, long delay) {
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("due_wall", System.currentTimeMillis() + delay);
        return new JobInfo.Builder(ID, new ComponentName(context, AnalyticsJob.class))
                .setExtras(extras).setMinimumLatency(delay)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
    }

    /**
     * Replaces the pending job only when forced or when the new due time is more than 1 second
     * earlier. Example: with 10_000 pending, 9_500 is kept out because 10_500 < 10_000 is false,
     * while 8_000 replaces it. A pending job without due_wall counts as Long.MAX_VALUE.
     */
    private static void register(Context context, JobInfo info, boolean force) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            JobInfo current = scheduler.getPendingJob(ID);
            if (force || current == null || info.getExtras().getLong("due_wall") + 1_000L
                    < current.getExtras().getLong("due_wall", Long.MAX_VALUE)) {
                if (scheduler.schedule(info) != JobScheduler.RESULT_SUCCESS)
                    Diagnostics.uploadState("schedule", "rejected");
            }
        } catch (Exception ignored) {
            Diagnostics.uploadState("schedule", "unavailable");
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        AtomicBoolean stop = new AtomicBoolean();
        synchronized (AnalyticsJob.class) {
            parameters = params; stopped = stop; active = stop; again = false;
        }
        // Returning true below keeps the job open until jobFinished is called from this worker.
        WORK.execute(() -> {
            if (stop.get()) return;
            Analytics.Flush flush = Analytics.drain(this, stop::get);
            while (true) {
                boolean reschedule;
                synchronized (AnalyticsJob.class) {
                    // A stopped or superseded run returns without calling jobFinished.
                    if (active != stop || stop.get()) return;
                    reschedule = again || flush == Analytics.Flush.MORE
                            || flush == Analytics.Flush.WAIT;
                    again = false;
                }
                boolean retry = flush == Analytics.Flush.RETRY;
                JobInfo info = null;
                boolean more = false;
                if (!retry && reschedule) {
                    try {
                        more = Analytics.pending(this);
                        if (more) info = pending(this);
                    } catch (Exception ignored) {
                        Diagnostics.uploadState("schedule", "unavailable");
                        retry = true;
                    }
                }
                synchronized (AnalyticsJob.class) {
                    if (active == stop && !stop.get()) {
                        // A schedule() call made after the first locked section repeats the
                        // decision using the same flush result, so the request is folded into the
                        // next registration.
                        if (again) continue;
                        active = null;
                        // A true retry hands rescheduling to the job's 30-second exponential
                        // backoff instead of register().
                        jobFinished(params, retry);
                        // Forcing skips the earlier-due comparison, so this run's chosen delay
                        // always takes effect.
                        if (!retry && more && info != null) register(this, info, true);
                    }
                    return;
                }
            }
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        synchronized (AnalyticsJob.class) {
            // Only a stop matching the running job cancels its work.
            if (parameters != null
                    && parameters.getJobId() == params.getJobId()
                    && parameters.getExtras().getLong("due_wall")
                    == params.getExtras().getLong("due_wall")
                    && stopped != null) {
                stopped.set(true);
                // Clearing active lets later schedule() calls register a job directly instead of
                // only setting again.
                if (active == stopped) active = null;
            }
        }
        return true;
    }
}
