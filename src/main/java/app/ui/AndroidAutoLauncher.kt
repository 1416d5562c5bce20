package app.ui

import androidx.lifecycle.lifecycleScope
import app.bike.BikeConnection
import com.fenvanor.dashride.ui.AndroidAutoActivity
import kotlinx.coroutines.launch

// Escucha el estado de la conexión y actualiza las etiquetas de [AndroidAutoActivity].
class AndroidAutoLauncher(private val activity: AndroidAutoActivity) {

    fun launch() {
        activity.lifecycleScope.launch {
            // Every new state of the bike redraws the screen from it.
            BikeConnection.state.collect { activity.refreshState() }
        }
    }
}
