package com.fenvanor.dashride

import org.robolectric.RuntimeEnvironment
import stubs.web.HostRouter

/**
 * Test code only: writes the licence state a real activation leaves behind, and puts the licence
 * database out of reach, so the app's re-check on resume falls back to its 7-day offline grace
 * (the database stand-in itself always refuses). [reachable] puts it back.
 */
object TestLicence {
    private const val HOST = "license-db.example"

    fun write(name: String = "Ana") {
        RuntimeEnvironment.getApplication().getSharedPreferences("dashride_lic", 0).edit()
            .putString("token", "DR-TEST-0000-0001").putString("sesion", "test").putString("nombre", name)
            .putLong("ok", System.currentTimeMillis()).commit()
        HostRouter.server().setFailing(HOST, true)
    }

    fun reachable() = HostRouter.server().setFailing(HOST, false)
}
