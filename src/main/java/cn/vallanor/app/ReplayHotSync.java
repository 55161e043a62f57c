/*
 * Downloads every object a replay plan lists as missing into the store, using a fixed thread pool
 * and taking the largest compressed size first. Each worker resumes any partial compressed file,
 * fetches the rest, then verifies and expands it through ReplayHotCatalog before committing it.
 * All workers update the shared counters received and downloaded and read the shared abort flag.
 * The calling thread waits on the futures in order and keeps the most telling failure. Only after
 * every task succeeds does it check that each planned object is in the store.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class ReplayHotSync {
    /**
     * As used here, fetch writes into output and reports each newly received byte count to
     * received. Its stop supplier turns true once this run aborts or the caller stops.
     */
    public interface Fetcher {
        void fetch(String sha256, long zbytes, File output, BooleanSupplier stop,
                   LongConsumer received) throws IOException;
    }

    public interface Stop {
        boolean requested();
    }

    public interface Progress {
        void update(long received, long total);
    }

    public static final class Stopped extends IOException {
        public Stopped() { super("回放内容更新已停止"); }
    }

    public static final class Result {
        public final int downloaded;
        public final long receivedBytes;

        Result(int downloaded, long receivedBytes) {
            this.downloaded = downloaded;
            this.receivedBytes = receivedBytes;
        }
    }

    private ReplayHotSync() {}

    public static Result run(ReplayHotPlan.Plan plan, ReplayHotStore store, Fetcher fetcher, Progress progress,
                             Stop stop, int threads) throws IOException {
        // Accepts 1 to 8 workers, and the pool below is further capped by the object count. For
        // example, 4 threads with 2 missing objects gives a pool of 2, and an empty plan still
        // gets 1.
        if (threads < 1 || threads > 8) throw new IllegalArgumentException("并行数无效");
        long totalBytes = plan.missingZBytes;
        AtomicLong received = new AtomicLong();
        AtomicBoolean abort = new AtomicBoolean();
        AtomicLong downloaded = new AtomicLong();
        // The temp names of every missing object are gathered first, so sweepPartials runs once,
        // before any worker can create or resume a file.
        Set<String> active = new HashSet<>();
        for (ReplayHotPlan.Needed needed : plan.missing.values()) {
            active.add(store.tempCompressed(needed.sha256, needed.zbytes).getName());
        }
        store.sweepPartials(active);
        List<ReplayHotPlan.Needed> missing = new ArrayList<>(plan.missing.values());
        // Largest zbytes first, so the longest downloads start earliest.
        missing.sort((left, right) -> Long.compare(right.zbytes, left.zbytes));
        progress.update(0, totalBytes);
        // Workers and the fetcher see cancellation from either a sibling failure (abort) or the
        // caller's stop.
        BooleanSupplier cancelled = () -> abort.get() || stop.requested();
        ExecutorService executor = Executors.newFixedThreadPool(Math.min(threads, Math.max(1, missing.size())));
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (ReplayHotPlan.Needed needed : missing) {
                futures.add(executor.submit(() -> {
                    // Tasks still queued after a failure or stop exit without touching any files.
                    if (cancelled.getAsBoolean()) throw new Stopped();
                    if (store.has(needed.sha256, needed.bytes)) {
                        // An object already in the store counts its full zbytes toward progress,
                        // so the progress total can reach totalBytes without that object being
                        // downloaded.
                        progress.update(received.addAndGet(needed.zbytes), totalBytes);
                        return null;
                    }
                    File compressed = store.tempCompressed(needed.sha256, needed.zbytes);
                    File expanded = store.tempExpanded(needed.sha256);
                    // A partial file is resumed, with its length clamped to zbytes. For example, a
                    // 1,200-byte leftover for a 1,000-byte object credits 1,000 and skips the
                    // fetch.
                    long base = compressed.isFile() ? Math.min(compressed.length(), needed.zbytes) : 0;
                    // previous holds every byte credited for this object (the resumed base plus
                    // fetched parts), so the catch block can take exactly that amount back out of
                    // received.
                    long[] previous = {base};
                    if (base > 0) progress.update(received.addAndGet(base), totalBytes);
                    // A partial compressed file is kept for resuming unless it is empty or marked for discard.
                    boolean discard = false;
                    try {
                        if (base < needed.zbytes) {
                            fetcher.fetch(needed.sha256, needed.zbytes, compressed, cancelled,
                                    part -> {
                                        previous[0] += part;
                                        progress.update(received.addAndGet(part), totalBytes);
                                    });
                        }
                        if (stop.requested()) throw new Stopped();
                        // Verification and the checks around it consult only the caller's stop,
                        // not abort.
                        ReplayHotCatalog.verifyObjectFile(compressed, needed.zbytes, needed.bytes, needed.sha256,
                                expanded, stop::requested);
                        if (stop.requested()) throw new Stopped();
                        store.commit(needed.sha256, expanded);
                        // After commit the compressed copy is no longer needed, so discard makes
                        // the finally block remove it even if a later line throws.
                        discard = true;
                        downloaded.incrementAndGet();
                        compressed.delete();
                        expanded.delete();
                        return null;
                    } catch (IOException error) {
                        // Undoes this object's share of progress. For example, 300 resumed plus
                        // 500 fetched bytes are subtracted as 800.
                        received.addAndGet(-previous[0]);
                        progress.update(received.get(), totalBytes);
                        if (error instanceof ReplayHotCatalog.CatalogException) {
                            String code = ((ReplayHotCatalog.CatalogException) error).code;
                            // A catalog "stopped" code becomes Stopped and the partial file is
                            // kept for resuming. An "object" code marks it for discard, so the
                            // next run fetches it afresh.
                            if ("stopped".equals(code)) throw new Stopped();
                            if ("object".equals(code)) discard = true;
                        }
                        throw error;
                    } finally {
                        if (discard || compressed.exists() && compressed.length() == 0) compressed.delete();
                        expanded.delete();
                    }
                }));
            }
            IOException failure = null;
            // Futures are awaited in submission order, and the loop keeps waiting on every one
            // after a failure. So, unless the wait is interrupted, every task has finished before
            // shutdownNow runs.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException error) {
                    abort.set(true);
                    Throwable cause = error.getCause();
                    IOException next = cause instanceof IOException ? (IOException) cause
                            : new IOException("回放内容更新失败", cause);
                    // The first failure is kept, except that a Stopped is replaced by a later
                    // non-Stopped error, so the caller sees a real cause rather than the knock-on
                    // cancellation.
                    if (failure == null || failure instanceof Stopped && !(next instanceof Stopped)) failure = next;
                } catch (InterruptedException error) {
                    abort.set(true);
                    // Restores the interrupt flag and reports the interrupted wait as a stop.
                    Thread.currentThread().interrupt();
                    if (failure == null) failure = new Stopped();
                }
            }
            if (failure != null) throw failure;
        } finally {
            executor.shutdownNow();
        }
        // Final check over the original plan map: the run still fails here if any planned object
        // is not in the store.
        for (ReplayHotPlan.Needed needed : plan.missing.values()) {
            if (!store.has(needed.sha256, needed.bytes)) throw new IOException("对象未能入库：" + needed.sha256);
        }
        // receivedBytes includes bytes credited for objects already stored and for resumed
        // partials, not only bytes fetched in this run.
        return new Result((int) downloaded.get(), received.get());
    }
}
