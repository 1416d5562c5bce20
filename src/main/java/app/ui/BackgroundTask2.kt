/*
 * Runs one background job per invocation, chosen by the kind given at construction, with target
 * and arg cast to what that kind needs. Kind 1 logs and starts a fragment transition. Kind 9
 * copies a process's output into a StringBuilder. Kind 8 loops until its AtomicBoolean is cleared,
 * keeping an external display on while switching off only the phone's panel through
 * ProjectorServer, and shares the ProjectorServer.panelForcedOff flag with other code.
 */
package app.ui

import android.media.MediaCodec
import android.net.Network
import android.os.Build
import android.util.Log
import android.view.ViewGroup
import app.bike.BikeConnection
import app.bike.BikeConnection2
import app.bike.DashboardRenderer
import app.bike.MirrorEncoder
import app.bike.MirrorRenderer
import app.bike.ScreenMirror
import app.dashride.util.FrameParser
import app.device.BikeDevice
import app.download.CrashReporter
import app.download.LicenseRemote
import app.util.StringUtils
import com.fenvanor.dashride.link.ProjectorServer
import com.fenvanor.dashride.ui.RemoteControlActivity
import java.io.IOException
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

// Runs one of several background jobs, chosen by kind. The connector test (2) stands in
// app.connector.ConnectionTestTask; the remote-control video drain (0) and the bike-connection and
// mirroring kinds (3 to 7 and the screen-mirror drain) stand in app.lambdas.IndexedTask.
class BackgroundTask2(val target: Any?, val kind: Int, val arg: Any?) :
    Lambda<Unit>(0), () -> Unit {

    /**
     * A kind with no branch below returns Unit and does nothing; a kind given the wrong target or
     * arg type throws ClassCastException at its cast.
     */
    override fun invoke(): Unit = when (kind) {
        1 -> {
            if (Log.isLoggable("FragmentManager", 2)) {
                Log.v("FragmentManager", "Animating to start")
            }
            val effect = target as androidx.fragment.app.m_2
            // q must be non-null here, or !! throws NullPointerException before d is called.
            effect.f.d(effect.q!!, androidx.fragment.app.l_2(effect, arg as ViewGroup))
            Unit
        }
        8 -> {
            // Keeps the dashboard display awake while only the phone's own panel is switched off.
            var displayIdLogged = false
            // Set after the phone is woken on a power press; while true, the loop neither forces
            // the panel off nor blanks it again, until the phone is found asleep again.
            var phoneAsleepBoundly = false
            // Once true, the device is treated as unable to keep only the dashboard on, and no
            // further attempt is made.
            var noWakeLogged = false
            // Set once the phone panel has been switched off with the dashboard on; later, a
            // sleeping phone without a forced-off panel sends the loop to the else branch to blank
            // the panel again.
            var bothOwnWake = false
            val sh = ProjectorServer
            var tick = 0
            val displayId = arg as Ref.IntRef
            while ((target as AtomicBoolean).get()) {
                // Only every eighth pass polls (ticks 0, 8, 16 and so on); with the 500 ms sleep
                // per pass, polls come at least 4 seconds apart.
                val pollKeepAlive = tick++ % 8 == 0
                if (pollKeepAlive) {
                    val ok = sh.keepActive(displayId.element)
                    // Only the first keepActive result is logged.
                    if (!displayIdLogged) {
                        sh.log("mantener activa: " + if (ok) "sí" else "no disponible")
                        displayIdLogged = true
                    }
                }
                if (ProjectorServer.panelForcedOff) {
                    // A sleeping phone while its panel is forced off is treated as a power-button
                    // press: the flag is cleared, and the phone is woken and its panel restored.
                    if (sh.asleep()) {
                        ProjectorServer.panelForcedOff = false
                        runCatching {
                            sh.sh("input keyevent KEYCODE_WAKEUP")
                        }
                        sh.log("botón de encendido: devuelvo la pantalla del teléfono (" + sh.panel(true) + ")")
                        phoneAsleepBoundly = true
                    } else if (pollKeepAlive) sh.keepPhoneActive()
                } else if (phoneAsleepBoundly && sh.asleep()) {
                    phoneAsleepBoundly = false
                }
                if (!bothOwnWake || noWakeLogged || ProjectorServer.panelForcedOff || phoneAsleepBoundly || !sh.asleep()) {
                    // Tries to split the screens only when no attempt has given up, the panel is
                    // not already forced off, the dashboard reports off (a null reading does not
                    // count) and the phone is asleep.
                    if (!noWakeLogged && !ProjectorServer.panelForcedOff && !phoneAsleepBoundly && sh.displayOn(displayId.element) == false && sh.asleep()) {
                        val woke = sh.wakeOnly(displayId.element)
                        // Gives both displays 400 ms to settle before their states are read.
                        Thread.sleep(400)
                        if (woke == "ok") {
                            val dash = sh.displayOn(displayId.element)
                            val phone = sh.asleep()
                            sh.log("tablero apagado: lo despierto solo a él; tablero encendido: $dash, teléfono apagado: $phone")
                            if (!phone) {
                                val off = sh.panel(false)
                                bothOwnWake = (off == "ok")
                                sh.log("pantallas atadas: apago solo el panel del teléfono ($off)")
                                if (off == "ok") ProjectorServer.panelForcedOff = true
                                else {
                                    // If the panel cannot be switched off, only the phone is put
                                    // to sleep and no more attempts follow.
                                    sh.sleepPhoneOnly()
                                    noWakeLogged = true
                                }
                            }
                        } else {
                            runCatching {
                                sh.sh("input -d " + displayId.element + " keyevent KEYCODE_WAKEUP")
                            }
                            Thread.sleep(250)
                            val phoneApagado = sh.sleepPhoneOnly()
                            Thread.sleep(400)
                            val dashOn2 = sh.displayOn(displayId.element)
                            sh.log("tablero apagado ($woke): lo despierto y apago solo el teléfono ($phoneApagado); tablero encendido: $dashOn2")
                            // Below API 35 a failed keyevent wake ends all attempts; from API 35
                            // one more try wakes the dashboard and blanks the phone panel.
                            if ((phoneApagado != "ok" || dashOn2 == false) && Build.VERSION.SDK_INT < 35) {
                                sh.log("no se puede mantener solo el tablero en este teléfono")
                                noWakeLogged = true
                            } else if (phoneApagado != "ok" || dashOn2 == false) {
                                runCatching {
                                    sh.sh("input -d " + displayId.element + " keyevent KEYCODE_WAKEUP")
                                }
                                var waited = 0
                                // Waits up to 50 × 20 ms, about 1 s, for the phone to report awake
                                // before switching its panel off.
                                while (sh.asleep() && waited++ < 50) Thread.sleep(20)
                                val off2 = sh.panel(false)
                                Thread.sleep(300)
                                // The off request is repeated after 300 ms, but only the first
                                // result decides success.
                                sh.panel(false)
                                sh.log("pantallas atadas: apago solo el panel del teléfono ($off2)")
                                if (off2 == "ok") {
                                    ProjectorServer.panelForcedOff = true
                                    bothOwnWake = true
                                } else {
                                    sh.log("no se puede mantener solo el tablero en este teléfono")
                                    noWakeLogged = true
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when bothOwnWake is set, nothing has given up, the panel is not
                    // forced off, phoneAsleepBoundly is false and the phone is asleep: the
                    // dashboard is woken (by keyevent if wakeOnly fails) and the phone panel is
                    // blanked again.
                    if (sh.wakeOnly(displayId.element) != "ok") {
                        runCatching {
                            sh.sh("input -d " + displayId.element + " keyevent KEYCODE_WAKEUP")
                        }
                    }
                    var outcome = 0
                    while (sh.asleep() && outcome++ < 50) Thread.sleep(20)
                    val blackOff = sh.panel(false)
                    Thread.sleep(300)
                    sh.panel(false)
                    ProjectorServer.panelForcedOff = (blackOff == "ok")
                    // outcome counts 20 ms waits. Three passes while asleep log 60 ms, a phone
                    // already awake logs 0 ms, and hitting the limit leaves 51, which logs 1020
                    // ms.
                    sh.log("bloqueado: panel del teléfono apagado en " + outcome * 20 + " ms (" + blackOff + ")")
                }
                // The stop flag is checked only once per pass, so stopping can take a full pass
                // with all its sleeps.
                Thread.sleep(500)
            }
            Unit
        }
        9 -> {
            val out = arg as StringBuilder
            // Blocks until the process output ends; a read failure is swallowed, which leaves out
            // holding the lines read so far.
            runCatching {
                (target as Process).inputStream.bufferedReader().forEachLine { line -> out.appendLine(line) }
            }
            Unit
        }
        else -> Unit
    }
}
