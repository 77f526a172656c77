package errors

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the errors it is given, in order, for a caller to read.
 */
object ErrorLog {
    private val recorded = CopyOnWriteArrayList<Throwable>()

    @JvmStatic
    val errors: List<Throwable>
        get() = recorded

    @JvmStatic
    fun record(error: Throwable) {
        recorded.add(error)
    }
}
