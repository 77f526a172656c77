package logging

import android.util.Log

object Debug {
    /** Whether debug output is on for the tag that the camera code logs under. */
    @JvmStatic
    fun isEnabled(): Boolean = Log.isLoggable("CXCP", Log.DEBUG)
}
