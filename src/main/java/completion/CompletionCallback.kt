package completion

import futures.Completer
import java.util.concurrent.CancellationException

/**
 * A job's completion handler; [kind] selects how the outcome reaches [completer].
 */
class CompletionCallback(
    private val completer: Completer,
    private val kind: Int,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (kind) {
            11 -> when (cause) {
                null -> completer.set(null)
                is CancellationException -> completer.setCancelled()
                else -> completer.setException(cause)
            }
        }
    }
}
