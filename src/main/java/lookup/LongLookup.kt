package lookup

interface LongLookup {
    /** The instance kept under [identifier], or null when there is none. */
    fun find(identifier: Long): Any?
}
