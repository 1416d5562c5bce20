package app.connector

import android.widget.Button
import com.fenvanor.dashride.connector.ConnectorSetupActivity
import kotlin.jvm.internal.Lambda

// The connection test of ConnectorSetupActivity, run off the main thread: connect, then show the
// result on the button. Moved here from app.ui.BackgroundTask2 (its kind 2), whose other kinds
// belong to other screens or to library code.
class ConnectionTestTask(val target: Any?, val arg: Any?) :
    Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        val connect = AdbKeyManager.holder.connect((target as ConnectorSetupActivity))
        (target as ConnectorSetupActivity).runOnUiThread(
            ConnectionCheckTask(
                (target as ConnectorSetupActivity),
                arg as Button,
                connect
            )
        )
    }
}
