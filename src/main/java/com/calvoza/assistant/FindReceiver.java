/*
 * Listens for incoming SMS and, when the feature is on and a PIN is set, acts on exact "FIND",
 * "TRACK" or "STOP" commands followed by that PIN. The PIN is kept encrypted in preferences; pin()
 * decrypts it and rewrites any plain-text value in encrypted form. FIND starts the alarm in Extras
 * and texts back battery and last known location; TRACK starts location tracking through Safety;
 * STOP ends both. Replies go back to the sender, and failures fall back to local notifications.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remote "find my phone" over SMS — PIN + command:
 *   FIND <PIN>   → start the loud alarm and reply with battery and location
 *   TRACK <PIN>  → start location tracking for the sender
 *   STOP <PIN>   → stop the alarm and tracking
 * A command with a wrong PIN raises a local warning notification.
 */
public class FindReceiver extends BroadcastReceiver {

    static boolean enabled(Context ctx) {
        // An empty PIN disables the feature even when the switch is on, so an empty-PIN message
        // can never trigger it.
        return Prefs.sp(ctx).getBoolean("find_on", false) && !pin(ctx).isEmpty();
    }

    static String pin(Context ctx) {
        String s = Prefs.sp(ctx).getString("find_pin", "");
        // A plain-text PIN is still returned as its decrypted value, which the migration below
        // then re-encrypts.
        String d = SecretBox.decrypt(s);
        // re-store a plain-text PIN in encrypted form
        if (!s.isEmpty() && !SecretBox.isEncrypted(s))
            Prefs.sp(ctx).edit().putString("find_pin", SecretBox.encrypt(d)).apply();
        return d;
    }

    /**
     * The PIN is trimmed before encryption because incoming bodies are trimmed before comparison.
     */
    static void set(Context ctx, boolean on, String pin) {
        Prefs.sp(ctx).edit().putBoolean("find_on", on)
            .putString("find_pin", SecretBox.encrypt(pin.trim())).apply();
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        try {
            // Checked first so a disabled feature reads nothing from the message.
            if (!enabled(ctx)) return;
            android.telephony.SmsMessage[] parts =
                android.provider.Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0) return;
            StringBuilder sb = new StringBuilder();
            // A long SMS arrives in several parts; the sender comes from the first part and the
            // bodies are joined in order.
            String from = parts[0].getOriginatingAddress();
            for (android.telephony.SmsMessage p : parts) sb.append(p.getMessageBody());
            String body = sb.toString().trim().toUpperCase(java.util.Locale.ROOT);
            // Both sides are upper-cased, so PIN letters match regardless of case; commands must
            // match exactly, with a single space and no extra text.
            String key = pin(ctx).toUpperCase(java.util.Locale.ROOT);

            if (body.equals("FIND " + key)) {
                Extras.startFind(ctx);
                try { Db.get(ctx).logActivity("find_phone_sms", from == null ? "" : from, "awaz chali"); }
                catch (Exception ignore) {}
                reply(ctx, from, status(ctx));
            } else if (body.equals("TRACK " + key)) {
                // The notification and reply announce a two-hour tracking window for this call.
                Safety.startTrack(ctx, from, 2);
                try { Remind.notify(ctx, 7500, "📍 ٹریکنگ شروع ہو گئی", (from == null ? "کوئی" : from) + " آپ کی لوکیشن لے رہا ہے (2 گھنٹے تک)"); }
                catch (Exception ignore) {}
                reply(ctx, from, "ٹریکنگ شروع (2 گھنٹے): ہر کچھ منٹ بعد لوکیشن ملے گی۔ "
                    + Safety.locText(Safety.lastLogged(ctx)) + " روکنے کو: STOP + apna code bhejein");
            } else if (body.equals("STOP " + key)) {
                Extras.stopFind();
                Safety.stopTrack(ctx);
                reply(ctx, from, "Awaz band kar di.");
            } else if (body.startsWith("FIND ") || body.startsWith("TRACK ") || body.startsWith("STOP ")) {
                // wrong code — alert locally that someone tried
                try { Remind.notify(ctx, 7502, "⚠️ غلط PIN کی کوشش", (from == null ? "نامعلوم نمبر" : from) + " نے Find-my-phone کا غلط کوڈ بھیجا"); }
                catch (Exception ignore) {}
            }
        } catch (Exception ignored) {}
    }

    private static String status(Context ctx) {
        StringBuilder r = new StringBuilder("Phone yahan hai, awaz chal rahi hai. ");
        try {
            android.os.BatteryManager bm =
                (android.os.BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            // Battery percentage is best-effort; a failure just leaves it out of the reply.
            r.append("Battery ").append(bm.getIntProperty(android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY)).append("%. ");
        } catch (Exception ignored) {}
        try {
            android.location.LocationManager lm =
                (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            android.location.Location b = null;
            // Picks the newest last-known fix across enabled providers by comparing timestamps.
            for (String p : lm.getProviders(true)) {
                android.location.Location l = lm.getLastKnownLocation(p);
                if (l != null && (b == null || l.getTime() > b.getTime())) b = l;
            }
            // Age is whole minutes by integer division, e.g. a fix 150000 ms old reports 2 min.
            if (b != null) r.append("Location (").append((System.currentTimeMillis() - b.getTime()) / 60000).append(" min purani): https://maps.google.com/?q=")
                .append(b.getLatitude()).append(",").append(b.getLongitude());
            else r.append("Location abhi nahi mili.");
        } catch (Exception e) { r.append("Location ki ijazat nahi."); }
        // Every status ends with the STOP instruction so the sender knows how to silence the
        // phone.
        r.append(" Band karne ko: STOP <PIN>");
        return r.toString();
    }

    private static void reply(Context ctx, String to, String body) {
        // Without a sender address there is nowhere to reply, so nothing is sent.
        if (to == null) return;
        try {
            android.telephony.SmsManager sm = android.telephony.SmsManager.getDefault();
            // divideMessage splits the body into SMS-sized parts so long replies with a location
            // are not cut off.
            sm.sendMultipartTextMessage(to, null, sm.divideMessage(body), null, null);
        } catch (Exception e) {
            // the SMS reply failed: show a local notification instead
            try { Remind.notify(ctx, 7501, "⚠️ Find-my-phone کا جواب نہیں گیا",
                "SMS کی اجازت/بیلنس چیک کریں — لوکیشن والا جواب نہیں بھیجا جا سکا۔"); } catch (Exception ignore) {}
        }
    }
}
