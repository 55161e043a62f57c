/*
 * Keeps replay objects on disk under root/<first two hex chars>/<sha256>, so each file's name is
 * its content digest and present() can list holdings from names alone. Writes go through temporary
 * names in the same shard directory: either put() writes and fsyncs bytes, or a caller fills
 * tempCompressed/tempExpanded files and calls commit(). Either way an atomic move then puts the
 * object in place. has() checks length and symlink status, while audit() and read() also check the
 * digest. sweepPartials() removes leftover temporaries.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 本地回放对象库：按 sha256 摘要分目录存放对象，负责对象验证、原子入库与临时文件清理。
 */
public final class ReplayHotStore {
    private final File root;

    public ReplayHotStore(File root) throws IOException {
        this.root = root;
        ensureDirectory(root);
    }

    static void ensureDirectory(File directory) throws IOException {
        // The second isDirectory check accepts a directory that appeared between the first check
        // and mkdirs().
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("回放对象库目录不可用");
        }
    }

    /**
     * Accepts only 64 lowercase hex characters, which also keeps separators and dots out of file
     * names built from a digest.
     */
    private static boolean valid(String sha256) {
        if (sha256 == null || sha256.length() != 64) {
            return false;
        }
        for (int i = 0; i < sha256.length(); i++) {
            char ch = sha256.charAt(i);
            if ((ch < '0' || ch > '9') && (ch < 'a' || ch > 'f')) {
                return false;
            }
        }
        return true;
    }

    public File file(String sha256) throws IOException {
        if (!valid(sha256)) {
            throw new IOException("对象摘要无效");
        }
        // E.g. a digest starting "3f" lives at root/3f/<digest>.
        return new File(new File(root, sha256.substring(0, 2)), sha256);
    }

    public boolean has(String sha256, long bytes) {
        try {
            File file = file(sha256);
            // isFile() follows symlinks, so the link test is separate; the content is not hashed
            // here.
            return file.isFile() && file.length() == bytes && !Files.isSymbolicLink(file.toPath());
        } catch (IOException invalid) {
            return false;
        }
    }

    /** 约定临时文件：压缩字节放 <摘要>.<压缩长度>.z.part，展开字节放 <摘要>.part。 */
    public File tempCompressed(String sha256, long zBytes) throws IOException {
        if (zBytes <= 0) {
            throw new IOException("压缩长度无效");
        }
        File target = file(sha256);
        ensureDirectory(target.getParentFile());
        // The expected compressed length is encoded in the name, e.g. <digest>.5000.z.part. This
        // lets sweepPartials keep a resumable download only while it has not grown past that
        // length.
        return new File(target.getParentFile(), sha256 + "." + zBytes + ".z.part");
    }

    public File tempExpanded(String sha256) throws IOException {
        File target = file(sha256);
        ensureDirectory(target.getParentFile());
        return new File(target.getParentFile(), sha256 + ".part");
    }

    /**
     * 把临时文件原子移动为正式对象（替换已存在的同名对象）；移动失败时删除临时文件并抛出。
     */
    public void commit(String sha256, File temporary) throws IOException {
        File target = file(sha256);
        ensureDirectory(target.getParentFile());
        try {
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            // The temporary is deleted on failure, so its bytes must be fetched again.
            temporary.delete();
            throw failed;
        }
    }

    /** 审计所需对象：删除长度或摘要不符的对象，返回被删对象的摘要列表。 */
    public List<String> audit(Map<String, ReplayHotPlan.Needed> required) throws IOException {
        List<String> removed = new ArrayList<>();
        for (ReplayHotPlan.Needed need : required.values()) {
            File file = file(need.sha256);
            // Missing objects are skipped and not reported; only present but wrong ones are
            // removed.
            if (!file.isFile()) {
                continue;
            }
            // The length and symlink tests come first so a mismatched file is never hashed; a read
            // error counts as corrupt.
            boolean good = file.length() == need.bytes && !Files.isSymbolicLink(file.toPath());
            if (good) {
                try {
                    good = ReplayHotCatalog.sha256Of(file).equals(need.sha256);
                } catch (IOException read) {
                    good = false;
                }
            }
            if (!good) {
                // The digest is added before deleting. If the file survives deletion, the method
                // throws and the list is not returned.
                removed.add(need.sha256);
                if (!file.delete() && file.exists()) {
                    throw new IOException("损坏的回放对象无法清除：" + need.sha256);
                }
            }
        }
        return removed;
    }

    /** 删除单个对象（尽力而为）。 */
    public void discard(String sha256) {
        try {
            File file = file(sha256);
            // exists() follows links and is false for a dangling symlink, so the extra test lets
            // such links be deleted too.
            if (file.exists() || Files.isSymbolicLink(file.toPath())) {
                file.delete();
            }
        } catch (IOException ignored) {
            // 摘要无效时无物可删
        }
    }

    /**
     * 把一份字节入库。摘要不对就拒绝；先写临时文件并同步，再原子移动为正式对象。
     */
    public void put(String sha256, byte[] bytes) throws IOException {
        // Hashing before any disk write means a mismatched buffer never creates even a temporary
        // file.
        if (!ReplayHotCatalog.sha256(bytes).equals(sha256)) {
            throw new IOException("对象内容与摘要不符，拒绝入库");
        }
        File target = file(sha256);
        File parent = target.getParentFile();
        ensureDirectory(parent);
        // Uses the same <digest>.part name as tempExpanded, so a write interrupted here is removed
        // later by sweepPartials.
        File temporary = new File(parent, sha256 + ".part");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            // Syncs before the move, so the content is flushed to disk before the final name
            // appears.
            output.getFD().sync();
        } catch (IOException failed) {
            temporary.delete();
            throw failed;
        }
        try {
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            temporary.delete();
            throw failed;
        }
    }

    /** 读取一个对象并验证长度与摘要。 */
    public byte[] read(String sha256, long bytes) throws IOException {
        File file = file(sha256);
        if (!file.isFile() || file.length() != bytes || Files.isSymbolicLink(file.toPath())) {
            throw new IOException("回放对象缺失或长度不符");
        }
        // The limit is bytes + 1, capped at 2147483639 so the cast to int cannot overflow. Length
        // and digest are then rechecked on the bytes read.
        byte[] data;
        try (FileInputStream input = new FileInputStream(file)) {
            data = ReplayHotCatalog.read(input, (int) Math.min(bytes + 1, 2147483639));
        }
        if (data.length != bytes || !ReplayHotCatalog.sha256(data).equals(sha256)) {
            throw new IOException("回放对象已损坏");
        }
        return data;
    }

    /**
     * 清扫对象目录中的临时文件（.part、.tmp 与 .z.part），返回删除数量。
     *
     * 不带参数时视所有 .z.part 为未引用，一并清理。
     */
    public int sweepPartials() {
        return sweepPartials(null);
    }

    /**
     * @param referenced 要保留的 .z.part 文件名；仅当文件名在集合中、能解析出压缩长度且
     *                   当前长度未超过该长度时保留，null 表示不保留任何 .z.part。
     */
    public int sweepPartials(Set<String> referenced) {
        File[] shards = root.listFiles();
        if (shards == null) {
            return 0;
        }
        int removed = 0;
        for (File shard : shards) {
            if (!shard.isDirectory()) {
                continue;
            }
            File[] files = shard.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                // This case is checked before the generic .part case because .z.part names also
                // end in ".part".
                if (name.endsWith(".z.part")) {
                    boolean keep = referenced != null && referenced.contains(name);
                    long expected = expectedLength(name);
                    // 仅保留被引用且未超出登记压缩长度的续传件
                    if ((keep && expected > 0 && file.length() <= expected) || !file.delete()) {
                        continue;
                    }
                } else if (!name.endsWith(".part") && !name.endsWith(".tmp")) {
                    continue;
                } else if (!file.delete()) {
                    continue;
                }
                removed++;
            }
        }
        return removed;
    }

    private static long expectedLength(String partialName) {
        // <sha256>.<expectedCompressedBytes>.z.part
        String[] parts = partialName.split("\\.");
        if (parts.length != 4 || !valid(parts[0])) {
            return -1;
        }
        try {
            return Long.parseLong(parts[1]);
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    /** 删除全部临时文件。 */
    public int discardPartials() {
        // An empty set keeps no .z.part file, the same as null.
        return sweepPartials(Collections.<String>emptySet());
    }

    /** 已入库的对象摘要集合。 */
    public Set<String> present() {
        Set<String> out = new HashSet<>();
        File[] shards = root.listFiles();
        if (shards == null) {
            return out;
        }
        for (File shard : shards) {
            File[] files = shard.isDirectory() ? shard.listFiles() : null;
            if (files == null) {
                continue;
            }
            for (File file : files) {
                String name = file.getName();
                // Only valid digests filed under their own prefix count, so .part, .tmp and
                // misplaced files are excluded; lengths and content are not checked.
                if (valid(name) && name.startsWith(shard.getName()) && file.isFile()) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    /**
     * Opens a plain stream on the file, which the caller must close.
     */
    static InputStream open(File file) throws IOException {
        return new FileInputStream(file);
    }
}
