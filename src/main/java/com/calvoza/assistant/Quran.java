/*
 * Downloads the Arabic text and one user-selected translation as JSON arrays of surahs into
 * app-private files. It then parses them lazily into static caches that every caller shares. ready
 * and arabicReady judge the files by size, fetch downloads whatever file is missing and clears the
 * caches, and load rereads a file when its cache is empty or the selected translation id has
 * changed. A separate English set is built from bundled assets and kept only if its per-surah ayah
 * counts agree with the Arabic. ayah combines these into one display string and returns error text
 * instead of throwing.
 */
package com.calvoza.assistant;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quran: Arabic (quran-uthmani) + the user-chosen translation, both downloaded from alquran.cloud. */
final class Quran {

    private Quran() {}

    static final String EN_CREDIT = "English translation: Saheeh International, via QuranEnc (quranenc.com)";
    /**
     * TR_IDS and TR_NAMES are parallel arrays, and the stored "quran_tr" preference is an index
     * into both.
     */
    static final String[] TR_IDS   = {"ur.jalandhry", "ur.kanzuliman", "ur.junagarhi"};
    static final String[] TR_NAMES = {"فتح محمد جالندھری", "کنز الایمان (احمد رضا خان)", "محمد جوناگڑھی"};

    static int trIndex(Context c) {
        int i = Prefs.sp(c).getInt("quran_tr", 0);
        // Clamps the stored index so a bad value never throws: 5 gives 2 and -1 gives 0.
        return Math.max(0, Math.min(TR_IDS.length - 1, i));
    }

    static void setTr(Context c, int i) {
        Prefs.sp(c).edit().putInt("quran_tr", i).apply();
        // load also compares trLoaded with the selected id, so the new choice is picked up on the
        // next access either way.
        tr = null; // force reload on next access
    }

    private static File fileAr(Context c) { return new File(c.getFilesDir(), "quran_ar.json"); }
    private static File fileTr(Context c, String id) { return new File(c.getFilesDir(), "quran_" + id + ".json"); }

    /**
     * A missing file has length 0, so it falls under the byte threshold just as a truncated file
     * does.
     */
    static boolean ready(Context c) {
        // ready = a full Arabic file + the file of the SELECTED translation
        return fileAr(c).length() > 100_000 && fileTr(c, TR_IDS[trIndex(c)]).length() > 100_000;
    }

    static boolean arabicReady(Context c) { return fileAr(c).length() > 100_000; }

    private static void download(Context c, String edition, File out) throws Exception {
        String body = Net.get(System.getProperty("quran.base", "https://api.alquran.cloud/v1/quran/") + edition, 90000);
        JSONObject j = new JSONObject(body);
        // Any code other than 200, including an absent code field, aborts before anything is
        // written.
        if (j.optInt("code", 0) != 200) throw new Exception("سرور نے درست جواب نہیں دیا");
        JSONArray surahs = j.getJSONObject("data").getJSONArray("surahs");
        // Only the surahs array is stored, so the files on disk hold a bare array that read parses
        // directly.
        if (surahs.length() != 114) throw new Exception("ادھورا ڈیٹا ملا");
        // The data is written to a .tmp sibling and then renamed, so a failed write never leaves a
        // partial file under the real name.
        File tmp = new File(out.getPath() + ".tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) {
            o.write(surahs.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(out)) throw new Exception("فائل محفوظ نہیں ہوئی");
    }

    /** Download whatever of {Arabic, selected-tr} is missing — fetches translation only if missing. */
    static void fetch(Context c) throws Exception {
        if (!arabicReady(c)) download(c, "quran-uthmani", fileAr(c));
        File f = fileTr(c, TR_IDS[trIndex(c)]);
        if (f.length() < 100_000) download(c, TR_IDS[trIndex(c)], f);
        // Both caches are cleared so the next load parses the newly written files.
        ar = null; tr = null;
    }

    /**
     * ar holds the Arabic surahs and tr holds the translation named by trLoaded; both stay null
     * until load or enLoad fills them.
     */
    private static JSONArray ar, tr;
    private static String trLoaded = ""; // which translation `tr` holds

    private static JSONArray read(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] all = new byte[(int) f.length()];
            int off = 0, n;
            while (off < all.length && (n = in.read(all, off, all.length - off)) > 0) off += n;
            return new JSONArray(new String(all, 0, off, StandardCharsets.UTF_8));
        }
    }

    static synchronized void load(Context c) throws Exception {
        if (ar == null) ar = read(fileAr(c));
        String id = TR_IDS[trIndex(c)];
        if (tr == null || !trLoaded.equals(id)) {
            File f = fileTr(c, id);
            // When the translation file is too small, tr stays null and only Arabic is served;
            // because tr is null, every later load checks the file again.
            tr = f.length() > 100_000 ? read(f) : null; // tr-less still allowed (Arabic-only)
            trLoaded = id;
        }
    }

    /**
     * n is 1-based; an out-of-range n makes getJSONObject throw.
     */
    static JSONObject surah(Context c, int n) throws Exception { load(c); return ar.getJSONObject(n - 1); }
    static JSONObject trSurah(Context c, int n) throws Exception { load(c); return tr == null ? null : tr.getJSONObject(n - 1); }

    // ---- English (Saheeh International) — on demand, bundled in the APK (assets/quran_en) ----
    private static JSONArray en;

    private static JSONArray readAsset(Context c, String name) throws Exception {
        InputStream in = c.getAssets().open(name);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        in.close();
        return new JSONArray(new String(b.toByteArray(), StandardCharsets.UTF_8));
    }

    /** Lazy: loads the bundle on first use. Verifies it still aligns with the downloaded Arabic;
     *  on any mismatch en stays null (silently absent, never garbled). */
    static synchronized void enLoad(Context c) {
        // Once set, en is reused until release clears it.
        if (en != null) return;
        try {
            String[] names = c.getAssets().list("quran_en");
            if (names == null) return;
            Arrays.sort(names); // parts are joined in file-name order
            JSONArray all = new JSONArray();
            for (String name : names) {
                if (!name.endsWith(".json")) continue;
                JSONArray part = readAsset(c, "quran_en/" + name);
                for (int i = 0; i < part.length(); i++) all.put(part.getJSONObject(i));
            }
            // Exactly 114 surahs are required; any other count leaves en null.
            if (all.length() != 114) return;
            // This fills the shared Arabic cache directly, without going through load.
            if (ar == null) ar = read(fileAr(c));
            int[] la = new int[114], le = new int[114];
            for (int i = 0; i < 114; i++) {
                la[i] = ar.getJSONObject(i).getJSONArray("ayahs").length();
                le[i] = all.getJSONObject(i).getJSONArray("ayahs").length();
            }
            // Only a -1 result from EnJoin.verify on the two per-surah ayah-count arrays lets the
            // set be kept.
            if (EnJoin.verify(la, le) != -1) return; // ayah counts don't match — hide rather than garble
            en = all;
        } catch (Exception ignored) { /* on any error: just no English */ }
    }

    static JSONObject enSurah(Context c, int n) { enLoad(c);
        // Out-of-range numbers yield null instead of an exception.
        return (en == null || n < 1 || n > en.length()) ? null : en.optJSONObject(n - 1); }

    static String enAyah(Context c, int surah, int verse) {
        // Every missing piece yields an empty string, so callers can concatenate the result
        // without null checks.
        JSONObject s = enSurah(c, surah); if (s == null) return "";
        JSONArray a = s.optJSONArray("ayahs");
        if (a == null || verse < 1 || verse > a.length()) return "";
        JSONObject o = a.optJSONObject(verse - 1);
        return o == null ? "" : o.optString("text");
    }

    /** "Name (surah:ayah)\narabic" plus the translation if loaded, for one ayah; an "Error: ..." text otherwise. */
    static String ayah(Context c, int surahNo, int ayahNo) {
        try {
            // Checked first so surah() is never asked to parse an absent file.
            if (!arabicReady(c)) return "Error: Quran abhi download nahi hua. Auzaar > Namaz > Quran mein ek baar 'download' dabayen.";
            if (surahNo < 1 || surahNo > 114) return "Error: surah 1 se 114 tak hoti hai.";
            JSONObject s = surah(c, surahNo);
            JSONArray a = s.getJSONArray("ayahs");
            // For a surah with 7 ayahs, ayahNo 8 returns the error text ending "7 ayaat hain."
            if (ayahNo < 1 || ayahNo > a.length()) return "Error: is surah mein " + a.length() + " ayaat hain.";
            String arab = a.getJSONObject(ayahNo - 1).getString("text");
            JSONObject t = trSurah(c, surahNo);
            // The translation is read at the same ayah index as the Arabic; it is empty when no
            // translation is loaded.
            String urdu = t == null ? "" : t.getJSONArray("ayahs").getJSONObject(ayahNo - 1).getString("text");
            // For 2:255 this yields the name, " (2:255)", a newline, the Arabic text and, if
            // present, a labelled translation line.
            return s.optString("name") + " (" + surahNo + ":" + ayahNo + ")\n" + arab
                    + (urdu.isEmpty() ? "" : "\nترجمہ: " + urdu);
        } catch (Exception e) { return "Error: " + e.getMessage(); }
    }

    /** Release the parsed arrays. */
    static void release() { ar = null; tr = null; trLoaded = ""; en = null; }
}
