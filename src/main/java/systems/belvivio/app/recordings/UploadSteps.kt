/*
 * Paces the on-screen progress of a recording upload so that each visible step lasts at least a
 * minimum time, even when the real upload runs ahead. Callers keep the returned Shown and pass it
 * back to advance with the current real step and clock. They then use wakeIn to schedule the next
 * call, and steps and minMs drive both. label, channel and detail turn steps and transports into
 * display text.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Les étapes de l'envoi d'un enregistrement. On y montre une étape suivante une fois qu'un
 * certain temps s'est écoulé sur la précédente.
 */
object UploadSteps {

    const val RETRIEVED_MS = 600L
    const val ENCRYPTING_MS = 600L
    const val SENDING_MS = 900L
    const val RECEIVED_MS = 900L
    /** File d'attente : aucun temps minimal d'affichage. */
    const val QUEUED_MS = 0L

    enum class Step { RETRIEVED, ENCRYPTING, SENDING, RECEIVED, QUEUED }

    /** Temps minimal pendant lequel une étape reste affichée avant de céder la place à la suivante. */
    fun minMs(step: Step): Long = when (step) {
        // Encryption reuses the retrieval minimum and sending reuses the received one, so a sealed
        // run totals 600 + 600 + 900 + 900 = 3000 ms and an unsealed one 2400 ms.
        Step.RETRIEVED, Step.ENCRYPTING -> RETRIEVED_MS
        Step.SENDING, Step.RECEIVED -> RECEIVED_MS
        Step.QUEUED -> QUEUED_MS
    }

    /**
     * Les étapes qui seront montrées. « Chiffrement » n'est gardé que si l'envoi est chiffré ;
     * « mis dans la file » n'en fait jamais partie.
     */
    fun steps(sealed: Boolean): List<Step> {
        // Order follows the enum, so a sealed upload shows RETRIEVED, ENCRYPTING, SENDING,
        // RECEIVED, and an unsealed one skips ENCRYPTING.
        val list = if (sealed) Step.entries else Step.entries - Step.ENCRYPTING
        return list.filterNot { it == Step.QUEUED }
    }

    /** Durée totale minimale de l'envoi : la somme des temps affichés de chaque étape. */
    fun totalMs(sealed: Boolean): Long = steps(sealed).sumOf { minMs(it) }

    /**
     * Étape et instant affichés pour **la progression** : chaque étape reste affichée son temps
     * minimal avant de céder la place à la suivante, et ce temps est mesuré depuis l'affichage.
     */
    data class Shown(val step: Step, val since: Long, val over: Boolean = false)

    /** Fait avancer l'étape affichée vers l'étape réelle, en respectant le temps minimal de chacune. */
    fun advance(prev: Shown?, real: Step, sealed: Boolean, now: Long): Shown {
        fun placed(s: Step) = if (!sealed && s == Step.ENCRYPTING) Step.SENDING else s
        val list = steps(sealed)
        /**
         * A real QUEUED step sits one past the last index, so every shown step may finish. Without
         * sealing, a real ENCRYPTING counts as SENDING.
         */
        val realIdx = if (placed(real) == Step.QUEUED) list.size else list.indexOf(placed(real))

        var shown = prev ?: Shown(list.first(), now)
        if (shown.over) return shown

        while (true) {
            // A shown step missing from the list gives index -1, which is coerced to 0 and
            // rewritten to the first step.
            val curIdx = list.indexOf(placed(shown.step)).coerceAtLeast(0)
            if (list[curIdx] != shown.step) shown = shown.copy(step = list[curIdx])  // étape absente de la liste
            if (now - shown.since < minMs(list[curIdx])) return shown                 // temps mini pas fini
            // Only a real QUEUED step lets the last step set over, and every later call returns
            // that value unchanged.
            if (curIdx == list.lastIndex && realIdx == list.size) return shown.copy(over = true)
            if (curIdx >= realIdx) return shown                                       // attend le réel
            // The next step starts its minimum from now. For example, sealed, RETRIEVED since 0,
            // real SENDING and now 700 give ENCRYPTING since 700.
            val next = Shown(list[curIdx + 1], now)
            shown = next
            if (minMs(next.step) <= 0L) continue                                      // pas de temps mini : on enchaîne
            return next
        }
    }

    /** Délai avant la prochaine transition, pour réveiller l'écran au bon moment. */
    fun wakeIn(shown: Shown, real: Step, sealed: Boolean, now: Long): Long? {
        if (shown.over) return null
        fun placed(s: Step) = if (!sealed && s == Step.ENCRYPTING) Step.SENDING else s
        val list = steps(sealed)
        val realIdx = if (placed(real) == Step.QUEUED) list.size else list.indexOf(placed(real))
        // No wake-up is needed when the real step is not ahead, because advance keeps the shown
        // step until the real one moves.
        if (realIdx <= list.indexOf(placed(shown.step))) return null
        // Returns the remaining minimum, floored at 16 ms. SENDING shown since 1000 with now 1500
        // gives 900 - 500 = 400, and an overdue step gives 16.
        return (minMs(shown.step) - (now - shown.since)).coerceAtLeast(16L)
    }

    /** Le libellé d'une étape, selon qu'il y ait un chiffrement (sealed) ou non. */
    fun label(step: Step, sealed: Boolean): String = when (step) {
        Step.RETRIEVED -> L.t(R.string.upload_steps_audio_recupere)
        Step.ENCRYPTING -> L.t(R.string.upload_steps_chiffrement)
        Step.SENDING -> L.t(if (sealed) R.string.upload_steps_envoi_chiffre else R.string.upload_steps_envoi)
        Step.RECEIVED -> L.t(R.string.upload_steps_transfert_reussi)
        Step.QUEUED -> L.t(R.string.upload_steps_mis_dans_file)
    }

    /** Le canal d'un envoi, déduit de son transport. */
    enum class Channel { SECURE, BLUETOOTH, LOCAL }

    /**
     * Matching is exact and case-sensitive, and null or any other transport gives SECURE.
     */
    fun channel(transport: String?): Channel = when (transport) {
        "ble", "bluetooth" -> Channel.BLUETOOTH
        "lan", "local" -> Channel.LOCAL
        else -> Channel.SECURE
    }

    /** L'annotation d'un envoi : le canal et, s'il y en a un, le pourcentage. */
    fun detail(channel: Channel, percent: String?): String {
        val label = when (channel) {
            Channel.SECURE -> L.t(R.string.upload_steps_canal_securise)
            Channel.BLUETOOTH -> L.t(R.string.upload_steps_canal_bluetooth)
            Channel.LOCAL -> L.t(R.string.upload_steps_canal_local)
        }
        // Un espace insécable colle « % » à son nombre, sans retour à la ligne au milieu du compteur.
        val nbsp = '\u00a0'
        // listOfNotNull drops a null percent, leaving only the channel label. Otherwise the two
        // parts are joined by a spaced middle dot.
        return listOfNotNull(label, percent?.replace(' ', nbsp)).joinToString(" \u00b7 ")
    }

    /** Les étapes en cours de mouvement. */
    fun moving(step: Step): Boolean =
        step == Step.ENCRYPTING || step == Step.SENDING || step == Step.RETRIEVED
}
