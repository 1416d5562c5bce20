/*
 * Handles a click on the map settings panel. It saves a newly constructed MapSettings through the
 * owning activity, then rebinds the settings screen with that same object.
 */
package app.ui;

import android.view.View;

import app.compat.SettingsScreen;
import app.map.grab.MapSettings;
import com.fenvanor.dashride.ui.MainActivity;
import kotlin.jvm.internal.Ref;

public final class MarginPanelClickListener implements View.OnClickListener {
    public final SettingsScreen screen;
    /**
     * The flag holder, margins array and labels are held by reference, so bindSettings works on
     * the same objects that the creator of this listener still holds.
     */
    public final Ref.BooleanRef updating;
    public final int[] margins;
    public final String[] textLabels;

    public MarginPanelClickListener(SettingsScreen settingsScreen, Ref.BooleanRef booleanRef, int[] iArr, String[] strArr) {
        this.screen = settingsScreen;
        this.updating = booleanRef;
        this.margins = iArr;
        this.textLabels = strArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsScreen settingsScreen = this.screen;
        Ref.BooleanRef booleanRef = this.updating;
        int[] iArr = this.margins;
        String[] strArr = this.textLabels;
        MapSettings mapSettings = new MapSettings();
        // The owner is cast to MainActivity, so this listener only works on a screen owned by that
        // activity.
        mapSettings.save((MainActivity) settingsScreen.owner);
        SettingsScreen.bindSettings(booleanRef, settingsScreen, iArr, strArr, mapSettings);
    }
}
