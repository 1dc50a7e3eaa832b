/*
 * Shows a compass screen that turns a drawn rose to match the phone's heading and points a green
 * arrow at the qibla bearing worked out from the stored location. onCreate builds the views,
 * computes the bearing and magnetic declination once, and picks the sensors. onResume and onPause
 * register and unregister this activity as the sensor listener, always as a pair. Each sensor
 * event becomes a true-north azimuth that is pushed into the CompassView and the status line.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QiblaActivity extends Activity implements SensorEventListener {

    private SensorManager sm;
    /**
     * The rotation vector is preferred; the accelerometer and magnetometer are used together only
     * when it is absent.
     */
    private Sensor rv, acc, mag;
    private CompassView compass;
    private TextView azLine, info;
    private double bearing;
    /**
     * Stays 0 if GeomagneticField throws, so headings are then magnetic rather than true.
     */
    private float decl;
    private boolean lowAcc;
    /**
     * Latest accelerometer and magnetometer readings, kept between events because each event
     * carries only one of them.
     */
    private final float[] grav = new float[3];
    private final float[] geo = new float[3];
    private boolean haveGrav, haveGeo;

    /** Compass rose drawn by hand; az = azimuth (which way the top points),
     * qibla = absolute bearing to draw the Ka'ba mark. */
    private static class CompassView extends View {
        /**
         * Both are in degrees clockwise from north; the view redraws only when invalidate() is
         * called after az changes.
         */
        float az = 0, qibla = 0;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        CompassView(Context c) { super(c); }
        @Override protected void onDraw(Canvas cv) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The 14-pixel inset keeps the 4-pixel ring stroke and the N label inside the view.
            float r = Math.min(cx, cy) - 14f;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4f);
            p.setColor(0xFF3B5BDB); cv.drawCircle(cx, cy, r, p);
            // rotate the whole rose so N points toward north
            cv.save(); cv.rotate(-az, cx, cy);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFFFF6B6B); p.setTextSize(r / 5f); p.setTextAlign(Paint.Align.CENTER);
            cv.drawText("N", cx, cy - r + r / 4.5f, p);
            cv.restore();
            // qibla arrow at the bearing (relative to current phone direction)
            cv.save(); cv.rotate(qibla - az, cx, cy);
            Path tri = new Path();
            // The tip is 8 pixels inside the ring and the base runs through the centre, 2r/7 wide.
            tri.moveTo(cx, cy - r + 8); tri.lineTo(cx - r / 7f, cy); tri.lineTo(cx + r / 7f, cy); tri.close();
            p.setColor(0xFF2EE6A6); cv.drawPath(tri, p);
            p.setTextSize(r / 6f); cv.drawText("🕋", cx, cy - r / 2f, p);
            cv.restore();
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = UiKit.screen(this, "🧭 قبلہ نما");
        double[] loc = Prayer.location(this);
        // loc[0] and loc[1] are the latitude and longitude, in the same order GeomagneticField
        // takes them below.
        bearing = Prayer.qiblaBearing(loc[0], loc[1]);
        try {
            decl = new GeomagneticField((float) loc[0], (float) loc[1], 0,
                    System.currentTimeMillis()).getDeclination();
        } catch (Exception ignored) {}

        compass = new CompassView(this);
        compass.qibla = (float) bearing;
        // -1 is MATCH_PARENT width, with a fixed 320dp height for the drawing.
        root.addView(compass, new LinearLayout.LayoutParams(-1, UiKit.dp(this, 320)));
        TextView by = UiKit.text(this, "🕋 قبلہ: شمال سے " + Math.round(bearing) + "°", 22, 0xFF2EE6A6);
        by.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        root.addView(by);
        root.addView(UiKit.text(this, "📍 " + Prayer.describe(this), 13, UiKit.C_MUTED));
        azLine = UiKit.text(this, "", 14, UiKit.C_TEXT);
        root.addView(azLine);
        info = UiKit.text(this, "فون کو ہموار پکڑیں؛ ہرا تیر قبلہ کی طرف اشارہ کرے گا۔ "
                + "درست نہ لگے تو فون کو ہوا میں 8 کے نشان کی طرح گھمائیں (compass کی درستگی کے لیے)۔", 13, UiKit.C_TEXT);
        root.addView(info);

        root.addView(UiKit.button(this, "🕌 نماز کے اوقات", v -> startActivity(
                new android.content.Intent(this, PrayerActivity.class))));

        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm != null) {
            rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mag = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        // Without a rotation vector, both fallback sensors are needed to get a heading.
        if (rv == null && (acc == null || mag == null)) {
            info.setText("اس فون میں کمپاس سینسر نہیں ملا، اس لیے تیر نہیں گھومے گا۔ قبلہ کا رخ اوپر "
                    + "degree میں لکھا ہے: شمال سے " + Math.round(bearing)
                    + "° — کسی کمپاس یا سورج کی سمت سے ملا لیں۔");
            azLine.setText("");
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (sm == null) return;
        try {
            // The fallback sensors are registered only when there is no rotation vector, so fused
            // and raw readings never mix.
            if (rv != null) sm.registerListener(this, rv, SensorManager.SENSOR_DELAY_UI);
            else {
                if (acc != null) sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_UI);
                if (mag != null) sm.registerListener(this, mag, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception ignored) {}
    }

    @Override protected void onPause() {
        super.onPause();
        try { if (sm != null) sm.unregisterListener(this); } catch (Exception ignored) {}
    }

    /**
     * Arrays are fresh per event, so only grav and geo carry state between calls.
     */
    @Override public void onSensorChanged(SensorEvent e) {
        try {
            float[] rot = new float[9];
            float[] ori = new float[3];
            if (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rot, e.values);
            } else if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(e.values, 0, grav, 0, 3); haveGrav = true;
                // Returns until both readings have arrived, or when getRotationMatrix rejects them
                // (for example in free fall).
                if (!haveGeo || !SensorManager.getRotationMatrix(rot, null, grav, geo)) return;
            } else if (e.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(e.values, 0, geo, 0, 3); haveGeo = true;
                if (!haveGrav || !SensorManager.getRotationMatrix(rot, null, grav, geo)) return;
            } else return;
            SensorManager.getOrientation(rot, ori);
            // ori[0] lies in -π..π radians; e.g. -0.5 rad ≈ -28.6°, plus decl 2, plus 360, mod 360
            // gives 333.4.
            float azimuth = (float) ((Math.toDegrees(ori[0]) + decl + 360) % 360);
            compass.az = azimuth;
            compass.invalidate();
            // lowAcc from onAccuracyChanged shows up here only on the next sensor event.
            azLine.setText("آپ کا رخ: شمال سے " + Math.round(azimuth) + "°   •   قبلہ: "
                    + Math.round(bearing) + "°" + (lowAcc ? "   ⚠️ کمپاس کمزور — فون کو 8 کی شکل میں گھمائیں" : ""));
        } catch (Exception ignored) {}
    }

    /**
     * Any later accuracy report clears the warning flag.
     */
    @Override public void onAccuracyChanged(Sensor s, int a) { lowAcc = (a == SensorManager.SENSOR_STATUS_UNRELIABLE); }
}
