package app.ui2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The other version's main-layout binding. R8 had merged it into FormBinding; its constructor
 * stands here as it stood there. It needs that version's main screen (FooterBinding,
 * ConnectBinding, DashboardBinding with the hud views), which is not here.
 */
public final class MainLayoutBinding {
    public final View container;
    public final Object firstSection;
    public final Object secondSection;
    public final Object thirdSection;
    public final Object fourthSection;
    public final View navBar;
    public final View actionPanel;
    public final TextView label;
    public final View overlay;

    public MainLayoutBinding(LinearLayout linearLayout, BottomNavigationView bottomNavigationView, LinearLayout panelLayout, View view, TextView textView, SettingsBinding settingsBinding, FooterBinding footerBinding, DashboardBinding dashboardBinding, ConnectBinding connectBinding) {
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
}
