/*
 * Builds the app's home screen in code and keeps its live parts current. onStart rebuilds the
 * whole view tree through build(), which creates the cards, tile grids and link buttons and stores
 * the changing views in fields. refresh() then fills those fields with the next prayer, the
 * assistant state and the khata totals. A main-thread Runnable redraws the countdown once a second
 * until onPause stops it. Every tile carries a short code string that go() maps to an activity or
 * a ToolsActivity mode. The first start without a usable key also shows a one-time guide dialog.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Home dashboard. Shows the date, next-prayer countdown, the assistant on/off button,
 * khata balances and feature tiles. While no Gemini key is set, a key guide is shown
 * once per process.
 */
public class HomeActivity extends Activity {

    private static boolean guideShown = false; // show the key guide only once per process

    /**
     * Bound to the main looper, so tick runs on the UI thread and can change views directly;
     * onPause and refresh remove its callbacks from this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    /**
     * These views are created anew by each build() and stay null until the first build, so
     * refresh() must only run after build().
     */
    private TextView nextLine, countdown, power, owe;
    /**
     * Epoch millis of the next prayer as reported by Prayer.next; it stays 0 until the first
     * refresh.
     */
    private long nextAt = 0;

    /**
     * Counts down to nextAt and re-posts itself every second. For example, 3,725,000 ms left gives
     * s = 3725, shown as 01:02:05. Hours are not wrapped, so a wait past 99 hours widens the
     * field. Once the time is reached, refresh() looks up the following prayer and restarts the
     * loop.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            long left = nextAt - System.currentTimeMillis();
            if (left <= 0) { refresh(); return; }
            long s = left / 1000;
            countdown.setText(String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts a dp value to pixels for this context through UiKit.
     */
    private int dp(int v) { return UiKit.dp(this, v); }

    /**
     * Builds only the scrolling container here; its content is filled in onStart so that each
     * return to the screen rebuilds it.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(UiKit.C_BG);
        getWindow().setNavigationBarColor(UiKit.C_BG);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(UiKit.C_BG);
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(18), dp(14), dp(30));
        sv.addView(body);
        setContentView(sv);
        Rates.seedDefaults(this);
    }

    /**
     * Runs Lock.checkNow before anything else is built. A failure while scheduling prayers is
     * swallowed so the dashboard still appears.
     */
    @Override protected void onStart() {
        super.onStart();
        Lock.checkNow(this);
        try { Prayer.scheduleAll(this); } catch (Exception e) {}
        build();
        maybeShowKeyGuide();
    }
    /**
     * The child-count check keeps refresh from touching the view fields if build() never filled
     * the body.
     */
    @Override protected void onResume() { super.onResume(); if (body.getChildCount() > 0) refresh(); }
    /**
     * Stops the countdown loop while the screen is not visible; refresh restarts it on resume.
     */
    @Override protected void onPause() { super.onPause(); handler.removeCallbacks(tick); }

    private void open(Class<?> c) { startActivity(new Intent(this, c)); }
    /**
     * ToolsActivity receives the feature name in the "do" extra; each code in go() passes its own
     * name.
     */
    private void tool(String what) { startActivity(new Intent(this, ToolsActivity.class).putExtra("do", what)); }

    private void refresh() {
        // Removing pending ticks first ensures only one countdown chain runs; otherwise every
        // refresh would add another loop and the display would update several times a second.
        handler.removeCallbacks(tick);
        try {
            // Index 0 is a position in Prayer.NAMES, where a negative value means no upcoming
            // prayer; index 1 is the time in millis, used both as the label and as the countdown
            // target.
            long[] n = Prayer.next(this);
            nextAt = n[1];
            if (n[0] >= 0) {
                nextLine.setText("اگلی نماز: " + Prayer.NAMES[(int) n[0]] + " • " + Prayer.hhmmMillis(n[1]));
                handler.post(tick);
            } else { nextLine.setText("اگلی نماز: --:--"); }
        } catch (Exception e) { nextLine.setText("نماز کے اوقات"); }

        // The label shows the action the button will take, the opposite of the service's current
        // state, matching the autostart extra sent by the button.
        power.setText(AssistantService.running ? "⏹  اسسٹنٹ بند کریں" : "🎙️  اسسٹنٹ چالو کریں");

        try {
            double me = 0, you = 0;
            // Positive balances add to the amount to receive and negative ones add to the amount
            // to pay. Balances of +300, +50 and −120.4 give me = 350 and you = 120.4, shown
            // rounded as 350 and 120.
            for (Db.Bal p : Db.get(this).balances("")) {
                if (p.bal > 0) me += p.bal; else you -= p.bal;
            }
            // The 0.5 threshold treats totals that would round to zero on both sides as "none".
            owe.setText(me < 0.5 && you < 0.5 ? "ادھار: کوئی نہیں"
                    : "ادھار: لینے " + Math.round(me) + " • دینے " + Math.round(you));
        } catch (Exception e) { owe.setText(""); }
    }

    private void build() {
        // Clearing first stops repeated onStart calls from stacking a second copy of the
        // dashboard.
        body.removeAllViews();
        Calendar now = Calendar.getInstance();

        // greeting
        TextView hi = UiKit.text(this, "السلام علیکم، عامر 👋", 22, UiKit.C_TEXT);
        hi.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(hi);
        // If the Hijri lookup fails the string stays empty, and the date line then drops its
        // separator and Hijri part.
        String hijri = ""; try { hijri = Prayer.hijri(Prayer.hijriAdj(this)); } catch (Exception ignored) {}
        TextView date = UiKit.text(this, new SimpleDateFormat("EEEE d MMMM", new Locale("ur"))
                .format(now.getTime()) + (hijri.isEmpty() ? "" : "  •  " + hijri), 13, 0xFF3BC9DB);
        body.addView(date);

        // next-prayer countdown card
        LinearLayout nc = UiKit.card(this);
        nc.setBackground(UiKit.shape(this, 0xFF14305A, 20));
        nc.setPadding(dp(16), dp(14), dp(16), dp(14));
        nextLine = UiKit.text(this, "", 16, 0xFF2EE6A6);
        countdown = UiKit.text(this, "--:--:--", 34, UiKit.C_TEXT);
        countdown.setTypeface(Typeface.MONOSPACE);
        countdown.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        nc.addView(nextLine); nc.addView(countdown);
        nc.addView(UiKit.text(this, "📍 " + Prayer.describe(this) + "   ›  تفصیل", 12, UiKit.C_MUTED));
        // Tapping anywhere on the prayer card opens the detailed prayer screen.
        nc.setOnClickListener(v -> open(PrayerActivity.class));
        body.addView(nc);

        // assistant power + chat
        power = UiKit.button(this, "", v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("autostart", !AssistantService.running);
            startActivity(i);
        });
        power.setTextSize(18);
        body.addView(power);
        body.addView(UiKit.button(this, "💬 اسسٹنٹ سے گفتگو (لکھ کر یا بول کر)", v -> open(MainActivity.class)));

        // khata summary card
        LinearLayout kc = UiKit.card(this);
        owe = UiKit.text(this, "", 14, UiKit.C_TEXT);
        kc.addView(UiKit.text(this, "📒 کھاتہ", 15, 0xFF3BC9DB));
        kc.addView(owe);
        kc.setOnClickListener(v -> startActivity(new Intent(this, KhataActivity.class)));
        body.addView(kc);

        // BIG TILES — the everyday heroes
        section("⭐ اہم فیچر", "بڑے بٹن — ایک دباؤ میں کھولیں");
        bigGrid();

        // ── tools that work offline ──
        section("📴 بغیر انٹرنیٹ چلنے والے", "یہ سب انٹرنیٹ کے بغیر بھی کام کرتے ہیں (قرآن/حدیث ایک بار ڈاؤن لوڈ کے بعد)");
        // Each row is {icon, label, code}; the third element must match a case in go() or the tile
        // does nothing when tapped.
        grid(new String[][]{
            {"🕌","نماز","p"},{"🕌","نماز ٹریکر","nt"},{"📖","قرآن","q"},{"📖","ختمِ قرآن پلان","kh2"},
            {"📚","احادیث","h"},{"🧭","قبلہ","k"},{"📿","تسبیح","t"},{"🧮","زکوٰۃ","z"},
            {"📒","کھاتہ","kh"},{"📝","فہرستیں","li"},{"⏰","یاد دہانی","r"},{"🔐","والٹ","v"},
            {"📷","اسکینر","sc"},{"🖼️","PDF","pd"},{"📡","فائل ٹرانسفر","tr"},{"💾","اسٹیٹس سیور","st"},
            {"🔳","QR","qr"},{"📍","فون ڈھونڈو","fp"},{"🛡️","فون سیفٹی","sf"},
            {"🚪","پہنچنے پر پیغام","ar"},{"🕋","قضا نمازیں","qz"},{"🌙","رمضان/دعا/ختم","is"},{"🌙","رمضان موڈ","rm"},
            {"🚨","چوری الارم","gd"},{"✈️","ٹیلیگرام","tg"}
        });

        section("🌐 انٹرنیٹ چاہیے", "یہ Gemini یا انٹرنیٹ سے چلتے ہیں");
        grid(new String[][]{
            {"🤖","اسسٹنٹ","ai"},{"🎙️","Live Talk","lt"},{"🌐","مترجم","tl"},
            {"🎙️","میٹنگ خلاصہ","mt"},{"💼","فری لانس","fl"},{"🔔","نوٹیفکیشن","nf"},{"🩺","سسٹم چیک","dg"}
        });

        // videos + channel
        section("📺 رہنمائی اور رابطہ", "ویڈیو دیکھ کر سیکھیں یا چینل پر سوال پوچھیں • Help & contact");
        body.addView(UiKit.button(this, "▶️  YouTube — ویڈیو رہنمائی (Video guide)",
                v -> openUrl("https://video.example/@assistant-guide")));
        body.addView(UiKit.button(this, "💬  WhatsApp چینل (Channel)",
                v -> openUrl("https://chat.example/channel/assistant-guide")));

        // Called only after all field views exist, so the first fill of countdown, power and khata
        // happens in the same pass.
        refresh();
        // All four calls share one try block, so an exception in an earlier call skips the later
        // ones.
        try { Safety.schedule(this); Arrival.registerAll(this); Islamic.schedule(this);
              GuardService.sync(this); } catch (Exception ignored) {} // (re)arm background schedules
    }

    /**
     * Lays out tiles in rows of two, each tile taking equal weight. With five entries the rows
     * hold indices 0–1, 2–3 and 4, and a spacer is added after the final tile.
     */
    private void bigGrid() {
        String[][] big = {{"🕌","نماز کے اوقات","bp"},{"📖","قرآن","bq"},{"📒","کھاتہ","bkh"},{"📍","فون ڈھونڈیں","bfp"},{"🧭","قبلہ نما","bk"}};
        LinearLayout br = null;
        for (int i = 0; i < big.length; i++) {
            // An even index starts a new row with a top margin, and br keeps pointing at it for
            // the odd tile that follows.
            if (i % 2 == 0) { br = new LinearLayout(this); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1,-2); bp.setMargins(0, dp(8),0,0); body.addView(br, bp); }
            final String code = big[i][2];
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
            c.setBackground(UiKit.shape(this, 0xFF1C2542, 18)); c.setPadding(dp(6), dp(20), dp(6), dp(18));
            TextView ic = UiKit.text(this, big[i][0], 36, UiKit.C_TEXT); ic.setGravity(Gravity.CENTER);
            TextView lb = UiKit.text(this, big[i][1], 16, UiKit.C_TEXT); lb.setTypeface(Typeface.DEFAULT_BOLD); lb.setGravity(Gravity.CENTER);
            c.addView(ic); c.addView(lb);
            c.setOnClickListener(v -> go(code));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.setMargins(dp(4),0,dp(4),0); br.addView(c, lp);
            // the last tile sits alone in its row; a spacer keeps it half-width
            if (i == big.length - 1) { View ph = new View(this); br.addView(ph, new LinearLayout.LayoutParams(0, -2, 1f)); }
        }
    }

    private void section(String title, String sub) {
        TextView s = UiKit.text(this, title, 17, UiKit.C_TEXT);
        s.setTypeface(Typeface.DEFAULT_BOLD); s.setPadding(0, dp(18), 0, 0); body.addView(s);
        body.addView(UiKit.text(this, sub, 11, UiKit.C_MUTED));
    }

    /**
     * Same layout as bigGrid but three tiles per row and with no spacer. The seven-entry internet
     * grid gives rows of 3, 3 and 1, and that final single tile stretches across the full row
     * width.
     */
    private void grid(String[][] items) {
        LinearLayout row = null;
        for (int i = 0; i < items.length; i++) {
            if (i % 3 == 0) { row = new LinearLayout(this); LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1,-2); rp.setMargins(0,dp(8),0,0); body.addView(row, rp); }
            final String code = items[i][2];
            LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setGravity(Gravity.CENTER);
            c.setBackground(UiKit.shape(this, UiKit.C_SURF, 16)); c.setPadding(dp(4), dp(14), dp(4), dp(12));
            TextView ic = UiKit.text(this, items[i][0], 28, UiKit.C_TEXT); ic.setGravity(Gravity.CENTER);
            TextView lb = UiKit.text(this, items[i][1], 13, UiKit.C_TEXT); lb.setGravity(Gravity.CENTER);
            c.addView(ic); c.addView(lb);
            c.setOnClickListener(v -> go(code));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.setMargins(dp(4),0,dp(4),0); row.addView(c, lp);
        }
    }

    /**
     * Any failure to start the viewer, such as no app able to handle the link, is ignored without
     * notice.
     */
    private void openUrl(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); } catch (Exception ignored) {}
    }

    /* ---------- Gemini key guide ---------- */
    private void maybeShowKeyGuide() {
        // The static flag lasts for the process, so the guide appears at most once until the app
        // process is restarted.
        if (guideShown) return;
        // A trimmed key of 20 or more characters counts as present. If reading the preference
        // throws, the method returns without setting the flag, so a later onStart can try again.
        try { if (Prefs.keys(this).trim().length() >= 20) return; } catch (Exception e) { return; }
        // The flag is set before the dialog is built, so a failure while building does not cause a
        // retry.
        guideShown = true;
        try {
            // A one-element array lets the button lambdas refer to the dialog, which is only
            // created after they are defined.
            final AlertDialog[] dlg = new AlertDialog[1];
            LinearLayout wrap = new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setBackgroundColor(UiKit.C_BG); wrap.setPadding(dp(20), dp(10), dp(20), dp(6));
            wrap.addView(UiKit.text(this, "خوش آمدید! اس ایپ کا دماغ Google Gemini ہے — اس کے لیے ایک مفت key لگانی ہوتی ہے۔ key کے بغیر اسسٹنٹ سوچ نہیں سکتا۔", 15, UiKit.C_TEXT));
            wrap.addView(UiKit.text(this, "Welcome! This app runs on Google Gemini and needs one free key. Without it, the assistant cannot think.", 13, UiKit.C_MUTED));
            TextView safeHead = UiKit.text(this, "❌ key نہ ہو تو یہ نہیں چلے گا", 14, 0xFF3BC9DB); safeHead.setPadding(0, dp(12), 0, 0); wrap.addView(safeHead);
            wrap.addView(UiKit.text(this,
                "• اسسٹنٹ سے گفتگو (بول کر یا لکھ کر)\n• بول کر حکم: کال، میسج، الارم، یوٹیوب\n"
                + "• بول کر کھاتہ اندراج\n• مترجم، میٹنگ خلاصہ، فری لانس کوچ\n"
                + "Without a key these will NOT work: talking to the assistant, voice commands, voice khata entries, translator, meeting summary.", 13, UiKit.C_TEXT));
            TextView okHead = UiKit.text(this, "✅ یہ سب key کے بغیر بھی چلے گا", 14, 0xFF3BC9DB); okHead.setPadding(0, dp(12), 0, 0); wrap.addView(okHead);
            wrap.addView(UiKit.text(this,
                "• نماز کے اوقات، قرآن و حدیث\n• کھاتہ ہاتھ سے لکھنا اور رپورٹ\n• والٹ، فون ڈھونڈنا (SMS)، PDF، فائل ٹرانسفر\n"
                + "These work without a key: prayer times, Quran, manual khata & report, Vault, Find-my-phone, PDF tools.", 13, UiKit.C_TEXT));
            wrap.addView(UiKit.text(this, "key بالکل مفت ہے، 2 منٹ میں بنتی ہے۔ سمجھ نہ آئے تو YouTube ویڈیو دیکھیں یا WhatsApp چینل پر پوچھیں۔", 13, UiKit.C_MUTED));
            final String[] labels = {"🔑  Key lagayein — ترتیبات کھولیں","🌐  Key banayein — مفت حاصل کریں","▶️  YouTube — ویڈیو رہنمائی","💬  WhatsApp چینل","♿  Accessibility آن کریں","✅  Permissions دیں"};
            // These actions pair with labels by index, so both arrays must keep the same length
            // and order; the loop below relies on it.
            View.OnClickListener[] actions = {
                (x) -> { dismissGuide(dlg); open(MainActivity.class); },
                (x) -> openUrl("https://aistudio.google.com/apikey"),
                (x) -> openUrl("https://video.example/@assistant-guide"),
                (x) -> openUrl("https://chat.example/channel/assistant-guide"),
                (x) -> { try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); } catch (Exception ex) {} },
                (x) -> { try { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + getPackageName()))); } catch (Exception ex) {} }
            };
            for (int i = 0; i < labels.length; i++) {
                TextView b = UiKit.button(this, labels[i], actions[i]);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(8), 0, 0);
                wrap.addView(b, lp);
            }
            ScrollView sv = new ScrollView(this); sv.addView(wrap);
            // The null listener on the negative button leaves it with AlertDialog's default
            // behavior of closing the dialog.
            dlg[0] = new AlertDialog.Builder(this)
                .setTitle("🔑 Gemini Key — پہلا قدم / First step").setView(sv)
                .setNegativeButton("بعد میں / Later", null).create();
            dlg[0].show();
        } catch (Exception ignored) {}
    }
    /**
     * The null check covers a button being pressed before dlg[0] was assigned; dismiss errors are
     * ignored.
     */
    private void dismissGuide(AlertDialog[] d) { try { if (d[0] != null) d[0].dismiss(); } catch (Exception e) {} }

    /**
     * Big-grid codes carry a "b" prefix but share cases with their small-grid twins. Several codes
     * reuse one screen with different extras, such as "sec" for IslamicActivity and "tab" 3 for
     * reminders in KhataActivity. Codes with no matching case fall through silently.
     */
    private void go(String code) {
        switch (code) {
            case "nt": open(NamazTrackerActivity.class); break;
            case "gd": startActivity(new Intent(this, IslamicActivity.class).putExtra("sec", "guard")); break;
            case "bkh": case "kh": startActivity(new Intent(this, KhataActivity.class)); break;
            case "bp": case "p": open(PrayerActivity.class); break;
            case "bq": case "q": open(QuranActivity.class); break;
            case "bk": case "k": open(QiblaActivity.class); break;
            case "h": open(HadithActivity.class); break;
            case "li": open(ListsActivity.class); break;
            case "kh2": open(KhatamActivity.class); break;
            case "fl": open(FreelanceActivity.class); break;
            case "nf": tool("notif"); break;
            case "tg": startActivity(new Intent(this, IslamicActivity.class).putExtra("sec", "tg")); break;
            case "rm": open(RamzanActivity.class); break;
            case "dg": startActivity(new Intent(this, MainActivity.class).putExtra("diag", true)); break;
            case "qz": open(QazaActivity.class); break;
            case "is": open(IslamicActivity.class); break;
            case "ar": open(ArrivalActivity.class); break;
            case "st": open(StatusActivity.class); break;
            case "t": tool("tasbeeh"); break;
            case "z": tool("zakat"); break;
            case "r": startActivity(new Intent(this, KhataActivity.class).putExtra("tab", 3)); break;
            case "v": tool("vault"); break;
            case "fp": case "bfp": tool("find"); break;
            case "pd": tool("pdf"); break;
            case "tr": tool("transfer"); break;
            case "sc": tool("scan"); break;
            case "tl": tool("translate"); break;
            case "mt": tool("meeting"); break;
            case "qr": tool("qr"); break;
            case "ai": open(MainActivity.class); break;
            case "sf": open(SafetyActivity.class); break;
            case "lt": open(LiveTalkActivity.class); break;
        }
    }
}
