/*
 * Robolectric tests of the safety features. They cover texting trusted numbers from the safety
 * screen, the periodic tick that logs the location and warns of low battery, PIN-protected SMS
 * commands that find or track the phone, and place-arrival rules that text a recipient. setUp
 * gives the device SMS, fine-location permission and a GPS last-known fix, which the tests read
 * back through the shadows. smsReceived builds incoming messages as raw PDUs, so FindReceiver
 * parses them as the platform would deliver them.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;
import static com.calvoza.assistant.ScreensTest.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;

/** Phone safety, SMS find-my-phone and place arrival, on Robolectric's SMS, location and battery. */
@RunWith(RobolectricTestRunner.class)
public class SafetyTest {
    private Application app;

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MessagingTest.phoneCanText(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // The fix is stamped with the current time and carries a 12 m accuracy; later assertions
        // compare against these coordinates.
        l.setLatitude(31.5204); l.setLongitude(74.3587); l.setAccuracy(12); l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    private ShadowSmsManager sms() { return Shadows.shadowOf(app.getSystemService(SmsManager.class)); }

    /**
     * Sets the capacity, in percent, that BatteryManager reports.
     */
    private void battery(int pct) { Shadows.shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, pct); }

    /**
     * Safety.tick works asynchronously and calls back when done; the flag lets waitFor run the
     * looper until that happens.
     */
    private void tick() throws Exception {
        boolean[] done = {false};
        Safety.tick(app, () -> done[0] = true);
        waitFor(() -> done[0]);
    }

    @Test public void safetyScreenTextsTheTrustedNumbers() {
        // Numbers are separated by a comma and a space; the last recorded send goes to the second
        // one.
        Prefs.sp(app).edit().putString("safe_nums", "03001110000, 03002220000").apply();
        SafetyActivity a = Robolectric.buildActivity(SafetyActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "ٹیسٹ SMS بھیجیں").performClick();
        assertEquals("03002220000", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertTrue(String.join("", sms().getLastSentMultipartTextMessageParams().getParts()).contains("ٹیسٹ پیغام"));
    }

    @Test public void tickLogsThePlaceAndWarnsOfLowBatteryOnce() throws Exception {
        // safe_loc and safe_bat turn on location logging and the battery warning for this tick.
        Prefs.sp(app).edit().putString("safe_nums", "03001110000").putBoolean("safe_loc", true).putBoolean("safe_bat", true).apply();
        battery(12);
        tick();
        Db.Loc l = Safety.lastLogged(app);
        assertEquals(31.5204, l.lat, 1e-6);
        assertEquals(12, l.bat);
        assertTrue(String.join("", sms().getLastSentMultipartTextMessageParams().getParts()).contains("بیٹری 12٪"));
        // After clearing, a second tick at the same 12% sends nothing, so the warning goes out
        // once, not on every tick.
        sms().clearLastSentMultipartTextMessageParams();
        tick();
        assertNull(sms().getLastSentMultipartTextMessageParams());
        SafetyActivity a = Robolectric.buildActivity(SafetyActivity.class).setup().get();
        assertTrue(screen(a).contains("بیٹری 12٪   نقشے پر کھولیں"));
        assertNotNull(Shadows.shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** An SMS-DELIVER PDU (3GPP, GSM 7-bit) as the radio hands it to the phone. */
    static Intent smsReceived(String from, String body) {
        // Bytes are written in this order: two header bytes, the sender's digit count, its address
        // type, the packed digits, two zero bytes, a fixed seven-byte block, the character count,
        // then the packed text.
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        // The length byte counts digits, not bytes, and the type byte differs for numbers written
        // with a leading '+'.
        p.write(0x00); p.write(0x04); p.write(digits.length()); p.write(from.startsWith("+") ? 0x91 : 0x81);
        // Digits go two per byte, low nibble first: "12345" becomes 0x21, 0x43, 0xF5, with 0xF
        // filling the unused half of the last byte.
        for (int i = 0; i < digits.length(); i += 2)
            p.write(((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4) | (digits.charAt(i) - '0'));
        p.write(0x00); p.write(0x00);
        for (int b : new int[]{0x62, 0x21, 0x81, 0x21, 0x00, 0x00, 0x00}) p.write(b);
        // The length is counted in characters (septets), not bytes.
        p.write(body.length());
        // Seven bits per character, rounded up to whole bytes: 9 characters take 63 bits, and (63
        // + 7) / 8 = 8 bytes.
        byte[] ud = new byte[(body.length() * 7 + 7) / 8];
        for (int i = 0; i < body.length(); i++) {
            // Character i starts at bit 7i, and only its low 7 bits are kept.
            int bit = i * 7, c = body.charAt(i) & 0x7F;
            ud[bit / 8] |= (byte) (c << (bit % 8));
            // Offsets 0 and 1 inside a byte fit all 7 bits. For character 1, at bit 7, the cast
            // keeps only its lowest bit in byte 0, and c >> 1 carries the other six into byte 1.
            if (bit % 8 > 1) ud[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
        }
        p.write(ud, 0, ud.length);
        // The intent is shaped as the platform delivers one: a pdus array plus the format extra.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", new Object[]{p.toByteArray()}).putExtra("format", "3gpp");
    }

    @Test public void smsCommandsFindTrackAndRefuseAWrongPin() {
        FindReceiver.set(app, true, "4321");
        battery(80);
        new FindReceiver().onReceive(app, smsReceived("+923001234567", "FIND 4321"));
        // The reply is read from the shadow of SmsManager.getDefault().
        ShadowSmsManager def = Shadows.shadowOf(SmsManager.getDefault());
        assertEquals("+923001234567", def.getLastSentMultipartTextMessageParams().getDestinationAddress());
        String reply = String.join("", def.getLastSentMultipartTextMessageParams().getParts());
        // The reply carries the battery percent set above and a map link built from the last-known
        // coordinates.
        assertTrue(reply, reply.contains("Battery 80%") && reply.contains("https://maps.google.com/?q=31.5204,74.3587"));
        Extras.stopFind();

        new FindReceiver().onReceive(app, smsReceived("+923001234567", "TRACK 4321"));
        // TRACK with the right PIN turns tracking on, and STOP with the same PIN turns it off.
        assertTrue(Safety.tracking(app));
        new FindReceiver().onReceive(app, smsReceived("+923001234567", "STOP 4321"));
        assertFalse(Safety.tracking(app));

        // A message from a different sender with the wrong PIN leads to a notification posted
        // under id 7502.
        new FindReceiver().onReceive(app, smsReceived("+923009999999", "FIND 1111"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(Shadows.shadowOf(nm).getNotification(7502));
    }

    @Test public void placePickedFromSearchIsSavedAndEnteringTextsItsRecipient() throws Exception {
        // Place search runs over HTTP against the local stub server, so the server must be started
        // first.
        Stubs.base();
        PlacePickerActivity p = Robolectric.buildActivity(PlacePickerActivity.class).setup().get();
        // The first EditText on the screen is the search box.
        EditText q = (EditText) IslamicScreensTest.all(p.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
        q.setText("Multan");
        find(p.getWindow().getDecorView(), "🔍 تلاش کریں").performClick();
        // Results come back from a worker thread, so the looper runs until the screen contains
        // "30.1".
        waitFor(() -> screen(p).contains("30.1"));
        String first = null;
        // The first result line beginning "Multan, " is chosen and clicked as the picked place.
        for (String t : texts(p.getWindow().getDecorView())) if (t.startsWith("Multan, ")) { first = t; break; }
        find(p.getWindow().getDecorView(), first).performClick();
        Intent picked = Shadows.shadowOf(p).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(p).getResultCode());
        // The picked place comes back with an r extra of 150.
        assertEquals(150, picked.getIntExtra("r", 0));

        org.robolectric.android.controller.ActivityController<ArrivalActivity> ac = Robolectric.buildActivity(ArrivalActivity.class).setup();
        ArrivalActivity a = ac.get();
        find(a.getWindow().getDecorView(), "🗺 نقشے سے جگہ چنیں").performClick();
        // The picker's result is handed to the arrival screen as if the activity it started had
        // returned it.
        Shadows.shadowOf(a).receiveResult(Shadows.shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, picked);
        // After a pause and resume, the latest dialog is confirmed, and that saves exactly one
        // rule at the picked latitude.
        ac.pause().resume();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        JSONArray rules = Arrival.rules(app);
        assertEquals(1, rules.length());
        JSONObject r = rules.getJSONObject(0);
        assertEquals(picked.getDoubleExtra("lat", 0), r.getDouble("lat"), 1e-9);
        // A recipient with an entering text and an empty leaving text is added straight to the
        // stored JSON and saved back.
        r.getJSONArray("to").put(new JSONObject().put("n", "03005550000").put("in", "Factory pohanch gaya").put("out", ""));
        Arrival.save(app, rules);

        // Firing with true sends that number the rule's "in" text.
        Arrival.fire(app, r.getInt("id"), true);
        assertEquals("03005550000", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("Factory pohanch gaya", String.join("", sms().getLastSentMultipartTextMessageParams().getParts()));
        sms().clearLastSentMultipartTextMessageParams();
        // A second entering event for the same rule sends nothing, so repeated entries do not text
        // again.
        Arrival.fire(app, r.getInt("id"), true);
        assertNull(sms().getLastSentMultipartTextMessageParams());
    }
}
