/*
 * Builds the maintenance screen. render() picks the current odometer from a fresh dashboard
 * reading or the saved snapshot, then makes one card per stored maintenance item showing its
 * status, interval and last service km. The status and remaining km come from
 * VehicleStore.getMaintenanceStatus for that odometer. Each card's two buttons pass the item and
 * the same odometer to MaintDialogAction. showEditDialog opens a form whose Save button is handled
 * by SaveMileageClickListener.
 */
package com.fenvanor.dashride.ui;

import app.trip.FuelSnapshot;
import app.trip.MaintenanceItem;
import app.trip.MaintenanceStatus;
import app.trip.VehicleStore;
import app.ui.ActivityAction;
import app.ui.MaintDialogAction;
import app.ui.SaveMileageClickListener;
import app.ui.ViewBuilder;

import app.bike.BikeConnection;
import app.bike.BikeState;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import kotlin.NoWhenBranchMatchedException;

import kotlinx.coroutines.flow.StateFlow;

import app.util.Formats;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import protocol.VehicleData;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Mantenimiento: últimos cambios y cuánto falta para cada uno. El odómetro se lee del
 * tablero si hay una lectura reciente; si no, del último valor guardado.
 */
public final class MaintActivity extends AppCompatActivity {

    /**
     * Creates the ViewBuilder lazily on the first getViews() call; every view in render() and
     * showEditDialog goes through it.
     */
    public final Lazy presenter = LazyKt.lazy(new ActivityAction(2, this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        render();
    }

    public final ViewBuilder getViews() {
        return (ViewBuilder) this.presenter.getValue();
    }

    /**
     * Prefills the km field with the item's last recorded km when it has one, otherwise with
     * odometerNow; when both are null the field is left empty.
     */
    public final void showEditDialog(MaintenanceItem item, Float odometerNow) {
        Number lastKm = item.last;
        if (lastKm != null) {
            odometerNow = (Float) lastKm;
        }
        String initialText;
        if (odometerNow != null) {
            // Rounds to whole km, so 12345.6 becomes 12346; Locale.US keeps the digits ASCII so
            // the numeric field accepts them.
            initialText = String.format(Locale.US, "%.0f", odometerNow.floatValue());
        } else {
            initialText = "";
        }
        EditText input = new EditText(this);
        input.setHint("Odómetro la última vez (km)");
        input.setText(initialText);
        // Input type 2 is the plain number class, so only digits can be typed, with no decimal
        // point or sign.
        input.setInputType(2);

        String editText = String.valueOf(item.interval);
        EditText input2 = new EditText(this);
        input2.setHint("Cada cuántos km");
        input2.setText(editText);
        input2.setInputType(2);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(1);
        content.setPadding(getViews().dp(24), getViews().dp(8), getViews().dp(24), 0);

        content.addView(getViews().createCaption("Kilometraje del tablero cuando lo hiciste"));
        content.addView(input);

        TextView intervalLabel = getViews().createCaption("Cada cuántos km toca");
        intervalLabel.setPadding(0, this.getViews().dp(10), 0, 0);
        content.addView(intervalLabel);
        content.addView(input2);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(item.name);
        builder.setView(content);
        builder.setPositiveButton("Guardar", null);
        builder.setNegativeButton("Cancelar", null);
        // getButton returns the positive button only once the dialog has been shown, so show()
        // must run before the listener below is attached.
        AlertDialog dialog = builder.show();

        // El botón Guardar se conecta aparte para validar antes de cerrar el diálogo.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new SaveMileageClickListener(input, input2, this, item, dialog));
    }

    /**
     * Picks the odometer in this order: a connected dashboard reading under 10 s old, then the
     * saved snapshot, then null.
     */
    public final void render() {
        StateFlow state = BikeConnection.state;
        VehicleData live = ((BikeState) state.getValue()).vehicle;
        Number odometerKm;
        Float odometer;
        // Solo se usa la lectura del tablero si es de los últimos 10 segundos.
        if (live != null && ((BikeState) state.getValue()).connected
                && System.currentTimeMillis() - live.timestamp < 10_000L
                && (odometerKm = live.odometerKm) != null) {
            odometer = odometerKm.floatValue();
        } else {
            FuelSnapshot snap = VehicleStore.loadSnapshot(this);
            if (snap != null) {
                odometer = snap.odometer;
            } else {
                odometer = null;
            }
        }
        ViewGroup screen = getViews().createScreen(
                "Mantenimiento",
                "Anota cuándo le hiciste cada cosa a la moto y la app te avisa cuando vuelva a tocar.");

        String odometerLabel;
        // When neither source gives an odometer, the caption asks the user to connect the bike.
        if (odometer != null) {
            float odometerVal = odometer.floatValue();
            odometerLabel = "Odómetro: "
                    + Formats.formatDecimal(odometerVal, 0)
                    + " km";
            if (odometerLabel == null) {
                odometerLabel = "Conecta la moto una vez para leer el odómetro.";
            }
        } else {
            odometerLabel = "Conecta la moto una vez para leer el odómetro.";
        }
        TextView odometerCaption = getViews().createCaption(odometerLabel);
        odometerCaption.setPadding(getViews().dp(6), getViews().dp(8), 0, 0);
        screen.addView(odometerCaption);

        // One card per item, in the order loadMaintenance returns them.
        for (MaintenanceItem item : (ArrayList<MaintenanceItem>) VehicleStore.loadMaintenance(this)) {
            // remaining is unboxed in statuses 1 to 3, so getMaintenanceStatus must return a
            // non-null count for them. Only status 0 may leave it null.
            Pair statusResult = VehicleStore.getMaintenanceStatus(item, odometer);
            Integer remaining = (Integer) statusResult.getFirst();
            MaintenanceStatus status = (MaintenanceStatus) statusResult.getSecond();
            LinearLayout card = getViews().createCard();
            card.addView(getViews().createLabel(item.name));

            String statusText;
            int statusColor;

            // El estado se distingue por su posición en MaintenanceStatus.
            switch (status.ordinal()) {
                // Status 3 shows remaining negated, so a remaining of -350 reads "Ya toca (hace
                // 350 km)".
                case 3:
                    statusText = "Ya toca (hace "
                            + Formats.formatDecimal(-(float) remaining.intValue(), 0)
                            + " km)";
                    statusColor = 2131034164;
                    break;
                // Statuses 1 and 2 print the same text and differ only in colour.
                case 1:
                    statusText = "Faltan " + Formats.formatDecimal(remaining.intValue(), 0) + " km";
                    statusColor = 2131034146;
                    break;
                case 2:
                    statusText = "Faltan " + Formats.formatDecimal(remaining.intValue(), 0) + " km";
                    statusColor = 2131034910;
                    break;
                // Status 0 uses no count; its text separates an item with no recorded km from one
                // that has a recorded km.
                case 0:
                    statusText = item.last == null ? "Sin anotar" : "Falta el odómetro";
                    statusColor = 2131034876;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            TextView statusLabel = this.getViews().createValueText(statusText, 20.0f, statusColor);
            statusLabel.setPadding(0, this.getViews().dp(6), 0, 0);
            card.addView(statusLabel);

            String intervalText = Formats.formatDecimal(item.interval, 0);
            String lastKmText;
            if (item.last == null
                    || (lastKmText = "  ·  última vez a los "
                            + Formats.formatDecimal(item.last.floatValue(), 0)
                            + " km") == null) {
                lastKmText = "";
            }
            card.addView(getViews().createCaption(
                    "Cada " + intervalText + " km" + lastKmText));

            // Both buttons carry the odometer read at render time, which may be null; only the
            // final mode argument differs between them.
            card.addView(getViews().createButton("Lo hice hoy", true, new MaintDialogAction(this, item, odometer, 0)));

            card.addView(getViews().createButton("Cambiar", true, new MaintDialogAction(this, item, odometer, 1)));

            screen.addView(card);
        }

        TextView disclaimer = getViews().createCaption(
                "Los intervalos son los típicos de una scooter 175 cc. Revisa el manual de tu moto y cámbialos si es distinto.");
        disclaimer.setPadding(getViews().dp(6), this.getViews().dp(10), 0, 0);
        screen.addView(disclaimer);
    }
}
