/*
 * Builds the main screen entirely in code: a top bar, a chat column covered by a greeting overlay
 * while empty, hidden confirmation and voice-note bars, an attachment strip, an input row, and a
 * slide-out drawer over a dimming scrim. While started, the activity registers as
 * AssistantService.ui, so the service pushes messages, state text and confirmation requests back
 * through onMsg, onState and onConfirm. User input goes the other way, through
 * AssistantService.inst. Chats are read from ChatStore and redrawn by loadChat. Slow work such as
 * reading attachments, searching chats, backups, export and update checks runs on plain threads
 * and returns through runOnUiThread.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

// Main screen: chat bubbles + slide-out history drawer
public class MainActivity extends Activity implements AssistantService.Ui {

    /**
     * View references filled in by onCreate and buildDrawer. status and dStatus show the same
     * state text in the top bar and the drawer header, and powerBtn and drawerPower both call
     * toggleService.
     */
    private ScrollView scroll; private LinearLayout chat, hero; private TextView status, powerBtn, dStatus, actionBtn, drawerPower, confirmDesc;
    private HorizontalScrollView attachScroll; private LinearLayout attachStrip;
    /**
     * pulse scales orb between 1.0 and 1.12. It is created in onCreate, started in onStart and
     * cancelled in onStop, so it only runs while the screen is visible.
     */
    private EditText input; private ValueAnimator pulse; private View orb, confirmBar;
    // ── voice-note compose bar (hold the mic) ──
    private LinearLayout vnBar; private TextView vnText; private SpeechRecognizer vnRec;
    /**
     * vnOn gates the whole voice-note loop. Every listener callback and vnListen returns early or
     * stops rescheduling once it is false, which is how endVoiceNote halts the restart cycle.
     */
    private boolean vnOn = false;
    /**
     * vnSegs holds the finished recognition segments joined so far. vnPartial holds the live
     * partial text of the segment still being spoken; it is shown after them but not yet
     * committed.
     */
    private final StringBuilder vnSegs = new StringBuilder(); private String vnPartial = "";
    /**
     * Main-looper handler used only for voice-note restarts, so endVoiceNote can drop every
     * pending restart with a single removeCallbacksAndMessages(null) call.
     */
    private final android.os.Handler vnHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private final RecognitionListener vnListener = new RecognitionListener() {
        // A partial result replaces vnPartial rather than being appended, because each partial
        // carries the whole segment heard so far. Example: partials 'aaj' then 'aaj mausam' leave
        // vnPartial as 'aaj mausam', not both joined.
        public void onPartialResults(Bundle b){ java.util.ArrayList<String> p = b==null?null:b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(p!=null&&!p.isEmpty()){ vnPartial=p.get(0); vnShow(); } }
        // The final result is merged into vnSegs through SegJoin.join and the partial is cleared,
        // so the text is counted only once. While the note is still on, listening restarts after
        // 200 ms. This keeps capture going across pauses; without the restart, recording would end
        // at the first silence.
        public void onResults(Bundle b){ java.util.ArrayList<String> p = b==null?null:b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(p!=null&&!p.isEmpty()){ String m=SegJoin.join(vnSegs.toString(),p.get(0)); vnSegs.setLength(0); vnSegs.append(m); } vnPartial=""; vnShow(); if(vnOn) vnHandler.postDelayed(()->vnListen(), 200); }
        // Missing mic permission ends the note without sending. Network errors show a notice and
        // retry after 2500 ms. Busy or client errors destroy the recognizer so that vnListen
        // builds a fresh one. Every other error, such as no match after a pause, restarts after
        // 450 ms, so silence never ends the note by itself. Errors that arrive after vnOn is false
        // are ignored.
        public void onError(int e){ if(!vnOn) return; if(e==SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS){ Toast.makeText(MainActivity.this,"مائیک کی اجازت نہیں ہے",Toast.LENGTH_LONG).show(); endVoiceNote(false); return; } if(e==SpeechRecognizer.ERROR_NETWORK||e==SpeechRecognizer.ERROR_NETWORK_TIMEOUT){ vnText.setText("📶 نیٹ سست ہے — دوبارہ کوشش کر رہا ہوں…"); vnHandler.postDelayed(()->vnListen(), 2500); return; } if(e==SpeechRecognizer.ERROR_RECOGNIZER_BUSY||e==SpeechRecognizer.ERROR_CLIENT){ try{ if(vnRec!=null) vnRec.destroy(); }catch(Exception ig){} vnRec=null; } vnHandler.postDelayed(()->vnListen(), 450); }
        // The remaining callbacks are empty; the bar reacts only to results and errors.
        public void onReadyForSpeech(Bundle p){} public void onBeginningOfSpeech(){} public void onRmsChanged(float r){} public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){} public void onEvent(int t, Bundle p){}
    };
    /**
     * drawerOpen tracks the target state of the slide animation, not its progress. closeDrawer and
     * onBackPressed both read it.
     */
    private LinearLayout drawer, drawerChats; private View scrim; private boolean drawerOpen = false;
    /**
     * Dark palette as ARGB ints, shared by every drawable built below. In refresh, C_GREEN versus
     * C_GREY also marks running versus stopped.
     */
    static final int C_BG=0xFF0A0E1A,C_SURF=0xFF141B30,C_SURF2=0xFF1C2542,C_LINE=0xFF26305A,C_ACC=0xFF6C63FF,C_ACC2=0xFF3BC9DB,
        C_TEXT=0xFFEAF0FF,C_MUTED=0xFF8A94B8,C_GREEN=0xFF2EE6A6,C_RED=0xFFFF6B6B, C_GREY=0xFF5C6784;
    /**
     * picked holds attachment URIs waiting to be sent; sendTyped clears it when a message goes
     * out. camUri holds the MediaStore row made by openCamera until onActivityResult keeps or
     * deletes it. msgCount counts the views added to chat and decides whether the hero overlay
     * shows.
     */
    private final List<Uri> picked = new ArrayList<>(); private static final int REQ_PICK=11, REQ_CAM=12, REQ_BACKUP=13; private int msgCount=0; private Uri camUri;

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(12) gives round(33.0) = 33 px.
     */
    private int dp(int v){ return Math.round(v*getResources().getDisplayMetrics().density); }
    /**
     * Solid rounded rectangle; the radius is given in dp.
     */
    private GradientDrawable shape(int c,int r){ GradientDrawable g=new GradientDrawable(); g.setColor(c); g.setCornerRadius(dp(r)); return g; }
    /**
     * Two-colour gradient from top-left to bottom-right, drawn as an oval or a rounded rectangle.
     * r is ignored when oval is true.
     */
    private GradientDrawable grad(int a,int b,int r,boolean oval){ GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{a,b}); if(oval)g.setShape(GradientDrawable.OVAL);else g.setCornerRadius(dp(r)); return g; }
    private TextView text(String s,int sp,int c){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); return t; }
    /**
     * Square TextView sizeDp on each side with centred text, used for the round icon buttons.
     */
    private TextView circle(String s,int sizeDp,int sp,Drawable bg){ TextView t=text(s,sp,0xFFFFFFFF); t.setGravity(Gravity.CENTER); t.setBackground(bg); t.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp),dp(sizeDp))); return t; }
    private GradientDrawable ovalOf(int c){ GradientDrawable g=new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(c); return g; }
    /**
     * The white mask keeps the ripple inside the view bounds. Passing 0 as onColor gives a
     * transparent resting background that only shows the press highlight.
     */
    private Drawable ripple(int onColor){ GradientDrawable c=new GradientDrawable(); c.setColor(onColor); GradientDrawable m=new GradientDrawable(); m.setColor(0xFFFFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF),c,m); }

    /**
     * Drawer entry that closes the drawer before running its action, so any new activity or dialog
     * appears over a closed drawer.
     */
    private TextView drawerRow(String label, View.OnClickListener click){
        TextView t=text(label,16,C_TEXT); t.setPadding(dp(20),dp(13),dp(20),dp(13)); t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END); t.setBackground(ripple(0));
        t.setOnClickListener(v->{ closeDrawer(); click.onClick(v); }); return t; }

    /**
     * Builds every view by hand. The order of addView calls on col sets the top-to-bottom order on
     * screen, and the scrim and drawer are added to root last so they draw above the column.
     */
    @Override protected void onCreate(Bundle b){ super.onCreate(b);
        // Only the saved URI strings are kept here. onStart turns them back into picked entries
        // once, after the views exist.
        if (b!=null) savedPicked = b.getStringArrayList("picked");
        // The camera's prepared row outlives a recreation while the camera app is in front.
        if (b!=null) camUri = b.getParcelable("camUri");
        getWindow().setStatusBarColor(C_BG); getWindow().setNavigationBarColor(C_BG);
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(C_BG);

        // ── main column: top bar | chat + hero | confirm | voice note | attach | input ──
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // Throughout the layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        root.addView(col, new FrameLayout.LayoutParams(-1,-1));

        // top bar
        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL); top.setPadding(dp(10),dp(8),dp(10),dp(8));
        TextView ham = circle("☰", 42, 20, ripple(0)); ham.setOnClickListener(v->openDrawer());
        top.addView(ham);
        LinearLayout tbox = new LinearLayout(this); tbox.setOrientation(LinearLayout.VERTICAL); tbox.setPadding(dp(10),0,dp(10),0);
        TextView title = text("نوید AI",19,C_TEXT); title.setTypeface(Typeface.DEFAULT_BOLD);
        status = text("بند ہے",12,C_MUTED); status.setSingleLine(true); status.setEllipsize(android.text.TextUtils.TruncateAt.END);
        tbox.addView(title); tbox.addView(status);
        // Zero width with weight 1 lets the title block take all the space between the two round
        // buttons.
        top.addView(tbox, new LinearLayout.LayoutParams(0,-2,1));
        // refresh redraws powerBtn's icon and colour from the service's running flag.
        powerBtn = circle("▶", 42, 18, ovalOf(C_GREY)); powerBtn.setOnClickListener(v->toggleService()); top.addView(powerBtn);
        col.addView(top);

        // ── center area: chat list stacked under the hero overlay ──
        FrameLayout center = new FrameLayout(this);
        scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        chat = new LinearLayout(this); chat.setOrientation(LinearLayout.VERTICAL); chat.setPadding(dp(12),dp(6),dp(12),dp(10));
        // The chat column sits inside a ScrollView so bubbles can grow past the screen; addBubble
        // scrolls it to the bottom after each add.
        scroll.addView(chat); center.addView(scroll, new FrameLayout.LayoutParams(-1,-1));
        // hero overlay (orb, greeting and suggestion chips while the chat is empty)
        hero = new LinearLayout(this); hero.setOrientation(LinearLayout.VERTICAL); hero.setGravity(Gravity.CENTER); hero.setPadding(dp(20),0,dp(20),dp(10));
        // refresh redraws the orb's gradient in grey when the assistant is stopped; pulse scales
        // this view.
        orb = new View(this); orb.setBackground(grad(C_ACC,C_ACC2,0,true));
        hero.addView(orb, new LinearLayout.LayoutParams(dp(92),dp(92)));
        TextView hi = text("السلام علیکم نوید",22,C_TEXT); hi.setTypeface(Typeface.DEFAULT_BOLD); hi.setGravity(Gravity.CENTER); hi.setPadding(0,dp(22),0,dp(4));
        hero.addView(hi);
        TextView sub = text("بولیں یا لکھیں، میں آپ کا فون سنبھالتا ہوں",14,C_MUTED); sub.setGravity(Gravity.CENTER); sub.setPadding(0,0,0,dp(18));
        hero.addView(sub);
        // suggestion chips (2 per row); a "~" prefix only prefills the input
        String[][] sugg = {
            {"🎵 یوٹیوب پر گانا لگاؤ","~یوٹیوب پر یہ گانا لگاؤ: "},{"📍 میں کہاں ہوں؟","میں اس وقت کہاں ہوں؟"},
            {"☀️ آج کا موسم","آج موسم کیسا ہے؟"},{"🔋 بیٹری کتنی ہے؟","فون کی بیٹری کتنی ہے؟"},
            {"📰 تازہ خبریں","آج کی تازہ خبریں بتاؤ"},{"🔦 ٹارچ جلاؤ","ٹارچ جلاؤ"}};
        // Three rows of two chips walk sugg in order: row r, column i reads sugg[r*2+i], so row 1
        // shows entries 2 and 3. Adding suggestions means changing both the array and this loop
        // bound.
        for(int r=0;r<3;r++){
            LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
            for(int i=0;i<2;i++){ final String[] s=sugg[r*2+i]; TextView chip=text(s[0],14,C_TEXT); chip.setGravity(Gravity.CENTER);
                chip.setPadding(dp(12),dp(10),dp(12),dp(10)); GradientDrawable cd=shape(C_SURF,18); cd.setStroke(dp(1),C_LINE); chip.setBackground(cd);
                // A '~' prefix means prefill rather than send. The marker is cut off, the rest
                // goes into the input, and the cursor moves to the end so the user can finish the
                // sentence. Any other chip is sent at once through sendText, which needs the
                // service to be running.
                chip.setOnClickListener(v->{ if(s[1].startsWith("~")){ input.setText(s[1].substring(1)); input.requestFocus(); input.setSelection(input.getText().length()); } else sendText(s[1]); });
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); row.addView(chip,lp); }
            hero.addView(row,new LinearLayout.LayoutParams(-1,-2)); }
        // Added after the scroll view so the hero draws on top; updateHero hides it once any
        // message exists.
        center.addView(hero, new FrameLayout.LayoutParams(-1,-1));
        // Zero height with weight 1 gives the centre all the space left over by the bars, so the
        // hidden bars can appear below it without pushing the top bar off screen.
        col.addView(center, new LinearLayout.LayoutParams(-1,0,1));

        // confirm bar (hidden)
        LinearLayout cbar = new LinearLayout(this); cbar.setOrientation(LinearLayout.VERTICAL);
        { GradientDrawable cbBg=shape(0xFF3A2D12,16); cbBg.setStroke(dp(1),0xFF7A5C1E); cbar.setBackground(cbBg); }
        cbar.setPadding(dp(14),dp(10),dp(14),dp(10));
        // onConfirm fills confirmDesc with the description of the pending action.
        confirmDesc = text("",16,0xFFFFFFFF); cbar.addView(confirmDesc);
        LinearLayout crow = new LinearLayout(this); crow.setOrientation(LinearLayout.HORIZONTAL);
        // The yes and no listeners are attached after setContentView at the end of onCreate; both
        // call answer.
        TextView yes = text("✅ ہاں، کر دو",15,0xFFFFFFFF); yes.setGravity(Gravity.CENTER); yes.setBackground(shape(0xFF2F9E44,14)); yes.setPadding(0,dp(10),0,dp(10));
        TextView no = text("❌ نہیں",15,0xFFFFFFFF); no.setGravity(Gravity.CENTER); no.setBackground(shape(0xFFC92A2A,14)); no.setPadding(0,dp(10),0,dp(10));
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0,-2,1); lp1.setMargins(0,dp(8),dp(4),0);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0,-2,1); lp2.setMargins(dp(4),dp(8),0,0);
        crow.addView(yes,lp1); crow.addView(no,lp2); cbar.addView(crow);
        // Hidden until onConfirm runs. answer, onMsg for a user message, newChat and openChat hide
        // it again.
        confirmBar = cbar; cbar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(-1,-2); lpc.setMargins(dp(12),dp(4),dp(12),dp(4));
        col.addView(cbar, lpc);

        // voice-note compose bar (hidden) — hold 🎤 to record
        LinearLayout vbar = new LinearLayout(this); vbar.setOrientation(LinearLayout.VERTICAL);
        { GradientDrawable vbBg=shape(0xFF12233D,16); vbBg.setStroke(dp(1),C_ACC); vbar.setBackground(vbBg); }
        vbar.setPadding(dp(14),dp(10),dp(14),dp(10));
        vbar.addView(text("🎙️ وائس نوٹ — بولیں… مکمل ہو تو بھیج دیں",14,C_ACC));
        // vnText shows the joined segments plus the live partial, or an ellipsis when nothing has
        // been heard yet.
        vnText = text("…",16,0xFFFFFFFF); vnText.setPadding(0,dp(6),0,0); vbar.addView(vnText);
        LinearLayout vrow = new LinearLayout(this); vrow.setOrientation(LinearLayout.HORIZONTAL);
        TextView vnSend = text("➤ بھیج دیں",15,0xFFFFFFFF); vnSend.setGravity(Gravity.CENTER); vnSend.setBackground(shape(0xFF2F9E44,14)); vnSend.setPadding(0,dp(10),0,dp(10));
        // Send and cancel both go through endVoiceNote, which also resumes the assistant's own
        // listener.
        vnSend.setOnClickListener(v->endVoiceNote(true));
        TextView vnCancel = text("✖ بند",15,0xFFFFFFFF); vnCancel.setGravity(Gravity.CENTER); vnCancel.setBackground(shape(0xFFC92A2A,14)); vnCancel.setPadding(0,dp(10),0,dp(10));
        vnCancel.setOnClickListener(v->endVoiceNote(false));
        LinearLayout.LayoutParams vlp1 = new LinearLayout.LayoutParams(0,-2,1); vlp1.setMargins(0,dp(8),dp(4),0);
        LinearLayout.LayoutParams vlp2 = new LinearLayout.LayoutParams(0,-2,1); vlp2.setMargins(dp(4),dp(8),0,0);
        vrow.addView(vnSend,vlp1); vrow.addView(vnCancel,vlp2); vbar.addView(vrow);
        vnBar = vbar; vbar.setVisibility(View.GONE);
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(-1,-2); lpv.setMargins(dp(12),dp(4),dp(12),dp(4));
        col.addView(vbar, lpv);

        // attachment chips bar (hidden until something is picked)
        attachScroll = new HorizontalScrollView(this); attachScroll.setHorizontalScrollBarEnabled(false);
        attachStrip = new LinearLayout(this); attachStrip.setOrientation(LinearLayout.HORIZONTAL);
        // Stays hidden while picked is empty; refreshAttach switches it on and off.
        attachScroll.addView(attachStrip); attachScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams as_lp = new LinearLayout.LayoutParams(-1,-2); as_lp.setMargins(dp(12),0,dp(12),dp(4));
        col.addView(attachScroll, as_lp);

        // input row (+ attach · text · Live · 🎤/➤)
        LinearLayout inCard = new LinearLayout(this); inCard.setOrientation(LinearLayout.HORIZONTAL); inCard.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable ic = shape(C_SURF,28); ic.setStroke(dp(1),C_LINE); inCard.setBackground(ic); inCard.setPadding(dp(6),dp(5),dp(6),dp(5));
        // Despite its variable name, this is the '+' attach button: it opens the attachment menu
        // and does not send.
        TextView send = circle("+", 40, 24, ovalOf(C_SURF2)); send.setOnClickListener(v->showAttachMenu());
        input = new EditText(this); input.setHint("لکھیں یا بولیں…"); input.setHintTextColor(C_MUTED); input.setTextColor(C_TEXT); input.setTextSize(16);
        // IME_ACTION_SEND gives the keyboard a send key, handled by the editor-action listener set
        // later in onCreate.
        input.setBackground(null); input.setMaxLines(5); input.setImeOptions(EditorInfo.IME_ACTION_SEND); input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setPadding(dp(10),dp(8),dp(10),dp(8));
        actionBtn = circle("🎤", 44, 20, grad(C_ACC,C_ACC2,0,true));
        // A tap either sends, when there is text or an attachment, or asks the service to listen
        // for a spoken command; onAction decides which.
        actionBtn.setOnClickListener(v->onAction());
        // Returning true consumes the long press, so the click listener does not also fire when
        // the finger lifts.
        actionBtn.setOnLongClickListener(v->{ startVoiceNote(); return true; });   // hold 🎤 = hands-free voice note
        TextView liveBtn = text("🎙️ Live",13,0xFFFFFFFF); liveBtn.setTypeface(Typeface.DEFAULT_BOLD); liveBtn.setGravity(Gravity.CENTER);
        { GradientDrawable lg=grad(C_ACC,C_ACC2,20,false); liveBtn.setBackground(lg); }
        liveBtn.setPadding(dp(12),dp(10),dp(12),dp(10));
        // Live talk opens its own activity and does not go through the assistant service.
        liveBtn.setOnClickListener(v->startActivity(new Intent(this, LiveTalkActivity.class)));
        inCard.addView(send); inCard.addView(input, new LinearLayout.LayoutParams(0,-2,1));
        LinearLayout.LayoutParams lwp=new LinearLayout.LayoutParams(-2,-2); lwp.setMargins(dp(4),0,dp(4),0);
        inCard.addView(liveBtn,lwp);
        inCard.addView(actionBtn);
        LinearLayout.LayoutParams inp = new LinearLayout.LayoutParams(-1,-2); inp.setMargins(dp(10),dp(2),dp(10),dp(10));
        col.addView(inCard, inp);

        // ── drawer scrim + slide-out history ──
        scrim = new View(this); scrim.setBackgroundColor(0x99000000); scrim.setAlpha(0f); scrim.setVisibility(View.GONE);
        // Tapping the dimmed area outside the drawer closes it.
        scrim.setOnClickListener(v->closeDrawer());
        root.addView(scrim, new FrameLayout.LayoutParams(-1,-1));
        drawer = new LinearLayout(this); drawer.setOrientation(LinearLayout.VERTICAL); drawer.setBackgroundColor(C_SURF);
        // buildDrawer fills the drawer created on the line above, so the two steps must stay in
        // this order.
        buildDrawer();
        // The drawer is 300 dp wide. Parking it at -310 dp puts its full width plus a small margin
        // off screen.
        FrameLayout.LayoutParams dlp = new FrameLayout.LayoutParams(dp(300),-1);
        root.addView(drawer, dlp);
        // closeDrawer uses the same -310 dp offset, so both must change together if the width
        // changes.
        drawer.setTranslationX(-dp(310));   // start off-screen

        // Content is set only after the whole tree is built, so the first frame already has every
        // view.
        setContentView(root);

        // Any editor action sends, not only the send key; returning true stops the default
        // handling.
        input.setOnEditorActionListener((tv,id,e)->{ sendTyped(); return true; });
        // Each edit recomputes the action button, so it switches between mic and send as text
        // appears or is cleared.
        input.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int c,int n){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){ updateAction(); }});
        yes.setOnClickListener(v->answer(true)); no.setOnClickListener(v->answer(false));
        // Scale runs from 1.0 to 1.12 over 1400 ms and reverses forever; onStart starts it, not
        // this code.
        pulse = ValueAnimator.ofFloat(1f,1.12f); pulse.setDuration(1400); pulse.setRepeatCount(ValueAnimator.INFINITE); pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.addUpdateListener(a->{ float s=(float)a.getAnimatedValue(); orb.setScaleX(s); orb.setScaleY(s); });
    }

    // ── build the slide-out history drawer ──
    private void buildDrawer(){
        // Drawer header holding the title and dStatus; onState and refresh update dStatus along
        // with the top-bar status.
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.VERTICAL); head.setPadding(dp(20),dp(40),dp(20),dp(16));
        head.setBackground(grad(0xFF2A2470,0xFF0F6F82,0,false));
        TextView dTitle=text("🤖 نوید AI",22,0xFFFFFFFF); dTitle.setTypeface(Typeface.DEFAULT_BOLD);
        dStatus=text("بند ہے",13,0xCCFFFFFF);
        head.addView(dTitle); head.addView(dStatus);
        drawer.addView(head, new LinearLayout.LayoutParams(-1,-2));
        ScrollView ds=new ScrollView(this);
        LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(0,dp(6),0,dp(20));
        ds.addView(list);
        // Weight 1 lets the scrolling list fill the whole drawer height below the header.
        drawer.addView(ds, new LinearLayout.LayoutParams(-1,0,1));
        list.addView(drawerRow("🏠  ہوم (نماز، قرآن، سب فیچر)", v->startActivity(new Intent(this, HomeActivity.class))));
        list.addView(drawerRow("➕  نئی گفتگو", v->newChat()));
        // Kept in drawerPower so that refresh can switch its label between start and stop.
        drawerPower=drawerRow("🎙️  اسسٹنٹ شروع کریں", v->toggleService()); list.addView(drawerPower);
        TextView recent=text("حالیہ گفتگوئیں",12,C_MUTED); recent.setPadding(dp(20),dp(14),dp(20),dp(4));
        list.addView(recent);
        // chatSearch is assigned here; rebuildDrawerChats treats a null field as an empty query.
        chatSearch=new EditText(this); chatSearch.setHint("🔍 گفتگو تلاش کریں"); chatSearch.setTextSize(14); chatSearch.setTextColor(C_TEXT); chatSearch.setHintTextColor(C_MUTED);
        chatSearch.setSingleLine(true); chatSearch.setBackgroundColor(0); chatSearch.setPadding(dp(20),dp(2),dp(20),dp(6));
        // Every keystroke rebuilds the chat list and raises the search generation, which voids the
        // results of any body scan still running.
        chatSearch.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int c,int n){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){ rebuildDrawerChats(); }});
        list.addView(chatSearch);
        drawerChats=new LinearLayout(this); drawerChats.setOrientation(LinearLayout.VERTICAL);
        list.addView(drawerChats);
        View divider=new View(this); divider.setBackgroundColor(C_LINE);
        LinearLayout.LayoutParams dvp=new LinearLayout.LayoutParams(-1,dp(1)); dvp.setMargins(dp(16),dp(10),dp(16),dp(10));
        list.addView(divider, dvp);
        list.addView(drawerRow("🎙️  Live Talk (Gemini 4 Live — seedhi awaz ki guftagu)", v->startActivity(new Intent(this, LiveTalkActivity.class))));
        // Khata tabs are chosen by index through the 'tab' extra. Here 0, 3 and 4 open different
        // sections of the same activity.
        list.addView(drawerRow("📒  کھاتہ (روزمرہ ریکارڈ اور ادھار)", v->openKhata(0)));
        list.addView(drawerRow("📝  فہرستیں اور نوٹ (آواز سے بھی)", v->startActivity(new Intent(this, ListsActivity.class))));
        list.addView(drawerRow("🕌  نماز ٹریکر (streak)", v->startActivity(new Intent(this, NamazTrackerActivity.class))));
        list.addView(drawerRow("🌙  رمضان موڈ (سحری/افطار)", v->startActivity(new Intent(this, RamzanActivity.class))));
        list.addView(drawerRow("📖  ختمِ قرآن پلان", v->startActivity(new Intent(this, KhatamActivity.class))));
        list.addView(drawerRow("📤  گفتگو برآمد (chat export)", v->exportChats()));
        list.addView(drawerRow("⏰  یاد دہانیاں", v->openKhata(3)));
        list.addView(drawerRow("📋  ایپ نے کیا کیا", v->openKhata(4)));
        list.addView(drawerRow("🕌  نماز کے اوقات", v->startActivity(new Intent(this, PrayerActivity.class))));
        list.addView(drawerRow("📖  قرآن (اردو ترجمہ)", v->startActivity(new Intent(this, QuranActivity.class))));
        list.addView(drawerRow("📚  احادیث", v->startActivity(new Intent(this, HadithActivity.class))));
        list.addView(drawerRow("🧰  اوزار (PDF، ٹرانسفر، ترجمہ…)", v->startActivity(new Intent(this, ToolsActivity.class))));
        list.addView(drawerRow("💼  فری لانس مددگار", v->startActivity(new Intent(this, FreelanceActivity.class))));
        list.addView(drawerRow("🔑  اجازتیں", v->showWizard()));
        list.addView(drawerRow("⚙️  ترتیبات", v->showSettings()));
        list.addView(drawerRow("🩺  سسٹم چیک (کیا چل رہا ہے، کیا نہیں)", v->showDiag()));
        list.addView(drawerRow("🧠  جو میں نے یاد رکھا", v->showMemory()));
        list.addView(drawerRow("✨  میں کیا کیا کر سکتا ہوں", v->showCapabilities()));
        // The title shows appVersion, which falls back to a fixed string when the package has no
        // version name.
        list.addView(drawerRow("ℹ️  ایپ کے بارے میں", v->new AlertDialog.Builder(this)
            .setTitle("نوید AI — ورژن " + appVersion())
            .setMessage("آپ کا اپنا آواز والا اسسٹنٹ۔ بنانے والے: نوید ٹیم۔\n\nنام لے کر، تیرتے 🎤 بٹن سے، Volume Up دیر تک دبا کر یا نوٹیفکیشن کے بٹن سے جگائیں۔")
            .setPositiveButton("ٹھیک", null).show()));
        list.addView(drawerRow("📤  ایپ share کریں", v->shareApp()));
        list.addView(drawerRow("💬  WhatsApp چینل", v->openUrl("https://channel.example/naveed-ai")));
    }

    /**
     * c is a chat entry from ChatStore.list: c[0] is the id and c[1] the title. The current chat
     * gets a different icon and the accent colour, and a long press asks before deleting.
     */
    private void addChatRow(String[] c, String cur) {
        final String id = c[0];
        TextView row = drawerRow((id.equals(cur)?"💬  ":"🗨️  ")+c[1], v->openChat(id));
        row.setOnLongClickListener(v->{ confirmDeleteChat(id, c[1]); return true; });
        row.setTextSize(15); row.setTextColor(id.equals(cur)?C_ACC2:C_TEXT);
        drawerChats.addView(row);
    }
    /**
     * chatSearch is the drawer's search box. chatSearchGen counts rebuilds, so late background
     * results can tell that they are out of date.
     */
    private EditText chatSearch;
    private int chatSearchGen = 0;
    // Title matches are shown at once, then a background scan of message bodies adds
    // more chats. The generation counter discards stale results while the user types.
    private void rebuildDrawerChats() {
        // Clears rows from any earlier rebuild. Rows from a scan that is still running are blocked
        // by the generation check, not by this clear.
        drawerChats.removeAllViews();
        // Pre-increment gives this call a unique number. A later call raises the field, so this
        // call's worker then sees gen != chatSearchGen.
        final int gen = ++chatSearchGen;
        // The query is trimmed and lower-cased with Locale.ROOT, the same way titles and bodies
        // are lower-cased, so matching does not depend on the device language.
        String qs = chatSearch == null ? "" : chatSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        // The chat list is read once on the UI thread and then shared with the worker, which only
        // reads it.
        final java.util.List<String[]> all = ChatStore.list(this);
        // cur is read once, so both passes highlight the same current chat.
        final String cur = ChatStore.currentId(this);
        if (qs.isEmpty()) {
            // With no query, at most the first 14 chats are shown. n++ is tested before each add,
            // so entries 0 to 13 appear and the fifteenth ends the loop.
            int n=0; for (String[] c : all) { if (n++>=14) break; addChatRow(c, cur); }
            // An empty store shows a placeholder; a non-empty list ends with a hint about deleting
            // by long press.
            if (all.isEmpty()) { TextView e=text("ابھی کوئی گفتگو نہیں",14,C_MUTED); e.setPadding(dp(20),dp(6),dp(20),dp(6)); drawerChats.addView(e); }
            if (!all.isEmpty()) { TextView h=text("حذف کرنے کے لیے گفتگو کو دیر تک دبائیں",12,C_MUTED); h.setPadding(dp(20),dp(8),dp(20),dp(2)); drawerChats.addView(h); }
            return;
        }
        // Effectively-final copy of the query, for use inside the worker lambda.
        final String q = qs;
        // seen records the title matches so the body scan does not list the same chat twice.
        final java.util.Set<String> seen = new java.util.HashSet<>();
        int shown=0;
        for (String[] c : all) {   // instant title matches first
            // Title matches stop at 30 rows: ++shown reaches 30 on the thirtieth add and breaks. A
            // null title never matches.
            if (c[1]!=null && c[1].toLowerCase(Locale.ROOT).contains(q)) { addChatRow(c, cur); seen.add(c[0]); if (++shown>=30) break; }
        }
        // A one-letter query therefore searches only titles, so a single keystroke does not load
        // every message of every chat.
        if (q.length() < 2) return;   // body scan only for queries of 2+ characters
        // The worker uses only all, seen and q as they were captured, and touches no views until
        // it is back on the UI thread.
        new Thread(() -> {            // background body scan
            java.util.List<String[]> hits = new java.util.ArrayList<>();
            for (String[] c : all) {
                if (seen.contains(c[0])) continue;
                // Each chat's messages are loaded in full. The chat counts as a hit at its first
                // matching message, and the inner break skips the rest.
                for (String[] m : ChatStore.messages(MainActivity.this, c[0])) {
                    if (m[1]!=null && m[1].toLowerCase(Locale.ROOT).contains(q)) { hits.add(c); break; }
                }
                // Body hits have their own cap of 30, separate from the title rows, so one rebuild
                // can show up to 60 chats.
                if (hits.size()>=30) break;
            }
            runOnUiThread(() -> {
                if (gen != chatSearchGen || drawerChats==null) return;   // stale query → discard
                for (String[] c : hits) addChatRow(c, cur);
                // The not-found label appears only when neither the title pass nor the body scan
                // produced a row.
                if (drawerChats.getChildCount()==0) { TextView none=text("کوئی گفتگو نہیں ملی",14,C_MUTED); none.setPadding(dp(20),dp(6),dp(20),dp(6)); drawerChats.addView(none); }
            });
        }).start();
    }

    /**
     * The list is rebuilt on every open, so it shows chats created or deleted since. The scrim is
     * made visible before its fade-in so the fade can be seen, and the keyboard is hidden so it
     * does not cover the drawer.
     */
    private void openDrawer(){ rebuildDrawerChats(); drawerOpen=true; scrim.setVisibility(View.VISIBLE); scrim.animate().alpha(1f).setDuration(180).start(); drawer.animate().translationX(0).setDuration(200).start(); hideKeyboard(); }

    /**
     * The early return keeps the close animation from running twice. The scrim is set GONE only
     * after its fade ends, so it keeps catching taps until it is invisible.
     */
    private void closeDrawer(){ if(!drawerOpen) return; drawerOpen=false; scrim.animate().alpha(0f).setDuration(160).withEndAction(()->scrim.setVisibility(View.GONE)).start(); drawer.animate().translationX(-dp(310)).setDuration(180).start(); }

    /**
     * Back closes an open drawer first; only a second back leaves the activity.
     */
    @Override public void onBackPressed(){ if (drawerOpen) closeDrawer(); else super.onBackPressed(); }

    /**
     * Any failure is swallowed, so hiding the keyboard never interrupts a send.
     */
    private void hideKeyboard(){ try{ InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); imm.hideSoftInputFromWindow(input.getWindowToken(), 0);}catch(Exception ignored){} }

    /**
     * savedPicked is the string form read from the saved state. pickedRestored makes onStart
     * restore it only once, since onStart runs again on every return to the screen.
     */
    private ArrayList<String> savedPicked;
    private boolean pickedRestored=false;
    /**
     * URIs are stored as strings in an ArrayList<String> under the 'picked' key, the same key
     * onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); ArrayList<String> a=new ArrayList<>(); for(Uri u:picked) a.add(u.toString()); out.putStringArrayList("picked", a); out.putParcelable("camUri", camUri); }

    @Override protected void onStart(){ super.onStart();
        // Restores at most six URIs, the same cap the pickers and share handling use, then redraws
        // the attachment strip.
        if(!pickedRestored && savedPicked!=null){ pickedRestored=true; for(String su:savedPicked){ if(picked.size()<6) picked.add(Uri.parse(su)); } refreshAttach(); }
        // Registering as AssistantService.ui first means service callbacks reach this screen
        // during the rest of onStart. loadChat then redraws from storage, replacing whatever
        // bubbles were on screen. handleShare runs on every start but skips an intent it has
        // already handled.
        AssistantService.ui = this; Lock.checkNow(this); loadChat(); refresh(); pulse.start(); handleShare(getIntent());
        // autoHandled remembers the intent by identity, so an autostart extra calls toggleService
        // once per intent, not on every onStart. The running check means this path only ever
        // starts the service, never stops it.
        if (getIntent().getBooleanExtra("autostart", false) && getIntent()!=autoHandled) { autoHandled=getIntent(); if(!AssistantService.running) toggleService(); }
        // Same once-per-intent guard as autostart, here for the diagnostics extra.
        if (getIntent().getBooleanExtra("diag", false) && getIntent()!=diagHandled) { diagHandled=getIntent(); showDiag(); }
        // A first launch goes to the intro screen. Otherwise, if the stored keys are under 20
        // characters, settings open by themselves once; the 'settings_auto_shown' flag is written
        // before showing, so this never happens again.
        if (!Prefs.onboarded(this) && !Prefs.introDone(this)) { startActivity(new Intent(this, IntroActivity.class)); }
        else if (Prefs.keys(this).trim().length() < 20 && !Prefs.sp(this).getBoolean("settings_auto_shown", false)) { Prefs.sp(this).edit().putBoolean("settings_auto_shown", true).apply(); showSettings(); }
        // One-shot notice: the flag is removed before the toast, so it shows once each time the
        // flag is set.
        if (Prefs.sp(this).getBoolean("keys_insecure", false)) { Prefs.sp(this).edit().remove("keys_insecure").apply(); Toast.makeText(this,"⚠️ API key mehfooz tareeqe se save nahi ho saki (encryption nakaam) — key dobara laga kar save karein",Toast.LENGTH_LONG).show(); }
        // Update checks run only after onboarding, so a first launch is not interrupted by the
        // update dialog.
        if (Prefs.onboarded(this)) maybeCheckUpdate();
    }
    /**
     * Intents already acted on, compared by identity. onNewIntent replaces the activity intent, so
     * a new share or extra is handled again.
     */
    private Intent autoHandled; private Intent diagHandled; private Intent handledIntent;
    /**
     * Falls back to a fixed string when the version name is null or empty, or when the lookup
     * throws.
     */
    private String appVersion(){ try { String v=getPackageManager().getPackageInfo(getPackageName(),0).versionName; return (v==null||v.isEmpty())?"7.2":v; } catch(Exception e){ return "7.2"; } }
    /**
     * Runs at most once every 24 hours (86,400,000 ms). The time is saved before the network call,
     * so a failed fetch also waits a full day before the next try.
     */
    private void maybeCheckUpdate(){
        long last=Prefs.lastUpdateCheck(this);
        if (System.currentTimeMillis()-last < 24L*3600*1000) return;
        Prefs.setLastUpdateCheck(this, System.currentTimeMillis());
        new Thread(() -> {
            try {
                String body = Net.get(System.getProperty("update.base", "https://updates.example/") + "config.js", 10000);
                // A response the parser cannot read ends the check silently.
                String site = UpdateCheck.parseSiteVersion(body); if (site==null) return;
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                String cur = pi.versionName;
                // The dialog appears only when the remote version compares higher than the
                // installed one; a null installed version skips it.
                if (cur!=null && UpdateCheck.compareVersions(site, cur) > 0) {
                    // The activity may have closed while the request ran. The dialog is therefore
                    // skipped when the activity is finishing or destroyed, and any error from
                    // showing it is swallowed.
                    runOnUiThread(() -> { if (isFinishing()||isDestroyed()) return; try { new AlertDialog.Builder(this)
                        .setTitle("نیا ورژن آ گیا 🎉").setMessage("Naveed AI ka naya version " + site + " aa gaya hai. Abhi download kar lein?")
                        .setPositiveButton("Download", (d,w)->openUrl(System.getProperty("update.base", "https://updates.example/") + "NaveedAI.apk"))
                        .setNegativeButton("Baad mein", null).show(); } catch(Exception e){} });
                }
            } catch (Exception ignored) {}
        }).start();
    }
    /**
     * Plain-text share through the system chooser; if no app can handle it, only a toast appears.
     */
    private void shareApp(){
        Intent it=new Intent(Intent.ACTION_SEND); it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT,"نوید AI — اردو بولنے والا مفت اسسٹنٹ 🤖\nکھاتہ، نماز کے اوقات، قرآن اور بہت کچھ، سب آواز سے!\nڈاؤن لوڈ: " + System.getProperty("update.base", "https://updates.example/"));
        try{ startActivity(Intent.createChooser(it,"ایپ share کریں")); }catch(Exception e){ Toast.makeText(this,"Share نہیں ہو سکا",Toast.LENGTH_SHORT).show(); }
    }
    /**
     * Opens a link with ACTION_VIEW. A bad URI or a missing browser ends in a toast, not a crash.
     */
    private void openUrl(String u){ try{ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }catch(Exception e){ Toast.makeText(this,"لنک نہیں کھل سکا",Toast.LENGTH_SHORT).show(); } }
    /**
     * An active voice note is cancelled, not sent, when the screen is left. ui is cleared only if
     * it still points at this instance, so a newer MainActivity that registered in the meantime
     * stays registered.
     */
    @Override protected void onStop(){ if (vnOn) endVoiceNote(false); if (AssistantService.ui==this) AssistantService.ui=null; pulse.cancel(); super.onStop(); }

    /**
     * Rebuilds the chat view from the stored messages of the current chat; m[0] is the role and
     * m[1] the text. msgCount is reset first, so updateHero reflects exactly what was redrawn.
     */
    private void loadChat(){ chat.removeAllViews(); msgCount=0; for(String[] m : ChatStore.messages(this, ChatStore.currentId(this))) addBubble(m[0], m[1]); updateHero(); }

    /**
     * The scroll view is made INVISIBLE rather than GONE, so it keeps its layout space under the
     * hero.
     */
    private void updateHero(){ hero.setVisibility(msgCount==0 ? View.VISIBLE : View.GONE); scroll.setVisibility(msgCount==0 ? View.INVISIBLE : View.VISIBLE); }

    /**
     * Reads AssistantService.running fresh each time instead of caching it. It is called from
     * onStart, from onState, and 1.2 s after a start request.
     */
    private void refresh(){ boolean on=AssistantService.running;
        powerBtn.setBackground(ovalOf(on ? C_GREEN : C_GREY));
        powerBtn.setText(on ? "■" : "▶");
        orb.setBackground(grad(on?C_ACC:C_GREY, on?C_ACC2:C_MUTED, 0, true));
        drawerPower.setText(on ? "⏹  اسسٹنٹ بند کریں" : "🎙️  اسسٹنٹ شروع کریں");
        // The stopped-state text is set here; the running-state text comes only from onState.
        if(!on){ status.setText("بند ہے — اوپر ▶ دبا کر شروع کریں"); dStatus.setText("بند ہے"); } }

    /**
     * Text that is only whitespace counts as empty, but any attachment turns the button into a
     * send arrow.
     */
    private void updateAction(){ boolean has=input.getText().toString().trim().length()>0 || !picked.isEmpty(); actionBtn.setText(has?"➤":"🎤"); }
    // mic button pressed with no text → ask the service to listen for a command
    private void onAction(){ 
        // Same test as updateAction, so the button does what its icon shows.
        boolean hasText = input.getText().toString().trim().length()>0 || !picked.isEmpty();
        if (hasText) { sendTyped(); return; }
        AssistantService s = AssistantService.inst;
        if (s==null) { Toast.makeText(this, "پہلے اوپر والا ▶ بٹن دبا کر اسسٹنٹ شروع کریں", Toast.LENGTH_SHORT).show(); return; }
        // With nothing to send, the tap asks the running service to listen for one spoken command.
        s.awaitCommand();
    }

    /**
     * Adds one chat bubble. User bubbles get a gradient fill and align to the end; others get an
     * outlined surface and align to the start. It does not call updateHero; callers do that after
     * adding.
     */
    private void addBubble(String role, String text){
        TextView t = text(text, 16, C_TEXT); t.setLineSpacing(0,1.12f);
        // The Nastaliq typeface is applied only when the text has Arabic-block characters and the
        // setting is on; otherwise the system font stays.
        Typeface nf = hasUrduScript(text) ? nastFont() : null;
        if (nf!=null){ t.setTypeface(nf); t.setLineSpacing(0,1.12f); }
        // A long press offers copy, share and read-aloud. Read-aloud needs the service instance
        // and shows a toast without it.
        t.setOnLongClickListener(v->{ new AlertDialog.Builder(this).setItems(new String[]{"📋 کاپی","📤 شیئر","🔊 بول کر سنائیں"},(d,w)->{ if(w==0){((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("msg",text));Toast.makeText(this,"کاپی ہو گیا",Toast.LENGTH_SHORT).show();} else if(w==1){ startActivity(android.content.Intent.createChooser(new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT,text),"شیئر")); } else { AssistantService s=AssistantService.inst; if(s!=null) s.speakOnly(text); else Toast.makeText(this,"پہلے اسسٹنٹ شروع کریں",Toast.LENGTH_SHORT).show(); } }).show(); return true; });
        // FIRST_STRONG makes each bubble take its direction from its first strong character, so
        // Urdu and English messages each read the right way.
        t.setTextDirection(android.view.View.TEXT_DIRECTION_FIRST_STRONG);
        boolean user = role.equals("user");
        if (user){ t.setBackground(grad(C_ACC,0xFF4C6EF5,18,false)); t.setTextColor(0xFFFFFFFF); }
        else { GradientDrawable g=shape(C_SURF,18); g.setStroke(dp(1),C_LINE); t.setBackground(g); }
        t.setPadding(dp(14),dp(10),dp(14),dp(10));
        // Bubble width is capped at 82% of the screen: on a screen 1080 px wide that is (int)885.6
        // = 885 px.
        t.setMaxWidth((int)(getResources().getDisplayMetrics().widthPixels*0.82f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2,-2);
        lp.setMargins(0,dp(5),0,dp(5)); lp.gravity = user? Gravity.END : Gravity.START;
        chat.addView(t, lp); msgCount++;
        // The scroll is posted so it runs after the new view is laid out; scrolling at once would
        // stop short of the new bubble.
        scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));
    }
    /**
     * Thumbnail bubble for an outgoing attachment, always end-aligned like user text and cropped
     * to a 180 dp square.
     */
    private void addImageBubble(android.graphics.Bitmap bmp){
        android.widget.ImageView iv = new android.widget.ImageView(this);
        iv.setImageBitmap(bmp); iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        // setClipToOutline uses the rounded background as the clip, so the image corners follow
        // the 16 dp radius.
        iv.setBackground(shape(C_SURF2,16)); iv.setClipToOutline(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(180),dp(180));
        lp.setMargins(0,dp(5),0,dp(2)); lp.gravity = Gravity.END;
        chat.addView(iv, lp); msgCount++; updateHero(); scroll.post(()->scroll.fullScroll(View.FOCUS_DOWN));
    }

    // service → UI
    @Override public void onMsg(String role, String text){ addBubble(role, text); updateHero(); if(role.equals("user")) confirmBar.setVisibility(View.GONE); }
    /**
     * Copies the service's state text into both status views and refreshes the buttons. The colour
     * rule applies only while running: text with the music emoji turns orange, text containing the
     * other marker phrase in the code is muted, and anything else is green.
     */
    @Override public void onState(String s){ status.setText(s); dStatus.setText(s); refresh(); if(!AssistantService.running) return;
        status.setTextColor(s.contains("🎵")?0xFFF59F00 : (s.contains("سو رہا")?C_MUTED:C_GREEN)); }
    /**
     * Shows the yes/no bar with the service's description; the reply goes back through answer.
     */
    @Override public void onConfirm(String desc){ confirmDesc.setText(desc); confirmBar.setVisibility(View.VISIBLE); }
    /**
     * The bar is hidden even when the service is gone, in which case the answer is dropped.
     */
    private void answer(boolean y){ confirmBar.setVisibility(View.GONE); AssistantService s=AssistantService.inst; if(s!=null) s.confirm(y); }

    /**
     * Goes through the service when one exists and otherwise changes ChatStore directly; either
     * way loadChat then redraws from storage.
     */
    private void newChat(){ AssistantService s=AssistantService.inst; if(s!=null) s.newChat(); else ChatStore.newChat(this); confirmBar.setVisibility(View.GONE); loadChat(); }
    // Long-press → confirm → permanent delete
    private void confirmDeleteChat(final String id, final String name) {
        new AlertDialog.Builder(this)
            .setTitle("گفتگو delete کریں؟")
            .setMessage("'" + name + "'\n\nYe guftagu hamesha ke liye delete ho jayegi aur wapas nahi aayegi.")
            .setPositiveButton("Delete کر دیں", (d,w)->{
                // Whether the deleted chat was the open one is read before deleting, because
                // afterwards the current id has changed.
                boolean wasCurrent = id.equals(ChatStore.currentId(this));
                ChatStore.delete(this, id);
                // After the open chat is deleted, ChatStore.currentId is read again and opened, so
                // the view moves to whichever chat the store now treats as current.
                if (wasCurrent) openChat(ChatStore.currentId(this));
                rebuildDrawerChats();
                Toast.makeText(this,"گفتگو delete ہو گئی",Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("نہیں", null).show();
    }
    /**
     * Same service-first rule as newChat. A pending confirmation bar is hidden because it belonged
     * to the chat being left.
     */
    private void openChat(String id){ AssistantService s=AssistantService.inst; if(s!=null) s.openChat(id); else ChatStore.open(this,id); confirmBar.setVisibility(View.GONE); loadChat(); }

    // ══════════════════════════════════════════════════════════════════════
    //  HANDS-FREE VOICE NOTE: hold the 🎤 mic to record.
    //  Recognition restarts after every pause and the segments are joined;
    //  "send" appends the note to any typed text and sends it as voice input.
    // ══════════════════════════════════════════════════════════════════════
    private void startVoiceNote(){
        // A second long press while recording is ignored.
        if (vnOn) return;
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Request code 3 is the voice note's own, so granting the mic here does not start the
            // assistant. The note itself does not start; it needs another long press.
            requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, 3);
            Toast.makeText(this,"مائیک کی اجازت درکار ہے",Toast.LENGTH_SHORT).show(); return;
        }
        // If the device has no speech-recognition service, no note can be recorded.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) { Toast.makeText(this,"آواز پہچاننے والی سروس نہیں ملی (Google app چاہیے)",Toast.LENGTH_LONG).show(); return; }
        // State is reset before the first listen, so leftovers from an earlier note cannot leak
        // in.
        vnOn=true; vnSegs.setLength(0); vnPartial="";
        // Pausing keeps the assistant's listener and this recognizer from competing for the mic;
        // endVoiceNote must always undo it.
        AssistantService s=AssistantService.inst; if (s!=null) s.setPaused(true);   // pause the assistant's listener
        vnBar.setVisibility(View.VISIBLE); vnShow(); vnListen();
    }
    private void vnListen(){
        // Delayed restarts can fire after the note has ended; this check stops them.
        if (!vnOn) return;
        try {
            // The recognizer is reused across segments. It is rebuilt only after onError or
            // endVoiceNote has set it to null.
            if (vnRec==null){ vnRec=SpeechRecognizer.createSpeechRecognizer(this); vnRec.setRecognitionListener(vnListener); }
            Intent ri=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // The language comes from the same preference the settings spinner writes.
            ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Prefs.lang(this));
            ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);
            // Only the best hypothesis is used, so one result is enough.
            ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1);
            ri.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,getPackageName());
            // Asks for 5000 ms of silence before a segment ends, so normal pauses do not cut the
            // note into pieces. These extras are passed as raw string keys, not RecognizerIntent
            // constants.
            ri.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",5000L);
            ri.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS",5000L);
            // If starting throws, the catch below retries after 600 ms, still subject to the vnOn
            // check.
            vnRec.startListening(ri);
        } catch(Exception e){ vnHandler.postDelayed(this::vnListen,600); }
    }
    /**
     * Shows the committed segments joined with the live partial. An empty result shows an ellipsis
     * so the bar keeps its height.
     */
    private void vnShow(){ String v = SegJoin.join(vnSegs.toString(), vnPartial); vnText.setText(v.isEmpty()?"…":v); }
    private void endVoiceNote(boolean send){
        // Idempotent: a second call returns at once. Pending restarts are removed before the
        // recognizer is destroyed, so none can create it again.
        if (!vnOn) return; vnOn=false; vnHandler.removeCallbacksAndMessages(null);
        try{ if(vnRec!=null) vnRec.destroy(); }catch(Exception ignored){} vnRec=null;
        vnBar.setVisibility(View.GONE);
        AssistantService s=AssistantService.inst; if (s!=null) s.setPaused(false);  // resume the assistant's listener
        if (send){
            // The last partial is included, so words spoken just before pressing send still count.
            String spoken = SegJoin.join(vnSegs.toString(), vnPartial).trim();
            if (spoken.isEmpty()) { Toast.makeText(this,"کچھ سنا نہیں",Toast.LENGTH_SHORT).show(); }
            else {
                String typed = input.getText().toString().trim();
                // Typed text comes first, and the spoken note is joined after it.
                String msg = typed.isEmpty() ? spoken : SegJoin.join(typed, spoken);
                sendText(msg,true);   // send straight away, flagged as voice
            }
        }
        // The buffers are cleared whether or not anything was sent.
        vnSegs.setLength(0); vnPartial="";
    }

    private void sendTyped(){ sendTyped(false); }
    private void sendText(String t){ sendText(t,false); }
    /**
     * sendText puts the text into the input and reuses the typed-send path, so chips and voice
     * notes go through the same checks and attachment handling.
     */
    private void sendText(String t, boolean voice){ input.setText(t); sendTyped(voice); }
    /**
     * With no attachments the text goes straight to the service. With attachments, thumbnails
     * appear first, the files are read on a worker thread, and only the readable ones are passed
     * on.
     */
    private void sendTyped(boolean voice){
        String t = input.getText().toString().trim();
        // Nothing happens when there is neither text nor an attachment.
        if (t.isEmpty() && picked.isEmpty()) return;
        AssistantService s = AssistantService.inst;
        // Without a running service, the text and attachments stay where they are, so nothing the
        // user entered is lost.
        if (s==null) { Toast.makeText(this,"پہلے اوپر والا ▶ بٹن دبا کر اسسٹنٹ شروع کریں", Toast.LENGTH_SHORT).show(); return; }
        // picked is copied and then cleared, so the worker owns its own list and anything picked
        // meanwhile belongs to the next message.
        List<Uri> atts = new ArrayList<>(picked); picked.clear(); refreshAttach();
        input.setText(""); hideKeyboard();
        if (atts.isEmpty()) { s.ask(t, voice); return; }
        // show attached images in the chat
        int mark = chat.getChildCount();
        // A null thumbnail, as for a non-image file, adds no bubble.
        for (Uri u : atts) { android.graphics.Bitmap bmp = Attach.thumb(this, u, 300); if (bmp!=null) addImageBubble(bmp); }
        // read the attachments off the UI thread (can be slow or throw)
        final String say = t.isEmpty()?"یہ منسلک چیز دیکھ کر بتائیں کہ کیا ہے اور اس میں اہم باتیں کیا ہیں۔":t;
        final MainActivity self = this;
        new Thread(() -> {
            // note starts as the request and gains one paperclip line per file read, for the chat
            // history.
            List<Gemini.Att> done = new ArrayList<>(); StringBuilder note = new StringBuilder(say);
            String err = null;
            // A failure on one file does not stop the others; only the last error message is kept.
            for (Uri u : atts) { try { Gemini.Att a=Attach.fromUri(self,u); done.add(a); note.append("\n📎 ").append(a.name); } catch(Exception e){ err=e.getMessage(); } }
            final String ferr = err; final List<Gemini.Att> fdone = done; final StringBuilder fnote = note;
            runOnUiThread(() -> {
                if (ferr!=null) Toast.makeText(self, "⚠️ ایک منسلک فائل نہیں پڑھ سکی: "+ferr, Toast.LENGTH_LONG).show();
                // When no file could be read, the thumbnails after mark are removed, nothing is
                // sent, and the typed text goes back into an empty input.
                if (fdone.isEmpty()) { while (chat.getChildCount()>mark) chat.removeViewAt(mark); if (input.getText().length()==0) input.setText(t); return; }
                // Partial success still sends, with a line noting that a file was skipped.
                if (ferr!=null) fnote.append("\n(نوٹ: ایک فائل نہیں پڑھ سکی)");
                s.ask(say, voice, fdone, fnote.toString());
            });
        }).start();
    }

    // ── attachments: camera / gallery / any file ──
    private void showAttachMenu(){
        // Index 0 opens the camera. Indexes 1 and 2 both use pickFile, and 1 limits it to images.
        String[] opts = {"📷  کیمرے سے تصویر","🖼️  گیلری سے تصویر","📎  فائل (PDF، Word، Excel، ٹیکسٹ، آڈیو)"};
        new AlertDialog.Builder(this).setTitle("کیا منسلک کریں؟")
            .setItems(opts,(d,w)->{
                // Starting the camera or chooser can throw, for example when no app handles the
                // intent; the error text is then shown.
                try { if(w==0) openCamera(); else pickFile(w==1); }
                catch(Exception e){ Toast.makeText(this,"نہیں کھل سکا: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
            }).show();
    }
    private void pickFile(boolean imagesOnly){
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream, which Attach
        // reads later.
        Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType(imagesOnly? "image/*" :"*/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
        // Multiple selections come back as ClipData and are handled in onActivityResult.
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(it,"منتخب کریں"), REQ_PICK);
    }
    private void openCamera(){
        android.content.ContentValues cv = new android.content.ContentValues();
        // A time-stamped name avoids clashing with earlier captures.
        cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "ai_"+System.currentTimeMillis()+".jpg");
        cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH exists only from API 29 on; older versions use the default location.
        if (Build.VERSION.SDK_INT>=29) cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/NaveedAI");
        // The MediaStore row is created before the camera runs, and its URI is passed as
        // EXTRA_OUTPUT, so the camera writes the full-size image into it.
        camUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (camUri==null) { Toast.makeText(this,"کیمرا کے لیے جگہ نہیں بن سکی",Toast.LENGTH_LONG).show(); return; }
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, camUri), REQ_CAM);
    }
    /**
     * Routes results by request code. Picks add URIs, a camera result keeps or deletes the
     * prepared row, and a backup result starts an import.
     */
    @Override protected void onActivityResult(int req,int res,Intent data){
        super.onActivityResult(req,res,data);
        if (req==REQ_PICK && res==RESULT_OK && data!=null) {
            android.content.ClipData cd = data.getClipData();
            // A multi-select adds items until picked holds six. With 4 already picked and 5
            // chosen, only the first 2 are added.
            if (cd!=null) { for (int i=0;i<cd.getItemCount() && picked.size()<6;i++) picked.add(cd.getItemAt(i).getUri()); }
            else if (data.getData()!=null && picked.size()<6) picked.add(data.getData());
            refreshAttach();
        } else if (req==REQ_CAM) {
            // A photo beyond the six attachments is dropped like a cancelled one.
            if (res==RESULT_OK && camUri!=null && picked.size()<6) { picked.add(camUri); refreshAttach(); }
            else if (camUri!=null) try { getContentResolver().delete(camUri,null,null); } catch(Exception ig){}
            // camUri is cleared whatever the result, so the next capture starts fresh.
            camUri=null;
        } else if (req==REQ_BACKUP && res==RESULT_OK && data!=null && data.getData()!=null) {
            backupImport(data.getData());
        }
    }
    /**
     * Rebuilds one chip per picked URI; tapping a chip removes its URI and rebuilds again.
     */
    private void refreshAttach(){
        attachStrip.removeAllViews();
        for (final Uri u : picked) {
            TextView chip = text("📎 "+Attach.name(this,u)+"  ✕",13,C_TEXT);
            // The middle ellipsis keeps both the start and the extension of long file names
            // visible.
            chip.setSingleLine(true); chip.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE); chip.setMaxWidth(dp(220));
            chip.setPadding(dp(12),dp(7),dp(12),dp(7));
            GradientDrawable g=shape(C_SURF2,16); g.setStroke(dp(1),C_LINE); chip.setBackground(g);
            // picked.remove(u) removes the first matching URI, so if the same URI was added twice,
            // one tap removes only one chip.
            chip.setOnClickListener(v->{ picked.remove(u); refreshAttach(); });
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,-2); lp.setMargins(0,0,dp(6),0);
            attachStrip.addView(chip,lp);
        }
        // updateAction runs after the strip is rebuilt because the mic/send choice depends on
        // picked.
        attachScroll.setVisibility(picked.isEmpty()?View.GONE:View.VISIBLE);
        updateAction();
    }

    /**
     * A running service is stopped and setWasRunning(false) is recorded. A stopped one first needs
     * the mic permission and then starts through startAssistant.
     */
    private void toggleService(){
        if (AssistantService.running) { stopService(new Intent(this, AssistantService.class)); Prefs.setWasRunning(this,false); refresh(); return; }
        // Request code 2 makes onRequestPermissionsResult start the assistant once the mic is
        // granted.
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) { requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO},2); return; }
        startAssistant();
    }
    private void startAssistant(){
        // Keys shorter than 20 characters after trimming count as missing, so the user is sent to
        // settings instead of starting.
        if (Prefs.keys(this).trim().length() < 20) { showSettings(); return; }
        startForegroundService(new Intent(this, AssistantService.class));
        // The status shows a starting message, and refresh runs 1200 ms later to pick up the
        // running flag.
        status.setText("شروع ہو رہا ہے…"); powerBtn.postDelayed(this::refresh, 1200);
    }
    /**
     * Permissions requested by wizard step 1. Notification permission is added only from API 33,
     * where it is a runtime permission.
     */
    private String[] allPerms(){ java.util.List<String> p=new java.util.ArrayList<>(); p.add(Manifest.permission.RECORD_AUDIO);
        p.add(Manifest.permission.SEND_SMS); p.add(Manifest.permission.READ_SMS); p.add(Manifest.permission.RECEIVE_SMS);
        p.add(Manifest.permission.CAMERA); p.add(Manifest.permission.CALL_PHONE); p.add(Manifest.permission.READ_CONTACTS); p.add(Manifest.permission.WRITE_CONTACTS); p.add(Manifest.permission.READ_CALL_LOG);
        p.add(Manifest.permission.ACCESS_FINE_LOCATION); p.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT>=33) p.add(Manifest.permission.POST_NOTIFICATIONS);
        return p.toArray(new String[0]); }
    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){
        super.onRequestPermissionsResult(code,perms,res);
        // Code 2 comes from toggleService (startVoiceNote uses 3). The mic grant is checked again here
        // rather than read from res.
        if(code==2 && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)==android.content.pm.PackageManager.PERMISSION_GRANTED) startAssistant();
        // Code 77 comes from callPermsAsk. The result message depends only on the phone-state and
        // call-log permissions.
        if(code==77){ boolean ok = checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)==android.content.pm.PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.READ_CALL_LOG)==android.content.pm.PackageManager.PERMISSION_GRANTED; Toast.makeText(this, ok?"✅ کال اسسٹنٹ کی اجازتیں مل گئیں":"⚠️ کال اسسٹنٹ کی کچھ اجازتیں نہیں ملیں — مس کال پیغام کام نہیں کرے گا", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Each step shows a tick from a live check, except step 6, which the code cannot verify. Step
     * 1 tests four of the permissions that allPerms requests.
     */
    private void showWizard(){
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(POWER_SERVICE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String[] items = {
            (checkSelfPermission(Manifest.permission.RECORD_AUDIO)==0 && checkSelfPermission(Manifest.permission.SEND_SMS)==0 && checkSelfPermission(Manifest.permission.READ_CONTACTS)==0 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==0 ? "✅ ":"⬜ ")+"1) مائیک، SMS، کال، رابطے، لوکیشن، نوٹیفکیشن",
            (Settings.canDrawOverlays(this) ? "✅ ":"⬜ ")+"2) دوسری ایپس کے اوپر دکھانا (تیرتا مائیک اور پس منظر سے ایپس کھولنے کے لیے)",
            (pm.isIgnoringBatteryOptimizations(getPackageName()) ? "✅ ":"⬜ ")+"3) بیٹری: بغیر پابندی (ضروری، ورنہ فون بند کر دیتا ہے)",
            (A11yService.inst!=null ? "✅ ":"⬜ ")+"4) Accessibility: 'نوید AI' کو آن کریں (ٹیپ اور Volume Up کے لیے)",
            (nm.isNotificationPolicyAccessGranted() ? "✅ ":"⬜ ")+"5) Do Not Disturb رسائی (سننے کی بیپ بند کرنے کو)",
            "👉 6) ایپ کی سیٹنگ: Autostart / Background چلنے دیں (Infinix) — یہ خود دیکھیں، ایپ جانچ نہیں سکتی"
        };
        // The tapped index opens the matching request or settings screen. Code 1 results get only
        // the superclass handling, so the ticks change the next time the wizard opens.
        new AlertDialog.Builder(this).setTitle("اجازتیں (ایک ایک کر کے)").setItems(items,(d,w)->{
            try {
                switch(w){
                    case 0: requestPermissions(allPerms(),1); break;
                    case 1: startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()))); break;
                    case 2: startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:"+getPackageName()))); break;
                    case 3: startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); Toast.makeText(this,"فہرست میں '"+"نوید AI"+"' چنیں اور آن کریں",Toast.LENGTH_LONG).show(); break;
                    case 4: startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)); break;
                    default: startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"+getPackageName()))); break;
                }
            } catch(Exception e){ Toast.makeText(this,"یہ سیٹنگ نہیں کھل سکی: "+e.getMessage(),Toast.LENGTH_LONG).show(); }
        }).setNegativeButton("بند",null).show();
    }

    /**
     * Memory is a JSON array of objects, and each 'fact' becomes a bullet line. Unreadable JSON
     * leaves the list empty, and an empty list shows a hint instead.
     */
    private void showMemory(){ StringBuilder sb=new StringBuilder();
        try { JSONArray a=new JSONArray(Prefs.memory(this)); for(int i=0;i<a.length();i++) sb.append("• ").append(a.getJSONObject(i).optString("fact")).append("\n"); } catch(Exception ignored){}
        if(sb.length()==0) sb.append("ابھی کچھ یاد نہیں رکھا۔ کہیں: 'یاد رکھو کہ …'");
        new AlertDialog.Builder(this).setTitle("🧠 جو میں نے یاد رکھا").setMessage(sb.toString()).setPositiveButton("ٹھیک",null).show(); }

    /**
     * Diag.run works on a worker thread; its result dialog is shown on the UI thread.
     */
    private void showDiag(){ android.widget.Toast.makeText(this,"جانچ ہو رہی ہے…",android.widget.Toast.LENGTH_SHORT).show();
        final MainActivity self=this;
        new Thread(() -> { final String r=Diag.run(self); runOnUiThread(() -> new AlertDialog.Builder(self).setTitle("🩺 سسٹم چیک").setMessage(r).setPositiveButton("ٹھیک",null).show()); }).start(); }

    // Plain-Urdu capabilities list
    private void showCapabilities(){
        // A fixed text listing features; it does not check which ones are enabled.
        String s =
            "🎵 یوٹیوب پر گانا/ویڈیو سیدھی چلانا، روکنا، اگلا/پچھلا\n" +
            "📞 کال، SMS، WhatsApp (ہر بار آپ سے پوچھ کر)\n" +
            "📍 لوکیشن، نقشہ، راستہ، WhatsApp پر لوکیشن بھیجنا\n" +
            "☀️ موسم، خبریں، نماز کے اوقات، کرنسی، ویکیپیڈیا، انٹرنیٹ سرچ\n" +
            "⏰ الارم، ٹائمر، ٹارچ، آواز کم/زیادہ\n" +
            "📱 کوئی بھی ایپ کھولنا، اس کی اسکرین پڑھنا، بٹن دبانا، لکھنا\n" +
            "🖼️ تصویر، PDF، Word، Excel، آڈیو بھیجیں اور اس کے بارے میں پوچھیں (+ بٹن)\n" +
            "🧠 ضروری باتیں ہمیشہ کے لیے یاد رکھنا\n" +
            "🎤 جگانے کے طریقے: نام، تیرتا 🎤، Volume Up دیر تک دبانا، نوٹیفکیشن بٹن، فون ہلانا";
        new AlertDialog.Builder(this).setTitle("✨ میں کیا کر سکتا ہوں").setMessage(s)
            .setPositiveButton("ٹھیک",null).show();
    }

    // Speaks a sample sentence with the chosen voice, using the keys typed in settings.
    private void testVoice(String keys, String voice, TextView btn){
        // testKeys lets synthesis use the keys typed in the dialog before they are saved. It is
        // reset to null after the attempt, whether it worked or failed.
        GTts.testKeys = keys;
        btn.setText("⏳ بنا رہا ہوں…");
        final MainActivity self=this;
        new Thread(() -> {
            String result;
            try {
                // The timing covers synthesis only, not playback, and is shown on the button.
                long t0=System.currentTimeMillis();
                GTts.Audio audio=GTts.synthTest(self,"السلام علیکم، میں نوید کا اسسٹنٹ ہوں۔ آج میں آپ کی کیا مدد کروں؟",voice);
                long ms=System.currentTimeMillis()-t0;
                runOnUiThread(() -> btn.setText("🔊 چل رہی ہے… ("+ms+" ms)"));
                // Playback runs on this worker thread, so the button keeps its playing label until
                // playback ends.
                new GTts().play(audio);
                result="🔊 آواز آزمائیں (آخری بار ٹھیک چلی، "+ms+" ms)";
            } catch(Exception e){
                // String.valueOf turns a null message into the text 'null', and messages longer
                // than 220 characters are cut to 220.
                String m=String.valueOf(e.getMessage());
                result="❌ Gemini آواز نہیں چلی: "+(m.length()>220?m.substring(0,220):m)+" — فون کی آواز استعمال ہو گی";
            }
            GTts.testKeys=null;
            final String fresult=result;
            runOnUiThread(() -> btn.setText(fresult));
        }).start();
    }

    /**
     * Small muted heading with space above it, used between the settings fields.
     */
    private TextView label(String s){ TextView t=text(s,13,C_MUTED); t.setPadding(0,dp(14),0,dp(2)); return t; }

    // Optional Nastaliq font for Urdu chat text, loaded once from assets when enabled.
    private Typeface nastaliq;
    /**
     * nastaliqTried stops the asset load from being retried after a failure. showSettings resets
     * it when settings are saved.
     */
    private boolean nastaliqTried=false;
    /**
     * Looks for any character in the Arabic Unicode block, U+0600 to U+06FF, which includes the
     * Urdu letters.
     */
    private static boolean hasUrduScript(String s){ for(int i=0;i<s.length();i++){ char c=s.charAt(i); if(c>=0x0600&&c<=0x06FF) return true; } return false; }
    private Typeface nastFont(){
        if (!Prefs.nastaliq(this)) return null;   // user turned Nastaliq off
        // Throwable is caught, so a missing or broken font file leaves nastaliq null and the
        // system font is used.
        if (!nastaliqTried){ nastaliqTried=true; try{ nastaliq=Typeface.createFromAsset(getAssets(),"fonts/NastaliqUrdu.ttf"); }catch(Throwable e){ nastaliq=null; } }
        return nastaliq;   // null → system font
    }

    // Share target: shared text prefills the input; shared files become attachments.
    @Override protected void onNewIntent(Intent intent){ super.onNewIntent(intent); setIntent(intent); handleShare(intent); }
    /**
     * Handles only ACTION_SEND and ACTION_SEND_MULTIPLE. handledIntent stops the same intent from
     * being applied again on the next onStart. Shared text replaces the input, and shared streams
     * join picked up to six.
     */
    private void handleShare(Intent it) {
        try {
            if (it==null || it==handledIntent) return;
            String act = it.getAction();
            if (!Intent.ACTION_SEND.equals(act) && !Intent.ACTION_SEND_MULTIPLE.equals(act)) return;
            handledIntent = it;
            String text = it.getStringExtra(Intent.EXTRA_TEXT);
            if (text!=null && !text.isEmpty()) { input.setText(text); input.setSelection(input.getText().length()); }
            java.util.List<Uri> uris = new java.util.ArrayList<>();
            if (Intent.ACTION_SEND.equals(act)) { Uri u=it.getParcelableExtra(Intent.EXTRA_STREAM); if (u!=null) uris.add(u); }
            else { java.util.ArrayList<Uri> us=it.getParcelableArrayListExtra(Intent.EXTRA_STREAM); if (us!=null) uris.addAll(us); }
            // Streams beyond the sixth attachment are dropped without notice.
            for (Uri u : uris) if (picked.size()<6) picked.add(u);
            if (!uris.isEmpty()) refreshAttach();
            // The toast shows for any handled send action, even one that carried neither text nor
            // streams.
            Toast.makeText(this, "شیئر ہو گیا — اب اپنا سوال لکھیں یا بول کر بھیجیں", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {}
    }

    /**
     * Opens the Khata screen on the given tab index.
     */
    private void openKhata(int tab){ startActivity(new Intent(this, KhataActivity.class).putExtra("tab", tab)); }

    // ── settings helpers: call-assist permissions / PIN lock / backup ──
    private void callPermsAsk(){ java.util.List<String> need=new java.util.ArrayList<>();
        // Only missing permissions are requested, under code 77. When all are already granted, no
        // dialog appears and no result toast follows.
        String[] want={Manifest.permission.READ_PHONE_STATE,Manifest.permission.READ_CALL_LOG,Manifest.permission.SEND_SMS,Manifest.permission.ANSWER_PHONE_CALLS,Manifest.permission.READ_CONTACTS};
        for (String p:want) if (checkSelfPermission(p)!=PackageManager.PERMISSION_GRANTED) need.add(p);
        if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]),77); }

    /**
     * 0x12 is TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD, so the PIN is digits-only and
     * hidden as it is typed.
     */
    private void pinDialog(){ final EditText pi=new EditText(this); pi.setInputType(0x12); pi.setHint("نیا PIN (کم از کم 4 ہندسے)");
        // PINs shorter than 4 characters are rejected with a toast. A valid one is stored through
        // Lock.setPin, followed by Lock.markUnlocked.
        boolean on=Prefs.lockOn(this); AlertDialog.Builder b=new AlertDialog.Builder(this).setTitle("ایپ لاک").setView(pi)
            .setPositiveButton("لگائیں",(d,w)->{ String p=pi.getText().toString().trim(); if(p.length()<4){ Toast.makeText(this,"PIN چھوٹا ہے",Toast.LENGTH_SHORT).show(); return; } Lock.setPin(this,p); Lock.markUnlocked(); Toast.makeText(this,"ایپ لاک لگ گیا",Toast.LENGTH_SHORT).show(); })
            .setNegativeButton("بند",null);
        // The remove option appears only when a lock is already on.
        if (on) b.setNeutralButton("لاک ہٹائیں",(d,w)->{ Lock.disable(this); Toast.makeText(this,"لاک ہٹ گیا",Toast.LENGTH_SHORT).show(); });
        b.show(); }

    /**
     * Three choices: share a zip, send it to one specific app, or pick a file to restore, whose
     * result comes back as REQ_BACKUP.
     */
    private void backupMenu(){ new AlertDialog.Builder(this).setTitle("💾 پورا بیک اپ")
        .setMessage("بیک اپ میں کھاتا، ساری چیٹس، والٹ (PIN سے بند، ویسے کا ویسا) اور ترتیبات شامل ہوں گی۔\n\n⚠️ Gemini API key بیک اپ میں شامل نہیں ہو گی — نئے فون پر key دوبارہ درج کرنی ہو گی۔")
        .setItems(new String[]{"💾 بیک اپ بنائیں (share کریں)","☁️ بیک اپ Google Drive پر بھیجیں","📥 بیک اپ واپس لائیں"},(d,w)->{
            if (w==0) backupExport(); else if (w==1) backupExportDrive();
            else startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), REQ_BACKUP);
        }).setNegativeButton("بند",null).show(); }

    // Backup → sent to the Google Drive app.
    private void backupExportDrive(){
        // Same steps as backupExport, but the finished zip goes to one fixed app package through
        // Store.sendPkg instead of a chooser.
        Toast.makeText(this,"بیک اپ بن رہا ہے…",Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The file name carries the local date and minute, formatted with Locale.US so the
                // digits stay ASCII.
                String name = "NaveedAI_PooraBackup_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.US).format(new java.util.Date()) + ".zip";
                Uri uri = Store.create(this, "", name, "application/zip");
                java.io.OutputStream os = getContentResolver().openOutputStream(uri);
                if (os == null) throw new Exception("فائل نہیں کھلی");
                // The stream is closed in finally, so a failed export still releases the file.
                try { Backup.exportZip(this, os); } finally { os.close(); }
                runOnUiThread(() -> Store.sendPkg(this, uri, "application/zip", "com.google.android.apps.docs"));
            } catch (Exception e) { String m = e.getMessage(); runOnUiThread(() -> Toast.makeText(this, "بیک اپ نہیں بنا: " + m, Toast.LENGTH_LONG).show()); }
        }).start();
    }

    // ── گفتگو برآمد: export chats to a plain-text file ──
    private void exportChats(){
        // The current id is read when the dialog opens. Choosing all chats passes null, which
        // exports every chat.
        final String cur = ChatStore.currentId(this);
        new AlertDialog.Builder(this).setTitle("📤 گفتگو برآمد")
            .setItems(new String[]{"موجودہ گفتگو","ساری گفتگوئیں"},(d,w)->doExportChats(w==1 ? null : cur))
            .setNegativeButton("بند",null).show();
    }
    /**
     * Builds one text file: each chat starts with its title between ===== markers, followed by its
     * messages, each labelled by role and separated by blank lines.
     */
    private void doExportChats(final String onlyId){
        new Thread(() -> {
            try {
                StringBuilder sb = new StringBuilder();
                for (String[] ch : ChatStore.list(this)) {
                    // When an id is given, every other chat is skipped.
                    if (onlyId!=null && !onlyId.equals(ch[0])) continue;
                    sb.append("===== ").append(ch[1]).append(" =====\n\n");
                    for (String[] m : ChatStore.messages(this, ch[0])) {
                        sb.append("user".equals(m[0]) ? "🧑 Aap: " : "🤖 Naveed AI: ").append(m[1]).append("\n\n");
                    }
                    sb.append("\n");
                }
                String out = sb.toString();
                // SECURITY: scrub the saved keys and anything that looks like an API key
                // from the exported text.
                String keys = Prefs.keys(this);
                // Saved keys are split on commas and new lines. Pieces shorter than 8 characters
                // are not replaced, so short fragments cannot blank out ordinary words.
                if (keys != null) for (String k : keys.split("[,\n]")) { k = k.trim(); if (k.length() >= 8) out = out.replace(k, "[key chhupa di gayi]"); }
                // Also replaces any text that starts with AIza followed by 20 or more key
                // characters, which catches keys that appear in chat text but are not among the
                // saved ones.
                out = out.replaceAll("AIza[0-9A-Za-z_-]{20,}", "[key chhupa di gayi]");
                // If nothing is left after trimming, a toast is shown and no file is made.
                if (out.trim().isEmpty()) { runOnUiThread(() -> Toast.makeText(this, "برآمد کرنے کے لیے کوئی گفتگو نہیں", Toast.LENGTH_LONG).show()); return; }
                String name = "NaveedAI_Chats_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.US).format(new java.util.Date()) + ".txt";
                // Written as UTF-8 so the Urdu text survives.
                Uri uri = Store.save(this, "", name, "text/plain", out.getBytes("UTF-8"));
                runOnUiThread(() -> Store.send(this, uri, "text/plain"));
            } catch (Exception e) { String m = e.getMessage(); runOnUiThread(() -> Toast.makeText(this, "Export نہیں ہوا: " + m, Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * Runs off the UI thread: Store.create makes the file, Backup.exportZip writes it, and the
     * result goes to the share flow on the UI thread.
     */
    private void backupExport(){ Toast.makeText(this,"بیک اپ بن رہا ہے…",Toast.LENGTH_SHORT).show();
        new Thread(() -> { try {
            String name="NaveedAI_PooraBackup_"+new java.text.SimpleDateFormat("yyyyMMdd_HHmm",java.util.Locale.US).format(new java.util.Date())+".zip";
            Uri uri=Store.create(this,"",name,"application/zip");
            java.io.OutputStream os=getContentResolver().openOutputStream(uri);
            if(os==null) throw new Exception("فائل نہیں کھلی");
            try{ Backup.exportZip(this,os); } finally { os.close(); }
            runOnUiThread(() -> Store.send(this, uri, "application/zip"));
        }catch(Exception e){ String m=e.getMessage(); runOnUiThread(() -> Toast.makeText(this,"بیک اپ نہیں بنا: "+m,Toast.LENGTH_LONG).show()); } }).start(); }
    /**
     * The chosen document is first copied into the cache as poora_import.zip in 64 KB chunks.
     * Backup.inspect then summarizes it for the confirmation dialog, and the restore starts only
     * after the user confirms.
     */
    private void backupImport(final Uri u){ Toast.makeText(this,"بیک اپ فائل پڑھی جا رہی ہے…",Toast.LENGTH_SHORT).show();
        new Thread(() -> { try {
            java.io.File tmp=new java.io.File(getCacheDir(),"poora_import.zip");
            // A read of zero also ends the copy loop, and both streams are closed by
            // try-with-resources.
            try(java.io.InputStream in=getContentResolver().openInputStream(u)){ if(in==null) throw new Exception("فائل نہیں کھلی"); try(java.io.OutputStream out=new java.io.FileOutputStream(tmp)){ byte[] b=new byte[65536]; int n; while((n=in.read(b))>0) out.write(b,0,n); } }
            org.json.JSONObject sum=Backup.inspect(tmp);
            // Missing summary fields show as 0 or false through optInt and optBoolean.
            final String s="چیٹس: "+sum.optInt("chats")+"\nکھاتا اندراج: "+sum.optInt("khataEntries")+"\nادھار اندراج: "+sum.optInt("udhar")+"\nوالٹ: "+(sum.optBoolean("hasVault")?"شامل ہے (PIN سے بند)":"شامل نہیں")+"\n\nموجودہ ڈیٹا اس بیک اپ سے بدل جائے گا۔ اس سے پہلے موجودہ ڈیٹا کی حفاظتی کاپی خود بن جائے گی۔";
            runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("بیک اپ واپس لائیں؟").setMessage(s)
                .setPositiveButton("واپس لائیں",(d,w)->backupDoRestore(tmp)).setNegativeButton("نہیں",null).show());
        }catch(Exception e){ String m=e.getMessage(); runOnUiThread(() -> Toast.makeText(this,"یہ فائل درست بیک اپ نہیں لگتی: "+m,Toast.LENGTH_LONG).show()); } }).start(); }
    /**
     * Restores from the cached copy on a worker thread; the success dialog advises restarting the
     * app once.
     */
    private void backupDoRestore(final java.io.File zip){ Toast.makeText(this,"بیک اپ واپس آ رہا ہے…",Toast.LENGTH_SHORT).show();
        new Thread(() -> { try { Backup.restore(this,zip);
            runOnUiThread(() -> new AlertDialog.Builder(this).setTitle("✅ بیک اپ واپس آ گیا")
                .setMessage("کھاتا، چیٹس اور ترتیبات بیک اپ والی حالت میں آ گئی ہیں۔ بہتر ہے ایپ ایک بار بند کر کے دوبارہ کھولیں تاکہ سب کچھ تازہ چلے۔")
                .setPositiveButton("ٹھیک ہے",null).show());
        }catch(Exception e){ String m=e.getMessage(); runOnUiThread(() -> Toast.makeText(this,"بیک اپ واپس نہیں آیا: "+m,Toast.LENGTH_LONG).show()); } }).start(); }

    /**
     * Builds the settings dialog in code, loading each control from Prefs. Nothing is stored until
     * the save button is pressed, and then every value is written back.
     */
    private void showSettings(){
        LinearLayout v=new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(dp(20),dp(6),dp(20),0);
        // Multi-line password field, so several keys can be entered, separated by commas as the
        // label asks.
        final EditText key=new EditText(this); key.setText(Prefs.keys(this)); key.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); key.setSingleLine(false); key.setMinLines(2);
        final EditText wake=new EditText(this); wake.setText(Prefs.wake(this));
        final Spinner lang=new Spinner(this); final String[] codes={"ur-PK","en-IN","hi-IN","en-US"};
        lang.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,codes));
        // Preselects the saved language; an unknown code leaves the first entry selected.
        for(int i=0;i<codes.length;i++) if(codes[i].equals(Prefs.lang(this))) lang.setSelection(i);
        final EditText idleEt=new EditText(this); idleEt.setInputType(InputType.TYPE_CLASS_NUMBER); idleEt.setText(String.valueOf(Prefs.idleMin(this)));
        // The selected position, 0 to 3, is stored directly as the distance level.
        final Spinner distSp=new Spinner(this); distSp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"بند (سب کی آواز سنے)","ہلکا","درمیانہ (طے شدہ)","سخت (صرف قریب کی آواز)"})); distSp.setSelection(Prefs.distLevel(this));
        final CheckBox gemV=new CheckBox(this); gemV.setText("Gemini کی قدرتی آواز استعمال کریں (انٹرنیٹ چاہیے؛ نہ چلے تو فون کی آواز)"); gemV.setChecked(Prefs.gemVoice(this));
        final Spinner voiceSp=new Spinner(this); voiceSp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,GTts.VOICES));
        for(int i=0;i<GTts.VOICES.length;i++) if(GTts.VOICES[i].equals(Prefs.voiceName(this))) voiceSp.setSelection(i);
        final TextView testVoiceBtn=text("🔊 آواز آزمائیں",15,0xFFFFFFFF); testVoiceBtn.setGravity(Gravity.CENTER); testVoiceBtn.setBackground(shape(0xFF3B5BDB,14)); testVoiceBtn.setPadding(0,dp(10),0,dp(10));
        testVoiceBtn.setOnClickListener(t->testVoice(key.getText().toString(),GTts.VOICES[voiceSp.getSelectedItemPosition()],testVoiceBtn));
        // The spinner fires onItemSelected once for its initial selection. voiceFirst swallows
        // that first call, so opening settings does not play a voice test.
        final boolean[] voiceFirst={true};
        // After the first call, each new choice plays a test using the keys currently typed, not
        // the saved ones.
        voiceSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ public void onItemSelected(AdapterView<?> p,View vw,int i,long id){ if(voiceFirst[0]){voiceFirst[0]=false;return;} testVoice(key.getText().toString(),GTts.VOICES[i],testVoiceBtn); } public void onNothingSelected(AdapterView<?> p){} });
        final CheckBox musicPause=new CheckBox(this); musicPause.setText("گانا چلتے وقت مائیک روکے رکھیں (گانا نہیں رکے گا)"); musicPause.setChecked(Prefs.musicPause(this));
        final CheckBox bubbleBox=new CheckBox(this); bubbleBox.setText("تیرتا 🎤 بٹن دکھائیں (دبانے سے نام لیے بغیر سنے)"); bubbleBox.setChecked(Prefs.bubble(this));
        final CheckBox volWake=new CheckBox(this); volWake.setText("Volume Up دیر تک دبانے سے جاگے"); volWake.setChecked(Prefs.volWake(this));
        final CheckBox shakeBox=new CheckBox(this); shakeBox.setText("فون کو دو بار ہلانے سے جاگے"); shakeBox.setChecked(Prefs.shake(this));
        final CheckBox muteBeep=new CheckBox(this); muteBeep.setText("سننے کی بیپ بند رکھیں (نوٹیفکیشن کی آواز بھی بند ہو گی)"); muteBeep.setChecked(Prefs.muteBeep(this));
        final CheckBox autoStart=new CheckBox(this); autoStart.setText("نام لے کر جگانا (مائیک ہر وقت چالو رہتا ہے؛ بند کریں تو صرف بٹن سے جاگے گا)"); autoStart.setChecked(Prefs.wakeByName(this));
        final CheckBox batterySaver=new CheckBox(this); batterySaver.setText("🔋 بیٹری سیور موڈ: نام لے کر جگانا بند — مائیک صرف 🎤 بٹن دبانے پر چلے گا۔ بیٹری بہت بچے گی، مگر ہاتھ لگائے بغیر جگانا نہیں ہو گا"); batterySaver.setChecked(Prefs.batterySaver(this));
        final EditText activeSecs=new EditText(this); activeSecs.setInputType(InputType.TYPE_CLASS_NUMBER); activeSecs.setText(String.valueOf(Prefs.activeSecs(this)));
        final CheckBox muteMusic=new CheckBox(this); muteMusic.setText("سننے کی بیپ مکمل ختم (میڈیا آواز صرف سنتے وقت خاموش رہتی ہے، گانا چلے تو نہیں چھیڑتا)"); muteMusic.setChecked(Prefs.muteMusic(this));
        final CheckBox intruder=new CheckBox(this); intruder.setText("📸 ایپ لاک میں دو بار غلط PIN پر سامنے والے کی تصویر (Gallery > NaveedAI > Intruder)"); intruder.setChecked(Prefs.intruder(this));
        final CheckBox confirmSend=new CheckBox(this); confirmSend.setText("Call سے پہلے ایک بار پوچھے (SMS/WhatsApp پر اب ہمیشہ پوچھتا ہے)"); confirmSend.setChecked(Prefs.confirmSend(this));
        // 0 = the phone picks the SIM; 1 = always SIM 1; 2 = always SIM 2
        final Spinner callSim=new Spinner(this); callSim.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"کال: فون خود SIM چنے (جیسا اب ہے)","کال: ہمیشہ SIM 1 سے","کال: ہمیشہ SIM 2 سے"})); callSim.setSelection(Prefs.callSim(this));
        // assistant customization: choosable personality + custom assistant name
        final Spinner persona=new Spinner(this); persona.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"شخصیت: دوست (گرم جوش)","شخصیت: استاد (سکھانے والا)","شخصیت: مزاحیہ (ہلکا پھلکا)"})); persona.setSelection("ustaad".equals(Prefs.persona(this))?1:"mazahiya".equals(Prefs.persona(this))?2:0);
        // The assistant name is read straight from the 'assistant_name' key of the shared
        // preferences.
        final EditText aname=new EditText(this); aname.setHint("مثال: Naveed AI"); aname.setText(Prefs.sp(this).getString("assistant_name",""));
        final CheckBox bootBox=new CheckBox(this); bootBox.setText("فون چالو ہونے پر خود شروع ہو"); bootBox.setChecked(Prefs.autostart(this));
        v.addView(label("Gemini API key (aistudio.google.com سے؛ کئی ہوں تو کاما سے الگ کریں)")); v.addView(key);
        v.addView(label("پکارنے کے نام (کاما سے الگ)")); v.addView(wake);
        v.addView(label("سننے کی زبان")); v.addView(lang);
        v.addView(label("جاگنے کے بعد کتنے منٹ خاموشی پر خود سو جائے (0 = کبھی نہ سوئے)")); v.addView(idleEt);
        v.addView(label("دور کی آواز کا فلٹر (دوست کی دور سے بات نظرانداز کرنے کو)")); v.addView(distSp);
        v.addView(label("بولنے کی آواز — نیچے والے نام آوازوں کے نام ہیں، زبانیں نہیں؛ جو آواز چنیں گے اسی میں اردو جملہ سنائی دے گا، سن کر فیصلہ کریں"));
        v.addView(gemV); v.addView(voiceSp);
        LinearLayout.LayoutParams btnP=new LinearLayout.LayoutParams(-1,-2); btnP.setMargins(0,dp(8),0,dp(4)); v.addView(testVoiceBtn,btnP);
        v.addView(label("جگانے کے طریقے اور آواز"));
        v.addView(autoStart); v.addView(batterySaver); v.addView(label("بٹن سے جگانے کے بعد کتنے سیکنڈ سنتا رہے (پھر مائیک مکمل بند)")); v.addView(activeSecs);
        // These checkboxes are added in this fixed order under the heading above.
        for(View c:new View[]{musicPause,bubbleBox,volWake,shakeBox,muteBeep,muteMusic,confirmSend,intruder,bootBox}) v.addView(c);
        v.addView(callSim);
        v.addView(label("کردار (شخصیت)")); v.addView(persona);
        v.addView(label("اسسٹنٹ کا نام (اپنا رکھا ہوا نام؛ خالی ہو تو Naveed AI)")); v.addView(aname);
        final CheckBox nastaliqBox=new CheckBox(this); nastaliqBox.setText("چیٹ میں نستعلیق فونٹ (فونٹ ڈاؤن لوڈ ہوا ہو تو)"); nastaliqBox.setChecked(Prefs.nastaliq(this));
        v.addView(label("شکل")); v.addView(nastaliqBox);
        final TextView lockBtn=text(Prefs.lockOn(this)?"🔒 ایپ لاک: لگا ہوا (بدلیں / ہٹائیں)":"🔓 ایپ لاک لگائیں (PIN + فنگر پرنٹ)",15,0xFFFFFFFF);
        lockBtn.setGravity(Gravity.CENTER); lockBtn.setBackground(shape(0xFF3B5BDB,14)); lockBtn.setPadding(0,dp(10),0,dp(10));
        lockBtn.setOnClickListener(u -> pinDialog());
        v.addView(label("حفاظت")); v.addView(lockBtn, btnP);
        final TextView backupBtn=text("💾 پورا بیک اپ (کھاتا + چیٹس + والٹ + ترتیبات)",15,0xFFFFFFFF);
        backupBtn.setGravity(Gravity.CENTER); backupBtn.setBackground(shape(0xFF3B5BDB,14)); backupBtn.setPadding(0,dp(10),0,dp(10));
        backupBtn.setOnClickListener(u -> backupMenu());
        v.addView(label("بیک اپ")); v.addView(backupBtn, btnP);
        CheckBox callAssist = new CheckBox(this); callAssist.setText("مس کال پر خودکار پیغام (SMS) بھیجیں"); callAssist.setChecked(Prefs.callAssist(this));
        CheckBox callContactsOnly = new CheckBox(this); callContactsOnly.setText("صرف کانٹیکٹس کو پیغام بھیجیں"); callContactsOnly.setChecked(Prefs.callContactsOnly(this));
        final EditText callMsgEt = new EditText(this); callMsgEt.setText(Prefs.callMsg(this)); callMsgEt.setSingleLine(false); callMsgEt.setMinLines(2);
        v.addView(label("کال اسسٹنٹ")); v.addView(callAssist); v.addView(callContactsOnly); v.addView(label("بھیجا جانے والا پیغام")); v.addView(callMsgEt);
        v.addView(label("مائیک کی تشخیص (مسئلہ ہو تو اس لائن کا اسکرین شاٹ بھیجیں)"));
        // The diagnostic line is read once, when the dialog is built, and does not update while it
        // is open.
        v.addView(text(AssistantService.diagLine(this),13,0xFF888888));
        ScrollView sc=new ScrollView(this); sc.addView(v);
        new AlertDialog.Builder(this).setTitle("ترتیبات").setView(sc).setPositiveButton("محفوظ کریں",new SettingsSaveListener(this,key,wake,codes,lang,idleEt,distSp,gemV,voiceSp,musicPause,bubbleBox,volWake,shakeBox,muteBeep,bootBox,muteMusic,autoStart,batterySaver,confirmSend,callSim,persona,aname,intruder,activeSecs,nastaliqBox,callAssist,callContactsOnly,callMsgEt)).setNegativeButton("بند",null).show();
    }

    /**
     * The settings dialog's save button, called through SettingsSaveListener
     * with the dialog's widgets; self is the activity that built them.
     */
    static void saveSettings(MainActivity self, EditText key, EditText wake, String[] codes, Spinner lang, EditText idleEt, Spinner distSp, CheckBox gemV, Spinner voiceSp, CheckBox musicPause, CheckBox bubbleBox, CheckBox volWake, CheckBox shakeBox, CheckBox muteBeep, CheckBox bootBox, CheckBox muteMusic, CheckBox autoStart, CheckBox batterySaver, CheckBox confirmSend, Spinner callSim, Spinner persona, EditText aname, CheckBox intruder, EditText activeSecs, CheckBox nastaliqBox, CheckBox callAssist, CheckBox callContactsOnly, EditText callMsgEt, DialogInterface d, int x){
            Prefs.setKeys(self,key.getText().toString());
            // An empty wake-name field is replaced with the default list of names rather than
            // saved empty.
            Prefs.setWake(self, wake.getText().toString().trim().isEmpty()?"نوید, نويد, naveed, navid, naveid, nawid, jarvis, جاروس, جارویس":wake.getText().toString().trim());
            Prefs.setLang(self, codes[lang.getSelectedItemPosition()]);
            // If the text is not a number, the old idle value is kept and the parse error is
            // ignored.
            try{ Prefs.setIdleMin(self, Integer.parseInt(idleEt.getText().toString().trim())); }catch(Exception ig){}
            Prefs.setDistLevel(self, distSp.getSelectedItemPosition());
            Prefs.setGemVoice(self, gemV.isChecked()); Prefs.setVoiceName(self, GTts.VOICES[voiceSp.getSelectedItemPosition()]); Prefs.setMusicPause(self, musicPause.isChecked()); Prefs.setBubble(self, bubbleBox.isChecked()); Prefs.setVolWake(self, volWake.isChecked()); Prefs.setShake(self, shakeBox.isChecked()); Prefs.setMuteBeep(self, muteBeep.isChecked()); Prefs.setAutostart(self, bootBox.isChecked());
            // The persona index maps back to its stored word: 1 is 'ustaad', 2 is 'mazahiya', and
            // anything else is 'dost'.
            Prefs.setMuteMusic(self, muteMusic.isChecked()); Prefs.setWakeByName(self, autoStart.isChecked()); Prefs.setBatterySaver(self, batterySaver.isChecked()); Prefs.setConfirmSend(self, confirmSend.isChecked()); Prefs.setCallSim(self, callSim.getSelectedItemPosition()); Prefs.setPersona(self, (persona.getSelectedItemPosition()==1?"ustaad":(persona.getSelectedItemPosition()==2?"mazahiya":"dost"))); Prefs.setAssistantName(self, aname.getText().toString()); Prefs.setIntruder(self, intruder.isChecked());
            try { Prefs.setActiveSecs(self, Integer.parseInt(activeSecs.getText().toString().trim())); } catch(Exception ig) {}
            // Clearing nastaliqTried makes nastFont load the font again the next time it is used.
            Prefs.setNastaliq(self, nastaliqBox.isChecked()); self.nastaliqTried=false;
            // Call mode is always reset to 0 on save. An empty message field keeps the previous
            // message.
            Prefs.setCallAssist(self, callAssist.isChecked()); Prefs.setCallMode(self, 0); Prefs.setCallContactsOnly(self, callContactsOnly.isChecked()); if(!callMsgEt.getText().toString().trim().isEmpty()) Prefs.setCallMsg(self, callMsgEt.getText().toString().trim());
            // Turning call assist on requests any missing call permissions under code 77.
            if(callAssist.isChecked()) self.callPermsAsk();
            self.loadChat();  // re-render so the font setting applies to messages already on screen
            // Lets a running service pick up the new values at once.
            AssistantService s=AssistantService.inst; if(s!=null) s.applySettings();
            // If the floating button is on but overlay permission is missing, a reminder replaces
            // the saved message.
            if (bubbleBox.isChecked() && !Settings.canDrawOverlays(self)) { Toast.makeText(self,"تیرتے بٹن کے لیے اجازتیں میں 'دوسری ایپس کے اوپر دکھانا' دیں",Toast.LENGTH_LONG).show(); }
            else Toast.makeText(self,"محفوظ ہو گیا (زبان/بیپ کے لیے ایک بار بند کر کے دوبارہ شروع کریں)",Toast.LENGTH_LONG).show();
        }

}
