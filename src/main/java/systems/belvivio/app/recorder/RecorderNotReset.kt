package systems.belvivio.app.recorder

/**
 * The recorder will not take a key in the state it is in.
 */
class RecorderNotReset(message: String) : RecorderException(message)
