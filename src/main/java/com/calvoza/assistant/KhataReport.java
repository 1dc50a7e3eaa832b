/*
 * Builds one plain-text monthly ledger report from MonthRow records. For each person it lists the
 * amount given, the amount returned and the resulting balance, then adds overall totals and the
 * net. It uses the same whole-number formatting and 0.005 settled tolerance as the PDF line model.
 */
package com.calvoza.assistant;

import java.util.List;
import java.util.Locale;

final class KhataReport {

    private KhataReport() {}

    /** Whole amounts without decimals ("5000"), otherwise two decimals ("1250.50"). */
    private static String fmt(double r) {
        if (r == Math.floor(r) && Math.abs(r) < 1e12) {
            return String.valueOf((long) r);
        }
        return String.format(Locale.US, "%.2f", r);
    }

    /** Monthly text report: per-person given/returned amounts, balances and totals. */
    static String build(String subtitle, List<Db.MonthRow> rows) {
        StringBuilder s = new StringBuilder("📒 Hamdam AI — کھاتہ رپورٹ (ادھار)\n");
        // A null subtitle is appended as the text "null".
        s.append(subtitle).append("\n");
        // With no rows the report is the header plus a single note.
        if (rows == null || rows.isEmpty()) {
            s.append("\nاس مہینے کوئی ادھار نہیں لکھا گیا۔");
            return s.toString();
        }
        double totalDiya = 0, totalAaya = 0;
        for (Db.MonthRow r : rows) {
            totalDiya += r.diya;
            totalAaya += r.aaya;
            s.append("\n• ").append(r.person == null ? "نامعلوم" : r.person);
            s.append("\n   ادھار دیا: Rs ").append(fmt(r.diya));
            s.append("  |  واپس آیا: Rs ").append(fmt(r.aaya));
            // Example: 3000 given and 1000 returned leave 2000 to receive; a negative balance is
            // shown as an amount to pay.
            double balance = r.diya - r.aaya;
            if (balance > 0.005) s.append("\n   باقی لینے ہیں: Rs ").append(fmt(balance));
            else if (balance < -0.005) s.append("\n   باقی دینے ہیں: Rs ").append(fmt(-balance));
            else s.append("\n   حساب برابر");
            s.append("\n");
        }
        s.append("\nکل ادھار دیا: Rs ").append(fmt(totalDiya));
        s.append("\nکل واپس آیا: Rs ").append(fmt(totalAaya));
        // The net comes from the two grand totals, so one person's credit offsets another person's
        // debt.
        double net = totalDiya - totalAaya;
        if (net > 0.005) s.append("\nکل باقی لینے ہیں: Rs ").append(fmt(net));
        else if (net < -0.005) s.append("\nکل باقی دینے ہیں: Rs ").append(fmt(-net));
        else s.append("\nکل حساب برابر ہے ✅");
        return s.toString();
    }
}
