/*
 * Builds the phone-safety settings screen: the saved alert numbers (kept under "safe_nums"), four
 * on/off alert toggles stored through Safety, the SMS remote-command instructions, shortcuts for
 * running in the background, and a list of recently saved locations. onCreate creates the screen
 * container once. onResume and every change call render, which clears and rebuilds every card from
 * stored state. Switching a toggle on requests the location, SMS and phone-state permissions; a
 * denial turns the boot, SIM and location alerts back off. Each toggle change calls
 * Safety.schedule so background work follows the new settings.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SafetyActivity extends Activity {
    /**
     * Container from UiKit.screen that render empties and refills; it must be set in onCreate
     * before the first onResume calls render.
     */
    private LinearLayout body;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "🛡️ فون سیفٹی");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rendering on every resume picks up changes made elsewhere, such as the FindReceiver
        // status, newly saved locations or permissions granted in system settings.
        render();
    }

    /**
     * Adds one clickable card whose tick mark is read from the stored flag when the card is built;
     * after a click, render rebuilds the cards so the mark shows the new value.
     */
    private TextView toggle(final String key, String title, String hint) {
        LinearLayout card = UiKit.card(this);
        TextView t = UiKit.text(this, (Safety.on(this, key) ? "✅ " : "⬜ ") + title, 16, UiKit.C_TEXT);
        card.addView(t);
        card.addView(UiKit.text(this, hint, 12, UiKit.C_MUTED));
        card.setOnClickListener(v -> {
            // The check below reads the flag back after flipping it, so the SIM baseline and the
            // permission request happen only when a toggle goes from off to on.
            Safety.set(this, key, !Safety.on(this, key));
            if (Safety.on(this, key)) {
                // Record the current SIM as the baseline for later comparison
                if (key.equals("safe_sim")) Prefs.sp(this).edit().putString("sim_print", Safety.simPrint(this)).apply();
                askPerms();
            }
            // Rescheduled on every change, both on and off, so background work always matches the
            // current flags.
            Safety.schedule(this);
            render();
        });
        body.addView(card);
        return t;
    }

    /**
     * Requests only the permissions not yet granted, with request code 5; if all three are already
     * granted, no dialog appears and no result callback follows.
     */
    private void askPerms() {
        List<String> need = new ArrayList<>();
        String[] p = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
        for (String s : p) if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) need.add(s);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), 5);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Only request code 5 comes from askPerms; other codes are left to the superclass.
        if (code != 5) return;
        // An empty result array counts as a denial because ok starts false when res has no
        // entries; with res = {GRANTED, DENIED}, ok also ends false.
        boolean ok = res.length > 0;
        for (int r : res) if (r != PackageManager.PERMISSION_GRANTED) ok = false;
        if (!ok) {
            // Without the permissions these alerts cannot work, so switch them off
            Safety.set(this, "safe_boot", false);
            Safety.set(this, "safe_sim", false);
            Safety.set(this, "safe_loc", false);
            Safety.schedule(this);
            Toast.makeText(this, "اجازت نہیں ملی — فون سیفٹی کے الرٹ بند کر دیے ہیں۔ اجازت دے کر دوبارہ آن کریں۔", Toast.LENGTH_LONG).show();
        }
        // Rebuilds the cards so any toggle switched off above shows as unticked.
        render();
    }

    private void render() {
        // Clearing first keeps cards from piling up, because render runs on every resume and after
        // every change.
        body.removeAllViews();

        // --- Trusted numbers ---
        LinearLayout n = UiKit.card(this);
        n.addView(UiKit.text(this, "بھروسے کے نمبر", 15, 0xFF3BC9DB));
        // Show the saved numbers, or a hint when none are set
        String nums = Safety.nums(this);
        n.addView(UiKit.text(this, nums.isEmpty() ? "ابھی کوئی نمبر نہیں۔ بیوی/بھائی/والد کا نمبر لکھیں (کاما سے الگ)۔ الرٹ انہی کو SMS ہوں گے۔" : nums, 14, UiKit.C_TEXT));
        n.addView(UiKit.button(this, "نمبر لکھیں / بدلیں", v -> numDialog()));
        n.addView(UiKit.button(this, "ٹیسٹ SMS بھیجیں", v -> {
            // Reads the numbers again at click time, since they may have changed after this card
            // was built.
            if (Safety.nums(this).isEmpty()) { Toast.makeText(this, "پہلے نمبر لکھیں", Toast.LENGTH_SHORT).show(); return; }
            Safety.sms(this, "✅ معاون AI: یہ ٹیسٹ پیغام ہے۔ فون سیفٹی کے الرٹ اس نمبر پر آئیں گے۔");
            Toast.makeText(this, "بھیج دیا", Toast.LENGTH_SHORT).show();
        }));
        body.addView(n);

        // --- Alerts ---
        toggle("safe_boot", "فون آن ہو تو اطلاع", "فون بند ہو کر دوبارہ آن ہو تو بھروسے کے نمبروں کو SMS (بیٹری اور آخری لوکیشن کے ساتھ)۔");
        toggle("safe_sim", "SIM بدلے تو اطلاع", "فون آن ہونے پر SIM کا موازنہ ہوتا ہے۔ نئے SIM کا نمبر اینڈرائیڈ پڑھنے نہیں دیتا، اس لیے SMS میں صرف یہ لکھا آئے گا کہ SIM بدلی ہے اور لوکیشن۔ ایپ ڈیلیٹ یا فیکٹری ری سیٹ ہو جائے تو یہ کام نہیں کرے گا۔");
        toggle("safe_loc", "لوکیشن ہسٹری (ہر 12 منٹ)", "فون کی جگہ وقفے وقفے سے ایپ میں محفوظ ہوتی ہے تاکہ بند ہونے سے پہلے کی آخری جگہ معلوم ہو۔ بیٹری تھوڑی خرچ ہوگی۔" );
        toggle("safe_bat", "بیٹری 15٪ پر SMS", "بیٹری کم ہونے پر آخری لوکیشن بھروسے کے نمبروں کو چلی جاتی ہے۔");

        // --- SMS remote-control commands ---
        LinearLayout remote = UiKit.card(this);
        remote.addView(UiKit.text(this, "دوسرے فون سے کنٹرول", 15, 0xFF3BC9DB));
        remote.addView(UiKit.text(this, "پہلے \"فون ڈھونڈو\" میں PIN رکھیں، پھر کسی بھی فون سے SMS کریں:\nFIND <PIN> ← تیز آواز اور لوکیشن\nTRACK <PIN> ← 6 گھنٹے ہر 5 منٹ بعد لوکیشن SMS\nSTOP <PIN> ← سب بند", 13, UiKit.C_TEXT));
        // Evaluated only when the screen is built; it updates on the next resume after the feature
        // is switched on elsewhere.
        remote.addView(UiKit.text(this, FindReceiver.enabled(this) ? "فون ڈھونڈو: آن ہے" : "⚠️ فون ڈھونڈو ابھی آن نہیں، اسے ٹولز میں آن کریں۔", 12, FindReceiver.enabled(this) ? 0xFF2EE6A6 : 0xFFF59F00));
        body.addView(remote);

        // --- Keeping the app running in the background ---
        LinearLayout guide = UiKit.card(this);
        guide.addView(UiKit.text(this, "پس منظر میں چلنے کے لیے", 15, 0xFF3BC9DB));
        guide.addView(UiKit.text(this, "Infinix/XOS اور بعض فون ایپ کو بند کر دیتے ہیں۔ ایپ کو بیٹری پابندی سے آزاد کریں اور لوکیشن \"ہر وقت اجازت\" پر رکھیں۔", 12, UiKit.C_MUTED));
        guide.addView(UiKit.button(this, "بیٹری پابندی ہٹائیں", v -> {
            // If the PowerManager check or the direct request screen throws, for example when no
            // activity handles that intent, the general battery-optimization list opens instead.
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
                    Toast.makeText(this, "پہلے سے آزاد ہے", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:" + getPackageName())));
                }
            } catch (Exception e) {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            }
        }));
        guide.addView(UiKit.button(this, "لوکیشن \"ہر وقت\" کی اجازت (سیٹنگ کھولیں)", v -> {
            // Opens this app's system details page, where location access can be set to allow all
            // the time.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName())));
        }));
        body.addView(guide);

        // --- Breadcrumb history with map links ---
        LinearLayout h = UiKit.card(this);
        h.addView(UiKit.text(this, "آخری محفوظ جگہیں", 15, 0xFF3BC9DB));
        // Asks Db for at most 8 entries; if none come back, only a hint is shown.
        List<Db.Loc> trail = Db.get(this).recentLocs(8);
        if (trail.isEmpty()) h.addView(UiKit.text(this, "ابھی کچھ محفوظ نہیں۔ لوکیشن ہسٹری آن کریں۔", 13, UiKit.C_MUTED));
        for (final Db.Loc l : trail) {
            TextView row = UiKit.text(this, Safety.fmt(l.ts) + "   بیٹری " + l.bat + "٪   نقشے پر کھولیں", 14, UiKit.C_TEXT);
            row.setPadding(0, UiKit.dp(this, 8), 0, 0);
            row.setOnClickListener(v -> {
                // The coordinates appear both as the map position and as the query so a map app
                // places a marker there; lat 24.86 and lon 67.01 give
                // "geo:24.86,67.01?q=24.86,67.01".
                Uri u = Uri.parse("geo:" + l.lat + "," + l.lon + "?q=" + l.lat + "," + l.lon);
                startActivity(new Intent(Intent.ACTION_VIEW, u));
            });
            h.addView(row);
        }
        body.addView(h);
    }

    /**
     * Shows an input prefilled with the current numbers; saving stores the trimmed text as typed
     * under "safe_nums" without checking its format, then rebuilds the screen, while the close
     * button only dismisses.
     */
    private void numDialog() {
        final EditText e = UiKit.field(this, "+92300..., +92321...", false);
        e.setText(Safety.nums(this));
        new AlertDialog.Builder(this)
            .setTitle("بھروسے کے نمبر")
            .setView(e)
            .setPositiveButton("محفوظ", (d, i) -> {
                Prefs.sp(this).edit().putString("safe_nums", e.getText().toString().trim()).apply();
                render();
            })
            .setNegativeButton("بند", null).show();
    }
}
