/*
 * Decides whether a member's recordings need a RootRewrap run, then runs it. The kid derived from
 * the member's public key is compared with the conclave kid, and the work happens only when the
 * two differ.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.audio.AudioEnvelope

object AuthorRewrap {

    /**
     * Returns null if memberPublic fails to decode or hash to a kid, or if its kid already equals
     * conclaveKid. Otherwise it plans a move from that kid to conclaveKid.
     */
    fun plan(
        memberPublic: String,
        conclaveKid: String,
    ): RootRewrap.Plan? =
        runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(memberPublic)) }
            .getOrNull()
            ?.takeUnless { it == conclaveKid }
            ?.let { RootRewrap.Plan(memberPublic, it, conclaveKid) }

    @Throws(GeneralSecurityException::class)
    fun run(
        member: String,
        memberPublic: String,
        conclaveKid: String,
        conclavePrivate: ByteArray,
        list: (String, String) -> JsonObject,
        postRecording: (String, JsonObject) -> Unit,
        postTag: (String, JsonObject) -> Unit,
    ): RootRewrap.Outcome {
        // When there is no plan, the outcome is zero counts and false, and none of the callbacks
        // run.
        val plan =
            plan(memberPublic, conclaveKid) ?: return RootRewrap.Outcome(0, 0, false)
        return RootRewrap.run(plan, member, conclavePrivate, list, postRecording, postTag)
    }
}
