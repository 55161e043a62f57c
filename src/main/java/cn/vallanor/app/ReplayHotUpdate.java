/*
 * Decides whether a viewer's hot replay content needs downloading, and starts that download.
 * inspect first reads local state through runtime.pending and may refresh the catalog when it
 * looks stale or incomplete, at most once per retry window. If no plan exists yet, it asks again
 * with an object fetcher, and it returns a Need only for an incomplete plan. download hands that
 * Need to ReplayHotSync with four workers.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.IOException;

public final class ReplayHotUpdate {
    /**
     * confirm() compares against this value: 5,000,000 missing bytes or more returns true, while
     * 4,999,999 returns false.
     */
    public static final long CONFIRM_BYTES = 5_000_000L;
    /**
     * A catalog older than 24 hours (86,400,000 ms) triggers a refresh, and a new attempt is made
     * only once an hour has passed since the last one.
     */
    public static final long REFRESH_AFTER_MS = 24L * 60 * 60 * 1000;
    public static final long RETRY_AFTER_MS = 60L * 60 * 1000;

    public static final class Need {
        public final ReplayHotPlan.Plan plan;
        public final String objectsBase;
        public final long bytes;

        Need(ReplayHotPlan.Plan plan, String objectsBase) {
            this.plan = plan;
            this.objectsBase = objectsBase;
            this.bytes = plan.missingZBytes;
        }

        public boolean confirm() {
            return bytes >= CONFIRM_BYTES;
        }
    }

    private ReplayHotUpdate() {}

    public static Need inspect(ReplayHotRuntime runtime, File resources, String viewer, Integer sourceContent,
                               ReplayHotRuntime.Net net, long nowMs) {
        ReplayHotRuntime.Pending pending = runtime.pending(resources, viewer, sourceContent, null);
        // A refresh is due when there is no catalog, a snapshot exists but no plan was built, the
        // plan is incomplete, the choice reason is "unregistered-newer", or the catalog is over a
        // day old.
        boolean refresh = pending.catalog == null
                || pending.plan == null && pending.choice.snapshot != null
                || pending.plan != null && !pending.plan.complete()
                || "unregistered-newer".equals(pending.choice.reason)
                || runtime.catalogAgeMs(nowMs) > REFRESH_AFTER_MS;
        // Without net nothing is refreshed, and within an hour of the last attempt the local state
        // is used as it is.
        if (refresh && net != null && runtime.attemptAgeMs(nowMs) >= RETRY_AFTER_MS) {
            try {
                runtime.refreshCatalog(net, nowMs);
                pending = runtime.pending(resources, viewer, sourceContent, null);
            } catch (IOException | RuntimeException ignored) {
                // A failed refresh is ignored; the current local state is used.
            }
        }
        // No catalog or no chosen snapshot means there is nothing to download.
        if (pending.catalog == null || pending.choice.snapshot == null) return null;
        String objectsBase = pending.catalog.json.optString("objectsBase", "objects/");
        // A null plan with a snapshot is retried using the remote object fetcher for objectsBase;
        // any error at this step means no update is offered.
        if (pending.plan == null && net != null) {
            try {
                pending = runtime.pending(resources, viewer, sourceContent, net.objects(objectsBase));
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
        // A complete plan also yields null, so callers get a Need only when bytes are missing.
        if (pending.plan == null || pending.plan.complete()) return null;
        return new Need(pending.plan, objectsBase);
    }

    public static ReplayHotSync.Result download(ReplayHotRuntime runtime, Need need, ReplayHotRuntime.Net net,
                                                 ReplayHotSync.Progress progress, ReplayHotSync.Stop stop)
            throws IOException {
        return ReplayHotSync.run(need.plan, runtime.store, net.objects(need.objectsBase), progress, stop, 4);
    }

    /**
     * Fetches, verifies and commits one object without progress reporting or cancellation, and
     * returns at once if the store already has it. The compressed temp file is deleted only after
     * a successful commit, while the expanded one is always removed.
     */
    static void ensureManifest(ReplayHotStore store, ReplayHotSync.Fetcher fetcher, String sha, long bytes,
                               long zbytes) throws IOException {
        if (store.has(sha, bytes)) return;
        File compressed = store.tempCompressed(sha, zbytes);
        File expanded = store.tempExpanded(sha);
        try {
            fetcher.fetch(sha, zbytes, compressed, () -> false,
                    part -> {});
            ReplayHotCatalog.verifyObjectFile(compressed, zbytes, bytes, sha, expanded, () -> false);
            store.commit(sha, expanded);
            compressed.delete();
        } finally {
            expanded.delete();
        }
    }
}
