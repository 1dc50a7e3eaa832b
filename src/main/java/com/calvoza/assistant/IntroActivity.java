/*
 * Shows a three-page welcome guide before the app is used. Each PAGES row feeds the fixed emoji,
 * title and message views through draw(), which also redraws the page dots and switches buttons on
 * the last page. The main button moves idx forward and, on the last page, calls finishGuide().
 * Skip calls it from any earlier page. finishGuide() records both done flags in Prefs and closes
 * the activity.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class IntroActivity extends Activity {

    private static final int C_BG = 0xFF0A0E1A;
    private static final int C_ACC = 0xFF6C63FF;
    private static final int C_ACC2 = 0xFF3BC9DB;
    private static final int C_TEXT = 0xFFEAF0FF;
    private static final int C_MUTED = 0xFF8A94B8;

    /**
     * Each row is emoji, title and message in that order, read by draw() at indices 0, 1 and 2.
     * Adding a row updates the dot count and last-page handling without other changes.
     */
    private static final String[][] PAGES = {
        {"🤖", "ہمدم AI میں خوش آمدید", "آپ کا اپنا آواز والا اسسٹنٹ۔ بس نام لیں یا بولیں، اور کام ہو جائے: کال، میسج، الارم، یوٹیوب اور بہت کچھ — لکھنے کی ضرورت نہیں۔"},
        {"✨", "خاص فیچر", "📒 کھاتہ اور ادھار کا حساب\n🕌 نماز کے اوقات\n📖 قرآن اردو ترجمے کے ساتھ\n📍 گمشدہ فون SMS سے تلاش کریں"},
        {"🔑", "آخری قدم: Gemini key", "ذہانت کے لیے ایپ کو ایک مفت Google Gemini key چاہیے۔ نیچے کے بٹن سے key بنائیں، پھر ایپ کی ترتیبات (⚙️) میں جا کر وہ key لگا دیں۔"}
    };

    /**
     * idx starts at 0 and only ever increases, so the guide cannot go back a page.
     */
    private int idx = 0;
    private TextView title, msg, emoji, dots, btn, skip, keyBtn;

    private int dp(int v) {
        // Converts dp to pixels and rounds, e.g. 28 dp at density 2.0 gives 56 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private GradientDrawable grad(int c1, int c2, int radDp) {
        // Each call builds a new two-colour diagonal drawable, so the two buttons never share one
        // background object.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{c1, c2});
        g.setCornerRadius(dp(radDp));
        return g;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(C_BG);
        getWindow().setNavigationBarColor(C_BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(C_BG);
        root.setPadding(dp(28), dp(40), dp(28), dp(40));

        // These views start empty and are first filled by the draw() call at the end of onCreate.
        emoji = text("", 64, 0xFFFFFFFF);
        title = text("", 24, C_TEXT);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, dp(18), 0, dp(10));
        msg = text("", 16, C_MUTED);
        msg.setLineSpacing(0, 1.3f);
        dots = text("", 20, C_ACC2);
        dots.setPadding(0, dp(26), 0, dp(14));

        keyBtn = text("🔑 Gemini key حاصل کریں (مفت)", 15, 0xFFFFFFFF);
        keyBtn.setBackground(grad(C_ACC, C_ACC2, 16));
        keyBtn.setPadding(dp(24), dp(12), dp(24), dp(12));
        keyBtn.setOnClickListener(v -> {
            try {
                // Opens the key page in whatever app handles the link. If launching throws, for
                // example when no app can open it, a short toast is shown instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://aistudio.google.com/apikey")));
            } catch (Exception e) {
                Toast.makeText(this, "لنک نہیں کھل سکا", Toast.LENGTH_SHORT).show();
            }
        });

        btn = text("", 17, 0xFFFFFFFF);
        btn.setBackground(grad(C_ACC, C_ACC2, 16));
        btn.setPadding(dp(40), dp(13), dp(40), dp(13));
        btn.setOnClickListener(v -> {
            // Before the last page this advances and redraws; on the last page it ends the guide.
            if (idx < PAGES.length - 1) { idx++; draw(); }
            else finishGuide();
        });

        skip = text("چھوڑیں", 14, C_MUTED);
        skip.setPadding(dp(20), dp(18), dp(20), dp(6));
        skip.setOnClickListener(v -> finishGuide());

        root.addView(emoji);
        root.addView(title);
        root.addView(msg);
        root.addView(dots);
        root.addView(keyBtn, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bl.setMargins(0, dp(12), 0, 0);
        root.addView(btn, bl);
        root.addView(skip);

        setContentView(root);
        draw();
    }

    private void draw() {
        emoji.setText(PAGES[idx][0]);
        title.setText(PAGES[idx][1]);
        msg.setText(PAGES[idx][2]);
        StringBuilder d = new StringBuilder();
        // Builds one mark per page, filled for the current one. idx 1 of 3 gives "○  ●  ○" once
        // trim removes the trailing spaces.
        for (int i = 0; i < PAGES.length; i++) d.append(i == idx ? "●  " : "○  ");
        dots.setText(d.toString().trim());
        boolean last = (idx == PAGES.length - 1);
        btn.setText(last ? "شروع کریں" : "اگلا");
        // The key button shows only on the last page, and skip is hidden there because the main
        // button already ends the guide.
        keyBtn.setVisibility(last ? View.VISIBLE : View.GONE);
        skip.setVisibility(last ? View.GONE : View.VISIBLE);
    }

    private void finishGuide() {
        // Both flags are set before finish(), so whatever checks either one treats the guide as
        // done.
        Prefs.setIntroDone(this, true);
        Prefs.setOnboarded(this, true);
        finish();
    }
}
