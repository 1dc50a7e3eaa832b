/*
 * Runs a foreground voice assistant that loops: listen starts a recognizer session, onHeard
 * filters the result through confirmation words, a noise gate, wake-name matching, sleep phrases
 * and local quick commands, then holdSegment batches utterances and ask sends them on a
 * single-thread executor to Offline or gem.chat, and say speaks the reply through GTts or
 * TextToSpeech before afterSpeak queues the next session. State lives in volatile fields shared by
 * main-thread posts, recognizer callbacks and executor threads; every session start goes through
 * scheduleListen. The beat watchdog recovers stuck work, speech and sessions every 8 seconds, and
 * Pending holds one action until confirm runs it.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssistantService extends Service {

    /**
     * Set true only once first-time setup in onStartCommand has run and false first thing in
     * onDestroy; posted runnables and callbacks check it so work queued before shutdown exits
     * without touching released resources.
     */
    static volatile boolean running = false;
    /**
     * The live instance for other classes, assigned together with running and cleared in
     * onDestroy, so it is null whenever the service is not set up.
     */
    static volatile AssistantService inst;
    private static final int NID = 7;
    private static final String CH = "assistant";

    /**
     * Callbacks for a screen; the service always invokes them through the main Handler, and
     * onConfirm receives the description of the action awaiting consent.
     */
    interface Ui {
        void onMsg(String role, String text);

        void onState(String s);

        void onConfirm(String desc);
    }

    /**
     * May be null at any time; every use copies it into a local first, so a lambda posted to the
     * main thread keeps the instance that was present when it was posted.
     */
    static volatile Ui ui;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs ask's requests one at a time; it is not final because the watchdog shuts down a task
     * stuck for over two minutes and swaps in a fresh executor.
     */
    private ExecutorService exec = Executors.newSingleThreadExecutor();

    /**
     * Confirmed actions run on their own thread, so they never wait behind a chat request queued
     * on exec.
     */
    private ExecutorService actionExec = Executors.newSingleThreadExecutor();
    private Tools tools;
    private Gemini gem;
    private Bubble bubble;

    private SpeechRecognizer rec;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    /**
     * True from the moment say starts speech until afterSpeak runs; listen, the playback callback
     * and othersBusy all read it.
     */
    private volatile boolean speaking = false;

    /**
     * Captured when speech starts, so afterSpeak can extend the active window even if it ran out
     * during a long reply.
     */
    private volatile boolean activeAtSpeak = false;

    /**
     * True while a chat request or confirmed action runs; listen will not start a session then,
     * and the watchdog forces it back to false after two minutes.
     */
    private volatile boolean busy = false;

    /**
     * Epoch millis until which speech without the wake name is taken as a command; 0 means asleep
     * and Long.MAX_VALUE means the window never ends (see touch).
     */
    private long activeUntil = 0;

    /**
     * Consecutive recognizer errors since the last result; it lengthens retry delays and, above 6,
     * forces the recognizer to be recreated.
     */
    private int errStreak = 0;

    private volatile long speakStart = 0;
    /** The length-based guard of the utterance in progress, which the watchdog waits out too. */
    private volatile long speakGuardMs = 0;
    /**
     * Set 12 seconds ahead by wakeNow; until then the music gate, the noise gate and the
     * button-mode sleep check in listen are bypassed.
     */
    private volatile long manualUntil = 0;

    /**
     * Time of the last confirmed foreign playback; musicBlocks keeps the mic gated for 1500 ms
     * after it.
     */
    private volatile long lastMusic = 0;

    /**
     * busySeenSince is when othersBusy first turned true, used for the 700 ms debounce;
     * lastSpeakEnd is when afterSpeak last ran.
     */
    private volatile long busySeenSince = 0;
    private volatile long lastSpeakEnd = 0;

    /**
     * Player for speakGemini; stopped whenever speech is interrupted or times out.
     */
    private final GTts gt = new GTts();

    // Drops the mic when another app starts a call or media playback while we listen
    private final AudioManager.AudioPlaybackCallback playCb = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            // Acts only on a live session while idle, with the pause preference on and outside the
            // manual wake window; othersBusyConfirmed needs two callbacks at least 700 ms apart
            // that both see busy audio, so a single brief sound does not drop the mic.
            if (running && !speaking && !busy && listening
                    && Prefs.musicPause(AssistantService.this)
                    && System.currentTimeMillis() >= manualUntil
                    && othersBusyConfirmed()) {
                cancelRec();
                listening = false;
                // Unmutes the streams muted for listening so the other app's audio is not
                // silenced, then lets listen re-run its gates 100 ms later.
                muteBeeps(false);
                scheduleListen(100);
            }
        }
    };
    /**
     * True while the ear/call or music gate holds the mic; refreshBubble picks its colour from it.
     */
    private volatile boolean inMusic = false;

    /**
     * Loudest onRmsChanged level of the current session, reset to -10 by listen; rmsSeen says
     * whether any level arrived. Both feed the noise gate and the empty-cycle check.
     */
    private volatile float peakRms = -10;
    private volatile boolean rmsSeen = false;

    /**
     * Latest proximity state, tracked only on changes; earBusy gates the mic while it is true.
     */
    private volatile boolean earNear = false;

    private SensorManager sm;
    private SensorEventListener shakeL;
    private SensorEventListener proxL;
    private Sensor proxSensor;
    /**
     * firstShake is the first strong shake still waiting for a second; lastTrig is the last shake
     * wake, which starts a 3-second cooldown.
     */
    private long firstShake = 0;
    private long lastTrig = 0;

    /**
     * True from scheduleListen until listenR runs; the watchdog only queues a listen when this is
     * false.
     */
    private volatile boolean listenQueued = false;
    /**
     * A single shared Runnable so scheduleListen can remove an earlier queued listen; the flag is
     * cleared before listen runs because listen may queue itself again.
     */
    private final Runnable listenR = () -> {
        listenQueued = false;
        listen();
    };
    /**
     * listenSince marks the start of the current session for micStuck; busySince marks when busy
     * began for the two-minute watchdog limit.
     */
    private volatile long listenSince = 0;
    private volatile long busySince = 0;
    private volatile long lastRmsAt = 0;

    private volatile boolean beganSpeech = false;
    private volatile long speechBeganAt = 0;

    /**
     * Stamped by every recognizer callback that shows the session is alive.
     */
    private volatile long lastProgressAt = 0;

    /**
     * Non-zero only after onEndOfSpeech in the current session; micStuck then switches to a fixed
     * 60-second limit.
     */
    private volatile long endOfSpeechAt = 0;

    /**
     * Number of watchdog resets of stuck sessions in a row; it raises micStuck's limit and is
     * cleared by any error or result.
     */
    private volatile int zombieStreak = 0;

    /**
     * Consecutive network errors; onError backs off 3, 6, then 10 seconds, and it is cleared once
     * speech is heard or a result arrives.
     */
    private volatile int netErrStreak = 0;

    /**
     * lastHeardAt is the last sign of speech in the session; sessHeard says whether any speech or
     * partial result came in, which separates real silence from a deaf mic.
     */
    private volatile long lastHeardAt = 0;
    private volatile boolean sessHeard = false;

    /**
     * Silent sessions in a row that still saw loud input; at 4 the recognizer is recreated.
     */
    private volatile int emptyCycles = 0;

    /**
     * Static so diagLine can report without a live instance; saveDiag persists them, and diagBlock
     * holds the last reason listen could not start a session.
     */
    private static volatile int diagErr = -1;
    private static volatile long diagErrAt = 0;
    private static volatile int diagSessions = 0;
    private static volatile int diagEmpty = 0;
    private static volatile long diagResultAt = 0;
    private static volatile String diagBlock = "";
    private static final String DIAG_KEY = "mic_diag_v810";

    /**
     * Makes the wake beep play once per active period; it is cleared whenever a session starts
     * while inactive.
     */
    private volatile boolean awakeBeeped = false;
    /**
     * The single action awaiting consent; queue and confirm read and write it under pendingLock.
     */
    private volatile Pending pending;

    /**
     * An action held for a yes or no: the tool name and description are reported back through
     * noteOutcome, and t lets confirm reject anything older than 10 minutes while onHeard, say
     * and queue only treat it as live for 90 seconds.
     */
    private static final class Pending {
        final String tool;
        final String desc;
        final Callable<String> run;
        final long t = System.currentTimeMillis();

        Pending(String desc, Callable<String> run) {
            this("amal", desc, run);
        }

        Pending(String tool, String desc, Callable<String> run) {
            this.tool = tool;
            this.desc = desc;
            this.run = run;
        }
    }

    /**
     * Appends "desc => result" to the model history under the action's tool name; any failure is
     * swallowed so confirming still finishes.
     */
    private void noteOutcome(Pending p, String result) {
        try {
            if (gem != null) gem.noteToolResult(p.tool, p.desc + " => " + result);
        } catch (Exception ignored) {
        }
    }

    String queue(String desc, Callable<String> run) {
        return queue("amal", desc, run);
    }

    /**
     * Keeps at most one action waiting: with one still awaiting an answer it stores nothing and
     * returns text beginning "Error" that names the waiting description; an action unanswered for
     * 90 seconds is replaced. Otherwise it stores the action
     * and returns text asking for consent. The confirm button appears on the next say, which posts
     * onConfirm.
     */
    String queue(String tool, String desc, Callable<String> run) {
        synchronized (pendingLock) {
            if (awaitingAnswer()) {
                return "Error: pehle wala kaam abhi tasdeeq ke intezar mein hai (" + pending.desc
                        + "). Pehle user se us ka faisla (haan/nahi) lein — ye naya kaam abhi queue NAHI hua. "
                        + "User ko batayen ke pehle wala kaam pending hai.";
            }
            pending = new Pending(tool, desc, run);
        }
        return "TASDEEQ CHAHIYE: " + desc + ". User se poochein 'bhej doon? haan ya nahi'. " +
                "Tasdeeq ka button screen par aa gaya hai aur wo 'haan' bol bhi sakta hai.";
    }

    /**
     * Takes and clears pending in one locked step, so a button tap and a spoken yes arriving
     * together run the action at most once; with nothing pending it does nothing.
     */
    void confirm(boolean yes) {
        final Pending p;
        synchronized (pendingLock) {
            p = pending;
            pending = null;
        }
        if (p == null) return;

        if (!yes) {
            noteOutcome(p, "User ne tasdeeq NAHI ki — kaam mansookh ho gaya.");
            say("ٹھیک ہے، منسوخ کر دیا۔", true);
            return;
        }
        // The limit is 10 * 60_000 = 600,000 ms, so an action confirmed 11 minutes after queueing
        // is dropped and reported as not done.
        if (System.currentTimeMillis() - p.t > 10 * 60_000) {
            noteOutcome(p, "Tasdeeq ki muddat (10 minute) khatam ho gayi thi — kaam NAHI hua.");
            say("یہ بہت پرانی بات ہے، دوبارہ کہیں۔", true);
            return;
        }
        // busy is set before submitting so listen stays off while the action runs; the posted
        // result clears it and say then restarts listening.
        busy = true;
        busySince = System.currentTimeMillis();
        final ExecutorService ax = actionExec;
        ax.submit(() -> {
            String r;
            try {
                r = p.run.call();
            } catch (Exception e) {
                r = "Error: " + e.getMessage();
            }
            final String res = r;
            if (ax.isShutdown()) return;
            main.post(() -> {
                busy = false;
                noteOutcome(p, res);
                // A result starting with "Error", including the text built from a thrown
                // exception, is spoken with an error prefix.
                say(res.startsWith("Error") ? "خرابی: " + res : "ہو گیا۔ " + res, true);
            });
        });
    }

    private final Object pendingLock = new Object();

    /** An action queued under 90 seconds ago, which voice answers and the confirm button still reach. */
    private boolean awaitingAnswer() {
        final Pending p = pending;
        return p != null && System.currentTimeMillis() - p.t < 90_000;
    }

    /**
     * Whether muteBeeps currently has the system and notification streams muted.
     */
    private volatile boolean beepsMuted = false;

    /**
     * Set only when muteBeeps itself muted the music stream, so unmuting never unmutes a stream it
     * did not mute.
     */
    private volatile boolean musicMuted = false;

    /**
     * Set when the recognizer reports a permission error and RECORD_AUDIO really is not granted;
     * the watchdog then stops queueing listens, and nothing in this class clears it.
     */
    private volatile boolean micPermBlocked = false;

    private volatile boolean noVoiceWarned = false;

    /**
     * Both warnings are shown at most once per service instance.
     */
    private volatile boolean urduTtsWarned = false;

    /**
     * ttsReiniting stops reinitTts from overlapping; ttsRetryFor holds the speakId that already
     * triggered a reinit, so each utterance retries the engine at most once.
     */
    private volatile boolean ttsReiniting = false;
    private volatile int    ttsRetryFor   = -1;

    /**
     * Set by setPaused; listen refuses to start and the watchdog does not queue a listen while it
     * is true.
     */
    private volatile boolean paused = false;

    /**
     * Partial wake lock with a 3-hour timeout; the watchdog re-acquires it whenever it is no
     * longer held.
     */
    private PowerManager.WakeLock wl;

    /**
     * SEG_HOLD_MS is the quiet time after the last piece before a segment is sent; postponeSeg
     * stops extending once a segment is older than SEG_MAX_MS - 3000 = 9000 ms.
     */
    private static final long SEG_HOLD_MS = 3000;
    private static final long SEG_MAX_MS  = 12000;
    /**
     * State of the segment being collected: joined text, when its first piece arrived, the pending
     * send task and how many times that send has been deferred.
     */
    private String  segText;
    private long    segSince;
    private Runnable segFlush;
    private int     segTries;

    /**
     * Cancels and destroys the session and clears listening, so the next listen builds a new
     * recognizer; the watchdog uses it for stuck sessions.
     */
    private void resetMic() {
        listening = false;
        try {
            if (rec != null) {
                rec.cancel();
                rec.destroy();
            }
        } catch (Exception ignored) {
        }
        rec = null;
    }

    /**
     * Destroys without cancelling, for sessions that already ended in onError or onResults; listen
     * creates a new recognizer for each session after this.
     */
    private void destroyRec() {
        try {
            if (rec != null) rec.destroy();
        } catch (Exception ignored) {
        }
        rec = null;
    }

    /**
     * Maps the SpeechRecognizer error codes to readable names for diagLine; any other code becomes
     * "ERR_" plus the number.
     */
    private static String errName(int e) {
        switch (e) {
            case 6  : return "SPEECH_TIMEOUT";
            case 7  : return "NO_MATCH";
            case 8  : return "RECOGNIZER_BUSY";
            case 9  : return "PERMISSIONS";
            case 2  : return "NETWORK";
            case 4  : return "SERVER";
            case 1  : return "NETWORK_TIMEOUT";
            case 5  : return "CLIENT";
            case 3  : return "AUDIO";
            case 10 : return "TOO_MANY_REQUESTS";
            case 11 : return "SERVER_DISCONNECTED";
            case 12 : return "LANGUAGE_NOT_SUPPORTED";
            case 13 : return "LANGUAGE_UNAVAILABLE";
            default : return "ERR_" + e;
        }
    }

    /**
     * Persists the statics as err;errAt;sessions;empty;resultAt;block, the order diagLine parses;
     * failures are ignored because diagnostics must never break listening.
     */
    private void saveDiag() {
        try {
            Prefs.sp(this).edit()
                    .putString(DIAG_KEY, diagErr + ";" + diagErrAt + ";" + diagSessions
                            + ";" + diagEmpty + ";" + diagResultAt + ";" + diagBlock)
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Formats an epoch time as HH:mm:ss in the device time zone; zero or negative means never and
     * shows a dash.
     */
    private static String diagTime(long at) {
        if (at <= 0) return "—";
        return new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(at));
    }

    /**
     * Reports the in-memory figures, and only when all of them still hold their initial values, as
     * in a new process, falls back to the persisted string; a stored string with fewer than 5
     * fields is ignored, and the block text is optional.
     */
    static String diagLine(android.content.Context c) {
        int err = diagErr;
        int sess = diagSessions;
        int empty = diagEmpty;
        long errAt = diagErrAt;
        long resAt = diagResultAt;
        String block = diagBlock;
        if (err < 0 && errAt == 0 && sess == 0 && empty == 0 && resAt == 0
                && (block == null || block.isEmpty())) {
            try {
                String s = Prefs.sp(c).getString(DIAG_KEY, null);
                if (s != null) {
                    // The limit of 6 keeps any semicolons inside the block reason in the last
                    // field instead of splitting it.
                    String[] p = s.split(";", 6);
                    if (p.length >= 5) {
                        err = Integer.parseInt(p[0]);
                        errAt = Long.parseLong(p[1]);
                        sess = Integer.parseInt(p[2]);
                        empty = Integer.parseInt(p[3]);
                        resAt = Long.parseLong(p[4]);
                        if (p.length == 6) block = p[5];
                    }
                }
            } catch (Exception ignored) {
            }
        }
        StringBuilder b = new StringBuilder("\uD83C\uDFA4 آخری رپورٹ: ");
        if (err >= 0) b.append("خرابی ").append(errName(err)).append("(").append(err).append(") ")
                .append(diagTime(errAt));
        else b.append("خرابی: کوئی نہیں");
        b.append(" • نشستیں: ").append(sess);
        b.append(" • خالی چکر: ").append(empty);
        b.append(" • آخری نتیجہ: ").append(resAt > 0 ? diagTime(resAt) : "کبھی نہیں");
        if (block != null && !block.isEmpty()) b.append(" • آخری رکاوٹ: ").append(block);
        return b.toString();
    }

    /**
     * Writes preferences only when the reason changes, so a gate that repeats every few seconds
     * does not rewrite storage each time; null is stored as an empty string.
     */
    private void setBlock(String reason) {
        if (reason == null) reason = "";
        if (!reason.equals(diagBlock)) {
            diagBlock = reason;
            saveDiag();
        }
    }

    /**
     * Plays a 150 ms tone on the alarm stream, which muteBeeps never mutes, and releases the
     * generator after 500 ms so the tone can finish first.
     */
    private void wakeBeep() {
        try {
            final android.media.ToneGenerator tg = new android.media.ToneGenerator(
                    android.media.AudioManager.STREAM_ALARM, 55);
            tg.startTone(android.media.ToneGenerator.TONE_PROP_BEEP, 150);
            main.postDelayed(() -> {
                try {
                    tg.release();
                } catch (Exception ignored) {
                }
            }, 500);
        } catch (Exception ignored) {
        }
    }

    /**
     * Recognizer callbacks arrive on the main thread; the timestamps they stamp are what micStuck
     * and the watchdog use to judge whether a session is alive.
     */
    private final RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onReadyForSpeech(Bundle p) {
            lastRmsAt = System.currentTimeMillis();
            lastProgressAt = lastRmsAt;
        }

        @Override
        public void onBeginningOfSpeech() {
            lastRmsAt = System.currentTimeMillis();
            lastProgressAt = lastRmsAt;
            lastHeardAt = lastRmsAt;
            sessHeard = true;
            netErrStreak = 0;
            beganSpeech = true;
            speechBeganAt = lastRmsAt;
            // The user is still talking, so the held segment's send is pushed back.
            postponeSeg();
        }

        @Override
        public void onRmsChanged(float db) {
            rmsSeen = true;
            lastRmsAt = System.currentTimeMillis();
            lastProgressAt = lastRmsAt;
            if (db > peakRms) peakRms = db;
        }

        @Override
        public void onBufferReceived(byte[] b) {
        }

        @Override
        public void onEndOfSpeech() {
            lastProgressAt = System.currentTimeMillis();
            endOfSpeechAt = lastProgressAt;
            lastHeardAt = lastProgressAt;
        }

        @Override
        public void onPartialResults(Bundle b) {
            lastProgressAt = System.currentTimeMillis();
            lastHeardAt = lastProgressAt;
            sessHeard = true;
            netErrStreak = 0;
        }

        // Every error ends the session: listening is cleared, the code is recorded for diagnostics
        // and the recognizer destroyed, then the branches below choose a retry delay.
        @Override
        public void onError(int e) {
            listening = false;
            lastProgressAt = System.currentTimeMillis();
            zombieStreak = 0;
            diagErr = e;
            diagErrAt = lastProgressAt;
            saveDiag();
            destroyRec();
            if (!running) return;

            // A permission error while RECORD_AUDIO is granted is treated as transient and retried
            // after 3 seconds; otherwise micPermBlocked stops the loop and no listen is queued.
            if (e == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {

                    try {
                        if (rec != null) rec.destroy();
                    } catch (Exception ignored) {
                    }
                    rec = null;
                    scheduleListen(3000);
                    return;
                }
                micPermBlocked = true;
                setBlock("مائیک کی اجازت نہیں ہے");
                state("مائیک کی اجازت نہیں ہے — ایپ کی ترتیبات سے مائیک آن کریں");
                return;
            }

            // Network errors back off 3000, 6000, then 10000 ms, so the third in a row waits 10
            // seconds; the status text shows only when active or in the manual window so a
            // sleeping assistant stays quiet.
            if (e == SpeechRecognizer.ERROR_NETWORK
                    || e == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {

                netErrStreak++;
                postponeSeg();
                if (isActive() || System.currentTimeMillis() < manualUntil)
                    state("\uD83D\uDCF6 نیٹ سست ہے — دوبارہ کوشش کر رہا ہوں…");

                scheduleListen(netErrStreak >= 3 ? 10000
                        : netErrStreak == 2 ? 6000 : 3000);
                return;
            }

            // A silent result with no speech heard but a peak level above 2.5 means sound reached
            // the mic while the recognizer returned nothing; after 4 such sessions the counter
            // resets, and if active the user is told and the next session waits 3 seconds,
            // otherwise handling falls through.
            if (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                if (!sessHeard && rmsSeen && peakRms > 2.5f) {

                    emptyCycles++;
                    diagEmpty++;
                    if (emptyCycles >= 4) {
                        emptyCycles = 0;
                        try {
                            if (rec != null) rec.destroy();
                        } catch (Exception ignored) {
                        }
                        rec = null;
                        if (isActive() || System.currentTimeMillis() < manualUntil) {
                            state("\uD83C\uDFA4 مائیک سن نہیں رہا تھا — دوبارہ چلا دیا ہے، بولیں");
                            buzz();
                            scheduleListen(3000);
                            return;
                        }
                    }
                } else if (sessHeard) {
                    // A session that heard speech proves the mic works, so the empty run starts
                    // over.
                    emptyCycles = 0;
                }
            }

            // From here, silence errors retry after 1000 ms and others after 1500 ms, with at
            // least 3000 ms from the third consecutive error.
            errStreak++;

            // Silence does not postpone the held segment, so collected text is sent once the user
            // stops talking.
            if (e != SpeechRecognizer.ERROR_NO_MATCH && e != SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                postponeSeg();

            long d = (e == SpeechRecognizer.ERROR_NO_MATCH || e == SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    ? 1000 : 1500;
            if (errStreak >= 3) d = Math.max(d, 3000);

            // Busy and client errors drop the recognizer and retry after 1500 ms; the seventh
            // consecutive error resets the streak and waits 5000 ms.
            if (e == SpeechRecognizer.ERROR_RECOGNIZER_BUSY
                    || e == SpeechRecognizer.ERROR_CLIENT
                    || errStreak > 6) {
                try {
                    if (rec != null) rec.destroy();
                } catch (Exception ignored) {
                }
                rec = null;
                if (errStreak > 6) {
                    errStreak = 0;
                    d = 5000;
                } else {
                    d = 1500;
                }
            }
            scheduleListen(d);
        }

        @Override
        public void onResults(Bundle b) {
            listening = false;
            errStreak = 0;
            lastProgressAt = System.currentTimeMillis();
            lastHeardAt = lastProgressAt;
            emptyCycles = 0;
            zombieStreak = 0;
            netErrStreak = 0;
            diagResultAt = lastProgressAt;
            saveDiag();
            List<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            destroyRec();
            if (r == null || r.isEmpty()) {
                scheduleListen(250);
                return;
            }
            onHeard(r);
        }

        @Override
        public void onEvent(int e, Bundle b) {
        }
    };

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    /**
     * STOP stops the service; WAKE only wakes an already running service and never starts one; any
     * other start calls startFg every time but sets everything up only on the first start, while
     * running is still false.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && "WAKE".equals(intent.getAction())) {

            if (running) wakeNow();
            return START_STICKY;
        }
        startFg();
        if (running) return START_STICKY;
        running = true;
        inst = this;
        Prefs.setWasRunning(this, true);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ai:listen");
        // 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours; the watchdog renews it after that.
        wl.acquire(3 * 60 * 60 * 1000L);

        Prefs.setSilentMic(this, false);
        tools = new Tools(this);
        gem = new Gemini(this, tools);
        // The model history is loaded from the current chat so the conversation continues where it
        // left off.
        gem.loadHistory(ChatStore.messages(this, ChatStore.currentId(this)));
        muteBeeps(true);
        initTts();
        if (Prefs.bubble(this)) {
            bubble = new Bubble(this);
            bubble.show();
        }
        startShake();
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);
            // The callback is delivered on the main Handler, the same thread listen and the
            // recognizer callbacks use.
            am.registerAudioPlaybackCallback(playCb, main);
        } catch (Exception ignored) {
        }
        // The first session starts after 800 ms; beat is removed before posting so only one
        // watchdog chain ever runs.
        state(sleepText()); scheduleListen(800);
        main.removeCallbacks(beat);
        main.postDelayed(beat, 8000);
        return START_STICKY;
    }

    // Watchdog: recovers from stuck work, speech or recognizer sessions
    private final Runnable beat = new Runnable() {
        // The branches are exclusive and checked in order: stuck work, then stuck speech, then a
        // stuck session, then an idle loop with nothing queued.
        @Override
        public void run() {
            if (!running) return;
            try {
                long now = System.currentTimeMillis();

                try {
                    if (wl != null && !wl.isHeld()) wl.acquire(3 * 60 * 60 * 1000L);
                } catch (Exception ignored) {
                }

                // Work busy for over 2 * 60_000 ms has both executors shut down and replaced; ask
                // and confirm always submit through the fields, so later work uses the new ones,
                // and a task of a shut-down executor posts nothing.
                if (busy && busySince > 0 && now - busySince > 2 * 60_000) {
                    try {
                        exec.shutdownNow();
                        actionExec.shutdownNow();
                    } catch (Exception ignored) {
                    }
                    exec = Executors.newSingleThreadExecutor();
                    actionExec = Executors.newSingleThreadExecutor();
                    busy = false;
                    busySince = 0;
                    say("معذرت، کام میں دیر ہو گئی۔ دوبارہ کہیں۔", true);
                } else if (speaking && speakStart > 0 && now - speakStart > Math.max(90_000, speakGuardMs)) {

                    // Speech lasting over 90 seconds, or over say's length-based guard when that
                    // is longer, is stopped on both engines and finished
                    // through afterSpeak, which queues the next session.
                    gt.stop();
                    try {
                        tts.stop();
                    } catch (Exception ignored) {
                    }
                    afterSpeak();
                } else if (listening && listenSince > 0 && micStuck(now)) {

                    // The streak is raised before the reset so the next session gets a longer
                    // stuck limit from micStuck.
                    zombieStreak++;
                    resetMic();
                    if (isActive() || now < manualUntil) {
                        state("🎤 مائیک اٹک گیا تھا — دوبارہ چلا دیا ہے، بولیں");
                        buzz();
                    }
                    scheduleListen(200);
                } else if (!listening && !speaking && !busy && !paused
                        && !listenQueued && !micPermBlocked) {
                    scheduleListen(100);
                }
            } catch (Exception ignored) {
            }
            // Reposts itself every 8 seconds even after an exception; the chain ends only through
            // the running check or onDestroy removing all callbacks.
            main.postDelayed(this, 8000);
        }
    };

    // A session counts as stuck when nothing was heard for a while; the limit grows with repeated stalls
    private boolean micStuck(long now) {
        // After end of speech the session is only waiting for a result, so it is stuck once 60
        // seconds have passed since both the end of speech and the last sign of speech.
        if (endOfSpeechAt > 0) {
            return now - endOfSpeechAt > 60_000 && now - lastHeardAt > 60_000;
        }
        // Without any speech, the age of the session stands in for the last heard time.
        long listenSpoke = lastHeardAt > 0 ? lastHeardAt : listenSince;
        // With zombieStreak 0 and nothing heard, a session started at 0 s is stuck after 30 s;
        // after one reset the limit is 50 s, and from two on it is 75 s.
        long stale = zombieStreak >= 2 ? 75_000
                : zombieStreak == 1 ? 50_000 : 30_000;
        return now - listenSince > stale && now - listenSpoke > stale;
    }

    /**
     * Builds the ongoing notification with open, speak (WAKE) and close (STOP) actions; request
     * codes 1 and 2 keep the two service PendingIntents distinct, and the title shows the first
     * comma-separated wake name.
     */
    private void startFg() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel(CH, "اسسٹنٹ", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pStop = PendingIntent.getService(this, 1,
                new Intent(this, AssistantService.class).setAction("STOP"),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pWake = PendingIntent.getService(this, 2,
                new Intent(this, AssistantService.class).setAction("WAKE"),
                PendingIntent.FLAG_IMMUTABLE);
        String nm = Prefs.wake(this).split(",")[0].trim();
        if (nm.isEmpty()) nm = "Jarvis";
        Notification n = new Notification.Builder(this, CH)
                .setContentTitle("اسسٹنٹ چل رہا ہے")
                .setContentText("'" + nm + "' کہیں، یا 🎤 بٹن دبائیں")
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentIntent(pi)
                .addAction(android.R.drawable.ic_btn_speak_now, "🎤 بولیں", pWake)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "بند کریں", pStop)
                .setOngoing(true)
                .build();
        // On SDK 29 and above the microphone type is always declared, and location is added only
        // when fine location is granted.
        if (Build.VERSION.SDK_INT >= 29) {

            int types = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                types |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            }
            startForeground(NID, n, types);
        } else {
            startForeground(NID, n);
        }
    }

    @Override
    public void onDestroy() {
        // running and inst are cleared first so any runnable or callback already in flight exits
        // early; removeCallbacksAndMessages then drops beat, listenR, segment flushes and guard
        // timers.
        running = false;
        inst = null;
        Prefs.setWasRunning(this, false);
        main.removeCallbacksAndMessages(null);
        stopShake();
        stopProx();
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    getSystemService(Context.AUDIO_SERVICE);
            am.unregisterAudioPlaybackCallback(playCb);
        } catch (Exception ignored) {
        }
        gt.stop();
        ttsExec.shutdownNow();
        if (bubble != null) {
            bubble.hide();
            bubble = null;
        }
        cancelRec();
        try {
            if (rec != null) rec.destroy();
        } catch (Exception ignored) {
        }
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {
        }
        // Restores any streams muted for listening before the service goes away.
        muteBeeps(false);
        try {
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception ignored) {
        }
        exec.shutdownNow();
        actionExec.shutdownNow();
        state("بند ہے");
        super.onDestroy();
    }

    private boolean isActive() {
        return activeUntil == Long.MAX_VALUE
                || System.currentTimeMillis() < activeUntil;
    }

    /**
     * In button mode the window lasts activeSecs seconds; with wake by name it lasts idleMin
     * minutes, for example 5 gives now + 300,000 ms, and 0 or less means it never ends.
     */
    private void touch() {
        if (!Prefs.effectiveWakeByName(this)) {
            activeUntil = System.currentTimeMillis() + Prefs.activeSecs(this) * 1000L;
            return;
        }
        int mins = Prefs.idleMin(this);
        activeUntil = mins <= 0 ? Long.MAX_VALUE
                : System.currentTimeMillis() + mins * 60_000L;
    }

    private void goSleep() {
        activeUntil = 0;
        state(sleepText());
    }

    private String sleepText() {
        if (!Prefs.effectiveWakeByName(this))
            return "\uD83C\uDF19 مائیک بند ہے — تیرتا 🎤 بٹن دبائیں یا Volume Up دیر تک دبائیں";
        String nm = Prefs.wake(this).split(",")[0].trim();
        return "سو رہا ہوں — '" + (nm.isEmpty() ? "Jarvis" : nm) + "' کہہ کر جگائیں";
    }

    /**
     * Lower-cases the text and turns runs of whitespace and punctuation into single spaces, then
     * needs an exact whole-phrase match: "bas karo!" becomes "bas karo" and matches, but "bas karo
     * abhi" does not.
     */
    private static boolean isSleepPhrase(String s) {
        String t = s.trim().toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[\\s,.!?،۔\\-]+", " ").trim();
        final String[] k = {
                "بس", "بس کرو", "بس کر دو", "بس کردو", "سو جاؤ", "سو جا", "سو جاو",
                "ختم", "چپ", "خدا حافظ", "اللہ حافظ", "شکریہ بس", "اوکے بس",
                "bas", "bas karo", "bas kar do", "so jao", "so ja",
                "khatam", "chup", "sleep", "go to sleep",
                "stop listening", "thats all", "that's all", "ok bas"
        };
        for (String x : k) if (t.equals(x)) return true;
        return false;
    }

    /**
     * The UI update is posted only when a Ui is set, but the bubble refresh is always posted.
     */
    private void state(final String s) {
        final Ui u = ui;
        if (u != null) main.post(() -> u.onState(s));
        main.post(this::refreshBubble);
    }

    private void refreshBubble() {
        if (bubble == null) return;
        // The music gate colour takes priority over the active colour; otherwise the idle colour
        // is used.
        int c = inMusic ? 0xFFF59F00
                : isActive() ? 0xFF2EE6A6 : 0xFF5C6784;
        bubble.refresh(c, inMusic);
    }

    private void msg(final String role, final String text) {

        // Saved to ChatStore on the calling thread before the UI is notified on the main thread.
        ChatStore.add(this, role, text);
        final Ui u = ui;
        if (u != null) main.post(() -> u.onMsg(role, text));
    }

    private void setMute(android.media.AudioManager am, int s, boolean m) {
        try {
            am.setStreamMute(s, m);
        } catch (Exception ignored) {
        }
    }

    /**
     * Mutes only while the muteBeep preference is on, and does nothing when already in the
     * requested state, so an unmute still restores streams muted before the preference was
     * turned off; it
     * mutes the system and notification streams, and music as well only when muteMusic is on and
     * othersBusyQuiet finds no other playback or call.
     */
    private void muteBeeps(boolean m) {

        if (m && !Prefs.muteBeep(this)) return;
        if (m == beepsMuted) return;
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    getSystemService(AUDIO_SERVICE);
            setMute(am, android.media.AudioManager.STREAM_SYSTEM, m);
            setMute(am, android.media.AudioManager.STREAM_NOTIFICATION, m);

            if (m) {
                if (Prefs.muteMusic(this) && !othersBusyQuiet(am)) {
                    setMute(am, android.media.AudioManager.STREAM_MUSIC, true);
                    musicMuted = true;
                }
            } else if (musicMuted) {
                setMute(am, android.media.AudioManager.STREAM_MUSIC, false);
                musicMuted = false;
            }
        } catch (Exception ignored) {
        }
        // The flag follows the request even if muting threw, so an unmute is still attempted
        // later.
        beepsMuted = m;

        // A mute scheduled here is undone 30 seconds later if the streams are still muted then.
        if (m)
            main.postDelayed(() -> {
                if (beepsMuted) muteBeeps(false);
            }, 30_000);
    }

    /**
     * Counts as busy in any non-normal audio mode or while media, game or voice-call audio plays;
     * any failure answers false.
     */
    private boolean othersBusyQuiet(android.media.AudioManager am) {
        try {
            if (am.getMode() != android.media.AudioManager.MODE_NORMAL) return true;
            for (android.media.AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
                int u = c.getAudioAttributes().getUsage();
                if (u == android.media.AudioAttributes.USAGE_MEDIA
                        || u == android.media.AudioAttributes.USAGE_GAME
                        || u == android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * ttsReady is set only from the engine's init callback, so speech requested before init
     * finishes goes through the reinit path in speakSystem.
     */
    private void initTts() {
        ttsReady = false;
        tts = new TextToSpeech(this, status -> {
            ttsReady = (status == TextToSpeech.SUCCESS);
            if (ttsReady) setupTtsEngine();
        });
    }

    private void setupTtsEngine() {
        try {
            // Speech is played as media, and on SDK 29 and above other apps may capture it.
            AudioAttributes.Builder b = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH);
            if (Build.VERSION.SDK_INT >= 29)

                b.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
            tts.setAudioAttributes(b.build());
        } catch (Exception ignored) {
        }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(final String id) {
                // Only the last chunk, whose id ends in "L", ends speech, and only when its id
                // still matches the current speakId, so a late callback from an interrupted reply
                // is ignored.
                if (id == null || !id.endsWith("L")) return;
                main.post(() -> {
                    if (id.equals("s" + speakId + "L")) afterSpeak();
                });
            }

            @Override
            public void onError(final String id) {
                // An error on any chunk of the current utterance ends speech and marks the engine
                // not ready, so the next speakSystem reinitializes it.
                ttsReady = false;
                main.post(() -> {
                    if (id != null && id.startsWith("s" + speakId)) afterSpeak();
                });
            }
        });
    }

    /**
     * Runs one reinit at a time: a second call fails at once through onFail; the old engine is
     * shut down and both callbacks are posted to the main thread.
     */
    private void reinitTts(final Runnable onReady, final Runnable onFail) {
        if (ttsReiniting) {
            if (onFail != null) main.post(onFail);
            return;
        }
        ttsReiniting = true;
        ttsReady = false;
        try {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        } catch (Exception ignored) {
        }
        try {
            tts = new TextToSpeech(this, status -> {
                ttsReiniting = false;
                ttsReady = (status == TextToSpeech.SUCCESS);
                if (ttsReady) {
                    setupTtsEngine();
                    if (onReady != null) main.post(onReady);
                } else if (onFail != null) {
                    main.post(onFail);
                }
            });
        } catch (Exception e) {
            ttsReiniting = false;
            if (onFail != null) main.post(onFail);
        }
    }

    private void warnNoVoice() {
        if (!noVoiceWarned) {
            noVoiceWarned = true;
            msg("ai", "⚠️ فون کی آواز اس وقت نہیں چل رہی — جواب صرف لکھ کر دکھا رہا ہوں۔");
        }
    }

    /**
     * Safe to call more than once because the speaking flag guards it; the guard timer, watchdog
     * and engine callbacks may all reach it. The window is extended when active at speech start,
     * still active or an action awaits consent, so the user can answer without the wake name.
     */
    private void afterSpeak() {
        if (!speaking) return;
        speaking = false;
        lastSpeakEnd = System.currentTimeMillis();
        if (activeAtSpeak || isActive() || awaitingAnswer()) touch();
        if (running) scheduleListen(250);
    }

    /**
     * Checks for any character in the Unicode Arabic block, 0x0600 to 0x06FF, which covers Urdu
     * script.
     */
    private static boolean hasArabic(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0x0600 && c <= 0x06FF) return true;
        }
        return false;
    }

    void say(String text, boolean voice) {
        say(text, voice, true);
    }

    /**
     * announce and speakOnly post to the main thread so other threads can call them; speakOnly
     * speaks without adding the text to the chat.
     */
    void announce(String text) {
        main.post(() -> say(text, true, true));
    }

    void speakOnly(String text) {
        main.post(() -> say(text, true, false));
    }

    void say(final String text, final boolean voice, final boolean log) {
        if (log) msg("ai", text);

        // The GTts path needs the gemVoice preference and a keys string longer than 20 characters
        // after trimming.
        final boolean useGem = voice && Prefs.gemVoice(this)
                && Prefs.keys(this).trim().length() > 20;

        // Speech is tried when any engine could run, even an engine that is not yet ready, because
        // speakSystem reinitializes it; each new utterance raises speakId so callbacks from the
        // previous one are ignored.
        if (voice && (ttsReady || useGem || tts != null)) {
            speaking = true;
            activeAtSpeak = isActive();
            speakStart = System.currentTimeMillis();
            final int id = ++speakId;
            final java.util.List<String> parts = splitSpeech(text);
            int totalLen = 0;
            for (String p : parts) totalLen += p.length();

            // Fallback in case the engine never reports completion
            final long guardMs = 25_000 + totalLen * 130L;
            speakGuardMs = guardMs;
            main.postDelayed(() -> {
                if (speaking && id == speakId
                        && System.currentTimeMillis() - speakStart > guardMs - 500) {
                    afterSpeak();
                }
            }, guardMs);
            // The mic is cancelled so the assistant does not transcribe its own voice, and muted
            // streams are restored so the reply is audible.
            cancelRec();
            listening = false;
            muteBeeps(false);

            state("بول رہا ہوں…");
            if (useGem) speakGemini(parts, id);
            else speakSystem(parts, id);
        } else {
            // Without voice the warning is shown once and listening resumes after 300 ms.
            if (voice && !noVoiceWarned) {
                noVoiceWarned = true;
                msg("ai", "⚠️ آواز ابھی تیار نہیں — جواب صرف لکھ کر دکھا رہا ہوں۔");
            }
            scheduleListen(300);
        }

        // After every reply, an action queued under 90 seconds ago brings up the confirm button.
        final Pending p = pending;
        final Ui u = ui;
        if (p != null && u != null && System.currentTimeMillis() - p.t < 90_000)
            main.post(() -> u.onConfirm(p.desc));
    }

    // Splits text into sentence chunks; the first chunk is kept short so speech starts quickly
    private static java.util.List<String> splitSpeech(String text) {
        // Text is capped at 6000 characters and split after each sentence end, keeping the mark;
        // chunks grow to 110 characters for the first and 230 for the rest, and anything over 300
        // is cut at the last space at or before 280, or at 280 when that space lies before 100.
        if (text.length() > 6000) text = text.substring(0, 6000);

        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();

        for (String s : text.split("(?<=[۔.!?؟\\n])")) {
            if (cur.length() > 0
                    && cur.length() + s.length() > (out.isEmpty() ? 110 : 230)) {
                out.add(cur.toString().trim());
                cur.setLength(0);
            }
            cur.append(s);

            while (cur.length() > 300) {
                int cut = cur.lastIndexOf(" ", 280);
                if (cut < 100) cut = 280;
                out.add(cur.substring(0, cut).trim());
                cur.delete(0, cut);
            }
        }
        if (cur.toString().trim().length() > 0) out.add(cur.toString().trim());
        // Text that is only whitespace yields no chunks, so the original text is used as a single
        // chunk.
        if (out.isEmpty()) out.add(text);

        String first = out.get(0);
        // A first chunk over 110 characters is split at the last Arabic comma, comma or space at
        // or before 100 when it lies past 40; a space at 95 gives a 96-character chunk and the
        // rest becomes chunk 1.
        if (first.length() > 110) {
            int cut = Math.max(first.lastIndexOf("،", 100),
                    Math.max(first.lastIndexOf(",", 100),
                            first.lastIndexOf(" ", 100)));
            if (cut > 40) {
                out.set(0, first.substring(0, cut + 1).trim());
                out.add(1, first.substring(cut + 1).trim());
            }
        }
        return out;
    }

    private void speakSystem(final java.util.List<String> parts, final int id) {
        // An engine that is not ready is reinitialized once per utterance; if it is still not
        // ready on the second try, the reply stays text-only.
        if (!ttsReady) {
            if (ttsRetryFor == id) {

                warnNoVoice();
                afterSpeak();
                return;
            }
            ttsRetryFor = id;
            reinitTts(() -> {
                        if (id == speakId && speaking) speakSystem(parts, id);
                    },
                    () -> {
                        if (id == speakId) {
                            warnNoVoice();
                            afterSpeak();
                        }
                    });
            return;
        }
        for (int i = 0; i < parts.size(); i++) {
            String p = parts.get(i);

            boolean last = (i == parts.size() - 1);
            // Arabic-script chunks ask for ur-PK and fall back to hi-IN when that is unavailable,
            // warning once; other chunks use en-US.
            Locale loc = hasArabic(p) ? new Locale("ur", "PK") : Locale.US;
            if (tts.isLanguageAvailable(loc) < 0) {
                loc = hasArabic(p) ? new Locale("hi", "IN") : Locale.US;
                if (hasArabic(p) && !urduTtsWarned) {
                    urduTtsWarned = true;
                    msg("ai", "⚠️ اس فون میں اردو (ur-PK) آواز موجود نہیں — اس لیے اردو جواب ہندی آواز میں سنایا جا رہا ہے۔"
                            + " فون کی Settings > Text-to-speech میں Urdu آواز لگائیں تو آواز درست ہو جائے گی۔");
                }
            }
            tts.setLanguage(loc);
            // The first chunk flushes the engine queue and the rest are added; utterance 3 with
            // three chunks uses ids s3_0, s3_1 and s3L, which the progress listener matches.
            final int res = tts.speak(p, (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
                    new Bundle(), "s" + id + (last ? "L" : "_" + i));
            // Only the first chunk's return value is checked; a failure there gets one reinit
            // retry per utterance.
            if (i == 0 && res == TextToSpeech.ERROR) {
                if (ttsRetryFor != id) {
                    ttsRetryFor = id;
                    ttsReady = false;
                    reinitTts(() -> {
                                if (id == speakId && speaking) speakSystem(parts, id);
                            },
                            () -> {
                                if (id == speakId) {
                                    warnNoVoice();
                                    afterSpeak();
                                }
                            });
                } else {
                    warnNoVoice();
                    afterSpeak();
                }
                return;
            }
        }
    }

    /**
     * Single thread so synthesis and playback of one reply never overlap another.
     */
    private final ExecutorService ttsExec = Executors.newSingleThreadExecutor();

    private void speakGemini(final java.util.List<String> parts, final int id) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) sb.append(sb.length() > 0 ? " " : "").append(p);
        final String full = sb.toString();
        // Text over 350 characters always goes to the system engine.
        if (full.length() > 350) {
            speakSystem(parts, id);
            return;
        }
        try {
            ttsExec.submit(() -> {
                GTts.Audio a = synthSafe(full);
                // speakId and speaking are checked again after each blocking step, since wakeNow
                // or a newer say may have replaced this utterance; synthesis or playback failures
                // fall back to speakSystem on the main thread.
                if (id != speakId || !speaking) return;
                if (a == null) {
                    main.post(() -> {
                        if (id == speakId && speaking) speakSystem(parts, id);
                    });
                    return;
                }
                boolean done = gt.play(a);
                if (id != speakId || !speaking) return;
                if (!done) {
                    main.post(() -> {
                        if (id == speakId && speaking) speakSystem(parts, id);
                    });
                    return;
                }
                main.post(() -> {
                    if (id == speakId) afterSpeak();
                });
            });
        } catch (Exception e) {
            // A rejected submit, such as after ttsExec was shut down, falls back to the system
            // engine.
            speakSystem(parts, id);
        }
    }

    private GTts.Audio synthSafe(String full) {
        try {
            GTts.Audio a = GTts.synth(this, full, Prefs.voiceName(this));
            if (a == null) return null;
            // Length in seconds takes two bytes per sample at the given rate; 80 characters need
            // at least 80 / 40 = 2 seconds, so at 24,000 Hz under 96,000 bytes is rejected.
            double secs = a.pcm.length / 2.0 / a.rate;

            // Audio far too short for the text is treated as a failed synthesis
            if (full.length() > 25 && secs < full.length() / 40.0) return null;
            return a;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces any listen already queued, so the latest call's delay wins: scheduleListen(3000)
     * followed by scheduleListen(100) runs listen once, after 100 ms.
     */
    private void scheduleListen(long delay) {
        main.removeCallbacks(listenR);
        listenQueued = true;
        main.postDelayed(listenR, delay);
    }

    private boolean othersBusy() {
        android.media.AudioManager am = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
        if (am == null) return false;
        int mode;
        try {
            mode = am.getMode();
        } catch (Exception e) {
            return false;
        }
        // A call or ringtone counts as busy even while the assistant speaks; apart from that,
        // nothing counts while it speaks.
        if (mode == android.media.AudioManager.MODE_IN_CALL
                || mode == android.media.AudioManager.MODE_RINGTONE) return true;
        if (speaking) return false;

        // Communication mode counts only more than 4 seconds after the assistant's own speech
        // ended and only while a voice call stream is actually playing.
        if (mode == android.media.AudioManager.MODE_IN_COMMUNICATION
                && System.currentTimeMillis() - lastSpeakEnd > 4_000) {
            try {
                for (android.media.AudioPlaybackConfiguration c : am.getActivePlaybackConfigurations()) {
                    if (c.getAudioAttributes().getUsage()
                            == android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Debounces othersBusy: busy at 0 ms and 500 ms still answers false, busy again at 800 ms
     * answers true, and any not-busy call restarts the wait.
     */
    private boolean othersBusyConfirmed() {
        if (!othersBusy()) {
            busySeenSince = 0;
            return false;
        }
        long now = System.currentTimeMillis();
        if (busySeenSince == 0) {
            busySeenSince = now;
            return false;
        }
        return now - busySeenSince >= 700;
    }

    /**
     * Never blocks with the preference off or inside the manual window; within 600 ms after speech
     * ends it reports settling, so listen retries in 600 ms without showing the music state; after
     * confirmed playback it keeps blocking for 1500 ms.
     */
    private boolean musicBlocks() {
        if (!Prefs.musicPause(this)) return false;
        long now = System.currentTimeMillis();

        if (now < manualUntil) return false;

        if (!speaking && now - lastSpeakEnd < 600) {
            busySeenSince = 0;
            settling = true;
            return true;
        }
        if (othersBusyConfirmed()) {
            lastMusic = now;
            return true;
        }

        return now - lastMusic < 1500;
    }

    @SuppressWarnings("MissingPermission")
    private void buzz() {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (Exception ignored) {
        }
    }

    /**
     * Posted to the main thread: opens a 12-second manual window, wakes, and cuts off any reply by
     * clearing speaking and raising speakId so its callbacks and guard are ignored; while work
     * runs it only waits, since the reply's say restarts listening.
     */
    void wakeNow() {

        main.post(() -> {
            if (!running) return;
            manualUntil = System.currentTimeMillis() + 12_000;
            touch();
            buzz();
            if (speaking) {
                speaking = false;
                speakId++;
                gt.stop();
                try {
                    tts.stop();
                } catch (Exception ignored) {
                }
            }
            cancelRec();
            if (busy) return;
            state("سن رہا ہوں 🎤 — بولیں");
            scheduleListen(150);
        });
    }

    /**
     * True from a successful startListening until the session ends, is cancelled or is reset.
     */
    private volatile boolean listening = false;

    /**
     * Set by musicBlocks during the 600 ms after speech and consumed once by listen.
     */
    private volatile boolean settling = false;

    /**
     * Raised for every utterance and by wakeNow; callbacks compare against it to drop stale
     * speech.
     */
    private volatile int speakId = 0;

    /**
     * Always (re)starts the proximity listener, then replaces any earlier shake listener and
     * registers a new one only when the shake preference is on and an accelerometer exists.
     */
    private void startShake() {
        startProx();
        stopShake();
        if (!Prefs.shake(this)) return;
        try {
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor s = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (s == null) return;
            shakeL = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor x, int a) {
                }

                @Override
                public void onSensorChanged(SensorEvent e) {
                    // Acceleration magnitude in g: a reading of (0, 0, 29.43) gives 3.0, above the
                    // 2.7 threshold.
                    float g = (float) Math.sqrt(e.values[0] * e.values[0]
                            + e.values[1] * e.values[1]
                            + e.values[2] * e.values[2]) / 9.81f;
                    if (g < 2.7f) return;
                    long now = System.currentTimeMillis();
                    if (now - lastTrig < 3000) return;
                    // Two strong shakes in quick succession wake the assistant
                    if (now - firstShake > 120 && now - firstShake < 900) {

                        // The second shake must come 120 to 900 ms after the first, and a wake
                        // starts a 3-second cooldown; a shake outside that window becomes the new
                        // first shake.
                        lastTrig = now;
                        firstShake = 0;
                        wakeNow();
                    } else {
                        firstShake = now;
                    }
                }
            };
            sm.registerListener(shakeL, s, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception ignored) {
        }
    }

    private void startProx() {
        // Registers only once per service, so repeated startShake calls do not add listeners.
        if (proxL != null) return;
        try {
            SensorManager s = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (s == null) return;
            proxSensor = s.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            if (proxSensor == null) return;
            proxL = new SensorEventListener() {
                @Override
                public void onAccuracyChanged(Sensor x, int a) {
                }

                @Override
                public void onSensorChanged(SensorEvent e) {
                    // Near means any reading below the sensor's maximum range.
                    boolean near = e.values[0] < proxSensor.getMaximumRange();
                    if (near == earNear) return;
                    earNear = near;
                    // Bringing the phone close cancels the session and retries after 1.5 seconds,
                    // when listen's ear gate holds the mic.
                    if (near && listening) {

                        listening = false;
                        cancelRec();
                        scheduleListen(1500);
                    }
                }
            };
            s.registerListener(proxL, proxSensor, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) {
        }
    }

    private void stopProx() {
        try {
            if (proxL != null)
                ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(proxL);
        } catch (Exception ignored) {
        }
        proxL = null;
        earNear = false;
    }

    /**
     * Busy while the proximity sensor reads near or the audio mode is in a call; failure to read
     * the mode answers false.
     */
    private boolean earBusy() {
        if (earNear) return true;
        try {
            return ((android.media.AudioManager) getSystemService(AUDIO_SERVICE)).getMode()
                    == android.media.AudioManager.MODE_IN_CALL;
        } catch (Exception e) {
            return false;
        }
    }

    private void stopShake() {
        try {
            if (sm != null && shakeL != null) sm.unregisterListener(shakeL);
        } catch (Exception ignored) {
        }
        shakeL = null;
    }

    /**
     * Posted to the main thread: shows or hides the bubble per preferences and re-registers the
     * sensors.
     */
    void applySettings() {

        main.post(() -> {
            if (!running) return;
            if (Prefs.bubble(this)) {
                if (bubble == null) bubble = new Bubble(this);
                bubble.show();
            } else if (bubble != null) {
                bubble.hide();
                bubble = null;
            }
            startShake();
        });
    }

    /**
     * Ignored while busy so a reply in flight is not mixed into the new history; a pending action
     * is dropped without reporting any outcome.
     */
    void newChat() {
        if (busy) return;
        pending = null;
        ChatStore.newChat(this);
        if (gem != null) gem.resetHistory();
    }

    /**
     * Same rules as newChat, then loads the chosen chat's messages into the model history.
     */
    void openChat(String id) {
        if (busy) return;
        pending = null;
        ChatStore.open(this, id);
        if (gem != null) gem.loadHistory(ChatStore.messages(this, id));
    }

    /**
     * Pausing cancels the session and restores muted streams; resuming while running queues a
     * listen after 600 ms.
     */
    void setPaused(final boolean p) {
        main.post(() -> {
            paused = p;
            if (p) {
                cancelRec();
                listening = false;
                muteBeeps(false);
                state("⏸ ریکارڈنگ کے لیے رکا ہوا");
            } else if (running) {
                scheduleListen(600);
            }
        });
    }

    // Collects consecutive utterances and sends them together after a short pause
    private boolean holdSegment(String text) {
        // segSince is set only for the first piece; each new piece resets the deferral count and
        // restarts the 3-second timer.
        if (segText == null) segSince = System.currentTimeMillis();
        segText = SegJoin.join(segText, text);
        segTries = 0;
        if (segFlush != null) main.removeCallbacks(segFlush);
        segFlush = () -> {
            if (segText == null) return;

            // While busy or speaking the send waits 1 second at a time, up to 5 times, then goes
            // ahead anyway.
            if ((busy || speaking) && segTries++ < 5) {
                main.postDelayed(segFlush, 1000);
                return;
            }
            String q = segText;
            segText = null;
            segFlush = null;
            if (running && !q.trim().isEmpty()) ask(q, true);
        };
        main.postDelayed(segFlush, SEG_HOLD_MS);
        state("\uD83C\uDFA4 " + segText);
        // Relistens almost at once to catch the rest of what the user is saying.
        scheduleListen(120);
        return true;
    }

    private void postponeSeg() {
        if (segText == null || segFlush == null) return;
        // A segment started at 0 s is no longer extended after 9 s, so steady talk or network
        // errors cannot hold it forever.
        if (System.currentTimeMillis() - segSince > SEG_MAX_MS - 3000) return;
        main.removeCallbacks(segFlush);
        main.postDelayed(segFlush, SEG_HOLD_MS);
    }

    private void clearSeg() {
        segText = null;
        segSince = 0;
        if (segFlush != null) {
            main.removeCallbacks(segFlush);
            segFlush = null;
        }
    }

    /**
     * Cancels the session but keeps the recognizer for reuse.
     */
    private void cancelRec() {
        try {
            if (rec != null) rec.cancel();
        } catch (Exception ignored) {
        }
    }

    private void listen() {
        // Busy, speaking and paused return without queueing a retry; afterSpeak, the reply's say,
        // setPaused or the watchdog starts the loop again.
        if (!running || speaking || busy || paused) {
            if (!running) setBlock("سروس بند ہے");
            else if (paused) setBlock("ریکارڈنگ کے لیے رکا ہوا");
            else if (speaking) setBlock("بول رہا ہے");
            else setBlock("کام چل رہا ہے");
            return;
        }

        // In button mode, listening only happens while active, inside the manual window or while
        // an action awaits consent; otherwise the mic is switched off.
        if (!Prefs.effectiveWakeByName(this) && !isActive()
                && System.currentTimeMillis() >= manualUntil
                && !awaitingAnswer()) {
            listening = false;
            cancelRec();
            muteBeeps(false);
            inMusic = false;
            setBlock("بٹن موڈ — مائیک بند ہے");
            state(sleepText());
            return;
        }

        // The ear/call gate retries every 1.5 seconds and the music gate every 2.5 seconds, both
        // showing why the mic is held.
        if (earBusy()) {
            inMusic = true;
            muteBeeps(false);
            cancelRec();
            setBlock("کان/کال گیٹ");
            state("\uD83D\uDCDE فون کان کے پاس / کال موڈ میں ہے — مائیک رکا ہوا ہے");
            scheduleListen(1500);
            return;
        }
        if (musicBlocks()) {
            if (settling) {
                settling = false;
                scheduleListen(600);
                return;
            }
            inMusic = true;
            muteBeeps(false);
            cancelRec();
            setBlock("میوزک گیٹ");
            state("\uD83C\uDFB5 موسیقی چل رہی ہے — مائیک رکا ہوا ہے (بولنے کے لیے تیرتا 🎤 یا Volume Up دیر تک دبائیں)");
            scheduleListen(2500);
            return;
        }
        inMusic = false;
        // Per-session statistics are reset here so the noise gate, empty-cycle check and micStuck
        // see only this session.
        peakRms = -10;
        rmsSeen = false;
        beganSpeech = false;
        speechBeganAt = 0;
        lastProgressAt = System.currentTimeMillis();
        endOfSpeechAt = 0;
        lastHeardAt = 0;
        sessHeard = false;
        try {
            if (rec == null) {
                // Without a recognition service the loop keeps checking every 15 seconds.
                if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                    setBlock("پہچان سروس نہیں ملی");
                    state("آواز پہچاننے والی سروس نہیں ملی (Google app چاہیے)");
                    scheduleListen(15_000);
                    return;
                }
                rec = SpeechRecognizer.createSpeechRecognizer(this);
                rec.setRecognitionListener(listener);
            }
            Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            it.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Prefs.lang(this));
            it.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            it.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            it.putExtra("calling_package", getPackageName());

            // Both silence lengths are 5000 ms, letting the user pause longer before the session
            // ends.
            it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000L);
            it.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000L);

            // Streams are muted right before each session starts; every path that stops listening
            // or speaks unmutes them.
            muteBeeps(true);
            diagSessions++;
            saveDiag();
            rec.startListening(it);
            listening = true;
            setBlock("");
            // The wake beep plays once per active period, and sleeping rearms it.
            if (isActive()) {
                if (!awakeBeeped) {
                    awakeBeeped = true;
                    wakeBeep();
                }
            } else {
                awakeBeeped = false;
            }
            listenSince = System.currentTimeMillis();
            lastRmsAt = listenSince;
            lastProgressAt = listenSince;
            state(isActive() ? "جاگ رہا ہوں ✅ — حکم دیں" : sleepText());
        } catch (Exception e) {
            // The exception class is recorded, the recognizer discarded and the session retried
            // after 2 seconds.
            setBlock("startListening ناکام (" + e.getClass().getSimpleName() + ")");
            try {
                if (rec != null) rec.destroy();
            } catch (Exception ignored) {
            }
            rec = null;
            scheduleListen(2000);
        }
    }

    /**
     * Wake names come from the preference, split on comma, Arabic comma or newline and quoted
     * literally, with an optional greeting word before them and jarvis as fallback; the pattern is
     * not anchored, so "ok hey jarvis open camera" matches "hey jarvis". It is rebuilt on each
     * call so preference changes apply at once.
     */
    private Pattern wakePattern() {
        StringBuilder names = new StringBuilder();
        for (String n : Prefs.wake(this).split("[,،\\n]")) {
            n = n.trim();
            if (n.isEmpty()) continue;
            if (names.length() > 0) names.append('|');
            names.append(Pattern.quote(n));
        }
        if (names.length() == 0) names.append("jarvis");
        return Pattern.compile(
                "(?:(?:hey|hi|ہے|اے|اوے)\\s+)?(?:" + names + ")",
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private static boolean isYes(String s) {
        return confirmMatch(s, new String[]{
                "haan", "han", "ha", "yes", "ok", "okay", "theek", "thik",
                "kar do", "bhej do", "bhejo", "send", "ji",
                "جی", "ہاں", "ٹھیک", "کر دو", "کردو", "بھیج دو", "بھیجو", "ہاں جی"
        });
    }

    private static boolean isNo(String s) {
        return confirmMatch(s, new String[]{
                "nahi", "nahin", "no", "cancel", "mat", "ruk",
                "نہیں", "نا", "رک", "منسوخ", "مت"
        });
    }

    /**
     * Matches when the whole heard text or its first word equals an entry: "haan bhej do" matches
     * through "haan", while multi-word entries like "kar do" match only when the whole text is
     * that phrase.
     */
    private static boolean confirmMatch(String heard, String[] words) {
        String h = heard.trim().toLowerCase(java.util.Locale.ROOT);
        if (h.isEmpty()) return false;
        String first = h.split("\\s+")[0];
        for (String w : words) {
            String wl = w.trim().toLowerCase(java.util.Locale.ROOT);
            if (h.equals(wl)) return true;
            if (first.equals(wl)) return true;
        }
        return false;
    }

    private void onHeard(List<String> hyps) {
        // Within 90 seconds of queueing, each hypothesis is checked for yes before no, and the
        // first match decides; later answers are handled as ordinary speech.
        if (awaitingAnswer()) {
            for (String h : hyps) {
                if (isYes(h)) {
                    msg("user", h);
                    confirm(true);
                    return;
                }
                if (isNo(h)) {
                    msg("user", h);
                    confirm(false);
                    return;
                }
            }
        }

        float noiseGate = Prefs.rmsThreshold(this);
        // The noise gate applies only with a positive threshold, a measured level, no pending
        // action and outside the manual window: threshold 5 with a peak of 3.2 ignores the speech.
        if (noiseGate > 0 && rmsSeen && !awaitingAnswer()
                && System.currentTimeMillis() >= manualUntil
                && peakRms < noiseGate) {
            state("\uD83D\uDD07 دور کی آواز نظرانداز کی (لیول "
                    + String.format(java.util.Locale.US, "%.1f", peakRms)
                    + " < " + noiseGate + ")");
            scheduleListen(500);
            return;
        }
        Pattern wp = wakePattern();
        String raw = hyps.get(0);
        String cmd = null;
        // The first hypothesis containing a wake name wins, and the command is whatever follows it
        // with leading punctuation removed: "Jarvis, torch on" gives "torch on".
        for (String h : hyps) {
            Matcher m = wp.matcher(h);
            if (m.find()) {
                raw = h;
                cmd = h.substring(m.end())
                        .replaceFirst("^[\\s,.!?،۔\\-]+", "")
                        .trim();
                break;
            }
        }
        // Speech without the wake name counts only while active, and then the top hypothesis is
        // used.
        if (cmd == null) {
            if (!isActive()) {
                scheduleListen(200);
                return;
            }
            cmd = raw.trim();
        }
        // The name alone leaves under 2 characters; the window is extended and the user is
        // prompted.
        if (cmd.length() < 2) {

            touch();
            say("جی؟", true);
            return;
        }
        if (isSleepPhrase(cmd)) {
            clearSeg();
            msg("user", cmd);
            goSleep();
            say("ٹھیک ہے۔ جب ضرورت ہو نام لے کر پکاریں۔", true);
            return;
        }
        touch();

        // Quick commands are answered at once and never batched into a segment.
        String quick = quick(cmd);
        if (quick != null) {
            msg("user", cmd);
            say(quick, true);
            return;
        }

        if (holdSegment(cmd)) return;
        ask(cmd, true);
    }

    // Handles torch, volume and time requests locally without the model
    private String quick(String raw) {
        // Text is lower-cased with punctuation turned into spaces; torch and volume need fewer
        // than 40 characters and time fewer than 30, so longer sentences go to the model.
        String t = raw.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[\\s۔،,.!?؟]+", " ").trim();
        try {

            if ((t.contains("ٹارچ") || t.contains("torch") || t.contains("flashlight")
                    || t.contains("فلیش لائٹ") || t.contains("ٹورچ")) && t.length() < 40) {
                // " on" and " off" need a leading space so they match as separate words; when both
                // appear, off wins.
                boolean off = t.contains("بند") || t.contains(" off") || t.contains("بجھا")
                        || t.contains("آف");
                boolean on = t.contains("آن") || t.contains(" on") || t.contains("جلا")
                        || t.contains("چلا") || t.contains("کھول");
                if (off || on) {
                    String r = tools.exec("torch", new org.json.JSONObject().put("on", !off));
                    return r.startsWith("Error") ? "ٹارچ نہیں چلی۔"
                            : off ? "ٹارچ بند کر دی۔" : "ٹارچ جلا دی۔";
                }
            }

            if ((t.contains("آواز") || t.contains("وولیم") || t.contains("والیوم")
                    || t.contains("volume")) && t.length() < 40) {
                android.media.AudioManager am = (android.media.AudioManager)
                        getSystemService(AUDIO_SERVICE);
                int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
                int cur = am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                int set;
                // Steps are a fifth of the maximum, at least 1: with max 15 and current 9, turning
                // down gives 9 - 3 = 6, reported as 40 percent.
                if (t.contains("فل") || t.contains("پوری") || t.contains("سو فیصد")
                        || t.contains("100") || t.contains("max") || t.contains("زیادہ سے زیادہ"))
                    set = max;
                else if (t.contains("کم") || t.contains("دھیمی") || t.contains("low"))
                    set = Math.max(0, cur - Math.max(1, max / 5));
                else if (t.contains("بڑھا") || t.contains("تیز") || t.contains("اونچی"))
                    set = Math.min(max, cur + Math.max(1, max / 5));
                else if (t.contains("بند") || t.contains("mute"))
                    set = 0;
                else set = -1;
                if (set >= 0) {
                    am.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, set,
                            android.media.AudioManager.FLAG_SHOW_UI);
                    return "آواز " + (Math.round(set * 100f / max)) + " فیصد کر دی۔";
                }
            }

            if ((t.contains("کیا وقت") || t.contains("وقت کیا") || t.contains("ٹائم کیا")
                    || t.contains("کتنے بجے") || t.contains("time kya")
                    || t.contains("what time")) && t.length() < 30) {
                java.util.Calendar c = java.util.Calendar.getInstance();
                int h = c.get(java.util.Calendar.HOUR_OF_DAY), mnt = c.get(java.util.Calendar.MINUTE);
                int h12 = h % 12 == 0 ? 12 : h % 12;
                // Hours below 4 and from 19 get the first and last period words, and the rest
                // split at 12 and 16; 14:05 gives 2 with the third period word.
                String per = h < 4 ? "رات" : h < 12 ? "صبح" : h < 16 ? "دوپہر" : h < 19 ? "شام" : "رات";
                return "اس وقت " + per + " کے " + h12 + " بج کر " + mnt + " منٹ ہوئے ہیں۔";
            }
        } catch (Exception ignored) {
        }
        // Any exception, as well as no match, returns null so the request goes on to the model.
        return null;
    }

    void ask(final String q, final boolean voice) {
        ask(q, voice, null, q);
    }

    /**
     * Clears any held segment and logs shownAs, which may differ from q; Offline is tried only
     * without attachments and its answers go to the activity log, otherwise gem.chat answers. Any
     * exception becomes the reply, and say on the main thread clears busy and restarts listening.
     */
    void ask(final String q, final boolean voice, final java.util.List<Gemini.Att> atts,
             final String shownAs) {
        clearSeg();
        msg("user", shownAs);
        busy = true;
        busySince = System.currentTimeMillis();
        listening = false;
        cancelRec();
        muteBeeps(false);
        state("سوچ رہا ہوں…");
        final ExecutorService ex = exec;
        ex.submit(() -> {
            String reply;
            try {
                reply = (atts == null) ? Offline.tryHandle(this, tools, q) : null;
                if (reply != null) {
                    try {
                        Db.get(this).logActivity("فوری حکم", q, reply);
                    } catch (Exception ignored) {
                    }
                } else {
                    reply = gem.chat(q, atts);
                }
            } catch (Exception e) {
                reply = "خرابی: " + e.getMessage();
            }
            final String out = reply;
            if (ex.isShutdown()) return;
            main.post(() -> {
                busy = false;
                say(out, voice);
            });
        });
    }

    /**
     * True only when the engine is ready and reports ur-PK at least LANG_AVAILABLE; any failure
     * answers false.
     */
    boolean ttsUrdu() {
        try {
            if (tts != null && ttsReady)
                return tts.isLanguageAvailable(new Locale("ur", "PK"))
                        >= android.speech.tts.TextToSpeech.LANG_AVAILABLE;
        } catch (Exception ignored) {
        }
        return false;
    }

    Tools tools() {
        return tools;
    }

    void awaitCommand() {
        wakeNow();
    }
}
