/*
 * Sends a click to one of three actions chosen by kind. Kind 0 runs a lights-panel task once
 * Bluetooth permissions pass. Kind 1 starts a QR scan when no network configuration is saved, and
 * otherwise starts or stops the bike session. Kind 2 passes a place to the ride adapter's item
 * callback. host and arg are cast only inside the branch for their kind. Any other kind falls
 * through the switch and does nothing.
 */
package app.ui;

import android.view.View;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.dashride.util.DashRideUtils;
import app.device.BikeDevice;
import app.geocoding.Place;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One click listener class for several screens. kind decides how host and arg are cast, so a
 * mismatched pair fails with ClassCastException. The connector test (the default case) stands in
 * ui.ButtonClickListener, the ride card of RidesActivity (3) in app.ui.RideClickListener.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final Object arg;
    public final Object host;
    public final int kind;

    public ClickDispatcher(Object obj, int i, Object obj2) {
        this.kind = i;
        this.host = obj;
        this.arg = obj2;
    }

    @Override
    public final void onClick(View view) {
        LightsPanel lightsPanel;
        switch (this.kind) {
            case 0:
                lightsPanel = (LightsPanel) this.host;
                Function0 task = (Function0) this.arg;
                Intrinsics.checkNotNullParameter(lightsPanel, "this$0");
                Intrinsics.checkNotNullParameter(task, "$on");
                // The task runs only when requestBluetoothPermissions returns true; on false the
                // click is dropped, not queued, so the user must tap again.
                if (lightsPanel.requestBluetoothPermissions()) {
                    task.invoke();
                    return;
                }
                return;
            case 1:
                DashboardBinder dashboardBinder = (DashboardBinder) this.host;
                Function0 task2 = (Function0) this.arg;
                Intrinsics.checkNotNullParameter(dashboardBinder, "this$0");
                Intrinsics.checkNotNullParameter(task2, "$scanQr");
                int i2 = BikeDevice.DEFAULT_VALUE;
                // A null configuration sends the user to the QR scan first; only when a
                // configuration exists does the button control the session.
                if (DashRideUtils.loadNetworkConfig(dashboardBinder.activity) == null) {
                    task2.invoke();
                } else {
                    BikeConnection bikeConnection = BikeConnection.INSTANCE;
                    // The branch reads the wanted flag, not the live connection, so a session that
                    // is wanted but still connecting is stopped by the next tap.
                    if (((BikeState) BikeConnection.stateRef.c()).wanted) {
                        BikeConnection.stopSession();
                    } else {
                        bikeConnection.startSession();
                    }
                }
                return;
            case 2:
                RideAdapter rideAdapter = (RideAdapter) this.host;
                Intrinsics.checkNotNullParameter(rideAdapter, "this$0");
                Place place = (Place) this.arg;
                Intrinsics.checkNotNullParameter(place, "$p");
                // arg is the place bound to this row when the listener was made, so each row
                // reports its own place.
                rideAdapter.onItemClick.invoke(place);
                return;
        }
    }
}
