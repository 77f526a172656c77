package camerax

/**
 * Holds the [identifier] that a reply is about.
 */
class ProxyHolder(@JvmField val identifier: Long)
