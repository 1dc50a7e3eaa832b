/*
 * Pure helpers that pick the alert slots out of a day's array of prayer times in millis and find
 * the next upcoming one; Sunrise is left out of the slots.
 */
package com.calvoza.assistant;

/**
 * Shared logic for prayer alerts (pure, testable).
 * Sunrise (idx 1) never gets a prayer alert.
 */
final class PrayerAlerts {
    private PrayerAlerts() {}

    /** Idx into Prayer.NAMES: fajr0 zuhr2 asr3 maghrib4 isha5. */
    static final int[] ALERT_IDX = {0, 2, 3, 4, 5};

    static final String TAKBEER = "اللہ اکبر";

    static String alertText(String namePrayer) {
        return "نمازِ " + namePrayer + " کا وقت ہو گیا ہے";
    }

    /** From the prayer millis array -> the alert slots (-1 = missing). */
    static long[] pickAlertTimes(long[] sorted) {
        long[] out = new long[ALERT_IDX.length];
        for (int i = 0; i < ALERT_IDX.length; i++) {
            int src = ALERT_IDX[i];
            out[i] = (sorted != null && src < sorted.length) ? sorted[src] : -1L;
        }
        return out;
    }

    /** Index of the first time in the array that is after nowMs, else -1. */
    static int nextIndex(long nowMs, long[] times) {
        if (times == null) return -1;
        // Returns the first strictly later entry in array order, so it is the soonest only if the
        // times ascend; -1 slots are skipped whenever nowMs is non-negative.
        for (int i = 0; i < times.length; i++) if (times[i] > nowMs) return i;
        return -1;
    }
}
