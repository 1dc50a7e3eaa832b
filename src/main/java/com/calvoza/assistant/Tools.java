/*
 * The assistant's tool layer: declares every tool the model may call and runs a call by name.
 * Life's ledger tools and Extras' prayer, Quran and phone tools come first; the rest, acting on
 * the phone itself, are here. Actions that reach other people wait for the user's yes through
 * AssistantService.queue. Results are plain text; a failure starts with "Error".
 */
package com.calvoza.assistant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.StatFs;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * Runs each tool call by name and returns its result as plain text, using the Context passed in
 * for system services, content queries and starting activities. Life.handle and then Extras.handle
 * see each call first, and the first non-null answer wins. A name either of them answers never
 * reaches the switch below.
 */
final class Tools {
    /**
     * Activities started from this Context always get FLAG_ACTIVITY_NEW_TASK, so a Context that is
     * not an Activity can start them too.
     */
    private final Context ctx;

    Tools(Context c) { ctx = c; }

    // ---- the photo a tool has just taken, for the next model request ----
    private static String[] image;

    /**
     * Stores the photo as a {mime, base64} pair and replaces any earlier one not yet taken. It is
     * synchronized on the class, like takeImage, so a store and a take never interleave.
     */
    static synchronized void putImage(String mime, String b64) { image = new String[]{mime, b64}; }

    /**
     * Hands over the stored pair and clears it in one locked step, so a photo reaches at most one
     * request; returns null when nothing is stored.
     */
    static synchronized String[] takeImage() { String[] i = image; image = null; return i; }

    /**
     * The list order is Life's tools, then Extras' tools, then the ones below. Each spec gives the
     * tool name, a description for the model and its parameter specs.
     */
    JSONArray declarations() {
        JSONArray d = new JSONArray();
        Life.declare(d);
        Extras.declare(d);
        d.put(Life.toolSpec("torch", "Torch (flashlight) on ya off karna.", "on:s!"));
        d.put(Life.toolSpec("set_volume", "Media ki awaz fisad mein set karna (0-100).", "percent:i!"));
        d.put(Life.toolSpec("media_key", "Chalta gana/video rokna ya agla/pichla: action = pause, next ya previous.", "action:s!"));
        d.put(Life.toolSpec("set_alarm", "Alarm lagana: hour (0-23), minute, label.", "hour:i!", "minute:i", "label:s"));
        d.put(Life.toolSpec("phone_status", "Phone ka haal: battery, internet aur storage."));
        d.put(Life.toolSpec("open_app", "Phone ki koi app naam se kholna.", "name:s!"));
        d.put(Life.toolSpec("call_number", "Call karna: to = contact ka naam ya number.", "to:s!"));
        // At run time prayer_times is answered by Extras under the name namaz_auqat with the same
        // arguments.
        d.put(Life.toolSpec("prayer_times", "Aaj ki namaz ke auqaat aur agli namaz."));
        d.put(Life.toolSpec("weather", "Mosam ka live haal ya forecast: city (khali ho to user ka shehar), day (today/tomorrow).", "city:s", "day:s"));
        d.put(Life.toolSpec("news", "Pakistan aur dunya ki taaza khabrein (live)."));
        // Both messaging tools only queue the action; it runs after the user confirms through
        // AssistantService.
        d.put(Life.toolSpec("send_sms", "SMS bhejna (user ki tasdeeq ke baad jata hai): to = naam ya number, text.", "to:s!", "text:s!"));
        d.put(Life.toolSpec("whatsapp_message", "WhatsApp paigham bhejna (user ki tasdeeq ke baad): to = naam ya number, text.", "to:s!", "text:s!"));
        // The when text must match the "yyyy-MM-dd HH:mm" pattern that exec parses with.
        d.put(Life.toolSpec("schedule_message", "Paigham kisi waqt par bhejna: to, text, when 'yyyy-MM-dd HH:mm', channel sms ya whatsapp.", "to:s!", "text:s!", "when:s!", "channel:s"));
        d.put(Life.toolSpec("sched_list", "Tay shuda (waqt par jane wale) paighamat ki fehrist."));
        d.put(Life.toolSpec("sched_cancel", "Tay shuda paigham mansookh karna (id sched_list se).", "id:i!"));
        d.put(Life.toolSpec("find_contact", "Contact ka number dhoondna.", "name:s!"));
        d.put(Life.toolSpec("save_contact", "Naya contact save karna.", "name:s!", "number:s!"));
        d.put(Life.toolSpec("contacts_summary", "Contacts ki ginti: kul, number wale, baghair number."));
        d.put(Life.toolSpec("find_duplicates", "Ek hi number wale duplicate contacts dhoondna."));
        d.put(Life.toolSpec("delete_duplicates", "Duplicate contacts hatana (har number ka pehla rehta hai)."));
        d.put(Life.toolSpec("find_empty_contacts", "Baghair number aur email wale khaali contacts ginna."));
        d.put(Life.toolSpec("delete_empty_contacts", "Khaali (baghair number aur email) contacts hatana."));
        d.put(Life.toolSpec("call_log", "Phone ki call history: type = missed (sirf mis calls) ya khali, limit.", "type:s", "limit:i"));
        d.put(Life.toolSpec("remember", "User ki batai hui baat hamesha ke liye yaad rakhna.", "fact:s!"));
        d.put(Life.toolSpec("screen_text", "Screen par is waqt jo likha hai wo parhna."));
        d.put(Life.toolSpec("tap_text", "Screen par likhe hue lafz/button ko dabana.", "text:s!"));
        d.put(Life.toolSpec("play_youtube", "YouTube par video/gana dhoond kar chalana.", "query:s!"));
        d.put(Life.toolSpec("currency_convert", "Currency ka live rate: amount, from_currency, to_currency (maslan USD, PKR).", "amount:n!", "from_currency:s!", "to_currency:s!"));
        return d;
    }

    /**
     * Returns text in every handled case, and an Error text for an unknown name. Exceptions from
     * the contacts batch insert, the YouTube page fetch or URL encoding, or the argument JSON pass
     * out to the caller.
     */
    String exec(String name, JSONObject a) throws Exception {
        String r = Life.handle(ctx, name, a);
        if (r == null) r = Extras.handle(ctx, name, a);
        if (r != null) return r;
        switch (name) {
            // A missing "on" becomes the string "null" inside on(), which counts as false, so the
            // torch is turned off.
            case "torch": return torch(on(a.opt("on")));
            case "set_volume": {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // The percent is clamped to 0..100 and defaults to 50 when absent.
                int p = Math.max(0, Math.min(100, a.optInt("percent", 50)));
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Scales the percent to the stream's own steps, for example max 15 and 40% gives
                // 6.0, so 6; at 50% it gives 7.5, which Math.round makes 8. The flag value 0 shows
                // no volume UI.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(p * max / 100f), 0);
                return "Awaz " + p + "% kar di.";
            }
            case "media_key": {
                String act = a.optString("action", "pause").toLowerCase(Locale.ROOT);
                // The action is matched by prefix in the order next, prev, play, so "previous"
                // gives PREVIOUS, "play" gives PLAY, and any other word falls through to PAUSE.
                int code = act.startsWith("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : act.startsWith("prev") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        : act.startsWith("play") ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE;
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // A down event followed by an up event makes one complete key press for the media
                // session.
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                return "Media: " + act + ".";
            }
            case "set_alarm": {
                // Hour defaults to -1, so a missing hour fails the range check below; minute
                // defaults to 0.
                int h = a.optInt("hour", -1), m = a.optInt("minute", 0);
                if (h < 0 || h > 23 || m < 0 || m > 59) return "Error: waqt durust nahi (hour 0-23, minute 0-59).";
                Intent it = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, h).putExtra(AlarmClock.EXTRA_MINUTES, m)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String label = a.optString("label", "");
                if (!label.isEmpty()) it.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                // When no app handles ACTION_SET_ALARM, startActivity throws and the Error text is
                // returned instead.
                try { ctx.startActivity(it); } catch (Exception e) { return "Error: alarm ki app nahi mili."; }
                // %02d pads the minute, so hour 7 and minute 5 read as 7:05.
                return String.format(Locale.US, "الارم %d:%02d پر لگا دیا۔", h, m);
            }
            case "phone_status": return phoneStatus();
            case "open_app": return openApp(a.optString("name", "").trim());
            case "call_number": return call(a.optString("to", "").trim());
            case "prayer_times": return Extras.handle(ctx, "namaz_auqat", a);
            case "weather": {
                String city = a.optString("city", "").trim();
                // An empty city falls back to the city returned by Prayer.city.
                if (city.isEmpty()) city = Prayer.city(ctx);
                String day = a.optString("day", "today");
                // Only "tomorrow", in any letter case, asks for a forecast; any other day asks for
                // current conditions.
                return live("Weather in " + city + ", Pakistan for " + ("tomorrow".equalsIgnoreCase(day) ? "tomorrow (forecast)" : "today (current conditions)")
                        + ": temperature in C, conditions, rain chance, humidity, wind. Short, numbers only from search.");
            }
            case "news": return live("Top 5 latest news headlines for Pakistan and the world today, one line each with its source.");
            case "currency_convert": {
                // Defaults are an amount of 1 and USD to PKR. Codes are upper-cased before they go
                // into the search prompt.
                double amt = a.optDouble("amount", 1);
                String from = a.optString("from_currency", "USD").toUpperCase(Locale.ROOT), to = a.optString("to_currency", "PKR").toUpperCase(Locale.ROOT);
                return live("Today's exchange rate: convert " + amt + " " + from + " to " + to + ". Give the rate, the converted amount and its date.");
            }
            case "send_sms": case "whatsapp_message": {
                // The recipient is resolved before the text is checked, so an unknown name is
                // reported even when the text is empty.
                String[] to = recipient(a.optString("to", "").trim());
                String text = a.optString("text", "").trim();
                if (to == null) return "Error: '" + a.optString("to") + "' naam ka contact nahi mila.";
                if (text.isEmpty()) return "Error: paigham khali hai.";
                // Without a running service there is no way to ask for confirmation, so nothing is
                // sent.
                AssistantService s = AssistantService.inst;
                if (s == null) return "Error: assistant service band hai, tasdeeq nahi ho sakti.";
                boolean sms = name.equals("send_sms");
                // Gives queue the tool name, the text shown to the user for confirmation, and the
                // action to run once they agree. exec returns whatever queue returns. WhatsApp
                // goes through Sched.add with the current time rather than being sent here.
                return s.queue(name, (sms ? "SMS" : "WhatsApp") + " " + to[0] + " (" + to[1] + ") ko: «" + text + "»", () -> {
                    if (!sms) { Sched.add(ctx, "whatsapp", to[1], to[0], text, System.currentTimeMillis()); return "WhatsApp " + to[0] + " ko bhej raha hoon."; }
                    android.telephony.SmsManager sm = ctx.getSystemService(android.telephony.SmsManager.class);
                    // divideMessage splits long text into SMS-sized parts, and the multipart send
                    // delivers them as one message. No sent or delivery intents are passed.
                    sm.sendMultipartTextMessage(to[1], null, sm.divideMessage(text), null, null);
                    return "SMS " + to[0] + " ko bhej diya.";
                });
            }
            case "schedule_message": {
                String[] to = recipient(a.optString("to", "").trim());
                if (to == null) return "Error: '" + a.optString("to") + "' naam ka contact nahi mila.";
                java.util.Date when;
                // The pattern is parsed in the device's default time zone; any parse failure
                // returns the format hint.
                try { when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(a.optString("when", "")); }
                catch (Exception e) { return "Error: waqt samajh nahi aaya. 'yyyy-MM-dd HH:mm' ki shakal mein dein."; }
                // Allows a grace of one minute, so a time up to 60 seconds in the past is still
                // accepted.
                if (when.getTime() < System.currentTimeMillis() - 60_000) return "Error: ye waqt guzar chuka hai.";
                // Any channel containing "whats" selects WhatsApp; everything else, including a
                // missing channel, selects SMS.
                String ch = a.optString("channel", "sms").toLowerCase(Locale.ROOT).contains("whats") ? "whatsapp" : "sms";
                // Sched.add takes channel, number, name, text and fire time, and returns the id
                // that sched_list shows and sched_cancel takes.
                long id = Sched.add(ctx, ch, to[1], to[0], a.optString("text", ""), when.getTime());
                return "Tay ho gaya (#" + id + "): " + Sched.when(when.getTime()) + " ko " + to[0] + " ko " + (ch.equals("sms") ? "SMS" : "WhatsApp") + " jayega.";
            }
            case "sched_list": {
                StringBuilder b = new StringBuilder();
                // Builds one line per scheduled item: "#id time name (channel): text".
                for (Sched.Item it : Sched.list(ctx)) b.append("#").append(it.id).append(" ").append(Sched.when(it.fire)).append(" ").append(it.name)
                        .append(" (").append(it.ch).append("): ").append(it.text).append("\n");
                return b.length() == 0 ? "Koi paigham tay nahi." : b.toString().trim();
            }
            // A missing id becomes -1 and goes to Sched.cancel like any other id.
            case "sched_cancel": return Sched.cancel(ctx, a.optLong("id", -1)) ? "Paigham #" + a.optLong("id") + " mansookh kar diya." : "Error: #" + a.optLong("id") + " naam ka tay paigham nahi mila.";
            case "find_contact": {
                StringBuilder b = new StringBuilder(); String want = a.optString("name", "").trim();
                // A row matches on an exact name ignoring case, a Names.same variant, or a
                // substring. An empty name is a substring of every name, so it lists every phone
                // row.
                for (String[] c : phones()) if (c[0].equalsIgnoreCase(want) || Names.same(c[0], want) || c[0].toLowerCase(Locale.ROOT).contains(want.toLowerCase(Locale.ROOT)))
                    b.append(c[0]).append(": ").append(c[1]).append("\n");
                return b.length() == 0 ? "Error: '" + want + "' naam ka contact nahi mila." : b.toString().trim();
            }
            case "save_contact": {
                java.util.ArrayList<android.content.ContentProviderOperation> ops = new java.util.ArrayList<>();
                // The raw contact gets a null account type and name. Back-reference 0 fills each
                // data row's RAW_CONTACT_ID from the id this first insert produces.
                ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
                ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, a.optString("name")).build());
                ops.add(android.content.ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, a.optString("number"))
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
                // applyBatch runs the three inserts together; if it throws, the error passes out
                // of exec.
                ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
                return a.optString("name") + " (" + a.optString("number") + ") save ho gaya.";
            }
            case "contacts_summary": {
                java.util.Set<String> withNum = new java.util.HashSet<>();
                // Collects ids from a set of contact ids, so a contact with two numbers counts
                // once. For example, 120 contacts with 100 distinct ids here give "100 number
                // wale, 20 baghair number".
                for (String[] c : phones()) withNum.add(c[2]);
                int all = contacts().size();
                return "Kul " + all + " contacts: " + withNum.size() + " number wale, " + (all - withNum.size()) + " baghair number.";
            }
            case "find_duplicates": case "delete_duplicates": {
                List<String[]> ph = phones();
                StringBuilder b = new StringBuilder(); int gone = 0;
                // Each group is a list of indexes into ph that share a number; the contact of the
                // first index is the one kept.
                for (List<Integer> g : ContactDups.duplicateGroups(ph).values()) {
                    String keep = ph.get(g.get(0))[2];
                    java.util.LinkedHashSet<String> others = new java.util.LinkedHashSet<>();
                    // Collects each distinct contact id in the group other than the kept one, in
                    // first-seen order, so each is deleted at most once.
                    for (int i : g) if (!ph.get(i)[2].equals(keep)) others.add(ph.get(i)[2]);
                    if (others.isEmpty()) continue; // one contact holding its own number twice
                    b.append(ph.get(g.get(0))[0]).append(": ").append(ph.get(g.get(0))[1]);
                    for (int i : g) if (!ph.get(i)[2].equals(keep)) b.append(", ").append(ph.get(i)[1]);
                    b.append("\n");
                    // find_duplicates only reports the groups; delete_duplicates also removes
                    // every other contact, and gone counts those actually removed.
                    if (name.equals("delete_duplicates")) for (String id : others) gone += deleteContact(id);
                }
                if (b.length() == 0) return "Koi duplicate contact nahi mila.";
                return name.equals("delete_duplicates") ? gone + " duplicate contacts hata diye:\n" + b.toString().trim() : "Duplicate (ek hi number):\n" + b.toString().trim();
            }
            case "find_empty_contacts": case "delete_empty_contacts": {
                java.util.Set<String> used = new java.util.HashSet<>();
                // A contact id with any phone row or any email row counts as used; every contact
                // not in this set is reported as empty.
                for (String[] c : phones()) used.add(c[2]);
                try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID}, null, null, null)) {
                    while (c != null && c.moveToNext()) used.add(c.getString(0));
                }
                List<String[]> empty = new java.util.ArrayList<>();
                // Rows from contacts() are {id, name}, so c[0] is the id checked against the set.
                for (String[] c : contacts()) if (!used.contains(c[0])) empty.add(c);
                if (name.equals("find_empty_contacts")) return empty.size() + " khaali contacts (na number na email)" + (empty.isEmpty() ? "." : ": " + names(empty));
                int gone = 0;
                for (String[] c : empty) gone += deleteContact(c[0]);
                return gone + " khaali contacts hata diye.";
            }
            case "call_log": {
                // Any type containing "miss" limits the query to MISSED_TYPE rows through the
                // selection argument; otherwise every call type is read, newest first.
                boolean missed = a.optString("type", "").toLowerCase(Locale.ROOT).contains("miss");
                // The limit is clamped to 1..50 and defaults to 10.
                int limit = Math.max(1, Math.min(50, a.optInt("limit", 10)));
                StringBuilder b = new StringBuilder();
                try (Cursor c = ctx.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                        new String[]{android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.CACHED_NAME, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE},
                        missed ? android.provider.CallLog.Calls.TYPE + "=?" : null, missed ? new String[]{String.valueOf(android.provider.CallLog.Calls.MISSED_TYPE)} : null,
                        android.provider.CallLog.Calls.DATE + " DESC")) {
                    // moveToNext is tested before limit-- so exactly limit rows are printed; with
                    // limit 3 the fourth pass sees 0 and stops.
                    while (c != null && c.moveToNext() && limit-- > 0) {
                        int t = c.getInt(2);
                        // Types other than missed and outgoing are all shown as incoming.
                        b.append(new java.text.SimpleDateFormat("d MMM HH:mm", Locale.US).format(new java.util.Date(c.getLong(3)))).append(" ")
                                .append(t == android.provider.CallLog.Calls.MISSED_TYPE ? "missed" : t == android.provider.CallLog.Calls.OUTGOING_TYPE ? "outgoing" : "incoming")
                                .append(": ").append(c.getString(1) == null || c.getString(1).isEmpty() ? c.getString(0) : c.getString(1) + " (" + c.getString(0) + ")").append("\n");
                    }
                }
                return b.length() == 0 ? (missed ? "Koi missed call nahi." : "Call history khali hai.") : b.toString().trim();
            }
            case "remember": {
                String fact = a.optString("fact", "").trim();
                if (fact.isEmpty()) return "Error: kya yaad rakhna hai?";
                JSONArray mem;
                // Stored memory that does not parse as a JSON array is replaced by an empty array,
                // which drops its earlier content on the next write.
                try { mem = new JSONArray(Prefs.memory(ctx)); } catch (Exception e) { mem = new JSONArray(); }
                // Appends {"fact": ...} and writes the whole array back as one string.
                Prefs.setMemory(ctx, mem.put(new JSONObject().put("fact", fact)).toString());
                return "Yaad rakh liya: " + fact;
            }
            case "screen_text": case "tap_text": {
                A11yService s = A11yService.inst;
                // Both screen tools need A11yService.inst, which is null while the accessibility
                // service is off.
                if (s == null) return "Error: Accessibility service band hai. Ijazatein > Accessibility mein on karein.";
                if (name.equals("screen_text")) { String t = s.screenText(); return t.isEmpty() ? "Screen par koi likhai nahi mili." : t; }
                return s.tapText(a.optString("text", "")) ? "'" + a.optString("text") + "' daba diya." : "Error: screen par '" + a.optString("text") + "' nahi mila.";
            }
            case "play_youtube": {
                // The system property youtube.base overrides the site base URL for both the search
                // and the fallback watch link.
                String q = a.optString("query", "").trim(), yt = System.getProperty("youtube.base", "https://www.youtube.com");
                String page = Net.getYt(yt + "/results?search_query=" + java.net.URLEncoder.encode(q, "UTF-8"));
                // Takes the first 11-character videoId found in the results page's HTML.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"videoId\":\"([A-Za-z0-9_-]{11})\"").matcher(page);
                if (!m.find()) return "Error: YouTube par '" + q + "' nahi mila.";
                // Tries the YouTube app by package first. If that app is missing, startActivity
                // throws and the catch opens the watch URL with any app that handles it.
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + m.group(1))).setPackage("com.google.android.youtube").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { ctx.startActivity(it); }
                catch (Exception e) { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(yt + "/watch?v=" + m.group(1))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                return "YouTube par '" + q + "' chala diya.";
            }
        }
        return "Error: '" + name + "' naam ka koi tool nahi.";
    }

    /** Live facts through grounded search; "Error…" when nothing comes back. */
    private String live(String prompt) {
        try {
            // The fixed instruction limits the answer to today's search results. Any exception
            // becomes an Error text carrying its message.
            return GenAI.ask(ctx, "Answer only from Google Search results of today. Be brief and factual; never invent numbers.", prompt, true, null, null);
        } catch (Exception e) { return "Error: live data nahi mila: " + e.getMessage(); }
    }

    /**
     * Accepts a Boolean as is. Any other value is turned into lower-case text and is true only for
     * "true", "on", "1" or "yes".
     */
    private static boolean on(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v).toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("on") || s.equals("1") || s.equals("yes");
    }

    private String torch(boolean on) {
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            // Only the first camera reporting FLASH_INFO_AVAILABLE is switched; the loop returns
            // right after it.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) { cm.setTorchMode(id, on); return on ? "Torch on kar di." : "Torch band kar di."; }
            }
            return "Error: is phone mein torch nahi mili.";
        } catch (Exception e) { return "Error: torch nahi chali: " + e.getMessage(); }
    }

    private String phoneStatus() {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        // The percent comes from Safety.battery; the BatteryManager is used only for the charging
        // state.
        int pct = Safety.battery(ctx);
        String net = "انٹرنیٹ نہیں";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Wi-Fi is checked before cellular; any other transport gets the generic "connected" text.
        // When there is no active network, nc is null and the no-internet text stays.
        if (nc != null) net = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi چل رہا ہے" : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "موبائل ڈیٹا چل رہا ہے" : "انٹرنیٹ جڑا ہے";
        StatFs fs = new StatFs(ctx.getFilesDir().getPath());
        // Free space is measured on the partition holding the app's files directory. At 1024 MB or
        // more it is shown in GB with one decimal, so 2560 MB reads as 2.5 GB.
        long freeMb = fs.getAvailableBytes() / (1024 * 1024);
        return "بیٹری " + pct + " فیصد" + (bm.isCharging() ? " (چارج ہو رہی ہے)" : "") + "، " + net + "، فون میں "
                + (freeMb >= 1024 ? String.format(Locale.US, "%.1f GB", freeMb / 1024f) : freeMb + " MB") + " جگہ خالی ہے۔";
    }

    private String openApp(String name) {
        if (name.isEmpty()) return "Error: app ka naam nahi mila.";
        PackageManager pm = ctx.getPackageManager();
        // Only activities with a launcher entry are searched.
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String want = name.toLowerCase(Locale.ROOT);
        ResolveInfo best = null;
        for (ResolveInfo ri : apps) {
            String label = String.valueOf(ri.loadLabel(pm)).toLowerCase(Locale.ROOT);
            // An exact label match wins at once. Otherwise the first label that contains the
            // query, or is contained in it, is kept, so "camera" opens an app labelled "camera
            // pro" when no exact match exists.
            if (label.equals(want)) { best = ri; break; }
            if (best == null && (label.contains(want) || want.contains(label))) best = ri;
        }
        if (best == null) return "Error: '" + name + "' naam ki app nahi mili.";
        // Launches the package's own launch intent, not the matched activity; a package without
        // one reports that it cannot open.
        Intent it = pm.getLaunchIntentForPackage(best.activityInfo.packageName);
        if (it == null) return "Error: '" + name + "' khul nahi sakti.";
        ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return best.loadLabel(pm) + " khol di.";
    }

    /** The number of a saved contact whose name matches, spelling variants included; null when none. */
    String[] contact(String name) {
        // Without READ_CONTACTS this returns null, the same as no match, so callers report the
        // name as not found.
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null;
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            String[] loose = null;
            while (c != null && c.moveToNext()) {
                String n = c.getString(0), num = c.getString(1);
                if (n == null || num == null) continue;
                // An exact match, ignoring case, returns at once. The first Names.same match is
                // only held as a fallback, so a later exact row beats an earlier loose one.
                if (n.equalsIgnoreCase(name)) return new String[]{n, num};
                if (loose == null && Names.same(n, name)) loose = new String[]{n, num};
            }
            return loose;
        }
    }

    /** {name, number} of a number or a contact's name; null when the name matches no contact. */
    private String[] recipient(String to) {
        // Spaces and hyphens are removed first, so "0300-123 4567" becomes "03001234567". It
        // passes the 3–15 digit check and is returned with the typed text as its name.
        String n = to.replaceAll("[\\s-]", "");
        if (n.matches("\\+?\\d{3,15}")) return new String[]{to, n};
        // An empty input gives null; any other text is looked up as a contact name.
        return to.isEmpty() ? null : contact(to);
    }

    /** Every phone row as {name, number, contact id}, the shape ContactDups reads. */
    private List<String[]> phones() {
        List<String[]> out = new java.util.ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(new String[]{String.valueOf(c.getString(1)), String.valueOf(c.getString(2)), c.getString(0)});
        }
        return out;
    }

    /** Every contact as {id, name}. */
    private List<String[]> contacts() {
        List<String[]> out = new java.util.ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            while (c != null && c.moveToNext()) out.add(new String[]{c.getString(0), String.valueOf(c.getString(1))});
        }
        return out;
    }

    private static String names(List<String[]> cs) {
        StringBuilder b = new StringBuilder();
        // Joins the name field (index 1) of each {id, name} row with commas.
        for (String[] c : cs) b.append(b.length() == 0 ? "" : ", ").append(c[1]);
        return b.toString();
    }

    private int deleteContact(String id) {
        // Deletes every raw contact of the given contact id and returns 1 when at least one row
        // went, so callers count contacts rather than raw rows.
        return ctx.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[]{id}) > 0 ? 1 : 0;
    }

    private String call(String to) throws Exception {
        if (to.isEmpty()) return "Error: kis ko call karni hai?";
        String[] r = recipient(to);
        if (r == null) return "Error: '" + to + "' naam ka contact nahi mila.";
        // When a number was typed, name is that typed text and dial is its digits only.
        final String name = r[0], dial = r[1];
        // The permission is checked inside the action because it may run later, after the user
        // confirms.
        java.util.concurrent.Callable<String> run = () -> {
            if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                return "Error: call ki ijazat nahi hai.";
            Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // callSim is 1-based. A value of 0 or less, or one above the number of call-capable
            // accounts, leaves the choice of SIM to the system.
            int sim = Prefs.callSim(ctx);
            if (sim > 0) {
                TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
                List<PhoneAccountHandle> acc = tm.getCallCapablePhoneAccounts();
                if (acc.size() >= sim) it.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, acc.get(sim - 1));
            }
            ctx.startActivity(it);
            return name + " ko call mila di.";
        };
        AssistantService s = AssistantService.inst;
        // Asks for confirmation only when the preference is on and the service is running;
        // otherwise the call starts right away on this thread.
        if (Prefs.confirmSend(ctx) && s != null) return s.queue("call_number", name + " (" + dial + ") ko call", run);
        return run.call();
    }
}
