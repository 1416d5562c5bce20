package app.ui2;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Holder of the activation layout's views. R8 had merged it with the other version's main-layout
 * binding, whose constructor now stands in MainLayoutBinding; the field names come from that one.
 */
public final class FormBinding {
    public final View container;
    /**
     * The section fields are typed Object because the main-layout binding kept bindings in them;
     * here they hold plain views, and callers cast them.
     */
    public final Object firstSection;
    public final Object secondSection;
    public final Object thirdSection;
    public final Object fourthSection;
    public final View navBar;
    public final View actionPanel;
    public final TextView label;
    public final View overlay;

    /**
     * In this layout the fields hold controls rather than sections. For example, navBar and
     * actionPanel are buttons, and fourthSection is the progress bar. The scroll view is not kept.
     */
    public FormBinding(ScrollView scrollView, MaterialCheckBox materialCheckBox, MaterialButton firstButton, MaterialButton secondButton, TextView textView, TextInputEditText firstInput, TextInputEditText secondInput, ProgressBar progressBar, TextView firstText, TextView secondText) {
        this.container = materialCheckBox;
        this.navBar = firstButton;
        this.actionPanel = secondButton;
        this.label = textView;
        this.secondSection = firstInput;
        this.thirdSection = secondInput;
        this.fourthSection = progressBar;
        this.overlay = firstText;
        this.firstSection = secondText;
    }
}
