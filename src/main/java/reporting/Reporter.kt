package reporting

import android.util.Log
import camerax.PigeonError

/**
 * Logs a failed call that was to create a new instance of a class on the other side.
 */
object Reporter {
    @JvmStatic
    fun reportFailure(error: PigeonError, className: String, identifier: Long) {
        Log.e(
            "PigeonProxyApiRegistrar",
            "Failed to create new instance of $className with identifier: $identifier: ${error.code}: ${error.errorMessage}",
        )
    }

    @JvmStatic
    fun reportChannelError(code: String, message: String, details: Any?, className: String, identifier: Long) {
        reportFailure(PigeonError(code, message, details), className, identifier)
    }
}
