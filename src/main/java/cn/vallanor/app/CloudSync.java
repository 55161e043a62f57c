/*
 * Connects the app's local battle history to a cloud archive service. Records and replays are
 * first queued as payloads in the CloudPending database by enqueue, enqueueReplay and migrate.
 * Then flush drains that queue one task at a time: it resolves or creates the archive for each
 * account, posts batches or replay bodies, and checks each receipt before acknowledging the task.
 * Every network step is tied to a ProductSession captured under ProductSession.LOCK. When a
 * generation string is supplied, that session is re-checked against the live one, so work stops
 * once the login changes. Read paths page through battles and statistics, preferring server-side
 * mode filtering and falling back to filtering raw pages on the client.
 */
package cn.vallanor.app;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CloudSync {
	/**
	 * Upper bound on raw pages the statistics fallback will read; at 100 records per page this
	 * caps it near 100,000 records before it fails.
	 */
	static final int MAX_STATISTICS_PAGES = 1000;
	/**
	 * Upper bound on pages legacyPage reads to fill one filtered page; once reached it returns
	 * what it has, together with the provider's cursor.
	 */
	private static final int MAX_LEGACY_PAGES = 8;
	/**
	 * Set by testEndpoint and volatile, so api sees a value written on another thread without
	 * locking; when non-null it replaces the bundled config entirely.
	 */
	private static volatile String testEndpoint;
	/**
	 * Cache for capabilities: capabilityValue holds the upload_capabilities object fetched for the
	 * endpoint:user:token string kept here, and both are only touched inside the synchronized
	 * capabilities method.
	 */
	private static String capabilityScope = "";
	private static JSONObject capabilityValue;

	/**
	 * Signals that the paging or revision state a query relied on no longer holds and the caller
	 * must reload from the start; needsRestart treats it like an HTTP 409.
	 */
	static final class QueryRestart extends IOException {
		QueryRestart() { super("查询范围已更新，请重新加载"); }
	}

	static void wake(Context context) { UploadJob.upload(context); }

	static void testEndpoint(String url) { testEndpoint = url; }

	/**
	 * Resolves the service base URL: the test override if set, otherwise api_url read from the
	 * bundled cloud-config.json asset, with 4096 passed as the read limit. A missing asset or key
	 * surfaces as an exception, which enabled relies on.
	 */
	static CloudApi api(Context context) throws Exception {
		String override = testEndpoint;
		if (override != null) return new CloudApi(override);
		try(InputStream input = context.getApplicationContext().getAssets().open("cloud-config.json")) {
			return new CloudApi(new JSONObject(QqLoginActivity.read(input, 4096)).getString("api_url"));
		}
	}

	/**
	 * Reports whether a cloud endpoint can be configured at all, by attempting api and treating
	 * any exception as disabled; it makes no network call.
	 */
	static boolean enabled(Context context) {
		try { api(context); return true; }
		catch(Exception ignored) { return false; }
	}

	/**
	 * Loads the stored session for the configured base URL and returns it only when valid() holds,
	 * otherwise null; callers that require a login use session instead.
	 */
	static ProductSession currentSession(Context context) throws Exception {
		ProductSession session = ProductSession.load(context, api(context).base);
		return session != null && session.valid() ? session : null;
	}

	static ProductSession session(Context context) throws Exception {
		ProductSession session = currentSession(context);
		if(session == null) throw new IOException("请先登录皇室营地云端账号，游戏授权仍保留在本机");
		return session;
	}

	/**
	 * Persists the last upload summary with its user, endpoint and time in the cloud-state
	 * preferences; commit is synchronous, so the state is on disk when flush returns.
	 */
	static void status(Context context, ProductSession session, String text) {
		context.getSharedPreferences("cloud-state", Context.MODE_PRIVATE).edit()
			.putString("user", session.user)
			.putString("endpoint", session.endpoint)
			.putString("status", text)
			.putLong("changed", System.currentTimeMillis())
			.commit();
	}

	/**
	 * Builds one upload record; played is passed in so callers can derive it (enqueue subtracts
	 * ageSeconds from observed, migrate passes the stored time). replay_reference is added only
	 * when both replayId and replayVersion exist, and it joins the first three version parts with
	 * dots, for example {1,2,3} becomes 1.2.3.
	 */
	static JSONObject record(BattleRecord record, long observed, long played) throws Exception {
		JSONObject result = new JSONObject()
			.put("record_id", record.id).put("observed_at_ms", observed)
			.put("estimated_played_ms", played).put("own_slot", record.ownSlot)
			.put("raw", record.raw);
		if(record.replayId != null && record.replayVersion != null) result.put("replay_reference",
			new JSONObject().put("id", record.replayId).put("code", record.replayCode)
				.put("version", record.replayVersion[0] + "." + record.replayVersion[1]
					+ "." + record.replayVersion[2]));
		return result;
	}

	/**
	 * Manual enqueue for the signed-in user; session throws if nobody is logged in.
	 */
	static String enqueue(Context context, String account, String archive, List<BattleRecord> records, long observed) throws Exception {
		return enqueue(context, session(context), account, archive, records, observed, "manual");
	}

	static String enqueue(Context context, ProductSession session, String account, String archive, List<BattleRecord> records, long observed, String source) throws Exception {
		return enqueue(context, session, account, archive, records, observed, source, null);
	}

	static String enqueue(Context context, ProductSession session, String account, String archive,
			List<BattleRecord> records, long observed, String source, Analytics.Flow flow) throws Exception {
		return enqueue(context, session, account, archive, records, observed, source, flow, ignored -> {});
	}

	/**
	 * Serializes all records into one schema-1 batch body before taking the lock. Inside
	 * ProductSession.LOCK and a single SQLite transaction it either reuses the batch id
	 * AnalyticsFlows.batch already holds for this flow, or adds a new batch task, its
	 * replay-backup tasks and the analytics save marker together, so they commit or roll back as a
	 * unit. Scheduling failures after commit are only traced, because the task is already durable.
	 */
	static String enqueue(Context context, ProductSession session, String account, String archive,
			List<BattleRecord> records, long observed, String source, Analytics.Flow flow,
			Consumer<String> announced) throws Exception {
		JSONArray array = new JSONArray();
		// Estimated played time is observed minus ageSeconds in milliseconds; for example,
		// observed 1,000,000 with ageSeconds 60 gives 940,000.
		for(BattleRecord record : records) array.put(record(record, observed, observed - record.ageSeconds * 1000L));
		byte[] body = Json.stringify(new JSONObject().put("schema", 1).put("source", source)
			.put("records", array)).getBytes(StandardCharsets.UTF_8);
		AnalyticsFlows.Sample sample = AnalyticsFlows.sample(context);
		String id;
		synchronized(ProductSession.LOCK) {
			try(CloudPending pending = new CloudPending(context)) {
				SQLiteDatabase db = pending.getReadableDatabaseForCheck();
				db.beginTransactionNonExclusive();
				try {
					// A non-empty id means this flow already saved its batch, so that id is
					// returned instead of inserting a second upload task for the same records.
					String recoveredId = AnalyticsFlows.batch(db, flow);
					if(recoveredId.isEmpty()) {
						id = CloudPending.addTo(db, session, account, archive, "batch", "", body, observed);
						ReplayBackup.enqueue(db, session, account, archive, records, observed);
						AnalyticsFlows.saved(db, flow, session, id, records.size(), sample);
					} else id = recoveredId;
					db.setTransactionSuccessful();
				} finally { db.endTransaction(); }
			}
		}
		// Runs only after the transaction has committed, so the consumer sees only ids that are
		// stored.
		announced.accept(id);
		try {
			Diagnostics.link(id);
			UploadJob.schedule(context);
			wake(context);
			// Analytics work is scheduled only for durable flows.
			if(flow != null && flow.durable) AnalyticsJob.schedule(context);
		} catch(RuntimeException local) {
			DiagnosticLog.Trace trace = DiagnosticLog.current();
			if(trace != null) trace.event("upload_wake_failed", 1);
		}
		return id;
	}

	/**
	 * Builds the same batch body as enqueue, tagged with source binding, but writes into a
	 * database and transaction the caller owns. It neither commits nor schedules an upload, so the
	 * caller must do both.
	 */
	static String enqueueBinding(Context context, SQLiteDatabase db, ProductSession session, String account,
			String archive, List<BattleRecord> records, long observed) throws Exception {
		JSONArray array = new JSONArray();
		for(BattleRecord record : records) array.put(record(record, observed, observed - record.ageSeconds * 1000L));
		String id = CloudPending.addTo(db, session, account, archive, "batch", "",
			Json.stringify(new JSONObject().put("schema", 1).put("source", "binding")
				.put("records", array)).getBytes(StandardCharsets.UTF_8), observed);
		ReplayBackup.enqueue(db, session, account, archive, records, observed);
		return id;
	}

	/**
	 * Queues a replay body and, in the same transaction, deletes any replay-fetch task for the
	 * same user, endpoint, account and record, since the body itself is now pending. Upload
	 * scheduling follows the commit, and its runtime failures are only traced.
	 */
	static String enqueueReplay(Context context, ProductSession session, String account, String archive, String id, byte[] content, long modified) throws Exception {
		String taskId;
		try(CloudPending pending = new CloudPending(context)) {
			SQLiteDatabase db = pending.getReadableDatabaseForCheck();
			db.beginTransactionNonExclusive();
			try {
				taskId = CloudPending.addTo(db, session, account, archive, "replay", id, content, modified);
				db.delete("pending", "user_id=? AND endpoint=? AND account=? AND "
					+ "record_id=? AND kind='replay-fetch'",
					new String[] { session.user, session.endpoint, account, id });
				db.setTransactionSuccessful();
			} finally { db.endTransaction(); }
		}
		try {
			Diagnostics.link(taskId);
			UploadJob.schedule(context);
			wake(context);
		} catch(RuntimeException local) {
			DiagnosticLog.Trace trace = DiagnosticLog.current();
			if(trace != null) trace.event("upload_wake_failed", 1);
		}
		return taskId;
	}

	static JSONObject archive(Context context, ProductSession session, String account, String name) throws Exception {
		return archive(context, session, account, name, true, null);
	}

	static JSONObject archive(Context context, ProductSession session, String account,
			String name, CancellationSignal cancellation) throws Exception {
		return archive(context, session, account, name, true, cancellation);
	}

	private static JSONObject archive(Context context, ProductSession session, String account,
			String name, boolean preferName) throws Exception {
		return archive(context, session, account, name, preferName, null);
	}

	private static JSONObject archive(Context context, ProductSession session, String account,
			String name, boolean preferName, CancellationSignal cancellation) throws Exception {
		return archive(context, session, account, name, preferName, cancellation, null);
	}

	/**
	 * Finds the cr_cn archive for the account, or creates one with a POST under name. With
	 * preferName, the first match is returned only if its name equals name; otherwise a new
	 * archive is created. With preferName false, as flush uses it, the first match is returned
	 * regardless of name. If there is no match, the archive is created only while AuthVault still
	 * holds credentials for the account; otherwise a 404 archive_not_found Failure is raised,
	 * which flush treats as blocked.
	 */
	private static JSONObject archive(Context context, ProductSession session, String account,
			String name, boolean preferName, CancellationSignal cancellation,
			String expectedBinding) throws Exception {
		JSONArray list = new CloudApi(session.endpoint, cancellation)
			.request("GET", "/v1/archives", null, session.token).getJSONArray("items");
		for(int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if(!"cr_cn".equals(item.optString("region")) || !account.equals(item.optString("game_account_id")))
				continue;
			// Only the first archive of this account is considered.
			if(!preferName || name.equals(item.optString("name"))) return item;
			break;
		}
		if(!preferName && new AuthVault(context, session).load(account) == null)
			throw new CloudApi.Failure(404, "archive_not_found");
		// In a bound flush the session is checked again right before the creating POST, so a
		// replaced login stops here instead of creating an archive.
		if(expectedBinding != null) requireBound(context, expectedBinding, session);
		JSONObject request = new JSONObject().put("region", "cr_cn")
			.put("game_account_id", account).put("name", name);
		return new CloudApi(session.endpoint, cancellation).request("POST", "/v1/archives", request, session.token);
	}

	/**
	 * Reads the last stored receipt for this user, endpoint and account; a missing entry yields an
	 * empty object, which matchesReceipt rejects.
	 */
	static JSONObject receipt(Context context, ProductSession session, String account) throws JSONException {
		return new JSONObject(context.getSharedPreferences("cloud-state", Context.MODE_PRIVATE)
			.getString("receipt:" + session.user + ":" + session.endpoint + ":" + account, "{}"));
	}

	/**
	 * True only when the receipt names the given non-empty batch and archive, has a positive
	 * commit time and non-negative counts; missing count fields default to -1 and so fail.
	 */
	static boolean matchesReceipt(JSONObject receipt, String batch, String archive) {
		return !batch.isEmpty() && !archive.isEmpty()
			&& batch.equals(receipt.optString("batch_id"))
			&& archive.equals(receipt.optString("archive_id"))
			&& receipt.optLong("committed_at_ms") > 0
			&& receipt.optInt("input_count", -1) >= 0
			&& receipt.optInt("inserted_count", -1) >= 0
			&& receipt.optInt("updated_count", -1) >= 0;
	}

	/**
	 * The two nulls select the overload taking a cancellation signal and an expected generation,
	 * so this runs an unbound, uncancellable flush.
	 */
	static int flush(Context context, boolean recover) throws Exception {
		return flush(context, recover, null, null);
	}

	static synchronized int flush(Context context, boolean recover, CancellationSignal cancellation) throws Exception {
		return flush(context, recover, cancellation, null, null);
	}

	static synchronized int flush(Context context, boolean recover, CancellationSignal cancellation,
			String expectedGeneration) throws Exception {
		return flush(context, recover, cancellation, expectedGeneration, null);
	}

	static synchronized int flush(Context context, boolean recover, CancellationSignal cancellation,
			String expectedGeneration, Callable<Void> beforeFirstBatch) throws Exception {
		return flush(context, recover, cancellation, expectedGeneration, beforeFirstBatch, null);
	}

	/**
	 * Unbound flush that writes the generation it captured at start into observedGeneration[0]
	 * when the array is non-empty.
	 */
	static int flushObserved(Context context, boolean recover, CancellationSignal cancellation,
			String[] observedGeneration) throws Exception {
		return flush(context, recover, cancellation, null, null, observedGeneration);
	}

	/**
	 * Drains the pending queue for one session, up to 100 tasks per call, and returns how many
	 * were acknowledged. With expectedGeneration the flush is bound: it starts only if that
	 * generation is still current and stops as soon as requireBound fails. Without it, the flush
	 * follows the current session and ends when user, token or endpoint change. Each task resolves
	 * its archive id once per account, uploads a batch or a replay body, validates the answer,
	 * stores any receipt and is then acknowledged.
	 */
	private static synchronized int flush(Context context, boolean recover, CancellationSignal cancellation,
			String expectedGeneration, Callable<Void> beforeFirstBatch,
			String[] observedGeneration) throws Exception {
		// Checked before any disk or network work, so a job cancelled beforehand does nothing.
		if(cancellation != null) cancellation.throwIfCanceled();
		DiagnosticLog.configure(new File(context.getFilesDir(), "diagnostics"));
		ProductSession session;
		String generation = expectedGeneration;
		// Generation and session are read under the same lock, so they describe a single login
		// state.
		synchronized(ProductSession.LOCK) {
			String epoch = ProductSession.generation();
			session = currentSession(context);
			if(expectedGeneration != null) {
				// A bound flush refuses to start if the generation moved on since it was taken or
				// if nobody is logged in.
				if(session == null || !expectedGeneration.equals(epoch))
					throw new StaleSession();
			} else if(session == null) session = session(context);
			if(expectedGeneration == null) generation = epoch;
			if(observedGeneration != null && observedGeneration.length > 0)
				observedGeneration[0] = generation;
		}
		CloudApi api = new CloudApi(session.endpoint, cancellation);
		// Maps account to archive id for this call, so archive lookup or creation happens once per
		// account.
		Map<String, String> archives = new HashMap<>();
		int total = 0;
		// Set once a network request bound to this session has been attempted.
		boolean recoveredBatch = false;
		DiagnosticLog.Trace trace = DiagnosticLog.start("cloud_upload");
		try(CloudPending pending = new CloudPending(context)) {
			// In a bound flush the retry runs under the lock, against the session requireBound has
			// just confirmed, so a changed login throws StaleSession instead of retrying with the
			// old one.
			if(recover) {
				if(expectedGeneration == null) pending.retry(session);
				else synchronized(ProductSession.LOCK) { pending.retry(requireBound(context, expectedGeneration, session)); }
			}
			// Runs once, after any retry step and before the first task is taken.
			if(beforeFirstBatch != null) beforeFirstBatch.call();
			// At most 100 tasks per call; the rest wait for the next flush.
			for(int batchIndex = 0; batchIndex < 100; batchIndex++) {
				if(cancellation != null) cancellation.throwIfCanceled();
				if(expectedGeneration != null) {
					try { requireBound(context, expectedGeneration, session); }
					catch(StaleSession stale) {
						// A stale login before any network attempt is an error for the caller;
						// after one, the flush ends quietly and keeps what was already
						// acknowledged.
						if(!recoveredBatch) throw stale;
						break;
					}
				} else {
					// In unbound mode a changed user, token or endpoint ends the loop without
					// error, since the tasks are read for the session captured at start.
					ProductSession latest = session(context);
					if(!latest.user.equals(session.user) || !latest.token.equals(session.token)
							|| !latest.endpoint.equals(session.endpoint))
						break;
				}
				// pending.next yields the next eligible task for this session. Columns used below
				// are 0 id, 1 account, 2 archive name, 3 kind, 4 record id, 6 creation time, 7
				// previous attempts and 8 trace origin.
				try(Cursor task = pending.next(session)) {
					if(!task.moveToFirst()) break;
					String id = task.getString(0), account = task.getString(1);
					String archive = task.getString(2), kind = task.getString(3), record = task.getString(4);
					DiagnosticLog.Trace batch = DiagnosticLog.linked("upload_task",
						task.getString(8).isEmpty() ? Diagnostics.origin(id) : task.getString(8));
					try {
						batch.detail("task_id", id);
						batch.detail("attempt_id", DiagnosticLog.newId());
						batch.detail("trigger", recover ? "manual_retry" : "background");
						byte[] body;
						// A payload that cannot be read is marked blocked with
						// local_payload_invalid and skipped; continue still closes the task trace
						// through finally.
						try { body = pending.payload(session, id); }
						catch(IOException corrupt) {
							batch.failure(corrupt, false);
							batch.result("blocked", "local_payload_invalid");
							pending.blocked(session, id, "local_payload_invalid");
							continue;
						}
						long created = task.getLong(6);
						int previousAttempts = task.getInt(7);
						batch.detail("attempts", previousAttempts + 1);
						trace.event("upload_payload_bytes", body.length);
						trace.event("upload_queue_wait_ms", Math.max(0, System.currentTimeMillis() - created));
						try {
							// Each network step is preceded by requireNetworkBound. Before any
							// request in this call, a stale session throws StaleSession; after
							// one, it throws StopUpload, which ends the loop without failing.
							requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
							String archiveId = archives.get(account);
							if(archiveId == null) {
								requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
								// Set before the request, so a later stale check stops rather than
								// fails even if this request itself errors.
								recoveredBatch = true;
								archiveId = archive(context, session, account, archive, false,
									cancellation, expectedGeneration).getString("id");
								archives.put(account, archiveId);
							}
							JSONObject receipt = null;
							boolean receiptRecovered = false;
							if("batch".equals(kind)) {
								// A retried batch may already have been committed, so it is first
								// fetched by its id. A 404 means it was not committed and it is
								// posted again; any other failure propagates.
								if(previousAttempts > 0) {
									requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
									recoveredBatch = true;
									batch.stage("receipt_recovery");
									try {
										receipt = api.request("GET", "/v1/batches/" + id,
											null, session.token);
										receiptRecovered = true;
									}
									catch(CloudApi.Failure missing) {
										if(missing.status != 404) throw missing;
									}
								}
								if(receipt == null) {
									requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
									recoveredBatch = true;
									// Capabilities are cached per endpoint, user and token, so
									// this normally costs a single /v1/me request per session.
									boolean batchGzip = capabilities(context, session, cancellation)
										.optBoolean("batch_gzip");
									// Passes true because the capability lookup already counted as
									// network use, so staleness here stops the flush instead of
									// failing it.
									requireNetworkBound(context, expectedGeneration, session, true);
									// batch_id is the local task id, which lets a retry fetch the
									// receipt with GET /v1/batches/{id}.
									JSONObject request = new JSONObject(
										new String(body, StandardCharsets.UTF_8)).put("batch_id", id);
									receipt = api.request("POST", "/v1/archives/" + archiveId + "/batches",
										request, session.token, batchGzip);
								}
								// Applies equally to fresh and recovered receipts. The receipt
								// must name this task and archive, count exactly the records in
								// the stored body, and carry a positive commit time and
								// non-negative inserted and updated counts. For example, a
								// 50-record body answered with input_count 49 fails and the task
								// goes to retry.
								if(!id.equals(receipt.getString("batch_id"))
										|| !archiveId.equals(receipt.getString("archive_id"))
										|| receipt.getInt("input_count") != new JSONObject(
											new String(body, StandardCharsets.UTF_8)).getJSONArray("records").length()
										|| receipt.getLong("committed_at_ms") <= 0
										|| receipt.getInt("inserted_count") < 0
										|| receipt.getInt("updated_count") < 0)
									throw new IOException("上传回执不匹配");
							} else {
								// For a replay task, the record id goes in the path and the task's
								// creation time is sent as fetched_at_ms. The reply must say
								// available and echo the SHA-256 of exactly the uploaded bytes.
								requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
								recoveredBatch = true;
								boolean replayGzip = capabilities(context, session, cancellation)
									.optBoolean("replay_gzip");
								requireNetworkBound(context, expectedGeneration, session, recoveredBatch);
								JSONObject replay = api.uploadReplay(
									"/v1/archives/" + archiveId + "/battles/" + record
										+ "/replay?fetched_at_ms=" + created,
									body, session.token, replayGzip);
								if(!replay.getBoolean("available") || !CloudApi.sha256(body)
										.equals(replay.getString("sha256")))
									throw new IOException("回放上传回执校验失败");
							}
							batch.stage("receipt_validate");
							// The receipt is written with a synchronous commit before
							// acknowledgement; if saving fails the task stays queued, so a batch
							// is acknowledged only after its receipt is stored.
							if(receipt != null && !context.getSharedPreferences("cloud-state", Context.MODE_PRIVATE)
									.edit().putString("receipt:" + session.user + ":"
										+ session.endpoint + ":" + account, receipt.toString()).commit())
								throw new IOException("上传回执保存失败");
							// receiptRecovered tells CloudPending the acknowledgement came from a
							// fetched receipt rather than a fresh post.
							pending.acknowledged(context, session, id, receiptRecovered);
							batch.detail("data_state", "acknowledged");
							batch.result("acknowledged", "");
							total++;
						} catch(StopUpload stop) {
							// StopUpload means the session went stale after network use; the loop
							// ends and the status summary is still written.
							break;
						} catch(StaleSession stale) {
							// Staleness after at least one acknowledged task ends the flush
							// normally; with none acknowledged it is rethrown.
							if(total > 0) break;
							throw stale;
						} catch(OperationCanceledException cancelled) {
							batch.result("cancelled", "job_stopped");
							throw cancelled;
						} catch(Exception exception) {
							batch.failure(exception, false);
							// A 401 invalidates the session for the generation captured at start
							// and fails the whole flush; errors from invalidation are swallowed so
							// the caller sees the original failure.
							if(exception instanceof CloudApi.Failure
									&& ((CloudApi.Failure)exception).status == 401) {
								try {
									ProductSession.invalidate(context, session, generation);
								} catch(Exception ignored) {}
								throw exception;
							}
							// These client errors are permanent for the task: it is marked blocked
							// with the server's error code and the loop moves on. Everything else,
							// including network errors and 5xx, goes to retry_wait with the
							// attempt count and any delay the failure carries in retryAfterMs.
							boolean blocked = exception instanceof CloudApi.Failure
								&& (((CloudApi.Failure)exception).status == 403
									|| ((CloudApi.Failure)exception).status == 404
									|| ((CloudApi.Failure)exception).status == 409
									|| ((CloudApi.Failure)exception).status == 413
									|| ((CloudApi.Failure)exception).status == 422
									|| ((CloudApi.Failure)exception).status == 415);
							if(blocked) {
								batch.detail("retry_disposition", "blocked");
								batch.result("blocked", ((CloudApi.Failure)exception).code);
								pending.blocked(session, id, ((CloudApi.Failure)exception).code);
								continue;
							}
							batch.detail("retry_disposition", "retry_wait");
							batch.result("retry_wait", "");
							pending.failed(session, id, previousAttempts,
								exception instanceof CloudApi.Failure ? ((CloudApi.Failure)exception).retryAfterMs : 0);
							batch.event("upload_retry_count", 1);
							continue;
						}
					} finally {
						if(batch != null) batch.close();
					}
				}
			}
			// Reached when the queue empties, after 100 tasks, or on a stale stop; writes the
			// queue summary as the visible status.
			status(context, session, pending.summary(session));
			trace.event("upload_ack_count", total);
			trace.success();
			return total;
		} catch(OperationCanceledException cancelled) {
			trace.result("cancelled", "job_stopped");
			throw cancelled;
		} catch(Exception exception) {
			trace.failure(exception, false);
			throw exception;
		} finally {
			trace.close();
		}
	}

	/**
	 * Under the lock, confirms that the global generation still equals the expected one and that
	 * the live session has the same user, endpoint and token. Returns the live session, otherwise
	 * throws StaleSession.
	 */
	private static ProductSession requireBound(Context context, String expectedGeneration,
			ProductSession expectedSession) throws Exception {
		synchronized(ProductSession.LOCK) {
			if(!expectedGeneration.equals(ProductSession.generation())) throw new StaleSession();
			ProductSession current = currentSession(context);
			// The live session must still be the captured one.
			if(current == null || !current.user.equals(expectedSession.user)
					|| !current.endpoint.equals(expectedSession.endpoint)
					|| !current.token.equals(expectedSession.token))
				throw new StaleSession();
			return current;
		}
	}

	/**
	 * Does nothing for unbound flushes. For bound ones it turns staleness into StopUpload once
	 * receiptRecoveryUsed is true, that is once this flush has made a network request.
	 */
	private static void requireNetworkBound(Context context, String expectedGeneration,
			ProductSession session, boolean receiptRecoveryUsed) throws Exception {
		if(expectedGeneration == null) return;
		try { requireBound(context, expectedGeneration, session); }
		catch(StaleSession stale) {
			if(!receiptRecoveryUsed) throw stale;
			throw new StopUpload();
		}
	}

	/**
	 * Thrown only by requireNetworkBound, whose calls all sit inside flush's try that catches it,
	 * so it never leaves flush.
	 */
	private static final class StopUpload extends Exception {}

	static JSONObject capabilities(Context context, ProductSession session) throws Exception {
		return capabilities(context, session, null);
	}

	/**
	 * Synchronized on the class, so the two cache fields are read and written under one monitor.
	 * Any change of endpoint, user or token refetches /v1/me. A profile without
	 * upload_capabilities caches an empty object, which makes batch_gzip and replay_gzip read as
	 * false.
	 */
	private static synchronized JSONObject capabilities(Context context, ProductSession session,
			CancellationSignal cancellation) throws Exception {
		if(cancellation != null) cancellation.throwIfCanceled();
		String scope = session.endpoint + ":" + session.user + ":" + session.token;
		if(!scope.equals(capabilityScope) || capabilityValue == null) {
			JSONObject profile = new CloudApi(session.endpoint, cancellation)
				.request("GET", "/v1/me", null, session.token);
			capabilityValue = profile.optJSONObject("upload_capabilities");
			if(capabilityValue == null) capabilityValue = new JSONObject();
			capabilityScope = scope;
		}
		return capabilityValue;
	}

	/**
	 * True if a queued task with this id still exists for the user and endpoint.
	 */
	static boolean pending(Context context, ProductSession session, String id) {
		try(CloudPending pending = new CloudPending(context); Cursor result = pending.getReadableDatabaseForCheck()
			.rawQuery("SELECT 1 FROM pending WHERE id=? AND user_id=? AND endpoint=?",
				new String[] { id, session.user, session.endpoint })) {
			return result.moveToFirst();
		}
	}

	static JSONArray archives(Context context) throws Exception {
		ProductSession session = session(context);
		return new CloudApi(session.endpoint).request("GET", "/v1/archives", null, session.token).getJSONArray("items");
	}

	static String archiveId(Context context, String account) throws Exception {
		return archiveId(session(context), account);
	}

	/**
	 * Unlike archive, this matches any region and uses getString, so an item lacking
	 * game_account_id throws instead of being skipped.
	 */
	static String archiveId(ProductSession session, String account) throws Exception {
		JSONArray list = new CloudApi(session.endpoint).request("GET", "/v1/archives", null, session.token).getJSONArray("items");
		for(int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if(account.equals(item.getString("game_account_id"))) return item.getString("id");
		}
		throw new IOException("云端尚无此档案，请先同步或迁移历史");
	}

	static List<BattleRecord> unbacked(Context context, ProductSession session, String account,
			String archive, List<BattleRecord> candidates) throws Exception {
		return unbacked(context, session, account, archive, candidates, null);
	}

	/**
	 * Decides which replays still need fetching for backup. Inputs are existing replay-fetch tasks
	 * plus new records that have a replayId and that fetchEligible allows; anything whose body is
	 * already queued is skipped. After ordering and capping at 128, the cloud is asked which
	 * replays it already stores. Those lose their fetch tasks, and the rest without a local body
	 * are returned.
	 */
	static List<BattleRecord> unbacked(Context context, ProductSession session, String account,
			String archive, List<BattleRecord> candidates, CancellationSignal cancellation) throws Exception {
		Map<String, BattleRecord> rows = new LinkedHashMap<>();
		Map<String, Long> times = new HashMap<>();
		Map<String, Long> versions = new HashMap<>();
		Set<String> backupIds = new HashSet<>(); long now = System.currentTimeMillis();
		try(CloudPending pending = new CloudPending(context); Cursor work = pending.fetchTasks(session, archive)) {
			while(work.moveToNext()) {
				String id = work.getString(2);
				if(pending.hasReplayBody(session, archive, id)) continue;
				JSONObject old = new JSONObject(new String(work.getBlob(3), StandardCharsets.UTF_8));
				// Existing tasks are rebuilt from their stored JSON and take precedence over
				// candidates through putIfAbsent below; column 5 is the task time and column 6 its
				// version, both used for ordering.
				rows.put(id, ReplayBackup.reference(id, old)); times.put(id, work.getLong(5));
				versions.put(id, work.getLong(6));
			}
			for(BattleRecord record : candidates) {
				if(record.replayId == null) continue;
				if(pending.hasReplayBody(session, archive, record.id)) continue;
				long[] timing = pending.fetchEligible(session, archive, record.id);
				if(timing == null) continue;
				rows.putIfAbsent(record.id, record);
				times.put(record.id, timing[0]); versions.put(record.id, timing[1]);
				backupIds.add(record.id);
			}
		}
		List<String> ordered = new ArrayList<>(rows.keySet());
		// Ordering has three tiers: entries queued 30 minutes or more ago first, then backup
		// candidates, then other recent tasks; within a tier, earlier time and then lower version
		// come first. For example, at now 3,600,000 ms an entry at 1,000,000 (age 2,600,000, at
		// least 1,800,000) sorts before a candidate at 3,000,000.
		ordered.sort(Comparator.comparingInt((String id) ->
			now - times.get(id) >= 30L * 60L * 1000L ? 0 : backupIds.contains(id) ? 1 : 2)
			.thenComparingLong(times::get).thenComparingLong(versions::get));
		Map<String, BattleRecord> capped = new LinkedHashMap<>();
		// At most 128 ids are handled per call, which also bounds the replay-status request.
		for(String id : ordered) { if(capped.size() == 128) break; capped.put(id, rows.get(id)); }
		if(capped.isEmpty()) return new ArrayList<>();
		JSONArray ids = new JSONArray(); for(String id : capped.keySet()) ids.put(id);
		JSONObject statuses = null;
		try(DiagnosticLog.Trace trace = DiagnosticLog.start("replay_status")) {
			trace.stage("cloud_prepare");
			// Bounded by the remaining operation budget, between 1 ms and 4 seconds.
			int timeout = (int)Math.max(1L, Math.min(4_000L, GameClient.remainingBudgetMillis()));
			statuses = new CloudApi(session.endpoint, timeout, cancellation).request("POST",
				"/v1/archives/" + account + "/replay-status", new JSONObject().put("record_ids", ids),
				session.token);
			// Every capped id must come back as a JSON boolean; a missing or non-boolean entry is
			// treated like an unavailable service.
			for(String id : capped.keySet()) if(!(statuses.opt(id) instanceof Boolean))
				throw new IOException("云端回放状态不完整");
			trace.success();
		} catch(IOException | JSONException unavailable) {
			if(cancellation != null) cancellation.throwIfCanceled();
			// A 4xx other than 429 is rethrown as a real error. Network failures, 429, 5xx and
			// malformed replies degrade to statuses being null, so every capped record without a
			// local body counts as missing.
			if(unavailable instanceof CloudApi.Failure
					&& ((CloudApi.Failure)unavailable).status >= 400
					&& ((CloudApi.Failure)unavailable).status < 500 && ((CloudApi.Failure)unavailable).status != 429)
				throw unavailable;
			// The degradation is logged in its own trace only while a diagnostic trace is active.
			if(DiagnosticLog.current() != null) {
				try(DiagnosticLog.Trace remote = DiagnosticLog.start("replay_status")) {
					remote.failure(unavailable, false); remote.result("degraded", "cloud_status_unavailable");
				}
			}
			statuses = null;
		}
		List<BattleRecord> missing = new ArrayList<>();
		try(CloudPending pending = new CloudPending(context)) { for(BattleRecord record : capped.values()) {
			// The cloud already stores this replay, so any local replay-fetch task for it is
			// dropped instead of returned.
			if(statuses != null && statuses.getBoolean(record.id)) {
				pending.getReadableDatabaseForCheck().delete("pending",
					"user_id=? AND endpoint=? AND account=? AND record_id=? AND kind='replay-fetch'",
					new String[] { session.user, session.endpoint, archive, record.id });
			}
			else if(!pending.hasReplayBody(session, archive, record.id)) missing.add(record);
		} }
		return missing;
	}

	/**
	 * A 409 from the service and QueryRestart both mean the caller must reload from the first
	 * page.
	 */
	static boolean needsRestart(Exception exception) {
		return exception instanceof QueryRestart
			|| exception instanceof CloudApi.Failure && ((CloudApi.Failure)exception).status == 409;
	}

	/**
	 * A 422 with code invalid_input is the signal page and statistics use to fall back to
	 * filtering raw pages locally.
	 */
	private static boolean unsupportedAll(Exception exception) {
		return exception instanceof CloudApi.Failure
			&& ((CloudApi.Failure)exception).status == 422
			&& "invalid_input".equals(((CloudApi.Failure)exception).code);
	}

	/**
	 * Logs to the active trace when there is one, otherwise as a standalone event under a fresh
	 * id.
	 */
	private static void modeEvent(String name, long value) {
		DiagnosticLog.Trace trace = DiagnosticLog.current();
		if(trace != null) trace.event(name, value);
		else DiagnosticLog.event(DiagnosticLog.newId(), name, value);
	}

	/**
	 * Records the revision the server reported and accepts the page only if that revision is 6 and
	 * its mode_category equals the requested mode.
	 */
	private static boolean currentModeScope(JSONObject page, String mode) {
		modeEvent("mode_source_revision_code", page.optInt("mode_classification_revision"));
		return page.optInt("mode_classification_revision") == 6
				&& mode.equals(page.optString("mode_category"));
	}

	static JSONObject page(Context context, String account, long from, long to, String cursor,
			String key, String deck) throws Exception {
		return page(session(context), archiveId(context, account), from, to, cursor, key, deck, 100);
	}

	static JSONObject page(ProductSession session, String archive, long from, long to, String cursor,
			String key, String deck, int limit) throws Exception {
		return page(session, archive, from, to, cursor, key, deck, "", limit);
	}

	static JSONObject page(ProductSession session, String archive, long from, long to, String cursor,
			String key, String deck, String mode, int limit) throws Exception {
		return page(session, archive, from, to, cursor, key, deck, mode, limit, false);
	}

	/**
	 * Reads one page of battles. A cursor starting with legacy:6: resumes client-side filtering,
	 * and any other legacy: prefix forces a restart. Otherwise the server filter is tried first,
	 * with mode all when mode is empty. If the server rejects it or answers with another revision
	 * or category, a first page falls back to legacy filtering, while a continued page throws
	 * QueryRestart because its cursor cannot be resumed locally.
	 */
	static JSONObject page(ProductSession session, String archive, long from, long to, String cursor,
			String key, String deck, String mode, int limit, boolean favoritesOnly) throws Exception {
		if(!BattleModes.validHistory(mode)) throw new IOException("对战模式无效");
		if(limit < 1 || limit > 100) throw new IOException("分页数量无效");
		if(cursor.startsWith("legacy:")) {
			if(!cursor.startsWith("legacy:6:"))
				throw new QueryRestart();
			return legacyFilteredPage(session, archive, from, to,
				cursor.substring("legacy:6:".length()),
				key, deck, mode, limit, favoritesOnly);
		}
		String requestedMode = mode.isEmpty() ? "all" : mode;
		JSONObject page;
		try {
			page = requestPage(new CloudApi(session.endpoint), session,
				archive, from, to, cursor, key, deck, requestedMode, limit, favoritesOnly);
		} catch(Exception exception) {
			if(!unsupportedAll(exception)) throw exception;
			if(!cursor.isEmpty()) throw new QueryRestart();
			return legacyFilteredPage(session, archive, from, to, "", key, deck, mode, limit, favoritesOnly);
		}
		// For favorites the returned category must match exactly, and a mismatch is an error
		// rather than a fallback.
		if(favoritesOnly && !requestedMode.equals(page.optString("mode_category")))
			throw new IOException("云端收藏筛选结果无效，请重试。");
		if(currentModeScope(page, requestedMode)) {
			if(favoritesOnly) validateFavoritePage(page, requestedMode);
			modeEvent("mode_cloud_native_hit", 1);
			return page;
		}
		if(!cursor.isEmpty()) throw new QueryRestart();
		return legacyFilteredPage(session, archive, from, to, "", key, deck, mode, limit, favoritesOnly);
	}

	/**
	 * Check for favorite pages: revision 6, matching category, then page-level and per-item
	 * favorite flags.
	 */
	static void validateFavoritePage(JSONObject page, String mode) throws IOException, JSONException {
		if(page.optInt("mode_classification_revision") != 6
				|| !mode.equals(page.optString("mode_category")))
			throw new IOException("云端暂不支持收藏筛选，请稍后重试。");
		validateFavoriteItems(page);
	}

	/**
	 * favorite_only must be a real JSON boolean true, and so must each item's favorite; a string
	 * "true" or a missing flag fails.
	 */
	private static void validateFavoriteItems(JSONObject page) throws IOException, JSONException {
		if(!(page.opt("favorite_only") instanceof Boolean)
				|| !page.getBoolean("favorite_only"))
			throw new IOException("云端暂不支持收藏筛选，请稍后重试。");
		JSONArray items = page.getJSONArray("items");
		for(int index = 0; index < items.length(); index++)
			if(!(items.getJSONObject(index).opt("favorite") instanceof Boolean)
					|| !items.getJSONObject(index).getBoolean("favorite"))
				throw new IOException("云端收藏筛选结果无效，请重试。");
	}

	private static JSONObject requestPage(ProductSession session, String archive, long from, long to,
			String cursor, String key, String deck, String mode, int limit) throws Exception {
		return requestPage(new CloudApi(session.endpoint), session, archive, from, to,
			cursor, key, deck, mode, limit);
	}

	private static JSONObject requestPage(CloudApi api, ProductSession session, String archive,
			long from, long to, String cursor, String key, String deck, String mode, int limit)
			throws Exception {
		return requestPage(api, session, archive, from, to, cursor, key, deck, mode, limit, false);
	}

	private static JSONObject requestPage(CloudApi api, ProductSession session, String archive,
			long from, long to, String cursor, String key, String deck, String mode, int limit,
			boolean favoritesOnly) throws Exception {
		// Builds the battle query with limit and date parameters first, then each optional filter
		// only when non-empty, with caller values URL-encoded. An empty mode sends no category,
		// which is how rawPage asks for unfiltered rows.
		String path = "/v1/archives/" + archive + "/battles?limit=" + limit
			+ BattleDates.cloudParameters(from, to);
		if(favoritesOnly) path += "&favorite_only=true";
		if(!mode.isEmpty()) path += "&mode_category=" + URLEncoder.encode(mode, "UTF-8")
			+ "&mode_revision=6";
		if(!cursor.isEmpty()) path += "&cursor=" + URLEncoder.encode(cursor, "UTF-8");
		if(!key.isEmpty()) path += "&mode_key=" + URLEncoder.encode(key, "UTF-8");
		if(!deck.isEmpty()) path += "&deck_key=" + URLEncoder.encode(deck, "UTF-8");
		return api.request("GET", path, null, session.token);
	}

	private static JSONObject rawPage(ProductSession session, String archive, long from, long to,
			String cursor, String deck, int limit) throws Exception {
		return rawPage(session, archive, from, to, cursor, deck, limit, false);
	}

	/**
	 * Unfiltered read used by legacy filtering and by records. For favorites the server must not
	 * claim a mode category, and each item must still be confirmed as a favorite.
	 */
	private static JSONObject rawPage(ProductSession session, String archive, long from, long to,
			String cursor, String deck, int limit, boolean favoritesOnly) throws Exception {
		modeEvent("mode_raw_read_count", 1);
		JSONObject page = requestPage(new CloudApi(session.endpoint), session, archive, from, to,
			cursor, "", deck, "", limit, favoritesOnly);
		if(favoritesOnly) {
			if(!page.optString("mode_category").isEmpty())
				throw new IOException("云端收藏筛选结果无效，请重试。");
			validateFavoriteItems(page);
		}
		return page;
	}

	/**
	 * Filters an already-fetched first page by history mode, reading further pages through reader
	 * as needed, and labels the result with mode.
	 */
	static JSONObject legacyModePage(JSONObject first, String mode, int limit, PageReader reader) throws Exception {
		return legacyPage(first, limit, reader, row -> BattleModes.matchesHistory(row, mode)).put("mode_category", mode);
	}

	/**
	 * Wraps legacyPage around unfiltered pages, keeping rows that match the mode and, when key is
	 * non-empty, the mode key. The provider's cursor is prefixed with legacy:6: so the next call
	 * resumes here, and an exhausted result keeps an empty cursor. The page is labelled revision 6
	 * with the requested category, so it passes the same checks as a native page.
	 */
	private static JSONObject legacyFilteredPage(ProductSession session, String archive, long from,
			long to, String cursor, String key, String deck, String mode, int limit,
			boolean favoritesOnly) throws Exception {
		try {
			JSONObject page = legacyPage(rawPage(session, archive, from, to, cursor, deck, limit,
				favoritesOnly), limit, (nextCursor, pageLimit) -> rawPage(session,
				archive, from, to, nextCursor, deck, pageLimit, favoritesOnly),
				row -> BattleModes.matchesHistory(row, mode)
					&& (key.isEmpty() || key.equals(BattleStatistics.modeKey(row))));
			String legacyNext = page.optString("next_cursor", "");
			modeEvent(page.getJSONArray("items").length() == 0
				? "mode_cloud_legacy_empty" : "mode_cloud_legacy_hit", 1);
			return page.put("next_cursor", legacyNext.isEmpty() ? ""
				: "legacy:6:" + legacyNext)
				.put("mode_category", mode.isEmpty() ? "all" : mode)
				.put("mode_classification_revision", 6);
		} catch(Exception exception) { modeEvent("mode_cloud_legacy_failed", 1); throw exception; }
	}

	interface PageReader { JSONObject read(String cursor, int limit) throws Exception; }

	/**
	 * Collects up to limit matching rows starting from first, requesting only the remaining room
	 * each time; for example, limit 100 with 30 matched asks for 70. It stops when the provider
	 * has no cursor, limit is met, or MAX_LEGACY_PAGES pages were read. It returns the first page
	 * object with its items replaced and the provider's last cursor, so the next read continues
	 * after the last row examined.
	 */
	private static JSONObject legacyPage(JSONObject first, int limit, PageReader reader,
			Predicate<JSONObject> accepted) throws Exception {
		int excluded = 0;
		JSONArray matched = new JSONArray();
		long archiveRevision = first.getLong("archive_revision");
		Set<String> cursors = new HashSet<>(); Set<String> records = new HashSet<>();
		JSONObject page = first; int traversed = 0;
		while(!Thread.currentThread().isInterrupted()) {
			if(page.getLong("archive_revision") != archiveRevision) throw new QueryRestart();
			JSONArray batch = page.getJSONArray("items");
			// A page larger than the remaining room would push matched past limit.
			if(batch.length() > limit - matched.length()) throw new IOException("云端分页数量无效");
			// Record ids must be unique across all pages.
			for(int i = 0; i < batch.length(); i++) {
				JSONObject item = batch.getJSONObject(i);
				if(!records.add(item.getString("record_id"))) throw new IOException("云端分页记录重复");
				if(accepted.test(item.getJSONObject("raw"))) matched.put(item);
				else excluded++;
			}
			String provider = page.optString("next_cursor", "");
			if(!provider.isEmpty() && matched.length() != limit) {
				if(!cursors.add(provider)) throw new IOException("云端分页游标重复");
				// The first page plus at most seven reads make eight pages in total; on reaching
				// that, the loop returns with the unused cursor so the caller can continue later.
				if(++traversed < MAX_LEGACY_PAGES) {
					page = reader.read(provider, limit - matched.length());
					continue;
				}
			}
			modeEvent("mode_excluded_count", excluded);
			return first.put("items", matched).put("next_cursor", provider);
		}
		// Reached only when the thread is interrupted.
		throw new IOException("云端读取已取消");
	}

	/**
	 * A non-empty mode that the page does not echo means the paging state no longer fits the
	 * query.
	 */
	static void validateModePage(JSONObject page, String mode) throws IOException {
		if(!mode.isEmpty() && !mode.equals(page.optString("mode_category"))) throw new QueryRestart();
	}

	/**
	 * Reads every unfiltered record in the date range into an in-memory cursor, 100 per request,
	 * until the server returns no next cursor; an interrupt between pages aborts with an
	 * IOException. No duplicate or revision checks are done here.
	 */
	static Cursor records(Context context, String account, long from, long to) throws Exception {
		ProductSession session = session(context);
		String archive = archiveId(context, account);
		MatrixCursor result = new MatrixCursor(new String[] { "record_id", "estimated_played", "own_slot", "raw_json" });
		String cursor = "";
		do {
			JSONObject page = rawPage(session, archive, from, to, cursor, "", 100);
			JSONArray batch = page.getJSONArray("items");
			for(int i = 0; i < batch.length(); i++) {
				JSONObject item = batch.getJSONObject(i);
				result.addRow(new Object[] { item.getString("record_id"), item.getLong("estimated_played_ms"),
					item.getInt("own_slot"), Json.stringify(item.getJSONObject("raw")) });
			}
			cursor = page.optString("next_cursor", "");
			if(Thread.currentThread().isInterrupted()) throw new IOException("云端读取已取消");
		} while(!cursor.isEmpty());
		return result;
	}

	static JSONObject statistics(Context context, String account) throws Exception {
		return statistics(context, account, 0, Long.MAX_VALUE);
	}

	static JSONObject statistics(Context context, String account, long from, long to) throws Exception {
		return statistics(session(context), archiveId(context, account), from, to);
	}

	static JSONObject statistics(ProductSession session, String archive, long from, long to) throws Exception {
		return statistics(session, archive, from, to, TimeZone.getDefault(), null);
	}

	/**
	 * Asks the server for mode-all statistics in the given time zone and accepts them only at
	 * revision 6 with category all. A 422 invalid_input, or a reply at another revision, falls
	 * through to computing statistics locally from raw pages; any other error propagates.
	 */
	static JSONObject statistics(ProductSession session, String archive, long from, long to,
			TimeZone zone, CancellationSignal cancellation) throws Exception {
		CloudApi api = new CloudApi(session.endpoint, cancellation);
		try {
			JSONObject remote = api.request("GET", "/v1/archives/" + archive
				+ "/statistics?mode_category=all&mode_revision=6&timezone="
				+ URLEncoder.encode(zone.getID(), "UTF-8")
				+ BattleDates.cloudParameters(from, to), null, session.token);
			if(currentModeScope(remote, "all")) {
				modeEvent("mode_cloud_native_hit", 1);
				return remote;
			}
		} catch(Exception exception) {
			if(!unsupportedAll(exception)) throw exception;
		}
		// Computes statistics locally by reading all raw pages, at most MAX_STATISTICS_PAGES,
		// rejecting repeated records or cursors and restarting when the revision changes. One
		// retry is allowed for restart-type errors (QueryRestart or 409): attempt 0 loops once
		// more, and attempt 1 rethrows.
		for(int attempt = 0; ; attempt++) {
			try {
				BattleStatistics result = new BattleStatistics();
				Set<String> cursors = new HashSet<>(); Set<String> records = new HashSet<>();
				Long archiveRevision = null; String cursor = ""; int pages = 0;
				int excluded = 0;
				while(!Thread.currentThread().isInterrupted()) {
					if(++pages > MAX_STATISTICS_PAGES)
						throw new IOException("云端分页次数过多，请缩小日期范围后重试。");
					modeEvent("mode_raw_read_count", 1);
					JSONObject page = requestPage(api, session, archive, from, to,
						cursor, "", "", "", 100);
					long revision = page.getLong("archive_revision");
					// All pages must come from the same archive revision.
					if(archiveRevision != null && archiveRevision != revision) throw new QueryRestart();
					archiveRevision = revision;
					JSONArray batch = page.getJSONArray("items");
					for(int i = 0; i < batch.length(); i++) {
						JSONObject item = batch.getJSONObject(i);
						String recordId = item.getString("record_id");
						if(!records.add(recordId)) throw new IOException("云端分页记录重复");
						JSONObject raw = item.getJSONObject("raw");
						// Rows that match no mode are still added to the totals; they are only
						// tallied as excluded for diagnostics.
						if(!BattleModes.matches(raw, "")) excluded++;
						result.add(new BattleRecord(recordId, 0, item.getInt("own_slot"), raw),
							item.getLong("estimated_played_ms"), zone);
					}
					cursor = page.optString("next_cursor", "");
					if(!cursor.isEmpty() && !cursors.add(cursor))
						throw new IOException("云端分页游标重复");
					if(cursor.isEmpty()) {
						modeEvent("mode_excluded_count", excluded);
						modeEvent(result.total.total == 0 ? "mode_cloud_legacy_empty"
							: "mode_cloud_legacy_hit", 1);
						// The result is stamped with the single revision seen on every page.
						return result.json(archiveRevision).put("mode_category", "all");
					}
				}
				throw new IOException("云端读取已取消");
			} catch(Exception exception) {
				// Cancellation is checked before the retry decision, so a cancelled job does not
				// restart the read.
				if(cancellation != null) cancellation.throwIfCanceled();
				if(attempt != 0 || !needsRestart(exception) || Thread.currentThread().isInterrupted()) {
					modeEvent("mode_cloud_legacy_failed", 1);
					throw exception;
				}
			}
		}
	}

	static JSONObject replayInfo(Context context, String account, String id) throws Exception {
		return replayInfo(context, session(context), account, id);
	}

	static JSONObject replayInfo(Context context, ProductSession session, String account, String id) throws Exception {
		return replayInfo(session, replayArchive(context, session, account), id);
	}

	static byte[] replay(Context context, String account, String id) throws Exception {
		return replay(context, session(context), account, id);
	}

	static byte[] replay(Context context, ProductSession session, String account, String id) throws Exception {
		return replay(session, replayArchive(context, session, account), id);
	}

	static JSONObject replayInfo(ProductSession session, String archive, String id) throws Exception {
		return new CloudApi(session.endpoint).request("GET", "/v1/archives/" + archive
			+ "/battles/" + id + "/replay-info", null, session.token);
	}

	static byte[] replay(ProductSession session, String archive, String id) throws Exception {
		return new CloudApi(session.endpoint).replay("/v1/archives/" + archive
			+ "/battles/" + id + "/replay", session.token);
	}

	/**
	 * Like archiveId, but restricted to the cr_cn region and tolerant of items missing fields.
	 */
	static String replayArchive(Context context, ProductSession session, String account) throws Exception {
		JSONArray list = new CloudApi(session.endpoint)
			.request("GET", "/v1/archives", null, session.token).getJSONArray("items");
		for(int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if("cr_cn".equals(item.optString("region")) && account.equals(item.optString("game_account_id")))
				return item.getString("id");
		}
		throw new IOException("云端尚无此档案，请先同步");
	}

	/**
	 * Confirms migration is complete. No pending uploads may remain for the session, and every
	 * local record must exist in the cloud with the same played time, slot and raw JSON. Each
	 * stored replay file must also be reported available with a matching SHA-256. Any difference
	 * throws, and local data is left as it is. Extra records present only in the cloud are
	 * allowed.
	 */
	static void verifyLegacy(Context context) throws Exception {
		ProductSession session = session(context);
		try(CloudPending pending = new CloudPending(context)) {
			if(pending.count(session) > 0) throw new IOException("仍有待上传数据，不能标记迁移完成");
		}
		BattleStore store = new BattleStore(context);
		try(Cursor accounts = store.accounts()) { while(accounts.moveToNext()) {
			String account = accounts.getString(0); Map<String, JSONObject> expected = new HashMap<>();
			try(Cursor old = records(context, account, 0, Long.MAX_VALUE)) {
				while(old.moveToNext()) expected.put(old.getString(0), new JSONObject()
					.put("time", old.getLong(1)).put("slot", old.getInt(2))
					.put("raw", new JSONObject(old.getString(3))));
			}
			try(Cursor local = store.records(account)) { while(local.moveToNext()) {
				JSONObject item = expected.get(local.getString(0));
				if(item == null || item.getLong("time") != local.getLong(1) || item.getInt("slot") != local.getInt(2)
						|| !sameJSON(item.getJSONObject("raw"), new JSONObject(local.getString(3))))
					throw new IOException("云端与旧历史存在差异，原记录保留，请核对后重试");
			} }
			File directory = new File(context.getFilesDir(), "replays");
			File[] replays = directory.listFiles();
			if(replays != null) for(File replay : replays) {
				// Replay files are named account_record.json with ':' written as '-', and the
				// record id is recovered by reversing that; for example, a-b_c-d.json for account
				// a:b gives record c:d.
				String prefix = account.replace(':', '-') + "_";
				if(replay.getName().startsWith(prefix) && replay.getName().endsWith(".json")) {
					String record = replay.getName().substring(prefix.length(), replay.getName().length() - 5).replace('-', ':');
					JSONObject info = replayInfo(context, account, record);
					if(!info.optBoolean("available") || !info.optString("sha256").equals(CloudApi.sha256(Files.readAllBytes(replay.toPath()))))
						throw new IOException("旧回放尚未完成云端核对，原文件保留");
				}
			}
		} }
		finally { store.close(); }
	}

	/**
	 * Structural JSON equality: objects need the same key set, arrays the same order, and numbers
	 * compare by value through BigDecimal, so 1 and 1.0 match; other values use equals.
	 */
	static boolean sameJSON(Object left, Object right) throws Exception {
		if(left instanceof JSONObject && right instanceof JSONObject) {
			JSONObject a = (JSONObject)left, b = (JSONObject)right;
			if(a.length() != b.length()) return false;
			for(Iterator<String> keys = a.keys(); keys.hasNext();) {
				String key = keys.next(); if(!b.has(key) || !sameJSON(a.get(key), b.get(key))) return false;
			}
			return true;
		}
		if(left instanceof JSONArray && right instanceof JSONArray) {
			JSONArray a = (JSONArray)left, b = (JSONArray)right;
			if(a.length() != b.length()) return false;
			for(int i = 0; i < a.length(); i++) if(!sameJSON(a.get(i), b.get(i))) return false;
			return true;
		}
		if(left instanceof Number && right instanceof Number)
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
		return Objects.equals(left, right);
	}

	/**
	 * Copies the old local store into the upload queue: each account's records in batches of 50
	 * tagged legacy_import, then every replay file for that account. Nothing is uploaded here; the
	 * final schedule leaves that to the upload job. Returns the number of records queued, not the
	 * number of batches.
	 */
	static int migrate(Context context) throws Exception {
		ProductSession session = session(context);
		int total = 0;
		try(BattleStore store = new BattleStore(context); CloudPending pending = new CloudPending(context); Cursor accounts = store.accounts()) {
			while(accounts.moveToNext()) {
				String account = accounts.getString(0), archive = accounts.getString(1);
				try(Cursor old = store.records(account)) {
					JSONArray batch = new JSONArray();
					while(old.moveToNext()) {
						// Each record's batch time is the later of its own time and the account's
						// last success. A full batch uses the value of its last record, while the
						// final partial batch uses the current time.
						long modified = Math.max(old.getLong(1), store.lastSuccess(account));
						batch.put(record(new BattleRecord(old.getString(0), 0, old.getInt(2), new JSONObject(old.getString(3))), modified, old.getLong(1)));
						total++;
						if(batch.length() == 50) {
							pending.add(session, account, archive, "batch", "", Json.stringify(new JSONObject()
								.put("schema", 1).put("source", "legacy_import").put("records", batch))
								.getBytes(StandardCharsets.UTF_8), modified);
							batch = new JSONArray();
						}
					}
					if(batch.length() > 0)
						pending.add(session, account, archive, "batch", "", Json.stringify(new JSONObject()
							.put("schema", 1).put("source", "legacy_import").put("records", batch))
							.getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
				}
				File directory = new File(context.getFilesDir(), "replays");
				File[] replays = directory.listFiles();
				if(replays != null) for(File replay : replays) {
					String prefix = account.replace(':', '-') + "_";
					// The replay's modification time is clamped to at least 1, because
					// File.lastModified returns 0 when the time is unavailable.
					if(replay.getName().startsWith(prefix) && replay.getName().endsWith(".json"))
						pending.add(session, account, archive, "replay",
							replay.getName().substring(prefix.length(), replay.getName().length() - 5).replace('-', ':'),
							Files.readAllBytes(replay.toPath()), Math.max(1, replay.lastModified()));
				}
			}
		}
		UploadJob.schedule(context);
		return total;
	}

	/**
	 * Raised when the login or generation no longer matches what an operation captured at start.
	 */
	static final class StaleSession extends Exception {}

}
