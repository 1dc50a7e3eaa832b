/*
 * The full backup: one zip with the ledger database, the chats database, the PIN-locked vault
 * file as it is, and the "ai" preferences with their types. Gemini keys and values bound to this
 * device (the Keystore-encrypted find PIN, the SIM print) stay out. restore puts everything back
 * and re-arms what the data schedules.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

final class Backup {
    private Backup() {}

    private static final String LEDGER = "life.db", CHATS = "chats.db", VAULT = "vault.enc", PREFS = "prefs.json";
    /** Preferences that never leave the phone. */
    private static final Set<String> SKIP = new HashSet<>(java.util.Arrays.asList("keys", "find_pin", "sim_print"));

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
    }

    private static void putFile(ZipOutputStream z, String name, File f) throws Exception {
        z.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) { copy(in, z); }
        z.closeEntry();
    }

    static void exportZip(Context c, OutputStream os) throws Exception {
        ZipOutputStream z = new ZipOutputStream(os);
        Db db = Db.get(c);
        db.checkpoint();
        putFile(z, LEDGER, db.dbFile());
        ChatStore.checkpoint(c);
        File chats = c.getDatabasePath(CHATS);
        if (chats.exists()) putFile(z, CHATS, chats);
        File vault = new File(c.getFilesDir(), VAULT);
        if (vault.exists()) putFile(z, VAULT, vault);
        JSONObject prefs = new JSONObject();
        for (Map.Entry<String, ?> e : Prefs.sp(c).getAll().entrySet()) {
            if (SKIP.contains(e.getKey()) || e.getValue() == null) continue;
            Object v = e.getValue();
            String type = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l" : v instanceof Float ? "f" : v instanceof Set ? "s" : "t";
            prefs.put(e.getKey(), new JSONObject().put("type", type).put("value", v instanceof Set ? new JSONArray((Set<?>) v) : v));
        }
        z.putNextEntry(new ZipEntry(PREFS));
        z.write(prefs.toString().getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
        z.finish();
    }

    private static Map<String, byte[]> entries(File zip) throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                try (InputStream in = z.getInputStream(e)) { copy(in, b); }
                out.put(e.getName(), b.toByteArray());
            }
        }
        if (!out.containsKey(LEDGER) || !out.containsKey(PREFS)) throw new Exception("یہ بیک اپ فائل نہیں");
        return out;
    }

    static JSONObject inspect(File zip) throws Exception {
        Map<String, byte[]> e = entries(zip);
        File dir = zip.getParentFile();
        JSONObject out = new JSONObject();
        out.put("khataEntries", countIn(dir, e.get(LEDGER), "entries"));
        out.put("udhar", countIn(dir, e.get(LEDGER), "udhar"));
        out.put("chats", e.containsKey(CHATS) ? countIn(dir, e.get(CHATS), "chats") : 0);
        out.put("hasVault", e.containsKey(VAULT));
        return out;
    }

    private static int countIn(File dir, byte[] dbBytes, String table) throws Exception {
        File tmp = File.createTempFile("inspect", ".db", dir);
        try {
            try (OutputStream o = new FileOutputStream(tmp)) { o.write(dbBytes); }
            try (SQLiteDatabase d = SQLiteDatabase.openDatabase(tmp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cur = d.rawQuery("SELECT COUNT(*) FROM " + table, null)) {
                return cur.moveToFirst() ? cur.getInt(0) : 0;
            }
        } finally { tmp.delete(); }
    }

    static void restore(Context c, File zip) throws Exception {
        Map<String, byte[]> e = entries(zip);
        Db.restoreFrom(c, new ByteArrayInputStream(e.get(LEDGER)));
        if (e.containsKey(CHATS)) {
            ChatStore.checkpoint(c);
            ChatStore.closeForRestore();
            File chats = c.getDatabasePath(CHATS);
            chats.getParentFile().mkdirs();
            new File(chats.getPath() + "-wal").delete();
            new File(chats.getPath() + "-shm").delete();
            try (OutputStream o = new FileOutputStream(chats)) { o.write(e.get(CHATS)); }
        }
        if (e.containsKey(VAULT)) {
            try (OutputStream o = new FileOutputStream(new File(c.getFilesDir(), VAULT))) { o.write(e.get(VAULT)); }
        }
        JSONObject prefs = new JSONObject(new String(e.get(PREFS), StandardCharsets.UTF_8));
        SharedPreferences.Editor ed = Prefs.sp(c).edit();
        for (Iterator<String> it = prefs.keys(); it.hasNext(); ) {
            String k = it.next();
            if (SKIP.contains(k)) continue;
            JSONObject p = prefs.getJSONObject(k);
            switch (p.getString("type")) {
                case "b": ed.putBoolean(k, p.getBoolean("value")); break;
                case "i": ed.putInt(k, p.getInt("value")); break;
                case "l": ed.putLong(k, p.getLong("value")); break;
                case "f": ed.putFloat(k, (float) p.getDouble("value")); break;
                case "s": {
                    Set<String> s = new HashSet<>(); JSONArray a = p.getJSONArray("value");
                    for (int i = 0; i < a.length(); i++) s.add(a.getString(i));
                    ed.putStringSet(k, s); break;
                }
                default: ed.putString(k, p.getString("value"));
            }
        }
        ed.commit();
        Prayer.scheduleAll(c);
        Islamic.schedule(c);
        Remind.rescheduleAll(c);
        Sched.rescheduleAll(c);
    }
}
