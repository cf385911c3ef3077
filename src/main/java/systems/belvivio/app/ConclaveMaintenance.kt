/*
 * Keeps a time-limited maintenance flag. seen stores the latest text and the time of the latest
 * 503, active compares that time with the injectable clock, and clear resets both. Reach is poked
 * only on a transition, so 503s that arrive while the flag is already lit stay silent.
 */
package systems.belvivio.app

/**
 * Drapeau de MAINTENANCE du pôle Conclave, tenu côté client.
 *
 * - [seen] : une réponse du pôle a dit 503 « maintenance ».
 * - [clear] : le drapeau s'éteint et le texte est effacé.
 *
 * Le drapeau vit [FRESH_MS] après le dernier 503 vu ; au-delà, [active] redevient faux.
 */
object ConclaveMaintenance {

    /** Fraîcheur du drapeau après le dernier 503 — au-delà, l'UI se remet seule. */
    const val FRESH_MS: Long = 40_000L

    @Volatile private var seenAt = 0L
    @Volatile private var text: String? = null

    // Horloge injectable (remplaçable, par exemple pour les tests).
    @Volatile
    var clock: () -> Long = System::currentTimeMillis

    /**
     * Le pôle vient de répondre 503 — la maintenance est en cours. [m] : texte éventuel
     * et délai de relance.
     */
    fun seen(m: ConclaveRetry.Maintenance) {
        // Seul un passage à l'état actif notifie Reach.
        val wasActive = active()
        text = m.text
        // Each 503 restarts the window: a 503 seen at 0 ms and again at 30 000 ms keeps active
        // true until 70 000 ms.
        seenAt = clock()
        if (!wasActive) Reach.poke()
    }

    /**
     * Le drapeau s'éteint et le texte est effacé. Au repos (jamais de 503 vu), rien n'est fait
     * et Reach n'est pas notifié.
     */
    fun clear() {
        // Zero means never seen or already cleared, and active treats it as off.
        if (seenAt == 0L) return
        val wasActive = active()   // avant de remettre à zéro
        seenAt = 0L
        text = null
        // Sortie de maintenance : on notifie Reach.
        if (wasActive) Reach.poke()
    }

    /** Drapeau allumé : un 503 a été vu il y a moins de [FRESH_MS]. */
    fun active(): Boolean =
        seenAt > 0 && clock() - seenAt < FRESH_MS

    /**
     * La ligne du bandeau : le dernier texte présenté via [ConclaveRetry.line], ou null hors
     * maintenance — c'est le DRAPEAU qui décide, pas la présence d'un texte.
     */
    fun line(): String? = if (active()) ConclaveRetry.line(text) else null
}
