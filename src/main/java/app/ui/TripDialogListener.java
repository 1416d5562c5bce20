/*
 * Deletes a fuel fill or renames a ride, chosen by type. Each case reads the stored list, builds a
 * new list and saves it whole, then refreshes the screen. Any other type does nothing.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.fenvanor.dashride.ui.FuelActivity;
import com.fenvanor.dashride.ui.RideDetailActivity;

import java.util.ArrayList;
import java.util.List;

import app.trip.FuelFill;
import app.trip.Ride;
import app.trip.VehicleStore;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Dialog buttons of the trip records: a fuel fill's delete (3) and a ride's new name (5), the cases
 * of the merged dialog listener app.ui.DialogActionListener moved out of it.
 */
public final class TripDialogListener implements DialogInterface.OnClickListener {

    /**
     * Picks the case. Each case casts host and data to its own types (FuelActivity and FuelFill
     * for 3, RideDetailActivity and EditText for 5), so a mismatched pair throws
     * ClassCastException.
     */
    public final int type;
    public final Object host;
    public final Object data;

    public TripDialogListener(Object host, int type, Object data) {
        this.type = type;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface d, int b) {
        switch (this.type) {
            case 3: {
                FuelActivity a = (FuelActivity) host;
                FuelFill f = (FuelFill) data;
                ArrayList<FuelFill> kept = null;
                kept = new ArrayList<>();
                for (FuelFill t : VehicleStore.loadTrips(a)) {
                    // Removal goes by equals, so every saved fill equal to f is dropped, not only
                    // the first.
                    if (!t.equals(f)) kept.add(t);
                }
                VehicleStore.saveTrips(a, kept);
                a.render();
                break;
            }
            case 5: {
                RideDetailActivity a = (RideDetailActivity) host;
                EditText e = (EditText) data;
                Ride ride = a.ride;
                String name = StringsKt.trim((CharSequence) e.getText().toString()).toString();
                // Load, rewrite and save run under one lock on VehicleStore.INSTANCE, so other
                // code locking the same object cannot save between this load and save.
                synchronized (VehicleStore.INSTANCE) {
                    List<Ride> rides = VehicleStore.loadTripRecords(a);
                    ArrayList<Ride> renamed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(rides, 10));
                    for (Ride r : rides) {
                        if (r.id == ride.id) {
                            // The match is by id. The copy keeps every field but the name, and the
                            // other records keep their order.
                            r = new Ride(r.id, r.end, name, r.km, r.movingSeconds, r.vmax, r.vmaxLat,
                                    r.vmaxLon, r.rpmMax, r.gasIni, r.gasFin, r.odoIni, r.odoFin);
                        }
                        renamed.add(r);
                    }
                    VehicleStore.saveTripRecords(a, renamed);
                }
                // Recreating the activity rebuilds its screen after the save.
                a.recreate();
                break;
            }
            default:
                break;
        }
    }
}
