/*
 * Launches the app as the launcher would: it resolves the package's launch intent, loads that
 * activity class by name, builds it through Robolectric and prints the screen text. It then lays
 * the window out at 1080 × 2340 pixels, draws it into a bitmap and writes target/start.png. NATIVE
 * graphics mode makes that picture a real rendering. Stubs.base runs first so that calls made at
 * startup reach the local stub server. The test passes only if the launch activity is HomeActivity
 * and the screen has some text.
 */
package com.calvoza.assistant;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the phone, launching the app the way Android does (the package's
 * launch intent), with the outside hosts pointed at stubs/. Prints the screen's text and saves a
 * picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void launchesTheApp() throws Exception {
        Stubs.base();
        Context c = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no launcher activity, which the next assertion catches.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        assertNotNull(launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        View root = a.getWindow().getDecorView();
        String text = String.join("\n", ScreensTest.texts(root));
        System.out.println("---- " + cls.getSimpleName() + " ----\n" + text);
        // Measure and layout with EXACTLY specs have to come before draw; without them the views
        // have no size and nothing is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2340);
        Bitmap bm = Bitmap.createBitmap(1080, 2340, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        File png = new File("target/start.png");
        // The quality value has no effect for PNG, which is lossless; the path is relative to the
        // working directory.
        try (FileOutputStream o = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("picture: " + png.getAbsolutePath());
        assertEquals(HomeActivity.class, cls);
        assertFalse(text.isEmpty());
    }
}
