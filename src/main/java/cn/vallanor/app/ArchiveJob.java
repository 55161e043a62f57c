/*
 * Runs the scheduled sync through Android's JobScheduler. The plan is the one syncPlanWrite saves
 * in the "state" preferences (schedule_daily, schedule_minutes, schedule_hour, schedule_minute and
 * schedule_revision). setEnabled(true) stores schedule_enabled and the account the plan belongs to
 * (schedule_account, the viewed account) and registers the next run; setEnabled(false) pauses the
 * schedule and drops the pending job. Each job carries the revision it was planned for, runs
 * SyncEngine.syncScheduled for it on a worker, and then registers the run after it.
 */
package cn.vallanor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import java.time.ZoneId;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ArchiveJob extends JobService {
    private static final int ID = 7846;
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("state", Context.MODE_PRIVATE);
    }

    /** The stored plan; a stored value out of range throws IllegalArgumentException. */
    static SyncPlan plan(Context context) {
        SharedPreferences state = state(context);
        return new SyncPlan(state.getBoolean("schedule_daily", false), state.getInt("schedule_minutes", 15),
                state.getInt("schedule_hour", 23), state.getInt("schedule_minute", 0));
    }

    static long revision(Context context) {
        return state(context).getLong("schedule_revision", 0);
    }

    /** True while the schedule is on and still at the given revision. */
    static boolean current(Context context, long revision) {
        return state(context).getBoolean("schedule_enabled", false) && revision(context) == revision;
    }

    static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor edit = state(context).edit().putBoolean("schedule_enabled", enabled);
        if (enabled) edit.putString("schedule_account", state(context).getString("viewed_account", ""));
        edit.commit();
        if (enabled) register(context, System.currentTimeMillis());
        else context.getSystemService(JobScheduler.class).cancel(ID);
    }

    /** Registers the next run when the schedule is on and no job for its revision is pending. */
    static void restoreIfNeeded(Context context) {
        if (!state(context).getBoolean("schedule_enabled", false)) return;
        JobInfo pending = context.getSystemService(JobScheduler.class).getPendingJob(ID);
        if (pending == null || pending.getExtras().getLong("revision", -1) != revision(context))
            register(context, System.currentTimeMillis());
    }

    private static void register(Context context, long lastRun) {
        long revision = revision(context);
        long due;
        try {
            due = plan(context).nextAfter(lastRun, ZoneId.systemDefault());
        } catch (RuntimeException invalid) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("revision", revision);
        context.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(ID, new ComponentName(context, ArchiveJob.class))
                        .setExtras(extras)
                        .setMinimumLatency(Math.max(0, due - System.currentTimeMillis()))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setPersisted(true)
                        .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        long revision = params.getExtras().getLong("revision", -1);
        if (!current(this, revision)) return false;
        WORK.execute(() -> {
            try {
                SyncEngine.syncScheduled(this, revision);
            } finally {
                jobFinished(params, false);
                if (current(this, revision)) register(this, System.currentTimeMillis());
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        SyncEngine.cancelScheduled(params.getExtras().getLong("revision", -1));
        return false;
    }
}
