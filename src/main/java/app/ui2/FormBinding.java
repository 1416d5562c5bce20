package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

/**
 * One holder shared by two layouts. Each field's meaning depends on which constructor built the
 * instance.
 */
public final class FormBinding {
    public final View container;
    /**
     * The section fields are typed Object because they hold bindings in one layout and plain views
     * in the other. Callers must cast according to the constructor used.
     */
    public final Object firstSection;
    public final Object secondSection;
    public final Object thirdSection;
    public final Object fourthSection;
    public final View navBar;
    public final View actionPanel;
    public final TextView label;
    public final View overlay;

    public FormBinding(LinearLayout linearLayout, BottomNavigationView bottomNavigationView, LinearLayout panelLayout, View view, TextView textView, SettingsBinding settingsBinding, FooterBinding footerBinding, DashboardBinding dashboardBinding, ConnectBinding connectBinding) {
        this.container = linearLayout;
        this.navBar = bottomNavigationView;
        this.actionPanel = panelLayout;
        this.overlay = view;
        this.label = textView;
        this.firstSection = settingsBinding;
        this.secondSection = footerBinding;
        this.thirdSection = dashboardBinding;
        this.fourthSection = connectBinding;
    }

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
