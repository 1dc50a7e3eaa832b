/*
 * The settings dialog's save listener: it holds a MainActivity, a String array and a set of
 * EditText, Spinner and CheckBox widgets, and on any button click hands all of them, in field
 * order, plus the dialog and the button index to MainActivity.saveSettings.
 * It does no work of its own, so whatever that method reads from the widgets is read at click
 * time, not when the listener is built.
 */
package com.calvoza.assistant;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Every field is final and set once in the constructor, so the listener always forwards the same
 * widget instances it was created with.
 */
final class SettingsSaveListener implements DialogInterface.OnClickListener {
    /**
     * The activity goes first; the rest follow constructor parameter order exactly,
     * which mixes EditText, Spinner and CheckBox rather than grouping them by type.
     */
    private final MainActivity activity;
    private final EditText key;
    private final EditText wake;
    /**
     * The only array held; the target receives this same array reference, so element changes made
     * elsewhere before the click are visible to it.
     */
    private final String[] codes;
    private final Spinner lang;
    private final EditText idleEt;
    private final Spinner distSp;
    private final CheckBox gemV;
    private final Spinner voiceSp;
    private final CheckBox musicPause;
    private final CheckBox bubbleBox;
    private final CheckBox volWake;
    private final CheckBox shakeBox;
    private final CheckBox muteBeep;
    private final CheckBox bootBox;
    private final CheckBox muteMusic;
    private final CheckBox autoStart;
    private final CheckBox batterySaver;
    private final CheckBox confirmSend;
    private final Spinner callSim;
    private final Spinner persona;
    private final EditText aname;
    private final CheckBox intruder;
    private final EditText activeSecs;
    private final CheckBox nastaliqBox;
    private final CheckBox callAssist;
    private final CheckBox callContactsOnly;
    private final EditText callMsgEt;

    /**
     * Parameter order must line up with the target method's order because onClick passes the
     * fields positionally; swapping two parameters of the same type, such as two CheckBoxes,
     * would still compile but send each value to the wrong slot.
     */
    SettingsSaveListener(MainActivity activity, EditText key, EditText wake, String[] codes, Spinner lang, EditText idleEt, Spinner distSp, CheckBox gemV, Spinner voiceSp, CheckBox musicPause, CheckBox bubbleBox, CheckBox volWake, CheckBox shakeBox, CheckBox muteBeep, CheckBox bootBox, CheckBox muteMusic, CheckBox autoStart, CheckBox batterySaver, CheckBox confirmSend, Spinner callSim, Spinner persona, EditText aname, CheckBox intruder, EditText activeSecs, CheckBox nastaliqBox, CheckBox callAssist, CheckBox callContactsOnly, EditText callMsgEt) {
        this.activity = activity;
        this.key = key;
        this.wake = wake;
        this.codes = codes;
        this.lang = lang;
        this.idleEt = idleEt;
        this.distSp = distSp;
        this.gemV = gemV;
        this.voiceSp = voiceSp;
        this.musicPause = musicPause;
        this.bubbleBox = bubbleBox;
        this.volWake = volWake;
        this.shakeBox = shakeBox;
        this.muteBeep = muteBeep;
        this.bootBox = bootBox;
        this.muteMusic = muteMusic;
        this.autoStart = autoStart;
        this.batterySaver = batterySaver;
        this.confirmSend = confirmSend;
        this.callSim = callSim;
        this.persona = persona;
        this.aname = aname;
        this.intruder = intruder;
        this.activeSecs = activeSecs;
        this.nastaliqBox = nastaliqBox;
        this.callAssist = callAssist;
        this.callContactsOnly = callContactsOnly;
        this.callMsgEt = callMsgEt;
    }

    /**
     * The dialog and the clicked button's int are appended after the fields and passed unchanged, so the
     * target sees exactly what the dialog reported.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.saveSettings(this.activity, this.key, this.wake, this.codes, this.lang, this.idleEt, this.distSp, this.gemV, this.voiceSp, this.musicPause, this.bubbleBox, this.volWake, this.shakeBox, this.muteBeep, this.bootBox, this.muteMusic, this.autoStart, this.batterySaver, this.confirmSend, this.callSim, this.persona, this.aname, this.intruder, this.activeSecs, this.nastaliqBox, this.callAssist, this.callContactsOnly, this.callMsgEt, dialog, which);
    }
}
