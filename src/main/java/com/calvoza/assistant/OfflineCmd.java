/*
 * The offline commands that carry a value: calling a name, an alarm time, opening the khata,
 * today's date, phone status, adding an item to the default list and opening the lists. parse
 * reads Offline's normalised text (lower case, Latin digits, single spaces) in Urdu script, Roman
 * Urdu or English.
 */
package com.calvoza.assistant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OfflineCmd {
    private OfflineCmd() {}

    /** type: 1 call name, 2 alarm hour:minute, 3 open khata, 4 date, 5 phone status, 6 add item, 7 open lists. */
    static final class Cmd { int type, hour, minute; String name, item; }

    private static final Pattern CALL_UR = Pattern.compile("^(.{2,30}?)\\s+کو\\s+(?:کال|فون)\\s*(?:کرو|کریں|کر\\s*دو|ملاؤ|ملائیں|لگاؤ)$");
    private static final Pattern CALL_RO = Pattern.compile("^(.{2,30}?)\\s+ko\\s+(?:call|phone|fone)\\s*(?:karo|kro|kar do|karein|milao|lagao)$");
    private static final Pattern CALL_EN = Pattern.compile("^(?:please\\s+)?(?:call|phone|dial)\\s+(.{2,30})$");
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})(?:[: ](\\d{2}))?");
    private static final Pattern ADD_UR = Pattern.compile("^(.{1,40}?)\\s+(?:کو\\s+)?(?:لسٹ|فہرست)\\s+میں\\s+(?:لکھو|لکھ\\s*دو|ڈالو|ڈال\\s*دو|شامل\\s*کرو|لکھیں)$");
    private static final Pattern ADD_RO = Pattern.compile("^(.{1,40}?)\\s+(?:ko\\s+)?(?:list|fehrist)\\s+(?:mein|mai|me|main)\\s+(?:likho|likh do|dalo|daal do|dal do|add karo)$");
    private static final Pattern ADD_EN = Pattern.compile("^add\\s+(.{1,40}?)\\s+to\\s+(?:the\\s+|my\\s+)?list$");

    private static boolean has(String s, String... toks) {
        for (String t : toks) if (s.contains(t)) return true;
        return false;
    }

    private static Cmd cmd(int type) { Cmd c = new Cmd(); c.type = type; return c; }

    static Cmd parse(String s) {
        if (s == null || s.isEmpty()) return null;
        Matcher m;
        if ((m = ADD_UR.matcher(s)).find() || (m = ADD_RO.matcher(s)).find() || (m = ADD_EN.matcher(s)).find()) {
            Cmd c = cmd(6); c.item = m.group(1).trim(); return c;
        }
        if (has(s, "phone status", "فون کا حال", "فون کی حالت", "phone ka haal", "بیٹری", "battery")) return cmd(5);
        if ((m = CALL_UR.matcher(s)).find() || (m = CALL_RO.matcher(s)).find() || (m = CALL_EN.matcher(s)).find()) {
            Cmd c = cmd(1); c.name = m.group(1).trim(); return c;
        }
        if (has(s, "الارم", "alarm")) {
            Matcher t = TIME.matcher(s);
            if (t.find()) {
                Cmd c = cmd(2);
                c.hour = Integer.parseInt(t.group(1)); c.minute = t.group(2) == null ? 0 : Integer.parseInt(t.group(2));
                if (has(s, "ساڑھے", "sadhe", "saade")) c.minute = 30;
                if (c.hour < 12 && has(s, "شام", "رات", "دوپہر", "pm", "shaam", "sham", "raat", "dopahar", "evening", "night")) c.hour += 12;
                if (c.hour > 23 || c.minute > 59) return null;
                return c;
            }
        }
        if (has(s, "کھاتہ", "کھاتا", "khata", "ledger") && has(s, "کھول", "khol", "open", "دکھا", "dikha", "show")) return cmd(3);
        if (has(s, "تاریخ", "tareekh", "tarikh", "date") && has(s, "آج", "aaj", "today", "کیا", "kya", "what")) return cmd(4);
        if (has(s, "لسٹ", "فہرست", "list", "fehrist") && has(s, "کھول", "khol", "open", "دکھا", "dikha", "show")) return cmd(7);
        return null;
    }
}
