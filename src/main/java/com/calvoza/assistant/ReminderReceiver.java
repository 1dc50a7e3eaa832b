/*
 * Handles two kinds of broadcast from Remind: snooze-button taps, marked by a positive snooze_mins
 * extra, and alarm fires that carry a reminder id. A fire reloads the reminder from Db, then
 * either advances and re-arms a repeating reminder or finishes a one-shot. It then shows the
 * notification and, when AssistantService is running outside quiet hours, speaks it.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.util.Calendar;

/** Alarm fire → notification; re-arms next occurrence of repeating reminders,
 *  and snooze actions (10/30/60 min) schedule a fresh one-shot. */
public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent intent) {
        try {
            // Alarm intents from Remind.pi carry no snooze_mins, so they read 0 and take the fire
            // path.
            int snooze = intent.getIntExtra("snooze_mins", 0);
            if (snooze > 0) {
                String text = intent.getStringExtra("text");
                if (text == null || text.isEmpty()) text = "یاد دہانی";
                Remind.snooze(c, text, snooze);
                // Replace the reminder notification with a snooze confirmation.
                int nid = intent.getIntExtra("notif", 0);
                // nid is the id of the reminder notification being acted on, so this confirmation
                // replaces it in place.
                if (nid != 0)
                    Remind.notify(c, nid, "⏰ Snooze",
                            text + " — " + snooze + " منٹ بعد دوبارہ یاد دلا دیا جائے گا");
                return;
            }
            long id = intent.getLongExtra("id", 0);
            String text = intent.getStringExtra("text");
            Db db = Db.get(c);
            Db.Rem r = db.reminder(id);
            // Prefer stored text, fall back to intent.
            if (r != null && r.text != null && !r.text.isEmpty()) text = r.text;
            if (r != null && r.rep != null && !r.rep.equals("none")) {
                long next = Remind.nextFire(r.fire, r.rep, System.currentTimeMillis());
                db.setReminderFire(id, next);
                Remind.schedule(c, id, next, text);
            } else {
                db.finishReminder(id);
            }
            String show = (text == null || text.isEmpty()) ? "یاد دہانی" : text;
            // The notification id is the reminder id plus 100000; snooze buttons carry it back as
            // the notif extra.
            Remind.notifyReminder(c, (int) (id + 100000), show);
            // Spoken announce only while the service is alive and outside quiet hours.
            AssistantService s = AssistantService.inst;
            if (s != null && !quietHours(c)) s.announce("یاد دہانی: " + show);
        } catch (Exception ignored) {}
    }

    /** Quiet when the ringer is not in normal mode, or before 07:00 / at or
     *  after 23:00. */
    private static boolean quietHours(Context c) {
        try {
            android.media.AudioManager am = (android.media.AudioManager)
                    c.getSystemService(Context.AUDIO_SERVICE);
            // Any ringer mode other than normal, meaning silent or vibrate, counts as quiet
            // whatever the hour.
            if (am != null && am.getRingerMode() != android.media.AudioManager.RINGER_MODE_NORMAL)
                return true;   // silent/vibrate: no spoken announce
        } catch (Exception ignored) {}
        int h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // Hours 23 through 6 count as quiet.
        return h >= 23 || h < 7;
    }
}
