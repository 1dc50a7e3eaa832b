/*
 * Receives an item's alarm broadcast and runs the send on a worker thread named sched-fire, since
 * fire may sleep for seconds while waiting on WhatsApp.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires a scheduled message at its time (off the main thread). */
public class SchedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // A missing extra gives 0, which add never assigns, so fire finds nothing and returns.
        final long id = intent.getLongExtra("id", 0);
        // goAsync keeps the broadcast alive past onReceive; finish in the finally block releases
        // it even when fire throws.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            try {
                Sched.fire(context.getApplicationContext(), id);
            } catch (Exception ignored) {
            } finally {
                pr.finish();
            }
        }, "sched-fire").start();
    }
}
