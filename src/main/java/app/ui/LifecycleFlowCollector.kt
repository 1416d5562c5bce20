package app.ui

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.fenvanor.dashride.ui.MainActivity

suspend fun MainActivity.observeActivityFlow() {
    // Collection is cancelled below STARTED and restarted from the current state when the activity
    // is started again.
    lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
        collectActivityFlow()
    }
}
