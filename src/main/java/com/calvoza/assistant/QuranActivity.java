/*
 * Runs a Quran reader screen. The home screen either asks for a one-time download of the Arabic
 * text and the chosen Urdu translation, or builds the 114-surah list on a worker thread next to
 * resume, search, bookmark, dua and reciter controls. Choosing a surah calls show(), which renders
 * one card per ayah, scrolls to a target ayah and lets saveVisibleAyah record the reading position
 * in prefs while scrolling. openSurah and sub drive back navigation, jumpAyah is a one-shot scroll
 * target read by show(), and one MediaPlayer plays ayahs in sequence. Worker threads reach the UI
 * only through the main Handler.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** قرآن: all 114 Surahs offline (after first download), Urdu translation,
 *  continue-from-where-left-off, A+/A- font size, long-press share. */
public class QuranActivity extends Activity {
    /**
     * Bound to the main looper; every worker thread in this class posts its view changes through
     * it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    /**
     * openSurah 0 means no surah is open. jumpAyah is set by dua, search, bookmark and
     * ayah-of-the-day cards just before show(), which reads it and resets it to 0. trMode 0 shows
     * Urdu only, 1 English only and 2 both, matching the toggle labels in show().
     */
    private int fontSize = 26, openSurah = 0, jumpAyah = 0, trMode = 0;
    /**
     * True while the duas or bookmarks list is on screen, so back returns to home instead of
     * closing the activity.
     */
    private boolean sub = false;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Later code casts body.getParent() to ScrollView to read and set the scroll position, so
        // UiKit.screen is expected to place body inside one.
        body = UiKit.screen(this, "📖 قرآنِ پاک");
        fontSize = Prefs.sp(this).getInt("quran_fs", 26);
        trMode = Prefs.sp(this).getInt("quran_trmode", 0);
        // سکرول سے جگہ محفوظ ہوتی ہے (resume wahi se hoga jahan tak parha)
        try {
            ((android.widget.ScrollView) body.getParent()).getViewTreeObserver()
                    .addOnScrollChangedListener(() -> saveVisibleAyah());
        } catch (Exception ignored) { }
        // Called only after body, fontSize and trMode are set, because home() adds views to body.
        home();
    }

    @Override public void onBackPressed() {
        // Audio stops on every back press, including the one that finishes the activity.
        stopAudio();
        // Back unwinds in a fixed order: a sub list returns home, an open surah returns home, and
        // only the home screen finishes the activity.
        if (sub) { sub = false; home(); } // back to the book list from a sub-list
        else if (openSurah != 0) { openSurah = 0; home(); }
        else super.onBackPressed();
    }
    /**
     * Releases the player so streaming does not outlive the activity.
     */
    @Override protected void onDestroy() { stopAudio(); super.onDestroy(); }

    /** کھلی سورہ کے آیت کارڈ — سکرول سے پڑھی ہوئی آیت معلوم کرنے کے لیے */
    private final List<View> ayahCards = new ArrayList<>();
    /** موجودہ صفحے پر جو آیت اسکرین کی سب سے اوپر والی لائن پر ہے — اسی سے resume ہوتا ہے */
    private void saveVisibleAyah() {
        // The scroll listener fires on every screen, so this guard keeps scrolling on home or a
        // sub list from overwriting the saved ayah. home(), duasScreen() and marksScreen() set
        // openSurah to 0.
        if (openSurah == 0 || ayahCards.isEmpty()) return;
        try {
            android.widget.ScrollView sv = (android.widget.ScrollView) body.getParent();
            int y = sv.getScrollY(); int line = 0;
            // Cards are in ayah order, so the loop keeps the last card whose top is at or above
            // scrollY plus 40dp and breaks at the first card below. For example, with scrollY
            // 1000, 40dp = 120px and tops 300, 900, 1150, index 1 is chosen and ayah 2 is saved.
            // If no card qualifies, line stays 0 and ayah 1 is saved.
            for (int i = 0; i < ayahCards.size(); i++)
                if (ayahCards.get(i).getTop() <= y + dp(40)) line = i; else break;
            int ayah = line + 1;
            // Scroll events arrive in bursts, so prefs are written only when the ayah changes.
            if (ayah == Prefs.sp(this).getInt("quran_last_ayah", 0)) return;   // لکھائی بچانے: بدلاؤ ہو تب ہی
            Prefs.sp(this).edit().putInt("quran_last_ayah", ayah).apply();
        } catch (Exception ignored) { }
    }
    /**
     * playAyah holds the ayah loaded in mp and is shown in the player bar. playing is true only
     * between a successful start and a pause or stop.
     */
    private int playSurah = 0, playAyah = 0; private boolean playing = false;
    /**
     * Recreated on every show() call, and null before the first surah is opened, which is why
     * updatePlayerBar checks for null.
     */
    private TextView playerBar;

    private void home() {
        // Clearing openSurah and sub here means a back press on this screen finishes the activity.
        openSurah = 0; sub = false; body.removeAllViews();
        // The download card is shown unless both the Arabic text and the currently selected
        // translation are stored.
        if (!Quran.arabicReady(this) || !Quran.ready(this)) {
            LinearLayout c = UiKit.card(this);
            c.addView(UiKit.text(this, "قرآن اور اردو ترجمہ ایک بار انٹرنیٹ سے محفوظ کرنا ہو گا (تقریباً 3 ایم بی)۔ اس کے بعد بالکل آف لائن چلے گا۔", 15, UiKit.C_TEXT));
            // Tapping opens a translation chooser. The choice is saved with Quran.setTr and home()
            // is rebuilt, so the readiness check runs again for the new translation.
            TextView trv = UiKit.text(this, "ترجمہ: " + Quran.TR_NAMES[Quran.trIndex(this)] + "  (بدلنے کے لیے دبائیں)", 14, 0xFF3BC9DB);
            trv.setPadding(0, dp(10), 0, dp(4));
            trv.setOnClickListener(x -> new AlertDialog.Builder(this).setTitle("اردو ترجمہ")
                .setSingleChoiceItems(Quran.TR_NAMES, Quran.trIndex(this), (dd, wh) -> { Quran.setTr(this, wh); dd.dismiss(); home(); }).show());
            c.addView(trv);
            TextView st = UiKit.text(this, "", 13, UiKit.C_MUTED);
            // The button stays disabled while the fetch runs so that two downloads cannot start at
            // once. It is enabled again only on failure.
            c.addView(UiKit.button(this, "⬇️ ڈاؤن لوڈ کریں", btn -> {
                btn.setEnabled(false); st.setText("ڈاؤن لوڈ ہو رہا ہے… چند سیکنڈ انتظار کریں");
                // Quran.fetch does network work, so it runs on a worker thread. Any exception
                // message is reformatted through friendly() into a status text.
                new Thread(() -> { String err = null;
                    try { Quran.fetch(this); } catch (Exception e) { err = "ناکام: " + Gemini.friendly(String.valueOf(e.getMessage())); }
                    final String fe = err;
                    // On success home() is rebuilt and now takes the library path. On failure the
                    // message goes into the status line under the button.
                    main.post(() -> { if (fe == null) home(); else { st.setText(fe); btn.setEnabled(true); } });
                }).start();
            }));
            c.addView(st); body.addView(c); return;
        }
        TextView trHead = UiKit.text(this, "ترجمہ: " + Quran.TR_NAMES[Quran.trIndex(this)] + "  ▾", 13, 0xFF3BC9DB);
        trHead.setOnClickListener(x -> new AlertDialog.Builder(this).setTitle("اردو ترجمہ")
            .setSingleChoiceItems(Quran.TR_NAMES, Quran.trIndex(this), (dd, wh) -> { dd.dismiss(); Quran.setTr(this, wh);
                // After switching translation, a translation that is not yet stored is fetched in
                // the background. home() is rebuilt whether or not the fetch fails, with a toast
                // shown on failure.
                if (!Quran.ready(this)) new Thread(() -> { String err = null;
                        try { Quran.fetch(this); } catch (Exception e) { err = "ترجمہ ڈاؤن لوڈ ناکام: " + Gemini.friendly(String.valueOf(e.getMessage())); }
                        final String fe = err;
                        main.post(() -> { if (fe != null) Toast.makeText(this, fe, Toast.LENGTH_LONG).show(); home(); });
                    }).start();
                else home(); }).show());
        body.addView(trHead);
        // Both keys are written by show() and saveVisibleAyah. 0 means nothing has been read yet.
        int last = Prefs.sp(this).getInt("quran_last", 0);
        int lastAyah = Prefs.sp(this).getInt("quran_last_ayah", 0);
        if (last > 0) {
            // jumpAyah is not set here, so show() finds last equal to the surah number and takes
            // quran_last_ayah as its scroll target. The ayah number is shown only when it is
            // greater than 1.
            body.addView(UiKit.button(this, "▶ جہاں چھوڑا تھا: سورہ " + last + (lastAyah > 1 ? "، آیت " + lastAyah : ""), b -> show(last)));
        }
        body.addView(UiKit.button(this, "🔍 قرآن میں لفظ تلاش کریں", b -> searchDialog()));
        body.addView(UiKit.button(this, "🔖 میرے نشانات", b -> marksScreen()));
        body.addView(UiKit.button(this, "🤲 قرآنی دعائیں", b -> duasScreen()));
        // reciter() clamps the stored index, so the label cannot index past Tilawat.NAMES when the
        // stored value is out of range.
        TextView rc = UiKit.text(this, "قاری (آن لائن تلاوت): " + Tilawat.NAMES[reciter()] + "  ▾", 13, 0xFF3BC9DB);
        rc.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("قاری چنیں")
            .setSingleChoiceItems(Tilawat.NAMES, reciter(), (dd, wh) -> {
                // The stored index is what playAyah later passes to Tilawat.url. home() is rebuilt
                // to refresh the label.
                Prefs.sp(this).edit().putInt("quran_reciter", wh).apply(); dd.dismiss();
                home(); }).show());
        body.addView(rc);
        body.addView(UiKit.text(this, Quran.EN_CREDIT, 11, UiKit.C_MUTED));
        // bookSlot is added above the list while empty, so the ayah-of-the-day card appears above
        // the surahs even though it is built after them.
        final LinearLayout bookSlot = new LinearLayout(this); bookSlot.setOrientation(LinearLayout.VERTICAL);
        body.addView(bookSlot);
        final LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        list.addView(UiKit.text(this, "قرآن لوڈ ہو رہا ہے…", 14, UiKit.C_MUTED));
        body.addView(list);
        // Rows for all 114 surahs are built on a worker thread and attached to the screen only
        // inside the posted runnable.
        new Thread(() -> {
            java.util.List<View> items = new java.util.ArrayList<>();
            Exception fail = null;
            // The English translation load is tried first and its failure is ignored, so a missing
            // English file never blocks the list.
            try { Quran.enLoad(this); } catch (Exception ignored) { } // انگلش ترجمہ پہلے ہی لوڈ کریں
            try {
                for (int n = 1; n <= 114; n++) {
                    // Any exception in any surah, such as a missing ayahs array making length()
                    // throw, ends the whole loop and is treated as broken data below.
                    JSONObject s = Quran.surah(this, n);
                    LinearLayout row = UiKit.card(this);
                    row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
                    TextView num = UiKit.text(this, String.valueOf(n), 15, 0xFF3BC9DB);
                    num.setMinWidth(dp(36));
                    TextView ar = UiKit.text(this, s.optString("name"), 20, UiKit.C_TEXT);
                    // The second line of this text is the ayah count, taken from the length of the
                    // surah's ayahs array.
                    TextView eng = UiKit.text(this, s.optString("englishName") + "\n" + s.optJSONArray("ayahs").length() + " آیات", 11, UiKit.C_MUTED);
                    eng.setGravity(Gravity.END);
                    row.addView(num); row.addView(ar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    row.addView(eng);
                    final int fn = n; row.setOnClickListener(v -> show(fn));
                    items.add(row);
                }
            } catch (Exception e) { fail = e; }
            // These are copied into locals that are not reassigned so the posted lambda can
            // capture them.
            java.util.List<View> r = items; Exception ef = fail;
            main.post(() -> {
                list.removeAllViews();
                if (ef != null) {
                    // On failure the stored quran_ar.json file is deleted, a toast is shown and
                    // home() is rebuilt, which shows the download card if Quran.arabicReady now
                    // reports false.
                    try { new File(getFilesDir(), "quran_ar.json").delete(); } catch (Exception ignored) { }
                    Toast.makeText(this, "قرآن کا ڈیٹا خراب تھا — فائل صاف کر دی، دوبارہ ڈاؤن لوڈ کریں", Toast.LENGTH_LONG).show();
                    // home() is rebuilt only while the list is still on screen.
                    if (list.getParent() != null) home();
                    return;
                }
                for (View it : r) list.addView(it);
                // آیت کا دن — کارڈ کے طور پر ٹاپ پر
                LinearLayout aotd = aotdCardView();
                if (aotd != null) bookSlot.addView(aotd);
            });
        }).start();
    }

    /**
     * The day of year is mapped through QuranRefs.aotdIndex to a [surah, ayah] pair in
     * QuranRefs.AOTD. Ayah numbers are 1-based, so the JSON index is n-1. The translation is
     * optional. Any exception returns null so home() just leaves the card out. A tap sets jumpAyah
     * before show() so the surah opens scrolled to that ayah.
     */
    private LinearLayout aotdCardView() {
        try {
            Calendar now = Calendar.getInstance();
            int idx = QuranRefs.aotdIndex(now.get(Calendar.DAY_OF_YEAR));
            int s = QuranRefs.AOTD[idx][0], n = QuranRefs.AOTD[idx][1];
            JSONObject surah = Quran.surah(this, s);
            String arText = surah.getJSONArray("ayahs").getJSONObject(n - 1).getString("text");
            String en = "";
            JSONObject trS = Quran.trSurah(this, s);
            if (trS != null) en = trS.getJSONArray("ayahs").getJSONObject(n - 1).getString("text");
            LinearLayout c = UiKit.card(this);
            c.addView(UiKit.text(this, "🌅 آج کی آیت — سورہ " + surah.optString("name") + "، آیت " + n, 13, 0xFF3BC9DB));
            TextView ar = UiKit.text(this, arText, 19, UiKit.C_TEXT); ar.setGravity(Gravity.END); ar.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
            c.addView(ar);
            if (!en.isEmpty()) c.addView(UiKit.text(this, en, 13, UiKit.C_MUTED));
            c.setOnClickListener(v -> { jumpAyah = n; show(s); });
            return c;
        } catch (Exception e) { return null; }
    }

    /**
     * Setting sub makes back return home, and clearing openSurah stops scroll saving on this
     * screen. Each entry in QuranRefs.DUAS is built in its own try block, so one bad reference
     * skips only that card. The finished cards are appended after the two header lines in table
     * order.
     */
    private void duasScreen() {
        sub = true; openSurah = 0; stopAudio(); body.removeAllViews();
        body.addView(UiKit.text(this, "🤲 قرآنی دعائیں", 18, 0xFF3BC9DB));
        body.addView(UiKit.text(this, "کسی دعا پر دبائیں تو وہ سورہ اس آیت پر کھل جائے گی۔", 12, UiKit.C_MUTED));
        final View head = body.getChildAt(0);
        new Thread(() -> {
            java.util.List<LinearLayout> items = new java.util.ArrayList<>();
            for (int[] d : QuranRefs.DUAS) {
                try {
                    int s = d[0], n = d[1];
                    JSONObject surah = Quran.surah(this, s);
                    String arText = surah.getJSONArray("ayahs").getJSONObject(n - 1).getString("text");
                    String en = "";
                    JSONObject trS = Quran.trSurah(this, s);
                    if (trS != null) en = trS.getJSONArray("ayahs").getJSONObject(n - 1).getString("text");
                    LinearLayout c = UiKit.card(this);
                    c.addView(UiKit.text(this, "سورہ " + surah.optString("name") + " — آیت " + n, 13, 0xFF3BC9DB));
                    TextView ar = UiKit.text(this, arText, 18, UiKit.C_TEXT); ar.setGravity(Gravity.END); ar.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
                    c.addView(ar);
                    if (!en.isEmpty()) c.addView(UiKit.text(this, en, 13, UiKit.C_MUTED));
                    c.setOnClickListener(v -> { jumpAyah = n; show(s); });
                    items.add(c);
                } catch (Exception ignored) { }
            }
            // Cards are added only while this screen is still shown.
            main.post(() -> { if (head.getParent() == body) for (android.view.View v : items) body.addView(v); });
        }).start();
    }

    /**
     * Terms shorter than 2 characters after trimming are rejected with a toast, and the dialog
     * still closes.
     */
    private void searchDialog() {
        final EditText q = new EditText(this); q.setHint("لفظ لکھیں — عربی، اردو یا انگریزی ترجمے میں تلاش ہو گی");
        q.setTextColor(UiKit.C_TEXT); q.setHintTextColor(UiKit.C_MUTED);
        new AlertDialog.Builder(this).setTitle("🔍 قرآن میں تلاش").setView(q)
            .setPositiveButton("تلاش کریں", (d, w) -> {
                String term = q.getText().toString().trim();
                if (term.length() < 2) { Toast.makeText(this, "کم از کم 2 حروف لکھیں", Toast.LENGTH_SHORT).show(); return; }
                doSearch(term);
            }).setNegativeButton("بند", null).show();
    }

    /**
     * The Arabic text is compared after ArabicNorm.norm is applied to both sides, while both
     * translations are compared in lower case. Both loops stop once 60 hits are collected. Each
     * hit is a six-element array: surah number, surah name, ayah number, Arabic, Urdu and English.
     * An exception ends the search but keeps the hits found so far.
     */
    private void doSearch(final String term) {
        // Results are a sub list, so back returns home.
        sub = true;
        body.removeAllViews(); body.addView(UiKit.text(this, "«" + term + "» تلاش ہو رہا ہے…", 15, 0xFF3BC9DB));
        new Thread(() -> {
            java.util.List<String[]> hits = new java.util.ArrayList<>();
            try {
                final String tn = ArabicNorm.norm(term), tl = term.toLowerCase();
                for (int s = 1; s <= 114 && hits.size() < 60; s++) {
                    JSONObject surah = Quran.surah(this, s);
                    JSONArray ayahs = surah.optJSONArray("ayahs");
                    JSONObject trS = Quran.trSurah(this, s);
                    JSONArray trAy = trS == null ? null : trS.optJSONArray("ayahs");
                    // A surah without an ayahs array is skipped rather than ending the search.
                    if (ayahs == null) continue;
                    for (int i = 0; i < ayahs.length() && hits.size() < 60; i++) {
                        JSONObject ay = ayahs.optJSONObject(i);
                        if (ay == null) continue;
                        String ar = ay.optString("text");
                        // The Urdu text is used only when the translation has an entry at the same
                        // index. Otherwise it is empty and cannot match.
                        String tr = trAy != null && i < trAy.length() && trAy.optJSONObject(i) != null
                                ? trAy.optJSONObject(i).optString("text") : "";
                        String en = Quran.enAyah(this, s, i + 1);
                        // An ayah matching in more than one text is still added only once, because
                        // the three tests are joined in a single condition.
                        if (ArabicNorm.norm(ar).contains(tn) || tr.toLowerCase().contains(tl) || en.toLowerCase().contains(tl))
                            hits.add(new String[]{String.valueOf(s), surah.optString("name"), String.valueOf(i + 1), ar, tr, en});
                    }
                }
            } catch (Exception ignored) { }
            final java.util.List<String[]> fh = hits;
            main.post(() -> {
                body.removeAllViews();
                // The count is that of the capped list, so it never exceeds 60.
                body.addView(UiKit.text(this, "🔍 «" + term + "» — " + fh.size() + " نتیجے", 16, 0xFF3BC9DB));
                if (fh.isEmpty()) body.addView(UiKit.text(this, "کوئی آیت نہیں ملی۔", 14, UiKit.C_MUTED));
                for (String[] h : fh) {
                    LinearLayout c = UiKit.card(this);
                    c.addView(UiKit.text(this, "سورہ " + h[1] + " — آیت " + h[2], 13, 0xFF3BC9DB));
                    c.addView(UiKit.text(this, h[3], 17, UiKit.C_TEXT));
                    // عربی کے نیچے اردو اور انگریزی ترجمہ، اگر موجود ہو
                    if (!h[4].isEmpty()) c.addView(UiKit.text(this, h[4], 13, UiKit.C_MUTED));
                    if (h.length > 5 && !h[5].isEmpty()) c.addView(UiKit.text(this, h[5], 13, UiKit.C_MUTED));
                    // The surah and ayah numbers were stored as strings in the hit array and are
                    // parsed back for the tap handler.
                    final int hs = Integer.parseInt(h[0]), ha = Integer.parseInt(h[2]);
                    c.setOnClickListener(v -> { jumpAyah = ha; show(hs); });
                    body.addView(c);
                }
            });
        }).start();
    }

    /**
     * Used both to open a surah and to redraw it after a font or translation-mode change.
     */
    private void show(int surahNo) {
        // A font or mode change also goes through here, so any playing recitation stops as well.
        stopAudio();                     // سورہ کھولنے پر پچھلی تلاوت بند
        openSurah = surahNo;
        int last = Prefs.sp(this).getInt("quran_last", 0);
        int target = jumpAyah;
        // The target is chosen in order. A pending jumpAyah such as 5 from search wins. Otherwise,
        // when reopening the last-read surah, the saved ayah is used. Otherwise the target is 0,
        // which matches no card, so no scroll happens.
        if (target <= 0) target = last == surahNo ? Prefs.sp(this).getInt("quran_last_ayah", 0) : 0; // جہاں پڑھا تھا وہیں سے
        jumpAyah = 0;  // ہدف آیت صرف اسی ایک بار کے لیے
        // When switching surahs the saved ayah is reset, so the previous surah's position is not
        // applied to the new one.
        if (last != surahNo) Prefs.sp(this).edit().putInt("quran_last_ayah", 0).apply();
        Prefs.sp(this).edit().putInt("quran_last", surahNo).apply();
        // Cleared before the rebuild so that list index i always corresponds to ayah i+1 for
        // saveVisibleAyah.
        ayahCards.clear();
        body.removeAllViews();
        // A new surah starts at the top; a target ayah scrolls down to itself below.
        try { ((android.widget.ScrollView) body.getParent()).scrollTo(0, 0); } catch (Exception ignored) { }
        try {
            JSONObject s = Quran.surah(this, surahNo);
            JSONObject tr = Quran.trSurah(this, surahNo);
            LinearLayout hdr = new LinearLayout(this); hdr.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = UiKit.text(this, s.optString("name"), 24, 0xFF2EE6A6);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            hdr.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView minus = UiKit.text(this, "  A-  ", 18, 0xFF3BC9DB), plus = UiKit.text(this, "  A+  ", 18, 0xFF3BC9DB);
            // The font size steps by 3 within 18 to 48. From the default 26, A- gives 23, then 20,
            // then 18 at the floor. The size is saved and the surah is redrawn.
            minus.setOnClickListener(v -> { fontSize = Math.max(18, fontSize - 3); Prefs.sp(this).edit().putInt("quran_fs", fontSize).apply(); show(surahNo); });
            plus.setOnClickListener(v -> { fontSize = Math.min(48, fontSize + 3); Prefs.sp(this).edit().putInt("quran_fs", fontSize).apply(); show(surahNo); });
            hdr.addView(minus); hdr.addView(plus); body.addView(hdr);
            // ترجمہ ٹوگل: صرف اردو / صرف English / دونوں
            LinearLayout modeRow = new LinearLayout(this); modeRow.setGravity(Gravity.CENTER_VERTICAL);
            modeRow.addView(UiKit.text(this, "ترجمہ: ", 13, UiKit.C_MUTED));
            String[] modeNames = {"اردو", "English", "دونوں"};
            for (int i = 0; i < 3; i++) {
                final int mi = i;
                // The button for the active mode gets a different colour from the other two.
                TextView mb = UiKit.text(this, "  " + modeNames[i] + "  ", 14, trMode == i ? 0xFF2EE6A6 : 0xFF3BC9DB);
                mb.setOnClickListener(v -> { trMode = mi; Prefs.sp(this).edit().putInt("quran_trmode", mi).apply(); show(surahNo); });
                modeRow.addView(mb);
            }
            body.addView(modeRow);
            // A new bar is made on every redraw. updatePlayerBar hides it at once because the
            // earlier stopAudio left mp null.
            playerBar = UiKit.text(this, "", 13, 0xFF3BC9DB);
            playerBar.setOnClickListener(v -> togglePlay());              // چلا دیں / روک دیں
            playerBar.setOnLongClickListener(v -> { stopAudio(); return true; }); // لمبا دبانے سے بند
            body.addView(playerBar);
            updatePlayerBar();

            JSONArray ar = s.getJSONArray("ayahs");
            // Keys take the form surah:ayah, built from the first two fields of each stored
            // bookmark, so each card can show whether it is marked.
            java.util.Set<String> marked = new java.util.HashSet<>();       // موجودہ نشانات پر صحیح بٹن دکھانے کے لیے
            for (String[] mm : Db.get(this).marks()) marked.add(mm[0] + ":" + mm[1]);
            // A null translation leaves trA null, and then the Urdu line is skipped for every
            // card.
            JSONArray trA = tr == null ? null : tr.getJSONArray("ayahs");
            android.view.View targetCard = null;
            for (int i = 0; i < ar.length(); i++) {
                LinearLayout card = UiKit.card(this);
                String arabic = ar.getJSONObject(i).getString("text");
                // The 1-based ayah number is appended after the Arabic text between two marker
                // characters.
                TextView av = UiKit.text(this, arabic + " \ufd3f" + (i + 1) + "\ufd3e", fontSize, UiKit.C_TEXT);
                av.setLineSpacing(0, 1.45f); av.setGravity(Gravity.END);
                av.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
                card.addView(av);
                if (trA != null && trMode != 1) {                         // اردو
                    // The Urdu text is 8 below the Arabic size with a floor of 15, so 26 gives 18
                    // and 18 gives 15. English below uses 9 less with a floor of 14.
                    TextView tv = UiKit.text(this, trA.getJSONObject(i).getString("text"), Math.max(15, fontSize - 8), 0xFF3BC9DB);
                    tv.setLineSpacing(0, 1.35f);
                    tv.setPadding(0, dp(8), 0, 0);
                    tv.setTextDirection(android.view.View.TEXT_DIRECTION_RTL);
                    card.addView(tv);
                }
                if (trMode != 0) {                                        // English
                    String en = Quran.enAyah(this, surahNo, i + 1);
                    if (!en.isEmpty()) {
                        TextView tv = UiKit.text(this, en, Math.max(14, fontSize - 9), UiKit.C_MUTED);
                        tv.setLineSpacing(0, 1.3f);
                        tv.setPadding(0, dp(8), 0, 0);
                        card.addView(tv);
                    }
                }
                final int ayahNo = i + 1;
                // Captured for the bookmark. The stored text is cut to its first 70 characters.
                final String arabicLine = ar.getJSONObject(i).getString("text");
                card.setOnLongClickListener(v -> { UiKit.share(this, shareText(surahNo, ayahNo)); return true; });
                LinearLayout ac = new LinearLayout(this); ac.setGravity(Gravity.CENTER_VERTICAL);
                TextView sh = UiKit.text(this, "  ⤴ شیئر  ", 14, 0xFF3BC9DB);
                sh.setOnClickListener(v -> UiKit.share(this, shareText(surahNo, ayahNo)));
                final TextView mk = UiKit.text(this, marked.contains(surahNo + ":" + ayahNo) ? "  🔖 نشان لگا ہے  " : "  🏷️ نشان لگائیں  ", 14, 0xFF3BC9DB);
                mk.setOnClickListener(v -> {
                    // Toggles the bookmark in the database, the local set and the label in place,
                    // without redrawing the surah.
                    if (marked.contains(surahNo + ":" + ayahNo)) { Db.get(this).markRemove(surahNo, ayahNo); marked.remove(surahNo + ":" + ayahNo); mk.setText("  🏷️ نشان لگائیں  "); Toast.makeText(this, "نشان ہٹا دیا", Toast.LENGTH_SHORT).show(); }
                    else { Db.get(this).markAdd(surahNo, ayahNo, arabicLine.length() > 70 ? arabicLine.substring(0, 70) : arabicLine); marked.add(surahNo + ":" + ayahNo); mk.setText("  🔖 نشان لگا ہے  "); Toast.makeText(this, "نشان لگ گیا", Toast.LENGTH_SHORT).show(); }
                });
                TextView aud = UiKit.text(this, "  🔊 سنیں  ", 14, 0xFF3BC9DB);
                // Copies the surah and ayah numbers for the audio button's lambda.
                final int curSurah = surahNo, curAyah = ayahNo;
                aud.setOnClickListener(v -> playAyah(curSurah, curAyah));
                ac.addView(aud); ac.addView(mk); ac.addView(sh); card.addView(ac);
                body.addView(card);
                ayahCards.add(card);
                // Only the card whose number equals target is remembered, so a target of 0 leaves
                // this null.
                if (ayahNo == target) targetCard = card;
            }
            final android.view.View tc = targetCard;
            // The scroll is posted so it runs after layout, when getTop holds a real position. It
            // leaves an 8dp margin above the card and is clamped at 0.
            if (tc != null) tc.post(() -> { try { ((android.widget.ScrollView) body.getParent()).scrollTo(0, Math.max(0, tc.getTop() - dp(8))); } catch (Exception ignored) { } });
            // Surah 114 is the last one, so it gets no next button.
            if (surahNo < 114) body.addView(UiKit.button(this, "اگلی سورہ ▶", b -> show(surahNo + 1)));
        } catch (Exception e) { body.addView(UiKit.text(this, "خرابی: " + e.getMessage(), 14, 0xFFFF6B6B)); }
    }

    private int dp(int v) { return UiKit.dp(this, v); }

    /**
     * Clamps the stored reciter index into 0..FOLDERS.length-1. For example, a stored 9 with 5
     * folders gives 4, and a negative value gives 0.
     */
    private int reciter() { return Math.max(0, Math.min(Tilawat.FOLDERS.length - 1, Prefs.sp(this).getInt("quran_reciter", 0))); }

    /**
     * The bar is hidden whenever no player exists. Otherwise it shows whether the recitation is
     * playing or paused and which ayah is loaded.
     */
    private void updatePlayerBar() {
        if (playerBar == null) return;
        if (mp == null) { playerBar.setVisibility(android.view.View.GONE); return; }
        playerBar.setVisibility(android.view.View.VISIBLE);
        playerBar.setText(playing
                ? "🔊 تلاوت چل رہی ہے — آیت " + playAyah + " (دبائیں: روکیں • دبا کر رکھیں: بند)"
                : "⏸ تلاوت رکی ہے — آیت " + playAyah + " (دبائیں: جاری کریں • دبا کر رکھیں: بند)");
    }

    /**
     * Does nothing without a player. playing flips only if pause() or start() returns without
     * throwing.
     */
    private void togglePlay() {
        if (mp == null) return;
        try { if (playing) { mp.pause(); playing = false; } else { mp.start(); playing = true; } } catch (Exception ignored) { }
        updatePlayerBar();
    }

    /**
     * With no player this only resets the fields and refreshes the bar, so repeated calls are
     * harmless. stop() and release() errors are ignored so that mp is always cleared.
     */
    private void stopAudio() {
        if (mp != null) { try { mp.stop(); } catch (Exception ignored) { } try { mp.release(); } catch (Exception ignored) { } mp = null; }
        playing = false; playSurah = 0; playAyah = 0; updatePlayerBar();
    }

    /**
     * The single player owned by this activity. playAyah creates it and stopAudio releases it.
     */
    private MediaPlayer mp;

    /**
     * Each call first releases any current player, then streams from Tilawat.url with prepareAsync
     * so the main thread does not wait. Completion starts the next ayah through a fresh player
     * until the last one; in a 7-ayah surah, finishing ayah 7 calls stopAudio. The surah JSON is
     * read again on each completion to find that length.
     */
    private void playAyah(final int s, final int ayah) {
        stopAudio();                                   // ایک وقت میں صرف ایک آواز
        playSurah = s; playAyah = ayah;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(Tilawat.url(reciter(), s, ayah));
            mp.setOnPreparedListener(m -> { try { m.start(); playing = true; updatePlayerBar(); } catch (Exception ignored) { } });
            mp.setOnCompletionListener(m -> {          // سلسلہ وار — اگلی آیت خود ہی
                playing = false;
                try {
                    JSONObject surah = Quran.surah(this, s);
                    if (ayah < surah.getJSONArray("ayahs").length()) playAyah(s, ayah + 1);
                    else stopAudio();                  // پوری سورہ ختم
                } catch (Exception e) { stopAudio(); }
            });
            // Returning true marks the error as handled, so MediaPlayer does not then call the
            // completion listener and start the next ayah.
            mp.setOnErrorListener((m, w, x) -> { stopAudio(); Toast.makeText(this, "تلاوت نہیں چل سکی — انٹرنیٹ چیک کریں", Toast.LENGTH_LONG).show(); return true; });
            mp.prepareAsync();
            // The loading text stays until the prepared listener starts playback and refreshes the
            // bar.
            if (playerBar != null) { playerBar.setVisibility(android.view.View.VISIBLE); playerBar.setText("⏳ تلاوت لوڈ ہو رہی ہے — آیت " + ayah + "…"); }
        } catch (Exception e) { stopAudio(); Toast.makeText(this, "تلاوت کے لیے انٹرنیٹ چاہیے", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Follows the on-screen mode: Urdu unless trMode is 1, English unless trMode is 0, each added
     * only if available. The text starts with a surah and ayah header plus the Arabic. On any
     * exception only the closing sign-off line is returned.
     */
    private String shareText(int s, int ayah) {
        try {
            JSONObject surah = Quran.surah(this, s);
            StringBuilder sb = new StringBuilder()
                .append("سورہ ").append(surah.optString("name")).append(" — آیت ").append(ayah).append("\n")
                .append(surah.getJSONArray("ayahs").getJSONObject(ayah - 1).getString("text"));
            if (trMode != 1) {
                JSONObject tr = Quran.trSurah(this, s);
                if (tr != null) sb.append("\n").append(tr.getJSONArray("ayahs").getJSONObject(ayah - 1).getString("text"));
            }
            if (trMode != 0) {
                String en = Quran.enAyah(this, s, ayah);
                if (!en.isEmpty()) sb.append("\n").append(en);
            }
            // This fixed sign-off line ends every shared text.
            sb.append("\n— Example Assistant app se");
            return sb.toString();
        } catch (Exception e) { return "— Example Assistant app se"; }
    }

    /** میرے نشانات — محفوظ کی گئی سب آیتیں ایک جگہ؛ کھولیں تو اس مقام پر چلی جائیں گی */
    private void marksScreen() {
        // Setting sub makes back return home, and clearing openSurah stops scroll saving. The
        // bookmark list is read from Db on the main thread. When it is empty the method returns
        // before any worker starts.
        sub = true; openSurah = 0; stopAudio(); body.removeAllViews();
        body.addView(UiKit.text(this, "🔖 میرے نشانات", 18, 0xFF3BC9DB));
        final View head = body.getChildAt(0);
        List<String[]> marks = Db.get(this).marks(); // [surah, ayah, text]
        if (marks.isEmpty()) {
            body.addView(UiKit.text(this, "ابھی کوئی نشان نہیں۔ سورہ کھول کر کسی آیت پر «نشان لگائیں» دبائیں۔", 14, UiKit.C_MUTED));
            return;
        }
        body.addView(UiKit.text(this, "کسی نشان پر دبائیں تو سورہ اس آیت پر کھل جائے گی؛ دبا کر رکھنے سے نشان ہٹ جائے گا۔", 12, UiKit.C_MUTED));
        // surah names read from the book; card shows name, ayah ref and stored text
        new Thread(() -> {
            // The worker looks up each surah name. An entry whose numbers do not parse or whose
            // surah cannot be read is skipped.
            java.util.List<LinearLayout> items = new java.util.ArrayList<>();
            for (String[] m : marks) {
                try {
                    int s = Integer.parseInt(m[0]), n = Integer.parseInt(m[1]);
                    JSONObject surah = Quran.surah(this, s);
                    LinearLayout c = UiKit.card(this);
                    c.addView(UiKit.text(this, "سورہ " + surah.optString("name") + " — آیت " + n, 13, 0xFF3BC9DB));
                    TextView ar = UiKit.text(this, m[2], 16, UiKit.C_TEXT); ar.setGravity(Gravity.END);
                    c.addView(ar);
                    c.setOnClickListener(v -> { jumpAyah = n; show(s); });
                    // A long press asks for confirmation, then removes the bookmark and rebuilds
                    // this whole screen from the database.
                    c.setOnLongClickListener(v -> {
                        new AlertDialog.Builder(this).setTitle("نشان ہٹائیں؟")
                            .setPositiveButton("ہٹائیں", (d, w) -> { Db.get(this).markRemove(s, n); marksScreen(); })
                            .setNegativeButton("نہیں", null).show();
                        return true;
                    });
                    items.add(c);
                } catch (Exception ignored) { }
            }
            // The cards are appended on the main thread after the two header lines, only while
            // this screen is still shown.
            main.post(() -> { if (head.getParent() == body) for (android.view.View v : items) body.addView(v); });
        }).start();
    }
}
