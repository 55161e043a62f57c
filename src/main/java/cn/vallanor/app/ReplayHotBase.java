/*
 * Checks that a base bundle directory holds the expected install, then builds a digest-to-file map
 * of its update tree. index verifies that the ready.json marker's sha256 equals the required value
 * and that update/fingerprint.json exists before walk recurses. Any symbolic link, unreadable
 * folder, excess depth or excess file count aborts the whole scan.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Indexes the files of an installed base bundle by their SHA-256 digests. */
public final class ReplayHotBase {
    private ReplayHotBase() {}

    public static final class Index {
        public final Map<String, File> files;
        public final long scannedBytes;

        Index(Map<String, File> files, long scannedBytes) {
            this.files = files;
            this.scannedBytes = scannedBytes;
        }
    }

    public static Index index(File directory, String resourceSha256) throws IOException {
        File marker = new File(directory, "ready.json");
        if (!marker.isFile() || Files.isSymbolicLink(marker.toPath())) {
            throw new IOException("底包标记缺失");
        }
        JSONObject value;
        try (FileInputStream input = new FileInputStream(marker)) {
            value = new JSONObject(new String(
                    ReplayHotCatalog.read(input, 64 * 1024),
                    StandardCharsets.UTF_8));
        } catch (JSONException exception) {
            throw new IOException("底包标记无法解析");
        }
        // The marker must name exactly the digest the caller requires, so any other bundle is
        // rejected before scanning starts.
        if (!resourceSha256.equals(value.optString("sha256"))) {
            throw new IOException("已安装的底包与目录要求的不一致");
        }
        File update = new File(directory, "update");
        if (!update.isDirectory() || Files.isSymbolicLink(update.toPath())
                || !new File(update, "fingerprint.json").isFile()) {
            throw new IOException("底包缺少主清单");
        }
        HashMap<String, File> files = new HashMap<>();
        // A one-element array lets the recursive walk add to a single shared byte total.
        long[] scanned = {0L};
        walk(update, files, scanned, 0);
        return new Index(files, scanned[0]);
    }

    private static void walk(File directory, Map<String, File> files, long[] scanned, int depth)
            throws IOException {
        if (depth > 16) throw new IOException("底包目录层级过深");
        File[] entries = directory.listFiles();
        if (entries == null) throw new IOException("底包目录不可读");
        for (File entry : entries) {
            if (Files.isSymbolicLink(entry.toPath())) {
                throw new IOException("底包含有符号链接");
            }
            if (entry.isDirectory()) {
                walk(entry, files, scanned, depth + 1);
            } else if (entry.isFile()) {
                // The cap counts distinct digests already stored, not files visited, and is
                // checked before each file is added.
                if (files.size() >= 20_000) throw new IOException("底包文件数量异常");
                // Every file's size is counted. When contents repeat, putIfAbsent keeps only the
                // first file found, and listFiles gives no fixed order.
                scanned[0] += entry.length();
                files.putIfAbsent(ReplayHotCatalog.sha256Of(entry), entry);
            }
        }
    }
}
