/*
 * A no-argument lambda whose tag picks the result. Tag 0 builds and shows the fuel fill dialog and
 * returns Unit, and any other tag returns a new ViewBuilder for the activity. The dialog collects
 * gallons, an optional price, the odometer reading and a full-tank flag. It leaves checking and
 * saving to a SaveFuelClickListener attached to its positive button.
 */
package app.ui;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvanor.dashride.ui.FuelActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FuelEntryDialogFactory extends Lambda implements Function0 {

    /**
     * Fixed at construction; only 0 has its own branch.
     */
    public final int tag;
    public final FuelActivity activity;

    public FuelEntryDialogFactory(FuelActivity activity, int tag) {
        super(0);
        this.tag = tag;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.tag) {
            case 0: {
                FuelActivity a = activity;
                LinearLayout layout = new LinearLayout(a);
                // A vertical stack with 24dp of side padding, 8dp at the top and none at the
                // bottom, with sizes converted through a.getViews().
                layout.setOrientation(1);
                layout.setPadding(a.getViews().dp(24), a.getViews().dp(8), a.getViews().dp(24), 0);

                final EditText gal = new EditText(a);
                gal.setHint("Galones (ej. 2.5)");
                gal.setText("");
                gal.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                final EditText price = new EditText(a);
                price.setHint("Precio pagado (opcional)");
                price.setText("");
                price.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                price.setInputType(InputType.TYPE_CLASS_NUMBER);

                String defaultKm = "";
                // When the activity has a live odometer reading, the field is prefilled with no
                // decimals. %.0f rounds, so 12345.6 shows as 12346, and Locale.US fixes the format
                // whatever the device locale is. With null, the field stays empty.
                Number live = a.odometer();
                if (live != null) {
                    defaultKm = String.format(
                            Locale.US, "%.0f", (float) live.floatValue());
                }
                final EditText odo = new EditText(a);
                odo.setHint("Kilometraje del odómetro");
                odo.setText(defaultKm);
                odo.setInputType(InputType.TYPE_CLASS_NUMBER
                        | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                final CheckBox full = new CheckBox(a);
                full.setText("Tanqueé full (tanque lleno)");
                // Starts checked, so the user has to uncheck it for a partial fill.
                full.setChecked(true);

                layout.addView(gal);
                layout.addView(price);
                // The caption follows the same null check as the prefill, so its wording matches
                // whether the field already holds a value.
                String hint = (a.odometer() != null)
                        ? "El kilometraje lo tomamos del tablero; cámbialo si no es el correcto."
                        : "Escribe el kilometraje que marca el tablero.";
                TextView h = a.getViews().createCaption(hint);
                h.setPadding(0, a.getViews().dp(10), 0, 0);
                layout.addView(h);
                layout.addView(odo);
                layout.addView(full);

                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(a);
                b.setTitle("Registrar tanqueada");
                b.setView(layout);
                // Null listeners for now; the real save listener replaces the positive one after
                // show().
                b.setPositiveButton("Guardar", null);
                b.setNegativeButton("Cancelar", null);
                // getButton returns the button only once the dialog is shown. Replacing its
                // listener this way also drops the automatic dismiss, so the dialog stays open on
                // invalid input until SaveFuelClickListener dismisses it itself.
                AlertDialog d = b.show();
                // El botón "Guardar" valida antes de cerrar el diálogo.
                d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new SaveFuelClickListener(gal, odo, a, price, full, d));
                return Unit.INSTANCE;
            }
            default: {
                // Every tag other than 0 lands here and returns a ViewBuilder for the activity
                // instead of showing anything.
                return new ViewBuilder(activity);
            }
        }
    }
}
