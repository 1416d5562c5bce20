package app.bike

import android.util.Log
import app.download.CrashReporter
import kotlin.jvm.internal.Lambda

/**
 * Android Auto session jobs that write to the phone, by kind: 1 runs the session (connects with
 * the head-unit certificate number arg, then serves messages until the connection ends and reports
 * why it closed); 0 sends the key arg (an Android key code) as a press and release.
 */
class SessionWriteTask(val session: AndroidAutoSession, val arg: Int, val kind: Int) :
    Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        when (kind) {
            1 -> {
                var reason: String? = null
                try {
                    session.connect(arg)
                    session.dispatchLoop()
                } catch (e: Exception) {
                    reason = e.message ?: e.javaClass.simpleName
                    CrashReporter.logLine('W', "AndroidAuto", "sesión — $e")
                    Log.w("AndroidAuto", "sesión", e)
                }
                // A session stopped on purpose ends quietly; any other end is reported with its
                // reason, which also decides whether Android Auto is opened again.
                if (!session.stopping) {
                    session.shutdown()
                    AudioRouteFormatter.autoClosed.invoke(reason)
                }
            }
            else -> runCatching {
                for (down in listOf(true, false)) {
                    val key = AndroidAutoSession.varintField(1, arg) +
                        AndroidAutoSession.varintField(2, if (down) 1 else 0) +
                        AndroidAutoSession.varintField(3, 0) + AndroidAutoSession.varintField(4, 0)
                    val event = AndroidAutoSession.lengthDelimited(1, key)
                    val payload = AndroidAutoSession.encodeVarint(8) +
                        AndroidAutoSession.encodeVarint(System.nanoTime() / 1000) +
                        AndroidAutoSession.lengthDelimited(4, event)
                    session.sendMessage(3, 32769, payload)
                }
            }
        }
    }
}
