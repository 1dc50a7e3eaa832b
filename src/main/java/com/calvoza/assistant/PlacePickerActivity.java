/*
 * Picks a place for an arrival rule: a search over PlaceSearch (on a worker thread), the results
 * with their coordinates, and a radius. A tapped result returns RESULT_OK with lat, lon and r.
 */
package com.calvoza.assistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacePickerActivity extends Activity {
    private LinearLayout results;
    private EditText radius;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout body = UiKit.screen(this, "🗺 جگہ چنیں");
        EditText q = UiKit.field(this, "جگہ یا شہر کا نام", false);
        radius = UiKit.field(this, "دائرہ میٹر (100 سے 5000)", false);
        radius.setInputType(InputType.TYPE_CLASS_NUMBER);
        radius.setText("150");
        body.addView(q);
        body.addView(radius);
        body.addView(UiKit.button(this, "🔍 تلاش کریں", v -> search(q.getText().toString().trim())));
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        body.addView(results);
    }

    private int radius() {
        try { return PlaceSearch.clampRadius(Integer.parseInt(radius.getText().toString().trim())); } catch (Exception e) { return 150; }
    }

    private void search(String q) {
        if (q.isEmpty()) return;
        results.removeAllViews();
        results.addView(UiKit.text(this, "تلاش ہو رہی ہے…", 13, UiKit.C_MUTED));
        new Thread(() -> {
            JSONArray found = null; String err = null;
            try { found = new JSONArray(PlaceSearch.search(q)); } catch (Exception e) { err = e.getMessage(); }
            final JSONArray f = found; final String er = err;
            runOnUiThread(() -> show(f, er));
        }).start();
    }

    private void show(JSONArray found, String err) {
        results.removeAllViews();
        if (found == null || found.length() == 0) {
            results.addView(UiKit.text(this, err != null ? "تلاش نہیں ہو سکی: " + err : "کچھ نہیں ملا۔ دوسرا نام لکھیں۔", 13, 0xFFFF6B6B));
            return;
        }
        for (int i = 0; i < found.length(); i++) {
            JSONObject p = found.optJSONObject(i);
            if (p == null) continue;
            double lat = p.optDouble("lat"), lon = p.optDouble("lon");
            results.addView(UiKit.button(this, p.optString("display_name", p.optString("name")) + "\n" + PlaceSearch.coordText(lat, lon) + " • " + radius() + " میٹر", v -> {
                setResult(RESULT_OK, new Intent().putExtra("lat", lat).putExtra("lon", lon).putExtra("r", radius()));
                finish();
            }));
        }
    }
}
