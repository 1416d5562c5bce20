package app.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenvanor.dashride.ui.FuelActivity;

import app.trip.FuelFill;
import app.trip.VehicleStore;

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
    public final g.h dialog;

    public SaveFuelClickListener(EditText gallonsInput, EditText odometerInput, FuelActivity activity, EditText priceInput, CheckBox fullTankCheck, g.h dialog) {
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
        Float gs = R1.o_2.p0(R1.q_2.t0(gal.getText().toString(), ',', '.'));
        String os = R1.q_2.u0(R1.q_2.u0(odo.getText().toString(), ",", ""), ".", "");
        Float km = R1.o_2.p0(os);
        // Gallons must be greater than 0 and at most 10; the odometer only needs to be greater
        // than 0.
        if ((gs == null) || (gs <= 0) || (gs > 10)) {
            gal.setError("Escribe los galones, por ejemplo 2.5");
            return;
        }
        if ((km == null) || (km <= 0)) {
            odo.setError("Escribe el kilometraje");
            return;
        }
        // A duplicate is rejected only when both the stored fill and the new one are full tanks
        // with exactly equal odometer. Partial fills may repeat a reading.
        for (FuelFill f : VehicleStore.loadTrips(a)) {
            if ((f.odometer >= km) && (f.fullTank && full.isChecked())) {
                if (f.odometer == km) {
                    odo.setError("Ya hay una tanqueada con ese kilometraje");
                    return;
                }
            }
        }
        Float pr = R1.o_2.p0(R1.q_2.u0(R1.q_2.u0(price.getText().toString(), ".", ""), ",", ""));
        // The new fill is stamped with the save time, not with a date entered by the user.
        VehicleStore.saveTrips(a, w1.g_2.S(VehicleStore.loadTrips(a), new FuelFill(System.currentTimeMillis(), km, gs, pr, full.isChecked())));
        dialog.dismiss();
        a.render();
    }
}
