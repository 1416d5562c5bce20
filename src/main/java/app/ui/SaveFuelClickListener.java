/*
 * Validates and saves a fuel fill when the dialog's save button is clicked. It parses the text
 * fields and marks the first bad field with setError, returning with the dialog still open.
 * Otherwise it appends a new FuelFill to the list held in VehicleStore, dismisses the dialog and
 * re-renders the activity.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.fenvanor.dashride.ui.FuelActivity;

import java.util.ArrayList;

import app.trip.FuelFill;
import app.trip.VehicleStore;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

/**
 * Click del botón "Guardar" del diálogo de tanqueada. Valida galones y
 * kilometraje (al kilometraje se le quitan puntos y comas) y rechaza una
 * tanqueada full con el mismo kilometraje que otra full.
 */
public final class SaveFuelClickListener implements View.OnClickListener {

    public final EditText gallonsInput;
    public final EditText odometerInput;
    public final FuelActivity activity;
    public final EditText priceInput;
    public final CheckBox fullTankCheck;
    public final AlertDialog dialog;

    public SaveFuelClickListener(EditText gallonsInput, EditText odometerInput, FuelActivity activity, EditText priceInput, CheckBox fullTankCheck, AlertDialog dialog) {
        this.gallonsInput = gallonsInput;
        this.odometerInput = odometerInput;
        this.activity = activity;
        this.priceInput = priceInput;
        this.fullTankCheck = fullTankCheck;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        EditText gal = gallonsInput;
        EditText odo = odometerInput;
        FuelActivity a = activity;
        EditText price = priceInput;
        CheckBox full = fullTankCheck;
        // A decimal comma is accepted, so 2,5 becomes 2.5.
        Float gs = StringsKt.toFloatOrNull(StringsKt.replace(gal.getText().toString(), ',', '.', false));
        // Every comma and dot is removed, so 12.345 and 12,345 both read as 12345.
        String os = StringsKt.replace(StringsKt.replace(odo.getText().toString(), ",", "", false), ".", "", false);
        Float km = StringsKt.toFloatOrNull(os);
        // Gallons must lie in (0, 10]; zero, negatives, values above 10 and unparseable text are
        // all rejected.
        if ((gs == null) || (gs <= 0) || (gs > 10)) {
            gal.setError("Escribe los galones, por ejemplo 2.5");
            return;
        }
        if ((km == null) || (km <= 0)) {
            odo.setError("Escribe el kilometraje");
            return;
        }
        // A clash needs both the new fill and a stored fill to be full, with exactly equal
        // odometer values; partial fills may repeat a reading.
        for (FuelFill f : VehicleStore.loadTrips(a)) {
            if ((f.odometer >= km) && (f.full && full.isChecked())) {
                if (f.odometer == km) {
                    odo.setError("Ya hay una tanqueada con ese kilometraje");
                    return;
                }
            }
        }
        // The price is optional. With separators stripped, 12.500 becomes 12500, and empty or
        // unparseable text stores null.
        Float pr = StringsKt.toFloatOrNull(StringsKt.replace(StringsKt.replace(price.getText().toString(), ".", "", false), ",", "", false));
        // The stored list is loaded again, and the new fill, stamped with the current time, is
        // appended at the end.
        VehicleStore.saveTrips(a, (ArrayList<FuelFill>) CollectionsKt.plus(VehicleStore.loadTrips(a), new FuelFill(System.currentTimeMillis(), km, gs, pr, full.isChecked())));
        dialog.dismiss();
        a.render();
    }
}
