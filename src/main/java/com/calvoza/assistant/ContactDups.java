/*
 * Finds contacts that share a phone number by reducing each number to a digit-only key and
 * bucketing contact indexes under that key.
 */
package com.calvoza.assistant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Phone normalization + duplicate grouping for contacts.
 */
final class ContactDups {
    private ContactDups() {}

    /** Last 10 digits, so 03xx… and +92 3xx… of one person normalize to the same key. */
    static String normNum(String raw) {
        if (raw == null) return "";
        String digits = raw.replaceAll("[^0-9]", "");
        // For example, "+92 300 1234567" and "0300-1234567" both reduce to "3001234567". Numbers
        // of 10 digits or fewer are kept whole.
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * Group indexes of contacts whose numbers match once normalized; numbers with
     * fewer than 7 digits are skipped. Only groups of 2+.
     */
    static Map<String, List<Integer>> duplicateGroups(List<String[]> contacts) {
        Map<String, List<Integer>> byNum = new LinkedHashMap<>();
        for (int i = 0; i < contacts.size(); i++) {
            // The number is read from index 1 of each contact row, and the list index is stored so
            // callers can map back to the contact.
            String key = normNum(contacts.get(i)[1]);
            if (key.length() >= 7) {
                byNum.computeIfAbsent(key, k -> new ArrayList<>()).add(i);
            }
        }
        // Removing through the values view drops single-entry groups, and the LinkedHashMap keeps
        // the remaining groups in order of first appearance.
        byNum.values().removeIf(g -> g.size() < 2);
        return byNum;
    }
}
