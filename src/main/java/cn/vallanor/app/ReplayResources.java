/*
 * Copies the installed game's arm64 native libraries out of its base APK into a private per-build
 * directory and decides whether that copy still matches the current install. startForOwner records
 * a new generation and phase in SharedPreferences and queues prepare on a single-thread executor.
 * prepare copies and hashes each library into a staging directory, writes ready.json, and renames
 * the directory into place. snapshot checks ready.json against the live install on every query, so
 * callers never get a stale copy. A static lock guards the preparing flag, the holder count and
 * every phase or generation change, so files in use are never replaced.
 */
package cn.vallanor.app;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReplayResources {
	/**
	 * Free space needed beyond the expected library bytes before copying starts.
	 */
	public static final long SPACE_RESERVE_BYTES = 2L * 1024 * 1024 * 1024;

	/**
	 * Written into ready.json and into installed_format; snapshot rejects any other value, and
	 * stopLegacyDownloads resets the preferences once when the stored value differs.
	 */
	private static final int FORMAT = 2;
	/**
	 * Guards preparing, preparations and the phase and generation transitions shared by the worker
	 * thread and caller threads.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Preparations and legacy cleanups run one at a time in submission order; prepareAndWait
	 * relies on this ordering to wait for an earlier preparation.
	 */
	private static final ExecutorService FILES = Executors.newSingleThreadExecutor();

	/**
	 * Set after startForOwner commits and queues a preparation, and cleared only in prepare's
	 * finally block, so at most one preparation is queued per process.
	 */
	private static boolean preparing;
	/**
	 * Holders from beginPreparation not yet released by endPreparation; while positive, start and
	 * clear refuse to touch the files.
	 */
	private static int preparations;
	private final Context context;
	private final SharedPreferences state;

	/**
	 * stopLegacyDownloads runs before recover, so after a format change the cleared preferences
	 * leave recover nothing to rewrite.
	 */
	public ReplayResources(Context context) {
		this.context = context.getApplicationContext();
		state = this.context.getSharedPreferences("replay-resources", Context.MODE_PRIVATE);
		stopLegacyDownloads();
		recover(null);
	}

	private static File root(Context context) throws Exception {
		var data = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
		return new File(new File(data), "files/replay/installed");
	}

	/**
	 * AtomicFile.openRead restores a backup left by an interrupted write before reading; the 64
	 * KiB limit is passed to ReplayHotCatalog.read.
	 */
	private static JSONObject read(File value) throws Exception {
		var load = new AtomicFile(value);
		try (var input = load.openRead()) {
			return new JSONObject(new String(ReplayHotCatalog.read(input, 64 * 1024),
					StandardCharsets.UTF_8));
		}
	}

	/**
	 * On any failure failWrite discards the partial output and the exception propagates, so the
	 * target keeps its earlier content or stays absent.
	 */
	private static void write(File target, JSONObject value) throws Exception {
		var file = new AtomicFile(target);
		var output = file.startWrite();
		try {
			output.write(value.toString().getBytes(StandardCharsets.UTF_8));
			file.finishWrite(output);
		} catch (Exception used) {
			file.failWrite(output);
			throw used;
		}
	}

	private static String componentSha256(Context context) throws Exception {
		return configuration(context).getString("component_sha256");
	}

	public static String engine(Context context) throws Exception {
		return configuration(context).getString("engine");
	}

	/**
	 * Reopened on every call, so engine and componentSha256 each read the asset again.
	 */
	static JSONObject configuration(Context context) throws Exception {
		try (var input = context.getApplicationContext().getAssets().open("replay-config.json")) {
			return new JSONObject(new String(ReplayHotCatalog.read(input, 16 * 1024),
					StandardCharsets.UTF_8));
		}
	}

	/**
	 * Any state not listed here, ready included, gets the generic unreadable-files message.
	 */
	public static String unavailable(InstalledGame.State result) {
		return switch (result) {
			case MISSING -> "观看回放需要安装国服《皇室战争》";
			case UNSUPPORTED -> "当前游戏版本尚未适配，请等待营地更新";
			case UNVERIFIED -> "无法确认是官方安装包，请从官方入口安装";
			default -> "官方游戏安装文件无法读取，请重新检查";
		};
	}

	/**
	 * The message is empty when the install is ready.
	 */
	public static JSONObject gameStatus(Context context) throws Exception {
		var result = InstalledGame.check(context);
		return new JSONObject().put("state", result.state.name().toLowerCase(Locale.ROOT))
				.put("message", result.ready() ? "" : unavailable(result.state));
	}

	/**
	 * Stricter than snapshot: besides checking sizes, it requires each library to be non-writable
	 * and to match the SHA-256 recorded when it was prepared.
	 */
	public static InstalledGame.Result verifyInstalled(Context context) throws Exception {
		var result = InstalledGame.verify(context);
		if (!result.ready()) {
			throw new IOException(unavailable(result.state));
		}
		var cache = snapshot(context);
		if (cache == null) {
			throw new IOException("本机回放资源已变化，请重新准备");
		}
		var libraries = cache.resource.getJSONArray("libraries");
		for (var index = 0; index < libraries.length(); index++) {
			var library = libraries.getJSONObject(index);
			var target = new File(cache.runtime, "libs/" + library.getString("name"));
			// A writable file means the read-only flag set by prepare was lost or the file was
			// replaced.
			if (!target.isFile() || Files.isSymbolicLink(target.toPath()) || target.canWrite()
					|| !library.getString("sha256").equals(InstalledGame.FILE_SHA256.sha256(target))) {
				throw new IOException("本机回放文件校验失败，请重新准备");
			}
		}
		return result;
	}

	/**
	 * Takes a fresh snapshot after verification; if the install changed between the two reads,
	 * this throws instead of returning a stale copy.
	 */
	public static Snapshot verifiedBase(Context context) throws Exception {
		verifyInstalled(context);
		var value = snapshot(context);
		if (value == null) {
			throw new IOException("本机回放资源已变化，请重新准备");
		}
		return value;
	}

	/**
	 * Returns null instead of throwing on any mismatch. ready.json must match the format, the
	 * content hash, the component hash from the assets, the canonical APK path and lastUpdateTime.
	 * A game update changes lastUpdateTime and invalidates the copy even when baseId stays the
	 * same.
	 */
	private static Snapshot snapshot(Context context) throws Exception {
		var result = InstalledGame.check(context);
		if (!result.ready()) {
			return null;
		}
		var runtime = new File(root(context), result.entry.baseId());
		var readyFile = new File(runtime, "ready.json");
		// A symlinked runtime directory is refused, so the copy cannot resolve outside the private
		// root.
		if (!readyFile.isFile() || Files.isSymbolicLink(runtime.toPath())) {
			return null;
		}
		var value = read(readyFile);
		var observation = InstalledGame.observe(context);
		if (observation == null || value.optInt("format") != FORMAT
				|| !result.entry.contentSha256.equals(value.optString("contentSha256"))
				|| !componentSha256(context).equals(value.optString("component_sha256"))
				|| !observation.baseApk.getCanonicalPath().equals(value.optString("archive"))
				|| observation.lastUpdateTime != value.optLong("lastUpdateTime", -1L)) {
			return null;
		}
		var libraries = value.getJSONArray("libraries");
		// The upper bound matches prepare, which rejects a 129th library.
		if (libraries.length() < 1 || libraries.length() > 128) {
			return null;
		}
		for (var index = 0; index < libraries.length(); index++) {
			var library = libraries.getJSONObject(index);
			var name = library.getString("name");
			// The pattern allows no slash, so a recorded name cannot point outside libs/.
			if (!name.matches("lib[A-Za-z0-9_.+-]+\\.so")) {
				return null;
			}
			var file = new File(runtime, "libs/" + name);
			if (!file.isFile() || Files.isSymbolicLink(file.toPath())
					|| file.length() != library.getLong("bytes")) {
				return null;
			}
		}
		return new Snapshot(value, observation.baseApk, runtime);
	}

	/**
	 * A successful return must be followed by exactly one endPreparation, otherwise start and
	 * clear stay blocked. It fails while a preparation runs, so a holder never gets files that are
	 * about to be replaced.
	 */
	public static Snapshot beginPreparation(Context context) throws Exception {
		synchronized (LOCK) {
			if (preparing) {
				throw new IOException("资源正在准备，请稍后重试");
			}
			var value = snapshot(context);
			if (value == null) {
				throw new IOException("回放资源尚未准备完成");
			}
			preparations++;
			return value;
		}
	}

	/**
	 * An unmatched call throws instead of letting the count go negative.
	 */
	public static void endPreparation() {
		synchronized (LOCK) {
			if (preparations <= 0) {
				throw new IllegalStateException("回放准备占用不匹配");
			}
			preparations--;
		}
	}

	public static JSONObject ready(Context context) throws Exception {
		synchronized (LOCK) {
			var value = snapshot(context);
			return value == null ? null : value.resource;
		}
	}

	public static File readyArchive(Context context) throws Exception {
		synchronized (LOCK) {
			var value = snapshot(context);
			if (value == null) {
				throw new IOException("回放资源尚未准备完成");
			}
			return value.archive;
		}
	}

	public static File runtimeDirectory(Context context) throws Exception {
		synchronized (LOCK) {
			var value = snapshot(context);
			if (value == null) {
				throw new IOException("回放资源尚未准备完成");
			}
			return value.runtime;
		}
	}

	public static boolean playing(Context context) {
		return playing(context, 0);
	}

	/**
	 * Owner 0 matches any ":replay" process of this uid; a nonzero owner matches only that pid.
	 * Example: owner 1234 and a replay process with pid 5678 give false.
	 */
	public static boolean playing(Context context, int owner) {
		var activity = context.getSystemService(ActivityManager.class);
		var processes = activity == null ? null : activity.getRunningAppProcesses();
		// Without a process list, assume the replay process may be running.
		if (processes == null) {
			return true;
		}
		var process = context.getPackageName() + ":replay";
		for (var item : processes) {
			if (item.uid == android.os.Process.myUid() && (owner == 0 || item.pid == owner)
					&& process.equals(item.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Holds the results of one validated read: the ready.json content, the base APK and the
	 * per-build runtime directory.
	 */
	public static final class Snapshot {
		public final JSONObject resource;
		public final File archive;
		public final File runtime;

		private Snapshot(JSONObject resource, File archive, File runtime) {
			this.resource = resource;
			this.archive = archive;
			this.runtime = runtime;
		}
	}

	/**
	 * This class writes "", verifying, preparing, ready, failed or cancelled.
	 */
	public String phase() {
		return state.getString("phase", "");
	}

	public String error() {
		return state.getString("error", "");
	}

	/**
	 * Written with apply for each chunk during copying, so it can lag behind the real count.
	 */
	public long received() {
		return state.getLong("received", 0);
	}

	/**
	 * The describe byte count stored when the preparation started.
	 */
	public long total() {
		return state.getLong("bytes", 0);
	}

	public boolean canPrepare() {
		try {
			return InstalledGame.check(context).ready();
		} catch (Exception used) {
			return false;
		}
	}

	public boolean canFinishLocally() {
		return canPrepare();
	}

	public boolean verified() {
		try {
			return ready(context) != null;
		} catch (Exception used) {
			return false;
		}
	}

	/**
	 * Sums the declared uncompressed sizes of the native entries, and Math.addExact throws on
	 * overflow. A total of zero or above 256 MiB is rejected. bytes and runtimeBytes carry the
	 * same value.
	 */
	public JSONObject describe() throws Exception {
		var install = InstalledGame.check(context);
		if (!install.ready()) {
			throw new IOException(unavailable(install.state));
		}
		long runtime = 0;
		try (var apk = new ZipFile(InstalledGame.observe(context).baseApk)) {
			var entries = apk.entries();
			while (entries.hasMoreElements()) {
				var entry = entries.nextElement();
				if (nativeEntry(entry)) {
					runtime = Math.addExact(runtime, entry.getSize());
				}
			}
		}
		if (runtime <= 0 || runtime > 256L * 1024 * 1024) {
			throw new IOException("官方游戏文件清单无法读取");
		}
		return new JSONObject().put("bytes", runtime).put("runtimeBytes", runtime)
				.put("local", true);
	}

	/**
	 * Only files directly under lib/arm64-v8a/ count, because the name pattern allows no slash.
	 */
	private static boolean nativeEntry(ZipEntry entry) {
		return !entry.isDirectory()
				&& entry.getName().matches("lib/arm64-v8a/lib[A-Za-z0-9_.+-]+\\.so");
	}

	public void start(boolean allowMobileData) throws Exception {
		startForOwner(false, null);
	}

	void start(boolean allowMobileData, Analytics.Flow flow) throws Exception {
		startForOwner(false, flow);
	}

	/**
	 * Returns the new generation, or -1 when a preparation is already queued or a valid copy
	 * exists. describe runs before the commit, so a bad manifest leaves the state untouched, and
	 * preparing is set only after the commit succeeds. Example: stored generation 4 becomes 5; a
	 * later cancel moves it to 6, and the task then stops.
	 */
	long startForOwner(boolean allowMobileData, Analytics.Flow flow) throws Exception {
		synchronized (LOCK) {
			if (preparing) {
				return -1;
			}
			if (preparations > 0 || playing(context)) {
				throw new IOException("回放正在使用资源，请稍后重试");
			}
			if (ready(context) != null) {
				return -1;
			}
			var generation = state.getLong("generation", 0) + 1;
			var resources = describe();
			if (!state.edit().putLong("generation", generation).putString("phase", "verifying")
					.putString("key", InstalledGame.check(context).entry.contentSha256)
					.putString("analytics_flow", flow == null ? "" : flow.id).putLong("bytes",
							resources.getLong("bytes")).putLong("received", 0).remove("error")
					.commit()) {
				throw new IOException("准备状态保存失败");
			}
			preparing = true;
			FILES.execute(() -> prepare(generation));
			return generation;
		}
	}

	/**
	 * Blocks until the preparation finishes. When startForOwner returns -1 because one is already
	 * queued, the empty task below still waits for it.
	 */
	void prepareAndWait() throws Exception {
		InstalledGameCatalog.refresh(context);
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException();
		}
		if (ready(context) != null) {
			return;
		}
		var generation = startForOwner(false, null);
		try {
			// Waits for every task queued before this one, including the preparation.
			FILES.submit(() -> {
			}).get();
			if (ready(context) == null) {
				throw new IOException(error().isEmpty() ? "本机准备未完成，请重试" : error());
			}
		} catch (InterruptedException failure) {
			// Only a generation this call started is cancelled; with -1 the other caller's run
			// keeps going.
			if (generation >= 0) {
				cancelIfGeneration(generation);
			}
			// get cleared the interrupt status when it threw, so it is set again before
			// rethrowing.
			Thread.currentThread().interrupt();
			throw failure;
		}
	}

	/**
	 * Any cancel or any new start changes the stored generation, so a task that no longer owns the
	 * state sees true here.
	 */
	private boolean cancelled(long generation) {
		return state.getLong("generation", 0) != generation;
	}

	/**
	 * The check and the write happen under one lock, so a later phase cannot overwrite a
	 * concurrent cancel.
	 */
	private void stage(long generation, String value) throws IOException {
		synchronized (LOCK) {
			if (cancelled(generation)) {
				throw new InterruptedIOException();
			}
			if (!state.edit().putString("phase", value).commit()) {
				throw new IOException("准备状态保存失败");
			}
			AnalyticsFlows.recoverLater(context);
		}
	}

	/**
	 * Staging stays non-null until the rename succeeds, so the finally block removes it on every
	 * failure. A failure records failed only if this generation is still current, so a cancelled
	 * run keeps its cancelled phase.
	 */
	private void prepare(long generation) {
		File staging = null;
		Throwable failure = null;
		try {
			var result = InstalledGame.verify(context);
			if (!result.ready()) {
				throw new IOException(unavailable(result.state));
			}
			var observation = InstalledGame.observe(context);
			var parent = root(context);
			if (!parent.isDirectory() && !parent.mkdirs()) {
				throw new IOException("本机准备目录不可用");
			}
			// Example: with 100 MiB of libraries, about 2 GiB plus 100 MiB must be free.
			if (new StatFs(parent.getPath()).getAvailableBytes()
					< total() + SPACE_RESERVE_BYTES) {
				throw new IOException("空间不足，请清理后重试");
			}
			// Libraries are copied into a staging directory and renamed into place when complete.
			staging = new File(parent, result.entry.baseId() + ".staging");
			// Clears what an earlier interrupted run left behind.
			remove(staging, parent);
			if (!staging.mkdir()) {
				throw new IOException("本机准备目录不可用");
			}
			var libs = new File(staging, "libs");
			if (!libs.mkdir()) {
				throw new IOException("本机准备目录不可用");
			}
			stage(generation, "preparing");
			var libraries = new JSONArray();
			var names = new HashSet<String>();
			long copied = 0;
			try (var apk = new ZipFile(observation.baseApk)) {
				var entries = apk.entries();
				while (entries.hasMoreElements()) {
					var entry = entries.nextElement();
					if (!nativeEntry(entry)) {
						continue;
					}
					// Each entry may be at most 128 MiB and the list at most 128 entries, the same
					// bound snapshot enforces.
					if (entry.getSize() <= 0 || entry.getSize() > 128L * 1024 * 1024
							|| libraries.length() >= 128) {
						throw new IOException("游戏原库清单异常");
					}
					var name = entry.getName().substring("lib/arm64-v8a/".length());
					if (!names.add(name)) {
						throw new IOException("游戏原库清单重复");
					}
					var target = new File(libs, name);
					long length = 0;
					try (var input = apk.getInputStream(entry);
							var output = new FileOutputStream(target)) {
						var buffer = new byte[64 * 1024];
						int read;
						while ((read = input.read(buffer)) != -1) {
							if (cancelled(generation)) {
								throw new InterruptedIOException();
							}
							length += read;
							copied += read;
							// Stops an entry that inflates past its declared size, and stops the
							// running sum from passing the total recorded at start.
							if (length > entry.getSize() || copied > total()) {
								throw new IOException("游戏原库大小异常");
							}
							output.write(buffer, 0, read);
							state.edit().putLong("received", copied).apply();
						}
						// Syncs before closing, so the data is on disk before hashing and the
						// rename.
						output.getFD().sync();
					}
					// verifyInstalled later checks this read-only flag through canWrite.
					if (length != entry.getSize() || !target.setReadOnly()) {
						throw new IOException("游戏原库保存未完成");
					}
					libraries.put(new JSONObject().put("name", name).put("bytes", length)
							.put("sha256", InstalledGame.FILE_SHA256.sha256(target)));
				}
			}
			// The core library's hash must equal the one the install entry expects.
			if (!result.entry.libgSha256.equals(InstalledGame.FILE_SHA256
					.sha256(new File(libs, "libg.so")))) {
				throw new IOException("游戏原库校验失败");
			}
			stage(generation, "verifying");
			// Observes the install again, so an update that happened during the copy is caught.
			var current = InstalledGame.observe(context);
			if (current == null || !observation.baseApk.equals(current.baseApk)
					|| observation.lastUpdateTime != current.lastUpdateTime
					|| !InstalledGame.verify(context).ready()) {
				throw new IOException("官方游戏已变化，请重新准备");
			}
			// These fields include every value snapshot later compares.
			var metadata = new JSONObject().put("format", FORMAT).put("source", "installed")
					.put("id", result.entry.baseId()).put("contentSha256", result.entry.contentSha256)
					.put("coreSha256", result.entry.libgSha256)
					.put("engine", engine(context))
					.put("component_sha256", componentSha256(context))
					.put("bytes", observation.baseApk.length()).put("runtimeBytes", copied)
					.put("archive", observation.baseApk.getCanonicalPath())
					.put("lastUpdateTime", observation.lastUpdateTime)
					.put("fingerprint", result.entry.contentFingerprint)
					.put("libraries", libraries);
			write(new File(staging, "ready.json"), metadata);
			// The last cancellation check and the swap share the lock with snapshot readers. The
			// old directory is deleted first, because a rename onto a non-empty directory fails.
			synchronized (LOCK) {
				if (cancelled(generation)) {
					throw new InterruptedIOException();
				}
				var runtime = new File(parent, result.entry.baseId());
				remove(runtime, parent);
				if (!staging.renameTo(runtime)) {
					throw new IOException("本机资源提交未完成");
				}
				state.edit().putString("phase", "ready").putLong("received", copied).commit();
			}
			try {
				// A cleanup failure does not fail the preparation.
				clearLegacyFiles();
			} catch (Exception used) {
				Log.w("CRReplay", "legacy cleanup pending");
			}
			try {
				// After the rename the staging path normally no longer exists, and remove does
				// nothing for a missing path.
				remove(staging, root(context));
			} catch (Exception ignored) {
			}
			staging = null;
		} catch (Exception used) {
			try {
				synchronized (LOCK) {
					if (!cancelled(generation)) {
						state.edit().putString("phase", "failed")
								.putString("error", readable(used, "本机准备未完成，请重试")).commit();
					}
				}
			} catch (Throwable stageFailure) {
				failure = stageFailure;
			}
		} catch (Throwable stageFailure) {
			failure = stageFailure;
		} finally {
			if (staging != null) {
				try {
					remove(staging, root(context));
				} catch (Exception ignored) {
				}
			}
			// Always cleared, even after an Error, so a later start can run.
			synchronized (LOCK) {
				preparing = false;
			}
		}
		AnalyticsFlows.recoverLater(context);
		if (failure != null) {
			// A non-Exception throwable such as an Error is rethrown on the executor thread, but
			// only after the state and the staging directory are settled.
			throw rethrow(failure);
		}
	}

	/**
	 * Building an instance also runs the format check and the recovery; the cleanup is then queued
	 * behind any pending preparation.
	 */
	public static void clearLegacyLater(Context context) {
		var resources = new ReplayResources(context);
		FILES.execute(() -> {
			try {
				resources.clearLegacyFiles();
			} catch (Exception ignored) {
				Log.w("CRReplay", "legacy cleanup pending");
			}
		});
	}

	/**
	 * Does nothing until a valid new copy exists, and does nothing again once the flag is set.
	 */
	private void clearLegacyFiles() throws Exception {
		if (state.getBoolean("legacy_cleaned", false) || snapshot(context) == null) {
			return;
		}
		var files = root(context).getParentFile();
		// Legacy files stay while an old run record is still present.
		for (var name : Arrays.asList("active-run.json", "active-run.json.bak",
				"active-run.json.new")) {
			if (new File(files, name).exists()) {
				return;
			}
		}
		for (var name : Arrays.asList("runtime", "hot", "resources.json", "resources.json.bak",
				"resources.json.new")) {
			remove(new File(files, name), files);
		}
		// From external storage, only entries that match the pack-name pattern are deleted.
		var legacy = context.getExternalFilesDir("replay-resources");
		var entries = legacy == null ? null : legacy.listFiles();
		if (entries != null) {
			for (var entry : entries) {
				if (entry.getName().matches("[A-Za-z0-9_.-]{1,100}-[0-9a-f]{64}\\.pack(\\..*)?")) {
					remove(entry, legacy);
				}
			}
		}
		// The flag is set only after every removal succeeds, so an earlier throw leaves it unset
		// and a later call retries.
		if (!state.edit().putBoolean("legacy_cleaned", true).commit()) {
			throw new IOException("旧资源清理状态保存失败");
		}
	}

	/**
	 * Runs once per format. It cancels a scheduled job and any recorded download, then clears
	 * every preference and restarts the generation at 1.
	 */
	private void stopLegacyDownloads() {
		synchronized (LOCK) {
			if (state.getInt("installed_format", 0) == FORMAT) {
				return;
			}
			var jobs = context.getSystemService(JobScheduler.class);
			if (jobs != null) {
				jobs.cancel(7415);
			}
			var active = state.getLong("download_id", -1);
			var downloads = context.getSystemService(DownloadManager.class);
			if (downloads != null && active >= 0) {
				downloads.remove(active);
			}
			state.edit().clear().putInt("installed_format", FORMAT)
					.putLong("generation", 1).commit();
		}
	}

	/**
	 * A preparing or verifying phase with no task running in this process is left from a run that
	 * ended early, so it is marked cancelled. The callback runs outside the lock.
	 */
	public void recover(Runnable onRecovered) {
		synchronized (LOCK) {
			if (!preparing && ("preparing".equals(phase()) || "verifying".equals(phase()))) {
				state.edit().putString("phase", "cancelled").commit();
			}
		}
		if (onRecovered != null) {
			onRecovered.run();
		}
	}

	/**
	 * Removes everything under the root, staging directories included. requireNonNull throws if
	 * the directory cannot be listed.
	 */
	public void clear() throws Exception {
		synchronized (LOCK) {
			if (preparing || preparations > 0 || playing(context)) {
				throw new IOException("回放正在使用资源，请稍后重试");
			}
			var parent = root(context);
			if (parent.isDirectory()) {
				for (var item : Objects.requireNonNull(parent.listFiles())) {
					remove(item, parent);
				}
			}
			state.edit().putString("phase", "").commit();
		}
	}

	/**
	 * The prefix includes a trailing separator, so the parent itself and siblings such as
	 * installed-old are rejected. Symlinks are deleted but never followed, so a link cannot lead
	 * the deletion outside.
	 */
	static void remove(File target, File parent) throws IOException {
		if (!target.getAbsolutePath().startsWith(parent.getAbsolutePath() + File.separator)) {
			throw new IOException("拒绝清理回放目录之外的文件");
		}
		if (Files.isSymbolicLink(target.toPath())) {
			if (!target.delete()) {
				throw new IOException("回放链接清理失败");
			}
			return;
		}
		if (target.isDirectory()) {
			var children = target.listFiles();
			if (children == null) {
				throw new IOException("回放目录读取失败");
			}
			for (var child : children) {
				remove(child, parent);
			}
		}
		if (target.exists() && !target.delete()) {
			throw new IOException("回放文件清理失败");
		}
	}

	/**
	 * Cancels only while this generation is current, so a caller cannot cancel a newer run.
	 */
	boolean cancelIfGeneration(long generation) {
		synchronized (LOCK) {
			if (state.getLong("generation", 0) != generation) {
				return false;
			}
			cancel();
			return true;
		}
	}

	/**
	 * Raising the generation makes a running task's next cancelled check true, at the next chunk
	 * or phase. The old value is kept for observation.
	 */
	public void cancel() {
		synchronized (LOCK) {
			var current = state.getLong("generation", 0);
			state.edit().putLong("cancelled_generation", current).putLong("generation",
					current + 1).putString("phase", "cancelled").commit();
			AnalyticsFlows.recoverLater(context);
		}
	}

	/**
	 * Returns null before any start, or when the phase says ready but the copy no longer checks
	 * out. Example: cancelling generation 5 stores 6 and keeps 5 as cancelled_generation, so 5 is
	 * reported.
	 */
	JSONObject observation() throws Exception {
		var source = state.getString("key", "");
		if (source.isEmpty() || "ready".equals(phase()) && ready(context) == null) {
			return null;
		}
		return new JSONObject().put("source", "installed").put("key", source).put("phase", phase())
				.put("flow", state.getString("analytics_flow", "")).put("generation", "cancelled".equals(phase())
						? state.getLong("cancelled_generation", state.getLong("generation", 1))
						: state.getLong("generation", 1));
	}

	void transfer(Runnable onRecovered) {
		recover(onRecovered);
	}

	/**
	 * Any Han character marks the message as user-facing; English library messages fall back to
	 * the given text.
	 */
	static String readable(Exception failure, String fallback) {
		var message = failure.getMessage();
		if (message == null) {
			return fallback;
		}
		// Only messages containing Chinese text are shown to the user.
		for (var index = 0; index < message.length(); index++) {
			if (Character.UnicodeScript.of(message.charAt(index))
					== Character.UnicodeScript.HAN) {
				return message;
			}
		}
		return fallback;
	}

	/**
	 * Always false: preparation here copies from the installed APK and uses no network.
	 */
	boolean mobileAllowed() {
		return false;
	}

	static boolean networkFailure(Exception used) {
		return false;
	}

	public boolean errorNetwork() {
		return false;
	}

	public boolean hasPartialDownload() {
		return false;
	}

	static void pauseDownload() {
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
		// The unchecked cast is erased at run time, so the original throwable leaves unchanged,
		// and the caller's throw statement is never reached.
		throw (T) failure;
	}
}
