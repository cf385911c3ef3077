/*
 * Thrown for malformed, unsupported or unauthenticated container and session data.
 */
package systems.belvivio.app.recorder

class RecorderCryptoException(message: String) : Exception(message)
