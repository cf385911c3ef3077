/*
 * Turns merge failures into text for the user. fromAudio maps audio errors to a Kind, and
 * fromServer maps HTTP answers to a Kind, keeping the server's words for refusals. explain then
 * maps that Kind to a localized lead and advice bullets, always with the shared title and closing
 * note. readable decides whether server text may be shown raw, both when classifying 503/504 and
 * when choosing a refusal's lead.
 */
package systems.belvivio.app.recordings

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioFailure
import systems.belvivio.app.ui.ErrorText

/**
 * Failure of a recordings merge, explained for the user.
 *
 * A merge failure deletes nothing: every explanation ends with [NOTE].
 */
object MergeFailure {

    /** What the merge needed and did not get. */
    enum class Kind {
        /** Audio that could not be downloaded. */
        DOWNLOAD,
        /** This phone lacks the audio key. */
        NO_KEY,
        /** Recordings the Conclave no longer holds. */
        GONE,
        /** Not enough phone storage to prepare the merge. */
        DISK,
        /** The new recording could not be uploaded. */
        UPLOAD,
        /** The Conclave must be updated before it can merge. */
        CONCLAVE_OUTDATED,
        /** Backend not reachable. */
        CONCLAVE_UNREACHABLE,
        /** Backend busy or temporarily unavailable. */
        CONCLAVE_BUSY,
        /** The Conclave refused (`said`: its own words, when readable). */
        CONCLAVE_REFUSED
    }

    /** @param said server response, when it existed (HTTP cases). */
    data class Failure(val kind: Kind, val said: String? = null)

    /**
     * Text ready for display: a fixed title, one lead sentence, advice bullets and the common
     * note.
     */
    data class Explained(
        val title: String,
        val lead: String,
        val bullets: List<String>,
        val note: String
    )

    const val TITLE = "Fusion impossible"

    /**
     * Every [Kind] gets a lead and bullets; a server refusal shows its own
     * words only when they are [readable].
     */
    fun explain(f: Failure): Explained {
        // Each branch pairs a lead with its bullets. Most advice lists end with the shared retry
        // line, but the gone, unreachable, busy and refused cases do not.
        val (lead, bullets) = when (f.kind) {
            Kind.DOWNLOAD -> L.t(R.string.merge_failure_audio_n_pas_pu_etre) to listOf(
                L.t(R.string.merge_failure_verifiez_que_telephone_joint_conclave),
                RETRY
            )
            Kind.NO_KEY -> L.t(R.string.merge_failure_cle_audio_ce_telephone_manque) to listOf(
                L.t(R.string.merge_failure_restaurez_dans_parametres_cles_audio),
                RETRY
            )
            Kind.GONE -> L.t(R.string.merge_failure_ces_enregistrements_n_plus_son) to listOf(
                L.t(R.string.merge_failure_rechargez_liste),
                L.t(R.string.merge_failure_fusionnez_seulement_ceux_qui_ont)
            )
            Kind.DISK -> L.t(R.string.merge_failure_telephone_manque_place_pour_preparer) to listOf(
                L.t(R.string.merge_failure_liberez_place_sur_telephone),
                RETRY
            )
            Kind.UPLOAD -> L.t(R.string.merge_failure_nouvel_enregistrement_n_pas_pu) to listOf(
                L.t(R.string.merge_failure_verifiez_que_telephone_joint_conclave),
                RETRY
            )
            Kind.CONCLAVE_OUTDATED -> L.t(R.string.merge_failure_votre_conclave_doit_etre_mis) to listOf(
                L.t(R.string.merge_failure_audios_autres_que_ceux_carte),
                L.t(R.string.merge_failure_votre_administrateur_demande_mise_jour),
                RETRY
            )
            Kind.CONCLAVE_UNREACHABLE -> L.t(R.string.merge_failure_conclave_n_pas_repondu) to listOf(
                L.t(R.string.merge_failure_verifiez_que_telephone_joint_conclave),
                L.t(R.string.merge_failure_refaites_fusion_elle_ne_cree)
            )
            Kind.CONCLAVE_BUSY -> L.t(R.string.merge_failure_conclave_etait_occupe_ou_train) to listOf(
                L.t(R.string.merge_failure_reessayez_dans_quelques_minutes)
            )
            // The server's own words become the lead only when they are readable. Otherwise,
            // including when the server sent no words, the generic refusal text is used.
            Kind.CONCLAVE_REFUSED -> (f.said?.takeIf { readable(it) }
                ?: L.t(R.string.merge_failure_conclave_refuse_fusion)) to
                listOf(L.t(R.string.merge_failure_reessayez_si_cela_recommence_prevenez))
        }
        // Trailing periods and spaces are stripped from the lead, so a lead of "Busy. " becomes
        // "Busy".
        return Explained(TITLE, lead.trimEnd('.', ' '), bullets, NOTE)
    }

    /** Audio error to its kind. */
    fun fromAudio(a: AudioFailure): Kind = when (a) {
        // A missing key and NOT_WRAPPED are both shown as a missing key. Any audio error not
        // listed here is treated as a download failure.
        AudioFailure.NO_KEY, AudioFailure.NOT_WRAPPED -> Kind.NO_KEY
        AudioFailure.GONE -> Kind.GONE
        else -> Kind.DOWNLOAD
    }

    /**
     * HTTP answer of the assembly endpoint to its kind. 405/501, and a 404
     * that is bare or carries [ServerApi.UPDATE_NEEDED], mean an outdated
     * Conclave; 0 means unreachable; 502 means busy, as do 503/504 without a
     * readable reason.
     */
    fun fromServer(code: Int, error: String?): Failure = when {
        // The order of these branches matters. A 404 with any other error text falls through to
        // the last branch and becomes a refusal carrying that text.
        code == 404 && (error == null || error == ServerApi.UPDATE_NEEDED) ->
            Failure(Kind.CONCLAVE_OUTDATED)
        code == 405 || code == 501 -> Failure(Kind.CONCLAVE_OUTDATED)
        code == 0 -> Failure(Kind.CONCLAVE_UNREACHABLE)
        code == 502 -> Failure(Kind.CONCLAVE_BUSY)
        // A 503 or 504 with readable text is shown as a refusal in the server's words. Unreadable
        // or absent text counts as busy.
        code == 503 || code == 504 ->
            if (error != null && readable(error)) Failure(Kind.CONCLAVE_REFUSED, error)
            else Failure(Kind.CONCLAVE_BUSY)
        else -> Failure(Kind.CONCLAVE_REFUSED, error)
    }

    /**
     * A reason that can be shown raw: at most 200 characters once trimmed,
     * accepted by [ErrorText], and not the update code.
     */
    fun readable(s: String): Boolean {
        // The string is trimmed only for the length and update-code checks; ErrorText sees the
        // untrimmed string. A 250-character reason fails the length test whatever ErrorText says.
        return s.trim().length <= 200 && ErrorText.readable(s) && s.trim() != ServerApi.UPDATE_NEEDED
    }

    /** Closing note common to every explanation. */
    val NOTE: String get() = L.t(R.string.merge_failure_rien_n_ete_supprime)

    /** Common invitation to retry the merge. */
    private val RETRY: String get() = L.t(R.string.merge_failure_puis_refaites_fusion)
}
