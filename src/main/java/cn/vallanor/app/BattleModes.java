/*
 * Classifies battle JSON into a fixed set of mode categories and display labels. `modeKey` builds
 * a colon-joined key from the `game_config` gamemode, three boolean flags and three more config
 * integers. `category` maps that key to one of `KEYS` or to "" when the mode is unsupported. The
 * `matches` methods filter battles by a chosen key, and `displayKey` picks a label even for
 * battles with no category. `footerChange` derives a per-battle number from the category and the
 * outcome.
 */
package cn.vallanor.app;

import org.json.JSONObject;

final class BattleModes {
    /**
     * This value is part of every `BattleDetailStats.scope` string, so changing it changes those
     * strings.
     */
    static final int REVISION = 6;
    /**
     * `KEYS` and `LABELS` pair up by index. Index 0 pairs the empty key with the first label.
     */
    static final String[] KEYS = {
            "", "royal", "ranked", "20-win-challenge", "classic-challenge", "grand-challenge"
    };
    static final String[] LABELS = {
            "全部", "皇室征程", "天梯", "20胜挑战", "经典挑战", "终极挑战"
    };

    static boolean valid(String value) {
        for (String key : KEYS) {
            if (key.equals(value)) {
                return true;
            }
        }
        return false;
    }

    static boolean validHistory(String value) {
        // History filters also accept "other" and "supported" on top of the `KEYS` values.
        return valid(value) || "other".equals(value) || "supported".equals(value);
    }

    static String label(String value) {
        for (int i = 0; i < KEYS.length; i++) {
            if (KEYS[i].equals(value)) {
                return LABELS[i];
            }
        }
        // Values not in `KEYS`, such as "other", get this fallback label.
        return "其他对战";
    }

    static String category(String key) {
        // A value that is already a category is returned as it is. The empty string falls through
        // and fails the part-count check, so it yields "".
        if (valid(key) && !key.isEmpty()) {
            return key;
        }
        String[] parts = key.split(":", -1);
        // Only 4- or 7-part keys whose three flags are all "false" can have a category. A flag
        // that is "true" or "unknown" means "".
        if ((parts.length != 4 && parts.length != 7) || !parts[1].equals("false")
                || !parts[2].equals("false") || !parts[3].equals("false")) {
            return "";
        }
        switch (parts[0]) {
            case "72000006":
                return "royal";
            case "72000327":
            case "72000328":
            case "72000451":
            case "72000452":
            case "72000465":
            case "72000466":
            case "72000323":
            case "72000450":
            case "72000464":
                return "ranked";
            case "72000474":
                // This gamemode needs all 7 parts, with "16" last and one of the listed
                // `parts[4]`/`parts[5]` pairs. For example,
                // "72000474:false:false:false:181000025:104697:16" gives "grand-challenge", while
                // a 4-part key with this gamemode gives "".
                if (parts.length == 7 && parts[6].equals("16")) {
                    if ((parts[4].equals("181000046") || parts[4].equals("181000010"))
                            && parts[5].equals("105867")) {
                        return "20-win-challenge";
                    }
                    if (parts[4].equals("181000025")) {
                        if (parts[5].equals("104696")) {
                            return "classic-challenge";
                        }
                        if (parts[5].equals("104697")) {
                            return "grand-challenge";
                        }
                    }
                }
                return "";
            default:
                return "";
        }
    }

    static String groupKey(String displayKey) {
        String category = category(displayKey);
        // Keys with a category collapse to that category. Other keys stay whole, so different
        // unsupported modes remain separate groups.
        return category.isEmpty() ? displayKey : category;
    }

    static String category(JSONObject raw) {
        return category(modeKey(raw));
    }

    static String integer(Object value) {
        if (!(value instanceof Number) && !(value instanceof String)) {
            return "unknown";
        }
        String text = value.toString();
        // Only canonical decimals with up to 10 digits pass: "0042" and the number 42.0 (text
        // "42.0") become "unknown". "2147483648" passes the pattern but overflows `parseInt`, so
        // it also becomes "unknown".
        if (!text.matches("-?(0|[1-9][0-9]{0,9})")) {
            return "unknown";
        }
        try {
            return Integer.toString(Integer.parseInt(text));
        } catch (NumberFormatException ignored) {
            return "unknown";
        }
    }

    private static String flag(JSONObject raw, String key) {
        // A missing flag counts as "false". A present value that is neither a Boolean nor a
        // true/false string, such as a number, gives "unknown".
        if (!raw.has(key)) {
            return "false";
        }
        Object value = raw.opt(key);
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return "true";
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return "false";
            }
        }
        return "unknown";
    }

    static String modeKey(JSONObject raw) {
        JSONObject config = raw.optJSONObject("game_config");
        if (config == null) {
            // A missing `game_config` still gives a seven-part key. Example: only the flags and no
            // config gives "unknown:false:false:false:unknown:unknown:unknown", which has no
            // category.
            config = new JSONObject();
        }
        return integer(config.opt("gamemode")) + ":" +
                flag(raw, "friendly_challenge") + ":" +
                flag(raw, "tournament") + ":" +
                flag(raw, "challenge") + ":" +
                integer(config.opt("trail")) + ":" +
                integer(config.opt("te")) + ":" +
                integer(config.opt("gmt"));
    }

    static boolean matches(JSONObject raw, String key) {
        String category = category(raw);
        // An empty key accepts any supported category. Battles with no category never match.
        return !category.isEmpty() && (key.isEmpty() || key.equals(category));
    }

    static boolean matchesHistory(JSONObject raw, String key) {
        // The empty key here matches every battle, including unsupported ones, unlike `matches`.
        if (key.isEmpty()) {
            return true;
        }
        String category = category(raw);
        if ("other".equals(key)) {
            return category.isEmpty();
        }
        if ("supported".equals(key)) {
            return !category.isEmpty();
        }
        return !category.isEmpty() && key.equals(category);
    }

    static String displayKey(String key) {
        String category = category(key);
        if (!category.isEmpty()) {
            return label(category);
        }
        // For uncategorized keys the checks run in order, so the specific gamemode label wins over
        // the friendly, tournament and challenge labels.
        String[] parts = key.split(":", -1);
        if (parts.length == 4 || parts.length == 7) {
            if (parts[0].equals("72000266")) {
                return "战船对决";
            }
            if (parts[1].equals("true")) {
                return "友谊战";
            }
            if (parts[2].equals("true")) {
                return "锦标赛";
            }
            if (parts[3].equals("true") || (parts.length == 7 && parts[0].equals("72000474")
                    && parts[4].equals("181000025"))) {
                return "挑战赛";
            }
        }
        return "其他对战";
    }

    static String display(JSONObject raw) {
        return displayKey(modeKey(raw));
    }

    static boolean isBoat(JSONObject raw) {
        return modeKey(raw).startsWith("72000266:");
    }

    static Integer footerChange(BattleRecord record) {
        if ("royal".equals(category(record.raw))) {
            // For the "royal" category the value is `score - score_p` of the own player object,
            // with missing fields read as 0. It is null when that object is absent.
            JSONObject player = record.raw.optJSONObject("player" + record.ownSlot);
            return player == null ? null :
                    player.optInt("score") - player.optInt("score_p");
        }
        int outcome = BattleStatistics.outcome(record);
        // For other battles, outcome 2 gives null, a positive outcome gives 1, and anything else
        // gives 0.
        return outcome == 2 ? null : outcome > 0 ? 1 : 0;
    }
}
