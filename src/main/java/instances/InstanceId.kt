package instances

/**
 * Holds the [identifier] that a reply is about.
 */
class InstanceId(@JvmField val identifier: Long)
