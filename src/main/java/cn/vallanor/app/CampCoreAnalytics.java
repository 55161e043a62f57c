/*
 * Validates analytics requests from the page and ties each attempt that was begun to the result
 * later reported for it. run dispatches by action name. Each begin handler checks the action,
 * snapshots ProductSession.generation(), starts an Analytics.Flow and parks it with that snapshot
 * in one of three bounded maps, then returns the flow id. The matching result handler checks the
 * id shape and stage and looks the flow up. It forwards the stage to Analytics.result only when
 * the flow is still held and the session generation is unchanged. collectionVisible stands apart
 * and reports through CollectionAnalytics when cloud sync is on.
 */
package cn.vallanor.app;

import android.content.Context;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Opaque attempt analytics for collection and results. */
final class CampCoreAnalytics {
    /**
     * Thirty-six characters of lowercase hex digits and hyphens; result calls with any other id
     * shape are rejected as bad requests before any map lookup.
     */
    private static final String FLOW_ID =
            "[0-9a-f-]{36}";
    /**
     * Zero to 64 letters, digits, underscores or hyphens; the empty batch passes validation and
     * simply means nothing is sent.
     */
    private static final String RECEIPT_BATCH =
            "[A-Za-z0-9_-]{0,64}";
    /**
     * Cap for each flow map; because the maps keep insertion order, putting a ninth flow evicts
     * the oldest begun one, and its later result reports recorded false.
     */
    private static final int MAX_FLOWS = 8;
    /**
     * Stats flows keyed by flow id. Access order is false, so lookups do not refresh an entry and
     * eviction follows begin order strictly. Every access synchronizes on the map itself.
     */
    private static final Map<String, Pending> FLOWS =
            new LinkedHashMap<String, Pending>(
                    16, 0.75f, false) {
                @Override protected boolean
                        removeEldestEntry(
                                Map.Entry<String, Pending>
                                        eldest) {
                    return size() > MAX_FLOWS;
                }
            };
    /**
     * Share flows, bounded and locked the same way as FLOWS.
     */
    private static final Map<String, Pending>
            SHARE_FLOWS =
            new LinkedHashMap<String, Pending>(
                    16, 0.75f, false) {
                @Override protected boolean
                        removeEldestEntry(
                                Map.Entry<String, Pending>
                                        eldest) {
                    return size() > MAX_FLOWS;
                }
            };
    /**
     * Stages allowed for a flow begun as share; SHARED_STAGES holds those for a flow begun as
     * shared, and cancelled and failed appear in both.
     */
    private static final List<String>
            SHARE_STAGES = Arrays.asList(
            "agreement_required", "link_ready",
            "copied", "sent", "cancelled", "failed");
    private static final List<String>
            SHARED_STAGES = Arrays.asList(
            "loaded", "expired", "replay_requested",
            "cancelled", "failed");
    /**
     * Error codes accepted alongside a failed stage, by both share and plaza results.
     */
    private static final List<String>
            SHARE_ERRORS = Arrays.asList(
            "network", "unauthorized",
            "unavailable", "unsupported");
    /**
     * Maps each plaza action to the stages its result may report; the key set also decides which
     * actions plazaBegin accepts. Filled once in the static block and only read afterwards.
     */
    private static final Map<String,
            List<String>> PLAZA_STAGES =
            new HashMap<>();
    static {
        // One list instance is shared by the three load actions.
        List<String> load =
                Arrays.asList(
                        "loaded", "empty", "failed");
        PLAZA_STAGES.put("plaza_latest", load);
        PLAZA_STAGES.put("plaza_hot", load);
        PLAZA_STAGES.put(
                "plaza_favorites", load);
        PLAZA_STAGES.put("plaza_post",
                Arrays.asList("opened",
                        "replay_requested"));
        PLAZA_STAGES.put("plaza_mark",
                Arrays.asList(
                        "liked", "unliked",
                        "favorited", "unfavorited",
                        "failed"));
        PLAZA_STAGES.put("plaza_publish",
                Arrays.asList(
                        "published", "unpublished",
                        "failed"));
    }
    /**
     * Plaza flows, bounded and locked like FLOWS.
     */
    private static final Map<String, Pending>
            PLAZA_FLOWS =
            new LinkedHashMap<String, Pending>(
                    16, 0.75f, false) {
                @Override protected boolean
                        removeEldestEntry(
                                Map.Entry<String, Pending>
                                        eldest) {
                    return size() > MAX_FLOWS;
                }
            };

    private CampCoreAnalytics() {}

    /**
     * Must agree with the cases in run: an action listed here but missing there would make run
     * return null.
     */
    static boolean supports(String action) {
        return "collectionVisible"
                .equals(action)
                || "statsFlowBegin".equals(action)
                || "statsFlowResult".equals(action)
                || "shareFlowBegin".equals(action)
                || "shareFlowResult".equals(action)
                || "plazaFlowBegin".equals(action)
                || "plazaFlowResult".equals(action);
    }

    /**
     * Returns null for an unknown action, the BAD_REQUEST envelope when a payload fails
     * validation, and otherwise the handler's envelope; exceptions other than InvalidPayload
     * propagate to the caller.
     */
    static String run(Context context, String action,
                      JSONObject payload)
            throws Exception {
        try {
            switch (action) {
                case "collectionVisible":
                    return collectionVisible(context, payload);
                case "statsFlowBegin":
                    return statsBegin(context, payload);
                case "statsFlowResult":
                    return statsResult(payload);
                case "shareFlowBegin":
                    return shareBegin(context, payload);
                case "shareFlowResult":
                    return shareResult(payload);
                case "plazaFlowBegin":
                    return plazaBegin(context, payload);
                case "plazaFlowResult":
                    return plazaResult(payload);
                default: return null;
            }
        } catch (CampCoreValidation.InvalidPayload error) {
            // Every InvalidPayload thrown by a handler or by string() becomes this one generic
            // envelope, so the response never says which field was wrong.
            return CampCoreEnvelope.fail(
                    CampCoreEnvelope.BAD_REQUEST,
                    "请求无效，请刷新后重试。");
        }
    }

    /**
     * Answers ok with recorded true only when validation passes, the session still matches, the
     * batch is non-empty, cloud sync is enabled and CollectionAnalytics.visible returns true.
     */
    private static String collectionVisible(
            Context context, JSONObject payload)
            throws Exception {
        boolean recorded = false;
        CampCoreValidation.exact(payload,
                "accountId", "sessionId",
                "receiptBatch");
        String account = string(payload, "accountId");
        String session = string(payload, "sessionId");
        String receipt = string(payload,
                "receiptBatch");
        if (!CampCoreValidation.validGameId(account)
                || session.isEmpty()
                || session.length() > 64
                || !receipt.matches(RECEIPT_BATCH)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        // A session id from an earlier generation gets STALE rather than BAD_REQUEST, so the page
        // can tell a changed session apart from a malformed request.
        if (!session.equals(
                ProductSession.generation())) {
            return CampCoreEnvelope.fail(
                    CampCoreEnvelope.STALE,
                    "账号或数据已变化，请返回后重试。");
        }
        if (!receipt.isEmpty()
                && CloudSync.enabled(context)) {
            try {
                ProductSession token = CloudSync.session(
                        context);
                recorded =
                        CollectionAnalytics.visible(
                                context, token, account,
                                receipt);
            } catch (Exception ignored) {
                // Failures fetching the cloud session or sending are swallowed; the call still
                // answers ok, only with recorded false.
                recorded = false;
            }
        }
        return CampCoreEnvelope.ok(
                new JSONObject()
                        .put("recorded", recorded));
    }

    /**
     * Only stats_home and stats_detail are accepted. When Analytics.begin returns null nothing is
     * stored and flowId is the empty string, which fails the FLOW_ID check if it is sent back.
     */
    private static String statsBegin(
            Context context, JSONObject payload)
            throws Exception {
        CampCoreValidation.exact(payload, "action");
        String action = string(payload, "action");
        if (!"stats_home".equals(action)
                && !"stats_detail".equals(action)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        // Read before the flow starts, so a generation change at any point after this makes the
        // later result count as stale.
        String session =
                ProductSession.generation();
        Analytics.Flow flow =
                Analytics.begin(context, action);
        String flowId = "";
        if (flow != null) {
            synchronized (FLOWS) {
                FLOWS.put(flow.id,
                        new Pending(flow, session));
            }
            flowId = flow.id;
        }
        return CampCoreEnvelope.ok(
                new JSONObject().put("flowId", flowId));
    }

    /**
     * Accepts stats_loaded, empty or failed. A failed stage must carry unavailable or
     * unauthorized; any other stage must carry an empty or absent error.
     */
    private static String statsResult(
            JSONObject payload)
            throws Exception {
        boolean recorded = false;
        CampCoreValidation.exact(payload,
                "flowId", "stage", "error");
        String flowId = string(payload, "flowId");
        String stage = string(payload, "stage");
        // A missing error key counts as empty; a present non-string value is rejected by string().
        String error = payload.has("error")
                ? string(payload, "error") : "";
        if (!flowId.matches(FLOW_ID)
                || !Arrays.asList(
                "stats_loaded", "empty", "failed")
                .contains(stage)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        // Example: stage failed with error network is rejected by the first branch, while stage
        // empty with error unavailable is rejected by the second.
        if ("failed".equals(stage)
                ? !Arrays.asList(
                "unavailable", "unauthorized")
                .contains(error)
                : !error.isEmpty()) {
            throw new CampCoreValidation.InvalidPayload();
        }
        Pending pending;
        synchronized (FLOWS) {
            // remove lets each stats flow report at most once: a second result with the same id
            // finds nothing and answers recorded false.
            pending = FLOWS.remove(flowId);
        }
        // An evicted or unknown id and a changed session generation both end as recorded false
        // inside an ok envelope, not as an error.
        if (pending != null
                && pending.generation.equals(
                ProductSession.generation())) {
            recorded = true;
        }
        if (recorded) {
            Analytics.result(
                    pending.flow, stage, error);
        }
        return CampCoreEnvelope.ok(
                new JSONObject()
                        .put("recorded", recorded));
    }

    /**
     * Same as statsBegin but for the share and shared actions, stored in SHARE_FLOWS; the action
     * chosen here later selects which stage list the result must use.
     */
    private static String shareBegin(
            Context context, JSONObject payload)
            throws Exception {
        CampCoreValidation.exact(payload, "action");
        String action = string(payload, "action");
        if (!"share".equals(action)
                && !"shared".equals(action)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        String session =
                ProductSession.generation();
        Analytics.Flow flow =
                Analytics.begin(context, action);
        String flowId = "";
        if (flow != null) {
            synchronized (SHARE_FLOWS) {
                SHARE_FLOWS.put(flow.id,
                        new Pending(flow, session));
            }
            flowId = flow.id;
        }
        return CampCoreEnvelope.ok(
                new JSONObject().put("flowId", flowId));
    }

    private static String shareResult(
            JSONObject payload)
            throws Exception {
        boolean recorded = false;
        CampCoreValidation.exact(payload,
                "flowId", "stage", "error");
        String flowId = string(payload, "flowId");
        String stage = string(payload, "stage");
        String error = payload.has("error")
                ? string(payload, "error") : "";
        // Validation accepts a stage from either list; whether it fits this particular flow is
        // checked only after the lookup.
        if (!flowId.matches(FLOW_ID)
                || (!SHARE_STAGES.contains(stage)
                && !SHARED_STAGES.contains(stage))) {
            throw new CampCoreValidation.InvalidPayload();
        }
        if ("failed".equals(stage)
                ? !SHARE_ERRORS.contains(error)
                : !error.isEmpty()) {
            throw new CampCoreValidation.InvalidPayload();
        }
        Pending pending;
        synchronized (SHARE_FLOWS) {
            // get leaves the entry in place, so further results for the same id are checked again
            // until the flow is evicted.
            pending = SHARE_FLOWS.get(flowId);
        }
        // Example: a flow begun as shared that reports link_ready passes validation, but
        // link_ready is not in SHARED_STAGES, so the answer is recorded false; cancelled would be
        // recorded for either action.
        if (pending != null
                && pending.generation.equals(
                ProductSession.generation())
                && ("share".equals(
                pending.flow.action)
                ? SHARE_STAGES : SHARED_STAGES)
                .contains(stage)) {
            recorded = true;
        }
        if (recorded) {
            Analytics.result(
                    pending.flow, stage, error);
        }
        return CampCoreEnvelope.ok(
                new JSONObject()
                        .put("recorded", recorded));
    }

    /**
     * Accepts only the keys of PLAZA_STAGES and otherwise matches the other begin handlers,
     * storing into PLAZA_FLOWS.
     */
    private static String plazaBegin(
            Context context, JSONObject payload)
            throws Exception {
        CampCoreValidation.exact(payload, "action");
        String action = string(payload, "action");
        if (!PLAZA_STAGES.containsKey(action)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        String session =
                ProductSession.generation();
        Analytics.Flow flow =
                Analytics.begin(context, action);
        String flowId = "";
        if (flow != null) {
            synchronized (PLAZA_FLOWS) {
                PLAZA_FLOWS.put(flow.id,
                        new Pending(flow, session));
            }
            flowId = flow.id;
        }
        return CampCoreEnvelope.ok(
                new JSONObject().put("flowId", flowId));
    }

    private static String plazaResult(
            JSONObject payload)
            throws Exception {
        boolean recorded = false;
        CampCoreValidation.exact(payload,
                "flowId", "stage", "error");
        String flowId = string(payload, "flowId");
        String stage = string(payload, "stage");
        String error = payload.has("error")
                ? string(payload, "error") : "";
        // known becomes true when the stage appears under any plaza action, so a stage such as
        // opened passes here even for a load flow.
        boolean known = false;
        for (List<String> values
                : PLAZA_STAGES.values()) {
            known |= values.contains(stage);
        }
        if (!flowId.matches(FLOW_ID) || !known) {
            throw new CampCoreValidation.InvalidPayload();
        }
        // Plaza failures reuse the share error codes.
        if ("failed".equals(stage)
                ? !SHARE_ERRORS.contains(error)
                : !error.isEmpty()) {
            throw new CampCoreValidation.InvalidPayload();
        }
        Pending pending;
        synchronized (PLAZA_FLOWS) {
            pending = PLAZA_FLOWS.get(flowId);
        }
        // The flow's own action then narrows the check: opened reported for a plaza_hot flow is
        // answered with recorded false.
        if (pending != null
                && pending.generation.equals(
                ProductSession.generation())
                && PLAZA_STAGES.get(
                pending.flow.action).contains(stage)) {
            recorded = true;
        }
        if (recorded) {
            Analytics.result(
                    pending.flow, stage, error);
        }
        return CampCoreEnvelope.ok(
                new JSONObject()
                        .put("recorded", recorded));
    }

    /**
     * Reads a required string field. A missing key, JSON null, a number or a boolean all throw
     * InvalidPayload; an empty string is returned as is.
     */
    private static String string(
            JSONObject payload, String name)
            throws CampCoreValidation.InvalidPayload {
        Object value = payload.opt(name);
        if (!(value instanceof String)) {
            throw new CampCoreValidation.InvalidPayload();
        }
        return (String) value;
    }

    /**
     * Pairs a begun flow with the session generation current at begin; results compare that value
     * with the present generation before recording.
     */
    private static final class Pending {
        final Analytics.Flow flow;
        final String generation;

        Pending(Analytics.Flow flow,
                String generation) {
            this.flow = flow;
            this.generation = generation;
        }
    }
}
