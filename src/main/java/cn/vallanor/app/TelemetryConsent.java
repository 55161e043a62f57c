/*
 * Keeps the local record of a user's analytics or diagnostics consent in two SharedPreferences
 * files, chosen by the diagnostic flag. Keys are prefixed with the session's Analytics.scope.
 * choose stores a pending choice, turns reporting off locally and clears queued data. refresh then
 * sends that choice to the server, reads the server's consent back and caches it. The fence key
 * gets a new random value whenever reporting is switched off or the epoch or revision changes.
 * LOCKS serialize work per kind, and ProductSession.LOCK is held around the checks that the
 * session is still current.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;

final class TelemetryConsent {
    static final int POLICY = 1;
    /**
     * One lock per kind (index 0 analytics, 1 diagnostic), so the two kinds never wait on each
     * other's network calls.
     */
    private static final Object[] LOCKS = { new Object(), new Object() };

    private static SharedPreferences prefs(
            Context context, boolean diagnostic) {
        return context.getSharedPreferences(
                diagnostic ? "diagnostic_consent" : "analytics",
                Context.MODE_MULTI_PROCESS);
    }

    private static String key(ProductSession session, String name) {
        return Analytics.scope(session) + ":" + name;
    }

    /**
     * True only for a valid session whose cached enabled flag is set and whose cached
     * scope_version is 2. A missing scope_version reads as 0, so the result is false.
     */
    static boolean enabled(Context context, ProductSession session,
            boolean diagnostic) {
        if (session == null || !session.valid()) return false;
        SharedPreferences values = prefs(context, diagnostic);
        return values.getBoolean(key(session, "enabled"), false)
                && values.getInt(key(session, "scope_version"), 0)
                == 2;
    }

    static boolean pending(Context context, ProductSession session,
            boolean diagnostic) {
        return session != null && session.valid()
                && prefs(context, diagnostic)
                .contains(key(session, "pending_choice"));
    }

    /**
     * Reports enabled via enabled, plus the cached epoch, revision and environment, each empty
     * when nothing is stored.
     */
    static JSONObject snapshot(Context context, ProductSession session,
            boolean diagnostic) throws JSONException {
        SharedPreferences values = prefs(context, diagnostic);
        return new JSONObject().put("enabled",
                enabled(context, session, diagnostic))
                .put("epoch", values.getString(key(session, "epoch"), ""))
                .put("consent_revision",
                        values.getString(key(session, "revision"), ""))
                .put("environment",
                        values.getString(key(session, "environment"), ""));
    }

    /**
     * Returns the current fence token, or empty if none. It changes on every end, every choose,
     * and every refresh that disables or resets.
     */
    static String fence(Context context, ProductSession session,
            boolean diagnostic) {
        return prefs(context, diagnostic)
                .getString(key(session, "fence"), "");
    }

    /**
     * Reloads the session for the same endpoint and compares user and token, so a logout or
     * account switch since the caller got session makes it false.
     */
    private static boolean same(Context context,
            ProductSession expected) throws Exception {
        ProductSession current = ProductSession.load(context,
                expected.endpoint);
        return current != null && current.valid()
                && current.user.equals(expected.user)
                && current.token.equals(expected.token);
    }

    /**
     * For diagnostics, the snapshot is handed to Diagnostics.consentChanged. For analytics, the
     * session's flows and queue are cleared.
     */
    private static void clear(Context context, ProductSession session,
            boolean diagnostic, JSONObject snapshot) {
        if (diagnostic) {
            Diagnostics.consentChanged(context, session, snapshot);
            return;
        }
        AnalyticsFlows.clear(context, session);
        Analytics.clearQueue(context, session);
    }

    /**
     * With a null session, every key ending in ":enabled" is set false, and its sibling fence key,
     * formed by swapping the suffix ("S:enabled" to "S:fence"), gets a new token. Otherwise only
     * this session's keys change. A failed commit throws.
     */
    static void end(Context context, ProductSession session,
            boolean diagnostic) throws Exception {
        SharedPreferences values = prefs(context, diagnostic);
        SharedPreferences.Editor editor = values.edit();
        if (session == null) {
            for (String name : values.getAll().keySet()) {
                if (name.endsWith(":enabled")) editor.putBoolean(name, false)
                        .putString(name.substring(0, name.length()
                                - "enabled".length()) + "fence",
                                UUID.randomUUID().toString());
            }
        } else {
            editor.putBoolean(key(session, "enabled"), false)
                    .putString(key(session, "fence"),
                            UUID.randomUUID().toString());
        }
        if (!editor.commit()) throw new IOException("上报资格隔离未保存");
    }

    /**
     * Removes every key with this session's scope prefix from the analytics file and then the
     * diagnostic file. If the first commit fails, the diagnostic file is left as it was.
     */
    static void erase(Context context, ProductSession session)
            throws Exception {
        for (boolean diagnostic : new boolean[] { false, true }) {
            SharedPreferences values = prefs(context, diagnostic);
            SharedPreferences.Editor editor = values.edit();
            String prefix = Analytics.scope(session) + ":";
            for (String name : values.getAll().keySet())
                if (name.startsWith(prefix)) editor.remove(name);
            if (!editor.commit()) throw new IOException("本机用途记录未清理");
        }
    }

    /**
     * The choice is saved as pending_choice, with enabled false and a new fence, before any
     * network call, so reporting stays off until the server confirms. Local data is cleared, and
     * the upload job is scheduled even if clearing throws. refresh then runs inside the per-kind
     * lock but outside ProductSession.LOCK, with cancellation never requested.
     */
    static JSONObject choose(Context context, ProductSession session,
            boolean diagnostic, boolean enabled) throws Exception {
        // Same lock order as refresh: the per-kind lock first, then ProductSession.LOCK.
        synchronized (LOCKS[diagnostic ? 1 : 0]) {
            synchronized (ProductSession.LOCK) {
                if (!same(context, session))
                    throw new IOException("营地账号已变化");
                SharedPreferences values = prefs(context, diagnostic);
                if (!values.edit().putBoolean(
                        key(session, "pending_choice"), enabled)
                        .putBoolean(key(session, "enabled"), false)
                        .putString(key(session, "fence"),
                                UUID.randomUUID().toString()).commit()) {
                    throw new IOException("用途选择未保存");
                }
                try {
                    clear(context, session, diagnostic,
                            snapshot(context, session, diagnostic));
                } finally {
                    if (diagnostic) DiagnosticsJob.schedule(context);
                    else AnalyticsJob.schedule(context);
                }
            }
            return refresh(context, session, diagnostic, () -> false);
        }
    }

    /**
     * Fetches the server consent and validates it. If a choice is pending, it POSTs that choice
     * with the server's current environment, epoch and revision and a fresh operation_id, then
     * fetches again. If the server's enabled differs from the choice it throws and leaves
     * pending_choice in place, so a later refresh resends it.
     */
    static JSONObject refresh(Context context, ProductSession session,
            boolean diagnostic, BooleanSupplier cancelled) throws Exception {
        synchronized (LOCKS[diagnostic ? 1 : 0]) {
            String path = diagnostic ? "/v1/diagnostics/consent"
                    : "/v1/analytics/consent";
            JSONObject consent = Analytics.request(context, session, "GET",
                    path, null, cancelled);
            validate(consent);
            SharedPreferences values = prefs(context, diagnostic);
            String pendingKey = key(session, "pending_choice");
            boolean pending = values.contains(pendingKey);
            if (pending) {
                boolean desired = values.getBoolean(pendingKey, false);
                Analytics.request(context, session, "POST", path,
                        new JSONObject()
                        .put("app_id", "cn.vallanor.app")
                        .put("environment", consent.getString("environment"))
                        .put("epoch", consent.getString("epoch"))
                        .put("consent_revision",
                                consent.getString("consent_revision"))
                        .put("operation_id", UUID.randomUUID().toString())
                        .put("enabled", desired)
                        .put("scope_version", 2)
                        .put("policy_version", POLICY), cancelled);
                consent = Analytics.request(context, session, "GET", path,
                        null, cancelled);
                validate(consent);
                if (consent.getBoolean("enabled") != desired) {
                    throw new IOException("用途选择尚未确认");
                }
            }
            // The network calls finish before ProductSession.LOCK is taken. The account and the
            // cancellation flag are checked again under the lock, and the method throws before
            // writing anything if either changed.
            synchronized (ProductSession.LOCK) {
                if (!same(context, session) || cancelled.getAsBoolean()) {
                    throw new IOException("营地账号已变化");
                }
                // Local enabled needs both the server's enabled and scope_version 2, so a consent
                // with scope_version 1 is cached as disabled.
                boolean enabled = consent.getBoolean("enabled") && consent.getInt(
                        "scope_version")
                        == 2;
                // An epoch or revision that differs from the cached one counts as a reset. This
                // includes the first refresh, because the cached values are empty and a validated
                // epoch never is.
                boolean resetRequired = !consent.getString("epoch").equals(values.getString(key(session, "epoch"), ""))
                        || !consent.getString("consent_revision").equals(
                                values.getString(key(session, "revision"), ""));
                SharedPreferences.Editor editor = values.edit()
                        .putBoolean(key(session, "enabled"), enabled)
                        .putInt(key(session, "policy_version"),
                                consent.getInt("policy_version"))
                        .putInt(key(session, "scope_version"),
                                consent.getInt("scope_version"))
                        .putString(key(session, "epoch"),
                                consent.getString("epoch"))
                        .putString(key(session, "revision"),
                                consent.getString("consent_revision"))
                        .putString(key(session, "environment"),
                                consent.getString("environment"))
                        .putInt(key(session, "flow_schema"),
                                consent.optInt("flow_schema_version", 0));
                // A reset or a disabled result rotates the fence and clears local data. The
                // clearing runs only after the commit has succeeded.
                if (resetRequired || !enabled) {
                    editor.putString(key(session, "fence"),
                            UUID.randomUUID().toString());
                }
                // The pending keys are removed only in this commit, after the server has confirmed
                // the choice.
                if (pending) editor.remove(pendingKey)
                        .remove(key(session, "pending_policy"));
                if (!editor.commit()) throw new IOException("用途回执未保存");
                if (resetRequired || !enabled) {
                    clear(context, session, diagnostic,
                            snapshot(context, session, diagnostic));
                }
            }
            return consent;
        }
    }

    /**
     * Requires this app id, environment "production" or "test", a UUID epoch, a revision that is
     * empty or a UUID, scope_version 1 or 2, policy_version at least 0, and current_policy_version
     * at least 1. Missing fields throw JSONException. The final getBoolean makes a missing enabled
     * throw here, before any caller reads it.
     */
    private static void validate(JSONObject consent) throws Exception {
        if (!"cn.vallanor.app".equals(consent.getString("app_id"))
                || !Arrays.asList("production", "test")
                .contains(consent.getString("environment"))
                || !uuid(consent.getString("epoch"))
                || !consent.getString("consent_revision").isEmpty()
                && !uuid(consent.getString("consent_revision"))
                || consent.getInt("scope_version") < 1
                || consent.getInt("scope_version") > 2
                || consent.getInt("policy_version") < 0
                || consent.getInt("current_policy_version") < 1) {
            throw new IOException("用途回执无效");
        }
        consent.getBoolean("enabled");
    }

    /**
     * Only the lowercase hyphenated form passes; uppercase hex fails.
     */
    private static boolean uuid(String value) {
        return value.matches(
                "[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }
}
