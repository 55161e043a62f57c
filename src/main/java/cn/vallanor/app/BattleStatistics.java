/*
 * Aggregates battle records into win, loss, equal and unknown tallies overall, per mode group, per
 * eight-card deck and per day, and converts them to and from a JSON snapshot. Records enter
 * through add, which derives an outcome from the two sides' star counts and updates the total,
 * day, mode and deck counts. cloud rebuilds the same maps from a snapshot in the shape json
 * writes, copying stored counts rather than recomputing them. first and last track the earliest
 * and latest positive timestamps. expected separately checks a player id against the record's
 * slots and reports expected crowns.
 */
package cn.vallanor.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class BattleStatistics {
    /**
     * Tallies outcome codes; add always bumps total plus exactly one bucket, so total equals the
     * bucket sum when a Count is filled only through add.
     */
    static final class Count {
        int total, wins, losses, equal, unknown;
        /**
         * Codes follow outcome: 1 is a win, -1 a loss, 0 equal, and anything else, such as 2, is
         * unknown.
         */
        void add(int result) {
            total++;
            if (result == 1) wins++;
            else if (result == -1) losses++;
            else if (result == 0) equal++;
            else unknown++;
        }

        /**
         * Equal and unknown results are left out of the rate; for example, 3 wins, 1 loss and 2
         * equal give 3*100/4 = "75%". With no wins or losses it returns the dash instead of
         * dividing by zero.
         */
        String rate() {
            if (wins + losses == 0) return "—";
            return String.format(Locale.CHINA, "%.0f%%", wins * 100.0 / (wins + losses));
        }

        /**
         * The equal and unknown parts are appended only when nonzero.
         */
        String summary() {
            return wins + " 胜 · " + losses + " 负"
                    + (equal == 0 ? "" : " · " + equal + " 场同比分")
                    + (unknown == 0 ? "" : " · " + unknown + " 场结果未识别");
        }
    }

    /**
     * One mode or deck bucket: key matches its map key, label is display text and is empty for
     * decks, and cards is the deck's card array or null for modes.
     */
    static final class Group {
        final String key, label;
        final Count count = new Count();
        final JSONArray cards;
        Group(String key, String label, JSONArray cards) {
            this.key = key; this.label = label; this.cards = cards;
        }
    }

    final Count total = new Count();
    int invalid;
    /**
     * first starts at Long.MAX_VALUE so the first Math.min replaces it, and last starts at 0 for
     * Math.max; json writes 0 when first was never set.
     */
    long first = Long.MAX_VALUE, last;
    /**
     * Insertion order is kept, so iteration follows first appearance until ranked reorders by
     * total.
     */
    final Map<String, Group> modes = new LinkedHashMap<>();
    final Map<String, Group> decks = new LinkedHashMap<>();
    /**
     * Reverse key order makes iteration start from the greatest day string.
     */
    final SortedMap<String, Count> days = new TreeMap<>(Collections.reverseOrder());

    /**
     * summary, modes, decks and days are required because getJSONObject throws when they are
     * missing, while deck_cards is optional.
     */
    static BattleStatistics cloud(JSONObject snapshot) throws Exception {
        BattleStatistics statistics = new BattleStatistics();
        // json writes 0 for a first time never set, which reads back as unset.
        long first = snapshot.optLong("first_played_ms", 0);
        statistics.first = first > 0 ? first : Long.MAX_VALUE;
        statistics.last = snapshot.optLong("last_played_ms", 0);
        count(statistics.total, snapshot.getJSONObject("summary"));
        JSONObject modes = snapshot.getJSONObject("modes");
        JSONObject decks = snapshot.getJSONObject("decks");
        JSONObject days = snapshot.getJSONObject("days");
        JSONObject cards = snapshot.optJSONObject("deck_cards");
        Iterator<String> iterator = modes.keys();
        while (iterator.hasNext()) {
            String mode = iterator.next();
            // Several stored mode keys can share one group key; their counts are summed into one
            // Group, and its label comes from whichever mode created it first.
            String group = BattleModes.groupKey(mode);
            Group value = statistics.modes.computeIfAbsent(group, key -> new Group(key, BattleModes.displayKey(mode), null));
            // A fresh Count is filled and then merged because count overwrites every field and
            // would otherwise discard earlier modes of the same group.
            Count count = new Count(); count(count, modes.getJSONObject(mode)); merge(value.count, count);
        }
        iterator = decks.keys();
        while (iterator.hasNext()) {
            String deck = iterator.next();
            // Deck cards come from deck_cards when that object exists and holds an array for this
            // key, else null.
            Group value = new Group(deck, "", cards == null ? null : cards.optJSONArray(deck));
            count(value.count, decks.getJSONObject(deck));
            statistics.decks.put(deck, value);
        }
        iterator = days.keys();
        while (iterator.hasNext()) {
            String day = iterator.next();
            Count value = new Count(); count(value, days.getJSONObject(day));
            statistics.days.put(day, value);
        }
        return statistics;
    }

    /**
     * Overwrites all five fields; getInt throws when a key is missing or not numeric.
     */
    private static void count(Count target, JSONObject source) throws Exception {
        target.total = source.getInt("total"); target.wins = source.getInt("wins");
        target.losses = source.getInt("losses"); target.equal = source.getInt("equal");
        target.unknown = source.getInt("unknown");
    }

    private static void merge(Count target, Count source) {
        target.total += source.total; target.wins += source.wins; target.losses += source.losses;
        target.equal += source.equal; target.unknown += source.unknown;
    }

    private static JSONObject countJson(Count count) throws Exception {
        return new JSONObject().put("total", count.total).put("wins", count.wins).put("losses", count.losses)
                .put("equal", count.equal).put("unknown", count.unknown);
    }

    /**
     * revision is written as archive_revision next to fixed category and classification values;
     * the remaining keys mirror what cloud reads.
     */
    JSONObject json(long revision) throws Exception {
        JSONObject modes = new JSONObject(), decks = new JSONObject(), days = new JSONObject(),
                cards = new JSONObject();
        for (Group group : this.modes.values()) modes.put(group.key, countJson(group.count));
        for (Group group : this.decks.values()) {
            decks.put(group.key, countJson(group.count));
            // deck_cards gets entries only for decks with a known card array.
            if (group.cards != null) cards.put(group.key, group.cards);
        }
        for (Map.Entry<String, Count> entry : this.days.entrySet()) days.put(entry.getKey(), countJson(entry.getValue()));
        return new JSONObject().put("archive_revision", revision)
                .put("mode_category", "all")
                .put("mode_classification_revision", 6)
                .put("first_played_ms", first == Long.MAX_VALUE ? 0 : first).put("last_played_ms", last)
                .put("summary", countJson(total)).put("modes", modes).put("decks", decks).put("days", days)
                .put("deck_cards", cards);
    }

    /**
     * Days are bucketed in the JVM default time zone.
     */
    void add(BattleRecord record, long time) {
        add(record, time, TimeZone.getDefault());
    }

    void add(BattleRecord record, long time, TimeZone zone) {
        // Records that BattleModes.matches rejects for the empty filter are not counted anywhere.
        if (!BattleModes.matches(record.raw, "")) return;
        // Every accepted record counts in total, but only records with a positive time reach days,
        // so the day counts can sum to less than total.
        int outcome = outcome(record); total.add(outcome);
        if (time > 0) {
            first = Math.min(first, time); last = Math.max(last, time);
            String day = BattleDates.day(time, zone);
            days.computeIfAbsent(day, k -> new Count()).add(outcome);
        }
        String modeKey = BattleModes.groupKey(modeKey(record.raw));
        Group mode = modes.get(modeKey);
        // A mode group's label comes from the first record seen for it.
        if (mode == null) { mode = new Group(modeKey, modeLabel(record.raw), null); modes.put(modeKey, mode); }
        mode.count.add(outcome);
        String deckKey = deckKey(record);
        // An empty key means the deck could not be identified; such records still count in total
        // and mode.
        if (!deckKey.isEmpty()) {
            Group deck = decks.get(deckKey);
            if (deck == null) {
                // The card array of the first record with this deck is kept for the deck.
                deck = new Group(deckKey, "", cards(record.raw.optJSONObject("player" + record.ownSlot)));
                decks.put(deckKey, deck);
            }
            deck.count.add(outcome);
        }
    }

    static String modeKey(JSONObject raw) { return BattleModes.modeKey(raw); }
    static String modeLabel(JSONObject raw) { return BattleModes.display(raw); }
    /**
     * Follows player, then spells, then sp, and returns null when any level is missing.
     */
    static JSONArray cards(JSONObject player) {
        JSONObject spells = player == null ? null : player.optJSONObject("spells");
        return spells == null ? null : spells.optJSONArray("sp");
    }

    /**
     * A deck is keyed only when it has exactly eight cards. Each card becomes "d:el" with el
     * defaulting to 0, and the entries are sorted so card order does not matter, then joined with
     * "|". The sort is by string, so "5:2" and "12:0" give "12:0|5:2".
     */
    static String deckKey(BattleRecord record) {
        JSONArray cards = cards(record.raw.optJSONObject("player" + record.ownSlot));
        if (cards == null || cards.length() != 8) return "";
        List<String> identities = new ArrayList<>();
        for (int i = 0; i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            // One card that is missing or has a non-numeric d rejects the whole deck.
            if (card == null || !card.optString("d").matches("[0-9]+")) return "";
            identities.add(card.optString("d") + ":" + card.optInt("el", 0));
        }
        Collections.sort(identities);
        return String.join("|", identities);
    }

    static List<Group> ranked(Map<String, Group> groups) {
        List<Group> values = new ArrayList<>(groups.values());
        // Descending by total; List.sort is stable, so ties keep map insertion order.
        values.sort((Comparator<Group>) (a, b) -> Integer.compare(b.count.total, a.count.total));
        return values;
    }

    /**
     * Decides the outcome only when exactly two players have cards and both
     * star counts are integers from zero through three; returns 1, 0 or -1
     * from the own side's view, or 2 when the result is unknown.
     */
    static int outcome(BattleRecord record) {
        JSONObject own = record.raw.optJSONObject("player" + record.ownSlot);
        int activePlayers = 0;
        JSONObject enemy = null;
        // Only slots 0 to 5 are scanned, and a slot is active only with a non-empty card array;
        // enemy ends as the last active slot other than ownSlot.
        for (int slot = 0; slot < 6; slot++) {
            JSONObject player = record.raw.optJSONObject("player" + slot);
            JSONArray spells = cards(player);
            if (spells == null || spells.length() == 0) continue;
            activePlayers++;
            if (slot != record.ownSlot) enemy = player;
        }
        JSONArray ownSpells = cards(own);
        if (activePlayers != 2 || ownSpells == null || ownSpells.length() == 0 || enemy == null) return 2;
        // A missing stars key counts as 0, but a present non-numeric value makes the outcome
        // unknown.
        Object ownStars = own.has("stars") ? own.opt("stars") : 0;
        Object enemyStars = enemy.has("stars") ? enemy.opt("stars") : 0;
        if (!(ownStars instanceof Number) || !(enemyStars instanceof Number)) return 2;
        double ownValue = ((Number) ownStars).doubleValue();
        double enemyValue = ((Number) enemyStars).doubleValue();
        if (!Double.isFinite(ownValue) || !Double.isFinite(enemyValue)
                || ownValue < 0 || enemyValue < 0 || ownValue > 3 || enemyValue > 3
                || ownValue != Math.rint(ownValue) || enemyValue != Math.rint(enemyValue)) return 2;
        // For example, own 3 stars and enemy 1 star give 1, which Count.add records as a win.
        return Double.compare(ownValue, enemyValue);
    }
    /**
     * Checks whether the given player id belongs uniquely to the record's own
     * slot. When it does and exactly two players have cards, the state is
     * "matched" and, outside boat battles, the expected crowns of both sides
     * are added if their star counts are valid.
     */
    static JSONObject expected(BattleRecord record, String currentPlayerId) throws Exception {
        // The result always carries identity_state; it stays "unknown" unless a later check
        // changes it.
        JSONObject outcome = new JSONObject().put("identity_state", "unknown");
        if (record == null || currentPlayerId == null || currentPlayerId.isEmpty()
                || record.id == null || record.id.isEmpty()) return outcome;
        int owner = -1, claimed = 0, active = 0;
        for (int slot = 0; slot < 6; slot++) {
            JSONObject player = record.raw.optJSONObject("player" + slot);
            if (player == null) continue;
            Object high = player.opt("acc_hi"), low = player.opt("acc_lo");
            // Only Integer or Long halves are compared, as the string "high:low"; acc_hi 1 and
            // acc_lo 42 match "1:42".
            if ((high instanceof Integer || high instanceof Long) && (low instanceof Integer || low instanceof Long)) {
                if ((((Number) high).longValue() + ":" + ((Number) low).longValue())
                        .equals(currentPlayerId)) { owner = slot; claimed++; }
            }
            JSONArray cards = cards(player);
            if (cards != null && cards.length() > 0) active++;
        }
        // More than one claiming slot, or a single claimant other than ownSlot, is a conflict.
        if (claimed > 1 || (claimed == 1 && owner != record.ownSlot)) return outcome.put("identity_state", "conflict");
        // No claimant, or a count of active players other than two, leaves the state unknown.
        if (claimed != 1 || active != 2) return outcome;
        JSONObject player = record.raw.optJSONObject("player" + owner);
        JSONArray recordedOwnCards = cards(player);
        if (recordedOwnCards == null || recordedOwnCards.length() == 0) return outcome;
        JSONObject enemy = null;
        // The owner is active and exactly two slots are active, so this loop finds the one other
        // active slot and enemy is non-null.
        for (int slot = 0; slot < 6; slot++) {
            JSONObject candidate = record.raw.optJSONObject("player" + slot);
            JSONArray cards = cards(candidate);
            if (slot != owner && cards != null && cards.length() > 0) enemy = candidate;
        }
        outcome.put("identity_state", "matched");
        if (BattleModes.isBoat(record.raw)) return outcome;
        // Stars are checked as in outcome: a missing key counts as 0, and each side must be a
        // whole number from 0 through 3.
        Object oldStars = player.has("stars") ? player.opt("stars") : 0;
        Object oldOpponentStars = enemy.has("stars") ? enemy.opt("stars") : 0;
        if (!(oldStars instanceof Number) || !(oldOpponentStars instanceof Number)) return outcome;
        double value = ((Number) oldStars).doubleValue();
        double opponentValue = ((Number) oldOpponentStars).doubleValue();
        if (!Double.isFinite(value) || !Double.isFinite(opponentValue) || value < 0
                || value > 3 || opponentValue < 0 || opponentValue > 3
                || value != Math.rint(value) || opponentValue != Math.rint(opponentValue)) return outcome;
        // The int casts are exact because both values are whole numbers within 0 to 3.
        return outcome.put("identity_state", "matched")
                .put("expected_own_crowns", (int) value).put("expected_opponent_crowns", (int) opponentValue);
    }
}
