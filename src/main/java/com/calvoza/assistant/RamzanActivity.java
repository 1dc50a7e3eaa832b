/*
 * Finds the nearest run of Hijri month-9 days around today and shows a summary card, an alarm card
 * and a timetable. The summary card shows either today's day number or a countdown to the first
 * day, with suhoor and iftar times for that day. render builds every card from ramadanDays. Both
 * render and each switch call scheduleAlarms, which reads the same preference keys the switches
 * write. Alarms cover only today and tomorrow, so they are re-armed only when the screen renders
 * or a switch flips. Each alarm fires RamzanReceiver through a PendingIntent whose request code
 * comes from CODE_BASE.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

// ═════════════════════ 🌙 RAMZAN MODE ═════════════════════
// تاریخوں کا حساب Hijri (Umm al-Qura) + آپ کی settings والا hijri adjustment.

public class RamzanActivity extends Activity {

    /**
     * Request codes run from CODE_BASE to CODE_BASE+3: off*2 is suhoor and off*2+1 is iftar, where
     * off is 0 for today and 1 for tomorrow. For example, tomorrow's iftar uses 9201+2, which is
     * 9203.
     */
    private static final int CODE_BASE = 9_200;
    private LinearLayout body;

    /**
     * One month-9 day: its Hijri day number and the Gregorian date it is shown and scheduled on.
     */
    private static final class RDay { int dayNo; LocalDate date; }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "🌙 رمضان موڈ");
        render();
    }

    /** رمضان (ماہ ٩) کے قریبی دن — جاری، ورنہ اگلا، ورنہ آخری ملا ہوا دائرہ۔ */
    private List<RDay> ramadanDays() {
        // adj shifts only the date fed to the Hijri conversion, while the stored date stays
        // unshifted. With adj=1, each day is labelled with the Hijri date of the following
        // Gregorian day.
        int adj = Prayer.hijriAdj(this);
        LocalDate now = LocalDate.now();
        List<RDay> all = new ArrayList<>();
        // آج سے 35 دن پیچھے اور 390 دن آگے تک ماہ ٩ کے دن تلاش کریں (ایک ہجری سال سے زیادہ، تاکہ اگلا رمضان ہمیشہ ملے)
        for (int off = -35; off <= 390; off++) {
            LocalDate d = now.plusDays(off);
            HijrahDate h = HijrahDate.from(d.plusDays(adj));
            if (h.get(ChronoField.MONTH_OF_YEAR) == 9) {
                RDay r = new RDay();
                r.date = d;
                r.dayNo = h.get(ChronoField.DAY_OF_MONTH);
                all.add(r);
            }
        }
        // Empty only when no scanned day falls in month 9; render then shows a message instead of
        // cards.
        if (all.isEmpty()) return all;
        // 2 دن سے زیادہ فاصلے پر دنوں کو الگ دائروں میں بانٹیں
        List<List<RDay>> bands = new ArrayList<>();
        List<RDay> cur = new ArrayList<>();
        for (RDay d : all) {
            // The scan steps one day at a time, so days in one month differ by exactly 1. A gap
            // over 2 marks a separate month-9 run.
            if (!cur.isEmpty()
                    && d.date.toEpochDay() - cur.get(cur.size() - 1).date.toEpochDay() > 2) {
                bands.add(cur); cur = new ArrayList<>();
            }
            cur.add(d);
        }
        if (!cur.isEmpty()) bands.add(cur);
        // Bands are chosen in order of preference: first the band containing today, then the first
        // band starting today or later. Otherwise the last band is used, which then lies wholly in
        // the past.
        for (List<RDay> band : bands) {
            for (RDay r : band) if (r.date.equals(now)) return band;   // جاری رمضان
        }
        for (List<RDay> band : bands) {
            if (!band.get(0).date.isBefore(now)) return band;          // اگلا رمضان
        }
        return bands.get(bands.size() - 1);
    }

    /**
     * Builds local midnight of d in the default time zone. This is the day base passed to
     * Prayer.dayTimes and Prayer.toMillis.
     */
    private Calendar calOf(LocalDate d) {
        Calendar c = Calendar.getInstance();
        c.set(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth(), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void render() {
        // Clearing first keeps a repeated render from stacking duplicate cards.
        body.removeAllViews();
        final List<RDay> days = ramadanDays();
        final LocalDate today = LocalDate.now();
        if (days.isEmpty()) {
            body.addView(UiKit.text(this,
                    "آس پاس رمضان نہیں ملا۔ یہ screen رمضان کے قریب آ کر دوبارہ دیکھیں — اوقات خودکار گنے جائیں گے۔",
                    15, UiKit.C_TEXT));
            return;
        }

        // کیا آج رمضان میں ہے؟
        RDay top = null;
        // Dates within the list are distinct, so at most one day matches.
        for (RDay d : days) if (d.date.equals(today)) top = d;

        LinearLayout top_card = UiKit.card(this);
        if (top != null) {
            // Index 0 is used as Fajr (end of suhoor) and index 4 as Maghrib (iftar). The same
            // indices are used in the timetable and in scheduleAlarms.
            double[] td = Prayer.dayTimes(this, calOf(today));
            TextView t = UiKit.text(this, "🌙 آج " + top.dayNo + " رمضان ہے", 19, UiKit.C_TEXT);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            top_card.addView(t);
            top_card.addView(UiKit.text(this,
                    "🍽 سحری ختم (فجر): " + Prayer.hhmm(td[0]), 16, UiKit.C_TEXT));
            top_card.addView(UiKit.text(this,
                    "🌇 افطار (مغرب): " + Prayer.hhmm(td[4]), 16, UiKit.C_TEXT));
        } else {
            // The countdown is the epoch-day difference: a first day 12 days away shows 12. When
            // ramadanDays fell back to a past band, this number is negative.
            TextView t = UiKit.text(this,
                    "🌙 رمضان شروع ہونے میں " + (days.get(0).date.toEpochDay() - today.toEpochDay())
                    + " دن باقی", 18, UiKit.C_TEXT);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            top_card.addView(t);
            top_card.addView(UiKit.text(this,
                    "پہلا روزہ (متوقع): " + days.get(0).date
                            .format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.US)),
                    14, UiKit.C_MUTED));
            double[] nd = Prayer.dayTimes(this, calOf(days.get(0).date));
            top_card.addView(UiKit.text(this,
                    "پہلے روزے کی سحری: " + Prayer.hhmm(nd[0]) + " • افطار: "
                            + Prayer.hhmm(nd[4]), 14, UiKit.C_TEXT));
        }
        top_card.addView(UiKit.text(this,
                "تاریخیں Hijri calendar (Umm al-Qura) + آپ کی hijri adjustment setting سے ہیں؛ "
                + "چاند نظر آنے پر اصل تاریخ 1 دن آگے پیچھے ہو سکتی ہے — setting سے درست کر لیں۔",
                12, UiKit.C_MUTED));
        body.addView(top_card);

        // الارم card
        LinearLayout ac = UiKit.card(this);
        TextView atitle = UiKit.text(this, "⏰ سحری / افطار الارم", 16, UiKit.C_TEXT);
        atitle.setTypeface(Typeface.DEFAULT_BOLD);
        ac.addView(atitle);
        ac.addView(alarmRow("🌅 سحری الارم (فجر سے 30 منٹ پہلے)", "ramzan_sehri", true));
        ac.addView(alarmRow("🌇 افطار الارم (مغرب کے وقت)", "ramzan_iftar", false));
        ac.addView(UiKit.text(this,
                "الارم آج اور کل کے لیے لگتے ہیں؛ screen کھولنے پر آگے کے دن خود تازہ ہو جاتے ہیں۔",
                12, UiKit.C_MUTED));
        body.addView(ac);
        // Every render re-arms the two-day alarms from the stored switch states, which is how
        // opening the screen extends coverage to tomorrow.
        scheduleAlarms(days);

        // پورے ماہ کا جدول
        LinearLayout tc = UiKit.card(this);
        TextView tt = UiKit.text(this, "🗓 رمضان ٹائم ٹیبل", 16, UiKit.C_TEXT);
        tt.setTypeface(Typeface.DEFAULT_BOLD);
        tc.addView(tt);
        for (RDay d : days) {
            double[] td = Prayer.dayTimes(this, calOf(d.date));
            TextView row = UiKit.text(this,
                    d.dayNo + " رمضان — "
                            + d.date.format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.US))
                            + "  •  سحری " + Prayer.hhmm(td[0])
                            + "  •  افطار " + Prayer.hhmm(td[4]), 13,
                    d.date.equals(today) ? 0xFF3BC9DB : UiKit.C_TEXT);
            row.setPadding(0, UiKit.dp(this, 3), 0, UiKit.dp(this, 3));
            tc.addView(row);
        }
        body.addView(tc);
    }

    private LinearLayout alarmRow(String label, final String pref, final boolean sehri) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(UiKit.text(this, label, 15, UiKit.C_TEXT),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(this);
        // The checked state is set before the listener is attached, so restoring it triggers no
        // reschedule or toast.
        sw.setChecked(Prefs.sp(this).getBoolean(pref, false));
        sw.setOnCheckedChangeListener((b, on) -> {
            Prefs.sp(this).edit().putBoolean(pref, on).apply();
            // Days are recomputed here rather than reusing render's list, so scheduling uses the
            // current date. Both alarm kinds are rescheduled, each from its own stored preference.
            scheduleAlarms(ramadanDays());
            Toast.makeText(this, on ? "الارم لگ گیا" : "الارم بند", Toast.LENGTH_SHORT).show();
        });
        r.addView(sw); return r;
    }

    /** آج + کل کے سحری/افطار الارم لگاتا یا ہٹاتا ہے (RTC_WAKEUP = جگائے گا بھی)۔ */
    private void scheduleAlarms(List<RDay> days) {
        boolean sehriOn = Prefs.sp(this).getBoolean("ramzan_sehri", false);
        boolean iftarOn = Prefs.sp(this).getBoolean("ramzan_iftar", false);
        LocalDate today = LocalDate.now();
        for (int off = 0; off <= 1; off++) {
            LocalDate d = today.plusDays(off);
            RDay rd = null;
            for (RDay x : days) if (x.date.equals(d)) rd = x;
            // Times are computed only for dates in the band. Otherwise st and it stay -1, enabled
            // becomes false, and setAlarm cancels that code.
            double[] td = rd != null ? Prayer.dayTimes(this, calOf(d)) : null;
            // سحری: فجر سے 30 منٹ قبل
            long st = rd == null ? -1 : Prayer.toMillis(calOf(d), td[0]) - 30L * 60000;
            setAlarm(CODE_BASE + off * 2, sehriOn && st > System.currentTimeMillis(), st,
                    "🌅 سحری کا وقت قریب ہے",
                    rd == null ? "" : rd.dayNo + " رمضان — سحری ختم ہونے میں 30 منٹ باقی ہیں");
            // افطار: مغرب پر
            long it = rd == null ? -1 : Prayer.toMillis(calOf(d), td[4]);
            setAlarm(CODE_BASE + off * 2 + 1, iftarOn && it > System.currentTimeMillis(), it,
                    "🌇 افطار کا وقت ہو گیا",
                    rd == null ? "" : rd.dayNo + " رمضان — اللہ قبول فرمائے");
        }
    }

    private void setAlarm(int code, boolean enabled, long at, String title, String text) {
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Rebuilding the same receiver intent with the same code matches the earlier
        // PendingIntent. This lets cancel remove it and lets FLAG_UPDATE_CURRENT replace its
        // extras.
        PendingIntent pi = PendingIntent.getBroadcast(this, code,
                new Intent(this, RamzanReceiver.class)
                        .putExtra("title", title).putExtra("text", text).putExtra("id", code),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            if (!enabled) { am.cancel(pi); return; }
            // On Android 12 and later, without exact-alarm permission, it falls back to an inexact
            // wake-up alarm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);   // Doze میں بھی دیر سے مگر جگائے گا
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Exception ignored) {}
    }
}
