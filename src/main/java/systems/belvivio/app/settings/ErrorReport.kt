/*
 * Builds the error-report screen text from a plain log string. summarize counts entries by their
 * timestamp prefix and keeps the date and minute of the first one found. row, count and facts turn
 * that summary into localised labels, and report prefixes the log with the app and Android
 * versions for sending.
 */
package systems.belvivio.app.settings

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Le rapport d'erreur : résumé du journal, libellés de l'écran et texte prêt à envoyer.
 */
object ErrorReport {

    /** Une erreur dans un journal : tout ce qu'une rangée veut dire. */
    data class Summary(val count: Int, val last: String?)

    /**
     * Un « JJ/MM HH:MM:SS · » en tête de ligne : chaque entrée du journal commence ainsi, ce qui
     * permet de compter les erreurs plutôt que les lignes.
     */
    private val HEAD = Regex("""^(\d\d/\d\d) (\d\d:\d\d):\d\d · """, RegexOption.MULTILINE)

    fun summarize(log: String): Summary {
        /**
         * Example: "12/03 14:05:09 · crash\nat foo\n12/03 14:06:00 · crash" gives count 2 and last
         * "12/03 à 14:05", with the seconds dropped. Continuation lines without a prefix are not
         * counted.
         */
        val heads = HEAD.findAll(log).toList()
        // Pas d'en-tête : un journal non vide compte pour une erreur.
        return heads.firstOrNull()?.let {
            Summary(count = heads.size, last = "${it.groupValues[1]} à ${it.groupValues[2]}")
        } ?: Summary(count = if (log.isBlank()) 0 else 1, last = null)
    }

    /** [NONE] quand le journal est vide, la date de la première entrée sinon, à défaut le compte. */
    fun row(log: String): String {
        // A blank log stops here, so summarize's count-of-one fallback only applies to non-blank
        // logs with no timestamped entry.
        if (log.isBlank()) return NONE
        val s = summarize(log)
        return s.last?.let { L.t(R.string.error_report_derniere, it) } ?: count(s.count)
    }

    /**
     * Zero and one both take the singular string. row never passes zero, since blank logs stop
     * earlier.
     */
    fun count(n: Int): String = if (n <= 1) L.t(R.string.error_report_1_erreur)
    else L.t(R.string.error_report_erreurs, n)

    /** [s], sous forme d'énoncés : le compte, puis la date si elle est connue. */
    fun facts(s: Summary): List<String> =
        listOfNotNull(
            count(s.count),
            s.last?.let { L.t(R.string.error_report_derniere, it) },
        )

    /**
     * These getters call L.t on each read, like CONTENTS.
     */
    val TITLE get() = L.t(R.string.error_report_rapports_derreur)
    val NONE get() = L.t(R.string.error_report_aucune_erreur_recente)
    val LEAD get() = L.t(R.string.error_report_erreurs_rencontrees_par_lapplication_mob)
    val ON_PHONE get() = L.t(R.string.assistants_sur_ce_telephone)
    val CONTAINS get() = L.t(R.string.error_report_ce_que_rapport_contient)
    val NOTE get() = L.t(R.string.error_report_jamais_titre_texte_ni_reponse)
    val SEND get() = L.t(R.string.error_report_envoyer_rapport)
    val DETAILS get() = L.t(R.string.error_report_details_techniques)
    val CLEAR get() = L.t(R.string.donnees_activity_effacer)
    val CLOSE get() = L.t(R.string.main_activity_fermer)

    /** Ce que contient un rapport, énoncé par énoncé. */
    val CONTENTS get() = listOf(
        L.t(R.string.error_report_type_chaque_erreur_ses_lignes),
        L.t(R.string.error_report_versions_lapplication_mobile_dandroid),
    )

    /**
     * Le rapport, prêt à partir : le journal, précédé de la version de l'application, de son code
     * et de la version d'Android.
     */
    fun report(log: String, version: String, code: Int, android: String, api: Int) =
        "Conclave $version ($code) · Android $android (API $api)\n\n$log"
}
