package pipe

import futures.Completer
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The fetch run in the state's scope: resolves [completer] with the ids of the cameras that
 * [state]'s camera manager knows, or fails it with the exception the manager threw.
 * [completion] is the continuation that a suspend block is created with; it is null when the
 * block is created to be launched.
 */
class FetchDataBlock(
    private val state: FetchState,
    private val completer: Completer,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            completer.set(state.cameraManager.cameraIdList.toList())
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
