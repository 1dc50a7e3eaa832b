/*
 * Describes a set of callable tools with JSON schemas and carries out each call with its JSON
 * arguments, returning a text reply. declare() fills an array with specs built by toolSpec().
 * handle() switches on the tool name and covers daily log entries, debts, per-category rates,
 * reminders and missed calls, mostly through the db handle and the Rates and Remind helpers.
 * range() turns period words into a pair of yyyy-MM-dd strings used by listing and summary; its
 * cycle branches read the static ctxHolder, which init() and every handle() call set. Replies are
 * built from the line(), fmt() and balText() formatters.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI ke tools: rozmarra ka hisaab, udhar, rate, yaad-dahani aur mis calls.
 */
final class Life {

    /**
     * Same wording as the closing part of the log_add description in declare(); the text there is
     * written inline rather than built from this constant.
     */
    static final String SELF_CHECK_LOG_ADD = " SELF-CHECK: tool ka jawab save hui line deta hai (#id, tareekh, raqam) — use user ki baat se milao; farq ho to log_edit/log_delete se khud theek karo, 'ho gaya' sirf milne par kaho.";
    /**
     * Matches the closing sentence of the udhar_add description in declare(), which also spells it
     * out inline.
     */
    static final String SELF_CHECK_UDHAR_ADD = " SELF-CHECK: tool ka jawab save hui entry (tareekh, banda, rukh, raqam) deta hai — use user ki baat se milao; rukh ulta ho to udhar_flip_last, tareekh/raqam ghalat ho to theek karo.";

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private Life() {
    }

    /** ek tool ka khaka; har maydan "naam:qism", aakhir mein '!' ho to zaroori */
    static JSONObject toolSpec(String name, String desc, String... props) {
        // JSONException from put() is wrapped as RuntimeException, so callers such as declare()
        // need no checked-exception handling.
        try {
            JSONObject f = new JSONObject().put("name", name).put("description", desc);
            // With no props the spec gets no "parameters" key at all, as for log_undo and
            // remind_list.
            if (props.length > 0) {
                JSONObject p = new JSONObject();
                JSONArray req = new JSONArray();
                for (String pr : props) {
                    // A trailing '!' marks a required field and is stripped before splitting. For
                    // example, "category:s!" becomes property "category" of type STRING and is
                    // added to "required".
                    boolean needed = pr.endsWith("!");
                    if (needed) pr = pr.substring(0, pr.length() - 1);
                    // Each prop needs a ':'; without it b[1] throws
                    // ArrayIndexOutOfBoundsException, which is wrapped and rethrown below.
                    String[] b = pr.split(":");
                    // "n" = koi bhi number (paise, 15.5 lity) ; "i" = sirf puraa
                    String ty = b[1].equals("i") ? "INTEGER" : b[1].equals("n") ? "NUMBER" : "STRING";
                    p.put(b[0], new JSONObject().put("type", ty));
                    if (needed) req.put(b[0]);
                }
                JSONObject params = new JSONObject().put("type", "OBJECT").put("properties", p);
                // "required" is omitted when no prop ends in '!', e.g. log_list's period, category
                // and limit are all optional.
                if (req.length() > 0) params.put("required", req);
                f.put("parameters", params);
            }
            return f;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends one spec per tool to t in a fixed order. The description strings are the only
     * guidance the caller sees about argument formats, such as direction values and date shapes.
     * The names here must match the case labels in handle().
     */
    static void declare(JSONArray t) {
        t.put(toolSpec("log_add",
                "User ki rozmarra ki cheez likhna: khana (roti), petrol/kharcha, paani, kuch bhi gintiyan ya paise. " +
                        "category EK lafz mein (mojooda categories ko istemal karein). Roti ke liye category hamesha 'roti', " +
                        "item 'subah'/'dopahar'/'shaam'. quantity: tadaad, amount: paise (Rs). " +
                        "date: 'YYYY-MM-DD' — pichli tareekh ho to wahi sahi tareekh (is saal ki, kabhi 2025 nahi); date khali ho to aaj. " +
                        "Kisi shakhs ko koi cheez ya paise UDHAR diye hon to ye NAHI — udhar_add istemal karein. " +
                        "SELF-CHECK: tool ka jawab save hui line deta hai (#id, tareekh, raqam) — use user ki baat se milao; farq ho to log_edit/log_delete se khud theek karo, 'ho gaya' sirf milne par kaho.",
                "category:s!", "item:s", "quantity:n", "unit:s", "amount:n", "note:s", "date:s"));
        t.put(toolSpec("log_summary",
                "Likhi hui cheezon ka jod. period: today, yesterday, week (pichle 7 din), month (is mahine), " +
                        "last_month, all, ya 'YYYY-MM' ya 'YYYY-MM-DD'. category khali ho to sab.",
                "period:s!", "category:s"));
        t.put(toolSpec("log_list", "Likhe hue indraj ki fehrist (naye pehle).",
                "period:s", "category:s", "limit:i"));
        t.put(toolSpec("log_undo", "Aakhri likha hua indraj hata dena (galti theek karne ke liye)."));
        t.put(toolSpec("udhar_add",
                "Kisi shakhs ko paise YA SAAMAN (cheez, kilo/adad ke saath bhi) udhar dena ya kisi se udhar lena — udhar ka hisaab. " +
                        "direction: 'to_them' = SAMNE WALA MUJHE DEGA (maine us ko diye / us ne mujh se liye / 'us se mujhe lene hain' / 'X se 1800 lene hain'); " +
                        "'from_them' = MAIN SAMNE WALE KO DUNGA (us ne mujhe diye / maine us se udhar liya / 'X ko 1800 dene hain' / us ne wapas kiye). " +
                        "SELF-CHECK: tool ka jawab save hui entry (tareekh, banda, rukh, raqam) deta hai — use user ki baat se milao; rukh ulta ho to udhar_flip_last, tareekh/raqam ghalat ho to theek karo.",
                "person:s!", "amount:n!", "direction:s!", "note:s", "date:s"));
        t.put(toolSpec("log_delete",
                "Kisi indraj ko id se hatana (log_list mein '#id' likha hota hai). id SIRF log_list se lo — andaze se id kabhi na do. Data dobara dikhane ke liye nahi, sirf fehrist se chhupta hai.",
                "id:i!"));
        t.put(toolSpec("log_edit",
                "Kisi indraj mein tabdeeli (id log_list se). Sirf wahi maydan den jo badalne hain. Tareekh badalni ho to date 'YYYY-MM-DD' (is saal ki) dein.",
                "id:i!", "category:s", "item:s", "quantity:n", "unit:s", "amount:n", "note:s", "date:s"));
        t.put(toolSpec("log_set_rate",
                "Kisi zamre (maslan roti) ka rate/qeemat set karna — user ke kahe baghair rate mat badlo. " +
                        "keyword khali ho to baqi sab ka rate; keyword (maslan 'subah') ho to sirf us ka. " +
                        "label hamesha saaf do (maslan 'صبح کی روٹی'). Phir naye indraj par raqam khud lagti hai. " +
                        "apply_old=1 ho to purane bina-raqam indraj par bhi lagti hai.",
                "category:s!", "keyword:s", "rate:n!", "label:s", "apply_old:i"));
        t.put(toolSpec("udhar_flip_last",
                "Aakhri udhar ka rukh ulta karna (agar 'lene' ko 'dene' likh diya gaya ya ulta). person khali ho to sab ka aakhri.", "person:s"));
        t.put(toolSpec("udhar_delete_last",
                "Aakhri udhar indraj hatana. person khali ho to sab ka aakhri.", "person:s"));
        t.put(toolSpec("udhar_merge",
                "Do naam ek shakhs hain (maslan 'وقار' aur 'Waqar'): from naam ke sab indraj to naam mein mila dena.",
                "from:s!", "to:s!"));
        t.put(toolSpec("udhar_balance",
                "Kisi shakhs ka (ya sab ka) udhar balance. person khali ho to sab.", "person:s"));
        t.put(toolSpec("remind_add",
                "Yaad-dahani lagana (ap ke andar, Clock ap ke baghair). when: 'yyyy-MM-dd HH:mm' 24 ghante, user ke " +
                        "waqt ke mutabiq. repeat: none, daily ya weekly.",
                "text:s!", "when:s!", "repeat:s"));
        t.put(toolSpec("remind_list", "Baqi yaad-dahaniyan dikhana."));
        t.put(toolSpec("remind_cancel", "Yaad-dahani band karna.", "id:i!"));
        t.put(toolSpec("missed_calls",
                "Na uthai gayi calls (mis calls) aur un ke jawab/paighaam.", "limit:i"));
    }

    private static String fmt(double d) {
        // Whole values under 1e12 print without decimals, e.g. 45.0 gives "45". Others get two
        // decimals in US locale, e.g. 12.5 gives "12.50". The size limit keeps the long cast in
        // range.
        if (d == Math.floor(d) && Math.abs(d) < 1e12) return String.valueOf((long) d);
        return String.format(Locale.US, "%.2f", d);
    }

    private static String day(Calendar c) {
        // A new SimpleDateFormat per call, since that class is not thread-safe. Locale.US keeps
        // digits ASCII whatever the device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }

    /** user ne tareekh na di to aaj lagti hai; tareekh durust hui ho to bhi batana */
    static String dateNote(boolean given, String sane, String today) {
        // When no date was given, the reply tells the caller that the given day was used and that
        // log_edit can change it.
        if (!given)
            return " NOTE: date nahi di gayi thi, aaj ki tareekh " + today +
                    " lagayi gayi — pichli tareekh chahiye to log_edit se date dein.";
        // In handle() the third argument is the result of Db.saneDay, not the plain current day.
        // The note appears only when that result differs from the date passed in. Otherwise the
        // note is empty.
        return sane.equals(today) ? "" : " NOTE: tareekh " + sane + " se " + today + " durust ki gayi.";
    }

    /** period ka naam [shuru, aakhir] tareekhon mein */
    static String[] range(String period) {
        // A null period means today. Matching is case-insensitive and ignores surrounding spaces,
        // so " Week " works like "week".
        String p = period == null ? "today" : period.trim().toLowerCase(Locale.ROOT);
        Calendar c = Calendar.getInstance();
        String today = day(c);
        switch (p) {
            case "today":
                return new String[]{today, today};
            case "yesterday":
                // Only the pair's start and end change here; everything else about a range is
                // built the same way.
                c.add(Calendar.DAY_OF_YEAR, -1);
                return new String[]{day(c), day(c)};
            case "week":
                // Minus six days plus today gives seven days in all, both ends inclusive.
                c.add(Calendar.DAY_OF_YEAR, -6);
                return new String[]{day(c), today};
            case "cycle":
                // Needs the application context stored by init() or handle(). Without it, "cycle"
                // falls back to the start of the calendar month.
                if (ctxHolder != null) return new String[]{Rates.cycle(ctxHolder)[0], today};
                c.set(Calendar.DAY_OF_MONTH, 1);
                return new String[]{day(c), today};
            case "last_cycle":
                if (ctxHolder != null) return Rates.previousCycle(ctxHolder);
                // Without a stored context, last_cycle cannot be computed and degrades to a
                // single-day range for today.
                return new String[]{today, today};
            case "month":
                c.set(Calendar.DAY_OF_MONTH, 1);
                return new String[]{day(c), today};
            case "last_month":
                // Day is set to 1 before moving back a month, so a 31st does not roll over into
                // the wrong month. The end is then the real last day of that month.
                c.set(Calendar.DAY_OF_MONTH, 1);
                c.add(Calendar.MONTH, -1);
                String s = day(c);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                return new String[]{s, day(c)};
            case "all":
                // Sentinel bounds wide enough to cover any stored yyyy-MM-dd string.
                return new String[]{"0000-01-01", "9999-12-31"};
            default:
                // A bare month always ends at day 31 whatever the month's length. A malformed
                // period falls through to today instead of failing.
                if (p.matches("\\d{4}-\\d{2}")) return new String[]{p + "-01", p + "-31"};
                if (p.matches("\\d{4}-\\d{2}-\\d{2}")) return new String[]{p, p};
                return new String[]{today, today};
        }
    }

    /**
     * Builds "#id day | category / item | qty unit | Rs amount | note" and leaves out empty or
     * zero parts. For example, id 7, roti, item subah, qty 2, amount 30 with no unit or note gives
     * "#7 <day> | roti / subah | 2  | Rs 30". The double space comes from the empty unit.
     */
    private static String line(Db.Entry e) {
        StringBuilder sb = new StringBuilder();
        sb.append('#').append(e.id).append(' ').append(e.day).append(" | ").append(e.cat);
        if (!e.item.isEmpty()) sb.append(" / ").append(e.item);
        if (e.qty != 0) sb.append(" | ").append(fmt(e.qty)).append(' ').append(e.unit);
        if (e.amount != 0) sb.append(" | Rs ").append(fmt(e.amount));
        if (!e.note.isEmpty()) sb.append(" | ").append(e.note);
        return sb.toString();
    }

    static String summary(Context c, String period, String cat) {
        String[] r = range(period);
        List<Db.Sum> sums = Db.get(c).sums(r[0], r[1], cat);
        // The empty reply still names the resolved dates, so the caller can see which range was
        // searched.
        if (sums.isEmpty()) return "Is muddat (" + r[0] + " se " + r[1] + ") mein kuch likha hua nahi.";

        StringBuilder sb = new StringBuilder("Muddat " + r[0] + " se " + r[1] + ":\n");
        double money = 0;
        for (Db.Sum s : sums) {
            sb.append("- ").append(s.cat).append(": ").append(s.count).append(" indraj");
            if (s.qty != 0) sb.append(", tadaad ").append(fmt(s.qty));
            if (s.amount != 0) sb.append(", Rs ").append(fmt(s.amount));
            sb.append('\n');
            // Totals money across categories but not quantities, since units differ between
            // categories.
            money += s.amount;
        }
        // The grand total is shown only with two or more categories and a non-zero sum. With one
        // category it would just repeat that category's line.
        if (sums.size() > 1 && money != 0) sb.append("Kul paise: Rs ").append(fmt(money));
        return sb.toString();
    }

    static void init(Context c) {
        // Stores the application context rather than the given one, so no Activity is kept alive
        // by the static field.
        ctxHolder = c.getApplicationContext();
    }

    /**
     * Shared by range() for the cycle periods. It stays null until init() or handle() runs, and
     * range() then uses its fallbacks.
     */
    private static Context ctxHolder;

    /** "null" = ye tool nahi */
    static String handle(Context ctx, String name, JSONObject a) throws Exception {
        // Refreshed on every call so later range() calls for cycle periods have a context even if
        // init() was never called.
        ctxHolder = ctx.getApplicationContext();
        Db db = Db.get(ctx);
        switch (name) {
            case "log_add": {
                String cat = a.getString("category").trim();
                String dd = a.optString("date", "");
                // Only an exact yyyy-MM-dd shape counts as given. Anything else, including an
                // empty string, uses Db.today().
                boolean dateGiven = dd.matches("\\d{4}-\\d{2}-\\d{2}");
                String dsane = dateGiven ? dd : Db.today();
                String day = Db.saneDay(dsane);
                String daynote = dateNote(dateGiven, dsane, day);
                double qty = a.optDouble("quantity", 0);
                double amt = a.optDouble("amount", 0);
                // optDouble yields NaN for values that are not numbers. NaN is reset to zero so it
                // never reaches the rate check or storage.
                if (Double.isNaN(qty)) qty = 0;
                if (Double.isNaN(amt)) amt = 0;
                // raqam na di ho to rate se khud raqam lagao
                String autonote = "";
                Db.Rate rt;
                // Auto-pricing applies only when no amount was given and a positive quantity
                // exists. For example, qty 3 against a matched rate of 15 stores 45, and the reply
                // adds a note showing 15 × 3.
                if (amt == 0 && qty > 0
                        && (rt = Rates.match(db, cat, a.optString("item", ""),
                        a.optString("note", ""))) != null) {
                    amt = qty * rt.rate;
                    autonote = " (ریٹ " + fmt(rt.rate) + " × " + fmt(qty) + ")";
                }
                // roti dohra na likhi jaye
                if (Rates.isRotiCat(cat)) {
                    long dup = db.findDuplicate(day, cat, a.optString("item", ""), qty, amt);
                    if (dup > 0)
                        return "Pehle se maujood hai (#" + dup + ", " + day
                                + ") — dobara nahi likha. Agar ye alag indraj hai to user ko batayen.";
                }
                long id = db.addEntry(day, cat, a.optString("item", ""), qty,
                        a.optString("unit", ""), amt, a.optString("note", ""));
                Db.Entry e = db.entry(id);
                // If the row cannot be read back, the reply is built from the inputs so the caller
                // still gets the full saved line.
                if (e == null) {
                    e = new Db.Entry();
                    e.id = id; e.day = day; e.cat = cat; e.item = a.optString("item", "");
                    e.qty = qty; e.unit = a.optString("unit", "");
                    e.amount = amt; e.note = a.optString("note", "");
                }
                return "Likh liya: " + line(e) + autonote + daynote;
            }
            case "log_summary": {
                String period = a.optString("period", "today");
                String cat = a.optString("category", "");
                String out = summary(ctx, period, cat);
                // cycle/last_cycle mein rate ke hisaab ka jod bhi
                if (period.equals("cycle") || period.equals("last_cycle")) {
                    String[] rg = range(period);
                    String rid = Rates.summaryText(ctx, rg[0], rg[1]);
                    if (!rid.isEmpty()) out += "\nRate ke hisaab se:\n" + rid;
                    if (period.equals("cycle"))
                        out += "\nAgla hisaab: " + Rates.cycle(ctx)[2];
                }
                return out;
            }
            case "log_list": {
                // Defaults to the "month" period. The limit is clamped to 1..60 with 20 as
                // default, so 0 becomes 1 and 500 becomes 60.
                String[] rg = range(a.optString("period", "month"));
                List<Db.Entry> es = db.entries(a.optString("category", ""),
                        rg[0], rg[1], Math.max(1, Math.min(60, a.optInt("limit", 20))));
                if (es.isEmpty()) return "Koi indraj nahi mila.";
                StringBuilder sb = new StringBuilder();
                for (Db.Entry e : es) sb.append(line(e)).append('\n');
                return sb.toString();
            }
            case "log_undo": {
                Db.Entry e = db.undoLast();
                return e == null ? "Hatane ke liye kuch nahi." : "Aakhri indraj hata diya: " + line(e);
            }
            case "log_delete": {
                Db.Entry e = db.entry(a.getLong("id"));
                // The id is checked before hiding, so an unknown id changes nothing and returns an
                // error text.
                if (e == null) return "Error: is id ka indraj nahi mila.";
                db.hideEntry(e.id);
                return "Hata diya: " + line(e);
            }
            case "log_edit": {
                Db.Entry e = db.entry(a.getLong("id"));
                if (e == null) return "Error: is id ka indraj nahi mila.";
                // jo maydan na diya ho woh purana hi rahe
                String cat = a.has("category") ? a.optString("category", e.cat) : e.cat;
                String item = a.has("item") ? a.optString("item", e.item) : e.item;
                double qty = a.has("quantity") ? a.optDouble("quantity", e.qty) : e.qty;
                String unit = a.has("unit") ? a.optString("unit", e.unit) : e.unit;
                double amt = a.has("amount") ? a.optDouble("amount", e.amount) : e.amount;
                String note = a.has("note") ? a.optString("note", e.note) : e.note;
                // raqam na di ho aur tadaad/cheez badli ho to rate se raqam dobara lagao
                if (!a.has("amount")
                        && (a.has("quantity") || a.has("item") || a.has("category")) && qty > 0) {
                    Db.Rate rt = Rates.match(db, cat, item, note);
                    if (rt != null) amt = rt.rate * qty;
                }
                db.updateEntry(e.id, cat, item, qty, unit, amt, note);
                // The date is applied separately and only in yyyy-MM-dd shape. A malformed date is
                // skipped silently while the other edits still go through.
                if (a.has("date")) {
                    String nd = a.optString("date", "");
                    if (nd.matches("\\d{4}-\\d{2}-\\d{2}")) db.setEntryDay(e.id, nd);
                }
                // Re-reads the row so the reply shows what was stored, including any repriced
                // amount or new day.
                return "Theek kar diya: " + line(db.entry(e.id));
            }
            case "udhar_add": {
                String dirS = a.getString("direction").trim().toLowerCase(Locale.ROOT);
                // Only the prefix counts. "to_them" or "TO" gives to_them, and "from" gives
                // from_them. Any other value returns an error before anything is written.
                String dir = dirS.startsWith("from") ? "from_them" : dirS.startsWith("to") ? "to_them" : "";
                if (dir.isEmpty())
                    return "Error: udhar ki simt (direction) samajh nahi aayi — 'to_them' (us ne mujhe dene hain) ya 'from_them' (mujhe use dene hain) saaf batayein. Kuch likha nahi gaya.";
                String dd = a.optString("date", "");
                boolean dudgiven = dd.matches("\\d{4}-\\d{2}-\\d{2}");
                String dsane = dudgiven ? dd : Db.today();
                String uday = Db.saneDay(dsane);
                String udnote = dateNote(dudgiven, dsane, uday);
                // The name goes through canonicalPerson before storing. The balance lookup below
                // uses the same converted name, so the reply matches the stored row.
                String person = db.canonicalPerson(a.getString("person"));
                double amount = a.getDouble("amount");
                db.addUdhar(uday, person, amount, dir, a.optString("note", ""));
                List<Db.Bal> bs = db.balances(person);
                // Only the first balance row is used, for the person just written.
                String bal = bs.isEmpty() ? "" : balText(bs.get(0));
                return "Likha: " + uday + " | "
                        + (dir.equals("to_them") ? person + " ne mujhe dene hain" : "mujhe " + person + " ko dene hain")
                        + " (Rs " + fmt(amount) + ")" + ". " + bal + udnote
                        + " (Agar rukh ulta likha gaya to udhar_flip_last chalayen.)";
            }
            case "udhar_balance": {
                List<Db.Bal> bs = db.balances(a.optString("person", ""));
                if (bs.isEmpty()) return "Koi udhar ka hisaab nahi mila.";
                StringBuilder sb = new StringBuilder();
                double pasmencha = 0, lenadar = 0;
                for (Db.Bal p : bs) {
                    // Balances under half a paisa count as settled and are left out of both the
                    // list and the totals.
                    if (Math.abs(p.bal) < 0.005) continue;
                    sb.append(balText(p)).append('\n');
                    if (p.bal > 0) pasmencha += p.bal; else lenadar -= p.bal;
                }
                // Every row was near zero, so all accounts are settled.
                if (sb.length() == 0) return "Sab ka hisaab barabar hai.";
                if (bs.size() > 1)
                    sb.append("Mujhe lene hain: Rs ").append(fmt(pasmencha))
                            .append(" | Mujhe dene hain: Rs ").append(fmt(lenadar));
                return sb.toString();
            }
            case "udhar_delete_last": {
                // An empty person is passed through as is. For that case the tool description says
                // the most recent entry of anyone is used.
                Db.UEntry u = db.lastUdhar(a.optString("person", ""));
                if (u == null) return "Error: koi udhar indraj nahi mila.";
                db.hideUdhar(u.id);
                return "Hata diya: " + u.person + " Rs " + fmt(u.amount) + " (" + u.day + ").";
            }
            case "udhar_flip_last": {
                Db.UEntry u = db.lastUdhar(a.optString("person", ""));
                if (u == null) return "Error: koi udhar indraj nahi mila.";
                db.flipUdhar(u.id);
                // The balance is recomputed after the flip, so the reply shows the new state for
                // that person.
                List<Db.Bal> bs = db.balances(u.person);
                return "Rukh ulta kar diya (" + u.person + ", Rs " + fmt(u.amount) + "). "
                        + (bs.isEmpty() ? "" : balText(bs.get(0)));
            }
            case "udhar_merge": {
                String from = a.getString("from").trim(), to = a.getString("to").trim();
                // The from/to names are only trimmed, not passed through canonicalPerson. The
                // reply shows the balance under the target name.
                db.renamePerson(from, to);
                List<Db.Bal> bs = db.balances(to);
                return "Mila diya: " + from + " -> " + to + ". " + (bs.isEmpty() ? "" : balText(bs.get(0)));
            }
            case "remind_add": {
                SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                Date when;
                try {
                    // Parse failure returns a text error rather than throwing, so the caller can
                    // ask for a new time.
                    when = in.parse(a.getString("when").trim());
                } catch (Exception pe) {
                    return "Error: waqt samajh nahi aaya. 'yyyy-MM-dd HH:mm' ki shakal mein naya waqt batayen.";
                }
                // A one-minute grace lets a time for the current minute pass, while anything older
                // is rejected.
                if (when == null || when.getTime() < System.currentTimeMillis() - 60000)
                    return "Error: waqt guzar chuka hai ya samajh nahi aaya. Naya waqt batayen.";
                String rep = a.optString("repeat", "none").toLowerCase(Locale.ROOT);
                // Any repeat value other than daily or weekly, including misspellings, is stored
                // as none.
                if (!rep.equals("daily") && !rep.equals("weekly")) rep = "none";
                long id = db.addReminder(when.getTime(), a.getString("text"), rep);
                // The stored id is reused for scheduling, so remind_cancel can cancel the row and
                // the scheduled alarm with the same id.
                Remind.schedule(ctx, id, when.getTime(), a.getString("text"));
                return "Yaad-dahani lag gayi (" + new SimpleDateFormat("EEE d MMM HH:mm", Locale.US).format(when)
                        + (rep.equals("none") ? "" : ", " + rep) + ").";
            }
            case "remind_list": {
                List<Db.Rem> rs = db.pendingReminders();
                if (rs.isEmpty()) return "Koi yaad-dahani baqi nahi.";
                StringBuilder sb = new StringBuilder();
                for (Db.Rem r : rs)
                    sb.append('#').append(r.id).append(' ')
                            .append(new SimpleDateFormat("EEE d MMM HH:mm", Locale.US).format(new Date(r.fire)))
                            .append(" - ").append(r.text)
                            .append(r.rep.equals("none") ? "" : " (" + r.rep + ")").append('\n');
                return sb.toString();
            }
            case "remind_cancel": {
                long id = a.getLong("id");
                // Cancels both the stored row and the scheduled alarm. No check is made that the
                // id exists, so the reply is the same for an unknown id.
                db.cancelReminder(id);
                Remind.cancel(ctx, id);
                return "Yaad-dahani band kar di.";
            }
            case "log_set_rate": {
                // Category and keyword are lowercased before comparing and storing. That matters
                // because the search for an existing rate uses exact equals, except that a roti
                // category and a morning keyword also find the seeded ROTI_CATS / MORNING_WORDS rule.
                String cat = a.getString("category").trim().toLowerCase(Locale.ROOT);
                String kw = a.optString("keyword", "").trim().toLowerCase(Locale.ROOT);
                double rate = a.getDouble("rate");
                String label = a.optString("label", "").trim();
                // roti ka label khali ya sirf "roti" ho to subah / dopahar-shaam ka label lagao
                if (Rates.isRotiCat(cat) && (label.isEmpty() || label.equalsIgnoreCase("roti")))
                    label = Rates.isMorningKeyword(kw) ? "صبح کی روٹی" : "دوپہر / شام کی روٹی";
                // wohi keyword pehle se ho to raqam badlo, warna naya likho
                boolean done = false;
                // Looks for an existing rate with the same category and keyword. Only its amount
                // is updated; the label computed above is used only when a new rate is added.
                for (Db.Rate rt : db.rates())
                    if ((rt.cat.equals(cat) || Rates.isRotiCat(cat) && rt.cat.equals(Rates.ROTI_CATS))
                            && (rt.keywords.equals(kw) || Rates.isMorningKeyword(kw) && rt.keywords.equals(Rates.MORNING_WORDS))) {
                        db.updateRate(rt.id, rate);
                        done = true;
                        break;
                    }
                if (!done) db.addRate(cat, kw, rate, label.isEmpty() ? cat : label);
                // Older entries are repriced only when apply_old is exactly 1. The reply then
                // reports the count returned by Rates.applyToOld.
                String oldNote = a.optInt("apply_old", 0) == 1
                        ? " Purane " + Rates.applyToOld(ctx) + " indraj par raqam lagi."
                        : " Purane indraj par abhi nahi lagaya (apply_old=1 se lag sakta hai).";
                return "Rate set: " + cat + (kw.isEmpty() ? " (baqi sab)" : " [" + kw + "]")
                        + " = Rs " + fmt(rate) + "." + oldNote;
            }
            case "missed_calls": {
                // The limit is clamped to 1..20 with a default of 8.
                List<Db.Missed> ms = db.missed(Math.max(1, Math.min(20, a.optInt("limit", 8))));
                if (ms.isEmpty())
                    return "Koi mis call record nahi (Ap ki 'call assistant' tarteeb chalu honi chahiye).";
                StringBuilder sb = new StringBuilder();
                for (Db.Missed m : ms) {
                    sb.append(new SimpleDateFormat("d MMM HH:mm", Locale.US).format(new Date(m.ts)))
                            .append(" - ")
                            .append(m.name.isEmpty() ? (m.number.isEmpty() ? "namaloom" : m.number) : m.name);
                    if (!m.info.isEmpty()) sb.append(" (").append(m.info).append(")");
                    // mis call ke baad us number se aaya SMS
                    String reply = m.number.isEmpty() ? "" : lastSmsFrom(ctx, m.number, m.ts);
                    if (!reply.isEmpty()) sb.append(" | us ka jawab: ").append(reply);
                    sb.append('\n');
                }
                return sb.toString();
            }
            default:
                // Returning null rather than an error text signals that the name matched no tool
                // handled here.
                return null; // ye tool nahi
        }
    }

    private static String balText(Db.Bal p) {
        if (Math.abs(p.bal) < 0.005) return p.person + ": hisaab barabar.";
        return p.bal > 0
                ? p.person + " ke zimme mere Rs " + fmt(p.bal)
                : "Mere zimme " + p.person + " ke Rs " + fmt(-p.bal);
    }

    /** waqt ke baad is number se aaya pehla SMS (160 harf tak) */
    static String lastSmsFrom(Context ctx, String number, long after) {
        // Reads the SMS inbox for messages dated after the given time, oldest first, capped at 30
        // rows, so the first match is the earliest reply.
        try (Cursor c = ctx.getContentResolver().query(
                Uri.parse("content://sms/inbox"), new String[]{"body", "date", "address"},
                "date>?", new String[]{String.valueOf(after)}, "date ASC LIMIT 30")) {
            // Compares digits only and keeps the last nine, so formats with and without a country
            // code agree. For example, "0300-1234567" and "+923001234567" both reduce to
            // "001234567".
            String want = number.replaceAll("\\D", "");
            if (want.length() > 9) want = want.substring(want.length() - 9); // aakhri 9 hindse se bhi chalega
            while (c != null && c.moveToNext()) {
                String addr = String.valueOf(c.getString(2)).replaceAll("\\D", "");
                // An empty digit string would match every address, so it is skipped.
                if (!want.isEmpty() && addr.endsWith(want)) {
                    String b = c.getString(0);
                    // Cuts the body to 160 characters to keep each missed-call line short.
                    if (b.length() > 160) b = b.substring(0, 160);
                    return b;
                }
            }
        } catch (Exception ignored) {
        }
        // An empty string covers no match, missing SMS permission or any query error, since
        // exceptions are swallowed above.
        return "";
    }

    /** number ka naam (contacts mein ho to) */
    static String contactName(Context ctx, String number) {
        // Null or empty input returns "" without querying.
        if (number == null || number.isEmpty()) return "";
        // The number is URL-encoded into the PhoneLookup filter URI, so symbols such as '+'
        // survive in the path segment.
        Uri u = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor c = ctx.getContentResolver().query(u,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            // Returns the first matching contact's display name. With no match or on any error,
            // the method falls through to "".
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) {
        }
        return "";
    }
}
