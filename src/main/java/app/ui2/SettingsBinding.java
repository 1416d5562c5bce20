/*
 * Holds direct references to one settings screen's views so callers can reach them without looking
 * them up: a scroll root, 36 Material buttons, eleven text views, an image, three sliders, eleven
 * switches and seven toggle groups. All 70 fields are final and public, and the constructor sets
 * each exactly once, storing its arguments as given, nulls included, and doing nothing else.
 */
package app.ui2;

import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Has no methods besides the constructor, so it neither reads nor changes the views it holds.
 */
public final class SettingsBinding {
    /**
     * Outermost view; the constructor does not check that the other views are inside it.
     */
    public final ScrollView scrollRoot;
    /**
     * The 36 buttons are told apart only by number, which follows their position in the parameter
     * list: button1 is the second argument, after the scroll root, and button36 the
     * thirty-seventh.
     */
    public final MaterialButton button1;
    public final MaterialButton button2;
    public final MaterialButton button3;
    public final MaterialButton button4;
    public final MaterialButton button5;
    public final MaterialButton button6;
    public final MaterialButton button7;
    public final MaterialButton button8;
    public final MaterialButton button9;
    public final MaterialButton button10;
    public final MaterialButton button11;
    public final MaterialButton button12;
    public final MaterialButton button13;
    public final MaterialButton button14;
    public final MaterialButton button15;
    public final MaterialButton button16;
    public final MaterialButton button17;
    public final MaterialButton button18;
    public final MaterialButton button19;
    public final MaterialButton button20;
    public final MaterialButton button21;
    public final MaterialButton button22;
    public final MaterialButton button23;
    public final MaterialButton button24;
    public final MaterialButton button25;
    public final MaterialButton button26;
    public final MaterialButton button27;
    public final MaterialButton button28;
    public final MaterialButton button29;
    public final MaterialButton button30;
    public final MaterialButton button31;
    public final MaterialButton button32;
    public final MaterialButton button33;
    public final MaterialButton button34;
    public final MaterialButton button35;
    public final MaterialButton button36;
    /**
     * Two text views with their own names sit between the buttons and the numbered labels, as
     * arguments 38 and 39.
     */
    public final TextView dashOverlayHint;
    public final TextView bleStatusLabel;
    /**
     * label1 to label5 are arguments 40 to 44; the remaining numbered labels come only after the
     * toggle groups.
     */
    public final TextView label1;
    public final TextView label2;
    public final TextView label3;
    public final TextView label4;
    public final TextView label5;
    /**
     * The only image view in the binding, argument 45.
     */
    public final ImageView imageView;
    /**
     * Sliders are arguments 46 to 48, each held as a separate field rather than in an array, so
     * adding one means a new field, parameter and assignment.
     */
    public final Slider slider1;
    public final Slider slider2;
    public final Slider slider3;
    /**
     * Eleven switches, arguments 49 to 59; all share the MaterialSwitch type, so the compiler
     * cannot catch two of them passed in the wrong order.
     */
    public final MaterialSwitch switch1;
    public final MaterialSwitch switch2;
    public final MaterialSwitch switch3;
    public final MaterialSwitch switch4;
    public final MaterialSwitch switch5;
    public final MaterialSwitch switch6;
    public final MaterialSwitch switch7;
    public final MaterialSwitch switch8;
    public final MaterialSwitch switch9;
    public final MaterialSwitch switch10;
    public final MaterialSwitch switch11;
    /**
     * Seven toggle groups, arguments 60 to 66, likewise indistinguishable by type.
     */
    public final MaterialButtonToggleGroup toggleGroup1;
    public final MaterialButtonToggleGroup toggleGroup2;
    public final MaterialButtonToggleGroup toggleGroup3;
    public final MaterialButtonToggleGroup toggleGroup4;
    public final MaterialButtonToggleGroup toggleGroup5;
    public final MaterialButtonToggleGroup toggleGroup6;
    public final MaterialButtonToggleGroup toggleGroup7;
    /**
     * label6 to label9 are arguments 67 to 70 and close the parameter list.
     */
    public final TextView label6;
    public final TextView label7;
    public final TextView label8;
    public final TextView label9;

    /**
     * Seventy positional parameters grouped by widget type in the same order as the fields; a
     * caller that shifts one argument within a group still compiles but binds the wrong view, so
     * keep callers and this order in step.
     */
    public SettingsBinding(ScrollView scrollRoot, MaterialButton button1, MaterialButton button2, MaterialButton button3, MaterialButton button4, MaterialButton button5, MaterialButton button6, MaterialButton button7, MaterialButton button8, MaterialButton button9, MaterialButton button10, MaterialButton button11, MaterialButton button12, MaterialButton button13, MaterialButton button14, MaterialButton button15, MaterialButton button16, MaterialButton button17, MaterialButton button18, MaterialButton button19, MaterialButton button20, MaterialButton button21, MaterialButton button22, MaterialButton button23, MaterialButton button24, MaterialButton button25, MaterialButton button26, MaterialButton button27, MaterialButton button28, MaterialButton button29, MaterialButton button30, MaterialButton button31, MaterialButton button32, MaterialButton button33, MaterialButton button34, MaterialButton button35, MaterialButton button36, TextView dashOverlayHint, TextView bleStatusLabel, TextView label1, TextView label2, TextView label3, TextView label4, TextView label5, ImageView imageView, Slider slider1, Slider slider2, Slider slider3, MaterialSwitch switch1, MaterialSwitch switch2, MaterialSwitch switch3, MaterialSwitch switch4, MaterialSwitch switch5, MaterialSwitch switch6, MaterialSwitch switch7, MaterialSwitch switch8, MaterialSwitch switch9, MaterialSwitch switch10, MaterialSwitch switch11, MaterialButtonToggleGroup toggleGroup1, MaterialButtonToggleGroup toggleGroup2, MaterialButtonToggleGroup toggleGroup3, MaterialButtonToggleGroup toggleGroup4, MaterialButtonToggleGroup toggleGroup5, MaterialButtonToggleGroup toggleGroup6, MaterialButtonToggleGroup toggleGroup7, TextView label6, TextView label7, TextView label8, TextView label9) {
        // Each parameter goes straight into the field of the same name with no copy, check or
        // default.
        this.scrollRoot = scrollRoot;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.button9 = button9;
        this.button10 = button10;
        this.button11 = button11;
        this.button12 = button12;
        this.button13 = button13;
        this.button14 = button14;
        this.button15 = button15;
        this.button16 = button16;
        this.button17 = button17;
        this.button18 = button18;
        this.button19 = button19;
        this.button20 = button20;
        this.button21 = button21;
        this.button22 = button22;
        this.button23 = button23;
        this.button24 = button24;
        this.button25 = button25;
        this.button26 = button26;
        this.button27 = button27;
        this.button28 = button28;
        this.button29 = button29;
        this.button30 = button30;
        this.button31 = button31;
        this.button32 = button32;
        this.button33 = button33;
        this.button34 = button34;
        this.button35 = button35;
        this.button36 = button36;
        // The named text views are assigned between the buttons and the numbered labels, matching
        // their place in the parameter list.
        this.dashOverlayHint = dashOverlayHint;
        this.bleStatusLabel = bleStatusLabel;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.imageView = imageView;
        this.slider1 = slider1;
        this.slider2 = slider2;
        this.slider3 = slider3;
        this.switch1 = switch1;
        this.switch2 = switch2;
        this.switch3 = switch3;
        this.switch4 = switch4;
        this.switch5 = switch5;
        this.switch6 = switch6;
        this.switch7 = switch7;
        this.switch8 = switch8;
        this.switch9 = switch9;
        this.switch10 = switch10;
        this.switch11 = switch11;
        this.toggleGroup1 = toggleGroup1;
        this.toggleGroup2 = toggleGroup2;
        this.toggleGroup3 = toggleGroup3;
        this.toggleGroup4 = toggleGroup4;
        this.toggleGroup5 = toggleGroup5;
        this.toggleGroup6 = toggleGroup6;
        this.toggleGroup7 = toggleGroup7;
        this.label6 = label6;
        this.label7 = label7;
        this.label8 = label8;
        // Last assignment; once the constructor returns, every field is set and, being final, can
        // never be reassigned.
        this.label9 = label9;
    }
}
