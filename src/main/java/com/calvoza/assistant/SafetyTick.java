/*
 * Runs each safety tick inside its broadcast: goAsync keeps the broadcast open until the work
 * started by Safety.tick reports back through its callback.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each tick to Safety.tick() and keeps the broadcast alive until it calls back.
 */
public class SafetyTick extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Keep the broadcast alive until the async work reports completion
        final BroadcastReceiver.PendingResult pr = goAsync();
        try {
            // Passes the application context, because the receiver's own context must not be used
            // after onReceive returns.
            Safety.tick(ctx.getApplicationContext(), () -> {
                try { pr.finish(); } catch (Exception ignored) {}
            });
        } catch (Exception e) {
            // If tick throws, finish is called here so the broadcast is not left pending; the
            // inner catch swallows an error from finishing twice.
            try { pr.finish(); } catch (Exception ignored) {}
        }
    }
}
