/*
 * Exposes a set of assistant tools (prayer times, prayer city and options, Quran verses, camera,
 * Hijri date, phone finder, notification summary, daily brief) through two entry points. declare
 * appends each tool's description to a JSON array, and handle maps a tool name plus its JSON
 * arguments to a text result. Most tools delegate to Prayer, Cities, Quran, CamShotActivity and
 * NotifService. The phone finder keeps its player, audio manager, saved alarm volume and auto-stop
 * timer in static fields. startFind and stopFind share those fields, so either can be called from
 * here or from the SMS receiver.
 */
package com.calvoza.assistant;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class Extras {
    private Extras() {}

    /**
     * Each entry pairs a tool name that handle recognises with a description and optional
     * parameter specs written as name:suffix strings; names added here without a matching case in
     * handle fall through to null.
     */
    static void declare(JSONArray d) {
        d.put(Life.toolSpec("namaz_auqat", "Aaj ki namaz ke auqaat (bina internet, maujooda maqam ke hisab se) aur agli namaz."));
        d.put(Life.toolSpec("set_prayer_city",
            "Namaz ke auqaat ka shehar badalna (Pakistan ke bohat se shehar maloom hain, maslan Pattoki, Kasur). Agar shehar na mile to lat aur lon dein.",
            "city:s", "lat:n", "lon:n"));
        d.put(Life.toolSpec("set_prayer_options",
            "Namaz ka tareeqa: fiqh 'hanafi' (Deobandi/Barelvi), 'shafi' (Ahle-Hadith/Shafi) ya 'jafari'. Pehle se yaad-dahani minute: pre_minutes (0 = band).",
            "fiqh:s", "pre_minutes:n"));
        d.put(Life.toolSpec("quran_ayah", "Quran ki aayat (matn aur Urdu tarjuma) offline: surah (1-114) aur ayah number.", "surah:n", "ayah:n"));
        d.put(Life.toolSpec("camera_look", "Camera se tasveer kheenchna (front = selfie, back = pichla camera) aur use dekh kar batana. Gallery mein bhi mehfooz hoti hai.",
            "camera:s", "question:s"));
        d.put(Life.toolSpec("hijri_date", "Aaj ki Hijri tareekh."));
        d.put(Life.toolSpec("find_phone", "Phone kho jaye to us se tez awaz nikalwana (volume full, vibrate). Band karne ke liye stop_find_phone."));
        d.put(Life.toolSpec("stop_find_phone", "Phone dhoondne wali awaz band karna."));
        d.put(Life.toolSpec("notification_summary", "Haal hi mein aayi hui notifications (WhatsApp, SMS wagera) ka matn dena taake khulasa kiya ja sake. Pehle user ne Notification access di ho."));
        d.put(Life.toolSpec("daily_brief", "Aaj ka khulasa: tareekh, yaad-dahaniyan, udhar, mis calls."));
    }

    /**
     * Returns null when the name is not one of the tools declared above, and propagates exceptions
     * such as a JSON getDouble failure to the caller.
     */
    static String handle(Context ctx, String name, JSONObject a) throws Exception {
        switch (name) {
            case "namaz_auqat": {
                java.util.Calendar now = java.util.Calendar.getInstance();
                double[] t = Prayer.dayTimes(ctx, now);
                StringBuilder sb = new StringBuilder("Aaj ke auqaat (" + Prayer.describe(ctx) + "): ");
                // next stays null until the first time later than now is found, so it holds the
                // earliest upcoming entry.
                String next = null; long nowMs = System.currentTimeMillis();
                for (int i = 0; i < Prayer.NAMES.length; i++) {
                    sb.append(Prayer.NAMES[i]).append(" ").append(Prayer.hhmm(t[i])).append(i < 5 ? ", " : ".");
                    // Index 1 is never offered as the next prayer; for example at a time after
                    // entry 0 but before entry 1, the loop skips 1 and reports entry 2.
                    if (next == null && i != 1 && Prayer.toMillis(now, t[i]) > nowMs)
                        next = Prayer.NAMES[i] + " " + Prayer.hhmm(t[i]);
                }
                // The loop separates items with commas and ends with a period only after index 5,
                // so the output assumes NAMES has six entries.
                return sb + (next != null ? " Agli namaz: " + next : " Aaj ki sab namazen ho chuki, kal fajr agli hai.");
            }
            case "set_prayer_city": {
                String city = a.optString("city", "").trim();
                // A known city takes priority over any lat and lon given; coordinates are used
                // only when lookup fails, with a fixed Urdu label when the city text is empty.
                String[] hit = Cities.find(city);
                if (hit != null) Prayer.setCity(ctx, hit[0], Cities.lat(hit), Cities.lon(hit));
                else if (a.has("lat") && a.has("lon")) Prayer.setCity(ctx, city.isEmpty() ? "میرا شہر" : city, a.getDouble("lat"), a.getDouble("lon"));
                else return "Error: shehar '" + city + "' meri fehrist mein nahi. User se kahen Auzaar > Namaz > Shehar mein 'apne nuqte dein' se likhe, ya aap is shehar ke lat/lon bata kar dobara chalayen.";
                // Alarms are rebuilt after the location changes so scheduled reminders match the
                // new times.
                Prayer.scheduleAll(ctx);
                double[] t = Prayer.dayTimes(ctx, java.util.Calendar.getInstance());
                return "Shehar badal gaya: " + Prayer.cityUrdu(ctx) + ". Aaj fajr " + Prayer.hhmm(t[0]) + ", zuhr " + Prayer.hhmm(t[2])
                    + ", asr " + Prayer.hhmm(t[3]) + ", maghrib " + Prayer.hhmm(t[4]) + ", isha " + Prayer.hhmm(t[5]) + ".";
            }
            case "set_prayer_options": {
                String fq = a.optString("fiqh", "").toLowerCase(java.util.Locale.ROOT);
                // Checks run in this order and use substring matching, so "Ahle-Hadith" selects 1;
                // text matching none of the groups leaves the stored fiqh unchanged.
                if (fq.contains("hanafi") || fq.contains("deoband") || fq.contains("barelvi") || fq.contains("barelwi")) Prayer.setFiqh(ctx, 0);
                else if (fq.contains("shafi") || fq.contains("hadith") || fq.contains("salafi")) Prayer.setFiqh(ctx, 1);
                else if (fq.contains("jafari") || fq.contains("shia")) Prayer.setFiqh(ctx, 2);
                // pre_minutes is changed only when present; a non-numeric value becomes 0, which
                // the tool description treats as off.
                if (a.has("pre_minutes")) Prayer.setPreMin(ctx, a.optInt("pre_minutes", 0));
                Prayer.scheduleAll(ctx);
                return "Tarteeb mehfooz: " + Prayer.describe(ctx) + ", pehle se yaad-dahani " + Prayer.preMin(ctx) + " minute.";
            }
            case "quran_ayah":
                return Quran.ayah(ctx, a.optInt("surah", 1), a.optInt("ayah", 1));
            case "camera_look": {
                // With no camera argument the default "back" matches none of the front keywords,
                // so the rear camera is used.
                String cam = a.optString("camera", "back").toLowerCase(java.util.Locale.ROOT);
                boolean front = cam.contains("front") || cam.contains("selfie") || cam.contains("aage") || cam.contains("سیلفی") || cam.contains("فرنٹ");
                return CamShotActivity.request(ctx, front);
            }
            case "hijri_date":
                return Prayer.hijri(Prayer.hijriAdj(ctx));
            case "find_phone":
                return startFind(ctx);
            case "stop_find_phone":
                stopFind();
                return "Awaz band kar di.";
            case "notification_summary":
                return NotifService.summary();
            case "daily_brief":
                return Prayer.briefText(ctx);
        }
        return null;
    }

    // ---- phone finder (also triggered remotely by an SMS passcode) ----
    private static android.media.MediaPlayer mp;
    private static android.media.AudioManager findAm;
    /**
     * -1 means no volume has been saved, so stopFind skips the restore.
     */
    private static int oldAlarmVol = -1;
    private static final android.os.Handler H = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * A single shared Runnable instance is needed so removeCallbacks can cancel the pending
     * auto-stop.
     */
    private static final Runnable AUTO_STOP = Extras::stopFind;

    static String startFind(Context ctx) {
        try {
            // Stopping first releases any running player and restores the old volume before it is
            // read again; otherwise a second call would save the maximum as the original.
            stopFind();
            android.media.AudioManager am = (android.media.AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // use the ALARM stream
            try { am.adjustStreamVolume(android.media.AudioManager.STREAM_ALARM,
                android.media.AudioManager.ADJUST_UNMUTE, 0); } catch (Exception ignore) {}
            findAm = am;
            // The current alarm volume is saved before it is raised to the maximum so stopFind can
            // put it back.
            oldAlarmVol = am.getStreamVolume(android.media.AudioManager.STREAM_ALARM);
            am.setStreamVolume(android.media.AudioManager.STREAM_ALARM, am.getStreamMaxVolume(android.media.AudioManager.STREAM_ALARM), 0);
            android.net.Uri u = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_ALARM);
            // Falls back to the default ringtone when no default alarm sound is set.
            if (u == null) u = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE);
            mp = new android.media.MediaPlayer();
            mp.setAudioAttributes(new android.media.AudioAttributes.Builder().setUsage(android.media.AudioAttributes.USAGE_ALARM).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            mp.setDataSource(ctx, u);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            try { // best-effort repeating vibration pattern
                android.os.Vibrator v = (android.os.Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                // Repeat index 0 loops the wait 0, vibrate 600 ms, pause 400 ms pattern until
                // cancelled.
                v.vibrate(android.os.VibrationEffect.createWaveform(new long[]{0, 600, 400}, 0));
            } catch (Exception ignore) {}
            H.removeCallbacks(AUTO_STOP);
            // 180000 ms is 3 minutes; the earlier removeCallbacks keeps only one pending stop.
            H.postDelayed(AUTO_STOP, 180_000); // auto-off after 3 min
            return "Phone ki tez awaz chala di (3 minute ya 'band karo' tak).";
        } catch (Exception e) {
            // The failed player is released and stopFind puts the alarm volume back.
            try { if (mp != null) mp.release(); } catch (Exception ignore) {}
            mp = null; stopFind(); return "Error: awaz nahi chali: " + e.getMessage();
        }
    }

    static void stopFind() {
        H.removeCallbacks(AUTO_STOP);
        // Restores only when a volume was saved, then clears the marker so repeated calls do not
        // restore twice.
        try { if (findAm != null && oldAlarmVol >= 0) findAm.setStreamVolume(android.media.AudioManager.STREAM_ALARM, oldAlarmVol, 0); } catch (Exception ignore) {}
        oldAlarmVol = -1;
        try { if (mp != null) { mp.stop(); mp.release(); } } catch (Exception ignore) {}
        mp = null;
        // Vibration is cancelled through the running service's context, so it is skipped when no
        // instance exists.
        try { if (AssistantService.inst != null)
            ((android.os.Vibrator) AssistantService.inst.getSystemService(Context.VIBRATOR_SERVICE)).cancel(); } catch (Exception ignore) {}
    }

    /**
     * True while a player exists, that is between a successful startFind and the next stopFind.
     */
    static boolean finding() { return mp != null; }
}
