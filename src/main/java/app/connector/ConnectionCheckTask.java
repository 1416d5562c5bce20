/*
 * Restores the setup screen's test button once a connection test ends, then reports the outcome.
 * Success shows a toast; failure leads either to a follow-up runnable on the activity or to a
 * re-pair dialog. The constructor always sets kind 0, so run only ever takes its first branch.
 */
package app.connector;

import android.widget.Button;
import android.widget.Toast;

import app.activity.ActivityRunnable;
import kotlin.jvm.internal.Intrinsics;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

/**
 * Shows the connector test's result on ConnectorSetupActivity's button (kind 0). R8 had merged a
 * second job into this class, the crash-report send (kind 1); it now stands in
 * app.download.ReportUploadTask.
 */
public final class ConnectionCheckTask implements Runnable {
    /**
     * Selects the branch in run; only 0 is handled, and any other value does nothing.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object first;
    public final /* synthetic */ Object second;
    public final /* synthetic */ boolean success;

    public ConnectionCheckTask(ConnectorSetupActivity activity, Button button, boolean z) {
        this.kind = 0;
        this.first = activity;
        this.second = button;
        this.success = z;
    }

    @Override
    public final void run() {
        switch (this.kind) {
        case 0:
            ConnectorSetupActivity activity = (ConnectorSetupActivity) this.first;
            Button button = (Button) this.second;
            boolean z = this.success;
            Intrinsics.checkNotNullParameter(activity, "this$0");
            Intrinsics.checkNotNullParameter(button, "$this_apply");
            // Skips all UI work when the activity is finishing or destroyed, because the test can
            // end after the screen is gone.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                button.setEnabled(true);
                button.setText("Probar la conexión");
                if (z) {
                    // A duration of 1 is Toast.LENGTH_LONG.
                    Toast.makeText(activity, "Conexión correcta ✅", 1).show();
                    return;
                } else if (AdbKeyManager.connected) {
                    activity.runOnUiThread(new ActivityRunnable(activity, 1));
                    return;
                } else {
                    // With no connection at all, the dialog tells the user what to check and
                    // offers re-pairing.
                    activity.showRebindDialog("No se pudo conectar", "Revisa que estés en Wi‑Fi y que «Depuración inalámbrica» esté activada.\n\nSi todo está activado y aun así falla, es posible que Android haya olvidado la vinculación con DashRide. Puedes volver a vincular: solo repites el paso 3 (el código de 6 números). No pierdes la licencia.");
                    return;
                }
            }
            return;
        }
    }
}
