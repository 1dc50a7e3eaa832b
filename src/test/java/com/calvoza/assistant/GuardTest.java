/*
 * Exercises background features through broadcasts and services. A prayer alarm posts a
 * notification and speaks the takbeer. The morning brief is armed from the prayer screen and later
 * posted. GuardService sounds its siren on a hard shake, and its Telegram bot is linked and asked
 * for status through the server at Stubs.base(). A missed call is logged and the caller texted,
 * and alarms are re-armed after boot. setUp lets the phone send texts and registers a 60-second
 * media entry for the default alarm ringtone, so ShadowMediaPlayer can prepare it. Most tests send
 * a broadcast, then idle the main looper so the receiver's posted work has run.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.waitFor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Prayer alarms with the takbeer, the anti-theft guard and its Telegram bot, missed calls and boot. */
@RunWith(RobolectricTestRunner.class)
public class GuardTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MessagingTest.phoneCanText(app);
        // ShadowMediaPlayer can't prepare a data source that has no registered MediaInfo, so the
        // siren and alarm sound need this entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * Runs every task pending on the main looper, so the receiver's posted work finishes before
     * the assertions.
     */
    private static void idle() { Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); }

    @Test public void prayerAlarmNotifiesAndSpeaksTheTakbeer() {
        // idx 2 picks one prayer; notification 7002 is expected for it below.
        app.sendBroadcast(new Intent(app, PrayerReceiver.class).putExtra("kind", "prayer").putExtra("idx", 2));
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Shadows.shadowOf(nm).getNotification(7002));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow TTS never starts on its own; calling onInit with SUCCESS lets the receiver's
        // listener speak.
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(PrayerAlerts.TAKBEER, Shadows.shadowOf(tts).getLastSpokenText());
    }

    @Test public void morningBriefSwitchedOnFromThePrayerScreenPostsTheBrief() {
        PrayerActivity a = Robolectric.buildActivity(PrayerActivity.class).setup().get();
        ((android.widget.CheckBox) ScreensTest.find(a.getWindow().getDecorView(), "☀️ صبح کی بریفنگ (07:00)")).setChecked(true);
        Intent brief = null;
        // Finds the scheduled PendingIntent whose saved intent has kind "brief".
        for (ShadowAlarmManager.ScheduledAlarm al : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent it = al.operation == null ? null : Shadows.shadowOf(al.operation).getSavedIntent();
            if (it != null && "brief".equals(it.getStringExtra("kind"))) brief = it;
        }
        assertNotNull("brief alarm armed", brief);
        // Delivering the saved intent directly stands in for the alarm firing.
        app.sendBroadcast(brief);
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification 7200 must carry exactly the text Prayer.briefText builds.
        assertEquals(Prayer.briefText(app), Shadows.shadowOf(nm).getNotification(7200).extras.getString("android.text"));
    }

    /**
     * A single accelerometer reading with the given x, y and z.
     */
    private static SensorEvent shake(float x, float y, float z) {
        return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build();
    }

    @Test public void snatchSoundsTheSirenUntilStopped() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Shadows.shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // guard_on with level 1 makes the service arm itself when created.
        Prefs.sp(app).edit().putBoolean("guard_on", true).putInt("guard_lvl", 1).apply();
        GuardService g = Robolectric.buildService(GuardService.class).create().get();
        assertTrue(GuardService.armed(app));
        // Magnitude √(30² + 20² + 9.8²) ≈ 37.4, a hard jolt, but it comes within the first 10
        // seconds after arming.
        g.onSensorChanged(shake(30, 20, 9.8f));
        assertFalse("not armed in the first 10 s", g.sirenOn());
        // Moves the clock 11 seconds on, past the 10-second start window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        // Magnitude √(1 + 4 + 121) ≈ 11.2, close to gravity, like a phone being carried.
        g.onSensorChanged(shake(1, 2, 11));
        assertFalse("walking does not ring", g.sirenOn());
        g.onSensorChanged(shake(30, 20, 9.8f));
        assertTrue(g.sirenOn());
        g.stopSiren();
        assertFalse(g.sirenOn());
        // A second stop on a silent siren must not throw.
        g.stopSiren();
    }

    /**
     * Plain GET that returns the body as UTF-8, used to drive and read the server's Telegram
     * control endpoints.
     */
    private static String call(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    @Test public void telegramStartLinksTheChatThenStatusAnswersIt() throws Exception {
        String base = Stubs.base();
        // A token unique to this run keeps its messages apart from other runs on the same server.
        String token = "T" + System.nanoTime();
        // 7788 is the linking code a chat must send with /start.
        Prefs.sp(app).edit().putBoolean("tg_on", true).putString("tg_token", token).putString("tg_code", "7788").apply();
        GuardService g = Robolectric.buildService(GuardService.class).create().get();
        try {
            // A wrong code, then a status request from a chat that isn't linked yet; the count
            // below allows no answer to either.
            call(base + "/telegram/control/" + token + "/post?chat=555&text=" + URLEncoder.encode("/start 1111", "UTF-8"));
            call(base + "/telegram/control/" + token + "/post?chat=555&text=" + URLEncoder.encode("/status", "UTF-8"));
            call(base + "/telegram/control/" + token + "/post?chat=555&text=" + URLEncoder.encode("/start 7788", "UTF-8"));
            // Waits until the correct code has stored chat 555 as the linked chat.
            waitFor(() -> Prefs.sp(app).getLong("tg_chat", 0) == 555);
            call(base + "/telegram/control/" + token + "/post?chat=555&text=" + URLEncoder.encode("/status", "UTF-8"));
            // Chat 999 was never linked, so its status request must go unanswered.
            call(base + "/telegram/control/" + token + "/post?chat=999&text=" + URLEncoder.encode("/status", "UTF-8"));
            // Polls until an outgoing message contains 🔋, so the status answer has gone out.
            waitFor(() -> { try { return call(base + "/telegram/control/" + token + "/sent").contains("🔋"); } catch (Exception e) { return false; } });
            String sent = call(base + "/telegram/control/" + token + "/sent");
            // Two "chat_id" occurrences split the text into three parts, so the count is 2:
            // exactly two messages went out, and none of them answered the bad code, the early
            // status or chat 999.
            assertEquals("a wrong code and a stranger get no answer", 2, sent.split("\"chat_id\"").length - 1);
            assertFalse(sent.contains("999"));
        } finally { g.onDestroy(); }
    }

    @Test public void missedCallIsLoggedAndTheCallerTexted() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Prefs.sp(app).edit().putBoolean("call_assist", true).apply();
        String num = "+923331234567";
        // RINGING then IDLE with no OFFHOOK in between is a call that rang and was never answered.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, num));
            idle();
        }
        assertEquals(num, Db.get(app).missed(1).get(0).number);
        // The reply to the caller goes out through the multipart send.
        assertEquals(num, Shadows.shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test public void bootReArmsPrayerAndReminderAlarms() {
        // A reminder one hour (3,600,000 ms) ahead, so boot has a future reminder to re-arm.
        long id = Db.get(app).addReminder(System.currentTimeMillis() + 3_600_000L, "dawai", "none");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.operation != null) targets.add(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
        assertTrue(targets.toString(), targets.contains(".PrayerReceiver"));
        assertTrue(targets.toString(), targets.contains(".ReminderReceiver"));
        assertTrue(id > 0);
    }
}
