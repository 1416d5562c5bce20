/*
 * Handles slider events, choosing behavior by kind. validateSlider only null-checks the slider,
 * whatever the kind. onSliderValueChanged does one of three things: kind 0 stores and sends the
 * effect speed, kind 1 saves the brightness and sends it as a seven-slot command, and other kinds
 * run target as a Function0. target must be a LightsPanel for kinds 0 and 1 and a Function0 for
 * the rest, otherwise the cast throws.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.material.slider.Slider;

import java.util.List;

import app.bike.LightController;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class SliderChangeListener {
    public final int kind;
    public final Object target;

    public SliderChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Apart from the null check, this has no effect for any kind.
     */
    public final void validateSlider(Object obj) {
        int i = this.kind;
        Slider slider = (Slider) obj;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(slider, "s");
                return;
            case 1:
                Intrinsics.checkNotNullParameter(slider, "s");
                return;
            default:
                Intrinsics.checkNotNullParameter(slider, "slider");
                return;
        }
    }

    public final void onSliderValueChanged(Object obj) {
        int i = this.kind;
        Slider slider = (Slider) obj;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(slider, "s");
                // The cast drops the fraction, so a slider value of 37.9 becomes 37.
                int value = (int) slider.getValue();
                LightsPanel lightsPanel = (LightsPanel) this.target;
                // The speed is stored on the panel before the permission check, so it is kept even
                // when sending fails; ActionDialogListener reads effectSpeed when it applies an
                // effect.
                lightsPanel.effectSpeed = value;
                if (lightsPanel.requestBluetoothPermissions()) {
                    List deviceNames = LightController.deviceNames;
                    LightController.setSpeed(lightsPanel.activity, lightsPanel.effectSpeed);
                    return;
                }
                return;
            case 1:
                Intrinsics.checkNotNullParameter(slider, "s");
                LightsPanel lightsPanel2 = (LightsPanel) this.target;
                if (lightsPanel2.requestBluetoothPermissions()) {
                    List deviceNames2 = LightController.deviceNames;
                    // The command has seven slots. Slot 1 is 1 here, where the effect command in
                    // ActionDialogListener uses 3, and slots 3 to 6 stay zero.
                    int[] iArr = new int[7];
                    iArr[0] = 0;
                    iArr[1] = 1;
                    int value2 = (int) slider.getValue();
                    Context context = lightsPanel2.activity;
                    Intrinsics.checkNotNullParameter(context, "ctx");
                    SharedPreferences.Editor edit = context.getSharedPreferences("luces", 0).edit();
                    Intrinsics.checkNotNullExpressionValue(edit, "edit(...)");
                    // The preference gets the raw slider value, while slot 2 gets that value
                    // passed through i2.d_2.m with the bounds 0 and 100.
                    SharedPreferences.Editor putInt = edit.putInt("brillo", value2);
                    Intrinsics.checkNotNullExpressionValue(putInt, "putInt(...)");
                    putInt.apply();
                    iArr[2] = i2.d_2.m(value2, 0, 100);
                    iArr[3] = 0;
                    iArr[4] = 0;
                    iArr[5] = 0;
                    iArr[6] = 0;
                    LightController.sendCommand(context, LightController.buildCommand(iArr));
                    lightsPanel2.updateStatus();
                    return;
                }
                return;
            // The slider value is ignored here; only the task runs.
            default:
                Intrinsics.checkNotNullParameter(slider, "slider");
                ((Function0) this.target).invoke();
                return;
        }
    }
}
