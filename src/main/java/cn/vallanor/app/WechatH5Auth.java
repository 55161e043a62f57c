/*
 * Creates and checks the state for one WeChat H5 OAuth login. A new instance draws a random camp_
 * state and sets an expiry ten minutes ahead on the elapsed-realtime clock; the two-argument
 * constructor restores both from storage. authorizeUrl() puts the state in the request, and
 * consume() accepts one callback, returning its code, or returning null with the cause left in
 * rejection().
 */
package cn.vallanor.app;

import android.net.Uri;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Locale;

final class WechatH5Auth {
    private static final String REDIRECT = "https://cr.qq.com/";
    private static final String AUTH_PAGE =
            "https://cr.qq.com/comm-htdocs/login/wx_mobile_redirect.html";
    private static final long TTL_MS = 10L * 60L * 1000L;

    private final String state;
    private final long expiresAt;
    private boolean consumed;

    WechatH5Auth() {
        expiresAt = SystemClock.elapsedRealtime() + TTL_MS;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder("camp_");
        // Masking each byte to 0..255 gives two lowercase hex digits per byte, so 16 bytes always
        // yield the 32 digits that the stored-state check expects.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        state = builder.toString();
    }

    // Recovery uses the stored attempt-local value rather than minting a new security identity.
    WechatH5Auth(String storedState, long storedExpiresAt) {
        if (storedState == null || !storedState.matches("camp_[a-f0-9]{32}"))
            throw new IllegalArgumentException();
        state = storedState;
        expiresAt = storedExpiresAt;
    }

    String state() {
        return state;
    }

    long expiresAt() {
        return expiresAt;
    }

    String rejection() {
        return rejection;
    }

    /**
     * The redirect_uri is itself a URL built first, carrying appid and an s_url equal to the root
     * that consume() accepts. The outer URL carries the state that consume() later requires.
     */
    String authorizeUrl(String applicationId) {
        String page = Uri.parse(AUTH_PAGE).buildUpon()
                .appendQueryParameter("appid", applicationId)
                .appendQueryParameter("s_url", REDIRECT)
                .build().toString();
        return Uri.parse("https://open.weixin.qq.com/connect/oauth2/authorize").buildUpon()
                .appendQueryParameter("appid", applicationId)
                .appendQueryParameter("redirect_uri", page)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "snsapi_base")
                .appendQueryParameter("state", state)
                .fragment("wechat_redirect")
                .build().toString();
    }

    private String rejection = "";

    private String reject(String reason) {
        rejection = reason;
        return null;
    }

    // Validates a callback URL; the first valid code marks this authorization consumed.
    String consume(String callback) {
        // Each failure only records a reason and leaves consumed false, so a bad callback does not
        // stop a later valid one before expiry.
        if (consumed) return reject("consumed");
        if (SystemClock.elapsedRealtime() >= expiresAt) return reject("expired");
        if (callback == null || callback.trim().isEmpty()) return reject("empty");
        if (callback.length() > 2048) return reject("format_invalid");
        try {
            Uri uri = Uri.parse(callback.trim());
            // The encoded authority must equal cr.qq.com exactly, so a port or user-info part
            // fails. The path must be the root and there must be no fragment.
            if (!"https".equals(uri.getScheme()) || !"cr.qq.com".equals(uri.getEncodedAuthority())
                    || !"/".equals(uri.getPath())
                    || uri.getFragment() != null) return reject("origin_invalid");
            // Exactly one state + one code. Repeated values cannot collapse ambiguously.
            if (uri.getQueryParameters("state").size() != 1
                    || uri.getQueryParameters("code").size() != 1) return reject("query_invalid");
            if (!state.equals(uri.getQueryParameter("state"))) return reject("state_mismatch");
            String code = uri.getQueryParameter("code");
            if (code == null || !code.matches("[A-Za-z0-9_-]{10,256}")) return reject("format_invalid");
            // This is the only place the object becomes single-use. Clearing rejection means it
            // reads empty after a success.
            consumed = true;
            rejection = "";
            return code;
        } catch (RuntimeException ignored) {
            return reject("format_invalid");
        }
    }
}
