package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.MainActivity;

import app.bike.Effect;
import app.bike.LightController;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog button listener shared by several screens. kind picks the action and the type target must
 * have, so a mismatched pair fails with ClassCastException. The connector's rebind (kind 4, the
 * default) stands in app.connector.RebindDialogListener, the ride delete (3) in
 * app.ui.RideDeleteListener.
 */
public final class ActionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ActionDialogListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            // The Android Auto setup dialog's «Ya lo hice» (0) stands in app.ui.SetupDoneListener.
            // which is used directly as an index into LightController.effects. The dialog items
            // must therefore follow that list's order.
            case 1: {
                LightsPanel lightsPanel = (LightsPanel) this.target;
                Intrinsics.checkNotNullParameter(lightsPanel, "this$0");
                // Seven-slot command whose slot 2 carries the chosen effect code.
                int[] iArr = new int[7];
                iArr[0] = 0;
                iArr[1] = 3;
                int code = iArr[2] = ((Effect) LightController.effects.get(which)).code;
                iArr[3] = 3;
                iArr[4] = 0;
                iArr[5] = 0;
                iArr[6] = 0;
                Context context = lightsPanel.activity;
                Intrinsics.checkNotNullParameter(context, "ctx");
                SharedPreferences.Editor edit = context.getSharedPreferences("luces", 0).edit();
                Intrinsics.checkNotNullExpressionValue(edit, "edit(...)");
                // The on-state and effect are saved before the command is sent. The panel's
                // current speed is resent right after the effect.
                SharedPreferences.Editor putInt = edit.putBoolean("on", true).putInt("efecto", code);
                Intrinsics.checkNotNullExpressionValue(putInt, "putInt(...)");
                putInt.apply();
                LightController.sendCommand(context, LightController.buildCommand(iArr));
                LightController.setSpeed(context, lightsPanel.effectSpeed);
                lightsPanel.updateStatus();
                return;
            }
            case 2: {
                int i = MainActivity.DEFAULT_VALUE;
                Context context = (MainActivity) this.target;
                Intrinsics.checkNotNullParameter(context, "this$0");
                try {
                    // Asks for the battery-optimisation exemption. If the settings screen cannot
                    // be launched, the Throwable goes to d1.b_2.n instead of escaping the click.
                    context.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                            Uri.parse("package:" + context.getPackageName())));
                } catch (Throwable th) {
                    d1.b_2.n(th);
                }
                return;
            }
        }
    }
}
