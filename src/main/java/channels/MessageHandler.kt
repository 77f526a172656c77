package channels

import messaging.Reply

interface MessageHandler {
    fun onMessage(message: Any?, reply: Reply)
}
