/*
 * Starts the international browser activity and passes the result it publishes back to the page
 * once. publish stores the latest view under LOCK and releases the previous view. intlBrowserTake
 * hands the stored result over and clears it, so a second take reports ready false until the next
 * publish.
 */
package cn.vallanor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/** Opens the international browser and hands its published result to the page. */
final class CampCoreIntl {
    private static final Object LOCK =
            new Object();
    private static JSONObject pending;
    private static String lastView;

    private CampCoreIntl() {
        // Static-only namespace.
    }

    /**
     * Both operations check their payload with no field names allowed; unknown operations throw
     * BadRequest.
     */
    static String run(Context applicationContext,
                      Activity current, String operation,
                      JSONObject payload) throws Exception {
        switch (operation) {
            case "intlBrowserOpen":
                exact(payload);
                // A missing, finishing or destroyed activity gets STALE instead of starting the
                // browser.
                if (current == null || current.isFinishing()
                        || current.isDestroyed()) {
                    return CampCoreEnvelope.fail(
                            CampCoreEnvelope.STALE, "页面已关闭");
                }
                ReplayPrepareActivity.validateDevice();
                current.startActivity(new Intent(
                        current, CampCoreIntlBrowserActivity.class));
                return CampCoreEnvelope.ok(new JSONObject()
                        .put("accepted", true));
            case "intlBrowserTake":
                exact(payload);
                JSONObject result;
                synchronized (LOCK) {
                    // The swap happens under the lock so that a result is taken only once, even
                    // when two takes race.
                    result = pending;
                    pending = null;
                }
                if (result == null) {
                    return CampCoreEnvelope.ok(new JSONObject()
                            .put("ready", false));
                }
                // Works on a copy, so ready is never added to the stored object.
                return CampCoreEnvelope.ok(new JSONObject(result.toString())
                        .put("ready", true));
            default:
                throw new CampCoreService.BadRequest();
        }
    }

    private static void exact(JSONObject payload)
            throws CampCoreService.BadRequest {
        try {
            CampCoreValidation.exact(payload);
        } catch (CampCoreValidation.InvalidPayload invalid) {
            throw new CampCoreService.BadRequest();
        }
    }

    /**
     * A view without viewId leaves null in lastView; the release runs outside the lock and its
     * exceptions are ignored.
     */
    static void publish(Context applicationContext, JSONObject view) {
        String oldView;
        synchronized (LOCK) {
            pending = view;
            oldView = lastView;
            lastView = view.optString("viewId", null);
        }
        // Example: with lastView v1, a view carrying v2 releases v1, while publishing v1 again
        // releases nothing. A new view with no viewId compares as the empty string, so a previous
        // id is still released.
        if (oldView != null && !oldView.equals(
                view.optString("viewId"))) {
            try {
                SharedBattleView.release(applicationContext, oldView);
            } catch (Exception ignored) {
            }
        }
    }
}
