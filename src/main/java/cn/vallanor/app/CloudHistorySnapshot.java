/*
 * Caches one cloud archive and up to 25 battle rows for the signed-in session as a single JSON
 * string in a private SharedPreferences file. Each snapshot is tagged with the user and endpoint
 * that wrote it. load rebuilds the rows only when every field checks out, and returns null on any
 * mismatch or parse error, so callers treat a bad cache as no cache. save, erase and clear are
 * synchronized on the class, so they never interleave with each other; load is not synchronized
 * and reads whatever value was last committed.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudHistorySnapshot {
    /**
     * Limit on the serialized string length, checked both before storing and before parsing, so an
     * oversized value is skipped rather than parsed.
     */
    private static final int MAX_BYTES = 256 * 1024;
    /**
     * save cuts the rows to this many, and load rejects the whole snapshot if the stored array is
     * longer.
     */
    private static final int MAX_ROWS = 25;
    private static final String PREFS = "cloud_history_snapshot";

    static final class Value {
        final String account;
        final JSONObject archive;
        final List<BattleRow> rows;

        Value(String account, JSONObject archive, List<BattleRow> rows) {
            this.account = account;
            this.archive = archive;
            this.rows = rows;
        }
    }

    /**
     * Every getX call throws on a missing or wrongly typed field, and the catch turns that into
     * null, so a partial or absent snapshot reads the same as no snapshot.
     */
    static Value load(Context context, ProductSession owner) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String saved = preferences.getString("value", "");
            if (saved.length() > MAX_BYTES) return null;
            JSONObject json = new JSONObject(saved);
            // Requires format version 2 and the same user and endpoint as owner; the token is not
            // compared here, unlike in save.
            if (json.getInt("version") != 2 || !owner.user.equals(json.getString("owner"))
                || !owner.endpoint.equals(json.getString("endpoint"))) return null;
            String account = json.getString("account");
            JSONObject archive = json.getJSONObject("archive");
            // The archive's game_account_id must equal the stored account, so a snapshot can never
            // pair one account's label with another account's archive.
            if (account.isEmpty() || !account.equals(archive.getString("game_account_id"))
                || archive.getString("id").isEmpty()) return null;
            JSONArray source = json.getJSONArray("rows");
            if (source.length() > MAX_ROWS) return null;
            List<BattleRow> rows = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                String id = item.getString("record_id");
                long estimated = item.getLong("estimated_played_ms");
                if (id.isEmpty() || estimated < 0) return null;
                // BattleRecord's second argument is rebuilt as 0 because save never writes that
                // value.
                rows.add(new BattleRow(new BattleRecord(id, 0,
                    item.getInt("own_slot"), item.getJSONObject("raw")), estimated));
            }
            return new Value(account, archive, rows);
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Writes only while the live CloudSync session still has the same user, endpoint and token as
     * owner, so a save started under a session that has since changed or signed out is dropped.
     * Any exception is swallowed.
     */
    static synchronized void save(Context context, ProductSession owner, String account,
            JSONObject archive, List<BattleRow> rows) {
        try {
            ProductSession currentSession = CloudSync.session(context);
            if (currentSession == null || !currentSession.user.equals(owner.user)
                || !currentSession.endpoint.equals(owner.endpoint)
                || !currentSession.token.equals(owner.token)) return;
            JSONArray source = new JSONArray();
            for (int i = 0; i < Math.min(rows.size(), MAX_ROWS); i++) {
                BattleRow row = rows.get(i);
                source.put(new JSONObject()
                    .put("record_id", row.record.id)
                    .put("own_slot", row.record.ownSlot)
                    .put("raw", row.record.raw)
                    .put("estimated_played_ms", row.estimated));
            }
            String saved = new JSONObject()
                .put("version", 2)
                .put("owner", owner.user)
                .put("endpoint", owner.endpoint)
                .put("account", account)
                .put("archive", archive)
                .put("rows", source).toString();
            // An oversized result is not stored, and the previous snapshot stays in place.
            if (saved.length() <= MAX_BYTES) context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("value", saved).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears only a snapshot owned by this user and endpoint, and throws if that clear fails to
     * commit; a stored value that is not valid JSON also throws here. clear() empties the whole
     * preferences file.
     */
    static synchronized void erase(Context context, ProductSession owner) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = preferences.getString("value", "");
        if (saved.isEmpty()) return;
        JSONObject value = new JSONObject(saved);
        if (owner.user.equals(value.getString("owner"))
            && owner.endpoint.equals(value.getString("endpoint"))
            && !preferences.edit().clear().commit()) {
            throw new IOException("本机档案快照未清理");
        }
    }

    /**
     * Wipes the file whatever its owner; the commit result is ignored.
     */
    static synchronized void clear(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
