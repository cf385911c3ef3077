package systems.belvivio.app.recorder

/**
 * A Recorder's serial, bind token, signature and key id, plus a live [RsaDecryptor].
 */
class RecorderDeviceKeys(
    val serial: String,
    val bindToken: String,
    val signature: ByteArray,
    val keyId: String,
    val rsa: RsaDecryptor,
)
