package app.connector

import app.bike.BikeConnection
import app.ui.ConnectionAction
import app.ui.DeferredTask
import app.ui.DialogActionListener
import app.ui.DialogButtonListener
import app.ui.DispatchRunnable
import app.ui.MultiCaseLambda
import app.ui.RefreshRunnable

import android.content.Intent
import android.os.Build
import android.view.ContextThemeWrapper

import com.fenvanor.dashride.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlin.concurrent.thread

/**
 * The connector's screens: the dialogs of the screen-off setup and the refresh callback of the
 * other version's main screen. They stood in the companion of ConnectorDialogs; they need that main
 * screen (RefreshRunnable, MultiCaseLambda), which is not in the build. The message dialog
 * (showMessage) is back in that companion, for the remote control's support detail.
 */
object ConnectorScreens {
        @JvmStatic
        fun startScreenOffSetup(a: android.app.Activity, c: RefreshRunnable, h: MultiCaseLambda) {
            // Each gate below shows a message or opens a screen, then still posts the callback so
            // the caller is always refreshed.
            if (Build.VERSION.SDK_INT < 33) {
                a.runOnUiThread(DeferredTask(a, "Necesita Android 13 o superior",
                    "Esta función usa una pantalla especial que Android tiene desde la versión 13. " +
                        "Tu celular tiene Android ${Build.VERSION.RELEASE}.\n\n" +
                        "Puedes seguir usando «Transmitir pantalla» o el mapa de DashRide.",
                    18))
                postCallback(a, c); return
            }
            // Primera vez: pedir permiso ANTES de hablarle a la depuración.
            if (!a.getSharedPreferences("conector", 0)
                    .getBoolean("permiso_depuracion", false)) {
                MaterialAlertDialogBuilder(ContextThemeWrapper(a, R.style.DashDialog))
                    .setTitle("Permiso para la pantalla apagada")
                    .setMessage(
                        "Para mostrar una app en el tablero con el celular bloqueado, DashRide necesita " +
                        "usar la «Depuración inalámbrica» de Android, solo dentro de tu propio celular.\n\n" +
                        "Si aceptas, DashRide la encenderá cuando toques este botón y Android la puede " +
                        "apagar sola después. No se conecta a ningún otro equipo ni envía tus datos.\n\n" +
                        "Puedes quitar este permiso cuando quieras apagando la depuración inalámbrica " +
                        "en Opciones de desarrollador.")
                    .setPositiveButton("Acepto", DialogButtonListener(a, c, h, 2))
                    .setNegativeButton("No, gracias", DialogActionListener(a, 7, c))
                    .setOnCancelListener(PermissionCancelListener(a, c))
                    .show(); return
            }
            // Sin vinculación: abrir la pantalla para vincular.
            val vinculado = a.getSharedPreferences("conector", 0)
                .getBoolean("vinculado", false)
            if (!vinculado) {
                a.startActivity(Intent(a, com.fenvanor.dashride.connector.ConnectorSetupActivity::class.java))
                postCallback(a, c); return
            }
            if (!BikeConnection.state.value.connected) {
                a.runOnUiThread(DeferredTask(a, "Conecta la moto",
                    "Primero conecta con el tablero en esta pantalla.",
                    18))
                postCallback(a, c); return
            }
            // El celular olvidó la vinculación: pedir volver a vincular.
            if (AdbKeyManager.lastError) {
                MaterialAlertDialogBuilder(ContextThemeWrapper(a, R.style.DashDialog))
                    .setTitle("Falta volver a vincular")
                    .setMessage(
                        "Tu celular olvidó la vinculación con DashRide (pasa al borrar los datos de " +
                        "la app o cuando Android la quita por seguridad).\n\n" +
                        "Solo hay que repetir el código de 6 números: toma 30 segundos y no " +
                        "pierdes la licencia ni tus ajustes.")
                    .setPositiveButton("Vincular ahora", SettingsClickListener(a, 3))
                    .setNegativeButton("Ahora no", null).show()
                postCallback(a, c); return
            }
            // Plazo de 60 s para la conexión, que corre en otro hilo.
            val timedOut = java.util.concurrent.atomic.AtomicBoolean(false)
            // The 60 s task and the connection thread share timedOut, so whichever finishes first
            // can tell the other.
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                DeferredTask(timedOut, a, c, 19), 60_000)
            thread(block = ConnectionAction(a, timedOut, h, c, 3))
        }

        @JvmStatic
        fun postCallback(a: android.app.Activity, c: RefreshRunnable) {
            a.runOnUiThread(DispatchRunnable(18, c))
        }
}
