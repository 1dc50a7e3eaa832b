/*
 * Turns text into speech through the Gemini generateContent endpoint and plays the returned audio.
 * synth wraps synthAnyKey with a shared back-off: after any failure, every call is refused until
 * failUntil, and lastError holds a short Urdu reason. synthAnyKey tries every model, starting from
 * the last one that worked, with every stored key and up to two request-body forms. parse pulls 16-bit
 * mono PCM and its sample rate out of the first usable inline audio part, stripping a WAV header
 * when present. An instance plays one Audio at a time with play on a worker thread, while stop,
 * called from another thread, can end it early.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Gemini cloud voice (text-to-speech model ke zariye).
 *  Prefs ke tamam keys rotate karta hai, pichlay kaamyaab model se shuru.
 *  Nakaami ke baad engine kuch der ke liye band rehta hai.
 *
 * Raw 16-bit mono PCM wapis deta hai taa ke play() usay seedha AudioTrack mein chala sake. */
final class GTts {

    static final String[] VOICES = {"Kore", "Puck", "Zephyr", "Charon", "Fenrir", "Leda", "Aoede", "Orus", "Sulafat", "Achird"};
    // TTS models; order = pehli pasand pehle
    static final String[] MODELS = {"gemini-3.8-flash-tts", "gemini-3.8-flash-lite-tts"};
    /** Test ke liye: agar set ho to stored keys ki jagah yeh list istemal hogi (persist nahi). */
    static volatile String testKeys = null;

    /** Aakhri kaamyaab model ka index; agla call isi se shuru hota hai. */
    private static volatile int goodModel = 0;
    /** Is waqt tak engine band (nakaami ke baad back-off). */
    private static volatile long failUntil = 0;
    /**
     * Last failure reason, already passed through reason(); synth puts it in its back-off message
     * and synthTest clears it on success.
     */
    static volatile String lastError = "";
    /**
     * Set while play runs so that stop on another thread can reach the current track; play's
     * finally block clears it.
     */
    private volatile android.media.AudioTrack track;
    private volatile boolean stopped = false;

    /**
     * Splits the key text on commas, semicolons or whitespace and keeps only tokens longer than 20
     * characters, so stray words are dropped; a non-null testKeys replaces Prefs.keys entirely.
     */
    private static List<String> keys(Context c) {
        List<String> k = new ArrayList<>();
        for (String s : (testKeys != null ? testKeys : Prefs.keys(c)).split("[,\\s;]+")) {
            if (s.trim().length() > 20) k.add(s.trim());
        }
        return k;
    }

    /**
     * bare selects the request shape: false nests the name as
     * voiceConfig.prebuiltVoiceConfig.voiceName, true puts it directly as voiceConfig.voice; both
     * forms ask only for AUDIO output.
     */
    private static JSONObject body(String text, String voice, boolean bare) throws Exception {
        org.json.JSONObject vc = bare
                ? new org.json.JSONObject().put("voice", voice)
                : new org.json.JSONObject().put("prebuiltVoiceConfig",
                new org.json.JSONObject().put("voiceName", voice));
        return new org.json.JSONObject()
                .put("contents", new org.json.JSONArray().put(new org.json.JSONObject().put("role", "user")
                        .put("parts", new org.json.JSONArray().put(new org.json.JSONObject().put("text", text)))))
                .put("generationConfig", new org.json.JSONObject()
                        .put("responseModalities", new org.json.JSONArray().put("AUDIO"))
                        .put("speechConfig", new org.json.JSONObject().put("voiceConfig", vc)));
    }

    /**
     * Matches HTTP codes or network phrases inside the message text rather than a status field;
     * String.valueOf turns a null message into "null", and any other text is cut to 150
     * characters.
     */
    private static String reason(String m) {
        m = String.valueOf(m);
        if (m.contains("429")) return "مفت حد ختم (429): Gemini آواز کی حد بہت کم ہوتی ہے";
        if (m.contains("404")) return "ماڈل نہیں ملا (404)";
        if (m.contains("403") || m.contains("401")) return "key کو اس کی اجازت نہیں";
        if (m.contains("Unable to resolve") || m.toLowerCase().contains("timeout")) return "انٹرنیٹ سست/بند: " + m;
        return m.length() > 150 ? m.substring(0, 150) : m;
    }

    static Audio synth(Context ctx, String text, String voice) throws Exception {
        // While the back-off window is open no request is sent at all, so every caller fails fast
        // with the stored reason until failUntil passes.
        if (System.currentTimeMillis() < failUntil) {
            throw new Exception("Gemini آواز عارضی بند: " + lastError);
        }
        try {
            return synthAnyKey(ctx, text, voice);
        } catch (Exception e) {
            lastError = reason(e.getMessage());
            // 429 par lamba back-off (20 min), baqi nakaami par 2 min
            failUntil = System.currentTimeMillis()
                    + (String.valueOf(e.getMessage()).contains("429") ? 20 * 60_000L : 2 * 60_000L);
            throw e;
        }
    }

    /** Test screen ke liye: back-off reset karta hai aur asal wajah ke saath error deta hai. */
    static Audio synthTest(Context ctx, String text, String voice) throws Exception {
        // Clearing failUntil lets a test bypass an open back-off; a failure here sets lastError
        // but opens no new window, so normal synth calls are not blocked by a test.
        failUntil = 0;
        try {
            Audio a = synthAnyKey(ctx, text, voice);
            lastError = "";
            return a;
        } catch (Exception e) {
            lastError = reason(e.getMessage());
            // Rethrows with the translated reason, so the caller can show it directly instead of
            // the raw response text.
            throw new Exception(lastError);
        }
    }

    private static Audio synthAnyKey(Context c, String text, String voice) throws Exception {
        List<String> ks = keys(c);
        if (ks.isEmpty()) throw new Exception("Gemini key nahi hai");
        String last = "";
        for (int mi = 0; mi < MODELS.length; mi++) {
            // Rotates the model order from goodModel: with two models and goodModel 1, the order
            // is 1 then 0.
            int model = (goodModel + mi) % MODELS.length;
            for (String key : ks) {
                // form 0: prebuiltVoiceConfig, form 1: bare "voice" (sirf 400 par try hota hai)
                for (int form = 0; form < 2; form++) {
                    try {
                        String url = System.getProperty("gemini.base", "https://generativelanguage.googleapis.com/v1beta") + "/models/"
                                + MODELS[model] + ":generateContent";
                        Net.Resp r = Net.postJson(url, body(text, voice, form == 1).toString(),
                                key, 7000);
                        if (r.code == 200) {
                            Audio wav = parse(r.body);
                            if (wav != null) { goodModel = model; return wav; }
                            // A 200 response without usable audio skips the second form and moves
                            // on to the next key.
                            last = "khali awaz"; break;
                        }
                        last = MODELS[model] + " " + r.code + " "
                                + (r.body.length() > 160 ? r.body.substring(0, 160) : r.body);
                        // Any status other than 400 moves on to the next key, while a 400 retries
                        // the same key with the bare form; an IOException does not break either,
                        // so a network error on form 0 also leads to a form 1 attempt.
                        if (r.code != 400) break;
                    } catch (IOException e) { last = String.valueOf(e.getMessage()); /* keep going */ }
                }
            }
        }
        // Reached only when every model, key and form has failed; last carries the latest
        // attempt's status with up to 160 characters of body, or its exception text.
        throw new Exception(last);
    }

    private static Audio parse(String json) throws Exception {
        // Returns null rather than throwing when there are no candidates, content or parts, so
        // synthAnyKey reports it as empty audio.
        org.json.JSONArray cands = new org.json.JSONObject(json).optJSONArray("candidates");
        if (cands == null || cands.length() == 0) return null;
        org.json.JSONObject content = cands.getJSONObject(0).optJSONObject("content");
        org.json.JSONArray parts = content == null ? null : content.optJSONArray("parts");
        if (parts == null) return null;
        for (int i = 0; i < parts.length(); i++) {
            org.json.JSONObject part = parts.getJSONObject(i);
            org.json.JSONObject data = part.has("inlineData") ? part.getJSONObject("inlineData")
                    : part.optJSONObject("inline_data");
            if (data == null) continue;
            byte[] blob = android.util.Base64.decode(data.getString("data"), android.util.Base64.DEFAULT);
            // Both camelCase and snake_case field names are accepted for the data object and its
            // MIME type.
            String mime = data.optString("mimeType", data.optString("mime_type", ""));
            Audio a = new Audio();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("rate=(\\d+)").matcher(mime);
            // The rate comes from a "rate=" parameter in the MIME type, for example rate=24000; a
            // WAV header below overrides it.
            if (m.find()) a.rate = Integer.parseInt(m.group(1));
            // WAV? header katao; warna raw PCM maan lo
            if (blob.length > 44 && blob[0] == 'R' && blob[1] == 'I' && blob[2] == 'F' && blob[3] == 'F') {
                // Bytes 24 to 27 of a RIFF header hold the sample rate, read little-endian.
                a.rate = (blob[24] & 0xff) | ((blob[25] & 0xff) << 8)
                        | ((blob[26] & 0xff) << 16) | ((blob[27] & 0xff) << 24);
                int dataAt = 44; // standard; real "data" chunk dhoondo
                // Walks chunks from byte 12, each an 8-byte id and size header followed by size
                // bytes: a typical "fmt " chunk at 12 with size 16 moves j to 36, where "data"
                // gives dataAt 44. If no data chunk is found, the default of 44 stays.
                for (int j = 12; j + 8 < blob.length; ) {
                    int size = (blob[j + 4] & 0xff) | ((blob[j + 5] & 0xff) << 8)
                            | ((blob[j + 6] & 0xff) << 16) | ((blob[j + 7] & 0xff) << 24);
                    if (blob[j] == 'd' && blob[j + 1] == 'a' && blob[j + 2] == 't' && blob[j + 3] == 'a') { dataAt = j + 8; break; }
                    // Math.max stops a negative size field from moving j backwards.
                    j += 8 + Math.max(0, size);
                }
                byte[] pcm = new byte[Math.max(0, blob.length - dataAt)];
                System.arraycopy(blob, dataAt, pcm, 0, pcm.length);
                a.pcm = pcm;
            } else {
                a.pcm = blob;
            }
            // A missing rate, or one below 8000 or above 48000 Hz, falls back to 24000.
            if (a.rate < 8000 || a.rate > 48000) a.rate = 24000;
            // Parts with 2000 bytes or fewer are passed over for later parts; if none qualify, the
            // method returns null.
            if (a.pcm.length > 2000) return a; // kuch sunn aya
        }
        return null;
    }

    /** Direct AudioTrack stream (static mode). True agar playback head aage barha. */
    boolean play(Audio a) {
        // Resetting the flag lets an instance be reused after an earlier stop.
        stopped = false;
        android.media.AudioTrack at = null;
        try {
            android.media.AudioAttributes.Builder attrs = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH);
            // setAllowedCapturePolicy exists only from API 29, so older devices build the
            // attributes without it.
            if (Build.VERSION.SDK_INT >= 29)
                attrs.setAllowedCapturePolicy(android.media.AudioAttributes.ALLOW_CAPTURE_BY_ALL);
            // In static mode the whole clip must fit in the buffer, so the buffer size is exactly
            // the PCM length and a single write loads it.
            at = new android.media.AudioTrack.Builder()
                    .setAudioAttributes(attrs.build())
                    .setAudioFormat(new android.media.AudioFormat.Builder()
                            .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(a.rate)
                            .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(a.pcm.length)
                    .setTransferMode(android.media.AudioTrack.MODE_STATIC)
                    .build();
            track = at;
            at.write(a.pcm, 0, a.pcm.length); // static mode ka pcm.length byte buffer capacity hai
            at.play();
            // Two bytes per frame for 16-bit mono: 48,000 bytes at 24000 Hz are 24,000 frames, or
            // 1000 ms, so the wait below gives up at most 3000 ms after play starts.
            int totalFrames = a.pcm.length / 2;
            long durationMs = totalFrames * 1000L / a.rate;
            // Ruko jab tak awaz khatam ho, stop() ho, ya hard time limit guzar jaye
            long hardStop = System.currentTimeMillis() + durationMs + 2000;
            // Polling ends once the head is within 200 frames of the end, about 8 ms at 24000 Hz,
            // rather than waiting for the exact final frame.
            while (!stopped && at.getPlaybackHeadPosition() < totalFrames - 200
                    && System.currentTimeMillis() < hardStop) {
                // An interrupt ends the wait early; the track is still stopped and released in
                // finally.
                try { Thread.sleep(50); } catch (InterruptedException ie) { break; }
            }
            // The return value shows only that some frames were played, not that the clip
            // finished.
            boolean didPlay = at.getPlaybackHeadPosition() > 0;
            // The short pause gives the last frames time to sound before finally stops the track.
            try { Thread.sleep(150); } catch (InterruptedException ignored) {}
            return didPlay;
        } catch (Exception ignored) {
            return false;
        } finally {
            track = null;
            if (at != null) {
                try { at.stop(); } catch (Exception ignored) {}
                try { at.release(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Called from another thread: the flag ends play's wait loop, and stopping the current track
     * silences it at once, while play's finally still releases it.
     */
    void stop() {
        stopped = true;
        try { android.media.AudioTrack at = track; if (at != null) at.stop(); } catch (Exception ignored) {}
    }

    /**
     * pcm holds 16-bit mono samples; rate stays at 24000 Hz when parse finds no usable rate.
     */
    static final class Audio { byte[] pcm; int rate = 24000; }
}
