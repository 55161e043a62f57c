/*
 * Builds the game login template from a bundled JSON asset and can add a fingerprint taken from an
 * accepted authorization's hello bytes. remember caches that fingerprint together with the host,
 * server key and protocol version it was accepted under. load applies the cached fingerprint only
 * while all three still match the bundled template, so a changed asset makes the cache unused.
 * forSession uses the given authorization's own fingerprint when its connection matches.
 */
package cn.vallanor.app;

import android.content.Context;

final class ConnectionConfig {
    private ConnectionConfig() {
    }

    /**
     * Reads the asset in 1 KB chunks and fails as soon as the total would pass 8192 bytes, before
     * any parsing.
     */
    private static GameLoginTemplate base(Context context) throws Exception {
        try (java.io.InputStream input = context.getAssets().open("protocol-template.json")) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (bytes.size() + read > 8192) throw new java.io.IOException("连接配置过大");
                bytes.write(buffer, 0, read);
            }
            return new GameLoginTemplate(new org.json.JSONObject(bytes.toString("UTF-8")));
        }
    }

    /**
     * Joins the big-endian ints at offsets 8, 12 and 16 with dots; for example, ints 1, 2 and 3
     * give "1.2.3".
     */
    private static String protocolVersion(byte[] hello) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(hello);
        return buffer.getInt(8) + "." + buffer.getInt(12) + "." + buffer.getInt(16);
    }

    /**
     * Requires the same host, the same server key bytes and the same protocol version.
     */
    private static boolean sameConnection(GameLoginTemplate updated, GameAuth authorization) {
        return updated.host.equals(authorization.host)
            && java.util.Arrays.equals(updated.serverKey, authorization.serverKey)
            && protocolVersion(updated.hello).equals(protocolVersion(authorization.hello));
    }

    static GameLoginTemplate load(Context context) throws Exception {
        GameLoginTemplate configured = base(context);
        android.content.SharedPreferences preferences = context.getSharedPreferences(
            "connection-config", Context.MODE_PRIVATE);
        String fingerprint = preferences.getString("fingerprint", "");
        // Uses the cache only if the fingerprint is exactly 40 lowercase hex characters and every
        // stored connection field equals the current template's.
        if (!fingerprint.matches("[0-9a-f]{40}") || !protocolVersion(configured.hello)
            .equals(preferences.getString("protocol_version", "")) || !configured.host.equals(
            preferences.getString("host", "")) || !java.util.Base64.getEncoder().encodeToString(
            configured.serverKey).equals(preferences.getString("server_key", ""))) {
            return configured;
        }
        return configured.withFingerprint(fingerprint);
    }

    static GameLoginTemplate forSession(Context context, GameAuth authorization) throws Exception {
        GameLoginTemplate configured = load(context);
        // The fingerprint is the 40 ASCII bytes starting at offset 24 of the authorization's
        // hello.
        return sameConnection(configured, authorization) ? configured.withFingerprint(new String(
            authorization.hello, 24, 40, java.nio.charset.StandardCharsets.US_ASCII)) : configured;
    }

    static void remember(Context context, GameAuth authorization) {
        try {
            GameLoginTemplate configured = base(context);
            if (!sameConnection(configured, authorization)) return;
            String fingerprint = new String(authorization.hello, 24, 40,
                java.nio.charset.StandardCharsets.US_ASCII);
            // The value returned by validSha is what gets stored; if that call throws, nothing is
            // cached.
            fingerprint = ResourceFingerprint.validSha(fingerprint);
            if (!context.getSharedPreferences("connection-config", Context.MODE_PRIVATE).edit()
                .putString("fingerprint", fingerprint)
                .putString("protocol_version", protocolVersion(configured.hello))
                .putString("host", configured.host)
                .putString("server_key", java.util.Base64.getEncoder()
                    .encodeToString(configured.serverKey)).commit()) {
                throw new java.io.IOException("连接配置未缓存");
            }
        } catch (Exception error) {
            DiagnosticLog.Trace trace = DiagnosticLog.current();
            if (trace != null) trace.event("accepted_config_cache_failed", 0L);
        }
    }
}
