/*
 * Shows a small round overlay button that wakes the running assistant when tapped and can be
 * dragged. After a drag it snaps to the nearer side edge and saves its position through Prefs.
 * show adds the view once, refresh recolours it and swaps its icon, and hide removes it. A null v
 * marks the hidden state and makes refresh and hide do nothing.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/** Halka tairta bulbula: overlay window me rehta hai, is par tap karne se assistant turant jaag jata hai.
 *  Ghaseet kar chhorne par kinare se chipak (snap) jata hai aur apni jagah yaad rakhta hai. */
final class Bubble {

    private final Context ctx;
    private final WindowManager wm;
    private TextView v;
    private WindowManager.LayoutParams lp;
    private GradientDrawable bg;
    private int size;

    /**
     * The application context keeps the overlay independent of whichever activity creates it.
     */
    Bubble(Context c) {
        ctx = c.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    }

    void show() {
        // Calling show twice never adds a second view, and without overlay permission nothing is
        // shown.
        if (v != null || !Settings.canDrawOverlays(ctx)) return;
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            size = Math.round(52 * dm.density);

            v = new TextView(ctx);
            v.setText("🎤");
            v.setTextSize(22);
            v.setGravity(Gravity.CENTER);
            v.setTextColor(Color.WHITE);
            bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(0xDD5C6784);
            bg.setStroke(Math.round(2 * dm.density), 0x88FFFFFF);
            v.setBackground(bg);

            lp = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.TOP | Gravity.START;
            int bx = Prefs.bubbleX(ctx), by = Prefs.bubbleY(ctx);
            // A negative saved coordinate means no saved position, so the first placement is the
            // right edge at 55% of screen height. For example, on a 1080 px wide screen with
            // density 3, size is 156 and x is 1080-156=924.
            lp.x = bx < 0 ? dm.widthPixels - size : bx;
            lp.y = by < 0 ? (int) (dm.heightPixels * 0.55f) : by;

            v.setOnTouchListener(new View.OnTouchListener() {
                int sx, sy; float tx, ty; boolean moved;
                @Override public boolean onTouch(View view, MotionEvent e) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Returning true on down is what lets the view receive the move and up
                            // events that follow.
                            sx = lp.x; sy = lp.y; tx = e.getRawX(); ty = e.getRawY(); moved = false;
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            float dx = e.getRawX() - tx, dy = e.getRawY() - ty;
                            // A touch becomes a drag only after moving more than 14 px on either
                            // axis, so small jitter still counts as a tap.
                            if (Math.abs(dx) > 14 || Math.abs(dy) > 14) moved = true;
                            if (moved) {
                                lp.x = (int) (sx + dx); lp.y = (int) (sy + dy);
                                try { wm.updateViewLayout(v, lp); } catch (Exception ignored) {}
                            }
                            return true;
                        case MotionEvent.ACTION_UP:
                            if (!moved) {
                                AssistantService s = AssistantService.inst;
                                if (s != null) s.wakeNow();
                            } else {
                                // Snaps by comparing the bubble centre with the screen middle,
                                // using the width read when show ran. With width 1080 and size
                                // 156, x=400 gives a centre of 478, which is below 540, so x
                                // becomes 0. x=700 gives 778, so x becomes 924.
                                lp.x = (lp.x + size / 2 < dm.widthPixels / 2) ? 0 : dm.widthPixels - size;
                                try { wm.updateViewLayout(v, lp); } catch (Exception ignored) {}
                                Prefs.setBubblePos(ctx, lp.x, lp.y);
                            }
                            return true;
                    }
                    return false;
                }
            });
            wm.addView(v, lp);
        } catch (Exception e) { v = null; }
    }

    /** Rang badlo; sunaiDeRaha=true par 🎵 dikhao, warna 🎤 */
    void refresh(int rangRgb, boolean sunaiDeRaha) {
        if (v == null) return;
        // Keeps the alpha at 0xDD and takes only the low 24 bits of the argument, so 0x12345678
        // becomes 0xDD345678.
        bg.setColor(0xDD000000 | (rangRgb & 0xFFFFFF));
        v.setText(sunaiDeRaha ? "🎵" : "🎤");
    }

    void hide() {
        if (v == null) return;
        try { wm.removeView(v); } catch (Exception ignored) {}
        v = null;
    }
}
