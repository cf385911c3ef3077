/*
 * The member's text keys on the Conclave: publishes this phone's member key (owner line, signed
 * binding and hybrid keys) and records the answer in MemberKey.state; wraps the keys of sealed
 * texts (transcripts, titles, documents) for other readers: share members, connected assistants
 * and this member's devices; opens sealed scopes and exits; builds the encryption report of a
 * recording. Every object is re-wrapped from its own envelope with this phone's private key, so
 * nothing readable leaves the phone.
 * Server paths: /api/audio/keys (roster), /api/audio/recordings/{id}/encryption (proof) and its
 * objects (ServerApi), .../text-wraps (wraps for one reader),
 * /api/conclave/shares (sealed shares), /api/conclave/members (each member's "public" key).
 */
package systems.belvivio.app.audio

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

class TextKeys(context: Context) {
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    private val api by lazy { ServerApi(settings.baseUrl, settings.deviceToken) }
    private val uploader by lazy { IntranetUploader(settings.baseUrl, settings.deviceToken, "0.1.480") }

    sealed class Wraps {
        data class Ready(val cles: JsonObject) : Wraps()
        object NotSealed : Wraps()
        data class Refused(val why: String) : Wraps()
    }

    /** Makes sure the Conclave holds this phone's member key; the answer goes to MemberKey.state. */
    fun publishIfNeeded(): MemberKey.OnConclave = publish(force = false).also { MemberKey.state = it }

    /** Sends the member key again (the Conclave lost it). */
    fun republish(): MemberKey.OnConclave = publish(force = true).also { MemberKey.state = it }

    private fun publish(force: Boolean): MemberKey.OnConclave {
        val own = vault.ownerPublic ?: return MemberKey.OnConclave.Missing(KeyWords.RESTORE)
        val body = runCatching { uploader.keysBody() }.getOrElse { return MemberKey.OnConclave.Unknown }
        val served = MemberKey.served(body)
        val seed = vault.signingSeed()
        try {
            val signPublic = seed?.let(Approvals::signingPublic)
            return when (val d = MemberKey.decide(served, own, signPublic, PeerKey.pinned(app))) {
                MemberKey.Decision.HELD -> if (force) register(served.member, own, seed) else MemberKey.OnConclave.Held
                MemberKey.Decision.PEER -> MemberKey.OnConclave.Held
                MemberKey.Decision.REGISTER, MemberKey.Decision.SIGN -> register(served.member, own, seed)
                MemberKey.Decision.OTHER_KEY -> {
                    MemberKey.otherRoot = true
                    MemberKey.OnConclave.Missing(KeyWords.RESTORE)
                }
                MemberKey.Decision.ROOT_GONE, MemberKey.Decision.ROOT_CHANGED -> {
                    MemberKey.peerAfterReset = d
                    MemberKey.OnConclave.Missing(KeyWords.RELINK)
                }
            }
        } finally { seed?.fill(0) }
    }

    /** Registers [own] as the member's owner key, bound to the signing key when a member is named. */
    private fun register(member: String?, own: String, seed: ByteArray?): MemberKey.OnConclave = runCatching {
        val signPublic = seed?.let(Approvals::signingPublic)
        val binding = if (member != null && seed != null) Approvals.sign(seed, Approvals.bindingMessage(member, own, signPublic!!)) else null
        val hybrid = JsonObject().also { vault.addHybrid(it, member, own, seed) }
        uploader.registerOwner(own, signPublic.takeIf { binding != null }, binding, hybrid)
        // The key held, this phone is one that can receive texts: its member entry says so.
        MembresApi(api).putMyKey(own, true, hybrid).let {
            if (it.error == null) KeyUploads.succeeded(app, KeyUploads.Kind.TEXT) else KeyUploads.failed(app, KeyUploads.Kind.TEXT, it.code, it.error)
        }
        MemberKey.OnConclave.Held as MemberKey.OnConclave
    }.getOrElse { MemberKey.OnConclave.Missing(it.message ?: KeyWords.TRY_LATER) }

    /** On a first device (no owner key on the Conclave yet) makes the member key and publishes it. */
    fun createIfFirstDevice(): Boolean {
        val served = MemberKey.served(uploader.keysBody())
        if (served.ownerPublic != null && served.ownerPublic != vault.ownerPublic) return false
        if (!vault.hasKey) { vault.create(); MemberKey.kitPending() }
        return publishIfNeeded() == MemberKey.OnConclave.Held
    }

    /** The member's root is gone: this phone's key becomes the new root. */
    fun createNewRoot(): Boolean {
        PeerKey.forget(app)
        if (!vault.hasKey) { vault.create(); MemberKey.kitPending() }
        return republish() == MemberKey.OnConclave.Held
    }

    /** The AI assistants of the roster (role "assistant", not revoked) that read this member's texts. */
    fun assistantsToWrap(): List<ServedAgent> = (uploader.keysBody().getAsJsonArray("keys") ?: JsonArray())
        .filter { it.isJsonObject }.map { it.asJsonObject }
        .filter { it.str("role") == "assistant" && it.str("status")?.startsWith("révoqu") != true }
        .mapNotNull { o -> ServedAgent(o.str("name") ?: return@mapNotNull null, o.str("public") ?: return@mapNotNull null, o.str("kid"), true) }

    /** Text wraps this phone still owes: the texts of its recordings for the connected assistants. */
    fun depositPending(): Int {
        val assistants = assistantsToWrap()
        if (assistants.isEmpty()) return 0
        val seed = vault.privateKey() ?: return 0
        try {
            return TextCatchUp.run(assistants, seed, { kid -> uploader.texteAEmballer(kid) },
                uploader::postTexteEmballe, uploader::postNomEmballe).wrapped
        } finally { seed.fill(0) }
    }

    /** Completes sealed shares whose readers lack a wrap, from each recording's proof. */
    internal fun catchUpShares(): ShareWrapsCatchUp.Outcome {
        val shares = api.call("GET", "/api/conclave/shares")
        val body = shares.body ?: throw IllegalStateException(shares.error ?: KeyWords.TRY_LATER)
        val kids = memberKids()
        val members = MembresApi(api)
        return ShareWrapsCatchUp.run(body, kids, ::proof, { id, missing -> wrapsFor(id, missing, false) },
            { id, cles -> members.addWraps(id, cles).error }, mine = vault.ownerKid)
    }

    /** The wraps of a sealed recording for [memberIds] (and the Conclave text key for [everyone]). */
    fun wrapsFor(recordingId: String, memberIds: List<String>, everyone: Boolean): Wraps {
        val proof = proof(recordingId) ?: return Wraps.Refused(KeyWords.TRY_LATER)
        if (SealedText.proofObjects(proof).first.isEmpty()) return Wraps.NotSealed
        val readers = memberPublics().filterKeys { it in memberIds }.toMutableMap()
        memberIds.filter { it !in readers }.takeIf { it.isNotEmpty() }?.let { return Wraps.Refused(KeyWords.TRY_LATER) }
        if (everyone) conclaveReader()?.let { readers["conclave"] = it }
        val seed = vault.privateKey() ?: return Wraps.Refused(KeyWords.RESTORE)
        try {
            val docs = SealedText.documentObjects(proof)
            val cles = JsonObject()
            for ((member, public) in readers) {
                val (wraps, skipped) = SealedText.wrapEachObject(proof, seed, public, member) { objet -> sealed(recordingId, objet) }
                if (skipped > 0) return Wraps.Refused(KeyWords.TRY_LATER)
                SealedText.wrapDocuments(docs, seed, public, member).entrySet().forEach { (k, v) -> wraps.add(k, v) }
                cles.add(member, wraps)
            }
            return Wraps.Ready(cles)
        } finally { seed.fill(0) }
    }

    /** Wraps the texts of [recordings] for an assistant's access key; null when done, else the error. */
    fun wrapForAssistant(keyId: String, keyPublic: String, recordings: List<String>): String? {
        val public = runCatching { AudioEnvelope.unb64u(keyPublic) }.getOrNull() ?: return KeyWords.TRY_LATER
        val seed = vault.privateKey() ?: return KeyWords.RESTORE
        try {
            for (id in recordings) {
                val proof = proof(id) ?: return KeyWords.TRY_LATER
                val (wraps, _) = SealedText.wrapEachObject(proof, seed, public, keyId) { objet -> sealed(id, objet) }
                if (wraps.size() == 0) continue
                val body = JsonObject().apply { add("wraps", wraps); addProperty("reader", AudioEnvelope.kid(public)) }
                runCatching { uploader.postTexteEmballe(id, body) }.onFailure { return it.message ?: KeyWords.TRY_LATER }
            }
            return null
        } finally { seed.fill(0) }
    }

    /** The scope an assistant was given, opened with this phone's key; null when it does not open. */
    fun scopeOfSealed(sealed: JsonObject?): AccessKeys.Portee? {
        sealed ?: return null
        val seed = vault.privateKey() ?: return null
        return try { runCatching { AccessKeys.openScope(sealed, seed) }.getOrNull() } finally { seed.fill(0) }
    }

    /** The encryption report of a recording, as text to send; null when the proof can't be read. */
    fun verify(recordingId: String): String? {
        val proof = proof(recordingId) ?: return null
        val (objets, clair) = SealedText.proofObjects(proof)
        val seed = vault.privateKey()
        try {
            val reports = objets.mapNotNull { o ->
                val objet = o.str("objet") ?: return@mapNotNull null
                val raw = raw(recordingId, objet) ?: return@mapNotNull null
                val sealed = sealed(recordingId, objet) ?: return@mapNotNull null
                SealedText.verify(o, raw, sealed, seed)
            }
            val mine = vault.ownerPublic?.let { runCatching { AudioKeyText.fingerprint(it) }.getOrNull() }
            val box = vault.pinned("rivoli")?.let { runCatching { AudioKeyText.fingerprint(it) }.getOrNull() }
            return SealedText.text(reports, clair, mine, box)
        } finally { seed?.fill(0) }
    }

    /** What left with one exit of a recording, opened and made readable. */
    fun unfold(recordingId: String, exit: Rescope.Exit): String {
        val objet = exit.objet ?: throw IllegalStateException(KeyWords.TRY_LATER)
        val sealed = sealed(recordingId, objet) ?: throw IllegalStateException(KeyWords.TRY_LATER)
        val seed = vault.privateKey() ?: throw IllegalStateException(KeyWords.RESTORE)
        try {
            val plain = String(SealedText.plain(sealed, seed), Charsets.UTF_8)
            // What went out must carry the print kept with the exit: its compact JSON, or a mail's.
            exit.empreinte?.let { print ->
                val json = runCatching { JsonParser.parseString(plain).asJsonObject }.getOrNull()
                val mail = json?.str("subject")?.let { s -> json.str("text")?.let { Rescope.mailSha(s, it) } }
                if (print != json?.let(Rescope::jsonSha) && print != mail) throw IllegalStateException(L.t(R.string.text_keys_exit_print_mismatch))
            }
            return runCatching { Rescope.readable(JsonParser.parseString(plain).asJsonObject) }.getOrDefault(plain)
        } finally { seed.fill(0) }
    }

    // ---- server reads ------------------------------------------------------------------------

    private fun proof(recordingId: String): String? = api.fetchProof(recordingId).takeIf { it.error == null }?.body

    /** The ciphertext bytes of one object, as the proof hashes them. */
    private fun raw(recordingId: String, objet: String): ByteArray? = runCatching { api.fetchRawObject(recordingId, objet) }.getOrNull()

    /** One sealed object ({envelope, ciphertext}) of a recording, from its {sealed} body. */
    private fun sealed(recordingId: String, objet: String): JsonObject? = api.fetchTranscriptRaw(recordingId, objet).body?.let {
        runCatching { JsonParser.parseString(it).asJsonObject.let { o -> o.getAsJsonObject("sealed") ?: o } }.getOrNull()
    }

    /** Each member's key (X25519, "public" of the members listing), by member id. */
    private fun memberPublics(): Map<String, ByteArray> = (api.call("GET", "/api/conclave/members").body
        ?.let { runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonArray("members") }.getOrNull() } ?: JsonArray())
        .filter { it.isJsonObject }.map { it.asJsonObject }
        .mapNotNull { m -> (m.str("id") ?: return@mapNotNull null) to (m.str("public")?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() } ?: return@mapNotNull null) }
        .toMap()

    private fun memberKids(): Map<String, String> = memberPublics().mapValues { AudioEnvelope.kid(it.value) }

    /** The Conclave text key's public half, read by every member. */
    private fun conclaveReader(): ByteArray? = api.call("GET", "/api/conclave/text-key").body?.let {
        runCatching { JsonParser.parseString(it).asJsonObject.getAsJsonObject("key").str("public") }.getOrNull()
    }?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() }

    private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
}
