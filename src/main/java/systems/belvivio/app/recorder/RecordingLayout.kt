/*
 * Gathers the labels, flags and spacing rules of a recording's detail sheet. Every label is a
 * getter that calls L.t on each access rather than storing a string. Two rules recur across the
 * helpers. An outdated document outranks a provisional one. An outdated document may be redone
 * only while no up-to-date document of the same format supersedes it.
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Mesures, libellés et règles d'affichage d'une fiche d'enregistrement.
 */
object RecordingLayout {

    /** Marque d'un document encore provisoire. */
    val PROVISIONAL_TAIL: String get() = L.t(R.string.recording_layout_provisoire)

    /**
     * La fiche (ou son objet `recording`) signale-t-elle une synthèse périmée (`summary_stale`) ?
     * Absent de la fiche, le drapeau vaut faux.
     */
    fun summaryStale(row: JsonObject?): Boolean {
        // When the row holds a recording object, only that object is checked, and a top-level flag
        // is then ignored. Otherwise the row itself is checked. A null row returns false.
        val r = row?.get("recording")?.takeIf { it.isJsonObject }?.asJsonObject ?: row ?: return false
        // A missing or non-primitive flag counts as false.
        return r.get("summary_stale")?.takeIf { it.isJsonPrimitive }?.asBoolean == true
    }

    /** La fiche brute, en JSON. Tolérante à tout : un corps illisible vaut faux. */
    fun summaryStale(body: String?): Boolean =
        body?.let { runCatching { summaryStale(JsonParser.parseString(it).asJsonObject) }.getOrNull() } == true

    /** Ancienne version : le document d'un transcrit que ses réglages ont dépassé. */
    val OUTDATED_MARK: String get() = L.t(R.string.recording_layout_ancienne_version)

    /** [OUTDATED_MARK] précédée d'une espace, à accoler à un libellé. */
    val OUTDATED_TAIL: String get() = " $OUTDATED_MARK"

    /**
     * Le libellé d'un bandeau et sa suite : l'ancienne version prime sur le provisoire,
     * sinon aucune suite.
     */
    fun recapEyebrow(label: String, provisional: Boolean, outdated: Boolean = false): Pair<String, String?> =
        label to when {
            // Outdated is tested first, so a document that is both outdated and provisional gets
            // the outdated tail.
            outdated -> OUTDATED_TAIL
            provisional -> PROVISIONAL_TAIL
            else -> null
        }

    /**
     * La marque d'un document : ancienne version d'abord, sinon la marque provisoire donnée,
     * sinon rien.
     */
    fun docMark(provisional: Boolean, outdated: Boolean, provisionalMark: String): String? =
        when {
            // The outdated mark is fixed, while the provisional mark is whatever the caller
            // passes.
            outdated -> OUTDATED_MARK
            provisional -> provisionalMark
            else -> null
        }

    /** La pastille d'un document, selon la même préséance que [docMark]. */
    fun docPill(provisional: Boolean, outdated: Boolean): String? =
        when {
            // Uses other string resources than docMark, with the same outdated-first order.
            outdated -> L.t(R.string.transcript_activity_ancienne_version)
            provisional -> L.t(R.string.main_activity_provisoire)
            else -> null
        }

    /**
     * Un document ancien et lisible, d'un format connu, peut être refait tant qu'aucun autre
     * document à jour du même format n'est en cours, en attente, ou achevé sur une demande
     * plus récente.
     */
    fun canRedo(d: ServerApi.Recap, docs: List<ServerApi.Recap>): Boolean {
        // Only an outdated, readable document with a non-blank format can qualify.
        if (!(d.outdated && d.readable) || d.format.isNullOrBlank()) return false
        // The reference time is requestedAt, else updatedAt, else an empty string. It is compared
        // as a string below, so it only orders correctly if the timestamps sort lexically.
        val most = d.requestedAt ?: d.updatedAt.orEmpty()
        // The identity check skips d itself. Another up-to-date document of the same format blocks
        // the redo if it is busy or waiting, or if it is done with a later reference. For example,
        // if d's reference is "b", a done document at "c" refuses the redo, while one at "a"
        // allows it.
        return docs.none { o ->
            o !== d && o.format == d.format && !o.outdated &&
              (o.busy || o.waiting || (o.done && (o.requestedAt ?: o.updatedAt.orEmpty()) > most))
        }
    }

    /** L'état d'une pastille de navigation entre documents. */
    enum class Dot { CURRENT, DONE, SKIPPED, EMPTY }
    /**
     * CURRENT needs both selected and done. A selected but unfinished document falls through to
     * SKIPPED or EMPTY.
     */
    fun dot(selected: Boolean, done: Boolean, skipped: Boolean = false): Dot =
        when {
            selected && done -> Dot.CURRENT
            done -> Dot.DONE
            // Skipped only counts when the document is not done.
            skipped -> Dot.SKIPPED
            else -> Dot.EMPTY
        }

    /** Pourquoi la correction n'est pas encore disponible. */
    val CORRECT_WAITING: String get() = L.t(R.string.recording_layout_disponible_apres_version_approfondie)

    /** Libellé « tous » avec le nombre de documents. */
    fun allDocuments(n: Int): String = L.t(R.string.recording_layout_tous, n)

    /** Libellé du bouton, avec le nombre de documents quand il y en a plusieurs. */
    fun allDocumentsButton(n: Int): String =
        if (n > 1) L.t(R.string.recording_layout_tous_documents, n)
        else L.t(R.string.recording_layout_tous_documents_2)

    /** Appel à l'action pour générer un document. */
    val GENERATE: String get() = L.t(R.string.recording_layout_generer_document)

    /**
     * Un document est attendu si la fiche n'est pas scellée et qu'une des versions
     * deep, retouched, context ou corrected est achevée.
     */
    fun documentExpected(versions: Map<String, String>, sealed: Boolean): Boolean =
        !sealed && listOf("deep", "retouched", "context", "corrected").any { versions[it] == "done" }

    /** Marge basse de la fiche, qui laisse passer la barre des documents en attente. */
    fun bottomDp(pendingBar: Boolean, barHeightDp: Float): Int =
        if (!pendingBar) 16
        else if (barHeightDp <= 0f) 112 // barre pas encore mesurée : plancher
        else barHeightDp.toInt() + 16

    /**
     * Fixed sizes in dp. BOTTOM_DP equals the 16 dp base that bottomDp uses.
     */
    const val DOCUMENT_SLOT_DP = 228
    const val NO_DOCUMENT_DP = 250
    const val SECTION_GAP_DP = 28
    const val BOTTOM_DP = 16
}
