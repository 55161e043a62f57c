/*
 * Fetches a shared battle record and its replay from the cloud API, or takes a local replay, and
 * checks that the viewer's account appears exactly once. Each result is saved as its own directory
 * under the app cache, holding replay.json and view.json. Callers get a random UUID viewId;
 * metadata and file later reread and re-verify those files, and authorized combines them to decide
 * access by account and hash. Every stored view carries the per-process GENERATION, so purgeStale,
 * run once per process, deletes views left by earlier processes. retain, unretain and release keep
 * a reference count so a view in use is deleted only after its last lease ends.
 */
package cn.vallanor.app;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class SharedBattleView {
    /**
     * Upper bound in bytes for a replay (16 MiB). It is checked against the server-declared size,
     * against local imports and against the stored file.
     */
    private static final int LIMIT = 16 * 1024 * 1024;
    /**
     * Random per process, so views written by an earlier process no longer match in metadata and
     * are treated as expired.
     */
    private static final String GENERATION = UUID.randomUUID().toString();
    /**
     * Lease count per viewId, changed only inside the synchronized methods.
     */
    private static final Map<String, Integer> leases = new HashMap<>();
    /**
     * Views whose release arrived while they were leased; the final unretain deletes them.
     */
    private static final Set<String> pending = new HashSet<>();
    /**
     * Set on the first sweep, even when the root does not exist, so purgeStale scans at most once
     * per process.
     */
    private static boolean swept;

    private static File root(Context context) {
        return new File(context.getCacheDir(), "shared-views");
    }

    /**
     * Accepts only a lowercase hyphenated UUID, the form UUID.toString produces. The pattern
     * allows only hex digits and hyphens, so a viewId can never contain separators or dots and
     * always names a child of the root.
     */
    private static File dir(Context context, String viewId) throws IOException {
        if (viewId == null || !viewId.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
            throw new IOException("分享页面已失效");
        return new File(root(context), viewId);
    }

    /**
     * Downloads the shared view for code with the current session token and validates it field by
     * field. It then fetches the replay using the declared sha256 and size and checks the replay
     * again before saving anything. Any failed check throws IOException before a directory is
     * created. Returns viewId, the record as detail, the sharer and the expiry.
     */
    static JSONObject open(Context context, String code) throws Exception {
        purgeStale(context);
        CloudApi api = CloudSync.api(context);
        String token = CloudSync.session(context).token;
        JSONObject response = api.sharedView(code, token);
        Object schema = response.opt("schema_version");
        Object rawExpires = response.opt("expires_at_ms");
        // Types are checked with opt plus instanceof, so a numeric string such as "1" is rejected
        // instead of being coerced by the getters.
        if (!(schema instanceof Integer || schema instanceof Long) || ((Number) schema).longValue() != 1
                || !(rawExpires instanceof Integer || rawExpires instanceof Long)
                || ((Number) rawExpires).longValue() <= 0)
            throw new IOException("分享链接已失效");
        if (!(response.opt("viewer_account_id") instanceof String)
                || !(response.opt("sharer") instanceof String)) throw new IOException("分享内容无效");
        String viewer = response.getString("viewer_account_id");
        String sharer = response.getString("sharer");
        JSONObject record = response.getJSONObject("record");
        JSONObject replay = response.getJSONObject("replay");
        if (!(record.opt("record_id") instanceof String) || !(replay.opt("sha256") instanceof String)
                || !(record.opt("own_slot") instanceof Integer) && !(record.opt("own_slot") instanceof Long)
                || !(record.opt("estimated_played_ms") instanceof Integer)
                && !(record.opt("estimated_played_ms") instanceof Long))
            throw new IOException("分享内容无效");
        String recordId = record.getString("record_id");
        String sha256 = replay.getString("sha256");
        Object size = replay.opt("raw_bytes");
        Object version = replay.opt("replay_version");
        int slot = record.getInt("own_slot");
        // Account ids are "hi:lo" with both parts in 0..0xffffffff. The viewer may not be 0:0 but
        // the record id may. version may be JSON null or a three-part number string.
        if (!validId(viewer, false) || !validId(recordId, true) || sharer.length() > 512 || slot < 0 || slot > 5
                || !(size instanceof Integer || size instanceof Long)
                || ((Number) size).longValue() <= 0 || ((Number) size).longValue() > LIMIT
                || version != JSONObject.NULL && (!(version instanceof String) || !validVersion((String) version)))
            throw new IOException("分享内容无效");
        JSONObject raw = record.getJSONObject("raw");
        record.getLong("estimated_played_ms");
        // Scans player0..player5 of the raw record, skipping missing slots and slots without
        // numeric acc_hi/acc_lo. The viewer must match exactly once and at own_slot. For example,
        // viewer 7:9 in player2 with own_slot 2 passes, but it fails if 7:9 also appears in
        // player4.
        int matches = 0, matchedSlot = -1;
        for (int i = 0; i < 6; i++) {
            JSONObject player = raw.optJSONObject("player" + i);
            if (player == null) continue;
            Object high = player.opt("acc_hi");
            Object low = player.opt("acc_lo");
            if (!(high instanceof Integer || high instanceof Long)
                    || !(low instanceof Integer || low instanceof Long)) continue;
            if ((((Number) high).longValue() + ":" + ((Number) low).longValue()).equals(viewer)) {
                matches++;
                matchedSlot = i;
            }
        }
        if (matches != 1 || matchedSlot != slot) throw new IOException("分享对局身份不匹配");
        // The declared hash and size go with the download request. The body is then parsed as
        // UTF-8 JSON, and the viewer must appear among its avatars exactly once.
        byte[] bytes = api.sharedReplay(code, sha256, ((Number) size).intValue(), token);
        JSONObject replayDocument = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject battle = replayDocument.getJSONObject("battle");
        int replayMatches = 0;
        for (int i = 0; i < 6; i++) {
            JSONObject avatar = battle.optJSONObject("avatar" + i);
            if (avatar == null) continue;
            long high = avatar.getLong("accountID.hi"), low = avatar.getLong("accountID.lo");
            // Unlike the record scan, an out-of-range avatar id fails the whole open instead of
            // being skipped. A present avatar without both id keys throws from getLong.
            if (high < 0 || high > 0xffff_ffffL || low < 0 || low > 0xffff_ffffL)
                throw new IOException("回放玩家身份无效");
            if ((high + ":" + low).equals(viewer)) replayMatches++;
        }
        if (replayMatches != 1) throw new IOException("分享回放身份不匹配");

        String viewId = UUID.randomUUID().toString();
        File directory = dir(context, viewId);
        // The root is created on demand, but mkdir on the view directory itself must succeed, so
        // an existing directory with that name is an error.
        if ((!root(context).isDirectory() && !root(context).mkdirs()) || !directory.mkdir())
            throw new IOException("无法保存分享回放");
        // replay.json is written before view.json, so any view with metadata also has its replay.
        // On failure, release removes the partial directory and the original error is rethrown.
        try {
            write(new File(directory, "replay.json"), bytes);
            // source and generation are the fields metadata checks on every later read.
            response.put("source", "shared").put("code", code).put("generation", GENERATION)
                    .put("loaded_at_ms", System.currentTimeMillis());
            write(new File(directory, "view.json"), response.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            release(context, viewId);
            throw error;
        }
        // view.json is already written at this point, so this flag appears only in the returned
        // detail and not on disk.
        record.put("replay_available", true);
        return new JSONObject().put("viewId", viewId).put("detail", record)
                .put("sharer", sharer).put("expiresAtMs", ((Number) rawExpires).longValue());
    }

    /**
     * Builds the same view.json shape as open for a locally held replay, so metadata, file and
     * authorized treat both kinds alike. Only avatar0 and avatar1 are read, and both must exist.
     * The last one that differs from viewer becomes the opponent, so the method throws if both
     * equal viewer, or if neither does. The record puts the viewer in player0 with own_slot 0 and
     * the opponent in player1, and the view expires 24 hours after now.
     */
    static synchronized JSONObject importLocal(Context context, byte[] bytes, String viewer, String sharer, int frames)
            throws Exception {
        purgeStale(context);
        if (bytes == null || bytes.length == 0 || bytes.length > LIMIT || !validId(viewer, false))
            throw new IOException("回放内容无效");
        // validId has already ensured exactly two numeric parts, so own[0] and own[1] parse.
        String[] own = viewer.split(":");
        JSONObject replay = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        JSONObject battle = replay.getJSONObject("battle");
        String opponent = null;
        boolean present = false;
        for (int i = 0; i < 2; i++) {
            JSONObject avatar = battle.getJSONObject("avatar" + i);
            String account = avatar.getLong("accountID.hi") + ":" + avatar.getLong("accountID.lo");
            if (!account.equals(viewer)) opponent = account;
            else present = true;
        }
        if (opponent == null || !present) throw new IOException("回放玩家身份无效");
        String[] pair = opponent.split(":");
        JSONObject raw = new JSONObject()
                .put("player0", new JSONObject().put("acc_hi", Long.parseLong(own[0]))
                        .put("acc_lo", Long.parseLong(own[1])))
                .put("player1", new JSONObject().put("acc_hi", Long.parseLong(pair[0]))
                        .put("acc_lo", Long.parseLong(pair[1])));
        String sha256 = CloudApi.sha256(bytes);
        long now = System.currentTimeMillis();
        // estimated_played_ms is frames times 50, with a floor of one frame. For example, frames 0
        // or negative gives 50, and 1200 gives 60000.
        JSONObject view = new JSONObject().put("schema_version", 1)
                .put("expires_at_ms", now + 24L * 60 * 60 * 1000)
                .put("viewer_account_id", viewer).put("sharer", sharer == null ? "" : sharer)
                .put("record", new JSONObject().put("record_id", "0:1").put("own_slot", 0)
                        .put("estimated_played_ms", Math.max(1, frames) * 50L).put("raw", raw))
                .put("replay", new JSONObject().put("sha256", sha256).put("raw_bytes", bytes.length)
                        .put("replay_version", JSONObject.NULL));
        String viewId = UUID.randomUUID().toString();
        File directory = dir(context, viewId);
        if ((!root(context).isDirectory() && !root(context).mkdirs()) || !directory.mkdir())
            throw new IOException("无法保存回放");
        try {
            write(new File(directory, "replay.json"), bytes);
            view.put("source", "shared").put("code", "intl").put("generation", GENERATION)
                    .put("loaded_at_ms", now);
            write(new File(directory, "view.json"), view.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            release(context, viewId);
            throw error;
        }
        return new JSONObject().put("viewId", viewId);
    }

    /**
     * Requires exactly two colon-separated parts, each in 0..0xffffffff and in canonical decimal
     * form. "007:1" and "+7:1" fail the Long.toString round trip, and "7:1:2" splits into three
     * parts. allowZero decides whether 0:0 passes. value must be non-null.
     */
    private static boolean validId(String value, boolean allowZero) {
        String[] parts = value.split(":", -1);
        if (parts.length != 2) return false;
        long high, low;
        try {
            high = Long.parseLong(parts[0]);
            low = Long.parseLong(parts[1]);
        } catch (NumberFormatException error) {
            return false;
        }
        return high >= 0 && high <= 0xffff_ffffL && low >= 0 && low <= 0xffff_ffffL
                && (allowZero || high != 0 || low != 0)
                && Long.toString(high).equals(parts[0]) && Long.toString(low).equals(parts[1]);
    }

    /**
     * Accepts exactly three dot-separated canonical numbers, each in 0..0xffffffff, such as
     * "1.2.3". "1.02.3", "1..3" and "1.2" fail. The -1 limit keeps trailing empty parts, so "1.2."
     * has three parts and then fails on the empty one.
     */
    static boolean validVersion(String value) {
        String[] parts = value.split("\\.", -1);
        if (parts.length != 3) return false;
        for (String part : parts) {
            try {
                long number = Long.parseLong(part);
                if (number < 0 || number > 0xffff_ffffL || !Long.toString(number).equals(part))
                    return false;
            } catch (NumberFormatException error) {
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites target and syncs the file descriptor before closing, so the bytes are flushed to
     * storage before the method returns.
     */
    private static void write(File target, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target)) {
            stream.write(bytes);
            stream.getFD().sync();
        }
    }

    /**
     * Reads view.json and rejects files over 1 MiB and any not marked source "shared" with this
     * process's GENERATION. file, authorized and purgeStale all depend on this check.
     */
    static JSONObject metadata(Context context, String viewId) throws Exception {
        File viewer = new File(dir(context, viewId), "view.json");
        if (!viewer.isFile() || viewer.length() > 1024 * 1024) throw new IOException("分享页面已失效");
        JSONObject object = new JSONObject(new String(Files.readAllBytes(viewer.toPath()),
                StandardCharsets.UTF_8));
        if (!"shared".equals(object.optString("source"))
                || !GENERATION.equals(object.optString("generation"))) throw new IOException("分享页面已失效");
        return object;
    }

    /**
     * Returns the replay only if its length equals the recorded raw_bytes, it is within LIMIT, and
     * its SHA-256 matches. Each call reads the whole file to hash it.
     */
    static File file(Context context, String viewId) throws Exception {
        JSONObject replay = metadata(context, viewId).getJSONObject("replay");
        File target = new File(dir(context, viewId), "replay.json");
        if (!target.isFile() || target.length() != replay.getLong("raw_bytes")
                || target.length() > LIMIT
                || !CloudApi.sha256(Files.readAllBytes(target.toPath())).equals(replay.getString("sha256")))
            throw new IOException("分享回放已失效");
        return target;
    }

    /**
     * True only when the stored viewer id equals playerId, the stored hash equals sha256, and the
     * replay still verifies. Any exception, including from a null argument, gives false.
     */
    public static boolean authorized(Context context, String viewId, String playerId, String sha256) {
        try {
            JSONObject metadata = metadata(context, viewId);
            return playerId.equals(metadata.getString("viewer_account_id"))
                    && sha256.equals(metadata.getJSONObject("replay").getString("sha256"))
                    && file(context, viewId).isFile();
        } catch (Exception ignored) {
            return false;
        }
    }

    static String generation() {
        return GENERATION;
    }

    /**
     * Deletes each child that fails metadata, such as views from an earlier GENERATION. Children
     * whose names are not UUIDs stay, because remove rejects them as well. Deletion errors are
     * swallowed so one bad entry does not stop the sweep.
     */
    static synchronized void purgeStale(Context context) {
        if (swept) return;
        swept = true;
        File[] children = root(context).listFiles();
        if (children == null) return;
        for (File child : children) {
            String id = child.getName();
            try {
                metadata(context, id); // Current generation is kept.
            } catch (Exception ignored) {
                try {
                    remove(context, id);
                } catch (Exception ignoredDelete) {
                }
            }
        }
    }

    /**
     * Verifies the replay before adding a lease, so a missing or altered file throws and the count
     * is unchanged.
     */
    static synchronized void retain(Context context, String viewId) throws Exception {
        file(context, viewId);
        leases.put(viewId, leases.getOrDefault(viewId, 0) + 1);
    }

    /**
     * Drops one lease. When the last lease goes and a release was deferred, the view is deleted
     * now. For an id with no lease, nothing changes.
     */
    static synchronized void unretain(Context context, String viewId) throws IOException {
        int count = leases.getOrDefault(viewId, 0);
        if (count <= 1) leases.remove(viewId);
        else leases.put(viewId, count - 1);
        if (count <= 1 && pending.remove(viewId)) remove(context, viewId);
    }

    /**
     * While the view is leased, deletion is deferred to the final unretain; otherwise the
     * directory is removed at once.
     */
    static synchronized void release(Context context, String viewId) throws IOException {
        if (leases.containsKey(viewId)) {
            pending.add(viewId);
            return;
        }
        remove(context, viewId);
    }

    /**
     * Deletes only the two known files and then the directory, so any other file inside makes the
     * directory delete fail and throw. Missing files are skipped, so a partly written view can
     * still be removed.
     */
    private static void remove(Context context, String viewId) throws IOException {
        File directory = dir(context, viewId);
        for (String name : new String[] { "replay.json", "view.json" }) {
            File child = new File(directory, name);
            if (child.exists() && !child.delete()) throw new IOException("分享回放清理失败");
        }
        if (directory.exists() && !directory.delete()) throw new IOException("分享回放清理失败");
    }
}
