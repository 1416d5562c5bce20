package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.dashride.util.DashRideUtils;
import app.download.RemoteLog;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

/** Acciones de la pantalla de Android Auto; {@code kind} elige cuál se ejecuta. */
public final class AndroidAutoActions extends J1.l_2 implements I1.a_2 {
    public final int kind;
    public final AndroidAutoActivity activity;

    public AndroidAutoActions(AndroidAutoActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * Runs the action chosen by kind. Cases 9 and 10 do the same as 6, and 7 and 14 open the
     * dashboard the same way. Any kind outside 0 to 14 returns a new ViewBuilder instead.
     */
    @Override
    public final Object a() {
        switch (kind) {
            case 0: {
                AndroidAutoActivity activity = this.activity;
                Object result;
                try {
                    // Opens the system app-details page for the fixed Android Auto package.
                    // Catching Throwable keeps a missing settings screen from crashing the tap,
                    // and the fallback text is shown instead.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.google.android.projection.gearhead")));
                    result = v1.i.a;
                } catch (Throwable th) {
                    result = d1.b_2.n(th);
                }
                if (v1.e_2.a(result) != null) {
                    TextView textView = activity.testResult;
                    if (textView == null) {
                        J1.k_2.h("testResult");
                        throw null;
                    }
                    textView.setText("No encontré Android Auto en este celular.");
                }
                return v1.i.a;
            }
            case 1: {
                AndroidAutoActivity activity = this.activity;
                TextView textView = activity.testResult;
                if (textView == null) {
                    J1.k_2.h("testResult");
                    throw null;
                }
                textView.setText("Probando…");
                // La comprobación corre en otro hilo (acción 13).
                DashRideUtils.startThread(false, null, new AndroidAutoActions(activity, 13), 31);
                return v1.i.a;
            }
            case 2: {
                AndroidAutoActivity activity = this.activity;
                // A null status is reported as "apagado". The report also carries both display
                // settings and the connection summary, so support sees them together.
                String status = ((BikeState) BikeConnection.state.c()).androidAutoStatus;
                String statusText = status == null ? "apagado" : status;
                String note = "Android Auto: " + statusText + " · nítida=" + DashRideUtils.sharpSetting(activity) + " · barra="
                        + DashRideUtils.barSetting(activity) + "\n" + BikeConnection.debugSummary();
                RemoteLog.report("Soporte", "Reporte enviado por el cliente", note, true);
                TextView textView = activity.testResult;
                if (textView == null) {
                    J1.k_2.h("testResult");
                    throw null;
                }
                textView.setText("Listo, el reporte llegó a soporte. Si quieres, cuéntanos por WhatsApp (300 555 0100) qué pasó.");
                return v1.i.a;
            }
            case 3: {
                AndroidAutoActivity activity = this.activity;
                // Con la sesión activa, el botón la cierra.
                if (BikeConnection.androidAutoSession != null) {
                    BikeConnection.endAndroidAuto();
                    activity.refreshState();
                } else if (activity.isAutoInstalled() && activity.getSharedPreferences("dashride", 0).getBoolean("aa_ok", false)) {
                    activity.openAutoAndroid();
                } else {
                    activity.showSetupDialog(false, new AndroidAutoActions(activity, 14));
                }
                return v1.i.a;
            }
            case 4:
                // This opens only when no session is running yet and the bike is connected. If
                // either condition is false when the dialog finishes, nothing happens.
                if (BikeConnection.androidAutoSession == null && ((BikeState) BikeConnection.state.c()).connected) {
                    this.activity.openAutoAndroid();
                }
                return v1.i.a;
            case 5: {
                AndroidAutoActivity activity = this.activity;
                AndroidAutoActions next = new AndroidAutoActions(activity, 4);
                activity.showSetupDialog(false, next);
                return v1.i.a;
            }
            case 6:
                AndroidAutoActivity.openAutoSettings(this.activity);
                return v1.i.a;
            case 7:
                this.activity.openAutoAndroid();
                return v1.i.a;
            case 8: {
                AndroidAutoActivity activity = this.activity;
                String packageName = activity.autoPackage;
                Object result;
                try {
                    // Unlike case 0, this uses activity.autoPackage rather than the fixed package
                    // name.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                    result = v1.i.a;
                } catch (Throwable th) {
                    result = d1.b_2.n(th);
                }
                // Sin la app de Play Store se abre la página web.
                if (v1.e_2.a(result) != null) {
                    // If the web page also fails to open, the error is dropped and the tap does
                    // nothing visible.
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (Throwable th) {
                        d1.b_2.n(th);
                    }
                }
                return v1.i.a;
            }
            case 9:
                AndroidAutoActivity.openAutoSettings(this.activity);
                return v1.i.a;
            case 10:
                AndroidAutoActivity.openAutoSettings(this.activity);
                return v1.i.a;
            case 11: {
                AndroidAutoActivity activity = this.activity;
                Object result;
                try {
                    // Same as case 0, but for activity.autoPackage.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.autoPackage)));
                    result = v1.i.a;
                } catch (Throwable th) {
                    result = d1.b_2.n(th);
                }
                if (v1.e_2.a(result) != null) {
                    TextView textView = activity.testResult;
                    if (textView == null) {
                        J1.k_2.h("testResult");
                        throw null;
                    }
                    textView.setText("No encontré Android Auto en este celular.");
                }
                return v1.i.a;
            }
            case 12: {
                // startAndroidAuto runs on the calling thread. Its result is handed to the UI
                // thread, where a false result shows the bike's message.
                boolean started = BikeConnection.startAndroidAuto();
                AndroidAutoActivity activity = this.activity;
                activity.runOnUiThread(new DeferredUiAction(activity, started, 0));
                return v1.i.a;
            }
            case 13: {
                AndroidAutoActivity activity = this.activity;
                Object packageInfo;
                try {
                    // Runs off the UI thread, started by case 1. When getPackageInfo throws, as it
                    // does for an absent package, the not-installed text is chosen. Otherwise the
                    // text depends only on whether the bike is connected.
                    packageInfo = activity.getPackageManager().getPackageInfo("com.google.android.projection.gearhead", 0);
                } catch (Throwable th) {
                    packageInfo = d1.b_2.n(th);
                }
                String message = packageInfo instanceof v1.d_2
                        ? "Android Auto no está instalado. Instálalo desde Play Store y vuelve aquí."
                        : !((BikeState) BikeConnection.state.c()).connected
                        ? "Android Auto está listo. Ahora conecta la moto y toca «Abrir Android Auto en el tablero»."
                        : "Android Auto está instalado y la moto conectada. Toca «Abrir Android Auto en el tablero»: si el servidor está apagado, te lo digo.";
                // TextViews may only be changed on the UI thread, so the message is posted back
                // there.
                activity.runOnUiThread(new DispatchRunnable2(activity, 0, message));
                return v1.i.a;
            }
            case 14:
                this.activity.openAutoAndroid();
                return v1.i.a;
            default:
                return new ViewBuilder(this.activity);
        }
    }
}
