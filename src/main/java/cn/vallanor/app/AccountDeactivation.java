/*
 * Keeps an encrypted local receipt for each account deactivation or deletion request and drives it
 * through the server's deletion-request API. prepare() checks that the stored session still
 * matches the caller, then reuses a pending receipt for that user or creates a new one. submit()
 * and query() call the server, and accept() checks each reply before saving the new state. A
 * receipt in deactivated or deleted state no longer shows in pending(). A deleted reply first
 * wipes this user's local data for the endpoint through eraseLocal().
 */
package cn.vallanor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** All fields are invariant after init; receipt writes are serialized by ProductSession.LOCK. */
final class AccountDeactivation {
    final String operation;
    final String endpoint;
    final String user;
    final String secret;
    final String state;
    final String kind;

    /**
     * Rebuilds a receipt from JSON and rejects malformed values. The operation id must be a
     * lowercase hyphenated UUID. The secret must be 43 base64url characters, which is exactly what
     * 32 random bytes encode to without padding in prepare(). A missing kind defaults to account.
     */
    private AccountDeactivation(JSONObject record) throws Exception {
        operation = record.getString("operation_id");
        endpoint = new CloudApi(record.getString("endpoint")).base;
        user = record.getString("user_id");
        secret = record.getString("query_secret");
        state = record.getString("state");
        kind = record.optString("kind", "account");
        if (!Arrays.asList("account", "account_delete").contains(kind)) {
            throw new IOException("注销类型无效");
        }
        if (!operation.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}")
                || !secret.matches("[A-Za-z0-9_-]{43}")
                || !Arrays.asList("submitted", "accepted", "deactivated", "deleted").contains(state)) {
            throw new IOException("注销回执无效");
        }
    }

    /**
     * Serializes this receipt with the given state in place of the constructed one, since the
     * state field is final and never changes in memory.
     */
    private JSONObject json(String value) throws Exception {
        return new JSONObject().put("operation_id", operation).put("endpoint", endpoint)
                .put("user_id", user).put("query_secret", secret).put("state", value)
                .put("kind", kind);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account_deactivation", Context.MODE_PRIVATE);
    }

    /**
     * Stores the IV and the AES-GCM ciphertext as "iv:ciphertext", both in Base64, keyed by
     * operation id, so saving again overwrites the same receipt. If commit fails, the earlier
     * value is written back before the IOException.
     */
    private void save(Context context, String value) throws Exception {
        synchronized (ProductSession.LOCK) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, ProductSession.key());
            String encrypted = Base64.getEncoder().encodeToString(cipher.getIV())
                    + ":" + Base64.getEncoder().encodeToString(cipher.doFinal(
                    json(value).toString().getBytes(StandardCharsets.UTF_8)));
            SharedPreferences values = prefs(context);
            String previous = values.getString(operation, null);
            if (!values.edit().putString(operation, encrypted).commit()) {
                if (previous != null) values.edit().putString(operation, previous).apply();
                throw new IOException("注销回执未保存，请重试");
            }
        }
    }

    /**
     * Decrypts every stored receipt and keeps those for the given endpoint that are not yet
     * deactivated or deleted. Any value that does not split into exactly two parts, or that fails
     * GCM authentication or validation, throws, so nothing is returned at all.
     */
    static List<AccountDeactivation> pending(Context context, String endpoint) throws Exception {
        synchronized (ProductSession.LOCK) {
            List<AccountDeactivation> result = new ArrayList<>();
            for (Object item : prefs(context).getAll().values()) {
                String[] parts = ((String) item).split(":", -1);
                if (parts.length != 2) throw new IOException("注销回执损坏");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, ProductSession.key(),
                        new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
                AccountDeactivation record = new AccountDeactivation(new JSONObject(new String(
                        cipher.doFinal(Base64.getDecoder().decode(parts[1])),
                        StandardCharsets.UTF_8)));
                if (record.endpoint.equals(endpoint)
                        && !record.state.equals("deactivated")
                        && !record.state.equals("deleted")) {
                    result.add(record);
                }
            }
            return result;
        }
    }

    /**
     * Defaults to plain deactivation rather than deletion.
     */
    static AccountDeactivation prepare(Context context, ProductSession session) throws Exception {
        return prepare(context, session, false);
    }

    static AccountDeactivation prepare(
            Context context, ProductSession session, boolean deleteAccount) throws Exception {
        synchronized (ProductSession.LOCK) {
            // Reloads the stored session so a caller holding an out-of-date user or token cannot
            // start a request.
            ProductSession current = ProductSession.load(context, session.endpoint);
            if (current == null || !current.valid()
                    || !current.user.equals(session.user)
                    || !current.token.equals(session.token)) {
                throw new IOException("账号已变化，请重新确认");
            }
            // At most one open request per user is used. A pending receipt of the other kind
            // throws, so it has to be queried to completion first.
            for (AccountDeactivation record : pending(context, session.endpoint)) {
                if (record.user.equals(session.user)) {
                    String expected = deleteAccount ? "account_delete" : "account";
                    if (!record.kind.equals(expected)) {
                        throw new IOException("请先查询已有账号处理请求");
                    }
                    return record;
                }
            }
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            AccountDeactivation record = new AccountDeactivation(new JSONObject()
                    .put("operation_id", UUID.randomUUID().toString())
                    .put("endpoint", session.endpoint).put("user_id", session.user)
                    .put("query_secret", Base64.getUrlEncoder().withoutPadding().encodeToString(secret))
                    .put("state", "submitted")
                    .put("kind", deleteAccount ? "account_delete" : "account"));
            record.save(context, "submitted");
            return record;
        }
    }

    JSONObject submit(Context context, ProductSession session, String password) throws Exception {
        if (!session.endpoint.equals(endpoint) || !session.user.equals(user)) {
            throw new IOException("注销账号不匹配");
        }
        // Persists the receipt before the request leaves the device, so query() can still find
        // this operation if the response is lost. A failed save throws before any network call.
        save(context, state);
        // Only the SHA-256 of the query secret is sent here. The raw secret is sent later by
        // query() to prove ownership.
        JSONObject request = new JSONObject().put("operation_id", operation)
                .put("kind", kind)
                .put("query_hash", CloudApi.sha256(secret.getBytes(StandardCharsets.UTF_8)))
                .put("password", password);
        JSONObject response = new CloudApi(endpoint).request(
                "POST", "/v1/deletion-requests", request, session.token);
        // The session is invalidated as soon as the request returns, before accept() checks the
        // reply. A mismatching reply therefore still leaves the user signed out.
        ProductSession.invalidate(context, session);
        accept(context, response);
        return response;
    }

    /**
     * Passes no session token, so the status lookup relies only on the query secret and still
     * works after submit() has invalidated the session.
     */
    JSONObject query(Context context) throws Exception {
        JSONObject response = new CloudApi(endpoint).request(
                "POST", "/v1/deletion-requests/" + operation + "/status",
                new JSONObject().put("query_secret", secret), null);
        synchronized (ProductSession.LOCK) {
            ProductSession loaded = ProductSession.load(context, endpoint);
            // Any session still stored for this user at the endpoint is invalidated as well.
            if (loaded != null && loaded.user.equals(user)) {
                ProductSession.invalidate(context, loaded);
            }
        }
        accept(context, response);
        return response;
    }

    /**
     * Only accepted, deactivated and deleted are valid replies, and the reply must carry this
     * operation id. Deleted is accepted only for an account_delete receipt with the expected
     * backup_status. Deactivated on an account_delete receipt throws. Example: kind account with
     * reply deactivated saves deactivated and drops out of pending(), while kind account_delete
     * with the same reply throws and stays pending.
     */
    private void accept(Context context, JSONObject response) throws Exception {
        String next = response.getString("state");
        if (!operation.equals(response.getString("operation_id"))
                || !Arrays.asList("accepted", "deactivated", "deleted").contains(next)) {
            throw new IOException("注销回执不匹配");
        }
        if (next.equals("deleted")) {
            if (!kind.equals("account_delete")
                    || !response.optString("backup_status").equals(
                            "historical_copies_retained_restore_blocked")) {
                throw new IOException("删除回执不完整");
            }
            // Erasing happens before save(). If erasing throws, the receipt keeps its old state
            // and stays pending, so a later query() runs the erase again.
            eraseLocal(context);
        } else if (next.equals("deactivated") && !kind.equals("account")) {
            throw new IOException("删除尚未完成");
        }
        save(context, next);
    }

    private void eraseLocal(Context context) throws Exception {
        synchronized (ProductSession.LOCK) {
            // This session object only carries the endpoint and user for the per-user erase
            // helpers. Its expiry is set to Long.MAX_VALUE.
            ProductSession session = new ProductSession(endpoint, "",
                    new JSONObject().put("user_id", user).put("token", secret)
                            .put("expires_at_ms", Long.MAX_VALUE));
            TelemetryConsent.erase(context, session);
            TelemetryCooldown.erase(context, session);
            Analytics.clearQueue(context, session);
            Diagnostics.erase(context, session);
            try (BattleStore store = new BattleStore(context)) {
                SQLiteDatabase db = store.getWritableDatabase();
                db.beginTransaction();
                try {
                    String[] whereArgs = {endpoint, user};
                    // INSERT OR IGNORE lets a repeated erase for the same owner pass instead of
                    // failing on a duplicate row.
                    db.execSQL("INSERT OR IGNORE INTO deleted_owners(endpoint,user_id) VALUES(?,?)", whereArgs);
                    SharedPreferences replayGuard = context.getSharedPreferences("replay-window", Context.MODE_PRIVATE);
                    SharedPreferences.Editor replayEditor = replayGuard.edit();
                    // Replay-window keys are SHA-256 of user, endpoint and account joined by
                    // newlines. They must be collected before the pending and game_authorizations
                    // rows are deleted below.
                    try (Cursor accounts = db.rawQuery("SELECT account_id FROM game_authorizations WHERE endpoint=? AND user_id=? UNION SELECT account FROM pending WHERE endpoint=? AND user_id=?",
                            new String[]{endpoint, user, endpoint, user})) {
                        while (accounts.moveToNext()) {
                            replayEditor.remove(CloudApi.sha256((user + "\n" + endpoint + "\n" + accounts.getString(0))
                                    .getBytes(StandardCharsets.UTF_8)));
                        }
                    }
                    // A failed commit throws inside the transaction, so the database deletions are
                    // rolled back.
                    if (!replayEditor.commit()) throw new IOException("本机回放观察未清理");
                    for (String table : new String[]{"pending", "game_authorizations", "binding_results", "legacy_claims"}) {
                        db.delete(table, "endpoint=? AND user_id=?", whereArgs);
                    }
                    String[] scope = {Analytics.scope(session)};
                    for (String table : new String[]{"analytics_outbox", "analytics_business_facts"}) {
                        // Outbox and fact rows are found through analytics_flows, so they are
                        // deleted before the flows themselves.
                        db.execSQL("DELETE FROM " + table + " WHERE flow IN (SELECT id FROM analytics_flows WHERE scope=?)", scope);
                    }
                    db.delete("analytics_flows", "scope=?", scope);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            if (!context.getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                    .remove(AuthVault.selectionKey(session)).commit()) {
                throw new IOException("本机账号选择未清理");
            }
            CloudHistorySnapshot.erase(context, session);
            // The replay cache directory is named by the SHA-256 of endpoint and user joined by a
            // newline.
            eraseFile(new File(new File(context.getCacheDir(), "replays"),
                    CloudApi.sha256((endpoint + "\n" + user).getBytes(StandardCharsets.UTF_8))));
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A null listing
     * throws instead of being treated as empty.
     */
    private static void eraseFile(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("本机回放暂无法清理");
            for (File child : children) eraseFile(child);
        }
        if (!file.delete()) throw new IOException("本机回放清理未完成");
    }
}
