/*
 * Deletes the ride the detail screen shows. Its per-ride JSON file is removed, the ride index is
 * rewritten without any record sharing its id, and then the screen closes. The file and index
 * steps both run while holding the VehicleStore instance's lock.
 */
package app.ui;

import android.content.DialogInterface;

import com.fenvanor.dashride.ui.RideDetailActivity;

import java.io.File;
import java.util.ArrayList;

import app.trip.Ride;
import app.trip.VehicleStore;
import kotlin.jvm.internal.Intrinsics;

/**
 * "Borrar" of RideDetailActivity's delete confirmation: the case (3) of the merged dialog listener
 * app.ui.ActionDialogListener, moved out of it.
 */
public final class RideDeleteListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public RideDeleteListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        RideDetailActivity activity = (RideDetailActivity) this.target;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        VehicleStore store = VehicleStore.INSTANCE;
        Ride ride = activity.ride;
        if (ride == null) {
            Intrinsics.throwUninitializedPropertyAccessException("ride");
            throw null;
        }
        // Holding the store's lock stops this load, filter and save of the index from interleaving
        // with other code that synchronizes on the same instance.
        synchronized (store) {
            new File(VehicleStore.getRecordsDir(activity), ride.id + ".json").delete();
            Iterable records = VehicleStore.loadTripRecords(activity);
            ArrayList list = new ArrayList<>();
            for (Object record : records) {
                // Records are matched by id, which is the start time in ms, so every record with
                // that id is dropped.
                if (((Ride) record).id == ride.id) {
                    continue;
                }
                list.add(record);
            }
            VehicleStore.saveTripRecords(activity, list);
        }
        activity.finish();
    }
}
