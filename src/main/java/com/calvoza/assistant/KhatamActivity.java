/*
 * Builds a Quran reading plan screen. With no stored plan it asks for a plan length; once a plan
 * exists it shows progress, the portion for the current day, and a checkable list of every day's
 * portion. Each render reads the stored day count, start date and set of finished days, asks
 * KhatamMath for the portions and the current day number, and rebuilds the whole view tree inside
 * body. Every checkbox or button writes its change and then calls render again, so the screen is
 * always redrawn from stored state rather than patched in place.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Quran khatam planner: splits the whole Quran into equal daily portions over a
 *  chosen number of days, shows today's portion plus the whole plan, and keeps
 *  per-day done checkboxes. */
public class KhatamActivity extends Activity {
    /**
     * Content container returned by UiKit.screen; render and renderSetup both clear and refill it,
     * so no view survives from one redraw to the next.
     */
    private LinearLayout body;

    /**
     * Current local date as yyyy-MM-dd. It is used both as a new plan's start date and as the
     * reference for working out the current day number; Locale.US keeps the digits ASCII whatever
     * the device locale is.
     */
    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "📖 ختمِ قرآن پلان");
        render();
    }

    /**
     * KhatamMath.locate maps each end index to a pair: the first element is printed as the surah
     * number and the second as the ayah. The juz label collapses to one number when both ends fall
     * in the same juz, so juz 3 to 3 prints just 3 while 3 to 4 prints a range.
     */
    private String portionText(KhatamMath.Portion port) {
        int[] from = KhatamMath.locate(port.fromIdx), to = KhatamMath.locate(port.toIdx);
        int j1 = KhatamMath.juzOf(port.fromIdx), j2 = KhatamMath.juzOf(port.toIdx);
        String juz = j1 == j2 ? "پارہ " + j1 : "پارہ " + j1 + " تا " + j2;
        return "سورہ نمبر " + from[0] + " آیت " + from[1]
                + " سے سورہ نمبر " + to[0] + " آیت " + to[1]
                + " تک (" + port.ayahs + " آیات، " + juz + ")";
    }

    /**
     * Shows the setup screen when no plan is stored. Otherwise plan[0] is parsed as the day count
     * and plan[1] is kept as the start date, and three cards follow: progress, the current day's
     * portion, and the full day list.
     */
    private void render() {
        body.removeAllViews();
        Db db = Db.get(this);
        String[] plan = db.khatamPlan();
        if (plan == null) { renderSetup(); return; }
        int totalDays = Integer.parseInt(plan[0]);
        String start = plan[1];
        Set<Integer> done = db.khatamDone();
        List<KhatamMath.Portion> portions = KhatamMath.portions(totalDays);
        // The percentage comes only from how many days are marked, not which ones, so marking days
        // out of order still advances it.
        int pct = KhatamMath.progressPercent(done.size(), totalDays);
        // This local named today shadows the today() method from here on. It holds the day number
        // derived from the start date and the current date; it may be below 1 or beyond totalDays,
        // and the branches below handle each case.
        int today = KhatamMath.dayNumber(start, totalDays, today());

        // progress card
        LinearLayout prog = UiKit.card(this);
        TextView pt = UiKit.text(this,
                "📊 پیش رفت: " + pct + "% (" + done.size() + "/" + totalDays + " دن)", 18, UiKit.C_TEXT);
        pt.setTypeface(Typeface.DEFAULT_BOLD);
        prog.addView(pt);
        prog.addView(UiKit.text(this, "شروع: " + start + " • کل مدت: " + totalDays + " دن", 13, UiKit.C_MUTED));
        body.addView(prog);

        // today's assignment
        if (today >= 1 && today <= totalDays) {
            // Day n is read from index n - 1, so this lookup relies on portions holding one entry
            // per day in day order.
            KhatamMath.Portion p = portions.get(today - 1);
            LinearLayout t = UiKit.card(this);
            TextView tt = UiKit.text(this, "🌟 آج کا حصہ (دن " + today + ")", 16, UiKit.C_TEXT);
            tt.setTypeface(Typeface.DEFAULT_BOLD);
            t.addView(tt);
            t.addView(UiKit.text(this, portionText(p), 14, UiKit.C_TEXT));
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox cb = new CheckBox(this);
            // The checked state is set before the listener is attached, so restoring it during a
            // redraw does not fire a write and another render.
            cb.setChecked(done.contains(today));
            cb.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF3BC9DB));
            // Toggling stores the mark for this day and redraws everything, which also updates the
            // matching box in the full list below.
            cb.setOnCheckedChangeListener((bt, on) -> { Db.get(this).setKhatamDone(today, on); render(); });
            row.addView(cb);
            row.addView(UiKit.text(this, "آج کا حصہ پڑھ لیا", 15, UiKit.C_TEXT));
            t.addView(row);
            body.addView(t);
        } else if (today > totalDays) {
            body.addView(UiKit.text(this,
                    "🎉 پلان کی مدت ختم — اللہ قبول فرمائے۔ نیچے سے کسی دن کا رہ جانے والا حصہ بھی مکمل کر سکتے ہیں۔",
                    15, 0xFF3BC9DB));
        } else {
            body.addView(UiKit.text(this, "پلان " + start + " سے شروع ہوگا۔", 15, UiKit.C_TEXT));
        }

        // whole plan
        LinearLayout planCard = UiKit.card(this);
        TextView planTitle = UiKit.text(this, "📅 سارے دن", 15, UiKit.C_TEXT);
        planTitle.setTypeface(Typeface.DEFAULT_BOLD);
        planCard.addView(planTitle);
        for (KhatamMath.Portion p : portions) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox cb = new CheckBox(this);
            cb.setChecked(done.contains(p.day));
            cb.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFF3BC9DB));
            // Each listener captures its own row's day number, so ticking any row marks exactly
            // that day.
            final int day = p.day;
            cb.setOnCheckedChangeListener((bt, on) -> { Db.get(this).setKhatamDone(day, on); render(); });
            row.addView(cb);
            // Marked days get the dimmer grey text. Zero width with weight 1 lets the label take
            // all the space left beside the checkbox and wrap there.
            row.addView(UiKit.text(this, "دن " + p.day + ": " + portionText(p), 13,
                    done.contains(p.day) ? UiKit.C_MUTED : UiKit.C_TEXT),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            planCard.addView(row);
        }
        body.addView(planCard);
        // Confirming only switches to the setup screen; nothing is written until startPlan runs
        // from one of the length buttons.
        body.addView(UiKit.button(this, "🔄 نیا پلان بنائیں", v -> {
            new AlertDialog.Builder(this).setTitle("نیا پلان؟")
                    .setMessage("نیا پلان بنانے سے موجودہ پلان کی نشانیاں ختم ہو جائیں گی اور گنتی نئے سرے سے شروع ہوگی۔")
                    .setPositiveButton("نیا پلان", (d, w) -> renderSetup())
                    .setNegativeButton("نہیں", null).show();
        }));
    }

    /**
     * Offers three fixed lengths plus a numeric field for any other length, and every path ends in
     * startPlan.
     */
    private void renderSetup() {
        body.removeAllViews();
        body.addView(UiKit.text(this,
                "پورا قرآن (6236 آیات) آپ کی چنی مدت میں برابر حصوں میں بٹ جائے گا۔ ہر دن کا حصہ سورہ/آیت کے پتے کے ساتھ ملے گا۔",
                14, UiKit.C_TEXT));
        body.addView(UiKit.button(this, "🌙 30 دن میں ختم", v -> startPlan(30)));
        body.addView(UiKit.button(this, "📗 60 دن میں ختم", v -> startPlan(60)));
        body.addView(UiKit.button(this, "📘 90 دن میں ختم", v -> startPlan(90)));
        LinearLayout custom = new LinearLayout(this);
        custom.setOrientation(LinearLayout.VERTICAL);
        custom.setPadding(0, UiKit.dp(this, 10), 0, 0);
        EditText f = UiKit.field(this, "اپنی مرضی کے دن (مثلاً 45)", true);
        f.setInputType(InputType.TYPE_CLASS_NUMBER);
        f.setMinLines(1);
        custom.addView(f);
        custom.addView(UiKit.button(this, "✍️ ان دنوں کا پلان بنائیں", v -> {
            try {
                int d = Integer.parseInt(f.getText().toString().trim());
                // Out-of-range values are thrown as NumberFormatException so they share the catch
                // with empty or non-numeric input and end in the same toast. For example, 0 or
                // 2500 are refused while 45 is accepted.
                if (d < 1 || d > 2000) throw new NumberFormatException();
                startPlan(d);
            } catch (Exception e) {
                Toast.makeText(this, "دنوں کی درست تعداد لکھیں (1 سے 2000)", Toast.LENGTH_LONG).show();
            }
        }));
        body.addView(custom);
    }

    /**
     * Saves the chosen length with today's date as the start, then redraws. The redraw now finds a
     * stored plan and shows the plan view instead of setup.
     */
    private void startPlan(int days) {
        Db.get(this).saveKhatamPlan(days, today());
        Toast.makeText(this, days + " دن کا ختم پلان بن گیا — اللہ توفیق دے 🤲", Toast.LENGTH_LONG).show();
        render();
    }
}
