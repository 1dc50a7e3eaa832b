/*
 * Live Talk: a spoken back-and-forth with the assistant. Each turn records the microphone until
 * the speaker pauses, sends the recording to Gemini as audio (Gemini.talk), shows what was heard
 * and the reply, speaks the reply (Gemini's voice when chosen, else the phone's), then listens
 * again until the user stops. Nothing runs after onStop.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

public class LiveTalkActivity extends Activity {
    private static final int RATE = 16000;
    private LinearLayout log;
    private TextView state, toggle;
    private volatile boolean running;
    private Thread loop;
    private Gemini gem;
    private TextToSpeech tts;
    private GTts gtts;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout body = UiKit.screen(this, "🎙️ Live Talk");
        state = UiKit.text(this, "شروع کریں دبا کر بولیں؛ ہر بات کے بعد ذرا رکیں۔", 14, UiKit.C_MUTED);
        body.addView(state);
        toggle = UiKit.button(this, "▶️ شروع کریں", v -> { if (running) stopTalk(); else startTalk(); });
        body.addView(toggle);
        log = new LinearLayout(this);
        log.setOrientation(LinearLayout.VERTICAL);
        body.addView(log);
        gem = new Gemini(this, new Tools(this));
        tts = new TextToSpeech(getApplicationContext(), s -> { if (s == TextToSpeech.SUCCESS) tts.setLanguage(new Locale("ur", "PK")); });
    }

    @Override protected void onStop() { super.onStop(); stopTalk(); }

    @Override protected void onDestroy() { super.onDestroy(); tts.shutdown(); }

    private void startTalk() {
        if (Prefs.keys(this).trim().length() < 20) { state.setText("Live Talk کے لیے Gemini API key چاہیے (چیٹ کی ترتیبات)۔"); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 3);
            return;
        }
        running = true;
        toggle.setText("⏹ روکیں");
        loop = new Thread(this::talkLoop);
        loop.start();
    }

    @Override public void onRequestPermissionsResult(int rq, String[] p, int[] g) {
        super.onRequestPermissionsResult(rq, p, g);
        if (rq == 3 && g.length > 0 && g[0] == PackageManager.PERMISSION_GRANTED) startTalk();
    }

    private void stopTalk() {
        running = false;
        if (loop != null) loop.interrupt();
        loop = null;
        if (gtts != null) gtts.stop();
        tts.stop();
        toggle.setText("▶️ شروع کریں");
        state.setText("رک گیا۔");
    }

    private void talkLoop() {
        while (running) {
            ui("🎧 سن رہا ہوں…");
            byte[] pcm = record();
            if (!running) return;
            if (pcm == null) continue;
            ui("⏳ سوچ رہا ہوں…");
            turn(pcm);
        }
    }

    /** Sends one recorded turn and shows, speaks and returns the reply; null when it was ignored. */
    String turn(byte[] pcm) {
        String reply;
        try { reply = gem.talk("audio/wav", Base64.encodeToString(wav(pcm), Base64.NO_WRAP)); }
        catch (Exception e) { ui("❌ " + e.getMessage()); return null; }
        if (reply == null) return null;
        String heard = gem.lastTranscript;
        runOnUiThread(() -> {
            if (!heard.isEmpty()) log.addView(UiKit.text(this, "🧑 " + heard, 15, UiKit.C_MUTED));
            log.addView(UiKit.text(this, "🤖 " + reply, 16, UiKit.C_TEXT));
        });
        speak(reply);
        return reply;
    }

    private void ui(String s) { runOnUiThread(() -> state.setText(s)); }

    /** Speaks and waits until done, so the microphone does not hear the reply. */
    private void speak(String text) {
        if (!running) return;
        if (Prefs.gemVoice(this)) {
            try {
                GTts.Audio a = GTts.synth(this, text, Prefs.voiceName(this));
                gtts = new GTts();
                if (a != null && gtts.play(a)) return;
            } catch (Exception ignored) {}
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "live");
        try {
            Thread.sleep(300);
            while (running && tts.isSpeaking()) Thread.sleep(100);
        } catch (InterruptedException ignored) {}
    }

    /** Records from the microphone until 1.2 s of quiet after speech (at most 20 s); null when nothing was said. */
    private byte[] record() {
        int min = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord ar;
        try { ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 2); }
        catch (SecurityException e) { running = false; return null; }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ar.startRecording();
            short[] buf = new short[1600];
            boolean spoke = false; long quietSince = 0, start = System.currentTimeMillis();
            while (running && System.currentTimeMillis() - start < 20_000) {
                int n = ar.read(buf, 0, buf.length);
                if (n <= 0) { if (!spoke && System.currentTimeMillis() - start > 8_000) break; Thread.sleep(20); continue; }
                long sum = 0;
                for (int i = 0; i < n; i++) { sum += (long) buf[i] * buf[i]; out.write(buf[i] & 0xff); out.write((buf[i] >> 8) & 0xff); }
                boolean loud = Math.sqrt(sum / (double) n) > 900;
                if (loud) { spoke = true; quietSince = 0; }
                else if (spoke) { if (quietSince == 0) quietSince = System.currentTimeMillis(); else if (System.currentTimeMillis() - quietSince > 1200) break; }
                else if (out.size() > RATE * 2 * 2) out.reset(); // keep only the last 2 s before speech
            }
            return spoke ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        } finally { try { ar.stop(); } catch (Exception ignored) {} ar.release(); }
    }

    /** 16-bit mono PCM at 16 kHz wrapped in a WAV header. */
    static byte[] wav(byte[] pcm) {
        ByteArrayOutputStream b = new ByteArrayOutputStream(pcm.length + 44);
        int[][] head = {{0x46464952, 4}, {36 + pcm.length, 4}, {0x45564157, 4}, {0x20746d66, 4}, {16, 4}, {1, 2}, {1, 2},
                {RATE, 4}, {RATE * 2, 4}, {2, 2}, {16, 2}, {0x61746164, 4}, {pcm.length, 4}};
        for (int[] h : head) for (int i = 0; i < h[1]; i++) b.write((h[0] >> (8 * i)) & 0xff);
        b.write(pcm, 0, pcm.length);
        return b.toByteArray();
    }
}
