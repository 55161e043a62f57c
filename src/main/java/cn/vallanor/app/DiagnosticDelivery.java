/*
 * Keeps a persistent JSON journal of delivery steps in one atomically replaced file and turns it
 * into a summary event for upload. install loads the file once, records whether the previous run
 * ended cleanly, and must run first, because every other entry point returns early while state is
 * null. Every change rewrites the whole file through save, and any load, update or save error only
 * raises an in-memory counter reported by snapshot and summary. summary and receipt form a
 * handshake: a pending event is stored and returned again until receipt with the matching event id
 * advances the reported sequence.
 */
package cn.vallanor.app;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticDelivery {
    /**
     * 604,800,000 ms is seven days; record drops entries older than this and summary discards an
     * older pending event.
     */
    private static final long TTL = 604_800_000L;
    /**
     * Shared journal state, guarded by the class lock through the synchronized entry points;
     * failures is never written to the file.
     */
    private static AtomicFile file; private static JSONObject state; private static long failures; private static long lastScheduleWrite;

    private DiagnosticDelivery() {}

    static synchronized void install(Context context) {
        // Later calls are ignored, so the startup entry is recorded once per process.
        if (file != null) return;
        file = new AtomicFile(new File(context.getFilesDir(), "diagnostic-delivery.json"));
        try (FileInputStream stream = file.openRead()) {
            // Reads at most one byte past the 524,288-byte limit, so an oversized file is detected
            // without reading all of it.
            byte[] data = new byte[524288 + 1]; int total = 0, read;
            while (total < data.length && (read = stream.read(data, total, data.length - total)) > 0) total += read;
            // An oversized file is treated like a corrupt one: it is counted as a failure and
            // replaced by an empty journal.
            if (total > 524288) throw new IOException();
            state = new JSONObject(new String(data, 0, total, StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) { state = new JSONObject(); }
        catch (Exception invalid) { failures++; state = new JSONObject(); }
        // running is set by run_start and cleared by run_end, so if it is still true here the
        // previous process ended mid-run and is logged as unobserved.
        record("startup", state.optBoolean("running") ? "unobserved" : "observed", 0, 0);
        // Cleared so the next startup reports unobserved only if a new run_start is not followed
        // by run_end.
        put("running", false); save();
    }

    /**
     * Appends one entry, updates the running totals in state and saves the whole file; count and
     * bytes are clamped at zero.
     */
    static synchronized void record(String stage, String reason, long count, long bytes) {
        // Non-failure schedule entries are written at most once per second.
        if (stage.equals("schedule") && !Arrays.asList("unavailable", "rejected").contains(reason)) {
            long now = System.nanoTime();
            // nanoTime keeps wall-clock changes from affecting the throttle; the timestamp is
            // taken even while state is still null.
            if (now - lastScheduleWrite < 1_000_000_000L) return;
            lastScheduleWrite = now;
        }
        // state is null only before install has loaded it.
        if (state == null) return;
        try {
            long now = System.currentTimeMillis(), sequence = state.optLong("sequence") + 1;
            JSONArray old = state.optJSONArray("entries"), entries = new JSONArray();
            // Copies at most the newest 127 old entries, so the list never holds more than 128
            // once the new entry is added; with 200 old entries, copying starts at index 73.
            // Entries older than TTL are skipped.
            for (int i = old == null ? 0 : Math.max(0, old.length() - 127); old != null && i < old.length(); i++) {
                JSONObject item = old.getJSONObject(i); if (item.optLong("time_ms") >= now - TTL) entries.put(item);
            }
            entries.put(new JSONObject().put("sequence", sequence).put("time_ms", now).put("step", stage).put("reason", reason)
                    .put("queue_count", Math.max(0, count)).put("queue_bytes", Math.max(0, bytes)));
            // sequence rises by one per entry and restarts only when state is replaced, which lets
            // summary compare it with reported.
            state.put("entries", entries).put("sequence", sequence).put("last_step", stage).put("last_reason", reason);
            if (stage.equals("queue")) state.put("queue_count", Math.max(0, count)).put("queue_bytes", Math.max(0, bytes));
            // Any reason containing failed or rejected, or equal to unavailable or
            // transport_or_receipt, becomes the latest failure shown in summaries.
            if (reason.contains("failed") || reason.contains("rejected") || reason.equals("unavailable") || reason.equals("transport_or_receipt")) state.put("last_failure_stage", stage).put("last_failure_code", reason);
            if (stage.equals("run_start")) state.put("running", true);
            if (stage.equals("run_end")) state.put("running", false).put("last_run_reason", reason);
            // Receipt counts add up across runs, while each write entry adds exactly one storage
            // failure whatever count is.
            if (stage.equals("batch_receipt")) state.put("receipted_count", state.optLong("receipted_count") + count);
            if (stage.equals("write")) state.put("storage_failed_count", state.optLong("storage_failed_count") + 1);
            // The save result is ignored; after a failed save the change stays in memory and is
            // written by the next successful save.
            save();
        } catch (Exception ignored) { failures++; }
    }

    /**
     * Stores a single non-negative number, such as a planned time or a stop reason, and saves it
     * without adding an entry.
     */
    static synchronized void note(String key, long value) {
        if (state == null) return; put(key, Math.max(0, value)); save();
    }

    private static void put(String key, Object value) {
        try { state.put(key, value); } catch (Exception ignored) { failures++; }
    }

    /**
     * Writes through AtomicFile, so an interrupted write leaves the previous file in place, and
     * returns true only when the read-back matches.
     */
    private static boolean save() {
        if (file == null || state == null) return false;
        FileOutputStream stream = null;
        try {
            byte[] bytes = state.toString().getBytes(StandardCharsets.UTF_8);
            // Refused before writing, so the file never grows past the size install will accept.
            if (bytes.length > 524288) throw new IOException();
            // stream is cleared after finishWrite so the catch block never calls failWrite on a
            // completed write.
            stream = file.startWrite(); stream.write(bytes); file.finishWrite(stream); stream = null;
            // Read back to confirm the file holds exactly what was written.
            if (!Arrays.equals(bytes, Files.readAllBytes(file.getBaseFile().toPath()))) throw new IOException();
            return true;
        } catch (Exception failed) { failures++; if (stream != null) file.failWrite(stream); return false; }
    }

    /**
     * Reparsing gives the caller a deep copy that cannot change the journal, with the in-memory
     * failure count added.
     */
    static synchronized JSONObject snapshot() {
        try { return state == null ? new JSONObject() : new JSONObject(state.toString()).put("journal_write_failed_count", failures); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Returns null when there is nothing new since the last receipted sequence or the event cannot
     * be saved. A pending event younger than TTL is returned unchanged with the same event_id, so
     * retries before a receipt never create duplicates.
     */
    static synchronized JSONObject summary(String session, String buildId, int appId) throws Exception {
        if (state == null) return null; bind(session);
        JSONObject saved = state.optJSONObject("pending");
        if (saved != null && saved.optLong("time_ms") >= System.currentTimeMillis() - TTL) return new JSONObject(saved.toString());
        state.remove("pending"); JSONArray entries = state.optJSONArray("entries");
        if (entries == null || entries.length() == 0) return null;
        // reported is the journal sequence of the last receipted summary: sequence 12 with
        // reported 12 means nothing new, while reported 9 gives journal_from_sequence 10.
        long sequence = state.optLong("sequence"); if (sequence <= state.optLong("reported")) return null;
        JSONObject attrs = new JSONObject().put("build_id", buildId).put("operation_name", "diagnostic_delivery")
                .put("journal_sequence", sequence).put("journal_from_sequence", state.optLong("reported") + 1)
                .put("delivery_step", state.optString("last_step", "none"))
                .put("delivery_reason", state.optString("last_run_reason", state.optString("last_reason", "none")))
                .put("queue_count", state.optLong("queue_count")).put("queue_bytes", state.optLong("queue_bytes"))
                .put("accepted_count", state.optLong("receipted_count")).put("write_failed_count", state.optLong("storage_failed_count"))
                .put("journal_write_failed_count", failures).put("planned_at_ms", state.optLong("planned_at_ms")).put("stop_reason", state.optLong("stop_reason"))
                .put("oldest_age_ms", state.optLong("oldest_age_ms")).put("last_failure_stage", state.optString("last_failure_stage", "none"))
                .put("last_failure_code", state.optString("last_failure_code", "none"));
        // One random id serves as both operation_id and span_id.
        String operation = UUID.randomUUID().toString();
        JSONObject event = new JSONObject().put("schema", 1).put("event_id", UUID.randomUUID().toString())
                .put("operation_id", operation).put("span_id", operation).put("sequence", sequence)
                .put("time_ms", System.currentTimeMillis()).put("app_code", appId)
                .put("event", "delivery_summary").put("stage", "none").put("attrs", attrs);
        state.put("pending", event);
        // The event is handed out only once it is on disk, so receipt can still match it after a
        // restart.
        if (!save()) { state.remove("pending"); return null; }
        return new JSONObject(event.toString());
    }

    /**
     * A different non-empty previous scope discards all state, while a first scope keeps the
     * existing entries.
     */
    static synchronized void bind(String session) {
        if (state == null || session.equals(state.optString("scope"))) return;
        if (!state.optString("scope").isEmpty()) state = new JSONObject();
        // record runs after scope is set, so the changed entry belongs to the new session's
        // journal.
        put("scope", session); record("scope", "changed", 0, 0);
    }

    /**
     * Acts only on the pending event's id under the current scope: everything up to that event's
     * journal_sequence counts as reported, and pending is dropped so the next summary builds a
     * fresh event.
     */
    static synchronized void receipt(String session, String eventId, String reason) {
        if (state == null || !session.equals(state.optString("scope"))) return;
        JSONObject saved = state.optJSONObject("pending");
        if (saved == null || !eventId.equals(saved.optString("event_id"))) return;
        put("reported", saved.optJSONObject("attrs").optLong("journal_sequence")); state.remove("pending");
        record("summary_receipt", reason, 0, 0);
    }

    /**
     * Discards all data, including scope and reported, keeping only the revoked entry; because
     * scope is then empty, the next bind keeps that entry.
     */
    static synchronized void clear() {
        if (state == null) return; state = new JSONObject(); record("scope", "revoked", 0, 0);
    }
}
