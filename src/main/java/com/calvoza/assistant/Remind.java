/*
 * Schedules reminder alarms that broadcast to ReminderReceiver, and posts the notifications that
 * receiver shows. Each reminder id maps to one PendingIntent built by pi(), so schedule() replaces
 * and cancel() removes the same alarm. rescheduleAll reloads pending reminders from Db, moves past
 * fire times forward with nextFire and re-arms them. notifyReminder attaches three snooze actions
 * whose broadcasts return to the receiver, which calls snooze() to store and schedule a new
 * one-shot reminder. Both notification methods create the shared channel CH on first use.
 */
package com.calvoza.assistant;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;

/** Exact alarms + reminder notifications (snooze/weekly-aware). */
final class Remind {
    private Remind() {}

    /**
     * Channel id shared by both notification methods; the channel is created lazily with high
     * importance.
     */
    static final String CH = "ai_reminders";

    private static PendingIntent pi(Context c, long id, String text) {
        Intent it = new Intent(c, ReminderReceiver.class)
                .putExtra("id", id).putExtra("text", text == null ? "" : text);
        // The id in the action keeps intents for different reminders distinct even if their
        // request codes collide after the int cast.
        it.setAction("com.calvoza.assistant.REMIND." + id);
        // FLAG_UPDATE_CURRENT refreshes the text extra on an existing PendingIntent; cancel()
        // passes empty text yet still hits the same alarm, because extras are not part of
        // PendingIntent matching.
        return PendingIntent.getBroadcast(c, (int) (id % Integer.MAX_VALUE), it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void schedule(Context c, long id, long at, String text) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent p = pi(c, id, text);
        try {
            // From API 31 exact alarms need permission; without it the inexact idle-allowed alarm
            // is used, which the system may delay.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);   // fallback
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p);
            }
        } catch (Exception e) {
            // If the exact call throws, retry inexact; a second failure leaves the reminder
            // unscheduled, with no error reported.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, p); }
            catch (Exception ignored) {}
        }
    }

    static void cancel(Context c, long id) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi(c, id, ""));
        } catch (Exception ignored) {}
    }

    /** Re-arm all pending reminders (one-time reminders in the past are dropped
     *  if >1 day old; repeating ones advance to the next future slot). */
    static void rescheduleAll(Context c) {
        try {
            long now = System.currentTimeMillis();
            for (Db.Rem r : Db.get(c).pendingReminders()) {
                long at = r.fire;
                // Only past fire times change; future ones are re-armed as stored.
                if (at < now) {
                    if (r.rep.equals("none")) {
                        // 86400000 ms is one day: a one-shot missed by up to a day fires 5 seconds
                        // from now, and older ones are skipped without being marked finished in
                        // Db.
                        if (now - at > 86400000L) continue;   // too old to fire late
                        at = now + 5000;                       // fire shortly after
                    } else {
                        // Any repeat value other than weekly steps by one day.
                        at = nextFire(r.fire, r.rep, now);
                    }
                    // The adjusted time is stored so the receiver's later nextFire call starts
                    // from it.
                    Db.get(c).setReminderFire(r.id, at);
                }
                schedule(c, r.id, at, r.text);
            }
        } catch (Exception ignored) {}
    }

    /** Next occurrence strictly after now (weekly, otherwise daily steps). */
    static long nextFire(long fire, String rep, long now) {
        // Example: daily, fire at 09:00 two days ago, now 10:00 today; this steps through 09:00
        // yesterday and 09:00 today to 09:00 tomorrow, the first time strictly after now. Steps
        // are calendar days, so a clock change keeps the same wall-clock time.
        int step = rep.equals("weekly") ? 7 : 1;
        java.util.Calendar at = java.util.Calendar.getInstance();
        at.setTimeInMillis(fire);
        while (at.getTimeInMillis() <= now) at.add(java.util.Calendar.DAY_OF_YEAR, step);
        return at.getTimeInMillis();
    }

    /** Snooze action PendingIntent (carries minutes + original text). */
    private static PendingIntent snoozePi(Context c, int id, String text, int mins) {
        Intent it = new Intent(c, ReminderReceiver.class)
                .setAction("com.calvoza.assistant.SNOOZE." + mins);
        it.putExtra("snooze_mins", mins).putExtra("text", text == null ? "" : text)
          .putExtra("notif", id);
        // Request code id*4+mins differs for the 10, 30 and 60 buttons of one notification, and
        // the per-minutes action also separates them; notif carries the notification id so the
        // receiver can replace it.
        return PendingIntent.getBroadcast(c, id * 4 + mins, it,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Reminder notification + snooze actions (10/30/60 min). */
    static void notifyReminder(Context c, int id, String text) {
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CH) == null)
                nm.createNotificationChannel(new NotificationChannel(CH,
                        "یاد دہانیاں اور اطلاعات", NotificationManager.IMPORTANCE_HIGH));
            // Tapping opens MainActivity; SINGLE_TOP reuses an instance already on top.
            Intent open = new Intent(c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent op = PendingIntent.getActivity(c, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, CH)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle("⏰ یاد دہانی").setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).setContentIntent(op);
            b.addAction(new Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(c,
                    android.R.drawable.ic_popup_reminder), "10 منٹ بعد",
                    snoozePi(c, id, text, 10)).build());
            b.addAction(new Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(c,
                    android.R.drawable.ic_popup_reminder), "30 منٹ بعد",
                    snoozePi(c, id, text, 30)).build());
            b.addAction(new Notification.Action.Builder(
                    android.graphics.drawable.Icon.createWithResource(c,
                    android.R.drawable.ic_popup_reminder), "1 گھنٹہ بعد",
                    snoozePi(c, id, text, 60)).build());
            // Posting later with the same id, as the receiver's snooze confirmation does, replaces
            // this notification.
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }

    /** Snooze: create a fresh one-shot reminder N minutes from now. */
    static void snooze(Context c, String text, int mins) {
        try {
            long at = System.currentTimeMillis() + mins * 60000L;
            // Stored as a non-repeating reminder; a non-positive id means no row was added, so
            // nothing is scheduled.
            long id = Db.get(c).addReminder(at, text, "none");
            if (id > 0) schedule(c, id, at, text);
        } catch (Exception ignored) {}
    }

    /** Generic notification — same channel. */
    static void notify(Context c, int id, String title, String text) {
        try {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm.getNotificationChannel(CH) == null)
                nm.createNotificationChannel(new NotificationChannel(CH,
                        "یاد دہانیاں اور اطلاعات", NotificationManager.IMPORTANCE_HIGH));
            Intent open = new Intent(c, com.calvoza.assistant.MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent p = PendingIntent.getActivity(c, id, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder b = new Notification.Builder(c, CH)
                    .setSmallIcon(android.R.drawable.ic_popup_reminder)
                    .setContentTitle(title).setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true).setContentIntent(p);
            nm.notify(id, b.build());
        } catch (Exception ignored) {}
    }
}
