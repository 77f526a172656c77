package channels

interface ReplyHandler {
    fun onReply(replyObj: Any?)
}
