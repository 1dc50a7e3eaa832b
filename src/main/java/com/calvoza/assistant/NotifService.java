/*
 * Watches notifications posted by other apps and keeps the latest 120 in a shared in-memory list.
 * When the preference is on, it sends a canned reply to WhatsApp direct chats through the
 * notification's inline-reply action. summary() reads that list to render the last 12 hours as
 * text, masking digits in lines that look like OTP or bank messages. The connected flag, set by
 * the listener lifecycle callbacks, lets summary() report missing access. RECENT and REPLIED are
 * static, so they last only as long as the process.
 */
package com.calvoza.assistant;

import android.app.Notification;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** NotificationListener — haaliya notifications yaad rakhta hai aur WhatsApp par auto-reply deta hai. */
public class NotifService extends NotificationListenerService {

    /** Ek hi contact ko 6 ghante mein dobara jawab nahi. */
    private static final long REPLY_DEDUP_MS = 6 * 3600 * 1000L;
    /**
     * Maps a chat title to the time a reply was last sent. Because the key is the title, two chats
     * shown under the same title share one 6-hour window. Entries are only added or overwritten.
     */
    private static final Map<String, Long> REPLIED = new HashMap<>();

    /**
     * Rows are in arrival order, oldest first. Every read and write synchronizes on the list
     * itself.
     */
    private static final List<String[]> RECENT = new ArrayList<>(); // time, app, title, text
    /**
     * Volatile so that a summary() call on another thread sees the value last set by the lifecycle
     * callbacks.
     */
    static volatile boolean connected = false;

    /**
     * Auto-reply is off unless the wa_auto preference has been set to true.
     */
    static boolean autoReplyOn(Context c) {
        return Prefs.sp(c).getBoolean("wa_auto", false);
    }

    /**
     * Falls back to a fixed Urdu busy message when wa_text is unset.
     */
    static String autoReplyText(Context c) {
        return Prefs.sp(c).getString("wa_text",
                "السلام علیکم! میں اس وقت مصروف ہوں، جلد جواب دوں گا۔ (ارمان کا اسسٹنٹ)");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Every exception is dropped, so one malformed notification never breaks the callback.
        try {
            // Skips this app's own notifications so they are neither recorded nor answered.
            if (sbn.getPackageName().equals(getPackageName())) return;
            Notification n = sbn.getNotification();
            // Ongoing and group-summary notifications are skipped; a summary would repeat its
            // child messages.
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
            Bundle e = n.extras;
            CharSequence title = e.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = e.getCharSequence(Notification.EXTRA_TEXT);
            // A notification with only a title or only text is still kept; String.valueOf stores
            // the missing one as the text "null".
            if (title == null && text == null) return;
            String app = sbn.getPackageName();
            try {
                PackageManager pm = getPackageManager();
                // Replaces the package name with the app's display label. If the lookup fails, the
                // package name stays.
                app = pm.getApplicationLabel(pm.getApplicationInfo(app, 0)).toString();
            } catch (Exception ignored) {}

            // Trimming from the front keeps at most 120 rows by dropping the oldest.
            synchronized (RECENT) {
                RECENT.add(new String[]{String.valueOf(System.currentTimeMillis()), app,
                        String.valueOf(title), String.valueOf(text)});
                while (RECENT.size() > 120) RECENT.remove(0);
            }

            String pkg = sbn.getPackageName();
            // Checks the raw package name, because app may now hold a label. Both the consumer and
            // business WhatsApp packages qualify.
            if ((pkg.equals("com.whatsapp") || pkg.equals("com.whatsapp.w4b")) && autoReplyOn(this)) {
                autoReply(sbn, String.valueOf(title));
            }
        } catch (Exception ignored) {}
    }

    /** WhatsApp ke inline-reply action ke zariye autoReplyText bhejta hai. */
    private void autoReply(StatusBarNotification sbn, String title) {
        try {
            Notification n = sbn.getNotification();
            // group mein kabhi nahi — sirf DM
            if (n.extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION, false)) return;
            // Skips summary-style titles. It also skips a title that was null, which arrives here
            // as the string "null".
            String low = title.toLowerCase(Locale.ROOT);
            if (low.equals("whatsapp") || low.contains("new messages") || low.contains("messages from")
                    || low.contains("ٹوٹل") || title.equals("null")) return;
            if (title.contains(":")) return; // title mein ':' — group message ka andaaz
            long now = System.currentTimeMillis();
            // Blocks a repeat inside 21,600,000 ms. For example, a reply at 10:00 blocks that
            // title until 16:00.
            Long last = REPLIED.get(title);
            if (last != null && now - last < REPLY_DEDUP_MS) return;
            Notification.Action reply = null;
            if (n.actions != null) {
                // The first action with at least one RemoteInput is taken as the reply action.
                for (Notification.Action act : n.actions) {
                    RemoteInput[] ri = act.getRemoteInputs();
                    if (ri != null && ri.length > 0) { reply = act; break; }
                }
            }
            if (reply == null) return; // inline-reply action nahi — kuchh nahi kar sakte
            Intent fillIn = new Intent();
            Bundle results = new Bundle();
            // Each input of the action gets the same text under its own result key.
            // addResultsToIntent packs them into fillIn, which is merged into the action's
            // PendingIntent when it is sent.
            for (RemoteInput ri : reply.getRemoteInputs()) {
                results.putCharSequence(ri.getResultKey(), autoReplyText(this));
            }
            RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
            reply.actionIntent.send(this, 0, fillIn);
            // The timestamp is recorded only after send returns. A thrown send leaves no entry, so
            // the next message from that chat tries again.
            REPLIED.put(title, now);
            // Double quotes in the title become single quotes before the title is placed inside
            // the hand-built JSON string.
            Db.get(this).logActivity("whatsapp_auto_reply",
                    "{\"to\":\"" + title.replace("\"", "'") + "\"}", "bheja gaya");
        } catch (Exception ignored) {}
    }

    /** OTP/bank/balance jaise nambaron ko aankh se bachao. */
    private static String maskSensitive(String s) {
        // Trigger words are checked across the whole line, including the app label and title. On a
        // match, each run of 4 to 8 digits becomes a mask, so "OTP 482913" turns into "OTP ••••".
        // A 10-digit run loses its first 8 digits and keeps the last 2.
        String low = s.toLowerCase(Locale.ROOT);
        if (low.contains("otp") || low.contains("verification") || low.contains("code")
                || low.contains("bank") || low.contains("بینک") || low.contains("balance"))
            return s.replaceAll("\\d{4,8}", "••••");
        return s;
    }

    /** Pichle 12 ghante ki notifications ka khulasa. */
    static String summary() {
        // Until the listener has connected, an instruction to grant access is returned instead of
        // the list.
        if (!connected)
            return "Error: Notification access nahi di gayi. Auzaar > Notification access mein ijazat dein.";
        // 43,200,000 ms is 12 hours.
        long cutoff = System.currentTimeMillis() - 43200000L;
        StringBuilder sb = new StringBuilder();
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        java.text.SimpleDateFormat hm = new java.text.SimpleDateFormat("HH:mm", Locale.US);
        synchronized (RECENT) {
            int shown = 0;
            // Walks from newest to oldest, stops after 50 shown rows, and skips rows older than
            // the cutoff.
            for (int i = RECENT.size() - 1; i >= 0 && shown < 50; i--) {
                String[] row = RECENT.get(i);
                long t = Long.parseLong(row[0]);
                if (t < cutoff) continue;
                shown++;
                String line = hm.format(new java.util.Date(t)) + " [" + row[1] + "] " + row[2] + ": " + row[3];
                // Masking runs on the formatted line, so the app label and title count toward the
                // trigger words. The 220-character cut comes after masking.
                line = maskSensitive(line);
                if (line.length() > 220) line = line.substring(0, 220);
                sb.append(line).append("\n");
            }
            if (shown == 0)
                return "Pichle 12 ghante mein koi qabil-e-zikr notification nahi aayi (ya ap shuru hone ke baad se koi nahi aayi).";
        }
        return sb.toString();
    }

    @Override
    public void onListenerConnected() {
        // Called when the system binds the listener; summary() depends on this flag.
        connected = true;
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
    }
}
