/*
 * Keeps hot-update state in one root directory and decides whether the replay engine runs from a
 * hot-update combination or falls back to the built-in one. The root holds the accepted signed
 * catalog and its signature, the accepted revision, the verified records, the refresh stamps and
 * an object store under "objects". refreshCatalog fetches through Net and persists through accept,
 * and current re-verifies that copy from disk on every call. decide selects a choice, composes a
 * plan against the store and the base index, audits it and retries, then install materializes it,
 * resetting and re-deciding through failed after each failure. All state-changing methods are
 * synchronized on the instance except install, which calls the synchronized failed.
 */
package cn.vallanor.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hot-update execution composition: cached catalog state, catalog refresh, store audits,
 * retry decisions, and engine materialization.
 */
public final class ReplayHotRuntime {
    /**
     * Byte cap passed to Net.get for the catalog body; the signature is fetched with a fixed cap
     * of 4096.
     */
    public static final int MAX_CATALOG_BYTES = 1024 * 1024;
    /**
     * readState refuses larger files, which bounds both accepted.json and verified.json.
     */
    private static final int MAX_STATE_BYTES = 16 * 1024;
    /**
     * Both reading and recording the verified list stop at this many entries.
     */
    public static final int MAX_VERIFIED = 8;

    /**
     * get fetches a named file and is given a byte cap for it.
     */
    public interface Net {
        byte[] get(String name, int max) throws IOException;
        ReplayHotSync.Fetcher objects(String catalogSha256) throws IOException;
    }

    /**
     * Called by install after each failed materialization and before the next decision; if it
     * throws, install stops with Exhausted.
     */
    public interface Resetter {
        void reset() throws Exception;
    }

    public static final class Config {
        public final String engineId, coreSha256, baseSha256, url;
        public final Map<String, PublicKey> keys;
        public final int appVersionCode;
        /**
         * Leaves url null.
         */
        Config(String engineId, String coreSha256, String baseSha256, Map<String, PublicKey> keys, int appVersionCode) { this(engineId, coreSha256, baseSha256, keys, appVersionCode, null); }
        Config(String engineId, String coreSha256, String baseSha256, Map<String, PublicKey> keys, int appVersionCode, String url) {
            this.engineId = engineId; this.coreSha256 = coreSha256; this.baseSha256 = baseSha256; this.keys = keys; this.appVersionCode = appVersionCode; this.url = url;
        }
        /**
         * Returns null when raw is null or "enabled" is absent or false. Otherwise engineId and
         * baseSha256 must equal the expected values, both hashes must be 64 lowercase hex digits,
         * and "keys" must map 1 to 4 key ids to Base64 DER EC public keys. JSON, Base64 and key
         * errors are rethrown as IOException.
         */
        public static Config parse(byte[] raw, String engineId, String baseSha256, int appVersionCode) throws IOException {
            if (raw == null) return null;
            try {
                JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
                if (!o.optBoolean("enabled", false)) return null;
                String id = o.getString("engineId"), core = o.getString("coreSha256"), base = o.getString("baseSha256");
                // Because base must equal the expected value first, the format check below also
                // checks the expected value.
                if (!id.equals(engineId) || !base.equals(baseSha256)) throw new IOException("回放热更新配置与组件不一致");
                if (!core.matches("[0-9a-f]{64}") || !base.matches("[0-9a-f]{64}")) throw new IOException("回放热更新配置无效");
                JSONObject ks = o.getJSONObject("keys"); Map<String, PublicKey> keys = new HashMap<>();
                for (Iterator<String> it = ks.keys(); it.hasNext(); ) {
                    String kid = it.next();
                    byte[] der = Base64.getDecoder().decode(ks.getString(kid));
                    keys.put(kid, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
                }
                // Five keys are rejected, as is an empty object; ids cannot repeat because they
                // are JSON object keys.
                if (keys.isEmpty() || keys.size() > 4) throw new IOException("回放热更新公钥数量异常");
                // An empty url is stored as null; otherwise its own host is the only host passed
                // to validateBase.
                String url = o.optString("url", "");
                if (!url.isEmpty()) {
                    String host;
                    try { host = new URI(url).getHost(); } catch (URISyntaxException e) { throw new IOException("回放热更新地址无效", e); }
                    ReplayHotHttp.validateBase(url, Collections.singleton(host), false);
                }
                return new Config(id, core, base, keys, appVersionCode, url.isEmpty() ? null : url);
            } catch (JSONException | IllegalArgumentException | GeneralSecurityException e) { throw new IOException("回放热更新配置无效", e); }
        }
    }

    /**
     * The result of a decision: it is hot exactly when plan is not null, and exhausted tells
     * install to throw instead of returning the fallback.
     */
    public static final class Decision {
        public final ReplayHotCatalog.Catalog catalog; public final ReplayHotSelect.Choice choice; public final ReplayHotPlan.Plan plan;
        public final ReplayHotBase.Index base; public final String note; public final boolean exhausted;
        Decision(ReplayHotCatalog.Catalog catalog, ReplayHotSelect.Choice choice, ReplayHotPlan.Plan plan, String note, ReplayHotBase.Index base) { this(catalog, choice, plan, note, base, false); }
        Decision(ReplayHotCatalog.Catalog catalog, ReplayHotSelect.Choice choice, ReplayHotPlan.Plan plan, String note, ReplayHotBase.Index base, boolean exhausted) { this.catalog = catalog; this.choice = choice; this.plan = plan; this.note = note; this.base = base; this.exhausted = exhausted; }
        public boolean hot() { return plan != null; }
        /**
         * mode is "hot" or "builtin"; when the choice names no layer, the catalog's current layer
         * is reported, and identity combines the plan with the configured core and base hashes.
         */
        public JSONObject toJson(String trust, Config config) throws JSONException {
            JSONObject o = new JSONObject().put("mode", hot() ? "hot" : "builtin").put("trust", trust).put("note", note);
            if (choice != null) o.put("kind", choice.kind.name()).put("reason", choice.reason).put("retry", choice.retry);
            if (choice != null && choice.version != null) o.put("version", choice.version);
            if (choice != null && choice.snapshot != null) o.put("snapshot", choice.snapshot);
            if (catalog != null) o.put("revision", catalog.revision);
            if (plan != null && catalog != null) {
                o.put("layer", choice.layer != null ? choice.layer : catalog.currentLayer).put("plan", plan.id);
                o.put("identity", plan.identity(config.coreSha256, config.baseSha256));
                if (plan.publicContext != null) o.put("publicContext", plan.publicContext.sha256);
            }
            return o;
        }
    }

    /**
     * Creates the root if needed and opens the object store in root/objects.
     */
    public ReplayHotRuntime(File root, Config config) throws IOException { this.root = root; this.config = config; ReplayHotStore.ensureDirectory(root); store = new ReplayHotStore(new File(root, "objects")); }

    /**
     * Verifies against the configured keys with the accepted revision (0 when none) as the
     * minimum. It then writes the body and signature, only where their bytes differ, before
     * pointing accepted.json at the new revision. That order means accepted.json never names files
     * that were not written yet.
     */
    public synchronized ReplayHotCatalog.Catalog accept(byte[] catalog, byte[] sig) throws IOException {
        long acceptedRevision = acceptedRevision();
        ReplayHotCatalog.Catalog c = ReplayHotCatalog.verifyCatalog(catalog, sig, config.keys, context(acceptedRevision));
        File body = new File(root, "catalog-" + c.revision + ".json"), sigf = new File(root, "catalog-" + c.revision + ".json.sig");
        // Re-accepting the same revision is allowed only with identical bytes.
        if (c.revision == acceptedRevision && body.isFile() && !sameBytes(body, catalog)) throw new IOException("同一修订的目录内容不同，修订号必须递增");
        if (!sameBytes(body, catalog)) writeAtomic(body, catalog);
        if (!sameBytes(sigf, sig)) writeAtomic(sigf, sig);
        try { writeAtomic(new File(root, "accepted.json"), new JSONObject().put("revision", c.revision).toString().getBytes(StandardCharsets.UTF_8)); }
        catch (JSONException e) { throw new IOException(e); }
        // The trailing dot matters: with revision 12, catalog-1.json and catalog-120.json are
        // deleted, while catalog-12.json, its .sig and a leftover catalog-12.json.tmp are kept.
        File[] old = root.listFiles((d, n) -> n.startsWith("catalog-") && !n.startsWith("catalog-" + c.revision + "."));
        if (old != null) for (File file : old) file.delete();
        return c;
    }

    /**
     * Re-reads and re-verifies the stored files each time. Any missing or failing file yields
     * null, which makes decide fall back to the built-in engine.
     */
    public synchronized ReplayHotCatalog.Catalog current() {
        try {
            long r = acceptedRevision();
            return r > 0 ? ReplayHotCatalog.verifyCatalog(Files.readAllBytes(new File(root, "catalog-" + r + ".json").toPath()), Files.readAllBytes(new File(root, "catalog-" + r + ".json.sig").toPath()), config.keys, context(r)) : null;
        } catch (IOException | RuntimeException e) { return null; }
    }

    /**
     * Reads the mtime of the stamp written only after a successful refresh. It returns
     * Long.MAX_VALUE when there is none and 0 when the clock went backwards.
     */
    public long catalogAgeMs(long now) { File f = new File(root, "checked"); return f.isFile() ? Math.max(0, now - f.lastModified()) : Long.MAX_VALUE; }
    /** Time since the last refresh attempt, whether it succeeded or not. */
    public long attemptAgeMs(long now) { File f = new File(root, ATTEMPT); if (!f.isFile()) return Long.MAX_VALUE; long m = f.lastModified(); return m > now ? Long.MAX_VALUE : now - m; }
    /**
     * Best effort: a failed stamp never stops the refresh. attemptAgeMs reads this mtime and
     * treats one later than now as no attempt.
     */
    private void markAttempt(long now) { try { File f = new File(root, ATTEMPT); writeAtomic(f, new byte[0]); f.setLastModified(now); } catch (IOException | RuntimeException ignored) {} }
    /**
     * The attempt is stamped first, so failed fetches still count, while "checked" is stamped only
     * after accept succeeds. Errors from either fetch or from accept propagate.
     */
    public synchronized ReplayHotCatalog.Catalog refreshCatalog(Net net, long now) throws IOException {
        markAttempt(now);
        ReplayHotCatalog.Catalog accepted = accept(net.get("catalog.json", MAX_CATALOG_BYTES), net.get("catalog.json.sig", 4096));
        File checked = new File(root, CHECKED);
        writeAtomic(checked, new byte[0]);
        checked.setLastModified(now);
        return accepted;
    }
    /** Composes a plan for the selection without installing it; a fetcher, if given, is used to fetch missing manifests. */
    public synchronized Pending pending(File baseFile, String snapshot, Integer version, ReplayHotSync.Fetcher fetcher) {
        // With no catalog everything is null. If indexing the base fails, only store objects count
        // as available.
        ReplayHotCatalog.Catalog catalog = current(); if (catalog == null) return new Pending(null, null, null);
        ReplayHotBase.Index freshBase = null; try { freshBase = ReplayHotBase.index(baseFile, config.baseSha256); } catch (IOException ignored) {}
        ReplayHotSelect.Choice choice = ReplayHotSelect.select(catalog, snapshot, version);
        // A choice without a snapshot yields no plan.
        if (choice.snapshot == null) return new Pending(catalog, choice, null);
        try {
            // With a fetcher, a missing manifest is first fetched into the store and then read and
            // verified; without one, only stored manifests are used. No completeness check or
            // audit is done here, so the plan may be incomplete.
            ReplayHotSelect.ManifestSource manifests = fetcher == null ? manifests() : (s, co, sha, size, semantic) -> {
                ReplayHotUpdate.ensureManifest(store, fetcher, sha, size, semantic);
                return ReplayHotCatalog.verifyManifest(store.read(sha, size), s, co);
            };
            return new Pending(catalog, choice, ReplayHotSelect.compose(catalog, choice, manifests, available(freshBase)));
        } catch (IOException | RuntimeException e) { return new Pending(catalog, choice, null); }
    }
    public static final class Pending { public final ReplayHotCatalog.Catalog catalog; public final ReplayHotSelect.Choice choice; public final ReplayHotPlan.Plan plan; Pending(ReplayHotCatalog.Catalog catalog, ReplayHotSelect.Choice choice, ReplayHotPlan.Plan plan) { this.catalog = catalog; this.choice = choice; this.plan = plan; } }
    /**
     * Any problem with verified.json yields an empty list, malformed entries are skipped, and at
     * most MAX_VERIFIED are returned.
     */
    public synchronized List<ReplayHotSelect.Verified> verified() {
        List<ReplayHotSelect.Verified> values = new ArrayList<>();
        try { JSONArray array = new JSONObject(new String(readState(new File(root, "verified.json")), StandardCharsets.UTF_8)).getJSONArray("records");
            for (int i = 0; i < array.length() && values.size() < MAX_VERIFIED; i++) try { values.add(ReplayHotSelect.Verified.fromJson(array.getJSONObject(i))); } catch (JSONException ignored) {}
        } catch (IOException | JSONException ignored) {}
        return values;
    }
    /**
     * Puts the new record first, then keeps older records unless they share its snapshot, layer
     * and identity. Example: with 8 distinct stored records and a new distinct one, the result is
     * the new one plus the first 7 old ones, and the last is dropped.
     */
    public synchronized void recordVerified(ReplayHotSelect.Verified record) throws IOException {
        List<ReplayHotSelect.Verified> values = new ArrayList<>(); values.add(record);
        for (ReplayHotSelect.Verified old : verified()) if ((!old.snapshot.equals(record.snapshot) || !old.layer.equals(record.layer) || !old.identity.equals(record.identity)) && values.size() < MAX_VERIFIED) values.add(old);
        try { JSONArray a = new JSONArray(); for (ReplayHotSelect.Verified v : values) a.put(v.toJson());
            writeAtomic(new File(root, "verified.json"), new JSONObject().put("records", a).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
    }

    /**
     * Reads manifests only from the store, never the network.
     */
    private ReplayHotSelect.ManifestSource manifests() { return (s, c, sha, n, semantic) -> ReplayHotCatalog.verifyManifest(store.read(sha, n), s, c); }
    /**
     * A file counts as available if the store holds it or the base index lists it.
     */
    private Set<String> available(ReplayHotBase.Index base) { Set<String> out = new HashSet<>(store.present()); if (base != null) out.addAll(base.files.keySet()); return out; }
    /**
     * With no catalog the choice is builtin "no-catalog". A selection that does not come out hot
     * is handed to retry with its note.
     */
    public synchronized Decision decide(File baseFile, String snapshot, Integer requestedVersion) {
        ReplayHotCatalog.Catalog catalog = current();
        if (catalog == null) return new Decision(null, ReplayHotSelect.builtin("no-catalog"), null, "no-catalog", null);
        ReplayHotBase.Index base = null; try { base = ReplayHotBase.index(baseFile, config.baseSha256); } catch (IOException ignored) {}
        Decision first = attempt(catalog, ReplayHotSelect.select(catalog, snapshot, requestedVersion), base, "selected");
        return first.hot() ? first : retry(first, first.note);
    }
    /**
     * Failure notes: "incomplete" when the plan lacks files, "damaged" when it is still incomplete
     * after the audit, and "compose-failed" on any exception.
     */
    private Decision attempt(ReplayHotCatalog.Catalog catalog, ReplayHotSelect.Choice choice, ReplayHotBase.Index base, String note) {
        if (choice.snapshot == null) return new Decision(catalog, choice, null, note, base);
        try {
            Set<String> available = available(base);
            ReplayHotPlan.Plan plan = ReplayHotSelect.compose(catalog, choice, manifests(), available);
            if (!plan.complete()) return new Decision(catalog, choice, null, "incomplete", base);
            Map<String, ReplayHotPlan.Needed> toAudit = new HashMap<>();
            // Only objects the store reports having at the required size are audited; base files
            // are not.
            for (Map.Entry<String, ReplayHotPlan.Needed> e : plan.required.entrySet()) if (store.has(e.getKey(), e.getValue().bytes)) toAudit.put(e.getKey(), e.getValue());
            // When the audit reports anything, the plan is composed again with availability read
            // afresh from the store.
            if (!store.audit(toAudit).isEmpty()) { plan = ReplayHotSelect.compose(catalog, choice, manifests(), available(base)); if (!plan.complete()) return new Decision(catalog, choice, null, "damaged", base); }
            return new Decision(catalog, choice, plan, note, base);
        } catch (IOException | RuntimeException e) { return new Decision(catalog, choice, null, "compose-failed", base); }
    }
    /**
     * A null from ReplayHotSelect.retry gives builtin "retry-exhausted" without the exhausted
     * flag, and a retried choice without a plan is returned as not hot. Only a retried plan that
     * then fails attempt is marked exhausted, keeping that attempt's note.
     */
    public synchronized Decision retry(Decision current, String note) {
        if (current.catalog == null || current.choice == null) return new Decision(current.catalog, ReplayHotSelect.builtin("no-catalog"), null, note, current.base);
        ReplayHotSelect.Retried retried = ReplayHotSelect.retry(current.catalog, current.choice, verified(), manifests(), available(current.base));
        if (retried == null) return new Decision(current.catalog, ReplayHotSelect.builtin("retry-exhausted"), null, note, current.base);
        if (retried.plan == null) return new Decision(current.catalog, retried.choice, null, note, current.base);
        Decision next = attempt(current.catalog, retried.choice, current.base, note);
        return next.hot() ? next : new Decision(current.catalog, ReplayHotSelect.builtin("retry-exhausted"), null, next.note, current.base, true);
    }
    /**
     * A damaged source object is discarded so later compositions no longer count it. A choice that
     * is already a retry is not retried again and ends exhausted.
     */
    public synchronized Decision failed(Decision current, Exception failure) {
        if (failure instanceof ReplayHotMaterialize.SourceDamaged) store.discard(((ReplayHotMaterialize.SourceDamaged) failure).sha256);
        if (current.choice != null && current.choice.retry) return new Decision(current.catalog, ReplayHotSelect.builtin("retry-exhausted"), null, "materialize-failed", current.base, true);
        return retry(current, "materialize-failed");
    }
    /** Materializes the decision; on failure resets and re-decides until a hot decision succeeds or none is left. */
    public Decision install(Decision initial, File source, Resetter resetter) throws IOException {
        // last keeps the most recent materialization failure as the cause for Exhausted.
        Decision current = initial; Exception last = null;
        while (current != null && current.hot()) {
            // Returns the first decision that materializes.
            try { materialize(current, source); return current; }
            catch (Exception e) { last = e; try { resetter.reset(); } catch (Exception resetFailure) { throw new Exhausted(resetFailure); } current = failed(current, e); }
        }
        // An exhausted decision throws even when nothing was materialized, with a null cause in
        // that case. Otherwise the non-hot fallback, or null, is returned.
        if (current != null && current.exhausted) throw new Exhausted(last); return current;
    }
    public static final class Exhausted extends IOException { Exhausted(Throwable cause) { super("回放规则准备未完成", cause); } }
    /**
     * Builds the sources from the store and the decision's base index and applies the plan.
     */
    public ReplayHotMaterialize.Result materialize(Decision decision, File source) throws IOException { if (!decision.hot()) throw new IOException("没有热更新组合"); return ReplayHotMaterialize.apply(decision.plan, ReplayHotMaterialize.sources(store, decision.base), source); }
    /**
     * Builds the record that recordVerified stores.
     */
    public ReplayHotSelect.Verified verifiedRecord(Decision decision) { return ReplayHotSelect.Verified.of(decision.catalog, decision.choice, decision.plan); }

    /**
     * A missing or invalid accepted.json reads as 0, so current returns null and accept checks
     * against a minimum of 0.
     */
    private long acceptedRevision() { try { return new JSONObject(new String(readState(new File(root, "accepted.json")), StandardCharsets.UTF_8)).getLong("revision"); } catch (IOException | JSONException e) { return 0; } }
    /**
     * minimum is the lowest revision verification accepts.
     */
    private ReplayHotCatalog.Context context(long minimum) { return new ReplayHotCatalog.Context(config.engineId, config.coreSha256, config.baseSha256, config.appVersionCode, minimum); }
    /**
     * A missing or unreadable file counts as different, which forces a write.
     */
    private static boolean sameBytes(File file, byte[] bytes) { try { return file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), bytes); } catch (IOException e) { return false; } }
    /**
     * Rejects missing files, files over MAX_STATE_BYTES and symbolic links.
     */
    private static byte[] readState(File file) throws IOException { if (!file.isFile() || file.length() > MAX_STATE_BYTES || java.nio.file.Files.isSymbolicLink(file.toPath())) throw new IOException("状态文件无效"); return Files.readAllBytes(file.toPath()); }
    /**
     * Writes and fsyncs name.tmp, then moves it over the target atomically, so readers see either
     * the old or the new content. The tmp file is deleted on either failure.
     */
    static void writeAtomic(File file, byte[] bytes) throws IOException { File parent = file.getParentFile(); ReplayHotStore.ensureDirectory(parent); File tmp = new File(parent, file.getName() + ".tmp"); try (FileOutputStream out = new FileOutputStream(tmp)) { out.write(bytes); out.getFD().sync(); } catch (IOException e) { tmp.delete(); throw e; } try { Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (IOException e) { tmp.delete(); throw e; } }
    /**
     * CHECKED and ATTEMPT name the empty stamp files whose mtimes record the last successful
     * refresh and the last attempt.
     */
    public final File root; public final Config config; public final ReplayHotStore store; static final String CHECKED = "checked", ATTEMPT = "attempt";
}
