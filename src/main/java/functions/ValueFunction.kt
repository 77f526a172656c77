package functions

interface ValueFunction {
    fun apply(t: Any?): Any?
}
