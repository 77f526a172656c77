package camerax

import android.util.Range
import android.util.Size
import lookup.LongLookup

/**
 * Keeps every instance it is handed under that instance's identifier.
 */
class InstanceHost : LongLookup {
    private val instances = HashMap<Long, Any>()

    fun handleCallback(callback: ControlCallback, identifier: Long) {
        instances[identifier] = callback
    }

    fun handleRange(range: Range<Int>, identifier: Long) {
        instances[identifier] = range
    }

    fun handleSize(size: Size, identifier: Long) {
        instances[identifier] = size
    }

    override fun find(identifier: Long): Any? = instances[identifier]
}
