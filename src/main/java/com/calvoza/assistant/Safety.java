/*
 * Phone safety in the background: the trusted numbers and the four alert switches of the Safety
 * screen (all in the "ai" preferences), the SafetyTick alarm that logs the phone's place, texts a
 * tracker and warns of a low battery, and the checks made when the phone starts (power on, SIM
 * changed).
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class Safety {
    private Safety() {}

    private static final int REQ_TICK = 31;

    private static SharedPreferences sp(Context c) { return Prefs.sp(c); }

    static boolean on(Context c, String key) { return sp(c).getBoolean(key, false); }

    static void set(Context c, String key, boolean v) { sp(c).edit().putBoolean(key, v).apply(); }

    static String nums(Context c) { return sp(c).getString("safe_nums", "").trim(); }

    /** Texts every trusted number; failures are swallowed. */
    static void sms(Context c, String text) {
        for (String n : nums(c).split("[,،;\\n]+")) send(c, n.trim(), text);
    }

    static void send(Context c, String number, String text) {
        if (number == null || number.isEmpty()) return;
        try {
            SmsManager sm = c.getSystemService(SmsManager.class);
            sm.sendMultipartTextMessage(number, null, sm.divideMessage(text), null, null);
        } catch (Exception ignored) {}
    }

    /** What identifies the SIM without any permission: its state, operator and country. */
    static String simPrint(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return "";
        return tm.getSimState() + ":" + tm.getSimOperator() + ":" + tm.getSimCountryIso() + ":" + tm.getSimOperatorName();
    }

    static boolean tracking(Context c) { return sp(c).getLong("track_until", 0) > System.currentTimeMillis(); }

    /** Arms SafetyTick for what is switched on; a pending tick of the same pace is left as it is. */
    static void schedule(Context c) { arm(c, false); }

    private static void arm(Context c, boolean again) {
        long every = tracking(c) ? 5 * 60_000L : (on(c, "safe_loc") || on(c, "safe_bat")) ? 12 * 60_000L : 0;
        Intent it = new Intent(c, SafetyTick.class);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent old = PendingIntent.getBroadcast(c, REQ_TICK, it, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (every == 0) {
            if (old != null) { am.cancel(old); old.cancel(); }
            sp(c).edit().remove("safe_every").apply();
            return;
        }
        if (!again && old != null && sp(c).getLong("safe_every", 0) == every) return;
        PendingIntent p = PendingIntent.getBroadcast(c, REQ_TICK, it, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + every, p);
        sp(c).edit().putLong("safe_every", every).apply();
    }

    static int battery(Context c) {
        BatteryManager bm = (BatteryManager) c.getSystemService(Context.BATTERY_SERVICE);
        return bm == null ? -1 : bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /** One tick off the main thread: log the place, text the tracker, warn of a low battery, re-arm. */
    static void tick(Context c, Runnable done) {
        new Thread(() -> {
            try {
                Location l = fix(c);
                int bat = battery(c);
                Db.Loc now = null;
                if (l != null) { now = new Db.Loc(); now.ts = l.getTime(); now.lat = l.getLatitude(); now.lon = l.getLongitude(); now.acc = l.getAccuracy(); now.bat = bat; }
                if (now != null && on(c, "safe_loc")) Db.get(c).addLoc(now.lat, now.lon, now.acc, bat);
                Db.Loc best = now != null ? now : lastLogged(c);
                if (tracking(c)) {
                    String to = sp(c).getString("track_to", ""), text = "📍 " + locText(best) + " بیٹری " + bat + "٪";
                    if (to.isEmpty()) sms(c, text); else send(c, to, text);
                }
                if (on(c, "safe_bat") && bat >= 0) {
                    if (bat <= 15 && !sp(c).getBoolean("safe_bat_sent", false)) {
                        sms(c, "🔋 فون کی بیٹری " + bat + "٪ رہ گئی ہے۔ " + locText(best));
                        sp(c).edit().putBoolean("safe_bat_sent", true).apply();
                    } else if (bat > 15) sp(c).edit().putBoolean("safe_bat_sent", false).apply();
                }
            } catch (Exception ignored) {
            } finally {
                try { arm(c, true); } catch (Exception ignored) {}
                done.run();
            }
        }).start();
    }

    /** A fresh fix, waiting at most 25 seconds, else the newest last-known one; null without permission. */
    static Location fix(Context c) {
        if (!allowed(c)) return null;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 30) {
            for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (!lm.isProviderEnabled(p)) continue;
                    final Location[] got = new Location[1];
                    CountDownLatch l = new CountDownLatch(1);
                    lm.getCurrentLocation(p, null, Runnable::run, loc -> { got[0] = loc; l.countDown(); });
                    if (l.await(25, TimeUnit.SECONDS) && got[0] != null) return got[0];
                } catch (Exception ignored) {}
            }
        }
        return lastKnown(c);
    }

    private static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    static Location lastKnown(Context c) {
        if (!allowed(c)) return null;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Location b = null;
            for (String p : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(p);
                if (l != null && (b == null || l.getTime() > b.getTime())) b = l;
            }
            return b;
        } catch (SecurityException e) { return null; }
    }

    static void startTrack(Context c, String from, int hours) {
        sp(c).edit().putString("track_to", from == null ? "" : from).putLong("track_until", System.currentTimeMillis() + hours * 3_600_000L).apply();
        arm(c, true);
    }

    static void stopTrack(Context c) {
        sp(c).edit().remove("track_to").remove("track_until").apply();
        arm(c, true);
    }

    static Db.Loc lastLogged(Context c) {
        List<Db.Loc> l = Db.get(c).recentLocs(1);
        return l.isEmpty() ? null : l.get(0);
    }

    static String locText(Db.Loc l) {
        if (l == null) return "لوکیشن دستیاب نہیں۔";
        return "Location (" + (System.currentTimeMillis() - l.ts) / 60000 + " min purani): https://maps.google.com/?q=" + l.lat + "," + l.lon;
    }

    static String fmt(long ts) { return new SimpleDateFormat("d MMM, HH:mm", Locale.US).format(new Date(ts)); }

    /** At boot: tell the trusted numbers that the phone started and whether its SIM changed, then re-arm. */
    static void onBoot(Context c) {
        String place = locText(lastLogged(c));
        if (on(c, "safe_boot")) sms(c, "📱 فون ابھی آن ہوا ہے۔ بیٹری " + battery(c) + "٪۔ آخری جگہ: " + place);
        if (on(c, "safe_sim")) {
            String was = sp(c).getString("sim_print", ""), now = simPrint(c);
            if (!was.isEmpty() && !was.equals(now)) sms(c, "⚠️ فون میں SIM بدلی گئی ہے۔ آخری جگہ: " + place);
        }
        schedule(c);
    }
}
