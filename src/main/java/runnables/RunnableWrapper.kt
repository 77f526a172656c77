package runnables

import camera.pigeon.AudioSource
import futures.Completer

/**
 * A runnable whose [kind] selects the work done on [target]; [completer] is resolved once it is done.
 */
class RunnableWrapper(
    private val kind: Int,
    private val target: Any?,
    private val completer: Completer,
) : Runnable {
    override fun run() {
        when (kind) {
            24 -> {
                (target as AudioSource).release()
                completer.set(null)
            }
        }
    }
}
