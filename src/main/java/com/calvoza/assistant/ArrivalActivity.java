/*
 * Lets the user manage place rules that send preset SMS messages when entering or leaving a saved
 * place, storing them through Arrival. onResume rebuilds the whole screen with render. The screen
 * shows a permission guide, a status list read from Prefs keys, and one card per rule with edit
 * buttons. A new place comes from Safety.lastKnown or from PlacePickerActivity. A picked result is
 * parked in the pend fields by onActivityResult and opened as a dialog only in the next onResume,
 * after the screen is rebuilt. Each dialog reloads the rules, edits the JSON, saves, and calls
 * render.
 */
package com.calvoza.assistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArrivalActivity extends Activity {
  private static final int REQ_PICK=77;
  /**
   * Day names indexed 0..6 for the day digits 1..7 kept in a rule's "days" string, so digit 1 maps
   * to DN[0].
   */
  private static final String[] DN={"اتوار","پیر","منگل","بدھ","جمعرات","جمعہ","ہفتہ"};
  private LinearLayout body;
  /**
   * Map pick waiting for onResume; a non-null pendLat is the only sign that a pick is pending.
   */
  private Double pendLat,pendLon;private int pendR=150;
  @Override protected void onCreate(Bundle s){super.onCreate(s);body=UiKit.screen(this,"📍 پہنچنے پر پیغام");}
  @Override protected void onResume(){super.onResume();render();
    // The pending fields are cleared before the dialog opens, so a later onResume does not show it
    // twice; pendR is left as is but only read while pendLat is set.
    if(pendLat!=null){double la=pendLat,lo=pendLon;int r=pendR;pendLat=null;pendLon=null;placeDialog(la,lo,r,true);}}
  @Override protected void onActivityResult(int rq,int res,Intent d){super.onActivityResult(rq,res,d);
    // Missing extras fall back to 0,0 and a 150 m radius. The values are only stored here, and
    // onResume opens the dialog later.
    if(rq==REQ_PICK&&res==RESULT_OK&&d!=null){pendLat=d.getDoubleExtra("lat",0);pendLon=d.getDoubleExtra("lon",0);pendR=d.getIntExtra("r",150);}}

  private void render(){
    // Each rebuild starts from an empty container, so render can run after any edit without
    // duplicating cards.
    body.removeAllViews();
    // guide
    LinearLayout g=UiKit.card(this);
    g.addView(UiKit.text(this,"تجرباتی سہولت",15,0xFFF59F00));
    g.addView(UiKit.text(this,"جب آپ محفوظ کی ہوئی جگہ (فیکٹری، گھر) کے دائرے میں پہنچیں یا نکلیں تو منتخب لوگوں کو آپ کا لکھا SMS خود چلا جاتا ہے۔\n"
      +"• ایپ کو لوکیشن کی \"ہر وقت\" اجازت اور بیٹری پابندی سے آزادی چاہیے۔\n"
      +"• اینڈرائیڈ دائرہ کم از کم 100 میٹر رکھتا ہے اور اطلاع میں چند منٹ کی دیر ہو سکتی ہے۔\n"
      +"• ایک ہی جگہ کا پیغام 30 منٹ میں دوبارہ نہیں جاتا۔\n"
      +"• ہر SMS آپ کے پیکج/بیلنس سے جاتا ہے۔",12,UiKit.C_MUTED));
    g.addView(UiKit.button(this,"لوکیشن \"ہر وقت\" کی اجازت (سیٹنگ)",v->{
      // On API 29+ with fine location and SMS granted but background location missing, background
      // location is asked for on its own. With both granted, the app settings page opens instead.
      // Otherwise fine location and SMS are requested together. The result of request code 6
      // reaches onRequestPermissionsResult.
      if(Build.VERSION.SDK_INT>=29&&checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==0
          &&checkSelfPermission(Manifest.permission.SEND_SMS)==0
          &&checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)!=0){
        Toast.makeText(ArrivalActivity.this,"آمد کے الرٹ کے لیے اگلے قدم میں لوکیشن «ہمیشہ» (Allow all the time) چنیں — اس کے بغیر الرٹ نہیں آئے گا",Toast.LENGTH_LONG).show();
        requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},6);
      }else if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==0
          &&checkSelfPermission(Manifest.permission.SEND_SMS)==0){
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())));
      }else{
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.SEND_SMS},6);
      }}));
    body.addView(g);
    // permission and rule status
    try{ StringBuilder st=new StringBuilder();
      boolean fine=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)==0;
      // Below API 29 there is no separate background permission, so it counts as granted.
      boolean bg=Build.VERSION.SDK_INT<29||checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)==0;
      boolean smsok=checkSelfPermission(Manifest.permission.SEND_SMS)==0;
      st.append(fine?"✅ لوکیشن اجازت\n":"❌ لوکیشن اجازت نہیں\n");
      st.append(bg?"✅ \"ہر وقت\" لوکیشن\n":"❌ \"ہر وقت\" لوکیشن نہیں — سیٹنگ ← اجازتیں ← لوکیشن ← \"ہر وقت اجازت دیں\"\n");
      st.append(smsok?"✅ SMS اجازت\n":"❌ SMS اجازت نہیں\n");
      JSONArray rs=Arrival.rules(this);
      for(int i=0;i<rs.length();i++){JSONObject r=rs.getJSONObject(i);int id=r.getInt("id");
        // arr_seen_ holds the last check time in ms, where 0 means never checked; arr_st_ is 1 for
        // inside, 2 for outside and anything else for unknown; arr_dist_ is the distance in
        // metres. This screen only reads these keys.
        long seen=Prefs.sp(this).getLong("arr_seen_"+id,0); int side=Prefs.sp(this).getInt("arr_st_"+id,0);
        st.append("📍 ").append(r.optString("name")).append(": ");
        // The age is shown in whole minutes by integer division, e.g. a check 185000 ms ago shows
        // as 3 minutes.
        if(seen==0)st.append("ابھی لوکیشن چیک نہیں ہوئی (3-5 منٹ رکیں)");
        else st.append("فاصلہ ").append((int)Prefs.sp(this).getFloat("arr_dist_"+id,0)).append(" میٹر، ")
          .append(side==1?"اندر":side==2?"باہر":"؟").append("، ").append((System.currentTimeMillis()-seen)/60000).append(" منٹ پہلے چیک");
        st.append("\n");}
      LinearLayout status=UiKit.card(this);
      status.addView(UiKit.text(this,"موجودہ حالت",14,0xFFF59F00));
      status.addView(UiKit.text(this,st.toString(),12,UiKit.C_MUTED));
      body.addView(status);
    }catch(Exception e){}
    body.addView(UiKit.button(this,"➕ نئی جگہ (موجودہ مقام پر)",v->newDialog()));
    body.addView(UiKit.button(this,"🗺 نقشے سے جگہ چنیں",v->startActivityForResult(new Intent(ArrivalActivity.this,PlacePickerActivity.class),REQ_PICK)));
    JSONArray rules=Arrival.rules(this);
    // Each card is built in its own try, so a malformed rule drops only its own card.
    for(int i=0;i<rules.length();i++){try{
      JSONObject r=rules.getJSONObject(i);
      LinearLayout c=UiKit.card(this);
      c.addView(UiKit.text(this,(r.optBoolean("on",true)?"✅ ":"⏸ ")+r.optString("name")
        +"  ("+r.optInt("r")+" میٹر)",17,UiKit.C_TEXT));
      StringBuilder ds=new StringBuilder();
      // A rule whose days are "135" lists DN[0], DN[2] and DN[4]; a missing days string lists no
      // names.
      for(int d=1;d<=7;d++) if(r.optString("days").contains(String.valueOf(d))) ds.append(DN[d-1]).append(" ");
      c.addView(UiKit.text(this,"دن: "+ds,12,UiKit.C_MUTED));
      JSONArray to=r.getJSONArray("to");
      for(int t=0;t<to.length();t++){JSONObject n=to.getJSONObject(t);
        c.addView(UiKit.text(this,"→ "+n.optString("n")+"\nپہنچ کر: "+n.optString("in")
          +(n.optString("out").isEmpty()?"":"\nنکل کر: "+n.optString("out")),13,UiKit.C_TEXT));}
      LinearLayout row=new LinearLayout(this);
      // The loop index is captured for the button lambdas and refers to positions in the rules
      // array loaded by this render.
      final int idx=i;
      row.addView(UiKit.button(this,"👤 نمبر جوڑیں",v->toDialog(idx)));
      row.addView(UiKit.button(this,"📅 دن",v->daysDialog(idx)));
      row.addView(UiKit.button(this,r.optBoolean("on",true)?"⏸ روکیں":"▶️ چلائیں",v->{
        // Flips "on", treating a missing flag as on, then saves and re-registers so the change is
        // live before the redraw.
        try{r.put("on",!r.optBoolean("on",true));Arrival.save(this,rules);Arrival.registerAll(this);}catch(Exception e){}
        render();}));
      // Removing a rule shifts the later indexes, so render runs again to rebind every button.
      row.addView(UiKit.button(this,"🗑",v->new AlertDialog.Builder(this).setTitle("یہ جگہ ہٹائیں؟")
        .setPositiveButton("ہٹائیں",(d,w)->{try{rules.remove(idx);Arrival.save(this,rules);Arrival.registerAll(this);}catch(Exception e){}render();})
        .setNegativeButton("نہیں",null).show()));
      HorizontalScrollView hs=new HorizontalScrollView(this);hs.addView(row);c.addView(hs);
      body.addView(c);
    }catch(Exception e){}}
  }

  private void newDialog(){
    // Uses the last known location rather than a fresh fix; null stops here and no rule is made.
    Location loc=Safety.lastKnown(this);
    if(loc==null){Toast.makeText(this,"لوکیشن نہیں مل رہی۔ GPS آن کریں، لوکیشن کی اجازت دیں اور باہر کھلی جگہ پر دوبارہ کوشش کریں۔",Toast.LENGTH_LONG).show();return;}
    placeDialog(loc.getLatitude(),loc.getLongitude(),150,false);
  }
  private void placeDialog(final double la,final double lo,int rr,boolean fromMap){
    LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(UiKit.dp(this,20),UiKit.dp(this,10),UiKit.dp(this,20),0);
    EditText n=UiKit.field(this,"جگہ کا نام (فیکٹری، گھر)",false);
    EditText r=UiKit.field(this,"دائرہ میٹر (کم از کم 100)",false);r.setInputType(InputType.TYPE_CLASS_NUMBER);r.setText(String.valueOf(rr));
    l.addView(UiKit.text(this,fromMap?"جگہ نقشے سے لی گئی ہے۔ نام لکھ کر محفوظ کریں — دائرہ وہی ہے جو نقشے پر دیکھا تھا۔":"یہ جگہ آپ کی آخری معلوم لوکیشن سے لی جائے گی۔ اس لیے اسی جگہ کھڑے ہو کر شامل کریں۔",12,UiKit.C_MUTED));
    l.addView(n);l.addView(r);
    // An unparseable radius falls back to 150, with no check against 100 here. A blank name gets a
    // default name. Every new rule gets all seven days, "1234567".
    new AlertDialog.Builder(this).setTitle("نئی جگہ").setView(l)
      .setPositiveButton("محفوظ",(d,w)->{int rv=150;try{rv=Integer.parseInt(r.getText().toString().trim());}catch(Exception e){}
        // The rules are reloaded from storage at save time, so edits made in other dialogs are
        // kept; registerAll then applies the new place.
        try{JSONArray a=Arrival.rules(this);a.put(Arrival.newRule(n.getText().toString().trim().isEmpty()?"جگہ":n.getText().toString().trim(),la,lo,rv,"1234567"));Arrival.save(this,a);Arrival.registerAll(this);}
        catch(Exception e){Toast.makeText(this,"محفوظ نہیں ہوا",0).show();}render();})
      .setNegativeButton("بند",null).show();
  }
  private void toDialog(final int idx){
    LinearLayout l=new LinearLayout(this);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(UiKit.dp(this,20),UiKit.dp(this,10),UiKit.dp(this,20),0);
    EditText n=UiKit.field(this,"نمبر (+92...)",false);n.setInputType(InputType.TYPE_CLASS_PHONE);
    EditText i=UiKit.field(this,"پہنچنے پر پیغام، مثلاً: میں فیکٹری پہنچ گیا ہوں",false);
    EditText o=UiKit.field(this,"نکلنے پر پیغام (خالی = نہ بھیجیں)",false);
    l.addView(n);l.addView(i);l.addView(o);
    // Appends a recipient with keys n, in and out to the rule at idx; the card hides a blank out.
    // It saves without calling registerAll, since only the recipient list changes.
    new AlertDialog.Builder(this).setTitle("کسے پیغام جائے؟").setView(l)
      .setPositiveButton("شامل",(d,w)->{try{JSONArray a=Arrival.rules(this);JSONObject to=new JSONObject();to.put("n",n.getText().toString().trim());to.put("in",i.getText().toString().trim());to.put("out",o.getText().toString().trim());a.getJSONObject(idx).getJSONArray("to").put(to);Arrival.save(this,a);}catch(Exception e){}render();})
      .setNegativeButton("بند",null).show();
  }
  private void daysDialog(final int idx){try{
    JSONArray a=Arrival.rules(this);JSONObject r=a.getJSONObject(idx);String cur=r.optString("days","1234567");
    // The checked array mirrors which digits are present, and the dialog's toggles write straight
    // into it.
    boolean[] checked=new boolean[7];for(int d=1;d<=7;d++)checked[d-1]=cur.contains(String.valueOf(d));
    // On save, days is rebuilt from checked in order, so ticking boxes 0 and 6 gives "17". No
    // ticks give an empty string, and the card then shows no days.
    new AlertDialog.Builder(this).setTitle("کن دنوں میں؟")
      .setMultiChoiceItems(DN,checked,(x,w,y)->checked[w]=y)
      .setPositiveButton("محفوظ",(x,w)->{StringBuilder ds=new StringBuilder();for(int d=0;d<7;d++)if(checked[d])ds.append(d+1);
        try{a.getJSONObject(idx).put("days",ds.toString());Arrival.save(this,a);}catch(Exception e){}render();})
      .setNegativeButton("بند",null).show();
  }catch(Exception e){}}
  /**
   * Any permission result re-registers and redraws, whether or not the permission was granted.
   */
  @Override public void onRequestPermissionsResult(int rq,String[] p,int[] g){super.onRequestPermissionsResult(rq,p,g);Arrival.registerAll(this);render();}
}
