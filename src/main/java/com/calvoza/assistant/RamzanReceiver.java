/*
 * Turns an alarm broadcast into a notification using the intent's title, text and id, filling in
 * defaults when extras are missing.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Ramzan alarm trigger: simple notification, then the next day is set again on screen open. */
public class RamzanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent in) {
        if (in == null) return;
        String title = in.getStringExtra("title");
        String text = in.getStringExtra("text");
        // The fallback id equals RamzanActivity's CODE_BASE.
        Remind.notify(c, in.getIntExtra("id", 9_200),
                title == null ? "🌙 رمضان" : title,
                text == null ? "" : text);
    }
}
