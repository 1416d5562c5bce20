package app.ui

import com.fenvanor.dashride.ui.AndroidAutoActivity
import kotlinx.coroutines.flow.collectLatest

// Moved verbatim out of AndroidAutoLauncher.kt and left out of the build: the live dash readings
// it writes (battery, free battery, RPM, engine hours) have no views on AndroidAutoActivity (it
// has no binding), and ConnectionState, DashPayload, a link's liveData() flow and fmt1 are not in
// the repository. AndroidAutoLauncher redraws the screen from each BikeConnection state instead.
class AndroidAutoLabels(private val activity: AndroidAutoActivity) {

    suspend fun onState(state: Any) {
                if (state is ConnectionState.Connected) {
                    // Null payloads are skipped. While this inner flow runs, later connection
                    // states wait; collectLatest drops an unfinished update when a newer payload
                    // arrives.
                    state.link.liveData().collectLatest { it?.let(::updateLabels) }
                }
    }

    private fun updateLabels(p: DashPayload) {
        with(activity.binding) {
            // Percentage only for 1..100; e.g. 0 or 101 shows voltage alone.
            val hasBplusPct = p.batteryLevel in 1..100
            batteryV.text          = if (hasBplusPct) "Batería: ${fmt1(p.voltage)} V (${p.batteryLevel}%)"
            else "Batería: ${fmt1(p.voltage)} V"
            // The ground labels always omit the percentage.
            batteryGroundV.text    = "Batería: ${fmt1(p.voltage)} V"
            freeVoltage.text       = "Batería libre: ${fmt1(p.pvnVoltage)} V"
            freeVoltageGround.text = "Batería libre: ${fmt1(p.pvnVoltage)} V"
            engineRpm.text         = "RPM: ${p.rpm}"
            engineH.text           = "H: ${p.hours}"
        }
    }
}
