/*
 * Holds the localized texts of the consent prompt shown before a text is unlocked. It also builds
 * the path and JSON body of the sealed correction request that follows.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * L'invite de consentement avant chaque déverrouillage d'un texte, et la
 * requête de correction scellée qui s'ensuit.
 */
object Unseal {
    /** Clé du drapeau indiquant que l'invite a déjà été vue. */
    const val SEEN = "unseal_seen"

    /** Le titre de l'invite. */
    val TITLE: String get() = L.t(R.string.unseal_temps_dune_demande)

    /** L'introduction de l'invite. */
    val LEAD: String get() = L.t(R.string.unseal_conclave_lit_ce_texte_temps)
    /** Le titre de la section des garanties. */
    val WHAT: String get() = L.t(R.string.main_activity_ce_qui_se_passe)

    /**
     * Unlike the other texts, this list is resolved once, when the object is first initialized,
     * rather than on every read.
     */
    val POINTS: List<String> = listOf(
        L.t(R.string.unseal_texte_reste_memoire_jamais_sur),
        L.t(R.string.unseal_resultat_est_chiffre_pour_vous),
        L.t(R.string.unseal_demande_est_notee_journal_dacces),
    )

    val GO: String get() = L.t(R.string.donnees_activity_continuer)

    /** Le texte détaillé. */
    val DETAIL: String get() = L.t(R.string.unseal_texte_chiffre_conclave_lit_temps)

    /**
     * The id is inserted as given, without encoding.
     */
    fun correctPath(id: String): String = "/api/audio/recordings/$id/correct/sealed"

    /** Corps JSON de la correction ; `interrupt` n'est écrit que s'il est vrai. */
    fun correctBody(instruction: String, text: JsonObject, interrupt: Boolean = false): String {
        // text is added as a nested JSON object, not as a string.
        val body = JsonObject()
        body.addProperty("instruction", instruction)
        body.add("text", text)
        if (interrupt) {
            body.addProperty("interrupt", true)
        }
        return body.toString()
    }
}
