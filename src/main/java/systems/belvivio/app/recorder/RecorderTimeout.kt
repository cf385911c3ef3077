package systems.belvivio.app.recorder

/** The recorder did not answer in time (BLE reply, Wi-Fi frame or dial-in). */
class RecorderTimeout(message: String) : RecorderException(message)
