/*
 * Walks a login message field by field in a fixed order with ProtocolReader, and rejects it if
 * channel or user is non-empty or flag is non-zero. It also rejects any bytes left after the last
 * expected field.
 */
package cn.vallanor.app;

import java.io.IOException;

final class LoginShape {
    private LoginShape() {}

    static void requireNoSdkCredentials(byte[] login) throws IOException {
        ProtocolReader reader = new ProtocolReader(login);
        reader.id(); reader.string(); reader.vint(); reader.vint(); reader.vint();
        for (int i = 0; i < 7; i++) reader.string();
        reader.bool(); reader.string(); reader.string(); reader.string(); reader.integer(); reader.string(); reader.bool();
        reader.bool(); reader.string(); reader.vint(); reader.string(); reader.string();
        String channel = reader.string(), user = reader.string(); int flag = reader.vint();
        if ((channel != null && !channel.isEmpty()) || (user != null && !user.isEmpty()) || flag != 0) {
            throw new IOException("请使用仅包含游戏授权的配对码");
        }
        // An integer length of -1 marks an absent block; any other value skips that many bytes.
        reader.vint(); int length = reader.integer(); if (length != -1) reader.take(length);
        reader.vint(); for (int i = 0; i < 9; i++) reader.string(); reader.bool(); for (int i = 0; i < 6; i++) reader.string();
        reader.bool(); reader.vint();
        // Requiring zero remaining bytes means any appended or unexpected field fails the check.
        if (reader.remaining() != 0) throw new IOException("授权含有未识别字段");
    }
}
