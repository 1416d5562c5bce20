/*
 * Long-press handler that is the counterpart of MenuClickListener kind 2: it sets BikeConnection's
 * flag to true and sends PHONE, where that tap clears the flag and sends DASH. The screen is then
 * redrawn from the current stateRef snapshot.
 */
package app.ui;

import android.view.View;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.util.concurrent.AtomicState;
import kotlin.jvm.internal.Intrinsics;

// Long press switches the output to the phone when it is currently on the dash.
public final class ToggleDashLongClickListener implements View.OnLongClickListener {

    public final MainScreenController screen;

    public ToggleDashLongClickListener(MainScreenController screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainScreenController this$0 = screen;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        BikeConnection bikeConnection = BikeConnection.INSTANCE;
        // Nothing happens unless mirroring is active and the flag is still false, so repeated long
        // presses send PHONE only once until the flag is cleared.
        if (BikeConnection.isMirroring()) {
            if (!((Boolean) BikeConnection.flagStateRef.get()).booleanValue()) {
                AtomicState flagState = BikeConnection.flagState;
                flagState.getClass();
                flagState.set(null, Boolean.TRUE);
                BikeConnection.sendCommand("PHONE");
                this$0.updateState((BikeState) BikeConnection.stateRef.get());
            }
        }
        // Returning true consumes the long press in every case, even when nothing was sent, so no
        // click follows it.
        return true;
    }

}
