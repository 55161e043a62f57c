/*
 * Builds a replay-environment JSON object from scraped match data: each side's eight-card deck is
 * resolved against a card catalog read from assets, events are checked and sorted by tick, and the
 * seat of each side is inferred from where troops were dropped. For each seat it searches for an
 * account number whose seeded deal makes the observed play order possible under the four-card hand
 * cycle, then writes decks, avatars and one command per event into a copy of a battle template.
 * Any condition that makes the match unplayable is raised as Unsupported with a message, and
 * Result bundles the environment, a viewer id and a summary.
 */
package cn.vallanor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class IntlReplay {
    /**
     * Exclusive upper bound on the offsets findAccount tries; each try builds a fresh DealTwister,
     * so this bounds the worst-case search cost.
     */
    private static final int SEARCH_LIMIT = 3_000_000;
    private static final int MAX_EVENTS   = 4000;
    private static final int MAX_TICK     = 20000;
    /**
     * Account hi value for output recipe 0 and recipe 1, used in avatars, commands, the viewer id
     * and the ability text.
     */
    private static final int[] SYNTHETIC_HI = {101, 102};
    /**
     * Card ids that make synthesize reject a deck; HELD is checked before UNSUPPORTED, so an id in
     * both sets gets the HELD message.
     */
    private static final Set<Integer> HELD = new HashSet<>(Arrays.asList(27000007, 28000006));
    private static final Set<Integer> UNSUPPORTED = new HashSet<>(Arrays.asList(28000006, 28000025));
    /**
     * Per-rarity amount that relativeLevel subtracts from a card level and descriptor adds back
     * before packing; a rarity missing from this map makes the get return null and the unboxing
     * throw.
     */
    private static final Map<Character, Integer> RARITY_OFFSET = new HashMap<>();
    /**
     * Indexed by Card.cycles, which descriptor only accepts as 1 or 2, so the empty entry at index
     * 0 is never read.
     */
    private static final int[][] EVO_PATTERN = {new int[]{}, new int[]{128, 257}, new int[]{128, 256, 385}};

    static {
        RARITY_OFFSET.put('C', 0);
        RARITY_OFFSET.put('R', 2);
        RARITY_OFFSET.put('E', 5);
        RARITY_OFFSET.put('L', 8);
        RARITY_OFFSET.put('H', 10);
    }

    /**
     * Checked exception for input the synthesizer cannot turn into a replay; extending IOException
     * lets callers tell these apart from other failures while still catching them as I/O errors.
     */
    static final class Unsupported extends IOException {
        Unsupported(String message) {
            super(message);
        }
    }

    /**
     * Seeded integer generator whose first outputs findAccount uses to pick a per-side base; the
     * same seed always yields the same sequence.
     */
    static final class LogicRandom {
        private int seed;

        LogicRandom(int seed) {
            this.seed = seed;
        }

        /**
         * Each call with limit of at least 1 advances the state once, even rand(1), which always
         * returns 0; a limit below 1 returns 0 without advancing.
         */
        int rand(int limit) {
            if (limit < 1) return 0;
            // xorshift cannot leave the all-zero state
            if (seed == 0) seed = -1;
            // The right shift is arithmetic, so a negative state keeps its sign bits; the later
            // abs and mask only turn the signed result into a non-negative value before the
            // modulo.
            seed ^= seed << 13;
            seed ^= seed >> 17;
            seed ^= seed << 5;
            long mag = Math.abs((long) seed);
            return (int) ((mag & 0xFFFFFFFFL) % limit);
        }
    }

    /**
     * Catalog row; cycles picks the EVO_PATTERN row for evolved plays, and rarity picks the
     * RARITY_OFFSET.
     */
    static final class Card {
        final int id;
        final String name;
        final int cost;
        final char rarity;
        final int cycles;

        Card(int id, String name, int cost, char rarity, int cycles) {
            this.id = id;
            this.name = name;
            this.cost = cost;
            this.rarity = rarity;
            this.cycles = cycles;
        }
    }

    /**
     * byName is keyed by the catalog name exactly as stored, while resolveKeys looks it up with
     * normalize(key), so names only match if the asset stores them lowercase with letters and
     * digits only; a repeated id or name keeps the last row.
     */
    static final class Catalog {
        final Map<Integer, Card> byId = new HashMap<>();
        final Map<String, Card> byName = new HashMap<>();
        final List<int[]> towerIds = new ArrayList<>();
        final List<String> towerNames = new ArrayList<>();

        static Catalog load(Context c) throws Exception {
            return parse(asset(c, "intl/cards.json", 256 * 1024));
        }

        /**
         * Each card row is an array [id, name, cost, rarity, cycles] where only the first
         * character of rarity is kept, and each tower row is [id, name]; towerIds and towerNames
         * stay index-aligned so towerCardId can pair them.
         */
        static Catalog parse(String raw) throws Exception {
            JSONObject json = new JSONObject(raw);
            Catalog out = new Catalog();
            JSONArray cards = json.getJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                JSONArray item = cards.getJSONArray(i);
                Card card = new Card(item.getInt(0), item.getString(1), item.getInt(2),
                        item.getString(3).charAt(0), item.getInt(4));
                out.byId.put(card.id, card);
                out.byName.put(card.name, card);
            }
            JSONArray towers = json.getJSONArray("towers");
            for (int i = 0; i < towers.length(); i++) {
                // Tower ids are wrapped in one-element arrays and read back as element 0.
                out.towerIds.add(new int[]{towers.getJSONArray(i).getInt(0)});
                out.towerNames.add(towers.getJSONArray(i).getString(1));
            }
            return out;
        }
    }

    static final class Result {
        final JSONObject replay;
        final String viewer;
        final JSONObject summary;

        Result(JSONObject r, String v, JSONObject s) {
            replay = r;
            viewer = v;
            summary = s;
        }
    }

    private static final class Entry {
        String key;
        int id;
        int level;
        int form;
        Card card;
    }

    /**
     * Reads an asset fully as UTF-8, refusing anything larger than max bytes; the size check runs
     * before each write, so a file of exactly max bytes is still accepted.
     */
    static String asset(Context c, String path, int max) throws IOException {
        try (InputStream is = c.getAssets().open(path);
                ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                if (o.size() + n > max) throw new IOException("资源过大");
                o.write(buf, 0, n);
            }
            return o.toString("UTF-8");
        }
    }

    /**
     * Deterministic generator with a 624-word state used only to shuffle deck order in
     * dealIndices; index starts at 0, so the first rand call refills the whole state via twist.
     */
    static final class DealTwister {
        private static final int N = 624;
        private final int[] mt = new int[N];
        private int index;

        DealTwister(int seed) {
            mt[0] = seed;
            for (int i = 1; i < N; i++) {
                int p = mt[i - 1];
                // Each word is derived from the previous one, so the whole state depends only on
                // the seed passed in.
                mt[i] = 1812433253 * (p ^ (p >> 30)) + i;
            }
        }

        private void twist() {
            for (int i = 0; i < N; i++) {
                // Takes the top bit of the current word and the low 31 bits of the next one,
                // wrapping past the end of the array with the modulo.
                int x = (mt[i] & 0x80000000) | (mt[(i + 1) % N] & 0x7fffffff);
                int x2 = mt[(i + 397) % N] ^ (x >> 1);
                if ((x & 1) != 0) x2 ^= 0x9908b0df;
                mt[i] = x2;
            }
        }

        /**
         * Returns a value in [0, limit) from the tempered current word; index wraps to 0 after 624
         * draws, which triggers the next twist.
         */
        int rand(int limit) {
            if (limit < 1) return 0;
            if (index == 0) twist();
            int y = mt[index];
            index = (index + 1) % N;
            y ^= y >> 11;
            y ^= (y << 7) & 0x9d2c5680;
            y ^= (y << 15) & 0xefc60000;
            y ^= y >> 18;
            return (y & 0x7fffffff) % limit;
        }
    }

    /**
     * Produces a permutation of 0..n-1 by repeatedly removing a random position from the remaining
     * list; for n = 8 the draws use limits 8, 7, down to 1, so eight values are consumed per deal.
     */
    static int[] dealIndices(int seed, int n) {
        DealTwister twister = new DealTwister(seed);
        List<Integer> remain = new ArrayList<>();
        for (int i = 0; i < n; i++) remain.add(i);
        int[] out = new int[n];
        // twister.rand returns an int, so remove takes it as a position rather than as a value to
        // search for.
        for (int i = 0; i < n; i++) out[i] = remain.remove(twister.rand(remain.size()));
        return out;
    }

    // Simulates the 4-card hand cycle and checks every played card was in hand.
    static boolean legal(int[] deck, List<Integer> cards) {
        // The first four deck cards form the hand and the rest a queue; each played card is
        // replaced by the queue front and goes to the back, so an empty play list is always legal
        // and a card played before it cycles back fails.
        List<Integer> hand = new ArrayList<>();
        List<Integer> cycle = new ArrayList<>();
        for (int i = 0; i < deck.length; i++) (i < 4 ? hand : cycle).add(deck[i]);
        for (int card : cards) {
            int at = hand.indexOf(card);
            if (at < 0) return false;
            hand.set(at, cycle.remove(0));
            cycle.add(card);
        }
        return true;
    }

    // Searches for an account offset whose initial deal fits the observed play order.
    private static int findAccount(int seed, int blue0, int[] deck, List<Integer> cards)
            throws Unsupported {
        // Seeded with the avatar nonce; the two rand(1) calls only advance the state, after which
        // the blue and red bases are drawn, each below 268435455.
        LogicRandom random = new LogicRandom(seed);
        random.rand(1);
        random.rand(1);
        int blue = random.rand(268435455);
        int red = random.rand(268435455);
        // findAccount is called with the recipe index as blue0, so recipe 0 uses the first base
        // and recipe 1 the second; base + offset stays below 2^28 + SEARCH_LIMIT and cannot
        // overflow.
        int base = blue0 == 0 ? blue : red;
        for (int offset = 1; offset < SEARCH_LIMIT; offset++) {
            // The returned offset, not base + offset, is what synthesize uses as the account lo
            // value.
            int[] order = dealIndices(base + offset, deck.length);
            int[] probe = new int[deck.length];
            for (int i = 0; i < probe.length; i++) probe[i] = deck[order[i]];
            if (legal(probe, cards)) return offset;
        }
        throw new Unsupported("这场回放的出牌顺序与卡组对不上，暂时无法播放");
    }

    // Packs cost, slot, form, level and variant into one play descriptor.
    static int descriptor(Card card, int slot, int form, int level, int occurrence)
            throws Unsupported {
        // Evolved plays cycle through the pattern by occurrence: for cycles 1, occurrences 1, 2, 3
        // give 128, 257, 128; occurrence must be at least 1 for the index to be non-negative.
        int variant;
        if (form == 1) {
            if (card.cycles < 1 || card.cycles > 2) throw new Unsupported("暂不支持这张进化卡");
            int[] pattern = EVO_PATTERN[card.cycles];
            variant = pattern[(occurrence - 1) % pattern.length];
        } else if (form == 2) {
            variant = 2;
        } else {
            variant = 0;
        }
        // Adds the rarity offset back to the relative level; for example a Rare at level 14
        // arrives as 14 - 1 - 2 = 11 and is packed as 13.
        level += RARITY_OFFSET.get(card.rarity);
        // Bit fields from high to low are cost, slot + 1, form, level and variant; cost 3, slot 2,
        // form 0, level 13, variant 0 gives 805306368 + 12582912 + 13312 = 817902592, and fields
        // that outgrow their width spill into the next one.
        return (card.cost << 28) | ((slot + 1) << 22) | (form << 19) | (level << 10) | variant;
    }

    /**
     * Lowercases and drops every character outside a-z and 0-9, so "Hog Rider" becomes "hogrider".
     */
    static String normalize(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    static String baseKey(String key) {
        // Strips a trailing evolution or hero suffix after lowercasing, so "Knight-Ev1" and
        // "knight-hero" both become "knight"; other characters are left unchanged.
        return key.toLowerCase().replaceAll("-(ev\\d+|hero)$", "");
    }

    static int formOf(String key) {
        String name = key.toLowerCase();
        if (name.matches(".*-ev\\d+$")) return 1;
        if (name.endsWith("-hero")) return 2;
        return 0;
    }

    /**
     * Edit distance between a and b using two rolling rows swapped after each row of a, so memory
     * is proportional to b only; "knight" against "night" gives 1 and an empty a gives b's length.
     */
    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1];
        int[] cur = new int[b.length() + 1];
        for (int i = 0; i <= b.length(); i++) prev[i] = i;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int replace = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(replace, Math.min(cur[j - 1] + 1, prev[j] + 1));
            }
            int[] tmp = prev;
            prev = cur;
            cur = tmp;
        }
        return prev[b.length()];
    }

    /**
     * Maps each deck key to a card id: exact name matches are taken first, provided the id is in
     * expected when expected is given, and the rest are paired with the unused expected ids by
     * lowest total edit distance.
     */
    static Map<String, Integer> resolveKeys(List<String> keys, int[] expected, Catalog catalog)
            throws Unsupported {
        Map<String, Integer> out = new HashMap<>();
        List<String> leftover = new ArrayList<>();
        for (String key : keys) {
            Card card = catalog.byName.get(normalize(key));
            if (card != null && (expected == null || contains(expected, card.id))) {
                out.put(key, card.id);
            } else {
                leftover.add(key);
            }
        }
        if (leftover.isEmpty()) return out;
        // Without expected ids there is nothing to pair leftover names with, so any unmatched name
        // fails the whole deck.
        if (expected == null) throw new Unsupported("有卡牌无法识别：" + leftover.get(0));
        List<Integer> candidates = new ArrayList<>();
        for (int id : expected) if (!out.containsValue(id)) candidates.add(id);
        // Pairing needs as many free expected ids as unmatched names; a mismatch means the names
        // and ids describe different decks.
        if (candidates.size() != leftover.size()) throw new Unsupported("卡组与卡牌编号对不上");
        int[] bestScore = {Integer.MAX_VALUE};
        int[] bestChoice = new int[leftover.size()];
        permute(leftover, candidates, catalog, new boolean[candidates.size()],
                new int[leftover.size()], 0, 0, bestScore, bestChoice);
        for (int i = 0; i < leftover.size(); i++) out.put(leftover.get(i), candidates.get(bestChoice[i]));
        return out;
    }

    // Finds the assignment of unresolved names to ids with the lowest total edit distance.
    private static void permute(List<String> names, List<Integer> candidates, Catalog catalog,
            boolean[] used, int[] assigned, int index, int score, int[] bestScore, int[] bestChoice) {
        // Branch and bound: distances are never negative, so a partial score already at or above
        // the best can only get worse; ties keep the first complete assignment found, and with
        // eight names at most 8! leaves are explored.
        if (score >= bestScore[0]) return;
        if (index == names.size()) {
            bestScore[0] = score;
            System.arraycopy(assigned, 0, bestChoice, 0, assigned.length);
            return;
        }
        for (int i = 0; i < candidates.size(); i++) {
            if (used[i]) continue;
            // A candidate id missing from the catalog is scored against the empty string, costing
            // the full length of the name.
            Card card = catalog.byId.get(candidates.get(i));
            used[i] = true;
            assigned[index] = i;
            permute(names, candidates, catalog, used, assigned, index + 1,
                    score + distance(normalize(names.get(index)), card == null ? "" : card.name),
                    bestScore, bestChoice);
            used[i] = false;
        }
    }

    private static boolean contains(int[] values, int value) {
        for (int item : values) if (item == value) return true;
        return false;
    }

    /**
     * Convenience entry point reading the catalog and template from assets and stamping the
     * current Unix time in seconds.
     */
    static Result synthesize(Context c, JSONObject source) throws Exception {
        long unixNow = System.currentTimeMillis() / 1000L;
        return synthesize(Catalog.load(c), battleTemplate(c), source, unixNow);
    }

    static JSONObject battleTemplate(Context c) throws Exception {
        return new JSONObject(asset(c, "intl/battle.json", 128 * 1024));
    }

    /**
     * Requires source.ok, one to MAX_EVENTS events, and per side a deck of exactly eight distinct
     * recognised cards; seat inference, the account search and command building all run on the
     * tick-sorted timeline.
     */
    static Result synthesize(Catalog catalog, JSONObject template, JSONObject source,
            long unixNow) throws Exception {
        if (!source.optBoolean("ok")) throw new Unsupported("没有读到回放内容，请等页面加载完成后再试");
        JSONArray events = source.getJSONArray("events");
        if (events.length() == 0 || events.length() > MAX_EVENTS) {
            throw new Unsupported("回放内容不完整");
        }
        JSONObject decks = source.getJSONObject("decks");
        String[] sources = {"blue", "red"};
        List<Entry>[] entries = new List[2];
        Map<String, Integer>[] keyIds = new Map[2];
        int[] top = new int[2];
        JSONArray detail = source.optJSONArray("detail");
        JSONArray deckIds = source.optJSONArray("deckIds");
        for (int side = 0; side < 2; side++) {
            JSONArray arr = decks.getJSONArray(sources[side]);
            List<String> detailKeys = new ArrayList<>();
            Map<String, Integer> levels = new HashMap<>();
            // Optional per-side detail rows supply the form suffix and level; their levels are
            // keyed by base key so they line up with the deck keys.
            JSONArray one = detail != null && detail.length() > side
                    ? detail.getJSONArray(side) : new JSONArray();
            for (int i = 0; i < one.length(); i++) {
                JSONObject item = one.getJSONObject(i);
                String key = item.getString("key");
                detailKeys.add(key);
                if (!item.isNull("level")) levels.put(baseKey(key), item.getInt("level"));
            }
            List<String> deckKeys = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) deckKeys.add(baseKey(arr.getString(i)));
            // When the deck array is empty the detail keys are used as the deck instead.
            if (deckKeys.isEmpty()) for (String key : detailKeys) deckKeys.add(baseKey(key));
            if (deckKeys.size() != 8) throw new Unsupported("没有读到完整的 8 张卡组");
            int[] expected = null;
            JSONArray ids = deckIds != null && deckIds.length() > side && !deckIds.isNull(side)
                    ? deckIds.getJSONArray(side) : null;
            if (ids != null && ids.length() == 8) {
                expected = new int[8];
                for (int i = 0; i < 8; i++) expected[i] = ids.getInt(i);
            }
            keyIds[side] = resolveKeys(deckKeys, expected, catalog);
            entries[side] = new ArrayList<>();
            Set<Integer> seen = new HashSet<>();
            for (String key : deckKeys) {
                Entry entry = new Entry();
                entry.key = key;
                entry.id = keyIds[side].get(key);
                entry.card = catalog.byId.get(entry.id);
                if (entry.card == null) throw new Unsupported("这场对局含有当前版本不认识的卡牌");
                if (!seen.add(entry.id)) throw new Unsupported("卡组里有重复的卡牌");
                for (String family : detailKeys) {
                    // The last detail key sharing this base key decides the form, so a later plain
                    // key resets an earlier evolution to 0.
                    if (baseKey(family).equals(key)) entry.form = formOf(family);
                }
                Integer level = levels.get(key);
                // Missing levels default to 16 and given levels are clamped to 1..16.
                entry.level = level == null ? 16 : Math.max(1, Math.min(16, level));
                entries[side].add(entry);
            }
            for (Entry entry : entries[side]) {
                if (HELD.contains(entry.id)) throw new Unsupported("暂不支持含镜像或圣水收集器的卡组");
                if (UNSUPPORTED.contains(entry.id)) throw new Unsupported("暂不支持含镜像或合体少女的卡组");
            }
        }
        JSONArray eventList = events;
        int[] order = new int[eventList.length()];
        List<JSONObject> timeline = new ArrayList<>();
        int lastTick = 0;
        for (int i = 0; i < eventList.length(); i++) {
            JSONObject event = eventList.getJSONObject(i);
            int tick = event.getInt("t");
            if (tick < 0 || tick > MAX_TICK) throw new Unsupported("回放时间无效");
            String side = event.getString("s");
            if (!side.equals("t") && !side.equals("blue") && !side.equals("o") && !side.equals("red")) {
                throw new Unsupported("回放里有无法识别的玩家标记");
            }
            timeline.add(event);
            lastTick = Math.max(lastTick, tick);
        }
        // List.sort is stable, so events sharing a tick keep their input order, which the
        // hand-cycle check in findAccount depends on.
        timeline.sort((a, b) -> {
            try {
                return Integer.compare(a.getInt("t"), b.getInt("t"));
            } catch (Exception ignored) {
                return 0;
            }
        });
        if (timeline.isEmpty()) throw new Unsupported("回放内容不完整");
        // Count troop drops in each half to infer which side sits at the bottom.
        int[] bottom = new int[2];
        int[] topCount = new int[2];
        for (JSONObject event : timeline) {
            if (event.optBoolean("ability")) continue;
            int side = sideIndex(event.getString("s"));
            Integer id = keyIds[side].get(baseKey(event.getString("c")));
            if (id == null) throw new Unsupported("回放里有不在卡组中的卡牌：" + event.getString("c"));
            // Only ids below 28,000,000 count toward the seat vote, and y below 16000 counts as
            // the bottom half.
            if (id < 28_000_000) {
                if (event.getInt("y") < 16000) bottom[side]++; else topCount[side]++;
            }
        }
        int blueSeat;
        // bifScore counts drops consistent with blue at the bottom; for example blue 5 bottom and
        // 1 top with red 4 top and 2 bottom gives 9 against 3, so blue takes recipe 0.
        int bifScore = bottom[0] + topCount[1];
        int rifScore = topCount[0] + bottom[1];
        Integer hinted = firstOrientation(timeline);
        // On a tie the first event carrying i of 0 or 1 decides: i equal to 0 puts blue in recipe
        // 1, otherwise blue stays in recipe 0.
        if (bifScore == rifScore) blueSeat = hinted != null && hinted == 0 ? 1 : 0;
        else if (bifScore > rifScore) blueSeat = 0;
        else blueSeat = 1;
        // seat maps an input side (0 blue, 1 red) to an output recipe index; recipeEntries and
        // played are indexed by recipe from here on.
        int[] seat = {blueSeat, 1 - blueSeat};
        JSONArray players = source.optJSONArray("players");
        String[] names = {"", ""};
        if (players != null) {
            for (int i = 0; i < 2 && i < players.length(); i++) {
                names[i] = players.getJSONObject(i).optString("name", "");
            }
        }
        // Hash of tag plus url, so the same match always gives the same seed for the account
        // search and the replay's rndSeed.
        int avatarNonce = (source.optString("tag", "") + source.optString("url", "")).hashCode();
        List<Entry>[] recipeEntries = new List[2];
        List<Integer>[] played = new List[2];
        int[] account = new int[2];
        for (int side = 0; side < 2; side++) {
            int recipe = seat[side];
            recipeEntries[recipe] = entries[side];
            played[recipe] = new ArrayList<>();
        }
        for (JSONObject event : timeline) {
            if (event.optBoolean("ability")) continue;
            int side = sideIndex(event.getString("s"));
            // Unboxing cannot see null here because the seat vote already threw for any
            // non-ability card missing from the deck.
            played[seat[side]].add(keyIds[side].get(baseKey(event.getString("c"))));
        }
        for (int recipe = 0; recipe < 2; recipe++) {
            int[] deck = new int[8];
            for (int i = 0; i < 8; i++) deck[i] = recipeEntries[recipe].get(i).id;
            account[recipe] = findAccount(avatarNonce, recipe, deck, played[recipe]);
        }
        // Round-tripping through a string makes a deep copy, so filling in decks and avatars never
        // changes the shared template.
        JSONObject replay = new JSONObject(template.getJSONObject("battle").toString());
        String mode = modeFor(source.optString("type", ""), template);
        JSONObject modeJson = template.getJSONObject("modes").getJSONObject(mode);
        for (Iterator<String> it = modeJson.keys(); it.hasNext();) {
            String key = it.next();
            replay.put(key, modeJson.get(key));
        }
        for (int recipe = 0; recipe < 2; recipe++) {
            JSONArray summons = new JSONArray();
            int deckTop = 0;
            for (Entry entry : recipeEntries[recipe]) {
                JSONObject item = new JSONObject().put("d", entry.id).put("l", relativeLevel(entry));
                if (entry.form != 0) item.put("el", entry.form);
                summons.put(item);
                deckTop = Math.max(deckTop, entry.level);
            }
            top[recipe] = deckTop;
            replay.getJSONArray("hbd").getJSONObject(recipe)
                    .put("kt", Math.max(1, towerLevelFor(source, seat, recipe, deckTop)));
            JSONObject deck = replay.getJSONObject("deck" + recipe);
            deck.put("sp", summons);
            JSONArray towers = deck.getJSONArray("sc");
            towers.put(0, towers.getJSONObject(0)
                    .put("d", towerCardId(catalog, source, seat, recipe))
                    .put("l", Math.max(0, towerLevelFor(source, seat, recipe, deckTop) - 1)));
            JSONObject avatar = replay.getJSONObject("avatar" + recipe);
            avatar.put("accountID.hi", SYNTHETIC_HI[recipe]).put("accountID.lo", account[recipe]);
            // names is indexed by input side, so the recipe is mapped back to blue or red before
            // picking the name.
            String displayName = names[recipe == seat[0] ? 0 : 1];
            if (displayName.isEmpty()) displayName = recipe == seat[0] ? "玩家" : "对手";
            avatar.put("name", displayName);
        }
        JSONArray commands = new JSONArray();
        Map<String, Integer> occurrences = new HashMap<>();
        int dropped = 0;
        int casts = 0;
        for (JSONObject event : timeline) {
            int tick = event.getInt("t");
            int side = sideIndex(event.getString("s"));
            int recipe = seat[side];
            JSONObject command = new JSONObject()
                    .put("t", tick)
                    .put("t2", tick + 20)
                    .put("idHi", SYNTHETIC_HI[recipe])
                    .put("idLo", account[recipe]);
            if (event.optBoolean("ability")) {
                // An ability event for a recipe with no hero or hero-form card cannot be
                // attributed and is only counted as dropped.
                if (abilitySources(recipeEntries[recipe]).isEmpty()) {
                    dropped++;
                    continue;
                }
                command.put("cgid", 0);
                commands.put(new JSONObject().put("ct", 189).put("c", command));
                casts++;
                continue;
            }
            int x = event.getInt("x");
            int y = event.getInt("y");
            // Drop positions must lie in 0..17999 by 0..31999; anything else rejects the whole
            // replay.
            if (x < 0 || x >= 18000 || y < 0 || y >= 32000) {
                throw new Unsupported("回放里有超出场地的落点");
            }
            int key = keyIds[side].get(baseKey(event.getString("c")));
            int slot = 0;
            Entry entry = null;
            // Finds the deck slot of the played id; ids are distinct within a deck, so at most one
            // slot matches.
            for (int i = 0; i < 8; i++) {
                if (recipeEntries[recipe].get(i).id == key) {
                    entry = recipeEntries[recipe].get(i);
                    slot = i;
                }
            }
            // Counts plays per recipe and card, starting at 1, so descriptor can step through the
            // evolution pattern.
            int occurrence = occurrences.merge(recipe + ":" + key, 1, Integer::sum);
            int pd = descriptor(entry.card, slot, entry.form, relativeLevel(entry), occurrence);
            command.put("px", x).put("py", y).put("sid", -1)
                    .put("sel", new JSONObject().put("os", key).put("pd", pd));
            commands.put(new JSONObject().put("ct", 153).put("c", command));
        }
        if (commands.length() == 0) throw new Unsupported("回放里没有可播放的出牌");
        // endTick is the larger of duration times 20 plus 200 and the last event tick plus 400;
        // duration 180 with a last tick of 3500 gives max(3800, 3900) = 3900.
        int endTick = source.isNull("duration") ? 0 : source.optInt("duration", 0) * 20;
        endTick = Math.max(endTick + 200, lastTick + 400);
        JSONObject env = new JSONObject();
        env.put("battle", replay).put("endTick", endTick).put("cmd", commands).put("evt", new JSONArray())
                .put("srq", new JSONArray()).put("srs", new JSONArray());
        int seedLo = avatarNonce;
        env.put("rndSeed", seedLo).put("time", unixNow).put("contentVersion", template.optInt("contentVersion", 3));
        // Identifies the avatar in blue's recipe as hi:lo; with blue in recipe 1 and account 4217
        // this is "102:4217".
        String viewer = SYNTHETIC_HI[seat[0]] + ":" + account[seat[0]];
        env.put("_abilitySources", abilityText(recipeEntries, account));
        JSONObject summary = new JSONObject()
                .put("events", commands.length())
                .put("abilities", casts)
                .put("droppedAbilities", dropped)
                .put("bluePlayer", names[0])
                .put("redPlayer", names[1])
                .put("tag", source.optString("tag", ""));
        return new Result(env, viewer, summary);
    }

    static String modeFor(String type, JSONObject template) throws Exception {
        // Same character filtering as normalize, so "Path of Legend" becomes "pathoflegend" and
        // maps to ranked; excluded types are checked before any mode is chosen.
        String raw = type == null ? "" : type.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (raw.contains("boat") || raw.contains("riverrace") || raw.contains("duel")
                || raw.contains("2v2") || raw.contains("teambattle")) {
            throw new Unsupported("暂不支持这种对局类型");
        }
        JSONObject modes = template.getJSONObject("modes");
        String found = "";
        if (raw.contains("pathoflegend") || raw.contains("ranked")) {
            found = "ranked";
        } else if (raw.contains("challenge")) {
            found = "challenge";
        } else if (raw.contains("ladder") || raw.contains("trophy") || raw.contains("pvp")) {
            found = "ladder";
        }
        // Unknown types, and modes the template does not define, fall back to the template's
        // default mode name.
        if (found.isEmpty() || !modes.has(found)) found = template.getString("default");
        return found;
    }

    private static int sideIndex(String side) {
        // Anything other than "t" or "blue" is treated as red; synthesize has already rejected
        // unknown markers.
        return side.equals("t") || side.equals("blue") ? 0 : 1;
    }

    private static Integer firstOrientation(List<JSONObject> timeline) {
        for (JSONObject event : timeline) {
            // Only explicit values 0 or 1 count; events without i or with other values are
            // skipped, and null means no hint.
            if (!event.isNull("i") && (event.optInt("i", -1) == 0 || event.optInt("i", -1) == 1)) {
                return event.optInt("i");
            }
        }
        return null;
    }

    private static int relativeLevel(Entry entry) {
        // Level relative to the rarity's starting level, floored at 0; a Common at 16 gives 15 and
        // an Epic at 16 gives 10.
        return Math.max(0, entry.level - 1 - RARITY_OFFSET.get(entry.card.rarity));
    }

    /**
     * Matches the side's scraped tower key against catalog tower names by fixed substring pairs
     * and returns the first catalog tower that fits, falling back to 169000000 when none does or
     * no tower data exists.
     */
    private static int towerCardId(Catalog catalog, JSONObject source, int[] seat, int recipe) {
        int side = seat[0] == recipe ? 0 : 1;
        JSONArray towers = source.optJSONArray("towers");
        if (towers != null && towers.length() > side) {
            String key = normalize(towers.optJSONObject(side).optString("key", ""));
            for (int i = 0; i < catalog.towerNames.size(); i++) {
                String name = catalog.towerNames.get(i);
                if ((key.contains("cannon") && name.contains("cannon"))
                        || (key.contains("dagger") && name.contains("knife"))
                        || (key.contains("goblin") && name.contains("goblinqueen"))
                        || (key.contains("chef") && name.contains("chef"))) {
                    return catalog.towerIds.get(i)[0];
                }
            }
        }
        return 169000000;
    }

    /**
     * Uses the scraped tower level for the side when present, otherwise the deck's highest card
     * level passed in as top.
     */
    private static int towerLevelFor(JSONObject source, int[] seat, int recipe, int top) {
        int side = seat[0] == recipe ? 0 : 1;
        JSONArray towers = source.optJSONArray("towers");
        if (towers != null && towers.length() > side && !towers.optJSONObject(side).isNull("level")) {
            return towers.optJSONObject(side).optInt("level", top);
        }
        return top;
    }

    /**
     * Hero-rarity cards contribute their own id; hero-form cards contribute theirs, except ids in
     * [26,000,000, 27,000,000), which are shifted by 280,000,000, so 26000010 becomes 306000010.
     */
    static List<Integer> abilitySources(List<Entry> entries) {
        List<Integer> out = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.card.rarity == 'H') out.add(entry.id);
            else if (entry.form == 2) {
                int id = entry.id;
                if (id >= 26_000_000 && id < 27_000_000) id += 280_000_000;
                out.add(id);
            }
        }
        return out;
    }

    /**
     * Formats each recipe that has sources as hi:lo=id,id and joins recipes with semicolons;
     * recipes without sources are left out, and an empty string means neither has any.
     */
    private static String abilityText(List<Entry>[] entries, int[] accounts) {
        StringBuilder builder = new StringBuilder();
        for (int recipe = 0; recipe < 2; recipe++) {
            List<Integer> sources = abilitySources(entries[recipe]);
            if (sources.isEmpty()) continue;
            if (builder.length() > 0) builder.append(';');
            builder.append(SYNTHETIC_HI[recipe]).append(':').append(accounts[recipe]).append('=');
            for (int i = 0; i < sources.size(); i++) {
                if (i != 0) builder.append(',');
                builder.append(sources.get(i));
            }
        }
        return builder.toString();
    }
}
