/*
 * Schedules and runs a persisted JobScheduler job that drains queued diagnostics on one background
 * thread. schedule registers a job delayed by the telemetry cooldown, or by 30 seconds when that
 * delay cannot be computed, but while a run is active it only sets again so that run loops once
 * more. onStartJob drains, may plan the next run and calls jobFinished, while onStopJob flags the
 * run so its worker returns without finishing. Every scheduling outcome is written to
 * DiagnosticDelivery.
 */
package cn.vallanor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DiagnosticsJob extends JobService {
    private static final int ID = 7836;
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * active holds the stop flag of the run in progress and is null when idle; again asks that run
     * to sync once more before finishing. Both are guarded by the class lock.
     */
    private static AtomicBoolean active;
    private static boolean again;
    private JobParameters parameters;
    private AtomicBoolean stopped;

    static void schedule(Context context) {
        synchronized (DiagnosticsJob.class) { if (active != null) { again = true; return; } }
        try {
            // The delay is computed outside the lock, so active is checked again afterwards in
            // case a run started meanwhile.
            JobInfo job = pending(context);
            synchronized (DiagnosticsJob.class) { if (active != null) again = true; else register(context, job, false); }
        } catch (Exception ignored) {
            Diagnostics.uploadState("schedule", "unavailable"); DiagnosticDelivery.record("schedule", "unavailable", 0, 0);
            synchronized (DiagnosticsJob.class) { if (active != null) again = true; else register(context, after(context, 30_000), false); }
        }
    }

    private static JobInfo pending(Context context) throws Exception {
        return after(context, TelemetryCooldown.roundDelay(context, CloudSync.currentSession(context), "diagnostics"));
    }

    private static JobInfo after(Context context, long delay) {
        // due_wall stores the intended wall-clock start so that register and onStopJob can compare
        // jobs.
        PersistableBundle extra = new PersistableBundle(); extra.putLong("due_wall", System.currentTimeMillis() + delay);
        return new JobInfo.Builder(ID, new ComponentName(context, DiagnosticsJob.class)).setExtras(extra).setMinimumLatency(delay).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build();
    }

    private static void register(Context context, JobInfo job, boolean replace) {
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            JobInfo pending = scheduler.getPendingJob(ID);
            // Without replace, a pending job is kept unless the new one is due more than one
            // second earlier: with the pending job due at 10,000, a new job due at 9,500 keeps it
            // and one due at 8,500 replaces it. A pending job without due_wall reads as
            // Long.MAX_VALUE and is replaced.
            if (!replace && pending != null && job.getExtras().getLong("due_wall") + 1_000
                    >= pending.getExtras().getLong("due_wall", Long.MAX_VALUE)) return;
            String result = scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS ? "registered" : "rejected";
            if (result.equals("registered")) DiagnosticDelivery.note("planned_at_ms", job.getExtras().getLong("due_wall"));
            else Diagnostics.uploadState("schedule", "rejected");
            DiagnosticDelivery.record("schedule", result, 0, 0);
        } catch (Exception ignored) { Diagnostics.uploadState("schedule", "unavailable"); DiagnosticDelivery.record("schedule", "unavailable", 0, 0); }
    }

    @Override public boolean onStartJob(JobParameters params) {
        AtomicBoolean stop = new AtomicBoolean();
        // Each run gets a fresh stop flag, so an earlier run sees active differ from its own flag
        // and returns.
        synchronized (DiagnosticsJob.class) { parameters = params; stopped = stop; active = stop; again = false; }
        WORK.execute(() -> { if (stop.get()) return; Diagnostics.observeExits();
            Diagnostics.Flush flush = Diagnostics.drain(this, stop::get); while (true) {
            // A sync is needed when schedule was called during the run or drain returned MORE or
            // WAIT; again is cleared so only later calls count.
            boolean sync, planned; JobInfo next; synchronized (DiagnosticsJob.class) { if (active != stop || stop.get()) return; sync = again || flush == Diagnostics.Flush.MORE || flush == Diagnostics.Flush.WAIT; again = false; }
            boolean retry = flush == Diagnostics.Flush.RETRY; planned = false; next = null;
            // After a RETRY result no next job is planned, and jobFinished with retry set leaves
            // the restart to the job's backoff.
            if (!retry && sync) { try { planned = Diagnostics.pending(this); if (planned) next = pending(this); } catch (Exception ignored) { Diagnostics.uploadState("schedule", "unavailable"); DiagnosticDelivery.record("schedule", "unavailable", 0, 0); retry = true; } }
            // If schedule was called since the check above, the loop runs again instead of
            // finishing. The planned job is registered with replace, so it overrides any pending
            // job.
            synchronized (DiagnosticsJob.class) { if (active != stop || stop.get()) return; if (again) continue; active = null; jobFinished(params, retry); if (!retry && planned && next != null) register(this, next, true); return; } } });
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // Only the run whose job id and due_wall match the stopped parameters is flagged, and
        // returning true asks for a reschedule. The stop reason is recorded on API 31 and above,
        // otherwise 0.
        synchronized (DiagnosticsJob.class) { if (parameters != null && parameters.getJobId() == params.getJobId() && parameters.getExtras().getLong("due_wall") == params.getExtras().getLong("due_wall") && stopped != null) { stopped.set(true); if (active == stopped) active = null; DiagnosticDelivery.note("stop_reason", Build.VERSION.SDK_INT >= 31 ? params.getStopReason() : 0); DiagnosticDelivery.record("job", "stopped", 0, 0); } }
        return true;
    }
}
