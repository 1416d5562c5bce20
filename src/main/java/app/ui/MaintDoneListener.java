/*
 * Marks a maintenance task as done when the confirmation button is pressed. The activity's item is
 * copied with its last-service odometer replaced by the value in second, saved through
 * VehicleStore, and then the screen is redrawn.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenvanor.dashride.ui.MaintActivity;

import java.io.Serializable;

import app.trip.MaintenanceItem;
import app.trip.VehicleStore;
import kotlin.jvm.internal.Intrinsics;

/**
 * "Sí, anotar" of MaintActivity's "Lo hice hoy" confirmation: the case (1) of the merged dialog
 * listener app.ui.DialogButtonListener, moved out of it.
 */
public final class MaintDoneListener implements DialogInterface.OnClickListener {

    public final int value;
    public final Activity activity;
    public final Object first;
    public final Object second;

    public MaintDoneListener(Activity activity, Object first, Serializable second, int i) {
        this.value = i;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MaintActivity maintActivity = (MaintActivity) activity;
        Intrinsics.checkNotNullParameter(maintActivity, "this$0");
        MaintenanceItem item = (MaintenanceItem) first;
        Intrinsics.checkNotNullParameter(item, "$m");
        // Mask 7 keeps id, name and interval from the item, so the 0 passed is ignored, and takes
        // last from second. For example, an item with interval 3000 and last 12000 keeps interval
        // 3000 and gets second as last.
        VehicleStore.INSTANCE.updateMaintenance(maintActivity, MaintenanceItem.copy(item, 0, (Float) second, 7));
        maintActivity.render();
    }
}
