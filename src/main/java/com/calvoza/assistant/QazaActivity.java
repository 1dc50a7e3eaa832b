/*
 * Shows and edits a per-prayer count of missed prayers kept in the app's shared preferences under
 * qaza_ plus the prayer key. Every change writes through put, then render rebuilds the whole
 * screen from the stored values, so the total and each row reflect what was saved. Counts change
 * through the ➖/➕ buttons, a single-count dialog, a dialog for all six counts at once, or a
 * confirmed reset to zero.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * قضا نمازوں کا شمار: per-prayer counts kept in local prefs, changed only by the user
 * (➖ / ➕, tapping a count, or entering all counts at once).
 */
public class QazaActivity extends Activity {
    /**
     * Each row pairs the preference key suffix with its on-screen label; this order sets both the
     * row order and the field order in allDialog.
     */
    private static final String[][] P = {{"fajr","فجر"},{"zuhr","ظہر"},{"asr","عصر"},
            {"maghrib","مغرب"},{"isha","عشاء"},{"witr","وتر"}};
    private LinearLayout body;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        body = UiKit.screen(this, "🕋 قضا نمازیں");
        render();
    }

    private int get(String p){ return Prefs.sp(this).getInt("qaza_"+p, 0); }
    /**
     * Negative values are stored as 0, so ➖ on a count of 0 writes 0 again: get gives 0, put(-1)
     * stores 0.
     */
    private void put(String p, int v){ Prefs.sp(this).edit().putInt("qaza_"+p, Math.max(0, v)).apply(); }

    private void render() {
        // Clearing first keeps repeated renders from stacking duplicate cards.
        body.removeAllViews();
        int total = 0; for (String[] r : P) total += get(r[0]);
        LinearLayout head = UiKit.card(this);
        head.addView(UiKit.text(this, "کل باقی قضا", 13, UiKit.C_MUTED));
        TextView totalV = UiKit.text(this, String.valueOf(total), 34, 0xFF2EE6A6);
        totalV.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(totalV);
        head.addView(UiKit.text(this,
                "ادا کرتے ہی ➖ دبائیں، گنتی کم ہو جائے گی۔ یہ صرف آپ کی اپنی یاد دہانی کی گنتی ہے۔", 12, UiKit.C_MUTED));
        body.addView(head);

        for (String[] r : P) {
            LinearLayout row = UiKit.card(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(UiKit.text(this, r[1], 18, UiKit.C_TEXT),
                    new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(UiKit.button(this, "➖", v -> { put(r[0], get(r[0])-1); render(); }));
            TextView num = UiKit.text(this, String.valueOf(get(r[0])), 20, UiKit.C_TEXT);
            num.setGravity(Gravity.CENTER); num.setMinWidth(UiKit.dp(this, 56));
            num.setOnClickListener(v -> setDialog(r));
            row.addView(num);
            row.addView(UiKit.button(this, "➕", v -> { put(r[0], get(r[0])+1); render(); }));
            body.addView(row);
        }
        body.addView(UiKit.button(this, "ہر نماز کی ایک ساتھ تعداد لکھیں", v -> allDialog()));
        body.addView(UiKit.button(this, "🗑️ سب صفر کریں", v ->
                new AlertDialog.Builder(this).setTitle("سب قضا صفر؟")
                        .setMessage("ساری قضا نمازوں کی تعداد صفر ہو جائے گی — یہ واپس نہیں ہو گا۔")
                        .setPositiveButton("ہاں، صفر کریں", (d,w) -> {
                            // One editor writes all six zeros, so the reset is applied as a single
                            // change before the redraw.
                            SharedPreferences.Editor e = Prefs.sp(this).edit();
                            for (String[] p : P) e.putInt("qaza_"+p[0], 0);
                            e.apply(); render(); })
                        .setNegativeButton("نہیں", null).show()));
    }

    private void setDialog(String[] r) {
        EditText in = UiKit.field(this, "تعداد", false);
        in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        in.setText(String.valueOf(get(r[0])));
        new AlertDialog.Builder(this).setTitle(r[1]).setView(in)
                .setPositiveButton("محفوظ", (d,w) -> {
                    // Empty or non-numeric text throws and leaves the stored count unchanged, yet
                    // the screen still redraws.
                    try { put(r[0], Integer.parseInt(in.getText().toString().trim())); } catch (Exception ignored) {}
                    render(); })
                .setNegativeButton("بند", null).show();
    }

    private void allDialog() {
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(UiKit.dp(this,20), UiKit.dp(this,10), UiKit.dp(this,20), 0);
        EditText[] ins = new EditText[P.length];
        for (int i=0;i<P.length;i++) {
            ins[i] = UiKit.field(this, P[i][1], false);
            ins[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
            ins[i].setText(String.valueOf(get(P[i][0])));
            col.addView(ins[i]);
        }
        // Wrapping the six fields in a ScrollView lets them scroll when the dialog is shorter than
        // the column.
        ScrollView sv = new ScrollView(this); sv.addView(col);
        new AlertDialog.Builder(this).setTitle("باقی قضا نمازیں").setView(sv)
                .setPositiveButton("محفوظ", (d,w) -> {
                    // Each field is parsed on its own, so one bad entry skips only that prayer
                    // while the others still save.
                    for (int i=0;i<P.length;i++)
                        try { put(P[i][0], Integer.parseInt(ins[i].getText().toString().trim())); } catch (Exception ignored) {}
                    render(); })
                .setNegativeButton("بند", null).show();
    }
}
