/*
 * Runs after an app is placed on the dashboard. It can tell the user so and then ask for at most
 * one further permission. With showNotice set, it shows a long toast. Then, if the activity is
 * still alive, the battery-optimisation dialog takes precedence while the package is not exempt.
 * Only when the package is exempt, or PowerManager is unavailable, is the overlay dialog offered,
 * and that happens at most once per install. done runs last in every case.
 */
package app.connector;

import app.ui.RefreshRunnable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import app.bike.DashOverlay;
import Q0.AlertBuilder;
import g.AlertParams;
import J1.Intrinsics;

public final class PermissionPrompt implements Runnable {
    public final boolean showNotice;
    public final Activity activity;
    public final String label;
    public final Runnable done;

    public PermissionPrompt(boolean showNotice, Activity activity, String label, RefreshRunnable done) {
        this.showNotice = showNotice;
        this.activity = activity;
        this.label = label;
        this.done = done;
    }

    @Override
    public final void run() {
        Activity a = this.activity;
        Intrinsics.checkNotNullParameter(a, "$a");
        String label = this.label;
        Intrinsics.checkNotNullParameter(label, "$label");
        Runnable done = this.done;
        Intrinsics.checkNotNullParameter(done, "$done");
        // The duration 1 is Toast.LENGTH_LONG.
        if (this.showNotice) {
            Toast.makeText(a, "Listo: " + label + " está en el tablero. Ya puedes bloquear el teléfono. Si necesitas tocarla, usa «Control remoto del tablero».", 1).show();
        }
        if (this.showNotice) {
            PowerManager pm;
            // Dialogs are skipped for a finishing or destroyed activity, where showing a window
            // would fail.
            if (!a.isFinishing() && !a.isDestroyed() && (pm = a.getSystemService(PowerManager.class)) != null
                    && !pm.isIgnoringBatteryOptimizations(a.getPackageName())) {
                AlertBuilder d2 = new AlertBuilder(a);
                AlertParams params2 = (AlertParams) d2.b;
                params2.d = "Para que no se corte con el celular bloqueado";
                params2.f = "Permite que DashRide funcione sin restricciones de batería. Si no, algunos celulares cortan la imagen del tablero al rato de bloquearlos.\n\nEn Infinix, Tecno y OPPO revisa también que DashRide tenga «Inicio automático» activado.";
                d2.g("Permitir", new SettingsClickListener(a, 2));
                d2.f("Ahora no", null);
                d2.d();
            } else if (!a.isFinishing() && !a.isDestroyed()) {
                SharedPreferences prefs = a.getSharedPreferences("conector", 0);
                Handler handler = DashOverlay.handler;
                // The overlay permission is only asked for once
                if (!Settings.canDrawOverlays(a) && !prefs.getBoolean("pregunto_capa", false)) {
                    // The flag is saved before the dialog shows, so dismissing or ignoring the
                    // dialog still counts as already asked.
                    prefs.edit().putBoolean("pregunto_capa", true).apply();
                    AlertBuilder d = new AlertBuilder(a);
                    AlertParams params = (AlertParams) d.b;
                    params.d = "¿Ver los avisos de la moto en el tablero?";
                    params.f = "DashRide puede mostrar encima de la app del tablero los avisos de la moto (pata lateral abajo, batería, TCS) y el recuadro de datos.\n\nPara eso Android pide el permiso «Mostrar sobre otras apps». Solo se dibuja en el tablero, no en tu celular.";
                    d.g("Permitir", new SettingsClickListener(a, 1));
                    d.f("Ahora no", null);
                    d.d();
                }
            }
        }
        // Runs without waiting for either dialog, so done runs even while a permission dialog is
        // still open.
        done.run();
    }
}
