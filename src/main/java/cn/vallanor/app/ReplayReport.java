/*
 * Sends one user-triggered diagnostic report about a failed replay and hands back OK, RETRY or
 * FAIL. submit runs send on its own thread and posts the result to the main looper, so the Done
 * callback always runs on the main thread. send builds a one-event batch from the session, the
 * analytics snapshot, the failure code and the staged evidence, then posts it. accepted counts the
 * post as a success only when the reply lists that event's id.
 */
package cn.vallanor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InterruptedIOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayReport {
    /**
     * Result codes passed to Done: RETRY is returned for HTTP 409 or 429 and for a telemetry
     * cooldown, and every other failure is FAIL.
     */
    static final int OK = 1, RETRY = 2, FAIL = 3;
    private static final String PATH = "/v1/diagnostics/batch";
    interface Done { void done(int result); }

    static void submit(Context context, String phase, Exception failure, JSONObject staged, Done done) {
        new Thread(() -> {
            int result;
            // Any exception that escapes send, such as a JSON error, becomes FAIL, so the callback
            // is still called.
            try { result = send(context, phase, failure, staged); } catch (Exception error) { result = FAIL; }
            // The copy is needed because result is assigned in two branches and so is not
            // effectively final for the lambda.
            int value = result;
            new Handler(Looper.getMainLooper()).post(() -> done.done(value));
        }, "replay-report").start();
    }

    private static int send(Context context, String phase, Exception failure, JSONObject staged) throws Exception {
        ProductSession session;
        try { session = CloudSync.session(context); } catch (Exception error) { return FAIL; }
        JSONObject snapshot = TelemetryConsent.snapshot(context, session, true);
        if (snapshot == null) return FAIL;
        String code = failure instanceof DiagnosticLog.ReplayFailure
                ? ((DiagnosticLog.ReplayFailure) failure).code : "failure";
        // Both code fields hold the same sanitized token.
        JSONObject attrs = new JSONObject().put("trigger", "user_report").put("outcome", "failed")
                .put("error_code", token(code)).put("last_failure_code", token(code));
        JSONObject diagnostic = ReplayPrepareActivity.evidence(context, staged);
        Iterator<String> names = diagnostic.keys();
        // Evidence keys are copied in after the fixed fields, so an evidence key with the same
        // name, such as outcome, replaces the value set above.
        while (names.hasNext()) {
            String name = names.next();
            attrs.put(name, diagnostic.get(name));
        }
        long playerCode = AppUpdater.version(context, "cn.vallanor.player");
        if (playerCode > 0) attrs.put("replay_component_code", String.valueOf(playerCode));
        JSONObject event = Diagnostics.freezeReplay(phase, "user_report", attrs);
        // This is set after freezeReplay so the event reports user_report as its operation. If the
        // event has no attrs object, the step is skipped without an error.
        try { event.getJSONObject("attrs").put("operation_name", "user_report"); } catch (Exception ignored) {}
        JSONObject batch = new JSONObject().put("app_id", "cn.vallanor.app")
                .put("environment", snapshot.optString("environment", ""))
                .put("epoch", snapshot.optString("epoch", ""))
                .put("consent_revision", snapshot.optString("consent_revision", ""))
                .put("events", new JSONArray().put(event));
        try {
            JSONObject response = Analytics.request(
                    context, session, "POST", PATH, batch, () -> false);
            // OK requires the server to list this exact event id. A reply that does not list it
            // gives FAIL.
            return accepted(response, event.optString("event_id")) ? OK : FAIL;
        } catch (CloudApi.Failure error) {
            return error.status == 409 || error.status == 429 ? RETRY : FAIL;
        } catch (InterruptedIOException error) {
            return FAIL;
        } catch (TelemetryCooldown.Waiting waiting) {
            return RETRY;
        }
    }

    private static boolean accepted(JSONObject response, String eventId) {
        // The first item whose event_id matches decides, and accepted and duplicate both count.
        // Later items with the same id are never checked.
        if (response == null || eventId.isEmpty()) return false;
        JSONArray items = response.optJSONArray("items");
        if (items == null) return false;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && eventId.equals(item.optString("event_id"))) {
                String status = item.optString("status", "");
                return "accepted".equals(status) || "duplicate".equals(status);
            }
        }
        return false;
    }

    private static String token(String value) {
        if (value == null || value.isEmpty()) return "unknown";
        // Characters other than letters, digits, underscore, dot and colon become underscores, and
        // the result is cut to 64 characters. For example, "io error/5" gives "io_error_5".
        String token = value.replaceAll("[^A-Za-z0-9_.:]", "_");
        return token.isEmpty() ? "unknown" : token.length() > 64 ? token.substring(0, 64) : token;
    }
}
