/*
 * Streaks of the Namaz tracker. counts maps yyyy-MM-dd to the fard prayers done that day; a day
 * is full at 5.
 */
package com.calvoza.assistant;

import java.time.LocalDate;
import java.util.Map;

final class StreakMath {
    private StreakMath() {}

    private static boolean full(Map<String, Integer> counts, LocalDate d) {
        Integer n = counts.get(d.toString());
        return n != null && n >= 5;
    }

    /** Full days in a row ending today, or ending yesterday while today is not full yet. */
    static int currentStreak(Map<String, Integer> counts, String today) {
        LocalDate d = LocalDate.parse(today);
        if (!full(counts, d)) d = d.minusDays(1);
        int n = 0;
        while (full(counts, d)) { n++; d = d.minusDays(1); }
        return n;
    }

    /** The longest run of full days among the window days that end today. */
    static int longestStreak(Map<String, Integer> counts, String today, int window) {
        LocalDate d = LocalDate.parse(today).minusDays(window - 1);
        int best = 0, run = 0;
        for (int i = 0; i < window; i++, d = d.plusDays(1)) {
            run = full(counts, d) ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    /** How many of the window days that end today (today included) are full. */
    static int fullDays(Map<String, Integer> counts, String today, int window) {
        LocalDate d = LocalDate.parse(today);
        int n = 0;
        for (int i = 0; i < window; i++, d = d.minusDays(1)) if (full(counts, d)) n++;
        return n;
    }
}
