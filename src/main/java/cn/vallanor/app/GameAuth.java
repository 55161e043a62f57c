/*
 * Validates a game login credential received as JSON: the server host, a two-part numeric account,
 * and three Base64 blobs (hello, server key and login payload). The blobs must have the right
 * lengths and a fixed hello header, and the payload's leading account and 40-byte grant are
 * checked against the JSON. Each instance reads from its own private copy of the JSON.
 * withFingerprint and withPass build an edited copy and pass it back through the same constructor,
 * so every derived credential meets the same checks.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class GameAuth {
    public final JSONObject json;
    public final String host, account, name;
    public final byte[] hello, serverKey, login;

    public GameAuth(JSONObject wire) throws JSONException, IOException {
        // Reparsing makes a copy, so later changes to wire do not reach this object.
        json = new JSONObject(wire.toString());
        host = json.getString("host");
        if (!host.matches("[A-Za-z0-9.-]{1,253}") || host.startsWith("-") || host.contains("..")) throw new IOException("授权中的服务地址无效");
        // Each part must fit the unsigned 32-bit range, and the two may not both be zero; for
        // example [3, 12] becomes the account "3:12".
        long category = json.getJSONArray("account").getLong(0), identity = json.getJSONArray("account").getLong(1);
        if (json.getJSONArray("account").length() != 2 || category < 0 || category > 0xffffffffL ||
                identity < 0 || identity > 0xffffffffL || category == 0 && identity == 0) throw new IOException("授权中的账号无效");
        account = category + ":" + identity;
        name = json.optString("name", "已绑定账号");
        try {
            hello = Base64.getDecoder().decode(json.getString("hello"));
            serverKey = Base64.getDecoder().decode(json.getString("server_public_key"));
            login = Base64.getDecoder().decode(json.getString("login_payload"));
        } catch (IllegalArgumentException error) {
            throw new IOException("授权编码无效");
        }
        if (hello.length != 80 || serverKey.length != 32 || login.length < 100 || login.length > 5000)
            throw new IOException("授权数据长度异常");
        ByteBuffer helloReader = ByteBuffer.wrap(hello);
        // Absolute reads leave the buffer position at 0, so the loop below still checks the header
        // from its first int.
        int million = helloReader.getInt(12), thousand = helloReader.getInt(16);
        // Only known hello versions are accepted, and the whole fixed header must match.
        if (!(((million == 4 || million == 5) && thousand == 2) || (million == 6 && thousand == 3))) throw new IOException("此版本授权尚未支持");
        // The version pair is checked again in place, which makes all six leading ints of the
        // hello fixed.
        int[] fixed = {2, 7, 38, million, thousand, 40};
        for (int expected : fixed) if (helloReader.getInt() != expected) throw new IOException("此版本授权尚未支持");
        ProtocolReader loginReader = new ProtocolReader(login);
        // The payload must start with the same account as the JSON, followed by a 40-byte grant
        // string.
        if (!loginReader.id().equals(account)) throw new IOException("授权中的账号不一致");
        String grant = loginReader.string();
        if (grant == null || grant.getBytes(StandardCharsets.UTF_8).length != 40) throw new IOException("缺少有效的游戏授权");
        LoginShape.requireNoSdkCredentials(login);
    }
    /**
     * The patched hello and payload go back through the constructor, so a result that fails its
     * checks makes this throw.
     */
    public GameAuth withFingerprint(String fingerprint) throws JSONException, IOException {
        JSONObject copy = new JSONObject(json.toString());
        copy.put("hello", Base64.getEncoder().encodeToString(ResourceFingerprint.patchHello(hello, fingerprint)));
        copy.put("login_payload", Base64.getEncoder().encodeToString(
                ResourceFingerprint.patchLogin(login, hello, fingerprint)));
        return new GameAuth(copy);
    }
    /**
     * The new pass must be exactly 40 UTF-8 bytes, the size the constructor demands of the grant.
     */
    public GameAuth withPass(String pass) throws JSONException, IOException {
        if (pass == null || pass.getBytes(StandardCharsets.UTF_8).length != 40) throw new IOException("返回的游戏授权格式异常");
        ProtocolReader reader = new ProtocolReader(this.login);
        // Skip the account and the old pass to find where the rest of the payload starts.
        reader.id();
        reader.string();
        // offset is the number of bytes taken by the account and the old pass. With the 8-byte
        // account that GameLoginTemplate writes and a 40-byte old pass it is 8 + 4 + 40 = 52, so
        // the new payload keeps the same total length.
        int offset = login.length - reader.remaining();
        byte[] password = pass.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(8 + 4 + password.length + login.length - offset);
        // The first 8 bytes, the account, are kept; the new pass follows with a 4-byte big-endian
        // length prefix, ahead of the untouched remainder.
        buffer.put(login, 0, 8).putInt(password.length).put(password)
                .put(login, offset, login.length - offset);
        JSONObject copy = new JSONObject(json.toString());
        copy.put("login_payload", Base64.getEncoder().encodeToString(buffer.array()));
        return new GameAuth(copy);
    }
}
