package results

object Wrap {
    /** The success envelope: a one-element list. */
    @JvmStatic
    fun single(value: Any?): List<Any?> = listOf(value)
}
