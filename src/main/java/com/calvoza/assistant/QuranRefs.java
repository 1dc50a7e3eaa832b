/*
 * Holds fixed [surah, ayah] pairs: a 30-entry rotation for a verse of the day and a list of
 * supplication verses. aotdIndex maps any int day number onto that rotation.
 */
package com.calvoza.assistant;

/** [surah, ayah] reference lists; aotdIndex rotates through AOTD by a day number. */
final class QuranRefs {
    private QuranRefs() {}

    /**
     * Each row is {surah, ayah} in 1-based numbers, the form Quran.ayah takes.
     */
    static final int[][] AOTD = {
        {2,45},{2,152},{2,153},{2,255},{2,286},{3,139},{3,160},{6,162},{8,46},{9,51},
        {13,28},{14,7},{16,97},{17,80},{20,114},{24,35},{29,69},{39,53},{40,60},{55,13},
        {57,4},{65,3},{94,5},{94,6},{112,1},{2,201},{3,8},{21,87},{25,74},{59,10}};

    // dua verses
    static final int[][] DUAS = {
        {2,127},{2,128},{2,201},{2,250},{2,286},{3,8},{3,147},{3,193},{5,83},{7,23},
        {7,126},{10,85},{14,40},{14,41},{18,10},{20,25},{21,83},{21,87},{21,89},{23,118},
        {25,74},{26,83},{27,19},{28,24},{37,100}};

    /** index into AOTD with a positive modulo, safe for negative input */
    static int aotdIndex(int dayOfYear) {
        int n = AOTD.length;
        // Java's % keeps the sign of the dividend, so -1 % 30 is -1, which becomes 29; 45 maps to
        // 15.
        int i = dayOfYear % n;
        return i < 0 ? i + n : i;
    }
}
