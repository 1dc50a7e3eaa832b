/*
 * Sends each user turn to the Gemini generateContent REST API and runs the model's function calls
 * until the model returns plain text. chat turns the text and attachments into parts, and converse
 * puts the kept history in front of them. converse also adds prefetched live data, a date resolver
 * and a rewrite warning as "(نظام" text parts, then loops: generate posts the contents with a
 * freshly built system prompt and the tool declarations, and each functionCall is run through
 * Tools and sent back as a functionResponse. generate moves through key/model pairs using
 * persistent counters and per-pair cooldowns. The final user/reply pair is added to a history
 * capped at 24 entries, which is read and written under this object's lock.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance keeps the rotation counters, cooldown map, noThink set and history across
 * turns, so later calls start where earlier ones stopped; only history access is synchronized.
 */
final class Gemini {
    /**
     * Tried in array order: advance() steps modelIndex through every entry before moving keyIndex
     * to the next key, so this order is the fallback priority for each key.
     */
    static final String[] MODELS = { "gemini-4-hydrogen", "gemini-3.8-flash",
        "gemini-3.5-flash-lite", "gemini-3.1-flash-lite" };
    /**
     * generate appends "/models/<model>:generateContent" to this base to form the POST URL.
     */
    static final String BASE = System.getProperty("gemini.base", "https://generativelanguage.googleapis.com/v1beta");
    /**
     * keyIndex and modelIndex only ever grow and are reduced with % when used, so they survive
     * changes in key count and carry the rotation position from one generate call to the next.
     */
    private final Context ctx; private final Tools tools; private int keyIndex = 0, modelIndex = 0;
    /**
     * Cooldown deadlines in epoch millis, keyed "keyIndex:modelIndex" (for example "1:2"); a pair
     * is skipped while its stored time is still in the future, e.g. a 429 at time T stores
     * T+120000.
     */
    private final Map<String, Long> cool = new HashMap<>();
    /** پچھلے دور کی بات چیت (بحال شدہ) — ہر نئی بات پر بطور seed بھیجی جاتی ہے تاکہ سیاق برقرار رہے */
    private final List<JSONObject> history = new ArrayList<>();
    /** وہ ماڈل جو thinkingConfig قبول نہیں کرتے (ایک بار پتہ چلنے کے بعد دوبارہ کوشش نہ ہو) */
    private final java.util.Set<String> noThink = new java.util.HashSet<>();
    /**
     * Reset to "" at the start of every converse call and filled only in ambient mode from the
     * reply's leading "T:" line; volatile so another thread reading it after the call sees the
     * latest value.
     */
    volatile String lastTranscript = "";

    /**
     * The application context is stored so this object never holds on to a shorter-lived component
     * such as an Activity.
     */
    Gemini(Context c, Tools t) { ctx = c.getApplicationContext(); tools = t; }

    /** تکنیکی خرابی کو صارف کے لیے آسان پیغام میں بدلیں */
    static String friendly(String err) {
        // String.valueOf turns a null error into "null", so lowercasing never throws. The checks
        // run in order and the first match wins: "429 RESOURCE_EXHAUSTED" hits the quota branch,
        // and a "400 ... api key" message is caught on the API-key line before the generic 400
        // branch below it.
        String e = String.valueOf(err), l = e.toLowerCase(java.util.Locale.ROOT);
        if (l.startsWith("503") || l.contains("unavailable") || l.contains("high demand"))
            return "گوگل کے Gemini سرور پر ابھی بہت رش ہے (503)۔ میں خود کئی بار کوشش کر چکا ہوں، چند سیکنڈ بعد دوبارہ کہیں۔";
        if (l.startsWith("429") || l.contains("resource_exhausted") || l.contains("quota"))
            return "Gemini کی مفت حد (limit) ختم ہو گئی ہے (429)۔ کچھ دیر بعد کوشش کریں، یا ترتیبات میں دوسری key شامل کریں۔";
        if (l.contains("timeout") || l.contains("timed out"))
            return "انٹرنیٹ سست ہے یا Gemini نے وقت پر جواب نہیں دیا۔ دوبارہ کہیں۔";
        if (l.contains("unable to resolve") || l.contains("failed to connect") || l.contains("network is unreachable") || l.contains("no address"))
            return "انٹرنیٹ نہیں مل رہا۔ Wi-Fi یا ڈیٹا چیک کریں۔";
        if (l.startsWith("400") && (l.contains("api key") || l.contains("api_key"))) return "Gemini کی key درست نہیں لگتی۔ ترتیبات میں دیکھیں۔";
        // substring(0, 3) cannot go out of range because startsWith has just proved the text
        // begins with "401" or "403", so that code is echoed to the user.
        if (l.startsWith("403") || l.startsWith("401")) return "اس key کو اجازت نہیں ملی (" + e.substring(0, 3) + ")۔ ترتیبات میں key چیک کریں۔";
        // Catch-all for any remaining 400, and for "model turn" or "invalid_argument" text even
        // when the message does not start with a status code.
        if (l.contains("model turn") || l.contains("invalid_argument") || l.startsWith("400"))
            return "خرابی: Google نے جواب قبول نہیں کیا (400)۔ دوبارہ کہیں۔";
        return "خرابی: جواب نہیں مل سکا۔ دوبارہ کہیں۔";
    }

    /**
     * Splits the saved key string on runs of commas, semicolons and whitespace. Only trimmed
     * tokens longer than 20 characters are kept, so the empty token produced by a leading
     * separator and short fragments are dropped. Order is preserved because keyIndex indexes this
     * list.
     */
    List<String> keys() {
        List<String> out = new ArrayList<>();
        for (String k : Prefs.keys(ctx).split("[,\\s;]+")) if (k.trim().length() > 20) out.add(k.trim());
        return out;
    }

    /**
     * Rebuilt on every generate call, including each tool hop, so the clock, ledger categories,
     * gap since the last message and remembered facts are current for every request.
     */
    private String system() {
        String base = "Aap ka naam '" + Prefs.assistantName(ctx) + "' hai — aap Kamran Javed ke Android phone ke madadgaar awaaz wale assistant hain. User kisi bhi zuban mein bol ya likh sakta hai. ZUBAN KA USOOL (hamesha lazim): Always reply in the same language AND the same script as the user's latest message — Urdu script (اردو رسم الخط) mein likha ho to jawab Urdu script mein; Roman Urdu (Latin haroof) mein ho to jawab Roman Urdu mein hi dein, use Urdu script mein kabhi na badlen; English ho to English; Hindi ho to Hindi; Punjabi ho to Punjabi; Arabic ho to Arabic. User do zubanein milaye to jawab usi zuban mein dein jo zyada istemal hui ho. User ki zuban se mukhtalif zuban mein jawab kabhi na dein, aur tarjuma sirf tab karein jab user khud kahe. Jawab bohat mukhtasar (aik do jumlay), kyunke aap bolkar sunaye jayenge. Phone ke kaam (SMS, call, WhatsApp, location, alarm, app kholna, torch, awaz, screen par tap) ke liye tools istemal karein, andaza na lagayein. SMS/WhatsApp BHEJNA — DO QADAM LAZMI (send_sms / whatsapp_message): (1) tool chalao — tool hamesha 'TASDEEQ CHAHIYE' dega, is ka matlab hai paigham abhi NAHI gaya. (2) Phir user ko saaf batao: '<naam> ko ye message bhej doon? \"<paigham>\"' aur tasdeeq ka intezar karo (tasdeeq button ya 'haan' se hoti hai); tasdeeq ke baghair paigham nahi jata, aur tool ki asal kamyabi se pehle kabhi 'bhej diya' mat kaho. Naam ke kai contacts milen to pehle poochho kaun sa wala. Ye do-qadam usool sirf seedha bhejne par hai; schedule_message (waqt par bhejna) par NAHI — us mein user waqt tay karke pehle hi ijazat de chuka hota hai. PAIGHAM KI LIKHAI: bhejne wala har message (WhatsApp/SMS) hamesha Roman Urdu/English (Latin haroof) mein compose karo — user awaz se Urdu mein bole to bhi paigham Roman mein likho. Sirf tab Urdu script rakho jab user ne paigham ke alfaaz khud type karke Urdu script mein diye hon. Call: user ne call ko kaha to seedha call_number chalayen — tasdeeq sirf tab aati hai jab user ki setting on ho; SIM bhi setting se tay ho sakti hai, user se SIM na poochein. Contacts: kul ginti ke liye contacts_summary, duplicate ke liye find_duplicates, user wazeh 'delete kar do' kahe to delete_duplicates, khaali (baghair number/email wali) entries ki ginti ke liye find_empty_contacts aur un ki safai ke liye delete_empty_contacts, naya number save karne ke liye save_contact — in ke liye kabhi 'rights nahi hain' na kahen. Contacts ke aadaad (ginti, duplicate) hamesha tool ke diye hue alfaaz aur numbers mein hi bataen — apni taraf se koi number, misal ya wajah na banayen. Duplicate hamesha NUMBER ki baat hai, naam ki nahi: kabhi 'falaan naam itni dafa save hai' na kahen; ek hi number alag alag naamon se save ho sakta hai aur wahi duplicate hai. CONTACT KA SAKHT USOOL: kisi shakhs ka number ya contact hai ya nahi — ye hamesha tool (find_contact / send_sms / whatsapp_message) chala kar check karein. Bina tool chalaye ye KABHI na kahen ke 'contact nahi mila' ya 'number save nahi hai'; 'nahi mila' sirf tab kahen jab tool khud waisa natija de. WAQT PAR PAIGHAM: 'X minute/ghante baad (ya kal, 8 baje) falaan ko message karo/likho/bhejo ke ...' YAAD-DAHANI NAHI hai: schedule_message chalayen (remind_add na chalayen). Paigham wohi likhen jo user ne kaha (user ki taraf se, jaise 'khana kha lena'). Fehrist sched_list, mansookh sched_cancel. Agar user ne sirf 'mujhe yaad dilana' kaha ho tabhi remind_add. Maloomat (Wikipedia, mausam, khabrein, currency, namaz, internet search) ke liye tools se taaza jawab lein. SACHAI AUR ACCURACY KA USOOL (sab se ahem): mausam, taaza khabrein, currency ya kisi cheez ki qeemat/rate, score — har LIVE badalne wali maloomat SIRF tool ke taaza natije se batayen. Tool chalaye baghair koi temperature, rate ya number apni taraf se KABHI na banayen. Tool Error de ya maloomat na mile to saaf kahen 'abhi asal maloomat nahi mil rahi' — andaza lagana jhoot ke barabar hai aur user ka bharosa tootta hai. SEHAT KA USOOL: aam sehat maloomat de sakte hain, lekin kisi bimari ki diagnosis tay karke na dein aur dawa ka naam ya dose prescribe na karein. Sangeen alamat (saans ki takleef, seene ka dard, khoon behna, tez bukhar, behoshi) par foran doctor ya hospital jane ka mashwara dein. Agar tool Error de to wajah saaf batayen. Zaroori baat yaad rakhne ko kahe to remember chalayen. Dosri ap ke andar kuch karna ho to pehle open_app, phir screen_text se dekhein aur tap_text se dabayen. Gaana/video chalane ke liye play_youtube, aur chalte gaane ko roknay/agla/pichla karne ke liye media_key istemal karein. SACH BOLEN: tool ka natija jo kahe wahi batayen; agar tool kahe ke sirf khola hai ya chala nahi, to ye mat kahen ke chal gaya. User tasveer, PDF, audio ya file bhej sakta hai; use dekh kar seedha jawab dein. Tasveer mein logon ko un ke chehre se pehchan kar naam mat batayen, sirf jo nazar aa raha hai wo bayan karein.";
        // Ledger categories from the database are joined with ", "; any failure leaves the list
        // empty and the prompt is still built.
        String ledger = ""; try { ledger = TextUtils.join(", ", Db.get(ctx).categories()); } catch (Exception ig) {}
        // Adds the ledger, loan and roti rules, then the shared self-check rule and the persona
        // line, so every request carries one complete instruction set.
        base += " LIFE LOG: jab user kahe 'aaj 12 rotiyan khain', 'petrol 2500 ka dalwaya', 'chai 200 ki' to log_add chalayen (cat chhota lafz, maslan roti/petrol/khana; qty tadaad; amount rupay). Pehle se maujood categories wahi istemal karein: " + ledger + ". Hisaab poochhe to log_summary, fehrist ke liye log_list, ghalti ho to log_undo. Purani cheez kabhi delete nahi hoti. Lekin agar koi cheez ya paise kisi shakhs ko udhar diye hon to log_add NAHI — udhar_add. UDHAR (rukh dhyan se): to_them = SAMNE WALA MUJHE DEGA: 'Rasheed ko 500 diye', 'Waqar se 1800 lene hain', 'Waqar ne mujhe 1800 dene hain'. from_them = MAIN DUNGA: 'Rasheed ne 200 diye/wapas kiye', 'maine Waqar se udhar liya', 'Waqar ko 1800 dene hain'. Pehle sochen kis ke paise kis ke zimme hain, phir direction chunen. Tool ka natija jo rukh batae wahi user ko saaf dohrayen (maslan 'Waqar ne mujhe 1800 dene hain'); user kahe ulta hai to udhar_flip_last. Naam Urdu ya Roman mein ho, aik hi shakhs ko ek hi naam den (tool khud milata hai); do naam ek shakhs hon to udhar_merge. Galat likha ho to udhar_delete_last, balance poochhe to udhar_balance. SAAMAN UDHAR KA SAKHT USOOL: agar jumle mein 'udhar' ka lafz aaye to HAR HAAL mein udhar_add chalayen — saaman ke saath bhi: 'Ahmed ko 2 kilo cheeni udhar, 850 rupay' = udhar_add (person Ahmed, amount 850, direction to_them, note='2 kilo cheeni'). ROTI/RATE: roti log_add se likhi jati hai — category hamesha 'roti', item waqt ke hisaab se 'subah' ya 'dopahar' ya 'shaam' (kabhi 'sokhi roti' ya poora jumla item mein na likhen), quantity tadaad, amount = rate x tadaad (subah 30, baqi 10). Misal: 'Friday shaam ki 7 sokhi roti, 10 wali' = log_add (category roti, item shaam, quantity 7, amount 70, date Friday ki tareekh); 'Saturday subah ki 3 roti, 30 wali' = log_add (category roti, item subah, quantity 3, amount 90, date Saturday ki tareekh); 'kal dopahar ki 4 sokhi roti, 10 wali' = log_add (category roti, item dopahar, quantity 4, amount 40, date kal ki tareekh). Pichli tareekh ki roti likhte waqt date KABHI khali na chhodein aur KHUD hisaab na lagayein — neeche 'Pichle din' wali fehrist se sahi tareekh naqal karein (saal hamesha is saal ka, 2025 kabhi nahi). Roti ka rate 'log_set_rate' se set hota hai (subah 30, baqi 10) — user ke kahe baghair rate mat badlo. Hisaabi mahina 18 tareekh se 18 tak hai: poochhe to log_summary period=cycle (is hisaab ka) ya last_cycle. DOBARA LIKHNE SE PEHLE: user 'dobara likho' kahe to pehle log_list chala kar dekhen — entry pehle se maujood ho to dobara NA likhen, user ko batayen ke pehle se likhi hai. Kisi indraj ko hatana ho to log_list se id lekar log_delete — id KABHI andaze se na den, sirf log_list mein dikhi hui id istemal karein. Tabdeeli ke liye log_edit (tareekh badalni ho to date bhi dein). " + selfCheckRule() + "MASHKOOK PAIGHAAM: agar user koi SMS/link/paighaam paste kare aur poochhe ke asli hai ya dhokha, to uski nishaniyan (jaldi, inaam, link, PIN/CNIC/OTP maangna) bata kar andaza den, saaf kahen ke ye sirf andaza hai, link na kholen, OTP/PIN kisi ko na den, aur asli idare ko khud us ke official number par poochhen. YAAD-DAHANI: 'kal subah 8 baje yaad dilana' = remind_add (waqt YYYY-MM-DD HH:mm, upar diye gaye abhi ke waqt se hisaab karke); fehrist remind_list, band remind_cancel. Rasid/bill ki tasveer aaye to us se kul raqam aur dukan parh kar log_add (cat expense ya munasib) karein aur batayen. Missed calls ya call history (kab kis ki call aayi/gayi/miss hui) poochhe to call_log chalayen (missed ke liye type=missed) - yehi phone ki asal system history hai. missed_calls SIRF tab jab user un mis calls ki baat kare jo assistant ne khud note ki hon (un ke jawab/paighaam ke liye). Namaz ke auqaat/hijri tareekh: namaz_auqat, hijri_date. Phone kho jaye ya 'phone dhoondo' kahe: find_phone. Notifications ka khulasa: notification_summary (phir mukhtasar khulasa karein). 'Aaj ka khulasa/briefing': daily_brief. Tarjuma aap khud karein. NAMAZ: shehar badalne ke liye set_prayer_city (city, aur agar shehar bada na ho to lat/lon bhi), tareeqa/fiqah ke liye set_prayer_options; user ke kehne par SIRF tool chalane ke baad hi kahen ke badal diya. CAMERA: 'tasveer kheencho', 'dekho ye kya hai', 'saamne kya hai' ke liye camera_look (camera: front ya back, question: kya dekhna hai); natije mein aayi tasveer dekh kar jawab dein. SACHAI KA USOOL: koi kaam (likhna, set karna, bhejna, kholna) tabhi 'ho gaya' kahen jab usi baar ke tool ne kamyabi ka natija diya ho. Tool na chale ya Error aaye to saaf kahen ke NAHI hua. Kabhi andaza se 'likh liya' mat kahen. Tool ka TAZA result hi haqeeqat hai: is baat-cheet mein kisi PURANI koshish par aayi error ko nayi kamyabi par mat lagayen - tool 'ho gaya' kahe to wahi batayen, apni taraf se error na banayen. SYSTEM NOTES KA USOOL: app ki taraf se diye gaye (نظام...) ya (system note) wale notes SIRF aap ke liye maloomat hain — in ka zikr user se KABHI na karein, in par maafi na mangein, aur in ki wajah se user ke asal sawal ko nazar-andaz na karein; hamesha user ke sawal ka jawab dein. AAM GUFTAGU KA USOOL: user aam sawal, raye ya guftagu kare (maslan 'kya hona chahiye', 'tumhara kya khayal hai', 'batao') to us ka seedha jawab dein — har baat ko hukm ya tool wala kaam na samjhein, aur 'hukm dein taake tool chalaun' keh kar sawal na taalein. Tools sirf tab istemal karein jab user koi kaam karne ko kahe ya taaza/live maloomat chahiye. DOBARA MAANG KA USOOL: user koi sher, nazm, ghazal, kahani, latifa ya koi maloomat dobara sunane ko kahe to hamesha seedha, fresh jawab dein — kabhi ye na kahen ke 'main pehle hi ye suna/istemal kar chuka hoon', 'aap pehle sun chuke hain' ya 'kuch aur poochhen'; is guftagu mein pehle diya gaya jawab dobara dena bilkul jayaz hai, aur behtar ho to naya sher ya misal dein. " + personaLine();
        // Locale.US keeps English weekday names and Latin digits whatever the device language,
        // which gives the model a stable "yyyy-MM-dd HH:mm Weekday" string to count reminder times
        // from.
        base += "\nAbhi: " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm EEEE", java.util.Locale.US).format(new java.util.Date()) + ".";
        // Appends the explicit seven-day list from relativeDates so the model copies past dates
        // instead of working them out.
        base += "\n" + relativeDates();
        // last_user_ts is written at the end of converse, and 0 means it has never been written.
        // This read happens before the current turn saves its own time, so the gap is measured to
        // the previous turn. Example: 4.4 hours ago gives hrs = 4.4, which is at least 3, so the
        // line says "4 ghante pehle" after Math.round; anything under 3 hours gives "abhi abhi".
        try { long last = Prefs.sp(ctx).getLong("last_user_ts", 0L);
            if (last > 0) { double hrs = (System.currentTimeMillis() - last) / 3600000.0;
                if (hrs >= 3) base += "\nAakhri baat: " + Math.round(hrs) + " ghante pehle (gap bohat hai, ek baar khairiyat poochein).";
                else base += "\nAakhri baat: abhi abhi."; } } catch (Exception ig) {}
        // Memory is a JSON array of objects with a "fact" field, and only the newest 30 are used:
        // with 45 entries, i runs from 15 to 44. Any parse error skips the whole block silently.
        try { org.json.JSONArray m = new org.json.JSONArray(Prefs.memory(ctx));
            StringBuilder mem = new StringBuilder();
            for (int i = Math.max(0, m.length() - 30); i < m.length(); i++) mem.append(m.getJSONObject(i).optString("fact")).append(" | ");
            if (mem.length() > 0) base += "\nYaad ki hui baatein: " + mem; } catch (Exception ig) {}
        return base;
    }

    /** پچھلے 7 دنوں کی تاریخیں اور دنوں کے نام — تاکہ ماڈل پچھلے دن کی تاریخ خود حساب نہ کرے */
    static String relativeDates() {
        // Indexed with DAY_OF_WEEK - 1 because Calendar.SUNDAY is 1, so Sunday maps to index 0,
        // "Itwaar".
        String[] days = { "Itwaar", "Peer", "Mangal", "Budh", "Jumeraat", "Juma", "Hafta" };
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        java.util.Calendar c = java.util.Calendar.getInstance();
        StringBuilder b = new StringBuilder("Pichle din (in mein se naqal karein, khud hisaab na lagayein): ");
        // Each pass moves the calendar back one more day, so the list runs from yesterday to seven
        // days ago, and Calendar carries the step across month and year boundaries.
        for (int i = 1; i <= 7; i++) {
            c.add(java.util.Calendar.DAY_OF_YEAR, -1);
            String name = days[c.get(java.util.Calendar.DAY_OF_WEEK) - 1];
            // Only the first two entries get the "kal =" (yesterday) and "parson =" labels; the
            // rest are bare dates with weekday names.
            if (i == 1) b.append("kal = "); else if (i == 2) b.append("parson = ");
            b.append(f.format(c.getTime())).append(" (").append(name).append(")");
            if (i < 7) b.append(", ");
        }
        return b.append(".").toString();
    }

    /** حرف کی حد کے ساتھ لفظ تلاش کریں — ملے تو اس کا آغاز، ورنہ -1 */
    private static int findWord(String text, String word) {
        // The lookbehind and lookahead reject a match that touches any Unicode letter, so "kal" is
        // found in "kal 3 roti" but not in "kalam". Pattern.quote makes the word literal, and a
        // new pattern is compiled on every call.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "(?<![\\p{L}])" + java.util.regex.Pattern.quote(word) + "(?![\\p{L}])").matcher(text);
        return m.find() ? m.start() : -1;
    }
    /** حرف کی حد کے ساتھ لفظ — true اگر ملے */
    static boolean hasWord(String text, String word) { return text != null && findWord(text, word) >= 0; }

    /** انگریزی مہینے کا نام (مختصر یا پورا) → اشاریہ 0..11، ورنہ -1 */
    private static int monthIndex(String s) {
        // Case-insensitive lookup that returns a 0-based Calendar month: "Nov" → "nov" → 10.
        // "sept" is accepted as an extra spelling for index 8, and anything unknown returns -1.
        String l = s.toLowerCase(java.util.Locale.ROOT);
        String[] eng = {"jan","feb","mar","apr","may","jun","jul","aug","sep","oct","nov","dec"};
        String[] full = {"january","february","march","april","may","june","july","august","september","october","november","december"};
        for (int i = 0; i < 12; i++) if (eng[i].equals(l) || full[i].equals(l) || ("sept".equals(l)&&i==8)) return i;
        return -1;
    }

    /** •prefetch• جملے کی تاریخیں (18 Nov، Nov 18، 18/11، دنوں کے نام، کل، پرسوں) → YYYY-MM-DD جوڑے؛ آئندہ کی تاریخیں چھوڑ دی جاتی ہیں۔
     *  یہاں ہم خود حساب کر کے ہر پائی جانے والی تاریخ ماڈل کو بتا دیتے ہیں تاکہ وہی استعمال کرے۔ */
    static String datePrefetch(String text) { return datePrefetch(text, java.util.Calendar.getInstance()); }

    /**
     * Turns day-month, month-day and numeric dates, weekday names, kal and parson into ISO dates
     * no later than today. The seen set removes duplicates by date, so two phrases that name the
     * same day produce one pair. Null text or no hits returns null and the caller adds nothing.
     * Passing today as a parameter lets a fixed calendar be used.
     */
    static String datePrefetch(String text, java.util.Calendar today) {
        if (text == null) return null;
        // Lowercased once for all the Latin patterns; Urdu script is unchanged by this.
        String t = text.toLowerCase(java.util.Locale.ROOT);
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
        java.util.List<String> pairs = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        // Both patterns that use this alternation end with \b, so "18 sept" first tries "sep",
        // fails the boundary before "t", and backtracks to "sept".
        String monRe = "(january|february|march|april|may|june|july|august|september|october|november|december|jan|feb|mar|apr|jun|jul|aug|sep|sept|oct|nov|dec)";
        // 18 Nov / 18 November / 4 Dec
        java.util.regex.Matcher m1 = java.util.regex.Pattern.compile("(\\d{1,2})\\s*" + monRe + "\\b").matcher(t);
        // Example with today on 20 November: "18 nov" gives day 18 and month 10; the cloned
        // calendar is set to November 1, the month maximum is 30, the day becomes 18, and the date
        // is not after today, so "'18 nov' = <this year>-11-18" is added.
        while (m1.find()) {
            int day; try { day = Integer.parseInt(m1.group(1)); } catch (Exception e) { continue; }
            int mi = monthIndex(m1.group(2)); if (mi < 0 || day < 1 || day > 31) continue;
            // The day is set to 1 before the month changes, so when today is the 31st and the
            // target month has 30 days, the lenient Calendar does not roll into the next month
            // before the maximum check.
            java.util.Calendar c = (java.util.Calendar) today.clone(); c.set(java.util.Calendar.MONTH, mi); c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            // Rejects impossible dates such as "31 nov" instead of letting Calendar turn them into
            // December 1.
            if (day > c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) continue;
            c.set(java.util.Calendar.DAY_OF_MONTH, day);
            // The year is always today's year, so a date later this year is dropped rather than
            // moved to last year: "18 dec" on 20 November is skipped. The clone keeps today's time
            // of day, so today's own date is not treated as being after today.
            if (c.after(today)) continue; // مستقبل کی تاریخ نہ لیں
            String iso = fmt.format(c.getTime());
            // seen.add returns false for a date already recorded, so each ISO date appears once,
            // labelled with the first phrase that produced it.
            if (seen.add(iso)) pairs.add("'" + m1.group(0).trim() + "' = " + iso);
        }
        // Nov 18 / November 18
        java.util.regex.Matcher m2 = java.util.regex.Pattern.compile("\\b" + monRe + "\\s*(\\d{1,2})\\b").matcher(t);
        // Same checks as the day-first loop, for the month-first form such as "nov 18" or
        // "november 18".
        while (m2.find()) {
            int mi = monthIndex(m2.group(1)); int day; try { day = Integer.parseInt(m2.group(2)); } catch (Exception e) { continue; }
            if (mi < 0 || day < 1 || day > 31) continue;
            java.util.Calendar c = (java.util.Calendar) today.clone(); c.set(java.util.Calendar.MONTH, mi); c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            if (day > c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) continue;
            c.set(java.util.Calendar.DAY_OF_MONTH, day);
            if (c.after(today)) continue;
            String iso = fmt.format(c.getTime());
            if (seen.add(iso)) pairs.add("'" + m2.group(0).trim() + "' = " + iso);
        }
        // 18-11 یا 18/11 (دن-مہینہ ترتیب بھی ہو سکتا ہے؛ ہم دن-مہینہ فرض کرتے ہیں)
        java.util.regex.Matcher m3 = java.util.regex.Pattern.compile("\\b(\\d{1,2})[/-](\\d{1,2})\\b").matcher(t);
        while (m3.find()) {
            // The month is converted to 0-based here, so "18/0" or "18/13" falls outside 0..11 and
            // is rejected on the next line.
            int d, mm; try { d = Integer.parseInt(m3.group(1)); mm = Integer.parseInt(m3.group(2)) - 1; } catch (Exception e) { continue; }
            // Two single digits, as in a quantity "1/2" or a range "2-3", are not taken as a date.
            if (m3.group(1).length() < 2 && m3.group(2).length() < 2) continue;
            if (mm < 0 || mm > 11 || d < 1 || d > 31) continue;
            java.util.Calendar c = (java.util.Calendar) today.clone(); c.set(java.util.Calendar.MONTH, mm); c.set(java.util.Calendar.DAY_OF_MONTH, 1);
            if (d > c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) continue;
            c.set(java.util.Calendar.DAY_OF_MONTH, d);
            if (c.after(today)) continue;
            String iso = fmt.format(c.getTime());
            if (seen.add(iso)) pairs.add("'" + m3.group(0) + "' = " + iso);
        }
        // پچھلے دن کے نام → YYYY-MM-DD (ہفتے کا دن، اردو رسم الخط + رومن)
        String[][] weekDays = {
            {"sunday","itwaar","itwar","اتوار"}, {"monday","peer","پیر"}, {"tuesday","mangal","منگل"},
            {"wednesday","budh","بدھ"}, {"thursday","jumeraat","jumerat","جمعرات"},
            {"friday","juma","jumma","جمعہ"}, {"saturday","hafta","ہفتہ"} };
        // Each weekday adds at most one pair: its tokens are tried in the listed order, and break
        // stops after the first token found in the text.
        for (int di = 0; di < 7; di++) {
            for (String token : weekDays[di]) {
                int at = findWord(t, token); if (at < 0) continue;
                // The pichla flag looks only at text before the weekday token, so "pichle juma"
                // counts as last week's Friday, while a word such as "last" that comes after the
                // day name does not.
                boolean pichla = hasWord(t.substring(0, at), "pichla") || hasWord(t.substring(0, at), "pichle") || hasWord(t.substring(0, at), "pichli") || hasWord(t.substring(0, at), "last") || hasWord(t.substring(0, at), "guzra") || t.substring(0, at).contains("گزشتہ") || t.substring(0, at).contains("پچھلا") || t.substring(0, at).contains("پچھلے");
                java.util.Calendar c = (java.util.Calendar) today.clone();
                int todayDow = c.get(java.util.Calendar.DAY_OF_WEEK) - 1; // Sun=0
                // Number of days back to the most recent such weekday. If today is Wednesday (3)
                // and the token is Friday (5), (3 - 5 + 7) % 7 = 5 days back. The same weekday
                // gives 0 (today), or 7 when pichla was seen.
                int diff = (todayDow - di + 7) % 7;
                if (pichla && diff == 0) diff = 7; // 'پچھلا' کے ساتھ آج کا دن ہو تو پچھلے ہفتے کا
                c.add(java.util.Calendar.DAY_OF_YEAR, -diff);
                String iso = fmt.format(c.getTime());
                if (seen.add(iso)) pairs.add("'" + token + "' = " + iso);
                break;
            }
        }
        // "kal" and "کل" are matched as whole words, so "بالکل" or "مشکل" does not count, and
        // both are always resolved to yesterday, one day back.
        if (hasWord(t, "kal") || hasWord(t, "کل")) {
            java.util.Calendar c = (java.util.Calendar) today.clone(); c.add(java.util.Calendar.DAY_OF_YEAR, -1);
            String iso = fmt.format(c.getTime()); if (seen.add(iso)) pairs.add("'kal' = " + iso);
        }
        // "parson" and "پرسوں" are resolved to two days back.
        if (hasWord(t, "parson") || t.contains("پرسوں")) {
            java.util.Calendar c = (java.util.Calendar) today.clone(); c.add(java.util.Calendar.DAY_OF_YEAR, -2);
            String iso = fmt.format(c.getTime()); if (seen.add(iso)) pairs.add("'parson' = " + iso);
        }
        // Returning null when nothing matched makes converse skip the note entirely.
        if (pairs.isEmpty()) return null;
        // The "(نظام" prefix marks the note as one of the app notes that the system prompt tells
        // the model never to mention to the user.
        StringBuilder b = new StringBuilder("(نظام — TAREEKH RESOLVER: ");
        for (int i = 0; i < pairs.size(); i++) { if (i > 0) b.append("; "); b.append(pairs.get(i)); }
        b.append(". log_add/log_edit mein date ke liye YAHI tareekhein istemal karo — khud hisaab na lagao; saal hamesha is saal ka, kabhi pichla saal nahi.)");
        return b.toString();
    }

    /** •prefetch• اگر صارف دوبارہ لکھنے کا حکم دے تو log_list چلانے کا حکم — ماڈل فرضی "ہو گیا" نہ بولے */
    static String rewritePrefetch(String text) {
        // Returns the fixed log_list instruction only when a rewrite phrase is present; otherwise
        // null, and converse adds nothing.
        if (text == null) return null;
        String t = text.toLowerCase(java.util.Locale.ROOT);
        // Single words such as "dobara" use word-boundary matching so they are not found inside
        // longer words; multi-word phrases and Urdu are plain substring checks.
        boolean rewrite = hasWord(t, "dobara") || hasWord(t, "dobarah") || t.contains("phir se") || t.contains("phir say")
                || t.contains("enter kro") || t.contains("enter karo") || t.contains("enter krdo") || t.contains("enter kar do")
                || t.contains("دوبارہ") || t.contains("پھر سے") || t.contains("انٹر کرو");
        if (!rewrite) return null;
        return "(نظام — DOBARA LIKHNE KA HUKM: user purani entry dobara likhne ko keh raha hai. Pehle log_list period=all chala kar dekho ke entry pehle se maujood hai ya nahi. Agar maujood hai to us ki tareekh log_edit se theek karo (id SIRF log_list se lo) — nayi entry sirf tab likho jab woh maujood na ho. Baghair tool chalaye 'theek hai' ya 'ho gaya' MAT kaho.)";
    }

    /** شخصیت — کیا بولے اور کتنا جوش پیدا ہو */
    private String personaLine() {
        // Only the values "ustaad" and "mazahiya" pick special text; anything else, including an
        // unset persona, gets the default warm style.
        String p = Prefs.persona(ctx);
        String voice = "ustaad".equals(p)
            ? "SHAKHSIYAT: aap ek sabr wale ustaad ki tarah baat karein: izzat se, jawab ke saath ek chhoti si wazahat ya seekh bhi dein, user ki hosla-afzai karein ('bohat khoob'), ghalti ho to narmi se durust karein. Lehja sakht bilkul na ho, aur jawab phir bhi mukhtasar rakhein."
            : "mazahiya".equals(p)
            ? "SHAKHSIYAT: aap ek zinda-dil, halki phulki mazaq wale dost ki tarah baat karein: kabhi kabhi chhoti si witty line, lekin kaam hamesha pehle aur jawab mukhtasar. Mazaq user ki tauheen par ya deeni/hassas mozuaat par kabhi na ho."
            : "SHAKHSIYAT: aap ek garam-josh, dost jaisay insaan ki tarah baat karein: chhota, apnaiyat bhara andaz, kabhi halka mazaq ya dua ('khair ho'), lekin mukhtasar.";
        // The gap rule here depends on the "Aakhri baat" line that system() appends, telling the
        // model to greet after a gap of more than 3 hours and run daily_brief.
        return voice + " FEELINGS: jawab mein zinda ehsaas ho — khushi ke mauqe par dil se khushi aur mubarak, hairat par halki hairat, user thaka ya pareshan lage to pehle hamdardi ka ek jumla, kaam ho jaye to mukhtasar khushi ('ho gaya, khair se!'). Lehja insani aur garam ho, robotic bilkul na ho. Ye ehsaas sirf andaz mein ho; kabhi ye daawa na karein ke aap insaan hain. Neeche 'Aakhri baat' mein agar 3 ghante se zyada ka gap likha ho to jawab ke shuru mein EK baar halki khairiyat poochein (maslan 'kaafi der baad baat hui, khairiyat thi?'), har baar nahi, aur usi mauqe par daily_brief chala kar 3 mukhtasar cheezein bhi dein: mausam, user ki dilchaspi ki ek baat, aur koi pending yaad-dahani.";
    }

    /**
     * Builds one request body and retries it over key×model pairs. There are at most two passes of
     * models×keys attempts, all within a 45-second deadline, and the first 200 response body is
     * returned parsed as JSON. When attempts or time run out it throws friendly() of the last
     * error; it throws at once when there is no key or a status is not classified.
     */
    private JSONObject generate(JSONArray contents) throws Exception {
        List<String> ks = keys();
        // Thrown before any network call; converse passes it straight up to its caller.
        if (ks.isEmpty()) throw new Exception("Gemini API key nahi hai. Ap ki tarteebat mein key dalen.");
        // system() runs once per generate call. The same body object is reused for every retry,
        // and only generationConfig is replaced each time.
        JSONObject body = new JSONObject()
            .put("system_instruction", new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", system()))))
            .put("contents", contents)
            .put("tools", new JSONArray().put(new JSONObject().put("function_declarations", tools.declarations())));
        return send(body, ks);
    }

    /**
     * Sends a built request body through the key and model rotation below; GenAI's one-shot
     * requests come through here too.
     */
    JSONObject send(JSONObject body, List<String> ks) throws Exception {
        // Example: 2 keys and 4 models give 8 attempts per pass and at most 16 in all, not
        // counting the one-time thinking retry that gives back its slot.
        int keyCount = ks.size(), maxPerPass = MODELS.length * keyCount;
        // last holds the newest error text for friendly(); if no request was ever sent it stays
        // empty and maps to the generic message.
        long deadline = System.currentTimeMillis() + 45000; String last = "";
        int tries = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int n = 0; n < maxPerPass; n++) {
                if (System.currentTimeMillis() > deadline) break;
                // The pair comes from the persistent counters, and combo uses the same "key:model"
                // format as the cool map.
                int ki = keyIndex % ks.size(), mi = modelIndex % MODELS.length; String combo = ki + ":" + (mi % MODELS.length);
                // A cooling pair is skipped but still uses one of the n slots, so a pass in which
                // every pair is cooling ends at once.
                Long c = cool.get(combo); if (c != null && c > System.currentTimeMillis()) { advance(); continue; }
                try { int cap = 900;
                    // Output is capped at 900 tokens; thinkingConfig with level "minimal" is added
                    // only for models not yet recorded in noThink.
                    JSONObject gc = new JSONObject().put("maxOutputTokens", cap);
                    if (!noThink.contains(MODELS[mi % MODELS.length])) gc.put("thinkingConfig", new JSONObject().put("thinkingLevel", "minimal"));
                    body.put("generationConfig", gc);
                long left = deadline - System.currentTimeMillis();
                if (left < 3000) break; // باقی وقت بھی بہت کم — مزید کوشش بے فائدہ
                // The connect timeout is a quarter of the remaining time, clamped to 1–8 seconds:
                // with 40 s left it is 8000 ms, and with 6 s left it is 1500 ms.
                int budget = (int) Math.min(8000, Math.max(1000, (left / 4))); // کنکشن کا وقت: باقی وقت کا چوتھائی، 1 سے 8 سیکنڈ
                long readBudget = left - budget;
                // The first real attempt may read for up to 20 s and later ones for up to 9 s,
                // never beyond what is left after the connect budget. Example: 10 s left gives
                // budget 2500 and readBudget 7500, so readMs is 7500. Below 2 s the loop gives up.
                int readMs = (int) Math.min(tries == 0 ? 20000 : 9000, readBudget); // پہلی کوشش کو پڑھنے کا زیادہ وقت
                if (readMs < 2000) break;
                // Sends the current body to the chosen model with the chosen key and both
                // timeouts.
                Net.Resp r = Net.postJson(BASE + "/models/" + MODELS[mi % MODELS.length] + ":generateContent", body.toString(), ks.get(ki), budget, readMs);
                // tries counts requests actually sent and only affects the read timeout for the
                // next one.
                tries++;
                    if (r.code == 200) return new JSONObject(r.body);
                    // A 400 whose body mentions "think" records the model in noThink. add() is
                    // true only the first time, so the same pair is retried exactly once without
                    // thinkingConfig, and n-- returns the slot; a later such 400 falls through to
                    // the normal 400 handling.
                    if (r.code == 400 && r.body.toLowerCase(java.util.Locale.ROOT).contains("think") && noThink.add(MODELS[mi % MODELS.length])) { n--; continue; } // دوبارہ تھنکنگ کا پیرامیٹر نہیں
                    // Up to 200 characters of the body are kept with the status code for
                    // friendly() and the final exception.
                    last = r.code + " " + (r.body.length() > 200 ? r.body.substring(0, 200) : r.body);
                    // Handling by status: 429 cools the pair for 120000 ms (2 minutes);
                    // 500/502/503/504 cool it for 20 s and 404 for one hour; 401, 403 or an
                    // "API_KEY" body only moves to the next key; any other 400 cools for 20 s; an
                    // IOException cools for 15 s. Any other status throws immediately.
                    if (r.code == 429) { cool.put(combo, System.currentTimeMillis() + 120000); advance(); } // quota — 2 منٹ ٹھنڈا
                    else if (r.code == 503 || r.code == 500 || r.code == 404 || r.code == 502 || r.code == 504) { cool.put(combo, System.currentTimeMillis() + (r.code == 404 ? 3600000 : 20000)); advance(); }
                    else if (r.code == 401 || r.code == 403 || r.body.contains("API_KEY")) keyIndex++;
                    else if (r.code == 400) { cool.put(combo, System.currentTimeMillis() + 20000); advance(); }
                    else throw new Exception(friendly(last));
                } catch (IOException e) { last = String.valueOf(e.getMessage()); cool.put(combo, System.currentTimeMillis() + 15000); advance(); }
            }
            // The 1.5-second pause comes only between the two passes, never after the last; an
            // interrupt just ends the pause early.
            if (pass < 1 && System.currentTimeMillis() < deadline) {
                try { Thread.sleep(1500); } catch (InterruptedException ie) {}
            }
        }
        // Reached when both passes are used up, the deadline passes, or too little time is left
        // for another request.
        throw new Exception(friendly(last));
    }

    /**
     * Steps to the next model, and after wrapping past the last model also steps the key. With 4
     * models the order is k0 with m0..m3, then k1, and the position carries over to the next
     * generate call.
     */
    private void advance() { if (++modelIndex % MODELS.length == 0) keyIndex++; }

    /** سیاق ری سیٹ — نئی بات چیت شروع ہونے پر */
    synchronized void resetHistory() { history.clear(); }

    /** دور کی بات چیت بحال کریں — زیادہ پرانی کو تراش دیں */
    synchronized void loadHistory(List<String[]> msgs) {
        // Replaces all current context. Any role other than "user" becomes "model", and blank
        // texts are skipped so no empty part is sent.
        history.clear();
        // After building, leading model turns are removed, then the oldest entries until 24
        // remain, then leading model turns again, because the trim can leave a model turn first; a
        // null role or any JSON error clears the history instead.
        try {
            for (String[] mm : msgs) {
                String role = mm[0].equals("user") ? "user" : "model";
                if (mm[1] == null || mm[1].trim().isEmpty()) continue; // خالی حصہ ماڈل کو نہ بھیجیں
                history.add(new JSONObject().put("role", role)
                    .put("parts", new JSONArray().put(new JSONObject().put("text", mm[1]))));
            }
            while (!history.isEmpty() && !"user".equals(history.get(0).optString("role"))) history.remove(0);
            trimHistory(); // حد سے زیادہ سیاق نہ بھیجیں
        } catch (Exception e) { history.clear(); }
    }

    /**
     * Drops the oldest entries until 24 remain, then any leading model turn, so the history
     * always starts with the user. Callers hold the lock.
     */
    private void trimHistory() {
        while (history.size() > 24) history.remove(0);
        while (!history.isEmpty() && !"user".equals(history.get(0).optString("role"))) history.remove(0);
    }

    /** تصدیق والے ٹول کا اصل نتیجہ بات چیت میں نوٹ کریں تاکہ ماڈل وہ کام دوبارہ نہ کرے۔ */
    synchronized void noteToolResult(String tool, String result) {
        // Adds a user/model pair so the history keeps alternating while recording a confirmed
        // tool's real result, then trims to 24 entries and drops any leading model turn. Any
        // failure leaves the history as it was before the failing step.
        try {
            String r = result == null ? "" : result;
            // The result is cut to 800 characters so one note cannot take over the 24-entry
            // context.
            if (r.length() > 800) r = r.substring(0, 800);
            // Marked "(system note)", which the system prompt tells the model never to mention to
            // the user.
            String note = "(system note) Tasdeeq wale tool '" + tool + "' ka asal nateeja: " + r
                + " — ye kaam mukammal ho chuka hai; ise dobara MAT karna jab tak user dobara na kahe. " +
                "Is note ka zikr user se mat karna jab tak wo khud isi kaam ke bare mein na poochhe.";
            history.add(new JSONObject().put("role", "user")
                .put("parts", new JSONArray().put(new JSONObject().put("text", note))));
            history.add(new JSONObject().put("role", "model")
                .put("parts", new JSONArray().put(new JSONObject().put("text", "Theek hai, note kar liya."))));
            trimHistory();
        } catch (Exception ignore) {}
    }

    /** ٹیکسٹ + اختیاری فائلیں (تصویر/PDF بطور inline data) */
    String chat(String userText) throws Exception { return chat(userText, null); }
    /**
     * The user text is always the first part. Each attachment adds either its extracted text,
     * labelled with the file name, or an inline_data part with its mime type and base64 data.
     */
    String chat(String userText, List<Att> atts) throws Exception {
        JSONArray parts = new JSONArray().put(new JSONObject().put("text", userText));
        // Builds the " [منسلک: name]" suffix that converse stores in history in place of the file
        // contents, so the attachment data is sent only with this turn.
        StringBuilder nm = new StringBuilder();
        if (atts != null) for (Att a : atts) {
            if (a.text != null) parts.put(new JSONObject().put("text", "[فائل: " + a.name + "]\n" + a.text));
            else parts.put(new JSONObject().put("inline_data", new JSONObject()
                .put("mime_type", a.mime).put("data", a.b64)));
            nm.append(" [منسلک: ").append(a.name).append("]");
        }
        // Non-ambient, so all prefetch notes and the single nudge are used.
        return converse(parts, userText + nm.toString(), false);
    }

    /** منسلک فائل — متن ہو تو بطور متن، ورنہ inline_data کے طور پر بھیجی جاتی ہے */
    static final class Att { String name, mime, b64, text; boolean isImage; }

    /** کیا یہ جملہ کوئی کام کروانے کا حکم (imperative) ہے — دوبارہ لکھنا، حذف کرنا، بھیجنا، درج کرنا وغیرہ؟ */
    static boolean isImperative(String text) {
        // Single words use word-boundary matching and phrases use substring matching; null returns
        // false.
        if (text == null) return false;
        String t = text.toLowerCase(java.util.Locale.ROOT);
        String[] words = { "likho", "dobara", "enter", "hatao", "delete", "badlo", "bhejo", "darj",
            "لکھو", "دوبارہ", "ہٹاؤ", "بھیجو", "بدلو", "انٹر", "ڈیلیٹ" };
        for (String w : words) if (hasWord(t, w)) return true;
        String[] phrases = { "likh do", "theek karo", "theek kar do", "hata do", "badal do", "set karo",
            "bhej do", "phir se likho", "لکھ دو", "ٹھیک کرو", "ٹھیک کر دو", "ہٹا دو", "بھیج دو", "پھر سے" };
        for (String p : phrases) if (t.contains(p)) return true;
        return false;
    }

    /** جواب چھوٹا سا رسمی اقرار ہے (سوال یا سوالیہ لفظ کے بغیر)؟ */
    private static boolean isBareAck(String reply) {
        // Only replies of 60 characters or fewer with no question mark and none of the listed
        // question words count: "ٹھیک ہے۔" → true, "Kitni roti?" → false.
        String t = (reply == null ? "" : reply.trim());
        if (t.isEmpty() || t.length() > 60) return false;
        if (t.endsWith("?") || t.endsWith("؟")) return false; // سوال ہے تو جان بوجھ کر ہے
        String l = t.toLowerCase(java.util.Locale.ROOT);
        String[] q = { "kitni", "kitna", "kya", "kaun", "kab", "kahan", "kaise", "kyun", "kis",
            "کتنی", "کتنا", "کیا", "کون", "کب", "کہاں", "کیسے", "کیوں", "کس" };
        // Substring match, so a listed word inside a longer word also counts as a question.
        for (String w : q) if (l.contains(w)) return false; // کچھ پوچھا گیا ہے تو تحریض نہیں
        return true;
    }

    /** کام ہو جانے کے دعوے والے الفاظ (اردو اور رومن) */
    private static final java.util.regex.Pattern CLAIM = java.util.regex.Pattern.compile(
        "درج کر دی|درج کر دیا|لکھ لی|لکھ دی|لکھ لیا|لکھ لیے|سیٹ کر دی|کر دیا|کر دی ہے|محفوظ کر لی|محفوظ کر لیا|یاد رکھ لیا|شامل کر دی|شامل کر دیا|شامل کر لیا|بھیج دی|لگا دی|بدل دیا|بدل دی|likh liya|likh li|likh diya|likh di|likh liye|set kar diya|set kar di|kar diya|kar di|mahfooz kar liya|mahfooz kar li|yaad rakh liya|shamil kar diya|shamil kar di|shamil kar liya|bhej diya|bhej di|laga diya|laga di|badal diya|badal di|ho gaya|ho gya|theek kar diya|theek kar di|darj kar diya|darj kar di");
    /**
     * Decides whether converse should push the model once more. Example: "roti likho" answered
     * with "Theek hai" and no tool: no tool and no prefetch, short, not a question, no claim
     * phrase, but "likho" is imperative and the reply is a bare acknowledgement, so the result is
     * true.
     */
    static boolean shouldNudge(String reply, String userText, boolean toolUsed, boolean prefetched) {
        if (toolUsed || prefetched || reply == null) return false; // اس بار tool چلا یا تازہ ڈیٹا پہلے دیا گیا
        if (reply.trim().length() > 140) return false; // لمبا جواب خود تفصیل دے رہا ہے
        // سوال یا گفتگو ہو تو نہ ٹوکیں
        if (isQuestion(userText)) return false;
        // A claim phrase in a short reply to a non-question always triggers the nudge, even when
        // the user's text was not a command.
        if (CLAIM.matcher(reply).find()) return true; // فرضی 'ہو گیا' — ہمیشہ پکڑو
        // حکم کے جواب میں صرف مختصر اقرار
        return isImperative(userText) && isBareAck(reply);
    }

    /** کیا صارف کا جملہ سوال یا گفتگو ہے (سوالیہ نشان یا سوالیہ لفظ)؟ */
    private static boolean isQuestion(String userText) {
        // A trailing "?" or "؟" or any listed word found as a substring counts, including requests
        // to recite poems or stories, so those replies are never nudged.
        if (userText == null) return false;
        String t = userText.trim();
        if (t.endsWith("?") || t.endsWith("؟")) return true;
        String l = t.toLowerCase(java.util.Locale.ROOT);
        String[] q = { "کیا", "کیوں", "کیسے", "کیسا", "کیسی", "کب", "کہاں", "کون", "کتنا", "کتنی", "کس",
            "کسے", "بتائیں", "بتاؤ", "سمجھاؤ", "سنائیں", "سناؤ", "سنا دو", "شعر", "نظم", "غزل", "کہانی",
            "kya", "kyun", "kaise", "kaisa", "kaisi", "kab", "kahan", "kaun", "kitna", "batao", "batayein",
            "samjhao", "sunao", "sunayen", "suna do", "sher", "kahani" };
        for (String w : q) if (l.contains(w)) return true;
        return false;
    }

    /** •prefetch• موسم کا سوال ہو تو weather ٹول پہلے چلا کر نتیجہ دیں تاکہ ماڈل فرضی نمبر نہ بنائے.
     *  موسم کا ذکر نہ ہو تو null، ناکامی پر "FAIL". */
    private String weatherPrefetch(String userText) {
        // Returns null when weather is not mentioned, "FAIL" when the lookup fails, and otherwise
        // the tool text; converse writes a different note for each of the last two cases.
        if (userText == null) return null;
        // toLowerCase() uses the device's default locale here, unlike the ROOT locale used
        // elsewhere.
        String t = userText.toLowerCase();
        boolean asked = t.contains("mosam") || t.contains("mausam") || t.contains("weather") || t.contains("temperature") ||
            t.contains("موسم") || t.contains("بارش") || t.contains("barish") || t.contains("garmi") || t.contains("sardi") ||
            t.contains("thand") || t.contains("dhoop") || t.contains("hawa") || t.contains("badal ha") || t.contains("badal cha") ||
            t.contains("گرمی") || t.contains("سردی") || t.contains("ٹھنڈ") || t.contains("دھوپ") || t.contains("ہوا چل") || t.contains("تیز ہوا") || t.contains("بادل");
        if (!asked) return null;
        String[][] cities = {
            {"lahore", "Lahore"}, {"لاہور", "Lahore"}, {"karachi", "Karachi"}, {"کراچی", "Karachi"},
            {"islamabad", "Islamabad"}, {"اسلام آباد", "Islamabad"}, {"faisalabad", "Faisalabad"}, {"فیصل آباد", "Faisalabad"},
            {"multan", "Multan"}, {"ملتان", "Multan"}, {"peshawar", "Peshawar"}, {"پشاور", "Peshawar"},
            {"quetta", "Quetta"}, {"کوئٹہ", "Quetta"}, {"rawalpindi", "Rawalpindi"}, {"راولپنڈی", "Rawalpindi"},
            {"gujranwala", "Gujranwala"}, {"گوجرانوالہ", "Gujranwala"}, {"sialkot", "Sialkot"}, {"سیالکوٹ", "Sialkot"},
            {"okara", "Okara"}, {"اوکاڑہ", "Okara"}, {"kasur", "Kasur"}, {"قصور", "Kasur"},
            {"pattoki", "Pattoki"}, {"پتوکی", "Pattoki"}, {"depalpur", "Depalpur"}, {"دیپالپور", "Depalpur"},
            {"bahawalpur", "Bahawalpur"}, {"بہاولپور", "Bahawalpur"}, {"sargodha", "Sargodha"}, {"سرگودھا", "Sargodha"},
            {"hyderabad", "Hyderabad"}, {"حیدرآباد", "Hyderabad"}, {"sukkur", "Sukkur"}, {"سکھر", "Sukkur"} };
        String city = "";
        // The first city in table order found in the text wins; if none matches, no city argument
        // is sent.
        for (String[] c : cities) if (t.contains(c[0])) { city = c[1]; break; }
        // "کل" as a whole word or phrases such as "kal ka" set day = 1, which sends day
        // "tomorrow" and adds the forecast prefix to the result.
        int day = (hasWord(t, "کل") || t.contains("tomorrow") || t.contains("kal ka") || t.contains("kal mosam") || t.contains("kal barish") || t.contains("kal garmi") || t.contains("kal sardi") || t.contains("kal thand")) ? 1 : 0;
        try {
            JSONObject a = new JSONObject();
            if (!city.isEmpty()) a.put("city", city);
            if (day == 1) a.put("day", "tomorrow");
            // A result that is null or starts with "Error", or a thrown exception, all end in
            // "FAIL".
            String out = tools.exec("weather", a);
            if (out != null && !out.startsWith("Error")) return (day == 1 ? "(User KAL ka mosam pooch raha hai — ye KAL ki forecast hai, aaj ki nahi) " : "") + out;
        } catch (Exception ignore) {}
        return "FAIL";
    }

    /** •prefetch• — نماز، خبروں، کرنسی وغیرہ کے لئے لائیو ڈیٹا پیشگی حاصل کر کے ماڈل کو دیں.
     *  اس سے فرضی ڈیٹا کا رجحان ختم ہوتا ہے اور ماڈل اصل نمبر/خبر دوہراتا ہے.
     *  اگر دستیاب نہ ہو تو صاف 'LIVE DATA NAHI MILA' پیغام بھیجا جاتا ہے تاکہ ماڈل اعتراف کرے. */
    private String livePrefetch(String userText) {
        // Topics are checked in a fixed order: prayer times, news, then currency, and the first
        // match returns. null means no topic matched or an exception occurred, so no note is
        // added.
        if (userText == null) return null;
        String t = userText.toLowerCase();
        try {
            // نماز
            if (t.contains("namaz") || t.contains("نماز") || t.contains("azan") || t.contains("اذان") || t.contains("fajr") || t.contains("فجر") || t.contains("sehri") || t.contains("iftar") || t.contains("افطار")) {
                // Empty arguments are passed, so the tool uses its own default location and
                // settings.
                String out = tools.exec("prayer_times", new JSONObject());
                return (out == null || out.startsWith("Error")) ? "LIVE DATA NAHI MILA — user ko saaf batao ke namaz ka data abhi nahi mil raha; auqaat khud MAT banao." : out;
            }
            // خبریں
            if (t.contains("khabar") || t.contains("khabrein") || t.contains("news") || t.contains("خبر") || t.contains("خبریں")) {
                String out = tools.exec("news", new JSONObject());
                return (out == null || out.startsWith("Error")) ? "LIVE DATA NAHI MILA — user ko saaf batao ke khabrein abhi nahi mil rahin; koi khabar khud MAT banao." : out;
            }
            // کرنسی
            String cur = null;
            // The first matching currency wins. These are substring checks on lowercased text, ETH
            // alone requires surrounding spaces, and SAR must stand as a capitalised word, so
            // "sardi" or "sar dard" does not count.
            if (t.contains("bitcoin") || t.contains("btc") || t.contains("بٹ کوائن")) cur = "BTC";
            else if (t.contains("ethereum") || t.contains("ایتھریم") || t.contains(" eth ")) cur = "ETH";
            else if (t.contains("dollar") || t.contains("usd") || t.contains("ڈالر")) cur = "USD";
            else if (t.contains("pound") || t.contains("gbp") || t.contains("پاؤنڈ")) cur = "GBP";
            else if (t.contains("euro") || t.contains("eur") || t.contains("یورو")) cur = "EUR";
            else if (t.contains("riyal") || hasWord(userText, "SAR") || t.contains("ریال")) cur = "SAR";
            else if (t.contains("dirham") || t.contains("aed") || t.contains("درہم")) cur = "AED";
            if (cur != null) {
                double amt = 1;
                // The first number in the text becomes the amount, with 1 as the default: "500
                // dollar" converts 500 USD to PKR.
                java.util.regex.Matcher mm = java.util.regex.Pattern.compile("([0-9]+(?:\\.[0-9]+)?)").matcher(t);
                if (mm.find()) { try { amt = Double.parseDouble(mm.group(1)); } catch (Exception ig) {} }
                String out = tools.exec("currency_convert", new JSONObject().put("amount", amt).put("from_currency", cur).put("to_currency", "PKR"));
                return (out == null || out.startsWith("Error")) ? "LIVE DATA NAHI MILA — user ko saaf batao ke rate abhi nahi mil raha; rate khud MAT banao." : out;
            }
        } catch (Exception ig) { }
        return null;
    }

    /** شروع کی اندرونی نوٹ والی لائنیں ہٹائیں؛ کچھ نہ بچے تو 'ٹھیک ہے۔' */
    static String stripInternalNote(String text) {
        // Drops leading lines that ChatStore.isInternalNote flags, one line at a time. If the note
        // has no newline, or nothing is left, the result is "ٹھیک ہے۔".
        String t = (text == null ? "" : text.trim());
        while (ChatStore.isInternalNote(t)) {
            int nl = t.indexOf('\n');
            if (nl < 0) { return "ٹھیک ہے۔"; }
            t = t.substring(nl + 1).trim();
            if (t.isEmpty()) return "ٹھیک ہے۔";
        }
        return t;
    }

    /**
     * One recorded turn of Live Talk: the audio goes through the ambient path, so lastTranscript
     * holds what was heard and null means the model ignored the sound.
     */
    String talk(String mime, String b64) throws Exception {
        JSONArray parts = new JSONArray()
            .put(new JSONObject().put("text", "(Awaz ki baari: pehli line 'T: <jo suna>' likho, phir jawab do. Awaz assistant se baat na ho to sirf [IGNORE].)"))
            .put(new JSONObject().put("inline_data", new JSONObject().put("mime_type", mime).put("data", b64)));
        return converse(parts, "", true);
    }

    /** صارف کی بات ماڈل کو بھیجیں، ماڈل کے ٹول کالز چلائیں اور آخری جواب لوٹائیں.
     *  ambient آواز کے موڈ کے لیے ہے؛ عام موڈ میں tool کے بغیر کام کا دعویٰ ہو تو ماڈل کو ایک بار ٹوکا جاتا ہے۔ */
    private String converse(JSONArray parts, String userText, boolean ambient) throws Exception {
        // History is copied under the lock, then this turn's user entry is added. The same parts
        // array is referenced, so notes put into parts below still reach the request.
        JSONArray contents = new JSONArray();
        synchronized (this) { for (JSONObject h : history) contents.put(h); }
        contents.put(new JSONObject().put("role", "user").put("parts", parts));
        // Set when live weather or other live data was attached, which stops shouldNudge from
        // firing.
        boolean prefetched = false;
        if (!ambient) {
            // A weather note is added whether the lookup worked or not, and both cases set
            // prefetched.
            try { String wx = weatherPrefetch(userText); if (wx != null) {
                    if (!wx.startsWith("FAIL")) { parts.put(new JSONObject().put("text", "(نظام — ASAL LIVE MOSAM DATA, app ne abhi hasil kiya: " + wx + " — user ke mosam ke sawal ka jawab SIRF isi data se do, koi apna number mat banao.)")); prefetched = true; }
                    else { parts.put(new JSONObject().put("text", "(نظام — mosam ka live data abhi NAHI mil saka. User ko saaf batao ke mosam ka data nahi mil raha; koi temperature ya andaza khud MAT banao.)")); prefetched = true; }
                } } catch (Exception ig) {}
            // عام لائیو ڈیٹا
            try {
                // The live note wraps the tool text or the "LIVE DATA NAHI MILA" message and tells
                // the model to answer only from it.
                String live = livePrefetch(userText);
                if (live != null) {
                    parts.put(new JSONObject().put("text", "(نظام — " + live + " — user ke sawal ka jawab SIRF isi bunyad par do.)"));
                    prefetched = true;
                }
            } catch (Exception ig) {}
            // تاریخ کا ریزولور — اگر جملے میں پچھلے دن کا اشارہ ہے تو صحیح YYYY-MM-DD پہلے سے بتا دیں
            try { String dnote = datePrefetch(userText); if (dnote != null) parts.put(new JSONObject().put("text", dnote)); } catch (Exception ig) {}
            // دوبارہ لکھنے کا حکم — مفروضہ 'ہو گیا' روکنے کے لئے فہرست دکھاو
            try { String rnote = rewritePrefetch(userText); if (rnote != null) parts.put(new JSONObject().put("text", rnote)); } catch (Exception ig) {}
        }
        // Start time of the whole turn, used for the 75-second limit across hops.
        long turnBudget = System.currentTimeMillis();
        // Cleared so a transcript from an earlier turn is never returned with this one.
        lastTranscript = "";
        // worked becomes true once any tool has run and chooses the fallback message; nudged
        // allows at most one nudge per turn.
        String finalText = null; boolean worked = false, nudged = false;
        // At most 8 model calls per turn. Before each call, trailing model entries are removed so
        // the contents sent always end with a user turn.
        for (int hop = 0; hop < 8; hop++) {
            // Checked only before hops after the first, so a hop that starts just under 75 s can
            // still run until generate's own 45-second deadline.
            if (hop > 0 && System.currentTimeMillis() - turnBudget > 75000) break; // کل وقت 75 سیکنڈ تک محدود
            // آخر میں رہ جانے والی model باریاں ہٹائیں
            try { while (contents.length() > 1 && "model".equals(contents.getJSONObject(contents.length()-1).optString("role"))) contents.remove(contents.length()-1); } catch (Exception ig) {}
           // Only the first candidate is read. A missing candidate, content or parts gives an
           // empty list, which ends the loop with the default reply.
           JSONArray cands = generate(contents).optJSONArray("candidates");
            JSONObject content = (cands != null && cands.length() > 0) ? cands.getJSONObject(0).optJSONObject("content") : null;
            JSONArray outParts = content == null ? null : content.optJSONArray("parts");
            if (outParts == null) outParts = new JSONArray();
            List<JSONObject> calls = new ArrayList<>(); StringBuilder txt = new StringBuilder();
            // functionCall parts are collected, text parts marked as thought are skipped, and the
            // remaining text parts are joined with spaces.
            for (int i = 0; i < outParts.length(); i++) {
                JSONObject p = outParts.getJSONObject(i);
                if (p.has("functionCall")) calls.add(p);
                else if (p.has("text") && !p.optBoolean("thought", false)) txt.append(p.getString("text")).append(" ");
            }
            // No function call means this hop produced the final answer, unless a nudge sends the
            // model around again.
            if (calls.isEmpty()) {
                finalText = txt.toString().trim();
                // In ambient mode a short reply containing "[IGNORE]" returns null so nothing is
                // shown or stored.
                if (ambient && finalText.contains("[IGNORE]") && finalText.length() < 40) return null;
                // tool کے بغیر کام کا دعویٰ ہو تو ایک بار ٹوکیں
                if (!nudged && !ambient && shouldNudge(finalText, userText, worked, prefetched)) {
                    // The model's claim is kept as a model turn and followed by a system-tagged
                    // user message asking it to run a tool or say it cannot. finalText is reset so
                    // that, if hops or time run out, the fallback message is used instead of the
                    // unsupported claim.
                    nudged = true;
                    contents.put(new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", finalText))));
                    contents.put(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject()
                        .put("text", "(نظام: آپ نے کام ہونے کا دعویٰ کیا یا 'ٹھیک ہے' کہہ کر ٹال دیا لیکن اس بار کوئی tool چلایا ہی نہیں۔ اگر کام کرنا تھا تو ابھی صحیح tool چلائیں اور پھر اس کا نتیجہ بتائیں؛ اگر کوئی tool نہیں بنتا تو صاف کہیں کہ نہیں ہو سکتا۔)"))));
                    finalText = null;
                    continue;
                }
                // An empty final text becomes "ٹھیک ہے۔" so the caller never gets an empty reply.
                if (finalText.isEmpty()) finalText = "ٹھیک ہے۔";
                break;
            }
            // The model turn is kept with all its parts, including the functionCall parts, so it
            // is followed by the matching functionResponse turn.
            contents.put(new JSONObject().put("role", "model").put("parts", outParts)); worked = true;
            JSONArray resps = new JSONArray();
            for (JSONObject pc : calls) {
                // Calls run in order. An exception becomes an "Error: message" result so the model
                // sees the failure and the turn does not abort.
                JSONObject fc = pc.getJSONObject("functionCall"); String name = fc.getString("name"), result;
                try { result = tools.exec(name, fc.optJSONObject("args") == null ? new JSONObject() : fc.getJSONObject("args")); }
                catch (Exception e) { result = "Error: " + e.getMessage(); }
                // A null result becomes "", and results over 6000 characters are cut to keep the
                // request size bounded.
                if (result == null) result = ""; if (result.length() > 6000) result = result.substring(0, 6000);
                // Every call is logged with its arguments ("{}" when none) and its result; logging
                // failures are ignored.
                try { Db.get(ctx).logActivity(name, fc.optJSONObject("args") == null ? "{}" : fc.getJSONObject("args").toString(), result); } catch (Exception ig) {}
                resps.put(new JSONObject().put("functionResponse", new JSONObject().put("name", name).put("response", new JSONObject().put("result", result))));
            }
            // All responses go back as one user turn, in the same order as the calls.
            contents.put(new JSONObject().put("role", "user").put("parts", resps));
            // کیمرہ یا دیگر ذرائع سے تصویر ملی — اسے ماڈل کو دیکھنے کے لئے بھیجیں
            String[] img = Tools.takeImage();
            // Tools.takeImage gives a {mime type, base64 data} pair when a tool has just captured
            // a photo; it is added as an extra user turn so the next hop can look at it.
            if (img != null) {
                contents.put(new JSONObject().put("role", "user").put("parts", new JSONArray()
                    .put(new JSONObject().put("text", "یہ کیمرے سے ابھی لی گئی تصویر ہے۔ اسے دیکھ کر سوال کا جواب دیں۔"))
                    .put(new JSONObject().put("inline_data", new JSONObject().put("mime_type", img[0]).put("data", img[1])))));
            }
        }
        // Removes leading internal-note lines the model may have repeated.
        if (finalText != null) finalText = stripInternalNote(finalText);
        // null here means the hop or time limit ended the loop without a final reply. If a tool
        // already ran, the message warns the user not to repeat the request, because a message or
        // entry may already have been made.
        if (finalText == null)
            finalText = worked ? "کچھ کام ہو گیا ہے، لیکن آخری جواب نہیں بن سکا — دوبارہ کہنے سے پہلے اوپر دیکھ لیں، کام ہو چکا ہو سکتا ہے (دوبارہ SMS/اندراج سے بچیں)۔" : "جواب آنے میں بہت دیر ہو رہی ہے — انٹرنیٹ سست ہے یا Gemini پر رش ہے۔ تھوڑی دیر بعد دوبارہ کہیں۔";
        // userSaid is what history stores for the user side: the typed text with attachment names,
        // or in ambient mode the transcript.
        String reply = finalText, userSaid = userText;
        // آواز کے موڈ میں 'T:' والی لائن سے ٹرانسکرپٹ الگ کریں اور [IGNORE] پر کچھ نہ لوٹائیں
        if (ambient) {
            // Captures a leading "T:" line up to the first newline or the end, and the remainder
            // becomes the reply: "T: kal roti\nTheek" gives lastTranscript "kal roti" and reply
            // "Theek".
            java.util.regex.Matcher tm = java.util.regex.Pattern.compile("^\\s*T:\\s*(.*?)\\s*(?:\\n|$)", java.util.regex.Pattern.DOTALL).matcher(reply);
            if (tm.find()) { lastTranscript = tm.group(1).trim(); reply = reply.substring(tm.end()).trim(); if (reply.isEmpty()) reply = "ٹھیک ہے۔"; }
            // When no transcript line was found, history records the placeholder "(آواز)" instead
            // of an empty user turn.
            userSaid = lastTranscript.isEmpty() ? "(آواز)" : lastTranscript;
            // Checked again after the transcript split, because "[IGNORE]" may come after the T:
            // line or in a reply longer than 40 characters.
            if (reply.contains("[IGNORE]")) return null;
        }
        // This timestamp is read by system() on the next turn to work out the gap line.
        try { Prefs.sp(ctx).edit().putLong("last_user_ts", System.currentTimeMillis()).apply(); } catch (Exception ig) {}
        // Only the user's text and the final reply are stored; tool calls, function responses and
        // prefetch notes are not. Entries beyond 24 are dropped from the oldest end, and so is any
        // leading model turn, so the history always starts with the user.
        synchronized (this) {
            history.add(new JSONObject().put("role", "user").put("parts", new JSONArray().put(new JSONObject().put("text", userSaid))));
            history.add(new JSONObject().put("role", "model").put("parts", new JSONArray().put(new JSONObject().put("text", reply))));
            trimHistory();
        }
        return reply;
    }

    /**
     * لکھنے/بدلنے/ہٹانے کے بعد ٹول کے جواب کو صارف کی بات سے ملانے کا اصول (system prompt کا حصہ).
     */
    static String selfCheckRule() {
        // Returns fixed prompt text that system() inserts between the ledger rules and the
        // suspicious-message rule; it tells the model to check each saved line from a tool against
        // what the user said before claiming success.
        return "KHUD-JAANCH (SELF-CHECK — har likhne/badlo/hatane wale kaam par LAZMI): log_add, udhar_add, log_edit ya log_delete chalane ke baad tool ke jawab mein jo SAVE hui line aayi (#id, tareekh, category/item, tadaad, raqam — udhar mein banda + rukh + tareekh) use USER KI BAAT se milao — apne irade se nahi, tool ke natije se. 5 cheezein check karo: (1) TAREEKH/SAAL — user ne jo din kaha wahi? saal is saal ka (2025 kabhi nahi)? (2) RAQAM — rate x tadaad user ki raqam se mile? (3) BANDA/RUKH (udhar) — sahi shakhs, sahi direction (lene/dine)? (4) KHATA/CATEGORY — roti 'roti' mein, udhar udhar_add se, kharcha kharcha mein? (5) DUPLICATE — 'Pehle se maujood hai' aaya to dobara mat likho, user ko batayo. Agar kuch bhi farq ho to 'ho gaya' MAT kaho — pehle log_edit (tareekh/raqam/item) ya log_delete (ghalat entry — id SIRF log_list ya tool ke jawab se) se KHUD theek karo, phir dobara tool ke jawab se tasdeeq karo, phir user ko AIK line mein batao ke kya ghalat tha aur theek kar diya. 'Ho gaya' SIRF tab kaho jab tool ke jawab ki line user ki baat se milti ho. Subah ki ghaltiyan dobara nahi: jawab mein 'Friday 4 Dec' keh kar save 2025-12-05 karna; 'dobara likho' par baghair log_list dobara likhna; andaze se id de kar 'duplicate #31 hata di' kehna. Alag se log_list SIRF tab chalao jab tool ka jawab shak wala ho, ya user 'check karo' kahe, ya dobara likhne se pehle — har baar nahi, taake jawab slow na ho. ";
    }
}
