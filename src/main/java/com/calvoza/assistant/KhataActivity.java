/*
 * The ledger screen, five tabs drawn from Db on every change: 0 daily records (a period's totals
 * and entries, add by hand, undo the last), 1 udhar (balances, entries per person, edits, phone and
 * WhatsApp reminder), 2 report (the month's udhar report as text and PDF, the cycle's totals, the
 * cycle day and the rate rules), 3 reminders, 4 what the app has done. The int extra "tab" picks
 * the first tab shown; nothing here needs a Gemini key.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every tab is rebuilt from Db on each render, so the screen holds no copy of the data; most
 * actions write to Db and then call render.
 */
public class KhataActivity extends Activity {
    private static final String[] TABS = {"📒 روزمرہ", "🤝 ادھار", "📊 رپورٹ", "⏰ یاد دہانی", "📜 ایپ نے کیا کیا"};
    private static final int C_TEXT = 0xFFEAF0FF, C_MUTED = 0xFF8A94B8, C_ACC = 0xFF3BC9DB, C_GREEN = 0xFF2EE6A6, C_RED = 0xFFFF6B6B;
    private LinearLayout body;
    /**
     * tab is the visible tab. period picks the daily range: 0 today, 1 this month, 2 the billing
     * cycle. shown is how many daily entries are listed; it resets to 30 when the tab or period
     * changes and grows by 30 with "more".
     */
    private int tab, period, shown = 30;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "📒 کھاتہ");
        // The extra is clamped to a valid tab, so 9 opens the last tab and -1 opens the first.
        tab = Math.max(0, Math.min(TABS.length - 1, getIntent().getIntExtra("tab", 0)));
    }

    @Override protected void onStart() {
        super.onStart();
        // Lock.checkNow runs before anything is drawn. Rendering on every onStart means returning
        // from another screen shows current data.
        Lock.checkNow(this);
        render();
    }

    private static String fmt(double d) { return Rates.fmt(d); }

    /**
     * Empty or unparsable input gives 0, which callers treat as "not given" or reject.
     */
    private double num(EditText e) {
        try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception x) { return 0; }
    }

    private TextView text(String s, int sp, int c) { return UiKit.text(this, s, sp, c); }

    /**
     * Clears the body, redraws the tab strip and then the chosen tab. Tapping a tab resets shown
     * so the new list starts at 30 entries again.
     */
    private void render() {
        body.removeAllViews();
        LinearLayout row = new LinearLayout(this);
        for (int i = 0; i < TABS.length; i++) {
            final int t = i;
            TextView b = UiKit.button(this, TABS[i], v -> { tab = t; shown = 30; render(); });
            // Tabs that are not selected get the darker background; the selected one keeps the
            // button's default look.
            if (i != tab) b.setBackground(UiKit.shape(this, 0xFF1C2542, 14));
            // -2 is WRAP_CONTENT; the right margin spaces the tab buttons apart.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.setMargins(0, 0, UiKit.dp(this, 6), 0);
            row.addView(b, lp);
        }
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.addView(row); body.addView(hs);
        switch (tab) {
            case 0: daily(); break;
            case 1: udhar(); break;
            case 2: report(); break;
            case 3: reminders(); break;
            default: activityLog();
        }
    }

    // ---- 0: daily records ----
    private String[] range() {
        String today = Db.today();
        if (period == 0) return new String[]{today, today};
        // Keeps the first eight characters of today and appends "01". When Db.today is
        // year-month-day with dashes, that is the first of the current month.
        if (period == 1) return new String[]{today.substring(0, 8) + "01", today};
        // Period 2 takes the start and end of the current billing cycle from Rates.cycle.
        return Rates.cycle(this);
    }

    private void daily() {
        Db db = Db.get(this);
        LinearLayout pr = new LinearLayout(this);
        String[] names = {"آج", "یہ مہینہ", "حساب کا دور"};
        for (int i = 0; i < names.length; i++) {
            final int p = i;
            TextView b = UiKit.button(this, names[i], v -> { period = p; shown = 30; render(); });
            if (i != period) b.setBackground(UiKit.shape(this, 0xFF1C2542, 14));
            // Width 0 with weight 1 gives the three period buttons equal shares of the row.
            pr.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        body.addView(pr);
        String[] r = range();
        LinearLayout sum = UiKit.card(this);
        double total = 0;
        // One Db.Sum per category in the range. The grand total is known only after the loop, so
        // its line is inserted at index 0 afterwards to sit at the top of the card.
        for (Db.Sum s : db.sums(r[0], r[1], null)) {
            total += s.amount;
            sum.addView(text(s.cat + ": " + s.count + " اندراج، " + fmt(s.qty) + " عدد، Rs " + fmt(s.amount), 14, C_TEXT));
        }
        TextView tt = text("کل: Rs " + fmt(total) + "  (" + r[0] + " تا " + r[1] + ")", 16, C_GREEN);
        tt.setTypeface(Typeface.DEFAULT_BOLD);
        sum.addView(tt, 0);
        body.addView(sum);

        LinearLayout add = UiKit.card(this);
        add.addView(text("➕ نیا اندراج", 15, C_ACC));
        EditText cat = UiKit.field(this, "قسم (مثلاً روٹی، پیٹرول)", false), item = UiKit.field(this, "چیز (مثلاً صبح)", false);
        EditText qty = UiKit.field(this, "تعداد", false), amt = UiKit.field(this, "رقم (خالی = ریٹ سے)", false);
        qty.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        for (EditText e : new EditText[]{cat, item, qty, amt}) add.addView(e);
        add.addView(UiKit.button(this, "محفوظ کریں", v -> {
            String c = cat.getText().toString().trim(), it = item.getText().toString().trim();
            if (c.isEmpty()) { Toast.makeText(this, "قسم لکھیں", Toast.LENGTH_SHORT).show(); return; }
            double q = num(qty), a = num(amt);
            Db.Rate rt;
            // A blank amount with a positive quantity is priced by the first matching rate rule: 3
            // at rate 20 saves 60. With no match, or no quantity, the amount stays as typed, or 0.
            // The assignment inside the condition runs only when the earlier tests pass.
            if (a == 0 && q > 0 && (rt = Rates.match(db, c, it, "")) != null) a = q * rt.rate;
            // Always saved under today's date, whatever period is on screen.
            db.addEntry(Db.today(), c, it, q, "", a, "");
            Toast.makeText(this, "لکھ لیا: " + c + " Rs " + fmt(a), Toast.LENGTH_SHORT).show();
            render();
        }));
        add.addView(UiKit.button(this, "↩️ آخری اندراج واپس لیں", v -> {
            // undoLast gives back the removed entry, or null when there is none. The dialog can
            // bring it back through unhideEntry with its id.
            Db.Entry e = db.undoLast();
            if (e == null) { Toast.makeText(this, "کوئی اندراج نہیں", Toast.LENGTH_SHORT).show(); return; }
            // Redrawn before the dialog opens, so the list already shows the entry gone while the
            // user decides.
            render();
            new AlertDialog.Builder(this).setMessage("ہٹا دیا: " + e.cat + " " + e.item + " Rs " + fmt(e.amount))
                    .setPositiveButton("واپس لائیں", (d, w) -> { db.unhideEntry(e.id); render(); }).setNegativeButton("ٹھیک", null).show();
        }));
        body.addView(add);

        LinearLayout list = UiKit.card(this);
        // Fetches the first shown entries in the range, starting at offset 0, across all
        // categories.
        List<Db.Entry> es = db.entriesPage(null, r[0], r[1], shown, 0);
        if (es.isEmpty()) list.addView(text("اس مدت میں کوئی اندراج نہیں۔", 13, C_MUTED));
        for (Db.Entry e : es)
            list.addView(text(e.day + "  " + e.cat + (e.item.isEmpty() ? "" : " / " + e.item) + "  " + fmt(e.qty) + " عدد  Rs " + fmt(e.amount), 13, C_TEXT));
        // "More" appears only when the page came back full. With exactly 30 entries it still
        // appears once, and pressing it loads the same 30, after which it goes away.
        if (es.size() == shown) list.addView(UiKit.button(this, "مزید", v -> { shown += 30; render(); }));
        body.addView(list);
    }

    // ---- 1: udhar ----
    private static String balText(double bal) {
        // Positive means the person owes the user, negative means the user owes them. Anything
        // within 0.005 of zero counts as settled, so 0.004 shows as even.
        return bal > 0.005 ? "لینے ہیں Rs " + fmt(bal) : bal < -0.005 ? "دینے ہیں Rs " + fmt(-bal) : "برابر";
    }

    private void udhar() {
        Db db = Db.get(this);
        LinearLayout add = UiKit.card(this);
        add.addView(text("➕ ادھار لکھیں", 15, C_ACC));
        EditText person = UiKit.field(this, "نام", false), amount = UiKit.field(this, "رقم", false), note = UiKit.field(this, "نوٹ (اختیاری)", false);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        add.addView(person); add.addView(amount); add.addView(note);
        LinearLayout two = new LinearLayout(this);
        // One button per direction, each capturing its own value: "to_them" when the user gave
        // money, "from_them" when money came back or was borrowed.
        for (String dir : new String[]{"to_them", "from_them"}) {
            two.addView(UiKit.button(this, dir.equals("to_them") ? "میں نے دیے" : "مجھے ملے / میں نے لیے", v -> {
                String p = person.getText().toString().trim(); double a = num(amount);
                // Needs a name and a positive amount; a blank or unparsable amount reads as 0 and
                // is refused.
                if (p.isEmpty() || a <= 0) { Toast.makeText(this, "نام اور رقم لکھیں", Toast.LENGTH_SHORT).show(); return; }
                db.addUdhar(Db.today(), p, a, dir, note.getText().toString().trim());
                render();
            }), new LinearLayout.LayoutParams(0, -2, 1));
        }
        add.addView(two);
        body.addView(add);
        List<Db.Bal> bals = db.balances(null);
        if (bals.isEmpty()) body.addView(text("ابھی کوئی ادھار نہیں۔", 13, C_MUTED));
        for (Db.Bal b : bals) {
            LinearLayout c = UiKit.card(this);
            // A zero or positive balance is shown green, a negative one red.
            c.addView(text("👤 " + b.person + " — " + balText(b.bal), 16, b.bal >= 0 ? C_GREEN : C_RED));
            c.setOnClickListener(v -> personDialog(b.person, b.bal));
            body.addView(c);
        }
    }

    private void personDialog(String person, double bal) {
        Db db = Db.get(this);
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 16); l.setPadding(pad, pad, pad, 0);
        // A one-slot array lets the entry click listeners, which are built before the dialog
        // exists, dismiss it later; it is filled when the dialog is shown.
        AlertDialog[] dlg = new AlertDialog[1];
        // Lists up to 50 of this person's entries; tapping one closes this dialog and opens its
        // editor.
        for (Db.UEntry e : db.udharEntries(person, 50)) {
            TextView t = text(e.day + "  Rs " + fmt(e.amount) + ("to_them".equals(e.dir) ? "  دیا" : "  واپس آیا") + (e.note.isEmpty() ? "" : "  — " + e.note) + "  ✏️", 14, C_TEXT);
            t.setPadding(0, UiKit.dp(this, 6), 0, UiKit.dp(this, 6));
            t.setOnClickListener(v -> { dlg[0].dismiss(); editUdhar(e); });
            l.addView(t);
        }
        EditText phone = UiKit.field(this, "فون نمبر (WhatsApp یاد دہانی کے لیے)", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        String saved = db.personPhone(person);
        phone.setText(saved == null ? "" : saved);
        l.addView(phone);
        // Two buttons, one for the Urdu-script message and one for Roman Urdu. Each saves the
        // typed phone first, then builds the link; an empty link means WaReminder could not use
        // the number.
        for (boolean roman : new boolean[]{false, true}) l.addView(UiKit.button(this, roman ? "📲 WhatsApp (Roman Urdu)" : "📲 WhatsApp پر یاد دہانی", v -> {
            String ph = phone.getText().toString().trim();
            db.setPersonPhone(person, ph);
            String link = roman ? WaReminder.waLinkRoman(ph, person, bal) : WaReminder.waLink(ph, person, bal);
            if (link.isEmpty()) { Toast.makeText(this, "درست نمبر لکھیں", Toast.LENGTH_SHORT).show(); return; }
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }));
        android.widget.ScrollView sv = new android.widget.ScrollView(this); sv.addView(l);
        // The positive button saves the number without sending anything; the balance in the title
        // is the one passed in when the dialog opened.
        dlg[0] = new AlertDialog.Builder(this).setTitle(person + " — " + balText(bal)).setView(sv)
                .setPositiveButton("نمبر محفوظ", (d, w) -> db.setPersonPhone(person, phone.getText().toString().trim()))
                .setNegativeButton("بند", null).show();
    }

    private void editUdhar(Db.UEntry e) {
        LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL);
        int pad = UiKit.dp(this, 16); l.setPadding(pad, pad, pad, 0);
        EditText p = UiKit.field(this, "نام", false), a = UiKit.field(this, "رقم", false), n = UiKit.field(this, "نوٹ", false);
        p.setText(e.person); a.setText(fmt(e.amount)); n.setText(e.note);
        a.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The checkbox stands in for the direction: checked saves "to_them", unchecked
        // "from_them".
        android.widget.CheckBox gave = new android.widget.CheckBox(this); gave.setText("میں نے دیے"); gave.setChecked("to_them".equals(e.dir));
        l.addView(p); l.addView(a); l.addView(n); l.addView(gave);
        new AlertDialog.Builder(this).setTitle("اندراج بدلیں").setView(l)
                .setPositiveButton("محفوظ", (d, w) -> {
                    Db.get(this).updateUdhar(e.id, p.getText().toString().trim(), num(a), gave.isChecked() ? "to_them" : "from_them", n.getText().toString().trim());
                    render(); })
                .setNeutralButton("🗑 ہٹائیں", (d, w) -> { Db.get(this).hideUdhar(e.id); render(); })
                .setNegativeButton("بند", null).show();
    }

    // ---- 2: report ----
    private String month() { return Db.today().substring(0, 7); }

    /**
     * Built only from this month's udhar entries, unlike the PDF, which covers all balances.
     */
    String reportText() { return KhataReport.build("مہینہ: " + month(), Db.get(this).monthUdhar(month())); }

    /** The udhar report as PDF pages drawn from KhataPdfText's lines. */
    byte[] reportPdf() throws Exception {
        Db db = Db.get(this);
        List<Db.Bal> bals = db.balances(null);
        Map<String, List<Db.UEntry>> details = new LinkedHashMap<>();
        // Up to 200 entries per person. LinkedHashMap keeps the people in the order balances
        // returned them.
        for (Db.Bal b : bals) details.put(b.person, db.udharEntries(b.person, 200));
        List<KhataPdfText.Line> lines = KhataPdfText.build("تاریخ: " + Db.today(), bals, details);
        PdfDocument doc = new PdfDocument();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int page = 0, y = 0; PdfDocument.Page pg = null; Canvas cv = null;
        for (KhataPdfText.Line ln : lines) {
            // Font size by line kind: TITLE 18, HEAD 13, SMALL 9, everything else 11.
            int size = ln.kind == KhataPdfText.TITLE ? 18 : ln.kind == KhataPdfText.SMALL ? 9 : ln.kind == KhataPdfText.HEAD ? 13 : 11;
            // Pages are 595×842 points (A4). A line starts a new page when its baseline would pass
            // 812, which leaves a 30-point bottom margin; each new page starts at y 40. For
            // example, y 800 plus an 11-point row (19) reaches 819, so that row opens a new page.
            if (pg == null || y + size + 8 > 812) {
                if (pg != null) doc.finishPage(pg);
                pg = doc.startPage(new PdfDocument.PageInfo.Builder(595, 842, ++page).create());
                cv = pg.getCanvas(); y = 40;
            }
            p.setTextSize(size);
            p.setTypeface(ln.kind == KhataPdfText.ROW || ln.kind == KhataPdfText.SMALL ? Typeface.DEFAULT : Typeface.DEFAULT_BOLD);
            // Right-aligned at x 555, 40 points in from the right edge, so right-to-left text
            // lines up on its starting side.
            p.setTextAlign(Paint.Align.RIGHT);
            y += size + 8;
            cv.drawText(ln.text, 555, y, p);
        }
        // Closes the last page; earlier pages were closed as each new one started.
        doc.finishPage(pg);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.writeTo(out);
        doc.close();
        return out.toByteArray();
    }

    private void report() {
        LinearLayout c = UiKit.card(this);
        String rep = reportText();
        c.addView(text(rep, 13, C_TEXT));
        c.addView(UiKit.button(this, "📤 رپورٹ شیئر کریں", v -> UiKit.share(this, rep)));
        // The PDF is built and saved off the UI thread. Sharing, or a toast with the error
        // message, is posted back with runOnUiThread.
        c.addView(UiKit.button(this, "📄 PDF بنائیں اور شیئر کریں", v -> new Thread(() -> {
            try {
                // The minute-level timestamp keeps files from different minutes from sharing a
                // name.
                Uri u = Store.save(this, "Reports", "Khata_" + new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(new Date()) + ".pdf", "application/pdf", reportPdf());
                runOnUiThread(() -> Store.send(this, u, "application/pdf"));
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "PDF نہیں بنی: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start()));
        body.addView(c);

        String[] cy = Rates.cycle(this);
        LinearLayout k = UiKit.card(this);
        k.addView(text("حساب کا دور: " + cy[0] + " تا " + cy[1], 15, C_ACC));
        double tq = 0, ta = 0;
        // Quantity and amount are added up per breakdown line to give the cycle totals shown
        // below.
        for (Rates.Line l : Rates.breakdown(this, cy[0], cy[1])) {
            k.addView(text(l.label + ": " + fmt(l.qty) + " عدد، Rs " + fmt(l.amount), 14, C_TEXT));
            tq += l.qty; ta += l.amount;
        }
        k.addView(text("کل: " + fmt(tq) + " عدد، Rs " + fmt(ta), 15, C_GREEN));
        k.addView(UiKit.button(this, "دور شروع ہونے کی تاریخ: " + Rates.cycleDay(this) + " (بدلیں)", v -> {
            EditText d = UiKit.field(this, "1 سے 28", false); d.setInputType(InputType.TYPE_CLASS_NUMBER);
            d.setText(String.valueOf(Rates.cycleDay(this)));
            new AlertDialog.Builder(this).setTitle("دور کی تاریخ").setView(d)
                    .setPositiveButton("محفوظ", (x, w) -> { Rates.setCycleDay(this, (int) num(d)); render(); }).setNegativeButton("بند", null).show();
        }));
        body.addView(k);

        LinearLayout rr = UiKit.card(this);
        rr.addView(text("ریٹ کے اصول", 15, C_ACC));
        for (Db.Rate r : Db.get(this).rates()) {
            // Shows the rule's label, or its category when the label is missing, with any keywords
            // in parentheses.
            TextView t = text((r.label == null || r.label.isEmpty() ? r.cat : r.label) + ": Rs " + fmt(r.rate)
                    + (r.keywords == null || r.keywords.isEmpty() ? "" : "  (" + r.keywords + ")") + "  🗑", 14, C_TEXT);
            // Tapping a rule asks for confirmation before deleting it by id.
            t.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("یہ ریٹ ہٹائیں؟")
                    .setPositiveButton("ہٹائیں", (d, w) -> { Db.get(this).deleteRate(r.id); render(); }).setNegativeButton("نہیں", null).show());
            rr.addView(t);
        }
        body.addView(rr);
    }

    // ---- 3: reminders ----
    private void reminders() {
        Db db = Db.get(this);
        LinearLayout add = UiKit.card(this);
        add.addView(text("➕ نئی یاد دہانی", 15, C_ACC));
        EditText what = UiKit.field(this, "کس بات کی یاد دہانی؟", false), when = UiKit.field(this, "وقت: yyyy-MM-dd HH:mm", false);
        // Pre-filled one hour ahead so the default time already passes the future check.
        when.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 3_600_000L)));
        add.addView(what); add.addView(when);
        add.addView(UiKit.button(this, "لگائیں", v -> {
            long at;
            // Parsed in the device's default time zone. Locale.US keeps digits and the pattern
            // independent of the phone's language.
            try { at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(when.getText().toString().trim()).getTime(); }
            catch (Exception e) { Toast.makeText(this, "وقت yyyy-MM-dd HH:mm کی شکل میں لکھیں", Toast.LENGTH_LONG).show(); return; }
            String t = what.getText().toString().trim();
            // Refuses empty text and any time that is not in the future.
            if (t.isEmpty() || at <= System.currentTimeMillis()) { Toast.makeText(this, "بات اور آنے والا وقت لکھیں", Toast.LENGTH_LONG).show(); return; }
            // Saved first to get the id, then scheduled under that id; cancelling uses the same id
            // to remove both the row and the scheduled alert.
            long id = db.addReminder(at, t, "none");
            Remind.schedule(this, id, at, t);
            render();
        }));
        body.addView(add);
        List<Db.Rem> rs = db.pendingReminders();
        if (rs.isEmpty()) body.addView(text("کوئی یاد دہانی باقی نہیں۔", 13, C_MUTED));
        for (Db.Rem r : rs) {
            LinearLayout c = UiKit.card(this);
            // "none" means a one-off; any other repeat value is shown in parentheses after the
            // time.
            c.addView(text(new SimpleDateFormat("EEE d MMM HH:mm", Locale.US).format(new Date(r.fire)) + ("none".equals(r.rep) ? "" : " (" + r.rep + ")"), 13, C_MUTED));
            c.addView(text(r.text, 15, C_TEXT));
            c.addView(UiKit.button(this, "منسوخ کریں", v -> { db.cancelReminder(r.id); Remind.cancel(this, r.id); render(); }));
            body.addView(c);
        }
    }

    // ---- 4: activity log ----
    private void activityLog() {
        // The 100 entries Db.activity returns, each shown with its time and tool name.
        List<Db.Act> acts = Db.get(this).activity(100);
        if (acts.isEmpty()) body.addView(text("ابھی ایپ نے کوئی کام نہیں کیا۔", 13, C_MUTED));
        for (Db.Act a : acts) {
            LinearLayout c = UiKit.card(this);
            c.addView(text(new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(a.ts)) + "  •  " + a.tool, 13, C_ACC));
            // Arguments are shown only when they carry something, so an empty string or "{}" is
            // skipped.
            if (a.args != null && !a.args.isEmpty() && !a.args.equals("{}")) c.addView(text(a.args, 12, C_MUTED));
            c.addView(text(a.result == null ? "" : a.result, 14, C_TEXT));
            body.addView(c);
        }
    }
}
