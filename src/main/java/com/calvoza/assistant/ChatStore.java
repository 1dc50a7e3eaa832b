/*
 * Stores chat conversations and their messages on the device, either in a SQLite database or, as a
 * fallback, as JSON arrays in SharedPreferences under the keys "chat_index", "chat_cur" and
 * "chat_<id>". The first storage call in a process runs ready(), which copies the preference data
 * into SQLite once and decides which backend later calls use. Every public method is synchronized
 * on the class, so the shared static helper and flags are only touched by one thread at a time.
 * Any SQLite failure switches the rest of the process to the preference path, and reads and writes
 * then go there.
 */
package com.calvoza.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

final class ChatStore {

    /**
     * Returns true only when the trimmed text starts with "(" and then either begins with the
     * fixed prefix or has "system note" (in any case) within its first 28 characters. For example,
     * "(System note: retry)" matches, but "hi (system note)" does not because it does not start
     * with "(". Null gives false.
     */
    static boolean isInternalNote(String text) {
        if (text == null) return false;
        String t = text.trim();
        if (!t.startsWith("(")) return false;
        if (t.startsWith("(نظام")) return true;
        String head = t.length() > 28 ? t.substring(0, 28) : t;
        return head.toLowerCase(java.util.Locale.ROOT).contains("system note");
    }

    private ChatStore() {
    }

    private static final int MAX_MSGS = 150;

    private static SharedPreferences sp(Context ctx) {
        return Prefs.sp(ctx);
    }

    /**
     * Opened lazily by db() and cleared by closeForRestore(), so the next db() call opens the
     * database file again.
     */
    private static Helper helper;
    /**
     * Stays false once any SQLite call fails. Because migrated is already true by then, ready()
     * keeps returning false until the process restarts.
     */
    private static boolean useDb;
    private static boolean migrated;
    /**
     * Per-process counter appended to new ids, so two chats created in the same millisecond still
     * get different ids.
     */
    private static int idSeq;

    private static SQLiteDatabase db(Context ctx) {
        if (helper == null) helper = new Helper(ctx);
        return helper.getWritableDatabase();
    }

    // One-time copy of the chats kept in SharedPreferences into SQLite; on any failure the prefs stay in use.
    private static synchronized boolean ready(Context ctx) {
        if (!migrated) {
            migrated = true;
            try {
                // If the copy was already marked done, the database is used as is, even when the
                // user has since deleted every chat; the old preference index is not copied again.
                // The count is not used: the query only shows that the chats table can be read, and
                // a failure leaves the preferences in use.
                if (sp(ctx).getBoolean("chats_sqlite_v1", false)) {
                    try (Cursor c = db(ctx).rawQuery("SELECT COUNT(*) FROM chats", null)) {
                        c.moveToFirst();
                        useDb = true;
                        return true;
                    }
                }
                JSONArray index = new JSONArray(sp(ctx).getString("chat_index", "[]"));
                SQLiteDatabase d = db(ctx);

                d.beginTransaction();
                int[] msgCount = {0};
                try {
                    // Both tables are emptied first, so a rerun after an earlier partial copy does
                    // not leave duplicates behind.
                    d.delete("msgs", null, null);
                    d.delete("chats", null, null);
                    for (int i = 0; i < index.length(); i++) {
                        JSONArray entry = index.getJSONArray(i);
                        String id = entry.getString(0);
                        ContentValues cv = new ContentValues();
                        cv.put("id", id);
                        cv.put("title", entry.getString(1));
                        cv.put("updated", entry.optLong(2, 0));
                        // A repeated id in the index is ignored here, which leaves fewer chat rows
                        // than index entries. The count check below then rolls back the whole
                        // copy.
                        d.insertWithOnConflict("chats", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                        JSONArray msgs = new JSONArray(sp(ctx).getString("chat_" + id, "[]"));
                        msgCount[0] += msgs.length();
                        for (int j = 0; j < msgs.length(); j++) {
                            JSONArray m = msgs.getJSONArray(j);
                            ContentValues mv = new ContentValues();
                            mv.put("chat_id", id);
                            // The message's position in the stored JSON array becomes its seq,
                            // which keeps the original order for messages(), which sorts by seq.
                            mv.put("seq", j);
                            mv.put("role", m.getString(0));
                            mv.put("text", m.getString(1));
                            d.insert("msgs", null, mv);
                        }
                    }
                    long chats, msgs;
                    try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM chats", null)) {
                        c.moveToFirst();
                        chats = c.getLong(0);
                    }
                    try (Cursor c = d.rawQuery("SELECT COUNT(*) FROM msgs", null)) {
                        c.moveToFirst();
                        msgs = c.getLong(0);
                    }
                    // If either count does not match what was read from the preferences, the
                    // exception skips setTransactionSuccessful, so endTransaction rolls back. The
                    // outer catch then keeps the preferences in use.
                    if (chats != index.length() || msgs != msgCount[0]) throw new Exception("naqal ki ginti mail nahi khati");
                    d.setTransactionSuccessful();
                } finally {
                    d.endTransaction();
                }
                // The flag is written only after a committed copy, so a failed copy is tried again
                // in the next process.
                sp(ctx).edit().putBoolean("chats_sqlite_v1", true).apply();
                useDb = true;
            } catch (Exception e) {
                useDb = false;
            }
        }
        return useDb;
    }

    /**
     * A missing current id starts a new chat. No chat row or index entry exists until add() stores
     * a user message for it.
     */
    static synchronized String currentId(Context ctx) {
        String id = sp(ctx).getString("chat_cur", "");
        if (id.isEmpty()) id = newChat(ctx);
        return id;
    }

    static synchronized String newChat(Context ctx) {
        // Gives ids such as "<millis>_3"; the counter restarts at zero in each process.
        String id = System.currentTimeMillis() + "_" + (++idSeq);
        sp(ctx).edit().putString("chat_cur", id).apply();
        return id;
    }

    static synchronized void open(Context ctx, String id) {
        sp(ctx).edit().putString("chat_cur", id).apply();
    }

    /**
     * Removes the chat and its messages. If it was the current chat, another one becomes current,
     * or none. The preference branch runs only when SQLite is not in use or threw an error.
     */
    static synchronized void delete(Context ctx, String id) {
        boolean deleted = false;
        if (ready(ctx)) {
            try {
                SQLiteDatabase d = db(ctx);
                d.delete("msgs", "chat_id=?", new String[]{id});
                d.delete("chats", "id=?", new String[]{id});
                if (id.equals(sp(ctx).getString("chat_cur", ""))) {
                    String last = null;
                    // The highest rowid is the most recently inserted chat row, which matches the
                    // first entry returned by list().
                    try (Cursor cp = d.rawQuery("SELECT id FROM chats ORDER BY rowid DESC LIMIT 1", null)) {
                        if (cp.moveToFirst()) last = cp.getString(0);
                    }
                    SharedPreferences.Editor e = sp(ctx).edit();
                    if (last != null) e.putString("chat_cur", last); else e.remove("chat_cur");
                    e.apply();
                }
                deleted = true;
            } catch (Exception e) {
                useDb = false;
            }
        }
        if (deleted) return;
        try {
            JSONArray index = new JSONArray(sp(ctx).getString("chat_index", "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < index.length(); i++) {
                JSONArray entry = index.getJSONArray(i);
                if (!entry.getString(0).equals(id)) kept.put(entry);
            }
            SharedPreferences.Editor e = sp(ctx).edit().remove("chat_" + id)
                    .putString("chat_index", kept.toString());
            if (id.equals(sp(ctx).getString("chat_cur", ""))) {
                if (kept.length() > 0) {
                    // In the preference index the last entry is the newest, mirroring the rowid
                    // choice above.
                    e.putString("chat_cur", kept.getJSONArray(kept.length() - 1).getString(0));
                } else {
                    e.remove("chat_cur");
                }
            }
            e.apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends a message to the current chat. Internal notes are dropped before anything is stored.
     */
    static synchronized void add(Context ctx, String role, String content) {
        if (isInternalNote(content)) return;
        boolean stored = false;
        if (ready(ctx)) {
            try {
                String id = currentId(ctx);
                SQLiteDatabase d = db(ctx);
                long n;
                // The existing message count is used as the next seq, since seq always runs 0..n-1
                // for a chat after the trim below.
                try (Cursor cn = d.rawQuery("SELECT COUNT(*) FROM msgs WHERE chat_id=?", new String[]{id})) {
                    cn.moveToFirst();
                    n = cn.getLong(0);
                }
                boolean exists;
                try (Cursor ce = d.rawQuery("SELECT COUNT(*) FROM chats WHERE id=?", new String[]{id})) {
                    ce.moveToFirst();
                    exists = ce.getLong(0) > 0;
                }
                ContentValues mv = new ContentValues();
                mv.put("chat_id", id);
                mv.put("seq", (int) n);
                mv.put("role", role);
                mv.put("text", content);
                d.insert("msgs", null, mv);
                n++;
                // Keep only the newest MAX_MSGS messages and renumber seq from 0.
                if (n > MAX_MSGS) {
                    // For example, with 150 stored messages the new one gets seq 150 and n becomes
                    // 151, so drop is 1. Seq 0 is deleted and seq 1..150 shift to 0..149.
                    int drop = (int) (n - MAX_MSGS);
                    d.execSQL("DELETE FROM msgs WHERE chat_id=? AND seq IN (SELECT seq FROM msgs WHERE chat_id=? ORDER BY seq ASC LIMIT " + drop + ")", new Object[]{id, id});
                    d.execSQL("UPDATE msgs SET seq = seq - " + drop + " WHERE chat_id=?", new Object[]{id});
                }
                // An existing chat only gets its updated time changed. A chat row is created only
                // by a user message, so a chat that so far has only other roles does not show up
                // in list().
                if (exists) {
                    ContentValues u = new ContentValues();
                    u.put("updated", System.currentTimeMillis());
                    d.update("chats", u, "id=?", new String[]{id});
                } else if ("user".equals(role)) {
                    // The title is the first user message on one line, cut to 40 characters plus
                    // an ellipsis.
                    String t = content.replace('\n', ' ').trim();
                    if (t.length() > 40) t = t.substring(0, 40) + "…";
                    ContentValues cv = new ContentValues();
                    cv.put("id", id);
                    cv.put("title", t);
                    cv.put("updated", System.currentTimeMillis());
                    d.insertWithOnConflict("chats", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
                }
                stored = true;
            } catch (Exception e) {
                useDb = false;
            }
        }
        // Runs when SQLite is not in use or threw an error, storing the message in the preferences
        // instead.
        if (stored) return;
        try {
            String id = currentId(ctx);
            String key = "chat_" + id;
            JSONArray msgs = new JSONArray(sp(ctx).getString(key, "[]"));
            msgs.put(new JSONArray().put(role).put(content));
            if (msgs.length() > MAX_MSGS) {
                JSONArray trimmed = new JSONArray();
                // Keeps the last MAX_MSGS entries. For example, 151 entries keep indices 1..150.
                for (int i = msgs.length() - MAX_MSGS; i < msgs.length(); i++) trimmed.put(msgs.get(i));
                msgs = trimmed;
            }
            SharedPreferences.Editor e = sp(ctx).edit().putString(key, msgs.toString());
            JSONArray index = new JSONArray(sp(ctx).getString("chat_index", "[]"));
            boolean known = false;
            for (int i = 0; i < index.length(); i++) {
                JSONArray entry = index.getJSONArray(i);
                // Writes the timestamp into slot 2 of the matching entry. Index order, which
                // list() uses, is not changed.
                if (entry.getString(0).equals(id)) { entry.put(2, System.currentTimeMillis()); known = true; }
            }
            if (!known && "user".equals(role)) {
                String title = content.replace('\n', ' ').trim();
                if (title.length() > 40) title = title.substring(0, 40) + "…";
                index.put(new JSONArray().put(id).put(title).put(System.currentTimeMillis()));
            }
            e.putString("chat_index", index.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns {id, title} pairs, newest first. The order is by when a chat was first stored, not
     * by its updated time.
     */
    static synchronized java.util.List<String[]> list(Context ctx) {
        if (ready(ctx)) {
            try {
                java.util.List<String[]> out = new java.util.ArrayList<>();
                try (Cursor c = db(ctx).rawQuery(
                        "SELECT id, title FROM chats ORDER BY rowid DESC", null)) {
                    while (c.moveToNext()) out.add(new String[]{c.getString(0), c.getString(1)});
                }
                return out;
            } catch (Exception e) {
                useDb = false;
            }
        }
        java.util.List<String[]> out = new java.util.ArrayList<>();
        try {
            JSONArray index = new JSONArray(sp(ctx).getString("chat_index", "[]"));
            for (int i = index.length() - 1; i >= 0; i--) {
                JSONArray entry = index.getJSONArray(i);
                out.add(new String[]{entry.getString(0), entry.getString(1)});
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Returns {role, text} pairs in stored order. Internal notes are filtered again here, so any
     * that are already stored are hidden.
     */
    static synchronized java.util.List<String[]> messages(Context ctx, String id) {
        if (ready(ctx)) {
            try {
                java.util.List<String[]> out = new java.util.ArrayList<>();
                try (Cursor c = db(ctx).rawQuery(
                        "SELECT role, text FROM msgs WHERE chat_id=? ORDER BY seq ASC",
                        new String[]{id})) {
                    while (c.moveToNext()) {
                        String body = c.getString(1);
                        if (isInternalNote(body)) continue;
                        out.add(new String[]{c.getString(0), body});
                    }
                }
                return out;
            } catch (Exception e) {
                useDb = false;
            }
        }
        java.util.List<String[]> out = new java.util.ArrayList<>();
        try {
            JSONArray msgs = new JSONArray(sp(ctx).getString("chat_" + id, "[]"));
            for (int i = 0; i < msgs.length(); i++) {
                JSONArray m = msgs.getJSONArray(i);
                if (isInternalNote(m.getString(1))) continue;
                out.add(new String[]{m.getString(0), m.getString(1)});
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    static synchronized void checkpoint(Context ctx) {
        try {
            if (helper != null) {
                try (Cursor c = db(ctx).rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
                    c.moveToFirst();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the database and drops the helper. The migrated and useDb flags are left unchanged,
     * so the backend choice holds after the file is reopened.
     */
    static synchronized void closeForRestore() {
        try {
            if (helper != null) helper.close();
        } catch (Exception ignored) {
        }
        helper = null;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context ctx) {
            // Uses the application context, so the static helper does not keep a shorter-lived
            // context alive.
            super(ctx.getApplicationContext(), "chats.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE chats(id TEXT PRIMARY KEY, title TEXT, updated INTEGER)");
            // The (chat_id, seq) key allows only one message per position in a chat, which is why
            // add() renumbers seq after trimming.
            db.execSQL("CREATE TABLE msgs(chat_id TEXT, seq INTEGER, role TEXT, text TEXT, PRIMARY KEY(chat_id, seq))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        }
    }
}
