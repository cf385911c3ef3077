package systems.belvivio.app.recorder

/** Handshake failure; [status] is -1 when no status code is known. */
class RecorderHandshakeError(message: String, val status: Int = -1) : RecorderException(message)
