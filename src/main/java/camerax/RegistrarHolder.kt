package camerax

/**
 * Holds the [identifier] that a reply is about.
 */
class RegistrarHolder(@JvmField val identifier: Long)
