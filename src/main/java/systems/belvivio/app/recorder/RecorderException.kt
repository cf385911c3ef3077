/*
 * An open base, so that subclasses such as RecorderHandshakeError can be caught together.
 */
package systems.belvivio.app.recorder

open class RecorderException(message: String) : Exception(message)
