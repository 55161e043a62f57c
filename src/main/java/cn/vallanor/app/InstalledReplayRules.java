/*
 * Loads, checks and installs signed per-build gameplay rule overrides for replays of the installed
 * game. The constructor confirms the game is ready, reads the bundled config and trusted keys,
 * checks the rules base URL against the allowed hosts, and keys a cache directory and a
 * preferences file by the game's baseId. inspect() may refresh the signed catalog, picks one
 * version entry and plans which objects the store still lacks. download() fetches those objects
 * into the store, and install() copies them into a target directory, sending logic/ files to
 * InstalledRuleDatabase. cached() and refresh() share CACHE_LOCK and the stored revision and
 * digest, which together refuse any catalog rollback.
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstalledReplayRules {
    /**
     * Besides fingerprint.json, these are the only paths a catalog version may list. validate()
     * caps a version's file count at this set's size plus one, and InstalledRuleDatabase accepts
     * only logic/ paths found here.
     */
    public static final Set<String> GAMEPLAY_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "csv_logic/character_buffs_k2.toml",
            "csv_logic/characters/giant_ev1_spell.toml",
            "csv_logic/characters/mirror_ev1_spell.toml",
            "csv_logic/spells_evolved.csv",
            "csv_logic/k2_crl_buffs.csv",
            "csv_logic/wincon_202611_starter_decks.toml",
            "csv_logic/draft_deck.csv",
            "csv_logic/spell_sets.csv",
            "logic/chaos_arena/augments/k2_crl_augments.json",
            "logic/autochess/character/barbarian/buff/barbarian_power_buff_flow.json")));
    /**
     * The lock is static, so every instance, whatever its game, serializes catalog reads and
     * refreshes. refresh() calls cached() while holding it, which works because Java monitors are
     * reentrant.
     */
    private static final Object CACHE_LOCK = new Object();
    private final Context context;
    private final InstalledGame.Entry game;
    private final JSONObject config;
    private final Set<String> hosts = new HashSet<>();
    private final String base;
    private final File cache;
    private final SharedPreferences state;
    private final Map<String, PublicKey> keys;
    public final ReplayHotStore store;

    public InstalledReplayRules(Context context) throws Exception {
        this.context = context;
        InstalledGame.Result result = InstalledGame.check(context);
        if (!result.ready()) throw new IOException(ReplayResources.unavailable(result.state));
        this.game = result.entry;
        this.config = asset(context, "replay-config.json");
        JSONObject hotConfig = asset(context, "replay-hot.json");
        // The bundled config must be schema 2 with source "installed", otherwise construction
        // fails before any key or host is loaded.
        if (config.getInt("schema") != 2 || !"installed".equals(config.getString("source"))) {
            throw new IOException("回放规则配置无效");
        }
        this.keys = ReplayHotCatalog.trustedKeys(hotConfig.getJSONObject("keys"));
        JSONArray list = config.getJSONArray("allowed_hosts");
        for (int i = 0; i < list.length(); i++) hosts.add(list.getString(i));
        this.base = InstalledGameCatalog.rulesBase(config, game);
        // The derived base is checked against the allowed host list here, before any request can
        // use it.
        ReplayHotHttp.validateBase(base, hosts, false);
        File files = new File(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir);
        // Catalog and objects live under the app data directory at
        // files/replay/installed-rules/<baseId>, so each installed base keeps its own cache.
        this.cache = new File(files, "files/replay/installed-rules/" + game.baseId());
        this.store = new ReplayHotStore(new File(cache, "objects"));
        this.state = context.getSharedPreferences("installed-replay-rules-" + game.baseId(), Context.MODE_PRIVATE);
    }

    private static JSONObject asset(Context context, String name) throws Exception {
        try (InputStream in = context.getApplicationContext().getAssets().open(name)) {
            // The bundled asset is read with a 16 KiB cap and parsed as UTF-8 JSON.
            return new JSONObject(new String(ReplayHotCatalog.read(in, 16 * 1024), StandardCharsets.UTF_8));
        }
    }

    /**
     * The catalog must name this engine and match the installed content and core hashes exactly.
     * createdAt may be up to 300000 ms ahead of now, so with now=1000000 a createdAt of 1300000
     * passes and 1300001 fails. Expiry is only enforced when fresh is true, so an expired catalog
     * already in the cache still validates.
     */
    static void validate(JSONObject catalog, InstalledGame.Entry g, String engine, int app, long now, boolean fresh)
            throws Exception {
        if (catalog.getInt("schema") != 3
                || !engine.equals(catalog.getString("engineId"))
                || !g.contentSha256.equals(catalog.getString("baseContentSha256"))
                || !g.libgSha256.equals(catalog.getString("coreSha256"))
                || catalog.getInt("minAppCode") > app
                || catalog.getLong("revision") < 1
                || catalog.getLong("createdAt") > now + 300000
                || catalog.getLong("expiresAt") <= catalog.getLong("createdAt")
                || fresh && catalog.getLong("expiresAt") <= now) {
            throw new IOException("回放规则目录与本机版本不一致");
        }
        JSONObject versions = catalog.getJSONObject("versions");
        // A catalog needs 1 to 64 versions, and defaultVersion must be one of their keys.
        if (versions.length() < 1 || versions.length() > 64
                || !versions.has(catalog.getString("defaultVersion"))) {
            throw new IOException("回放规则版本清单异常");
        }
        for (Iterator<String> keys = versions.keys(); keys.hasNext(); ) {
            String version = keys.next();
            if (!version.matches("[0-9]{1,3}(\\.[0-9]{1,3}){2}")) throw new IOException("回放规则版本异常");
            JSONObject item = versions.getJSONObject(version);
            if (!item.getString("fingerprint").matches("[a-f0-9]{40}")
                    || item.getInt("contentVersion") < 0) {
                throw new IOException("回放规则来源异常");
            }
            JSONArray files = item.getJSONArray("files");
            // With ten gameplay paths, a version may list at most 11 files: every gameplay path
            // plus fingerprint.json.
            if (files.length() < 1 || files.length() > GAMEPLAY_PATHS.size() + 1) throw new IOException("玩法差异清单过大");
            Set<String> paths = new HashSet<>();
            long total = 0;
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = ReplayHotCatalog.path(file.getString("path"));
                // fingerprint.json may hold up to 4 MiB and every other file up to 2 MiB. zbytes
                // may run 1024 bytes past that limit.
                long max = path.equals("fingerprint.json") ? 4L * 1024 * 1024 : 2L * 1024 * 1024;
                // paths.add returns false for a repeat, so a path listed twice in one version is
                // rejected.
                if ((!GAMEPLAY_PATHS.contains(path) && !path.equals("fingerprint.json")) || !paths.add(path)
                        || !file.getString("sha256").matches("[a-f0-9]{64}")
                        || file.getLong("bytes") < 1 || file.getLong("bytes") > max
                        || file.getLong("zbytes") < 1 || file.getLong("zbytes") > max + 1024) {
                    throw new IOException("玩法差异包含未批准的内容");
                }
                total += file.getLong("bytes");
            }
            // A version's bytes summed over all its files may not pass 8 MiB, and it must include
            // fingerprint.json.
            if (total > 8L * 1024 * 1024 || !paths.contains("fingerprint.json")) {
                throw new IOException("玩法兼容元数据缺失或过大");
            }
        }
    }

    private JSONObject verified(byte[] raw, byte[] sig, boolean fresh) throws Exception {
        // The signature is checked against the trusted keys first, and only then the content. The
        // app's versionCode is compared with minAppCode.
        JSONObject catalog = ReplayHotCatalog.verifySigned(raw, sig, keys);
        validate(catalog, game, config.getString("engine"),
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                System.currentTimeMillis(), fresh);
        return catalog;
    }

    /**
     * Any failure here, whether a missing file, a bad signature or a failed check, yields null
     * instead of throwing. A catalog is refused if its revision is lower than the stored one, or
     * equal with a different digest. A higher revision is stored before it is returned, and a
     * failed commit also yields null. With stored revision 5 and digest D: revision 5 with D is
     * returned, revision 6 is stored and returned, revision 4 gives null.
     */
    private JSONObject cached() {
        synchronized (CACHE_LOCK) {
            try (InputStream stream = new AtomicFile(new File(cache, "catalog.json")).openRead()) {
                JSONObject cached = new JSONObject(new String(
                        ReplayHotCatalog.read(stream, 1024 * 1024), StandardCharsets.UTF_8));
                byte[] raw = Base64.getDecoder().decode(cached.getString("raw"));
                JSONObject catalog = verified(raw,
                        Base64.getDecoder().decode(cached.getString("signature")), false);
                long revision = catalog.getLong("revision");
                long old = state.getLong("revision", 0);
                String digest = ReplayHotCatalog.sha256(raw);
                return revision < old || revision == old && !digest.equals(state.getString("digest", ""))
                        || revision > old && !state.edit().putLong("revision", revision)
                        .putString("digest", digest).commit() ? null : catalog;
            } catch (Exception error) {
                return null;
            }
        }
    }

    private void refresh() throws Exception {
        synchronized (CACHE_LOCK) {
            long now = System.currentTimeMillis();
            JSONObject old = cached();
            long checked = now - state.getLong("checked", 0);
            long attempted = now - state.getLong("attempted", 0);
            // The network is skipped if a valid cached catalog was checked within 24 h, or if any
            // attempt happened within the last hour. A negative elapsed time, as after the clock
            // moves back, does not throttle.
            if (old != null && checked >= 0 && checked < 86400000L
                    || attempted >= 0 && attempted < 3600000L) return;
            // The attempt time is committed before any network call, so a failing download still
            // waits an hour before the next try.
            if (!state.edit().putLong("attempted", now).commit()) throw new IOException("规则检查状态保存失败");
            // The catalog is limited to 512 KiB and its signature to 4 KiB.
            byte[] raw = ReplayHotHttp.small(base, hosts, "catalog.json", 512 * 1024, 5000);
            byte[] sig = ReplayHotHttp.small(base, hosts, "catalog.json.sig", 4096, 5000);
            // fresh=true, so a downloaded catalog that has already expired is rejected, unlike the
            // cached path.
            JSONObject catalog = verified(raw, sig, true);
            long revision = catalog.getLong("revision");
            String digest = ReplayHotCatalog.sha256(raw);
            long storedRevision = state.getLong("revision", 0);
            // This applies the same rollback rule as cached(), but throws instead of returning
            // null, and it leaves the cache file untouched.
            if (revision < storedRevision || revision == storedRevision && !digest.equals(state.getString("digest", ""))) {
                throw new IOException("回放规则目录发生回退或冲突");
            }
            // The raw bytes and signature are stored Base64 in a JSON wrapper through AtomicFile.
            // A failed write is discarded and the previous file stays readable.
            AtomicFile file = new AtomicFile(new File(cache, "catalog.json"));
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(new JSONObject().put("raw", Base64.getEncoder().encodeToString(raw))
                        .put("signature", Base64.getEncoder().encodeToString(sig)).toString()
                        .getBytes(StandardCharsets.UTF_8));
                file.finishWrite(stream);
            } catch (Exception error) {
                file.failWrite(stream);
                throw error;
            }
            // Revision, digest and check time are committed only after the file is written, and
            // checked drives the 24 h skip.
            if (!state.edit().putLong("revision", revision).putString("digest", digest)
                    .putLong("checked", now).commit()) throw new IOException("规则目录状态保存失败");
        }
    }

    private JSONObject select(JSONObject catalog, String fingerprint, Integer version) throws Exception {
        if (catalog == null) return null;
        JSONObject versions = catalog.getJSONObject("versions");
        // The fingerprint argument is looked up as a version key. When it is null, defaultVersion
        // is used.
        String selected = fingerprint != null ? fingerprint : catalog.getString("defaultVersion");
        if (!versions.has(selected)) return null;
        JSONObject item = versions.getJSONObject(selected);
        // The comparison unboxes the Integer, so a given version must equal contentVersion
        // exactly, while null skips the check.
        if (version != null && version != item.getInt("contentVersion")) {
            throw new IOException("回放格式与来源版本不一致");
        }
        return item;
    }

    private ReplayHotPlan.Plan plan(JSONObject version) throws Exception {
        // Entries are keyed by sha256, so two files with identical content become one needed
        // object. LinkedHashMap keeps catalog order.
        Map<String, ReplayHotPlan.Needed> latest = new LinkedHashMap<>();
        Map<String, ReplayHotPlan.Needed> missing = new LinkedHashMap<>();
        JSONArray files = version.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String sha = file.getString("sha256");
            latest.put(sha, new ReplayHotPlan.Needed(sha, file.getLong("bytes"), file.getLong("zbytes")));
        }
        // The store is audited against the full needed set before has() decides what is missing.
        store.audit(latest);
        for (ReplayHotPlan.Needed file : latest.values()) {
            if (!store.has(file.sha256, file.bytes)) missing.put(file.sha256, file);
        }
        return new ReplayHotPlan.Plan(Collections.emptyMap(), latest, missing);
    }

    /**
     * Refresh errors are swallowed, so when offline the cached catalog is used. null means either
     * that no version applies or that all objects are already stored.
     */
    public Need inspect(String fingerprint, Integer version, boolean allowRefresh) throws Exception {
        if (allowRefresh) {
            try { refresh(); } catch (Exception ignored) {}
        }
        JSONObject item = select(cached(), fingerprint, version);
        if (item == null) return null;
        ReplayHotPlan.Plan plan = plan(item);
        return plan.complete() ? null : new Need(plan);
    }

    public void download(Need need, ReplayHotSync.Progress progress, ReplayHotSync.Stop stop) throws Exception {
        // Objects are fetched relative to base + "objects/" from the same allowed hosts as the
        // catalog.
        ReplayHotHttp http = new ReplayHotHttp(base, hosts, "objects/");
        ReplayHotSync.run(need.plan, store, http, progress, stop, 4);
    }

    public JSONObject install(File target, File logicSource, String fingerprint, Integer version, String trust)
            throws Exception {
        JSONObject old = cached();
        JSONObject item = select(old, fingerprint, version);
        // Without a matching version or with objects still missing, install falls back to a
        // descriptor saying the installed base is used as-is.
        if (item == null || !plan(item).complete()) {
            return new JSONObject().put("mode", "installed_base").put("trust", trust);
        }
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("玩法规则目录不可用");
        JSONArray files = item.getJSONArray("files");
        Map<String, File> logic = new LinkedHashMap<>();
        try {
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.getJSONObject(i);
                String path = file.getString("path");
                File source = store.file(file.getString("sha256"));
                if (path.startsWith("logic/")) {
                    logic.put(path, source);
                    continue;
                }
                File out = new File(target, path);
                // The canonical form resolves ".." segments. Appending the separator stops a
                // sibling such as "target2" from passing a plain prefix test.
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IOException("玩法规则路径越界");
                }
                if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
                    throw new IOException("玩法规则空间不足");
                }
                // Files.copy without options fails when the destination already exists, so target
                // should not already hold these files.
                Files.copy(source.toPath(), out.toPath());
            }
            if (!logic.isEmpty()) InstalledRuleDatabase.materialize(logicSource, target, logic);
        } catch (Exception error) {
            // On any failure the partially filled target is removed before the error is rethrown.
            ReplayResources.remove(target, target.getParentFile());
            throw error;
        }
        // mode is "exact" only when a fingerprint was asked for; otherwise the default version was
        // used.
        return new JSONObject().put("mode", fingerprint == null ? "default_snapshot" : "exact")
                .put("trust", trust).put("revision", old.getLong("revision"))
                .put("fingerprint", item.getString("fingerprint"));
    }

    /**
     * bytes is the plan's missingZBytes. confirm() is true from 5,000,000 bytes up, so 4,999,999
     * needs no confirmation.
     */
    public static final class Need {
        public final ReplayHotPlan.Plan plan;
        public final long bytes;

        Need(ReplayHotPlan.Plan plan) {
            this.plan = plan;
            this.bytes = plan.missingZBytes;
        }

        public boolean confirm() {
            return bytes >= 5L * 1000 * 1000;
        }
    }
}
