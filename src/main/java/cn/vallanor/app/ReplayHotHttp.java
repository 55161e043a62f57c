package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

/** Downloads replay runtime files and objects from trusted hosts. */
public final class ReplayHotHttp implements ReplayHotSync.Fetcher {
    private final String base;
    private final Set<String> hosts;
    private final boolean allowPlainLoopback;

    public ReplayHotHttp(String rawBase, Set<String> allowed_hosts, String object_prefix)
            throws IOException {
        this(rawBase, allowed_hosts, object_prefix, false);
    }

    static ReplayHotHttp forLoopbackTest(String rawBase, String objectPrefix)
            throws IOException {
        return new ReplayHotHttp(rawBase, Collections.singleton("127.0.0.1"), objectPrefix, true);
    }

    private ReplayHotHttp(String rawBase, Set<String> allowed_hosts, String object_prefix,
            boolean allowPlainLoopback) throws IOException {
        validateBase(rawBase, allowed_hosts, allowPlainLoopback);
        // The prefix must be 1 to 64 allowed characters followed by a slash, with no "..", so
        // "objects/" is accepted and "../x/" is not.
        if (!object_prefix.matches("[A-Za-z0-9_./-]{1,64}/")
                || object_prefix.contains("..")) {
            throw new IOException("回放对象前缀无效");
        }
        this.base = rawBase + object_prefix;
        this.hosts = new HashSet<>(allowed_hosts);
        this.allowPlainLoopback = allowPlainLoopback;
    }

    static void validateBase(String rawBase, Set<String> allowed_hosts,
            boolean allowPlainLoopback) throws IOException {
        final URI uri;
        try { uri = new URI(rawBase); } catch (URISyntaxException exception) {
            throw new IOException("回放下载地址无效");
        }
        boolean secure = "https".equals(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443);
        boolean local = allowPlainLoopback && "http".equals(uri.getScheme())
                && "127.0.0.1".equals(uri.getHost());
        if ((!secure && !local) || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || uri.getHost() == null || !allowed_hosts.contains(uri.getHost())
                || !rawBase.endsWith("/")) {
            throw new IOException("回放下载地址不被信任");
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Dot-dot, empty and backslash segments are rejected, since they could move appended names
        // outside the base path.
        if (path.contains("..") || path.contains("//") || path.contains("\\")) {
            throw new IOException("回放下载地址路径无效");
        }
    }

    public static byte[] small(String rawBase, Set<String> allowed_hosts, String name,
            int maximum_bytes, int timeout_milliseconds) throws IOException {
        return small(rawBase, allowed_hosts, name, maximum_bytes, timeout_milliseconds, false);
    }

    static byte[] small(String rawBase, Set<String> allowed_hosts, String name,
            int maximum_bytes, int timeout_milliseconds, boolean allowPlainLoopback)
            throws IOException {
        validateBase(rawBase, allowed_hosts, allowPlainLoopback);
        // The name allows no slash, so the file always lands directly under the base.
        if (!name.matches("[A-Za-z0-9._-]{1,64}")) {
            throw new IOException("回放下载文件名无效");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(rawBase + name)
                .openConnection();
        try {
            // Redirects are not followed, so only the validated URL is contacted; any status other
            // than 200, including 3xx, fails.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeout_milliseconds);
            connection.setReadTimeout(timeout_milliseconds);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection.getResponseCode() != 200) throw new IOException("回放目录暂时无法获取");
            // An unknown length reads as -1 and passes this early check, so the loop below
            // enforces the limit on bytes actually read. With a limit of 1000, 900 buffered bytes
            // plus a 200-byte read throws.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > maximum_bytes) throw new IOException("回放目录过大");
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > maximum_bytes) {
                        throw new IOException("回放目录过大");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    public static ReplayHotRuntime.Net net(String rawBase, int timeoutMilliseconds)
            throws IOException {
        return net(rawBase, timeoutMilliseconds, false);
    }

    static ReplayHotRuntime.Net net(String rawBase, int timeoutMilliseconds,
            boolean allowPlainLoopback) throws IOException {
        final String host;
        try { host = new URI(rawBase).getHost(); } catch (URISyntaxException exception) {
            throw new IOException("回放热更新地址无效", exception);
        }
        // The allowed set is just the base's own host, so validation here checks only scheme,
        // port, shape and path. The returned Net reuses this set for every request and object
        // fetcher.
        Set<String> hosts = Collections.singleton(host);
        validateBase(rawBase, hosts, allowPlainLoopback);
        return new ReplayHotRuntime.Net() {
            @Override
            public byte[] get(String file_name, int maximum_bytes) throws IOException {
                return small(rawBase, hosts, file_name, maximum_bytes,
                        timeoutMilliseconds, allowPlainLoopback);
            }

            @Override
            public ReplayHotSync.Fetcher objects(String object_prefix) throws IOException {
                return new ReplayHotHttp(rawBase, hosts, object_prefix, allowPlainLoopback);
            }
        };
    }

    String url(String digest) throws IOException {
        if (!digest.matches("[a-f0-9]{64}")) throw new IOException("对象摘要无效");
        // Objects are sharded by their first two hex digits, so digest "ab12…" maps to base +
        // "ab/ab12…".
        return base + digest.substring(0, 2) + "/" + digest;
    }

    @Override
    public void fetch(String digest, long byte_length, File target, BooleanSupplier cancelled,
            LongConsumer advance) throws IOException {
        String url = url(digest);
        // The length must be positive and within a fixed cap.
        if (byte_length <= 0 || byte_length > 33555456L) {
            throw new IOException("对象压缩长度超出上限");
        }
        // A leftover temp file longer than expected is deleted. A shorter one is kept, and its
        // size counts as already reported, so advance only receives bytes committed beyond it.
        if (target.length() > byte_length && !target.delete()) {
            throw new IOException("无法清理异常的临时文件");
        }
        long[] reported = {target.length()};
        try {
            FileDownload.transfer(url, target, byte_length, () -> cancelled.getAsBoolean(),
                    committed -> {
                        // Progress is passed as deltas of the committed total, so a repeated or
                        // smaller total reports nothing.
                        long delta = committed - reported[0];
                        if (delta > 0) advance.accept(delta);
                        reported[0] = committed;
                    });
        } catch (InterruptedIOException exception) {
            // An interrupted transfer becomes Stopped only when cancellation was requested; other
            // interruptions, such as timeouts, propagate unchanged.
            if (cancelled.getAsBoolean()) throw new ReplayHotSync.Stopped();
            throw exception;
        }
        // Even when the transfer returns normally, the final file must match the planned length
        // exactly.
        if (target.length() != byte_length) {
            throw new IOException("对象长度与计划不符");
        }
    }
}
