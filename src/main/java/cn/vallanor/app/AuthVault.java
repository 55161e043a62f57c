/*
 * Keeps per-account game authorizations encrypted under an AES-GCM key in the Android keystore, in
 * one of two modes fixed at construction. With cloud sync on, rows go in game_authorizations keyed
 * by the signed-in owner's endpoint, user and account. Otherwise there is one slot-1 row in
 * current_session. An older blob kept in the "authorization" preferences is copied into slot 1 on
 * first read, and in cloud mode it can be claimed once into the owner's table through
 * prepareLegacyClaim then claimLegacy, with legacy_claims recording each claim so the preferences
 * copy is cleared only after its data is saved. Database and key work is serialized on the static
 * LOCK, and where ProductSession.LOCK is also held it is taken first.
 */
package cn.vallanor.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import cn.vallanor.player.ReplayRun;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

public final class AuthVault {
    /**
     * IOException subtype meaning the stored authorization can't be read on this device (missing
     * key, failed decryption, identity mismatch); decrypt rethrows it unwrapped so the specific
     * message reaches callers.
     */
    public static final class Unavailable extends IOException {
        Unavailable(String message) { super(message); }
        Unavailable(Throwable cause) {
            super("本机授权无法读取，请重新连接账号；已有档案保留", cause);
        }
    }

    /**
     * Static, so every instance in the process shares it; it keeps check-then-write sequences such
     * as reading a revision and then replacing the row from interleaving. Java monitors are
     * reentrant, so key() and retireLegacy can take it again from inside locked sections.
     */
    private static final Object LOCK = new Object();
    private static final String ALIAS = "cn.vallanor.account-key";
    private final Context context;
    /**
     * Holds the older storage: "iv", "ciphertext" and the "migrated_to_sqlite" marker written by
     * clearLegacy.
     */
    private final SharedPreferences legacy;
    /**
     * cloud and owner are captured once; an instance does not follow later sign-in changes, which
     * is why claimLegacy compares owner with the live session.
     */
    private final boolean cloud;
    private final ProductSession owner;

    /**
     * A failure reading the cloud session leaves owner null, so cloud-mode reads return empty
     * results and seal throws, instead of the constructor failing.
     */
    public AuthVault(Context c) {
        context = c.getApplicationContext();
        legacy = context.getSharedPreferences("authorization", 0);
        cloud = CloudSync.enabled(c);
        ProductSession current = null;
        if (cloud) try { current = CloudSync.session(c); } catch (Exception ignored) {}
        owner = current;
    }

    /**
     * Takes the owning session directly instead of querying it; the cloud flag still comes from
     * CloudSync.
     */
    AuthVault(Context c, ProductSession session) {
        context = c.getApplicationContext();
        legacy = context.getSharedPreferences("authorization", 0);
        cloud = CloudSync.enabled(c);
        owner = session;
    }

    /**
     * Per-owner key for the viewed account, e.g. endpoint "e" and user "u" give "viewed:e:u".
     */
    static String selectionKey(ProductSession session) {
        return "viewed:" + session.endpoint + ":" + session.user;
    }

    /**
     * Unbound selection: no comparison against an expected session.
     */
    static boolean select(Context c, String account, String operation) {
        return select(c, account, operation, null, false, false);
    }

    /**
     * Commits only while the live session still matches expected in user, endpoint and token; a
     * null expected fails whenever cloud sync is enabled.
     */
    static boolean select(Context c, String account, String operation,
                          ProductSession expected) {
        return select(c, account, operation, expected, true, false);
    }

    /**
     * Sets a first account only; when one is already viewed it returns true without writing.
     */
    static boolean selectIfEmpty(Context c, String account) {
        return select(c, account, "default_account_selected", null, false, true);
    }

    /**
     * Under ProductSession.LOCK writes "viewed_account" (plus the per-owner key when signed in)
     * and invalidates replay runs on a real switch. Returns true only when the commit succeeded or
     * onlyIfEmpty found an existing choice; any exception yields false.
     */
    private static boolean select(Context c, String account, String operation,
                                  ProductSession expected, boolean bindExpected,
                                  boolean onlyIfEmpty) {
        boolean committed = false;
        String invalidated = "";
        try {
            synchronized (ProductSession.LOCK) {
            SharedPreferences state = c.getSharedPreferences("state", 0);
            String previous = state.getString("viewed_account", "");
            // The early return happens inside try, so the diagnostic event at the end is not
            // logged for it.
            if (onlyIfEmpty && !previous.isEmpty()) { committed = true; return true; }
            ProductSession current = currentOwner(c);
            boolean scopeChanged;
            // No binding means never changed; a null expectation counts as changed whenever cloud
            // is enabled; otherwise a missing current session or any difference in user, endpoint
            // or token does.
            if (!bindExpected) scopeChanged = false;
            else if (expected == null) scopeChanged = CloudSync.enabled(c);
            else scopeChanged = current == null
                || !expected.user.equals(current.user)
                || !expected.endpoint.equals(current.endpoint)
                || !expected.token.equals(current.token);
            if (scopeChanged) return false;
            // Selecting the same account again skips invalidation; a non-empty result is kept for
            // the finally block.
            if (!account.equals(previous)) invalidated = ReplayRun.invalidateForAccountSwitch(c);
            SharedPreferences.Editor editor = state.edit().putString("viewed_account", account);
            // In local mode current is null, so only the global viewed_account is written.
            if (current != null) editor.putString(selectionKey(current), account);
            // commit is synchronous, so the flag reports whether the write reached storage.
            committed = editor.commit();
            }
        } catch (Exception e) {
            return false;
        } finally {
            // Runs after the lock is released, even when the commit failed or threw; a failure to
            // stop is only logged and doesn't change the result.
            if (!invalidated.isEmpty())
                try { ReplayRun.stopInvalidated(c, invalidated); }
                catch (Exception e) { Log.w("CRReplay", "run stop pending"); }
        }
        if (committed) DiagnosticLog.event("account-selection", operation, 0);
        return committed;
    }

    /**
     * Live session for comparisons; null in local mode or when reading fails, which callers treat
     * as no owner.
     */
    private static ProductSession currentOwner(Context c) {
        if (!CloudSync.enabled(c)) return null;
        try { return CloudSync.session(c); } catch (Exception ignored) { return null; }
    }

    /**
     * Generates an AES-GCM key with no padding only when create is true; read paths pass false so
     * a missing key surfaces as Unavailable instead of making a new key that could never open
     * existing rows.
     */
    private SecretKey key(boolean create) throws Exception {
        synchronized (LOCK) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded before aliases can be queried.
            ks.load(null);
            if (!ks.containsAlias(ALIAS)) {
                if (!create) throw new Unavailable("本机授权密钥不可用，请重新连接账号；已有档案保留");
                KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                g.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                g.generateKey();
            }
            return (SecretKey) ks.getKey(ALIAS, null);
        }
    }

    /**
     * Encrypts the authorization JSON with an IV the cipher picks at init and builds a row for
     * this vault's table: endpoint and user_id in cloud mode, slot 1 locally. No revision is set
     * here; saveSealed adds it.
     */
    ContentValues seal(GameAuth auth) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        ContentValues values = new ContentValues();
        // Whether user_id is present later decides which table saveSealed writes.
        if (cloud) {
            if (owner == null) throw new IOException("请先登录营地账号");
            values.put("endpoint", owner.endpoint);
            values.put("user_id", owner.user);
        } else values.put("slot", 1);
        values.put("account_id", auth.account);
        values.put("iv", Base64.getEncoder().encodeToString(cipher.getIV()));
        values.put("ciphertext", Base64.getEncoder().encodeToString(
                cipher.doFinal(auth.json.toString().getBytes(StandardCharsets.UTF_8))));
        return values;
    }

    /**
     * Writes a sealed row in its own transaction, copying source so the caller's values stay
     * unchanged. The revision is the previous row's plus one, or 1 for a new row, so replacing
     * revision 3 stores 4. Inside an outer transaction (claimLegacy, updateIfCurrent) this nests,
     * and the outer transaction decides the final commit.
     */
    static void saveSealed(SQLiteDatabase database, ContentValues source) {
        database.beginTransactionNonExclusive();
        try {
            ContentValues values = new ContentValues(source);
            if (values.containsKey("user_id")) {
                BattleStore.requireOwner(database, values.getAsString("endpoint"),
                    values.getAsString("user_id"));
                try (Cursor row = database.rawQuery(
                        "SELECT revision FROM game_authorizations WHERE "
                                + "endpoint=? AND user_id=? AND account_id=?",
                        new String[] {values.getAsString("endpoint"),
                            values.getAsString("user_id"), values.getAsString("account_id")})) {
                    long number = 1;
                    if (row.moveToFirst()) number += row.getLong(0);
                    values.put("revision", number);
                }
                // Every save clears the rejected flag, so a re-authorized account no longer shows
                // as rejected.
                values.put("rejected", 0);
                // -1 means the insert failed; the exception skips setTransactionSuccessful and the
                // write rolls back.
                if (database.insertWithOnConflict("game_authorizations", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE) == -1)
                    throw new IllegalStateException("授权未保存");
                database.setTransactionSuccessful();
                return;
            }
            // Local slot-1 counter; it rises even when remove() writes an empty row, so a claim
            // plan made earlier stops matching.
            long number = 1;
            try (Cursor row = database.rawQuery(
                    "SELECT revision FROM current_session WHERE slot=1", null)) {
                if (row.moveToFirst()) number += row.getLong(0);
            }
            values.put("revision", number);
            if (database.insertWithOnConflict("current_session", null, values,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1)
                throw new IllegalStateException("授权未保存");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
    }

    /**
     * Everything except an existing Unavailable from key(false) is wrapped as Unavailable, so bad
     * Base64, a wrong key, a failed tag check and bad JSON look alike to callers. GameAuth is
     * built outside the try, so its errors propagate unwrapped.
     */
    private GameAuth decrypt(String iv, String ciphertext) throws Exception {
        JSONObject json;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                    Base64.getDecoder().decode(iv)));
            String text = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(ciphertext)), StandardCharsets.UTF_8);
            json = new JSONObject(text);
        } catch (Unavailable error) { throw error; }
        catch (Exception error) { throw new Unavailable(error); }
        return new GameAuth(json);
    }

    /**
     * Fingerprint of a sealed blob, computed with CloudApi.sha256 over iv, a newline and
     * ciphertext, so the same blob can be recognized in preferences, current_session and
     * legacy_claims without decrypting.
     */
    private static String sourceHash(String iv, String ciphertext) {
        try {
            return CloudApi.sha256((iv + "\n" + ciphertext)
                    .getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("旧授权一致性校验不可用", error);
        }
    }

    // Leaves the prefs copy alone when it is absent with no expected hash, or holds another source.
    private boolean clearLegacy(String hash) {
        // The skip cases return true, so callers count them as done; e.g. a claim with an empty
        // prefs_hash never clears a present preferences blob. Otherwise the result is the commit's
        // success.
        String ciphertext = legacy.getString("ciphertext", null);
        if (ciphertext == null && hash.isEmpty() || ciphertext != null && !sourceHash(
            legacy.getString("iv", ""), ciphertext).equals(hash)) return true;
        // Sets the marker and removes both fields in one synchronous commit.
        return legacy.edit().putBoolean("migrated_to_sqlite", true)
                .remove("iv").remove("ciphertext").commit();
    }

    /**
     * For each claim still marked prefs_pending, clears the matching preferences copy, then sets
     * the flag to 0. A failed commit leaves the flag at 1 for a later retry, and the result is
     * false if any claim stayed pending.
     */
    private boolean cleanupClaims(SQLiteDatabase database) {
        boolean clean = true;
        try (Cursor claims = database.rawQuery(
                "SELECT operation_id,prefs_hash FROM legacy_claims WHERE "
                        + "prefs_pending=1", null)) {
            while (claims.moveToNext()) {
                if (!clearLegacy(claims.getString(1))) { clean = false; continue; }
                ContentValues values = new ContentValues();
                values.put("prefs_pending", 0);
                database.update("legacy_claims", values, "operation_id=?",
                    new String[] {claims.getString(0)});
            }
        }
        return clean;
    }

    /**
     * Copies the preferences blob into slot 1 as stored (iv and ciphertext unchanged, not
     * re-encrypted), decrypting only to learn the account and prove it readable. Preferences are
     * cleared only after the transaction commits; after a crash in between the next call finds
     * slot 1 and skips, and retireLegacy clears the matching copy later.
     */
    private void migrateLegacy(BattleStore store) throws Exception {
        SQLiteDatabase database = store.getWritableDatabase();
        // Finishes any claim whose preferences cleanup was interrupted before checking slot 1.
        cleanupClaims(database);
        boolean migrated;
        try (Cursor row = database.rawQuery(
                "SELECT 1 FROM current_session WHERE slot=1", null)) {
            migrated = row.moveToFirst();
        }
        // Any slot-1 row, including the empty one remove() writes, stops migration, so a removed
        // session is not brought back from preferences.
        if (migrated) return;
        String ciphertext = legacy.getString("ciphertext", null);
        if (ciphertext == null) return;
        String iv = legacy.getString("iv", "");
        String hash = sourceHash(iv, ciphertext);
        try (Cursor claimed = database.rawQuery(
                "SELECT 1 FROM legacy_claims WHERE source_hash=? OR prefs_hash=?",
                new String[] {hash, hash})) {
            // A blob already recorded by a claim is never imported again; only its preferences
            // copy is cleared.
            if (claimed.moveToFirst()) { clearLegacy(hash); return; }
        }
        // Throws Unavailable when the key is gone; migration aborts and the preferences copy is
        // kept.
        GameAuth auth = decrypt(iv, ciphertext);
        database.beginTransactionNonExclusive();
        try {
            if (!store.hasAccount(auth.account)) store.register(auth.account, auth.name);
            ContentValues values = new ContentValues();
            values.put("slot", 1);
            values.put("account_id", auth.account);
            values.put("iv", iv);
            values.put("ciphertext", ciphertext);
            values.put("revision", 1);
            // CONFLICT_IGNORE returns -1 when slot 1 already exists, which is treated as an error
            // instead of overwriting.
            if (database.insertWithOnConflict("current_session", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE) == -1)
                throw new IOException("旧授权迁移未保存");
            database.setTransactionSuccessful();
        } finally { database.endTransaction(); }
        clearLegacy(hash);
    }

    /**
     * Seals outside the lock, then registers the account and writes under LOCK; afterwards
     * retireLegacy drops a preferences copy matching slot 1. In cloud mode without an owner, seal
     * throws before anything is written.
     */
    public void save(GameAuth auth) throws Exception {
        ContentValues values = seal(auth);
        synchronized (LOCK) {
            try (BattleStore store = new BattleStore(context)) {
                store.register(auth.account, auth.name);
                saveSealed(store.getWritableDatabase(), values);
            }
        }
        retireLegacy();
    }

    /**
     * Cloud mode uses selectedAccount(); local mode ignores the account.
     */
    public GameAuth load() throws Exception { return load(cloud ? selectedAccount() : ""); }

    /**
     * Cloud: null without an owner, for an empty account or when the row is missing, otherwise the
     * owner's row for that account. Local: migrates preferences and reads slot 1 whatever account
     * is passed.
     */
    public GameAuth load(String account) throws Exception {
        if (cloud) {
            if (owner == null || account.isEmpty()) return null;
            synchronized (LOCK) {
                try (BattleStore store = new BattleStore(context)) {
                    try (Cursor row = store.getReadableDatabase().rawQuery(
                            "SELECT account_id,iv,ciphertext FROM game_authorizations WHERE "
                                    + "endpoint=? AND user_id=? AND account_id=?", identity(account))) {
                        return read(row);
                    }
                }
            }
        }
        return loadLegacy();
    }

    private GameAuth read(Cursor row) throws Exception {
        // An empty account_id marks a removed session (see remove) and reads as absent instead of
        // decrypting empty strings.
        if (!row.moveToFirst() || row.getString(0).isEmpty()) return null;
        GameAuth auth = decrypt(row.getString(1), row.getString(2));
        // Rejects a row whose blob belongs to another account than its key column.
        if (!auth.account.equals(row.getString(0))) throw new Unavailable("本机授权身份不一致，请重新授权");
        return auth;
    }

    /**
     * Binds endpoint, user_id and account_id in that order; needs owner non-null, which every
     * caller checks first.
     */
    private String[] identity(String account) { return new String[] {owner.endpoint, owner.user, account}; }

    /**
     * Prefers the viewed account when this owner has it, else the alphabetically first authorized
     * account, else "". With rows "a" and "b", viewed "b" gives "b" and viewed "c" gives "a".
     */
    String selectedAccount() {
        if (owner == null) return "";
        String viewed = context.getSharedPreferences("state", 0).getString("viewed_account", "");
        try (BattleStore store = new BattleStore(context);
             Cursor row = store.getReadableDatabase().rawQuery(
                "SELECT account_id FROM game_authorizations WHERE endpoint=? AND user_id=? "
                        + "ORDER BY CASE WHEN account_id=? THEN 0 ELSE 1 END,account_id",
                new String[] {owner.endpoint, owner.user, viewed})) {
            return row.moveToFirst() ? row.getString(0) : "";
        }
    }

    /**
     * Maps each of the owner's accounts, in id order, to its decrypted name; a row that can't be
     * decrypted still appears, labeled with its own id.
     */
    Map<String, String> accounts() {
        Map<String, String> accounts = new LinkedHashMap<>();
        if (!cloud || owner == null) return accounts;
        try (BattleStore store = new BattleStore(context);
             Cursor rows = store.getReadableDatabase().rawQuery(
                "SELECT account_id,iv,ciphertext FROM game_authorizations WHERE "
                        + "endpoint=? AND user_id=? ORDER BY account_id",
                new String[] {owner.endpoint, owner.user})) {
            while (rows.moveToNext()) {
                String account = rows.getString(0);
                try {
                    accounts.put(account, decrypt(rows.getString(1), rows.getString(2)).name);
                } catch (Exception ignored) { accounts.put(account, account); }
            }
        }
        return accounts;
    }

    /**
     * Four outcomes: nothing stored, stored but flagged rejected, usable, or any load failure,
     * Unavailable included.
     */
    String label(String account) {
        try {
            GameAuth auth = load(account);
            if (auth == null) return "同步需授权";
            return rejected(account) ? "授权已失效" : "可同步";
        } catch (Exception error) { return "授权不可用"; }
    }

    /**
     * A missing row and local mode both read as not rejected.
     */
    boolean rejected(String account) {
        if (!cloud || owner == null) return false;
        try (BattleStore store = new BattleStore(context);
             Cursor row = store.getReadableDatabase().rawQuery(
                "SELECT rejected FROM game_authorizations WHERE endpoint=? AND user_id=? "
                        + "AND account_id=?", identity(account))) {
            return row.moveToFirst() && row.getInt(0) != 0;
        }
    }

    /**
     * Updates only an existing row; with no row for the account nothing changes.
     */
    void markRejected(String account, boolean value) {
        if (!cloud || owner == null) return;
        synchronized (LOCK) {
            try (BattleStore store = new BattleStore(context)) {
                ContentValues values = new ContentValues();
                values.put("rejected", value ? 1 : 0);
                store.getWritableDatabase().update("game_authorizations", values,
                    "endpoint=? AND user_id=? AND account_id=?", identity(account));
            }
        }
    }

    /**
     * Reads slot 1 in either mode, migrating preferences first.
     */
    GameAuth legacyAuthorization() throws Exception { return loadLegacy(); }

    /**
     * Snapshot of a slot-1 authorization to move into the owner's cloud table. operation is a
     * random id that lets a retried claim be recognized; revision and hash pin the exact row;
     * prefsHash equals hash only while preferences still hold the same blob, otherwise "".
     */
    static final class LegacyClaim {
        final String operation;
        final String endpoint;
        final String user;
        final String account;
        final GameAuth auth;
        final long revision;
        final String hash;
        final String prefsHash;

        LegacyClaim(String operation, ProductSession session, GameAuth auth,
                    long revision, String hash, String prefsHash) {
            this.operation = operation;
            this.endpoint = session.endpoint;
            this.user = session.user;
            this.account = auth.account;
            this.auth = auth;
            this.revision = revision;
            this.hash = hash;
            this.prefsHash = prefsHash;
        }
    }

    /**
     * Migrates any preferences blob, then reads slot 1 and builds a plan without writing; null
     * when slot 1 is missing or removed. Decrypting here shows the key still works before the
     * claim is confirmed.
     */
    LegacyClaim prepareLegacyClaim() throws Exception {
        if (!cloud || owner == null) throw new IOException("请先登录营地账号");
        synchronized (LOCK) {
            try (BattleStore store = new BattleStore(context)) {
                migrateLegacy(store);
                try (Cursor row = store.getReadableDatabase().rawQuery(
                        "SELECT account_id,iv,ciphertext,revision FROM current_session "
                                + "WHERE slot=1", null)) {
                    GameAuth auth = read(row);
                    if (auth == null) return null;
                    String hash = sourceHash(row.getString(1), row.getString(2));
                    String ciphertext = legacy.getString("ciphertext", null);
                    // If preferences still hold the migrated blob, prefsHash equals hash and the
                    // claim later clears them; if they are empty or hold a different blob it is ""
                    // and they stay.
                    String prefsHash = ciphertext != null && hash.equals(sourceHash(
                        legacy.getString("iv", ""), ciphertext)) ? hash : "";
                    return new LegacyClaim(UUID.randomUUID().toString(), owner, auth,
                        row.getLong(3), hash, prefsHash);
                }
            }
        }
    }

    /**
     * Prepares and claims at once; nothing happens without a legacy session.
     */
    void claimLegacy() throws Exception {
        LegacyClaim claim = prepareLegacyClaim();
        if (claim != null) claimLegacy(claim);
    }

    // Returns true once the prefs copy tied to this claim has been cleared.
    boolean claimLegacy(LegacyClaim plan) throws Exception {
        // Checks the plan against this instance's owner, then under both locks against the live
        // session, including validity and token, so a sign-out or switch between prepare and claim
        // fails with IOException.
        if (!cloud || owner == null || plan == null || !owner.endpoint.equals(plan.endpoint)
                || !owner.user.equals(plan.user))
            throw new IOException("营地账号已变化，请重新确认");
        synchronized (ProductSession.LOCK) {
        synchronized (LOCK) {
            ProductSession current = currentOwner(context);
            if (current == null || !current.valid()
                    || !current.endpoint.equals(owner.endpoint)
                    || !current.user.equals(owner.user)
                    || !current.token.equals(owner.token)) {
                throw new IOException("营地账号已变化，请重新确认");
            }
            try (BattleStore store = new BattleStore(context)) {
                SQLiteDatabase database = store.getWritableDatabase();
                database.beginTransactionNonExclusive();
                boolean operationExists = false;
                try {
                    try (Cursor claim = database.rawQuery(
                            "SELECT endpoint,user_id,account_id,source_revision,source_hash,"
                                    + "prefs_hash FROM legacy_claims WHERE operation_id=?",
                            new String[] {plan.operation})) {
                        // A row with this operation id means the claim already committed: every
                        // recorded field must match, then the write steps are skipped and only the
                        // preferences cleanup runs.
                        if (claim.moveToFirst()) {
                            operationExists = true;
                            if (!plan.endpoint.equals(claim.getString(0))
                                    || !plan.user.equals(claim.getString(1))
                                    || !plan.account.equals(claim.getString(2))
                                    || plan.revision != claim.getLong(3)
                                    || !plan.hash.equals(claim.getString(4))
                                    || !plan.prefsHash.equals(claim.getString(5)))
                                throw new IOException("旧授权认领操作不匹配");
                        }
                    }
                    if (!operationExists) {
                        GameAuth legacyAuth;
                        try (Cursor row = database.rawQuery(
                                "SELECT account_id,iv,ciphertext,revision FROM current_session "
                                        + "WHERE slot=1", null)) {
                            // Slot 1 must still be exactly the planned row: same account, revision
                            // and blob hash. A save or remove in between bumps the revision and
                            // aborts.
                            if (!row.moveToFirst() || !plan.account.equals(row.getString(0))
                                    || plan.revision != row.getLong(3)
                                    || !plan.hash.equals(sourceHash(row.getString(1),
                                    row.getString(2))))
                                throw new IOException("旧授权已变化，请重新确认");
                            // Decrypted again inside the transaction, so the new row comes from
                            // the verified data, not the plan.
                            legacyAuth = decrypt(row.getString(1), row.getString(2));
                        }
                        // Won't overwrite an authorization the owner already holds for this
                        // account; slot 1 stays.
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM game_authorizations WHERE endpoint=? "
                                        + "AND user_id=? AND account_id=?", identity(plan.account))) {
                            if (existing.moveToFirst())
                                throw new IOException("当前营地已有该游戏授权，旧授权仍保留");
                        }
                        // A blob claimed by any operation, for any owner, cannot be claimed again.
                        try (Cursor existing = database.rawQuery(
                                "SELECT 1 FROM legacy_claims WHERE source_hash=?",
                                new String[] {plan.hash})) {
                            if (existing.moveToFirst())
                                throw new IOException("这份旧授权已认领，请重新授权");
                        }
                        // Re-encrypts under the owner's identity with a fresh IV; the row is new,
                        // so saveSealed gives revision 1 and rejected 0 within this transaction.
                        saveSealed(database, seal(legacyAuth));
                        ContentValues claim = new ContentValues();
                        claim.put("operation_id", plan.operation);
                        claim.put("endpoint", plan.endpoint);
                        claim.put("user_id", plan.user);
                        claim.put("account_id", plan.account);
                        claim.put("source_revision", plan.revision);
                        claim.put("source_hash", plan.hash);
                        claim.put("prefs_hash", plan.prefsHash);
                        if (database.insertOrThrow("legacy_claims", null, claim) == -1)
                            throw new IOException("认领结果未保存");
                        // Exactly one row must go; any other count throws and rolls back the claim
                        // record and the new authorization together.
                        if (database.delete("current_session",
                            "slot=1 AND account_id=? AND revision=?",
                            new String[] {plan.account, Long.toString(plan.revision)}) != 1)
                            throw new IOException("旧授权未能提交认领");
                    }
                    // Reached only when every step passed; an exception skips it and
                    // endTransaction rolls all of it back.
                    database.setTransactionSuccessful();
                } finally { database.endTransaction(); }
                // Cleanup runs after commit, outside the transaction. A runtime failure leaves the
                // claim committed with prefs_pending still 1 and returns false; true means this
                // operation's flag reached 0.
                try {
                    cleanupClaims(database);
                    try (Cursor pending = database.rawQuery(
                            "SELECT prefs_pending FROM legacy_claims WHERE operation_id=?",
                            new String[] {plan.operation})) {
                        return pending.moveToFirst() && pending.getInt(0) == 0;
                    }
                } catch (RuntimeException retain) { return false; }
            }
        }
        }
    }

    /**
     * Migrates under LOCK before reading, so a blob still only in preferences is found; an empty
     * account means removed.
     */
    private GameAuth loadLegacy() throws Exception {
        synchronized (LOCK) { try (BattleStore store = new BattleStore(context)) {
        migrateLegacy(store);
        try (Cursor row = store.getReadableDatabase().rawQuery(
                "SELECT account_id,iv,ciphertext FROM current_session WHERE slot=1", null)) {
            if (!row.moveToFirst()) return null;
            String account = row.getString(0);
            if (account.isEmpty()) return null;
            GameAuth auth = decrypt(row.getString(1), row.getString(2));
            if (!auth.account.equals(account)) throw new Unavailable("本机会话身份校验失败，请重新连接；已有档案保留");
            return auth;
        }
        } }
    }

    /**
     * Same account choice as load().
     */
    public GameAuth loadForRequest() throws Exception {
        return loadForRequest(cloud ? selectedAccount() : "");
    }

    /**
     * Loads and refreshes under LOCK, storing a changed result through updateIfCurrent before
     * returning, so no other refresh interleaves. IOExceptions pass through; other failures become
     * an IOException with a configuration message. Null when nothing is stored.
     */
    public GameAuth loadForRequest(String account) throws Exception {
        synchronized (LOCK) {
            GameAuth stored = load(account);
            if (stored == null) return null;
            try {
                GameLoginTemplate config = ConnectionConfig.forSession(context, stored);
                GameAuth refreshed = config.refresh(stored);
                // Reference comparison: refresh returning the same instance means nothing to
                // store.
                if (refreshed != stored) updateIfCurrent(stored, refreshed);
                return refreshed;
            } catch (IOException error) { throw error; }
            catch (Exception error) {
                throw new IOException("连接配置不可用，请更新战绩 App；本地档案仍可查看", error);
            }
        }
    }

    /**
     * Compare-and-swap: replaces the stored authorization only while its login still equals
     * oldAuth.login, so a refresh from stale data can't overwrite a newer one; otherwise it does
     * nothing. The account must stay the same.
     */
    public void updateIfCurrent(GameAuth oldAuth, GameAuth newAccount) throws Exception {
        if (!oldAuth.account.equals(newAccount.account)) throw new IOException("返回授权账号不一致");
        // Sealed before LOCK; in cloud mode without an owner this throws before any read.
        ContentValues values = seal(newAccount);
        if (cloud) {
            synchronized (LOCK) {
                try (BattleStore store = new BattleStore(context)) {
                    SQLiteDatabase database = store.getWritableDatabase();
                    database.beginTransactionNonExclusive();
                    try {
                        try (Cursor row = database.rawQuery(
                                "SELECT account_id,iv,ciphertext FROM game_authorizations WHERE "
                                        + "endpoint=? AND user_id=? AND account_id=?",
                                identity(oldAuth.account))) {
                            GameAuth current = read(row);
                            // A missing row or a changed login leaves the table as is, and the
                            // empty transaction still commits.
                            if (current != null && Arrays.equals(current.login, oldAuth.login)) {
                                saveSealed(database, values);
                                // Reached only after the row was replaced.
                                ConnectionConfig.remember(context, newAccount);
                            }
                        }
                        database.setTransactionSuccessful();
                    } finally { database.endTransaction(); }
                }
            }
            return;
        }
        // Local path: migrates first, then replaces only when slot 1 is this account and its login
        // matches.
        synchronized (LOCK) { try (BattleStore store = new BattleStore(context)) {
            migrateLegacy(store);
            SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransactionNonExclusive();
            try {
                try (Cursor row = database.rawQuery(
                        "SELECT account_id,iv,ciphertext FROM current_session WHERE slot=1",
                        null)) {
                    if (row.moveToFirst() && row.getString(0).equals(oldAuth.account)) {
                        GameAuth current = decrypt(row.getString(1), row.getString(2));
                        // Same identity check as loadLegacy.
                        if (!current.account.equals(row.getString(0)))
                            throw new Unavailable("本机会话身份校验失败");
                        if (Arrays.equals(current.login, oldAuth.login)) {
                            saveSealed(database, values);
                            ConnectionConfig.remember(context, newAccount);
                        }
                    }
                }
                database.setTransactionSuccessful();
            } finally { database.endTransaction(); }
        }}
    }

    /**
     * Finishes pending claim cleanups, then clears preferences only if they hold the same blob as
     * slot 1; with no slot-1 row they are untouched.
     */
    void retireLegacy() {
        synchronized (LOCK) { try (BattleStore store = new BattleStore(context)) {
            SQLiteDatabase database = store.getWritableDatabase();
            cleanupClaims(database);
            try (Cursor row = database.rawQuery(
                    "SELECT iv,ciphertext FROM current_session WHERE slot=1", null)) {
                if (row.moveToFirst())
                    clearLegacy(sourceHash(row.getString(0), row.getString(1)));
            }
        } }
    }

    /**
     * Same account choice as load().
     */
    public void remove() { remove(cloud ? selectedAccount() : ""); }

    /**
     * Cloud: deletes the owner's row for the account, doing nothing without an owner. Local:
     * overwrites slot 1 with an empty row, bumping its revision; the empty account reads as
     * absent, and the row's presence stops migrateLegacy from re-importing preferences.
     * retireLegacy then keeps a preferences blob that differs from the emptied row.
     */
    public void remove(String account) {
        if (cloud) {
            if (owner == null) return;
            synchronized (LOCK) {
                try (BattleStore store = new BattleStore(context)) {
                    store.getWritableDatabase().delete("game_authorizations",
                        "endpoint=? AND user_id=? AND account_id=?", identity(account));
                }
            }
            return;
        }
        synchronized (LOCK) { try (BattleStore store = new BattleStore(context)) {
            ContentValues values = new ContentValues();
            values.put("slot", 1);
            values.put("account_id", "");
            values.put("iv", "");
            values.put("ciphertext", "");
            saveSealed(store.getWritableDatabase(), values);
        }
        retireLegacy(); }
    }
}
