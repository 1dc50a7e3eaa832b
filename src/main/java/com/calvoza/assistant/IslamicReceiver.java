/*
 * Reacts to an alarm broadcast by reading its "kind" extra and posting the matching sehri, iftar,
 * daily dua or khatam notification. When the AssistantService instance is running, it also speaks
 * a shorter line. Every path then calls Islamic.schedule, so each alarm re-arms the next ones.
 * Exceptions inside are swallowed, so a failure only skips that alarm's output.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receiver for Islamic features: Sehri/Iftar meal alarms, daily Dua, and
// Khatam reminders.
public class IslamicReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        try {
            // A null or unknown kind matches no branch because the literal's equals(null) is
            // false, so only the rescheduling runs.
            String kind = i.getStringExtra("kind");
            // May be null when the service is not running; each branch checks it and still posts
            // the notification.
            AssistantService s = AssistantService.inst;
            if ("sehri".equals(kind)) {
                Remind.notify(c, 7310, "🌙 سحری",
                    "سحری ختم ہونے میں " + Islamic.sehriMin(c) + " منٹ باقی ہیں۔ \u0646\u06cc\u062a\u0650 \u0631\u0648\u0632\u06c1: \u00ab\u0648\u064e\u0628\u0650\u0635\u064e\u0648\u0652\u0645\u0650 \u063a\u064e\u062f\u064d \u0646\u064e\u0651\u0648\u064e\u064a\u0652\u062a\u064f \u0645\u0650\u0646\u0652 \u0634\u064e\u0647\u0652\u0631\u0650 \u0631\u064e\u0645\u064e\u0636\u064e\u0627\u0646\u064e\u00bb");
                // Calls sehriMin again rather than reusing the notification's value, so both texts
                // come from separate calls.
                if (s != null) s.announce("سحری ختم ہونے میں " + Islamic.sehriMin(c) + " منٹ باقی ہیں۔");
            } else if ("iftar".equals(kind)) {
                Remind.notify(c, 7301, "🌅 افطار",
                    "\u0627\u0641\u0637\u0627\u0631 \u06a9\u0627 \u0648\u0642\u062a \u06c1\u0648 \u06af\u06cc\u0627\u06d4 \u062f\u0639\u0627: \u00ab\u0627\u0644\u0644\u064e\u0651\u0647\u064f\u0645\u064e\u0651 \u0644\u064e\u0643\u064e \u0635\u064f\u0645\u0652\u062a\u064f \u0648\u064e\u0639\u064e\u0644\u064e\u0649 \u0631\u0650\u0632\u0652\u0642\u0650\u0643\u064e \u0623\u064e\u0641\u0652\u0637\u064e\u0631\u0652\u062a\u064f\u00bb");
                if (s != null) s.announce("افطار کا وقت ہو گیا ہے۔");
            } else if ("dua".equals(kind)) {
                // The result must have at least three elements: the notification shows all three,
                // and the speech uses only the first two.
                String[] d = Islamic.duaToday();
                Remind.notify(c, 7302, "🤲 آج کی دعا / آیت",
                    d[0] + "\n" + d[1] + "\n(" + d[2] + ")");
                if (s != null) s.announce(d[0] + "۔ " + d[1]);
            } else if ("khatam".equals(kind)) {
                // With khatam tracking off, no notification is posted, but rescheduling still
                // happens.
                if (Islamic.khOn(c)) {
                    // Clamped at zero, so a target of 20 with 25 pages done gives 0 and the "goal
                    // met" text, never a negative count.
                    int rem = Math.max(0, Islamic.khTarget(c) - Islamic.khDone(c));
                    Remind.notify(c, 7303, "📖 \u062e\u062a\u0645\u0650 \u0642\u0631\u0622\u0646",
                        rem > 0 ? "آج کے ہدف تک " + rem + " صفحے باقی ہیں" : "ماشاءاللہ! آج کا ہدف پورا ہے");
                }
            }
            // Re-arm the upcoming reminders.
            Islamic.schedule(c);
        } catch (Exception ignored) {}
    }
}
