/*
 * Long-pressing a fuel fill opens a confirmation dialog showing its gallons and date. Confirming
 * passes the fill to TripDialogListener with type 3, and cancelling just closes the dialog.
 */
package app.ui;

import android.view.View;

import com.fenvanor.dashride.ui.FuelActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import app.trip.FuelFill;
import app.util.Formats;

/**
 * Pulsación larga sobre una tanqueada: pide confirmación para borrarla.
 */
public final class FuelLongClickListener implements View.OnLongClickListener {

    public final FuelActivity fuelActivity;
    public final FuelFill entry;

    public FuelLongClickListener(FuelActivity fuelActivity, FuelFill entry) {
        this.fuelActivity = fuelActivity;
        this.entry = entry;
    }

    @Override
    public final boolean onLongClick(View v) {
        FuelActivity a = fuelActivity;
        FuelFill f = entry;
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
        b.setTitle("¿Borrar esta tanqueada?");
        Locale locale = ViewBuilder.locale;
        // Gallons are shown to two decimals, followed by the fill's time formatted with the d MMM
        // yyyy pattern.
        b.setMessage(Formats.formatDecimal(f.gallons, 2) + " gal, " + Formats.formatDate(f.time, "d MMM yyyy"));
        b.setPositiveButton("Borrar", new TripDialogListener(a, 3, f));
        b.setNegativeButton("Cancelar", null);
        b.show();
        // Returning true consumes the long press, so no ordinary click fires after it.
        return true;
    }
}
