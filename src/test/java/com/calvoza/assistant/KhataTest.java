/*
 * Exercises the ledger screen tab by tab. open() starts KhataActivity with a tab index in its
 * intent, and fields() collects its EditTexts in tree order. Each test fills those fields, clicks
 * a button found by its label, and checks both the screen text and what Db stored. Some records
 * are written straight through Db, or through the Tools command path, to set up the state a screen
 * then shows.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.stream.Collectors;

/** The ledger screen: its tabs, manual records, udhar, reports, reminders and the activity log. */
@RunWith(RobolectricTestRunner.class)
public class KhataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private KhataActivity open(int tab) {
        // The "tab" extra selects which of the five tabs, 0 to 4, opens first.
        return Robolectric.buildActivity(KhataActivity.class, new Intent(app, KhataActivity.class).putExtra("tab", tab)).setup().get();
    }

    private static List<EditText> fields(KhataActivity a) {
        return IslamicScreensTest.all(a.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).map(v -> (EditText) v).collect(Collectors.toList());
    }

    @Test public void entryAddedByHandIsPricedAndTotalled() {
        Db db = Db.get(app);
        db.addRate("roti", "", 10, "روٹی");
        KhataActivity a = open(0);
        List<EditText> f = fields(a);
        // The first field names the item matching the rate added above and the third holds the
        // quantity, so 7 at a rate of 10 is stored and totalled as 70.
        f.get(0).setText("roti"); f.get(1).setText("shaam"); f.get(2).setText("7");
        find(a.getWindow().getDecorView(), "محفوظ کریں").performClick();
        assertEquals(70, db.entries("roti", Db.today(), Db.today(), 5).get(0).amount, 0.001);
        assertTrue(screen(a).contains("کل: Rs 70"));
        find(a.getWindow().getDecorView(), "↩️ آخری اندراج واپس لیں").performClick();
        // Undo removes the entry just saved, which leaves no records for today.
        assertTrue(db.entries("roti", Db.today(), Db.today(), 5).isEmpty());
    }

    @Test public void udharShowsTheBalanceAndTheMonthReport() throws Exception {
        KhataActivity a = open(1);
        List<EditText> f = fields(a);
        f.get(0).setText("Ahmed"); f.get(1).setText("500");
        find(a.getWindow().getDecorView(), "میں نے دیے").performClick();
        assertTrue(screen(a).contains("👤 Ahmed — لینے ہیں Rs 500"));
        // These records go straight into Db, so the report built afterwards must include people
        // added both through the screen and directly.
        Db.get(app).addUdhar(Db.today(), "Bilal", 300, "from_them", "");
        Db.get(app).addUdhar(Db.today(), "Ahmed", 200, "from_them", "wapas");
        String rep = a.reportText();
        // The lent total stays 500, so the later from_them records do not count toward it.
        assertTrue(rep, rep.contains("Ahmed") && rep.contains("Bilal") && rep.contains("ادھار دیا: Rs 500"));
    }

    @Test public void mergingTwoPeopleWithNumbersKeepsTheTargetsNumber() throws Exception {
        Db db = Db.get(app);
        db.addUdhar(Db.today(), "Bilal", 300, "to_them", "");
        db.addUdhar(Db.today(), "Rasheed", 200, "to_them", "");
        db.setPersonPhone("Bilal", "03001111111");
        db.setPersonPhone("Rasheed", "03002222222");
        // Merging goes through the same tool command the assistant uses, with the source and
        // target names passed as JSON.
        String r = new Tools(app).exec("udhar_merge", new org.json.JSONObject().put("from", "Bilal").put("to", "Rasheed"));
        assertTrue(r, r.startsWith("Mila diya"));
        // Both to_them amounts end up under the target: 300 + 200 = 500.
        assertEquals(500, db.balances("Rasheed").get(0).bal, 0.001);
        // The target keeps its own phone number, not the merged person's.
        assertEquals("03002222222", db.personPhone("Rasheed"));
    }

    @Test public void reminderAddedFiresItsNotification() {
        KhataActivity a = open(3);
        List<EditText> f = fields(a);
        f.get(0).setText("bijli ka bill");
        find(a.getWindow().getDecorView(), "لگائیں").performClick();
        assertTrue(screen(a).contains("bijli ka bill"));
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // Robolectric records the alarm without firing it, so the test broadcasts the alarm's
        // saved intent by hand and idles the looper to deliver it.
        app.sendBroadcast(Shadows.shadowOf(alarm.operation).getSavedIntent());
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("bijli ka bill", Shadows.shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        // Once it has fired, the reminder is no longer pending.
        assertTrue(Db.get(app).pendingReminders().isEmpty());
    }

    @Test public void everyTabOpensAndTheLogShowsToolActions() {
        Db.get(app).logActivity("udhar_add", "{\"person\":\"Ali\"}", "Likh liya: Ali 100");
        String[] marks = {"کل: Rs", "➕ ادھار لکھیں", "حساب کا دور", "➕ نئی یاد دہانی", "udhar_add"};
        // Each tab is opened fresh and must show its own marker text. For tab 4 the marker is the
        // tool name logged above.
        for (int t = 0; t < 5; t++) assertTrue(t + ": " + screen(open(t)), screen(open(t)).contains(marks[t]));
        assertTrue(screen(open(4)).contains("Likh liya: Ali 100"));
    }
}
