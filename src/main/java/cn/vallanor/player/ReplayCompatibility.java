/*
 * Looks up which rule set plays a replay whose source version has no rules of its own. The rules
 * are {entries:[{source, contentVersion?, target}]}, shipped as the asset
 * replay-compatibility.json: an entry matches the replay's _sourceVersion and, when it names one,
 * its contentVersion, and its target must be a rule set the player has.
 */
package cn.vallanor.player;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReplayCompatibility {
    private ReplayCompatibility() {}

    /** The first matching entry, or null when the rules name none. */
    static JSONObject find(JSONObject rules, JSONObject replay) throws Exception {
        JSONArray entries = rules == null ? null : rules.optJSONArray("entries");
        if (entries == null) return null;
        String source = replay.optString("_sourceVersion", "");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.getJSONObject(index);
            if (source.equals(entry.getString("source"))
                    && (!entry.has("contentVersion")
                            || entry.getInt("contentVersion") == replay.optInt("contentVersion", 5))
                    && ReplayBootstrap.hasRules(entry.getString("target"))) return entry;
        }
        return null;
    }
}
