/*
 * Downloads a resource of known size into an output file over HTTP, either as one resumable stream
 * or as fixed-size ranged blocks fetched in parallel into a sibling staging folder and appended to
 * the output in order. The output's length is always the contiguous committed prefix. Staging
 * files named start-end.part or start-end.done hold later blocks, and merge appends each done
 * block that starts at or before the prefix, then deletes it. transfer keeps a bounded window of
 * blocks ahead of the prefix and hands them to receive workers. Those workers call request, which
 * handles retries, a Retry-After deadline shared through an AtomicLong, slow-lane restarts judged
 * by Pace, and diagnostic traces. When a server answers a ranged request with a full 200 body,
 * transfer shuts the pool down and falls back to single.
 */
package cn.vallanor.app;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class FileDownload {
    /**
     * Upper bound for server-requested waits: 21,600,000 ms, which is six hours. Proposed
     * deadlines later than now plus this are clamped by cappedDeadline and retryNotBefore.
     */
    static final long MAX_RETRY_WAIT_MS = 21_600_000L;

    /**
     * Resources of at least 256 MiB use 32 MiB blocks, 8 lanes and a 16-block window. Smaller ones
     * use 16 MiB blocks, 4 lanes and a 4-block window; see partSize, lanes and window.
     */
    private static final long LARGE = 256L * 1024L * 1024L;
    /**
     * A block may be restarted as slow at most three times. After that, receive runs it without
     * slow monitoring, so it can only finish or fail normally.
     */
    private static final int SLOW_RESTARTS = 3;
    /**
     * Slow checks stop once no more than 4 MiB remain in a block. Pace also ignores requests that
     * moved less than this, so short tails and small last blocks never skew the reference speed.
     */
    private static final long SLOW_TAIL = 4L * 1024L * 1024L;
    /**
     * No slow restart happens unless the median reference speed is at least 256 KiB/s.
     */
    private static final long SLOW_FLOOR = 256L * 1024L;
    /**
     * Throughput is sampled every 10 seconds. A sample whose speed times SLOW_RATIO is below the
     * reference, meaning under half of it, triggers SlowConnection.
     */
    private static final long SLOW_SAMPLE_NANOS = TimeUnit.SECONDS.toNanos(10);
    private static final int SLOW_RATIO = 2;
    /**
     * Staging names are start-end.part for an unfinished block and start-end.done for a fully
     * received one. The groups are start, exclusive end and state.
     */
    private static final Pattern NAME = Pattern.compile("([0-9]+)-([0-9]+)\\.(part|done)");

    private FileDownload() {
    }

    /**
     * Worst-case staging disk use is every window slot holding a full block. That is 16 * 32 MiB =
     * 512 MiB for a 300 MiB resource, and 4 * 16 MiB = 64 MiB below 256 MiB.
     */
    public static long stagingBytes(long total) {
        return (long) window(total) * partSize(total);
    }

    /**
     * Returns the staging folder beside the output: the canonical output path plus ".parts-" and
     * the size, so a different expected size never reuses these blocks. Sizes outside 1 byte to 2
     * GiB are rejected before any file is touched.
     */
    private static File directory(File output, long total) throws IOException {
        if (total <= 0 || total > 2L * 1024L * 1024L * 1024L) {
            throw new IOException("资源文件大小异常，请重新下载");
        }
        File temp = output.getCanonicalFile();
        File parts = new File(temp.getPath() + ".parts-" + total);
        // Rejects the folder if canonicalizing its path changes it, for example when the name
        // resolves through a link to somewhere else.
        if (!parts.getCanonicalFile().equals(parts)) {
            throw new IOException("资源分段目录无效");
        }
        return parts;
    }

    /**
     * Returns the exclusive end of the block containing start, capped at total. With 16 MiB blocks
     * and a total of 40 MiB, start 20 MiB gives 32 MiB and start 33 MiB gives 40 MiB.
     */
    private static long end(long start, long total) {
        long step = partSize(total);
        return Math.min(total, (start / step + 1L) * step);
    }

    /**
     * Scans the staging folder and returns valid blocks keyed by block index. Only blocks inside
     * the window that begins at the block holding the output's current length are kept. With clean
     * set, every rejected file is deleted. Without it the folder is only read, which is what
     * savedBytes and canFinishLocally rely on.
     */
    private static TreeMap<Long, Part> parts(File output, long total, boolean clean)
            throws IOException {
        File folder = directory(output, total);
        TreeMap<Long, Part> map = new TreeMap<>();
        // Indexes seen more than once. After a duplicate appears, every later file for that index
        // is also rejected, so neither copy is trusted.
        Set<Long> duplicate = new HashSet<>();
        if (!folder.exists()) return map;
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("资源分段目录不可用");
        long step = partSize(total);
        // Index of the block that holds the end of the merged prefix; every block below it has
        // already been fully merged.
        long boundary = output.length() / step;
        for (File file : files) {
            Matcher matcher = NAME.matcher(file.getName());
            // Skips names that don't match, non-files, and entries whose canonical path leaves the
            // folder. Directories are never deleted.
            if (!matcher.matches() || !file.isFile()
                    || !file.getCanonicalFile().equals(new File(folder, file.getName()))) {
                if (clean && !file.isDirectory()) file.delete();
                continue;
            }
            long start;
            long finish;
            try {
                // A digits-only group can still overflow a long, which parseLong reports as
                // NumberFormatException.
                start = Long.parseLong(matcher.group(1));
                finish = Long.parseLong(matcher.group(2));
            } catch (NumberFormatException error) {
                if (clean) file.delete();
                continue;
            }
            long index = start / step;
            long size = file.length();
            boolean completed = matcher.group(3).equals("done");
            // the block holding the merged prefix may start mid-block; later blocks start on a boundary
            boolean named = index < boundary
                    || (index == boundary ? start <= output.length() : start == index * step);
            // A block is accepted only if its end equals end(start), its data doesn't exceed its
            // span, a done block is exactly full, and its start fits the rule above. With 16 MiB
            // blocks and a 20 MiB prefix, 20971520-33554432.part is the boundary block starting at
            // the prefix, so it is kept.
            if (start < 0 || start >= total
                    || finish != end(start, total)
                    || size > finish - start
                    || completed && size != finish - start
                    || !named || duplicate.contains(index)) {
                if (clean) file.delete();
                continue;
            }
            // Two valid files for one index, such as a .part and a .done, are both dropped and the
            // index is marked as a duplicate.
            if (map.containsKey(index)) {
                Part ignored = map.remove(index);
                duplicate.add(index);
                if (clean) {
                    ignored.file.delete();
                    file.delete();
                }
                continue;
            }
            map.put(index, new Part(start, finish, step, file, completed));
        }
        // A second pass drops blocks outside [boundary, boundary + window), such as leftovers
        // behind the prefix or blocks past the current window.
        int window = window(total);
        Iterator<Map.Entry<Long, Part>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Part> entry = iterator.next();
            if (entry.getKey() >= boundary && entry.getKey() < boundary + window) continue;
            if (clean) entry.getValue().file.delete();
            iterator.remove();
        }
        return map;
    }

    /**
     * Counts the merged prefix plus, for each staged block, only its bytes past the prefix. A
     * block starting at 16 MiB holding 6 MiB, with a 20 MiB prefix, adds 16 + 6 - 20 = 2 MiB.
     */
    public static long savedBytes(File output, long total) throws IOException {
        long prefix = output.length();
        if (prefix > total) throw new IOException("资源文件大小异常，请重新下载");
        long saved = prefix;
        for (Part part : parts(output, total, false).values()) {
            saved += Math.max(0L, part.start + part.length()
                    - Math.max(prefix, part.start));
        }
        // Clamped so overlapping or oversized staging never reports more than total.
        return Math.min(total, saved);
    }

    /**
     * True when done blocks chain from the prefix to total with no gap, so finishLocal can
     * complete without the network. Blocks ending at or before the position are skipped. A gap or
     * an unfinished block returns false.
     */
    public static boolean canFinishLocally(File output, long total) throws IOException {
        long position = output.length();
        if (position > total) return false;
        for (Part part : parts(output, total, false).values()) {
            if (part.end <= position) continue;
            if (part.start > position || !part.done) return false;
            position = part.end;
        }
        // With no staged blocks, this is true only when the output is already complete.
        return position == total;
    }

    /**
     * Deletes every entry in the staging folder and then the folder itself, throwing at the first
     * file that can't be removed. A missing folder is a no-op.
     */
    public static void clearParts(File output, long total) throws IOException {
        File folder = directory(output, total);
        if (!folder.exists()) return;
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("资源分段目录不可用");
        for (File file : files) {
            if (!file.delete()) throw new IOException("资源分段无法清理，请重试");
        }
        if (!folder.delete()) throw new IOException("资源分段目录无法清理，请重试");
    }

    /**
     * Removes staging files whose blocks the output prefix already covers, and clears everything
     * once the output is complete. Names that don't match or don't parse are left in place.
     */
    private static void covered(File output, long total) throws IOException {
        File folder = directory(output, total);
        if (output.length() == total) {
            clearParts(output, total);
            return;
        }
        if (!folder.exists()) return;
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("资源分段目录不可用");
        for (File file : files) {
            Matcher matcher = NAME.matcher(file.getName());
            if (!matcher.matches()) continue;
            try {
                if (Long.parseLong(matcher.group(2)) <= output.length()
                        && !file.delete()) {
                    throw new IOException("资源分段无法清理，请重试");
                }
            } catch (NumberFormatException ignored) {
            }
        }
        File[] remaining = folder.listFiles();
        // Only a readable, empty folder is removed, and a failed delete here is not reported.
        if (remaining != null && remaining.length == 0) folder.delete();
    }

    /**
     * Shared cancellation point: an interrupted thread or a true supplier becomes
     * InterruptedIOException. Callers treat that as a pause rather than a failure.
     */
    private static void check(BooleanSupplier cancelled) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted() || cancelled.getAsBoolean()) {
            throw new InterruptedIOException("下载已暂停");
        }
    }

    /**
     * Appends done blocks to the output for as long as the block containing the current output
     * length is done and starts at or before that length. Each merged block is fsynced, deleted
     * and removed from the map, then progress reports the new length. Merging stops at the first
     * missing or unfinished block and never reads ahead.
     */
    private static void merge(File output, long total, TreeMap<Long, Part> map,
                              BooleanSupplier cancelled, LongConsumer progress)
            throws IOException {
        while (output.length() < total) {
            long position = output.length();
            long index = position / partSize(total);
            Part part = map.get(index);
            if (part == null || !part.done) break;
            // A done block at the prefix's index that starts after the prefix would leave a hole
            // in the output, so it is an error.
            if (part.start > position) throw new IOException("资源分段缺少连续前缀");
            try (RandomAccessFile input = new RandomAccessFile(part.file, "r");
                 RandomAccessFile out = new RandomAccessFile(output, "rw")) {
                // Skips the part of the block already in the output. For a block starting at 16
                // MiB with a 20 MiB prefix, reading starts at offset 4 MiB.
                input.seek(position - part.start);
                out.seek(position);
                byte[] buffer = new byte[64 * 1024];
                long remaining = part.end - position;
                try {
                    while (remaining > 0) {
                        check(cancelled);
                        int read = input.read(buffer, 0,
                                (int) Math.min(buffer.length, remaining));
                        if (read < 0) throw new EOFException("资源分段不完整");
                        out.write(buffer, 0, read);
                        remaining -= read;
                    }
                } catch (Throwable error) {
                    // keep what was already copied before failing
                    out.getFD().sync();
                    throw error;
                }
                // The copy is synced before the block file is deleted, so a crash can't lose both
                // copies of those bytes.
                out.getFD().sync();
            }
            if (!part.file.delete()) {
                throw new IOException("资源分段无法清理，请重试");
            }
            // The entry must be removed because transfer refills the window from this map.
            map.remove(index);
            progress.accept(output.length());
        }
    }

    /**
     * Completes a download purely from staged blocks, after deleting invalid staging. Throws if
     * the blocks did not reach total; canFinishLocally can check this beforehand without changing
     * anything.
     */
    public static void finishLocal(File output, long total, BooleanSupplier cancelled,
                                   LongConsumer progress) throws IOException {
        merge(output, total, parts(output, total, true), cancelled, progress);
        if (output.length() != total) throw new IOException("资源仍需下载，请重试");
        covered(output, total);
        progress.accept(total);
    }

    /**
     * One block of the staging window. start, end and size never change. file and done switch when
     * receive commits the block, and running marks a block with an outstanding task in transfer.
     */
    private static final class Part {
        final long start;
        final long end;
        /**
         * size is the block step, not the block's byte count; block() divides start by it to get
         * the index.
         */
        final long size;
        volatile File file;
        volatile boolean done;
        boolean running;

        Part(long start, long end, long size, File file, boolean done) {
            this.start = start;
            this.end = end;
            this.size = size;
            this.file = file;
            this.done = done;
        }

        long block() {
            return start / size;
        }

        /**
         * Bytes currently staged; a missing file counts as zero.
         */
        long length() {
            return file.isFile() ? file.length() : 0L;
        }
    }

    /**
     * Thrown when a ranged block request gets a full 200 body. transfer then stops parallel work
     * and falls back to single.
     */
    private static final class NoRange extends IOException {
    }

    /**
     * Thrown when a monitored block falls well below the reference speed. receive catches it and
     * requests the same block again, resuming from its staged bytes.
     */
    private static final class SlowConnection extends IOException {
    }

    /**
     * Walks the cause chain looking for certificate or peer-verification errors, using an identity
     * set to stop on cycles. A match means the failure is never retried.
     */
    private static boolean certificateFailure(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = error; current != null && seen.add(current);
             current = current.getCause()) {
            if (current instanceof CertificateException
                    || current instanceof SSLPeerUnverifiedException) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a plain IOException (not a subclass, not a handshake failure) whose cause
     * chain holds an EOFException and otherwise only plain IOExceptions. This recognizes an end of
     * stream wrapped by the HTTP stack so it can be retried like a direct EOF.
     */
    private static boolean wrappedEOF(IOException error) {
        if (error.getClass() != IOException.class || handshakeFailure(error)) return false;
        boolean eof = false;
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cause = error.getCause(); cause != null && seen.add(cause);
             cause = cause.getCause()) {
            if (cause instanceof EOFException) {
                eof = true;
            } else if (cause.getClass() != IOException.class) {
                return false;
            }
        }
        return eof;
    }

    /**
     * Retries only failures at the connect/header or body stages, and never certificate problems.
     * Qualifying causes are status 408, 429, 500, 502, 503 or 504, or socket, DNS, TLS, timeout
     * and EOF exceptions. Validation and storage failures are never transient.
     */
    private static boolean transientFailure(IOException error, String stage, int status) {
        if (certificateFailure(error)
                || !stage.equals("connect_headers") && !stage.equals("body_read")) {
            return false;
        }
        return status == 408 || status == 429 || status == 500 || status == 502
                || status == 503 || status == 504
                || error instanceof SocketTimeoutException
                || error instanceof SocketException
                || error instanceof UnknownHostException
                || error instanceof SSLException
                || error instanceof EOFException;
    }

    /**
     * Keeps a positive deadline within MAX_RETRY_WAIT_MS of now; zero or negative means no
     * deadline. With now 1,000 and proposed 30,000,000, the result is 21,601,000.
     */
    static long cappedDeadline(long proposed, long now) {
        if (proposed <= 0L) return 0L;
        return Math.min(proposed, now + MAX_RETRY_WAIT_MS);
    }

    /**
     * Turns Retry-After into an absolute wall-clock deadline in ms for the shared deadline, where
     * 0 means none. For delta seconds, 0 gives none, over 21,600 seconds or an overflowing number
     * caps at six hours, and otherwise it is now plus seconds * 1000. An HTTP-date in the past, or
     * one that won't parse, gives 0.
     */
    private static long retryNotBefore(HttpURLConnection connection) {
        String header = connection.getHeaderField("Retry-After");
        if (header == null) return 0L;
        String value = header.trim();
        long now = System.currentTimeMillis();
        // Only digits pass, so a negative value falls through to date parsing and ends as 0.
        if (value.matches("[0-9]+")) {
            long seconds;
            try {
                seconds = Long.parseLong(value);
            } catch (NumberFormatException tooLarge) {
                return now + MAX_RETRY_WAIT_MS;
            }
            if (seconds == 0L) return 0L;
            if (seconds > MAX_RETRY_WAIT_MS / 1_000L) return now + MAX_RETRY_WAIT_MS;
            return now + seconds * 1_000L;
        }
        try {
            long date = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli();
            return date > now ? cappedDeadline(date, now) : 0L;
        } catch (DateTimeException | ArithmeticException invalid) {
            return 0L;
        }
    }

    /**
     * Relative variant used when no deferral consumer exists: returns the wait in ms, saturating
     * at Long.MAX_VALUE. Negative values and bad dates give 0. The caller's 30-second limit turns
     * a huge value into no retry.
     */
    private static long retryAfter(HttpURLConnection connection) {
        String value = connection.getHeaderField("Retry-After");
        if (value == null) return 0L;
        try {
            long seconds = Long.parseLong(value.trim());
            if (seconds < 0L) return 0L;
            long max = Long.MAX_VALUE / 1_000L;
            return seconds > max ? Long.MAX_VALUE : seconds * 1_000L;
        } catch (NumberFormatException invalid) {
        }
        try {
            return Math.max(0L,
                    ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME)
                            .toInstant().toEpochMilli() - System.currentTimeMillis());
        } catch (DateTimeException | ArithmeticException invalid) {
            return 0L;
        }
    }

    /**
     * Raises the shared deadline to proposed only if it is later, using a CAS loop so concurrent
     * lanes never lower it. The deferral callback fires once per successful raise, with the new
     * value. A proposal of 0 changes nothing.
     */
    private static void observeDeadline(AtomicLong deadline, long proposed,
                                        LongConsumer deferral) {
        while (true) {
            long current = deadline.get();
            if (proposed <= current) return;
            if (deadline.compareAndSet(current, proposed)) {
                deferral.accept(proposed);
                return;
            }
        }
    }

    /**
     * Detects a TLS handshake failure either by type or by a stack frame named startHandshake or
     * doHandshake in a known TLS provider package. It is used to classify errors and to keep
     * wrappedEOF from treating a handshake EOF as a truncated body.
     */
    private static boolean handshakeFailure(Throwable error) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = error; current != null && seen.add(current);
             current = current.getCause()) {
            if (current instanceof SSLHandshakeException) return true;
            for (StackTraceElement frame : current.getStackTrace()) {
                if (!frame.getMethodName().equals("startHandshake") && !frame.getMethodName().equals("doHandshake")) {
                    continue;
                }
                String owner = frame.getClassName();
                if (owner.startsWith("com.android.org.conscrypt.")
                        || owner.startsWith("org.conscrypt.")
                        || owner.startsWith("sun.security.ssl.")
                        || owner.startsWith("javax.net.ssl.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Maps a failure to a stable diagnostic code, and the order of checks matters. Certificate
     * failures win, then storage stages, then exception types, and the HTTP status only when
     * nothing else matched. The last argument is true when a deferral consumer exists. It puts a
     * socket timeout ahead of the handshake check and counts wrapped EOFs as unexpected_eof.
     */
    private static String failureCode(IOException error, String stage, int status,
                                      boolean concurrent) {
        if (certificateFailure(error)) return "tls_certificate_failed";
        if (stage.equals("file_write") || stage.equals("file_sync")) return "storage_failed";
        if (concurrent && error instanceof SocketTimeoutException) return "socket_timeout";
        if (stage.equals("connect_headers") && handshakeFailure(error)) return "tls_handshake_failed";
        if (error instanceof SocketTimeoutException) return "socket_timeout";
        if (error instanceof InterruptedIOException) return "interrupted";
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof SSLException) return "tls_failed";
        if (error instanceof SocketException) return "socket_failed";
        if (error instanceof EOFException || concurrent && wrappedEOF(error)) {
            return "unexpected_eof";
        }
        // A status other than 200 or 206 is http_rejected. A 200 or 206 with bad headers or sizes
        // falls through to invalid_response.
        if (status > 0 && status != 200 && status != 206) return "http_rejected";
        return "invalid_response";
    }

    /**
     * Sleeps delayMillis on the monotonic clock in slices of at most 100 ms, checking cancellation
     * before each slice and at the end, so a pause takes effect within about 100 ms. A zero or
     * negative delay only performs the final check.
     */
    private static void waitRetry(long delayMillis, BooleanSupplier cancelled)
            throws IOException {
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(delayMillis);
        while (System.nanoTime() < deadline) {
            check(cancelled);
            try {
                Thread.sleep(Math.min(100L, Math.max(1L,
                        TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()))));
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("下载已暂停");
            }
        }
        check(cancelled);
    }

    /**
     * Fetches bytes into output with up to three attempts. In concurrent mode it writes the range
     * [requestStart, requestEnd) into a block file whose length is the resume offset. Otherwise
     * output is the whole file, resumed from its length. NoRange, SlowConnection and pauses
     * propagate unchanged, and other final failures become DownloadFailure. With deferral set, a
     * shared not-before deadline gates every attempt.
     */
    private static void request(String url, File output, long requestStart, long requestEnd,
                                long total, boolean concurrent,
                                BooleanSupplier cancelled, LongConsumer progress,
                                Set<HttpURLConnection> active,
                                DiagnosticLog.Context diagnosticContext,
                                AtomicLong retryDeadline, LongConsumer deferral,
                                Pace pace, boolean monitorSlow)
            throws IOException {
        for (int attempt = 1; attempt <= 3; attempt++) {
            check(cancelled);
            // Waits out the shared deadline before each attempt. If more than 30 seconds remain,
            // no request is made and a deferred failure carrying that deadline is thrown.
            while (deferral != null) {
                long notBefore = retryDeadline.get();
                long now = System.currentTimeMillis();
                if (notBefore <= now) break;
                long wait = notBefore - now;
                if (wait > 30_000L) {
                    throw new DownloadFailure(new IOException("资源限流，请稍后重试"),
                            "deferred", "http_rejected", "connect_headers", notBefore);
                }
                waitRetry(wait, cancelled);
            }
            // A block file already full from an earlier run is deleted, so the whole block is
            // fetched again instead of requesting an empty range.
            if (concurrent && output.length() == requestEnd - requestStart
                    && !output.delete()) {
                throw new IOException("资源分段无法重取，请重试");
            }
            long position = output.length();
            // Block mode resumes at requestStart plus the bytes staged. Single mode resumes at the
            // file length, or at 0 if the file is already total bytes long.
            long start = concurrent ? requestStart + position
                    : position == total ? 0L : output.length();
            long requestBegan = System.nanoTime();
            long received = 0L;
            String stage = "connect_headers";
            int status = 0;
            long delay = 0L;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (active != null) active.add(connection);
            DiagnosticLog.Trace trace = DiagnosticLog.start("download_request", diagnosticContext);
            trace.detail("part_index", requestStart / partSize(total));
            trace.detail("range_start", start);
            trace.detail("range_end", requestEnd - 1L);
            trace.detail("attempts", attempt);
            trace.detail("expected_bytes", requestEnd - start);
            try {
                check(cancelled);
                // Redirects are not followed and compression is refused, so lengths and
                // Content-Range checks match the stored bytes exactly.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(15_000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Block requests always send a closed range such as bytes=16777216-33554431. A
                // resumed single stream sends bytes=N- and a fresh one sends no Range.
                if (concurrent || start > 0) {
                    String suffix = concurrent ? Long.toString(requestEnd - 1L) : "";
                    connection.setRequestProperty("Range", "bytes=" + start + "-" + suffix);
                }
                status = connection.getResponseCode();
                trace.detail("http_status", status);
                trace.detail("headers_elapsed_ms",
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - requestBegan));
                // Only rate-limit statuses move the shared deadline, and only when a deferral
                // consumer exists.
                if (deferral != null && (status == 429 || status == 503)) {
                    observeDeadline(retryDeadline, retryNotBefore(connection), deferral);
                }
                String rayId = connection.getHeaderField("CF-Ray");
                if (rayId == null) rayId = connection.getHeaderField("X-NWS-LOG-UUID");
                if (rayId == null) rayId = connection.getHeaderField("x-cos-request-id");
                // Optional CDN request id from one of three headers, recorded only if it is 1 to
                // 128 letters, digits, underscores or hyphens.
                if (rayId != null && rayId.matches("[A-Za-z0-9_-]{1,128}")) {
                    trace.detail("cdn_request_id", rayId);
                }
                if (status == 200 || status == 206) {
                    stage = "response_validate";
                    String encoding = connection.getHeaderField("Content-Encoding");
                    if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                        throw new IOException("资源传输编码异常");
                    }
                    // a part request answered with the whole body: the server ignores ranges
                    if (concurrent && status == 200) {
                        long contentLength = connection.getContentLengthLong();
                        // A length that is known and differs from total is not the whole resource,
                        // so it is a plain error rather than a fallback.
                        if (contentLength >= 0L && contentLength != total) {
                            throw new IOException("资源传输大小不匹配");
                        }
                        throw new NoRange();
                    }
                    // A 206 must echo exactly the requested span and total, e.g. "bytes
                    // 16777216-33554431/41943040".
                    if (status == 206) {
                        String expected = "bytes " + start + "-" + (requestEnd - 1L)
                                + "/" + total;
                        if (!expected.equals(connection.getHeaderField("Content-Range"))) {
                            throw new IOException("资源续传范围不匹配，请重试");
                        }
                    } else if (concurrent || status != 200) {
                        throw new IOException("资源下载暂不可用（HTTP " + status + "），请重试");
                    } else {
                        start = 0L;
                    }
                    long contentLength = connection.getContentLengthLong();
                    // A Content-Length, when present, must equal the bytes still expected.
                    if (contentLength >= 0L && contentLength != requestEnd - start) {
                        throw new IOException("资源传输大小不匹配");
                    }
                    trace.detail("expected_bytes", requestEnd - start);
                    stage = "body_read";
                    try (InputStream input = connection.getInputStream()) {
                        stage = "file_write";
                        try (RandomAccessFile out = new RandomAccessFile(output, "rw")) {
                            // The file is truncated only when single mode starts from zero, which
                            // discards a stale prefix.
                            if (!concurrent && start == 0) out.setLength(0L);
                            // Block files are written at offsets relative to requestStart; the
                            // single file uses absolute offsets.
                            position = concurrent ? start - requestStart : start;
                            out.seek(position);
                            if (!concurrent) progress.accept(start);
                            byte[] buffer = new byte[64 * 1024];
                            long lastSample = System.nanoTime();
                            long sampleBytes = 0L;
                            boolean firstByte = true;
                            try {
                                while (true) {
                                    // stage is set before each step so the catch below classifies
                                    // the failure by where it happened.
                                    stage = "file_write";
                                    check(cancelled);
                                    stage = "body_read";
                                    int read;
                                    try {
                                        read = input.read(buffer);
                                    } catch (ProtocolException chunked) {
                                        if (contentLength >= 0L && start < requestEnd
                                                && connection.getHeaderField("Transfer-Encoding") == null) {
                                            EOFException truncated = new EOFException("资源下载中断，重试将继续下载");
                                            truncated.initCause(chunked);
                                            throw truncated;
                                        }
                                        throw chunked;
                                    }
                                    if (read < 0) break;
                                    received += read;
                                    if (firstByte) {
                                        trace.detail("first_byte_elapsed_ms", TimeUnit.NANOSECONDS
                                                .toMillis(System.nanoTime() - requestBegan));
                                        firstByte = false;
                                    }
                                    // A read can only exceed what is left if the server sends more
                                    // than the range. The check comes before the write, so no
                                    // extra byte reaches the file.
                                    if (read > requestEnd - start) {
                                        throw new IOException("资源下载超过预期大小");
                                    }
                                    check(cancelled);
                                    stage = "file_write";
                                    out.write(buffer, 0, read);
                                    start += read;
                                    if (!concurrent) progress.accept(start);
                                    if (monitorSlow) {
                                        long now = System.nanoTime();
                                        long elapsed = now - lastSample;
                                        if (elapsed >= SLOW_SAMPLE_NANOS) {
                                            // Bytes per second over the sample. 3 MiB in 10 s is
                                            // 314,572 B/s, which triggers a restart if the
                                            // reference is above 629,144 B/s and more than 4 MiB
                                            // remain.
                                            long speed = (received - sampleBytes) * 1_000_000_000L / elapsed;
                                            long reference = pace.reference();
                                            if (requestEnd - start > SLOW_TAIL
                                                    && reference >= SLOW_FLOOR
                                                    && speed * SLOW_RATIO < reference) {
                                                throw new SlowConnection();
                                            }
                                            lastSample = now;
                                            sampleBytes = received;
                                        }
                                    }
                                }
                                // A normal end of stream before requestEnd is treated as
                                // truncation and reported as EOF so it is retried.
                                if (start != requestEnd) {
                                    throw new EOFException("资源下载中断，重试将继续下载");
                                }
                            } catch (Throwable error) {
                                // keep the bytes already written so a retry can resume from them
                                String failedStage = stage;
                                // stage is briefly file_sync so a failing sync is blamed on
                                // storage, then restored so the original error keeps its own
                                // stage.
                                stage = "file_sync";
                                out.getFD().sync();
                                stage = failedStage;
                                throw error;
                            }
                            stage = "file_sync";
                            out.getFD().sync();
                            stage = "file_write";
                        }
                        stage = "body_read";
                    }
                    // Only completed block requests feed Pace; pace is null in single mode.
                    if (pace != null) pace.record(received, System.nanoTime() - requestBegan);
                    trace.stage("body_read");
                    trace.success();
                    trace.detail("retry_disposition", "complete");
                    return;
                }
                throw new IOException("资源下载暂不可用（HTTP " + status + "），请重试");
            } catch (NoRange fallback) {
                trace.stage("connect_headers");
                trace.result("fallback", "range_unsupported");
                trace.detail("retry_disposition", "single_stream");
                throw fallback;
            } catch (SlowConnection slow) {
                trace.stage("body_read");
                trace.result("restart", "slow_connection");
                trace.detail("retry_disposition", "slow_restart");
                throw slow;
            } catch (IOException error) {
                // A pause is detected from thread and supplier state, not from the exception type.
                boolean interrupted = Thread.currentThread().isInterrupted() || cancelled.getAsBoolean();
                // With deferral set, certificate, validation and storage failures are reported as
                // failures even if a pause arrived meanwhile, so they aren't hidden as a pause.
                if (deferral != null && !(error instanceof InterruptedIOException)
                        && (certificateFailure(error) || stage.equals("response_validate")
                        || stage.equals("file_write") || stage.equals("file_sync"))) {
                    interrupted = false;
                }
                // With deferral set, 403 and 404 at the header stage are also retried.
                boolean managedUnavailable = deferral != null
                        && (status == 403 || status == 404)
                        && stage.equals("connect_headers");
                boolean clippedEOF = deferral != null
                        && !certificateFailure(error)
                        && (stage.equals("connect_headers") || stage.equals("body_read"))
                        && wrappedEOF(error);
                boolean retriable = transientFailure(error, stage, status)
                        || managedUnavailable || clippedEOF;
                // Three attempts in total, so at most two retries.
                boolean willRetry = !interrupted && attempt < 3 && retriable;
                long storedDeadline = retriable && deferral != null
                        ? retryDeadline.get() : 0L;
                boolean limitTooLong = false;
                if (willRetry) {
                    // Backoff is 1,000 ms after the first attempt and 2,000 ms after the second,
                    // plus 0 to 250 ms of jitter. A shared deadline or Retry-After can lengthen
                    // it, and anything over 30 s ends retrying.
                    delay = (attempt == 1 ? 1_000L : 2_000L)
                            + ThreadLocalRandom.current().nextInt(251);
                    if (deferral != null && storedDeadline > 0L) {
                        delay = Math.max(delay,
                                Math.max(0L, storedDeadline - System.currentTimeMillis()));
                    } else if (deferral == null && (status == 429 || status == 503)) {
                        delay = Math.max(delay, retryAfter(connection));
                    }
                    if (delay > 30_000L) {
                        limitTooLong = true;
                        willRetry = false;
                    }
                }
                // blocked means not retriable, or a too-long Retry-After without deferral.
                // deferred means the shared deadline is still in the future. Anything else is
                // exhausted, for example a third failed timeout.
                String disposition = !retriable || limitTooLong && deferral == null
                        ? "blocked"
                        : storedDeadline > System.currentTimeMillis() ? "deferred" : "exhausted";
                String errorCode = failureCode(error, stage, status, deferral != null);
                trace.stage(stage);
                trace.detail("download_error_code", errorCode);
                trace.detail("retry_disposition", interrupted ? "paused" : willRetry
                        ? "retry" : disposition);
                if (delay > 0) trace.detail("retry_after_ms", delay);
                // A pause wins over both retry and failure: the trace is marked cancelled and a
                // fresh InterruptedIOException replaces the original error.
                if (interrupted) {
                    trace.cancelled();
                    throw new InterruptedIOException("下载已暂停");
                }
                trace.detail("received_bytes", received);
                trace.failure(error, false);
                if (!willRetry) {
                    throw new DownloadFailure(error, disposition, errorCode, stage, storedDeadline);
                }
            } finally {
                // Runs for every attempt, whether it succeeded, threw or will retry, so each trace
                // is closed and each connection is dropped from active and disconnected.
                trace.detail("received_bytes", received);
                trace.close();
                if (active != null) active.remove(connection);
                connection.disconnect();
            }
            // Reached only when a retry is due. A pause during the backoff is traced separately
            // before it propagates.
            try {
                waitRetry(delay, cancelled);
            } catch (InterruptedIOException paused) {
                try (DiagnosticLog.Trace pause = DiagnosticLog.start("download_retry_wait",
                        diagnosticContext)) {
                    pause.detail("retry_disposition", "paused");
                    pause.cancelled();
                }
                throw paused;
            }
        }
    }

    /**
     * Runs one block in a worker. It repeats request while the request ends in SlowConnection,
     * with slow monitoring turned off after three restarts, then commits by renaming .part to
     * .done and marking the Part done. The returned Part is what transfer takes from the
     * completion service.
     */
    private static Part receive(String url, Part part, long total, AtomicBoolean stop,
                                Set<HttpURLConnection> active,
                                DiagnosticLog.Context diagnosticContext,
                                AtomicLong retryDeadline, LongConsumer deferral,
                                Pace pace) throws IOException {
        int slowRestarts = 0;
        while (true) {
            try {
                // Progress is ignored here because transfer reports savedBytes itself. stop::get
                // is the cancellation signal that transfer sets when it shuts down.
                request(url, part.file, part.start, part.end, total, true, stop::get,
                        ignored -> {
                        }, active, diagnosticContext, retryDeadline, deferral, pace,
                        pace != null && slowRestarts < SLOW_RESTARTS);
                break;
            } catch (SlowConnection slow) {
                slowRestarts++;
            }
        }
        // If stop was set by the time the request returns, the block is left as .part rather than
        // committed.
        if (stop.get()) {
            throw new InterruptedIOException("下载已暂停");
        }
        try {
            File done = new File(part.file.getParentFile(), part.start + "-" + part.end + ".done");
            // An existing .done name or a failed rename fails the commit with a storage diagnostic
            // instead of overwriting anything.
            if (done.exists() || !part.file.renameTo(done)) {
                throw new IOException("资源分段无法提交，请重试");
            }
            part.file = done;
            part.done = true;
            return part;
        } catch (IOException error) {
            try (DiagnosticLog.Trace commit = DiagnosticLog.start("download_part_commit",
                    diagnosticContext)) {
                commit.stage("part_commit");
                commit.detail("part_index", part.block());
                commit.detail("download_error_code", "storage_failed");
                commit.detail("retry_disposition", "blocked");
                commit.failure(error, false);
            }
            throw error;
        }
    }

    /**
     * Single-stream path: resumes the whole output in place from its length, with no staging, no
     * slow monitoring and no pace. An already complete file just reports total.
     */
    private static void single(String url, File output, long total, BooleanSupplier cancelled,
                               LongConsumer progress, AtomicLong retryDeadline,
                               LongConsumer deferral)
            throws IOException {
        long position = output.length();
        if (position > total) throw new IOException("资源文件大小异常，请重新下载");
        if (position == total) {
            progress.accept(total);
            return;
        }
        request(url, output, 0L, total, total, false, cancelled, progress, null,
                DiagnosticLog.capture(), retryDeadline, deferral, null, false);
    }

    /**
     * Convenience overload without a deferral consumer, so Retry-After is honored per request
     * instead of through the shared deadline.
     */
    public static void transfer(String url, File output, long total, BooleanSupplier cancelled,
                                LongConsumer progress) throws IOException {
        transfer(url, output, total, cancelled, progress, null);
    }

    /**
     * Main entry. Small resources with no staging folder go straight to single. Otherwise it
     * cleans and merges existing staging, then loops: merge, trim the window to the new prefix,
     * add missing blocks, submit tasks up to the lane count, poll completions every 100 ms, and
     * report savedBytes at most every 500 ms. On exit it stops workers before choosing which
     * failure to throw, finishing the ranged output, or falling back to single.
     */
    public static void transfer(String url, File output, long total, BooleanSupplier cancelled,
                                LongConsumer progress, LongConsumer deferral) throws IOException {
        File folder = directory(output, total);
        long length = output.length();
        AtomicLong retryDeadline = new AtomicLong();
        if (length > total) throw new IOException("资源文件大小异常，请重新下载");
        if (length == total) {
            progress.accept(total);
            return;
        }
        // A resource of at most one block uses one stream unless staging from an earlier run
        // exists.
        if (total <= partSize(total) && !folder.exists()) {
            single(url, output, total, cancelled, progress, retryDeadline, deferral);
            return;
        }
        TreeMap<Long, Part> parts = parts(output, total, true);
        merge(output, total, parts, cancelled, progress);
        if (output.length() == total) {
            covered(output, total);
            progress.accept(total);
            return;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("资源分段目录不可用");
        long step = partSize(total);
        int concurrency = lanes(total);
        int window = window(total);
        Pace pace = new Pace();
        ExecutorService pool = Executors.newFixedThreadPool(concurrency);
        ExecutorCompletionService<Part> executor = new ExecutorCompletionService<>(pool);
        AtomicBoolean stop = new AtomicBoolean();
        AtomicReference<IOException> failed = new AtomicReference<>();
        Set<HttpURLConnection> active = Collections.synchronizedSet(new HashSet<>());
        DiagnosticLog.Context diagnosticContext = DiagnosticLog.capture();
        // Tasks submitted and not yet taken from the completion service; new submissions stop at
        // concurrency.
        int running = 0;
        IOException transferFailure = null;
        long lastProgress = 0L;
        boolean ranged = true;
        try {
            while (output.length() < total) {
                check(cancelled);
                merge(output, total, parts, cancelled, progress);
                if (output.length() == total) break;
                // Start of the window. After merge, the block at this index is either absent or
                // not done.
                long block = output.length() / step;
                Iterator<Map.Entry<Long, Part>> iterator = parts.entrySet().iterator();
                // Drops blocks outside the moving window; blocks already merged were removed by
                // merge.
                while (iterator.hasNext()) {
                    Map.Entry<Long, Part> entry = iterator.next();
                    if (entry.getKey() >= block && entry.getKey() < block + window) continue;
                    if (!entry.getValue().file.delete()) {
                        throw new IOException("资源分段无法清理，请重试");
                    }
                    iterator.remove();
                }
                // Fills empty slots. The first block starts at the output length, so a partly
                // merged block resumes from the prefix: a 20 MiB prefix with 16 MiB blocks creates
                // 20971520-33554432.part.
                for (long index = block; index * step < total && index < block + window
                        && parts.size() < window; index++) {
                    if (parts.containsKey(index)) continue;
                    long start = Math.max(output.length(), index * step);
                    long finish = end(start, total);
                    parts.put(index, new Part(start, finish, step,
                            new File(folder, start + "-" + finish + ".part"), false));
                }
                // Blocks are started in index order, so the one nearest the prefix is fetched
                // first.
                for (Part part : parts.values()) {
                    if (part.done || part.running) continue;
                    if (running >= concurrency) break;
                    // A .part that is already full is deleted before a new task starts on it.
                    if (part.length() == part.end - part.start && part.file.exists()
                            && !part.file.delete()) {
                        throw new IOException("资源分段无法重取，请重试");
                    }
                    part.running = true;
                    executor.submit(() -> {
                        try {
                            return receive(url, part, total, stop, active, diagnosticContext,
                                    retryDeadline, deferral, pace);
                        } catch (IOException error) {
                            // With deferral set, only blocked failures and errors that aren't
                            // DownloadFailure are recorded here. After shutdown, this recorded
                            // error is thrown in preference to the transfer thread's own failure.
                            if (deferral != null && !(error instanceof InterruptedIOException)
                                    && !(error instanceof NoRange)
                                    && (!(error instanceof DownloadFailure)
                                    || ((DownloadFailure) error).disposition.equals("blocked"))) {
                                failed.compareAndSet(null, error);
                            }
                            throw error;
                        }
                    });
                    running++;
                }
                // With no task outstanding, the loop could never progress, so it fails rather than
                // spinning.
                if (running == 0) throw new IOException("资源分段无法继续，请重试");
                Future<Part> completed;
                try {
                    // The bounded wait keeps cancellation, merging and progress responsive while
                    // tasks run.
                    completed = executor.poll(100L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("下载已暂停");
                }
                if (completed != null) {
                    running--;
                    try {
                        // get rethrows the task's exception wrapped in ExecutionException. On
                        // success only running is cleared, since receive already updated the Part.
                        completed.get().running = false;
                    } catch (InterruptedException interrupted) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException("下载已暂停");
                    } catch (ExecutionException execution) {
                        Throwable cause = execution.getCause();
                        // A worker that got a full-body 200 switches the whole transfer to the
                        // single-stream fallback.
                        if (cause instanceof NoRange) {
                            ranged = false;
                            break;
                        }
                        if (cause instanceof IOException) throw (IOException) cause;
                        throw new IOException("资源下载失败，请重试", cause);
                    }
                }
                long now = System.nanoTime();
                if (now - lastProgress > 500_000_000L) {
                    progress.accept(savedBytes(output, total));
                    lastProgress = now;
                }
            }
        } catch (IOException failure) {
            transferFailure = failure;
        } finally {
            // Shutdown order matters. Setting the stop flag stops workers from retrying,
            // disconnecting unblocks their reads, and the pool is then interrupted and awaited.
            // This ensures no worker still writes staging when covered or single run below.
            stop.set(true);
            synchronized (active) {
                for (HttpURLConnection connection : active) connection.disconnect();
            }
            pool.shutdownNow();
            while (true) {
                try {
                    if (pool.awaitTermination(1, TimeUnit.SECONDS)) break;
                } catch (InterruptedException interrupted) {
                    // If interrupted while waiting, it keeps waiting until the pool terminates and
                    // restores the interrupt flag afterwards.
                    while (!pool.isTerminated()) {
                        try {
                            pool.awaitTermination(1, TimeUnit.SECONDS);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Read after every worker has stopped, so it includes every deadline they raised.
        long deferredUntil = retryDeadline.get();
        IOException workerFailure = failed.get();
        if (workerFailure != null) throw workerFailure;
        if (transferFailure != null) {
            // A failure that isn't blocked, with a shared deadline still in the future, is
            // rewrapped as deferred with that deadline so the caller can schedule a later resume.
            if (deferral != null && transferFailure instanceof DownloadFailure) {
                DownloadFailure failure = (DownloadFailure) transferFailure;
                if (!failure.disposition.equals("blocked")
                        && deferredUntil > System.currentTimeMillis()) {
                    throw new DownloadFailure(failure, "deferred", failure.code, failure.stage,
                            deferredUntil);
                }
            }
            throw transferFailure;
        }
        // A range fallback while rate limited is deferred instead of started immediately.
        if (deferral != null && !ranged && deferredUntil > System.currentTimeMillis()) {
            throw new DownloadFailure(new IOException("资源限流，请稍后重试"), "deferred",
                    "http_rejected", "connect_headers", deferredUntil);
        }
        // The loop ended with a complete output, so only staging cleanup remains.
        if (ranged) {
            covered(output, total);
            progress.accept(total);
            return;
        }
        DiagnosticLog.Trace fallback = DiagnosticLog.start("range_fallback");
        try {
            // The fallback resumes the output from its merged prefix. covered then deletes
            // whatever staging the output now covers, whether or not single succeeded.
            single(url, output, total, cancelled, progress, retryDeadline, deferral);
            fallback.success();
        } catch (IOException error) {
            fallback.failure(error, false);
            throw error;
        } finally {
            try {
                covered(output, total);
            } finally {
                fallback.close();
            }
        }
    }

    /**
     * Holds the speeds of the last eight completed block requests that moved at least 4 MiB.
     * reference() returns their median once three are known and 0 before that; since SLOW_FLOOR is
     * positive, 0 disables slow restarts. The methods are synchronized because all lanes share one
     * instance.
     */
    private static final class Pace {
        private final ArrayDeque<Long> speeds = new ArrayDeque<>();

        synchronized void record(long bytes, long nanos) {
            if (bytes < SLOW_TAIL || nanos <= 0L) return;
            // For example, 32 MiB in 8 s records 4,194,304 B/s.
            speeds.addLast(bytes * 1_000_000_000L / nanos);
            if (speeds.size() > 8) speeds.removeFirst();
        }

        synchronized long reference() {
            if (speeds.size() < 3) return 0L;
            long[] values = new long[speeds.size()];
            int index = 0;
            for (long value : speeds) values[index++] = value;
            Arrays.sort(values);
            // With an even count this takes the upper middle value, index 2 of four.
            return values[values.length / 2];
        }
    }

    private static int lanes(long total) {
        return total >= LARGE ? 8 : 4;
    }

    /**
     * The block size also fixes staging names through end(), so a changed size makes existing
     * staging fail validation in parts.
     */
    private static long partSize(long total) {
        return total >= LARGE ? 32L * 1024L * 1024L : 16L * 1024L * 1024L;
    }

    private static int window(long total) {
        return total >= LARGE ? 16 : 4;
    }

    /**
     * Terminal failure from request or transfer. It keeps the original message and cause, plus the
     * disposition (blocked, exhausted or deferred), the error code, the stage, and a not-before
     * time in ms that is 0 when there is none.
     */
    static final class DownloadFailure extends IOException {
        final String disposition;
        final String code;
        final String stage;
        final long retryNotBeforeMs;

        DownloadFailure(IOException error, String disposition, String code, String stage,
                        long retryNotBeforeMs) {
            super(error.getMessage(), error);
            this.disposition = disposition;
            this.code = code;
            this.stage = stage;
            this.retryNotBeforeMs = retryNotBeforeMs;
        }
    }
}
