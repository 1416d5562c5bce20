/*
 * Click handlers for the main screen's menu controls, all acting on a MainScreenController and on
 * the shared static state in BikeConnection. Most branches read BikeConnection.stateRef or
 * flagStateRef, change state or send a command, and then either start another activity or redraw
 * through updateState. The mirroring branch passes RefreshRunnable kind 0 and MultiCaseLambda kind
 * 0 to WirelessAdbHelper.startScreenOffSetup; these re-enable the mirror button and write text
 * onto it.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.fenvanor.dashride.ui.AndroidAutoActivity;
import com.fenvanor.dashride.ui.RemoteControlActivity;

import app.bike.BikeConnection;
import app.bike.BikeConnection2;
import app.bike.BikeState;
import app.bike.StopOrResetTask;
import app.connector.WirelessAdbHelper;
import app.dashride.util.DashRideUtils;
import app.util.concurrent.AtomicState;
import kotlin.jvm.internal.Intrinsics;

// Menu actions: 0 Android Auto screen, 1 mirroring, 2 dash or remote control, 3 setting switch, others a test notification.
public final class MenuClickListener implements View.OnClickListener {

    public final int reifiedKind;
    public final MainScreenController screen;

    public MenuClickListener(MainScreenController screen, int reifiedKind) {
        this.reifiedKind = reifiedKind;
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        switch (reifiedKind) {
            case 0: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                Context context = this$0.activity;
                context.startActivity(new Intent(context, AndroidAutoActivity.class));
                return;
            }
            case 1: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                AtomicState stateRef = BikeConnection.stateRef;
                // If mirroring is already running, the same button stops the session instead of
                // starting setup again.
                if (((BikeState) stateRef.get()).mirroring) {
                    bikeConnection.stopSession();
                    return;
                }
                // The button stays disabled with a preparing label until RefreshRunnable kind 0
                // enables it again. MultiCaseLambda kind 0 replaces the label with any string
                // passed back.
                this$0.mainBinding.mirrorButton.setEnabled(false);
                this$0.mainBinding.mirrorButton.setText("Preparando…");
                WirelessAdbHelper.startScreenOffSetup(this$0.activity, new RefreshRunnable(this$0, 0), new MultiCaseLambda(0, this$0));
                return;
            }
            case 2: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                // A true flag means output was switched to the phone, as
                // ToggleDashLongClickListener does. This tap switches back by clearing the flag,
                // sending DASH and redrawing. A false flag opens RemoteControlActivity instead.
                if (((Boolean) BikeConnection.flagStateRef.get()).booleanValue()) {
                    AtomicState flagState = BikeConnection.flagState;
                    flagState.getClass();
                    flagState.set(null, Boolean.FALSE);
                    BikeConnection.sendCommand("DASH");
                    this$0.updateState((BikeState) BikeConnection.stateRef.get());
                    return;
                }
                Context context = this$0.activity;
                context.startActivity(new Intent(context, RemoteControlActivity.class));
                return;
            }
            case 3: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                // The switch has already toggled by the time onClick runs, so its current checked
                // value is what gets stored and sent.
                boolean checked = this$0.mainBinding.settingSwitch.isChecked();
                AtomicState state = BikeConnection.state;
                Object current;
                // Retry until the copied state with the new flag is stored atomically
                do {
                    current = state.get();
                } while (!state.compareAndSet(current, BikeState.copy((BikeState) current, null, false, false, checked, null, null, null, null, false, null, 0.0f, null, null, null, false, null, null, false, null, 524279)));
                BikeConnection2 connection = BikeConnection.connection;
                // Without an open connection, the new value is only kept in BikeConnection.state.
                // Otherwise a StopOrResetTask carrying it and the connection goes to startThread.
                if (connection != null) {
                    DashRideUtils.startThread(false, null, new StopOrResetTask(checked, connection), 31);
                    return;
                }
                return;
            }
            default: {
                MainScreenController this$0 = screen;
                Intrinsics.checkNotNullParameter(this$0, "this$0");
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                // sendNotification's boolean picks the toast text: true reports it was sent to the
                // dash, false asks to connect to the bike first. Duration 0 is Toast.LENGTH_SHORT.
                String message = BikeConnection.sendNotification("com.whatsapp", "DashRide", "Notificación de prueba") ? "Enviada al tablero" : "Primero conecta con la moto";
                Toast.makeText(this$0.activity, message, 0).show();
                return;
            }
        }
    }

}
