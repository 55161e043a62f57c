/*
 * Checks archive rows and collapses them to one row per game account, then looks up the archive id
 * for an account. ordered validates every row and keeps the last row for each account; archiveId
 * runs ordered and searches its output.
 */
package cn.vallanor.app;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Validates rows and makes one account resolve to one archive. */
final class CampCoreArchiveResolver {
    /**
     * Any non-object row or invalid account or archive id fails the whole array with
     * JSONException.
     */
    static JSONArray ordered(JSONArray rows) throws JSONException {
        Map<String, JSONObject> byOlderId =
                new LinkedHashMap<>();
        for (int index = 0; index < rows.length();
             index += 1) {
            JSONObject row = rows.optJSONObject(index);
            if (row == null) {
                throw new JSONException("invalid archive");
            }
            String account = row.optString(
                    "game_account_id", "");
            String archive = row.optString("id", "");
            if (!CampCoreValidation
                    .validGameId(account)
                    || !CampCoreValidation
                    .validArchiveId(archive)) {
                throw new JSONException("invalid archive");
            }
            // A later row for the same account replaces the earlier one.
            byOlderId.put(account, row);
        }
        // Order follows each account's first appearance, because replacing a key in a
        // LinkedHashMap keeps its position: rows A1, B1, A2 yield A2 then B1.
        return new JSONArray(byOlderId.values());
    }

    /**
     * Returns the empty string when no row matches; an invalid row anywhere still throws, even
     * when the wanted account is valid.
     */
    static String archiveId(JSONArray rows, String accountId)
            throws JSONException {
        JSONArray current = ordered(rows);
        for (int index = 0; index < current.length();
             index += 1) {
            JSONObject row = current.optJSONObject(index);
            if (accountId.equals(
                    row.optString("game_account_id"))) {
                return row.optString("id");
            }
        }
        return "";
    }
}
