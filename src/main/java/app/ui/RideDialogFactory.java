/*
 * Builds the ride detail dialogs as a no-argument function whose case is fixed by the action code.
 * Code 0 shows a rename dialog holding an edit field, and code 1 shows a delete confirmation. Any
 * other code returns a new ViewBuilder for the activity instead of showing anything. The dialog
 * cases return Unit and leave saving or deleting to the listeners on their positive buttons.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.trip.Ride;
import com.fenvanor.dashride.ui.RideDetailActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class RideDialogFactory extends Lambda<Object> implements Function0<Object> {
    public final int action;
    public final RideDetailActivity activity;

    public RideDialogFactory(RideDetailActivity rideDetailActivity, int i) {
        super(0);
        this.action = i;
        this.activity = rideDetailActivity;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        RideDetailActivity rideDetailActivity = this.activity;
        switch (this.action) {
            case 0: {
                // Rename dialog with the current ride name prefilled
                TextView view = new EditText(rideDetailActivity);
                Ride ride = rideDetailActivity.ride;
                // An unset ride throws UninitializedPropertyAccessException before any view is
                // shown.
                if (ride == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ride");
                    throw null;
                }
                view.setText(ride.name);
                view.setHint("Ej. Paseo a Guatap\u00e9");
                // 16385 is TYPE_CLASS_TEXT combined with the sentence-capitalization flag.
                view.setInputType(16385);
                LinearLayout layout = new LinearLayout(rideDetailActivity);
                // Padding of 24 dp on the sides and 8 dp on top insets the field in the dialog.
                // The field fills the width (-1) and wraps its height (-2).
                layout.setPadding(rideDetailActivity.uiFactory().dp(24), rideDetailActivity.uiFactory().dp(8), rideDetailActivity.uiFactory().dp(24), 0);
                layout.addView(view, new LinearLayout.LayoutParams(-1, -2));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(rideDetailActivity);
                builder.setTitle("Nombre del recorrido");
                builder.setView(layout);
                // The save listener receives the field itself, so it reads whatever text the field
                // holds when the button is pressed.
                builder.setPositiveButton("Guardar", new TripDialogListener(rideDetailActivity, 5, view));
                // A null listener just dismisses the dialog.
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return unit;
            }
            case 1: {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(rideDetailActivity);
                builder.setTitle("\u00bfBorrar este recorrido?");
                builder.setMessage("No se puede recuperar.");
                builder.setPositiveButton("Borrar", new RideDeleteListener(3, rideDetailActivity));
                builder.setNegativeButton("Cancelar", null);
                builder.show();
                return unit;
            }
            default:
                return new ViewBuilder(rideDetailActivity);
        }
    }
}
