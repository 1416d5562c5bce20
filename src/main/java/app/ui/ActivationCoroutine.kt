package app.ui

import android.content.Intent
import android.view.View
import app.download.CrashReporter
import app.download.ErrorState
import app.download.Success
import com.fenvanor.dashride.ui.ActivationActivity
import com.fenvanor.dashride.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun activate(runLocalCheck: ActivationActivity, issuesMap: String, firstSettingIterator: String) {

    // The license check runs on IO, off the main thread.
    val expiration = withContext(
        Dispatchers.IO,
        LicenseActivation(runLocalCheck, issuesMap, firstSettingIterator)
    )

    // Progress is hidden and navigation re-enabled whatever the outcome.
    runLocalCheck.b.progress.visibility = View.GONE
    runLocalCheck.b.navBar.isEnabled = true

    when (val delta = expiration) {
        is Success -> {
            // Pasamos a la pantalla principal
            runLocalCheck.startActivity(
                Intent(
                    runLocalCheck,
                    MainActivity::class.java
                )
            )
            // finish() keeps back navigation from returning to activation.
            runLocalCheck.finish()
        }
        is ErrorState -> {
            // Muestra exactamente que fallo
            CrashReporter.report("Licencia", delta.message, "")
            runLocalCheck.showMessage(delta.message)
        }
    }
}
