package camerax

/**
 * An error that crosses the channel as [code], [errorMessage] and [details].
 */
class PigeonError(
    @JvmField val code: String,
    @JvmField val errorMessage: String?,
    @JvmField val details: Any?,
) : Throwable(errorMessage)
