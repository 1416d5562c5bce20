/*
 * Adds up send sizes and times plus per-frame durations, and logs their averages to the "DashFps"
 * tag at most once every 10 seconds. Send totals clear after each log, while the tick window
 * clears only through resetWindow.
 */
package com.fenvanor.dashride.link

import android.util.Log

internal class FrameStats {
    private var bytesSum = 0L
    private var sendSum  = 0L
    private var sent     = 0

    var window   = 0; private set
    var overruns = 0; private set
    private var tickSum   = 0L

    private var lastLog      = System.currentTimeMillis()
    private var lastRendered = 0

    fun add(bytes: Int, sendMs: Long) {
        bytesSum += bytes; sendSum += sendMs; sent++
    }

    fun tick(ms: Long, budget: Long) {
        window++; tickSum += ms
        // A tick over budget adds an overrun, and one under half the budget removes one. With a
        // budget of 50, 60 ms adds one, 20 ms removes one and 30 ms changes nothing.
        if (ms > budget) overruns++
        else if (overruns > 0 && ms < budget / 2) overruns--
    }

    fun avgTick() = if (window > 0) tickSum / window else 0L
    fun avgKb()   = if (sent > 0) bytesSum / sent / 1024 else 0L

    fun resetWindow() { window = 0; overruns = 0; tickSum = 0L }

    fun maybeLog(fps: Int, r: Int) {
        val now = System.currentTimeMillis()
        // Requiring at least one send avoids dividing by zero in sendSum / sent.
        if (now - lastLog >= 10_000 && sent != 0) {
            // Integer division over the time since the last log; 95 maps in 10 s gives 9/s.
            val t = (r - lastRendered) * 1000L / (now - lastLog)   // mapas dibujados por segundo
            Log.i("DashFps",
                "fps=${fps} imagen=${avgKb()} KB envío=${sendSum / sent} ms " +
                "cuadro=${avgTick()} ms mapaDibujado=$t/s")
            lastRendered = r
            lastLog = now
            bytesSum = 0; sendSum = 0; sent = 0
        }
    }
}
