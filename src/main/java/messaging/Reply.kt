package messaging

interface Reply {
    fun send(reply: Any?)
}
