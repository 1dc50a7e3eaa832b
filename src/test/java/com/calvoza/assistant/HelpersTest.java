/*
 * Checks pure helpers without an Android runtime. These cover Namaz streak counting over a map
 * from date to prayers offered, Arabic normalisation for Quran search, and reciter file URLs. They
 * also cover parsing of offline commands, reading and comparing site versions, resolving date
 * words to past dates, and daily times across a clock change.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/** The pure helpers of the Namaz tracker, Quran search and recitation, offline commands, updates, dates and times. */
public class HelpersTest {

    @Test public void streaksStartFromYesterdayWhileTodayIsOpen() {
        // Each value is the number of prayers offered that day, and 5 counts as a full day.
        Map<String, Integer> c = new HashMap<>();
        c.put("2026-12-10", 5); c.put("2026-12-11", 5); c.put("2026-12-12", 5);
        c.put("2026-12-14", 5); c.put("2026-12-15", 5); c.put("2026-12-16", 4); c.put("2026-12-17", 5);
        c.put("2026-12-18", 3);
        // Today has only 3, so it is still open and the count starts from yesterday: the 17th is
        // full, the 16th has 4, giving 1.
        assertEquals(1, StreakMath.currentStreak(c, "2026-12-18"));
        c.put("2026-12-18", 5);
        // Once today has 5 it counts too: 18th and 17th give 2.
        assertEquals(2, StreakMath.currentStreak(c, "2026-12-18"));
        // In 30 days the longest run is the 10th to the 12th, which is 3; the 13th is missing.
        assertEquals(3, StreakMath.longestStreak(c, "2026-12-18", 30));
        // A 5-day window covers the 14th to the 18th, where the longest run is 2.
        assertEquals(2, StreakMath.longestStreak(c, "2026-12-18", 5));
        // The full days are the 10th, 11th, 12th, 14th, 15th, 17th and 18th, which makes 7.
        assertEquals(7, StreakMath.fullDays(c, "2026-12-18", 30));
        // A 1-day window holds only today.
        assertEquals(1, StreakMath.fullDays(c, "2026-12-18", 1));
    }

    @Test public void quranSearchFoldsMarksAndLetterVariants() {
        String ayah = "ٱللَّهُ لَآ إِلَٰهَ إِلَّا هُوَ ٱلْحَىُّ ٱلْقَيُّومُ";
        // The query without diacritics must still be found inside the fully marked ayah, once both
        // are normalised.
        assertTrue(ArabicNorm.norm(ayah).contains(ArabicNorm.norm("الحی القیوم")));
        // Urdu letter forms in the input must come out as their Arabic counterparts.
        assertEquals("كتاب", ArabicNorm.norm("کتاب"));
        assertEquals("رحمه", ArabicNorm.norm("رحمۃ"));
        // Latin letters, digits and spaces pass unchanged.
        assertEquals("abc 12", ArabicNorm.norm("abc 12"));
    }

    @Test public void reciterUrlNamesTheAyahFile() {
        assertEquals(Tilawat.NAMES.length, Tilawat.FOLDERS.length);
        // Surah and ayah are zero-padded to three digits each: surah 2, ayah 255 gives 002255.mp3.
        assertEquals("https://everyayah.com/data/" + Tilawat.FOLDERS[2] + "/002255.mp3", Tilawat.url(2, 2, 255));
    }

    /**
     * Short name for OfflineCmd.parse.
     */
    private static OfflineCmd.Cmd p(String s) { return OfflineCmd.parse(s); }

    @Test public void offlineCommandsOfEachType() {
        // The types used below are 1 call, 2 alarm, 3 open ledger, 4 date, 5 battery or status, 6
        // add to the list and 7 open the list.
        assertEquals("ahmed", p("ahmed ko call karo").name);
        assertEquals("امی", p("امی کو کال کرو").name);
        assertEquals(1, p("call ali bhai").type);
        OfflineCmd.Cmd al = p("alarm 7 baje");
        assertEquals(2, al.type); assertEquals(7, al.hour); assertEquals(0, al.minute);
        // The evening word turns 6:45 into 18:45.
        al = p("شام 6:45 کا الارم لگاؤ");
        assertEquals(18, al.hour); assertEquals(45, al.minute);
        // An hour out of range gives no command.
        assertNull(p("alarm 25 baje"));
        assertEquals(3, p("کھاتہ کھولو").type);
        assertEquals(3, p("open khata").type);
        assertEquals(4, p("aaj ki tareekh kya hai").type);
        assertEquals(5, p("battery kitni hai").type);
        assertEquals(5, p("phone status batao").type);
        OfflineCmd.Cmd add = p("دودھ لسٹ میں لکھو");
        assertEquals(6, add.type); assertEquals("دودھ", add.item);
        assertEquals("eggs", p("add eggs to my list").item);
        assertEquals(7, p("list kholo").type);
        // Text that matches no command gives null.
        assertNull(p("mausam kaisa hai"));
    }

    @Test public void updateVersionReadAndCompared() {
        // The version is the quoted value after const version.
        assertEquals("2.10", UpdateCheck.parseSiteVersion("// app\nconst version = \"2.10\";\n"));
        assertNull(UpdateCheck.parseSiteVersion("<html>not found</html>"));
        // Components compare as numbers, so 10 > 9, where a string compare would put "2.10" first.
        assertTrue(UpdateCheck.compareVersions("2.10", "2.9") > 0);
        assertTrue(UpdateCheck.compareVersions("1.0", "1.0.1") < 0);
        // Missing components count as zero.
        assertEquals(0, UpdateCheck.compareVersions("1.0", "1.0.0"));
    }

    @Test public void pastDatesAreResolvedOnlyFromDateWords() {
        java.util.Calendar today = new java.util.GregorianCalendar(2026, java.util.Calendar.DECEMBER, 18, 10, 0);
        // The second word ends in the letters of "kal", so date words must match whole words only.
        assertNull(Gemini.datePrefetch("یہ بالکل مشکل کام ہے", today));
        // With today 18 Dec 2026, "kal" is taken as yesterday, the 17th.
        assertTrue(Gemini.datePrefetch("کل 3 روٹی", today).contains("'kal' = 2026-12-17"));
        // Day/month 18/11 takes the current year, 2026-11-18.
        assertTrue(Gemini.datePrefetch("18/11 ko 500 diye", today).contains("'18/11' = 2026-11-18"));
    }

    @Test public void dailyTimesKeepTheirClockHourAcrossADaylightSavingChange() {
        java.util.TimeZone was = java.util.TimeZone.getDefault();
        // London's spring clock change makes the 29th only 23 hours long.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"));
        try {
            // the clocks go forward at 01:00 on 29 March 2026
            java.util.Calendar c = new java.util.GregorianCalendar(2026, java.util.Calendar.MARCH, 28, 9, 0);
            // Starting from 09:00 on the 28th, with now an hour later, the next daily fire is
            // 09:00 on the 29th; adding a fixed 24 hours would give 10:00.
            c.setTimeInMillis(Remind.nextFire(c.getTimeInMillis(), "daily", c.getTimeInMillis() + 3_600_000L));
            assertEquals(29, c.get(java.util.Calendar.DAY_OF_MONTH));
            assertEquals(9, c.get(java.util.Calendar.HOUR_OF_DAY));
            // 5.5 hours on that day is 05:30 local time.
            c.setTimeInMillis(Prayer.toMillis(c, 5.5));
            assertEquals(5, c.get(java.util.Calendar.HOUR_OF_DAY));
            assertEquals(30, c.get(java.util.Calendar.MINUTE));
        } finally { java.util.TimeZone.setDefault(was); }
    }
}
