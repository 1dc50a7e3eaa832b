/*
 * Speaks the takbeer once when a prayer's time comes, with the phone's TextToSpeech, and finishes
 * the alarm broadcast's PendingResult exactly once: when speech ends, fails, cannot start, or
 * after 20 seconds at the latest.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

final class AzanSpeaker {
    private AzanSpeaker() {}

    static void speakTakbeer(Context ctx, BroadcastReceiver.PendingResult pr) {
        final AtomicBoolean over = new AtomicBoolean(false);
        final TextToSpeech[] tts = new TextToSpeech[1];
        final Runnable end = () -> {
            if (!over.compareAndSet(false, true)) return;
            try { if (tts[0] != null) tts[0].shutdown(); } catch (Exception ignored) {}
            try { if (pr != null) pr.finish(); } catch (Exception ignored) {}
        };
        try {
            new Handler(Looper.getMainLooper()).postDelayed(end, 20_000);
            tts[0] = new TextToSpeech(ctx.getApplicationContext(), status -> {
                try {
                    if (status != TextToSpeech.SUCCESS) { end.run(); return; }
                    tts[0].setLanguage(new Locale("ur", "PK"));
                    tts[0].setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override public void onStart(String id) {}
                        @Override public void onDone(String id) { end.run(); }
                        @Override public void onError(String id) { end.run(); }
                    });
                    if (tts[0].speak(PrayerAlerts.TAKBEER, TextToSpeech.QUEUE_FLUSH, null, "takbeer") != TextToSpeech.SUCCESS) end.run();
                } catch (Exception e) { end.run(); }
            });
        } catch (Exception e) { end.run(); }
    }
}
