/*
 * Runs license activation on the IO dispatcher and applies its result to the activation screen: a
 * success moves on to MainActivity, and an error is reported and shown. The two strings are passed
 * unchanged to LicenseActivation.
 */
package app.ui

import android.content.Intent
import android.view.View
import app.download.BaseResult
import app.download.CrashReporter
import app.download.ErrorState
import app.download.SuccessState
import com.fenvanor.dashride.ui.ActivationActivity
import com.fenvanor.dashride.ui.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activate(runLocalCheck: ActivationActivity, issuesMap: String, firstSettingIterator: String) {

    // Suspends until LicenseActivation, run as a coroutine block on Dispatchers.IO, yields its
    // BaseResult; execution then resumes in the caller's context.
    val expiration = withContext(
        Dispatchers.IO,
        LicenseActivation(runLocalCheck, issuesMap, firstSettingIterator, null) as suspend CoroutineScope.() -> BaseResult
    )

    (runLocalCheck.binding.fourthSection as View).visibility = View.GONE
    runLocalCheck.binding.navBar.isEnabled = true

    // A BaseResult that is neither of these states gets only the reset above.
    when (val delta = expiration) {
        is SuccessState -> {
            // Pasamos a la pantalla principal
            runLocalCheck.startActivity(
                Intent(
                    runLocalCheck,
                    MainActivity::class.java
                )
            )
            // Finishing removes the activation screen, so Back from MainActivity does not return
            // to it.
            runLocalCheck.finish()
        }
        is ErrorState -> {
            // Muestra exactamente que fallo
            CrashReporter.report("Licencia", delta.message, "")
            runLocalCheck.showMessage(delta.message)
        }
    }
}
