/*
 * Bundles four unrelated deferred actions behind one no-argument function: kind picks the branch,
 * and each branch casts the four Object fields to its own types, so a caller passing other types
 * gets a ClassCastException. Kind 0 reads the settings form, builds and saves an AppSettings and
 * rebinds the screen; kind 1 starts a transition for a fragment container; kind 2 launches an app
 * through BikeConnection and then posts a PermissionPrompt; any other kind runs a connection
 * attempt and reports success or a chosen error once. Every branch returns Unit.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.m_2;

import com.fenvanor.dashride.ui.MainActivity;

import app.bike.BikeConnection;
import app.common.ActivityTask;
import app.compat.SettingsScreen;
import app.connector.AdbKeyManager;
import app.connector.PermissionPrompt;
import app.connector.WirelessAdbHelper;
import app.settings.AppSettings;
import app.text.Format;
import app.ui2.SettingsBinding;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ConnectionAction extends Lambda implements Function0 {
    public final int kind;
    public final Object target;
    public final Object host;
    public final Object extra;
    public final Object callback;

    public ConnectionAction(Object target, Object host, Object extra, Object callback, int kind) {
        super(0);
        this.kind = kind;
        this.target = target;
        this.host = host;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Ref.BooleanRef booleanRef = (Ref.BooleanRef) this.target;
                // A true flag skips the whole save; Unit is returned either way.
                if (!booleanRef.element) {
                    // Collect the current state of the settings form, save it and apply it
                    SettingsScreen screen = (SettingsScreen) this.host;
                    float value = ((SettingsBinding) screen.binding).firstSlider.getValue();
                    SettingsBinding binding = (SettingsBinding) screen.binding;
                    // Casting truncates the slider value, so 3.7 is stored as 3; only the first
                    // slider keeps its float.
                    int secondValue = (int) binding.secondSlider.getValue();
                    int thirdValue = (int) binding.thirdSlider.getValue();
                    int firstCheckedId = binding.firstToggle.getCheckedButtonId();
                    // Toggle groups map to integer codes by checked id: firstToggleZero gives 0,
                    // firstToggleOne gives 1, anything else, no selection included, gives 2. The
                    // other groups fall back to 0 instead.
                    int firstOption = firstCheckedId == binding.firstToggleZero.getId() ? 0 : firstCheckedId == binding.firstToggleOne.getId() ? 1 : 2;
                    int secondCheckedId = binding.secondToggle.getCheckedButtonId();
                    int secondOption = secondCheckedId == binding.secondToggleOne.getId() ? 1
                            : secondCheckedId == binding.secondToggleTwo.getId() ? 2 : secondCheckedId == binding.secondToggleThree.getId() ? 3 : 0;
                    boolean thirdOn = binding.thirdToggle.getCheckedButtonId() == binding.thirdToggleOn.getId();
                    boolean fourthOn = binding.fourthToggle.getCheckedButtonId() == binding.fourthToggleOn.getId();
                    boolean firstSwitchOn = binding.firstSwitch.isChecked();
                    boolean secondSwitchOn = binding.secondSwitch.isChecked();
                    boolean thirdSwitchOn = binding.thirdSwitch.isChecked();
                    boolean fourthSwitchOn = binding.fourthSwitch.isChecked();
                    int fifthCheckedId = binding.fifthToggle.getCheckedButtonId();
                    int fifthOption = fifthCheckedId == binding.fifthToggleOne.getId() ? 1 : fifthCheckedId == binding.fifthToggleTwo.getId() ? 2 : 0;
                    boolean fifthSwitchOn = binding.fifthSwitch.isChecked();
                    boolean sixthSwitchOn = binding.sixthSwitch.isChecked();
                    boolean seventhSwitchOn = binding.seventhSwitch.isChecked();
                    // extras needs at least four entries; indices 0 to 3 feed the settings and the
                    // same array goes on to bindSettings.
                    int[] extras = (int[]) this.extra;
                    int firstExtra = extras[0];
                    int secondExtra = extras[1];
                    int thirdExtra = extras[2];
                    int fourthExtra = extras[3];
                    boolean eighthSwitchOn = binding.eighthSwitch.isChecked();
                    boolean ninthSwitchOn = binding.ninthSwitch.isChecked();
                    // Arguments are positional in the constructor's order, not the reading order
                    // above (fifthSwitchOn follows firstSwitchOn), so reordering either side
                    // silently swaps settings.
                    AppSettings settings = new AppSettings(value, secondValue, thirdValue, firstOption, secondOption, thirdOn, fourthOn,
                            firstSwitchOn, fifthSwitchOn, sixthSwitchOn, firstExtra, secondExtra, thirdExtra, fourthExtra,
                            seventhSwitchOn, eighthSwitchOn, ninthSwitchOn, secondSwitchOn, thirdSwitchOn, fifthOption, fourthSwitchOn);
                    settings.save((MainActivity) screen.activity);
                    SettingsScreen.bindSettings(booleanRef, screen, extras, (String[]) this.callback, settings);
                }
                return Unit.INSTANCE;
            case 1:
                m_2 fragment = (m_2) this.target;
                ViewGroup container = (ViewGroup) this.host;
                Object transition = this.extra;
                // The result is stored in fragment.q before the null check, so a failed start
                // leaves it null and then throws, naming the transition and the container.
                fragment.q = fragment.f.i(container, transition);
                if (fragment.q == null) {
                    throw new IllegalStateException("Unable to start transition " + transition + " for container " + container + '.');
                }
                ((J1.q_2) this.callback).a = new TransitionRunner(fragment, 1, container);
                // The verbose log runs only when the FragmentManager tag is loggable at level 2,
                // Log.VERBOSE.
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "Started executing operations from " + fragment.d + " to " + fragment.e);
                }
                return Unit.INSTANCE;
            case 2:
                boolean launchRemoteApp = BikeConnection.launchRemoteApp((String) this.target);
                // On failure a dialog with BikeConnection.lastError is shown, yet the
                // PermissionPrompt below is still posted with the success flag.
                if (!launchRemoteApp) {
                    WirelessAdbHelper.showMessage((Activity) this.host, "No se pudo pasar la app al tablero", "Toca «Enviar detalle por WhatsApp» para que lo revisemos. Mientras tanto puedes usar «Transmitir pantalla».", BikeConnection.lastError, false, 48);
                }
                Activity activity = (Activity) this.host;
                activity.runOnUiThread(new PermissionPrompt(launchRemoteApp, activity, (String) this.extra, (BikeSession) this.callback));
                return Unit.INSTANCE;
            default:
                // Marks the attempt as running and resets shared diagnostics: both lastError
                // fields, the log buffer and the start time, so the log describes only this
                // attempt.
                AdbKeyManager.started = true;
                ((Activity) this.target).runOnUiThread(new StatusRunnable((BikeStatusTracker) this.extra, 18, "Conectando con el celular…"));
                AdbKeyManager.lastError = "";
                BikeConnection bikeConnection = BikeConnection.INSTANCE;
                BikeConnection.lastError = "";
                WirelessAdbHelper wirelessAdbHelper = AdbKeyManager.holder;
                AdbKeyManager.log.setLength(0);
                AdbKeyManager.startTime = SystemClock.elapsedRealtime();
                WirelessAdbHelper.log("inicio: " + Build.MANUFACTURER + ' ' + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
                J1.q_2 objectRef = new J1.q_2(0);
                // listApps runs inside the log expression and its result lands in objectRef.a, so
                // this line is the first connection attempt, not just logging.
                WirelessAdbHelper.log("servidor ya abierto: " + ((objectRef.a = bikeConnection.listApps()) != null));
                if (objectRef.a == null && BikeConnection.clientFailed) {
                    ((Activity) this.target).runOnUiThread(new StatusRunnable((BikeStatusTracker) this.extra, 18, "Preparando la pantalla del tablero…"));
                }
                // The second try happens only when the first returned null and clientFailed is
                // set, and only if startProjectorServer succeeds; its log records the app count or
                // the error in parentheses.
                if (objectRef.a == null && BikeConnection.clientFailed && wirelessAdbHelper.startProjectorServer((Activity) this.target)) {
                    ArrayList apps = bikeConnection.listApps();
                    objectRef.a = apps;
                    WirelessAdbHelper.log("lista de apps: " + String.valueOf(apps != null ? (Object) Integer.valueOf(apps.size()) : (Object) Format.concat("sin respuesta (", BikeConnection.lastError, ")")));
                }
                // started is cleared before reporting, so it is false whichever branch follows.
                AdbKeyManager.started = false;
                // Only the first caller to finish reports the result
                if (((AtomicBoolean) this.host).compareAndSet(false, true)) {
                    // A non-null app list counts as success and goes with the session to
                    // DeferredTask on the UI thread.
                    if (objectRef.a != null) {
                        ((Activity) this.target).runOnUiThread(new DeferredTask((Activity) this.target, objectRef, (BikeSession) this.callback, 20));
                    } else {
                        // Uses AdbKeyManager.lastError unless R1.i.H0 returns true for it, then
                        // BikeConnection.lastError.
                        String str = AdbKeyManager.lastError;
                        if (R1.i.H0(str)) {
                            str = BikeConnection.lastError;
                        }
                        String str2 = str;
                        // Tests run in order and the first match wins, so the two narrower
                        // failed-connect cases (AdbKeyManager.connected set, or the
                        // PairingRequired check) must stay before the general connect message;
                        // errors not matching the failed-connect text get the preparation-failure
                        // message.
                        if (R1.q_2.w0(str2, "Paso fallido: conectar", false) && AdbKeyManager.connected) {
                            Activity targetActivity = (Activity) this.target;
                            Intrinsics.checkNotNullParameter(targetActivity, "a");
                            targetActivity.runOnUiThread(new ActivityTask(targetActivity, 1));
                        } else if (R1.q_2.w0(str2, "Paso fallido: conectar", false) && R1.i.x0(str2, "PairingRequired", false)) {
                            WirelessAdbHelper.showMessage((Activity) this.target, "Hay que volver a vincular", "Tu celular olvidó la vinculación con DashRide. Toca «Volver a vincular» y repite solo el código de 6 números (no pierdes la licencia).", str2, true, 32);
                        } else if (R1.q_2.w0(str2, "Paso fallido: conectar", false)) {
                            WirelessAdbHelper.showMessage((Activity) this.target, "No se pudo conectar", "Revisa que «Depuración inalámbrica» esté permitida en esta red Wi‑Fi:\n\n• Si Android preguntó «¿Permitir la depuración inalámbrica en esta red?», marca «Permitir siempre en esta red».\n• Vuelve a tocar el botón.\n\nSi todo está activado y sigue fallando, Android pudo olvidar la vinculación: toca «Volver a vincular» y repite solo el código de 6 números (no pierdes la licencia).", str2, true, 32);
                        } else {
                            WirelessAdbHelper.showMessage((Activity) this.target, "No se pudo preparar la pantalla del tablero", "La conexión funcionó, pero no se pudo preparar la pantalla del tablero en este celular. Toca «Enviar detalle por WhatsApp» para que lo revisemos.\n\nMientras tanto puedes usar «Transmitir pantalla».", str2, false, 48);
                        }
                        // Runs after whichever failure branch was taken, including the one that
                        // only posts an ActivityTask.
                        WirelessAdbHelper.postCallback((Activity) this.target, (BikeSession) this.callback);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
