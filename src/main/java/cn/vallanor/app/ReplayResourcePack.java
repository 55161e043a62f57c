/*
 * Checks and unpacks replay resource archives. validate first compares the whole file's size and
 * SHA-256 with the expected values. It then reads the ready.json manifest through inventory and
 * requires a one-to-one match between the manifest's files list and the archive's entries, with
 * every path passing path and every entry matching its declared size and digest. extractRuntime
 * separately streams a zip nested inside the pack into a destination directory, limiting entry
 * paths, entry count and total bytes written.
 */
package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayResourcePack {
    private ReplayResourcePack() {}

    public static String sha256(File source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(source)) {
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        // Masking with 255 turns each signed byte into 0..255, so every byte yields exactly two
        // lowercase hex digits, 64 characters in all.
        for (byte item : digest.digest()) value.append(String.format(Locale.ROOT, "%02x", item & 255));
        return value.toString();
    }

    public static String path(String value) throws IOException {
        // An accepted name is returned unchanged. Rejected names include empty names, names over
        // 512 characters, absolute paths, backslashes, empty segments, a trailing slash (which is
        // how directory entries are named), a colon and NUL.
        if (value == null || value.isEmpty() || value.length() > 512 || value.startsWith("/")
                || value.contains("\\") || value.contains("//") || value.endsWith("/")
                || value.contains(":") || value.indexOf('\0') >= 0) throw new IOException("资源路径异常");
        // A "." or ".." segment anywhere rejects the name, for example "assets/a/../b".
        for (String part : value.split("/")) if (part.equals("..") || part.equals(".")) throw new IOException("资源路径越界");
        String lower = value.toLowerCase(Locale.ROOT);
        // The suffix test uses the lowercased name, so "LIB.SO" is rejected as well.
        for (String suffix : new String[]{".dex", ".jar", ".so", ".apk", ".js", ".lua", ".py", ".exe", ".dll"})
            if (lower.endsWith(suffix)) throw new IOException("资源包含执行代码");
        return value;
    }

    public static JSONObject inventory(ZipFile pack) throws Exception {
        ZipEntry manifest = pack.getEntry("ready.json");
        // getSize can be -1 when the size is unknown, and that passes this check. The counting
        // loop below enforces the same 4 MiB cap on the bytes actually read.
        if (manifest == null || manifest.getSize() > 4 * 1024 * 1024L) throw new IOException("资源清单缺失或过大");
        JSONObject value;
        try (InputStream input = pack.getInputStream(manifest);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before the write, so the buffer never holds more than 4 MiB.
                if (output.size() + read > 4 * 1024 * 1024) throw new IOException("资源清单过大");
                output.write(buffer, 0, read);
            }
            value = new JSONObject(output.toString("UTF-8"));
        }
        return value;
    }

    public static JSONObject validate(File archive, String expectedHash, long expectedSize) throws Exception {
        // The whole-archive size and hash are checked before the zip is opened, so nothing is
        // parsed from an archive that fails them. The expected hash must be lowercase hex to
        // match.
        if (archive.length() != expectedSize || !expectedHash.matches("[a-f0-9]{64}")
                || !expectedHash.equals(sha256(archive))) throw new IOException("回放资源校验未通过，请重新下载");
        try (ZipFile pack = new ZipFile(archive)) {
            JSONObject inventory = inventory(pack);
            JSONArray files = inventory.getJSONArray("files");
            if (files.length() < 1 || files.length() > 20_000) throw new IOException("资源数量异常");
            Set<String> seen = new HashSet<>();
            long declared = 0;
            for (int index = 0; index < files.length(); index++) {
                JSONObject item = files.getJSONObject(index);
                String filePath = path(item.getString("path"));
                // Every listed file must be under assets/ and appear only once. The seen set is
                // reused by the entry pass below.
                if (!filePath.startsWith("assets/") || !seen.add(filePath))
                    throw new IOException("重复或未知资源路径");
                long bytes = item.getLong("bytes");
                if (bytes < 0 || bytes > 1024L * 1024 * 1024) throw new IOException("资源文件过大");
                // addExact throws on overflow, and the running total is capped at 2 GiB. For
                // example, three 1 GiB files fail at the third.
                declared = Math.addExact(declared, bytes);
                if (declared > 2L * 1024 * 1024 * 1024) throw new IOException("资源展开体积异常");
                ZipEntry entry = pack.getEntry(filePath);
                // The entry header size must equal the manifest bytes. The read loop then counts
                // the real stream length, because the header alone does not prove how much data
                // the entry holds.
                if (entry == null || entry.isDirectory() || entry.getSize() != bytes)
                    throw new IOException("资源条目不完整");
                MessageDigest entryDigest = MessageDigest.getInstance("SHA-256");
                long read = 0;
                try (InputStream input = pack.getInputStream(entry)) {
                    byte[] buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) {
                        read += count;
                        if (read > bytes) throw new IOException("资源展开大小异常");
                        entryDigest.update(buffer, 0, count);
                    }
                }
                StringBuilder fileHash = new StringBuilder();
                for (byte value : entryDigest.digest()) fileHash.append(String.format(Locale.ROOT, "%02x", value & 255));
                // The manifest digest is compared as an exact string, so an uppercase sha256 in
                // the manifest never matches.
                if (read != bytes || !fileHash.toString().equals(item.getString("sha256")))
                    throw new IOException("资源条目校验不一致");
            }
            Set<String> archiveEntries = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = pack.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryPath = path(entry.getName());
                // Every archive entry, ready.json included, must pass path, be a file, appear once
                // and be either the manifest or a listed file. So the archive holds nothing beyond
                // what the manifest declares.
                if (!archiveEntries.add(entryPath) || entry.isDirectory() || (!entryPath.equals("ready.json") && !seen.contains(entryPath)))
                    throw new IOException("资源归档包含未登记条目");
            }
            // For example, two files of 10 and 20 bytes require unpackedBytes to be 30.
            if (declared != inventory.getLong("unpackedBytes")) throw new IOException("资源清单体积不一致");
            return inventory;
        }
    }

    private static InputStream updateStream(ZipFile pack) throws IOException {
        ZipEntry pointer = pack.getEntry("assets/replay-resources.zip");
        if (pointer == null) throw new IOException("更新资源缺失");
        return pack.getInputStream(pointer);
    }

    public static void extractRuntime(File launcher, File destination, long limit) throws Exception {
        int count = 0; long written = 0;
        try (ZipFile pack = new ZipFile(launcher);
             ZipInputStream input = new ZipInputStream(updateStream(pack))) {
            Set<String> seen = new HashSet<>(); byte[] buffer = new byte[65536]; ZipEntry item;
            // The separator is appended so that a sibling directory such as "res2" cannot pass a
            // prefix test for "res".
            String root = destination.getCanonicalPath() + File.separator;
            while ((item = input.getNextEntry()) != null) {
                String itemPath = path(item.getName());
                if (item.isDirectory() || (!itemPath.startsWith("update/") && !itemPath.startsWith("cache/events/"))
                        || !seen.add(itemPath) || ++count > 20_000) throw new IOException("更新资源条目异常");
                File out = new File(destination, itemPath);
                // Walks from the target up to destination and rejects any symbolic link on the
                // way. It stops at destination itself, so destination's own parents are not
                // checked.
                for (File item2 = out; item2 != null; item2 = item2.getParentFile()) {
                    if (Files.isSymbolicLink(item2.toPath())) throw new IOException("运行资源路径无效");
                    if (item2.equals(destination)) break;
                }
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("更新资源越界");
                if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs())
                    throw new IOException("资源目录创建失败");
                try (FileOutputStream output = new FileOutputStream(out)) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // written is a total across all entries, so limit bounds the whole
                        // extraction rather than each file.
                        written = Math.addExact(written, read);
                        if (written > limit) throw new IOException("更新资源展开体积异常");
                        output.write(buffer, 0, read);
                    }
                    // Each file is synced to disk before the next entry is read.
                    output.getFD().sync();
                }
            }
        }
    }
}
