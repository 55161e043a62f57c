/*
 * Builds the JSON envelope strings handed back to the page. Success responses carry ok true plus
 * the handler's fields. Failures carry ok false, a code from the constants below, a message, and
 * optional retry and server code fields. accepted and rejected wrap ok for operations that report
 * whether a request was taken.
 */
package cn.vallanor.app;

import org.json.JSONException;
import org.json.JSONObject;

final class CampCoreEnvelope {
    /**
     * Failure codes that fail places in the code field.
     */
    static final String BAD_REQUEST = "BAD_REQUEST";
    static final String AUTH_REQUIRED = "AUTH_REQUIRED";
    static final String NOT_FOUND = "NOT_FOUND";
    static final String CANCELLED = "CANCELLED";
    static final String STALE = "STALE";
    static final String TOO_LARGE =
            "TOO_LARGE";
    static final String UNSUPPORTED =
            "UNSUPPORTED";
    static final String INTERNAL = "INTERNAL";
    static final String UNCONFIRMED =
            "UNCONFIRMED";
    static final String NETWORK = "NETWORK";
    /**
     * Reason values for rejected; REASON_NONE also stands in when the reason is null.
     */
    static final String REASON_NONE = "none";
    static final String REASON_BUSY = "busy";
    static final String REASON_FULL = "full";
    static final String REASON_OUT_OF_SCOPE =
            "out_of_scope";
    static final String REASON_CANCELLED =
            "cancelled";
    static final String REASON_BLOCKED =
            "blocked";
    static final String REASON_NOT_CANCELLABLE =
            "not_cancellable";

    private CampCoreEnvelope() {}

    /**
     * Returns the object rather than a string, so callers can add fields before serializing.
     */
    static JSONObject ok() {
        try {
            return new JSONObject().put("ok", true);
        } catch (JSONException unreachable) {
            return new JSONObject();
        }
    }

    /**
     * Adds ok true into the caller's own object and then serializes it, so the object passed in is
     * changed as well.
     */
    static String ok(JSONObject payload) {
        try {
            return payload.put("ok", true).toString();
        } catch (JSONException unreachable) {
            return fail(INTERNAL,
                    "返回数据无效，请重试。");
        }
    }

    static String accepted(String message) {
        try {
            return ok(new JSONObject()
                    .put("accepted", true)
                    .put("message",
                            message == null ? "" : message));
        } catch (JSONException unreachable) {
            return fail(INTERNAL,
                    "操作未完成，请稍后重试。");
        }
    }

    /**
     * Still a success envelope: ok is true while accepted is false, so the page must check
     * accepted and not just ok.
     */
    static String rejected(String reason,
                           String message) {
        try {
            return ok(new JSONObject()
                    .put("accepted", false)
                    .put("reason",
                            reason == null
                                    ? REASON_NONE : reason)
                    .put("message",
                            message == null
                                    ? "" : message));
        } catch (JSONException unreachable) {
            return fail(INTERNAL,
                    "操作未完成，请稍后重试。");
        }
    }

    /**
     * Passes -1 and null, so neither retry_after_ms nor server_code is written.
     */
    static String fail(String code, String message) {
        return fail(code, message, -1L, null);
    }

    static String fail(String code, String message,
                       long retryAfterMs,
                       String serverCode) {
        try {
            // message and error carry the same text and accepted is false, so a reader of any of
            // these keys sees a failure; a null code becomes INTERNAL.
            JSONObject value = new JSONObject()
                    .put("ok", false)
                    .put("code", code == null
                            ? INTERNAL : code)
                    .put("message", message == null
                            ? "操作未完成，请稍后重试。"
                            : message)
                    .put("accepted", false)
                    .put("error", message == null
                            ? "操作未完成，请稍后重试。"
                            : message);
            // Zero is written; only negative values leave the field out.
            if (retryAfterMs >= 0L) {
                value.put("retry_after_ms",
                        retryAfterMs);
            }
            if (serverCode != null
                    && !serverCode.isEmpty()) {
                value.put("server_code", serverCode);
            }
            return value.toString();
        } catch (JSONException unreachable) {
            // Hand-built fallback holding only ok, code and message, used if building the object
            // fails.
            return "{\"ok\":false,\"code\":\""
                    + INTERNAL + "\",\"message\":"
                    + "\"操作未完成，请稍后重试。\"}";
        }
    }
}
