package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CoroutineLauncher {
    /**
     * Launches [block] in [scope] and returns its job. A null [context] adds nothing to the
     * scope's own. [defaults] is the mask of the arguments left at their defaults (3: the context
     * and the start mode), so the block always starts at once.
     */
    @JvmStatic
    fun start(
        scope: CoroutineScope,
        context: CoroutineContext?,
        block: suspend (CoroutineScope) -> Unit,
        @Suppress("UNUSED_PARAMETER") defaults: Int,
    ): BackgroundJob = scope.launch(context ?: EmptyCoroutineContext, block = block)
}
