package app.bike

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Started by BikeConnection.initialize on the default dispatcher: follows the engine's state for
 * the whole life of the process, and StatusUpdater writes each changed one-line summary to the log
 * that crash reports carry.
 */
class StartupTask(@Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        BikeConnection.state.collect(StatusUpdater.INSTANCE)
    }
}
