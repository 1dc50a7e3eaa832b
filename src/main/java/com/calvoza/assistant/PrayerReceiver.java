/*
 * Handles alarm broadcasts that carry a kind and a prayer index. It may silence the phone, post
 * notifications, or speak through AzanSpeaker or the running AssistantService, then calls
 * Prayer.scheduleAll to arm the following alarms. Any exception is swallowed, and the following
 * alarms are still armed.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Prayer-time broadcasts. kind = prayer|pre|brief|unsilent; every handled kind except
 *  unsilent re-chains the next alarms via scheduleAll. */
public class PrayerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent it) {
        try {
            String kind = it.getStringExtra("kind");
            int idx = it.getIntExtra("idx", 0);
            AssistantService s = AssistantService.inst;
            // The clamp guards only the name lookup: idx -3 reads NAMES[0], while the raw idx
            // still feeds the notification ids and the sunrise check.
            String pn = Prayer.NAMES[Math.max(0, Math.min(Prayer.NAMES.length - 1, idx))];
            // Returns before scheduleAll, so unsilencing never re-chains alarms.
            if ("unsilent".equals(kind)) { Prayer.unsilence(ctx); return; }
            if ("prayer".equals(kind)) {
                if (Prayer.silentOn(ctx) && idx != 1) Prayer.silenceNow(ctx);
                if (Prayer.prayerOn(ctx) && Prayer.notifyOn(ctx, idx))
                    Remind.notify(ctx, 7000 + idx, "🕌 نمازِ " + pn, PrayerAlerts.alertText(pn));
                // Azan takes precedence; the spoken announcement needs the service instance to
                // exist and speaking to be on.
                if (Prayer.prayerOn(ctx) && Prayer.azanOn(ctx)) AzanSpeaker.speakTakbeer(ctx, goAsync());
                else if (Prayer.prayerOn(ctx) && s != null && Prayer.speakOn(ctx))
                    s.announce(pn + " کا وقت ہو گیا ہے۔");
            } else if ("pre".equals(kind)) {
                // The id bases 7000 and 7100 and the fixed 7200 keep prayer, pre-prayer and
                // briefing notifications from replacing one another.
                Remind.notify(ctx, 7100 + idx, "🕌 " + pn,
                        pn + " میں " + Prayer.preMin(ctx) + " منٹ باقی ہیں");
            } else if ("brief".equals(kind)) {
                String wish = Prayer.briefText(ctx);
                Remind.notify(ctx, 7200, "☀️ صبح کی بریفنگ", wish);
                if (s != null) s.announce(wish);
            }
            Prayer.scheduleAll(ctx);
        } catch (Exception ignored) {
            // A failed notification, speech or silence call still re-chains the next alarms.
            try { Prayer.scheduleAll(ctx); } catch (Exception again) {}
        }
    }
}
