/*
 * Validates a replay resource config and compares resource descriptions. spec checks the resource
 * block, runs the ReplayResourceSources checks, and returns a copy carrying the top-level rules
 * and component hash. The same* methods compare a left object that uses spec keys (sha256,
 * fingerprintSha256, runtimeBytes, url) against a right object that uses other names (sha,
 * fingerprint, runtime_bytes, resource_url). needsMigration and migrated rely on these comparisons
 * to carry the rules and component hash over when only those differ.
 */
package cn.vallanor.app;

import java.io.IOException;

import org.json.JSONObject;

final class ReplayInventory {
    static JSONObject spec(JSONObject config) throws Exception {
        JSONObject resource = config.getJSONObject("resource");
        String id = resource.getString("id");
        String engine = resource.getString("engine");
        String sha = resource.getString("sha256");
        String fingerprint = resource.getString("fingerprintSha256");
        long bytes = resource.getLong("bytes");
        long runtime = resource.getLong("runtimeBytes");
        // The id must be 1 to 100 letters, digits, "_", "." or "-" and must not contain "..". Each
        // hash must be 64 lowercase hex characters, and both sizes must lie in 1 to 2,147,483,648.
        // The resource engine must equal the top-level engine, and current_rules must be
        // non-empty.
        if (!id.matches("[A-Za-z0-9_.-]{1,100}") || id.contains("..") ||
                !engine.equals(config.getString("engine")) || !sha.matches("[a-f0-9]{64}") ||
                !fingerprint.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > 2147483648L ||
                runtime <= 0 || runtime > 2147483648L ||
                !config.getString("component_sha256").matches("[a-f0-9]{64}") ||
                config.getString("current_rules").isEmpty()) {
            throw new IOException("回放资源配置无效");
        }
        ReplayResourceSources.validate(resource.getString("url"), config);
        ReplayResourceSources.url(resource, config);
        // The resource is re-parsed from its string form, so adding keys to the result leaves
        // config's resource block unchanged.
        return new JSONObject(resource.toString())
                .put("current_rules", config.getString("current_rules"))
                .put("component_sha256", config.getString("component_sha256"));
    }

    static boolean sameLegacy(JSONObject left, JSONObject right) {
        return left.optString("id").equals(right.optString("id")) &&
                left.optString("engine").equals(right.optString("engine")) &&
                left.optString("sha256").equals(right.optString("sha")) &&
                left.optString("fingerprintSha256").equals(right.optString("fingerprint")) &&
                left.optLong("bytes", -1) == right.optLong("bytes", -2) &&
                left.optLong("runtimeBytes", -1) == right.optLong("runtime_bytes", -2);
    }

    static boolean same(JSONObject left, JSONObject right) {
        return sameLegacy(left, right) &&
                left.optString("url").equals(right.optString("resource_url")) &&
                left.optString("current_rules").equals(right.optString("current_rules")) &&
                left.optString("component_sha256").equals(right.optString("component_sha256"));
    }

    static boolean sameResource(JSONObject left, JSONObject right) {
        return sameLegacy(left, right) &&
                left.optString("url").equals(right.optString("resource_url"));
    }

    /**
     * True when content identity and url match but the rules or component hash differ.
     */
    static boolean needsMigration(JSONObject installed, JSONObject current) {
        return sameResource(installed, current) && !same(installed, current);
    }

    static JSONObject migrated(JSONObject installed, JSONObject current) throws Exception {
        if (!sameResource(installed, current)) throw new IllegalArgumentException("资源内容身份不同，不能迁移");
        // The result keeps current's fields but takes installed's rules and component hash.
        return new JSONObject(current.toString())
                .put("current_rules", installed.getString("current_rules"))
                .put("component_sha256", installed.getString("component_sha256"));
    }

    static String directory(JSONObject resource) throws Exception {
        // For example, id "core" gives "core-" followed by the 64-character hash. Ids that pass
        // spec contain no "/" and no "..".
        return resource.getString("id") + "-" + resource.getString("sha256");
    }
}
