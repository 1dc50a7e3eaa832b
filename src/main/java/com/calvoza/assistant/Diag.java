/*
 * Builds a plain-text health report for the assistant by running a fixed series of checks in
 * order, each of which adds one line marked with a tick or a cross. Failed checks also get a hint
 * telling the user what to change. Lines are grouped under headed sections covering basics,
 * permissions, and apps and phone features. If a crash log exists, its tail is appended, followed
 * by a fixed closing note. The returned string is the only output, and nothing is stored between
 * calls.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;

import java.io.File;
import java.io.RandomAccessFile;

final class Diag {
    private Diag() {}

    /**
     * Writes one report line as the mark and then the label. The hint is added only when the check
     * failed and a hint was given, so passing lines and hint-less checks stay short.
     */
    private static void li(StringBuilder b, boolean ok, String label, String fix) {
        b.append(ok ? "✅ " : "❌ ").append(label);
        if (!ok && fix != null) b.append("  ← ").append(fix);
        b.append('\n');
    }

    private static boolean perm(Context c, String p) {
        return c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any lookup failure, such as a package that is not installed, is reported as absent rather
     * than thrown.
     */
    private static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
    }

    static String run(Context c) {
        StringBuilder b = new StringBuilder();

        b.append("— بنیادی —\n");
        // A stored key shorter than 21 characters after trimming is treated as missing, so blank
        // or whitespace-only values fail.
        li(b, Prefs.keys(c).trim().length() > 20, "Gemini key موجود", "ترتیبات میں key ڈالیں");
        boolean net;
        // An exception whose message starts with "HTTP" still counts as reachable, since the host
        // answered. Any other failure counts as offline, including a null message, which
        // String.valueOf turns into "null".
        try { Net.get(System.getProperty("gemini.base", "https://generativelanguage.googleapis.com/v1beta").replaceAll("/v1beta$", "/"), 6000); net = true; }
        catch (Exception e) { net = String.valueOf(e.getMessage()).startsWith("HTTP"); }
        li(b, net, "انٹرنیٹ / Gemini تک رسائی", "انٹرنیٹ چیک کریں");
        li(b, SpeechRecognizer.isRecognitionAvailable(c), "آواز پہچاننے کی سروس (Google)", "Google app اپڈیٹ/فعال کریں");
        AssistantService svc = AssistantService.inst;
        li(b, svc != null, "اسسٹنٹ سروس چل رہی ہے", "اوپر ▶ دبائیں");
        // The voice check is asked only of a running service instance, so the line is left out
        // entirely when the service is down.
        if (svc != null)
            li(b, svc.ttsUrdu(), "اردو آواز میں بولنا (TTS)", "فون کی Text-to-speech میں اردو/ہندی آواز انسٹال کریں");

        b.append("\n— اجازتیں —\n");
        li(b, perm(c, Manifest.permission.RECORD_AUDIO), "مائیک", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.SEND_SMS), "SMS بھیجنا", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.READ_SMS), "SMS پڑھنا", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.CALL_PHONE), "کال ملانا", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.READ_CONTACTS), "رابطے (نام سے نمبر)", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.ACCESS_FINE_LOCATION), "لوکیشن", "اجازتیں > 1");
        li(b, perm(c, Manifest.permission.READ_PHONE_STATE), "فون کی حالت (مس کال پہچاننا)", "ترتیبات میں کال اسسٹنٹ آن کریں");
        li(b, perm(c, Manifest.permission.READ_CALL_LOG), "کال لاگ", "ترتیبات میں کال اسسٹنٹ آن کریں");
        li(b, perm(c, "android.permission.ANSWER_PHONE_CALLS"), "کال اٹھانا (تجرباتی)", "ترتیبات میں کال اسسٹنٹ آن کریں");
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // canScheduleExactAlarms exists only from API 31. Older releases pass outright, and
            // the short-circuit stops the call from being made there. If an exception is thrown,
            // the whole line is dropped.
            li(b, Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms(),
                    "ٹھیک وقت پر یاد دہانی (Exact alarm)",
                    "فون ترتیبات > ایپس > ہمراز AI > الارمز اور ریمائنڈرز");
        } catch (Exception ignored) {}
        try {
            // Opening and closing the asset is the whole check, so any failure to open it marks
            // the font as absent.
            c.getAssets().open("fonts/NastaliqUrdu.ttf").close();
            li(b, true, "نستعلیق فونٹ موجود", null);
        } catch (Exception e) {
            li(b, false, "نستعلیق فونٹ موجود", "بلڈ کے وقت ڈاؤن لوڈ نہیں ہوا؛ عام فونٹ چلے گا");
        }
        li(b, NotifService.connected, "نوٹیفکیشن رسائی (خلاصہ / آٹو ریپلائی)", "اوزار > نوٹیفکیشن میں اجازت دیں (اختیاری)");
        li(b, Prayer.prayerOn(c), "نماز کی یاد دہانی", "اوزار میں آن کریں (اختیاری)");
        li(b, Prefs.lockOn(c), "ایپ لاک", "ترتیبات میں PIN لگائیں (اختیاری)");
        li(b, Settings.canDrawOverlays(c), "دوسری ایپس کے اوپر دکھانا (یوٹیوب وغیرہ پس منظر سے کھولنے کو)", "اجازتیں > 2");
        boolean dozeOk = ((PowerManager) c.getSystemService(Context.POWER_SERVICE))
                .isIgnoringBatteryOptimizations(c.getPackageName());
        li(b, dozeOk, "بیٹری پابندی سے آزاد", "اجازتیں > 3");
        li(b, A11yService.inst != null, "Accessibility (ٹیپ، لکھنا، Volume Up جگانا)", "اجازتیں > 4");
        li(b, ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE))
                .isNotificationPolicyAccessGranted(), "Do Not Disturb رسائی (بیپ بند)", "اجازتیں > 5");

        b.append("\n— ایپس اور فون —\n");
        li(b, installed(c, "com.google.android.youtube"), "YouTube ایپ", "YouTube انسٹال کریں");
        li(b, installed(c, "com.whatsapp"), "WhatsApp", "WhatsApp انسٹال کریں");
        li(b, c.getPackageManager().resolveActivity(
                new Intent(android.provider.AlarmClock.ACTION_SET_ALARM), 0) != null,
                "Clock ایپ (الارم)", "فون کی Clock ایپ فعال کریں");
        boolean locOn = false;
        try {
            // Any failure here leaves the service reported as off.
            locOn = ((LocationManager) c.getSystemService(Context.LOCATION_SERVICE)).isLocationEnabled();
        } catch (Exception ignored) {}
        li(b, locOn, "فون کی لوکیشن سروس آن", "فون کی سیٹنگ میں Location آن کریں");
        boolean flash = false;
        try {
            CameraManager cm = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            for (String id : cm.getCameraIdList()) {
                // A camera whose characteristic is null counts as having no flash. One camera
                // reporting true is enough. No hint is passed, so a failure shows the label alone.
                Boolean f = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (f != null && f) flash = true;
            }
        } catch (Exception ignored) {}
        li(b, flash, "ٹارچ", null);

        // Tail of the last crash log, if one was written
        try {
            File cf = new File(c.getFilesDir(), "last_crash.txt");
            if (cf.exists() && cf.length() > 0) {
                // Reads at most the final 20000 bytes. For example, a 50000-byte file is read from
                // offset 30000, so the first decoded line may be partial.
                int n = (int) Math.min(cf.length(), 20000);
                byte[] buf = new byte[n];
                try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(cf, "r")) {
                    raf.seek(cf.length() - n);
                    raf.readFully(buf);
                }
                String s = new String(buf, "UTF-8");
                String[] lines = s.split("\n");
                b.append("\n— آخری خرابی (crash log) —\n");
                // Keeps only the last 40 lines of what was read. Any read or decode failure skips
                // the whole crash section.
                int from = Math.max(0, lines.length - 40);
                for (int i = from; i < lines.length; i++) b.append(lines[i]).append('\n');
            }
        } catch (Exception ignored) {}

        b.append("\nنوٹ: موسم، خبریں، نماز کے اوقات انٹرنیٹ کی سائٹس سے آتے ہیں، سائٹ بند ہو تو وقتی طور پر ناکام ہو سکتے ہیں۔");
        return b.toString();
    }
}
