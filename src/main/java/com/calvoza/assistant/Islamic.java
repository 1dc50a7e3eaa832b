/*
 * Holds the settings and timing for three reminder features: Sehri and Iftar alarms during
 * Ramadan, a daily dua picked by day of year, and a Quran completion plan over 604 pages. Every
 * flag and number is read from Prefs.sp on each call, so nothing is cached between calls. schedule
 * is the single entry point that cancels and re-arms every alarm through Prayer.set. khStart calls
 * schedule right after saving, so the khatam alarm follows a new plan at once.
 */
package com.calvoza.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Locale;

/** Ramadan Sehri/Iftar alarms, daily dua rotation and Quran khatam plan. The Hijri month
 *  is shifted by Prayer.hijriAdj; Sehri/Iftar times come from Prayer.dayTimes. */
final class Islamic {
    private Islamic() {}

    // ---- prefs ----
    static SharedPreferences sp(Context c) {
        return Prefs.sp(c);
    }

    static boolean ramOn(Context c) {
        // Defaults to true, so Ramadan alarms stay on until the user turns them off; ramForce only
        // matters while this is true.
        return sp(c).getBoolean("isl_ram", true);
    }

    /** manual override: schedule Sehri/Iftar alarms even outside Ramadan */
    static boolean ramForce(Context c) {
        return sp(c).getBoolean("isl_ram_force", false);
    }

    /** minutes subtracted from dayTimes[0] for the Sehri alarm */
    static int sehriMin(Context c) {
        // Default 30: if Fajr falls at 05:00, the Sehri alarm rings at 04:30.
        return sp(c).getInt("isl_sehri_min", 30);
    }

    // ---- gates ----
    /** is the (user-adjusted) civil date `dayOffset` days ahead in month 9 (Ramadan)? */
    static boolean isRamadan(Context c, int dayOffset) {
        // Any failure in the Hijrah conversion counts as not Ramadan, so schedule then skips that
        // day's Sehri/Iftar alarms unless ramForce is set.
        try {
            // The user's day shift is added after converting, so an adjustment of +1 moves the
            // last Sha'ban day into month 9.
            HijrahDate h = HijrahDate.from(LocalDate.now().plusDays(dayOffset))
                    .plus(Prayer.hijriAdj(c), ChronoUnit.DAYS);
            return h.get(ChronoField.MONTH_OF_YEAR) == 9;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the 1-based day of Ramadan under the same adjustment, or 0 outside month 9 or on any
     * conversion failure, so 0 doubles as the not-Ramadan signal.
     */
    static int ramadanDay(Context c) {
        try {
            HijrahDate h = HijrahDate.now().plus(Prayer.hijriAdj(c), ChronoUnit.DAYS);
            return h.get(ChronoField.MONTH_OF_YEAR) == 9 ? h.get(ChronoField.DAY_OF_MONTH) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    // ========================= Long dua rotation =========================
    static boolean duaOn(Context c) {
        return sp(c).getBoolean("isl_dua", false);
    }

    static int duaMin(Context c) {
        // Minutes since midnight, as used by nextAt and hm.
        return sp(c).getInt("isl_dua_min", 450);
    } // 07:30

    /**
     * Duas shown one per day, rotated by day of year.
     * {arabic, urdu, citation}
     */
    static final String[][] DUAS = {
            {"رَبَّنَا آتِنَا فِي الدُّنْيَا حَسَنَةً وَفِي الْآخِرَةِ حَسَنَةً وَقِنَا عَذَابَ النَّارِ",
                    "اے ہمارے رب! ہمیں دنیا میں بھلائی دے اور آخرت میں بھی بھلائی دے اور ہمیں آگ کے عذاب سے بچا۔",
                    "البقرہ 201"},
            {"رَبِّ زِدْنِي عِلْمًا", "اے میرے رب! میرے علم میں اضافہ فرما۔", "طٰہٰ 114"},
            {"رَبِّ اشْرَحْ لِي صَدْرِي وَيَسِّرْ لِي أَمْرِي",
                    "اے میرے رب! میرا سینہ کھول دے اور میرا کام آسان کر دے۔", "طٰہٰ 25-26"},
            {"حَسْبُنَا اللَّهُ وَنِعْمَ الْوَكِيلُ", "ہمیں اللہ کافی ہے اور وہ بہترین کارساز ہے۔",
                    "آلِ عمران 173"},
            {"فَإِنَّ مَعَ الْعُسْرِ يُسْرًا", "بے شک مشکل کے ساتھ آسانی ہے۔", "الانشراح 5"},
            {"لَا يُكَلِّفُ اللَّهُ نَفْسًا إِلَّا وُسْعَهَا", "اللہ کسی جان پر اس کی طاقت سے زیادہ بوجھ نہیں ڈالتا۔",
                    "البقرہ 286"},
            {"إِنَّ اللَّهَ مَعَ الصَّابِرِينَ", "بے شک اللہ صبر کرنے والوں کے ساتھ ہے۔", "البقرہ 153"},
            {"وَمَنْ يَتَوَكَّلْ عَلَى اللَّهِ فَهُوَ حَسْبُهُ",
                    "اور جو اللہ پر بھروسا کرے تو وہ اسے کافی ہے۔", "الطلاق 3"},
            {"رَبَّنَا لَا تُؤَاخِذْنَا إِنْ نَسِينَا أَوْ أَخْطَأْنَا", "اے ہمارے رب! اگر ہم بھول جائیں یا غلطی کریں تو ہماری پکڑ نہ فرما۔",
                    "البقرہ 286"},
            {"رَبَّنَا ظَلَمْنَا أَنفُسَنَا وَإِن لَّمْ تَغْفِرْ لَنَا وَتَرْحَمْنَا لَنَكُونَنَّ مِنَ الْخَاسِرِينَ",
                    "اے ہمارے رب! ہم نے اپنی جانوں پر ظلم کیا، اگر تو نے ہمیں نہ بخشا اور رحم نہ کیا تو ہم نقصان اٹھانے والوں میں ہوں گے۔",
                    "الاعراف 23"},
            {"رَبِّ اغْفِرْ وَارْحَمْ وَأَنتَ خَيْرُ الرَّاحِمِينَ",
                    "اے میرے رب! بخش دے اور رحم فرما، اور تو سب سے بہتر رحم کرنے والا ہے۔", "المؤمنون 118"},
            {"رَبَّنَا هَبْ لَنَا مِنْ أَزْوَاجِنَا وَذُرِّيَّاتِنَا قُرَّةَ أَعْيُنٍ",
                    "اے ہمارے رب! ہمیں ہماری بیویوں اور اولاد سے آنکھوں کی ٹھنڈک عطا فرما۔", "الفرقان 74"},
            {"لَا إِلَٰهَ إِلَّا أَنتَ سُبْحَانَكَ إِنِّي كُنتُ مِنَ الظَّالِمِينَ",
                    "تیرے سوا کوئی معبود نہیں، تو پاک ہے، بے شک میں ظالموں میں سے تھا۔", "الانبیاء 87"},
            {"رَبَّنَا تَقَبَّلْ مِنَّا إِنَّكَ أَنتَ السَّمِيعُ الْعَلِيمُ",
                    "اے ہمارے رب! ہم سے قبول فرما، بے شک تو سننے والا جاننے والا ہے۔", "البقرہ 127"},
            {"رَبَّنَا لَا تُزِغْ قُلُوبَنَا بَعْدَ إِذْ هَدَيْتَنَا",
                    "اے ہمارے رب! ہدایت دینے کے بعد ہمارے دلوں کو ٹیڑھا نہ کر۔", "آلِ عمران 8"},
            {"اللَّهُمَّ إِنَّكَ عَفُوٌّ تُحِبُّ الْعَفْوَ فَاعْفُ عَنِّي",
                    "اے اللہ! تو معاف کرنے والا ہے، معافی کو پسند کرتا ہے، پس مجھے معاف فرما۔",
                    "ترمذی (دعا)"}
    };

    /**
     * DAY_OF_YEAR runs from 1, so with 16 entries day 1 shows index 1, and index 0 appears first
     * on day 16; the same dua recurs every 16 days, and the cycle restarts each January.
     */
    static String[] duaToday() {
        int doy = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        return DUAS[doy % DUAS.length];
    }

    // ========================= Quranic Khatam =========================
    static final int PAGES = 604;

    static boolean khOn(Context c) {
        return sp(c).getBoolean("kh_on", false);
    }

    static int khDays(Context c) {
        return sp(c).getInt("kh_days", 30);
    }

    static int khDone(Context c) {
        return sp(c).getInt("kh_done", 0);
    }

    static int khPerDay(Context c) {
        // Rounds up so the plan never falls short: 30 days gives ceil(604/30) = 21 pages a day.
        // The max(1, …) guards against a stored 0 dividing by zero.
        return (int) Math.ceil((double) PAGES / Math.max(1, khDays(c)));
    }

    static int khMin(Context c) {
        return sp(c).getInt("kh_min", 21 * 60);
    }

    /**
     * Clamps the length to 3..365 days, resets progress to 0 and stamps the start time, which
     * khTarget counts from.
     */
    static void khStart(Context c, int days) {
        sp(c).edit().putBoolean("kh_on", true).putInt("kh_days", Math.max(3, Math.min(365, days)))
                .putInt("kh_done", 0).putLong("kh_start", System.currentTimeMillis()).apply();
        schedule(c);
    }

    static void khAdd(Context c, int n) {
        // n may be negative to undo pages; the total stays within 0..604.
        sp(c).edit().putInt("kh_done", Math.max(0, Math.min(PAGES, khDone(c) + n))).apply();
    }

    /** pages the user "should" be on by today, from kh_start and khPerDay */
    static int khTarget(Context c) {
        // Without a saved start, the start is taken as now, giving day 1.
        long start = sp(c).getLong("kh_start", System.currentTimeMillis());
        // Days are counted in whole 24-hour blocks from the start instant, not from midnight: 2.5
        // days after starting a 30-day plan, day = 3 and the target is 3 × 21 = 63 pages.
        long day = (System.currentTimeMillis() - start) / 86400000L + 1L;
        return (int) Math.min(PAGES, day * khPerDay(c));
    }

    // ========================= alarms =========================
    private static PendingIntent pi(Context c, int code, String kind) {
        // The action string embeds the request code, so each alarm gets its own intent.
        // FLAG_UPDATE_CURRENT overwrites the kind extra on an existing match. Building the same
        // code and kind again yields the intent that am.cancel matches.
        return PendingIntent.getBroadcast(c, code,
                new Intent(c, IslamicReceiver.class).setAction("com.calvoza.assistant.ISL." + code)
                        .putExtra("kind", kind),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** schedule / cancel everything for today and tomorrow */
    static void schedule(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            long now = System.currentTimeMillis();
            // Covers today (day 0) and tomorrow (day 1). Codes come out as 9100/9101 for today and
            // 9102/9103 for tomorrow, so the two days never replace each other.
            for (int day = 0; day < 2; day++) {
                // clear stale Ramadan alarms first (harmless if none exist)
                int sehriCode = 9100 + day * 2, iftarCode = 9101 + day * 2;
                // Cancelling before the on/Ramadan check means turning the feature off, or leaving
                // Ramadan, removes alarms set by an earlier run.
                try {
                    am.cancel(pi(c, sehriCode, "sehri"));
                    am.cancel(pi(c, iftarCode, "iftar"));
                } catch (Exception ignored) {
                }
                // Continues only when the feature is on and either forced or the shifted date for
                // that day is in Ramadan.
                if (!ramOn(c) || !(ramForce(c) || isRamadan(c, day)))
                    continue;
                Calendar base = Calendar.getInstance();
                base.add(Calendar.DAY_OF_YEAR, day);
                double[] t = Prayer.dayTimes(c, base);
                // A NaN time means Prayer.dayTimes produced none for that slot, so that alarm is
                // simply not set; t[0] drives Sehri and t[4] drives Iftar.
                if (!Double.isNaN(t[0])) {
                    long sehri = Prayer.toMillis(base, t[0]) - sehriMin(c) * 60000L;
                    // Times already past, or within one second, are skipped rather than fired at
                    // once.
                    if (sehri > now + 1000)
                        Prayer.set(c, sehri, pi(c, sehriCode, "sehri"));
                }
                if (!Double.isNaN(t[4])) {
                    long iftar = Prayer.toMillis(base, t[4]);
                    if (iftar > now + 1000)
                        Prayer.set(c, iftar, pi(c, iftarCode, "iftar"));
                }
            }
            try {
                // The dua and khatam alarms use fixed codes 9120 and 9130 outside the Sehri/Iftar
                // range, and are likewise cleared before being re-armed only when enabled.
                am.cancel(pi(c, 9120, "dua"));
            } catch (Exception ignored) {
            }
            if (duaOn(c))
                Prayer.set(c, nextAt(duaMin(c)), pi(c, 9120, "dua"));
            try {
                am.cancel(pi(c, 9130, "khatam"));
            } catch (Exception ignored) {
            }
            if (khOn(c))
                Prayer.set(c, nextAt(khMin(c)), pi(c, 9130, "khatam"));
        } catch (Exception ignored) {
        }
    }

    /** next occurrence of a minutes-since-midnight today (or tomorrow if past) */
    static long nextAt(int minutes) {
        // Example: 450 gives 07:30 today; if called at 08:00 the time is already past, so it moves
        // to 07:30 tomorrow.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, minutes / 60);
        cal.set(Calendar.MINUTE, minutes % 60);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 1000)
            cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    static String hm(int minutes) {
        // Locale.US keeps ASCII digits; 450 formats as "07:30" and 1260 as "21:00".
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }
}
