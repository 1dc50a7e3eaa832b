/*
 * Builds a settings screen of five cards: Ramadan sehri/iftar alerts, a daily ayah/dua, a Quran
 * khatm reading plan, an anti-theft guard, and Telegram tracking. Every card reads and writes the
 * shared preferences returned by Prefs.sp. onCreate only creates the scrollable body, and onResume
 * calls render, which clears the body and rebuilds every card from the current preferences. Each
 * control writes a preference, then calls Islamic.schedule or GuardService.sync, and usually calls
 * render again to refresh the labels. After the last card, scrollToSection can scroll once to the
 * card named by the intent's "sec" extra.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class IslamicActivity extends Activity {
    /**
     * Container that holds all cards; scrollToSection assumes its parent is a ScrollView.
     */
    private LinearLayout body;
    /**
     * Makes the intent-driven scroll happen only once per activity instance, not on every render
     * triggered by onResume or a button.
     */
    private boolean secDone;

    /**
     * "tg" selects the Telegram card and any other non-null value selects the guard card. If this
     * runs before render has assigned the cards, it returns without setting secDone, so the scroll
     * is still attempted later.
     */
    private void scrollToSection() {
        if (secDone) return;
        String sec = getIntent() != null ? getIntent().getStringExtra("sec") : null;
        if (sec == null) return;
        LinearLayout target = "tg".equals(sec) ? tgCard : guardCard;
        if (target == null) return;
        secDone = true;
        // Posting waits until layout has run, so getTop gives a real position; any failure, such
        // as the parent not being a ScrollView, is ignored.
        body.post(() -> {
            try { ((android.widget.ScrollView) body.getParent()).smoothScrollTo(0, target.getTop()); }
            catch (Exception ignored) { }
        });
    }
    /**
     * Reassigned with new views on every render, so they always point at the cards currently
     * shown.
     */
    private LinearLayout guardCard, tgCard;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // No render here; the first fill happens in onResume, which always follows onCreate.
        body = UiKit.screen(this, "\uD83C\uDF19 اسلامی اور حفاظت");
    }

    /**
     * Rebuilding on every resume picks up state changed while the screen was away, such as a
     * Telegram chat being linked.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /**
     * The listener is attached after setChecked, so setting the initial state does not fire it.
     */
    private CheckBox cb(String t, boolean on, CompoundButton.OnCheckedChangeListener l) {
        CheckBox c = new CheckBox(this);
        c.setText(t); c.setTextColor(UiKit.C_TEXT); c.setChecked(on);
        c.setOnCheckedChangeListener(l); return c;
    }

    /** Pick a time, save it, reschedule, re-render. */
    private void pickTime(int curMin, final java.util.function.IntConsumer after) {
        // Converts the picked time to minutes since midnight (14:35 gives 875) and splits curMin
        // back the same way (875 gives 14 and 35). The after callback saves the value before
        // schedule runs, so schedule sees the new time.
        new TimePickerDialog(this, (v, h, m) -> {
            after.accept(h * 60 + m);
            Islamic.schedule(this);
            render();
        }, curMin / 60, curMin % 60, true).show();
    }

    private void render() {
        // Clearing first stops each render from stacking a second copy of every card.
        body.removeAllViews();
        SharedPreferences sp = Prefs.sp(this);

        /* ================= Ramadan mode ================= */
        LinearLayout ramCard = UiKit.card(this);
        ramCard.addView(UiKit.text(this, "\uD83C\uDF19 رمضان موڈ", 16, 0xFFF59F00));
        // A positive value is taken as the current Ramadan day; otherwise a not-yet-Ramadan
        // message is shown.
        int rd = Islamic.ramadanDay(this);
        Calendar today = Calendar.getInstance();
        ramCard.addView(UiKit.text(this, rd > 0
                ? "آج رمضان کا " + rd + "واں دن ہے (ہجری: " + Prayer.hijri(Prayer.hijriAdj(this)) + ")"
                : "ابھی رمضان نہیں ہے۔ رمضان شروع ہوتے ہی سحری اور افطار کی اطلاع خود آنے لگے گی۔",
                12, UiKit.C_MUTED));
        try {
            // Indices 0 and 4 are shown as the fajr and maghrib times; if the calculation throws,
            // the line is simply left out.
            double[] dt = Prayer.dayTimes(this, today);
            ramCard.addView(UiKit.text(this,
                    "آج سحری ختم (فجر): " + Prayer.hhmm(dt[0]) + "     افطار (مغرب): " + Prayer.hhmm(dt[4]),
                    13, UiKit.C_TEXT));
        } catch (Exception ignored) { }
        ramCard.addView(cb("سحری اور افطار کی اطلاع", Islamic.ramOn(this),
                (c, isChecked) -> { sp.edit().putBoolean("isl_ram", isChecked).apply(); Islamic.schedule(this); }));
        /* keep sehri/iftar alerts on outside Ramadan too (voluntary fasts) */
        ramCard.addView(cb("رمضان کے علاوہ بھی چالو رکھیں (نفلی روزے)", Islamic.ramForce(this),
                (c, isChecked) -> { sp.edit().putBoolean("isl_ram_force", isChecked).apply(); Islamic.schedule(this); }));
        /* adjustable warning: how many minutes before fajr the sehri alert fires */
        ramCard.addView(UiKit.button(this, "سحری کی اطلاع فجر سے " + Islamic.sehriMin(this) + " منٹ پہلے (بدلیں)", v -> {
            // If the stored minutes match none of the options, index 0 (15) is preselected; a
            // stored 45 preselects index 2.
            int[] opts = { 15, 30, 45, 60 };
            int cur = 0; for (int o = 0; o < 4; o++) if (opts[o] == Islamic.sehriMin(this)) cur = o;
            new AlertDialog.Builder(this)
                    .setTitle("سحری کی اطلاع کتنے منٹ پہلے؟")
                    .setSingleChoiceItems(new String[]{ "15 منٹ", "30 منٹ", "45 منٹ", "60 منٹ" }, cur,
                            (d, which) -> {
                                // Saves, reschedules, closes the dialog and re-renders so the
                                // button label shows the new minutes.
                                sp.edit().putInt("isl_sehri_min", opts[which]).apply();
                                Islamic.schedule(this);
                                d.dismiss(); render();
                            }).show();
        }));
        body.addView(ramCard);

        /* ================= Daily Ayah / Dua ================= */
        LinearLayout duaCard = UiKit.card(this);
        duaCard.addView(UiKit.text(this, "\uD83E\uDD32 روز کی آیت / دعا", 16, 0xFFF59F00));
        // Element 0 is shown large; elements 1 and 2 are shown small, with 2 in parentheses.
        String[] ad = Islamic.duaToday();
        duaCard.addView(UiKit.text(this, ad[0], 18, UiKit.C_TEXT));
        duaCard.addView(UiKit.text(this, ad[1] + "\n(" + ad[2] + ")", 12, UiKit.C_MUTED));
        duaCard.addView(cb("ہر روز اطلاع دیں", Islamic.duaOn(this),
                (c, isChecked) -> { sp.edit().putBoolean("isl_dua", isChecked).apply(); Islamic.schedule(this); render(); }));
        duaCard.addView(UiKit.button(this, "وقت: " + Islamic.hm(Islamic.duaMin(this)) + " (بدلیں)",
                v -> pickTime(Islamic.duaMin(this), m -> sp.edit().putInt("isl_dua_min", m).apply())));
        body.addView(duaCard);

        /* ================= Quran khatm plan ================= */
        LinearLayout khCard = UiKit.card(this);
        khCard.addView(UiKit.text(this, "\uD83D\uDCD6 ختمِ قرآن پلان (604 صفحے)", 16, 0xFFF59F00));
        if (Islamic.khOn(this)) {
            // The percentage uses integer division: 151 pages done gives 15100/604 = 25%. With
            // target 40 and done 30, the text reads 10 pages behind.
            int done = Islamic.khDone(this), target = Islamic.khTarget(this);
            khCard.addView(UiKit.text(this,
                    "روزانہ " + Islamic.khPerDay(this) + " صفحے • مکمل: " + done + " / 604 ("
                            + (done * 100 / Islamic.PAGES) + "%)\n"
                            + "آج تک کا ہدف: " + target + " صفحے — "
                            + (done >= target ? "ماشاءاللہ آپ آگے ہیں ✅" : (target - done) + " صفحے پیچھے"),
                    13, UiKit.C_TEXT));
            khCard.addView(UiKit.button(this, "✅ آج کے " + Islamic.khPerDay(this) + " صفحے مکمل", v -> {
                // Adds one day's quota of pages; the next button passes -1 to undo a single page.
                Islamic.khAdd(this, Islamic.khPerDay(this)); render(); }));
            khCard.addView(UiKit.button(this, "ایک صفحہ کم کریں (غلطی ٹھیک)", v -> {
                Islamic.khAdd(this, -1); render(); }));
            khCard.addView(UiKit.button(this, "یاد دہانی وقت: " + Islamic.hm(Islamic.khMin(this)) + " (بدلیں)",
                    v -> pickTime(Islamic.khMin(this), m -> sp.edit().putInt("kh_min", m).apply())));
            khCard.addView(UiKit.button(this, "پلان بند کریں", v -> {
                // Only kh_on is cleared, so the stored progress and reminder time stay in
                // preferences.
                sp.edit().putBoolean("kh_on", false).apply(); Islamic.schedule(this); render(); }));
        } else {
            khCard.addView(UiKit.text(this, "کتنے دن میں ختم کرنا ہے؟ (رمضان میں 30 دن)", 12, UiKit.C_MUTED));
            EditText days = UiKit.field(this, "دن، مثلاً 30", false);
            days.setInputType(InputType.TYPE_CLASS_NUMBER); days.setText("30");
            khCard.addView(days);
            khCard.addView(UiKit.button(this, "پلان شروع کریں", v -> {
                // Falls back to 30 when the text is empty or not a number; the parsed value goes
                // to khStart unchanged.
                int d = 30; try { d = Integer.parseInt(days.getText().toString().trim()); } catch (Exception ignored) { }
                Islamic.khStart(this, d); render();
            }));
        }
        body.addView(khCard);

        /* ================= Anti-theft guard ================= */
        guardCard = UiKit.card(this);
        guardCard.addView(UiKit.text(this, "\uD83D\uDEA8 چوری / جھپٹا الارم", 16, 0xFFF59F00));
        guardCard.addView(UiKit.text(this,
                "چالو کر کے فون جیب یا بیگ میں رکھیں۔ 10 سیکنڈ بعد الارم لگ جاتا ہے۔ فون کو زور سے جھٹکا لگے یا کوئی جھپٹے تو تیز سائرن بجتا ہے اور (اگر ٹیلیگرام جڑا ہو) آپ کو لوکیشن کا پیغام جاتا ہے۔ عام چلنے سے نہیں بجتا، پھر بھی پہلے کچھ دن آزما لیں۔ بیٹری کی پابندی ہٹا دیں ورنہ فون اسے بند کر سکتا ہے۔",
                12, UiKit.C_MUTED));
        guardCard.addView(cb("چوری الارم چالو", GuardService.armed(this),
                (c, isChecked) -> { sp.edit().putBoolean("guard_on", isChecked).apply(); GuardService.sync(this); }));
        String[] lvls = { "زیادہ حساس", "درمیانہ", "کم حساس" };
        // Defaults to the middle level and indexes lvls, so valid values are 0 to 2.
        int lv = sp.getInt("guard_lvl", 1);
        guardCard.addView(UiKit.button(this, "حساسیت: " + lvls[lv] + " (بدلیں)", v -> {
            // Reads the level fresh from preferences and steps it 1 → 2 → 0 → 1 using the modulo.
            sp.edit().putInt("guard_lvl", (sp.getInt("guard_lvl", 1) + 1) % lvls.length).apply();
            GuardService.sync(this); render(); }));
        guardCard.addView(UiKit.button(this, "\uD83D\uDD15 سائرن بند کریں", v -> {
            // inst is null when the service is not running, and then the button does nothing.
            if (GuardService.inst != null) GuardService.inst.stopSiren(); }));
        body.addView(guardCard);

        /* ================= Telegram tracking ================= */
        tgCard = UiKit.card(this);
        tgCard.addView(UiKit.text(this, "\u2708\uFE0F ٹیلیگرام سے فون پوچھیں", 16, 0xFFF59F00));
        tgCard.addView(UiKit.text(this,
                "1) ٹیلیگرام میں @BotFather کھول کر /newbot سے بوٹ بنائیں اور ٹوکن نیچے لگائیں۔\n"
                        + "2) نیچے اپنی مرضی کا خفیہ کوڈ لکھیں۔\n"
                        + "3) اپنے بوٹ کو لکھیں: /start آپ کا کوڈ\n"
                        + "جڑنے کے بعد صرف آپ کا اکاؤنٹ جواب پاتا ہے: /status بیٹری، /location لوکیشن، /ring فون بجاؤ، /stop۔ اجنبی کو کوئی جواب نہیں ملتا۔ ٹوکن کسی کو نہ دیں۔",
                12, UiKit.C_MUTED));
        EditText tok = UiKit.field(this, "بوٹ ٹوکن", false); tok.setText(sp.getString("tg_token", ""));
        tgCard.addView(tok);
        EditText cod = UiKit.field(this, "خفیہ کوڈ (انگریزی/ہندسے)", false); cod.setText(sp.getString("tg_code", ""));
        tgCard.addView(cod);
        // A chat id of 0 means no Telegram account is linked yet.
        long chat = sp.getLong("tg_chat", 0);
        tgCard.addView(UiKit.text(this, chat == 0 ? "حال: ابھی جڑا نہیں" : "حال: ✅ جڑا ہوا ہے", 12,
                chat == 0 ? 0xFFF59F00 : 0xFF2EE6A6));
        tgCard.addView(UiKit.button(this, "محفوظ کریں اور چالو کریں", v -> {
            // The token is trimmed, all whitespace is stripped from the code, tg_on is true only
            // for a non-empty token, and tg_chat is reset to 0, so the account must link again
            // with the code.
            sp.edit()
                    .putString("tg_token", tok.getText().toString().trim())
                    .putString("tg_code", cod.getText().toString().trim().replaceAll("\\s", ""))
                    .putBoolean("tg_on", !tok.getText().toString().trim().isEmpty())
                    .putLong("tg_chat", 0)
                    .apply();
            // sync runs after the writes so the service sees the saved values.
            GuardService.sync(this); render(); }));
        tgCard.addView(UiKit.button(this, "بند کریں اور ٹوکن ہٹائیں", v -> {
            // Clears the token and linked chat but keeps the code.
            sp.edit().putBoolean("tg_on", false).putString("tg_token", "").putLong("tg_chat", 0).apply();
            GuardService.sync(this); render(); }));
        body.addView(tgCard);
        // Runs last because both target cards exist only after the lines above have run.
        scrollToSection();
    }
}
