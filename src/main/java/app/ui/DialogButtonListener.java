/*
 * Handles a dialog button in one of two ways. With value 0, it saves the chosen set under "apps"
 * in the "dashride" preferences and calls the done callback. With any other value, it records
 * permiso_depuracion as true in the "conector" preferences and starts the wireless ADB screen-off
 * setup with the given done and step callbacks.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import java.io.Serializable;
import java.util.Set;

import app.connector.WirelessAdbHelper;

/**
 * Merged dialog button listener; value picks the case. MaintActivity's "Lo hice hoy" (1) stands in
 * app.ui.MaintDoneListener.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int value;
    public final Activity activity;
    public final Object first;
    public final Object second;

    public DialogButtonListener(Activity activity, Object first, Serializable second, int i) {
        this.value = i;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object second = this.second;
        Object first = this.first;
        Activity activity = this.activity;
        switch (this.value) {
            case 0:
                Context context = (g.k_2) activity;
                J1.k_2.e(context, "$activity");
                Set set = (Set) first;
                J1.k_2.e(set, "$selected");
                I1.a_2 onDone = (I1.a_2) second;
                J1.k_2.e(onDone, "$onDone");
                // apply() writes to disk asynchronously, so onDone runs at once, while readers in
                // the same process already see the new set in memory.
                context.getSharedPreferences("dashride", 0).edit().putStringSet("apps", set).apply();
                onDone.a();
                return;
            default:
                J1.k_2.e(activity, "$a");
                Runnable runnable = (Runnable) first;
                J1.k_2.e(runnable, "$done");
                I1.l_2 step = (I1.l_2) second;
                J1.k_2.e(step, "$step");
                // The flag is stored before the setup starts, so it stays true even if the setup
                // later fails.
                activity.getSharedPreferences("conector", 0).edit().putBoolean("permiso_depuracion", true).apply();
                // first and second are cast to the callback types here, so a listener built with
                // other objects throws ClassCastException only when the button is clicked.
                WirelessAdbHelper.startScreenOffSetup(activity, (DoneRunnable) runnable, (StepCallback) step);
                return;
        }
    }
}
