/*
 * One-argument callback for the lights panel whose meaning depends on kind. Kind 0 takes a string
 * and posts it to the UI thread inside a DispatchRunnable2. Any other kind takes a number and
 * applies it as the light color once Bluetooth permissions pass. Both branches return Unit.
 */
package app.ui;

import java.util.List;

import app.bike.LightController;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class IntValueCallback extends Lambda implements Function1 {
    public final int kind;
    public final LightsPanel owner;

    public IntValueCallback(LightsPanel lightsPanel, int i) {
        super(1);
        this.kind = i;
        this.owner = lightsPanel;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.kind;
        Unit unit = Unit.INSTANCE;
        LightsPanel lightsPanel = this.owner;
        switch (i) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "s");
                // runOnUiThread lets this callback be called from any thread; the string is handed
                // on unchanged.
                lightsPanel.activity.runOnUiThread(new DispatchRunnable2(lightsPanel, 1, str));
                break;
            default:
                // Any Number is accepted; a long or double is truncated by intValue().
                int intValue = ((Number) obj).intValue();
                if (lightsPanel.requestBluetoothPermissions()) {
                    List deviceNames = LightController.deviceNames;
                    LightController.setColor(lightsPanel.activity, intValue);
                    lightsPanel.updateStatus();
                    break;
                }
                break;
        }
        return unit;
    }
}
