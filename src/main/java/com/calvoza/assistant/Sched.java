/*
 * Keeps a stored queue of scheduled SMS and WhatsApp messages as a JSON array in shared
 * preferences, and drives each one through an AlarmManager alarm. add stores an item and arms an
 * alarm whose broadcast reaches SchedReceiver, which calls fire. fire removes the item with take
 * before sending, so a second delivery of the same alarm finds nothing. SMS goes through
 * SmsManager and WhatsApp through a wa.me chat plus accessibility taps. Every outcome ends in
 * notifyDone and, when the assistant service is running, a spoken announcement; the synchronized
 * methods serialize read-modify-write of the stored list on the class lock.
 */
package com.calvoza.assistant;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.SmsManager;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scheduled SMS / WhatsApp messages.
 *
 *   • add(...) stores a message and arms an alarm for its time
 *   • when the alarm fires the message is sent (WhatsApp via the accessibility service tapping
 *     Send) and the outcome is shown as a notification and announced
 *   • a failed send is retried once, 5 minutes later
 *   • list / cancel manage pending messages
 */
final class Sched {
    private Sched() {}

    /**
     * Preference key holding the JSON array of pending items; NEXT holds the next id to hand out.
     */
    private static final String KEY = "sched";
    private static final String NEXT = "sched_next";

    /**
     * One pending message. ch "sms" takes the SMS path in fire and any other value takes the
     * WhatsApp path; fire is epoch milliseconds.
     */
    static final class Item {
        long id; long fire; String ch; String num; String name; String text;
    }

    /**
     * A missing key yields an empty list. A malformed entry ends parsing, so only the items before
     * it are returned. A missing name falls back to the number.
     */
    private static List<Item> load(Context c) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(Prefs.sp(c).getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Item it = new Item();
                it.id = o.getLong("id"); it.fire = o.getLong("fire");
                it.ch = o.getString("ch"); it.num = o.getString("num");
                it.name = o.optString("name", it.num); it.text = o.getString("text");
                out.add(it);
            }
        } catch (Exception ignored) {}
        return out;
    }
    /**
     * Rewrites the whole array each time; apply updates the in-memory preferences at once, so a
     * following load sees the new list.
     */
    private static void save(Context c, List<Item> items) {
        try {
            JSONArray a = new JSONArray();
            for (Item it : items)
                a.put(new JSONObject().put("id", it.id).put("fire", it.fire).put("ch", it.ch)
                        .put("num", it.num).put("name", it.name).put("text", it.text));
            Prefs.sp(c).edit().putString(KEY, a.toString()).apply();
        } catch (Exception ignored) {}
    }

    static synchronized List<Item> list(Context c) { return load(c); }

    /**
     * Reads the counter (1 when unset) and stores counter + 1 before appending, so ids keep
     * growing even after the list empties. The returned id is what cancel and the alarm use.
     */
    static synchronized long add(Context c, String ch, String num, String name, String text, long fire) {
        long id = Prefs.sp(c).getLong(NEXT, 1);
        Prefs.sp(c).edit().putLong(NEXT, id + 1).apply();
        List<Item> all = load(c);
        Item it = new Item(); it.id = id; it.fire = fire; it.ch = ch; it.num = num; it.name = name; it.text = text;
        all.add(it); save(c, all);
        arm(c, id, fire);
        return id;
    }

    /**
     * Drops every entry with the id and saves even when none matched. The alarm is cancelled
     * either way, because pi rebuilds a matching PendingIntent for the same id.
     */
    static synchronized boolean cancel(Context c, long id) {
        List<Item> all = load(c); boolean removed = false;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).id == id) { all.remove(i); removed = true; }
        }
        save(c, all);
        try { ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(pi(c, id)); } catch (Exception ignored) {}
        return removed;
    }
    /**
     * Removes and returns the item, or returns null when it was cancelled or already taken.
     */
    private static synchronized Item take(Context c, long id) {
        List<Item> all = load(c); Item found = null;
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id == id) { found = all.remove(i); }
        save(c, all); return found;
    }

    /**
     * The per-id action and request code keep each item's PendingIntent distinct, while repeated
     * calls for the same id match and replace it; for id 7 the request code is 200007.
     */
    private static PendingIntent pi(Context c, long id) {
        Intent it = new Intent(c, SchedReceiver.class).putExtra("id", id);
        it.setAction("com.calvoza.assistant.SCHED." + id);
        return PendingIntent.getBroadcast(c, (int) (id + 200000), it, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Exact alarm when permitted, otherwise setAndAllowWhileIdle (no crash). */
    private static void arm(Context c, long id, long fire) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent p = pi(c, id);
        try {
            // Without exact-alarm permission on API 31+, the inexact setAndAllowWhileIdle is used,
            // so delivery may drift. A throw from either call falls back to the same inexact form.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, p);
            else
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, p);
        } catch (Exception e) {
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, p); } catch (Exception ignored) {}
        }
    }

    /** Re-arm all pending messages. */
    static void rescheduleAll(Context c) {
        // Skipped items stay in storage. An item 10 minutes overdue is re-armed for now + 5,000
        // ms.
        long now = System.currentTimeMillis();
        for (Item it : list(c)) {
            if (it.fire < now - 86_400_000L) continue; // skip items more than a day overdue
            long fire = it.fire < now ? now + 5_000 : it.fire; // overdue → fire soon
            arm(c, it.id, fire);
        }
    }

    /**
     * Uses the ur-PK locale for day and month names with 24-hour time.
     */
    static String when(long t) {
        return new SimpleDateFormat("EEE d MMM HH:mm", new Locale("ur", "PK")).format(new Date(t));
    }

    /** Fires when the alarm does: send + notify/retry. */
    static void fire(Context c, long id) {
        // take runs first, so a duplicate alarm or an earlier cancel leaves nothing to send.
        Item it = take(c, id); if (it == null) return;
        String done;
        try {
            if (it.ch.equals("sms")) {
                SmsManager sm = Build.VERSION.SDK_INT >= 31
                        ? c.getSystemService(SmsManager.class) : SmsManager.getDefault();
                // divideMessage splits long text into SMS-sized parts. No sent or delivery intents
                // are passed, so success here only means the call returned without throwing.
                ArrayList<String> parts = sm.divideMessage(it.text);
                sm.sendMultipartTextMessage(it.num, null, parts, null, null);
                done = "✅ SMS بھیج دیا: " + it.name + " کو «" + it.text + "»";
                notifyDone(c, id, done, null);
            } else {
                done = whatsapp(c, id, it);
            }
        } catch (Exception e) {
            // Any exception from either channel lands here, including InterruptedException from
            // the WhatsApp wait. A SecurityException selects the permission message.
            String why = (e instanceof SecurityException)
                    ? "SMS کی اجازت نہیں ملی — ایپ کی ترتیبات سے SMS کی اجازت دیں"
                    : "SMS نہیں گیا — بیلنس/نیٹ ورک چیک کریں";
            done = "❌ " + it.name + " کو پیغام نہیں گیا: " + why;
            // one retry in 5 minutes (once per item)
            try {
                SharedPreferences sp = Prefs.sp(c);
                // The key ties the retry record to this item's number, text and fire time. When
                // the key is new, the message is queued again through add with a new id, five
                // minutes out, and the retry's own key is recorded too, so it is not retried.
                String k = it.num + "|" + it.text + "|" + it.fire;
                Set<String> r = new HashSet<>(sp.getStringSet("sched_retried", new HashSet<>()));
                if (!r.contains(k)) {
                    long again = System.currentTimeMillis() + 5 * 60_000L;
                    r.add(k);
                    r.add(it.num + "|" + it.text + "|" + again);
                    sp.edit().putStringSet("sched_retried", r).apply();
                    add(c, it.ch, it.num, it.name, it.text, again);
                    done += " (5 منٹ بعد ایک دوبارہ کوشش ہو گی)";
                }
            } catch (Exception ignored) {}
            notifyDone(c, id, done, null);
        }
        // The announcement is chosen by the success prefix; each branch has already posted its
        // notification.
        AssistantService av = AssistantService.inst;
        if (av != null) av.announce(done.startsWith("✅") ? "پیغام بھیج دیا، " + it.name + " کو۔" : "پیغام خود نہیں جا سکا، نوٹیفکیشن دیکھیں۔");
    }

    /** Normalize to the WhatsApp/wa.me digits (shared with WaReminder). */
    private static String waNum(String n) {
        return WaReminder.waNumber(n);
    }

    /** Opens the WhatsApp chat with the text; when the screen is unlocked and the accessibility
     *  service is on, taps Send. Otherwise notifies so the user can send it by hand. */
    private static String whatsapp(Context c, long id, Item it) throws Exception {
        // Numbers from WaReminder.waNumber shorter than 11 characters are rejected before any chat
        // opens.
        String target = waNum(it.num);
        if (target.length() < 11) {
            // Too short to be a WhatsApp number — don't open a chat without a recipient
            String msg = "❌ " + it.name + " کو WhatsApp پیغام نہیں گیا: نمبر درست نہیں ملا۔ رابطہ درست کر کے دوبارہ طے کریں۔";
            notifyDone(c, id, msg, null);
            return msg;
        }
        // The text is URL-encoded as UTF-8 so spaces and non-Latin letters survive in the query.
        Intent wa = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://wa.me/" + target + "?text=" + URLEncoder.encode(it.text, "UTF-8")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A locked keyguard or a missing accessibility service skips the tap attempt and goes
        // straight to the notification fallback.
        boolean locked = false;
        KeyguardManager km = (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && km.isKeyguardLocked()) locked = true;
        A11yService a = A11yService.inst;
        // Only try tapping Send when the screen is unlocked
        if (!locked && a != null) {
            try {
                // Tries the WhatsApp package first; if that start fails, the system resolves the
                // link.
                Intent direct = new Intent(wa).setPackage("com.whatsapp");
                try { c.startActivity(direct); } catch (Exception e) { c.startActivity(new Intent(wa)); }
                // Polls up to 16 times at 800 ms, about 12.8 seconds, re-reading the service each
                // round since it may stop. Either the send-button id or a "Send" text match counts
                // as sent.
                for (int i = 0; i < 16; i++) {
                    Thread.sleep(800);
                    A11yService cur = A11yService.inst;
                    if (cur == null) break;
                    if (cur.tapId("com.whatsapp:id/send") || cur.tapText("Send")) {
                        String ok = "✅ WhatsApp پیغام بھیج دیا: " + it.name + " کو «" + it.text + "»";
                        notifyDone(c, id, ok, null);
                        return ok;
                    }
                }
            } catch (InterruptedException ie) { throw ie; }
            catch (Exception ignored) {}
        }
        // Fallback: notification that opens the prepared chat for a manual Send tap.
        String done;
        // Reaching here with the screen unlocked and the service on means the send button was
        // never found.
        if (!locked && a != null) {
            done = "⚠️ WhatsApp کھلا لیکن Send کا بٹن نہیں ملا (اپڈیٹ کے بعد لے آؤٹ بدلا ہو گا) — ٹیپ کر کے خود بھیج دیں۔ «" + it.text + "»";
        } else {
            done = "📲 " + it.name + " کے لیے WhatsApp پیغام تیار ہے (فون لاک تھا یا Accessibility بند): ٹیپ کر کے Send دبائیں۔ «" + it.text + "»";
        }
        // The notification carries the chat intent, so a tap reopens the prepared message.
        notifyDone(c, id, done, wa);
        return done;
    }

    /**
     * Creates the high-importance channel once, then posts or replaces the notification under id +
     * 300000. That number is also the tap request code; for id 7 both are 300007.
     */
    private static void notifyDone(Context c, long id, String text, Intent open) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(Remind.CH) == null)
                nm.createNotificationChannel(new NotificationChannel(Remind.CH, "یاد دہانیاں اور اطلاعات", NotificationManager.IMPORTANCE_HIGH));
            // Tapping opens the given intent (the unsent chat), otherwise the app.
            Intent target = (open != null) ? open : new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent tap;
            if (open != null && Build.VERSION.SDK_INT >= 34) {
                // API 34+: explicitly allow the tap to start the activity from the background.
                ActivityOptions bal = ActivityOptions.makeBasic();
                bal.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                tap = PendingIntent.getActivity(c, (int) (id + 300000), target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT, bal.toBundle());
            } else {
                tap = PendingIntent.getActivity(c, (int) (id + 300000), target, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }
            nm.notify((int) (id + 300000),
                    new Notification.Builder(c, Remind.CH)
                            .setSmallIcon(android.R.drawable.ic_dialog_email)
                            .setContentTitle("طے شدہ پیغام")
                            .setContentText(text)
                            .setStyle(new Notification.BigTextStyle().bigText(text))
                            .setAutoCancel(true).setContentIntent(tap).build());
        } catch (Exception ignored) {}
    }
}
