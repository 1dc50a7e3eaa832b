/*
 * Drives the assistant's chat turn and its tools under Robolectric. Each test builds a Gemini over
 * one Tools instance, sends a message, then checks the reply text and any side effects: database
 * rows, the activity log, started intents or saved media. setUp points the services at
 * Stubs.base(), stores Stubs.KEY as the key, and clears GenAI's static gem field so each test's
 * application gets a new client. Many messages are a tool name, a space, then its JSON arguments,
 * and the replies are checked by their prefixes.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.provider.AlarmClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.List;

/** The assistant's chat turn and tool layer with the Gemini stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistantToolsTest {
    /**
     * Replaced in every setUp, so nothing written through it carries over between tests.
     */
    private Application app;
    private Tools tools;

    @Before public void setUp() throws Exception {
        Stubs.base();
        app = RuntimeEnvironment.getApplication();
        Prefs.setKeys(app, Stubs.KEY);
        tools = new Tools(app);
        // GenAI keeps one client for the process; each test has an application of its own
        java.lang.reflect.Field gem = GenAI.class.getDeclaredField("gem");
        gem.setAccessible(true);
        gem.set(null, null);
    }

    @Test public void chatTurnRunsTheModelsToolCall() throws Exception {
        Gemini g = new Gemini(app, tools);
        // The tool name followed by its JSON arguments: one petrol entry with quantity 1 and
        // amount 2500.
        String reply = g.chat("log_add {\"category\":\"petrol\",\"quantity\":1,\"amount\":2500}");
        List<Db.Entry> es = Db.get(app).entries("petrol", Db.today(), Db.today(), 5);
        assertEquals(1, es.size());
        assertEquals(2500, es.get(0).amount, 0.001);
        assertTrue(reply, reply.startsWith("log_add: \"Likh liya:"));
        // The newest activity row must name the tool this turn ran, so the call is logged as well
        // as applied.
        assertEquals("log_add", Db.get(app).activity(1).get(0).tool);
        // A message that is not a tool call comes back as plain text starting with "Received:
        // salam".
        assertTrue(g.chat("salam").startsWith("Received: salam"));
    }

    /**
     * None of these everyday sentences may set off a weather or rate prefetch; the marker checked
     * below would show prefetched data in the reply.
     */
    @Test public void everydayWordsFetchNoWeatherOrRate() throws Exception {
        Gemini g = new Gemini(app, tools);
        for (String said : new String[]{"کیا ہوا؟ سب ٹھیک ہے", "mera number badal do", "aaj bohat sard din hai"}) {
            String r = g.chat(said);
            assertFalse(r, r.contains("(نظام —"));
        }
        // A real weather question, by contrast, must bring back the live weather block.
        assertTrue(g.chat("aaj lahore ka mausam").contains("ASAL LIVE MOSAM DATA"));
    }

    @Test public void playYoutubeOpensTheAppOnTheFoundVideo() throws Exception {
        String reply = new Gemini(app, tools).chat("play_youtube {\"query\":\"naat sharif\"}");
        assertTrue(reply, reply.contains("chala diya"));
        Intent it = Shadows.shadowOf(app).getNextStartedActivity();
        // The expected id is the first 11 characters of the URL-safe Base64 of the query's SHA-1
        // digest, so the opened video must be exactly the one resolved for "naat sharif".
        String id = java.util.Base64.getUrlEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                .digest("naat sharif".getBytes(java.nio.charset.StandardCharsets.UTF_8))).substring(0, 11);
        // The intent uses the vnd.youtube: scheme and is pinned to the YouTube app's package, so
        // it opens in that app.
        assertEquals("vnd.youtube:" + id, it.getDataString());
        assertEquals("com.google.android.youtube", it.getPackage());
    }

    @Test public void wrongKeyGivesTheKeyMessage() {
        Prefs.setKeys(app, "this-is-not-a-gemini-key-at-all");
        // The expected message comes from Gemini.friendly itself, so the check holds if that
        // wording changes.
        try { new Gemini(app, tools).chat("salam"); fail(); }
        catch (Exception e) { assertEquals(Gemini.friendly("400 API_KEY_INVALID"), e.getMessage()); }
    }

    @Test public void prayerTimesUnderBothNames() throws Exception {
        // Both tool names must give identical text.
        String a = tools.exec("prayer_times", new JSONObject()), b = tools.exec("namaz_auqat", new JSONObject());
        assertEquals(b, a);
        assertTrue(a, a.startsWith("Aaj ke auqaat"));
        // An unknown tool gives a string starting with "Error" instead of throwing.
        assertTrue(tools.exec("no_such_tool", new JSONObject()).startsWith("Error"));
    }

    @Test public void offlineCommandsRunTheirTools() throws Exception {
        // Robolectric's camera manager starts with no cameras, so camera "0" is added with a flash
        // for the torch command to switch on.
        CameraManager cm = (CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Shadows.shadowOf(cm).addCamera("0", cc);
        assertEquals("ٹارچ آن کر دی۔", Offline.tryHandle(app, tools, "torch on karo"));
        assertTrue(Shadows.shadowOf(cm).getTorchMode("0"));

        AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals("آواز 50 فیصد کر دی۔", Offline.tryHandle(app, tools, "volume 50"));
        // The command sets the music stream to round(max × 0.5); with a maximum of 15 that is 7.5,
        // rounded to 8.
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The alarm is handed to the clock app through a set-alarm intent; "7 baje" means 7:00, so
        // minutes are 0.
        Offline.tryHandle(app, tools, "alarm 7 baje");
        Intent al = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, al.getAction());
        assertEquals(7, al.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(0, al.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test public void cameraLookLeavesAPhotoThatTheNextRequestCarries() throws Exception {
        // Collects the media rows the saved photo inserts, so its relative path can be checked
        // below.
        MediaRows.install();
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0, so the "back" argument finds a camera.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        String[] reply = new String[1];
        // chat blocks until the photo is taken, so it runs on its own thread while this thread
        // drives the camera screen; reply[0] gets the reply or the exception text.
        Thread chat = new Thread(() -> { try { reply[0] = new Gemini(app, tools).chat("camera_look {\"camera\":\"back\"}"); } catch (Exception e) { reply[0] = e.toString(); } });
        chat.start();
        // Polls until the chat thread has launched the camera activity.
        ScreensTest.waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent open = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(CamShotActivity.class.getName(), open.getComponent().getClassName());
        // Setting up the activity takes the photo, which lets the chat thread go on.
        org.robolectric.Robolectric.buildActivity(CamShotActivity.class, open).setup();
        // Waits at most 20 seconds; if the chat thread is still blocked, reply[0] stays null and
        // the next assertion fails.
        chat.join(20_000);
        // The reply holds "[image/jpeg ", which shows the photo went out with the next request.
        assertTrue(reply[0], reply[0].contains("[image/jpeg "));
        assertEquals("Pictures/NaveedAI", MediaRows.rows.get(0).getAsString("relative_path"));
        // Once that request has gone out, no photo is left for later turns.
        assertNull(Tools.takeImage());
    }

    @Test public void freelanceButtonShowsTheModelsAnswer() throws Exception {
        FreelanceActivity f = org.robolectric.Robolectric.buildActivity(FreelanceActivity.class).setup().get();
        ScreensTest.find(f.getWindow().getDecorView(), "💡 میرے لیے بِکنے والے گِگ آئیڈیاز (انٹرنیٹ سے تازہ)").performClick();
        // Waits for the model's reply, which begins by echoing the gig-ideas prompt.
        ScreensTest.waitFor(() -> ScreensTest.screen(f).contains("Received: I live in Pakistan."));
    }

    @Test public void liveDataComesThroughGenAI() throws Exception {
        // The weather tool goes through GenAI, so its reply has the same "Received:" prefix as a
        // chat turn.
        String w = tools.exec("weather", new JSONObject().put("city", "Lahore"));
        assertTrue(w, w.startsWith("Received: Weather in Lahore"));
        // With the key cleared, a live-data tool answers with an Error string.
        Prefs.setKeys(app, "");
        assertTrue(tools.exec("news", new JSONObject()).startsWith("Error"));
    }
}
