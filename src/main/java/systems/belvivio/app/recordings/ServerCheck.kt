/*
 * States that a session's server check can be in.
 */
package systems.belvivio.app.recordings

/** Состояние проверки сессии на сервере. */
enum class ServerCheck {
    MISSING,
    VERIFYING,
    DELETED,
}
