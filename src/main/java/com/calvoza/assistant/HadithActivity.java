/*
 * Lets the user pick one of six hadith collections, downloads a chosen collection once into a
 * trimmed JSON file in app-private storage, and then browses it offline. home() builds the book
 * cards. Tapping a missing book runs download() on a worker thread and posts the result back
 * through the main-thread Handler, then openBook() parses the file into cur and list() draws a
 * filtered, paged view. cur, page and filter are shared state: openBook resets them, the search
 * field and paging buttons change them and call list() again, and back press clears cur to return
 * to home().
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HadithActivity extends Activity {
    /**
     * IDS and NAMES are parallel arrays: index i picks the download edition, the local file name
     * and the shown title, so both must keep the same length and order.
     */
    private static final String[] IDS = {"urd-bukhari","urd-muslim","urd-abudawud","urd-tirmidhi","urd-nasai","urd-ibnmajah"};
    private static final String[] NAMES = {"صحیح بخاری","صحیح مسلم","سنن ابی داؤد","جامع ترمذی","سنن نسائی","سنن ابن ماجہ"};
    private static final int PER = 25;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout body;
    private JSONArray cur; private String curName=""; private int page=0; private String filter="";

    private int dp(int v){return UiKit.dp(this,v);}
    private File file(int i){return new File(getFilesDir(),"hadith_"+IDS[i]+".json");}

    @Override protected void onCreate(Bundle s){
        super.onCreate(s);
        body = UiKit.screen(this, "📚 احادیث");
        home();
    }
    @Override public void onBackPressed(){
        // While a book is open, back returns to the book list instead of leaving the activity.
        if (cur != null) { cur = null; home(); } else super.onBackPressed();
    }

    private void home(){
        body.removeAllViews();
        TextView intro = UiKit.text(this,"کتاب منتخب کریں۔ پہلی بار انٹرنیٹ سے محفوظ ہو گی (چند ایم بی)، پھر ہمیشہ آف لائن۔",13,UiKit.C_MUTED);
        intro.setPadding(0,0,0,dp(6)); body.addView(intro);
        for (int i=0;i<IDS.length;i++){
            // a file above this size counts as a complete download
            final int idx=i; boolean have = file(i).length()>50_000;
            LinearLayout card = UiKit.card(this);
            card.addView(UiKit.text(this,(have?"✅ ":"⬇️ ")+NAMES[i],19,UiKit.C_TEXT));
            final TextView state = UiKit.text(this,
                have?"آف لائن موجود، پڑھنے کے لیے دبائیں":"ڈاؤن لوڈ کرنے کے لیے دبائیں", 12,UiKit.C_MUTED);
            card.addView(state);
            card.setOnClickListener(v -> {
                // The size is checked again at tap time because the file may have been downloaded
                // or deleted since the card was built.
                if (file(idx).length()>50_000) openBook(idx);
                else {
                    // Disabling the card blocks a second download of the same book. Only a failure
                    // re-enables it; success replaces the whole view.
                    card.setEnabled(false);
                    state.setText("ڈاؤن لوڈ ہو رہا ہے… (بڑی کتاب میں ایک دو منٹ لگ سکتے ہیں)");
                    new Thread(()->{
                        String err = null;
                        // Any network or parse error becomes a status message, and String.valueOf
                        // keeps a null exception message from failing here.
                        try { download(idx); } catch (Exception e){ err = "ناکام: "+Gemini.friendly(String.valueOf(e.getMessage())); }
                        final String er = err;
                        // Views are touched only on the main thread, so the worker posts its
                        // outcome back.
                        main.post(()->{
                            if (er==null) openBook(idx);
                            else { state.setText(er); card.setEnabled(true); }
                        });
                    }).start();
                }
            });
            card.setOnLongClickListener(v -> {
                // Long-press offers re-download only for a stored book. Deleting the file and
                // redrawing shows the card as not downloaded, and the next tap fetches it again;
                // returning false leaves other long-presses unconsumed.
                if (file(idx).length()>50_000){
                    new AlertDialog.Builder(this).setTitle(NAMES[idx])
                        .setMessage("کتاب دوبارہ ڈاؤن لوڈ کریں؟ پرانی فائل مٹ جائے گی۔")
                        .setPositiveButton("دوبارہ ڈاؤن لوڈ",(d,w)->{file(idx).delete();home();})
                        .setNegativeButton("بند",null).show();
                    return true;
                }
                return false;
            });
            body.addView(card);
        }
    }

    private void download(int i) throws Exception {
        String url = System.getProperty("hadith.base", "https://cdn.jsdelivr.net/gh/fawazahmed0/hadith-api@1/editions/")+IDS[i]+".json";
        String json = Net.get(url, 180000);
        JSONArray src = new JSONObject(json).getJSONArray("hadiths");
        // A reply with fewer than 100 entries counts as incomplete and nothing is written.
        if (src.length()<100) throw new Exception("ادھورا ڈیٹا");
        JSONArray slim = new JSONArray();
        for (int k=0;k<src.length();k++){
            JSONObject h = src.getJSONObject(k);
            // Each entry keeps only n (the hadith number, or its 1-based position when missing, so
            // k=4 gives 5), t (the text) and g (the first grade, added only when a grade exists).
            JSONObject o = new JSONObject()
                .put("n", h.optInt("hadithnumber", k+1))
                .put("t", h.optString("text",""));
            JSONArray g = h.optJSONArray("grades");
            if (g!=null && g.length()>0) o.put("g", g.getJSONObject(0).optString("grade",""));
            slim.put(o);
        }
        // The data is written to a .tmp file and then renamed, so a half-written file never takes
        // the book's name.
        File tmp = new File(file(i).getPath()+".tmp");
        try (FileOutputStream fos = new FileOutputStream(tmp)) {
            fos.write(slim.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file(i))) throw new Exception("فائل محفوظ نہیں ہوئی");
    }

    private void openBook(int i){
        try {
            File f = file(i);
            FileInputStream in = new FileInputStream(f);
            // The buffer is sized from the file length. The loop repeats because read may return
            // fewer bytes, and only the off bytes actually read are decoded.
            byte[] b = new byte[(int)f.length()];
            int off=0; while(off<b.length){int n=in.read(b,off,b.length-off); if(n<=0)break; off+=n;}
            in.close();
            cur = new JSONArray(new String(b,0,off,StandardCharsets.UTF_8));
            curName = NAMES[i]; page=0; filter=""; list();
        } catch (Exception e){
            // On any read or parse failure the stored file is deleted, so the next tap downloads
            // the book afresh.
            cur=null; body.removeAllViews();
            body.addView(UiKit.text(this,"کتاب پڑھنے میں خرابی: "+e.getMessage()+"\nدوبارہ ڈاؤن لوڈ کریں۔",14,0xFFFF6B6B));
            file(i).delete();
        }
    }

    private void list(){
        body.removeAllViews();
        TextView head = UiKit.text(this, curName+"  ("+cur.length()+")", 20, 0xFF2EE6A6);
        body.addView(head);
        EditText ed = UiKit.field(this,"لفظ یا حدیث نمبر سے تلاش",false);
        ed.setText(filter); ed.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        ed.setSingleLine(true);
        // Pressing search saves the trimmed query, returns to the first page and rebuilds the
        // whole screen, including this field.
        ed.setOnEditorActionListener((v,a,e)->{filter=ed.getText().toString().trim();page=0;list();return true;});
        body.addView(ed);
        try {
            List<JSONObject> res = new ArrayList<>();
            // A query of 1 to 5 digits matches only the hadith number exactly, so "12" finds n==12
            // and not texts containing 12. Anything else, such as "123456", is a substring search
            // on the text.
            boolean num = filter.matches("\\d{1,5}");
            for (int i=0;i<cur.length();i++){
                JSONObject h = cur.getJSONObject(i);
                if (filter.isEmpty()) res.add(h);
                else if (num) { if (h.optInt("n")==Integer.parseInt(filter)) res.add(h); }
                else if (h.optString("t").contains(filter)) res.add(h);
            }
            // This is ceiling division with at least one page: 60 results give (60+24)/25 = 3
            // pages, and 0 results still give 1.
            int pages = Math.max(1,(res.size()+PER-1)/PER);
            // page is clamped because a new filter can leave fewer pages than the current index.
            page = Math.max(0,Math.min(page,pages-1));
            body.addView(UiKit.text(this,"صفحہ "+(page+1)+" / "+pages+"   (نتائج: "+res.size()+")",12,UiKit.C_MUTED));
            // Shows results page*PER up to the end of that page, e.g. page 2 of 60 results shows
            // indices 50 to 59.
            for (int i=page*PER; i<Math.min(res.size(),(page+1)*PER); i++){
                JSONObject h = res.get(i);
                LinearLayout card = UiKit.card(this);
                card.addView(UiKit.text(this,"حدیث "+h.optInt("n")+(h.has("g")?"  •  "+h.optString("g"):""),12,0xFF3BC9DB));
                TextView tx = UiKit.text(this,h.optString("t"),17,UiKit.C_TEXT);
                tx.setLineSpacing(0,1.4f);
                tx.setTextDirection(View.TEXT_DIRECTION_RTL);
                tx.setPadding(0,dp(6),0,0);
                card.addView(tx);
                String allText = curName+" — حدیث "+h.optInt("n")+"\n"+h.optString("t");
                // Long-pressing a card shares the book name, hadith number and full text.
                card.setOnLongClickListener(v->{ UiKit.share(this,allText); return true; });
                body.addView(card);
            }
            LinearLayout nav = new LinearLayout(this);
            // Each button appears only when a neighbouring page exists. Width 0 with weight 1
            // splits the row equally, and -2 is WRAP_CONTENT height.
            if (page>0) nav.addView(UiKit.button(this,"◀ پچھلا",v->{page--;list();}),new LinearLayout.LayoutParams(0,-2,1));
            if (page<pages-1) nav.addView(UiKit.button(this,"اگلا ▶",v->{page++;list();}),new LinearLayout.LayoutParams(0,-2,1));
            body.addView(nav);
        } catch (Exception e){
            body.addView(UiKit.text(this,"خرابی: "+e.getMessage(),14,0xFFFF6B6B));
        }
    }
}
