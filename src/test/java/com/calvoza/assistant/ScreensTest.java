/*
 * Helpers that walk a view tree, plus a test of the QazaActivity screen. texts collects each
 * TextView's text depth first, and find returns the first TextView whose text matches exactly.
 * screen joins an activity's texts with newlines, and waitFor idles the main looper until a
 * condition holds. The other test classes import these helpers statically.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Screens built with UiKit open with their title and act on their buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Depth first, a parent before its children, children in index order; buttons are TextViews,
     * so their labels are included.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Returns null when nothing matches, so a caller that clicks straight away throws
     * NullPointerException.
     */
    static TextView find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { TextView t = find(((ViewGroup) v).getChildAt(i), text); if (t != null) return t; }
        return null;
    }

    /** Runs the main looper until the condition holds (work posted back from worker threads), at most 20 s. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The 20 s budget is wall-clock time; the 30 ms sleep between rounds gives worker threads
        // time to post.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // The condition is checked only after idling, so results already posted to the main
            // looper are applied first.
            if (done.getAsBoolean()) return;
            Thread.sleep(30);
        }
        fail("timed out");
    }

    static String screen(android.app.Activity a) { return String.join("\n", texts(a.getWindow().getDecorView())); }

    @Test public void qazaScreenShowsTitleAndCountsUp() {
        QazaActivity a = Robolectric.buildActivity(QazaActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(texts(root).contains("🕋 قضا نمازیں"));
        TextView plus = find(root, "➕");
        // the body handed back by UiKit.screen sits directly in a ScrollView
        View card = (View) plus.getParent();
        // The plus button's parent is the card, the card's parent is the body, and the body's
        // parent is the ScrollView.
        assertTrue(card.getParent().getParent() instanceof ScrollView);
        plus.performClick();
        // One click on the first plus raises qaza_fajr from 0 to 1.
        assertEquals(1, Prefs.sp(a).getInt("qaza_fajr", 0));
        assertTrue(texts(a.getWindow().getDecorView()).contains("1"));
    }
}
