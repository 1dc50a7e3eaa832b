/*
 * Compares two int arrays and reports where they first diverge, using -1 as the only value that
 * means they matched completely.
 */
package com.calvoza.assistant;

final class EnJoin {
    private EnJoin() {}

    /**
     * Index of the first differing element; the shorter length if the lengths differ;
     * -1 if both are equal; 0 if either is null.
     */
    static int verify(int[] en, int[] ur) {
        if (en == null || ur == null) return 0;
        if (en.length != ur.length) return Math.min(en.length, ur.length);
        for (int j = 0; j < en.length; j++) if (en[j] != ur[j]) return j;
        return -1;
    }
}
