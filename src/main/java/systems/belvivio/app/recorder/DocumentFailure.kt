/*
 * Maps a raw server failure string to a localized sentence by testing the text in a fixed order:
 * empty, overload or network, model trouble, rendering library, unreadable transcription,
 * authorization, missing recording, too long, then any other status or technical text. Only text
 * that matches none of these and carries no 4xx or 5xx number is shown as it came. A where of
 * "worker" picks a different service name for the sentences that name one.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.ErrorText

/**
 * Turn the opaque failure text returned by the server into a calm, useful sentence.
 */
object DocumentFailure {
    fun explain(raw: String?, where: String? = null): String {
        val text = raw?.trim().orEmpty()
        val lower = text.lowercase()
        val serverName = if (where == "worker") {
            L.t(R.string.document_failure_service_redaction)
        } else {
            L.t(R.string.admin_activity_conclave)
        }
        // Takes the first three-digit 4xx or 5xx number that stands as a whole word; "error 503"
        // gives 503, while "15030" gives none.
        val status = Regex("\\b(4\\d\\d|5\\d\\d)\\b").find(text)?.value?.toInt()

        return when {
            text.isEmpty() -> L.t(R.string.document_failure_n_pas_dit_pourquoi_reessayez, serverName)
            // Earlier branches win, so a 504 whose text also mentions "context" is reported as
            // busy, not as too long.
            status in setOf(502, 503, 504) ||
                lower.contains("timeout") ||
                lower.contains("timed out") ||
                lower.contains("connection") ||
                lower.contains("unavailable") -> L.t(R.string.document_failure_etait_occupe_ou_train_redemarrer, serverName)
            lower.contains(L.t(R.string.document_failure_pas_modele)) ||
                lower.contains("out of memory") ||
                lower.contains("cuda") ||
                Regex("\\bmps\\b").containsMatchIn(lower) -> L.t(R.string.document_failure_modele_redaction_n_etait_pas)
            lower.contains("libgobject") ||
                lower.contains("pango") ||
                lower.contains("dlopen") ||
                lower.contains("cannot load library") ||
                lower.contains("imprim") -> L.t(R.string.document_failure_redige_document_mais_n_pas, serverName)
            lower.contains(L.t(R.string.document_failure_transcription_illisible)) -> L.t(R.string.document_failure_transcription_n_pas_pu_etre)
            status == 401 || status == 403 -> L.t(R.string.document_failure_ce_telephone_n_pas_autorisation)
            status == 404 -> L.t(R.string.document_failure_enregistrement_n_est_plus_sur)
            status == 413 || lower.contains("too long") || lower.contains("context") ->
                L.t(R.string.document_failure_enregistrement_est_trop_long_pour)
            // Any status not handled above, such as 500 or 400, lands here.
            status != null || looksTechnical(text) -> L.t(R.string.document_failure_rencontre_probleme_reessayez_si_cela, serverName)
            else -> text
        }
    }

    private fun looksTechnical(text: String): Boolean {
        return ErrorText.technical(text)
    }
}
