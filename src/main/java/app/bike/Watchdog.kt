/*
 * Runs a long-lived polling loop that keeps one app's task on a dashboard display and relaunches
 * the app when its task disappears. All state arrives as shared Ref holders, so the task id and
 * last launch time written here are seen by every other holder, and the loop ends once the shared
 * running flag is cleared. Each 1.5 s tick asks ProjectorServer for the phone screen state and the
 * task state, logs changes and runs shell commands to move or start the app. Every external call
 * is wrapped in runCatching, so a failure only skips that step.
 */
package app.bike

import android.hardware.display.VirtualDisplay
import app.ui.BackgroundTask2
import com.fenvanor.dashride.link.ProjectorServer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref

class Watchdog(
    private val running: AtomicBoolean,
    private val imageCount: Ref.IntRef,
    private val repeatCount: Ref.IntRef,
    private val taskId: Ref.IntRef,
    private val targetPackage: Ref.ObjectRef<String>,
    private val lastLaunch: Ref.LongRef,
    private val displayId: Ref.IntRef,
    private val autoReturn: Ref.BooleanRef,
    private val virtualDisplay: Ref.ObjectRef<VirtualDisplay?>,
) : () -> Unit {
    override fun invoke() {
        ProjectorServer.log("vigilante activo")
        runCatching {
            // The power service is dereferenced with !!, so if it is null, runCatching just skips
            // this one-time log of matching method names.
            val listMethods = ProjectorServer.powerService!!.javaClass.methods.map { it.name }
                .filter {
                    it.contains("leep") || it.contains("ake") || it.contains("ctivity") || it.contains(
                        "nteractive"
                    )
                }.distinct().sorted()
            ProjectorServer.log("energía: " + listMethods.joinToString(","))
        }
        // Runs as a daemon thread so it cannot keep the process alive, and it shares this loop's
        // running flag and display id holder.
        thread(isDaemon = true, name = "mantener-activa", block = BackgroundTask2(running, 8, displayId))
        var tick = 0
        // Starts false, so a first poll that reports asleep is logged as a change.
        var lastAsleep = false
        // Polls every 1.5 s: logs status, follows the phone screen and keeps the app on the dashboard display
        while (running.get()) {
            Thread.sleep(1500)
            tick++
            if (tick % 13 == 0) {
                val images = imageCount.element
                val reposted = repeatCount.element
                val display = runCatching {
                    virtualDisplay.element?.display?.state
                }.getOrNull()
                val topApp = runCatching {
                    ProjectorServer.taskState(taskId.element)?.first
                }.getOrNull()
                ProjectorServer.log(
                    "estado: imágenes $images, repetidas $reposted, tablero $display, app en pantalla $topApp"
                )
            }
            val asleep = runCatching {
                ProjectorServer.asleep()
            }.getOrNull() ?: false
            if (asleep != lastAsleep) {
                val display = runCatching {
                    virtualDisplay.element?.display?.state
                }.getOrNull()
                val topApp = runCatching {
                    ProjectorServer.taskState(taskId.element)?.first
                }.getOrNull()
                ProjectorServer.log(
                    (if (asleep) "pantalla del teléfono apagada"
                    else "pantalla del teléfono encendida") + ", tablero: $display, app en pantalla $topApp",
                )
                lastAsleep = asleep
            }
            // While the phone screen is off, the task is only checked every third tick
            if (asleep && tick % 3 != 0) {
                continue
            }
            val tid = taskId.element
            // A negative task id means no task is tracked, so there is nothing to check.
            if (tid < 0) continue
            val state = runCatching {
                ProjectorServer.taskState(tid)
            }.getOrNull()
            // A null state covers both a failed lookup and an exception, and either one triggers a
            // search of all tasks for the target package.
            if (state == null) {
                if (targetPackage.element.isNotEmpty()) {
                    val newTask = runCatching {
                        val provider = ProjectorServer.tasks()
                        provider.firstOrNull { it.second == targetPackage.element }
                    }.getOrNull()
                    if (newTask != null) {
                        val newId = newTask.first
                        // Writing to the shared holder makes later ticks follow the new task id.
                        taskId.element = newId
                        ProjectorServer.log("vigilante: la app cambió de ventana ($newId); la sigo")
                        val pos = runCatching {
                            ProjectorServer.taskState(newId)?.first
                        }.getOrNull()
                        // pos is nullable, so a missing state never triggers the move.
                        if (pos == 0) {
                            runCatching {
                                ProjectorServer.sh("am display move-stack $newId ${displayId.element}")
                            }
                        }
                    } else if (System.currentTimeMillis() - lastLaunch.element > 30_000 && displayId.element >= 0) {
                        // Relaunch is limited to one attempt per 30 s. The timestamp is set before
                        // resolving, so a failed resolve also waits the full 30 s.
                        lastLaunch.element = System.currentTimeMillis()
                        // The last output line that contains a slash is taken as the component
                        // passed to am start -n.
                        val component = runCatching {
                            ProjectorServer.sh("cmd package resolve-activity --brief -a android.intent.action.MAIN -c android.intent.category.LAUNCHER ${targetPackage.element}")
                                .lines().map { it.trim() }
                                .findLast { line -> line.contains("/") }
                        }.getOrNull()
                        if (component != null) {
                            ProjectorServer.log("vigilante: la app se cerró; la abro otra vez en el tablero")
                            runCatching {
                                ProjectorServer.sh("am start --display ${displayId.element} -n $component")
                            }
                        }
                    }
                }
            } else if (!autoReturn.element && state.first == 0 && (!state.second || asleep || ProjectorServer.panelForcedOff)) {
                ProjectorServer.log("vigilante: devuelvo la app al tablero")
                runCatching {
                    ProjectorServer.sh("am display move-stack $tid ${displayId.element}")
                }
            }
        }
    }
}
