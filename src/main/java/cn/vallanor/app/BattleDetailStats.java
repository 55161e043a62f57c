/*
 * Collects the battles that share the current record's mode category and deck key within a
 * half-open time window, reading a paged archive through a caller-supplied reader. `load` walks
 * the pages by cursor and keeps only the items that `matches` accepts. It fails the whole read if
 * the archive revision changes between pages, a record id repeats, or a cursor repeats. `scope`
 * turns the same inputs into one JSON array string.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BattleDetailStats {
    static String mode(BattleRecord record) {
        return BattleModes.category(record.raw);
    }

    /**
     * The string combines source, archive id, the mode-rule revision, the category, the deck key
     * and both range bounds, so a change in any of them gives a different string.
     */
    static String scope(String source, String archiveId, BattleRecord record, long[] range) {
        return new JSONArray(Arrays.asList(source, archiveId, BattleModes.REVISION, "product", mode(record),
                BattleStatistics.deckKey(record), range[0], range[1])).toString();
    }

    /**
     * The range is half-open: a candidate at exactly `range[1]` is excluded. If the current record
     * has no category or an empty deck key, nothing matches, not even the record itself.
     */
    static boolean matches(BattleRecord current, BattleRecord candidate, long candidateMs, long[] range) {
        String deck = BattleStatistics.deckKey(current);
        return !mode(current).isEmpty() && BattleModes.matches(candidate.raw, mode(current))
                && !deck.isEmpty() && candidateMs >= range[0] && candidateMs < range[1]
                && deck.equals(BattleStatistics.deckKey(candidate));
    }

    static List<BattleRow> load(BattleRecord current, long[] range, CloudSync.PageReader reader)
            throws Exception {
        List<BattleRow> rows = new ArrayList<>();
        // Without a category nothing could match, so no page is requested.
        if (mode(current).isEmpty()) {
            return rows;
        }
        Set<String> cursors = new HashSet<>();
        Set<String> ids = new HashSet<>();
        // This stays null until a page reports `archive_revision`. Pages without that field are
        // not checked.
        Long revision = null;
        String cursor = "";
        do {
            JSONObject page = reader.read(cursor, 100);
            if (page.has("archive_revision")) {
                long value = page.getLong("archive_revision");
                // A different revision partway through means the archive changed between pages, so
                // the load fails instead of mixing rows from two states.
                if (revision != null && revision != value) {
                    throw new IOException("归档已变化，请重新读取。");
                }
                revision = value;
            }
            JSONArray items = page.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                BattleRecord record = new BattleRecord(item.getString("record_id"), 0,
                        item.getInt("own_slot"), item.getJSONObject("raw"));
                record.cloudReplayAvailable = item.optBoolean("replay_available");
                long value = item.getLong("estimated_played_ms");
                // A record id seen on an earlier page means the pages shifted, so this also fails
                // rather than counting the record twice.
                if (!ids.add(record.id)) {
                    throw new IOException("归档分页已变化，请重新读取。");
                }
                if (matches(current, record, value, range)) {
                    rows.add(new BattleRow(record, value));
                }
            }
            cursor = page.optString("next_cursor", "");
            // A cursor that repeats would loop forever, so the set stops it. An empty or missing
            // `next_cursor` ends the walk.
            if (!cursor.isEmpty() && !cursors.add(cursor)) {
                throw new IOException("归档分页未前进，请重新读取。");
            }
        } while (!cursor.isEmpty());
        return rows;
    }
}
