/*
 * Merges two transcript segments, dropping the longest run of words that both ends prev and starts
 * next, compared case-insensitively.
 */
package com.calvoza.assistant;

/**
 * Joins two consecutive transcript segments, dropping any words repeated across the boundary.
 */
final class SegJoin {
    private SegJoin() {}

    /** Append {@code next} onto {@code prev}, removing a duplicated boundary overlap so the
     *  sentence reads continuously. */
    static String join(String prev, String next) {
        String a = prev == null ? "" : prev.trim();
        String b = next == null ? "" : next.trim();
        if (b.isEmpty()) return a;
        if (a.isEmpty()) return b;
        // Find the largest word-overlap between end of `a` and start of `b`.
        String[] aw = a.split("\\s+"); String[] bw = b.split("\\s+");
        int max = Math.min(aw.length, bw.length);
        int overlap = 0;
        for (int k = max; k >= 1; k--) {
            boolean match = true;
            for (int i = 0; i < k; i++) {
                if (!aw[aw.length - k + i].equalsIgnoreCase(bw[i])) { match = false; break; }
            }
            if (match) { overlap = k; break; }
        }
        if (overlap == bw.length) return a; // `b` fully duplicated
        StringBuilder sb = new StringBuilder(a);
        // Appended words are joined by single spaces, so runs of whitespace inside next collapse.
        for (int i = overlap; i < bw.length; i++) sb.append(' ').append(bw[i]);
        return sb.toString();
    }
}
