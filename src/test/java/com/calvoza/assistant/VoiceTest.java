/*
 * Robolectric tests that drive AssistantService through its bubble overlay, its speech recognizer
 * and its text-to-speech engine. Each test first clears the static running and inst fields and
 * then builds the service with create and startCommand. The helpers chain together: runUntil
 * advances the main looper in 300 ms steps until a condition holds. hear uses it to wait for a
 * live recognizer and then injects a result, and spoken reads the last speech, reporting each new
 * engine ready once.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.waitFor;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;

/** The voice assistant: a phrase with the wake name runs an offline command or asks Gemini, and the answer is spoken. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Records every engine already reported ready, so onInit fires once per TextToSpeech instance
     * even when the service creates a new engine.
     */
    private static final java.util.Set<TextToSpeech> ready = new java.util.HashSet<>();

    /** What the phone's speech engine was last asked to say; an engine the service (re)creates is reported ready. */
    private static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // With no engine yet, the empty string fails the startsWith and contains checks, so
        // callers keep waiting.
        if (tts == null) return "";
        // add is true only for an engine not seen before; only then is a successful init delivered
        // to the service's listener.
        if (ready.add(tts)) Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return String.valueOf(Shadows.shadowOf(tts).getLastSpokenText());
    }

    /** Lets the service run on, its delayed work included, until the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier done) throws Exception {
        // Each poll moves the main looper clock on 300 ms, so postDelayed work in the service
        // comes due; waitFor from ScreensTest repeats the poll until it returns true.
        waitFor(() -> { Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300)); return done.getAsBoolean(); });
    }

    /** Waits until a recognizer listens, then hands it the phrase. */
    private static void hear(String phrase) throws Exception {
        runUntil(() -> {
            // Calling spoken here reports any newly created engine ready while waiting, so speech
            // queued before listening is not stuck.
            spoken();
            // The recognizer must exist, have been started with an intent, and not be destroyed,
            // because results sent to a destroyed recognizer would not reach the service.
            return ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null
                && !Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed();
        });
        Bundle b = new Bundle();
        // A one-item list under RESULTS_RECOGNITION, the key the service reads recognized text
        // from.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(phrase)));
        Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
    }

    @Test public void bubbleShowsWithOverlayPermissionAndATapWakesTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clears static service state so this test starts a fresh instance.
        AssistantService.running = false;
        AssistantService.inst = null;
        // Overlay permission plus the bubble setting let the service attach its bubble on start.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        Prefs.setBubble(app, true);
        java.util.List<String> states = new java.util.ArrayList<>();
        AssistantService.ui = new AssistantService.Ui() {
            public void onMsg(String r, String t) {}
            public void onState(String t) { states.add(t); }
            public void onConfirm(String d) {}
        };
        AssistantService s = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1).get();
        // The bubble field and its view are private, so reflection reads them.
        java.lang.reflect.Field bf = AssistantService.class.getDeclaredField("bubble"), vf = Bubble.class.getDeclaredField("v");
        bf.setAccessible(true); vf.setAccessible(true);
        android.view.View bubble = (android.view.View) vf.get(bf.get(s));
        assertNotNull(bubble);
        assertTrue(bubble.isAttachedToWindow());
        // A down and an up at the same point, 50 ms apart and with no move in between, are sent as
        // a tap.
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        bubble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        // Runs the work posted by the tap so the listening state is reported.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The state list is the failure message, showing every state actually reported.
        assertTrue(states.toString(), states.contains("سن رہا ہوں 🎤 — بولیں"));
    }

    @Test public void wakeNamePhraseIsAnsweredAloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService.running = false;
        AssistantService.inst = null;
        Stubs.base();
        Prefs.setKeys(app, Stubs.KEY);
        Prefs.setGemVoice(app, false);
        // the phone's speech recognition service
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.google.android.tts"; ri.serviceInfo.name = "Recognizer";
        // Makes a RecognitionService resolvable, which SpeechRecognizer.isRecognitionAvailable
        // checks before the service can listen.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
        AssistantService s = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1).get();
        // Starting must post a foreground notification.
        assertNotNull(Shadows.shadowOf(s).getLastForegroundNotification());
        hear("arham kitne baje hain");
        // The first phrase is answered with text beginning with the expected time prefix.
        runUntil(() -> spoken().startsWith("ابھی وقت"));

        hear("jarvis pakistan ka sab se bara shehar kaun sa hai");
        // The second phrase uses another wake name, and the test waits for a spoken reply
        // containing Received.
        runUntil(() -> spoken().contains("Received"));
    }

    @Test public void streamsMutedForListeningComeBackAfterTheSettingIsTurnedOff() {
        Application app = RuntimeEnvironment.getApplication();
        AssistantService.running = false;
        AssistantService.inst = null;
        // The controller is kept so the service can be destroyed later in the test.
        org.robolectric.android.controller.ServiceController<AssistantService> c = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1);
        android.media.AudioManager am = (android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        // With the mute setting at its default, starting the service mutes STREAM_SYSTEM.
        assertTrue(am.isStreamMute(android.media.AudioManager.STREAM_SYSTEM));
        // Turning the setting off before destroy checks that streams the service muted are still
        // restored.
        Prefs.sp(app).edit().putBoolean("mute", false).apply();
        c.destroy();
        assertFalse(am.isStreamMute(android.media.AudioManager.STREAM_SYSTEM));
    }
}
