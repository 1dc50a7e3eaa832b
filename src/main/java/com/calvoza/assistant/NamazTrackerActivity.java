/*
 * Shows a prayer-tracking screen built entirely in code: a streak summary card, today's checklist
 * with times, and a 14-day history. render clears the body and rebuilds every card from Db each
 * time it runs, and every checkbox writes its change to Db and then calls render again, so the
 * screen always mirrors stored data. Counts for roughly the last year come from one
 * db.prayerCounts query and feed both the StreakMath calls and the history rows.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * NamazTrackerActivity — daily 5 prayers checklist + streak + history.
 */
public class NamazTrackerActivity extends Activity {

    /**
     * Container returned by UiKit.screen in onCreate; render empties and refills it, so it must be
     * assigned before render first runs.
     */
    private LinearLayout body;

    /**
     * Zero-padded digits in Locale.US keep the keys identical whatever the device locale, so a day
     * always maps to the same Db key and the same entry in the counts map.
     */
    private static String dayStr(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "\uD83D\uDD4C \u0646\u0645\u0627\u0632 \u0679\u0631\u06CC\u06A9\u0631"); render();
    }

    private void render() {
        body.removeAllViews();
        Calendar now = Calendar.getInstance();
        String today = dayStr(now);
        Db db = Db.get(this);

        // streak etc.
        Calendar from = (Calendar) now.clone(); from.add(Calendar.DAY_OF_YEAR, -370);
        Map<String,Integer> counts = db.prayerCounts(dayStr(from), today);
        int cur = StreakMath.currentStreak(counts, today);
        int longest = StreakMath.longestStreak(counts, today, 371);
        int full30 = StreakMath.fullDays(counts, today, 30);

        // Streak card
        LinearLayout sc = UiKit.card(this);
        TextView st = UiKit.text(this, "\uD83D\uDD25 Streak: " + cur + " \u062F\u0646", 20, UiKit.C_TEXT);
        st.setTypeface(Typeface.DEFAULT_BOLD); sc.addView(st);
        sc.addView(UiKit.text(this, "\u0633\u0628 \u0633\u06D2 \u0644\u0645\u0628\u06CC streak: " + longest + " \u062F\u0646 \u2022 \u067E\u0686\u06BE\u0644\u06D2 30 \u062F\u0646\u0648\u06BA \u0645\u06CC\u06BA \u067E\u0648\u0631\u06D2 \u062F\u0646: " + full30, 13, UiKit.C_MUTED));
        sc.addView(UiKit.text(this, "\u0642\u0627\u0639\u062F\u06C1: \u062F\u0646 \u062A\u0628 \u067E\u0648\u0631\u0627 \u06AF\u0646\u0627 \u062C\u0627\u062A\u0627 \u06C1\u06D2 \u062C\u0628 5 \u06A9\u06CC 5 \u0641\u0631\u0636 \u0646\u0645\u0627\u0632\u06CC\u06BA \u067E\u0691\u06BE\u06CC \u06C1\u0648\u06BA\u06D4 \u0622\u062C \u06A9\u0627 \u062F\u0646 \u0627\u0628\u06BE\u06CC \u0628\u0627\u0642\u06CC \u06C1\u06D2\u060C \u0627\u0633 \u0644\u06CC\u06D2 \u0622\u062C \u0627\u062F\u06BE\u0648\u0631\u0627 \u06C1\u0648 \u062A\u0648 streak \u0646\u06C1\u06CC\u06BA \u0679\u0648\u0679\u062A\u06CC\u06D4", 12, UiKit.C_MUTED));
        body.addView(sc);

        // Today's 5 prayers checklist with time
        double[] times = Prayer.dayTimes(this, now);
        Set<Integer> done = db.prayersDone(today);
        LinearLayout pc = UiKit.card(this);
        TextView ph = UiKit.text(this, "\u0622\u062C \u2014 " + new SimpleDateFormat("EEEE, d MMMM", new Locale("ur","PK")).format(new Date()) + " \u2022 " + Prayer.hijri(Prayer.hijriAdj(this)), 15, UiKit.C_TEXT);
        ph.setTypeface(Typeface.DEFAULT_BOLD); pc.addView(ph);
        for (final int p : Db.FARD) {
            LinearLayout rowLo = new LinearLayout(this); rowLo.setGravity(Gravity.CENTER_VERTICAL);
            // setChecked runs before the listener is attached, so filling in the initial state
            // neither writes to Db nor re-enters render.
            final CheckBox cb = new CheckBox(this);
            cb.setChecked(done.contains(p));
            cb.setButtonTintList(ColorStateList.valueOf(0xFF3BC9DB));
            // today is captured once per render, so a toggle made after midnight still writes to
            // the day the screen was built for, until render runs again.
            final String t = today;
            // Each toggle rewrites one prayer for the day and rebuilds the whole screen, so the
            // streak card and history refresh as well.
            cb.setOnCheckedChangeListener((bb, c) -> { Db.get(this).setPrayerDone(t, p, c); render(); });
            rowLo.addView(cb);
            TextView nm = UiKit.text(this, Prayer.NAMES[p], 16, UiKit.C_TEXT);
            // Width 0 with weight 1 lets the name take all spare space, pushing the time to the
            // row's far end.
            rowLo.addView(nm, new LinearLayout.LayoutParams(0, -2, 1));
            rowLo.addView(UiKit.text(this, Prayer.hhmm(times[p]), 15, UiKit.C_MUTED));
            pc.addView(rowLo);
        }
        body.addView(pc);

        // History: pichle 14 din
        LinearLayout hc = UiKit.card(this);
        TextView hh = UiKit.text(this, "\uD83D\uDCC5 \u067E\u0686\u06BE\u0644\u06D2 14 \u062F\u0646", 15, UiKit.C_TEXT);
        hh.setTypeface(Typeface.DEFAULT_BOLD); hc.addView(hh);
        // d = 0 is today and d = 13 the oldest; a day missing from counts shows 0/5, and only 5 or
        // more is marked full, e.g. a count of 3 shows 3/5 in the plain colour.
        for (int d = 0; d < 14; d++) {
            Calendar dd = (Calendar) now.clone(); dd.add(Calendar.DAY_OF_YEAR, -d);
            Integer cnt = counts.get(dayStr(dd));
            int v = cnt == null ? 0 : cnt;
            // Today gets a fixed label; other days use Locale.US short weekday and month names.
            String label = (d == 0 ? "\u0622\u062C" : new SimpleDateFormat("EEE, d MMM", Locale.US).format(dd.getTime())) + " \u2014 " + v + "/5";
            TextView row = UiKit.text(this, (v >= 5 ? "\u2705 " : "\u25AB\uFE0F ") + label, 14, v >= 5 ? 0xFF3BC9DB : UiKit.C_TEXT);
            row.setPadding(0, UiKit.dp(this,3), 0, UiKit.dp(this,3));
            hc.addView(row);
        }
        body.addView(hc);
    }
}
