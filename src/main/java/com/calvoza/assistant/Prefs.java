/*
 * Typed getters and setters over one private SharedPreferences file named "ai", each pairing a
 * string key with a default that the getter returns when the key is absent. Setters write through
 * apply(), which updates the in-memory values at once and saves to disk in the background, so a
 * getter called right after a setter sees the new value. Several setters clamp their input, so
 * stored values stay in range whatever a caller passes, while getters return stored values
 * unchecked. The keys value passes through SecretBox on the way in and out, with a flag recording
 * when a non-empty value ended up stored unencrypted.
 */
package com.calvoza.assistant;

import android.content.Context;
import android.content.SharedPreferences;

/** All SharedPreferences accessors in one place. */
final class Prefs {
    private Prefs() {}

    /** App-context prefs, so callers never tie the prefs to an Activity/Service context. */
    static SharedPreferences sp(Context c){ return c.getApplicationContext().getSharedPreferences("ai", Context.MODE_PRIVATE); }

    // Keys are stored encrypted; transparently migrates any legacy plaintext value on first read.
    static String keys(Context c){ String v = sp(c).getString("keys",""); String d = SecretBox.decrypt(v);
        if (!v.isEmpty() && !SecretBox.isEncrypted(v)) setKeys(c, d); return d; }
    /**
     * ed.apply() sits outside the if/else, so the key and the flag change always land in one
     * write.
     */
    static void setKeys(Context c,String v){ String s = SecretBox.encrypt(v);
        // Only mark insecure when encryption failed for a real value (it landed in the
        // clear) — an empty save is not a secrets-at-risk condition.
        SharedPreferences.Editor ed = sp(c).edit().putString("keys",s);
        if (v==null || v.isEmpty() || SecretBox.isEncrypted(s)) ed.remove("keys_insecure");
        else ed.putBoolean("keys_insecure", true); ed.apply(); }
    /**
     * Returned by wake() when no list has been saved; it is one comma-separated string, stored and
     * returned as is.
     */
    static final String DEFAULT_WAKE = "ارحم, ارہم, arham, arhum, arhem, arhaam, jarvis, جاروس, جارویس";
    static String wake(Context c){ return sp(c).getString("wake",DEFAULT_WAKE); }
    static void setWake(Context c,String v){ sp(c).edit().putString("wake",v).apply(); }
    static String lang(Context c){ return sp(c).getString("lang","ur-PK"); }
    static void setLang(Context c,String l){ sp(c).edit().putString("lang",l).apply(); }
    /**
     * Stored under the key "mute"; several keys here differ from their method names (idle2, dist,
     * wake_name2, mute_music2), and renaming one would send users' saved values back to the
     * default.
     */
    static boolean muteBeep(Context c){ return sp(c).getBoolean("mute",true); }
    static void setMuteBeep(Context c,boolean b){ sp(c).edit().putBoolean("mute",b).apply(); }
    static boolean autostart(Context c){ return sp(c).getBoolean("autostart",true); }
    static void setAutostart(Context c,boolean b){ sp(c).edit().putBoolean("autostart",b).apply(); }
    /**
     * Minutes, default 60; setIdleMin clamps to 0–600, so setIdleMin(c, 900) stores 600 and
     * setIdleMin(c, -5) stores 0.
     */
    static int idleMin(Context c){ return sp(c).getInt("idle2",60); }
    static void setIdleMin(Context c,int m){ sp(c).edit().putInt("idle2",Math.max(0,Math.min(600,m))).apply(); }
    static boolean wasRunning(Context c){ return sp(c).getBoolean("was_running",false); }
    static void setWasRunning(Context c,boolean b){ sp(c).edit().putBoolean("was_running",b).apply(); }
    /**
     * Returns "[]" when nothing was saved; the string is stored verbatim, so its format is up to
     * the callers that read and write it.
     */
    static String memory(Context c){ return sp(c).getString("memory","[]"); }
    static void setMemory(Context c,String m){ sp(c).edit().putString("memory",m).apply(); }
    static boolean musicPause(Context c){ return sp(c).getBoolean("music_pause",true); }
    static void setMusicPause(Context c,boolean b){ sp(c).edit().putBoolean("music_pause",b).apply(); }
    static boolean bubble(Context c){ return sp(c).getBoolean("bubble",true); }
    static void setBubble(Context c,boolean b){ sp(c).edit().putBoolean("bubble",b).apply(); }
    static boolean volWake(Context c){ return sp(c).getBoolean("vol_wake",true); }
    static void setVolWake(Context c,boolean b){ sp(c).edit().putBoolean("vol_wake",b).apply(); }
    static boolean shake(Context c){ return sp(c).getBoolean("shake",false); }
    static void setShake(Context c,boolean b){ sp(c).edit().putBoolean("shake",b).apply(); }
    // Distance level 0 … 3; higher levels use a higher RMS threshold.
    static int distLevel(Context c){ return sp(c).getInt("dist",2); }
    /** Highest distance level. */
    static final int DIST_VERY_FAR = 3;
    /**
     * Clamps to 0…DIST_VERY_FAR: setDistLevel(c, 7) stores 3 and setDistLevel(c, -1) stores 0.
     */
    static void setDistLevel(Context c,int v){ sp(c).edit().putInt("dist",Math.max(0,Math.min(DIST_VERY_FAR,v))).apply(); }
    /**
     * Level 0 gives 0f, 1 gives 2.5f, 2 (the default) gives 4.0f and 3 gives 6.0f; any other
     * stored value also falls through to 0f.
     */
    static float rmsThreshold(Context c){ switch (distLevel(c)) { case 1: return 2.5f; case 2: return 4.0f; case 3: return 6.0f; default: return 0f; } }

    /** Battery saver: when on, no always-listening wake-word service. */
    static boolean batterySaver(Context c){ return sp(c).getBoolean("batt_saver",false); }
    static void setBatterySaver(Context c,boolean b){ sp(c).edit().putBoolean("batt_saver",b).apply(); }
    /** Single source of truth for whether the wake-word service should run. */
    static boolean effectiveWakeByName(Context c){ return wakeByName(c) && !batterySaver(c); }

    /**
     * Both coordinates read -1 when no position has been saved.
     */
    static int bubbleX(Context c){ return sp(c).getInt("bx",-1); }
    static int bubbleY(Context c){ return sp(c).getInt("by",-1); }
    /**
     * Writes x and y in one edit so they are applied together.
     */
    static void setBubblePos(Context c,int x,int y){ sp(c).edit().putInt("bx",x).putInt("by",y).apply(); }

    // —— Voice ——
    static boolean gemVoice(Context c){ return sp(c).getBoolean("gem_voice",true); }
    static void setGemVoice(Context c,boolean b){ sp(c).edit().putBoolean("gem_voice",b).apply(); }
    static String voiceName(Context c){ return sp(c).getString("voice_name","Kore"); }
    static void setVoiceName(Context c,String v){ sp(c).edit().putString("voice_name",v).apply(); }

    // —— Call Assistant ——
    static boolean callAssist(Context c){ return sp(c).getBoolean("call_assist",false); }
    static void setCallAssist(Context c,boolean b){ sp(c).edit().putBoolean("call_assist",b).apply(); }
    /**
     * Stored as given; unlike setCallSecs, setCallMode does no range check.
     */
    static int callMode(Context c){ return sp(c).getInt("call_mode",0); }
    static void setCallMode(Context c,int m){ sp(c).edit().putInt("call_mode",m).apply(); }
    /**
     * Default 20; setCallSecs clamps to 5–60, so 3 stores 5 and 90 stores 60.
     */
    static int callSecs(Context c){ return sp(c).getInt("call_secs",20); }
    static void setCallSecs(Context c,int s){ sp(c).edit().putInt("call_secs",Math.max(5,Math.min(60,s))).apply(); }
    static boolean callSms(Context c){ return sp(c).getBoolean("call_sms",true); }
    static void setCallSms(Context c,boolean b){ sp(c).edit().putBoolean("call_sms",b).apply(); }
    static boolean callContactsOnly(Context c){ return sp(c).getBoolean("call_contacts",false); }
    static void setCallContactsOnly(Context c,boolean b){ sp(c).edit().putBoolean("call_contacts",b).apply(); }
    /**
     * The built-in message is returned until a custom one is saved.
     */
    static String callMsg(Context c){ return sp(c).getString("call_msg","السلام علیکم، میں ارحم کا اسسٹنٹ ہوں۔ وہ ابھی فون نہیں اٹھا سکے۔ آپ اپنا نام اور کام لکھ دیں، وہ جلد جواب دیں گے۔"); }
    static void setCallMsg(Context c,String v){ sp(c).edit().putString("call_msg",v).apply(); }
    static boolean callHangup(Context c){ return sp(c).getBoolean("call_hangup",true); }
    static void setCallHangup(Context c,boolean b){ sp(c).edit().putBoolean("call_hangup",b).apply(); }

    // —— Lock: stored salt and salted hash ——
    static boolean lockOn(Context c){ return sp(c).getBoolean("lock_on",false); }
    static String lockHash(Context c){ return sp(c).getString("lock_hash",""); }
    static String lockSalt(Context c){ return sp(c).getString("lock_salt",""); }
    /**
     * Writes the on flag, salt and hash in one edit so they apply together; turning the lock off
     * through here still overwrites salt and hash with whatever the caller passes.
     */
    static void setLock(Context c,boolean on,String saltHex,String hash){ sp(c).edit().putBoolean("lock_on",on).putString("lock_salt",saltHex).putString("lock_hash",hash).apply(); }
    /** Wake by the assistant's name; on by default. */
    static boolean wakeByName(Context c){ return sp(c).getBoolean("wake_name2",true); }
    static void setWakeByName(Context c,boolean on){ sp(c).edit().putBoolean("wake_name2",on).apply(); }
    /** "Active for N seconds after name-wake" (clamped to 10–300). */
    static int activeSecs(Context c){ return sp(c).getInt("active_secs",30); }
    static void setActiveSecs(Context c,int s){ sp(c).edit().putInt("active_secs",Math.max(10,Math.min(300,s))).apply(); }
    static boolean silentMic(Context c){ return sp(c).getBoolean("silent_mic",false); }
    static void setSilentMic(Context c,boolean b){ sp(c).edit().putBoolean("silent_mic",b).apply(); }
    static boolean intruder(Context c){ return sp(c).getBoolean("intruder",true); }
    static void setIntruder(Context c,boolean b){ sp(c).edit().putBoolean("intruder",b).apply(); }
    static boolean confirmSend(Context c){ return sp(c).getBoolean("confirm_send",false); }
    static void setConfirmSend(Context c,boolean v){ sp(c).edit().putBoolean("confirm_send",v).apply(); }
    /** SIM slot used by the call assistant. */
    static int callSim(Context c){ return sp(c).getInt("call_sim",0); }
    static void setCallSim(Context c,int slot){ sp(c).edit().putInt("call_sim",slot).apply(); }
    /** Assistant persona; default "dost". */
    static String persona(Context c){ return sp(c).getString("persona","dost"); }
    static void setPersona(Context c,String v){ sp(c).edit().putString("persona",v).apply(); }
    /** User-chosen assistant name; blank falls back to the default. */
    static String assistantName(Context c){ String v = sp(c).getString("assistant_name","").trim(); return v.isEmpty() ? "Arham AI" : v; }
    /**
     * Stores trimmed text, and null as empty text, which the getter then turns into the default
     * name.
     */
    static void setAssistantName(Context c,String v){ sp(c).edit().putString("assistant_name", v==null?"":v.trim()).apply(); }
    /**
     * Kept under its own key, separate from the "mute" key behind muteBeep.
     */
    static boolean muteMusic(Context c){ return sp(c).getBoolean("mute_music2",true); }
    static void setMuteMusic(Context c,boolean b){ sp(c).edit().putBoolean("mute_music2",b).apply(); }
    /** Nastaliq font for displayed Urdu. */
    static boolean nastaliq(Context c){ return sp(c).getBoolean("nastaliq",true); }
    static void setNastaliq(Context c,boolean b){ sp(c).edit().putBoolean("nastaliq",b).apply(); }
    static boolean onboarded(Context c){ return sp(c).getBoolean("onboarded",false); }
    static void setOnboarded(Context c,boolean b){ sp(c).edit().putBoolean("onboarded",b).apply(); }
    static boolean introDone(Context c){ return sp(c).getBoolean("intro_done",false); }
    static void setIntroDone(Context c,boolean b){ sp(c).edit().putBoolean("intro_done",b).apply(); }
    /**
     * Returns 0 when never set; setLastUpdateCheck stores the long as given.
     */
    static long lastUpdateCheck(Context c){ return sp(c).getLong("upd_check",0); }
    static void setLastUpdateCheck(Context c,long v){ sp(c).edit().putLong("upd_check",v).apply(); }
}
