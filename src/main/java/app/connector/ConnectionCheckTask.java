package app.connector;

import android.content.Context;
import android.widget.Button;
import android.widget.Toast;

import app.activity.ActivityRunnable;
import app.download.CrashReporter;
import app.lang.Intrinsics;
import app.log.LogSink;
import app.sidesheet.MapUtils;

import com.fenvanor.dashride.connector.ConnectorSetupActivity;

import org.json.JSONObject;

/**
 * Two unrelated jobs chosen by kind, which is fixed by the constructor used. The types of first
 * and second depend on kind, and run() casts them accordingly.
 */
public final class ConnectionCheckTask implements Runnable {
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

    /**
     * kind 1: first is the area name and second is the report. success forces the report to be
     * sent even when the area is disabled.
     */
    public ConnectionCheckTask(boolean z, String str, JSONObject jSONObject) {
        this.kind = 1;
        this.success = z;
        this.first = str;
        this.second = jSONObject;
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
            // Nothing is touched once the activity is finishing or destroyed. The button stays
            // disabled.
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                button.setEnabled(true);
                button.setText("Probar la conexión");
                if (z) {
                    Toast.makeText(activity, "Conexión correcta ✅", 1).show();
                    return;
                } else if (AdbKeyManager.connected) {
                    activity.runOnUiThread(new ActivityRunnable(activity, 1));
                    return;
                } else {
                    activity.showRelinkDialog("No se pudo conectar", "Revisa que estés en Wi‑Fi y que «Depuración inalámbrica» esté activada.\n\nSi todo está activado y aun así falla, es posible que Android haya olvidado la vinculación con DashRide. Puedes volver a vincular: solo repites el paso 3 (el código de 6 números). No pierdes la licencia.");
                    return;
                }
            }
            return;
        default:
            boolean z2 = this.success;
            String str = (String) this.first;
            JSONObject jSONObject = (JSONObject) this.second;
            Intrinsics.checkNotNullParameter(str, "$area");
            Intrinsics.checkNotNullParameter(jSONObject, "$r");
            LogSink logSink = CrashReporter.logger;
            try {
                Context context = CrashReporter.context;
                // A report is sent only when the context is set, and the area is enabled or the
                // send is forced. Repeats are counted rather than sent.
                if (context != null && (z2 || CrashReporter.isAreaEnabled(context, str))) {
                    if (!CrashReporter.isDuplicate(jSONObject)) {
                        CrashReporter.submit(jSONObject);
                    } else {
                        CrashReporter.countDuplicate();
                    }
                }
            } catch (Throwable th) {
                // Any Throwable is caught and its wrapped result discarded, so reporting never
                // throws out of run().
                MapUtils.wrapException(th);
            }
            return;
        }
    }
}
