package camerax

/**
 * The API that a wrapper calls; its [host] keeps what the messages create.
 */
class HostApi(@JvmField val host: InstanceHost)
