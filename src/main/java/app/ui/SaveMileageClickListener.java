/*
 * Click handler for a maintenance edit dialog. It parses the last-done km and interval fields,
 * rejects a bad interval with an error on its field, and otherwise stores a copy of the item
 * through VehicleStore. Only after the store update does it close the dialog and re-render
 * MaintActivity.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.fenvanor.dashride.ui.MaintActivity;

import androidx.appcompat.app.AlertDialog;

import app.trip.MaintenanceItem;
import app.trip.VehicleStore;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Saves the edited maintenance entry; the interval must be at least 100 km.
public final class SaveMileageClickListener implements View.OnClickListener {

    public final EditText lastField;
    public final EditText everyField;
    public final MaintActivity activity;
    public final MaintenanceItem maintenance;
    public final AlertDialog dialog;

    public SaveMileageClickListener(EditText lastField, EditText everyField, MaintActivity activity, MaintenanceItem maintenance, AlertDialog dialog) {
        this.lastField = lastField;
        this.everyField = everyField;
        this.activity = activity;
        this.maintenance = maintenance;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        EditText last = lastField;
        Intrinsics.checkNotNullParameter(last, "$last");
        EditText every = everyField;
        Intrinsics.checkNotNullParameter(every, "$every");
        MaintActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        MaintenanceItem m = maintenance;
        Intrinsics.checkNotNullParameter(m, "$m");
        String text = last.getText().toString();
        // Dots and commas are removed as thousands separators before parsing, so 12.500 and 12,500
        // both give 12500, but a decimal mark is lost too: 12,5 gives 125. Empty or non-numeric
        // text gives null, which is saved as is.
        Float lastKm = StringsKt.toFloatOrNull(StringsKt.replace(StringsKt.replace(text, ".", "", false), ",", "", false));
        Integer interval = StringsKt.toIntOrNull(StringsKt.replace(StringsKt.replace(every.getText().toString(), ".", "", false), ",", "", false));
        // A missing or non-numeric interval, or one below 100 such as 50, keeps the dialog open.
        // 3.000 parses to 3000 and passes.
        if (interval == null || interval.intValue() < 100) {
            every.setError("Escribe los km, por ejemplo 3000");
            return;
        }
        VehicleStore.INSTANCE.updateMaintenance(this$0, MaintenanceItem.copy(m, interval, lastKm, 3));
        dialog.dismiss();
        // render runs after the store update, so the screen is redrawn from the saved values.
        this$0.render();
    }

}
