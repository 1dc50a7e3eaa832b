/*
 * Arithmetic of a Quran khatam plan: the 6236 ayahs (index 0 to 6235, in mushaf order) split
 * into near-equal daily portions, an index mapped back to surah, ayah and juz, and the plan's day
 * number and progress.
 */
package com.calvoza.assistant;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

final class KhatamMath {
    private KhatamMath() {}

    /** Ayahs in each surah, 1 to 114. */
    private static final int[] AYAHS = {7,286,200,176,120,165,206,75,129,109,123,111,43,52,99,128,111,110,98,135,
            112,78,118,64,77,227,93,88,69,60,34,30,73,54,45,83,182,88,75,85,54,53,89,59,37,35,38,29,18,45,
            60,49,62,55,78,96,29,22,24,13,14,11,11,18,12,12,30,52,52,44,28,28,20,56,40,31,50,40,46,42,
            29,19,36,25,22,17,19,26,30,20,15,21,11,8,8,19,5,8,8,11,11,8,3,9,5,4,7,3,6,3,5,4,5,6};
    /** Where each of the 30 juz starts, as {surah, ayah}. */
    private static final int[][] JUZ = {{1,1},{2,142},{2,253},{3,93},{4,24},{4,148},{5,82},{6,111},{7,88},{8,41},
            {9,93},{11,6},{12,53},{15,1},{17,1},{18,75},{21,1},{23,1},{25,21},{27,56},
            {29,46},{33,31},{36,28},{39,32},{41,47},{46,1},{51,31},{58,1},{67,1},{78,1}};
    static final int TOTAL = 6236;

    static final class Portion { int day, fromIdx, toIdx, ayahs; }

    /** totalDays contiguous portions in day order; the first TOTAL % totalDays days get one ayah more. */
    static List<Portion> portions(int totalDays) {
        List<Portion> out = new ArrayList<>();
        int base = TOTAL / totalDays, extra = TOTAL % totalDays, idx = 0;
        for (int d = 1; d <= totalDays; d++) {
            Portion p = new Portion(); p.day = d; p.fromIdx = idx;
            p.ayahs = base + (d <= extra ? 1 : 0); p.toIdx = idx + p.ayahs - 1; idx += p.ayahs;
            out.add(p);
        }
        return out;
    }

    /** {surah, ayah}, both 1-based, of the ayah at idx. */
    static int[] locate(int idx) {
        int s = 0;
        while (s < AYAHS.length - 1 && idx >= AYAHS[s]) { idx -= AYAHS[s]; s++; }
        return new int[]{s + 1, idx + 1};
    }

    private static int indexOf(int surah, int ayah) {
        int idx = ayah - 1;
        for (int s = 0; s < surah - 1; s++) idx += AYAHS[s];
        return idx;
    }

    static int juzOf(int idx) {
        int j = 1;
        for (int i = 1; i < JUZ.length; i++) if (idx >= indexOf(JUZ[i][0], JUZ[i][1])) j = i + 1;
        return j;
    }

    static int progressPercent(int doneDays, int totalDays) {
        return totalDays <= 0 ? 0 : Math.min(100, doneDays * 100 / totalDays);
    }

    /** 1 on the start day, 2 the day after; below 1 before the start and above totalDays after the end. */
    static int dayNumber(String startYmd, int totalDays, String todayYmd) {
        return (int) ChronoUnit.DAYS.between(LocalDate.parse(startYmd), LocalDate.parse(todayYmd)) + 1;
    }
}
