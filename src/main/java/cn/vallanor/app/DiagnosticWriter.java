/*
 * Runs diagnostic work on one daemon thread behind a queue of 256 tasks and a 512 KiB budget of
 * declared bytes, counting every refused task as dropped. await lets a caller wait until
 * everything queued before it has run.
 */
package cn.vallanor.app;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class DiagnosticWriter {
    private static final int BYTES = 512 * 1024;
    private static final AtomicLong queuedBytes = new AtomicLong();
    private static final AtomicLong dropped = new AtomicLong();
    private static final ThreadPoolExecutor WORK = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(256), runnable -> {
                Thread thread = new Thread(runnable, "diagnostic-writer"); thread.setDaemon(true); return thread;
            });

    static boolean offer(Runnable work, int bytes, boolean reserveNonSnapshot) {
        // Bytes are reserved before the check and returned on refusal; callers without
        // reserveNonSnapshot are refused once 246 tasks wait, which keeps the last ten slots for
        // the others.
        if (queuedBytes.addAndGet(bytes) > BYTES || (!reserveNonSnapshot && WORK.getQueue().size() >= 256 - 10)) {
            queuedBytes.addAndGet(-bytes); dropped.incrementAndGet(); return false;
        }
        try {
            // The reservation is released when the task ends, even if it throws.
            WORK.execute(() -> { try { work.run(); } finally { queuedBytes.addAndGet(-bytes); } });
            return true;
        } catch (RejectedExecutionException ignored) {
            queuedBytes.addAndGet(-bytes);
            dropped.incrementAndGet();
            return false;
        }
    }

    static long dropped() { return dropped.get(); }

    static void await() throws Exception {
        // put blocks while the queue is full, prestartCoreThread makes sure a worker exists to
        // reach the barrier, and get waits at most 30 seconds.
        FutureTask<Void> barrier = new FutureTask<>(() -> null); WORK.getQueue().put(barrier); WORK.prestartCoreThread(); barrier.get(30, TimeUnit.SECONDS);
    }
}
