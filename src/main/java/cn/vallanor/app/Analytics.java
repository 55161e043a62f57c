/*
 * Analytics front door. A Flow is one attempt of a user action. Collection and replay flows that
 * AnalyticsFlows admits are durable and live in history.db; every other flow is non-durable and
 * its events wait in a small per-scope queue in the "analytics-queue" preferences. Both kinds leave
 * through drain, run by AnalyticsJob, as POST /v1/events/batch. Consent state lives in
 * TelemetryConsent (diagnostic=false); request is the one cloud call used by consent, analytics
 * and diagnostics uploads, and keeps the server's Retry-After in TelemetryCooldown.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Analytics {
    enum Flush { DONE, MORE, RETRY, WAIT }

    /** At most this many queued non-durable events per scope; the oldest go first. */
    private static final int QUEUE = 256;
    /** Polls a request's stop flag so a stopped job cancels its call in flight. */
    private static final ScheduledExecutorService WATCH = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "analytics-stop"); t.setDaemon(true); return t;
    });

    private Analytics() {}

    static final class Flow {
        final Context c;
        final ProductSession owner;
        final String id, action;
        final long started;
        final boolean durable;
        String epoch = "", revision = "", fence = "", environment = "";
        /** Keys of events already recorded for a non-durable flow. */
        private final ArrayList<String> sent = new ArrayList<>();

        Flow(Context c, ProductSession owner, String action, String id, long started, boolean durable) {
            this.c = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            this.owner = owner; this.action = action; this.id = id; this.started = started;
            this.durable = durable;
            try {
                JSONObject state = TelemetryConsent.snapshot(this.c, owner, false);
                epoch = state.optString("epoch"); revision = state.optString("consent_revision");
                environment = state.optString("environment");
                fence = TelemetryConsent.fence(this.c, owner, false);
            } catch (Exception ignored) {}
        }

        ArrayList<String> saved() { synchronized (sent) { return new ArrayList<>(sent); } }

        void restore(ArrayList<String> keys) {
            if (keys == null) return;
            synchronized (sent) { sent.clear(); sent.addAll(keys); }
        }
    }

    /** The per-user key of all telemetry preferences and analytics rows: 64 hex characters. */
    static String scope(ProductSession s) {
        try {
            return CloudApi.sha256(("cn.vallanor.app" + "\n" + s.endpoint + "\n" + s.user)
                .getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static JSONObject snapshot(Context c, ProductSession s) throws JSONException {
        return TelemetryConsent.snapshot(c, s, false);
    }

    static String fence(Context c, ProductSession s) { return TelemetryConsent.fence(c, s, false); }

    static boolean enabled(Context c, ProductSession s) { return TelemetryConsent.enabled(c, s, false); }

    /**
     * True while the flow's owner is still the signed-in user and analytics consent is on with the
     * epoch, revision and fence the flow was made under.
     */
    static boolean current(Flow flow) {
        if (flow == null) return false;
        try {
            ProductSession now = CloudSync.currentSession(flow.c);
            if (now == null || !now.user.equals(flow.owner.user) || !now.endpoint.equals(flow.owner.endpoint))
                return false;
            JSONObject state = snapshot(flow.c, now);
            return state.optBoolean("enabled") && flow.epoch.equals(state.optString("epoch"))
                && flow.revision.equals(state.optString("consent_revision"))
                && flow.fence.equals(fence(flow.c, now));
        } catch (Exception e) { return false; }
    }

    static Flow begin(Context context, String action) { return begin(context, action, ""); }

    /**
     * Null without a signed-in user or analytics consent. Collection and replay flows are durable
     * when AnalyticsFlows admits them; any other flow records its attempt in the queue.
     */
    static Flow begin(Context context, String action, String account) {
        try {
            Context c = context.getApplicationContext();
            ProductSession s = CloudSync.currentSession(c);
            if (s == null || !enabled(c, s)) return null;
            Flow flow = new Flow(c, s, action, UUID.randomUUID().toString(), SystemClock.elapsedRealtime(), false);
            if ((action.equals("collection") || action.equals("replay")) && AnalyticsFlows.begin(flow, account)) {
                Flow durable = new Flow(c, s, action, flow.id, flow.started, true);
                durable.epoch = flow.epoch; durable.revision = flow.revision;
                durable.fence = flow.fence; durable.environment = flow.environment;
                AnalyticsJob.schedule(c);
                return durable;
            }
            record(flow, "core_attempt", "requested", "", "none");
            return flow;
        } catch (Exception e) { return null; }
    }

    /** Rebuilds a flow saved by a page; the caller checks current and ended. */
    static Flow resume(Context context, String action, String id, long started, String epoch,
            String revision, boolean durable) {
        try {
            Context c = context.getApplicationContext();
            ProductSession s = CloudSync.currentSession(c);
            if (s == null || id == null || !id.matches("[0-9a-f-]{36}")) return null;
            Flow flow = new Flow(c, s, action, id, started, durable);
            flow.epoch = epoch == null ? "" : epoch; flow.revision = revision == null ? "" : revision;
            return flow;
        } catch (Exception e) { return null; }
    }

    static void result(Flow flow, String stage, String error) {
        if (flow == null) return;
        if (flow.durable) AnalyticsFlows.event(flow, "core_result", stage, error == null ? "" : error);
        else record(flow, "core_result", stage, error, "observed");
    }

    static void stage(Flow flow, String stage, String error) {
        if (flow == null) return;
        if (flow.durable) AnalyticsFlows.event(flow, "resource_stage", stage, error == null ? "" : error);
        else record(flow, "resource_stage", stage, error, "observed");
    }

    /** A failed or cancelled end also records the matching core_result, as durable flows do. */
    static void finish(Flow flow, String stage, String reason, String error) {
        if (flow == null) return;
        if (flow.durable) { AnalyticsFlows.finish(flow, stage, reason, error == null ? "" : error); return; }
        if (stage.equals("failed")) record(flow, "core_result", "failed", error, reason);
        else if (stage.equals("cancelled")) record(flow, "core_result", "cancelled", "cancelled", reason);
        record(flow, "flow_end", stage, error, reason);
    }

    /** The sync ran out of time after its commit: the collection ends as partial. */
    static void collectionYield(Flow flow) { finish(flow, "partial", "budget_exhausted", ""); }

    private static SharedPreferences queue(Context c) {
        return c.getSharedPreferences("analytics-queue", Context.MODE_PRIVATE);
    }

    /**
     * Queues one event of a non-durable flow once per key, keyed as AnalyticsFlows keys its
     * outbox: one attempt and one end per flow, one terminal result, else one per name and stage.
     */
    private static void record(Flow flow, String name, String stage, String error, String reason) {
        if (flow.durable) return;
        String key = name.equals("flow_end") || name.equals("core_attempt") ? name
            : !stage.equals("failed") && !stage.equals("cancelled") ? name + ":" + stage
            : name.equals("resource_stage") ? "resource_terminal" : "compat_terminal";
        AnalyticsFlows.Sample now = AnalyticsFlows.sample(flow.c);
        if (now == null) return;
        synchronized (ProductSession.LOCK) {
            synchronized (flow.sent) {
                if (flow.sent.contains(key) || flow.sent.contains("flow_end") || !current(flow)) return;
                try {
                    long duration = now.elapsed - flow.started;
                    String task = name.equals("resource_stage") || stage.equals("resources_ready")
                        ? "resource" : "operation";
                    JSONObject event = new JSONObject().put("event_id", UUID.randomUUID().toString())
                        .put("flow_id", flow.id).put("schema_version", 3).put("event_name", name)
                        .put("action", flow.action).put("stage", stage).put("occurred_at_ms", now.time)
                        .put("app_code", now.code)
                        .put("duration_ms", duration >= 0 && duration <= 86_400_000L ? duration : JSONObject.NULL)
                        .put("network_class", "unknown").put("error_code", error == null ? "" : error)
                        .put("flow_seq", flow.sent.size() + 1).put("reason", reason).put("task_kind", task)
                        .put("task_generation", 1);
                    if (event.toString().getBytes(StandardCharsets.UTF_8).length > AnalyticsFlows.MAX_PAYLOAD)
                        return;
                    String scope = scope(flow.owner);
                    JSONArray events = new JSONArray(queue(flow.c).getString(scope, "[]"));
                    JSONArray kept = new JSONArray();
                    for (int i = Math.max(0, events.length() - QUEUE + 1); i < events.length(); i++)
                        kept.put(events.get(i));
                    if (!queue(flow.c).edit().putString(scope, kept.put(event).toString()).commit()) return;
                    flow.sent.add(key);
                } catch (Exception ignored) { return; }
            }
        }
        AnalyticsJob.schedule(flow.c);
    }

    /** Empties a scope's queue; a null session empties every scope. */
    static void clearQueue(Context c, ProductSession s) {
        if (s == null) queue(c).edit().clear().commit();
        else queue(c).edit().remove(scope(s)).commit();
    }

    /**
     * A session ends (sign-out or owner change, null for all): both consents go off with a new
     * fence, so no flow of the old session can write again, and its queue is dropped.
     */
    static void sessionEnded(Context c, ProductSession s) throws IOException {
        try {
            TelemetryConsent.end(c, s, false);
            TelemetryConsent.end(c, s, true);
        } catch (IOException e) { throw e;
        } catch (Exception e) { throw new IOException(e.getMessage(), e); }
        clearQueue(c, s);
    }

    /** After sign-in: reads the server's analytics consent into the local cache. */
    static void consent(Context c, ProductSession s) throws Exception {
        TelemetryConsent.refresh(c, s, false, () -> false);
    }

    /** The app came to the front: wakes the upload when anything waits. */
    static void foreground(Context context) {
        Context c = context.getApplicationContext();
        new Thread(() -> {
            try { if (pending(c)) AnalyticsJob.schedule(c); } catch (Exception ignored) {}
        }, "analytics-wakeup").start();
    }

    static boolean pending(Context c) throws Exception {
        ProductSession s = CloudSync.currentSession(c);
        return s != null && s.valid() && (TelemetryConsent.pending(c, s, false)
            || AnalyticsFlows.pending(c, s) || new JSONArray(queue(c).getString(scope(s), "[]")).length() > 0);
    }

    /**
     * One cloud call for the session. A running cooldown of the route throws Waiting before any
     * connection; a reply with Retry-After starts that cooldown.
     */
    static JSONObject request(Context c, ProductSession s, String method, String path, JSONObject body,
            BooleanSupplier stop) throws Exception {
        String name = path.equals("/v1/events/batch") ? "events" : path.equals("/v1/diagnostics/batch")
            ? "diagnostics" : (path.startsWith("/v1/diagnostics/") ? "diagnostic_" : "") + "consent_"
            + method.toLowerCase(Locale.ROOT);
        if (TelemetryCooldown.remaining(c, s, name) > 0) throw new TelemetryCooldown.Waiting();
        if (stop.getAsBoolean()) throw new IOException("上报已停止");
        CancellationSignal signal = new CancellationSignal();
        ScheduledFuture<?> watch = WATCH.scheduleWithFixedDelay(() -> {
            if (stop.getAsBoolean()) signal.cancel();
        }, 200, 200, TimeUnit.MILLISECONDS);
        try {
            return new CloudApi(s.endpoint, signal).request(method, path, body, s.token);
        } catch (OperationCanceledException e) {
            throw new IOException("上报已停止");
        } catch (CloudApi.Failure failure) {
            if (failure.retryAfterMs > 0) TelemetryCooldown.remember(c, s, name, failure.retryAfterMs);
            throw failure;
        } finally { watch.cancel(false); }
    }

    /**
     * One upload round for the signed-in user: consent first, then up to 50 events (durable outbox
     * first, then the queue) in one batch; each receipt settles its event unless retryable.
     */
    static Flush drain(Context c, BooleanSupplier stop) {
        ProductSession s = null;
        Flush result;
        try {
            s = CloudSync.currentSession(c);
            if (stop.getAsBoolean() || s == null || !s.valid() || !pending(c)) result = Flush.DONE;
            else if (!TelemetryCooldown.beginRound(c, s, "events")) result = Flush.WAIT;
            else result = send(c, s, stop);
        } catch (TelemetryCooldown.Waiting waiting) {
            result = Flush.WAIT;
        } catch (CloudApi.Failure failure) {
            Diagnostics.uploadState("events", "http_" + failure.status);
            if (failure.status == 409) {
                try { TelemetryConsent.refresh(c, s, false, stop); } catch (Exception ignored) {}
                result = Flush.RETRY;
            } else if (failure.status == 429 && failure.retryAfterMs > 0) result = Flush.WAIT;
            else result = failure.status == 401 || failure.status == 403 || failure.status == 404
                ? Flush.DONE : Flush.RETRY;
        } catch (Exception e) {
            Diagnostics.uploadState("events", "transport_or_receipt");
            result = stop.getAsBoolean() ? Flush.DONE : Flush.RETRY;
        }
        Diagnostics.uploadResult("analytics", result.name());
        return result;
    }

    private static Flush send(Context c, ProductSession s, BooleanSupplier stop) throws Exception {
        JSONObject state = TelemetryConsent.refresh(c, s, false, stop);
        if (!state.optBoolean("enabled") || state.optInt("scope_version") != 2) {
            AnalyticsFlows.clear(c, s);
            clearQueue(c, s);
            return Flush.DONE;
        }
        JSONArray events = new JSONArray();
        Map<String, Boolean> durable = new HashMap<>();
        for (AnalyticsFlows.Copy copy : AnalyticsFlows.prepare(c, s)) {
            if (!AnalyticsFlows.needsCopy(c, copy.id)) continue;
            events.put(new JSONObject(copy.payload)); durable.put(copy.id, true);
        }
        String scope = scope(s);
        JSONArray queued = new JSONArray(queue(c).getString(scope, "[]"));
        for (int i = 0; i < queued.length() && events.length() < 50; i++) {
            events.put(queued.getJSONObject(i)); durable.put(queued.getJSONObject(i).getString("event_id"), false);
        }
        if (events.length() == 0) { AnalyticsFlows.collect(c); return Flush.DONE; }
        JSONObject response = request(c, s, "POST", "/v1/events/batch", new JSONObject()
            .put("app_id", "cn.vallanor.app").put("environment", state.getString("environment"))
            .put("epoch", state.getString("epoch")).put("consent_revision", state.getString("consent_revision"))
            .put("events", events), stop);
        JSONArray receipts = response.getJSONArray("items");
        Map<String, JSONObject> settled = new HashMap<>();
        List<String> statuses = Arrays.asList("accepted", "duplicate", "permanent_rejected", "retryable");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.getJSONObject(i);
            String id = receipt.getString("event_id");
            // Every event once, with a known status; anything else settles nothing.
            if (!durable.containsKey(id) || settled.put(id, receipt) != null
                || !statuses.contains(receipt.getString("status"))) throw new IOException("事件回执无效");
        }
        if (settled.size() != durable.size()) throw new IOException("事件回执不完整");
        boolean retry = false;
        List<String> done = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : settled.entrySet()) {
            String status = entry.getValue().getString("status");
            if (status.equals("retryable")) { retry = true; continue; }
            if (durable.get(entry.getKey()))
                AnalyticsFlows.dispose(c, s, entry.getKey(), status, entry.getValue().optString("reason", ""));
            else done.add(entry.getKey());
        }
        synchronized (ProductSession.LOCK) {
            JSONArray now = new JSONArray(queue(c).getString(scope, "[]")), kept = new JSONArray();
            for (int i = 0; i < now.length(); i++)
                if (!done.contains(now.getJSONObject(i).getString("event_id"))) kept.put(now.get(i));
            if (!queue(c).edit().putString(scope, kept.toString()).commit()) throw new IOException("事件队列未保存");
        }
        AnalyticsFlows.collect(c);
        if (retry) return Flush.RETRY;
        return pending(c) ? Flush.MORE : Flush.DONE;
    }
}
