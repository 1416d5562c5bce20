package app.ui;

import android.view.View;
import android.widget.Button;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.dashride.util.DashRideUtils;
import app.device.BikeDevice;
import app.geocoding.Place;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * One click listener class for several screens. kind decides how host and arg are cast, so a
 * mismatched pair fails with ClassCastException. The ride card of RidesActivity (3) stands in
 * app.ui.RideClickListener.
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
                // The lights action runs only once Bluetooth permissions are granted. Otherwise
                // the click does nothing.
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
                // Without a saved network config the QR scan runs first. Once a config exists, the
                // button toggles the bike session based on whether one is currently wanted.
                if (DashRideUtils.loadNetworkConfig(dashboardBinder.activity) == null) {
                    task2.invoke();
                } else {
                    BikeConnection bikeConnection = BikeConnection.INSTANCE;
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
                rideAdapter.onItemClick.invoke(place);
                return;
            default:
                int i = ConnectorSetupActivity.DEFAULT_VALUE;
                Button button = (Button) this.host;
                Intrinsics.checkNotNullParameter(button, "$this_apply");
                ConnectorSetupActivity connectorSetupActivity = (ConnectorSetupActivity) this.arg;
                Intrinsics.checkNotNullParameter(connectorSetupActivity, "this$0");
                // The button is disabled and relabelled before the background test starts, so
                // further taps do nothing while it stays disabled.
                button.setEnabled(false);
                button.setText("Probando…");
                DashRideUtils.startThread(false, null, new BackgroundTask2(connectorSetupActivity, 2, button), 31);
                return;
        }
    }
}
