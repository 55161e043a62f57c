/*
 * Seals and opens protocol payloads with a 32-byte key and a 24-byte nonce. core stretches the key
 * and nonce into a keystream: its first 32 bytes key a Poly1305 tag, and the bytes after them are
 * XORed with the payload. encrypt and decrypt build the same keystream and tag, so both sides must
 * use the same key and nonce. digest24 derives 24-byte values with BLAKE2b, and nextNonce advances
 * a nonce by two.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.Blake2bDigest;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

public final class ProtocolCrypto {
    private ProtocolCrypto() {
    }

    // Salsa-style core; the extended form returns the 32-byte derived subkey instead of a 64-byte block
    public static byte[] core(byte[] key, byte[] input, boolean extended) {
        // Only a 32-byte key and a 16-byte input fill the 16-word state, so any other length is
        // rejected before any work is done.
        if (key.length != 32 || input.length != 16)
            throw new IllegalArgumentException("密码参数长度错误");
        int[] keyWords = words(key);
        int[] inputWords = words(input);
        int[] constant = words("expand 32-byte k".getBytes(StandardCharsets.US_ASCII));
        int[] state = new int[16];
        // Puts the constant words on the diagonal at 0, 5, 10 and 15, key words 0-3 at 1-4, input
        // words at 6-9 and key words 4-7 at 11-14.
        for (int i = 0; i < 4; i++) {
            state[i * 5] = constant[i];
            state[i + 1] = keyWords[i];
            state[i + 6] = inputWords[i];
            state[i + 11] = keyWords[i + 4];
        }
        // Kept for the final feed-forward, which only the 64-byte form adds.
        int[] initial = state.clone();
        for (int round = 0; round < 20; round++) {
            int[] next = new int[16];
            for (int column = 0; column < 4; column++) {
                int[] item = new int[4];
                // Gathers the column that starts at diagonal word column*5; for column 1 this is
                // words 5, 9, 13 and 1.
                for (int index = 0; index < 4; index++)
                    item[index] = state[(column * 5 + index * 4) % 16];
                item[1] ^= Integer.rotateLeft(item[0] + item[3], 7);
                item[2] ^= Integer.rotateLeft(item[0] + item[1], 9);
                item[3] ^= Integer.rotateLeft(item[1] + item[2], 13);
                item[0] ^= Integer.rotateLeft(item[2] + item[3], 18);
                // Writes the column back transposed, so the next pass works on what were rows;
                // column 1 lands at 5, 6, 7 and 4. Because each pass fills a fresh next array,
                // passes alternate between column and row mixing.
                for (int index = 0; index < 4; index++)
                    next[column * 4 + (column + index) % 4] = item[index];
            }
            state = next;
        }
        ByteBuffer output = ByteBuffer.allocate(extended ? 32 : 64).order(ByteOrder.LITTLE_ENDIAN);
        if (extended) {
            // The subkey is the diagonal words plus the input positions, taken without adding the
            // initial state.
            int[] indexes = {0, 5, 10, 15, 6, 7, 8, 9};
            for (int index : indexes)
                output.putInt(state[index]);
        } else {
            for (int index = 0; index < 16; index++)
                output.putInt(state[index] + initial[index]);
        }
        return output.array();
    }

    private static int[] words(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes past a multiple of four are ignored; core only passes 32- and 16-byte arrays.
        int[] result = new int[value.length / 4];
        for (int index = 0; index < result.length; index++)
            result[index] = buffer.getInt();
        return result;
    }

    private static byte[] keystream(byte[] key, byte[] nonce, int length) {
        // The upper bound leaves room for a 2000000-byte payload plus the 32 tag-key bytes.
        if (key.length != 32 || nonce.length != 24 || length < 0 || length > 2000032)
            throw new IllegalArgumentException("密码参数无效");
        // The first 16 nonce bytes derive a subkey, and the last 8 fill the lower half of every
        // block input.
        byte[] stream = core(key, Arrays.copyOf(nonce, 16), true);
        byte[] input = new byte[16];
        byte[] result = new byte[length];
        System.arraycopy(nonce, 16, input, 0, 8);
        for (int offset = 0; offset < length; offset += 64) {
            // block counter in the upper half of the input
            ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN).putLong(8, offset / 64L);
            // Each block gives 64 bytes and the last one is cut short; for example, length 100
            // copies 64 bytes, then 36.
            System.arraycopy(core(stream, input, false), 0, result, offset, Math.min(64, length - offset));
        }
        return result;
    }

    private static byte[] tag(byte[] value, byte[] key) {
        Poly1305 poly = new Poly1305();
        poly.init(new KeyParameter(key));
        poly.update(value, 0, value.length);
        byte[] result = new byte[16];
        poly.doFinal(result, 0);
        return result;
    }

    // output is the 16-byte tag followed by the ciphertext; the first 32 keystream bytes key the tag
    public static byte[] encrypt(byte[] value, byte[] nonce, byte[] key) {
        // 32 extra bytes are drawn because the first 32 become the Poly1305 key and are never
        // XORed with data.
        byte[] stream = keystream(key, nonce, value.length + 32);
        byte[] data = new byte[value.length];
        for (int index = 0; index < data.length; index++)
            data[index] = (byte) (value[index] ^ stream[index + 32]);
        byte[] result = new byte[data.length + 16];
        // The tag covers only the ciphertext, not the nonce.
        System.arraycopy(tag(data, Arrays.copyOf(stream, 32)), 0, result, 0, 16);
        System.arraycopy(data, 0, result, 16, data.length);
        return result;
    }

    public static byte[] decrypt(byte[] value, byte[] nonce, byte[] key) throws IOException {
        // Anything shorter than a tag cannot be valid, and the cap keeps the keystream request
        // within its limit.
        if (value.length < 16 || value.length > 2000000)
            throw new IOException("响应长度错误");
        byte[] data = Arrays.copyOfRange(value, 16, value.length);
        // Only the 32 tag-key bytes are generated before the check, so a response that fails it is
        // rejected before the full keystream is produced.
        byte[] macKey = keystream(key, nonce, 32);
        byte[] computed = tag(data, macKey);
        byte[] received = Arrays.copyOf(value, 16);
        // The constant-time comparison does not reveal how many tag bytes matched.
        if (!org.bouncycastle.util.Arrays.constantTimeAreEqual(received, computed))
            throw new IOException("响应认证失败");
        // Regenerates from the start because the payload keystream begins at offset 32; the first
        // 32 bytes repeat macKey.
        byte[] stream = keystream(key, nonce, data.length + 32);
        for (int index = 0; index < data.length; index++)
            data[index] = (byte) (data[index] ^ stream[index + 32]);
        return data;
    }

    public static byte[] digest24(byte[]... values) {
        // A 192-bit output matches the 24-byte nonce size; the inputs are hashed as one
        // concatenation, with no separators between them.
        Blake2bDigest digest = new Blake2bDigest(192);
        for (byte[] value : values)
            digest.update(value, 0, value.length);
        byte[] result = new byte[24];
        digest.doFinal(result, 0);
        return result;
    }

    // adds 2 to the nonce as a little-endian number
    public static byte[] nextNonce(byte[] value) {
        if (value.length != 24)
            throw new IllegalArgumentException("nonce 长度错误");
        byte[] result = value.clone();
        int carry = 2;
        // The loop stops once carry is zero; for example, a first byte of 0xFF becomes 0x01 and
        // carries 1 into the second byte. A carry out of the last byte is dropped, so the value
        // wraps.
        for (int index = 0; index < result.length && carry != 0; index++) {
            int next = (result[index] & 0xff) + carry;
            result[index] = (byte) next;
            carry = next >>> 8;
        }
        return result;
    }
}
