/*
 * Builds HomeActivity under Robolectric and checks its live clock, Hijri date and debt total, and
 * that the key guide dialog shows once. It checks the roti rates seeded on first start and their
 * replacement by the assistant's own rates. It checks that a later start re-arms alarms without
 * moving their trigger times. The tile test calls the private go method for each tile code, builds
 * the activity from the started intent, and requires it to show more than one text.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The home screen: live values, the key guide, the re-armed schedules, and every tile's screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void homeShowsLiveValuesAndTheKeyGuideOnce() {
        Db.get(app).addUdhar(Db.today(), "Ahmed", 700, "to_them", "");
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String s = screen(h);
        // A clock in HH:MM:SS form on the screen.
        assertTrue(s, s.matches("(?s).*\\d\\d:\\d\\d:\\d\\d.*"));
        assertTrue(s, s.contains(Prayer.hijri(Prayer.hijriAdj(h))));
        // The debt of 700 added above shows on the home screen.
        assertTrue(s, s.contains("700"));
        int shown = org.robolectric.shadows.ShadowDialog.getShownDialogs().size();
        assertEquals(1, shown);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A second start must not show the guide again.
        assertEquals(shown, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
    }

    @Test public void firstStartSeedsTheRotiRatesThatPriceABlankAmount() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // No amount is given, so the seeded rates price the 3 roti, and the reply must mention 90.
        String r = new Tools(app).exec("log_add", new org.json.JSONObject().put("category", "roti").put("quantity", 3).put("note", "nashta"));
        assertTrue(r, r.contains("90"));
        // First start seeds two rates.
        assertEquals(2, Db.get(app).rates().size());
    }

    @Test public void theAssistantsRotiRatesReplaceTheSeededOnes() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Tools t = new Tools(app);
        t.exec("log_set_rate", new org.json.JSONObject().put("category", "roti").put("rate", 12));
        // A general roti rate of 12 and a rate of 25 for the keyword subah.
        t.exec("log_set_rate", new org.json.JSONObject().put("category", "roti").put("keyword", "subah").put("rate", 25));
        String r = t.exec("log_add", new org.json.JSONObject().put("category", "roti").put("quantity", 2));
        // No note, so the general rate applies: 2 × 12 = 24.
        assertTrue(r, r.contains("Rs 24"));
        r = t.exec("log_add", new org.json.JSONObject().put("category", "roti").put("quantity", 3).put("note", "nashta"));
        // The nashta note gets the 25 rate: 3 × 25 = 75.
        assertTrue(r, r.contains("Rs 75"));
        // Still two rates, so the assistant's rates replaced the seeded ones instead of adding to
        // them.
        assertEquals(2, Db.get(app).rates().size());
    }

    @Test public void startReArmsWithoutPushingAlarmsBack() {
        // safe_loc on gives the first start more alarms to schedule.
        Prefs.sp(app).edit().putBoolean("safe_loc", true).apply();
        Robolectric.buildActivity(HomeActivity.class).setup();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<Long> first = new ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) first.add(a.getTriggerAtMs());
        assertFalse(first.isEmpty());
        // Three minutes later, a second start re-arms everything.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(3));
        Robolectric.buildActivity(HomeActivity.class).setup();
        List<Long> again = new ArrayList<>();
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) again.add(a.getTriggerAtMs());
        java.util.Collections.sort(first); java.util.Collections.sort(again);
        // The sorted trigger times must match, so re-arming keeps the times already set instead of
        // counting from the new now.
        assertEquals(first, again);
    }

    @Test public void everyTileOpensAScreenThatDraws() throws Exception {
        // Starts the service stubs for tiles whose screens go online.
        Stubs.base();
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity h = c.get();
        // go is private, so it is reached through reflection.
        Method go = HomeActivity.class.getDeclaredMethod("go", String.class);
        go.setAccessible(true);
        String[] codes = {"nt", "gd", "kh", "p", "q", "k", "h", "li", "kh2", "fl", "nf", "tg", "rm", "dg", "qz", "is", "ar", "st",
                "t", "z", "r", "v", "fp", "pd", "tr", "sc", "tl", "mt", "qr", "ai", "sf", "lt"};
        for (String code : codes) {
            go.invoke(h, code);
            // Each code must start an activity; a null intent fails with that code as the message.
            Intent it = Shadows.shadowOf(h).getNextStartedActivity();
            assertNotNull(code, it);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(it.getComponent().getClassName());
            // Builds the screen from the very intent, so its extras reach it.
            ActivityController<? extends Activity> sc = Robolectric.buildActivity(cls, it).setup();
            assertTrue(code, ScreensTest.texts(sc.get().getWindow().getDecorView()).size() > 1);
            // Tears each screen down before the next one is built.
            sc.pause().stop().destroy();
        }
    }
}
