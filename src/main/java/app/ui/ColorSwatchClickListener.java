/*
 * Applies the swatch's fixed color on tap. Once Bluetooth permissions pass, it sends the color
 * through LightController, moves the panel's color picker to the same color and refreshes the
 * status. If permissions fail, nothing changes.
 */
package app.ui;

import android.view.View;

import java.util.List;

import app.bike.LightController;
import kotlin.jvm.internal.Intrinsics;

public final class ColorSwatchClickListener implements View.OnClickListener {
    public final LightsPanel owner;
    public final int color;

    public ColorSwatchClickListener(LightsPanel lightsPanel, int i) {
        this.owner = lightsPanel;
        this.color = i;
    }

    @Override
    public final void onClick(View view) {
        LightsPanel panel = this.owner;
        Intrinsics.checkNotNullParameter(panel, "this$0");
        if (panel.requestBluetoothPermissions()) {
            List deviceNames = LightController.deviceNames;
            LightController.setColor(panel.activity, this.color);
            panel.colorPicker.setColor(this.color);
            panel.updateStatus();
        }
    }
}
