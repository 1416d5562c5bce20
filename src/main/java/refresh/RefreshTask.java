package refresh;

import android.provider.Settings;
import android.view.View;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

/**
 * ConnectorSetupActivity's refresh loop: while the screen is shown (onResume posts it, onPause
 * removes it) it marks each step from the phone's state once a second: developer options on,
 * wireless debugging on, DashRide paired ("vinculado" in the "conector" preferences). A step is
 * ready when the one before is done; the closing notice shows once the pairing is done.
 */
public final class RefreshTask implements Runnable {
    public final int kind;
    public final ConnectorSetupActivity activity;

    public RefreshTask(int kind, ConnectorSetupActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ConnectorSetupActivity a = activity;
        if (a.isFinishing() || a.isDestroyed()) return;
        boolean developer = Settings.Global.getInt(a.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
        boolean wireless = Settings.Global.getInt(a.getContentResolver(), "adb_wifi_enabled", 0) == 1;
        boolean paired = a.getSharedPreferences("conector", 0).getBoolean("vinculado", false);
        ConnectorSetupActivity.updateStep(a, a.stepOne, developer, true, "1. Activar «Opciones de desarrollador»");
        ConnectorSetupActivity.updateStep(a, a.stepTwo, wireless, developer, "2. Encender «Depuración inalámbrica»");
        ConnectorSetupActivity.updateStep(a, a.stepThree, paired, wireless, "3. Vincular DashRide con un código");
        a.doneLayout.setVisibility(paired ? View.VISIBLE : View.GONE);
        a.mainHandler.postDelayed(this, 1000L);
    }
}
