/*
 * Runs one voice turn of the live talk screen against the stub server with a scripted microphone.
 * It also checks that the status saver copies an image out of a status folder. The live test
 * replaces the audio source, starts listening, and waits for the transcript and the spoken reply.
 * After pausing the screen, it feeds a silent clip straight to turn().
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.Manifest;
import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;

/** Live Talk turns through the Gemini stand-in, and the status saver. */
@RunWith(RobolectricTestRunner.class)
public class LiveStatusTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void spokenTurnIsHeardAnsweredAndSpokenWhileSilenceIsIgnored() throws Exception {
        Stubs.base();
        Prefs.setKeys(app, Stubs.KEY);
        // With this setting off, the reply is checked through TextToSpeech's last spoken text.
        Prefs.setGemVoice(app, false);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A one-element array lets the anonymous source count its reads.
        int[] reads = {0};
        // a second of speech, then quiet, each read taking as long as the audio it returns
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // Sleeping n/16000 seconds makes each read last as long as n samples at 16 kHz;
                // for example, 1600 samples take 100 ms.
                try { Thread.sleep(n * 1000L / 16000); } catch (InterruptedException e) { return 0; }
                // The first ten reads return a loud ±6000 square wave and every later read returns
                // silence, giving speech followed by a pause.
                boolean loud = reads[0]++ < 10;
                for (int i = 0; i < n; i++) a[off + i] = loud ? (short) (i % 2 == 0 ? 6000 : -6000) : 0;
                return n;
            }
        });
        ActivityController<LiveTalkActivity> c = Robolectric.buildActivity(LiveTalkActivity.class).setup();
        LiveTalkActivity a = c.get();
        find(a.getWindow().getDecorView(), "▶️ شروع کریں").performClick();
        waitFor(() -> screen(a).contains("🤖 Received:"));
        // The user line reports only the byte count of the captured audio.
        assertTrue(screen(a), screen(a).matches("(?s).*🧑 \\d+ bytes of audio.*"));
        assertTrue(screen(a).contains("[audio/wav "));
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null);
        assertTrue(Shadows.shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Received:"));
        c.pause().stop();
        int shown = screen(a).split("🤖").length;
        // After pause and stop, a turn made of 6400 zero bytes returns null.
        assertNull(a.turn(new byte[6400]));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The number of reply markers must stay the same, so nothing was added for the silent
        // turn.
        assertEquals(shown, screen(a).split("🤖").length);
        // Clearing the source keeps it from reaching other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test public void statusImageIsListedAndSaved() throws Exception {
        MediaRows.install();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        File dir = new File(Environment.getExternalStorageDirectory(), StatusActivity.DIRS[0]);
        dir.mkdirs();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(30, 50, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        byte[] jpg = png.toByteArray();
        Files.write(new File(dir, "a1b2.png").toPath(), jpg);
        // The .nomedia file sits beside the image, yet only one row gets saved, so it is not
        // copied.
        Files.write(new File(dir, ".nomedia").toPath(), new byte[0]);
        StatusActivity s = Robolectric.buildActivity(StatusActivity.class).setup().get();
        find(s.getWindow().getDecorView(), "💾 محفوظ کریں").performClick();
        assertEquals(1, MediaRows.rows.size());
        assertEquals("Download/NovaAI/Status/", MediaRows.rows.get(0).getAsString("relative_path"));
        // The saved bytes must equal the written image exactly; downloads/1 is the first row
        // inserted.
        assertArrayEquals(jpg, Files.readAllBytes(MediaRows.file(android.net.Uri.parse("content://media/external/downloads/1")).toPath()));
    }
}
