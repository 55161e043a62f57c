/*
 * Builds, in one constructor pass, a read-only picture of cloud sync for one session. It covers
 * which game account is shown, whether that account's stored authorization loads, a status label
 * for every known account, the capture batch, pending-upload counts, and whether the latest upload
 * is confirmed. The data comes from AuthVault, BattleStore and CloudPending, and may include one
 * request to the cloud API. SQLite errors always propagate, while other per-account failures
 * become labels or empty values. sameOwner lets callers discard a state that was built for a
 * session that has since changed.
 */
package cn.vallanor.app;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class CloudLocalState {
    final ProductSession owner;
    final String chosen;
    final Map<String, String> grants;
    final String account;
    final GameAuth auth;
    final boolean authBroken;
    final boolean rejected;
    final String legacyId;
    final Map<String, String> labels = new LinkedHashMap<>();
    final Analytics.Flow flow;
    final String batch;
    final int waiting, replays, fetches, unavailableCount, parseFailed, blocked, totalUploads;
    final Set<String> unavailable;
    final JSONObject receipt;
    final boolean confirmed;
    final String uploadError;

    CloudLocalState(Context context, ProductSession owner, String chosen,
                    Map<String, JSONObject> uploaded, String viewedAccount,
                    String captureBatch, Analytics.Flow captureFlow, boolean startCapture) throws Exception {
        this.owner = owner;
        this.chosen = chosen;
        AuthVault vault = new AuthVault(context, owner);
        grants = vault.accounts();
        // The account is chosen in this order: chosen, if it has an uploaded archive or a grant;
        // otherwise the first uploaded key; otherwise the vault's selected account. For example,
        // chosen A with uploaded {B, C} and no grants gives B.
        account = uploaded.containsKey(chosen) || grants.containsKey(chosen)
            ? chosen
            : !uploaded.isEmpty() ? uploaded.keySet().iterator().next() : vault.selectedAccount();
        boolean broken;
        GameAuth loadedAuth;
        try {
            loadedAuth = vault.load(account);
            broken = false;
        } catch (android.database.sqlite.SQLiteException error) {
            throw error;
        } catch (Exception error) {
            loadedAuth = null;
            broken = true;
        }
        auth = loadedAuth;
        authBroken = broken;
        rejected = vault.rejected(account);
        // The set lists uploaded accounts first, then any further granted ones, and an account
        // present in both appears once.
        Set<String> labeled = new LinkedHashSet<>(uploaded.keySet());
        labeled.addAll(grants.keySet());
        for (String id : labeled) {
            try {
                // Reuses the auth already loaded for the shown account. A null auth gives the
                // unavailable label only for that account when its load failed, and the
                // needs-authorization label otherwise; a loaded but rejected auth gives the
                // expired label; anything else is syncable.
                GameAuth candidate = id.equals(account) ? auth : vault.load(id);
                labels.put(id, candidate == null
                    ? (id.equals(account) && broken ? "授权不可用" : "同步需授权")
                    : vault.rejected(id) ? "授权已失效" : "可同步");
            } catch (android.database.sqlite.SQLiteException error) {
                throw error;
            } catch (Exception error) {
                labels.put(id, "授权不可用");
            }
        }
        String oldAccount;
        try {
            GameAuth oldAuth = vault.legacyAuthorization();
            oldAccount = oldAuth == null ? "" : oldAuth.account;
        } catch (android.database.sqlite.SQLiteException error) {
            throw error;
        } catch (Exception error) {
            oldAccount = "";
        }
        legacyId = oldAccount;
        // Starting a capture opens a new collection flow; otherwise the caller's flow is kept.
        flow = startCapture ? AnalyticsFlows.collection(context, owner, account) : captureFlow;
        // The caller's batch carries over only if it was for the account already on screen;
        // switching accounts starts with no batch.
        String previousBatch = viewedAccount.equals(account) ? captureBatch : "";
        try (BattleStore store = new BattleStore(context); CloudPending recovery = new CloudPending(context)) {
            String activeBatch = previousBatch;
            // When a capture starts without a batch, this first reads the batch saved for a
            // durable flow, then falls back to the newest pending batch row for this user,
            // endpoint and account.
            if (startCapture && activeBatch.isEmpty()) {
                Analytics.Flow current = flow;
                if (current != null && current.durable) {
                    try (android.database.Cursor saved = store.getReadableDatabase().rawQuery(
                        "SELECT batch FROM analytics_flows WHERE id=? AND scope=? AND account=?", new String[]{
                            current.id, Analytics.scope(owner), account})) {
                        if (saved.moveToFirst()) activeBatch = saved.getString(0);
                    }
                }
                if (activeBatch.isEmpty()) try (android.database.Cursor saved = store.getReadableDatabase()
                    .rawQuery("SELECT id FROM pending WHERE user_id=? AND endpoint=? AND account=? AND kind='batch' "
                        + "ORDER BY observed_at DESC,rowid DESC LIMIT 1", new String[]{
                            owner.user, owner.endpoint, account})) {
                    if (saved.moveToFirst()) activeBatch = saved.getString(0);
                }
            }
            batch = activeBatch;
            waiting = recovery.uploadCount(owner, account);
            replays = recovery.replayCount(owner, account);
            fetches = recovery.replayFetchCount(owner, account);
            unavailable = recovery.unavailableReplayRecords(owner, account);
            unavailableCount = recovery.unavailableReplayCount(owner, account);
            parseFailed = recovery.parseFailedReplayCount(owner, account);
            blocked = recovery.blockedCount(owner, account);
            // Unlike the counts above it, this total covers every account of the owner.
            totalUploads = recovery.uploadCount(owner);
            JSONObject matchedReceipt = CloudSync.receipt(context, owner, account);
            JSONObject selected = uploaded.get(account);
            String selectedId = selected == null ? "" : selected.optString("id");
            // The stored receipt is kept only if its own batch_id matches the selected archive id;
            // otherwise an empty receipt takes its place.
            if (!CloudSync.matchesReceipt(matchedReceipt, matchedReceipt.optString("batch_id"), selectedId)) {
                matchedReceipt = new JSONObject();
            }
            boolean confirm = false;
            String error = "";
            if (!batch.isEmpty()) {
                // While the batch is still pending, its recorded error is shown and no
                // confirmation is attempted.
                if (CloudSync.pending(context, owner, batch)) error = recovery.error(owner, batch);
                else {
                    confirm = CloudSync.matchesReceipt(matchedReceipt, batch, selectedId);
                    // The server is asked only when an archive is selected; any failure there is
                    // ignored and ends in the unconfirmed message below.
                    if (!confirm && !selectedId.isEmpty()) try {
                        CloudApi api = new CloudApi(owner.endpoint, 10_000);
                        JSONObject fresh = api.request("GET", "/v1/batches/" + batch,
                            null, owner.token);
                        if (CloudSync.matchesReceipt(fresh, batch, selectedId)) {
                            confirm = true;
                            matchedReceipt = fresh;
                        }
                    } catch (Exception ignored) {
                    }
                    if (!confirm) error = "上传结果待核对，已有数据保留";
                }
            }
            receipt = matchedReceipt;
            confirmed = confirm;
            uploadError = error;
        }
    }

    /**
     * A null session never matches; endpoint, user and token must all be equal.
     */
    boolean sameOwner(ProductSession current) {
        return current != null && owner.endpoint.equals(current.endpoint)
            && owner.user.equals(current.user) && owner.token.equals(current.token);
    }
}
