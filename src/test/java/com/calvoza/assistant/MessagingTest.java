/*
 * Robolectric tests for the assistant's tools that text, schedule, tidy contacts, remember facts
 * and press on-screen buttons. Each test drives a Tools built on the test application through
 * exec, with a tool name and JSON arguments. It then checks the returned string along with
 * Robolectric's shadow SMS, alarm, contact and accessibility state. setUp registers a fake SMS
 * binder and the telephony features first, because otherwise a send has no service to reach; other
 * test classes reuse that helper.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.telephony.SmsManager;
import android.view.accessibility.AccessibilityNodeInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The tools that message, schedule, remember and act on the screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    private Application app;
    private Tools tools;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tools = new Tools(app);
        phoneCanText(app);
    }

    /**
     * A phone with SMS: Robolectric's device has no SMS service (the one SmsManager asks for its
     * subscription) and no telephony features until a test gives them.
     */
    static void phoneCanText(Application app) {
        Class<com.android.internal.telephony.ISms> type = com.android.internal.telephony.ISms.class;
        // The proxy answers every ISms call: asBinder gets a fresh Binder, int-returning calls get
        // 1, boolean ones false, and everything else null.
        Object isms = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) ->
                m.getName().equals("asBinder") ? new android.os.Binder() : m.getReturnType() == int.class ? 1 : m.getReturnType() == boolean.class ? false : null);
        // Registered under the service name "isms", the one the SMS stack looks up.
        org.robolectric.shadows.ShadowServiceManager.addBinderService("isms", type, (com.android.internal.telephony.ISms) isms);
        // Both messaging and telephony features are switched on, since the device has none of them
        // by default.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
    }

    /**
     * The shadow is fetched on every call, so it always reflects the most recent send.
     */
    private ShadowSmsManager sms() { return Shadows.shadowOf(app.getSystemService(SmsManager.class)); }

    @Test public void smsWaitsForTheUsersYes() throws Exception {
        // The service has to be started so AssistantService.inst points at it; confirm is later
        // called on this same instance.
        AssistantService s = Robolectric.buildService(AssistantService.class).create().startCommand(0, 1).get();
        assertSame(s, AssistantService.inst);
        // send_sms only queues the request and answers with a confirmation prompt; nothing is sent
        // before confirm(true).
        String r = tools.exec("send_sms", new JSONObject().put("to", "03001234567").put("text", "kal milte hain"));
        assertTrue(r, r.startsWith("TASDEEQ CHAHIYE"));
        assertNull(sms().getLastSentMultipartTextMessageParams());
        s.confirm(true);
        // The send finishes off the main thread, so waitFor idles the looper until the shadow
        // records it.
        ScreensTest.waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
        assertEquals("03001234567", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("kal milte hain", String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));

        // The second request is refused with confirm(false). A third is then queued again, and a
        // fourth made while the third still waits gets an Error, so only one request can be
        // pending at a time.
        tools.exec("send_sms", new JSONObject().put("to", "03001234567").put("text", "doosra"));
        s.confirm(false);
        assertTrue(tools.exec("send_sms", new JSONObject().put("to", "03001234567").put("text", "teesra")).startsWith("TASDEEQ"));
        assertTrue(tools.exec("send_sms", new JSONObject().put("to", "03001234567").put("text", "chautha")).startsWith("Error"));
        // a request left unanswered for 90 seconds no longer holds the queue
        java.lang.reflect.Field pending = AssistantService.class.getDeclaredField("pending");
        pending.setAccessible(true);
        // The pending object's private field t holds its queue time in milliseconds; backdating it
        // by 91 000 ms puts it one second past the limit without waiting in real time.
        java.lang.reflect.Field queued = pending.get(s).getClass().getDeclaredField("t");
        queued.setAccessible(true);
        queued.setLong(pending.get(s), System.currentTimeMillis() - 91_000);
        assertTrue(tools.exec("send_sms", new JSONObject().put("to", "03001234567").put("text", "chautha")).startsWith("TASDEEQ"));
    }

    @Test public void scheduledMessageIsSentWhenItsAlarmFires() throws Exception {
        // One hour ahead, in the tool's yyyy-MM-dd HH:mm input format; Locale.US keeps the digits
        // ASCII.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 3_600_000L));
        String r = tools.exec("schedule_message", new JSONObject().put("to", "+923001112223").put("text", "mubarak ho").put("when", when));
        assertTrue(r, r.startsWith("Tay ho gaya (#"));
        assertTrue(tools.exec("sched_list", new JSONObject()).contains("mubarak ho"));
        // Robolectric never fires alarms by itself, so the alarm's saved intent is broadcast by
        // hand to stand for it going off.
        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        app.sendBroadcast(Shadows.shadowOf(alarm.operation).getSavedIntent());
        ScreensTest.waitFor(() -> sms().getLastSentMultipartTextMessageParams() != null);
        assertEquals("+923001112223", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Once the message is sent, the item is removed and the list shows its empty message.
        assertEquals("Koi paigham tay nahi.", tools.exec("sched_list", new JSONObject()));
        // "kal" does not match the expected date format, so scheduling fails.
        assertTrue(tools.exec("schedule_message", new JSONObject().put("to", "0300").put("text", "x").put("when", "kal")).startsWith("Error"));
    }

    @Test public void aFailedScheduledMessageIsRetriedOnce() {
        // Firing this item fails. The first fire leaves one item for a retry, and firing that id
        // again empties the list, so a failure is retried once and then dropped.
        long id = Sched.add(app, "sms", "", "Ali", "salam", System.currentTimeMillis() + 3_600_000L);
        Sched.fire(app, id);
        List<Sched.Item> left = Sched.list(app);
        assertEquals(1, left.size());
        Sched.fire(app, left.get(0).id);
        assertTrue(Sched.list(app).isEmpty());
    }

    @Test public void duplicatesAreFoundAndDeletedByNumber() throws Exception {
        // Rows are id, name, number and email. Ids 1 and 2 share a number once spaces and the +92
        // or 0 prefix are set aside, so they count as duplicates. Id 3's two rows share one id, so
        // they are one contact and are not reported. Id 4 has neither number nor email, and id 5
        // has only an email.
        ContactRows.install(new String[]{"1", "Ali", "0300 1234567", ""}, new String[]{"2", "Ali Bhai", "+92 300 1234567", ""},
                new String[]{"3", "Sara", "0321 7654321", ""}, new String[]{"3", "Sara", "03217654321", ""},
                new String[]{"4", "Khali", "", ""}, new String[]{"5", "Email wala", "", "a@b.pk"});
        String found = tools.exec("find_duplicates", new JSONObject());
        assertTrue(found, found.contains("Ali: 0300 1234567, +92 300 1234567"));
        assertFalse(found, found.contains("Sara"));
        assertTrue(tools.exec("find_empty_contacts", new JSONObject()).startsWith("1 khaali contacts (na number na email): Khali"));
        // One contact is deleted: the six rows become five and no row with id 2 remains, so the
        // first of the pair is kept.
        assertTrue(tools.exec("delete_duplicates", new JSONObject()).startsWith("1 duplicate contacts hata diye"));
        assertEquals(5, ContactRows.rows.size());
        for (String[] r : ContactRows.rows) assertNotEquals("2", r[0]);
        assertEquals("Koi duplicate contact nahi mila.", tools.exec("find_duplicates", new JSONObject()));
    }

    @Test public void rememberedFactShowsInMemory() throws Exception {
        tools.exec("remember", new JSONObject().put("fact", "Meri beti ka naam Ayesha hai"));
        // Memory is read as a JSON array whose last element is the newest fact.
        JSONArray m = new JSONArray(Prefs.memory(app));
        assertEquals("Meri beti ka naam Ayesha hai", m.getJSONObject(m.length() - 1).getString("fact"));
    }

    @Test public void tapTextClicksTheNodeWithThatText() throws Exception {
        // Before the accessibility service is connected, tap_text has no screen to search and
        // returns an error.
        assertTrue(tools.exec("tap_text", new JSONObject().put("text", "Send")).startsWith("Error"));
        A11yService a = Robolectric.buildService(A11yService.class).create().get();
        a.onServiceConnected();
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setText("Send"); button.setClickable(true); button.setEnabled(true);
        Shadows.shadowOf(root).addChild(button);
        root.setSealed(true); button.setSealed(true);
        // The built tree becomes the active window's root, the one tap_text and screen_text read.
        Shadows.shadowOf(a).setRootInActiveWindow(root);
        assertEquals("'Send' daba diya.", tools.exec("tap_text", new JSONObject().put("text", "Send")));
        assertTrue(Shadows.shadowOf(button).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        // screen_text gathers the text of the tree, which here is only the button's.
        assertEquals("Send", tools.exec("screen_text", new JSONObject()));
    }
}

