/*
 * Handles poll broadcasts and per-rule entry/exit broadcasts and passes the work to Arrival
 * without blocking onReceive.
 */
package com.calvoza.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ArrivalReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context ctx,Intent i){
    try{
      if(Arrival.POLL.equals(i.getAction())){
        // The goAsync result is passed to Arrival.poll and is not finished here.
        Arrival.poll(ctx,goAsync()); return; }
      int id=i.getIntExtra("rule",0);
      // Entry/exit broadcasts need a nonzero rule id and an explicit entering extra.
      if(id==0||!i.hasExtra("entering"))return;
      boolean entering=i.getBooleanExtra("entering",true);
      final BroadcastReceiver.PendingResult pr=goAsync();
      final Context app=ctx.getApplicationContext();
      // finish runs in its own try so it still runs if fire throws, ending the broadcast's
      // extended lifetime.
      new Thread(()->{try{Arrival.fire(app,id,entering);}catch(Exception e){}
        try{pr.finish();}catch(Exception e){}}).start();
    }catch(Exception e){}
  }
}
