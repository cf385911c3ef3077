/*
 * Turns a recording's JSON reply into the retouch state shown on its card, then phrases that state
 * as a title, a diagnosis and an optional action label. The companion's of() reads the reply, and
 * any failure there falls back to the plain "none" state. headline(), detail() and action() each
 * switch on the same step derived from status, and then on the flags for sealed, handed-over,
 * queued and reason. clean() rewrites server error text before it is shown, both directly and
 * through phoneNote().
 */
package systems.belvivio.app.recorder

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.QueuePlace
import systems.belvivio.app.recordings.SealedRetouch

/** État de la retouche lisible par l'auteur : titre, diagnostic et action
 *  possible, lus depuis la réponse du Conclave.
 *
 *  Un fichier chiffré n'est pas corrigé localement : il repasse par le
 *  téléphone. Un échec n'est jamais muet : le message renvoyé est montré,
 *  avec ce qui peut être relancé. */
data class RetouchState(
    val status: String,
    val position: Int? = null,
    val waitingPhone: Boolean = false,
    val priority: Boolean = false,
    val recap: Boolean = false,
    val error: String? = null,
    val deepDone: Boolean = false,
    val sealed: Boolean = false,       // le fichier est chiffré
    val handover: Boolean = false,     // la retouche est confiée au téléphone
    val auto: Boolean = false,
    val requeued: Boolean = false,
    val waitingSince: Long? = null,    // moment de l'entrée en attente, en ms
    val retryAfterS: Int? = null,
    val reason: String? = null,        // retry | gave_up | interrupted | off | manual | phone
    val phoneError: String? = null,    // dernière tentative par téléphone
    val handoverAt: String? = null,    // dernière remise au téléphone
    val handoverOutcome: String? = null,  // interrupted | superseded | done | refused | running
) {
    /** Le texte chiffré a été confié au téléphone. */
    val viaPhone get() = sealed && handover

    /**
     * Computed on each read from status through StepState.of, so all three card methods always
     * agree on the same step.
     */
    val step get() = StepState.of(status)

    /** Titre court : l'état, pas le détail. */
    fun headline(): String = when (step) {
        StepState.DONE -> "Faite"
        StepState.RUNNING -> L.t(R.string.retouch_state_cours_sur_conclave)
        // With no queue position (absent, zero or negative in the reply), the title falls back to
        // the generic waiting text.
        StepState.QUEUED -> when {
            waitingPhone -> L.t(R.string.retouch_state_attente_ce_telephone)
            else -> position?.let { QueuePlace.inQueue(it) } ?: "En attente"
        }
        StepState.FAILED -> L.t(R.string.card_pair_activity_echec)
        StepState.NONE, StepState.SKIPPED ->
            if (deepDone) L.t(R.string.retouch_state_pas_faite) else L.t(R.string.recap_list_apres_version_approfondie)
    }

    /** Diagnostic + prochaine étape probable, en français clair. */
    fun detail(): String = when (step) {
        StepState.DONE -> L.t(R.string.retouch_state_version_ouverte_dabord_par_lapplication)
        StepState.RUNNING -> L.t(R.string.retouch_state_relecture_version_approfondie_par_modele)
        StepState.QUEUED -> when {
            waitingPhone -> L.t(R.string.retouch_state_texte_remis_conclave_chiffre_pour)
            // The two-at-the-head suffix is added only while the deep version is still pending;
            // once it is done, priority changes nothing here.
            !deepDone -> L.t(R.string.retouch_state_faite_seule_apres_version_approfondie) +
                    (if (priority) L.t(R.string.retouch_state_deux_tete_file) else "")
            else -> L.t(R.string.retouch_state_faite_par_conclave_apres_ce)
        }
        // The parts are appended in a fixed order: the deep-version line is always first, then the
        // cause if known, where the sealed text is, the planned next try and the phone note. Any
        // part can be empty.
        StepState.FAILED -> buildString {
            // La version approfondie reste affichée (jamais de carte vide).
            append(L.t(R.string.retouch_state_version_approfondie_toujours_affichee))
            // La cause, lisible, seulement si elle est connue.
            append(error?.let { "\nRaison\u202f: " + clean(it) } ?: "")
            // Où est le texte chiffré maintenant.
            append(when {
                // viaPhone is tested before sealed because viaPhone implies sealed; swapping them
                // would hide the phone wording.
                viaPhone -> L.t(R.string.retouch_state_texte_chiffre, VIA_PHONE)
                sealed -> L.t(R.string.retouch_state_texte_chiffre_corriger_refait)
                else -> ""
            })
            // La suite prévue, dite clairement.
            append(
                when (reason) {
                    "retry" -> "\n" + L.t(R.string.retouch_state_nouvel_essai)
                    "gave_up" -> "\n" + L.t(R.string.retouch_state_abandon)
                    else -> ""
                },
            )
            append(phoneNote())
        }
        // Order matters: deepDone is checked first, then the reason. For example, reason "off"
        // with viaPhone true gives the "off" sentence with no phone note.
        StepState.NONE, StepState.SKIPPED -> when {
            !deepDone ->
                L.t(R.string.retouch_state_automatique_apres_version_approfondie_co)
            reason == "interrupted" ->
                L.t(R.string.retouch_state_interrompue)
            reason == "off" ->
                L.t(R.string.retouch_state_retouche_automatique_pas_faite_sur)
            reason == "manual" ->
                L.t(R.string.retouch_state_sur_demande)
            viaPhone -> L.t(R.string.retouch_state_texte_chiffre_2, VIA_PHONE) + phoneNote()
            sealed -> L.t(R.string.retouch_state_texte_chiffre_avant_retouche_automatique)
            else -> L.t(R.string.retouch_state_retouche_automatique_pas_faite_sur)
        }
    }

    /** Libellé du geste offert sur la carte, ou null s'il n'y en a pas. */
    fun action(): String? = when (step) {
        // Priority is offered only once, and never for a sealed file, since that waits on the
        // phone.
        StepState.QUEUED -> if (!priority && !sealed) L.t(R.string.pass_steps_passer_priorite) else null
        // Only a sealed file that was not handed over gets no relaunch. Unsealed or phone-handled
        // failures can be restarted.
        StepState.FAILED -> if (sealed && !viaPhone) null else L.t(R.string.retouch_state_relancer_retouche)
        // "off" (vous l'avez coupée) n'offre pas de relance.
        StepState.NONE, StepState.SKIPPED ->
            if (deepDone && reason != "off" && (!sealed || viaPhone)) {
                // Reached only when the deep version is done, reason is not "off", and the file is
                // either unsealed or handed over to the phone.
                L.t(R.string.retouch_state_lancer_retouche)
            } else {
                null
            }

        // Finished or running retouches offer nothing to tap.
        StepState.DONE, StepState.RUNNING -> null
    }

    /** Où en est la demande remise au téléphone, en une phrase. */
    private fun phoneNote(): String {
        // Every phone sentence needs a sealed file handed over; otherwise the note is empty.
        if (!viaPhone) return ""
        // Erreur de la dernière tentative par téléphone, si elle est connue.
        phoneError?.takeIf { it.isNotBlank() }?.let {
            // A known phone error takes precedence over the handover timestamp and outcome.
            return L.t(R.string.retouch_state_dernier_essai_telephone, clean(it))
        }
        // Used only when PassSteps.time gives a value for handoverAt. The outcome is turned into
        // words and is never shown raw.
        PassSteps.time(handoverAt)?.let { at ->
            return L.t(R.string.retouch_state_derniere_remise, at, outcomeWords(handoverOutcome))
        }
        // Sans aucun horodatage : jamais confiée au téléphone.
        return if (reason == "phone") L.t(R.string.retouch_state_jamais_confie)
        else ""
    }

    /** Vocabulaire de `handover_last.outcome` — jamais d'identifiant brut
     *  dans une phrase. */
    private fun outcomeWords(outcome: String?): String = when (outcome) {
        "interrupted" -> L.t(R.string.retouch_state_remise_interrompue)
        "superseded" -> L.t(R.string.retouch_state_remise_remplacee)
        "done" -> L.t(R.string.retouch_state_remise_faite)
        "refused" -> L.t(R.string.retouch_state_remise_refusee)
        "running" -> L.t(R.string.retouch_state_remise_en_cours)
        else -> L.t(R.string.retouch_state_remise_echec)
    }

    companion object {
        // Retouche faite depuis le texte confié au téléphone.
        val VIA_PHONE get() = L.t(R.string.retouch_state_retouche_faite_depuis_texte_confie)

        /**
         * Accepts either a reply wrapped in "recording" or the bare recording object. Anything
         * that throws (text that is not JSON, a non-object root, a non-numeric position) gives
         * RetouchState("none").
         */
        fun of(body: String): RetouchState = runCatching {
            val recording = JsonParser.parseString(body).asJsonObject
                .let { it.getAsJsonObject("recording") ?: it }
            // A missing transcripts or retouched block becomes an empty object, so every field
            // below reads as null or false instead of throwing.
            val retouched = recording.getAsJsonObject("transcripts")
                ?.getAsJsonObject("retouched") ?: JsonObject()
            // deep may be absent; deepDone is then false because stringOf gets an empty object.
            val deep = recording.getAsJsonObject("transcripts")?.getAsJsonObject("deep")
            // Only a positive queue position is kept. For example, 3 stays 3, while 0 becomes
            // null.
            RetouchState(
                status = stringOf(retouched, "status") ?: "none",
                position = recording.getAsJsonObject("queue")?.get("retouched")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt
                    ?.takeIf { it > 0 },
                waitingPhone = boolOf(retouched, "attente_telephone"),
                priority = boolOf(retouched, "priority"),
                recap = boolOf(retouched, "recap"),
                error = stringOf(retouched, "error"),
                deepDone = stringOf(deep ?: JsonObject(), "status") == "done",
                sealed = boolOf(retouched, "sealed"),
                handover = boolOf(retouched, "handover"),
                auto = boolOf(retouched, "auto"),
                requeued = boolOf(retouched, "requeued"),
                waitingSince = SealedRetouch.epochMs(stringOf(retouched, "waiting_since")),
                retryAfterS = retouched.get("retry_after_s")
                    ?.takeIf { it.isJsonPrimitive }
                    ?.asInt,
                reason = stringOf(retouched, "reason"),
                phoneError = stringOf(retouched, "phone_error"),
                handoverAt = retouched.getAsJsonObject("handover_last")
                    ?.let { stringOf(it, "at") },
                handoverOutcome = retouched.getAsJsonObject("handover_last")
                    ?.let { stringOf(it, "outcome") },
            )
        }.getOrDefault(RetouchState("none"))

        /**
         * Objects, arrays and JSON null are not primitives, so they all yield null rather than
         * text.
         */
        private fun stringOf(obj: JsonObject, key: String): String? =
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString

        /**
         * An absent or non-primitive value counts as false. A string primitive goes through Gson's
         * boolean parsing, so only "true", in any case, is true.
         */
        private fun boolOf(obj: JsonObject, key: String): Boolean =
            obj.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

        /** La boîte se dit Conclave, partout. Les formes avec article
         *  passent en premier : sans elles, "de la boîte" perdrait son
         *  accord. La capitale initiale est conservée. */
        fun clean(raw: String): String {
            // Longer phrases come first so that the bare "boîte" rule cannot consume the article
            // forms before they are matched.
            val phrases = listOf(
                "de la boîte" to "du Conclave",
                "à la boîte" to "au Conclave",
                "cette boîte" to "ce Conclave",
                "la boîte" to "le Conclave",
                "boîte" to "Conclave",
            )
            var text = raw
            for ((from, to) in phrases) {
                // Matching ignores case. For example, "La boîte a refusé" becomes "le Conclave a
                // refusé"; the capital is restored below.
                text = text.replace(from, to, ignoreCase = true)
            }
            text = text.replace(Regex(" ([:;!?])"), "\u202F$1").trim()
            // The first letter is raised only when raw started in uppercase. A lowercase start
            // stays lowercase, and empty input returns empty.
            raw.firstOrNull()?.let { first ->
                if (first.isUpperCase() && text.isNotEmpty()) {
                    text = text.replaceFirstChar { it.uppercase() }
                }
            }
            return text
        }
    }
}
