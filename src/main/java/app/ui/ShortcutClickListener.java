/*
 * Click listener for the dashboard shortcuts, chosen by kind. Kinds 0, 1 and 2 open the fuel,
 * rides and maintenance screens. Any other kind opens a map at the motorbike's last saved
 * position. Each branch uses the binder's activity as its context.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.trip.FuelSnapshot;
import app.trip.VehicleStore;

import com.fenvanor.dashride.ui.FuelActivity;
import com.fenvanor.dashride.ui.MaintActivity;
import com.fenvanor.dashride.ui.RidesActivity;

/** Atajos del tablero: combustible, viajes, mantenimiento y ubicación de la moto. */
public final class ShortcutClickListener implements View.OnClickListener {
    public final int kind;
    public final DashboardBinder binder;

    public ShortcutClickListener(DashboardBinder binder, int kind) {
        this.kind = kind;
        this.binder = binder;
    }

    @Override
    public final void onClick(View v) {
        DashboardBinder binder = this.binder;
        // Kinds above 2, and negative ones, all take the map branch.
        switch (kind) {
            case 0:
                J1.k_2.e(binder, "this$0");
                Context context = binder.activity;
                context.startActivity(new Intent(context, FuelActivity.class));
                break;
            case 1:
                J1.k_2.e(binder, "this$0");
                Context context2 = binder.activity;
                context2.startActivity(new Intent(context2, RidesActivity.class));
                break;
            case 2:
                J1.k_2.e(binder, "this$0");
                Context context3 = binder.activity;
                context3.startActivity(new Intent(context3, MaintActivity.class));
                break;
            default:
                J1.k_2.e(binder, "this$0");
                Context context4 = binder.activity;
                // If there is no snapshot, or either coordinate is null, the click does nothing.
                FuelSnapshot snap = VehicleStore.loadSnapshot(context4);
                // Abre el mapa en la última posición guardada de la moto.
                if (snap != null && snap.latitude != null && snap.longitude != null) {
                    double lat = snap.latitude.doubleValue();
                    double lon = snap.longitude.doubleValue();
                    try {
                        // Example: latitude 4.6 and longitude -74.08 give
                        // "geo:4.6,-74.08?q=4.6,-74.08(Mi moto)". The query repeats the point,
                        // with the text in parentheses as its label.
                        context4.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon + "(Mi moto)")));
                    } catch (Throwable th) {
                        // A failure, such as no app handling geo URIs, is passed to d1.b_2.n
                        // instead of leaving the click handler.
                        d1.b_2.n(th);
                    }
                }
                break;
        }
    }

}
