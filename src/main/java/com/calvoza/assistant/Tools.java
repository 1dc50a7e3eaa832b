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

final class Tools {
    private final Context ctx;

    Tools(Context c) { ctx = c; }

    // ---- the photo a tool has just taken, for the next model request ----
    private static String[] image;

    static synchronized void putImage(String mime, String b64) { image = new String[]{mime, b64}; }

    static synchronized String[] takeImage() { String[] i = image; image = null; return i; }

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
        d.put(Life.toolSpec("prayer_times", "Aaj ki namaz ke auqaat aur agli namaz."));
        d.put(Life.toolSpec("weather", "Mosam ka live haal ya forecast: city (khali ho to user ka shehar), day (today/tomorrow).", "city:s", "day:s"));
        d.put(Life.toolSpec("news", "Pakistan aur dunya ki taaza khabrein (live)."));
        d.put(Life.toolSpec("currency_convert", "Currency ka live rate: amount, from_currency, to_currency (maslan USD, PKR).", "amount:n!", "from_currency:s!", "to_currency:s!"));
        return d;
    }

    String exec(String name, JSONObject a) throws Exception {
        String r = Life.handle(ctx, name, a);
        if (r == null) r = Extras.handle(ctx, name, a);
        if (r != null) return r;
        switch (name) {
            case "torch": return torch(on(a.opt("on")));
            case "set_volume": {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                int p = Math.max(0, Math.min(100, a.optInt("percent", 50)));
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(p * max / 100f), 0);
                return "Awaz " + p + "% kar di.";
            }
            case "media_key": {
                String act = a.optString("action", "pause").toLowerCase(Locale.ROOT);
                int code = act.startsWith("next") ? KeyEvent.KEYCODE_MEDIA_NEXT : act.startsWith("prev") ? KeyEvent.KEYCODE_MEDIA_PREVIOUS
                        : act.startsWith("play") ? KeyEvent.KEYCODE_MEDIA_PLAY : KeyEvent.KEYCODE_MEDIA_PAUSE;
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                return "Media: " + act + ".";
            }
            case "set_alarm": {
                int h = a.optInt("hour", -1), m = a.optInt("minute", 0);
                if (h < 0 || h > 23 || m < 0 || m > 59) return "Error: waqt durust nahi (hour 0-23, minute 0-59).";
                Intent it = new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, h).putExtra(AlarmClock.EXTRA_MINUTES, m)
                        .putExtra(AlarmClock.EXTRA_SKIP_UI, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String label = a.optString("label", "");
                if (!label.isEmpty()) it.putExtra(AlarmClock.EXTRA_MESSAGE, label);
                try { ctx.startActivity(it); } catch (Exception e) { return "Error: alarm ki app nahi mili."; }
                return String.format(Locale.US, "الارم %d:%02d پر لگا دیا۔", h, m);
            }
            case "phone_status": return phoneStatus();
            case "open_app": return openApp(a.optString("name", "").trim());
            case "call_number": return call(a.optString("to", "").trim());
            case "prayer_times": return Extras.handle(ctx, "namaz_auqat", a);
            case "weather": {
                String city = a.optString("city", "").trim();
                if (city.isEmpty()) city = Prayer.city(ctx);
                String day = a.optString("day", "today");
                return live("Weather in " + city + ", Pakistan for " + ("tomorrow".equalsIgnoreCase(day) ? "tomorrow (forecast)" : "today (current conditions)")
                        + ": temperature in C, conditions, rain chance, humidity, wind. Short, numbers only from search.");
            }
            case "news": return live("Top 5 latest news headlines for Pakistan and the world today, one line each with its source.");
            case "currency_convert": {
                double amt = a.optDouble("amount", 1);
                String from = a.optString("from_currency", "USD").toUpperCase(Locale.ROOT), to = a.optString("to_currency", "PKR").toUpperCase(Locale.ROOT);
                return live("Today's exchange rate: convert " + amt + " " + from + " to " + to + ". Give the rate, the converted amount and its date.");
            }
        }
        return "Error: '" + name + "' naam ka koi tool nahi.";
    }

    /** Live facts through grounded search; "Error…" when nothing comes back. */
    private String live(String prompt) {
        try {
            return GenAI.ask(ctx, "Answer only from Google Search results of today. Be brief and factual; never invent numbers.", prompt, true, null, null);
        } catch (Exception e) { return "Error: live data nahi mila: " + e.getMessage(); }
    }

    private static boolean on(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v).toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("on") || s.equals("1") || s.equals("yes");
    }

    private String torch(boolean on) {
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) { cm.setTorchMode(id, on); return on ? "Torch on kar di." : "Torch band kar di."; }
            }
            return "Error: is phone mein torch nahi mili.";
        } catch (Exception e) { return "Error: torch nahi chali: " + e.getMessage(); }
    }

    private String phoneStatus() {
        BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
        int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        String net = "انٹرنیٹ نہیں";
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (nc != null) net = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi چل رہا ہے" : nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "موبائل ڈیٹا چل رہا ہے" : "انٹرنیٹ جڑا ہے";
        StatFs fs = new StatFs(ctx.getFilesDir().getPath());
        long freeMb = fs.getAvailableBytes() / (1024 * 1024);
        return "بیٹری " + pct + " فیصد" + (bm.isCharging() ? " (چارج ہو رہی ہے)" : "") + "، " + net + "، فون میں "
                + (freeMb >= 1024 ? String.format(Locale.US, "%.1f GB", freeMb / 1024f) : freeMb + " MB") + " جگہ خالی ہے۔";
    }

    private String openApp(String name) {
        if (name.isEmpty()) return "Error: app ka naam nahi mila.";
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String want = name.toLowerCase(Locale.ROOT);
        ResolveInfo best = null;
        for (ResolveInfo ri : apps) {
            String label = String.valueOf(ri.loadLabel(pm)).toLowerCase(Locale.ROOT);
            if (label.equals(want)) { best = ri; break; }
            if (best == null && (label.contains(want) || want.contains(label))) best = ri;
        }
        if (best == null) return "Error: '" + name + "' naam ki app nahi mili.";
        Intent it = pm.getLaunchIntentForPackage(best.activityInfo.packageName);
        if (it == null) return "Error: '" + name + "' khul nahi sakti.";
        ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return best.loadLabel(pm) + " khol di.";
    }

    /** The number of a saved contact whose name matches, spelling variants included; null when none. */
    String[] contact(String name) {
        if (ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null;
        try (Cursor c = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            String[] loose = null;
            while (c != null && c.moveToNext()) {
                String n = c.getString(0), num = c.getString(1);
                if (n == null || num == null) continue;
                if (n.equalsIgnoreCase(name)) return new String[]{n, num};
                if (loose == null && Names.same(n, name)) loose = new String[]{n, num};
            }
            return loose;
        }
    }

    private String call(String to) {
        if (to.isEmpty()) return "Error: kis ko call karni hai?";
        String who = to, number = to.replaceAll("[\\s-]", "");
        if (!number.matches("\\+?\\d{3,15}")) {
            String[] c = contact(to);
            if (c == null) return "Error: '" + to + "' naam ka contact nahi mila.";
            who = c[0]; number = c[1];
        }
        final String dial = number, name = who;
        java.util.concurrent.Callable<String> run = () -> {
            if (ctx.checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                return "Error: call ki ijazat nahi hai.";
            Intent it = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", dial, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
        if (Prefs.confirmSend(ctx) && s != null) return s.queue("call_number", name + " (" + dial + ") ko call", run);
        return run.call();
    }
}
