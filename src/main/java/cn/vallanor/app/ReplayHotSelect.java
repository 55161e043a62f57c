/*
 * Maps the app version recorded on the device to a rule-snapshot choice in a confirmed catalog
 * JSON, then turns that choice into a download plan. select() looks the version up in the
 * catalog's versions list and returns one of three results: EXACT, DEFAULT_SNAPSHOT or
 * PREVIOUS_GENERATION. When it cannot map the version, it falls back to the latest registered
 * version's default snapshot, or to BUILTIN when even that is unreadable. compose() loads and
 * checks the chosen snapshot manifest, the content-layer manifest and any filler files through a
 * ManifestSource, then hands them to ReplayHotPlan.plan. retry() replaces a failed choice with a
 * locally verified snapshot/layer pair, recorded as Verified, and ends at BUILTIN.
 */
package cn.vallanor.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选版（纯逻辑，无 Android 依赖）：把本机记录的程序版本映射到目录中登记的规则快照组合，
 * 无法精确映射时降级到最新登记版本的默认组合或内置包。
 */
public final class ReplayHotSelect {
    /**
     * Three dot-separated digit groups of 1-3, 1-3 and 1-4 digits: "7.256.1234" passes, while
     * "7.256" and "7.2.1-beta" do not and take the malformed-version fallback.
     */
    private static final String VERSION_PATTERN = "[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,4}";

    private ReplayHotSelect() {}

    /**
     * 已验证组合记录：规则快照、内容层与按目录 core/base 摘要算出的组合身份。
     */
    public static final class Verified {
        public final String snapshot;
        public final String layer;
        public final String identity;

        public Verified(String snapshot, String layer, String identity) {
            this.snapshot = snapshot;
            this.layer = layer;
            this.identity = identity;
        }

        /**
         * The layer is the choice's own layer or, when it has none, the catalog's current layer.
         * The identity is computed by the plan from the catalog's coreSha256 and baseSha256, the
         * same inputs retry() uses to recompute and compare it.
         */
        public static Verified of(ReplayHotCatalog.Catalog confirmed, Choice choice, ReplayHotPlan.Plan plan) {
            return new Verified(choice.snapshot, layerOf(confirmed, choice),
                    plan.identity(confirmed.json.optString("coreSha256"), confirmed.json.optString("baseSha256")));
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("snapshot", snapshot).put("layer", layer).put("identity", identity);
        }

        public static Verified fromJson(JSONObject json) throws JSONException {
            Verified verified = new Verified(json.getString("snapshot"), json.getString("layer"), json.getString("identity"));
            // Formats are checked after parsing: only a 40-hex snapshot, a 1-9 digit layer and a
            // 64-hex identity are accepted. Anything else, including uppercase hex, is rejected as
            // a JSONException.
            if (!verified.snapshot.matches("[0-9a-f]{40}") || !verified.layer.matches("[0-9]{1,9}")
                    || !verified.identity.matches("[0-9a-f]{64}")) {
                throw new JSONException("已验证记录无效");
            }
            return verified;
        }
    }

    public enum Kind {
        EXACT,                   // 精确映射，登记的快照规则完全相同
        DEFAULT_SNAPSHOT,        // 已登记多组不同规则快照 -> 取默认
        PREVIOUS_GENERATION,     // 本机版本属于更早一代
        FALLBACK,                // 降级：取最新登记版本的默认快照，或重试时的已验证组合
        BUILTIN                  // 内置全包，不使用热更新组合
    }

    public static final class Choice {
        public final Kind kind;
        public final String reason;
        public final String version;   // 选择对应的程序版本
        public final String snapshot;  // 选定的规则快照，null = 必须用内置包
        public final boolean retry;    // 是否由重试得出
        public final String layer;     // 选定的内容层，null = 目录当前层

        Choice(Kind kind, String reason, String version, String snapshot, boolean retry) {
            this(kind, reason, version, snapshot, retry, null);
        }

        Choice(Kind kind, String reason, String version, String snapshot, boolean retry, String layer) {
            this.kind = kind;
            this.reason = reason;
            this.version = version;
            this.snapshot = snapshot;
            this.retry = retry;
            this.layer = layer;
        }

        /** 仅精确映射算作有保证的选择。 */
        public boolean guaranteed() {
            return kind == Kind.EXACT;
        }

        @Override
        public String toString() {
            // E.g. "FALLBACK/unknown-version/<snapshot>", with "/retry" appended for retried
            // choices and no snapshot part when it is null.
            return kind + "/" + reason + (snapshot == null ? "" : "/" + snapshot) + (retry ? "/retry" : "");
        }
    }

    /**
     * @param confirmed 已确认的目录
     * @param version 本机记录的程序版本；null/格式不对/unknown 走降级
     * @param cachedViewsVersion 本机缓存数据的内容版本；不在该版本登记的 contentVersions 中时走降级
     */
    public static Choice select(ReplayHotCatalog.Catalog confirmed, String version, Integer cachedViewsVersion) {
        // Null and surrounding whitespace are normalised first, so " 1.2.3 " matches the
        // registered "1.2.3" and null or blank input takes the missing-version path.
        String current = version == null ? "" : version.trim();
        if (current.isEmpty()) {
            return fallback(confirmed, "missing-version");
        }
        if (current.equalsIgnoreCase("unknown")) {
            return fallback(confirmed, "unknown-version");
        }
        if (!current.matches(VERSION_PATTERN)) {
            return fallback(confirmed, "malformed-version");
        }
        JSONObject record = findVersion(confirmed.json, current);
        // For an unregistered version the reason only records which side of the catalog's latest
        // it falls on; both sides take the same fallback. E.g. 1.2.0 against latest 1.3.0 gives
        // unregistered-older.
        if (record == null) {
            // 比最新登记版本旧 => 未登记旧版；否则 => 未登记新版
            String reason = ReplayHotSelect.compare(current, confirmed.latest) < 0
                    ? "unregistered-older" : "unregistered-newer";
            return fallback(confirmed, reason);
        }
        try {
            // contentVersions must be an array of ints; a missing array or a non-integer element
            // throws and is reported as catalog-unreadable. An empty array, or a null cached
            // version, skips the content check.
            JSONArray contentVersions = record.getJSONArray("contentVersions");
            // 缓存数据的版本必须落在该记录允许的内容版本之内
            if (cachedViewsVersion != null && contentVersions.length() > 0 && !contains(contentVersions, cachedViewsVersion)) {
                return fallback(confirmed, "content-conflict");
            }
            String snapshot = record.getString("default");
            // Previous-generation versions take their default snapshot without the fingerprint
            // comparison; compose() then requires a registered filler list for them.
            if (record.getString("generation").equals("previous")) {
                return new Choice(Kind.PREVIOUS_GENERATION, "previous-generation", current, snapshot, false);
            }
            JSONArray fingerprints = record.getJSONArray("fingerprints");
            JSONObject ruleSnapshots = confirmed.json.getJSONObject("ruleSnapshots");
            // Each fingerprint is reduced to its inventory digest plus its assets.scdb digest, so
            // snapshots with different ids but the same files collapse to one entry.
            Set<String> identities = new HashSet<>();
            for (int i = 0; i < fingerprints.length(); i++) {
                JSONObject snapshotRecord = ruleSnapshots.getJSONObject(fingerprints.getString(i));
                identities.add(snapshotRecord.getString("inventorySha256") + "|"
                        + snapshotRecord.optString("scdbSha256", ""));
            }
            // One fingerprint gives exact, and two fingerprints with matching digests give
            // exact-identical-rules. Differing digests, or an empty fingerprint list (zero
            // identities), give DEFAULT_SNAPSHOT.
            if (identities.size() == 1) {
                return new Choice(Kind.EXACT,
                        fingerprints.length() == 1 ? "exact" : "exact-identical-rules", current, snapshot, false);
            }
            return new Choice(Kind.DEFAULT_SNAPSHOT, "multiple-snapshots-default", current, snapshot, false);
        } catch (JSONException invalid) {
            // 目录记录字段异常：不做精确映射，走降级
            return fallback(confirmed, "catalog-unreadable");
        }
    }

    private static Choice fallback(ReplayHotCatalog.Catalog confirmed, String reason) {
        // The fallback always targets confirmed.latest. If that version is not listed, findVersion
        // returns null, and the NullPointerException, like a missing default, turns the choice
        // into BUILTIN with a null version and snapshot.
        JSONObject latestRecord = findVersion(confirmed.json, confirmed.latest);
        try {
            return new Choice(Kind.FALLBACK, reason, confirmed.latest,
                    latestRecord.getString("default"), false);
        } catch (JSONException | NullPointerException invalid) {
            return new Choice(Kind.BUILTIN, "catalog-unreadable", null, null, false);
        }
    }

    private static String layerOf(ReplayHotCatalog.Catalog confirmed, Choice choice) {
        // Retried choices carry their verified layer; a choice with a null layer uses the
        // catalog's current layer.
        if (choice.layer != null) {
            return choice.layer;
        }
        return confirmed.currentLayer;
    }

    public static final class Retried {
        public final Choice choice;
        public final ReplayHotPlan.Plan plan;

        Retried(Choice choice, ReplayHotPlan.Plan plan) {
            this.choice = choice;
            this.plan = plan;
        }
    }

    /**
     * 重试：依次用与当前选择不同的已验证记录重新走 compose()，规划完整且组合身份与记录一致时采用；
     * 都不可用时退到内置包。当前选择已是重试结果或内置包时返回 null。
     */
    public static Retried retry(ReplayHotCatalog.Catalog confirmed, Choice choice, List<Verified> verified,
            ManifestSource source, Set<String> present) {
        // A retried or builtin choice yields null, so a choice is replaced at most once. The
        // BUILTIN result at the end is itself marked as a retry, which ends the chain.
        if (choice.retry || choice.kind == Kind.BUILTIN) {
            return null;
        }
        JSONObject snapshots = confirmed.json.optJSONObject("ruleSnapshots");
        JSONObject layers = confirmed.json.optJSONObject("contentLayers");
        String currentLayer = layerOf(confirmed, choice);
        if (verified != null && snapshots != null && layers != null) {
            for (Verified item : verified) {
                // An entry is skipped when it is null, when its snapshot or layer is no longer
                // registered in the catalog, or when it is the very snapshot/layer pair that just
                // failed.
                if (item == null || !snapshots.has(item.snapshot) || !layers.has(item.layer)
                        || (item.snapshot.equals(choice.snapshot) && item.layer.equals(currentLayer))) {
                    continue;
                }
                // The version is the highest registered version listing that snapshot, and is null
                // when none lists it.
                Choice candidate = new Choice(Kind.FALLBACK, "retry-verified-local",
                        versionOf(confirmed.json, item.snapshot), item.snapshot, true, item.layer);
                // A failed compose or a JSON error moves on to the next record, so list order
                // decides which verified record is adopted.
                try {
                    ReplayHotPlan.Plan plan = compose(confirmed, candidate, source, present);
                    // 重新生成的组合身份必须与已验证记录一致
                    if (plan.complete() && plan.identity(confirmed.json.getString("coreSha256"),
                            confirmed.json.getString("baseSha256")).equals(item.identity)) {
                        return new Retried(candidate, plan);
                    }
                } catch (IOException | JSONException invalid) {
                    continue;
                }
            }
        }
        // 没有可用的已验证记录：退到内置包
        return new Retried(new Choice(Kind.BUILTIN, "retry-builtin", null, null, true), null);
    }

    /** 内置全包：不使用任何已下载对象。 */
    public static Choice builtin(String reason) {
        // Has the same shape as the retry-exhausted choice but with retry false; retry() still
        // returns null for it through the BUILTIN check.
        return new Choice(Kind.BUILTIN, reason, null, null, false);
    }

    /**
     * 把选择落到可下载的规划：读取选中快照清单和内容层清单 -> 解析补齐文件（有登记时）
     * -> 产出下载计划。目录缺项或校验失败抛 IOException。
     */
    public static ReplayHotPlan.Plan compose(ReplayHotCatalog.Catalog confirmed, Choice choice,
            ManifestSource source, Set<String> present) throws IOException {
        // A null snapshot marks a BUILTIN choice, which has nothing to download.
        if (choice.snapshot == null) {
            throw new IOException("内置规则没有热更新组合");
        }
        try {
            JSONObject snapshots = confirmed.json.getJSONObject("ruleSnapshots");
            if (!snapshots.has(choice.snapshot)) {
                throw new ReplayHotCatalog.CatalogException("select", "选中的规则快照不在目录中");
            }
            // The snapshot is checked before the layer, so a bad snapshot fails before the layer
            // manifest is fetched.
            ReplayHotCatalog.Manifest snapshot = loadSnapshot(source, snapshots, choice.snapshot);
            String layerId = layerOf(confirmed, choice);
            JSONObject layers = confirmed.json.getJSONObject("contentLayers");
            if (!layers.has(layerId)) {
                throw new ReplayHotCatalog.CatalogException("select", "选中的内容层不在目录中");
            }
            JSONObject layerEntry = layers.getJSONObject(layerId);
            ReplayHotCatalog.Manifest layer = source.manifest("content-layer", layerId,
                    layerEntry.getString("manifest"), layerEntry.getLong("manifestBytes"), layerEntry.getLong("manifestZBytes"));
            // A null filler list passes through to the plan for current-generation choices, but is
            // an error for PREVIOUS_GENERATION.
            List<ReplayHotPlan.Filler> fillers = resolveFillers(confirmed.json, choice.snapshot, source, snapshots);
            if (fillers == null && choice.kind == Kind.PREVIOUS_GENERATION) {
                throw new ReplayHotCatalog.CatalogException("select", "更早一代的版本没有登记补齐清单");
            }
            return ReplayHotPlan.plan(snapshot, layer, fillers, present);
        } catch (JSONException invalid) {
            throw new ReplayHotCatalog.CatalogException("select", "回放目录字段缺失或类型错误");
        }
    }

    /**
     * Fetches a rule-snapshot manifest by its registered digest and sizes, then rejects it unless
     * five checks pass: its kind, its id, its declared inventory digest, its recomputed inventory
     * digest and its assets.scdb digest must all match the catalog entry. resolveFillers reuses
     * this for filler source snapshots.
     */
    private static ReplayHotCatalog.Manifest loadSnapshot(ManifestSource source, JSONObject snapshots, String snapshotId)
            throws IOException, JSONException {
        JSONObject entry = snapshots.getJSONObject(snapshotId);
        ReplayHotCatalog.Manifest manifest = source.manifest("rule-snapshot", snapshotId,
                entry.getString("manifest"), entry.getLong("manifestBytes"), entry.getLong("manifestZBytes"));
        // 读到的清单必须与目录登记逐项吻合
        if (!manifest.kind.equals("rule-snapshot") || !manifest.id.equals(snapshotId)
                || !manifest.inventorySha256.equals(entry.getString("inventorySha256"))
                || !ReplayHotCatalog.inventorySha256(manifest).equals(entry.getString("inventorySha256"))
                || !scdbOf(manifest).equals(entry.optString("scdbSha256", ""))) {
            throw new ReplayHotCatalog.CatalogException("select", "规则快照清单与目录登记不符：" + snapshotId);
        }
        return manifest;
    }

    private static String scdbOf(ReplayHotCatalog.Manifest manifest) {
        // Returns the digest of the first assets.scdb entry. A snapshot without one yields an
        // empty string, which matches a catalog entry that registers no scdbSha256.
        for (ReplayHotCatalog.Entry file : manifest.files) {
            if (file.path.equals("assets.scdb")) {
                return file.sha256;
            }
        }
        return "";
    }

    /**
     * 查找当前 core 与选中快照登记的补齐记录，从来源快照中取出对应文件并核对摘要；
     * 没有登记时返回 null。
     */
    private static List<ReplayHotPlan.Filler> resolveFillers(JSONObject confirmed, String snapshot,
            ManifestSource source, JSONObject snapshots) throws IOException, JSONException {
        JSONArray fillers = confirmed.getJSONArray("fillers");
        JSONObject record = null;
        // There is no break, so when several filler records match the current core and snapshot,
        // the last one in the array is used.
        for (int i = 0; i < fillers.length(); i++) {
            JSONObject candidate = fillers.getJSONObject(i);
            if (candidate.getString("core").equals(confirmed.getString("coreSha256"))
                    && candidate.getString("snapshot").equals(snapshot)) {
                record = candidate;
            }
        }
        if (record == null) {
            return null;
        }
        // Caches source manifests by snapshot id, so three files taken from one source snapshot
        // fetch and verify its manifest only once.
        Map<String, ReplayHotCatalog.Manifest> loaded = new HashMap<>();
        ArrayList<ReplayHotPlan.Filler> out = new ArrayList<>();
        JSONArray files = record.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String from = file.getString("from");
            ReplayHotCatalog.Manifest sourceManifest = loaded.get(from);
            if (sourceManifest == null) {
                sourceManifest = loadSnapshot(source, snapshots, from);
                loaded.put(from, sourceManifest);
            }
            ReplayHotCatalog.Entry byRules = null;
            // As with the record search, the last entry with a matching path wins.
            for (ReplayHotCatalog.Entry candidate : sourceManifest.files) {
                if (candidate.path.equals(file.getString("path"))) {
                    byRules = candidate;
                }
            }
            // 来源快照里必须有同路径、同摘要的文件
            if (byRules == null || !byRules.sha256.equals(file.getString("sha256"))) {
                throw new ReplayHotCatalog.CatalogException("select",
                        "补齐文件与来源快照不符：" + file.getString("path"));
            }
            out.add(new ReplayHotPlan.Filler(file.getString("path"), byRules, file.getString("reason")));
        }
        return out;
    }

    /**
     * Supplies manifests to compose(): kind is "rule-snapshot" or "content-layer" here, and the
     * digest and byte counts come straight from the catalog entry.
     */
    public interface ManifestSource {
        /** 按目录登记的摘要与长度取得一个清单。 */
        ReplayHotCatalog.Manifest manifest(String kind, String id, String sha256, long bytes, long zBytes)
                throws IOException;
    }

    /**
     * Returns the first entry whose version string equals the argument exactly; a missing array or
     * non-object entries give no match.
     */
    private static JSONObject findVersion(JSONObject confirmed, String version) {
        JSONArray versions = confirmed.optJSONArray("versions");
        if (versions == null) {
            return null;
        }
        for (int i = 0; i < versions.length(); i++) {
            JSONObject entry = versions.optJSONObject(i);
            if (entry != null && version.equals(entry.optString("version"))) {
                return entry;
            }
        }
        return null;
    }

    /** 在 fingerprints 中包含该规则快照的已登记版本里取最高的版本；没有时返回 null。 */
    private static String versionOf(JSONObject confirmed, String snapshot) {
        JSONArray versions = confirmed.optJSONArray("versions");
        String best = null;
        if (versions == null) {
            return null;
        }
        for (int i = 0; i < versions.length(); i++) {
            JSONObject entry = versions.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            JSONArray fingerprints = entry.optJSONArray("fingerprints");
            if (fingerprints == null) {
                continue;
            }
            for (int j = 0; j < fingerprints.length(); j++) {
                // E.g. if 1.2.0 and 1.3.1 both list the snapshot, the compare keeps 1.3.1
                // whichever comes first.
                if (snapshot.equals(fingerprints.optString(j))
                        && (best == null || compare(entry.optString("version"), best) > 0)) {
                    best = entry.optString("version");
                }
            }
        }
        return best;
    }

    private static boolean contains(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            // getInt throws on a non-numeric element, which select() reports as
            // catalog-unreadable.
            if (array.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** 点分版本比较（前三段，缺段或非数字按 0），a<b 返回负。 */
    static int compare(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < 3; i++) {
            int x = i < left.length ? parse(left[i]) : 0;
            int y = i < right.length ? parse(right[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String text) {
        try {
            // A non-numeric segment counts as 0, so "1.x.3" compares as 1.0.3.
            return Integer.parseInt(text);
        } catch (NumberFormatException invalid) {
            return 0;
        }
    }
}
