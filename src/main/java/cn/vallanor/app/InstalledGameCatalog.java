/*
 * Keeps a signed compatibility catalog of installed game builds for one engine component and
 * layers it over a bundled registry. The static refresh checks the network and the installed game,
 * then hands a download base to the instance refresh. That method fetches catalog.json and its
 * signature, verifies them against keys from the replay-hot.json asset, validates them and stores
 * the raw bytes and signature atomically. state.json holds the accepted revision and digest,
 * throttle timestamps and an installation key. cached() re-verifies the stored copy on every call,
 * and REFRESH_LOCK serializes refreshes across instances in the process.
 */
package cn.vallanor.app;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class InstalledGameCatalog {
    /**
     * Caps the catalog body at 32768 bytes. It is checked both on download and in verified, so an
     * oversized stored copy is also rejected.
     */
    static final int MAX_BYTES = 32 * 1024;
    /**
     * Static, so two instances never interleave read-modify-write cycles on the same state.json.
     */
    private static final Object REFRESH_LOCK = new Object();
    private final Context context;
    private final InstalledGame.Registry bundled;
    private final JSONObject config;
    private final Map<String, PublicKey> keys;
    private final File directory;

    /**
     * component_sha256 must be exactly 64 lowercase hex characters because it becomes a path
     * segment. Keying the directory by it means a catalog stored for another component is never
     * read back.
     */
    InstalledGameCatalog(Context c, InstalledGame.Registry b) throws Exception {
        context = c.getApplicationContext();
        bundled = b;
        config = ReplayResources.configuration(context);
        String engine = config.getString("component_sha256");
        if (!engine.matches("[a-f0-9]{64}")) throw new IOException("营地桥接身份无效");
        try (InputStream input = context.getAssets().open("replay-hot.json")) {
            keys = ReplayHotCatalog.trustedKeys(new JSONObject(new String(
                    ReplayHotCatalog.read(input, 16384), StandardCharsets.UTF_8)).getJSONObject("keys"));
        }
        directory = new File(context.getFilesDir(),
                "replay/installed-compatibility-v2/" + engine);
    }

    /**
     * Validates the manifest URL against the allowed_hosts set, then requires this exact path, so
     * any other path is refused. Returns the URL unchanged.
     */
    static String root(JSONObject c) throws Exception {
        Set<String> hosts = new HashSet<>();
        JSONArray allowed = c.getJSONArray("allowed_hosts");
        for (int i = 0; i < allowed.length(); i++) hosts.add(allowed.getString(i));
        String url = c.getString("rules_manifest_url");
        ReplayHotHttp.validateBase(url, hosts, false);
        if (!"/updates/stable/replay/hot/installed-v2/"
                .equals(new URI(url).getPath())) throw new IOException("本机回放目录入口无效");
        return url;
    }

    static String rulesBase(JSONObject config, InstalledGame.Entry entry) throws Exception {
        return root(config) + entry.baseId() + "/";
    }

    /**
     * Key sets must match exactly, with no missing or extra fields. minAppCode must lie in
     * 1..appCode. createdAt may be up to 300000 ms ahead of now, e.g. now 1000000 accepts
     * createdAt 1200000. Expiry is enforced only when requireFresh is set.
     */
    static InstalledGame.Registry validate(JSONObject catalog,
            InstalledGame.Registry bundled, JSONObject config, int appCode, long now,
            boolean requireFresh) throws Exception {
        Set<String> top = new HashSet<>(Arrays.asList("schema", "kind", "engineId",
                "componentSha256", "minAppCode", "revision", "createdAt", "expiresAt", "registry"));
        if (!fields(catalog).equals(top) || catalog.getInt("schema") != 2
                || !"installed-game-compatibility".equals(catalog.getString("kind"))
                || !config.getString("engine").equals(catalog.getString("engineId"))
                || !config.getString("component_sha256").equals(catalog.getString("componentSha256"))
                || catalog.getInt("minAppCode") < 1 || catalog.getInt("minAppCode") > appCode
                || catalog.getLong("revision") < 1 || catalog.getLong("createdAt") < 1
                || catalog.getLong("createdAt") > now + 300000
                || catalog.getLong("expiresAt") <= catalog.getLong("createdAt")
                || (requireFresh && catalog.getLong("expiresAt") <= now)) {
            throw new IOException("游戏兼容目录与营地版本不一致");
        }
        JSONObject remote = catalog.getJSONObject("registry");
        if (!fields(remote).equals(new HashSet<>(
                Arrays.asList("schema", "packageName", "games")))) {
            throw new IOException("游戏兼容登记字段异常");
        }
        JSONArray games = remote.getJSONArray("games");
        Set<String> game = new HashSet<>(Arrays.asList("versionName", "versionCode",
                "contentFingerprint", "contentSha256", "signerSha256", "libgSha256"));
        // Every game entry must carry exactly these six keys before the registry is parsed and
        // merged with the bundled one.
        for (int i = 0; i < games.length(); i++)
            if (!fields(games.getJSONObject(i)).equals(game))
                throw new IOException("游戏兼容目录包含非登记内容");
        return InstalledGame.Registry.merge(bundled,
                InstalledGame.Registry.parse(remote.toString()));
    }

    private static Set<String> fields(JSONObject object) {
        Set<String> values = new HashSet<>();
        object.keys().forEachRemaining(values::add);
        return values;
    }

    /**
     * The size check runs before signature verification. The catalog is then validated against the
     * running app's versionCode, but the merged registry is discarded and the raw catalog JSON
     * returned.
     */
    private JSONObject verified(byte[] raw, byte[] signature, long now, boolean requireFresh)
            throws Exception {
        if (raw.length > MAX_BYTES) throw new IOException("游戏兼容目录过大");
        JSONObject catalog = ReplayHotCatalog.verifySigned(raw, signature, keys);
        validate(catalog, bundled, config, context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode, now, requireFresh);
        return catalog;
    }

    private JSONObject read(String name, int limit) throws Exception {
        File file = new File(directory, name);
        // Returns an empty object only when neither the file nor its .bak backup exists.
        // AtomicFile reads from the backup when present.
        if (!file.exists() && !new File(file + ".bak").exists()) return new JSONObject();
        try (InputStream input = new AtomicFile(file).openRead()) {
            return new JSONObject(new String(ReplayHotCatalog.read(input, limit),
                    StandardCharsets.UTF_8));
        }
    }

    /**
     * finishWrite commits the new content; any exception calls failWrite so the previous file
     * stays in place.
     */
    private void write(String name, JSONObject value) throws Exception {
        AtomicFile file = new AtomicFile(new File(directory, name));
        FileOutputStream output = file.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    /**
     * Returns null when nothing was stored. Freshness is not required here, so an expired but
     * correctly signed catalog still serves, but it must not be older than, or conflict with, the
     * revision recorded in state.
     */
    private JSONObject cachedCatalog(JSONObject state) throws Exception {
        JSONObject stored = read("catalog.json", 65536);
        if (!stored.has("raw")) return null;
        byte[] raw = Base64.getDecoder().decode(stored.getString("raw"));
        JSONObject catalog = verified(raw, Base64.getDecoder().decode(
                stored.getString("signature")), System.currentTimeMillis(), false);
        checkRevision(catalog, ReplayHotCatalog.sha256(raw), state);
        return catalog;
    }

    InstalledGame.Registry cached() throws Exception {
        JSONObject catalog = cachedCatalog(read("state.json", 4096));
        // validate runs again because verified returns only the catalog JSON, not the merged
        // registry. With nothing stored, the bundled registry is returned.
        return catalog == null ? bundled : validate(catalog, bundled, config,
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode,
                System.currentTimeMillis(), false);
    }

    /**
     * Missing state revision counts as 0. With state revision 5 and digest D, revision 4 throws, 5
     * with D passes, 5 with another digest throws, and 6 passes.
     */
    private static void checkRevision(JSONObject catalog, String hash, JSONObject state)
            throws Exception {
        long revision = catalog.getLong("revision");
        long old = state.optLong("revision", 0);
        if (revision < old || (revision == old && !hash.equals(state.optString("digest"))))
            throw new IOException("游戏兼容目录发生回退或冲突");
    }

    /**
     * Proceeds only for an observed game without split APKs whose signer the bundled registry
     * knows. Every exception is logged and swallowed, so stored files stay as they were.
     */
    public static void refresh(Context context) {
        if (Thread.currentThread().isInterrupted()
                || UpdateUi.network(context) == 0) return;
        try {
            InstalledGame.Registry bundled = InstalledGame.Registry.bundled(context);
            InstalledGame.Observation game = InstalledGame.observe(context);
            if (game == null || !game.splitApks.isEmpty()
                    || !bundled.knowsSigner(game.signerSha256)) return;
            InstalledGameCatalog catalog = new InstalledGameCatalog(context, bundled);
            ReplayHotRuntime.Net net = ReplayHotHttp.net(root(catalog.config)
                    + "compatibility/" + catalog.config.getString("component_sha256") + "/", 5000);
            // The installation key combines versionCode and lastUpdateTime, so an update or
            // reinstall produces a new key and bypasses the throttle below.
            catalog.refresh(net, System.currentTimeMillis(),
                    game.versionCode + ":" + game.lastUpdateTime);
        } catch (Exception ignored) {
            Log.i("CRReplay",
                    "game compatibility catalog unavailable; retaining verified registrations");
        }
    }

    void refresh(ReplayHotRuntime.Net net, long now, String installation) throws Exception {
        synchronized (REFRESH_LOCK) {
            JSONObject state = read("state.json", 4096);
            JSONObject accepted = null;
            // A stored copy that fails verification is ignored; accepted stays null and counts as
            // not usable.
            try {
                accepted = cachedCatalog(state);
            } catch (Exception ignored) {
            }
            if (accepted != null && accepted.getLong("revision") > state.optLong("revision", 0)) {
                // Bring the stored state up to the revision of the verified cached catalog.
                byte[] acceptedBytes = Base64.getDecoder().decode(
                        read("catalog.json", 65536).getString("raw"));
                state.put("revision", accepted.getLong("revision"))
                        .put("digest", ReplayHotCatalog.sha256(acceptedBytes));
                write("state.json", state);
            }
            InstalledGame.Observation game = InstalledGame.observe(context);
            // Usable means a cached catalog exists and the installed versionCode is found in
            // either the bundled or the cached registry.
            boolean usable = accepted != null && game != null && (bundled.find(
                    game.versionCode) != null || InstalledGame.Registry.parse(accepted
                            .getJSONObject("registry").toString()).find(game.versionCode) != null);
            long checked = now - state.optLong("checked", 0);
            long attempted = now - state.optLong("attempted", 0);
            // Skips when the installation is unchanged and either a usable check for it succeeded
            // within 24 hours or any attempt was made within one hour. For example, an attempt 30
            // minutes ago returns early. A negative elapsed time, from a clock moved back, never
            // skips.
            if (installation.equals(state.optString("installation"))
                    && ((usable && installation.equals(state.optString("checkedInstallation"))
                    && checked >= 0 && checked < 86_400_000L)
                    || (attempted >= 0 && attempted < 3_600_000L)))
                return;
            // The attempt is recorded before any network call, so a failing download is still
            // throttled for an hour.
            state.put("attempted", now).put("installation", installation);
            write("state.json", state);
            byte[] raw = net.get("catalog.json", MAX_BYTES);
            byte[] signature = net.get("catalog.json.sig", 4096);
            // Downloaded catalogs, unlike cached ones, must not be expired.
            JSONObject catalog = verified(raw, signature, now, true);
            String hash = ReplayHotCatalog.sha256(raw);
            checkRevision(catalog, hash, state);
            // An interrupted thread stops here, before either file is written.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            // The catalog is written before the state. If the state write then fails, the next
            // refresh finds a verified catalog with a higher revision and advances state from its
            // bytes.
            write("catalog.json", new JSONObject()
                    .put("raw", Base64.getEncoder().encodeToString(raw))
                    .put("signature", Base64.getEncoder().encodeToString(signature)));
            // checked and checkedInstallation are set only after a successful download, which is
            // what the 24-hour skip relies on.
            state.put("revision", catalog.getLong("revision")).put("digest", hash)
                    .put("checked", now).put("checkedInstallation", installation);
            write("state.json", state);
            Log.i("CRReplay", "game compatibility catalog accepted revision "
                    + catalog.getLong("revision"));
        }
    }
}
