/*
 * Decodes a binary response of history entries into BattleRecord objects for one bound account,
 * and offers display helpers over each record's JSON. decode walks the stream with a
 * ProtocolReader, where each entry's type picks one of two paths. Battle entries have their
 * embedded JSON parsed and the account's player slot found. Every other known type goes to a skip
 * routine that reads its fields in wire order and discards them. Entries carry no length, so every
 * field must be consumed in sequence: one missed read misaligns all later entries, and the final
 * trailing-byte check rejects that. The label methods and cardLevel read only the stored JSON.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BattleRecord {
    public final String id;
    public final int ageSeconds;
    /**
     * Index 0–5 of the "playerN" object whose account matched; decode never stores -1 here.
     */
    public final int ownSlot;
    public final JSONObject raw;
    public boolean cloudReplayAvailable;
    public String replayId;
    /**
     * Stays 0 and replayId stays null when the entry has no replay block.
     */
    public int replayCode;
    /**
     * The three values read right after the battle JSON, in wire order pv, sv, bv.
     */
    public int[] replayVersion;

    public BattleRecord(String id, int ageSeconds, int ownSlot, JSONObject raw) {
        this.id = id; this.ageSeconds = ageSeconds; this.ownSlot = ownSlot; this.raw = raw;
    }

    /**
     * Throws IOException on any malformed count, duplicate id, negative age, missing JSON, account
     * mismatch or leftover bytes. An unknown entry type throws UnsupportedRecord instead.
     */
    public static List<BattleRecord> decode(byte[] data, String account) throws IOException, JSONException {
        ProtocolReader r = new ProtocolReader(data);
        int n = r.vint();
        // Rejects a negative count or one above 128 before any entry is read.
        if (n < 0 || n > 128) throw new IOException("战绩数量异常");
        List<BattleRecord> out = new ArrayList<>(); HashSet<String> ids = new HashSet<>(); int skipped = 0;
        for (int i = 0; i < n; i++) {
            // Byte offset where this entry begins, reported by UnsupportedRecord.
            int before = data.length - r.remaining();
            int t = r.vint();
            // Only these types have known layouts. Any other type stops decoding, because its
            // fields cannot be skipped without knowing them.
            if (t != 1 && t != 2 && t != 3 && t != 4 && t != 5 && t != 6 && t != 7 && t != 9
                    && t != 10 && t != 11 && t != 12 && t != 13 && t != 14 && t != 15 && t != 16
                    && t != 20 && t != 27 && t != 112)
                throw new UnsupportedRecord(t, i, before);
            String id = r.id();
            if (!ids.add(id)) throw new IOException("响应中有重复记录");
            // Only the id depends on the flag; the string is always read.
            if (r.bool()) r.id(); r.string();
            int age = r.vint(); r.bool(); r.bool();
            if (age < 0) throw new IOException("战绩时间异常");
            // Only types 1, 2 and 16 are battles; the rest are consumed and counted, not returned.
            if (t != 1 && t != 2 && t != 16) { skipNonBattle(r, t); skipped++; continue; }
            String battle = r.string();
            if (battle == null) throw new IOException("战绩内容缺失");
            JSONObject obj = new JSONObject(battle);
            r.bool();
            int pv = r.vint(), sv = r.vint(), bv = r.vint();
            String replayId = null; int replayCode = 0;
            // A true flag means a replay follows: code first, then id.
            if (r.bool()) { replayCode = r.vint(); replayId = r.id(); }
            r.integer();
            r.vint();
            int ownSlot = -1;
            // Exactly one of the six slots must match the account. Two matches throw, and none
            // throws below.
            for (int slot = 0; slot < 6; slot++) {
                JSONObject player = obj.optJSONObject("player" + slot);
                if (player != null && player.has("acc_hi") && player.has("acc_lo")) {
                    // Builds the same "hi:lo" form as account, e.g. acc_hi 12 and acc_lo 345 give
                    // "12:345".
                    String candidate = player.getLong("acc_hi") + ":" + player.getLong("acc_lo");
                    if (!candidate.equals(account)) continue;
                    if (ownSlot != -1) throw new IOException("战绩中的账号匹配不唯一");
                    ownSlot = slot;
                }
            }
            if (ownSlot == -1) throw new IOException("收到的战绩不属于已绑定账号");
            BattleRecord record = new BattleRecord(id, age, ownSlot, obj);
            record.replayId = replayId;
            record.replayCode = replayCode;
            record.replayVersion = new int[] {pv, sv, bv};
            out.add(record);
        }
        // Leftover bytes mean some entry was read with the wrong layout, so the whole response is
        // rejected.
        if (r.remaining() != 0) throw new IOException("战绩响应存在未识别字段");
        DiagnosticLog.Trace d = DiagnosticLog.current();
        // Diagnostics are recorded only when a trace is active.
        if (d != null) { d.event("stream_entry_count", n); d.event("non_battle_entry_count", skipped); }
        return out;
    }

    /**
     * Each branch reads one type's fields in order; a type with no branch throws.
     */
    private static void skipNonBattle(ProtocolReader r, int t) throws IOException {
        if (t == 3) {
            r.id(); r.string(); r.integer(); r.vint(); r.string(); r.bool();
            boolean spectated = r.bool(); if (spectated) r.id();
        } else if (t == 4) {
            r.id(); r.string(); r.integer(); r.vint();
            if (r.bool()) r.id();
            r.bool();
        } else if (t == 5) {
            r.string(); r.id(); r.string(); r.integer(); r.vint();
            if (r.bool()) r.id();
        } else if (t == 6) {
            r.string();
            if (r.bool()) r.id();
            r.string();
            r.id(); r.string(); r.integer(); r.vint(); r.vint();
        } else if (t == 7) {
            // Type 7 has only these two values, validated rather than kept.
            int remaining = r.vint(), valueCount = r.integer();
            if (remaining < 0 || valueCount <= 0) throw new IOException("非对局记录字段异常");
        } else if (t == 9 || t == 14) {
            // These entries carry no payload after the entry header.
        } else if (t == 20) {
            r.string(); r.id(); r.string(); r.integer(); r.string(); r.integer(); r.integer();
        } else if (t == 10) {
            r.id(); r.vint(); r.vint(); r.string(); r.string(); r.integer(); skipProfile(r);
            int archives = r.integer();
            if (archives < 0) throw new IOException("档案数量异常");
            // Every archive profile in the count is read.
            for (int i = 0; i < archives; i++) skipProfile(r);
        } else if (t == 11) {
            r.vint(); r.vint(); r.integer(); r.string(); r.vint();
        } else if (t == 112) {
            r.string(); r.string(); r.integer();
        } else if (t == 12) {
            r.bool(); r.string(); r.string(); r.string(); r.bool();
        } else if (t == 13) {
            r.string();
            r.vint();
            r.integer();
            if (r.bool()) skipBundle(r);
            if (r.bool()) skipMetadata(r);
            r.vint();
        } else if (t == 15) {
            r.string(); r.integer(); r.id(); r.vint();
        } else if (t == 27) {
            r.integer();
            if (r.bool()) r.integer();
            if (!r.bool()) { r.id(); r.string(); r.string(); }
            r.vint();
            int refs = r.vint();
            // Caps refs at a quarter of the remaining bytes, so a huge count fails before the loop
            // instead of reading far past the entry.
            if (refs < 0 || refs > r.remaining() / 4) throw new IOException("引用数量异常");
            for (int i = 0; i < refs; i++) r.integer();
            if (r.bool()) r.id();
        } else throw new IOException("非对局记录类型异常");
    }

    private static void skipProfile(ProtocolReader r) throws IOException {
        r.vint(); r.vint(); r.string(); r.vint(); r.vint(); r.vint(); r.integer(); r.id();
        r.vint(); r.vint(); r.vint(); r.vint();
        if (r.bool()) { r.id(); r.string(); r.integer(); r.vint(); }
    }

    private static void skipItem(ProtocolReader r) throws IOException {
        r.integer(); for (int i = 0; i < 6; i++) r.vint();
    }

    private static void skipBundle(ProtocolReader r) throws IOException {
        int items = r.vint(), rewards = r.vint();
        // Fixed caps: at most 40 items and 4 rewards.
        if (items < 0 || items > 40 || rewards < 0 || rewards > 4) throw new IOException("礼包数量异常");
        boolean[] present = new boolean[items], rewardPresent = new boolean[rewards];
        // All presence flags come first; payloads for the flagged entries follow afterwards in the
        // same order.
        for (int i = 0; i < items; i++) present[i] = r.bool();
        for (int i = 0; i < rewards; i++) rewardPresent[i] = r.bool();
        for (int i = 0; i < items; i++) if (present[i]) skipItem(r);
        for (int i = 0; i < rewards; i++) if (rewardPresent[i]) { r.bool(); r.vint(); r.vint(); r.bool(); r.integer(); r.vint(); }
        r.vint(); int attachments = r.vint();
        // Caps attachments at a third of the remaining bytes before looping.
        if (attachments < 0 || attachments > r.remaining() / 3) throw new IOException("礼包附属数量异常");
        for (int i = 0; i < attachments; i++) { r.vint(); r.vint(); r.bool(); r.bool(); if (r.bool()) skipItem(r); }
    }

    private static void skipMetadata(ProtocolReader r) throws IOException {
        // The loop reads three values; the single string follows it.
        for (int i = 0; i < 3; i++) r.vint(); r.string();
        for (int i = 0; i < 5; i++) r.vint();
        for (int i = 0; i < 3; i++) r.string();
        if (r.bool()) skipBytes(r, r.integer(), true);
        r.vint(); r.bool();
        for (int i = 0; i < 4; i++) r.vint();
        r.bool(); r.bool(); r.integer(); r.vint();
        if (r.bool()) skipBytes(r, r.vint(), false);
    }

    private static void skipBytes(ProtocolReader r, int count, boolean optional) throws IOException {
        // A count of -1 means absent, but only where optional is true. Otherwise negative or above
        // 900,000 throws.
        if (optional && count == -1) return;
        if (count < 0 || count > 900_000) throw new IOException("附加数据长度异常");
        r.take(count);
    }

    public String ownName() { JSONObject p = raw.optJSONObject("player" + ownSlot); return p == null ? "已绑定账号" : p.optString("name", "已绑定账号"); }
    /**
     * Only a two-player game that includes ownSlot yields an opponent name. Slots from
     * activePlayers always have a player object, so the lookup is not null.
     */
    public String opponentName() { List<Integer> a = activePlayers(); if (a.size() != 2 || !a.contains(ownSlot)) return "多人或特殊对局"; int other = a.get(a.get(0) == ownSlot ? 1 : 0); return raw.optJSONObject("player" + other).optString("name", "未知对手"); }
    /**
     * Compares stars, e.g. own 3 and other 1 give "胜利  3–1". Equal stars use the tie label.
     */
    public String resultLabel() { List<Integer> a = activePlayers(); if (a.size() != 2 || !a.contains(ownSlot)) return "特殊对局"; int other = a.get(a.get(0) == ownSlot ? 1 : 0); int mine = raw.optJSONObject("player" + ownSlot).optInt("stars", 0); int theirs = raw.optJSONObject("player" + other).optInt("stars", 0); return (mine > theirs ? "胜利" : mine < theirs ? "战败" : "比分相同") + "  " + mine + "–" + theirs; }
    /**
     * Returns recorded level plus "relative" plus 1, e.g. l 3 and relative 10 give 14. A missing
     * "l" counts as 0. A non-number, fractional or negative "l", or a missing "relative", gives
     * -1.
     */
    static int cardLevel(JSONObject card, JSONObject reward) { if (!reward.has("relative")) return -1; Object raw = card.has("l") ? card.opt("l") : 0; if (!(raw instanceof Number)) return -1; double recorded = ((Number) raw).doubleValue(); double value = recorded + reward.optInt("relative") + 1D; return Double.isFinite(recorded) && recorded >= 0 && recorded == Math.rint(recorded) && value <= Integer.MAX_VALUE ? (int) value : -1; }
    /**
     * A slot counts as active only if its spells.sp array is non-empty.
     */
    private List<Integer> activePlayers() { List<Integer> a = new ArrayList<>(); for (int i = 0; i < 6; i++) { JSONObject p = raw.optJSONObject("player" + i); JSONObject s = p == null ? null : p.optJSONObject("spells"); JSONArray sp = s == null ? null : s.optJSONArray("sp"); if (sp != null && sp.length() > 0) a.add(i); } return a; }
    /**
     * Carries the unsupported type, its entry index and its starting byte offset.
     */
    public static final class UnsupportedRecord extends IOException { public final int kind, index, offset; UnsupportedRecord(int k,int i,int o){ super("部分战绩格式暂不支持，需要更新战绩 App；无需重新游戏授权"); kind=k; index=i; offset=o; } }
}
