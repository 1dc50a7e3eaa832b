/*
 * Checks the Quran completion plan. The screen test creates a 30-day plan and ticks day one. The
 * other two tests call KhatamMath directly for portion splitting, ayah location, juz lookup, day
 * numbering and progress percent.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.find;
import static com.calvoza.assistant.ScreensTest.texts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KhatamTest {

    @Test public void planCreatedShowsTodaysPortionAndTicksADay() {
        KhatamActivity a = Robolectric.buildActivity(KhatamActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "🌙 30 دن میں ختم").performClick();
        View root = a.getWindow().getDecorView();
        String all = String.join("\n", texts(root));
        assertTrue(all, all.contains("🌟 آج کا حصہ (دن 1)"));
        // 6236 ayahs over 30 days is 207 remainder 26, so day 1 gets 208 ayahs: the 7 of surah 1
        // plus 201 of surah 2.
        assertTrue(all, all.contains("سورہ نمبر 1 آیت 1 سے سورہ نمبر 2 آیت 201 تک (208 آیات، پارہ 1 تا 2)"));
        View label = find(root, "آج کا حصہ پڑھ لیا");
        ((CheckBox) ((ViewGroup) label.getParent()).getChildAt(0)).setChecked(true);
        assertTrue(Db.get(a).khatamDone().contains(1));
        // One day of 30 is 3.3%, shown as 3.
        assertTrue(String.join("\n", texts(a.getWindow().getDecorView())).contains("📊 پیش رفت: 3% (1/30 دن)"));
    }

    @Test public void portionsCoverTheQuranInOrder() {
        List<KhatamMath.Portion> ps = KhatamMath.portions(7);
        assertEquals(7, ps.size());
        int next = 0;
        // Each portion must start right after the previous one, and its ayah count must equal its
        // inclusive index range.
        for (KhatamMath.Portion p : ps) { assertEquals(next, p.fromIdx); assertEquals(p.toIdx - p.fromIdx + 1, p.ayahs); next = p.toIdx + 1; }
        assertEquals(6236, next);
        assertEquals(891, ps.get(0).ayahs);
        // 6236 = 7 × 890 + 6, so the first six portions take 891 ayahs and the last takes 890.
        assertEquals(890, ps.get(6).ayahs);
        assertArrayEquals(new int[]{114, 6}, KhatamMath.locate(6235));
        // Indexes are zero-based over the whole Quran, so index 7 is the first ayah after the
        // seven of surah 1.
        assertArrayEquals(new int[]{2, 1}, KhatamMath.locate(7));
        assertEquals(1, KhatamMath.juzOf(147));   // 2:141
        assertEquals(2, KhatamMath.juzOf(148));   // 2:142
        assertEquals(30, KhatamMath.juzOf(6235));
    }

    @Test public void dayNumberAndProgressAcrossTheEnds() {
        assertEquals(1, KhatamMath.dayNumber("2026-02-27", 30, "2026-02-27"));
        assertEquals(3, KhatamMath.dayNumber("2026-02-27", 30, "2026-03-01"));
        assertEquals(0, KhatamMath.dayNumber("2026-02-27", 30, "2026-02-26"));
        // Thirty days after the start yields 31, so dayNumber is not clamped to the plan length. A
        // date before the start yields 0.
        assertEquals(31, KhatamMath.dayNumber("2026-02-01", 30, "2026-03-03"));
        assertEquals(100, KhatamMath.progressPercent(30, 30));
        assertEquals(33, KhatamMath.progressPercent(1, 3));
    }
}
