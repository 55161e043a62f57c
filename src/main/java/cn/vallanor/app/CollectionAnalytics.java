/*
 * Tracks at most one analytics flow for the collection page in static fields guarded by LOCK,
 * together with its account, its batch and whether the page is resumed. Page attach and detach
 * events go through one worker thread, so they reach AnalyticsFlows in the order they were queued,
 * and all of them carry the same page id. begin starts a flow, batch ties it to a recorded upload
 * batch, and finished or visible ends it. paused and resumed gate the attach events, and resumed
 * can rebuild a flow from saved state when none is tracked.
 */
package cn.vallanor.app;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class CollectionAnalytics {
    private static final Object LOCK = new Object();
    /**
     * Generated once when the class loads, so every page event from this process shares one page
     * id.
     */
    private static final String PAGE = java.util.UUID.randomUUID().toString();
    /**
     * A single daemon thread keeps page events in order and does not keep the process alive.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "collection-analytics");
        thread.setDaemon(true);
        return thread;
    });

    private static Analytics.Flow flow;
    private static String account = "";
    private static String batch = "";
    private static boolean resumed;

    private CollectionAnalytics() {
    }

    static Analytics.Flow begin(Context context, String chosen) {
        Analytics.Flow started = Analytics.begin(context, "collection", chosen);
        Analytics.Flow replaced;
        synchronized (LOCK) {
            // Once the tracked flow has a batch, begin does not replace it: the new flow is
            // returned to the caller but not tracked.
            if (flow != null && !batch.isEmpty()) return started;
            replaced = flow;
            flow = started;
            account = started == null ? "" : chosen;
            batch = "";
        }
        WORK.execute(() -> {
            // Detaches the replaced flow before the new one is attached.
            if (replaced != null && replaced != started) AnalyticsFlows.page(replaced, PAGE, false);
            attachIfCurrent(started);
        });
        return started;
    }

    private static void attachIfCurrent(Analytics.Flow started) {
        if (started == null) return;
        synchronized (LOCK) {
            // Attaches only while started is still the tracked flow and the page is resumed.
            if (flow != started || !resumed) return;
        }
        AnalyticsFlows.page(started, PAGE, true);
    }

    static void batch(Analytics.Flow started, String recorded) {
        if (started == null || recorded == null) return;
        synchronized (LOCK) {
            // A batch reported for a flow that is no longer tracked is ignored.
            if (started == flow) batch = recorded;
        }
    }

    static void finished(Analytics.Flow finished) {
        if (finished == null) return;
        boolean clear;
        synchronized (LOCK) {
            // A flow with a batch stays tracked after it finishes, waiting for visible to close
            // it; only a flow without a batch is cleared and detached here.
            clear = finished == flow && batch.isEmpty();
            if (clear) {
                flow = null;
                account = "";
            }
        }
        if (clear) WORK.execute(() -> AnalyticsFlows.page(finished, PAGE, false));
    }

    static void paused() {
        Analytics.Flow active;
        synchronized (LOCK) {
            resumed = false;
            active = flow;
        }
        if (active != null) WORK.execute(() -> AnalyticsFlows.page(active, PAGE, false));
    }

    static void resumed(Context context) {
        Context applicationContext = context.getApplicationContext();
        Analytics.Flow active;
        synchronized (LOCK) {
            resumed = true;
            active = flow;
        }
        WORK.execute(() -> {
            if (active != null) {
                attachIfCurrent(active);
                return;
            }
            // With no tracked flow, a resume tries to rebuild one from saved state on the worker
            // thread.
            restore(applicationContext);
        });
    }

    private static void restore(Context context) {
        try {
            if (!CloudSync.enabled(context)) return;
            ProductSession current = CloudSync.session(context);
            String visible = context.getSharedPreferences("state", Context.MODE_PRIVATE)
                .getString("viewed_account", "");
            // Restoring needs sync to be enabled, a viewed account, a restorable flow and a
            // non-empty saved batch; any failure leaves nothing tracked.
            if (visible.isEmpty()) return;
            Analytics.Flow restored = AnalyticsFlows.collection(context, current, visible);
            if (restored == null) return;
            String restoredBatch;
            try (BattleStore store = new BattleStore(context)) {
                restoredBatch = AnalyticsFlows.batch(store.getReadableDatabase(), restored);
            }
            if (restoredBatch == null || restoredBatch.isEmpty()) return;
            synchronized (LOCK) {
                // Checks again because begin or paused may have run while the flow was being
                // restored.
                if (flow != null || !resumed) return;
                flow = restored;
                account = visible;
                batch = restoredBatch;
            }
            attachIfCurrent(restored);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true at most once per flow. The page must be resumed, the shown account and batch
     * must equal the tracked ones, the session user and endpoint must match the flow owner, and
     * that account's receipt must name this batch and no longer be pending. It then stops tracking
     * the flow and waits up to 5 seconds for the result events, throwing on timeout or failure.
     */
    static boolean visible(Context context, ProductSession current,
                           String visibleAccount, String visibleBatch) throws Exception {
        Analytics.Flow visibleFlow;
        String recordedBatch;
        synchronized (LOCK) {
            visibleFlow = flow;
            recordedBatch = batch;
            if (visibleFlow == null || !resumed || !account.equals(visibleAccount)
                || recordedBatch.isEmpty() || !recordedBatch.equals(visibleBatch)) return false;
        }
        if (current == null
            || !current.user.equals(visibleFlow.owner.user)
            || !current.endpoint.equals(visibleFlow.owner.endpoint)
            || !recordedBatch.equals(CloudSync.receipt(context, current, visibleAccount)
            .optString("batch_id")) || CloudSync.pending(context, current, recordedBatch)) return false;
        synchronized (LOCK) {
            // Confirms the flow was not replaced while the receipt and pending state were read
            // outside the lock.
            if (flow != visibleFlow) return false;
            flow = null;
            account = "";
            batch = "";
        }
        WORK.submit(() -> {
            // Only a non-durable flow records cloud_ack here, before the visible result.
            if (!visibleFlow.durable) Analytics.result(visibleFlow, "cloud_ack", "");
            AnalyticsFlows.page(visibleFlow, PAGE, true);
            Analytics.result(visibleFlow, "visible", "");
            AnalyticsFlows.page(visibleFlow, PAGE, false);
        }).get(5, java.util.concurrent.TimeUnit.SECONDS);
        return true;
    }
}
