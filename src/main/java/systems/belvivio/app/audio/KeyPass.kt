/*
 * Runs one pass over the server's key roster for this device and reports what it found. `run`
 * fetches the keys body once, then passes its "keys" entries, the "member" string and the vault's
 * owner public key through each step in a fixed order: owner registration, catch-up wrapping, root
 * rewrap, post-quantum sync, share catch-up, the Conclave key and theme access. Every private or
 * signing seed read from the vault is a byte array that is zeroed in a finally block once its step
 * ends. Most steps after the fetch run inside runCatching and log their failure, so the later
 * steps still run.
 */
package systems.belvivio.app.audio

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import systems.belvivio.app.AppLog
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.settings.RecoveryKitStore
import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

/**
 * One pass over the key roster: registers the owner key when needed, catches up
 * the wraps for agents, devices and assistants, rewraps for a new account key,
 * then syncs the post-quantum keys, pending shares, the Conclave key and theme access.
 */
internal class KeyPass(private val context: Context) {
    /**
     * Result of one pass: the agents parsed from the roster, the member id (null when the body has
     * none or it is not a primitive), whether ConclaveKeySync reported a created key, and the
     * private-key check.
     */
    data class Outcome(
        val agents: List<ServedAgent>,
        val member: String?,
        val conclaveKeyCreated: Boolean,
        val `private`: Boolean = true
    )

    // Whether the owner's private key could be read during the last pass; true
    // when this vault holds no key. Reported as `Outcome.private`.
    private var privateUsable = true

    /**
     * `keysBody` is not wrapped in runCatching, so a failed fetch throws out of run before
     * anything is registered or wrapped.
     */
    fun run(uploader: IntranetUploader, vault: AudioKeyVault): Outcome {
        // Read the private key once to check it is usable, then wipe the copy.
        privateUsable = if (vault.hasKey) {
            val seed = vault.privateKey()
            // Only the presence of the key matters here, so the copy is zeroed at once; a vault
            // that holds a key but returns none gives privateUsable = false.
            seed?.fill(0)
            seed != null
        } else {
            // No key held here: nothing to report as unusable.
            true
        }

        val payload = uploader.keysBody()
        // Learning the hybrid keys is best-effort.
        runCatching { HybridKeys.learn(vault, payload) }
        // A body without "keys" gives an empty array, so the roster helpers below see no entries
        // rather than null.
        val entries = payload.getAsJsonArray("keys") ?: JsonArray()
        val member = payload.get("member")?.takeIf { it.isJsonPrimitive }?.asString

        val owner = vault.ownerPublic
        val pinnedPeer = PeerKey.pinned(context)
        // The device counts as registered only when the body names a member and PeerKey.isPeer
        // accepts it against the roster keys, the owner key and the pinned peer; a registered
        // device skips the registration block below.
        val registered = member != null &&
            PeerKey.isPeer(member, DeviceApprovals.keysOf(entries), owner, pinnedPeer)
        if (registered) RecoveryKitStore.setOnConclave(context, true)
        // Registers the owner key, signed when the roster's root needs signing;
        // the signing seed is wiped afterwards.
        if (vault.hasKey && owner != null && !registered && pinnedPeer == null) {
            // The signing seed is read only when there is a member id, because the binding message
            // signed below needs one.
            val seed = if (member != null) vault.signingSeed() else null
            try {
                val signingPublic = seed?.let { Approvals.signingPublic(it) }
                val needsSigning = signingPublic != null &&
                    DeviceApprovals.rootNeedsSigning(DeviceApprovals.keysOf(entries), owner, signingPublic)
                val needsOwner = AgentApproval.ownerNeedsRegister(AgentApproval.ownerOf(entries), owner)
                // Starts true when the roster already holds the owner key and becomes true after a
                // successful upload; this value is written to the recovery kit store after the
                // block.
                var ownerKept = !needsOwner
                if (needsSigning || needsOwner) {
                    // A signature is made only when signing is needed and every input is present;
                    // otherwise registerOwner receives null for it.
                    val signature = if (needsSigning && seed != null && member != null && signingPublic != null)
                        Approvals.sign(seed, Approvals.bindingMessage(member, owner, signingPublic))
                    else null
                    // The hybrid wrap is filled into a fresh JsonObject only when the root needs
                    // signing; otherwise null is sent.
                    val wrap = if (needsSigning) JsonObject().also { vault.addHybrid(it, member, owner, seed) } else null
                    val outcome = runCatching {
                        // The signing public key is sent only when needsSigning holds, so an
                        // owner-only registration uploads the owner key alone.
                        uploader.registerOwner(owner, if (needsSigning) signingPublic else null, signature, wrap)
                    }
                    if (outcome.isSuccess) {
                        ownerKept = true
                        KeyUploads.succeeded(context, KeyUploads.Kind.MEMBER)
                    }
                    // When the owner was missing, a failed upload leaves ownerKept false, so the
                    // recovery kit is marked off the Conclave and the failure code is recorded for
                    // the member upload.
                    outcome.onFailure {
                        AppLog.append("Audio : clé du membre non rangée : ${it.message}")
                        KeyUploads.failed(context, KeyUploads.Kind.MEMBER, KeyUploads.codeOf(it), it.message)
                    }
                }
                // Having nothing to upload also counts as a member upload success.
                if (!needsSigning && !needsOwner) KeyUploads.succeeded(context, KeyUploads.Kind.MEMBER)
                RecoveryKitStore.setOnConclave(context, ownerKept)
            } finally {
                // Zeroed even when signing or the upload throws.
                seed?.fill(0)
            }
        }

        val agents = AgentApproval.agentsOf(entries)
        // Catching up devices needs both a member id and an owner key; without them the list is
        // empty and only agents and assistants can be wrapped.
        val members = if (member != null && owner != null)
            DeviceApprovals.catchUpTargets(member, DeviceApprovals.keysOf(entries), owner, pinnedPeer, vault.formerPublic)
        else emptyList()
        // If listing the assistants fails, the failure is logged and an empty list is used, so the
        // pass goes on.
        val texts = runCatching { TextKeys(context).assistantsToWrap() }
            .onFailure { AppLog.append("Texte : assistants connectés : ${it.message}") }
            .getOrDefault(emptyList())
        // Kid of the owner's decoded public key, set only for a registered device and passed to
        // the audio and text listings during catch-up; an undecodable key gives null.
        val reader = if (registered && owner != null) {
            runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(owner)) }.getOrNull()
        } else null
        catchUp(uploader, vault, agents, members, texts, reader)
        // The rewrap needs the member id; without one it is skipped.
        if (member != null) rewrapForRoot(uploader, vault, member, DeviceApprovals.keysOf(entries), pinnedPeer)

        // Post-quantum key migration; its progress goes to the key words detail.
        runCatching {
            // This adapter maps the migration's network calls onto the uploader; progress and
            // failures go to KeyWords.detail instead of AppLog.
            PqMigration.sync(context, vault, payload, object : PqMigration.Net {
                override fun put(path: String, body: JsonObject) = uploader.putCode(path, body)
                override fun list(kid: String, reader: String) = uploader.texteAEmballer(kid, reader)
                override fun postRecording(id: String, body: JsonObject) = uploader.postTexteEmballe(id, body)
                override fun putBody() = uploader.putBody
            }, KeyWords::detail)
        }.onFailure { KeyWords.detail("niveau 5 : ${it.message}") }

        // takeIf turns a result with 0 recordings and 0 failed into null, so nothing is logged; 2
        // and 1 would log "2 partage(s) … , 1 en échec".
        val shares = runCatching { TextKeys(context).catchUpShares() }
            .onFailure { AppLog.append("Texte : rattrapage des partages : ${it.message}") }
            .getOrNull()
            ?.takeIf { it.recordings + it.failed > 0 }
        if (shares != null) {
            AppLog.append(
                "Texte : ${shares.recordings} partage(s) complété(s) pour leurs lecteurs" +
                    if (shares.failed > 0) ", ${shares.failed} en échec" else ""
            )
        }

        val conclaveKey = runCatching { ConclaveKeySync(context).run(member, entries) }
            .onFailure { AppLog.append("Clé du Conclave : ${it.message}") }
            .getOrNull()
        // A failed sync gives null, which counts as not created.
        val conclaveKeyCreated = conclaveKey?.created == true

        runCatching { ThemeAccessSync(context).run(member, entries) }
            .onFailure { AppLog.append("Accès par thème : ${it.message}") }

        return Outcome(agents, member, conclaveKeyCreated, privateUsable)
    }

    /**
     * Wraps pending recordings for the approved agents, audio for the approved
     * devices, then texts for the devices and assistants. The private key copy is
     * wiped afterwards.
     */
    private fun catchUp(
        uploader: IntranetUploader,
        vault: AudioKeyVault,
        agents: List<ServedAgent>,
        members: List<ServedAgent> = emptyList(),
        assistants: List<ServedAgent> = emptyList(),
        reader: String? = null
    ) {
        // AgentApproval.wrapFor picks, from the roster agents, those to wrap for, given the
        // vault's approved agents.
        val recipients = AgentApproval.wrapFor(agents, vault.approvedAgents())
        // Returns before the private key is read when there is nothing to wrap.
        if (recipients.isEmpty() && members.isEmpty() && assistants.isEmpty()) return
        // Without a private key, all catch-up is skipped without a log line.
        val seed = vault.privateKey() ?: return
        try {
            if (recipients.isNotEmpty()) {
                // A thrown agent catch-up is logged and counted as 0 wrapped and 0 failed, so no
                // summary line follows.
                val outcome = runCatching { AgentCatchUp.run(recipients, seed, uploader::aEmballer, uploader::postEmballage) }
                    .onFailure { AppLog.append("Audio : rattrapage de l’agent : ${it.message}") }
                    .getOrDefault(AgentCatchUp.Outcome(0, 0))
                if (outcome.wrapped + outcome.failed > 0) {
                    AppLog.append(
                        "Audio : ${outcome.wrapped} enregistrement(s) ouverts à l’agent du Mac" +
                            if (outcome.failed > 0) ", ${outcome.failed} en échec" else ""
                    )
                }
            }
            if (members.isNotEmpty()) {
                val outcome = runCatching { AudioCatchUp.run(members, seed, uploader::audioToWrap, uploader::postAudioWrap, reader = reader) }
                    .onFailure { AppLog.append("Audio : rattrapage des appareils : ${it.message}") }
                    .getOrNull()
                if (outcome != null && outcome.wrapped + outcome.failed > 0) {
                    AppLog.append(
                        "Audio : ${outcome.wrapped} audio(s) ouverts aux appareils approuvés" +
                            if (outcome.failed > 0) ", ${outcome.failed} en échec" else ""
                    )
                }
            }
            // Texts go to devices and assistants together in one run, and the listing receives the
            // reader kid.
            if (members.isNotEmpty() || assistants.isNotEmpty()) {
                val outcome = runCatching {
                    TextCatchUp.run((members + assistants), seed, { k -> uploader.texteAEmballer(k, reader) }, uploader::postTexteEmballe, uploader::postNomEmballe)
                }
                    .onFailure { AppLog.append("Texte : rattrapage des appareils : ${it.message}") }
                    .getOrNull()
                if (outcome != null && outcome.wrapped + outcome.failed > 0) {
                    AppLog.append(
                        "Texte : ${outcome.wrapped} objet(s) scellé(s) ouverts aux appareils et assistants approuvés" +
                            if (outcome.failed > 0) ", ${outcome.failed} en échec" else ""
                    )
                }
            }
        } finally {
            // All three runs share this one copy, which is zeroed only after the last of them.
            seed.fill(0)
        }
    }

    /**
     * Rewraps texts for the account's new root key, using the former key the plan
     * names, or the current private key when that is the plan's reader.
     */
    private fun rewrapForRoot(
        uploader: IntranetUploader,
        vault: AudioKeyVault,
        member: String,
        keys: List<Approvals.Key>,
        pinned: String?
    ) {
        // Returns when RootRewrap.plan yields no plan, for example when no rewrap is pending.
        val plan = RootRewrap.plan(member, keys, vault.ownerPublic, pinned, vault.formerPublic, RootRewrap.pendingReader(context)) ?: return
        // The former key matching the plan's reader is tried first; the current private key is
        // used only when the kid of the owner public key equals plan.reader. If neither matches,
        // nothing is rewrapped.
        val seed = vault.formerKey(plan.reader) ?: vault.privateKey()?.takeIf {
            vault.ownerPublic?.let { p -> runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(p)) }.getOrNull() } == plan.reader
        } ?: return
        try {
            val outcome = runCatching {
                RootRewrap.run(plan, member, seed, { k, r -> uploader.texteAEmballer(k, r) }, uploader::postTexteEmballe, uploader::postNomEmballe)
            }
                .onFailure { AppLog.append("Texte : réouverture pour la clé du compte : ${it.message}") }
                .getOrNull() ?: return
            if (outcome.wrapped + outcome.failed > 0) {
                AppLog.append(
                    "Texte : ${outcome.wrapped} objet(s) rouvert(s) pour la nouvelle clé du compte" +
                        if (outcome.failed > 0) ", ${outcome.failed} en échec" else ""
                )
            }
            // The pending state is cleared only when the run reports done; a partial run leaves it
            // for the next pass.
            if (outcome.done) RootRewrap.clear(context)
        } finally {
            // Zeroed on every exit after the seed is obtained, including the early return after a
            // failure.
            seed.fill(0)
        }
    }

}
