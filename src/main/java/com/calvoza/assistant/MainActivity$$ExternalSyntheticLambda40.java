/*
 * A dialog click listener that holds a MainActivity, a String array and a set of EditText, Spinner
 * and CheckBox widgets, and on any button click hands all of them, in field order, plus the dialog
 * and the button index to the static method MainActivity.$r8$lambda$fStXoqBg0H7OX8NM_YT1wx1YaEE.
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
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda40 implements DialogInterface.OnClickListener {
    /**
     * f$0 is the activity and goes first; the rest follow constructor parameter order exactly,
     * which mixes EditText, Spinner and CheckBox rather than grouping them by type.
     */
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    /**
     * The only array held; the target receives this same array reference, so element changes made
     * elsewhere before the click are visible to it.
     */
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ CheckBox f$9;
    public final /* synthetic */ CheckBox f$10;
    public final /* synthetic */ CheckBox f$11;
    public final /* synthetic */ CheckBox f$12;
    public final /* synthetic */ CheckBox f$13;
    public final /* synthetic */ CheckBox f$14;
    public final /* synthetic */ CheckBox f$15;
    public final /* synthetic */ CheckBox f$16;
    public final /* synthetic */ CheckBox f$17;
    public final /* synthetic */ CheckBox f$18;
    public final /* synthetic */ Spinner f$19;
    public final /* synthetic */ Spinner f$20;
    public final /* synthetic */ EditText f$21;
    public final /* synthetic */ CheckBox f$22;
    public final /* synthetic */ EditText f$23;
    public final /* synthetic */ CheckBox f$24;
    public final /* synthetic */ CheckBox f$25;
    public final /* synthetic */ CheckBox f$26;
    public final /* synthetic */ EditText f$27;

    /**
     * Parameter order must line up with the target method's order because onClick passes f$0
     * through f$27 positionally; swapping two parameters of the same type, such as two CheckBoxes,
     * would still compile but send each value to the wrong slot.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda40(MainActivity mainActivity, EditText editText, EditText editText2, String[] strArr, Spinner spinner, EditText editText3, Spinner spinner2, CheckBox checkBox, Spinner spinner3, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7, CheckBox checkBox8, CheckBox checkBox9, CheckBox checkBox10, CheckBox checkBox11, Spinner spinner4, Spinner spinner5, EditText editText4, CheckBox checkBox12, EditText editText5, CheckBox checkBox13, CheckBox checkBox14, CheckBox checkBox15, EditText editText6) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = strArr;
        this.f$4 = spinner;
        this.f$5 = editText3;
        this.f$6 = spinner2;
        this.f$7 = checkBox;
        this.f$8 = spinner3;
        this.f$9 = checkBox2;
        this.f$10 = checkBox3;
        this.f$11 = checkBox4;
        this.f$12 = checkBox5;
        this.f$13 = checkBox6;
        this.f$14 = checkBox7;
        this.f$15 = checkBox8;
        this.f$16 = checkBox9;
        this.f$17 = checkBox10;
        this.f$18 = checkBox11;
        this.f$19 = spinner4;
        this.f$20 = spinner5;
        this.f$21 = editText4;
        this.f$22 = checkBox12;
        this.f$23 = editText5;
        this.f$24 = checkBox13;
        this.f$25 = checkBox14;
        this.f$26 = checkBox15;
        this.f$27 = editText6;
    }

    /**
     * The dialog and the clicked button's int are appended after f$27 and passed unchanged, so the
     * target sees exactly what the dialog reported.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.$r8$lambda$fStXoqBg0H7OX8NM_YT1wx1YaEE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18, this.f$19, this.f$20, this.f$21, this.f$22, this.f$23, this.f$24, this.f$25, this.f$26, this.f$27, dialogInterface, i);
    }
}
