/*
 * Finds sealed shares whose member keys are absent from a recording's proof, has the caller build
 * envelopes for those members, and uploads them. `run` drives the flow: `sealedShares` filters the
 * JSON body, then for each share the `proof` callback supplies the proof, `missing` computes the
 * gap, `wrap` returns a `Wraps` result and `put` sends its keys. No state is carried between
 * shares, so each recording succeeds or fails on its own, and only two counters come back.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Final catch-up for sealed shares whose envelopes were left behind by the text sync.
 *
 * Only the proof returned by the caller is used to find the missing envelopes. A share with no
 * proof is not wrapped and is counted as a failure.
 */
internal object ShareWrapsCatchUp {

    /**
     * `recordings` counts shares whose envelopes were uploaded. `failed` counts shares with no
     * proof, a refused or throwing wrap, or a `put` that returned an error. Shares that need
     * nothing count in neither.
     */
    data class Outcome(val recordings: Int, val failed: Int)

    /** Un partage chiffré à traiter. [reduced] = les membres dont la version n'est pas `complete`. */
    data class Shared(
        val recordingId: String,
        val members: List<String>,
        val everyone: Boolean,
        val reduced: Set<String> = emptySet(),
        val wrapsMissing: Boolean = false,
    )

    /**
     * Les partages chiffrés utiles au rattrapage.
     *
     * Une version absente vaut `complete`. Les membres dont la version n'est pas `complete` vont
     * dans [Shared.reduced]. Un partage sans membre complet ni conclave complet est ignoré, et un
     * corps illisible donne une liste vide.
     */
    fun sealedShares(body: String): List<Shared> = runCatching {
        /**
         * A body that is not a JSON object throws inside runCatching and yields an empty list. A
         * body without a `shares` array also yields an empty list.
         */
        val shares = JsonParser.parseString(body).asJsonObject.getAsJsonArray("shares") ?: return@runCatching emptyList()
        shares.mapNotNull { element ->
            val o = element.obj() ?: return@mapNotNull null
            if (o.bool("sealed") != true) return@mapNotNull null
            val id = o.str("recording_id") ?: return@mapNotNull null
            // Entries without a non-blank string `id` are dropped here, which is why the `!!`
            // calls below cannot throw.
            val allMembers = o.get("members").let { it as? JsonArray }
                ?.mapNotNull { it.obj() }
                ?.filter { it.str("id") != null }
                .orEmpty()
            // For example, `[{id:a},{id:b,version:"partial"}]` gives members `[a]` and reduced
            // `{b}`.
            val (members, reducedMembers) = allMembers.partition {
                (it.str("version") ?: "complete") == "complete"
            }
            // The conclave counts only when `conclave` is the boolean true and its version is
            // absent or `complete`.
            val everyone = o.bool("conclave") == true &&
                (o.str("conclave_version") ?: "complete") == "complete"
            Shared(
                recordingId = id,
                members = members.map { it.str("id")!! },
                everyone = everyone,
                reduced = reducedMembers.map { it.str("id")!! }.toSet(),
                wrapsMissing = o.bool("wraps_missing") == true,
            )
        }.filter { it.members.isNotEmpty() || it.everyone }
    }.getOrDefault(emptyList())

    /**
     * Les membres du partage (ou toutes les [kids] si le partage vise tout le conclave), hors
     * [Shared.reduced], dont la clé manque dans au moins un des ensembles du proof.
     *
     * Ces ensembles sont les `recipient_kids` du proof, complétés par les entrées `document_kids`
     * qui contiennent déjà [mine]. Sans `recipient_kids`, rien n'est à combler.
     */
    fun missing(
        shared: Shared,
        proof: String,
        kids: Map<String, String>,
        mine: String? = null,
    ): List<String> {
        val recipientKids = SealedText.recipientKids(proof)
        if (recipientKids.isEmpty()) return emptyList()
        // Map addition lets a `document_kids` entry replace a `recipient_kids` entry with the same
        // key. When `mine` is null, no document entry is added.
        val addressed = recipientKids + SealedText.documentKids(proof).filterValues { docs ->
            mine != null && mine in docs
        }
        // For a conclave-wide share, the audience is every key of `kids`, and `members` is
        // ignored.
        val audience = if (shared.everyone) kids.keys.toList() else shared.members
        return audience
            .filterNot { it in shared.reduced }
            .distinct()
            .filter { memberId ->
                val memberKid = kids[memberId] ?: return@filter false
                // A member is reported if its kid is missing from any one set. For example, with
                // sets `{k1,k2}` and `{k1}`, a member holding `k2` is reported. Members with no
                // entry in `kids` are never reported.
                addressed.values.any { memberKid !in it }
            }
    }

    /**
     * Rattrape les enveloppes manquantes sur chaque partage chiffré repérable. Un échec sur un
     * enregistrement ne bloque pas les suivants.
     */
    fun run(
        shares: String,
        kids: Map<String, String>,
        proof: (recordingId: String) -> String?,
        wrap: (recordingId: String, missing: List<String>) -> TextKeys.Wraps,
        put: (recordingId: String, cles: JsonObject) -> String?,
        onlyFlagged: Boolean = false,
        mine: String? = null,
    ): Outcome {
        var recordings = 0
        var failed = 0
        sealedShares(shares).forEach { shared ->
            if (onlyFlagged && !shared.wrapsMissing) return@forEach
            val approved = proof(shared.recordingId)
            if (approved != null) {
                val lack = missing(shared, approved, kids, mine)
                if (lack.isEmpty()) return@forEach
                // An exception from `wrap` becomes `Refused`, using its message or "indisponible",
                // and so ends up in `failed`.
                val wraps = runCatching { wrap(shared.recordingId, lack) }
                    .getOrElse { TextKeys.Wraps.Refused(it.message ?: "indisponible") }
                when (wraps) {
                    is TextKeys.Wraps.Ready -> {
                        if (wraps.cles.size() == 0) return@forEach // rien à combler : sans objet
                        // A non-null return is treated as an error. Control leaves the `when` and
                        // reaches `failed++`.
                        if (put(shared.recordingId, wraps.cles) == null) {
                            recordings++
                            return@forEach
                        }
                    }
                    // N'a jamais été partagé : aucun secret à déplacer.
                    TextKeys.Wraps.NotSealed -> return@forEach
                    is TextKeys.Wraps.Refused -> Unit
                }
            }
            // Pas de proof, refus d'emballage ou échec d'envoi.
            failed++
        }
        return Outcome(recordings, failed)
    }

    private fun JsonElement.obj(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Blank strings are treated as absent, just like missing or non-primitive values.
     */
    private fun JsonObject.str(k: String): String? =
        get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /**
     * Only true JSON booleans are accepted. The string "true" yields null.
     */
    private fun JsonObject.bool(k: String): Boolean? =
        get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean
}
