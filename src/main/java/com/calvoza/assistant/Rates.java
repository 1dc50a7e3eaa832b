/*
 * Maps expense entries to per-unit rates and prices them within a monthly cycle. match() keeps
 * only rules whose category tokens appear in the entry's category. Among those, it prefers a rule
 * whose keyword list hits the item or note text, else the first keyword-less rule. recalc,
 * applyToOld, countOldWithoutAmount and breakdown all page through Db entries 1000 at a time and
 * send each row through match(). cycle and previousCycle derive yyyy-MM-dd bounds from a stored
 * cycle day, and summaryText renders breakdown as text.
 */
package com.calvoza.assistant;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Rate list + monthly expense cycle: category/keyword → rate; recompute
 *  amounts; auto-seed default rates (roti rule) once. */
final class Rates {
    private Rates() {}

    /**
     * Comma-separated tokens; every matcher splits on commas and trims, so spaces around commas
     * are harmless, and each token matches by substring containment.
     */
    static final String ROTI_CATS = "roti,rotiyan,rotian,روٹی,روٹیاں";
    static final String MORNING_WORDS =
            "subah,subha,sobah,صبح,nashta,nasta,ناشتہ,ناشتا,morning,savere";

    /** Does the text contain a morning keyword (subah/ناشتہ…)? Uses the same
     *  fixed list the rate rules are seeded with. */
    static boolean isMorningKeyword(String text) {
        if (text == null) return false;
        // Locale.ROOT lowercasing keeps Latin-script keywords matching regardless of device
        // locale; a keyword found inside a longer word also counts.
        String s = text.trim().toLowerCase(java.util.Locale.ROOT);
        if (s.isEmpty()) return false;
        for (String w : MORNING_WORDS.split(",")) {
            w = w.trim();
            if (!w.isEmpty() && s.contains(w)) return true;
        }
        return false;
    }

    /** First-run seeding of the default roti rates (one time, and only if the
     *  rate list is empty): a breakfast-keyword rate of 30 and a common
     *  no-keyword rate of 10. */
    static boolean seedDefaults(Context c) {
        // The flag is written before the emptiness check, so if rates already exist seeding is
        // skipped now and on every later call, and deleting all rates later does not reseed.
        if (Prefs.sp(c).getBoolean("rates_seeded", false)) return false;
        Prefs.sp(c).edit().putBoolean("rates_seeded", true).apply();
        Db db = Db.get(c);
        if (!db.rates().isEmpty()) return false;
        // Both rules share ROTI_CATS; in match() a keyword hit returns at once, so a roti entry
        // mentioning a morning word costs 30 per unit and any other roti entry falls back to the
        // 10 rule.
        db.addRate(ROTI_CATS, MORNING_WORDS, 30.0, "صبح کی روٹی");  // keyword special
        db.addRate(ROTI_CATS, "", 10.0, "دوپہر / شام کی روٹی");  // most common
        return true;
    }

    static int cycleDay(Context c) {
        // Clamped to 1..28 so day D exists in every month, February included; a missing pref gives
        // 18.
        return Math.max(1, Math.min(28, Prefs.sp(c).getInt("cycle_day", 18)));
    }
    static void setCycleDay(Context c, int d) {
        // Clamped on write too, so 31 is stored as 28 and 0 as 1.
        Prefs.sp(c).edit().putInt("cycle_day", Math.max(1, Math.min(28, d))).apply();
    }

    private static String ymd(Calendar cal) {
        // Locale.US keeps ASCII digits in the date strings; previousCycle parses the same pattern
        // back.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
    }

    /** [start, end, next start] of the current cycle: day D .. day D-1 of the
     *  following month, plus day D of the following month. */
    static String[] cycle(Context c) {
        // Example with D=18: on the 10th, start moves to the 18th of the previous month, end is
        // the 17th of this month and next is the 18th of this month; on the 20th everything shifts
        // one month later.
        int D = cycleDay(c);
        Calendar today = Calendar.getInstance();
        Calendar start = (Calendar) today.clone();
        // Moving to day 1 before any month step keeps Calendar from clamping or rolling the day; D
        // is applied afterwards and always fits because it is at most 28.
        start.set(Calendar.DAY_OF_MONTH, 1);
        if (today.get(Calendar.DAY_OF_MONTH) < D)
            start.add(Calendar.MONTH, -1);
        start.set(Calendar.DAY_OF_MONTH, D);
        Calendar next = (Calendar) start.clone();
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.DAY_OF_MONTH, D);
        Calendar end = (Calendar) next.clone();
        // End is the day before the next start, so consecutive cycles tile with no gap or overlap.
        end.add(Calendar.DAY_OF_MONTH, -1);
        return new String[]{ymd(start), ymd(end), ymd(next)};
    }

    /**
     * Returns [start, end], where end is the day before the current start and start is day D one
     * month earlier; if parsing fails it returns the current cycle's three-element array instead.
     */
    static String[] previousCycle(Context c) {
        String[] cur = cycle(c);
        try {
            Calendar s = Calendar.getInstance();
            s.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(cur[0]));
            Calendar end = (Calendar) s.clone();
            end.add(Calendar.DAY_OF_MONTH, -1);
            Calendar start = (Calendar) s.clone();
            start.add(Calendar.MONTH, -1);
            // s already sits on day D, so after the month step this set only re-pins the same day.
            start.set(Calendar.DAY_OF_MONTH, cycleDay(c));
            return new String[]{ymd(start), ymd(end)};
        } catch (Exception e) {
            return cur;
        }
    }

    /** Rates apply to categories containing a token of the rule's list (roti, روٹی...).
     *  Not just exact "roti" — so "پھلکے روٹی" / "تندوری روٹی" also match. */
    private static boolean catMatches(String keywords, String cat) {
        // A null or blank category never matches any rule. Only the category is lowercased here;
        // the seeded tokens are already lower case.
        String c = cat == null ? "" : cat.trim().toLowerCase(Locale.ROOT);
        if (c.isEmpty()) return false;
        for (String k : keywords.split(",")) {
            k = k.trim();
            if (k.isEmpty()) continue;
            if (c.equals(k) || c.contains(k)) return true;
        }
        return false;
    }

    static boolean isRotiCat(String cat) { return catMatches(ROTI_CATS, cat); }

    private static boolean hasKeyword(String keywords, String text) {
        // Unlike catMatches, empty text is not rejected up front; an empty string simply contains
        // no non-empty token.
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String k : keywords.split(",")) {
            k = k.trim();
            if (!k.isEmpty() && t.contains(k)) return true;
        }
        return false;
    }

    /** Matching rate for a row: the first keyword rule whose keyword appears in
     *  item/note, else the first no-keyword rule for the category. */
    static Db.Rate match(Db db, String cat, String item,
                                     String note) {
        // Item and note are joined with a space so a keyword can hit either; for example, item
        // roti with note nashta matches the morning rule.
        String hay = (item == null ? "" : item) + " " + (note == null ? "" : note);
        Db.Rate fallback = null;
        for (Db.Rate r : db.rates()) {
            if (!catMatches(r.cat, cat)) continue;
            // A rule with blank keywords acts as the category default and only the first one is
            // kept; keyword rules are checked in list order, and the first hit wins wherever the
            // default appears.
            if (r.keywords != null && !r.keywords.trim().isEmpty()) {
                if (hasKeyword(r.keywords, hay)) return r;   // keyword special wins
            } else if (fallback == null) {
                fallback = r;                                 // common no-keyword rule
            }
        }
        return fallback;
    }

    /** Recompute amounts for a date range (matched rows only). */
    static int recalc(Context c, String from, String to) {
        Db db = Db.get(c);
        int n = 0;
        for (int off = 0; ; off += 1000) {
            List<Db.Entry> page = db.entriesPage("", from, to, 1000, off);
            for (Db.Entry e : page) {
                // Rows with zero or negative quantity keep their amount; unlike applyToOld, a
                // matched row's manual amount is overwritten here.
                if (e.qty <= 0) continue;
                Db.Rate r = match(db, e.cat, e.item, e.note);
                if (r == null) continue;
                double amt = e.qty * r.rate;
                // The 0.001 tolerance skips rows differing only by rounding, and n counts only
                // rows actually written. Example: qty 3 at rate 10 gives 30; a stored 30 is left
                // alone, while a stored 25 is rewritten.
                if (Math.abs(amt - e.amount) > 0.001) {
                    db.setEntryAmount(e.id, amt);
                    n++;
                }
            }
            // A page shorter than 1000 is the last one.
            if (page.size() < 1000) break;
        }
        return n;
    }

    /**
     * Auto-fill rates for OLD entries that were saved without an amount: every
     * entry with qty>0 and amount==0 that a rate rule matches gets
     * amount = qty × rate. Never touches an entry whose amount is already set.
     * Returns the number of entries updated.
     */
    static int applyToOld(Context c) {
        Db db = Db.get(c);
        int n = 0;
        for (int off = 0; ; off += 1000) {
            List<Db.Entry> page =
                    db.entriesPage("", "0000-01-01", "9999-12-31", 1000, off);
            for (Db.Entry e : page) {
                if (e.amount != 0 || e.qty <= 0) continue;     // keep manual amounts
                Db.Rate r = match(db, e.cat, e.item, e.note);
                if (r == null) continue;
                db.setEntryAmount(e.id, e.qty * r.rate);
                n++;
            }
            if (page.size() < 1000) break;
        }
        return n;
    }

    /** How many old entries would be filled by applyToOld() (amount 0, qty>0,
     *  a rule matches). */
    static int countOldWithoutAmount(Context c) {
        Db db = Db.get(c);
        int n = 0;
        for (int off = 0; ; off += 1000) {
            List<Db.Entry> page =
                    db.entriesPage("", "0000-01-01", "9999-12-31", 1000, off);
            for (Db.Entry e : page) {
                // Mirrors applyToOld's filter without writing anything.
                if (e.amount != 0 || !(e.qty > 0)) continue;
                if (match(db, e.cat, e.item, e.note) != null) n++;
            }
            if (page.size() < 1000) break;
        }
        return n;
    }

    /**
     * Mutable accumulator for one label group; numeric fields start at zero and breakdown adds to
     * them.
     */
    static final class Line {
        String label; double qty; double amount; int count;
    }

    /** Per-rate-label groups (count, qty, amount) for a date range. */
    static List<Line> breakdown(Context c, String from, String to) {
        Db db = Db.get(c);
        // LinkedHashMap keeps groups in the order their labels are first seen.
        Map<String, Line> by = new LinkedHashMap<>();
        for (int off = 0; ; off += 1000) {
            List<Db.Entry> page = db.entriesPage("", from, to, 1000, off);
            for (Db.Entry e : page) {
                Db.Rate r = match(db, e.cat, e.item, e.note);
                if (r == null) continue;
                // Rules sharing a label merge into one group; an unlabeled rule groups under the
                // entry's own category.
                String label = (r.label != null && !r.label.isEmpty()) ? r.label : e.cat;
                Line l = by.get(label);
                if (l == null) { l = new Line(); l.label = label; by.put(label, l); }
                l.qty += e.qty;
                // A stored amount wins, and only zero amounts are priced on the fly, so the report
                // does not depend on recalc having run. Example: qty 2 with amount 0 under the 30
                // rule adds 60.
                l.amount += (e.amount != 0) ? e.amount : e.qty * r.rate;
                l.count++;
            }
            if (page.size() < 1000) break;
        }
        return new ArrayList<>(by.values());
    }

    /** Pre-formatted breakdown + grand total block. */
    static String summaryText(Context c, String from, String to) {
        List<Line> lines = breakdown(c, from, to);
        StringBuilder sb = new StringBuilder();
        double tq = 0, ta = 0;
        for (Line l : lines) {
            sb.append(l.label).append(": ").append(fmt(l.qty)).append(" عدد، Rs ")
              .append(fmt(l.amount)).append('\n');
            tq += l.qty; ta += l.amount;
        }
        // When no row matched, the result is an empty string rather than a total line of zeros.
        if (sb.length() == 0) return "";
        sb.append("کل: ").append(fmt(tq)).append(" عدد، Rs ").append(fmt(ta));
        return sb.toString();
    }

    static String fmt(double d) {
        // Whole numbers print without decimals (30.0 gives 30), others with two (12.5 gives
        // 12.50); the 1e12 bound keeps the long cast in range, and Locale.US fixes the decimal
        // point.
        if (d == Math.floor(d) && Math.abs(d) < 1e12)
            return String.valueOf((long) d);
        return String.format(Locale.US, "%.2f", d);
    }
}
