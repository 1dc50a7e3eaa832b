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
    private Application app;
    private Tools tools;

    @Before public void setUp() throws Exception {
        Stubs.base();
        app = RuntimeEnvironment.getApplication();
        Prefs.setKeys(app, Stubs.KEY);
        tools = new Tools(app);
    }

    @Test public void chatTurnRunsTheModelsToolCall() throws Exception {
        Gemini g = new Gemini(app, tools);
        String reply = g.chat("log_add {\"category\":\"petrol\",\"quantity\":1,\"amount\":2500}");
        List<Db.Entry> es = Db.get(app).entries("petrol", Db.today(), Db.today(), 5);
        assertEquals(1, es.size());
        assertEquals(2500, es.get(0).amount, 0.001);
        assertTrue(reply, reply.startsWith("log_add: \"Likh liya:"));
        assertEquals("log_add", Db.get(app).activity(1).get(0).tool);
        assertTrue(g.chat("salam").startsWith("Received: salam"));
    }

    @Test public void wrongKeyGivesTheKeyMessage() {
        Prefs.setKeys(app, "this-is-not-a-gemini-key-at-all");
        try { new Gemini(app, tools).chat("salam"); fail(); }
        catch (Exception e) { assertEquals(Gemini.friendly("400 API_KEY_INVALID"), e.getMessage()); }
    }

    @Test public void prayerTimesUnderBothNames() throws Exception {
        String a = tools.exec("prayer_times", new JSONObject()), b = tools.exec("namaz_auqat", new JSONObject());
        assertEquals(b, a);
        assertTrue(a, a.startsWith("Aaj ke auqaat"));
        assertTrue(tools.exec("no_such_tool", new JSONObject()).startsWith("Error"));
    }

    @Test public void offlineCommandsRunTheirTools() throws Exception {
        CameraManager cm = (CameraManager) app.getSystemService(android.content.Context.CAMERA_SERVICE);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        Shadows.shadowOf(cm).addCamera("0", cc);
        assertEquals("ٹارچ آن کر دی۔", Offline.tryHandle(app, tools, "torch on karo"));
        assertTrue(Shadows.shadowOf(cm).getTorchMode("0"));

        AudioManager am = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertEquals("آواز 50 فیصد کر دی۔", Offline.tryHandle(app, tools, "volume 50"));
        assertEquals(Math.round(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.5f), am.getStreamVolume(AudioManager.STREAM_MUSIC));

        Offline.tryHandle(app, tools, "alarm 7 baje");
        Intent al = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, al.getAction());
        assertEquals(7, al.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(0, al.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test public void liveDataComesThroughGenAI() throws Exception {
        String w = tools.exec("weather", new JSONObject().put("city", "Lahore"));
        assertTrue(w, w.startsWith("Received: Weather in Lahore"));
        Prefs.setKeys(app, "");
        assertTrue(tools.exec("news", new JSONObject()).startsWith("Error"));
    }
}
