package keyevent

/**
 * A key event waiting for its reply; [delegate] is told whether it was handled.
 */
class KeyEventState(@JvmField val delegate: Any)
