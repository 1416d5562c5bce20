/*
 * Collects BikeConnection.stateFlow and renders each received state on MainActivity; suspends
 * until cancelled.
 */
package app.ui

import app.bike.BikeConnection
import com.fenvanor.dashride.ui.MainActivity

suspend fun MainActivity.collectActivityFlow() {
    BikeConnection.stateFlow.collect { state -> renderBike(state) }
}
