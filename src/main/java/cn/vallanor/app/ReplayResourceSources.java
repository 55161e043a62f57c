/*
 * Chooses and checks the download address for a replay resource pack. url prefers an address built
 * from the policy's base address and the offer's hash over the offer's own url. validate then
 * requires HTTPS on the default port, with no user info, query or fragment, and a host listed in
 * the policy.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayResourceSources {
    static String url(JSONObject offer, JSONObject policy) throws Exception {
        String primary = policy.optString("resource_base_url", "");
        String selected = offer.getString("url");
        if (!primary.isEmpty()) {
            String sha256 = offer.getString("sha256");
            if (!sha256.matches("[a-f0-9]{64}") || !primary.endsWith("/"))
                throw new IOException("回放资源来源配置无效");
            // A base ending in a slash gets the 64-character hash and "/resources.pack" appended,
            // so the address is tied to the pack's content hash.
            selected = primary + sha256 + "/resources.pack";
        }
        validate(selected, policy);
        return selected;
    }

    static void validate(String value, JSONObject policy) throws Exception {
        URI parsed = new URI(value);
        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null
                || parsed.getRawUserInfo() != null || parsed.getRawQuery() != null
                || parsed.getRawFragment() != null
                || (parsed.getPort() != -1 && parsed.getPort() != 443))
            throw new IOException("回放资源必须使用 HTTPS");
        JSONArray hosts = policy.getJSONArray("allowed_hosts");
        // Hosts must match exactly, case included, and an empty allowed_hosts list rejects every
        // address.
        for (int index = 0; index < hosts.length(); index++)
            if (parsed.getHost().equals(hosts.getString(index))) return;
        throw new IOException("回放资源下载来源不匹配");
    }
}
