/*
 * Runs the Quran download, speech synthesis and place search against the stub server that start()
 * brings up once for the class. Each test checks the shape of what comes back, not its exact
 * content.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads and calls that go to the outside hosts, answered by stubs/. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {
    @BeforeClass public static void start() throws Exception { Stubs.base(); }

    @Test public void quranDownloadGivesArabicUrduAndEnglish() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Clearing first makes ready() report false, so the fetch below is shown to be what makes
        // the text available.
        Quran.release();
        assertFalse(Quran.ready(c));
        Quran.fetch(c);
        assertTrue(Quran.ready(c));
        String a = Quran.ayah(c, 2, 255);
        String[] lines = a.split("\n");
        // The whole string is the failure message, so the full text shows when it does not split
        // into exactly three lines: the reference, the Arabic script and the translation.
        assertEquals(a, 3, lines.length);
        assertTrue(a, lines[0].endsWith(" (2:255)") && lines[1].matches("[\\u0600-\\u06FF\\s]{200,}"));
        assertTrue(a, lines[2].startsWith("ترجمہ: ") && lines[2].length() > 200);
        assertTrue(Quran.enAyah(c, 1, 1).startsWith("In the name of Allah"));
        // Surah 1 has seven ayahs, so asking for the eighth returns an error string instead of
        // throwing.
        assertTrue(Quran.ayah(c, 1, 8).startsWith("Error: is surah mein 7"));
    }

    @Test public void geminiVoiceLengthFollowsTheText() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Prefs.setKeys(c, Stubs.KEY);
        GTts.Audio shortA = GTts.synth(c, "سلام", GTts.VOICES[0]);
        GTts.Audio longA = GTts.synth(c, "السلام علیکم، آج موسم بہت اچھا ہے اور ہم باہر جائیں گے", GTts.VOICES[0]);
        assertEquals(24000, longA.rate);
        // Lengths are compared rather than bytes: the long sentence must yield more than five
        // times the samples of the one-word clip.
        assertTrue(longA.pcm.length > 5 * shortA.pcm.length);
    }

    @Test public void placeSearchFindsACity() throws Exception {
        JSONArray r = new JSONArray(PlaceSearch.search("Lahore"));
        assertTrue(r.length() > 0);
        assertEquals("Lahore", r.getJSONObject(0).getString("name"));
        assertEquals(31.5, Double.parseDouble(r.getJSONObject(0).getString("lat")), 0.1);
    }
}
