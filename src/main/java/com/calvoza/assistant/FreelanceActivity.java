/*
 * Builds a freelancing-help screen in code and turns each of five buttons into a prompt for
 * GenAI.ask, which runs on a background thread. onCreate lays out the skills and free-text fields,
 * the action buttons, a status line and a selectable output card. run(kind) reads both fields,
 * saves the skills under "fl_skills", picks the prompt and whether web grounding is used, and
 * posts the reply back on the UI thread. The latest reply is kept in last so that the copy and
 * share buttons act on it. onStart calls Lock.checkNow each time the screen becomes visible.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Freelancing assistant screen: gig ideas, market research for Fiverr/Upwork, full gig text,
 *  proposals and client replies. It gives plans and copy/paste text ONLY. */
public class FreelanceActivity extends Activity {
    private EditText skills, input;
    private TextView out, status;
    private LinearLayout body;
    /**
     * Holds the most recent reply or error text; it starts empty, so copy and share do nothing
     * until a first request finishes.
     */
    private String last = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        body = UiKit.screen(this, "💼 فری لانس مددگار");
        TextView intro = UiKit.text(this,
                "Fiverr، Upwork وغیرہ کے لیے گِگ، پروپوزل اور کلائنٹ کے جواب انگریزی میں تیار کریں۔ یہ صرف مدد ہے، کمائی کی کوئی ضمانت نہیں۔",
                13, UiKit.C_MUTED);
        intro.setPadding(0, 0, 0, UiKit.dp(this, 8)); body.addView(intro);

        skills = UiKit.field(this, "میری مہارتیں (مثلاً Excel، HR/Payroll، Python، AI ایپ)", true);
        skills.setMinLines(2);
        // Restores the skills saved by an earlier run, and falls back to a sample list only when
        // no "fl_skills" value has been stored yet.
        skills.setText(Prefs.sp(this).getString("fl_skills",
                "Excel, HR and payroll reports, Python automation, AI voice assistant apps"));
        body.addView(UiKit.text(this, "آپ کی مہارتیں", 13, UiKit.C_MUTED)); body.addView(skills);

        input = UiKit.field(this, "یہاں سروس کا نام، جاب کا متن یا کلائنٹ کا پیغام پیسٹ کریں", true);
        input.setMinLines(4);
        body.addView(UiKit.text(this, "متن (ضرورت کے مطابق)", 13, UiKit.C_MUTED)); body.addView(input);

        // Each button passes its index to run: 0 ideas, 1 market research, 2 gig text, 3 proposal,
        // 4 client reply; the index chooses the prompt branch.
        body.addView(UiKit.button(this, "💡 میرے لیے بِکنے والے گِگ آئیڈیاز (انٹرنیٹ سے تازہ)", v -> run(0)));
        body.addView(UiKit.button(this, "🔎 اس سروس کا مارکیٹ جائزہ (قیمتیں، مقابلہ، کی ورڈز)", v -> run(1)));
        body.addView(UiKit.button(this, "✍️ اس سروس کا مکمل گِگ لکھیں (ٹائٹل، تفصیل، پیکجز)", v -> run(2)));
        body.addView(UiKit.button(this, "📨 اس جاب کے لیے پروپوزل لکھیں", v -> run(3)));
        body.addView(UiKit.button(this, "💬 کلائنٹ کے پیغام کا جواب تیار کریں", v -> run(4)));

        status = UiKit.text(this, "", 14, 0xFFF59F00); body.addView(status);
        LinearLayout card = UiKit.card(this);
        out = UiKit.text(this, "جواب یہاں آئے گا", 15, UiKit.C_TEXT);
        out.setTextIsSelectable(true); out.setLineSpacing(0, 1.25f); card.addView(out);
        body.addView(card);

        LinearLayout br = new LinearLayout(this);
        // Both buttons read last at click time, so they act on whichever reply arrived most
        // recently and ignore clicks before any reply exists.
        TextView copy = UiKit.button(this, "📋 کاپی", v -> { if (!last.isEmpty()) UiKit.copy(this, last); });
        TextView shareB = UiKit.button(this, "📤 شیئر", v -> { if (!last.isEmpty()) UiKit.share(this, last); });
        br.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        br.addView(shareB, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body.addView(br);
    }

    @Override protected void onStart() { super.onStart(); Lock.checkNow(this); }

    private void run(int kind) {
        String ctx = skills.getText().toString().trim();
        String txt = input.getText().toString().trim();
        // Skills are saved before the empty-input check, so even a rejected click keeps the edited
        // skills; an empty skills field is stored as an empty string.
        Prefs.sp(this).edit().putString("fl_skills", ctx).apply();
        // Only kind 0 works from skills alone; kinds 1 to 4 embed the pasted text, so they stop
        // here with a hint and leave the previous output untouched.
        if (kind >= 1 && txt.isEmpty()) {
            status.setText("پہلے اوپر والے خانے میں سروس / جاب / پیغام لکھیں۔");
            return;
        }
        String sys = "You are a practical freelancing coach. Be accurate and concise; never promise earnings.";
        String prompt;
        // only the idea and market-research requests use live web information
        boolean grounded = true;
        switch (kind) {
            case 0:
                prompt = "I live in Pakistan. My skills: " + ctx
                        + ". Using CURRENT information from the web, suggest 8 specific freelance gigs I could sell on Fiverr/Upwork."
                        + " For each: gig idea, who buys it, typical price range in USD, competition level (low/medium/high), and the first 3 steps to start."
                        + " Be honest about difficulty and do not promise income. Format with short headings. Add a one-line summary in Urdu at the end.";
                break;
            case 1:
                prompt = "Do market research for this freelance service: \"" + txt + "\" on Fiverr and Upwork, using CURRENT web information."
                        + " Give: typical price tiers, what top sellers include in their gigs, 15 search keywords/tags, common buyer complaints,"
                        + " and 3 ways a new seller from Pakistan can stand out. Be honest and concrete. End with a short Urdu summary.";
                break;
            case 2:
                prompt = "Write a complete Fiverr gig for this service: \"" + txt + "\" for a seller with these skills: " + ctx + "."
                        + " Provide: gig title (max 80 chars, starts with 'I will'), 5 search tags, a persuasive description (150-250 words, no false claims),"
                        + " 3 packages (Basic/Standard/Premium) with name, deliverables and suggested USD price, 5 FAQs, and 3 questions to ask the buyer."
                        + " English text, then a 2-line Urdu note.";
                grounded = false;
                break;
            case 3:
                prompt = "Write a short, specific, non-generic proposal (max 150 words) for this job post, as a freelancer with these skills: " + ctx
                        + ". Start by addressing the client's actual need, mention one relevant approach, ask one smart question,"
                        + " and end with a clear next step. Do not invent past clients or fake portfolio claims.\n\nJOB POST:\n" + txt;
                grounded = false;
                break;
            // The default branch serves kind 4 and any other index; like cases 2 and 3 it turns
            // grounding off.
            default:
                prompt = "A client sent me this message on a freelance platform. Write a polite, professional reply in English (max 120 words),"
                        + " and below it give a 2-line Urdu summary of what the client wants and what I replied. Do not make promises I cannot keep.\n\nCLIENT MESSAGE:\n" + txt;
                grounded = false;
        }
        status.setText("⏳ تیار ہو رہا ہے…"); out.setText("");
        // Copies grounded into an effectively final local, because the lambda below cannot capture
        // a variable that is reassigned.
        boolean g = grounded;
        new Thread(() -> {
            String r;
            // The call blocks the worker thread; any exception becomes the shown text with an Urdu
            // error prefix, so last may hold an error message that copy and share will pass on.
            try { r = GenAI.ask(this, sys, prompt, g, null, null); }
            catch (Exception e) { r = "خرابی: " + e.getMessage(); }
            String fr = r;
            // Views are touched only on the UI thread, and last, out and status are set in one
            // runnable so the card and the copy button stay in step.
            runOnUiThread(() -> { last = fr; out.setText(fr); status.setText(""); });
        }).start();
    }
}
