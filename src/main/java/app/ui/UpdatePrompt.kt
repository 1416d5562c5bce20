/*
 * Checks for a newer version on the IO dispatcher inside the activity's lifecycleScope, so the
 * check is cancelled if the activity is destroyed, and offers any found version in a dialog.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import app.download.AppUpdater
import app.download.UpdateInfo
import com.fenvanor.dashride.ui.ActivationActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Consulta en segundo plano si hay una nueva versión y, si la hay, la ofrece en un diálogo.
class UpdatePrompt(private val activity: ActivationActivity) {

    fun check() {
        activity.lifecycleScope.launch {
            // A null result from ActivationStatusCoroutine ends the coroutine with no dialog.
            val info: UpdateInfo = withContext(Dispatchers.IO, ActivationStatusCoroutine(null) as suspend CoroutineScope.() -> UpdateInfo?) ?: return@launch
            MaterialAlertDialogBuilder(activity)
                .setTitle("Nueva versión ${info.name}")
                .setMessage(info.notes.ifBlank { "Mejoras y correcciones." })
                .setPositiveButton("Actualizar") { _, _ -> AppUpdater.startDownload(activity, info) }
                .setNegativeButton("Ahora no", null)
                .show()
        }
    }
}
