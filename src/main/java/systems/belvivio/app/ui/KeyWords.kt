/*
 * Gathers the user-facing sentences about keys and devices, plus a helper that reruns an operation
 * after at most one repair. Every phrase is a getter that calls L.t on each read, and repairOnce
 * logs through detail by default.
 */
package systems.belvivio.app.ui

import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Les phrases des cles et des appareils, a un endroit.
 */
object KeyWords {

    /**
     * A custom getter rather than a stored value, so each read fetches the string again through
     * L.t.
     */
    val TRY_LATER get() = L.t(R.string.key_words_impossible_pour_instant_reessayez_dans)

    val RELINK get() = L.t(R.string.key_words_reliez_ce_telephone_conclave_dans)

    val UPDATE_CONCLAVE get() = L.t(R.string.key_words_mettez_conclave_jour_puis_reessayez)

    val RESTORE get() = L.t(R.string.key_words_ce_telephone_ne_peut_pas)

    val NEWER_TEXT get() = L.t(R.string.key_words_ce_texte_vient_changer_rouvrez)

    val PERSON_CHANGED get() = L.t(R.string.key_words_cette_personne_change_appareil_confirmez)

    /** Des cles d'assistance qui n'ont pas l'air d'etre les siennes. */
    val ASSISTANT_CHANGED get() = L.t(R.string.key_words_cet_assistant_change_reconnectez_depuis)

    val ELSEWHERE get() = L.t(R.string.key_words_elsewhere)

    val DOC_OWNER_MUST_OPEN get() = L.t(R.string.key_words_doc_owner_must_open)

    val OWNER_ONLY_CORRECTS get() = L.t(R.string.key_words_owner_only_corrects)

    /**
     * Note une panne de cles dans le journal.
     */
    fun detail(what: String) { AppLog.append("Clés : $what") }

    /**
     * Essaie une reparation au plus, et une fois, puis relance [run]
     * si elle a abouti.
     */
    fun <T> repairOnce(
        run: () -> T,
        fixable: (T) -> Boolean,
        repair: () -> Boolean,
        log: (String) -> Unit = { detail(it) },
    ): T {
        // run is called at most twice. fixable is checked only on the first result, and the second
        // result is returned as it is.
        var result = run()
        // A result that fixable rejects is returned at once, with no repair and no log.
        if (fixable(result).not()) return result
        // A repair that throws counts as a failed repair, so run is not called again.
        val done = runCatching(repair).getOrDefault(false)
        log(L.t(if (done) R.string.key_words_repare_sans_rien_dire_nouvel else R.string.key_words_reparation_impossible))
        if (done) result = run()
        return result
    }
}
