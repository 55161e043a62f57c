/*
 * Records and checks which hot content version a replay is bound to. bind writes the version, its
 * trust label and the bundle hash into the replay JSON, and resolve reads them back. resolve
 * accepts the version only when the trust is "cloud" or "shared", the stored hash equals
 * bundleSha, and the version has three numeric parts. It rejects the version as "conflict" if a
 * version recorded in the source disagrees.
 */
package cn.vallanor.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ReplayHotVersion {
    private static final String PATTERN =
            "[0-9]{1,3}(\\.[0-9]{1,3}){2}";

    public static final class Trust {
        public final String version;
        public final String trust;
        Trust(String version, String trust) { this.version = version; this.trust = trust; }
    }

    private ReplayHotVersion() {}

    public static void bind(JSONObject replay, String version, String trust, String bundleSha) {
        try {
            replay.put("hot_version", version == null ? "" : version)
                    .put("hot_version_binding", trust)
                    .put("hot_version_sha256", bundleSha == null ? "" : bundleSha);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * resolve calls equals on bundleSha and origin, so both must be non-null.
     */
    public static Trust resolve(JSONObject replay, String origin, String bundleSha,
                                JSONObject source) {
        String trust = replay == null ? "" : replay.optString("hot_version_binding", "");
        String explicit = replay == null ? "" : replay.optString("hot_version", "");
        String explicitSha = replay == null ? "" : replay.optString("hot_version_sha256", "");
        String sourceVersion = source == null ? "" : source.optString("_sourceVersion", "");
        sourceVersion = sourceVersion.matches(PATTERN) ? sourceVersion : "";
        String version = null;
        String reason;
        if (trust.equals("cloud") || trust.equals("shared")) {
            if (!bundleSha.equals(explicitSha)) reason = "unbound-sha";
            else if (!explicit.matches(PATTERN)) reason = "no-version";
            else { version = explicit; reason = trust; }
        } else {
            // Without a cloud or shared binding, origin "local" gives "no-reference" and any other
            // origin gives "unbound"; in both cases version stays null.
            reason = origin.equals("local") ? "no-reference" : "unbound";
        }
        // For example, a bound "1.2.3" with source "1.2.4" returns a null version with reason
        // "conflict". An empty or malformed source version never causes a conflict.
        if (version != null && !sourceVersion.isEmpty() && !sourceVersion.equals(version)) {
            reason = "conflict";
            version = null;
        }
        return new Trust(version, reason);
    }

    public static Integer contentVersion(JSONObject replay) {
        Object value = replay == null ? null : replay.opt("contentVersion");
        // Only integral JSON numbers count: a string "5" or the number 5.5 returns null, as does
        // any value outside 0 to 1000.
        if (!(value instanceof Integer || value instanceof Long)) return null;
        long parsed = ((Number) value).longValue();
        return parsed >= 0 && parsed <= 1000 ? (int) parsed : null;
    }
}
