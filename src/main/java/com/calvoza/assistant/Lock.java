/*
 * Guards the app behind a salted PIN and, on API 28 and above, a biometric prompt. setPin draws a
 * random salt, hex-encodes it and stores it through Prefs along with the SHA-256 hex of salt, ':'
 * and PIN; check recomputes that digest from the stored salt. checkNow decides whether to lay a
 * full-screen cover over the activity's content, and show builds that cover and wires PIN entry,
 * wrong-attempt counting and the biometric path to one unlock runnable. The static fields current
 * and lastUnlock are shared by every caller in the process, which keeps one cover at a time and a
 * 30-second grace after any unlock.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * App lock (PIN / biometric). Cover dikhta hai, PIN SHA-256 se match hota hai.
 */
final class Lock {

    private Lock() {
    }

    /**
     * Returns 64 lowercase hex characters: each of the 32 digest bytes goes through %02x, which
     * formats a negative byte as its unsigned value, so byte -1 becomes "ff". Any exception, such
     * as a failed algorithm or charset lookup, yields an empty string instead of throwing.
     */
    static String hash(String salt, String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The colon separates salt from PIN in the hashed text, so salt "ab" with PIN "12"
            // digests the bytes of "ab:12".
            byte[] d = md.digest((salt + ":" + pin).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Each call draws a fresh salt, so setting the same PIN twice stores two different hashes;
     * Prefs receives only the salt and the digest, not the PIN.
     */
    static void setPin(Context c, String pin) {
        // 12 random bytes become a 24-character hex salt through the same %02x loop that hash uses
        // for digests.
        byte[] s = new byte[12];
        new SecureRandom().nextBytes(s);
        StringBuilder sb = new StringBuilder();
        for (byte b : s) sb.append(String.format("%02x", b));
        String salt = sb.toString();
        Prefs.setLock(c, true, salt, hash(salt, pin));
    }

    /**
     * Turns the lock off and blanks salt and hash in a single Prefs write.
     */
    static void disable(Context c) {
        Prefs.setLock(c, false, "", "");
    }

    /**
     * Rehashes the candidate with the stored salt and compares hex strings, so any different PIN
     * or salt gives a mismatch; the cover trims input before calling this.
     */
    static boolean check(Context c, String pin) {
        return hash(Prefs.lockSalt(c), pin).equals(Prefs.lockHash(c));
    }

    /**
     * The cover while it is attached; show sets it and the unlock runnable clears it, and checkNow
     * reads it to avoid stacking a second cover.
     */
    private static View current;

    /**
     * Wall-clock millis of the last unlock; at 0 the difference in checkNow is huge, so the first
     * check after process start always passes the grace test.
     */
    private static long lastUnlock = 0;

    /** Lock on ho to cover dikhata hai. */
    static void checkNow(Activity a) {
        if (!Prefs.lockOn(a)) return;
        // A cover that has been detached from its parent, or that belongs to an earlier instance
        // of a recreated activity, no longer counts.
        if (current != null && current.getParent() != null && current.getContext() == a) return;
        // Unlock ke 30 second tak dobara cover nahi dikhao
        if (System.currentTimeMillis() - lastUnlock < 30_000L) return;
        // If unlocked at time t, a call at t+20 s gives a difference of 20000, below 30000, and
        // returns above; a call at t+31 s reaches here and builds the cover.
        show(a);
    }

    /**
     * Starts the grace window read by checkNow; the unlock runnable calls it before removing the
     * cover.
     */
    static void markUnlocked() {
        lastUnlock = System.currentTimeMillis();
    }

    /**
     * Converts dp to pixels with rounding, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private static int dp(Activity a, int v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the cover in code and adds it on top of android.R.id.content, so it must run on the
     * UI thread after the activity's content exists. Text, input and buttons stack in a centered
     * vertical column inside a full-screen FrameLayout.
     */
    private static void show(Activity a) {
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(UiKit.C_BG);
        root.setClickable(true); // tap neeche na jaye

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setPadding(dp(a, 32), 0, dp(a, 32), 0);

        TextView lock = new TextView(a);
        lock.setText("\uD83D\uDD12 \u0634\u06C1\u0632\u06CC\u0628 AI");
        lock.setTextSize(26);
        lock.setTextColor(0xFFFFFFFF);
        lock.setTypeface(Typeface.DEFAULT_BOLD);
        lock.setGravity(Gravity.CENTER);
        col.addView(lock);

        TextView hint = new TextView(a);
        hint.setText("PIN \u0644\u06A9\u06BE\u06CC\u06BA");
        hint.setTextSize(15);
        hint.setTextColor(UiKit.C_MUTED);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dp(a, 8), 0, dp(a, 16));
        col.addView(hint);

        EditText pin = new EditText(a);
        // Numeric keypad with the entry masked as a password.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setGravity(Gravity.CENTER);
        pin.setTextSize(28);
        pin.setTextColor(0xFFFFFFFF);
        pin.setLetterSpacing(0.3f);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(UiKit.C_SURF);
        pbg.setCornerRadius(dp(a, 16));
        pin.setBackground(pbg);
        pin.setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the field spans the column width.
        col.addView(pin, new LinearLayout.LayoutParams(-1, -2));

        TextView open = new TextView(a);
        open.setText("\u06A9\u06BE\u0648\u0644\u06CC\u06BA");
        open.setTextSize(17);
        open.setTextColor(0xFFFFFFFF);
        open.setGravity(Gravity.CENTER);
        GradientDrawable ob = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF6C63FF, 0xFF3BC9DB});
        ob.setCornerRadius(dp(a, 16));
        open.setBackground(ob);
        open.setPadding(0, dp(a, 13), 0, dp(a, 13));
        LinearLayout.LayoutParams obp = new LinearLayout.LayoutParams(-1, -2);
        obp.setMargins(0, dp(a, 14), 0, 0);
        col.addView(open, obp);

        TextView bio = new TextView(a);
        bio.setText("\u261D\uFE0F \u0627\u0646\u06AF\u0644\u06CC \u06A9\u0627 \u0646\u0634\u0627\u0646");
        bio.setTextSize(16);
        bio.setTextColor(0xFF3BC9DB);
        bio.setGravity(Gravity.CENTER);
        bio.setPadding(0, dp(a, 18), 0, 0);
        col.addView(bio);

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        ((ViewGroup) a.findViewById(android.R.id.content)).addView(root,
                new ViewGroup.LayoutParams(-1, -1));
        // Recorded before the listeners are wired, so a later checkNow sees this cover as
        // attached.
        current = root;

        // Shared by the PIN and biometric success paths: it starts the grace window, then detaches
        // the cover from whatever parent holds it and clears current.
        final Runnable unlock = () -> {
            markUnlocked();
            ((ViewGroup) root.getParent()).removeView(root);
            current = null;
        };
        // One-element array so the lambda can change the count; it belongs to this cover, so each
        // new cover starts again at zero.
        final int[] wrong = {0};
        View.OnClickListener tryPin = v -> {
            if (check(a, pin.getText().toString().trim())) {
                unlock.run();
            } else {
                // Only the exact count 2 triggers the capture, so the third and later misses on
                // the same cover do not repeat it.
                wrong[0]++;
                // doosre ghalat PIN par - agar intruder selfie on hai to photo kheench lo
                if (wrong[0] == 2 && Prefs.intruder(a)) {
                    CamShotActivity.intruder(a);
                }
                hint.setText("\u274C \u063A\u0644\u0637 PIN");
                hint.setTextColor(0xFFFF6B6B);
                // The hint keeps its error text and colour until the cover goes away; only the
                // field is emptied for the next try.
                pin.setText("");
            }
        };
        open.setOnClickListener(tryPin);
        // Any IME action, such as the keyboard's done key, runs the same attempt, and returning
        // true consumes the event.
        pin.setOnEditorActionListener((tv, actionId, e) -> {
            tryPin.onClick(tv);
            return true;
        });

        // BiometricPrompt exists from API 28, so older devices hide the option; newer ones open
        // the prompt at once and the label reopens it.
        if (Build.VERSION.SDK_INT >= 28) {
            bio.setOnClickListener(v -> bio(a, unlock));
            bio(a, unlock);
        } else {
            bio.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception while building or starting the prompt is swallowed, leaving PIN entry as the
     * way in. Only success is handled, so failed or cancelled biometrics leave the cover in place.
     */
    private static void bio(Activity a, Runnable ok) {
        try {
            BiometricPrompt bp = new BiometricPrompt.Builder(a).setTitle("\u0634\u06C1\u0632\u06CC\u0628 AI")
                    .setNegativeButton("PIN", a.getMainExecutor(), (d, w) -> {})
                    .build();
            bp.authenticate(new CancellationSignal(), a.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                            // Delivered on the main executor, so the unlock runnable can detach
                            // views directly.
                            ok.run();
                        }
                    });
        } catch (Exception ignored) {
        }
    }
}
