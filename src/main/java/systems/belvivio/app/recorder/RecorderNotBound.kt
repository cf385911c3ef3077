package systems.belvivio.app.recorder

/**
 * The recorder has not been paired.
 */
class RecorderNotBound(message: String) : RecorderException(message)
