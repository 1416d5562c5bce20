/*
 * Closes a RemoteControlActivity in one of three ways chosen by action. 0 hands the app over to
 * the phone, 1 just finishes, and any other value stops the bike session first; each branch ends
 * with finish and returns Unit.
 */
package app.ui;

import android.app.Activity;
import android.widget.Toast;

import com.fenvanor.dashride.ui.RemoteControlActivity;

import app.bike.BikeConnection;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.flow.MutableStateFlow;

public final class ActivityFinisher extends Lambda implements Function0 {
    public final int action;
    public final RemoteControlActivity remoteControlActivity;

    public ActivityFinisher(RemoteControlActivity remoteControlActivity, int action) {
        super(0);
        this.action = action;
        this.remoteControlActivity = remoteControlActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        Activity activity = this.remoteControlActivity;
        switch (this.action) {
            case 0:
                {
                    Boolean handedOver = Boolean.TRUE;
                    MutableStateFlow<Boolean> appOnPhone = BikeConnection.pendingRef;
                    // pendingRef is set to true before the PHONE command goes out, and a long
                    // toast (duration 1) tells the rider to return the app to the dashboard from
                    // DashRide.
                    appOnPhone.setValue(handedOver);
                    BikeConnection.sendCommand("PHONE");
                    Toast.makeText(activity, "La app pas\u00f3 a tu celular. Cuando termines, abre DashRide y toca \u00abDevolver al tablero\u00bb.", 1).show();
                    activity.finish();
                    return unit;
                }
            case 1:
                activity.finish();
                return unit;
            default:
                BikeConnection.INSTANCE.stopSession();
                activity.finish();
                return unit;
        }
    }
}
