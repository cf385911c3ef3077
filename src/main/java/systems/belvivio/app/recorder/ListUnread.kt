package systems.belvivio.app.recorder

/** A list read that failed; [message] describes the cause. */
internal class ListUnread(message: String) : Exception(message)
