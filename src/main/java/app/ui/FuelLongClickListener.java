package app.ui;

import android.view.View;

import com.fenvanor.dashride.ui.FuelActivity;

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
        Q0.b_2 b = new Q0.b_2(a);
        g.d_2 j = (g.d_2) b.b;
        j.d = "¿Borrar esta tanqueada?";
        Locale locale = ViewBuilder.locale;
        // Shows the gallons with 2 decimals and the fill date as the dialog message.
        j.f = Formats.formatNumber(f.gallons, 2) + " gal, " + Formats.formatDate(f.timestamp, "d MMM yyyy");
        b.g("Borrar", new DialogActionListener(a, 3, f));
        b.f("Cancelar", null);
        b.d();
        return true;
    }
}
