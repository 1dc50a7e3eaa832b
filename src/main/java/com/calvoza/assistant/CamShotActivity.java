/*
 * Takes one photo without a preview screen and finishes itself. request() opens it for the
 * assistant's camera_look tool and waits for the picture, which is saved to the gallery and left
 * for Tools.takeImage(); intruder() opens it for the app lock's front photo of whoever typed a wrong
 * PIN, saved to the gallery's Intruder folder only.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CamShotActivity extends Activity {
    private static final String GALLERY = "Pictures/NaveedAI";
    private static CountDownLatch waiting;
    private static volatile String result;
    private Camera cam;

    /** Called on a tool thread: opens the camera screen and waits up to 20 seconds for the photo. */
    static String request(Context c, boolean front) {
        if (c.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return "Error: camera ki ijazat nahi hai. App ki ijazaton mein Camera allow karein.";
        CountDownLatch l = new CountDownLatch(1);
        synchronized (CamShotActivity.class) { waiting = l; result = null; }
        c.startActivity(new Intent(c, CamShotActivity.class).putExtra("front", front).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        try { if (!l.await(20, TimeUnit.SECONDS)) return "Error: camera ne waqt par tasveer nahi di."; }
        catch (InterruptedException e) { return "Error: tasveer ka intezar ruk gaya."; }
        return result;
    }

    /** The lock screen's silent front photo; nothing happens without the camera permission. */
    static void intruder(Activity a) {
        if (a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        a.startActivity(new Intent(a, CamShotActivity.class).putExtra("front", true).putExtra("intruder", true));
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean front = getIntent().getBooleanExtra("front", false);
        try {
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == (front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK)) { id = i; break; }
            }
            cam = Camera.open(id);
            cam.setPreviewTexture(new SurfaceTexture(0));
            cam.startPreview();
            cam.takePicture(null, null, (data, camera) -> { shot(data); finish(); });
        } catch (Exception e) {
            done("Error: camera nahi khula: " + e.getMessage());
            finish();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (cam != null) { try { cam.stopPreview(); cam.release(); } catch (Exception ignored) {} cam = null; }
        if (!getIntent().getBooleanExtra("intruder", false)) done("Error: tasveer nahi li ja saki.");
    }

    /** Saves the JPEG to the gallery and, for the assistant, hands it on. */
    void shot(byte[] jpeg) {
        boolean intruder = getIntent().getBooleanExtra("intruder", false);
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, (intruder ? "intruder_" : "ai_") + System.currentTimeMillis() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, intruder ? GALLERY + "/Intruder" : GALLERY);
            Uri u = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            if (u != null) try (OutputStream o = getContentResolver().openOutputStream(u)) { if (o != null) o.write(jpeg); }
        } catch (Exception ignored) {}
        if (intruder) return;
        Tools.putImage("image/jpeg", Base64.encodeToString(jpeg, Base64.NO_WRAP));
        done("Tasveer kheench li aur Gallery mein mehfooz kar di. Tasveer saath bheji ja rahi hai — dekh kar jawab dein.");
    }

    /** Releases the waiting tool with its result; only the first call counts. */
    private static synchronized void done(String r) {
        if (waiting == null) return;
        result = r;
        waiting.countDown();
        waiting = null;
    }
}
