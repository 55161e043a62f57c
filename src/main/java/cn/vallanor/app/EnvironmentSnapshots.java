/*
 * Keeps a local cache of the weekly environment report under a root directory and serves it,
 * falling back to a report bundled as an asset. The cache holds current.json, a small manifest
 * naming the active snapshot, and one daily-<id>/week.json per snapshot. load reads whatever
 * current.json names and checks only its size and basic shape. refresh fetches the newest manifest
 * from the API and checks it is newer than the cache or the bundled report, then downloads, fully
 * validates and stages the report before swapping it in with atomic moves. Changes to current.json
 * and snapshot directories happen under the class lock, and the refreshing flag lets only one
 * refresh run at a time.
 */
package cn.vallanor.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnvironmentSnapshots {
    /**
     * Value required in meta.period of every report passed through checked.
     */
    static final String PERIOD = "week";
    /**
     * Byte cap for a report (33,554,432), applied to file reads, validate, usable and the
     * manifest's declared size.
     */
    static final int LIMIT = 32 * 1024 * 1024;
    private static final String BUNDLED = "environment-week.json";
    /**
     * Eight digits, an optional six-hour slot and an optional two-digit revision, such as
     * dddddddd, dddddddd-06 or dddddddd-06-r02; also used to recognize daily-* directories when
     * pruning.
     */
    private static final String SNAPSHOT_ID = "[0-9]{8}(-(00|06|12|18))?(-r[0-9]{2})?";
    /**
     * Same shape but the slot is mandatory; a match marks a rolling snapshot rather than a
     * complete-days one.
     */
    private static final String ROLLING_ID = "[0-9]{8}-(00|06|12|18)(-r[0-9]{2})?";
    /**
     * Ids and slots are read as Beijing wall-clock time, so an id's date plus its slot hour must
     * equal its as_of.
     */
    private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");
    /**
     * Guarded by the class lock; true from the claim at the start of refresh until its finally
     * block, so overlapping calls return false instead of running.
     */
    private static boolean refreshing;

    /**
     * Byte source by path: API endpoints in refresh, the bundled asset name elsewhere.
     */
    interface Fetch { byte[] get(String path) throws Exception; }

    /**
     * Result of load; bundled is true when the report came from the asset rather than the cache.
     */
    static final class Loaded {
        final JSONObject report;
        final boolean bundled;
        Loaded(JSONObject report, boolean bundled) { this.report = report; this.bundled = bundled; }
    }

    /**
     * Ordering key used to decide whether a candidate snapshot replaces the cached or bundled one.
     */
    private static final class Stamp {
        final Instant asOf;
        final String id;

        Stamp(Instant asOf, String id) { this.asOf = asOf; this.id = id; }

        // Orders by as_of; on a tie a rolling snapshot ranks above a complete-days one.
        int compareTo(Stamp other) {
            int result = asOf.compareTo(other.asOf);
            if (result != 0) return result;
            boolean rolling = id.matches(ROLLING_ID);
            boolean otherRolling = other.id.matches(ROLLING_ID);
            if (rolling != otherRolling) return rolling ? 1 : -1;
            // Final tie-break is plain string order, so for the same date and slot -r02 beats
            // -r01, and an id with a revision beats the same id without one.
            return id.compareTo(other.id);
        }
    }

    /**
     * Stops with environment_size once the running total would pass cap, so at most cap bytes are
     * buffered; a missing file raises FileNotFoundException, which load and discard treat as an
     * absent cache.
     */
    private static byte[] read(File file, int cap) throws Exception {
        try (InputStream input = new java.io.FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > cap) throw new IOException("environment_size");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private static JSONObject parseJson(byte[] bytes) throws Exception {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * Lowercase hex SHA-256, 64 characters, the form manifest requires for reports.week.sha256;
     * the 0xff mask keeps negative bytes to two digits.
     */
    private static String digest(byte[] bytes) throws Exception {
        StringBuilder value = new StringBuilder();
        for (byte current : MessageDigest.getInstance("SHA-256").digest(bytes)) value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        return value.toString();
    }

    /**
     * Full structural check, returning the parsed report or throwing IOException with a reason
     * code; org.json getters also throw on missing keys or wrong types.
     */
    static JSONObject validate(byte[] bytes, String expectedPeriod) throws Exception {
        if (bytes.length > LIMIT) throw new IOException("environment_size");
        JSONObject report = parseJson(bytes);
        long version = count(report, "format_version");
        if (!(version == 1 || version == 2) || !expectedPeriod.equals(report.getJSONObject("meta").getString("period"))) throw new IOException("environment_format");
        // Kept only for its side effect: it throws if cards is missing or not an object.
        report.getJSONObject("cards");
        JSONObject views = report.getJSONObject("views");
        ArrayList<String> modes = new ArrayList<>(Arrays.asList("all", "ranked", "ladder", "classic", "grand"));
        if (views.has("twenty_win")) modes.add("twenty_win");
        // Every listed mode is fetched below, so equal sizes mean views has no extra key: five
        // standard modes plus one unknown name gives 6 against 5 and fails.
        if (views.length() != modes.size()) throw new IOException("environment_modes");
        for (String mode : modes) {
            JSONObject view = views.getJSONObject(mode);
            JSONArray decks = view.getJSONArray("decks");
            JSONArray cards = view.getJSONArray("cards");
            if (mode.equals("twenty_win")) {
                count(view, "battles");
                count(view, "players");
                for (int i = 0; i < decks.length(); i++) {
                    JSONObject deck = decks.getJSONObject(i);
                    row(deck);
                    string(deck, "tower");
                    JSONArray slots = deck.getJSONArray("cards");
                    if (slots.length() != 8) throw new IOException("environment_cards");
                    for (int slot = 0; slot < slots.length(); slot++) {
                        if (!(slots.get(slot) instanceof String)) throw new IOException("environment_cards");
                    }
                }
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    row(card);
                    count(card, "clean_decided");
                    if (!(card.get("clean_small_sample") instanceof Boolean)) throw new IOException("environment_row");
                    number(card, "clean_win_rate", true);
                }
            }
            // Version 1 reports skip the count consistency checks below.
            if (version != 2) continue;
            long total = count(view, "deck_count");
            if (total < decks.length()) throw new IOException("environment_count");
            // Maps each card key to the number of listed decks containing it; the set makes a card
            // repeated within one deck count once.
            HashMap<String, Integer> exact = new HashMap<>();
            for (int i = 0; i < decks.length(); i++) {
                JSONArray slots = decks.getJSONObject(i).getJSONArray("cards");
                HashSet<String> unique = new HashSet<>();
                for (int slot = 0; slot < slots.length(); slot++) unique.add(slots.getString(slot));
                for (String key : unique) exact.put(key, exact.getOrDefault(key, 0) + 1);
            }
            for (int i = 0; i < cards.length(); i++) {
                JSONObject card = cards.getJSONObject(i);
                long exposure = count(card, "deck_count");
                int minimum = exact.getOrDefault(card.getString("key"), 0);
                // Example: view deck_count 100 and a card found in 3 listed decks; a card
                // deck_count of 2 or 101 fails, anything from 3 to 100 passes.
                if (exposure < minimum || exposure > total) throw new IOException("environment_count");
            }
        }
        JSONObject meta = report.getJSONObject("meta");
        // These calls only check that as_of and the statistics fields are well-formed; their
        // results are discarded.
        Instant.parse(meta.getString("as_of"));
        statisticsBasis(meta);
        return report;
    }

    /**
     * An absent field is allowed and yields an empty string; when present it must be the string
     * observed_battles, and the effective window must equal the requested one as instants.
     */
    private static String statisticsBasis(JSONObject meta) throws Exception {
        if (!meta.has("statistics_basis")) return "";
        Object value = meta.get("statistics_basis");
        if (!(value instanceof String) || !value.equals("observed_battles")) throw new IOException("environment_statistics_basis");
        if (!Instant.parse(meta.getString("effective_from")).equals(Instant.parse(meta.getString("requested_from")))
                || !Instant.parse(meta.getString("effective_until")).equals(Instant.parse(meta.getString("requested_until")))) throw new IOException("environment_statistics_window");
        return (String) value;
    }

    /**
     * Accepts only non-negative values stored as Integer or Long, so doubles, strings and negative
     * numbers raise environment_count.
     */
    private static long count(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if ((!(value instanceof Integer) && !(value instanceof Long)) || ((Number) value).longValue() < 0) throw new IOException("environment_count");
        return ((Number) value).longValue();
    }

    private static void row(JSONObject object) throws Exception {
        string(object, "key"); string(object, "name");
        for (String key : new String[]{"appearances", "players", "decided", "wins", "losses", "draws"}) count(object, key);
        if (!(object.get("eligible_winrate") instanceof Boolean)) throw new IOException("environment_row");
        number(object, "usage", false); number(object, "win_rate", true);
    }

    private static void string(JSONObject object, String key) throws Exception {
        if (!(object.get(key) instanceof String)) throw new IOException("environment_row");
    }

    /**
     * JSON null passes only when nullable; otherwise the value must be a Number whose double value
     * is finite, which rejects NaN and infinities.
     */
    private static void number(JSONObject object, String key, boolean nullable) throws Exception {
        Object value = object.get(key);
        if ((nullable && value == JSONObject.NULL) || (value instanceof Number && Double.isFinite(((Number) value).doubleValue()))) return;
        throw new IOException("environment_row");
    }

    /**
     * Checks the API manifest before anything is downloaded: size up to 16 KiB, id shape, as_of
     * derived from the id and not in the future, and a reports.week entry with a size within LIMIT
     * and a hex digest.
     */
    private static JSONObject manifest(byte[] bytes, long currentMs) throws Exception {
        if (bytes == null || bytes.length > 16 * 1024) throw new IOException("environment_manifest");
        JSONObject value = parseJson(bytes);
        String id = value.getString("snapshot_id");
        boolean strict = id.matches(ROLLING_ID);
        long version = count(value, "format_version");
        // A rolling id requires format_version 2; any other id must carry no slot, so dddddddd-03
        // matches neither form and is rejected.
        if (!(version == 1 || version == 2) || (strict && version != 2) || (!strict && !id.matches("[0-9]{8}(-r[0-9]{2})?"))) throw new IOException("environment_manifest");
        LocalDate date = LocalDate.parse(id.substring(0, 8), DateTimeFormatter.BASIC_ISO_DATE);
        // Example: a slot of 12 gives 00:00 Beijing on the id's date plus 12 hours, which is 04:00
        // UTC that day.
        Instant expected = date.atStartOfDay(BEIJING).plusHours(strict ? Integer.parseInt(id.substring(9, 11)) : 0).toInstant();
        // A rolling snapshot may not be later than currentMs at all; a complete-days one is
        // allowed up to five minutes ahead.
        if (!expected.equals(Instant.parse(value.getString("as_of"))) || expected.toEpochMilli() > (strict ? currentMs : currentMs + 5 * 60 * 1000)) throw new IOException("environment_manifest");
        JSONObject week = value.getJSONObject("reports").optJSONObject("week");
        if (week == null || week.getLong("bytes") < 1 || week.getLong("bytes") > LIMIT || !week.getString("sha256").matches("[0-9a-f]{64}")) throw new IOException("environment_manifest");
        return value;
    }

    /**
     * Binds a downloaded report to its manifest: length and SHA-256 first, then full validation,
     * then format_version, as_of and period_basis must agree; a rolling id also requires the
     * twenty_win view.
     */
    private static JSONObject checked(byte[] bytes, JSONObject manifest) throws Exception {
        JSONObject week = manifest.getJSONObject("reports").getJSONObject("week");
        if (bytes.length != week.getLong("bytes") || !digest(bytes).equals(week.getString("sha256"))) throw new IOException("environment_digest");
        JSONObject report = validate(bytes, PERIOD);
        JSONObject meta = report.getJSONObject("meta");
        String expectedBasis = manifest.getString("snapshot_id").matches(ROLLING_ID) ? "rolling" : "complete_days";
        if (report.getInt("format_version") != manifest.getInt("format_version") || !Instant.parse(meta.getString("as_of")).equals(Instant.parse(manifest.getString("as_of"))) || !expectedBasis.equals(meta.getString("period_basis"))) throw new IOException("environment_snapshot_mismatch");
        if (expectedBasis.equals("rolling") && !report.getJSONObject("views").has("twenty_win")) throw new IOException("environment_modes");
        window(meta, Instant.parse(manifest.getString("as_of")), expectedBasis);
        return report;
    }

    /**
     * as_of must fall on a whole hour in Beijing time (midnight for complete_days, a multiple of
     * six for rolling), and the requested window must be exactly the seven days ending at as_of.
     */
    private static void window(JSONObject meta, Instant asOf, String basis) throws Exception {
        ZonedDateTime zoned = asOf.atZone(BEIJING);
        if ((basis.equals("complete_days") && zoned.getHour() != 0) || (basis.equals("rolling") && zoned.getHour() % 6 != 0) || zoned.getMinute() != 0 || zoned.getSecond() != 0 || zoned.getNano() != 0 || !asOf.equals(Instant.parse(meta.getString("requested_until"))) || !asOf.minusSeconds(7 * 24 * 60 * 60).equals(Instant.parse(meta.getString("requested_from")))) throw new IOException("environment_period");
    }

    // Serializes with sorted keys so that equal JSON content compares equal as text.
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> names = new ArrayList<>();
            for (Iterator<String> iterator = object.keys(); iterator.hasNext();) names.add(iterator.next());
            java.util.Collections.sort(names);
            StringBuilder result = new StringBuilder("{");
            // Every entry gets a trailing comma; the text is only compared for equality in newer,
            // so it needs to be consistent rather than valid JSON.
            for (String name : names) result.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name))).append(',');
            return result.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder result = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) result.append(canonical(array.get(i))).append(',');
            return result.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }

    private static File weekFile(File root, JSONObject manifest) throws Exception {
        return new File(root, "daily-" + manifest.getString("snapshot_id") + "/week.json");
    }

    /**
     * Light check of the cache entry: id shape, a parsable as_of, and the week file's length equal
     * to the declared bytes; File.length returns 0 for a missing file, so a missing report fails
     * with environment_digest.
     */
    private static JSONObject entry(File root) throws Exception {
        return entry(root, parseJson(read(new File(root, "current.json"), 16 * 1024)));
    }

    private static JSONObject entry(File root, JSONObject manifest) throws Exception {
        if (!manifest.getString("snapshot_id").matches(SNAPSHOT_ID)) throw new IOException("environment_manifest");
        Instant.parse(manifest.getString("as_of"));
        File file = weekFile(root, manifest);
        if (file.length() != manifest.getJSONObject("reports").getJSONObject("week").getLong("bytes")) throw new IOException("environment_digest");
        return manifest;
    }

    /**
     * Lighter than validate and used for cached and bundled data: size, format_version, presence
     * of views and cards, and a parsable meta.as_of.
     */
    private static JSONObject usable(byte[] bytes) throws Exception {
        if (bytes.length > LIMIT) throw new IOException("environment_size");
        JSONObject report = parseJson(bytes);
        long version = count(report, "format_version");
        if (!(version == 1 || version == 2)) throw new IOException("environment_format");
        report.getJSONObject("views"); report.getJSONObject("cards");
        Instant.parse(report.getJSONObject("meta").getString("as_of"));
        return report;
    }

    /**
     * Reads the cache first; on any failure the entry is discarded and the bundled report is
     * returned, flagged bundled. The cached report is only length-checked here, not re-hashed.
     */
    static Loaded load(File root, Fetch bundled) throws Exception {
        JSONObject manifest = null;
        try {
            // Parsed before the checks, so a failed check still knows which snapshot to discard.
            manifest = parseJson(read(new File(root, "current.json"), 16 * 1024));
            entry(root, manifest);
            byte[] current = read(weekFile(root, manifest), LIMIT);
            if (current.length != manifest.getJSONObject("reports").getJSONObject("week").getLong("bytes")) throw new IOException("environment_digest");
            return new Loaded(usable(current), false);
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException missing) {
            if (manifest != null) discard(root, manifest.optString("snapshot_id"));
        }
        catch (Exception invalid) {
            // When the manifest parsed, discard deletes current.json only if it still names the
            // same snapshot, so a snapshot swapped in by a concurrent refresh survives.
            discard(root, manifest == null ? null : manifest.optString("snapshot_id"));
        }
        if (bundled == null) throw new IOException("environment_no_valid_group");
        return new Loaded(usable(bundled.get(BUNDLED)), true);
    }

    /**
     * Runs under the class lock so it cannot interleave with refresh's swap; an unparsable
     * current.json is always deleted and a missing one is ignored.
     */
    private static void discard(File root, String expected) {
        synchronized (EnvironmentSnapshots.class) {
            File current = new File(root, "current.json");
            try {
                JSONObject entry = parseJson(read(current, 16 * 1024));
                if (expected == null || expected.equals(entry.optString("snapshot_id"))) current.delete();
            } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            } catch (Exception corrupt) {
                current.delete();
            }
        }
    }

    /**
     * Formats the id from as_of in Beijing time as yyyyMMdd, or yyyyMMdd-HH for rolling reports,
     * so the bundled report orders against downloaded ids.
     */
    private static Stamp bundled(Fetch asset) throws Exception {
        JSONObject meta = usable(asset.get(BUNDLED)).getJSONObject("meta");
        Instant asOf = Instant.parse(meta.getString("as_of"));
        String suffix = "rolling".equals(meta.optString("period_basis")) ? "-HH" : "";
        return new Stamp(asOf, asOf.atZone(BEIJING).format(DateTimeFormatter.ofPattern("yyyyMMdd" + suffix)));
    }

    /**
     * With a readable cache entry, the same id must have identical content, else
     * environment_immutable_conflict, and never counts as newer; a different id wins only with a
     * greater Stamp. With no usable entry the bundled Stamp is the floor, and if none can be built
     * any candidate is newer.
     */
    private static boolean newer(File root, Fetch asset, JSONObject candidate) throws Exception {
        JSONObject current = null;
        try { current = entry(root); } catch (Exception ignored) {}
        String id = candidate.getString("snapshot_id");
        Stamp value = new Stamp(Instant.parse(candidate.getString("as_of")), id);
        if (current != null) {
            if (id.equals(current.getString("snapshot_id"))) {
                if (!canonical(current).equals(canonical(candidate))) throw new IOException("environment_immutable_conflict");
                return false;
            }
            return value.compareTo(new Stamp(Instant.parse(current.getString("as_of")), current.getString("snapshot_id"))) > 0;
        }
        Stamp floor = null;
        try { if (asset != null) floor = bundled(asset); } catch (Exception ignored) {}
        return floor == null || value.compareTo(floor) > 0;
    }

    /**
     * Returns true only when a new snapshot was installed. Network and validation failures
     * propagate after cleanup.
     */
    static boolean refresh(File root, Fetch api, Fetch asset, long currentMs) throws Exception {
        synchronized (EnvironmentSnapshots.class) {
            if (refreshing) return false;
            refreshing = true;
        }
        File temp = null;
        String preserve = null;
        try {
            JSONObject candidate = manifest(api.get("/v1/environment/latest?cadence=6h"), currentMs);
            if (!newer(root, asset, candidate)) return false;
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("environment_cache_directory");
            // Staging inside root keeps the later ATOMIC_MOVE on one file system; leftovers from
            // interrupted runs are pruned below by their .download- prefix.
            temp = java.nio.file.Files.createTempDirectory(root.toPath(), ".download-").toFile();
            String id = candidate.getString("snapshot_id");
            byte[] week = api.get("/v1/environment/snapshots/" + id + "/week");
            // Verified before being written, so unverified bytes never reach the cache.
            checked(week, candidate);
            write(new File(temp, "week.json"), week);
            write(new File(temp, "manifest.json"), candidate.toString().getBytes(StandardCharsets.UTF_8));
            synchronized (EnvironmentSnapshots.class) {
                // Rechecked under the lock because the cache may have changed during the download.
                if (!newer(root, asset, candidate)) return false;
                JSONObject previousValue;
                try { previousValue = parseJson(read(new File(root, "current.json"), 16 * 1024)); }
                catch (Exception ignored) { previousValue = null; }
                final JSONObject previous = previousValue;
                File target = new File(root, "daily-" + id);
                if (target.exists()) remove(target);
                // The directory is moved in before current.json is switched, so current.json never
                // names a directory that is not yet in place.
                java.nio.file.Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                // Writing a synced temp file and renaming it over current.json means readers see
                // either the old or the new manifest whole; the delete in finally only matters if
                // the move failed.
                File replacement = File.createTempFile(".current-", ".json", root);
                try {
                    write(replacement, candidate.toString().getBytes(StandardCharsets.UTF_8));
                    java.nio.file.Files.move(replacement.toPath(), new File(root, "current.json").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                } finally { replacement.delete(); }
                // An empty string keeps no older snapshot; null (the same id was already current)
                // skips daily-* pruning entirely; otherwise the previous snapshot's directory is
                // kept beside the new one.
                if (previous == null) preserve = "";
                else if (id.equals(previous.optString("snapshot_id"))) preserve = null;
                else preserve = "daily-" + previous.optString("snapshot_id");
                File[] children = root.listFiles();
                if (children != null) for (File child : children) {
                    // Removes every daily-* directory except the target and preserve, plus any
                    // .download- leftover.
                    if ((preserve != null && child.getName().matches("daily-" + SNAPSHOT_ID)
                            && !child.equals(target) && !child.getName().equals(preserve))
                            || child.getName().startsWith(".download-")) remove(child);
                }
            }
            return true;
        } finally {
            try {
                // Removes the staging directory on early return or failure; after a successful
                // move temp no longer exists and this does nothing.
                if (temp != null) remove(temp);
            } finally {
                // The nested finally releases refreshing even if cleanup throws.
                synchronized (EnvironmentSnapshots.class) { refreshing = false; }
            }
        }
    }

    private static void write(File file, byte[] bytes) throws Exception {
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(file)) {
            output.write(bytes);
            // Syncing before close puts the bytes on disk before any rename publishes them.
            output.getFD().sync();
        }
    }

    /**
     * Deletes direct children and then the entry itself; the directories this class creates hold
     * only plain files, so one level is enough.
     */
    private static void remove(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) child.delete();
        file.delete();
    }
}
