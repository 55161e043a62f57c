/*
 * Uploads pending cloud data in the background through Android's JobScheduler, with a shortcut for
 * foreground callers. upload() flushes right away on a single-thread executor when the next retry
 * time has already passed, then calls schedule(). schedule() and register() keep one persisted job
 * under ID, and its extras carry the wall-clock due time. onStartJob runs a cancellable flush on
 * the same executor, then either asks the system for backoff or registers the next retry itself.
 * The static active signal and again flag are guarded by the class lock, so schedule() calls made
 * during a running job are handled by that job's finishing loop.
 */
package cn.vallanor.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.PersistableBundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UploadJob extends JobService {
    private static final int ID = 7816;
    /**
     * A single thread runs foreground flushes and job runs one after another, so they never
     * overlap.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * True while a foreground task is queued or running, so extra upload() calls return at once.
     */
    private static final AtomicBoolean QUEUED = new AtomicBoolean();
    /**
     * Signal of the running job, or null when none; while it is set, again records that schedule()
     * was called.
     */
    private static CancellationSignal active;
    private static boolean again;

    private JobParameters parameters;
    private CancellationSignal stopped;
    /**
     * Written with the session generation the last job flush observed.
     */
    static volatile String testObservedGeneration;
    static volatile Runnable testAfterUnauthorizedCheck;

    static void upload(Context context) {
        Context app = context.getApplicationContext();
        if (!QUEUED.compareAndSet(false, true)) {
            return;
        }
        WORK.execute(() -> {
            try {
                long due = nextAt(app);
                if (due >= 0 && due <= System.currentTimeMillis()) {
                    try (DiagnosticLog.Trace trace = DiagnosticLog.start("upload_wake")) {
                        trace.detail("trigger", "foreground");
                        try {
                            CloudSync.flush(app, false);
                            trace.success();
                        } catch (Exception e) {
                            trace.failure(e, false);
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                // Cleared before the re-check so the nested upload(app) can queue a fresh pass if
                // more work became due during this flush.
                QUEUED.set(false);
                try {
                    long due = nextAt(app);
                    if (due >= 0 && due <= System.currentTimeMillis()) {
                        upload(app);
                    }
                } catch (Exception ignored) {
                }
                schedule(app);
            }
        });
    }

    /**
     * Returns -1 when there is no session, otherwise the pending store's next retry time for that
     * session; the store is closed on every path.
     */
    private static long nextAt(Context context) throws Exception {
        ProductSession session = CloudSync.currentSession(context);
        if (session == null) {
            return -1;
        }
        try (CloudPending pending = new CloudPending(context)) {
            return pending.nextRetryAt(session);
        }
    }

    static void schedule(Context context) {
        synchronized (UploadJob.class) {
            // While a job is running, schedule() sets again and leaves registration to the job's
            // finishing loop, which avoids a competing registration.
            if (active != null) {
                again = true;
                return;
            }
        }
        // nextAt reads storage outside the lock; the second check catches a job that started in
        // the meantime.
        try {
            long due = nextAt(context);
            if (due >= 0) {
                synchronized (UploadJob.class) {
                    if (active != null) {
                        again = true;
                    } else {
                        register(context, due, false);
                    }
                }
                return;
            }
        } catch (Exception ignored) {
            synchronized (UploadJob.class) {
                if (active != null) {
                    again = true;
                } else {
                    // If reading the retry time fails, it tries again 30 seconds later, e.g. now
                    // 1,000,000 ms gives due 1,030,000.
                    register(context, System.currentTimeMillis() + 30_000, false);
                }
            }
            return;
        }
    }

    private static void register(Context context, long due, boolean force) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        JobInfo existing = scheduler.getPendingJob(ID);
        // Unless forced, a pending job that is due no later is kept. With a pending due of 1000, a
        // request for 2000 returns here, while 500 replaces it. A job without the extra reads as
        // Long.MAX_VALUE and is always replaced.
        if (!force && existing != null && existing.getExtras().getLong("due_wall", Long.MAX_VALUE) <= due) {
            return;
        }
        PersistableBundle extras = new PersistableBundle();
        extras.putLong("due_wall", due);
        // A past due time clamps to zero latency. A job that finishes with reschedule set backs
        // off exponentially from 30 seconds.
        scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, UploadJob.class))
                .setExtras(extras)
                .setMinimumLatency(Math.max(0, due - System.currentTimeMillis()))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        CancellationSignal signal = new CancellationSignal();
        // Stores params and signal so onStopJob can match and cancel this run; again is reset
        // because this run reads the retry state itself.
        synchronized (UploadJob.class) {
            parameters = params;
            stopped = signal;
            active = signal;
            again = false;
        }
        WORK.execute(() -> {
            boolean newer = false;
            Exception failure = null;
            try {
                // A stop that arrives before the executor reaches this task ends it quietly.
                signal.throwIfCanceled();
                long due = nextAt(UploadJob.this);
                if (due >= 0 && due <= System.currentTimeMillis()) {
                    try (DiagnosticLog.Trace trace = DiagnosticLog.start("upload_job")) {
                        trace.detail("trigger", "system_job");
                        String[] observed = new String[1];
                        try {
                            CloudSync.flushObserved(UploadJob.this, false, signal, observed);
                            trace.success();
                            testObservedGeneration = observed[0];
                        } catch (OperationCanceledException e) {
                            trace.result("cancelled", "job_stopped");
                            throw e;
                        } catch (Exception e) {
                            trace.failure(e, false);
                            testObservedGeneration = observed[0];
                            // On a 401 with a known generation, it checks whether a different
                            // session has been stored since, so the failure belonged to an old
                            // session.
                            if (e instanceof CloudApi.Failure && ((CloudApi.Failure) e).status == 401
                                    && observed[0] != null) {
                                try {
                                    newer = newerSessionThan(UploadJob.this, observed[0]);
                                } catch (Exception ignored) {
                                }
                                Runnable test = testAfterUnauthorizedCheck;
                                if (test != null) test.run();
                            }
                            throw e;
                        }
                    }
                }
            } catch (OperationCanceledException e) {
                // A cancelled run returns without jobFinished; onStopJob has already answered the
                // system.
                return;
            } catch (Exception e) {
                failure = e;
            }
            // A 401 without a newer session means the stored session is no longer valid.
            boolean unauthorized = failure instanceof CloudApi.Failure
                    && ((CloudApi.Failure) failure).status == 401 && !newer;
            // System backoff is used only for failures other than a 401 with no newer session.
            boolean reschedule = failure != null && !unauthorized && !newer;
            while (true) {
                boolean follow;
                synchronized (UploadJob.class) {
                    // A stop or a newer job has taken over, so this run must not finish or
                    // register anything.
                    if (active != signal || signal.isCanceled()) {
                        return;
                    }
                    follow = again;
                    again = false;
                }
                long retryDue = -1;
                // After a 401 with no newer session, the retry time is read only if schedule() was
                // called since.
                if (!unauthorized || newer || follow) {
                    try {
                        retryDue = nextAt(UploadJob.this);
                    } catch (Exception ignored) {
                        reschedule = true;
                    }
                }
                synchronized (UploadJob.class) {
                    if (active == signal && !signal.isCanceled()) {
                        // schedule() was called during the read, so the loop reads the retry time
                        // again.
                        if (again) {
                            continue;
                        }
                        active = null;
                        // Forced registration ignores any pending entry's due time when no backoff
                        // was requested.
                        jobFinished(params, reschedule);
                        if (!reschedule && retryDue >= 0) {
                            register(UploadJob.this, retryDue, true);
                        }
                    }
                    break;
                }
            }
        });
        return true;
    }

    private static boolean newerSessionThan(Context context, String observed) throws Exception {
        synchronized (ProductSession.LOCK) {
            // The session and its generation are read under the same lock; a present session with
            // a different generation counts as newer.
            return CloudSync.currentSession(context) != null && !observed.equals(ProductSession.generation());
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        CancellationSignal signal;
        synchronized (UploadJob.class) {
            // A stop cancels this run only when its job id and due_wall extra match the parameters
            // this instance stored.
            signal = parameters != null && parameters.getJobId() == params.getJobId()
                    && parameters.getExtras().getLong("due_wall") == params.getExtras().getLong("due_wall")
                    ? stopped : null;
            if (active == signal) active = null;
        }
        if (signal != null) signal.cancel();
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }
}
