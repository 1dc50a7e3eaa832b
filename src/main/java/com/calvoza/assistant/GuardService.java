/*
 * Anti-theft guard and Telegram control, one foreground service. The guard arms 10 seconds after
 * it is switched on and watches the accelerometer: a jerk well above walking (its size set by
 * guard_lvl) sounds a loud siren on the alarm stream and sends the place to the linked Telegram
 * chat. The Telegram part long-polls the user's bot (tg_token): "/start <tg_code>" links a chat,
 * after which only that chat is answered (/status, /location, /ring, /stop).
 */
package com.calvoza.assistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Runs as one foreground service. Sensor callbacks and lifecycle calls arrive on the main thread,
 * while Telegram polling runs on its own thread and alerts go out on short-lived threads.
 */
public class GuardService extends Service implements SensorEventListener {
    /**
     * Set in onCreate and cleared in onDestroy. sync uses it to reload a running service instead
     * of starting a second one, and poll stops looping once it no longer points at its own
     * service.
     */
    static volatile GuardService inst;
    /** Jerk beyond gravity, in m/s², for guard_lvl 0 (most sensitive), 1 and 2. */
    private static final float[] JERK = {12f, 18f, 25f};

    private SensorManager sm;
    private boolean listening;
    /**
     * elapsedRealtime deadline; readings before it are ignored, so the phone can be put down in
     * the 10 seconds after arming.
     */
    private long armedAt;
    /**
     * Stays at the guard_lvl 1 threshold until reload reads the setting.
     */
    private float jerk = JERK[1];
    private MediaPlayer siren;
    /**
     * Alarm-stream volume saved before the siren raised it; -1 means nothing is saved.
     */
    private int oldVol = -1;
    /**
     * Null whenever no Telegram polling thread is running.
     */
    private Thread poller;

    static boolean armed(Context c) { return Prefs.sp(c).getBoolean("guard_on", false); }

    /**
     * Telegram counts only when it is switched on and a token is stored; tg_on with an empty token
     * does not keep the service alive.
     */
    private static boolean wanted(Context c) {
        SharedPreferences sp = Prefs.sp(c);
        return sp.getBoolean("guard_on", false) || (sp.getBoolean("tg_on", false) && !sp.getString("tg_token", "").isEmpty());
    }

    /** Runs the service while the guard or Telegram is on, stops it otherwise; a running one reloads its settings. */
    static void sync(Context c) {
        // Any failure, for example the system refusing a foreground start, is swallowed so callers
        // never see it.
        try {
            Intent it = new Intent(c, GuardService.class);
            if (wanted(c)) {
                if (inst != null) inst.reload(); else c.startForegroundService(it);
            } else c.stopService(it);
        } catch (Exception ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Low importance keeps the ongoing notification silent; creating a channel that already
        // exists again does no harm.
        nm.createNotificationChannel(new NotificationChannel("guard", "Guard", NotificationManager.IMPORTANCE_LOW));
        Notification n = new Notification.Builder(this, "guard").setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("🚨 حفاظت چالو ہے").setContentText("چوری الارم / ٹیلیگرام").setOngoing(true).build();
        // Foreground status is taken before reload starts the sensor and poller; 41 is the
        // notification id.
        startForeground(41, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        inst = this;
        reload();
    }

    /**
     * START_STICKY has the system recreate the service after it is killed. The intent is not used,
     * because onCreate reads every setting from preferences again.
     */
    @Override public int onStartCommand(Intent i, int f, int id) { return START_STICKY; }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        inst = null;
        if (listening) { sm.unregisterListener(this); listening = false; }
        stopSiren();
        // Interrupting ends a sleeping poller at once; one blocked in a request exits after that
        // request returns, because inst is already null.
        if (poller != null) poller.interrupt();
        poller = null;
        super.onDestroy();
    }

    /** Applies the current settings: the accelerometer while the guard is on, the bot while Telegram is. */
    void reload() {
        SharedPreferences sp = Prefs.sp(this);
        // Also reached from onCreate, for example after a sticky restart when both features have
        // since been switched off.
        if (!wanted(this)) { stopSelf(); return; }
        // Out-of-range levels are clamped: guard_lvl 5 gives index 2 (25 m/s²), and -1 gives index
        // 0 (12 m/s²).
        jerk = JERK[Math.max(0, Math.min(2, sp.getInt("guard_lvl", 1)))];
        if (sp.getBoolean("guard_on", false)) {
            if (!listening) {
                sm = (SensorManager) getSystemService(SENSOR_SERVICE);
                Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                // armedAt is reset only when the listener is newly registered, so each switch-on
                // gets a fresh 10-second delay. Without an accelerometer, listening stays false
                // and the guard never fires.
                if (acc != null) { sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_GAME); listening = true; armedAt = SystemClock.elapsedRealtime() + 10_000; }
            }
        } else if (listening) { sm.unregisterListener(this); listening = false; }
        boolean tg = sp.getBoolean("tg_on", false) && !sp.getString("tg_token", "").isEmpty();
        // A new thread is started each time Telegram is switched on; switching it off only
        // interrupts the old one.
        if (tg && poller == null) { poller = new Thread(this::poll); poller.start(); }
        else if (!tg && poller != null) { poller.interrupt(); poller = null; }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        // Shakes are ignored while the siren plays, so one theft raises one alert; after stopSiren
        // the guard reacts again at once, with no new delay.
        if (SystemClock.elapsedRealtime() < armedAt || siren != null) return;
        float x = e.values[0], y = e.values[1], z = e.values[2];
        // At rest the magnitude is close to 9.81, so beyond is close to 0. A magnitude of 30 gives
        // about 20.2, which fires at levels 0 and 1 but not at level 2 (25). Free fall (magnitude
        // 0) gives 9.81, which is below every level.
        float beyond = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        if (beyond < jerk) return;
        ring();
        long chat = Prefs.sp(this).getLong("tg_chat", 0);
        // Only when a chat is linked (0 means none). The lookup and network calls run on a new
        // thread so the sensor thread does not block.
        if (chat != 0) new Thread(() -> sendPlace(chat, "🚨 فون جھٹکا گیا ہے! سائرن بج رہا ہے۔")).start();
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /** The loud siren: alarm stream at full volume, looping, with vibration. */
    void ring() {
        // A second call does nothing, so oldVol keeps the volume from before the first siren.
        if (siren != null) return;
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            oldVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when no alarm sound is set.
            if (u == null) u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(this, u);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // siren is set only after start succeeds, so a failed setup leaves sirenOn false and
            // lets the sensor trigger again.
            siren = mp;
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 300}, 0));
        } catch (Exception ignored) {}
    }

    boolean sirenOn() { return siren != null; }

    /**
     * Releases the player, cancels vibration, then restores the saved alarm volume. Each step is
     * guarded, so one failure does not skip the others.
     */
    void stopSiren() {
        if (siren == null) return;
        try { siren.stop(); siren.release(); } catch (Exception ignored) {}
        siren = null;
        try { ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel(); } catch (Exception ignored) {}
        try { if (oldVol >= 0) ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, oldVol, 0); } catch (Exception ignored) {}
        oldVol = -1;
    }

    // ---- Telegram ----
    private String api(String method) {
        // The JVM property telegram.base can replace the default Bot API host. The token is read
        // on every call, so a changed token takes effect on the next request.
        return System.getProperty("telegram.base", "https://api.telegram.org") + "/bot" + Prefs.sp(this).getString("tg_token", "") + "/" + method;
    }

    private void say(long chat, String text) {
        // The text is URL-encoded as UTF-8 so the Urdu text and newlines survive the query string;
        // send failures are dropped.
        try { Net.get(api("sendMessage") + "?chat_id=" + chat + "&text=" + URLEncoder.encode(text, "UTF-8"), 15000); } catch (Exception ignored) {}
    }

    private void sendPlace(long chat, String head) {
        // When no fresh fix is available, the last logged place is sent as text. Otherwise a maps
        // link is sent, followed by a native Telegram location pin.
        Location l = Safety.fix(this);
        if (l == null) { say(chat, head + "\n" + Safety.locText(Safety.lastLogged(this))); return; }
        say(chat, head + "\nhttps://maps.google.com/?q=" + l.getLatitude() + "," + l.getLongitude());
        try { Net.get(api("sendLocation") + "?chat_id=" + chat + "&latitude=" + l.getLatitude() + "&longitude=" + l.getLongitude(), 15000); } catch (Exception ignored) {}
    }

    private void poll() {
        // Starting at 0 fetches every pending update. Each later request passes the last update_id
        // plus one, which tells Telegram the earlier ones were handled.
        long offset = 0;
        while (!Thread.currentThread().isInterrupted() && inst == this) {
            try {
                // timeout=25 makes Telegram hold the request up to 25 seconds when there are no
                // updates; the 35000 given to Net.get is longer than that wait.
                JSONArray res = new JSONObject(Net.get(api("getUpdates") + "?timeout=25&offset=" + offset, 35000)).optJSONArray("result");
                for (int i = 0; res != null && i < res.length(); i++) {
                    JSONObject u = res.getJSONObject(i);
                    offset = u.getLong("update_id") + 1;
                    JSONObject m = u.optJSONObject("message");
                    // Updates that are not messages, or have no chat, still move the offset
                    // forward but are otherwise ignored.
                    if (m != null && m.optJSONObject("chat") != null) command(m.getJSONObject("chat").getLong("id"), m.optString("text", "").trim());
                }
            } catch (Exception e) {
                // Any network or JSON failure waits 5 seconds before retrying; an interrupt during
                // that wait ends the thread.
                try { Thread.sleep(5000); } catch (InterruptedException ie) { return; }
            }
        }
    }

    void command(long chat, String text) {
        SharedPreferences sp = Prefs.sp(this);
        // Only the first word counts, lowercased: "/Status now" becomes "/status".
        String cmd = text.split("\\s+")[0].toLowerCase(java.util.Locale.ROOT);
        if (cmd.equals("/start")) {
            String code = sp.getString("tg_code", "");
            // "/start" is six characters, so substring(6) is whatever follows it. "/start 4821"
            // with tg_code "4821" links that chat. An empty code never links anything, and a later
            // correct /start from another chat replaces the linked one.
            if (!code.isEmpty() && text.substring(6).trim().equals(code)) {
                sp.edit().putLong("tg_chat", chat).apply();
                say(chat, "✅ جڑ گیا۔ /status بیٹری، /location لوکیشن، /ring فون بجاؤ، /stop بند۔");
            }
            return;
        }
        // Every command other than /start is answered only for the linked chat; unlinked chats get
        // no reply.
        if (chat == 0 || chat != sp.getLong("tg_chat", 0)) return;
        switch (cmd) {
            case "/status": say(chat, "🔋 بیٹری " + Safety.battery(this) + "٪" + (armed(this) ? "، چوری الارم چالو" : "")); break;
            case "/location": sendPlace(chat, "📍 فون یہاں ہے:"); break;
            case "/ring": ring(); say(chat, "🔔 فون بج رہا ہے۔ بند کرنے کو /stop"); break;
            // Besides the siren, this also calls Extras.stopFind, so one command silences both.
            case "/stop": stopSiren(); Extras.stopFind(); say(chat, "🔕 بند کر دیا۔"); break;
            default: say(chat, "/status, /location, /ring, /stop");
        }
    }
}
