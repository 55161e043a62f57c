/*
 * Turns an account-free login template from the server into login payloads. The constructor checks
 * the hello header, then walks the template field by field as SHAPE dictates and records each
 * field's start and end offsets. It requires the account to be 0:0, the version fields to match
 * the hello, and every string except the fingerprint to be empty. login() splices the account,
 * pass, third-party ids and a login kind into those offsets. credential() wraps the result as a
 * GameAuth, while sdkLogin() and wechatLogin() return the raw bytes; refresh() and
 * withFingerprint() rebuild through the same checks.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameLoginTemplate {
    /**
     * One letter per field, in order; each letter picks the reader call used to step over that
     * field, and any other letter is rejected.
     */
    private static final String SHAPE = "LSVVVSSSSSSSBSSSISBBSVSSSSVVSVSSSSSSSSSBSSSSSSBV";
    final String host;
    final byte[] hello, serverKey;
    private final byte[] template;
    /**
     * Byte offsets of each field in the unmodified template, with the end exclusive; login() uses
     * them to splice in replacements.
     */
    private final int[] starts = new int[SHAPE.length()], ends = new int[SHAPE.length()];

    GameLoginTemplate(JSONObject value) throws Exception {
        host = value.getString("host");
        if (!host.matches("[A-Za-z0-9.-]{1,253}") || host.contains("..")) throw new IOException("协议服务地址异常");
        hello = Base64.getDecoder().decode(value.getString("hello"));
        serverKey = Base64.getDecoder().decode(value.getString("server_public_key"));
        template = Base64.getDecoder().decode(value.getString("login_template"));
        if (hello.length != 80 || serverKey.length != 32 || template.length > 5000) throw new IOException("协议配置异常");
        ByteBuffer fixed = ByteBuffer.wrap(hello);
        int[] expected = {2, 7, 38, 6, 3, 40};
        // Only this one header is accepted here, while GameAuth also takes two older pairs at
        // offsets 12 and 16.
        for (int constant : expected) if (fixed.getInt() != constant) throw new IOException("游戏协议版本需要更新");
        ProtocolReader reader = new ProtocolReader(template);
        for (int index = 0; index < SHAPE.length(); index++) {
            // The field's start is found from how much of the template is left before it is read.
            starts[index] = template.length - reader.remaining();
            switch (SHAPE.charAt(index)) {
                case 'B': reader.bool(); break;
                case 'I': reader.integer(); break;
                case 'L': if (!reader.id().equals("0:0")) throw new IOException("协议模板包含账号"); break;
                case 'V':
                    int version = reader.vint();
                    // Version fields 2 to 4 must equal the hello ints at byte offsets 8, 12 and
                    // 16.
                    if (index >= 2 && index <= 4 && version != fixed.getInt(index * 4)) throw new IOException("握手与登录模板的游戏版本不一致");
                    break;
                case 'S':
                    String text = reader.string();
                    if (index == 5) {
                        // Field 5 must carry the resource fingerprint found in the hello.
                        if (!new String(Arrays.copyOfRange(hello, 24, 64), StandardCharsets.US_ASCII).equals(text)) throw new IOException("资源指纹不一致");
                    } else if (text != null && !text.isEmpty()) throw new IOException("协议模板包含私有字段");
                    break;
                default: throw new IOException("协议字段未知");
            }
            ends[index] = template.length - reader.remaining();
        }
        // Trailing bytes are rejected, so the end of the last field is always the template length.
        if (reader.remaining() != 0) throw new IOException("协议模板存在未解析内容");
    }
    /**
     * The patched template goes back through the constructor, which recomputes the offsets and
     * checks field 5 against the patched hello.
     */
    GameLoginTemplate withFingerprint(String fingerprint) throws Exception {
        JSONObject copy = new JSONObject()
                .put("host", host)
                .put("server_public_key", Base64.getEncoder().encodeToString(serverKey))
                .put("hello", Base64.getEncoder().encodeToString(ResourceFingerprint.patchHello(hello, fingerprint)))
                .put("login_template", Base64.getEncoder().encodeToString(
                        ResourceFingerprint.patchLogin(template, hello, fingerprint)));
        return new GameLoginTemplate(copy);
    }
    // Rebuilds the credential from the existing account and pass when the connection data changed.
    GameAuth refresh(GameAuth old) throws Exception {
        if (Arrays.equals(old.hello, hello) && Arrays.equals(old.serverKey, serverKey) && old.host.equals(host)) {
            return old;
        }
        // The old payload begins with the account and then the pass, so skipping id() leaves the
        // pass as the next string.
        ProtocolReader reader = new ProtocolReader(old.login);
        reader.id();
        String pass = reader.string();
        GameAuth fresh = credential(old.account, pass);
        fresh.json.put("name", old.name);
        // The provider defaults to qq when the old credential has none, and the result is reparsed
        // so that the copy is validated again.
        fresh.json.put("auth_provider", old.json.optString("auth_provider", "qq"));
        return new GameAuth(fresh.json);
    }
    byte[] sdkLogin(String openId, String accessToken) throws Exception {
        // QQ ids must be 32 hex characters and tokens 16 to 512 URL-safe characters; the account
        // stays 0:0, the pass stays empty and kind 2 is written.
        if (!openId.matches("[A-Fa-f0-9]{32}") || !accessToken.matches("[A-Za-z0-9_-]{16,512}")) {
            throw new IOException("QQ 授权格式异常");
        }
        return login(0, 0, "", openId, accessToken, 2);
    }

    byte[] wechatLogin(String openId, String accessToken) throws Exception {
        if (openId == null || accessToken == null || !openId.matches("[A-Za-z0-9_-]{16,128}")
                || !accessToken.matches("[A-Za-z0-9_-]{16,1024}")) {
            throw new IOException("微信授权格式异常");
        }
        // Kind 1 is written here, with the account left at 0:0 and the pass empty.
        return login(0, 0, "", openId, accessToken, 1);
    }
    GameAuth credential(String account, String pass) throws Exception {
        String[] parts = account.split(":");
        if (parts.length != 2) throw new IOException("游戏账号格式异常");
        // For "3:12" this gives category 3 and identity 12; a non-numeric part throws
        // NumberFormatException.
        long category = Long.parseLong(parts[0]), identity = Long.parseLong(parts[1]);
        if (category < 0 || category > 0xffffffffL || identity < 0 || identity > 0xffffffffL
                || category == 0 && identity == 0) throw new IOException("游戏账号无效");
        JSONObject wire = new JSONObject().put("host", host)
                .put("account", new JSONArray().put(category).put(identity))
                .put("hello", Base64.getEncoder().encodeToString(hello))
                .put("server_public_key", Base64.getEncoder().encodeToString(serverKey))
                .put("login_payload", Base64.getEncoder().encodeToString(
                        login(category, identity, pass, "", "", 0)));
        return new GameAuth(wire);
    }
    private byte[] login(long category, long identity, String pass, String openId, String qqToken, int kind) {
        byte[] result = template;
        // Fields are replaced from the highest index down. A replacement that changes length only
        // shifts the bytes after it, so the recorded offsets of lower fields stay valid. For
        // example, if field 1 holds a 4-byte empty string, a 40-byte pass grows it to 44 bytes and
        // moves fields 24 to 26, which were already replaced.
        for (int field : new int[]{26, 25, 24, 1, 0}) {
            // Field 26 becomes a single byte holding the kind, strings get a length prefix, and
            // field 0 gets the two account halves as 32-bit ints, so 4294967295 is written as the
            // int -1, the same four bytes.
            byte[] replacement = field == 26 ? new byte[]{(byte) kind}
                    : field == 25 ? string(qqToken)
                    : field == 24 ? string(openId)
                    : field == 1 ? string(pass)
                    : ByteBuffer.allocate(8).putInt((int) category).putInt((int) identity).array();
            byte[] next = new byte[result.length - (ends[field] - starts[field]) + replacement.length];
            System.arraycopy(result, 0, next, 0, starts[field]);
            System.arraycopy(replacement, 0, next, starts[field], replacement.length);
            System.arraycopy(result, ends[field], next, starts[field] + replacement.length,
                    result.length - ends[field]);
            result = next;
        }
        return result;
    }
    /**
     * Writes a 4-byte big-endian UTF-8 byte count followed by the bytes; "ab" becomes 00 00 00 02
     * 61 62.
     */
    private static byte[] string(String value) {
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(4 + text.length).putInt(text.length).put(text).array();
    }
}
