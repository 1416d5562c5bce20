/*
 * Registers a paired bike with the license service on the IO dispatcher. On an ErrorState it
 * reports the error, shows it in a toast and stops. On success it saves the bike's network
 * credentials, code and model to the "dashride" preferences, refreshes the dashboard and starts a
 * new bike session.
 */
package app.ui

import android.content.Context
import android.widget.Toast
import app.bike.BikeConnection
import app.download.CrashReporter
import app.download.ErrorState
import app.pairing.BikeDevice
import com.fenvanor.dashride.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.registerMoto(p: BikeDevice) {
    val resultCatching = withContext(Dispatchers.IO) { license.registerPairing(p) }
    if (resultCatching is ErrorState) {
        CrashReporter.report("QR", "No se pudo registrar la moto: ${resultCatching.message}", "")
        Toast.makeText(this, resultCatching.message, Toast.LENGTH_LONG).show(); return
    }
    getSharedPreferences("dashride", Context.MODE_PRIVATE).edit()
        .putString("ssid", p.ssid).putString("pass", p.pass).putString("bssid", p.bssid).putString("code", p.code).putString("model", p.model).apply()
    Toast.makeText(this, "Moto vinculada: ${p.ssid}", Toast.LENGTH_SHORT).show()
    dash.refresh()
    // Restart the bike session so the newly paired moto is used
    if (BikeConnection.stateFlow.value.wanted) { BikeConnection.disconnectAll() }; BikeConnection.startSession()
}
