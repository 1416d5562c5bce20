package app.activity;

import android.app.AlertDialog;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

/**
 * Kind 1: the connection test failed because wireless debugging is off (AdbKeyManager.connected),
 * so ConnectorSetupActivity says so and offers step 2's screen.
 */
public final class ActivityRunnable implements Runnable {
    public final ConnectorSetupActivity activity;
    public final int kind;

    public ActivityRunnable(ConnectorSetupActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ConnectorSetupActivity a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        new AlertDialog.Builder(a).setTitle("«Depuración inalámbrica» está apagada")
                .setMessage("Enciéndela en «Opciones de desarrollador» (paso 2) y vuelve a probar la conexión.")
                .setPositiveButton("Abrir «Opciones de desarrollador»",
                        (dialog, which) -> a.openSettings("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
