/*
 * The content digest of an APK that the game registry and the catalogs name (contentSha256, the
 * baseId). Unlike a hash of the whole file it covers only what the package holds: every file
 * entry's name and uncompressed bytes, in name order, leaving out the v1 signature files under
 * META-INF/. Re-signing, re-compressing or re-aligning the same content keeps the digest.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class ApkContent {
    private ApkContent() {
    }

    static String sha256(File apk) throws IOException {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
        try (ZipFile zip = new ZipFile(apk)) {
            List<String> names = new ArrayList<>();
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (!entry.isDirectory() && !name.matches(
                        "META-INF/([^/]+\\.(SF|RSA|DSA|EC)|MANIFEST\\.MF)")) {
                    names.add(name);
                }
            }
            Collections.sort(names);
            byte[] buffer = new byte[1024 * 1024];
            for (String name : names) {
                byte[] label = name.getBytes(StandardCharsets.UTF_8);
                digest.update(length(label.length));
                digest.update(label);
                ZipEntry entry = zip.getEntry(name);
                digest.update(length(entry.getSize()));
                try (InputStream input = zip.getInputStream(entry)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        digest.update(buffer, 0, count);
                    }
                }
            }
        }
        StringBuilder text = new StringBuilder(64);
        for (byte item : digest.digest()) {
            text.append(String.format("%02x", item & 0xff));
        }
        return text.toString();
    }

    private static byte[] length(long value) {
        byte[] bytes = new byte[8];
        for (int index = 7; index >= 0; index--) {
            bytes[index] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }
}
