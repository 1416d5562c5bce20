/*
 * Each instance is a no-argument Kotlin function bound to an AndroidAutoActivity, and invoke runs
 * the action picked by the kind given to the constructor. Some kinds chain to others: kind 1
 * starts a thread that runs kind 13, and kinds 3 and 5 give kinds 14 and 4 to the setup dialog as
 * its follow-up. Kinds 12 and 13 post their results back through runOnUiThread instead of setting
 * views directly. When starting another activity fails, the exception is caught and stored as a
 * Kotlin Result failure instead of being thrown. Several kinds then show a message in the
 * testResult view.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.bike.BikeConnection;
import app.bike.BikeState;
import app.dashride.util.DashRideUtils;
import app.download.CrashReporter;

import com.fenvanor.dashride.ui.AndroidAutoActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/** Acciones de la pantalla de Android Auto; {@code kind} elige cuál se ejecuta. */
public final class AndroidAutoActions extends Lambda implements Function0 {
    /**
     * Picks the branch in invoke: kinds 0 to 14 have their own case, and any other value falls to
     * the default, which returns a ViewBuilder instead of Unit.
     */
    public final int kind;
    /**
     * The screen that every kind reads from or acts on; chained actions are built with the same
     * activity.
     */
    public final AndroidAutoActivity activity;

    /**
     * Arity 0 is passed to Lambda to match Function0, whose invoke takes no arguments.
     */
    public AndroidAutoActions(AndroidAutoActivity activity, int kind) {
        super(0);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
                AndroidAutoActivity activity = this.activity;
                Object result;
                try {
                    // The package is fixed here, while kind 11 takes it from activity.autoPackage.
                    // If no activity handles the settings intent, startActivity throws and the
                    // catch records a failure.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.google.android.projection.gearhead")));
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // Only a failure changes the text; on success testResult keeps whatever it showed
                // before.
                if (result instanceof Result.Failure) {
                    TextView textView = activity.testResult;
                    // testResult is set later than construction, so reading it before it is
                    // assigned throws a named uninitialized-property error instead of a
                    // NullPointerException.
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("testResult");
                        throw null;
                    }
                    textView.setText("No encontré Android Auto en este celular.");
                }
                return Unit.INSTANCE;
            }
            case 1: {
                AndroidAutoActivity activity = this.activity;
                TextView textView = activity.testResult;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("testResult");
                    throw null;
                }
                // The text is set before the thread starts, so the user sees the pending state
                // while the check runs.
                textView.setText("Probando…");
                // La comprobación corre en otro hilo (acción 13).
                ThreadsKt.thread(true, false, null, null, -1, new AndroidAutoActions(activity, 13));
                return Unit.INSTANCE;
            }
            case 2: {
                AndroidAutoActivity activity = this.activity;
                // A null androidAuto status in the current bike state is shown as "apagado".
                String status = ((BikeState) BikeConnection.state.getValue()).androidAuto;
                String statusText = status == null ? "apagado" : status;
                // Example: status null, high quality true, status bar false gives "Android Auto:
                // apagado · nítida=true · barra=false" followed by a newline and the connection
                // diagnostics.
                String note = "Android Auto: " + statusText + " · nítida=" + DashRideUtils.prefersHighQuality(activity) + " · barra="
                        + DashRideUtils.showStatusBar(activity) + "\n" + BikeConnection.getDiagnostics();
                // The report is sent on the caller's thread, before the confirmation text is
                // shown.
                CrashReporter.submit("Soporte", "Reporte enviado por el cliente", note, true);
                TextView textView = activity.testResult;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("testResult");
                    throw null;
                }
                textView.setText("Listo, el reporte llegó a soporte. Si quieres, cuéntanos por WhatsApp (300 555 0100) qué pasó.");
                return Unit.INSTANCE;
            }
            case 3: {
                AndroidAutoActivity activity = this.activity;
                // Con la sesión activa, el botón la cierra.
                if (BikeConnection.androidAuto != null) {
                    BikeConnection.endAndroidAuto();
                    activity.refreshState();
                } else if (activity.isAutoInstalled() && activity.getSharedPreferences("dashride", 0).getBoolean("aa_ok", false)) {
                    activity.openAutoAndroid();
                } else {
                    // Kind 14 is handed over as the dialog's follow-up; it just calls
                    // openAutoAndroid.
                    activity.showSetupDialog(false, new AndroidAutoActions(activity, 14));
                }
                return Unit.INSTANCE;
            }
            case 4:
                // Does nothing while a session already exists or while the bike is not connected.
                if (BikeConnection.androidAuto == null && ((BikeState) BikeConnection.state.getValue()).connected) {
                    this.activity.openAutoAndroid();
                }
                return Unit.INSTANCE;
            case 5: {
                AndroidAutoActivity activity = this.activity;
                // Kind 4 is the follow-up, so after the dialog the open still checks again for an
                // existing session and for the connection.
                AndroidAutoActions next = new AndroidAutoActions(activity, 4);
                activity.showSetupDialog(false, next);
                return Unit.INSTANCE;
            }
            case 6:
                // Kinds 6, 9 and 10 all run this same call.
                AndroidAutoActivity.openAutoSettings(this.activity);
                return Unit.INSTANCE;
            case 7:
                this.activity.openAutoAndroid();
                return Unit.INSTANCE;
            case 8: {
                AndroidAutoActivity activity = this.activity;
                // Uses the activity's autoPackage, not the fixed package name used by kinds 0 and
                // 13.
                String packageName = activity.autoPackage;
                Object result;
                try {
                    // The market: scheme only resolves when a store app is present; otherwise
                    // startActivity throws and the web page below is tried.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                // Sin la app de Play Store se abre la página web.
                if (result instanceof Result.Failure) {
                    try {
                        activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (Throwable th) {
                        // If the web intent fails too, the error is dropped and nothing is shown.
                        ResultKt.createFailure(th);
                    }
                }
                return Unit.INSTANCE;
            }
            case 9:
                AndroidAutoActivity.openAutoSettings(this.activity);
                return Unit.INSTANCE;
            case 10:
                AndroidAutoActivity.openAutoSettings(this.activity);
                return Unit.INSTANCE;
            case 11: {
                AndroidAutoActivity activity = this.activity;
                Object result;
                try {
                    // Same flow as kind 0, but for the package held in activity.autoPackage.
                    activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.autoPackage)));
                    result = Unit.INSTANCE;
                } catch (Throwable th) {
                    result = ResultKt.createFailure(th);
                }
                if (result instanceof Result.Failure) {
                    TextView textView = activity.testResult;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("testResult");
                        throw null;
                    }
                    textView.setText("No encontré Android Auto en este celular.");
                }
                return Unit.INSTANCE;
            }
            case 12: {
                // The start result is read on the calling thread and then handed to
                // AndroidAutoStartResult, which is posted to the UI thread.
                boolean started = BikeConnection.startAndroidAuto();
                AndroidAutoActivity activity = this.activity;
                activity.runOnUiThread(new AndroidAutoStartResult(activity, started));
                return Unit.INSTANCE;
            }
            case 13: {
                AndroidAutoActivity activity = this.activity;
                Object packageInfo;
                try {
                    // getPackageInfo throws when the package is missing, so a caught failure means
                    // Android Auto is not installed.
                    packageInfo = activity.getPackageManager().getPackageInfo("com.google.android.projection.gearhead", 0);
                } catch (Throwable th) {
                    packageInfo = ResultKt.createFailure(th);
                }
                // Checks run in order, and the first match picks the message: not installed, then
                // not connected, then ready. Example: installed but disconnected gives the second
                // message.
                String message = packageInfo instanceof Result.Failure
                        ? "Android Auto no está instalado. Instálalo desde Play Store y vuelve aquí."
                        : !((BikeState) BikeConnection.state.getValue()).connected
                        ? "Android Auto está listo. Ahora conecta la moto y toca «Abrir Android Auto en el tablero»."
                        : "Android Auto está instalado y la moto conectada. Toca «Abrir Android Auto en el tablero»: si el servidor está apagado, te lo digo.";
                // This runs on the thread started by kind 1, so the text is posted to the UI
                // thread.
                activity.runOnUiThread(new TestResultText(activity, message));
                return Unit.INSTANCE;
            }
            case 14:
                this.activity.openAutoAndroid();
                return Unit.INSTANCE;
            default:
                // Unknown kinds produce a ViewBuilder for the activity rather than performing an
                // action.
                return new ViewBuilder(this.activity);
        }
    }
}
