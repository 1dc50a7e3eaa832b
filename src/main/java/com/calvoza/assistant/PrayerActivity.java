/*
 * Shows the prayer-times screen: the next prayer with a live countdown, today's times with
 * per-prayer minute offsets and bell toggles, and settings that are read and written through
 * Prayer's static getters and setters. render() discards and rebuilds the whole view tree from
 * stored settings on create, on resume and after almost every change. apply() first reschedules
 * all prayer alarms through Prayer.scheduleAll and then re-renders. A main-looper Handler drives
 * the one-second countdown runnable, which render cancels and reposts and onPause removes.
 * Choosing GPS in the city dialog may request fine location with request code 11, which
 * onRequestPermissionsResult completes.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PrayerActivity extends Activity {

    private LinearLayout body;
    private TextView nextName, countdown, sub;
    /**
     * Bound to the main looper so tick runs on the UI thread and may update the countdown view
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Epoch millis of the next prayer, taken from Prayer.next()[1]; render starts the countdown
     * only when this is above zero.
     */
    private long nextAt = 0;
    /**
     * Writes the remaining time once per second, e.g. ms = 3,725,400 gives s = 3725 and
     * "01:02:05"; once the target passes, render recomputes the next prayer and restarts the
     * chain.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long ms = nextAt - System.currentTimeMillis();
            if (ms <= 0) { render(); return; }
            long s = ms / 1000;
            countdown.setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60));
            // Reposts itself indefinitely; only removeCallbacks in render and onPause stop it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "🕌 نماز کے اوقات");
        render();
    }

    /**
     * Re-rendering here picks up anything that changed while away, such as the exact-alarm
     * permission, a new day or a passed prayer, and restarts the countdown.
     */
    @Override protected void onResume() { super.onResume(); render(); }
    /**
     * Stops the countdown while the screen is hidden; onResume restarts it through render.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    /**
     * Used after changes that affect notifications; the Hijri correction calls render alone and
     * skips rescheduling.
     */
    private void apply() { Prayer.scheduleAll(this); render(); }

    @Override public void onRequestPermissionsResult(int c, String[] p, int[] r) {
        super.onRequestPermissionsResult(c, p, r);
        // Only code 11, used by the GPS choice in cityDialog, is handled; the length check covers
        // an empty result array, and a denial leaves the previous location setting untouched.
        if (c == 11 && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) {
            Prayer.setGps(this, true); apply();
            Toast.makeText(this, "📍 GPS مقام لگ گیا", Toast.LENGTH_SHORT).show();
        }
    }

    private void render() {
        // Cancelling first ensures repeated render calls never leave two tick chains running,
        // which would double the update rate.
        handler.removeCallbacks(tick);
        body.removeAllViews();

        // Android 12+ پر درست وقت کے الارم کی اجازت بند ہو تو صارف کو بتایا جائے
        if (android.os.Build.VERSION.SDK_INT >= 31) {
            try {
                android.app.AlarmManager am =
                        (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // canScheduleExactAlarms exists only from API 31, hence the version guard; any
                // failure is swallowed and the warning is simply not shown.
                if (am != null && !am.canScheduleExactAlarms()) {
                    body.addView(UiKit.text(this, "⚠️ درست وقت کے الارم کی اجازت بند ہے — اطلاعات چند منٹ دیر سے آ سکتی ہیں۔",
                            13, 0xFFFF6B6B));
                    body.addView(UiKit.button(this, "اجازت دیں (Alarms & reminders)", v -> {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception ignored) {}
                    }));
                }
            } catch (Exception ignored) {}
        }

        Calendar cal = Calendar.getInstance();
        double[] t = Prayer.dayTimes(this, cal);
        // next[0] is used as an index into NAMES, and a negative value means no next prayer;
        // next[1] is its time in millis.
        long[] next = Prayer.next(this);
        nextAt = next[1];

        LinearLayout hero = UiKit.card(this);
        hero.setBackground(UiKit.shape(this, 0xFF14305A, 20));
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView lab = UiKit.text(this, "اگلی نماز", 13, UiKit.C_MUTED);
        // A negative index shows "--:--" instead of a name and time.
        nextName = UiKit.text(this, next[0] >= 0
                ? Prayer.NAMES[(int) next[0]] + "  •  " + Prayer.hhmmMillis(next[1]) : "--:--", 24, 0xFF2EE6A6);
        nextName.setTypeface(Typeface.DEFAULT_BOLD);
        countdown = UiKit.text(this, "--:--:--", 38, UiKit.C_TEXT);
        countdown.setTypeface(Typeface.MONOSPACE);
        countdown.setTextDirection(View.TEXT_DIRECTION_LTR);
        // انگلش ہندسوں کا یہ ڈسپلے ہمیشہ LTR رکھا جائے تاکہ RTL میں ترتیب الٹ نہ ہو
        String hd = Prayer.hijri(Prayer.hijriAdj(this));
        sub = UiKit.text(this, new SimpleDateFormat("EEEE d MMMM", new Locale("ur")).format(cal.getTime())
                + (hd.isEmpty() ? "" : "  •  " + hd), 13, 0xFF3BC9DB);
        TextView loc = UiKit.text(this, "📍 " + Prayer.describe(this), 12, UiKit.C_MUTED);
        hero.addView(lab); hero.addView(nextName); hero.addView(countdown); hero.addView(sub); hero.addView(loc);
        body.addView(hero);

        LinearLayout times = UiKit.card(this);
        times.addView(UiKit.text(this, "آج کے اوقات   (گھنٹی = اطلاع)", 13, UiKit.C_MUTED));
        for (int i = 0; i < Prayer.NAMES.length; i++) {
            // When next[0] is negative no row matches, so none is highlighted.
            boolean nxt = i == (int) next[0];
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, dp(9), 0, dp(3));
            TextView nm = UiKit.text(this, (nxt ? "▶ " : "") + Prayer.NAMES[i], 17, nxt ? 0xFF2EE6A6 : UiKit.C_TEXT);
            int off = Prayer.offset(this, i);
            // Non-zero offsets are shown signed, e.g. 3 gives "(+3)" and -2 gives "(-2)" from the
            // int's own minus; zero shows nothing.
            TextView tv = UiKit.text(this, Prayer.hhmm(t[i]) + (off != 0 ? "  (" + (off > 0 ? "+" : "") + off + ")" : ""), 17, nxt ? 0xFF2EE6A6 : UiKit.C_TEXT);
            // A final copy of the loop index so the click lambdas can capture it.
            final int idx = i;
            tv.setOnClickListener(v -> offsetDialog(idx));  // منٹ آگے پیچھے
            row.addView(nm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(tv);
            TextView bell = UiKit.text(this, Prayer.notifyOn(this, i) ? "🔔" : "🔕", 20, UiKit.C_TEXT);
            bell.setPadding(dp(14), 0, dp(4), 0);
            // Flips the stored flag for this prayer; apply then reschedules alarms and redraws the
            // bell.
            bell.setOnClickListener(v -> { Prayer.setNotifyOn(this, idx, !Prayer.notifyOn(this, idx)); apply(); });
            row.addView(bell);
            times.addView(row);
        }
        TextView note = UiKit.text(this, "وقت پر انگلی رکھیں تو منٹ آگے پیچھے کر سکتے ہیں۔ اوقات اندازاً ہیں، احتیاط کے لیے اپنی مسجد سے ملا لیں۔", 11, UiKit.C_MUTED);
        note.setPadding(0, dp(8), 0, 0);
        times.addView(note);
        body.addView(times);

        body.addView(UiKit.button(this, "📍 شہر / مقام:  " + (Prayer.gps(this) ? "GPS" : Prayer.cityUrdu(this)),
                v -> cityDialog()));
        // Keeps only the text before the first " (", so a name like "X (Y)" is shown as "X".
        body.addView(UiKit.button(this, "🕌 مسلک / طریقہ:  " + Prayer.FIQH_NAMES[Prayer.fiqh(this)].split(" \\(")[0],
                v -> fiqhDialog()));

        LinearLayout set = UiKit.card(this);
        set.addView(check("نماز کے وقت اطلاع آئے", Prayer.prayerOn(this),
                o -> { Prayer.setPrayerOn(this, o); apply(); }));
        // The spoken-alert and assistant-voice toggles only store the flag; no apply, because the
        // checkbox keeps its own state and nothing else on screen depends on it.
        set.addView(check("🔊 نماز کے وقت \"اللہ اکبر\" بول کر بتائے (صرف ایک بار)", Prayer.azanOn(this),
                o -> Prayer.setAzanOn(this, o)));
        set.addView(check("اسسٹنٹ بول کر بھی بتائے", Prayer.speakOn(this),
                o -> Prayer.setSpeakOn(this, o)));
        set.addView(check("اسٹیٹس بار میں مستقل: اگلی نماز اور بچا ہوا وقت", Prayer.ongoing(this),
                o -> { Prayer.setOngoing(this, o); apply(); }));
        set.addView(check("🤫 نماز کے وقت فون خود وائبریٹ پر ہو جائے (جماعت کے لیے)", Prayer.silentOn(this),
                o -> { Prayer.setSilentOn(this, o); apply(); }));
        set.addView(check(String.format(Locale.US, "☀️ صبح کی بریفنگ (%02d:%02d)", Prayer.briefMin(this) / 60, Prayer.briefMin(this) % 60), Prayer.briefOn(this),
                o -> { Prayer.setBrief(this, o, Prayer.briefMin(this)); apply(); }));
        TextView smin = UiKit.text(this, "⏱ وائبریٹ کتنی دیر رہے: " + Prayer.silentMin(this) + " منٹ (پھر آواز خود واپس)", 15, UiKit.C_TEXT);
        smin.setPadding(0, dp(10), 0, dp(6));
        // The typed number goes to setSilentMin as parsed; this screen does not clamp it to the
        // range in the title.
        smin.setOnClickListener(v -> numberDialog("کتنے منٹ (5 سے 60)", Prayer.silentMin(this),
                n -> { Prayer.setSilentMin(this, n); apply(); }));
        set.addView(smin);
        TextView pre = UiKit.text(this, "⏳ پہلے سے یاد دہانی: " + (Prayer.preMin(this) == 0 ? "بند" : Prayer.preMin(this) + " منٹ پہلے"), 15, UiKit.C_TEXT);
        pre.setPadding(0, dp(10), 0, dp(6));
        pre.setOnClickListener(v -> numberDialog("نماز سے کتنے منٹ پہلے بتائیں (0 = بند)", Prayer.preMin(this),
                n -> { Prayer.setPreMin(this, n); apply(); }));
        set.addView(pre);
        TextView ha = UiKit.text(this, "🌙 ہجری تاریخ کی تصحیح: " + Prayer.hijriAdj(this) + " دن (چاند کے مطابق)", 15, UiKit.C_TEXT);
        ha.setPadding(0, dp(6), 0, dp(4));
        // Signed input is allowed so the correction can be negative.
        ha.setOnClickListener(v -> numberDialog("ہجری تاریخ میں دن آگے/پیچھے (-2 سے 2)", Prayer.hijriAdj(this),
                n -> { Prayer.setHijriAdj(this, n); render(); }, true));
        set.addView(ha);
        body.addView(set);

        body.addView(UiKit.button(this, "📖 قرآنِ پاک (اردو ترجمہ کے ساتھ، آف لائن)",
                v -> startActivity(new Intent(this, QuranActivity.class))));
        body.addView(UiKit.button(this, "📚 احادیث (آف لائن)",
                v -> startActivity(new Intent(this, HadithActivity.class))));
        body.addView(UiKit.button(this, "🧭 قبلہ نما", v -> startActivity(new Intent(this, QiblaActivity.class))));

        // The countdown starts only when a next prayer time exists.
        if (nextAt > 0) handler.post(tick);
    }

    /**
     * The listener is attached after setChecked, so setting the initial state never fires the
     * callback.
     */
    private CheckBox check(String label, boolean on, Bool cb) {
        CheckBox c = new CheckBox(this);
        c.setText(label); c.setTextColor(UiKit.C_TEXT); c.setChecked(on);
        c.setOnCheckedChangeListener((b, s) -> cb.accept(s));
        return c;
    }

    private void numberDialog(String title, int current, Num cb) { numberDialog(title, current, cb, false); }
    /**
     * Parses the trimmed text; empty, non-numeric or out-of-int-range input throws and shows a
     * toast, and the callback is not called. The signed flag is needed for "-" to be typable.
     */
    private void numberDialog(String title, int current, Num cb, boolean allowMinus) {
        EditText box = new EditText(this);
        box.setInputType(InputType.TYPE_CLASS_NUMBER | (allowMinus ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
        box.setText(String.valueOf(current));
        new AlertDialog.Builder(this).setTitle(title).setView(box)
                .setPositiveButton("ٹھیک ہے", (d, w) -> {
                    try { cb.accept(Integer.parseInt(box.getText().toString().trim())); }
                    catch (Exception e) { Toast.makeText(this, "درست نمبر لکھیں — تبدیلی محفوظ نہیں ہوئی", Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton("بند", null).show();
    }

    private void offsetDialog(int idx) {   // منٹ آگے پیچھے
        numberDialog(Prayer.NAMES[idx] + ": منٹ آگے (+) یا پیچھے (-)", Prayer.offset(this, idx),
                n -> { Prayer.setOffset(this, idx, n); apply(); }, true);
    }

    private void fiqhDialog() {
        new AlertDialog.Builder(this).setTitle("مسلک / طریقہ")
                .setSingleChoiceItems(Prayer.FIQH_NAMES, Prayer.fiqh(this), (d, which) -> {
                    d.dismiss();
                    // Entry 3 opens the custom method dialog instead of storing a fiqh choice
                    // directly; that path saves through setMethodAsr.
                    if (which == 3) customMethodDialog();
                    else { Prayer.setFiqh(this, which); apply(); }
                }).show();
    }

    /** انفرادی پیرامیٹرز: حساب کا طریقہ + عصر۔ */
    private void customMethodDialog() {
        // A one-element array lets the selection lambda change the chosen method, starting from
        // the stored one.
        final int[] m = { Prayer.method(this) };
        new AlertDialog.Builder(this).setTitle("حساب کا طریقہ")
                .setSingleChoiceItems(Prayer.METHOD_NAMES, m[0], (d, which) -> m[0] = which)
                .setPositiveButton("عصر حنفی", (d, w) -> { Prayer.setMethodAsr(this, m[0], 2); apply(); })
                .setNegativeButton("عصر شافعی", (d, w) -> { Prayer.setMethodAsr(this, m[0], 1); apply(); })
                .show();
    }

    private void cityDialog() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(16), dp(8), dp(16), 0);
        EditText q = new EditText(this); q.setHint("شہر تلاش کریں (مثلاً پتوکی، قصور)");
        l.addView(q);
        ListView list = new ListView(this);
        l.addView(list, new LinearLayout.LayoutParams(-1, dp(320)));
        // shown mirrors the adapter rows index for index, so a clicked position maps back to its
        // city array; fill clears and refills both together.
        final List<String[]> shown = new ArrayList<>();
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(ad);
        Runnable fill = () -> {
            // The lowercased query is matched against lowercased c[0] and against c[1] as is; the
            // GPS entry is added only for an empty query, where it is always row 0.
            String s = q.getText().toString().trim().toLowerCase(Locale.ROOT);
            shown.clear(); ad.clear();
            String[] gpsEntry = { "__gps", "📍 میرا موجودہ مقام (GPS)", "0", "0" };
            if (s.isEmpty()) { shown.add(gpsEntry); ad.add(gpsEntry[1]); }
            for (String[] c : Cities.ALL) {
                if (s.isEmpty() || c[0].toLowerCase(Locale.ROOT).contains(s) || c[1].contains(s)) {
                    shown.add(c); ad.add(c[1] + "   " + c[0]);
                }
            }
            ad.notifyDataSetChanged();
        };
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int c, int d) {}
            // The list is refilled on every keystroke.
            public void onTextChanged(CharSequence a, int b, int c, int d) { fill.run(); }
            public void afterTextChanged(Editable a) {}
        });
        fill.run();
        // Built with create rather than show so the neutral button can be added and the click
        // listener can dismiss dlg.
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("شہر / مقام").setView(l)
                .setNegativeButton("بند", null).create();
        list.setOnItemClickListener((p, v, i, id) -> {
            String[] c = shown.get(i);
            dlg.dismiss();
            if ("__gps".equals(c[0])) {
                // Without permission the request is made and nothing is saved; the grant handler
                // or a second pick of GPS then turns GPS on.
                if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                    Toast.makeText(this, "اجازت دے کر دوبارہ GPS چنیں", Toast.LENGTH_LONG).show();
                    return;
                }
                Prayer.setGps(this, true);
            } else Prayer.setCity(this, c[0], Cities.lat(c), Cities.lon(c));
            apply();
        });
        dlg.setButton(AlertDialog.BUTTON_NEUTRAL, "اپنے نقاط دیں", (d, w) -> customLatLon());
        dlg.show();
    }

    private void customLatLon() {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(16), dp(8), dp(16), 0);
        EditText nameEt = new EditText(this); nameEt.setHint("نام (مثلاً پتوکی)");
        EditText latEt = new EditText(this); latEt.setHint("Latitude (مثلاً 31.0200)");
        latEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        EditText lonEt = new EditText(this); lonEt.setHint("Longitude (مثلاً 73.8700)");
        lonEt.setInputType(latEt.getInputType());
        l.addView(nameEt); l.addView(latEt); l.addView(lonEt);
        new AlertDialog.Builder(this).setTitle("اپنا مقام").setView(l)
                .setPositiveButton("محفوظ", (d, w) -> {
                    try {
                        // A blank name falls back to a default label; if either coordinate fails
                        // to parse, the toast is shown and nothing is saved.
                        Prayer.setCity(this, nameEt.getText().toString().trim().isEmpty() ? "میرا شہر" : nameEt.getText().toString().trim(),
                                Double.parseDouble(latEt.getText().toString().trim()), Double.parseDouble(lonEt.getText().toString().trim()));
                        apply();
                    } catch (Exception e) { Toast.makeText(this, "نقاط درست نہیں", Toast.LENGTH_SHORT).show(); }
                })
                .setNegativeButton("بند", null).show();
    }

    /**
     * Small callbacks taking primitives, used by check and numberDialog.
     */
    private interface Bool { void accept(boolean v); }
    private interface Num  { void accept(int n); }
    /**
     * Converts dp to pixels through UiKit.dp for this context.
     */
    private int dp(int v) { return UiKit.dp(this, v); }
}
