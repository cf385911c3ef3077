package systems.belvivio.app.recorder

/** `"${serial.uppercase()}/$sessionId"` — the key identifying one session of one device. */
fun sessionKey(serial: String, sessionId: String): String =
    "${serial.uppercase()}/$sessionId"
