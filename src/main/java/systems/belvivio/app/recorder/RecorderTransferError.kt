package systems.belvivio.app.recorder

/** A problem while talking to the device's Wi-Fi transfer server. */
class RecorderTransferError(message: String) : RecorderException(message)
