/*
 * Turns per-person balances and their entries into an ordered list of Line records, each tagged
 * with a kind constant so a renderer can style it. build walks the summary in order, looks up each
 * person's entries in the details map, and collects running totals for the closing lines.
 * balanceText and fmt do the amount wording and number formatting. It holds no state, so calls are
 * independent.
 */
package com.calvoza.assistant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Pure (Android-free) model for the khata PDF: the bookkeeping text is
 * built here as a list of typed lines.
 */
final class KhataPdfText {

    private KhataPdfText() {}

    /**
     * Values for Line.kind that tell the renderer how to style each line.
     */
    static final int TITLE = 0;
    static final int HEAD = 1;
    static final int ROW = 2;
    static final int TOTAL = 3;
    static final int SMALL = 4;

    /**
     * One output line: its text and one of the kind constants above.
     */
    static final class Line {
        final String text;
        final int kind;

        Line(String text, int kind) {
            this.text = text;
            this.kind = kind;
        }
    }

    /** Whole amounts without decimals ("5000"), otherwise two decimals ("1250.50"). */
    private static String fmt(double r) {
        // Whole values print without decimals, so 5000.0 gives "5000" and 1250.5 gives "1250.50";
        // values of 1e12 or more always take the two-decimal format.
        if (r == Math.floor(r) && Math.abs(r) < 1e12) {
            return String.valueOf((long) r);
        }
        return String.format(Locale.US, "%.2f", r);
    }

    /** Positive balance is still to receive, negative is still to pay. */
    static String balanceText(double bal) {
        // Amounts within 0.005 of zero count as settled, so a leftover of 0.004 from
        // floating-point sums reads as balanced.
        if (bal > 0.005) return "باقی لینے ہیں: Rs " + fmt(bal);
        if (bal < -0.005) return "باقی دینے ہیں: Rs " + fmt(-bal);
        return "حساب برابر ہے";
    }

    /**
     * The report body: a header line, then for each person a balance line
     * followed by their entries, then the grand totals.
     */
    static List<Line> build(String subtitle,
                            List<Db.Bal> summary,
                            Map<String, List<Db.UEntry>> details) {
        List<Line> lines = new ArrayList<>();
        lines.add(new Line("📒 Hamdam AI — کھاتہ رپورٹ (ادھار)", TITLE));
        lines.add(new Line(subtitle == null ? "" : subtitle, SMALL));
        // With no summary the list ends after title, subtitle and one note, with no total lines.
        if (summary == null || summary.isEmpty()) {
            lines.add(new Line("کھاتے میں ابھی کوئی ادھار نہیں لکھا گیا۔", ROW));
            return lines;
        }
        // Positive balances add to gotTotal and negative ones add their magnitude to giveTotal;
        // settled balances add to neither.
        double gotTotal = 0, giveTotal = 0;
        for (Db.Bal p : summary) {
            if (p.bal > 0.005) gotTotal += p.bal;
            else if (p.bal < -0.005) giveTotal += -p.bal;
            // Balance line for this person.
            String nm = p.person == null ? "نامعلوم" : p.person;
            lines.add(new Line("👤 " + nm + " — " + balanceText(p.bal), HEAD));
            // The lookup uses the raw person value, not the fallback display name.
            List<Db.UEntry> entries = details == null ? null : details.get(p.person);
            if (entries == null || entries.isEmpty()) {
                lines.add(new Line("   (اس شخص کا کوئی اندراج نہیں ملا)", ROW));
                continue;
            }
            for (Db.UEntry e : entries) {
                StringBuilder s = new StringBuilder("   ");
                s.append(e.day == null ? "" : e.day)
                        .append("  •  Rs ").append(fmt(e.amount));
                // Any dir other than "to_them" is worded as money returned.
                s.append("to_them".equals(e.dir) ? "  دیا" : "  واپس آیا");
                if (e.note != null && !e.note.trim().isEmpty()) {
                    s.append("  — ").append(e.note.trim());
                }
                lines.add(new Line(s.toString(), ROW));
            }
        }
        lines.add(new Line("کل باقی لینے ہیں: Rs " + fmt(gotTotal), TOTAL));
        lines.add(new Line("کل باقی دینے ہیں: Rs " + fmt(giveTotal), TOTAL));
        // Example: 5000 to receive and 1200 to pay give a net of 3800, labelled as to receive.
        double net = gotTotal - giveTotal;
        lines.add(new Line(Math.abs(net) > 0.005
                ? "خالص: Rs " + fmt(Math.abs(net))
                + (gotTotal > giveTotal ? " لینے ہیں" : " دینے ہیں")
                : "خالص حساب برابر ہے ✅", TOTAL));
        return lines;
    }
}
