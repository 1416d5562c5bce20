/*
 * Reacts to the app picker dialog closing without a choice. When picked.a is still false, it calls
 * BikeConnection.markStopped and then runs done. Mode 0 and non-zero modes behave the same. Each
 * listener only reads the holder it shares with its AppPickerListener.
 */
package app.connector;

import app.ui.RefreshRunnable;

import android.content.DialogInterface;

import app.bike.BikeConnection;
import J1.Intrinsics;

public final class PickerDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final J1.n_2 picked;
    public final Runnable done;

    public PickerDismissListener(J1.n_2 picked, RefreshRunnable done, int mode) {
        this.mode = mode;
        this.picked = picked;
        this.done = done;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        if (this.mode != 0) {
            J1.n_2 picked = this.picked;
            Intrinsics.checkNotNullParameter(picked, "$picked");
            Runnable done = this.done;
            Intrinsics.checkNotNullParameter(done, "$done");
            // A tap in the list sets the flag before the dialog closes, so a dismissal after a
            // pick returns without stopping.
            if (!picked.a) {
                BikeConnection.markStopped();
                done.run();
                return;
            }
            return;
        }
        J1.n_2 picked2 = this.picked;
        Intrinsics.checkNotNullParameter(picked2, "$picked");
        Runnable done2 = this.done;
        Intrinsics.checkNotNullParameter(done2, "$done");
        if (!picked2.a) {
            BikeConnection.markStopped();
            done2.run();
        }
    }
}
