/*
 * Place-arrival rules: when the phone enters or leaves a saved place, the rule's recipients get
 * its SMS. A rule is {id, name, lat, lon, r, days ("1234567", 1 = Sunday), on, to:[{n, in, out}]},
 * kept as JSON in the "ai" preferences. The system's proximity alerts and a five-minute poll alarm
 * (ARRIVAL_POLL) both reach ArrivalReceiver.
 */
package com.calvoza.assistant;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

final class Arrival {
    private Arrival() {}

    static final String POLL = "com.calvoza.assistant.ARRIVAL_POLL";
    private static int lastId;

    static JSONArray rules(Context c) {
        try { return new JSONArray(Prefs.sp(c).getString("arr_rules", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    static void save(Context c, JSONArray rules) { Prefs.sp(c).edit().putString("arr_rules", rules.toString()).apply(); }

    /** A new rule with an id taken from the clock, so no id comes back after its rule is deleted. */
    static synchronized JSONObject newRule(String name, double lat, double lon, int r, String days) throws Exception {
        lastId = Math.max(lastId + 1, (int) (System.currentTimeMillis() / 1000 - 1_700_000_000L));
        return new JSONObject().put("id", lastId).put("name", name).put("lat", lat).put("lon", lon).put("r", r)
                .put("days", days).put("on", true).put("to", new JSONArray());
    }

    private static PendingIntent alert(Context c, int id, int flags) {
        return PendingIntent.getBroadcast(c, id, new Intent(c, ArrivalReceiver.class).putExtra("rule", id), flags);
    }

    /** Proximity alerts for the enabled rules, none for paused or deleted ones, and the poll alarm while any is on. */
    static void registerAll(Context c) {
        try {
            SharedPreferences sp = Prefs.sp(c);
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            Set<String> was = new HashSet<>(sp.getStringSet("arr_reg", new HashSet<>())), now = new HashSet<>();
            JSONArray rs = rules(c);
            for (int i = 0; i < rs.length(); i++) {
                JSONObject r = rs.getJSONObject(i);
                if (!r.optBoolean("on", true)) continue;
                int id = r.getInt("id");
                try {
                    lm.addProximityAlert(r.getDouble("lat"), r.getDouble("lon"), PlaceSearch.clampRadius(r.optInt("r", 150)), -1,
                            alert(c, id, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
                    now.add(String.valueOf(id));
                } catch (SecurityException ignored) {}
            }
            for (String id : was) if (!now.contains(id)) {
                PendingIntent p = alert(c, Integer.parseInt(id), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
                if (p != null) { try { lm.removeProximityAlert(p); } catch (Exception ignored) {} p.cancel(); }
            }
            sp.edit().putStringSet("arr_reg", now).apply();
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            PendingIntent poll = PendingIntent.getBroadcast(c, 32, new Intent(c, ArrivalReceiver.class).setAction(POLL), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (now.isEmpty()) am.cancel(poll);
            else am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5 * 60_000L, 5 * 60_000L, poll);
        } catch (Exception ignored) {}
    }

    /** One fix off the main thread: per rule its distance, when it was seen and inside (1) or outside (2); a change fires. */
    static void poll(Context c, BroadcastReceiver.PendingResult pr) {
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                Location l = Safety.fix(app);
                if (l == null) return;
                SharedPreferences sp = Prefs.sp(app);
                JSONArray rs = rules(app);
                for (int i = 0; i < rs.length(); i++) {
                    JSONObject r = rs.getJSONObject(i);
                    if (!r.optBoolean("on", true)) continue;
                    int id = r.getInt("id");
                    float[] d = new float[1];
                    Location.distanceBetween(l.getLatitude(), l.getLongitude(), r.getDouble("lat"), r.getDouble("lon"), d);
                    int st = d[0] <= PlaceSearch.clampRadius(r.optInt("r", 150)) ? 1 : 2, prev = sp.getInt("arr_st_" + id, 0);
                    sp.edit().putFloat("arr_dist_" + id, d[0]).putLong("arr_seen_" + id, System.currentTimeMillis()).putInt("arr_st_" + id, st).apply();
                    if (prev != 0 && prev != st) fire(app, id, st == 1);
                }
            } catch (Exception ignored) {
            } finally { if (pr != null) pr.finish(); }
        }).start();
    }

    /** Texts the rule's recipients, only on its days and not twice within 30 minutes per direction. */
    static void fire(Context c, int id, boolean entering) throws Exception {
        JSONArray rs = rules(c);
        JSONObject r = null;
        for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getInt("id") == id) r = rs.getJSONObject(i);
        if (r == null || !r.optBoolean("on", true)) return;
        if (!r.optString("days", "1234567").contains(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK)))) return;
        String key = "arr_last_" + id + (entering ? "_in" : "_out");
        SharedPreferences sp = Prefs.sp(c);
        if (System.currentTimeMillis() - sp.getLong(key, 0) < 30 * 60_000L) return;
        sp.edit().putLong(key, System.currentTimeMillis()).apply();
        JSONArray to = r.optJSONArray("to");
        for (int i = 0; to != null && i < to.length(); i++) {
            JSONObject t = to.getJSONObject(i);
            String text = t.optString(entering ? "in" : "out");
            if (!text.isEmpty()) Safety.send(c, t.optString("n"), text);
        }
        try { Db.get(c).logActivity("arrival", r.optString("name"), entering ? "pohanch gaye" : "nikal gaye"); } catch (Exception ignored) {}
    }
}
