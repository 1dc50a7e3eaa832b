/*
 * Keeps a fixed table of city rows, each holding an English name, an Urdu name, and latitude and
 * longitude as decimal strings, and resolves free text to one row. find normalizes the query and
 * each stored name the same way, then makes three passes over the table in declared order: exact,
 * then prefix, then substring. The first hit in the first pass that hits wins, so row order
 * settles ties. Coordinates stay as strings until lat or lon parses them.
 */
package com.calvoza.assistant;

import java.util.Locale;

/**
 * Offline index of big Pakistani cities + major world cities with coordinates.
 * Row format: {EnglishName, UrduName, lat, lon}.
 */
final class Cities {
    /**
     * Private constructor, so the class is never instantiated and is used only through its static
     * members.
     */
    private Cities() {}

    /**
     * Row order matters because find returns the first match in each pass, and the Pakistani rows
     * come first. Indexes 2 and 3 must be text that Double.parseDouble accepts; southern latitudes
     * and western longitudes are negative.
     */
    static final String[][] ALL = {
            // --- Pakistan: metros / major cities ---
            {"Karachi", "کراچی", "24.8607", "67.0011"},
            {"Lahore", "لاہور", "31.5204", "74.3587"},
            {"Faisalabad", "فیصل آباد", "31.4504", "73.1350"},
            {"Rawalpindi", "راولپنڈی", "33.5651", "73.0169"},
            {"Islamabad", "اسلام آباد", "33.6844", "73.0479"},
            {"Multan", "ملتان", "30.1575", "71.5249"},
            {"Peshawar", "پشاور", "34.0151", "71.5249"},
            {"Quetta", "کوئٹہ", "30.1798", "66.9750"},
            {"Hyderabad", "حیدرآباد", "25.3960", "68.3578"},
            {"Gujranwala", "گوجرانوالہ", "32.1877", "74.1945"},
            {"Sialkot", "سیالکوٹ", "32.4945", "74.5229"},
            {"Sargodha", "سرگودھا", "32.0836", "72.6711"},
            {"Bahawalpur", "بہاولپور", "29.3956", "71.6836"},
            {"Sukkur", "سکھر", "27.7052", "68.8574"},
            {"Larkana", "لاڑکانہ", "27.5570", "68.2028"},
            // Punjab
            {"Sheikhupura", "شیخوپورہ", "31.7167", "73.9850"},
            {"Jhang", "جھنگ", "31.2681", "72.3181"},
            {"Gujrat", "گجرات", "32.5742", "74.0754"},
            {"Kasur", "قصور", "31.1187", "74.4500"},
            {"Pattoki", "پتوکی", "31.0198", "73.8528"},
            {"Jamber", "جامبر", "31.1164", "73.9018"},
            {"Okara", "اوکاڑہ", "30.8081", "73.4458"},
            {"Sahiwal", "ساہیوال", "30.6682", "73.1114"},
            {"Chiniot", "چنیوٹ", "31.7200", "72.9780"},
            {"Kamoke", "کامونکی", "31.9760", "74.2230"},
            {"Hafizabad", "حافظ آباد", "32.0709", "73.6880"},
            {"Mandi Bahauddin", "منڈی بہاؤالدین", "32.5861", "73.4917"},
            {"Jhelum", "جہلم", "32.9345", "73.7310"},
            {"Attock", "اٹک", "33.7660", "72.3609"},
            {"Mianwali", "میانوالی", "32.5853", "71.5436"},
            {"Bhakkar", "بھکر", "31.6082", "71.0654"},
            {"Layyah", "لیہ", "30.9693", "70.9428"},
            {"Muzaffargarh", "مظفرگڑھ", "30.0736", "71.1930"},
            {"Dera Ghazi Khan", "ڈیرہ غازی خان", "30.0561", "70.6403"},
            {"Rahim Yar Khan", "رحیم یار خان", "28.4202", "70.2952"},
            {"Vehari", "وہاڑی", "30.0452", "72.3489"},
            {"Khanewal", "خانیوال", "30.3017", "71.9321"},
            {"Lodhran", "لودھراں", "29.5339", "71.6324"},
            {"Pakpattan", "پاکپتن", "30.3436", "73.3894"},
            {"Toba Tek Singh", "ٹوبہ ٹیک سنگھ", "30.9709", "72.4826"},
            {"Nankana Sahib", "ننکانہ صاحب", "31.4496", "73.7060"},
            {"Narowal", "نارووال", "32.1021", "74.8730"},
            {"Wazirabad", "وزیرآباد", "32.4423", "74.1200"},
            {"Gojra", "گوجرہ", "31.1500", "72.6870"},
            {"Samundri", "سمندری", "31.0900", "72.9600"},
            {"Jaranwala", "جڑانوالہ", "31.3350", "73.4190"},
            {"Chunian", "چونیاں", "30.9640", "73.9770"},
            {"Depalpur", "دیپالپور", "30.6720", "73.6540"},
            {"Hujra Shah Muqeem", "حجرہ شاہ مقیم", "30.7440", "73.8240"},
            {"Renala Khurd", "رینالہ خورد", "30.8850", "73.6020"},
            {"Burewala", "بورے والا", "30.1667", "72.6500"},
            // KP / KPK
            {"Mardan", "مردان", "34.1989", "72.0231"},
            {"Abbottabad", "ایبٹ آباد", "34.1688", "73.2215"},
            {"Mingora (Swat)", "مینگورہ (سوات)", "34.7717", "72.3600"},
            {"Kohat", "کوہاٹ", "33.5869", "71.4414"},
            {"Bannu", "بنوں", "32.9889", "70.6056"},
            {"Dera Ismail Khan", "ڈیرہ اسماعیل خان", "31.8313", "70.9019"},
            {"Nowshera", "نوشہرہ", "34.0153", "71.9747"},
            {"Mansehra", "مانسہرہ", "34.3330", "73.1970"},
            // Kashmir / north
            {"Mirpur (AJK)", "میرپور آزاد کشمیر", "33.1480", "73.7510"},
            {"Muzaffarabad", "مظفرآباد", "34.3700", "73.4711"},
            {"Gilgit", "گلگت", "35.9208", "74.3080"},
            {"Skardu", "سکردو", "35.2971", "75.6333"},
            // Sindh
            {"Nawabshah", "نواب شاہ", "26.2442", "68.4100"},
            {"Mirpurkhas", "میرپور خاص", "25.5276", "69.0159"},
            {"Jacobabad", "جیکب آباد", "28.2769", "68.4514"},
            {"Khairpur", "خیرپور", "27.5295", "68.7592"},
            // Balochistan
            {"Gwadar", "گوادر", "25.1216", "62.3254"},
            {"Turbat", "تربت", "26.0012", "63.0544"},
            {"Khuzdar", "خضدار", "27.8120", "66.6110"},
            {"Chaman", "چمن", "30.9210", "66.4597"},
            {"Sibi", "سبی", "29.5430", "67.8770"},

            // --- Gulf / Middle East / Europe / North America ---
            {"Makkah", "مکہ مکرمہ", "21.3891", "39.8579"},
            {"Madinah", "مدینہ منورہ", "24.5247", "39.5692"},
            {"Riyadh", "ریاض", "24.7136", "46.6753"},
            {"Jeddah", "جدہ", "21.4858", "39.1925"},
            {"Dubai", "دبئی", "25.2048", "55.2708"},
            {"Abu Dhabi", "ابوظہبی", "24.4539", "54.3773"},
            {"Doha", "دوحہ", "25.2854", "51.5310"},
            {"Muscat", "مسقط", "23.5880", "58.3829"},
            {"Kuwait City", "کویت", "29.3759", "47.9774"},
            {"Manama", "منامہ", "26.2285", "50.5860"},
            {"London", "لندن", "51.5074", "-0.1278"},
            {"Manchester", "مانچسٹر", "53.4808", "-2.2426"},
            {"Birmingham (UK)", "برمنگھم", "52.4862", "-1.8904"},
            {"New York", "نیویارک", "40.7128", "-74.0060"},
            {"Toronto", "ٹورنٹو", "43.6532", "-79.3832"},
            {"Istanbul", "استنبول", "41.0082", "28.9784"},

            // --- South Asia ---
            {"Kabul", "کابل", "34.5553", "69.2075"},
            {"Delhi", "دہلی", "28.6139", "77.2090"},
            {"Dhaka", "ڈھاکہ", "23.8103", "90.4125"},

            // --- SE Asia / Oceania ---
            {"Kuala Lumpur", "کوالالمپور", "3.1390", "101.6869"},
            {"Sydney", "سڈنی", "-33.8688", "151.2093"},
    };

    /**
     * Null becomes an empty string, which find treats as no match. Case is folded with the root
     * locale, and everything but letters and digits is dropped, spaces included. For example,
     * "Dera Ghazi Khan" becomes "deraghazikhan" and "Mirpur (AJK)" becomes "mirpurajk".
     */
    private static String norm(String s) {
        if (s == null) return "";
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }

    /** Match by English or Urdu name: exact first, then prefix, then substring. */
    static String[] find(String q) {
        // The query is normalized once here, but the stored names are normalized again on every
        // comparison in every pass.
        String nq = norm(q);
        // A null, blank or punctuation-only query returns null at once.
        if (nq.isEmpty()) return null;
        // The exact pass has no length limit, so any query equal to a whole normalized name
        // matches.
        for (String[] c : ALL) {
            if (norm(c[0]).equals(nq) || norm(c[1]).equals(nq)) return c;
        }
        for (String[] c : ALL) {
            String en = norm(c[0]);
            String ur = norm(c[1]);
            // Matches in either direction. A stored name may start with the query ("lah" gives
            // Lahore), or the query may start with the English name ("karachisaddar" gives
            // Karachi). Queries under 3 characters are rejected here. For example, "Mirpur"
            // matches "mirpurajk" first, because Mirpur (AJK) comes before Mirpurkhas in the
            // table.
            if ((en.startsWith(nq) || ur.startsWith(nq) || nq.startsWith(en)) && nq.length() >= 3) {
                return c;
            }
        }
        for (String[] c : ALL) {
            // Catches a query found inside a longer name. For example, "swat" is found in
            // "mingoraswat" and gives Mingora (Swat). The same 3-character minimum applies.
            if ((norm(c[0]).contains(nq) || norm(c[1]).contains(nq)) && nq.length() >= 3) {
                return c;
            }
        }
        // Returns null when no pass matches, so callers must check for it.
        return null;
    }

    /**
     * Throws NumberFormatException if the row's latitude text does not parse.
     */
    static double lat(String[] c) { return Double.parseDouble(c[2]); }

    /**
     * Throws NumberFormatException if the row's longitude text does not parse.
     */
    static double lon(String[] c) { return Double.parseDouble(c[3]); }
}
