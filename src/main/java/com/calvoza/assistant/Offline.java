/*
 * Recognises short spoken commands in Urdu script, Roman Urdu or English without a network. It
 * runs them through Tools.exec or by starting an activity and returns an Urdu reply. It returns
 * null when the phrase is not handled or anything fails. tryHandle normalises the text, then tries
 * in a fixed order: time, torch, volume, media keys, OfflineCmd commands, and finally opening an
 * app. The order matters because each check is a substring test, so an earlier category claims any
 * phrase that contains its keywords.
 */
package com.calvoza.assistant;

/**
 * Offline commands — seedhe regex aur keyword se pehchane jane wale hukm
 * (waqt, torch, awaz, media, OfflineCmd ke commands, app kholna).
 */
final class Offline {
    private Offline() {}

    /**
     * Finds the first run of 1 to 3 digits. In "1500" it captures "150", which the volume code
     * later clamps to 100.
     */
    private static final java.util.regex.Pattern NUM = java.util.regex.Pattern.compile("(\\d{1,3})");

    // App kholne ke teen andaaz: Urdu "X کھولو", Roman "open X", Roman "X kholo".
    private static final java.util.regex.Pattern OPEN_UR = java.util.regex.Pattern
            .compile("^(?:اوپن\\s+)?(.{2,25}?)\\s+(?:کھولو|کھول\\s*دو|کھولیں|کھولنا|کھول\\s*دیں|اوپن\\s*کرو|اوپن\\s*کر\\s*دو)$");
    /**
     * Requires the whole normalised phrase to be a verb followed by a name of 2 to 25 characters.
     */
    private static final java.util.regex.Pattern OPEN_VERB_FIRST = java.util.regex.Pattern
            .compile("^(?:please\\s+)?(?:open|kholo|khol do|khol)\\s+(.{2,25})$");
    /**
     * The lazy name group, anchored at both ends, takes the text before a trailing verb, so
     * "camera open karo" gives "camera".
     */
    private static final java.util.regex.Pattern OPEN_VERB_LAST = java.util.regex.Pattern
            .compile("^(.{2,25}?)\\s+(?:kholo|khol do|khol dein|open kar do|open karo)$");

    /**
     * A plain substring test, so short tokens such as "on" or "up" also match inside longer words.
     */
    private static boolean has(String s, String... toks) {
        for (String t : toks) if (s.contains(t)) return true;
        return false;
    }

    /** Arabic-Indic / Persian digits ko 0-9 mein badalta hai. */
    private static String arabicDigits(String s) {
        // Maps both digit ranges by offset, so "۵۰" becomes "50"; every other character passes
        // through unchanged.
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '\u06F0' && c <= '\u06F9') b.append((char) ('0' + (c - '\u06F0')));      // ۰-۹
            else if (c >= '\u0660' && c <= '\u0669') b.append((char) ('0' + (c - '\u0660')));  // ٠-٩
            else b.append(c);
        }
        return b.toString();
    }

    /** Hukm pehchan kar pura kare to jawab ka text; warna null. */
    static String tryHandle(android.content.Context ctx, Tools tools, String raw) {
      try {
        // Converts digits, lowercases, turns Latin and Urdu punctuation into spaces and collapses
        // runs of spaces. For example, "Volume ۵۰!" becomes "volume 50".
        String s = arabicDigits(raw == null ? "" : raw).toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[\\.,!?؟۔،]", " ").replaceAll("\\s+", " ").trim();
        // Empty input and input over 60 characters are not treated as commands.
        if (s.isEmpty() || s.length() > 60) return null;

        // waqt
        if (has(s, "وقت کیا", "کتنے بجے", "کتنے بج", "ٹائم کیا", "kitne baje",
                "time kya", "waqt kya", "what time", "ٹائم بتا", "وقت بتا"))
            return "ابھی وقت " + new java.text.SimpleDateFormat("h:mm a",
                    java.util.Locale.US).format(new java.util.Date()) + " ہے۔";

        // torch
        if (has(s, "ٹارچ", "torch", "flashlight", "فلیش لائٹ")) {
            // If a phrase has both off and on words, off wins, because the flag sent is !off.
            boolean off = has(s, "بند", "off", "بجھا", "اوف");
            boolean on = has(s, "آن", "on", "جلا", "چلا", "کھول", "اون");
            if (off || on) {
                // An Error result returns null, so a failed torch call counts as unhandled.
                String r = tools.exec("torch", new org.json.JSONObject().put("on", !off));
                if (r.startsWith("Error")) return null;
                return off ? "ٹارچ بند کر دی۔" : "ٹارچ آن کر دی۔";
            }
        }

        // volume — number, full/mute, ya maujooda se +/-20 fisad
        if (has(s, "آواز", "ساؤنڈ", "ساونڈ", "volume", "awaz")) {
            android.media.AudioManager am =
                    (android.media.AudioManager) ctx.getSystemService(android.content.Context.AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
            // Converts the current level to a percentage. For example, 9 of 15 gives round(60.0) =
            // 60.
            int cur = max <= 0 ? 0 : Math.round(am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) * 100f / max);
            Integer target = null;
            java.util.regex.Matcher mm = NUM.matcher(s);
            // A digit takes precedence over every keyword, and the word cases are tried in the
            // order written. The +20 and -20 steps start from the current percentage.
            if (mm.find()) target = Integer.parseInt(mm.group(1));
            else if (has(s, "فل", "full", "max", "پوری", "سو فیصد")) target = 100;
            else if (has(s, "بند", "mute", "خاموش")) target = 0;
            else if (has(s, "تیز", "زیادہ", "بڑھا", "اونچی", "up", "high")) target = Math.min(100, cur + 20);
            else if (has(s, "کم", "گھٹا", "آہستہ", "دھیمی", "down", "low")) target = Math.max(0, cur - 20);
            if (target != null) {
                target = Math.max(0, Math.min(100, target));
                // An error from set_volume gives null, like the media commands below. With no
                // target found, control falls through to the later checks.
                String r = tools.exec("set_volume", new org.json.JSONObject().put("percent", target));
                return r.startsWith("Error") ? null : "آواز " + target + " فیصد کر دی۔";
            }
        }

        // media: pause / next / previous
        if (has(s, "گانا", "گانے", "music", "ویڈیو", "video", "song")) {
            // Pause is checked before next and previous; a media phrase with none of these words
            // falls through.
            if (has(s, "روک", "بند", "pause", "stop", "ruk")) {
                String r = tools.exec("media_key", new org.json.JSONObject().put("action", "pause"));
                return r.startsWith("Error") ? null : "ٹھیک ہے، روک دیا۔";
            }
            if (has(s, "اگلا", "next", "agla")) {
                String r = tools.exec("media_key", new org.json.JSONObject().put("action", "next"));
                return r.startsWith("Error") ? null : "اگلا لگا دیا۔";
            }
            if (has(s, "پچھلا", "previous", "pichla")) {
                String r = tools.exec("media_key", new org.json.JSONObject().put("action", "previous"));
                return r.startsWith("Error") ? null : "پچھلا لگا دیا۔";
            }
        }

        // OfflineCmd ke commands; nakami par aage ke checks chalte hain
        OfflineCmd.Cmd cmd = OfflineCmd.parse(s);
        // In the switch, 1 places a call, 2 sets an alarm at the parsed hour and minute, and 3 to
        // 7 follow their case notes. A failed case breaks out and continues to the web and
        // app-opening checks.
        if (cmd != null) switch (cmd.type) {
            case 2: {
                String r = tools.exec("set_alarm", new org.json.JSONObject().put("hour", cmd.hour).put("minute", cmd.minute).put("label", "Arman AI"));
                if (r != null && !r.startsWith("Error")) return r;
                break;
            }
            case 1: {
                String r = tools.exec("call_number", new org.json.JSONObject().put("to", cmd.name));
                // A result that starts with TASDEEQ means the call awaits on-screen confirmation,
                // so a prompt to confirm is returned instead of the raw result.
                if (r == null || r.startsWith("Error")) break;
                // TASDEEQ: screen par call ki tasdeeq mangi gayi hai
                return r.startsWith("TASDEEQ")
                        ? "آپ کی تصدیق چاہیے — اسکرین پر کال کی تصدیق آ گئی ہے، 'ہاں' کہیں یا بٹن دبائیں۔" : r;
            }
            case 3: // khata kholo
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an Activity.
                try { ctx.startActivity(new android.content.Intent(ctx, KhataActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); return "کھاتہ کھول دیا ہے۔"; }
                catch (Exception ignored) {} break;
            case 4: // aaj ki tareekh
                return "آج " + new java.text.SimpleDateFormat("EEEE, d MMMM yyyy",
                        java.util.Locale.US).format(new java.util.Date()) + " ہے۔";
            case 5: { // phone status
                String r = tools.exec("phone_status", new org.json.JSONObject());
                if (r != null && !r.startsWith("Error")) return r; break; }
            case 6: { // default fihrist mein item darj
                // Writes to the default list with no failure check; any exception from Db ends in
                // the outer catch and returns null.
                Db.get(ctx).addListItem(Db.get(ctx).defaultListId(), cmd.item);
                return "لسٹ میں لکھ دیا: " + cmd.item;
            }
            case 7: // fihrist kholo
                try { ctx.startActivity(new android.content.Intent(ctx, ListsActivity.class)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)); return "آپ کی فہرست کھول دی ہے۔"; }
                catch (Exception ignored) {} break;
        }

        // web / search / play wale jumle yahan handle nahi hote
        if (has(s, "ویب", "website", "سرچ", "search", "گوگل پر", "یوٹیوب پر", "چلاؤ", "پلے")) return null;

        // app kholna
        { String name = null; java.util.regex.Matcher m;
          // Phrases with web, search or play words have already returned null, so only other
          // phrases reach these patterns, which are tried in order.
          if ((m=OPEN_UR.matcher(s)).find()) name=m.group(1);
          else if ((m=OPEN_VERB_FIRST.matcher(s)).find()) name=m.group(1);
          else if ((m=OPEN_VERB_LAST.matcher(s)).find()) name=m.group(1);
          if (name==null) return null; name=name.trim();
          // sawaliya alfaz ho to app ka naam nahi
          if (name.isEmpty() || has(name, "کیا","کون","کب","کہاں","اور")) return null;
          String r = tools.exec("open_app", new org.json.JSONObject().put("name", name));
          // A failed open_app returns null rather than claiming the app is opening.
          if (r.startsWith("Error")) return null;
          return name + " کھول رہا ہوں۔"; }
      } catch (Exception e) {
        // Every failure, from JSON building to system services, becomes null, the same result as
        // an unrecognised phrase.
        return null; // kisi bhi ghalti par null
      }
    }
}
