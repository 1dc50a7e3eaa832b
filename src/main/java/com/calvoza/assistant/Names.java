/*
 * Reduces a name written in Latin letters or Arabic script to a consonant skeleton so that
 * spelling variants compare equal. skeleton lowercases, folds two-letter sounds into one letter,
 * maps each character to a Latin consonant or drops it, and skips repeats of the last kept letter;
 * same then compares two skeletons.
 */
package com.calvoza.assistant;

import java.util.Locale;

/**
 * Urdu / Roman naam normalize - spelling variants ko ek jaisa skeleton banata hai.
 */
final class Names {

    private Names() {
    }

    /** Naam ko skeleton form me badalo: vowels + repeats hat jayein. */
    static String skeleton(String name) {
        if (name == null) return "";
        String s = name.trim().toLowerCase(Locale.ROOT);
        StringBuilder r = new StringBuilder();
        // do harfi awaazon ko pehle ek harf bana do
        s = s.replace("sh", "x").replace("kh", "x").replace("ch", "c")
                .replace("gh", "g").replace("th", "t").replace("dh", "d")
                .replace("ph", "p").replace("bh", "b").replace("jh", "j");
        // true at the start and after each separator, so v, w and the matching Arabic-script case
        // survive as 'w' only at a word's start.
        boolean first = true; // lafz ka pehla harf
        char last = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\u200C' || c == '\u200D') {
                first = true;
                continue;
            }
            if (c >= 'a' && c <= 'z') {
                // latin: vowels hat jayein, w/v sirf lafz ke shuru me
                switch (c) {
                    case 'a': case 'e': case 'o': case 'h': case 'i': case 'y': case 'u':
                        // h and y count as vowels here, so any h still left after the digraph
                        // folding is dropped too.
                        c = 0; break;
                    case 'k': case 'q': c = 'k'; break;
                    case 'z': c = 's'; break;
                    case 'v': case 'w': c = first ? 'w' : 0; break;
                    default: break;
                }
            } else {
                // urdu char -> latin-ish
                switch (c) {
                    case '\u0621': case '\u0622': case '\u0626': case '\u0627':
                    case '\u062D': case '\u0639':
                    case '\u0647': case '\u0649': case '\u064A': case '\u064B':
                    case '\u064E': case '\u064F': case '\u0650':
                    case '\u0670': case '\u06BE': case '\u06C1': case '\u06C3': case '\u06CC': case '\u06D2':
                        c = 0; break;
                    case '\u0628': c = 'b'; break;
                    case '\u067E': c = 'p'; break;
                    case '\u062A': case '\u062B': case '\u0637': case '\u0679': c = 't'; break;
                    case '\u062C': c = 'j'; break;
                    case '\u0686': c = 'c'; break;
                    case '\u062E': case '\u0634': c = 'x'; break;
                    case '\u062F': case '\u0688': c = 'd'; break;
                    case '\u0630': case '\u0632': case '\u0633': case '\u0635': case '\u0636': case '\u0638': case '\u0698':
                        c = 's'; break;
                    case '\u0631': case '\u0691': c = 'r'; break;
                    case '\u063A': case '\u06AF': c = 'g'; break;
                    case '\u0641': c = 'f'; break;
                    case '\u0642': case '\u0643': case '\u06A9': c = 'k'; break;
                    case '\u0644': c = 'l'; break;
                    case '\u0645': c = 'm'; break;
                    case '\u0646': case '\u06BA': c = 'n'; break;
                    case '\u0648': c = first ? 'w' : 0; break;
                    default:
                        // Letters and digits not listed above pass through unchanged, while
                        // punctuation and symbols are dropped.
                        if (!Character.isLetterOrDigit(c)) c = 0;
                }
            }
            // last changes only when a character is kept, so equal consonants separated by dropped
            // vowels still collapse: "mohammad" and "muhammad" both give "md".
            if (c != 0 && c != last) { // adjacent duplicate drop
                r.append(c);
                last = c;
            }
            // Cleared after every non-separator character, even a dropped one, so in "awais" the w
            // follows a vowel and is dropped.
            first = false;
        }
        return r.toString();
    }

    /** Do naam 'same' maany jayein? */
    static boolean same(String a, String b) {
        // An empty skeleton for the first name never matches, so null, blank or vowel-only names
        // are never treated as the same, not even as each other.
        String sa = skeleton(a), sb = skeleton(b);
        if (sa.length() < 1) return false;
        return sa.equals(sb);
    }
}
