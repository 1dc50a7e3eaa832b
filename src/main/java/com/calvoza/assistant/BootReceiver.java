/*
 * Runs after the device boots: it re-arms each scheduler and background feature, then restarts the
 * assistant service only when autostart is enabled and the service was running before. If that
 * start throws, a tap-to-start notification is posted instead.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Boot ke baad amodaat, jadwal, namaz, hifazat, pohanch aur chaukidar dobara bandobast karta hai.
 *  Agar autostart on hai aur assistant pehle chal raha tha to foreground service shuru karta hai;
 *  na chal sake to tap karne ka notification deta hai. */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent in) {
        // Each step has its own try, so one failing component cannot stop the others from being
        // rescheduled.
        try { Remind.rescheduleAll(ctx); } catch (Exception ignored) {}
        try { Sched.rescheduleAll(ctx); } catch (Exception ignored) {}
        try { Prayer.scheduleAll(ctx); } catch (Exception ignored) {}
        try { Safety.onBoot(ctx); } catch (Exception ignored) {}
        try { Arrival.registerAll(ctx); } catch (Exception ignored) {}
        try { Islamic.schedule(ctx); } catch (Exception ignored) {}
        try { GuardService.sync(ctx); } catch (Exception ignored) {}
        try { Prayer.unsilence(ctx); } catch (Exception ignored) {}
        try {
            if (Prefs.autostart(ctx) && Prefs.wasRunning(ctx)) {
                // Any exception here, not only a false preference check, sends control to the
                // notification path below.
                ctx.startForegroundService(new Intent(ctx, AssistantService.class));
            }
        } catch (Exception e) {
            try { Remind.notify(ctx, 8801, "🤖 اسسٹنٹ",
                    "فون دوبارہ چالو ہوا ہے — اسسٹنٹ شروع کرنے کے لیے ٹیپ کریں"); }
            catch (Exception ignored) {}
        }
    }
}
