/*
 * The tools screen. The String extra "do" opens one tool; without it a menu of all of them shows.
 * Tasbeeh, zakat, the PIN-locked vault, SMS find-my-phone, QR codes, notification access and the
 * WhatsApp auto-reply work offline; PDF making and merging, the document scanner and file transfer
 * over Wi-Fi work on files; the translator and the meeting summary ask Gemini and need a key.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ToolsActivity extends Activity {
    private static final String[][] MENU = {{"tasbeeh", "📿 تسبیح"}, {"zakat", "💰 زکوٰۃ کیلکولیٹر"}, {"vault", "🔐 خفیہ والٹ"},
            {"find", "📳 فون ڈھونڈو (SMS)"}, {"qr", "🔳 QR کوڈ"}, {"notif", "🔔 نوٹیفکیشن اور خودکار جواب"},
            {"pdf", "📄 PDF بنائیں / جوڑیں"}, {"scan", "📷 دستاویز اسکینر"}, {"transfer", "📶 فائل ٹرانسفر (Wi-Fi)"},
            {"translate", "🌐 ترجمہ"}, {"meeting", "🎙️ میٹنگ کا خلاصہ"}};
    private static final int C_TEXT = 0xFFEAF0FF, C_MUTED = 0xFF8A94B8, C_ACC = 0xFF3BC9DB, C_RED = 0xFFFF6B6B;
    static final int REQ_IMAGES = 21, REQ_PDFS = 22, REQ_SCAN = 23, REQ_CAM = 24, REQ_FILES = 25;
    /** Silver and gold nisab in grams (52.5 and 7.5 tola). */
    static final double NISAB_SILVER_G = 612.36, NISAB_GOLD_G = 87.48;

    private LinearLayout body;
    private String mode;
    private TextView out;
    private String lastOut = "";
    private final List<Uri> scans = new ArrayList<>();
    private Uri camUri;
    private EditText fromPage, toPage;
    private WebShare share;
    private TextView shareLog;
    private MediaRecorder rec;
    private File recFile;
    // the open vault: its key and notes, only while unlocked
    private SecretKey vaultKey;
    private byte[] vaultSalt;
    private JSONArray notes;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        mode = getIntent().getStringExtra("do");
        String title = "🧰 اوزار";
        for (String[] m : MENU) if (m[0].equals(mode)) title = m[1];
        body = UiKit.screen(this, title);
        render();
    }

    @Override protected void onStart() { super.onStart(); Lock.checkNow(this); }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (share != null) share.stop();
        stopRecording();
    }

    private TextView text(String s, int sp, int c) { return UiKit.text(this, s, sp, c); }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    private static double num(EditText e) {
        try { return Double.parseDouble(e.getText().toString().trim()); } catch (Exception x) { return 0; }
    }

    private EditText numField(String hint) {
        EditText e = UiKit.field(this, hint, false);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        return e;
    }

    private void render() {
        body.removeAllViews();
        if (mode == null) { for (String[] m : MENU) body.addView(UiKit.button(this, m[1], v -> startActivity(new Intent(this, ToolsActivity.class).putExtra("do", m[0])))); return; }
        switch (mode) {
            case "tasbeeh": tasbeeh(); break;
            case "zakat": zakat(); break;
            case "vault": vault(); break;
            case "find": find(); break;
            case "qr": qr(); break;
            case "notif": notif(); break;
            case "pdf": pdf(); break;
            case "scan": scan(); break;
            case "transfer": transfer(); break;
            case "translate": translate(); break;
            case "meeting": meeting(); break;
            default: body.addView(text("یہ اوزار موجود نہیں۔", 14, C_RED));
        }
    }

    // ---- tasbeeh ----
    private void tasbeeh() {
        int n = Prefs.sp(this).getInt("tasbeeh", 0);
        TextView count = text(String.valueOf(n), 64, 0xFF2EE6A6);
        count.setGravity(Gravity.CENTER); count.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(count);
        TextView tap = UiKit.button(this, "➕ گنیں", v -> { Prefs.sp(this).edit().putInt("tasbeeh", Prefs.sp(this).getInt("tasbeeh", 0) + 1).apply(); render(); });
        tap.setTextSize(28);
        body.addView(tap);
        body.addView(UiKit.button(this, "🔄 صفر کریں", v -> { Prefs.sp(this).edit().putInt("tasbeeh", 0).apply(); render(); }));
    }

    // ---- zakat ----
    /** {zakatable wealth, nisab, zakat due}; due is 0 below the nisab, and the nisab is 0 without a silver or gold price. */
    static double[] zakatDue(double cash, double goldG, double goldPrice, double silverG, double silverPrice, double goods, double debts) {
        double wealth = cash + goldG * goldPrice + silverG * silverPrice + goods - debts;
        double nisab = silverPrice > 0 ? NISAB_SILVER_G * silverPrice : NISAB_GOLD_G * goldPrice;
        return new double[]{wealth, nisab, nisab > 0 && wealth >= nisab ? wealth * 0.025 : 0};
    }

    private void zakat() {
        LinearLayout c = UiKit.card(this);
        EditText cash = numField("نقد اور بینک میں رقم (Rs)"), gold = numField("سونا (گرام)"), goldP = numField("سونے کی قیمت فی گرام (Rs)");
        EditText silver = numField("چاندی (گرام)"), silverP = numField("چاندی کی قیمت فی گرام (Rs)"), goods = numField("تجارتی مال (Rs)"), debts = numField("قرض جو دینا ہے (Rs)");
        for (EditText e : new EditText[]{cash, gold, goldP, silver, silverP, goods, debts}) c.addView(e);
        TextView res = text("", 16, C_TEXT);
        c.addView(UiKit.button(this, "حساب کریں", v -> {
            double[] z = zakatDue(num(cash), num(gold), num(goldP), num(silver), num(silverP), num(goods), num(debts));
            if (z[1] <= 0) res.setText("نصاب کے لیے چاندی یا سونے کی قیمت لکھیں۔");
            else if (z[2] > 0) res.setText("قابلِ زکوٰۃ مال: Rs " + Rates.fmt(z[0]) + "\nنصاب: Rs " + Rates.fmt(z[1]) + "\nزکوٰۃ (2.5٪): Rs " + Rates.fmt(z[2]));
            else res.setText("مال (Rs " + Rates.fmt(z[0]) + ") نصاب (Rs " + Rates.fmt(z[1]) + ") سے کم ہے — زکوٰۃ فرض نہیں۔");
        }));
        c.addView(res);
        body.addView(c);
    }

    // ---- vault: notes encrypted with a key derived from the vault PIN ----
    private File vaultFile() { return new File(getFilesDir(), "vault.enc"); }

    private static SecretKey derive(String pin, byte[] salt) throws Exception {
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(pin.toCharArray(), salt, 20000, 256)).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    /** Opens the vault with the PIN (a new, empty one when there is no file); false for a wrong PIN. */
    boolean unlock(String pin) {
        try {
            File f = vaultFile();
            if (!f.exists()) {
                vaultSalt = new byte[16]; new SecureRandom().nextBytes(vaultSalt);
                vaultKey = derive(pin, vaultSalt); notes = new JSONArray(); saveVault();
                return true;
            }
            byte[] all = new byte[(int) f.length()];
            try (FileInputStream in = new FileInputStream(f)) { int off = 0, n; while (off < all.length && (n = in.read(all, off, all.length - off)) > 0) off += n; }
            byte[] salt = java.util.Arrays.copyOfRange(all, 0, 16), iv = java.util.Arrays.copyOfRange(all, 16, 28);
            SecretKey k = derive(pin, salt);
            Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
            ci.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, iv));
            notes = new JSONArray(new String(ci.doFinal(all, 28, all.length - 28), StandardCharsets.UTF_8));
            vaultKey = k; vaultSalt = salt;
            return true;
        } catch (Exception e) { vaultKey = null; notes = null; return false; }
    }

    private void saveVault() throws Exception {
        Cipher ci = Cipher.getInstance("AES/GCM/NoPadding");
        byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
        ci.init(Cipher.ENCRYPT_MODE, vaultKey, new GCMParameterSpec(128, iv));
        byte[] ct = ci.doFinal(notes.toString().getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream o = new FileOutputStream(vaultFile())) { o.write(vaultSalt); o.write(iv); o.write(ct); }
    }

    private void vault() {
        if (vaultKey == null) {
            LinearLayout c = UiKit.card(this);
            c.addView(text(vaultFile().exists() ? "والٹ بند ہے۔ PIN لکھ کر کھولیں۔" : "نیا والٹ: اپنا PIN رکھیں (کم از کم 4 ہندسے)۔ PIN بھول گئے تو نوٹ واپس نہیں آئیں گے۔", 13, C_MUTED));
            EditText pin = UiKit.field(this, "والٹ PIN", false);
            pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            c.addView(pin);
            c.addView(UiKit.button(this, "🔓 کھولیں", v -> {
                String p = pin.getText().toString().trim();
                if (p.length() < 4) { toast("PIN کم از کم 4 ہندسے"); return; }
                if (!unlock(p)) toast("❌ غلط PIN");
                render();
            }));
            body.addView(c);
            return;
        }
        LinearLayout add = UiKit.card(this);
        EditText note = UiKit.field(this, "نیا خفیہ نوٹ", true);
        add.addView(note);
        add.addView(UiKit.button(this, "➕ محفوظ کریں", v -> {
            String t = note.getText().toString().trim();
            if (t.isEmpty()) return;
            try { notes.put(t); saveVault(); } catch (Exception e) { toast("محفوظ نہیں ہوا: " + e.getMessage()); }
            render();
        }));
        add.addView(UiKit.button(this, "🔒 بند کریں", v -> { vaultKey = null; notes = null; render(); }));
        body.addView(add);
        for (int i = 0; i < notes.length(); i++) {
            final int idx = i;
            LinearLayout c = UiKit.card(this);
            c.addView(text(notes.optString(i), 15, C_TEXT));
            c.addView(UiKit.button(this, "🗑 ہٹائیں", v -> { notes.remove(idx); try { saveVault(); } catch (Exception ignored) {} render(); }));
            body.addView(c);
        }
    }

    // ---- find my phone by SMS ----
    private void find() {
        LinearLayout c = UiKit.card(this);
        CheckBox on = new CheckBox(this); on.setText("SMS سے فون ڈھونڈو چالو"); on.setTextColor(C_TEXT); on.setChecked(FindReceiver.enabled(this));
        EditText pin = UiKit.field(this, "خفیہ PIN (انگریزی حروف/ہندسے)", false);
        pin.setText(FindReceiver.pin(this));
        c.addView(on); c.addView(pin);
        c.addView(UiKit.button(this, "محفوظ کریں", v -> {
            String p = pin.getText().toString().trim();
            if (on.isChecked() && p.length() < 4) { toast("PIN کم از کم 4 حروف"); return; }
            FindReceiver.set(this, on.isChecked(), p);
            if (on.isChecked() && (checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED))
                requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION}, 8);
            toast(on.isChecked() ? "چالو ہو گیا" : "بند ہو گیا");
            render();
        }));
        c.addView(text("کسی بھی فون سے SMS کریں:\nFIND <PIN> ← تیز آواز، بیٹری اور لوکیشن کا جواب\nTRACK <PIN> ← کچھ گھنٹے لوکیشن SMS\nSTOP <PIN> ← سب بند", 13, C_MUTED));
        body.addView(c);
    }

    // ---- QR ----
    private void qr() {
        LinearLayout c = UiKit.card(this);
        EditText in = UiKit.field(this, "متن یا لنک", true);
        ImageView img = new ImageView(this);
        TextView msg = text("", 13, C_RED);
        final Bitmap[] shown = new Bitmap[1];
        c.addView(in);
        c.addView(UiKit.button(this, "QR بنائیں", v -> {
            Bitmap bm = Qr.bitmap(in.getText().toString(), UiKit.dp(this, 260));
            shown[0] = bm;
            img.setImageBitmap(bm);
            msg.setText(bm == null ? "متن بہت لمبا ہے — QR میں زیادہ سے زیادہ " + Qr.MAX_BYTES + " بائٹ آتے ہیں۔" : "");
        }));
        c.addView(msg);
        c.addView(img, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 280)));
        c.addView(UiKit.button(this, "📤 شیئر کریں", v -> {
            if (shown[0] == null) return;
            try {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                shown[0].compress(Bitmap.CompressFormat.PNG, 100, o);
                Uri u = Store.save(this, "QR", "qr_" + System.currentTimeMillis() + ".png", "image/png", o.toByteArray());
                Store.send(this, u, "image/png");
            } catch (Exception e) { toast("شیئر نہیں ہوا: " + e.getMessage()); }
        }));
        body.addView(c);
    }

    // ---- notifications and the WhatsApp auto-reply ----
    private void notif() {
        LinearLayout c = UiKit.card(this);
        c.addView(text(NotifService.connected ? "✅ نوٹیفکیشن تک رسائی ملی ہوئی ہے" : "⬜ نوٹیفکیشن تک رسائی نہیں — نیچے سے دیں", 14, C_TEXT));
        c.addView(UiKit.button(this, "نوٹیفکیشن کی اجازت (سیٹنگ)", v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))));
        body.addView(c);
        LinearLayout a = UiKit.card(this);
        CheckBox on = new CheckBox(this); on.setText("WhatsApp پر خودکار جواب"); on.setTextColor(C_TEXT); on.setChecked(NotifService.autoReplyOn(this));
        EditText t = UiKit.field(this, "جواب کا متن", true); t.setText(NotifService.autoReplyText(this));
        a.addView(on); a.addView(t);
        a.addView(UiKit.button(this, "محفوظ کریں", v -> {
            Prefs.sp(this).edit().putBoolean("wa_auto", on.isChecked()).putString("wa_text", t.getText().toString().trim()).apply();
            toast("محفوظ ہو گیا");
        }));
        body.addView(a);
        LinearLayout s = UiKit.card(this);
        s.addView(text("حالیہ نوٹیفکیشن", 15, C_ACC));
        s.addView(text(NotifService.summary(), 13, C_TEXT));
        body.addView(s);
    }

    // ---- PDF, scanner ----
    private void pick(String mime, int req) {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mime).addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), req);
    }

    private void status(String s) { if (out != null) out.setText(s); }

    private void pdf() {
        LinearLayout c = UiKit.card(this);
        c.addView(UiKit.button(this, "🖼 تصاویر سے PDF", v -> pick("image/*", REQ_IMAGES)));
        fromPage = numField("ایک PDF کے صفحے: سے (خالی = سب)"); toPage = numField("تک");
        c.addView(fromPage); c.addView(toPage);
        c.addView(UiKit.button(this, "📚 PDF جوڑیں / صفحے نکالیں", v -> pick("application/pdf", REQ_PDFS)));
        out = text("", 13, C_MUTED); c.addView(out);
        body.addView(c);
    }

    private void scan() {
        LinearLayout c = UiKit.card(this);
        c.addView(text("ہر صفحے کی تصویر لیں یا چنیں؛ PDF سیاہ و سفید اسکین بنے گی۔ صفحات: " + scans.size(), 13, C_MUTED));
        c.addView(UiKit.button(this, "📷 تصویر لیں", v -> {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "scan_" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            camUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            try { startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, camUri), REQ_CAM); }
            catch (Exception e) { toast("کیمرہ نہیں کھلا"); }
        }));
        c.addView(UiKit.button(this, "🖼 تصاویر چنیں", v -> pick("image/*", REQ_SCAN)));
        c.addView(UiKit.button(this, "📄 PDF بنائیں", v -> makePdf(new ArrayList<>(scans), true)));
        out = text("", 13, C_MUTED); c.addView(out);
        body.addView(c);
    }

    private String stamp() { return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()); }

    private void makePdf(List<Uri> uris, boolean bw) {
        if (uris.isEmpty()) { toast("پہلے تصاویر چنیں"); return; }
        status("PDF بن رہی ہے…");
        new Thread(() -> {
            try {
                Uri u = Store.save(this, "PDF", (bw ? "Scan_" : "Images_") + stamp() + ".pdf", "application/pdf", DocTools.imagesToPdf(this, uris, bw));
                runOnUiThread(() -> { if (bw) { scans.clear(); render(); } status("✅ محفوظ: Downloads/" + Store.DIR + "/PDF"); Store.send(this, u, "application/pdf"); });
            } catch (Exception e) { runOnUiThread(() -> status("❌ " + e.getMessage())); }
        }).start();
    }

    private void mergePdf(List<Uri> uris) {
        int from = (int) num(fromPage), to = (int) num(toPage);
        status("PDF بن رہی ہے…");
        new Thread(() -> {
            try {
                Uri u = Store.save(this, "PDF", "Merged_" + stamp() + ".pdf", "application/pdf", DocTools.mergePdfs(this, uris, from, to));
                runOnUiThread(() -> { status("✅ محفوظ: Downloads/" + Store.DIR + "/PDF"); Store.send(this, u, "application/pdf"); });
            } catch (Exception e) { runOnUiThread(() -> status("❌ " + e.getMessage())); }
        }).start();
    }

    // ---- file transfer over Wi-Fi ----
    private void transfer() {
        if (share == null) {
            share = new WebShare(this);
            share.setListener(line -> runOnUiThread(() -> { if (shareLog != null) shareLog.append(line + "\n"); }));
        }
        LinearLayout c = UiKit.card(this);
        c.addView(UiKit.button(this, "📁 فائلیں چنیں", v -> pick("*/*", REQ_FILES)));
        c.addView(UiKit.button(this, "📱 یہ ایپ بھی شامل کریں", v -> { share.addApk(getPackageName(), "Assistant"); render(); }));
        c.addView(text("شیئر ہونے والی فائلیں:\n" + (share.getItemCount() == 0 ? "(کوئی نہیں — دوسرا فون بھی فائل بھیج سکتا ہے)" : String.join("\n", share.itemNames())), 13, C_TEXT));
        if (!share.isRunning()) c.addView(UiKit.button(this, "▶️ شروع کریں", v -> {
            try { share.start(); } catch (Exception e) { toast("شروع نہیں ہوا: " + e.getMessage()); }
            render();
        }));
        else {
            List<String> addrs = WebShare.addresses();
            if (addrs.isEmpty()) c.addView(text("Wi-Fi یا ہاٹ اسپاٹ آن کریں، پھر دوبارہ کھولیں۔", 13, C_RED));
            for (String a : addrs) {
                String url = "http://" + a + ":" + WebShare.PORT + "/" + share.token() + "/";
                c.addView(text("دوسرے فون/کمپیوٹر کے براؤزر میں کھولیں:\n" + url, 15, C_ACC));
                ImageView q = new ImageView(this); q.setImageBitmap(Qr.bitmap(url, UiKit.dp(this, 220)));
                c.addView(q, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 240)));
            }
            c.addView(UiKit.button(this, "⏹ بند کریں", v -> { share.stop(); render(); }));
        }
        shareLog = text("", 12, C_MUTED);
        c.addView(shareLog);
        body.addView(c);
    }

    // ---- Gemini: translator and meeting summary ----
    private boolean hasKey() { return Prefs.keys(this).trim().length() >= 20; }

    private void answerArea() {
        out = text("", 15, C_TEXT);
        body.addView(out);
        LinearLayout row = new LinearLayout(this);
        row.addView(UiKit.button(this, "📋 کاپی", v -> { if (!lastOut.isEmpty()) UiKit.copy(this, lastOut); }), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(UiKit.button(this, "📤 شیئر", v -> { if (!lastOut.isEmpty()) UiKit.share(this, lastOut); }), new LinearLayout.LayoutParams(0, -2, 1));
        body.addView(row);
    }

    private void ask(String system, String prompt, String mime, String b64) {
        status("انتظار کریں…");
        new Thread(() -> {
            String r;
            try { r = GenAI.ask(this, system, prompt, false, mime, b64); } catch (Exception e) { r = null; final String m = e.getMessage(); runOnUiThread(() -> status("❌ " + m)); }
            final String res = r;
            if (res != null) runOnUiThread(() -> { lastOut = res; status(res); });
        }).start();
    }

    private boolean needKey() {
        if (hasKey()) return false;
        body.addView(text("اس اوزار کے لیے Gemini API key چاہیے۔ چیٹ کی ترتیبات میں key لکھیں۔", 14, C_RED));
        return true;
    }

    private void translate() {
        if (needKey()) return;
        LinearLayout c = UiKit.card(this);
        EditText src = UiKit.field(this, "ترجمہ کے لیے متن", true);
        EditText from = UiKit.field(this, "کس زبان سے (خالی = خود پہچانے)", false), to = UiKit.field(this, "کس زبان میں", false);
        to.setText("English");
        c.addView(src); c.addView(from); c.addView(to);
        c.addView(UiKit.button(this, "🌐 ترجمہ کریں", v -> {
            String t = src.getText().toString().trim();
            if (t.isEmpty()) return;
            String f = from.getText().toString().trim();
            ask("You are a translator. Reply with the translation only, keeping the meaning, tone and names.",
                    "Translate " + (f.isEmpty() ? "" : "from " + f + " ") + "into " + to.getText().toString().trim() + ":\n" + t, null, null);
        }));
        body.addView(c);
        answerArea();
    }

    private void meeting() {
        if (needKey()) return;
        LinearLayout c = UiKit.card(this);
        c.addView(text("ریکارڈ کریں، پھر روک کر خلاصہ بنوائیں: فیصلے، کام اور ذمہ دار۔", 13, C_MUTED));
        c.addView(UiKit.button(this, rec == null ? "⏺ ریکارڈنگ شروع" : "⏹ روکیں اور خلاصہ بنائیں", v -> {
            if (rec == null) { startRecording(); render(); } else { stopRecording(); render(); summarize(); }
        }));
        body.addView(c);
        answerArea();
    }

    private void startRecording() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9);
            return;
        }
        try {
            recFile = new File(getCacheDir(), "meeting.m4a");
            MediaRecorder r = new MediaRecorder(this);
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setAudioSamplingRate(16000);
            r.setOutputFile(recFile.getPath());
            r.prepare();
            r.start();
            rec = r;
        } catch (Exception e) { toast("ریکارڈنگ شروع نہیں ہوئی: " + e.getMessage()); }
    }

    private void stopRecording() {
        if (rec == null) return;
        try { rec.stop(); } catch (Exception ignored) {}
        rec.release();
        rec = null;
    }

    private void summarize() {
        byte[] audio;
        try (FileInputStream in = new FileInputStream(recFile)) {
            ByteArrayOutputStream b = new ByteArrayOutputStream(); byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            audio = b.toByteArray();
        } catch (Exception e) { toast("ریکارڈنگ نہیں ملی"); return; }
        ask("You summarise meetings in the language spoken in the recording (Urdu script for Urdu).",
                "Summarise this meeting recording: a short summary, then the decisions, then the tasks with who does each and by when.",
                "audio/mp4", Base64.encodeToString(audio, Base64.NO_WRAP));
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CAM) {
            if (res == RESULT_OK && camUri != null) scans.add(camUri);
            camUri = null;
            render();
            return;
        }
        if (res != RESULT_OK || data == null) return;
        List<Uri> uris = DocTools.uris(data, 60);
        if (uris.isEmpty()) return;
        switch (req) {
            case REQ_IMAGES: makePdf(uris, false); break;
            case REQ_PDFS: mergePdf(uris); break;
            case REQ_SCAN: scans.addAll(uris); render(); break;
            case REQ_FILES: if (share.getItemCount() == 0) share.setItems(uris); else share.addItems(uris); render(); break;
        }
    }
}
