/*
 * Computes daily prayer times from the sun's position for a latitude and longitude, and turns them
 * into alarms, a persistent countdown notification and Urdu text. All user settings live in the
 * shared preferences from Prefs.sp: calculation method, Asr factor, per-prayer minute offsets,
 * location source, and the alarm and quiet-mode toggles. Each read goes back to the stored values,
 * so a change takes effect on the next call. The main path runs cfg, then times, then dayTimes,
 * then toMillis. next, scheduleAll and refreshOngoing all follow it. After any setting changes,
 * scheduleAll should be called again, because it cancels and re-arms every alarm and then redraws
 * the ongoing notification.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;

import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;

/** A local Urdu prayer-time calculator (pure math, only the system clock + alarms).
 *  Multiple calculation methods, Shafi/Hanafi Asr, minute offsets, Hijri date, Qibla
 *  bearing, and a local schedule of pre-prayer/adhan alarms. */
final class Prayer {

    /**
     * The fallback floats used in location() repeat these same coordinates as literals instead of
     * reading these constants.
     */
    static final double DEF_LAT = 31.0202;
    static final double DEF_LON = 73.8533;
    /**
     * Notification id of the persistent next-prayer card; refreshOngoing posts and cancels under
     * it.
     */
    static final int ONGOING_ID = 7300;
    /**
     * Static helpers only, so no instances.
     */
    private Prayer() {}

    // ===== Math (standard astronomical formulas) =====
    private static double rad(double d) { return Math.toRadians(d); }
    private static double deg(double r) { return Math.toDegrees(r); }
    /**
     * Floored modulo that always lands in [0, b), also for negative input. Example: fix(-30, 360)
     * gives floor(-30/360) = -1, so -30 + 360 = 330.
     */
    private static double fix(double a, double b) { a = a - b * Math.floor(a / b); return a < 0 ? a + b : a; }
    private static double fixAngle(double a) { return fix(a, 360); }
    private static double fixHour(double a) { return fix(a, 24); }

    /** Julian date from Y/M/D (the algorithm's 0h-UT JD variant). */
    private static double julian(int y, int m, int d) {
        // January and February are counted as months 13 and 14 of the previous year, so that the
        // leap day falls at the end of the counted year.
        if (m <= 2) { y -= 1; m += 12; }
        double A = Math.floor(y / 100.0);
        // Gregorian calendar correction: whole centuries are dropped and every fourth century is
        // added back.
        double B = 2 - A + Math.floor(A / 4.0);
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + B - 1524.5;
    }

    /** Sun declination + equation of time (hours) at a given julian date. Returns {decl, eqt}. */
    private static double[] sun(double jd) {
        // Days since the J2000 epoch; the mean anomaly g and mean longitude q grow linearly from
        // it.
        double D = jd - 2451545.0;
        double g = fixAngle(357.529 + 0.98560028 * D);
        double q = fixAngle(280.459 + 0.98564736 * D);
        double L = fixAngle(q + 1.915 * Math.sin(rad(g)) + 0.020 * Math.sin(rad(2 * g)));
        double e = 23.439 - 0.00000036 * D;
        // Right ascension, converted from degrees to hours by dividing by 15.
        double ra = deg(Math.atan2(Math.cos(rad(e)) * Math.sin(rad(L)), Math.cos(rad(L)))) / 15.0;
        // Equation of time in hours, meaning how far apparent solar time runs ahead of mean time.
        // fixHour keeps the right ascension in 0..24 before the subtraction.
        double eqt = q / 15.0 - fixHour(ra);
        double decl = deg(Math.asin(Math.sin(rad(e)) * Math.sin(rad(L))));
        return new double[]{decl, eqt};
    }

    /**
     * Solar noon in local mean hours, computed as 12 minus the equation of time at the sampled
     * moment jd + t.
     */
    private static double midDay(double jd, double t) {
        double[] ds = sun(jd + t);
        return fixHour(12 - ds[1]);
    }

    /**
     * Returns the hour at which the sun sits the given angle below the horizon, before noon when
     * ccw is true and after noon otherwise. The hour angle from the spherical-triangle cosine
     * formula is converted to hours and subtracted from or added to noon.
     */
    private static double angleTime(double jd, double lat, double angle, double t, boolean ccw) {
        double[] ds = sun(jd + t);
        double noon = midDay(jd, t);
        double arg = (-Math.sin(rad(angle)) - Math.sin(rad(ds[0])) * Math.sin(rad(lat)))
                / (Math.cos(rad(ds[0])) * Math.cos(rad(lat)));
        // When the cosine leaves [-1, 1], the sun never reaches that depression on this day (high
        // latitudes in summer, for example). The time becomes NaN, which the callers skip or show
        // as --:--.
        if (arg > 1 || arg < -1) return Double.NaN;
        double diff = deg(Math.acos(arg)) / 15.0;
        return noon + (ccw ? -diff : diff);
    }

    /**
     * Asr begins when an object's shadow equals factor times its length plus its noon shadow.
     * factor 1 gives the first reading and factor 2 the later Hanafi one.
     */
    private static double asrTime(double jd, double lat, double factor, double t) {
        double[] ds = sun(jd + t);
        // The Asr altitude is negated because angleTime expects a depression below the horizon.
        double angle = -deg(Math.atan(1.0 / (Math.tan(rad(Math.abs(lat - ds[0]))) + factor)));
        return angleTime(jd, lat, angle, t, false);
    }

    // ===== Config / methods =====
    static final String[] NAMES = {"فجر", "طلوعِ آفتاب", "ظہر", "عصر", "مغرب", "عشاء"};

    /**
     * Labels listed in the same order as the MP rows; method(c) indexes both.
     */
    static final String[] METHOD_NAMES = {
        "کراچی یونیورسٹی (18°/18°) — پاکستان کا عام طریقہ",
        "رابطہ عالم اسلامی (18°/17°)",
        "ISNA شمالی امریکہ (15°/15°)",
        "مصری اتھارٹی (19.5°/17.5°)",
        "ام القریٰ، مکہ (18.5°، عشاء مغرب کے 90 منٹ بعد)",
        "تہران / جعفری (17.7°/14°، مغرب 4.5°)",
    };
    // {fajr, isha, ishaMinutesAfterSunset(if>0 overrides angle), maghribAngle}
    private static final double[][] MP = {
        {18.0, 18.0, 0, 0.833},
        {18.0, 17.0, 0, 0.833},
        {15.0, 15.0, 0, 0.833},
        {19.5, 17.5, 0, 0.833},
        {18.5, 0, 90, 0.833},
        {17.7, 14.0, 0, 4.5},
    };

    /**
     * Only indexes 0 to 2 are presets in setFiqh. Index 3 is the label set by setMethodAsr for a
     * hand-picked combination.
     */
    static final String[] FIQH_NAMES = {
        "حنفی (دیوبندی / بریلوی)",
        "اہلِ حدیث / شافعی",
        "جعفری (اہلِ تشیع)",
        "اپنی مرضی (خود طریقہ چنیں)",
    };

    // ----- user prefs -----
    private static SharedPreferences sp(Context c) {
        return Prefs.sp(c);
    }
    /**
     * A stored method index that is out of range is clamped to a valid MP row instead of throwing.
     */
    static int method(Context c) { return Math.max(0, Math.min(MP.length - 1, sp(c).getInt("pr_method", 0))); }
    /**
     * Every stored value except 1 is read as 2, so the Asr factor is always 1 or 2.
     */
    static int asrFactor(Context c) { return sp(c).getInt("pr_asr", 2) == 1 ? 1 : 2; } // 2=حنفی, 1=شافعی
    /** The fiqh preset: one choice that sets method + Asr together
     *  (everything stays individually adjustable after). */
    static int fiqh(Context c) { return Math.max(0, Math.min(FIQH_NAMES.length - 1, sp(c).getInt("pr_fiqh", 0))); }
    /**
     * Stores the preset index and, for presets 0 to 2, the method and Asr that go with it, all in
     * one editor. Index 3 changes only the label and leaves the current method and Asr in place.
     */
    static void setFiqh(Context c, int i) {
        SharedPreferences.Editor ed = sp(c).edit().putInt("pr_fiqh", i);
        if (i == 0)      ed.putInt("pr_method", 0).putInt("pr_asr", 2);   // حنفی
        else if (i == 1) ed.putInt("pr_method", 0).putInt("pr_asr", 1);   // شافعی
        else if (i == 2) ed.putInt("pr_method", 5).putInt("pr_asr", 1);   // جعفری
        // apply() writes asynchronously, but later reads through the same SharedPreferences object
        // already see the new values.
        ed.apply();
    }
    /** Own method/Asr choice from the list — also switches label to "اپنی مرضی". */
    static void setMethodAsr(Context c, int method, int asr) {
        // Switches the fiqh label to the custom entry. Without this, describe() would still show a
        // preset that no longer matches.
        sp(c).edit().putInt("pr_fiqh", 3).putInt("pr_method", method)
                .putInt("pr_asr", asr).apply();
    }

    /**
     * Snapshots the current location and method into a Cfg. Every recalculation rebuilds it, so
     * GPS and preference changes are picked up.
     */
    static Cfg cfg(Context c) {
        Cfg cfg = new Cfg();
        double[] loc = location(c);
        cfg.lat = loc[0];
        cfg.lon = loc[1];
        double[] mp = MP[method(c)];
        cfg.fajr = mp[0]; cfg.isha = mp[1]; cfg.ishaMin = mp[2]; cfg.maghribAngle = mp[3];
        cfg.asrFactor = asrFactor(c);
        return cfg;
    }
    /**
     * Per-prayer offset in minutes, keyed by the same index as NAMES. dayTimes adds it after the
     * astronomical calculation.
     */
    static int offset(Context c, int idx) { return sp(c).getInt("pr_off" + idx, 0); }
    static void setOffset(Context c, int idx, int mins) {
        // Offsets are clamped to ±30 minutes when they are written; reads do not clamp again.
        sp(c).edit().putInt("pr_off" + idx, Math.max(-30, Math.min(30, mins))).apply();
    }
    /**
     * Alerts are on by default for every time except sunrise (index 1). scheduleAll uses this only
     * to gate the pre-prayer alarm.
     */
    static boolean notifyOn(Context c, int idx) { return sp(c).getBoolean("pr_n" + idx, idx != 1); }
    static void setNotifyOn(Context c, int idx, boolean on) { sp(c).edit().putBoolean("pr_n" + idx, on).apply(); }
    static int preMin(Context c) { return sp(c).getInt("pr_pre", 0); }
    /**
     * Lead time of the pre-prayer alarm, 0 to 60 minutes. 0 turns pre-alarms off.
     */
    static void setPreMin(Context c, int m) { sp(c).edit().putInt("pr_pre", Math.max(0, Math.min(60, m))).apply(); }
    static boolean ongoing(Context c) { return sp(c).getBoolean("pr_ongoing", true); }
    static void setOngoing(Context c, boolean on) { sp(c).edit().putBoolean("pr_ongoing", on).apply(); }
    static boolean speakOn(Context c) { return sp(c).getBoolean("pr_speak", true); }
    static void setSpeakOn(Context c, boolean on) { sp(c).edit().putBoolean("pr_speak", on).apply(); }
    // Hijri day adjustment, clamped to ±2 days.
    static int hijriAdj(Context c) { return sp(c).getInt("pr_hadj", 0); }
    /**
     * The clamp is applied here when writing. hijri() then shifts the calendar date by this many
     * days.
     */
    static void setHijriAdj(Context c, int days) { sp(c).edit().putInt("pr_hadj", Math.max(-2, Math.min(2, days))).apply(); }

    // GPS: when on and a fix is available the location follows the device;
    // otherwise (GPS off / no fix) the manual city below is used.
    static boolean gps(Context c) { return sp(c).getBoolean("pr_gps", false); }
    /** The user's chosen city (English key into the lookup table). */
    static String city(Context c) { return sp(c).getString("pr_city", "Pattoki"); }
    /** Urdu label of the active city. */
    static String cityUrdu(Context c) {
        String key = city(c);
        // Cities.find may return a near match, so the Urdu label is used only when the first field
        // equals the stored key exactly; otherwise the key itself is shown.
        String[] found = Cities.find(key);
        return (found != null && found[0].equals(key)) ? found[1] : key;
    }

    /**
     * Picking a city also turns GPS off, so the new coordinates take effect right away instead of
     * being hidden by a GPS fix.
     */
    static void setCity(Context c, String key, double lat, double lon) {
        sp(c).edit().putString("pr_city", key).putFloat("loc_lat", (float) lat)
                .putFloat("loc_lon", (float) lon).putBoolean("pr_gps", false).apply();
    }

    static void setGps(Context c, boolean on) { sp(c).edit().putBoolean("pr_gps", on).apply(); }

    /** The active location: GPS last-fix when GPS preference is on and usable, else
     *  the last saved city/manual coords. */
    static double[] location(Context c) {
        // Fallback order: a fresh last-known fix, then the last cached GPS fix, then the saved
        // city coordinates.
        if (gps(c)) {
            try {
                boolean perm = c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                        || c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
                if (perm) {
                    LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
                    Location best = null;
                    // Only enabled providers are asked, and the newest last-known fix among them
                    // is kept. If no provider has a fix, best stays null.
                    for (String p : lm.getProviders(true)) {
                        Location l = lm.getLastKnownLocation(p);
                        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                    }
                    if (best != null) {
                        // Caches the fix so a later call without permission or without a fix can
                        // still use the device's last position.
                        sp(c).edit().putFloat("gps_lat", (float) best.getLatitude())
                                .putFloat("gps_lon", (float) best.getLongitude()).apply();
                        return new double[]{best.getLatitude(), best.getLongitude()};
                    }
                }
            } catch (Exception ignored) {}
            if (sp(c).contains("gps_lat"))      // last saved GPS fix
                return new double[]{sp(c).getFloat("gps_lat", 31.0202f),
                                    sp(c).getFloat("gps_lon", 73.8533f)};
        }
        // Used when GPS is off or nothing was cached. It falls back to the DEF_LAT/DEF_LON
        // coordinates if no city was ever saved.
        return new double[]{sp(c).getFloat("loc_lat", 31.0202f), sp(c).getFloat("loc_lon", 73.8533f)};
    }

    static String describe(Context c) {
        // "GPS" is shown only when a GPS fix has been cached at least once, which matches when
        // location() can actually return one.
        boolean auto = gps(c) && sp(c).contains("gps_lat");
        return (auto ? "📍 GPS" : cityUrdu(c))
                + " • " + FIQH_NAMES[fiqh(c)].split(" \\(")[0]
                + " • عصر " + (asrFactor(c) == 2 ? "حنفی" : "شافعی");
    }

    // ===== The calculator: times for a date at a location, in local hours =====
    static double[] times(int y, int mo, int day, Cfg cfg, double tz) {
        // The day's Julian date shifted by the longitude as a fraction of a day (lon/15 hours
        // divided by 24), so the sun is sampled near local time.
        double jd = julian(y, mo, day) - cfg.lon / (15.0 * 24.0);
        // Each t is a rough guess at that event's hour, as a fraction of a day, used to sample the
        // sun's declination close to the event: Fajr near 5:00, sunrise near 6:00, and so on.
        double fajr = angleTime(jd, cfg.lat, cfg.fajr, 5.0 / 24.0, true);
        double sunrise = angleTime(jd, cfg.lat, 0.833, 6.0 / 24.0, true);
        // One minute is added after solar noon so that Dhuhr never falls at the exact meridian
        // crossing.
        double dhuhr = midDay(jd, 12.0 / 24.0) + 1.0 / 60.0;   // +1 min safety
        double asr = asrTime(jd, cfg.lat, cfg.asrFactor, 13.0 / 24.0);
        double maghrib = angleTime(jd, cfg.lat, cfg.maghribAngle, 18.0 / 24.0, false);
        double sunset = angleTime(jd, cfg.lat, 0.833, 18.0 / 24.0, false);
        // With a fixed Isha interval (Umm al-Qura, 90 minutes), Isha is sunset plus that many
        // minutes and the Isha angle is ignored.
        double isha = cfg.ishaMin > 0 ? sunset + cfg.ishaMin / 60.0
                : angleTime(jd, cfg.lat, cfg.isha, 18.0 / 24.0, false);
        // Converts local mean solar time to clock time. Example: tz 5 and lon 73.8533 give corr =
        // 5 - 4.9236 = 0.0764 h, about 4.6 minutes added.
        double corr = tz - cfg.lon / 15.0;   // UTC -> local
        double[] r = {fajr, sunrise, dhuhr, asr, maghrib, isha};
        // fixHour wraps any result back into 0..24. A NaN stays NaN, because the arithmetic keeps
        // it.
        for (int i = 0; i < r.length; i++) r[i] = fixHour(r[i] + corr);
        return r;
    }

    /**
     * Field defaults match the first MP row with Hanafi Asr. cfg() overwrites them all.
     */
    static final class Cfg {
        double lat, lon, fajr = 18, isha = 18, ishaMin = 0, maghribAngle = 0.833, asrFactor = 2;
    }

    static String hhmm(double hrs) {
        if (Double.isNaN(hrs)) return "--:--";
        // Half a minute is added so that the floor below rounds to the nearest minute. Example:
        // 13.5 h becomes 13.508, so h = 13, m = 30, h12 = 1, and the period label comes from the h
        // < 16 branch.
        hrs = fixHour(hrs + 1.0 / 120.0);     // round to nearest minute
        int h = (int) Math.floor(hrs);
        int m = (int) Math.floor((hrs - h) * 60.0);
        int h12 = h % 12; if (h12 == 0) h12 = 12;
        // The period label depends on the 24-hour hour: below 12, below 16, below 19, and
        // everything later.
        String ap = h < 12 ? "صبح" : h < 16 ? "دوپہر" : h < 19 ? "شام" : "رات";
        return h12 + ":" + (m < 10 ? "0" : "") + m + " " + ap;
    }

    /** Local time-of-day label for a timestamp. */
    static String hhmmMillis(long ms) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Seconds are dropped, and hhmm's half-minute rounding then acts on a whole minute.
        return hhmm(c.get(java.util.Calendar.HOUR_OF_DAY) + c.get(java.util.Calendar.MINUTE) / 60.0);
    }

    static double[] dayTimes(Context c, java.util.Calendar cal) {
        Cfg cfg = cfg(c);
        // The offset is taken at this calendar's moment, so a day on the other side of a DST
        // change gets its own offset.
        double tz = java.util.TimeZone.getDefault().getOffset(cal.getTimeInMillis()) / 3600000.0;
        double[] t = times(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1,
                cal.get(java.util.Calendar.DAY_OF_MONTH), cfg, tz);
        // Offsets are applied after wrapping, so a time near midnight plus an offset can fall
        // slightly outside 0..24.
        for (int i = 0; i < t.length; i++) if (!Double.isNaN(t[i])) t[i] += offset(c, i) / 60.0;
        return t;
    }

    /** Convert "hours since midnight" to a millis timestamp on a given day. */
    static long toMillis(java.util.Calendar dayCal, double hrs) {
        // Works on a clone so that the caller's calendar, which is reused for other prayers, is
        // not moved to midnight.
        java.util.Calendar cal = (java.util.Calendar) dayCal.clone();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        // The hours are set as wall-clock time of that day, so a daylight-saving change earlier
        // in the day does not shift them by an hour.
        cal.set(java.util.Calendar.MILLISECOND, (int) Math.round(hrs * 3600000.0));
        return cal.getTimeInMillis();
    }

    /** Next prayer involving an adhan (skips sunrise): {index, timestamp} or {-1,-1}. */
    static long[] next(Context c) {
        long now = System.currentTimeMillis();
        // Index 1 (sunrise) is left out because it has no adhan.
        int[] idxs = {0, 2, 3, 4, 5};
        // Looks at today and the next two days. This covers a day where every time is NaN, or
        // where late-night times have all passed.
        for (int d = 0; d < 3; d++) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.DAY_OF_YEAR, d);
            double[] t = dayTimes(c, cal);
            for (int idx : idxs) {
                if (Double.isNaN(t[idx])) continue;
                long ts = toMillis(cal, t[idx]);
                // Each day is walked in prayer order, so the first timestamp after now is the
                // earliest upcoming one.
                if (ts > now) return new long[]{idx, ts};
            }
        }
        return new long[]{-1, -1};
    }

    // Remaining time until a timestamp, in Urdu hours/minutes.
    static String remainingText(long ts) {
        // Integer division floors, and negative gaps clamp to 0. Example: 125 minutes gives "2
        // hours 5 minutes", with no hours part when h is 0.
        long mins = Math.max(0, (ts - System.currentTimeMillis()) / 60000);
        long h = mins / 60, m = mins % 60;
        return (h > 0 ? h + " گھنٹے " : "") + m + " منٹ";
    }

    // ===== Qibla =====
    static final double KAABA_LAT = 21.4225, KAABA_LON = 39.8262;
    /** Bearing from (lat, lon) to the Kaaba, degrees from true north. */
    static double qiblaBearing(double lat, double lon) {
        // Initial great-circle bearing. dl is the longitude difference toward the Kaaba, and y and
        // x are its east and north components.
        double p1 = rad(lat), p2 = rad(KAABA_LAT), dl = rad(KAABA_LON - lon);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        // atan2 returns -180..180; fixAngle maps it to a 0..360 compass bearing.
        return fixAngle(deg(Math.atan2(y, x)));
    }

    // ===== Hijri date (platform support varies — always guarded) =====
    static String hijri() { return hijri(0); }
    /**
     * Throwable is caught, not just Exception, so that even an error is turned into an empty
     * string. briefText skips the Hijri part when it is empty.
     */
    static String hijri(int adj) {
        try {
            HijrahDate h = HijrahDate.now();
            // Whole days are added to the platform's Hijri date, which can move it into a
            // neighbouring month or year.
            if (adj != 0) h = h.plus(adj, java.time.temporal.ChronoUnit.DAYS);
            String[] m = {"محرم", "صفر", "ربیع الاول", "ربیع الثانی", "جمادی الاول",
                    "جمادی الثانی", "رجب", "شعبان", "رمضان", "شوال", "ذوالقعدہ", "ذوالحجہ"};
            // MONTH_OF_YEAR runs 1 to 12, so the value is shifted by one to index the 12 Urdu
            // month names.
            return h.get(ChronoField.DAY_OF_MONTH) + " " + m[h.get(ChronoField.MONTH_OF_YEAR) - 1]
                    + " " + h.get(ChronoField.YEAR) + "ھ";
        } catch (Throwable t) { return ""; }
    }

    // ===== Automatic quiet mode at prayer =====
    // Switches a normally ringing phone to vibrate and arms an alarm that restores
    // ringing after silentMin minutes. Needs Do Not Disturb access; when that
    // fails, the user is told once.
    static boolean silentOn(Context c) { return sp(c).getBoolean("pr_silent", false); }
    static void setSilentOn(Context c, boolean on) { sp(c).edit().putBoolean("pr_silent", on).apply(); }
    /**
     * Quiet duration in minutes, default 15. The setter keeps it between 5 and 60.
     */
    static int silentMin(Context c) { return sp(c).getInt("pr_silent_min", 15); }
    static void setSilentMin(Context c, int min) {
        sp(c).edit().putInt("pr_silent_min", Math.max(5, Math.min(60, min))).apply();
    }

    /** Switch to vibrate now and arm the restore alarm. */
    static void silenceNow(Context c) {
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // Only a phone that is ringing normally is touched, so a silent or vibrate mode the
            // user chose is left alone.
            if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
            am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            // The flag records that this class changed the mode. unsilence restores ringing only
            // when the flag is set.
            sp(c).edit().putBoolean("pr_silenced", true).apply();
            set(c, System.currentTimeMillis() + silentMin(c) * 60000L,
                    pi(c, 8300, "unsilent", 0));
        } catch (Exception e) {
            // The failure notice is latched by silence_fail_noted, so it is posted only the first
            // time and never again while that preference stays true.
            if (!sp(c).getBoolean("silence_fail_noted", false)) {
                sp(c).edit().putBoolean("silence_fail_noted", true).apply();
                try {
                    Remind.notify(c, 7400, "🔕 نماز پر خاموش موڈ نہیں لگا",
                            "Do Not Disturb کی اجازت درکار ہے — اجازتوں والی اسکرین سے دیں۔");
                } catch (Exception ignored) {}
            }
        }
    }

    /** Restore ringing if this class switched it to vibrate — idempotent. */
    static void unsilence(Context c) {
        try {
            // The flag is cleared before the ringer is touched, so a repeated restore alarm or
            // call does nothing.
            if (!sp(c).getBoolean("pr_silenced", false)) return;
            sp(c).edit().putBoolean("pr_silenced", false).apply();
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            // If the user has moved the ringer to some other mode in the meantime, it is left as
            // it is.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
                am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        } catch (Exception ignored) {}
    }

    // Toggles for the prayer alert, the adhan and the morning brief.
    static boolean prayerOn(Context c) { return sp(c).getBoolean("pr_alert", true); }
    static void setPrayerOn(Context c, boolean on) { sp(c).edit().putBoolean("pr_alert", on).apply(); }
    static boolean azanOn(Context c) { return sp(c).getBoolean("pr_azan", true); }
    static void setAzanOn(Context c, boolean on) { sp(c).edit().putBoolean("pr_azan", on).apply(); }
    static boolean briefOn(Context c) { return Prefs.sp(c).getBoolean("brief_on", false); }
    /**
     * Stored as minutes after midnight. 420 splits into hour 420/60 = 7 and minute 420%60 = 0.
     */
    static int briefMin(Context c) { return Prefs.sp(c).getInt("brief_min", 420); } // 07:00
    static void setBrief(Context c, boolean on, int min) {
        Prefs.sp(c).edit().putBoolean("brief_on", on).putInt("brief_min", min).apply();
    }

    // ===== The local schedule =====
    static PendingIntent pi(Context c, int reqId, String kind, int idx) {
        // The action carries the request id, so each id maps to its own PendingIntent. Building it
        // again with the same id returns a match that cancel() can remove. FLAG_UPDATE_CURRENT
        // replaces the kind and idx extras.
        return PendingIntent.getBroadcast(c, reqId,
                new Intent(c, PrayerReceiver.class).setAction("com.calvoza.assistant.TIMED." + reqId)
                        .putExtra("kind", kind).putExtra("idx", idx),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    static void set(Context c, long at, PendingIntent op) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            // From API 31 on, exact alarms need a separate permission. Without it, an inexact
            // alarm that can still fire in idle mode is set instead.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
            else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op);
        } catch (Exception e) {
            // If the exact call throws, one more inexact attempt is made, and any failure there is
            // dropped.
            try { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, op); } catch (Exception ignored) {}
        }
    }

    /** Cancel the whole local schedule and re-arm for today + 2 days
     *  (sunrise, index 1, is skipped). */
    static void scheduleAll(Context c) {
        // Re-arms the whole schedule in a fixed order: cancel each slot, then set it if still
        // wanted.
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        int[] idxs = {0, 2, 3, 4, 5};
        // Prayer alarms are set when any feature that needs them is on. The receiver presumably
        // decides per kind what to show, but that code is not here.
        boolean active = prayerOn(c) || ongoing(c) || preMin(c) > 0 || silentOn(c);
        for (int d = 0; d < 3; d++) {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.add(java.util.Calendar.DAY_OF_YEAR, d);
            double[] t = dayTimes(c, cal);
            for (int i = 0; i < idxs.length; i++) {
                int idx = idxs[i];
                // Ids 8100 + d*10 + i give 8100..8124 for d 0..2 and i 0..4, for example 8124 for
                // day 2 Isha. Pre-alarms use 8140..8164. Neither range overlaps the other or 8200
                // (brief) and 8300 (unsilent).
                int req = 8100 + d * 10 + i;          // adhan card
                int reqPre = 8140 + d * 10 + i;       // pre-notification
                // Every slot is cancelled first, even when it will be set again, so turning a
                // feature off or a NaN time leaves no stale alarm behind.
                try { am.cancel(pi(c, req, "prayer", idx)); } catch (Exception ignored) {}
                try { am.cancel(pi(c, reqPre, "pre", idx)); } catch (Exception ignored) {}
                if (!active || Double.isNaN(t[idx])) continue;
                long ts = toMillis(cal, t[idx]);
                // Times that have passed or are less than a second away are skipped, so a past
                // alarm does not fire immediately.
                if (ts > now + 1000) set(c, ts, pi(c, req, "prayer", idx));
                // Only the pre-alarm checks the per-prayer notifyOn switch. The main prayer alarm
                // is armed for every prayer while any feature is active.
                if (preMin(c) > 0 && notifyOn(c, idx)) {   // per-prayer gate
                    // Example: with preMin 10 and Asr at 16:00, the pre-alarm is set for 15:50.
                    long tp = ts - preMin(c) * 60000L;
                    if (tp > now + 1000) set(c, tp, pi(c, reqPre, "pre", idx));
                }
            }
        }
        try { am.cancel(pi(c, 8200, "brief", 0)); } catch (Exception ignored) {}
        if (briefOn(c)) {
            java.util.Calendar b = java.util.Calendar.getInstance();
            // The brief time comes from the stored minutes. Milliseconds are not reset, so the
            // alarm can fire up to a second late.
            b.set(java.util.Calendar.HOUR_OF_DAY, briefMin(c) / 60);
            b.set(java.util.Calendar.MINUTE, briefMin(c) % 60);
            b.set(java.util.Calendar.SECOND, 0);
            // If today's brief time has passed, it moves to tomorrow. Only one brief alarm is ever
            // armed.
            if (b.getTimeInMillis() <= now + 1000) b.add(java.util.Calendar.DAY_OF_YEAR, 1);
            set(c, b.getTimeInMillis(), pi(c, 8200, "brief", 0));
        }
        // The ongoing card is redrawn last, from the settings just used for scheduling.
        refreshOngoing(c);
    }

    /** The persistent notification: countdown to the next prayer plus today's times. */
    static void refreshOngoing(Context c) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            // With the toggle off, the card is cancelled and nothing else runs.
            if (!ongoing(c)) { nm.cancel(ONGOING_ID); return; }
            // The channel is created on every refresh. createNotificationChannel does nothing for
            // a channel that already exists.
            android.app.NotificationChannel ch = new android.app.NotificationChannel(
                    "prayer_next", "اگلی نماز (مستقل)", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            // The title uses next(), which may point to tomorrow. The body lists today's times
            // from a separate calculation.
            long[] nx = next(c);
            double[] t = dayTimes(c, java.util.Calendar.getInstance());
            StringBuilder all = new StringBuilder();
            int[] show = {0, 2, 3, 4, 5};
            // Period labels are stripped to keep the row short, which leaves each time in plain
            // 12-hour form. A NaN time shows as --:--.
            for (int i : show) all.append(NAMES[i]).append(' ')
                    .append(hhmm(t[i]).replace(" صبح", "").replace(" دوپہر", "")
                        .replace(" شام", "").replace(" رات", "")).append("   ");
            android.app.Notification.Builder b = new android.app.Notification.Builder(c, "prayer_next")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(nx[0] >= 0
                            ? "🕌 اگلی نماز: " + NAMES[(int) nx[0]] + " — " + hhmmMillis(nx[1])
                            : "🕌 اگلی نماز: --:--")
                    .setContentText(all.toString().trim())
                    .setSubText(cityUrdu(c))
                    .setStyle(new android.app.Notification.BigTextStyle().bigText(all.toString().trim()))
                    .setContentIntent(PendingIntent.getActivity(c, 71,
                            new Intent(c, PrayerActivity.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(true).setWhen(nx[1])
                    .setUsesChronometer(true).setChronometerCountDown(true);
            nm.notify(ONGOING_ID, b.build());
        } catch (Exception ignored) {}
    }

    /** The morning brief as Urdu sentences: date, today's reminders, balances
     *  and missed calls of the last 24 hours. */
    static String briefText(Context c) {
        StringBuilder sb = new StringBuilder("السلام علیکم! ");
        try {
            java.util.Calendar cal = java.util.Calendar.getInstance();
            sb.append("آج ").append(new java.text.SimpleDateFormat("EEEE d MMMM", new java.util.Locale("ur"))
                    .format(cal.getTime()));
            String h = Prayer.hijri(Prayer.hijriAdj(c));
            if (!h.isEmpty()) sb.append("، ").append(h);
            sb.append("۔ ");
            java.util.Calendar day = java.util.Calendar.getInstance();
            // Reminders up to 23:59 today count. Seconds are not reset, so the cutoff keeps the
            // current second.
            day.set(java.util.Calendar.HOUR_OF_DAY, 23); day.set(java.util.Calendar.MINUTE, 59);
            StringBuilder rem = new StringBuilder(); int rc = 0;
            for (Db.Rem r : Db.get(c).pendingReminders()) {
                if (r.fire <= day.getTimeInMillis()) {
                    rc++;
                    // Every reminder due today is counted, but only the first four are read out,
                    // as HH:mm and text.
                    if (rc <= 4) rem.append(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
                            .format(new java.util.Date(r.fire))).append(" ").append(r.text).append("، ");
                }
            }
            sb.append(rc == 0 ? "آج کوئی یاد دہانی نہیں۔ " : "آج کی یاد دہانیاں: " + rem + "۔ ");
            double lent = 0, owed = 0;
            for (Db.Bal b : Db.get(c).balances(""))
                if (b.bal > 0) lent += b.bal; else owed -= b.bal;
            // The 0.5 threshold means a total is mentioned only if it rounds to at least 1.
            if (lent > 0.5 || owed > 0.5)
                sb.append("ادھار: لینے ").append(Math.round(lent)).append(" اور دینے ")
                        .append(Math.round(owed)).append(" روپے۔ ");
            long since = System.currentTimeMillis() - 86400000;
            int misc = 0;
            // Only the entries returned by missed(50) are checked. Those newer than 24 hours ago
            // are counted.
            for (Db.Missed m : Db.get(c).missed(50))
                if (m.ts > since) misc++;
            if (misc > 0) sb.append("پچھلے 24 گھنٹوں میں ").append(misc).append(" مس کالیں آئیں۔ ");
        } catch (Exception ignored) {}
        return sb.toString().trim();
    }

}
