/*
 * Online recitation: the reciters offered on the Quran screen and the stream URL of one ayah
 * (one MP3 per ayah, named by three-digit surah and ayah numbers).
 */
package com.calvoza.assistant;

import java.util.Locale;

final class Tilawat {
    private Tilawat() {}

    static final String[] NAMES = {"مشاری راشد العفاسی", "عبدالباسط عبدالصمد (مرتل)", "محمود خلیل الحصری",
            "محمد صدیق المنشاوی (مرتل)", "عبدالرحمٰن السدیس", "سعود الشریم"};
    static final String[] FOLDERS = {"Alafasy_128kbps", "Abdul_Basit_Murattal_192kbps", "Husary_128kbps",
            "Minshawy_Murattal_128kbps", "Abdurrahmaan_As-Sudais_192kbps", "Saood_ash-Shuraym_128kbps"};

    static String url(int reciter, int surah, int ayah) {
        return String.format(Locale.US, "https://everyayah.com/data/%s/%03d%03d.mp3", FOLDERS[reciter], surah, ayah);
    }
}
