/*
 * The game's resource fingerprint: 40 lowercase hex characters that the client sends in the hello
 * (bytes 24 to 63) and again as field 5 of the login payload. When the server holds newer
 * resources it rejects the login with reason 7 and names its fingerprint after the reason, as a
 * string holding a JSON document with the key "sha". patchHello and patchLogin write a new
 * fingerprint into copies of those two messages.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class ResourceFingerprint {
    final String sha;

    private ResourceFingerprint(String sha) {
        this.sha = sha;
    }

    /** Reads a rejection tail: the reason vint, then the fingerprint document as a string. */
    static ResourceFingerprint decode(byte[] tail) throws Exception {
        ProtocolReader reader = new ProtocolReader(tail);
        reader.vint();
        String document = reader.string();
        if (document == null) throw new IOException("资源指纹缺失");
        return new ResourceFingerprint(validSha(new JSONObject(document).getString("sha")));
    }

    /** Returns the fingerprint in lowercase, or throws when it is not 40 hex characters. */
    static String validSha(String fingerprint) throws IOException {
        String value = fingerprint == null ? "" : fingerprint.toLowerCase(Locale.ROOT);
        if (!value.matches("[0-9a-f]{40}")) throw new IOException("资源指纹无效");
        return value;
    }

    static byte[] patchHello(byte[] hello, String fingerprint) throws IOException {
        if (hello.length != 80) throw new IOException("握手数据长度异常");
        byte[] patched = hello.clone();
        System.arraycopy(validSha(fingerprint).getBytes(StandardCharsets.US_ASCII), 0, patched, 24, 40);
        return patched;
    }

    /**
     * Replaces login field 5 (after the account, the pass and three vints), which must hold the
     * fingerprint of the old hello.
     */
    static byte[] patchLogin(byte[] login, byte[] oldHello, String fingerprint) throws IOException {
        byte[] next = validSha(fingerprint).getBytes(StandardCharsets.US_ASCII);
        ProtocolReader reader = new ProtocolReader(login);
        reader.id();
        reader.string();
        reader.vint();
        reader.vint();
        reader.vint();
        int start = login.length - reader.remaining();
        String old = reader.string();
        if (oldHello.length != 80 || !new String(oldHello, 24, 40, StandardCharsets.US_ASCII).equals(old))
            throw new IOException("资源指纹不一致");
        int end = login.length - reader.remaining();
        return ByteBuffer.allocate(login.length - (end - start) + 4 + next.length)
                .put(login, 0, start).putInt(next.length).put(next)
                .put(Arrays.copyOfRange(login, end, login.length)).array();
    }
}
