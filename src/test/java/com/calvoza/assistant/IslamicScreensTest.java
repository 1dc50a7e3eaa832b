/*
 * Drives the Quran reader, hadith browser and prayer tracker through their views. Buttons and rows
 * are found by their label text and clicked, and then the screen text is checked. The Quran and
 * hadith tests point the app at the stub server first. The tracker test also reads its result back
 * from Db.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Quran and hadith downloads from stubs/, and the Namaz tracker. */
@RunWith(RobolectricTestRunner.class)
public class IslamicScreensTest {

    @Test public void quranDownloadThenASurahShowsUrduAndEnglish() throws Exception {
        Stubs.base();
        Quran.release();
        QuranActivity a = Robolectric.buildActivity(QuranActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "⬇️ ڈاؤن لوڈ کریں").performClick();
        waitFor(() -> screen(a).contains("الفاتحة"));
        ((android.view.View) find(a.getWindow().getDecorView(), "الفاتحة").getParent()).performClick();
        waitFor(() -> screen(a).contains("اللہ کے نام سے"));
        find(a.getWindow().getDecorView(), "  دونوں  ").performClick();
        assertTrue(screen(a).contains("In the name of Allah"));
        // the next surah opens at its top
        android.widget.ScrollView sv = (android.widget.ScrollView) all(a.getWindow().getDecorView()).stream().filter(v -> v instanceof android.widget.ScrollView).findFirst().get();
        // Idling the main looper lets pending layout run, so the ScrollView has content to scroll
        // over before scrollTo.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        sv.scrollTo(0, 600);
        assertTrue(sv.getScrollY() > 0);
        find(a.getWindow().getDecorView(), "اگلی سورہ ▶").performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // After moving to the next surah, the same ScrollView must be back at offset zero, not
        // left at the earlier 600.
        assertEquals(0, sv.getScrollY());
    }

    @Test public void hadithBookDownloadsAndIsSearched() throws Exception {
        Stubs.base();
        HadithActivity a = Robolectric.buildActivity(HadithActivity.class).setup().get();
        ((android.view.View) find(a.getWindow().getDecorView(), "⬇️ صحیح بخاری").getParent()).performClick();
        // The number in parentheses is how many hadiths the downloaded stub book supplies.
        waitFor(() -> screen(a).contains("صحیح بخاری  (1000)"));
        EditText q = null;
        // The last EditText in tree order is taken as the search box.
        for (android.view.View v : all(a.getWindow().getDecorView())) if (v instanceof EditText) q = (EditText) v;
        q.setText("737");
        q.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A number search matches exactly one hadith, and that hadith's text is shown.
        assertTrue(screen(a).contains("(نتائج: 1)"));
        assertTrue(screen(a).contains("urd-bukhari number 737 amal"));
        // The search box is looked up again before the second search, not reused from the first
        // lookup.
        for (android.view.View v : all(a.getWindow().getDecorView())) if (v instanceof EditText) q = (EditText) v;
        q.setText("niyyat");
        q.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        // A word search matches many hadiths where the number matched one.
        assertTrue(screen(a).contains("(نتائج: 100)"));
    }

    /**
     * Returns the view and all its descendants depth-first, each parent before its children, so
     * callers can filter by type. Other test classes reuse it.
     */
    static java.util.List<android.view.View> all(android.view.View v) {
        java.util.List<android.view.View> out = new java.util.ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test public void namazTrackerTicksAndCountsTheStreak() {
        NamazTrackerActivity a = Robolectric.buildActivity(NamazTrackerActivity.class).setup().get();
        assertTrue(screen(a).contains("🔥 Streak: 0"));
        for (int p : Db.FARD) {
            TextView name = find(a.getWindow().getDecorView(), Prayer.NAMES[p]);
            ((CheckBox) ((ViewGroup) name.getParent()).getChildAt(0)).setChecked(true);
        }
        assertEquals(5, Db.get(a).prayersDone(Db.today()).size());
        // Ticking all five fard prayers for today moves the streak from 0 to 1 and today's count
        // to 5/5.
        assertTrue(screen(a), screen(a).contains("🔥 Streak: 1"));
        assertTrue(screen(a).contains("آج — 5/5"));
    }
}
