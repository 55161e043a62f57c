/*
 * Picks which account to show and derives its authorization label and whether it may connect.
 */
package cn.vallanor.app;

import java.util.function.Predicate;

final class AccountSelection {
    private AccountSelection() {}

    /**
     * Candidates are tried in a fixed priority: cached, then assigned, then first, then saved.
     * Null, empty or non-existing values are skipped, and an empty string means none was found.
     */
    static String choose(String cached, String assigned, String first,
                         String saved, Predicate<String> exists) {
        for (String candidate : new String[] {cached, assigned, first, saved})
            if (candidate != null && !candidate.isEmpty() && exists.test(candidate))
                return candidate;
        return "";
    }

    static String authorizationLabel(
            String bound, String active, boolean expired, boolean unavailable) {
        // An empty or non-active binding counts as unauthorized before unavailable or expired is
        // checked.
        if (bound.isEmpty() || !bound.equals(active)) return "未授权";
        if (unavailable) return "授权不可用";
        return expired ? "授权已失效" : "已授权";
    }

    static boolean canConnect(String bound, String active, boolean blocked) {
        return !blocked && !bound.isEmpty() && bound.equals(active);
    }
}
