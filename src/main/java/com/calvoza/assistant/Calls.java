/*
 * Tracks phone-state broadcasts as a small state machine held in static fields, to decide when an
 * incoming call went unanswered. It then logs the call, optionally texts the caller back and posts
 * a notification. onState must see every state change in order, because each decision compares the
 * new state with the previous one kept in last. onMissed applies the SMS rules and records the
 * outcome.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

/** Missed-call assistant: phone state ke badlav se missed call pehchanta hai, zarurat ho to SMS
 *  bhejta hai, note likhta hai aur notification deta hai. */
final class Calls {

    /** Default message */
    static final String DEFAULT_MSG =
        "السلام علیکم، میں کامران کا اسسٹنٹ ہوں۔ وہ ابھی فون نہیں اٹھا سکے۔ " +
        "آپ اپنا نام اور کام لکھ دیں، وہ جلد جواب دیں گے۔";

    private static final Handler H = new Handler(Looper.getMainLooper());
    private static Runnable pending;
    /**
     * Starting at IDLE means the first RINGING seen is treated as a new call.
     */
    private static String last = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Kept across events because later broadcasts may arrive without a number; only a non-empty
     * value overwrites it.
     */
    private static String number = "";
    private static boolean answered = false;   // call khud uthayi gayi
    private static boolean greeted = false;    // assistant call uthata hai to true hota hai

    private Calls() {}

    static void onState(Context ctx, String state, String num) {
        // With the call assistant turned off nothing is tracked, and last is not updated either.
        if (state == null || !Prefs.callAssist(ctx)) return;
        if (num != null && !num.isEmpty()) number = num;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            // Repeated RINGING broadcasts for the same call are ignored here, so the flags reset
            // only once per call.
            if (!TelephonyManager.EXTRA_STATE_RINGING.equals(last)) {
                answered = false; greeted = false;
                if (num == null || num.isEmpty()) number = "";
                cancelPending();
                pending = () -> { /* khaali intezaar */ };
                H.postDelayed(pending, Math.max(5, Prefs.callSecs(ctx)) * 1000L);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            // jo call khud utha li wo missed nahi; assistant ne uthayi ho to answered nahi
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(last)) answered = !greeted;
            cancelPending();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            // ghanti bajti rah kar band hui, ya assistant ne call uthayi thi
            cancelPending();
            // RINGING then IDLE leaves last=RINGING and answered=false, so the call is reported as
            // missed. RINGING, OFFHOOK, IDLE leaves last=OFFHOOK and answered=true, so it is not.
            // An outgoing call goes IDLE, OFFHOOK, IDLE and is never reported, because last was
            // never RINGING.
            if ((TelephonyManager.EXTRA_STATE_RINGING.equals(last) && !answered) || greeted) onMissed(ctx, number);
            // assistant ne speaker on kiya tha to ab band karo
            if (greeted) {
                try { ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(false); } catch (Exception ignored) {}
            }
            // agli call ke liye reset
            greeted = false;
            // Clearing both flags on IDLE means a stale value never carries into the next call.
            answered = false;
        }
        last = state;
    }

    private static void cancelPending() {
        if (pending != null) H.removeCallbacks(pending);
        pending = null;
    }

    private static void onMissed(Context ctx, String num) {
        Db db = Db.get(ctx);
        String name = Life.contactName(ctx, num);
        // Sending needs the SMS setting on, a known number and SEND_SMS permission; the checks
        // below can only turn it off and set the reason text.
        boolean send = Prefs.callSms(ctx) && num != null && !num.isEmpty()
            && ctx.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
        String why = "";
        if (send && Prefs.callContactsOnly(ctx) && name.isEmpty()) { send = false; why = "rabte mein nahi, SMS nahi bheja"; }
        // is number ki pichhli missed call aadhe ghante ke andar ho to dobara SMS nahi
        if (send && System.currentTimeMillis() - db.lastMissedTs(num) < 30 * 60 * 1000L) {
            // Reached when db.lastMissedTs(num) is less than 30 minutes (1,800,000 ms) ago. It is
            // read before addMissed stores this call, so an entry 20 minutes old blocks the SMS
            // and one 40 minutes old does not.
            send = false; why = "pehle hi SMS bheja ja chuka";
        }
        if (send) {
            // The failure text is set first, so an exception from SmsManager leaves it as the
            // recorded reason.
            why = "SMS nahi gaya";
            try {
                SmsManager sm = SmsManager.getDefault();
                // divideMessage splits text longer than one SMS into parts, which go out as one
                // multipart message with no sent or delivery callbacks.
                sm.sendMultipartTextMessage(num, null, sm.divideMessage(Prefs.callMsg(ctx)), null, null);
                why = "SMS bhej diya";
            } catch (Exception ignored) {}
        } else if (why.isEmpty()) {
            // Runs only when no earlier rule set a reason, so the contacts-only and recent-SMS
            // explanations take precedence.
            why = (num == null || num.isEmpty()) ? "number maloom nahi (READ_CALL_LOG ki ijazat)" : "SMS band hai ya ijazat nahi";
        }
        // assistant ne salaam kiya tha to note me likho
        if (greeted) why = "assistant ne call utha kar salam kiya; " + why;
        db.addMissed(num != null ? num : "", name, why);
        // The id is the current time in seconds, so each missed call gets its own notification,
        // except two in the same second, which share one.
        Remind.notify(ctx, (int) (System.currentTimeMillis() / 1000),
            "📞 مس کال: " + (name.isEmpty() ? (num == null || num.isEmpty() ? "نامعلوم نمبر" : num) : name), why);
    }

    /** Assistant khud ghanti wali call utha kar speaker par salaam sunata hai; Prefs.callHangup on ho
     *  to kuch der baad call khatm kar deta hai. */
    private static void answerAndGreet(Context ctx) {
        try {
            if (ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS)
                != PackageManager.PERMISSION_GRANTED) return;
            // assistant chal na raha ho to call na uthao
            if (AssistantService.inst == null) return;
            TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
            tm.acceptRingingCall();   // sirf ghanti ke waqt
            greeted = true; answered = false;   // assistant ne khud utha li
            // speaker on aur awaz poori
            H.postDelayed(() -> {
                try { AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                      am.setSpeakerphoneOn(true);
                      am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                } catch (Exception ignored) {}
                AssistantService s = AssistantService.inst;
                if (s != null) s.announce("السلام علیکم، میں کامران کا اسسٹنٹ ہوں۔ وہ ابھی فون نہیں اٹھا سکے۔ براہِ مہربانی اپنا پیغام ایس ایم ایس یا واٹس ایپ پر لکھ دیں، وہ جلد جواب دیں گے۔ شکریہ۔");
            }, 1200);
            if (Prefs.callHangup(ctx)) H.postDelayed(() -> {
                try { tm.endCall(); } catch (Exception ignored) {}
            }, 15200);   // intro boli jaa chuki hogi
        } catch (Exception ignored) {}
    }
}
