/*
 * Hands each phone-state broadcast (ringing, answered, idle) and the incoming number to
 * Calls.onState, which tracks missed calls for the call assistant.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallStateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent it) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(it.getAction())) return;
        try { Calls.onState(ctx, it.getStringExtra(TelephonyManager.EXTRA_STATE), it.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)); }
        catch (Exception ignored) {}
    }
}
