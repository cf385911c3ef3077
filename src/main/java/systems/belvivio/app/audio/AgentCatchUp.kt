/*
 * Gives agents access to existing sealed audio. For each agent it lists the envelopes under its
 * kid and opens each with the owner's private key. It then wraps the recovered secret for the
 * agent's public key and posts the new entry against the envelope id.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.audio.AudioEnvelope

/**
 * Rattrape les enveloppes qu'un agent ne peut pas encore lire : chacune est ouverte avec la clé
 * du propriétaire, puis réenroulée pour l'agent.
 */
object AgentCatchUp {

    /**
     * Counts the entries posted and the envelopes whose unwrap, wrap or post threw.
     */
    data class Outcome(val wrapped: Int, val failed: Int)

    /**
     * Un échec sur une enveloppe ne retient pas les autres : il est seulement compté.
     */
    @Throws(GeneralSecurityException::class)
    fun run(
        agents: List<ServedAgent>,
        ownerPrivate: ByteArray,
        list: (kid: String) -> JsonArray,
        post: (dossier: String, entry: JsonObject) -> Unit,
    ): Outcome {
        var wrapped = 0
        var failed = 0
        for (agent in agents) {
            // Le kid ne dépend que de la clé publique : on le dérive une fois par agent.
            val kid = agent.kid ?: AudioEnvelope.kid(AudioEnvelope.unb64u(agent.public))
            for (envelope in list(kid)) {
                if (!envelope.isJsonObject) continue
                // Entries without an id, an envelope object or a ref are skipped and counted in
                // neither total.
                val id = envelope.asJsonObject["id"]?.asString ?: continue
                val sealed = envelope.asJsonObject.getAsJsonObject("envelope") ?: continue
                val ref = sealed["ref"]?.asString ?: continue
                // Only failures inside this block are counted. An exception from list or from
                // deriving the kid ends run for all remaining agents.
                runCatching {
                    val dossier = AudioEnvelope.unwrap(
                        AudioSeal.recipientsOf(sealed),
                        ref,
                        ownerPrivate,
                    )
                    try {
                        val w = AudioEnvelope.wrap(
                            dossier,
                            AudioEnvelope.unb64u(agent.public),
                            ref,
                            agent.name,
                        )
                        post(id, entryOf(w))
                        wrapped++
                    } finally {
                        // The recovered secret is zeroed whether wrap and post succeed or throw,
                        // so it never outlives one envelope.
                        dossier.fill(0)
                    }
                }.onFailure { failed++ }
            }
        }
        return Outcome(wrapped, failed)
    }

    /** Le même format d'entrée que WrapEntries : une entrée par agent. */
    fun entryOf(w: AudioEnvelope.Recipient): JsonObject = WrapEntries.json(w)
}
