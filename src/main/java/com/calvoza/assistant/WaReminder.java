/*
 * Turns a phone number and a ledger balance into a wa.me chat link whose pre-filled text is a
 * payment reminder. waNumber reduces the phone to bare digits. message (Urdu script) or
 * messageRoman (Latin script) picks one of three wordings from the sign of the balance. waLink and
 * waLinkRoman then URL-encode that text as UTF-8 and join it to the number; every method is static
 * and keeps no state.
 */
package com.calvoza.assistant;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds a polite WhatsApp payment-reminder link in Roman Urdu / Urdu,
 * including how much is owed (or owed by you) per the AI ledger.
 */
final class WaReminder {
    private WaReminder() {}

    /**
     * Whole amounts print without decimals through a long cast, e.g. 1500.0 becomes "1500".
     * Anything with a fraction, or of magnitude 1e12 or more, gets two decimals with a dot
     * whatever the device locale, e.g. 12.5 becomes "12.50".
     */
    private static String fmt(double v) {
        if (v == Math.floor(v) && Math.abs(v) < 1e12) return String.valueOf((long) v);
        return String.format(Locale.US, "%.2f", v);
    }

    /** Normalize a phone number to international digits w/o + or spaces (PK default). */
    static String waNumber(String raw) {
        // An empty result is what the link builders treat as "no number", so they return an empty
        // link.
        if (raw == null) return "";
        String d = raw.replaceAll("[^0-9]", "");
        // The "00" check runs before the single-zero rule, so "0092 300-1234567" becomes
        // "923001234567" rather than gaining a second 92. A local "0300 1234567" also becomes
        // "923001234567".
        if (d.startsWith("00")) d = d.substring(2);
        // local PK format 03xx → 923xx
        if (d.startsWith("0")) d = "92" + d.substring(1);
        return d;
    }

    /**
     * A positive balance means the contact owes, and a negative one means the user owes them.
     * Anything within ±0.005 counts as settled, so a residue like 0.001 never prints as "Rs 0.00".
     * A blank or null name falls back to a fixed honorific.
     */
    static String message(String name, double balance) {
        String who = (name == null || name.trim().isEmpty()) ? "صاحب" : name.trim() + " صاحب";
        StringBuilder s = new StringBuilder();
        s.append("السلام علیکم ").append(who).append("، امید ہے آپ خیریت سے ہوں گے۔ ");
        if (balance > 0.005) {
            // receivable: they owe us
            s.append("نووا AI کھاتے کے مطابق آپ کے ذمے Rs ").append(fmt(balance))
             .append(" باقی ہیں۔ مہربانی فرما کر سہولت کے مطابق ادا کر دیں۔ ");
        } else if (balance < -0.005) {
            // payable: we owe them
            s.append("نووا AI کھاتے کے مطابق میرے ذمے آپ کے Rs ").append(fmt(-balance))
             .append(" ہیں، ان شاء اللہ جلد ادا کر دوں گا۔ ");
        } else {
            s.append("نووا AI کھاتے کے مطابق ہمارا حساب برابر ہے۔ ");
        }
        s.append("شکریہ! (Nova AI ایپ سے بھیجا گیا)");
        return s.toString();
    }

    /** Roman-Urdu version — easier to type/read for many users. */
    static String messageRoman(String name, double balance) {
        // Uses the same thresholds and branch order as message; a blank name falls back to "bhai".
        String who = (name == null || name.trim().isEmpty()) ? "bhai" : name.trim();
        StringBuilder s = new StringBuilder();
        s.append("Assalam o Alaikum ").append(who).append(", umeed hai aap khairiyat se honge. ");
        if (balance > 0.005) {
            s.append("Nova AI khate ke mutabiq aap ke zimme Rs ").append(fmt(balance))
             .append(" baqi hain. Meharbani farma kar sahulat ke mutabiq ada kar dein. ");
        } else if (balance < -0.005) {
            s.append("Nova AI khate ke mutabiq mere zimme aap ke Rs ").append(fmt(-balance))
             .append(" hain, In Sha Allah jald ada kar dun ga. ");
        } else {
            s.append("Nova AI khate ke mutabiq hamara hisab barabar hai. ");
        }
        s.append("Shukriya! (Nova AI app se bheja gaya)");
        return s.toString();
    }

    static String waLinkRoman(String rawPhone, String name, double balance) {
        String num = waNumber(rawPhone);
        // No digits means no link, so callers can test isEmpty instead of opening a broken URL.
        if (num.isEmpty()) return "";
        try {
            return "https://wa.me/" + num + "?text=" + URLEncoder.encode(messageRoman(name, balance), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "https://wa.me/" + num;
        }
    }


    static String waLink(String rawPhone, String name, double balance) {
        String num = waNumber(rawPhone);
        if (num.isEmpty()) return "";
        try {
            // URLEncoder applies form encoding, so spaces in the reminder become '+' and the Urdu
            // letters become percent-encoded UTF-8 bytes.
            String text = URLEncoder.encode(message(name, balance), "UTF-8");
            return "https://wa.me/" + num + "?text=" + text;
        } catch (UnsupportedEncodingException e) {
            return "https://wa.me/" + num;
        }
    }
}
