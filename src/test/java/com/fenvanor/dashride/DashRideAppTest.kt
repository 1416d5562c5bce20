package com.fenvanor.dashride

import app.download.CrashReporter
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.web.HostRouter

@RunWith(RobolectricTestRunner::class)
class DashRideAppTest {
    private val app get() = RuntimeEnvironment.getApplication() as DashRideApp
    private val pending get() = File(app.filesDir, "registros_pendientes")
    /**
     * Holds the default handler found before each test so that restoreHandler can put it back.
     * Without this, the app's handler from onCreate would stay in front of every later test's
     * threads.
     */
    private var before: Thread.UncaughtExceptionHandler? = null

    @Before fun routeHosts() {
        HostRouter.install()
        before = Thread.getDefaultUncaughtExceptionHandler()
    }

    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(before)

    /** Waits until the reporter's single thread has run everything queued so far. */
    private fun drainReporter() = CrashReporter.executor.submit {}.get()

    @Test fun uncaughtExceptionIsSavedAsCrashReportAndHandedOn() {
        val handedOn = mutableListOf<Throwable>()
        // Set before onCreate so the app's handler captures this recorder as the one it hands on
        // to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        app.onCreate()   // puts the app's crash handler in front of the one above
        drainReporter()

        val thread = Thread({ throw IllegalStateException("se cayó") }, "viaje")
        thread.start()
        thread.join()

        // Exactly one hand-on, carrying the original exception class, shows the exception was
        // neither swallowed nor wrapped.
        assertEquals(1, handedOn.size)
        assertSame(IllegalStateException::class.java, handedOn[0].javaClass)
        val report = JSONObject(pending.listFiles()!!.single().readText())
        assertEquals("Cierre inesperado", report.getString("area"))
        assertEquals("IllegalStateException: se cayó", report.getString("msg"))
        // The trace includes the crashing thread's name, here the one given to the Thread
        // constructor.
        assertTrue(report.getString("traza").contains("Hilo: viaje"))
    }

    @Test fun pendingReportIsSentAtNextStartAndRemoved() {
        CrashReporter.savePending(CrashReporter.buildReport("Cierre inesperado", "NullPointerException: x", "detalle"))
        // The report saved directly through savePending is the only file present before the app
        // starts.
        assertEquals(1, pending.listFiles()!!.size)

        app.onCreate()   // the next start
        drainReporter()

        val sent = HostRouter.server().crashReports().map(::JSONObject)
        // The sent report must also carry a "uid" field, which the buildReport arguments above do
        // not supply.
        assertTrue(sent.any { it.getString("msg") == "NullPointerException: x" && it.has("uid") })
        assertEquals(0, pending.listFiles()!!.size)
    }
}
