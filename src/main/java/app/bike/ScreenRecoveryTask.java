/*
 * Mode 0 tries to relaunch a named app on the board after its screen dropped, then reports the
 * outcome. Any other mode sends the app name as a command through the current CommandClient. The
 * relaunch makes up to three attempts. Each attempt waits up to 90 seconds for a board connection,
 * then connects the ADB helper, lists apps and sends a LAUNCH command, pausing longer after each
 * failure. When done it clears BikeConnection.pendingText and AdbKeyManager.pairingCode.
 */
package app.bike;

import android.content.Context;
import android.os.SystemClock;

import app.connector.AdbKeyManager;
import app.connector.ConnectorDialogs;
import app.download.CrashReporter;
import app.sidesheet.MapUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

public final class ScreenRecoveryTask extends Lambda implements Function0 {
  public final int mode;

  public final String appName;

  public ScreenRecoveryTask(String appName, int mode) {
    super(0);
    this.mode = mode;
    this.appName = appName;
  }

  @Override
  public final Object invoke() {
    try {
      Unit unit = Unit.INSTANCE;
      switch (this.mode) {
        case 0:
          boolean launched = false;
          StringBuffer stringBuffer = AdbKeyManager.log;
          // At most three attempts (1 to 3). The loop ends early on success or once the user
          // stops.
          for (int attempt = 1; !launched && attempt < 4 && !BikeConnection.userStopped; attempt++) {
            int waited = 0;
            // Polls once per second. The wait also ends when the state stops wanting a connection,
            // and the check below then leaves the retry loop if there is still no connection.
            for (; BikeConnection.connection == null && waited < 90 && !BikeConnection.userStopped; waited++) {
              if (!BikeConnection.state.getValue().wanted) {
                break;
              }
              Thread.sleep(1000L);
            }
            if (BikeConnection.connection == null || BikeConnection.userStopped) {
              break;
            }
            ConnectorDialogs wirelessAdbHelper = AdbKeyManager.holder;
            // The shared connector log and start time are reset, so the report carries only the
            // last attempt's log.
            stringBuffer.setLength(0);
            AdbKeyManager.startTime = SystemClock.elapsedRealtime();
            try {
              BikeConnection bikeConnection = BikeConnection.INSTANCE;
              Context context = BikeConnection.appContext;
              if (context == null) {
                Intrinsics.throwUninitializedPropertyAccessException("app");
                throw null;
              }
              // launchRemoteApp2 runs only when the helper connects and listApps returns non-null.
              // Any exception counts as a failed attempt.
              if (wirelessAdbHelper.connect(context) && bikeConnection.listApps() != null) {
                launched = BikeConnection.launchRemoteApp2("LAUNCH " + this.appName);
              }
            } catch (Throwable th) {
              ResultKt.createFailure(th);
            }
            if (!launched) {
              // The pause grows with each attempt: 3 s, then 6 s, then 9 s.
              Thread.sleep(attempt * 3000L);
            }
          }
          BikeConnection.pendingStart = false;
          // A report is filed on success, or on failure while a connection is still wanted. A
          // failure after the connection is no longer wanted only clears the status.
          if (launched || BikeConnection.state.getValue().wanted) {
            if (launched) {
              BikeConnection.setStatus(null);
            } else {
              BikeConnection.setStatus("Se cortó la pantalla del tablero. Toca el botón morado otra vez.");
            }
            String message;
            if (launched) {
              message = "Se cortó y se recuperó sola";
            } else {
              message = "Se cortó y no se pudo recuperar";
            }
            // The server log is cut to its last 3000 characters and the connector log to its last
            // 1800.
            String detail =
                BikeConnection.pendingText + "\nApp: " + this.appName + "\n\nRegistro del servidor:\n" + StringsKt.takeLast(AdbKeyManager.pairingCode, 3000) + "\n\nConector:\n" + StringsKt.takeLast(stringBuffer.toString(), 1800) + "\n"
                    + BikeConnection.getDiagnostics();
            CrashReporter.report("Pantalla apagada", message, detail);
          } else {
            BikeConnection.setStatus(null);
          }
          BikeConnection.pendingText = "";
          AdbKeyManager.pairingCode = "";
          return unit;
        default:
          try {
            CommandClient commandClient = BikeConnection.client;
            if (commandClient != null) {
              // Sent with the helper's defaults. Any failure is swallowed.
              CommandClient.sendWithDefaults(commandClient, this.appName, false, 6);
            }
          } catch (Throwable th2) {
            ResultKt.createFailure(th2);
          }
          return unit;
      }
    } catch (InterruptedException e) {
      throw rethrow(e);
    }
  }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
