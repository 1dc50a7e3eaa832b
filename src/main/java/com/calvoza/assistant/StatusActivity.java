/*
 * Status saver: lists the pictures and videos that WhatsApp keeps of the statuses the user has
 * viewed (its .Statuses media folder) and saves a chosen one into Downloads/NovaAI/Status.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StatusActivity extends Activity {
    /** Where WhatsApp and WhatsApp Business keep viewed statuses, newest Android layout first. */
    static final String[] DIRS = {"Android/media/com.whatsapp/WhatsApp/Media/.Statuses", "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
            "WhatsApp/Media/.Statuses"};
    private LinearLayout body;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "💾 اسٹیٹس سیور");
    }

    @Override protected void onResume() { super.onResume(); render(); }

    private String perm() { return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE; }

    static List<File> statuses() {
        List<File> out = new ArrayList<>();
        for (String d : DIRS) {
            File[] fs = new File(Environment.getExternalStorageDirectory(), d).listFiles();
            if (fs != null) for (File f : fs) if (mime(f.getName()) != null) out.add(f);
        }
        out.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        return out;
    }

    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : n.endsWith(".png") ? "image/png" : n.endsWith(".webp") ? "image/webp"
                : n.endsWith(".mp4") ? "video/mp4" : null;
    }

    private void render() {
        body.removeAllViews();
        if (checkSelfPermission(perm()) != PackageManager.PERMISSION_GRANTED) {
            body.addView(UiKit.text(this, "اسٹیٹس پڑھنے کے لیے تصاویر/فائلوں کی اجازت دیں۔", 14, UiKit.C_MUTED));
            body.addView(UiKit.button(this, "اجازت دیں", v -> requestPermissions(Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO} : new String[]{perm()}, 4)));
        }
        List<File> all = statuses();
        if (all.isEmpty()) body.addView(UiKit.text(this, "کوئی اسٹیٹس نہیں ملا۔ پہلے WhatsApp میں اسٹیٹس دیکھیں، پھر یہاں آئیں۔", 14, UiKit.C_MUTED));
        for (File f : all) {
            LinearLayout c = UiKit.card(this);
            String mime = mime(f.getName());
            if (mime.startsWith("image/")) {
                BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 4;
                Bitmap bm = BitmapFactory.decodeFile(f.getPath(), o);
                if (bm != null) { ImageView iv = new ImageView(this); iv.setImageBitmap(bm); iv.setAdjustViewBounds(true); c.addView(iv); }
            } else c.addView(UiKit.text(this, "🎬 ویڈیو: " + f.getName(), 14, UiKit.C_TEXT));
            c.addView(UiKit.button(this, "💾 محفوظ کریں", v -> {
                try {
                    Store.save(this, "Status", f.getName(), mime, Files.readAllBytes(f.toPath()));
                    Toast.makeText(this, "محفوظ: Downloads/" + Store.DIR + "/Status", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { Toast.makeText(this, "محفوظ نہیں ہوا: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
            }));
            body.addView(c);
        }
    }

    @Override public void onRequestPermissionsResult(int rq, String[] p, int[] g) { super.onRequestPermissionsResult(rq, p, g); render(); }
}
