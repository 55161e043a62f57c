/*
 * Fetches small JSON documents over HTTPS with bounded time and size. get checks the address
 * through UpdateManifest.https, opens the connection and hands it to read. read enforces 5-second
 * connect and read timeouts, a 12-second overall deadline backed by a timer that disconnects, a 64
 * KiB body limit and strict UTF-8. The two-address get retries the primary up to three times on
 * transient network or Unavailable failures, then tries the fallback once. Certificate failures
 * are rethrown immediately with no retry or fallback.
 */
package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.time.DateTimeException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

final class UpdateHttp {

	/**
	 * One daemon thread, shared by all reads, runs the scheduled disconnects without keeping the
	 * process alive.
	 */
	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable, "update-deadline");
		thread.setDaemon(true);
		return thread;
	});

	static JSONObject get(String address) throws Exception {
		UpdateManifest.https(address);
		HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
		return read(connection);
	}

	/**
	 * Lets the retry logic run over any fetcher; the two-argument get supplies the HTTPS get.
	 */
	interface Reader {

		JSONObject get(String address) throws Exception;
	}

	static JSONObject get(String primary, String fallback) throws Exception {
		return get(primary, fallback, UpdateHttp::get);
	}

	// Retries transient failures on the primary address, then falls back to the second one.
	static JSONObject get(String primary, String fallback, Reader reader) throws Exception {
		Exception failure = null;
		// Between attempts it sleeps at least 500 ms and then 1000 ms, or longer if Retry-After
		// asks, and it never sleeps after the third attempt. For example, Retry-After of 5 on the
		// first failure gives a 5000 ms wait.
		for (int attempt = 0; attempt < 3; attempt++) {
			try {
				return reader.get(primary);
			} catch (Exception exception) {
				failure = exception;
				if (certificateFailure(failure))
					throw failure;
				boolean unavailable = failure instanceof Unavailable;
				// Any other exception, such as a non-retryable status or a JSON parse error, ends
				// retrying and moves straight to the fallback.
				if (!unavailable && !(failure instanceof SocketTimeoutException)
						&& !(failure instanceof UnknownHostException)
						&& !(failure instanceof SocketException)
						&& !(failure instanceof SSLException)
						&& !(failure instanceof EOFException))
					break;
				long wait = unavailable
						? Math.max(0, ((Unavailable) failure).retryAt - System.currentTimeMillis()) : 0;
				// A wait over one minute, including one derived from Long.MAX_VALUE, abandons the
				// primary.
				if (wait > 60000)
					break;
				if (attempt < 2)
					Thread.sleep(Math.max(wait, (attempt + 1) * 500L));
			}
		}
		// With no fallback, the last primary failure is rethrown; a fallback failure propagates
		// unchanged.
		if (fallback.isEmpty())
			throw failure;
		return reader.get(fallback);
	}

	/**
	 * Walks the cause chain, and the identity set ends the walk if the chain loops.
	 */
	private static boolean certificateFailure(Throwable failure) {
		Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
		while (failure != null && seen.add(failure)) {
			if (failure instanceof CertificateException || failure instanceof SSLPeerUnverifiedException)
				return true;
			failure = failure.getCause();
		}
		return false;
	}

	/**
	 * Marks HTTP statuses that are treated as retryable. retryAt is an epoch-millisecond time, and
	 * 0 means no requested wait.
	 */
	private static final class Unavailable extends IOException {

		final long retryAt;

		Unavailable(long retryAt) {
			super("更新服务暂不可用，请稍后重试");
			this.retryAt = retryAt;
		}
	}

	// Parses a Retry-After header given either in seconds or as an HTTP date.
	private static long retryAt(String header) {
		if (header == null)
			return 0;
		try {
			long seconds = Long.parseLong(header.trim());
			// More than 60 seconds maps to Long.MAX_VALUE so the caller stops retrying. For
			// example, "30" yields now+30000, and a negative value yields now.
			if (seconds > 60)
				return Long.MAX_VALUE;
			return System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
		} catch (NumberFormatException ignored) {
		}
		try {
			return ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME)
					.toInstant().toEpochMilli();
		} catch (DateTimeException ignored) {
			// An unparseable header yields 0, meaning no extra wait.
			return 0;
		}
	}

	static JSONObject read(HttpsURLConnection connection) throws Exception {
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		// Redirects are not followed, so a 3xx status becomes a plain IOException and is not
		// retried.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setRequestProperty("Accept", "application/json");
		long deadline = System.nanoTime() + 12_000_000_000L;
		// The timed disconnect breaks a blocked getResponseCode or read after 12 seconds. The
		// deadline checks catch a slow body whose individual reads each stay within the read
		// timeout.
		ScheduledFuture<?> timeout = TIMER.schedule(connection::disconnect, 12, TimeUnit.SECONDS);
		try {
			int code = connection.getResponseCode();
			if (code != 200) {
				if (code == 403 || code == 404 || code == 408
						|| code == 429 || code >= 500 && code <= 599)
					throw new Unavailable(retryAt(connection.getHeaderField("Retry-After")));
				throw new IOException("更新服务暂不可用，请稍后重试");
			}
			try (InputStream input = connection.getInputStream();
					ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[2048];
				int length;
				while ((length = input.read(buffer)) != -1) {
					if (System.nanoTime() > deadline)
						throw new SocketTimeoutException("检查更新超时");
					// Checked before writing, so the buffer never exceeds 64 KiB.
					if (raw.size() + length > 64 * 1024)
						throw new IOException("更新清单过大");
					raw.write(buffer, 0, length);
				}
				if (System.nanoTime() > deadline)
					throw new SocketTimeoutException("检查更新超时");
				// REPORT makes malformed bytes throw instead of being replaced.
				CharBuffer text = StandardCharsets.UTF_8.newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(raw.toByteArray()));
				return new JSONObject(text.toString());
			}
		} finally {
			// Cancels the timer without interrupting it, and disconnect runs on every path.
			timeout.cancel(false);
			connection.disconnect();
		}
	}
}
