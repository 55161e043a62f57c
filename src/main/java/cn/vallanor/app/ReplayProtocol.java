/*
 * Builds the replay request packet and decodes the server's response. request writes a fixed byte
 * layout around the record's replay code and its two account halves, using a signed
 * variable-length integer. response checks the length-prefixed tail, inflates it to JSON, and
 * requires one of six avatars to be the viewer. It then tags the result with the viewer, the
 * engine version and an optional source version. unavailable reads the single code sent when no
 * replay is provided.
 */
package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.json.JSONObject;

final class ReplayProtocol {
    private ReplayProtocol() {}

    static Unavailable unavailable(byte[] bytes) throws IOException {
        ProtocolReader reader = new ProtocolReader(bytes);
        // The whole body must be exactly one vint; any trailing bytes are rejected.
        int code = reader.vint();
        if (reader.remaining() != 0) throw new IOException("回放失败响应格式异常");
        return new Unavailable(code);
    }

    // Variable-length integer: 6 data bits plus sign and continuation bits first, then 7-bit groups.
    private static void vint(ByteArrayOutputStream output, int value) {
        boolean negative = value < 0;
        // Negative values are complemented here and XORed back below, so the first byte keeps the
        // original low six bits and has 0x40 set. For example, -1 becomes 0x7F, 3 becomes 0x03,
        // and 100 becomes 0xA4 0x01.
        if (negative) value = ~value;
        int next = value >>> 6;
        output.write((value & 0x3f) ^ (negative ? 0x3f : 0) | (negative ? 0x40 : 0) | (next != 0 ? 0x80 : 0));
        while (next != 0) {
            int current = next & 0x7f;
            next >>>= 7;
            output.write(current ^ (negative ? 0x7f : 0) | (next != 0 ? 0x80 : 0));
        }
    }

    static byte[] request(BattleRecord record) throws IOException {
        if (record.replayId == null) throw new IOException("这场对局没有可用的回放");
        // replayId must be "hi:lo" with two decimal parts. Each part is parsed as a long and cast
        // to int, keeping the low 32 bits, so 4294967295 is written as FF FF FF FF.
        String[] account = record.replayId.split(":");
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // DataOutputStream writes straight through to raw, so its bytes and the vint bytes written
        // to raw interleave in call order.
        DataOutputStream data = new DataOutputStream(raw);
        data.writeByte(0x01); vint(raw, -1); data.writeByte(0x00);
        vint(raw, record.replayCode); data.writeByte(0x02);
        data.writeInt((int) Long.parseLong(account[0])); data.writeInt((int) Long.parseLong(account[1]));
        data.writeByte(0x00); data.writeInt(0); data.writeByte(0x00);
        vint(raw, -1); vint(raw, 3);
        return raw.toByteArray();
    }

    static byte[] response(byte[] bytes, String viewer) throws Exception {
        return response(bytes, viewer, null);
    }

    static byte[] response(byte[] bytes, String viewer, int[] sourceVersion) throws Exception {
        ProtocolReader reader = new ProtocolReader(bytes);
        // The leading vint is read only to move past it.
        reader.vint();
        int length = reader.integer();
        // The length field must equal exactly the number of bytes that follow, so the compressed
        // block is the tail of the array.
        if (length < 4 || length > 900000 || length != reader.remaining()) {
            throw new IOException("回放响应不完整或暂不可用");
        }
        int offset = bytes.length - length;
        // The block starts with the inflated size as a little-endian int, which must be from 2
        // bytes to 16 MiB.
        int decodedLength = ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (decodedLength < 2 || decodedLength > 16 * 1024 * 1024) throw new IOException("回放大小超出支持范围");
        Inflater inflater = new Inflater();
        // One spare byte lets an over-long stream be caught: if that byte gets filled, written
        // exceeds decodedLength and the check below fails.
        byte[] decoded = new byte[decodedLength + 1];
        int written = 0;
        try {
            inflater.setInput(bytes, offset + 4, length - 4);
            while (!inflater.finished() && written < decoded.length) {
                int count = inflater.inflate(decoded, written, decoded.length - written);
                // inflate returns 0 when it needs more input or a dictionary, and the checks below
                // then fail.
                if (count == 0) break;
                written += count;
            }
            if (written != decodedLength || !inflater.finished() || inflater.getRemaining() != 0) {
                throw new IOException("回放解压校验失败");
            }
        } finally {
            // end releases the Inflater's native resources on every path.
            inflater.end();
        }
        JSONObject root = new JSONObject(new String(decoded, 0, written, StandardCharsets.UTF_8));
        JSONObject battle = root.getJSONObject("battle");
        boolean viewerFound = false;
        for (int index = 0; index < 6; index++) {
            JSONObject avatar = battle.optJSONObject("avatar" + index);
            // Avatars without accountID.hi get 0, so "0:12345" matches a viewer whose hi part is
            // 0.
            if (avatar != null && avatar.has("accountID.lo") && !avatar.has("accountID.hi")) {
                avatar.put("accountID.hi", 0);
            }
            if (avatar != null && avatar.has("accountID.hi") && avatar.has("accountID.lo") &&
                    (avatar.getLong("accountID.hi") + ":" + avatar.getLong("accountID.lo")).equals(viewer)) {
                viewerFound = true;
            }
        }
        if (!viewerFound) throw new IOException("回放不属于当前账号");
        // Throws if cmd is missing or is not an array, rejecting replays without commands.
        root.getJSONArray("cmd");
        root.put("_viewerAccount", viewer).put("_engineVersion", "38.4.2");
        if (sourceVersion != null) {
            if (sourceVersion.length != 3 || sourceVersion[0] < 0 || sourceVersion[1] < 0 ||
                    sourceVersion[2] < 0) throw new IOException("回放来源版本无效");
            // For example, {12, 3, 4} becomes "12.3.4"; ReplayHotVersion.resolve keeps only parts
            // of 1 to 3 digits.
            root.put("_sourceVersion", sourceVersion[0] + "." + sourceVersion[1] + "." + sourceVersion[2]);
        }
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    static final class Unavailable extends IOException {
        /**
         * The code read by unavailable, kept so callers can inspect it.
         */
        final int code;
        Unavailable(int code) {
            super("游戏服务器暂未提供这场回放");
            this.code = code;
        }
    }

    static final class Invalid extends IOException {
        Invalid(Exception cause) { super("回放资料校验未通过", cause); }
    }

}
