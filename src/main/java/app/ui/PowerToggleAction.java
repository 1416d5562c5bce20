/*
 * No-argument action that turns the lights on for kind 0 and off for any other kind, each through
 * LightController.setPower followed by a status refresh. It does not call
 * requestBluetoothPermissions itself, unlike the color and slider handlers.
 */
package app.ui;

import java.util.List;

import app.bike.LightController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class PowerToggleAction extends Lambda implements Function0 {
    public final int kind;
    public final LightsPanel owner;

    public PowerToggleAction(LightsPanel lightsPanel, int i) {
        super(0);
        this.kind = i;
        this.owner = lightsPanel;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        LightsPanel lightsPanel = this.owner;
        switch (i) {
            case 0:
                List deviceNames = LightController.deviceNames;
                LightController.setPower(lightsPanel.activity, true);
                lightsPanel.updateStatus();
                break;
            // Every kind except 0 switches the lights off, so an unexpected kind powers them down
            // rather than up.
            default:
                List deviceNames2 = LightController.deviceNames;
                LightController.setPower(lightsPanel.activity, false);
                lightsPanel.updateStatus();
                break;
        }
        return unit;
    }
}
