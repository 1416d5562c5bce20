/*
 * Calls setupDashboard on DashController each time BikeConnection.modelFlow emits; the emitted
 * value is ignored.
 */
package app.ui

import app.bike.BikeConnection

internal suspend fun DashController.collectModelFlow() {
    BikeConnection.modelFlow.collect { setupDashboard() }
}
