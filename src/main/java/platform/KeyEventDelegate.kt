package platform

interface KeyEventDelegate {
    fun onKeyEventHandled(handled: Boolean)
}
