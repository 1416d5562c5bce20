/*
 * Runs license activation for [ActivationActivity] on the IO dispatcher through
 * TrialActivationCoroutine2, then returns to the caller's context to update the screen. The
 * caller's coroutine scope decides where the UI part runs, since execute only suspends. After the
 * work finishes, the panel is restored, and the result picks the path: success shows a trial toast
 * and opens [MainActivity], and an error is reported and shown.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import app.download.BaseResult
import app.download.CrashReporter
import app.download.ErrorState
import app.download.SuccessState
import com.fenvanor.dashride.ui.ActivationActivity
import com.fenvanor.dashride.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Coroutine de [ActivationActivity]: activa la licencia en segundo plano y, si va bien,
// abre [MainActivity]; si no, registra y muestra el error.
class LicenseActivation2(private val activity: ActivationActivity, private val key: String) {
    suspend fun execute() {
        val result = withContext(Dispatchers.IO, TrialActivationCoroutine2(activity, key, null) as suspend CoroutineScope.() -> BaseResult)
        // Hiding fourthSection and re-enabling actionPanel happen before the branch, so the screen
        // is unlocked whether activation succeeded or failed.
        with(activity.binding) {
            (fourthSection as View).visibility = View.GONE
            actionPanel.isEnabled = true
        }

        when (result) {
            is SuccessState -> {
                // A missing pruebaInicio reads as 0, so the trial counts as known only when a
                // positive start time was saved; with 0 the toast says the trial starts on
                // scanning the QR.
                val yaConocia = activity.getSharedPreferences("dashride_lic", Context.MODE_PRIVATE)
                    .getLong("pruebaInicio", 0) > 0L
                Toast.makeText(
                    activity,
                    if (yaConocia) "Sigues en tu prueba gratis"
                    else "Prueba gratis lista: empieza al escanear el QR del tablero",
                    Toast.LENGTH_LONG,
                ).show()
                activity.startActivity(Intent(activity, MainActivity::class.java))
                // Finishing removes the activation screen, so Back from MainActivity does not
                // return to it.
                activity.finish()
            }

            is ErrorState -> {
                // The error is reported before it is shown to the user.
                CrashReporter.report("Licencia", result.message, "")
                activity.showMessage(result.message)
            }
        }
    }
}
