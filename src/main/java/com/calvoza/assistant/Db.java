/*
 * Keeps the app's whole local record in one SQLite file, behind a single shared helper: spending
 * entries, money given to or received from people, price rates, location samples, reminders,
 * missed calls, an action log, verse marks, prayer ticks, a reading plan and lists. Callers take
 * the one instance from get and call its synchronized methods, which open the database lazily and
 * copy cursor rows into small holder classes. Most records are hidden with a deleted flag instead
 * of being removed, so every read filters deleted=0 and undo can unhide them. Day strings pass
 * through saneDay on the way in, so stored days stay zero-padded and range filters can compare
 * them as plain text. restoreFrom replaces the whole file, then clears and reopens the shared
 * instance.
 */
package com.calvoza.assistant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Db extends SQLiteOpenHelper {
    /**
     * One non-deleted row of the entries table as read by entriesPage, undoLast and entry; day is
     * a yyyy-MM-dd string and amount is whatever the caller stored, sign included.
     */
    static final class Entry { long id; String day, cat, item, unit, note; double qty, amount; }
    static final class Sum { String cat; int count; double qty, amount; }
    /**
     * One udhar row; amount is always stored positive by addUdhar and updateUdhar, so the
     * direction lives only in dir, where 'to_them' is the one value every query treats specially.
     */
    static final class UEntry { long id; String day, person, dir, note; double amount; }
    /**
     * Net per person from balances: positive when 'to_them' rows outweigh all other rows, negative
     * the other way.
     */
    static final class Bal { String person; double bal; }
    static final class Rate { long id; String cat, keywords, label; double rate; }
    static final class Loc { long ts; double lat, lon, acc; int bat; }
    static final class Rem { long id, fire; String text, rep; }
    static final class Missed { long ts; String number, name, info; }
    /**
     * Per-person totals for one month from monthUdhar: diya sums the 'to_them' rows, aaya sums
     * every other direction.
     */
    static final class MonthRow { String person; double diya, aaya; }
    static final class Act { long ts; String tool, args, result; }

    /**
     * Shared by get, resetForRestore and restoreFrom, all of which lock on the class, so swapping
     * or clearing it cannot race with another thread creating it.
     */
    private static Db instance;

    static synchronized Db get(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // never holds a short-lived screen context alive.
        if (instance == null) instance = new Db(context.getApplicationContext());
        return instance;
    }

    /**
     * Version 6 must match the highest step in onUpgrade; raising it without adding a matching
     * step there leaves existing installs without the new tables.
     */
    private Db(Context context) { super(context, "life.db", null, 6); }

    /**
     * Locale.US keeps the digits ASCII whatever the device language, so the result matches the
     * \d{4}-\d{2}-\d{2} checks and sorts correctly against stored days; the date itself follows
     * the device time zone.
     */
    static String today() { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()); }

    /** Purana instance band karke hatao, agli dafa naya khulega. */
    static synchronized void resetForRestore() {
        // Closing can throw if the helper is already in a bad state; the error is dropped so the
        // reference is still cleared and the next get builds a fresh helper.
        try { if (instance != null) instance.close(); } catch (Exception ignored) { }
        instance = null;
    }

    /**
     * A fresh install builds every table at once, including those that older installs only receive
     * through onUpgrade; migrateLegacyData finds empty tables here and changes nothing.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entries(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, day TEXT, cat TEXT, item TEXT, qty REAL, unit TEXT, amount REAL, note TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE udhar(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, day TEXT, person TEXT, amount REAL, dir TEXT, note TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE reminders(id INTEGER PRIMARY KEY AUTOINCREMENT, fire INTEGER, text TEXT, rep TEXT, done INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE missed(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, number TEXT, name TEXT, info TEXT)");
        db.execSQL("CREATE TABLE activity(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, tool TEXT, args TEXT, result TEXT)");
        createRatesAndLocs(db);
        createPersonPhone(db);
        createQuranMarks(db);
        createPrayerAndListTables(db);
        migrateLegacyData(db);
    }

    private static void createRatesAndLocs(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run both from onCreate and from an upgrade step without failing
        // when the table is already there; the other create helpers follow the same rule.
        db.execSQL("CREATE TABLE IF NOT EXISTS rates(id INTEGER PRIMARY KEY AUTOINCREMENT, cat TEXT, keywords TEXT, rate REAL, label TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS locs(id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, lat REAL, lon REAL, acc REAL, bat INTEGER)");
    }

    private static void createPersonPhone(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS person_phone(person TEXT PRIMARY KEY, phone TEXT)");
    }

    private static void createQuranMarks(SQLiteDatabase db) {
        // The composite key allows one mark per verse, which lets markAdd replace an existing mark
        // instead of adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS quran_marks(surah INTEGER, ayah INTEGER, snippet TEXT, ts INTEGER, PRIMARY KEY(surah, ayah))");
    }

    private static void createPrayerAndListTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS prayers_done(day TEXT, prayer INTEGER, ts INTEGER, PRIMARY KEY(day, prayer))");
        // CHECK(id=1) limits the plan table to a single row; saveKhatamPlan always writes id 1 and
        // replaces it.
        db.execSQL("CREATE TABLE IF NOT EXISTS khatam_plan(id INTEGER PRIMARY KEY CHECK(id=1), days INTEGER, start_day TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS khatam_done(day_no INTEGER PRIMARY KEY, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS lists(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ts INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS list_items(id INTEGER PRIMARY KEY AUTOINCREMENT, list_id INTEGER, text TEXT, done INTEGER DEFAULT 0, ts INTEGER, deleted INTEGER DEFAULT 0)");
    }

    /**
     * Steps are cumulative and ordered: a database at version 1 runs every branch, while one at 5
     * only runs the data migration; a new version needs a new guarded step at the end.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) createRatesAndLocs(db);
        if (oldVersion < 3) createPersonPhone(db);
        if (oldVersion < 4) createQuranMarks(db);
        if (oldVersion < 5) createPrayerAndListTables(db);
        if (oldVersion < 6) migrateLegacyData(db);
    }

    /**
     * Purane data ki safai: pichle saal ki tareekhen theek karo aur roti wale rates hatao.
     * Koi galti aaye to chup chaap chhod do.
     */
    private static void migrateLegacyData(SQLiteDatabase db) {
        // 1) Pichle saal ki tareekhen jo is saal ki honi chahiye thin, theek karo
        try (Cursor c = db.rawQuery("SELECT id, day FROM entries WHERE deleted=0", null)) {
            // Each row is updated while the cursor is still being read; only the day column
            // changes and the query filters on id and deleted, so the set of rows being walked
            // does not change.
            while (c.moveToNext()) {
                // migrateYear returns null for anything it leaves alone, so only days it moves
                // into the current year are rewritten.
                String fixed = migrateYear(c.getString(1));
                if (fixed != null) db.execSQL("UPDATE entries SET day=? WHERE id=?", new Object[]{fixed, c.getLong(0)});
            }
        } catch (Exception ignored) { }
        // 2) Roti category ke rates jin ka label khali ya "roti" ho — hatao
        try (Cursor c = db.rawQuery("SELECT id, cat, label FROM rates", null)) {
            while (c.moveToNext()) {
                String cat = c.getString(1), lab = c.getString(2);
                // The category is trimmed and lowercased before comparing, so spacing and letter
                // case in stored categories do not matter; a category that equals or contains any
                // listed spelling counts.
                boolean isRoti = cat != null && (cat.trim().toLowerCase(Locale.ROOT).equals("roti")
                        || cat.trim().toLowerCase(Locale.ROOT).equals("rotiyan")
                        || cat.trim().toLowerCase(Locale.ROOT).equals("rotian")
                        || cat.trim().toLowerCase(Locale.ROOT).equals("روٹی")
                        || cat.trim().toLowerCase(Locale.ROOT).equals("روٹیاں")
                        || cat.trim().toLowerCase(Locale.ROOT).contains("roti")
                        || cat.trim().toLowerCase(Locale.ROOT).contains("روٹی"));
                // Only rates with no label, or a label that is just that word, are removed; a roti
                // rate with any other label is kept.
                boolean labOk = lab == null || lab.trim().isEmpty() || lab.trim().equalsIgnoreCase("roti");
                if (isRoti && labOk) db.execSQL("DELETE FROM rates WHERE id=?", new Object[]{c.getLong(0)});
            }
        } catch (Exception ignored) { }
    }

    /**
     * Pichle saal ki tareekh ko is saal mein le jao agar woh pichle 90 din mein aati ho;
     * hafte ka din milane ke liye ek din aage/peeche dekho. Warna null.
     */
    static String migrateYear(String day) { return migrateYear(day, java.util.Calendar.getInstance()); }

    static String migrateYear(String day, java.util.Calendar ref) {
        // The strict shape check plus setLenient(false) turn impossible days such as month 13 into
        // a parse error, which the catch turns into null.
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setLenient(false);
            java.util.Calendar d = java.util.Calendar.getInstance(); d.setTime(f.parse(day));
            int now = ref.get(java.util.Calendar.YEAR);
            // Only days in exactly the year before ref are candidates; two years back or the
            // current year return null.
            if (d.get(java.util.Calendar.YEAR) != now - 1) return null;
            long nowMs = ref.getTimeInMillis(), floor = nowMs - 90L * 86400000L;
            java.util.Calendar c = (java.util.Calendar) d.clone(); c.set(java.util.Calendar.YEAR, now);
            // The moved day must fall within the 90 days ending at ref (90 × 86,400,000 ms); a
            // moved day later than ref, or older than that window, returns null.
            if (c.getTimeInMillis() > nowMs || c.getTimeInMillis() < floor) return null;
            // Moving the same month and day forward a year usually shifts the weekday by one,
            // because 365 mod 7 is 1, so the moved day minus one usually has the original weekday;
            // this branch keeps the weekday when it already matches.
            int wd = d.get(java.util.Calendar.DAY_OF_WEEK);
            if (c.get(java.util.Calendar.DAY_OF_WEEK) == wd) return f.format(c.getTime());
            java.util.Calendar p = (java.util.Calendar) c.clone(); p.add(java.util.Calendar.DAY_OF_YEAR, -1);
            // The day before is used only if it stays inside the 90-day window and has the
            // original weekday, as in the 365-day case described above.
            if (p.getTimeInMillis() >= floor && p.get(java.util.Calendar.DAY_OF_WEEK) == wd) return f.format(p.getTime());
            java.util.Calendar n = (java.util.Calendar) c.clone(); n.add(java.util.Calendar.DAY_OF_YEAR, 1);
            // The day after is tried only if it is not later than ref; with a 366-day gap the
            // weekday shifts by two, neither neighbour matches, and the plain moved day is
            // returned below.
            if (n.getTimeInMillis() <= nowMs && n.get(java.util.Calendar.DAY_OF_WEEK) == wd) return f.format(n.getTime());
            return f.format(c.getTime());
        } catch (Exception e) { return null; }
    }

    /** Ajeeb ya mustaqbil ki tareekh aane par aaj ki tareekh. */
    static String saneDay(String day) {
        // Both null and a badly shaped string fall back to today, so this never returns null and
        // every stored day keeps the yyyy-MM-dd shape.
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return today();
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US); f.setLenient(false);
            long d = f.parse(day).getTime(), now = System.currentTimeMillis();
            java.util.Calendar dc = java.util.Calendar.getInstance(); dc.setTime(new Date(d));
            java.util.Calendar nc = java.util.Calendar.getInstance();
            // Unlike migrateYear, any earlier year is moved here, not only last year, and the
            // weekday is not matched; the month and day are simply set to the current year.
            if (dc.get(java.util.Calendar.YEAR) < nc.get(java.util.Calendar.YEAR)) {
                java.util.Calendar fix = (java.util.Calendar) dc.clone(); fix.set(java.util.Calendar.YEAR, nc.get(java.util.Calendar.YEAR));
                // The moved day is used only if it lands within the last 90 days and is not in the
                // future; otherwise the original day goes through the range check below.
                if (fix.getTimeInMillis() <= now && fix.getTimeInMillis() >= now - 90L * 86400000L) return f.format(fix.getTime());
            }
            // Days older than 400 days or more than 2 days ahead of now become today; for example,
            // a day 3 days ahead is replaced, while one 1 day ahead is kept.
            if (d < now - 400L * 86400000L || d > now + 2L * 86400000L) return today();
            return day;
        } catch (Exception e) { return today(); }
    }

    /** Existing duplicate check: same day/category/item/qty/amount. */
    synchronized long findDuplicate(String day, String cat, String item, double qty, double amount) {
        // Category and item are compared trimmed and case-insensitively, and qty and amount within
        // 0.001, so 2 and 2.0004 count as equal; the newest matching id is returned.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id FROM entries WHERE deleted=0 AND day=? AND lower(cat)=lower(?) AND lower(item)=lower(?) AND ABS(qty-?)<0.001 AND ABS(amount-?)<0.001 ORDER BY id DESC LIMIT 1",
                new String[]{day, cat == null ? "" : cat.trim(), item == null ? "" : item.trim(), String.valueOf(qty), String.valueOf(amount)})) {
            // -1 means both no match and a query error, so callers cannot tell them apart.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } catch (Exception e) { return -1; }
    }

    // ---------------- ENTRIES ----------------

    synchronized long addEntry(String day, String cat, String item, double qty, String unit, double amount, String note) {
        // The day goes through saneDay, and null item, unit and note become empty strings; cat is
        // stored as given, untrimmed.
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("day", saneDay(day));
        v.put("cat", cat);
        v.put("item", item == null ? "" : item);
        v.put("qty", qty);
        v.put("unit", unit == null ? "" : unit);
        v.put("amount", amount);
        v.put("note", note == null ? "" : note);
        // insert returns the new row id, or -1 if the insert fails.
        return getWritableDatabase().insert("entries", null, v);
    }

    synchronized List<Entry> entries(String cat, String from, String to, int limit) {
        // Same as the first page of entriesPage with offset 0.
        return entriesPage(cat, from, to, limit, 0);
    }

    synchronized List<Entry> entriesPage(String cat, String from, String to, int limit, int offset) {
        List<Entry> out = new ArrayList<>();
        // from and to are inclusive and compared as text, which works because saneDay keeps every
        // stored day zero-padded yyyy-MM-dd.
        String where = "deleted=0 AND day>=? AND day<=?";
        List<String> args = new ArrayList<>();
        args.add(from); args.add(to);
        // A null or blank category means all categories; otherwise the match ignores case.
        if (cat != null && !cat.trim().isEmpty()) {
            where += " AND lower(cat)=lower(?)"; args.add(cat.trim());
        }
        // limit and offset are ints, so concatenating them cannot change the query shape; rows
        // come newest day first, and by newest id within a day, so pages stay stable.
        String sql = "SELECT id,day,cat,item,qty,unit,amount,note FROM entries WHERE " + where + " ORDER BY day DESC, id DESC LIMIT " + limit + " OFFSET " + offset;
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.id = c.getLong(0); e.day = c.getString(1); e.cat = c.getString(2); e.item = c.getString(3);
                e.qty = c.getDouble(4); e.unit = c.getString(5); e.amount = c.getDouble(6); e.note = c.getString(7);
                out.add(e);
            }
        }
        return out;
    }

    synchronized List<Sum> sums(String from, String to, String cat) {
        List<Sum> out = new ArrayList<>();
        String where = "deleted=0 AND day>=? AND day<=?";
        List<String> args = new ArrayList<>();
        args.add(from); args.add(to);
        if (cat != null && !cat.trim().isEmpty()) {
            where += " AND lower(cat)=lower(?)"; args.add(cat.trim());
        }
        // Rows are grouped by lowercased category and MIN picks one spelling to show; for example,
        // "Doodh" and "doodh" form one row labelled "Doodh", because uppercase sorts first. qty is
        // summed across units as raw numbers.
        String sql = "SELECT MIN(cat),COUNT(*),SUM(qty),SUM(amount) FROM entries WHERE " + where +
                " GROUP BY lower(cat) ORDER BY SUM(amount) DESC, COUNT(*) DESC";
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                Sum s = new Sum();
                s.cat = c.getString(0); s.count = c.getInt(1); s.qty = c.getDouble(2); s.amount = c.getDouble(3);
                out.add(s);
            }
        }
        return out;
    }

    synchronized List<String> categories() {
        List<String> out = new ArrayList<>();
        // Top 25 categories by how many live entries use them, grouped like sums so case variants
        // count together.
        String sql = "SELECT MIN(cat),COUNT(*) FROM entries WHERE deleted=0 GROUP BY lower(cat) ORDER BY COUNT(*) DESC LIMIT 25";
        try (Cursor c = getReadableDatabase().rawQuery(sql, null)) { while (c.moveToNext()) out.add(c.getString(0)); }
        return out;
    }

    synchronized Entry undoLast() {
        Entry e = null;
        // The newest entry by id is treated as the last one added, whatever its day; hidden rows
        // are skipped, so repeated calls hide entries one after another.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,day,cat,item,qty,unit,amount,note FROM entries WHERE deleted=0 ORDER BY id DESC LIMIT 1", null)) {
            if (c.moveToFirst()) {
                e = new Entry(); e.id = c.getLong(0); e.day = c.getString(1); e.cat = c.getString(2); e.item = c.getString(3);
                e.qty = c.getDouble(4); e.unit = c.getString(5); e.amount = c.getDouble(6); e.note = c.getString(7);
            }
        }
        // The returned entry carries its id, so a caller can reverse the undo with unhideEntry.
        if (e != null) hideEntry(e.id);
        return e;
    }

    /** Chhupaye hue record ko wapas layo. */
    synchronized void unhideEntry(long id) { getWritableDatabase().execSQL("UPDATE entries SET deleted=0 WHERE id=?", new Object[]{id}); }
    /**
     * Reverses hideUdhar; the row then shows up again in balances and lists.
     */
    synchronized void unhideUdhar(long id) { getWritableDatabase().execSQL("UPDATE udhar SET deleted=0 WHERE id=?", new Object[]{id}); }

    /** WAL ka sara likha hua main database file mein likh do. */
    synchronized void checkpoint() {
        // rawQuery only runs a statement when a row is fetched, so moveToFirst is what actually
        // performs the checkpoint; failures are ignored.
        try (Cursor c = getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) { c.moveToFirst(); }
        catch (Exception ignored) { }
    }

    /**
     * Soft delete: the row stays in the table and only disappears from reads that filter
     * deleted=0.
     */
    synchronized void hideEntry(long id) {
        getWritableDatabase().execSQL("UPDATE entries SET deleted=1 WHERE id=?", new Object[]{id});
    }

    /**
     * The name goes through canonicalPerson, so a new spelling of a known person joins that
     * person's existing rows in balances.
     */
    synchronized long addUdhar(String day, String person, double amount, String dir, String note) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("day", saneDay(day));
        v.put("person", canonicalPerson(person));
        // Math.abs drops any sign, so -500 is stored as 500 and the direction must come from dir.
        v.put("amount", Math.abs(amount));
        v.put("dir", dir);
        v.put("note", note == null ? "" : note);
        return getWritableDatabase().insert("udhar", null, v);
    }

    synchronized List<Bal> balances(String person) {
        List<Bal> out = new ArrayList<>();
        // 'to_them' rows add and every other dir subtracts; for example, 500 to_them and 200
        // from_them gives a balance of 300.
        String sql = "SELECT MIN(person), SUM(CASE dir WHEN 'to_them' THEN amount ELSE -amount END) FROM udhar WHERE deleted=0";
        String[] args = null;
        if (person != null && !person.trim().isEmpty()) {
            // A substring, case-insensitive filter, so "ali" also matches any name containing
            // those letters; % and _ typed in the name act as LIKE wildcards.
            sql += " AND lower(person) LIKE ?";
            args = new String[]{"%" + person.trim().toLowerCase(Locale.ROOT) + "%"};
        }
        // Groups ignore case and surrounding spaces; the largest amounts owed either way come
        // first.
        sql += " GROUP BY lower(trim(person)) ORDER BY ABS(SUM(CASE dir WHEN 'to_them' THEN amount ELSE -amount END)) DESC";
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) { Bal b = new Bal(); b.person = c.getString(0); b.bal = c.getDouble(1); out.add(b); }
        }
        return out;
    }

    synchronized List<MonthRow> monthUdhar(String month) {
        List<MonthRow> out = new ArrayList<>();
        // month is a yyyy-MM prefix matched against the first seven characters of day; ORDER BY 2
        // sorts by the diya column, largest first.
        String sql = "SELECT MIN(person), SUM(CASE dir WHEN 'to_them' THEN amount ELSE 0 END), SUM(CASE dir WHEN 'to_them' THEN 0 ELSE amount END) FROM udhar WHERE deleted=0 AND substr(day,1,7)=? GROUP BY lower(trim(person)) ORDER BY 2 DESC";
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{month})) {
            while (c.moveToNext()) { MonthRow r = new MonthRow(); r.person = c.getString(0); r.diya = c.getDouble(1); r.aaya = c.getDouble(2); out.add(r); }
        }
        return out;
    }

    synchronized List<UEntry> udharEntries(String person, int limit) {
        List<UEntry> out = new ArrayList<>();
        // Unlike balances, this is an exact name match once case and surrounding spaces are
        // ignored; newest rows come first.
        String sql = "SELECT id,day,person,dir,note,amount FROM udhar WHERE deleted=0 AND lower(trim(person))=lower(trim(?)) ORDER BY id DESC LIMIT " + limit;
        try (Cursor c = getReadableDatabase().rawQuery(sql, new String[]{person})) {
            while (c.moveToNext()) { UEntry e = new UEntry(); e.id = c.getLong(0); e.day = c.getString(1); e.person = c.getString(2); e.dir = c.getString(3); e.note = c.getString(4); e.amount = c.getDouble(5); out.add(e); }
        }
        return out;
    }

    /** Naam ko pehle se mojood shakhs ke naam par le aao; raqam hamesha musbat. */
    synchronized void updateUdhar(long id, String person, double amount, String dir, String note) {
        // canonicalPerson runs against all current names, including this row's own, so a name that
        // matches the existing one is kept unchanged.
        getWritableDatabase().execSQL("UPDATE udhar SET person=?, amount=?, dir=?, note=? WHERE id=?",
                new Object[]{canonicalPerson(person), Math.abs(amount), dir, note == null ? "" : note, id});
    }

    /**
     * Soft delete, reversed by unhideUdhar.
     */
    synchronized void hideUdhar(long id) { getWritableDatabase().execSQL("UPDATE udhar SET deleted=1 WHERE id=?", new Object[]{id}); }

    // ---------------- EXPENSES: edit / single ----------------

    synchronized void updateEntry(long id, String cat, String item, double qty, String unit, double amount, String note) {
        // The day is left unchanged here; setEntryDay is the only path that moves an entry to
        // another day, and it applies saneDay.
        getWritableDatabase().execSQL("UPDATE entries SET cat=?, item=?, qty=?, unit=?, amount=?, note=? WHERE id=?",
                new Object[]{cat, item, qty, unit, amount, note, id});
    }
    synchronized void setEntryAmount(long id, double amount) {
        getWritableDatabase().execSQL("UPDATE entries SET amount=? WHERE id=?", new Object[]{amount, id});
    }
    synchronized void setEntryDay(long id, String day) {
        getWritableDatabase().execSQL("UPDATE entries SET day=? WHERE id=?", new Object[]{saneDay(day), id});
    }

    synchronized Entry entry(long id) {
        // Hidden entries return null, the same as ids that do not exist.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,day,cat,item,qty,unit,amount,note FROM entries WHERE id=? AND deleted=0", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) return null;
            Entry e = new Entry();
            e.id = c.getLong(0); e.day = c.getString(1); e.cat = c.getString(2); e.item = c.getString(3);
            e.qty = c.getDouble(4); e.unit = c.getString(5); e.amount = c.getDouble(6); e.note = c.getString(7);
            return e;
        }
    }

    // ---------------- RATES ----------------

    synchronized List<Rate> rates() {
        List<Rate> out = new ArrayList<>();
        // Rows come in insertion order; migrateLegacyData is the only other code here that removes
        // rates.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id,cat,keywords,rate,label FROM rates ORDER BY id", null)) {
            while (c.moveToNext()) {
                Rate r = new Rate(); r.id = c.getLong(0); r.cat = c.getString(1); r.keywords = c.getString(2);
                r.rate = c.getDouble(3); r.label = c.getString(4); out.add(r);
            }
        }
        return out;
    }
    synchronized long addRate(String cat, String keywords, double rate, String label) {
        ContentValues v = new ContentValues();
        // Category and keywords are stored trimmed and lowercased, so later matching can compare
        // them directly; a null cat throws.
        v.put("cat", cat.trim().toLowerCase(Locale.ROOT));
        v.put("keywords", keywords == null ? "" : keywords.trim().toLowerCase(Locale.ROOT));
        v.put("rate", rate); v.put("label", label == null ? "" : label.trim());
        return getWritableDatabase().insert("rates", null, v);
    }
    synchronized void updateRate(long id, double rate) {
        getWritableDatabase().execSQL("UPDATE rates SET rate=? WHERE id=?", new Object[]{rate, id});
    }
    synchronized void deleteRate(long id) {
        getWritableDatabase().execSQL("DELETE FROM rates WHERE id=?", new Object[]{id});
    }

    // ---------------- LOCATIONS ----------------

    synchronized void addLoc(double lat, double lon, double acc, int bat) {
        // The timestamp is taken here, at insert time, not from the location fix.
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("lat", lat); v.put("lon", lon); v.put("acc", acc); v.put("bat", bat);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("locs", null, v);
        // Sirf taaza ~1500 rows rakho
        db.execSQL("DELETE FROM locs WHERE id < (SELECT MAX(id) FROM locs) - 1500");
    }

    synchronized List<Loc> recentLocs(int limit) {
        List<Loc> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,lat,lon,acc,bat FROM locs ORDER BY id DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Loc l = new Loc();
                l.ts = c.getLong(0); l.lat = c.getDouble(1); l.lon = c.getDouble(2); l.acc = c.getDouble(3); l.bat = c.getInt(4);
                out.add(l);
            }
        }
        return out;
    }

    synchronized UEntry udharEntry(long id) {
        // Returns null for hidden or missing rows; lastUdhar relies on this to build its result.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,day,person,dir,note,amount FROM udhar WHERE id=? AND deleted=0", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) return null;
            UEntry e = new UEntry();
            e.id = c.getLong(0); e.day = c.getString(1); e.person = c.getString(2);
            e.dir = c.getString(3); e.note = c.getString(4); e.amount = c.getDouble(5);
            return e;
        }
    }
    synchronized UEntry lastUdhar(String person) {
        String sql = "SELECT id FROM udhar WHERE deleted=0"; String[] args = null;
        if (person != null && !person.trim().isEmpty()) {
            // Either an exact name match, ignoring case and spaces, or a substring match counts;
            // the newest such row wins.
            sql += " AND (lower(trim(person))=lower(trim(?)) OR lower(person) LIKE ?)";
            args = new String[]{person, "%" + person.trim().toLowerCase(Locale.ROOT) + "%"};
        }
        try (Cursor c = getReadableDatabase().rawQuery(sql + " ORDER BY id DESC LIMIT 1", args)) {
            // The id is passed to udharEntry, which opens a second cursor while this one is still
            // open.
            return c.moveToFirst() ? udharEntry(c.getLong(0)) : null;
        }
    }
    synchronized void flipUdhar(long id) {
        // Any value other than 'to_them', including null, becomes 'to_them', so flipping twice
        // only restores rows that held 'to_them' or 'from_them'.
        getWritableDatabase().execSQL("UPDATE udhar SET dir=CASE dir WHEN 'to_them' THEN 'from_them' ELSE 'to_them' END WHERE id=?", new Object[]{id});
    }
    synchronized int renamePerson(String from, String to) {
        ContentValues v = new ContentValues(); v.put("person", to.trim());
        // Only live rows are renamed; hidden rows keep the old name, so unhiding one later brings
        // the old spelling back as a separate group if the names differ beyond case and spaces.
        int n = getWritableDatabase().update("udhar", v, "deleted=0 AND lower(trim(person))=lower(trim(?))", new String[]{from});
        // The phone row is renamed too, so personPhone still finds the number under the new name.
        // When the new name already has a number, that one is kept and the old name's row goes.
        getWritableDatabase().execSQL("UPDATE OR IGNORE person_phone SET person=? WHERE lower(trim(person))=lower(trim(?))", new Object[]{to.trim(), from});
        getWritableDatabase().execSQL("DELETE FROM person_phone WHERE lower(trim(person))=lower(trim(?)) AND person<>?", new Object[]{from, to.trim()});
        return n;
    }

    // ----- shakhs ka phone number -----
    synchronized void setPersonPhone(String person, String phone) {
        // Blank names are ignored; otherwise the name is canonicalized, so the phone sits under
        // the same spelling that the udhar rows use.
        if (person == null || person.trim().isEmpty()) return;
        person = canonicalPerson(person);
        SQLiteDatabase db = getWritableDatabase();
        if (phone == null || phone.trim().isEmpty()) {
            // An empty or null phone means removing the stored number.
            db.execSQL("DELETE FROM person_phone WHERE lower(trim(person))=lower(trim(?))", new Object[]{person}); return;
        }
        ContentValues v = new ContentValues(); v.put("person", person); v.put("phone", phone.trim());
        // person is the primary key, so REPLACE overwrites an existing number instead of adding a
        // row.
        db.insertWithOnConflict("person_phone", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    synchronized String personPhone(String person) {
        if (person == null) return "";
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT phone FROM person_phone WHERE lower(trim(person))=lower(trim(?))", new String[]{person.trim()})) {
            // Always returns a non-null string; "" means no number.
            return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
        }
    }

    // ----- Quran: ayat ke nishan -----
    synchronized void markAdd(int surah, int ayah, String snippet) {
        ContentValues v = new ContentValues();
        v.put("surah", surah); v.put("ayah", ayah);
        v.put("snippet", snippet == null ? "" : snippet); v.put("ts", System.currentTimeMillis());
        // REPLACE on the (surah, ayah) key updates the snippet and time of an existing mark.
        getWritableDatabase().insertWithOnConflict("quran_marks", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
    synchronized void markRemove(int surah, int ayah) {
        getWritableDatabase().execSQL("DELETE FROM quran_marks WHERE surah=? AND ayah=?", new Object[]{surah, ayah});
    }
    synchronized boolean markHas(int surah, int ayah) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM quran_marks WHERE surah=? AND ayah=?",
                new String[]{String.valueOf(surah), String.valueOf(ayah)})) { return c.moveToFirst(); }
    }
    /** @return list of {surah, ayah, snippet} */
    synchronized List<String[]> marks() {
        // Numbers are returned as strings and a null snippet as "", so each array always has three
        // non-null items, sorted by surah and then ayah.
        List<String[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT surah,ayah,snippet FROM quran_marks ORDER BY surah,ayah", null)) {
            while (c.moveToNext()) out.add(new String[]{String.valueOf(c.getInt(0)), String.valueOf(c.getInt(1)), c.getString(2) == null ? "" : c.getString(2)});
        }
        return out;
    }

    synchronized List<String> persons() {
        List<String> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(person) FROM udhar WHERE deleted=0 GROUP BY lower(trim(person))", null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }
    /** Naye naam se woh shakhs miljaye? to usi ka pehla likha naam, warna naya. */
    synchronized String canonicalPerson(String raw) {
        // A null raw throws here; each call runs a fresh persons() query, so the cost grows with
        // the number of people.
        String t = raw.trim();
        List<String> all = persons();
        // A case-insensitive exact match is tried across everyone before Names.same, so an exact
        // spelling always beats a looser match found earlier in the list.
        for (String p : all) if (p.trim().equalsIgnoreCase(t)) return p;
        for (String p : all) if (Names.same(p, t)) return p;
        // When nothing matches, the trimmed input is returned, which makes it a new person.
        return t;
    }

    // ---------------- REMINDERS ----------------

    synchronized long addReminder(long fire, String text, String rep) {
        // fire is kept as the caller's long; rows start with done=0 and deleted=0 from the column
        // defaults.
        ContentValues v = new ContentValues();
        v.put("fire", fire);
        v.put("text", text);
        // A null repeat value is stored as "none".
        v.put("rep", rep == null ? "none" : rep);
        return getWritableDatabase().insert("reminders", null, v);
    }

    synchronized List<Rem> pendingReminders() {
        List<Rem> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,fire,text,rep FROM reminders WHERE done=0 AND deleted=0 ORDER BY fire ASC", null)) {
            while (c.moveToNext()) {
                Rem r = new Rem();
                r.id = c.getLong(0); r.fire = c.getLong(1); r.text = c.getString(2); r.rep = c.getString(3);
                out.add(r);
            }
        }
        return out;
    }

    synchronized Rem reminder(long id) {
        // No done or deleted filter here, so finished and cancelled reminders can still be read by
        // id.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,fire,text,rep FROM reminders WHERE id=?", new String[]{String.valueOf(id)})) {
            if (!c.moveToFirst()) return null;
            Rem r = new Rem();
            r.id = c.getLong(0); r.fire = c.getLong(1); r.text = c.getString(2); r.rep = c.getString(3);
            return r;
        }
    }

    synchronized void setReminderFire(long id, long fire) {
        // Used to move a reminder to a new time; it leaves done unchanged.
        getWritableDatabase().execSQL("UPDATE reminders SET fire=? WHERE id=?", new Object[]{fire, id});
    }

    /**
     * Marks a reminder done; it then no longer appears in pendingReminders.
     */
    synchronized void finishReminder(long id) {
        getWritableDatabase().execSQL("UPDATE reminders SET done=1 WHERE id=?", new Object[]{id});
    }

    /**
     * Soft-cancels a reminder; the row is kept but pendingReminders skips it.
     */
    synchronized void cancelReminder(long id) {
        getWritableDatabase().execSQL("UPDATE reminders SET deleted=1 WHERE id=?", new Object[]{id});
    }

    // ---------------- MISSED ----------------

    synchronized void addMissed(String number, String name, String info) {
        ContentValues v = new ContentValues();
        // The time recorded is when the row is written, and null fields become "".
        v.put("ts", System.currentTimeMillis());
        v.put("number", number == null ? "" : number);
        v.put("name", name == null ? "" : name);
        v.put("info", info == null ? "" : info);
        getWritableDatabase().insert("missed", null, v);
    }

    synchronized List<Missed> missed(int limit) {
        List<Missed> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,number,name,info FROM missed ORDER BY id DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Missed m = new Missed();
                m.ts = c.getLong(0); m.number = c.getString(1); m.name = c.getString(2); m.info = c.getString(3);
                out.add(m);
            }
        }
        return out;
    }

    /** Is number ki akhri entry ka waqt jis ke info mein SMS ho; na ho to 0. */
    synchronized long lastMissedTs(String number) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT MAX(ts) FROM missed WHERE number=? AND info LIKE '%SMS%'", new String[]{number})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    // ---------------- ACTIVITY LOG ----------------

    synchronized void logActivity(String tool, String args, String result) {
        try {
            ContentValues v = new ContentValues();
            v.put("ts", System.currentTimeMillis());
            v.put("tool", tool);
            // Both strings are cut to 300 characters; a null args or result throws, and the catch
            // below drops the whole log row.
            v.put("args", args.length() > 300 ? args.substring(0, 300) : args);
            v.put("result", result.length() > 300 ? result.substring(0, 300) : result);
            SQLiteDatabase db = getWritableDatabase();
            db.insert("activity", null, v);
            // Keep only the newest ~1500 rows.
            db.execSQL("DELETE FROM activity WHERE id < (SELECT MAX(id) FROM activity) - 1500");
        } catch (Exception ignored) { }
    }

    synchronized List<Act> activity(int limit) {
        List<Act> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,tool,args,result FROM activity ORDER BY id DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Act a = new Act();
                a.ts = c.getLong(0); a.tool = c.getString(1); a.args = c.getString(2); a.result = c.getString(3);
                out.add(a);
            }
        }
        return out;
    }

    // ===================================================================
    // NAMAZ — roz likhi namazen (day + prayer index)
    // ===================================================================

    static final int[] FARD = {0, 2, 3, 4, 5};

    /**
     * FARD holds the indexes that prayerCounts counts; its query repeats the same list literally,
     * so changing one without the other makes them disagree.
     */
    synchronized void setPrayerDone(String day, int prayer, boolean done) {
        SQLiteDatabase db = getWritableDatabase();
        if (done) {
            ContentValues v = new ContentValues();
            v.put("day", day); v.put("prayer", prayer); v.put("ts", System.currentTimeMillis());
            // (day, prayer) is the primary key, so marking the same prayer twice keeps a single
            // row with the newer time.
            db.insertWithOnConflict("prayers_done", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.execSQL("DELETE FROM prayers_done WHERE day=? AND prayer=?", new Object[]{day, prayer});
        }
    }

    /** Ek din ki likhi hui namazein (indexes). */
    synchronized Set<Integer> prayersDone(String day) {
        // Any prayer index stored for the day is returned, not only the FARD ones.
        Set<Integer> s = new HashSet<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT prayer FROM prayers_done WHERE day=?", new String[]{day})) {
            while (c.moveToNext()) s.add(c.getInt(0));
        }
        return s;
    }

    /** day → farz namazon ki tadaad, range mein. */
    synchronized Map<String, Integer> prayerCounts(String from, String to) {
        Map<String, Integer> m = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT day, COUNT(*) FROM prayers_done WHERE day>=? AND day<=? AND prayer IN (0,2,3,4,5) GROUP BY day",
                new String[]{from, to})) {
            while (c.moveToNext()) m.put(c.getString(0), c.getInt(1));
        }
        return m;
    }

    // ===================================================================
    // QURAN KHATAM — tilawah plan
    // ===================================================================

    synchronized void saveKhatamPlan(int days, String startDay) {
        // The plan always sits in row 1, and REPLACE overwrites the previous one.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("id", 1); v.put("days", days); v.put("start_day", startDay);
        db.insertWithOnConflict("khatam_plan", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        // Order matters: saving a plan, even with the same values, clears every finished day, so
        // progress starts again from nothing.
        db.execSQL("DELETE FROM khatam_done"); // naya plan shuru
    }

    /** @return {days, startDay} ya null */
    synchronized String[] khatamPlan() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT days, start_day FROM khatam_plan WHERE id=1", null)) {
            // null means no plan has been saved; days comes back as a string.
            if (!c.moveToFirst()) return null;
            return new String[]{String.valueOf(c.getInt(0)), c.getString(1)};
        }
    }

    synchronized void setKhatamDone(int dayNo, boolean done) {
        SQLiteDatabase db = getWritableDatabase();
        if (done) {
            ContentValues v = new ContentValues();
            v.put("day_no", dayNo); v.put("ts", System.currentTimeMillis());
            // Day numbers are the primary key, so marking a day twice keeps one row.
            db.insertWithOnConflict("khatam_done", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.execSQL("DELETE FROM khatam_done WHERE day_no=?", new Object[]{dayNo});
        }
    }

    synchronized Set<Integer> khatamDone() {
        Set<Integer> s = new HashSet<>();
        // Returns every finished day number of the current plan; it is empty right after
        // saveKhatamPlan.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT day_no FROM khatam_done", null)) {
            while (c.moveToNext()) s.add(c.getInt(0));
        }
        return s;
    }

    // ===================================================================
    // LISTS
    // ===================================================================

    static final class Lst { long id; String name; int pending; }
    /**
     * Lst.pending counts items not done and not hidden; LItem.done is read from the 0/1 column.
     */
    static final class LItem { long id; String text; boolean done; }

    synchronized long addList(String name) {
        ContentValues v = new ContentValues();
        // A null name is stored as ""; lists are never removed anywhere here.
        v.put("name", name == null ? "" : name.trim());
        v.put("ts", System.currentTimeMillis());
        return getWritableDatabase().insert("lists", null, v);
    }

    synchronized List<Lst> lists() {
        List<Lst> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT l.id, l.name, (SELECT COUNT(*) FROM list_items i WHERE i.list_id=l.id AND i.done=0 AND i.deleted=0) " +
                "FROM lists l ORDER BY l.id", null)) {
            while (c.moveToNext()) {
                Lst l = new Lst(); l.id = c.getLong(0); l.name = c.getString(1); l.pending = c.getInt(2);
                out.add(l);
            }
        }
        return out;
    }

    /** Naam (ya iska hissa) se list dhundo; na mile to -1. */
    synchronized long findList(String name) {
        if (name == null || name.trim().isEmpty()) return -1;
        String n = name.trim();
        // Scans every list; an exact case-insensitive name match returns at once, even if a
        // partial match came earlier.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, name FROM lists ORDER BY id", null)) {
            long partial = -1;
            while (c.moveToNext()) {
                String nm = c.getString(1) == null ? "" : c.getString(1);
                if (nm.equalsIgnoreCase(n)) return c.getLong(0);
                // A partial match holds either way round; for example, "sauda" finds a list called
                // "Sauda Eid", and "sauda eid" finds a list called "Sauda". The first such list by
                // id is kept.
                if (partial < 0 && (nm.toLowerCase(Locale.ROOT).contains(n.toLowerCase(Locale.ROOT))
                        || n.toLowerCase(Locale.ROOT).contains(nm.toLowerCase(Locale.ROOT)))) partial = c.getLong(0);
            }
            return partial;
        }
    }

    /** Pehli list ka id; koi list na ho to nayi banao. */
    synchronized long defaultListId() {
        List<Lst> all = lists();
        // Because lists() orders by id, the oldest list is the default.
        if (!all.isEmpty()) return all.get(0).id;
        // With no lists at all, one is created under a fixed name and its new id returned.
        return addList("عمومی فہرست");
    }

    synchronized long addListItem(long listId, String text) {
        ContentValues v = new ContentValues();
        // The text is trimmed; a nonexistent listId is not checked, so the item is stored under it
        // anyway.
        v.put("list_id", listId); v.put("text", text == null ? "" : text.trim());
        v.put("done", 0); v.put("ts", System.currentTimeMillis());
        return getWritableDatabase().insert("list_items", null, v);
    }

    synchronized List<LItem> listItems(long listId) {
        List<LItem> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, text, done FROM list_items WHERE list_id=? AND deleted=0 ORDER BY done ASC, id ASC",
                new String[]{String.valueOf(listId)})) {
            while (c.moveToNext()) {
                LItem it = new LItem();
                it.id = c.getLong(0); it.text = c.getString(1); it.done = c.getInt(2) != 0;
                out.add(it);
            }
        }
        return out;
    }

    synchronized void setListItemDone(long id, boolean done) {
        // Toggles done without hiding the item; hideListItem is the separate soft delete.
        getWritableDatabase().execSQL("UPDATE list_items SET done=? WHERE id=?", new Object[]{done ? 1 : 0, id});
    }

    synchronized void hideListItem(long id) {
        getWritableDatabase().execSQL("UPDATE list_items SET deleted=1 WHERE id=?", new Object[]{id});
    }

    /** Text ke hissay se list ka item dhundo; baqi (na kiye hue) items pehle. */
    synchronized LItem findItem(long listId, String text) {
        // Blank text returns null without querying.
        if (text == null || text.trim().isEmpty()) return null;
        // Substring match ignoring case; % or _ in the text act as wildcards.
        String p = "%" + text.trim().toLowerCase(Locale.ROOT) + "%";
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, text, done FROM list_items WHERE list_id=? AND deleted=0 AND lower(text) LIKE ? ORDER BY done ASC, id ASC LIMIT 1",
                new String[]{String.valueOf(listId), p})) {
            if (!c.moveToFirst()) return null;
            LItem it = new LItem(); it.id = c.getLong(0); it.text = c.getString(1); it.done = c.getInt(2) != 0;
            return it;
        }
    }

    // ---------------- EXPORT / RESTORE ----------------

    synchronized File dbFile() {
        // getReadableDatabase opens the database if needed, so the path exists before the file is
        // used.
        return new File(getReadableDatabase().getPath());
    }

    /** Backup file ko database bana ke do — pehle pakka karo ke woh durust hai, phir badlo. */
    static synchronized void restoreFrom(Context ctx, InputStream in) throws Exception {
        // The caller's stream is read to the end into a temp file but not closed here; n > 0 ends
        // the copy at end of stream.
        File tmp = new File(ctx.getFilesDir(), "life_restore_tmp.db");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] b = new byte[16384]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
        }
        // sabse pehle: read-only kholo, dekho is mein woh tables hain jo chahiye
        boolean ok = false;
        SQLiteDatabase chk = null;
        try {
            // Read-only keeps the check from writing to the uploaded file; any file that fails to
            // open leaves ok false.
            chk = SQLiteDatabase.openDatabase(tmp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            boolean e = false, u = false;
            try (Cursor c = chk.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
                while (c.moveToNext()) {
                    String t = c.getString(0);
                    if ("entries".equals(t)) e = true;
                    if ("udhar".equals(t)) u = true;
                }
            }
            // Only the presence of entries and udhar is checked; other tables missing from an
            // older backup are created later by onUpgrade when the file is reopened.
            ok = e && u;
        } catch (Exception ignored) { } finally { if (chk != null) chk.close(); }
        // On failure the live database has not been touched yet, so the temp file is deleted and
        // the thrown message is the only effect.
        if (!ok) {
            tmp.delete();
            throw new Exception("Ye backup durust nahi — khata waisa ka waisa mehfooz hai, kuch nahi badla.");
        }
        Db ld = get(ctx);
        File live = ld.dbFile();
        // The checkpoint folds pending log pages into the main file before closing, so the copy
        // made below holds every recent write.
        ld.checkpoint();       // baaki likha hua file mein likh do
        ld.close();
        // Stale -wal and -shm files beside the replaced file would be read together with it on the
        // next open, so they are removed first.
        new File(live.getPath() + "-wal").delete();   // naye file ke saath purani WAL na rahe
        new File(live.getPath() + "-shm").delete();
        // purane database ki ek copy
        File prev = new File(live.getParentFile(), "life_before_restore.db");
        // A copy of the current file is kept, overwriting any earlier one with this name.
        try (InputStream i = new FileInputStream(live);
             OutputStream o = new FileOutputStream(prev)) {
            byte[] b = new byte[16384]; int n; while ((n = i.read(b)) > 0) o.write(b, 0, n);
        }
        try (InputStream i = new FileInputStream(tmp);
             OutputStream o = new FileOutputStream(live)) {
            // The temp file overwrites the live file in place; the old helper is already closed,
            // so nothing writes to it meanwhile.
            byte[] b = new byte[16384]; int n; while ((n = i.read(b)) > 0) o.write(b, 0, n);
        }
        tmp.delete();
        // Clearing the reference forces get to build a new helper on the restored file.
        instance = null;
        get(ctx).getWritableDatabase(); // khol kar tasdeeq
    }
}
