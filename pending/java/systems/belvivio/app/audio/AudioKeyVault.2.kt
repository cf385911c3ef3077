/*
 * More of class AudioKeyVault (src/main/java/.../audio/AudioKeyVault.kt): the members that need
 * AudioSeal, AudioKeyText and PeerKey, which compile only with the rest of the app. Move them into
 * AudioKeyVault.kt when those come in, then delete this file.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import systems.belvivio.audio.AudioEnvelope

class AudioKeyVault {
    /** The readers of a new recording: the confirmed Conclave key, this phone, the agents and devices. */
    fun recipients(agents: List<ServedAgent>, devices: List<ServedAgent>): List<AudioSeal.Recipient> {
        val out = mutableListOf<Pair<String, String>>()
        confirmed(BOX)?.takeIf { pending(BOX) == null }?.let { out += BOX to it }
        ownerPublic?.let { out += "moi" to it }
        (agents + devices).forEach { out += it.name to it.public }
        return out.distinctBy { it.second }.mapNotNull { (name, public) ->
            runCatching { AudioEnvelope.unb64u(public) }.getOrNull()?.takeIf { it.size == 32 }
                ?.let { AudioSeal.Recipient(name, it) }
        }
    }

    fun state(): AudioKeyText.State {
        val pin = pinned(BOX)
        return AudioKeyText.State(
            supported = supported,
            hasKey = hasKey,
            recoverySaved = recoverySaved,
            encrypt = decide() == EncryptionPolicy.Outcome.Encrypt,
            rivoliFingerprint = (pending(BOX) ?: pin)?.let { runCatching { AudioKeyText.fingerprint(it) }.getOrNull() },
            rivoliChanged = pending(BOX) != null,
            rivoliConfirmed = confirmed(BOX) != null,
        )
    }


    /** A peer phone takes the member root's key from its kit; its own key becomes the former one. */
    fun restoreOnPeer(code: String, root: PeerKey.Root?, keys: JsonArray): PeerRestore {
        val kit = RecoveryCode.decodeKit(code).kit ?: return PeerRestore.BAD_CODE
        try {
            val public = AudioEnvelope.b64u(AudioEnvelope.publicOf(kit.x25519))
            if (root == null || root.public != public) return PeerRestore.OTHER_ACCOUNT
            val before = ownerKid
            adoptOwn(kit.x25519)
            if (before != null && before != ownerKid) RootRewrap.pending(appContext, before)
            return if (takePq(kit.pq, servedPq(keys, public))) PeerRestore.DONE else PeerRestore.NEW_SEED
        } finally { kit.wipe() }
    }

}
