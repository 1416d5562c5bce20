/*
 * Handles switch changes by kind. Kind 0 saves the new checked state as the "auto" flag in the
 * "luces" preferences. Any other kind forwards the event, with the same button and state, to the
 * listener held in the Chip's i_2 field. Nothing here sends a command to the lights.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;

import java.util.List;

import app.bike.LightController;
import kotlin.jvm.internal.Intrinsics;

public final class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object target;

    public SwitchChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.kind) {
            case 0:
                // Only the flag is persisted; the panel status is not refreshed and no light
                // command is sent.
                LightsPanel lightsPanel = (LightsPanel) this.target;
                Intrinsics.checkNotNullParameter(lightsPanel, "this$0");
                List deviceNames = LightController.deviceNames;
                Context context = lightsPanel.activity;
                Intrinsics.checkNotNullParameter(context, "ctx");
                SharedPreferences.Editor edit = context.getSharedPreferences("luces", 0).edit();
                Intrinsics.checkNotNullExpressionValue(edit, "edit(...)");
                SharedPreferences.Editor putBoolean = edit.putBoolean("auto", z);
                Intrinsics.checkNotNullExpressionValue(putBoolean, "putBoolean(...)");
                putBoolean.apply();
                return;
            default:
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = ((Chip) this.target).i_2;
                // When no listener is set the change is ignored without error.
                if (onCheckedChangeListener != null) {
                    onCheckedChangeListener.onCheckedChanged(compoundButton, z);
                    return;
                }
                return;
        }
    }
}
