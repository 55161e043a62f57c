/*
 * Parses a response array in order through one cursor: every read goes through take, which checks
 * bounds, copies and advances position. Fixed integers are big-endian, booleans are bit-packed,
 * vint has variable length and strings are length-prefixed UTF-8. Callers must read fields in the
 * order they were written.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class ProtocolReader {
    private final byte[] data;
    private int position;
    private int bit;

    public ProtocolReader(byte[] value) {
        data = value;
    }

    public int remaining() {
        return data.length - position;
    }

    public byte[] take(int length) throws IOException {
        if (length < 0 || length > remaining())
            throw new IOException("响应被截断");
        // Any byte read ends a run of packed booleans, so the next bool starts a fresh byte.
        bit = 0;
        byte[] result = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return result;
    }

    public int integer() throws IOException {
        // ByteBuffer reads big-endian by default.
        return ByteBuffer.wrap(take(4)).getInt();
    }

    public long unsigned() throws IOException {
        return Integer.toUnsignedLong(integer());
    }

    public String id() throws IOException {
        // Two unsigned words joined by a colon, for example "1:4294967295".
        return unsigned() + ":" + unsigned();
    }

    // consecutive booleans share one byte, one bit each
    public boolean bool() throws IOException {
        // A bit value of 0 means a new byte is needed; otherwise the byte just taken is reused,
        // read from its lowest bit up, and after eight reads bit wraps back to 0.
        if (bit == 0)
            take(1);
        boolean result = ((data[position - 1] >>> bit) & 1) != 0;
        bit = (bit + 1) % 8;
        return result;
    }

    // first byte: continuation bit, sign bit, 6 value bits; following bytes: continuation bit, 7 value bits
    public int vint() throws IOException {
        byte head = take(1)[0];
        boolean negative = (head & 0x40) != 0;
        long result = head & 63;
        int shift = 6;
        int current = head & 0xff;
        while ((current & 0x80) != 0) {
            // Shift values of 6, 13, 20 and 27 allow at most four continuation bytes, five bytes
            // in all.
            if (shift > 27)
                throw new IOException("整数长度异常");
            byte value = take(1)[0];
            result |= (long) (value & 127) << shift;
            shift += 7;
            current = value & 0xff;
        }
        // Sets every bit above those read; for example, head 0x41 gives 1 | -1L<<6 = -63, while
        // 0x81 0x01 gives 65.
        if (negative)
            result |= -1L << shift;
        return (int) result;
    }

    public String string() throws IOException {
        int length = integer();
        // A length of -1 encodes null.
        if (length == -1)
            return null;
        if (length < 0 || length > 900000)
            throw new IOException("字符串长度异常");
        // Strict decoding throws CharacterCodingException, an IOException, on malformed bytes
        // instead of substituting characters.
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(take(length))).toString();
    }
}
