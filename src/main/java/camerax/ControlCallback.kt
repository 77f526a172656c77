package camerax

/**
 * The callback kept for a camera control message; it holds the [wrapper] that received it.
 */
class ControlCallback(@JvmField val wrapper: CameraControlWrapper)
