/*
 * Helpers for a user-chosen ordering of keyed values and for checking that a proposed order is
 * complete.
 */
package cn.vallanor.app;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AccountOrder {
    private AccountOrder() {}

    static <T> LinkedHashMap<String, T> apply(Map<String, T> values, List<String> order) {
        // Keys listed in the order come first; the remaining keys keep the map's order.
        LinkedHashMap<String, T> ordered = new LinkedHashMap<>();
        // Keys in the order that are not in the map are skipped. Example: map a,b,c with order
        // c,x,a gives c,a,b.
        for (String key : order) if (values.containsKey(key)) ordered.put(key, values.get(key));
        for (Map.Entry<String, T> value : values.entrySet())
            ordered.putIfAbsent(value.getKey(), value.getValue());
        return ordered;
    }

    /**
     * The size check rejects duplicates that set equality alone would miss. Example: [a,b,b]
     * against {a,b} fails because 3 ≠ 2.
     */
    static boolean valid(List<String> candidate, Set<String> available) {
        return candidate.size() == available.size()
                && new HashSet<>(candidate).equals(available);
    }
}
