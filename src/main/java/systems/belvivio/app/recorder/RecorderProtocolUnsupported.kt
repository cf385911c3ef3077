package systems.belvivio.app.recorder

/**
 * The recorder rejected the control protocol.
 */
class RecorderProtocolUnsupported(message: String) : RecorderException(message)
