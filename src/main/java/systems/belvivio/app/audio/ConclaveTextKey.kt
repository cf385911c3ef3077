/*
 * Creates, signs, checks and wraps a conclave's text key, and parses and builds the JSON exchanged
 * about it. The signed bytes come from message(), and signatureHolds rebuilds them the same way,
 * so every signed field must match exactly. ref() builds the string both wrap and unwrap use, so
 * an entry opens only under the kid of the key it carries. Typical flow: viewOf parses the server
 * state, toWrap keeps the trusted missing readers, wrap makes one entry per reader, and
 * createBody, wrapsBody or approveBody sends them.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.audio.AudioEnvelope

/**
 * Clé des textes d'un conclave : création signée, wraps par lecteur,
 * demandes d'approbation et corps des requêtes correspondantes.
 */
object ConclaveTextKey {

    /** Le champ `kind` d'une approbation de clé de conclave. */
    const val KIND = "conclave_key"

    const val RECIPIENT = "conclave-text"

    /** Libellé placé en tête du message signé. */
    val LABEL: String get() = L.t(R.string.conclave_text_key_conclave_cle_conclave_v1)

    /**
     * Octets signés pour une clé de conclave : libellé, conclave, clé publique et
     * horodatage, un champ par ligne. Aucun champ ne peut contenir de saut de ligne.
     */
    fun message(conclave: String, public: String, at: String): ByteArray {
        // Without this check the joined lines would be ambiguous: conclave "a\nb" with public "c"
        // gives the same bytes as conclave "a" with public "b\nc". LABEL is not checked.
        for (f in listOf(conclave, public, at)) require('\n' !in f) { "no line break inside a signed field" }
        // Kotlin's toByteArray encodes UTF-8, and there is no trailing newline. For example LABEL,
        // "c1", "pk", "t" give LABEL + "\nc1\npk\nt".
        return listOf(LABEL, conclave, public, at).joinToString("\n").toByteArray()
    }

    /**
     * For example conclave "c1" and kid "k9" give "conclave-text-key:c1:k9".
     */
    fun ref(conclave: String, kid: String) = "conclave-text-key:$conclave:$kid"

    /** Wrap de la clé de conclave pour un lecteur ; `ephemeral` et `nonce` ne servent que s'ils sont fournis tous les deux. */
    fun wrap(
        conclavePrivate: ByteArray,
        readerPublic: ByteArray,
        conclave: String,
        name: String,
        ephemeral: ByteArray? = null, nonce: ByteArray? = null
    ): JsonObject {
        // The kid comes from the wrapped conclave key, not from the reader, so the ref names the
        // key being distributed.
        val kid = AudioEnvelope.kid(AudioEnvelope.publicOf(conclavePrivate))
        val recipient = if (ephemeral != null && nonce != null) {
            AudioEnvelope.wrap(conclavePrivate, readerPublic, ref(conclave, kid), name, ephemeral, nonce)
        } else {
            AudioEnvelope.wrap(conclavePrivate, readerPublic, ref(conclave, kid), name)
        }
        // Converts the recipient into the JSON entry shape that unwrap reads back through
        // WrapEntries.of.
        return AgentCatchUp.entryOf(recipient)
    }

    /** Déchiffre un wrap ; la clé obtenue doit correspondre à `conclaveKid`, sinon elle est effacée et rejetée. */
    @Throws(java.security.GeneralSecurityException::class)
    fun unwrap(entry: JsonObject, readerPrivate: ByteArray, conclave: String, conclaveKid: String): ByteArray {
        // The ref is rebuilt from conclaveKid, and exceptions from AudioEnvelope propagate to the
        // caller.
        val key = AudioEnvelope.unwrap(listOf(WrapEntries.of(entry)), ref(conclave, conclaveKid), readerPrivate)
        // Successful decryption is not enough: the recovered private key must also derive the
        // expected kid.
        if (AudioEnvelope.kid(AudioEnvelope.publicOf(key)) != conclaveKid) {
            // Zeroes the rejected key bytes before throwing, so the caller never receives them.
            key.fill(0)
            throw java.security.GeneralSecurityException("the unwrapped key is not the Conclave text key")
        }
        return key
    }

    /** Vrai si le kid correspond à la clé publique et si la signature est valide ; toute exception donne faux. */
    fun signatureHolds(k: Key): Boolean = runCatching {
        // The && short-circuits, so the signature is verified only when the kid matches. A decode
        // failure, or a field containing a line break (which makes message throw), yields false.
        AudioEnvelope.kid(AudioEnvelope.unb64u(k.public)) == k.kid &&
            Approvals.verify(k.signPublic, message(k.conclave, k.public, k.at), k.signature)
    }.getOrDefault(false)

    /**
     * createdByName is the only optional field; viewOf builds a Key only when all the others are
     * present.
     */
    data class Key(val conclave: String, val public: String, val kid: String, val signPublic: String,
                   val signature: String, val at: String, val createdByName: String?)

    data class Request(
        val id: String, val member: String, val name: String, val public: String, val kid: String,
        val expiresAt: String,
    ) {
        /** Empreinte de la clé publique, ou null si elle ne se décode pas. */
        val fingerprint: String?
            get() = runCatching { AudioEnvelope.fingerprint(AudioEnvelope.unb64u(public)) }.getOrNull()
    }

    /**
     * key is null when it is absent or incomplete; canCreate is true only when the server sends
     * true.
     */
    data class View(val key: Key?, val wraps: List<JsonObject>, val missing: List<Reader>,
                    val canCreate: Boolean)

    fun viewOf(body: JsonObject): View {
        /**
         * Yields null for absent, JSON null, array or object values; numbers and booleans come
         * back in string form.
         */
        fun JsonObject.s(name: String) = get(name)?.takeIf { it.isJsonPrimitive }?.asString
        /**
         * A single missing required field makes the whole key null instead of building a partial
         * Key.
         */
        val key = (body["key"] as? JsonObject)?.let { o ->
            Key(
                o.s("conclave") ?: return@let null, o.s("public") ?: return@let null,
                o.s("kid") ?: return@let null, o.s("sign_public") ?: return@let null,
                o.s("signature") ?: return@let null, o.s("at") ?: return@let null,
                o.s("created_by_name"),
            )
        }
        /**
         * Non-object elements are dropped, and a missing or non-array field gives an empty list.
         */
        val wraps = body["wraps"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it as? JsonObject } ?: emptyList()
        /**
         * A reader is dropped without kid, member or public. name defaults to "", and device and
         * approvalPending are true only when they are primitives reading true.
         */
        val missing = body["missing"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { it as? JsonObject }
            ?.mapNotNull { o ->
                Reader(
                    kid = o.s("kid") ?: return@mapNotNull null,
                    member = o.s("member") ?: return@mapNotNull null,
                    memberName = o.s("member_name"),
                    name = o.s("name") ?: "",
                    public = o.s("public") ?: return@mapNotNull null,
                    device = o["device"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
                    approvalPending = o["approval_pending"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true,
                )
            } ?: emptyList()
        return View(key, wraps, missing, body["can_create"]?.takeIf { it.isJsonPrimitive }?.asBoolean == true)
    }

    data class Reader(
        val kid: String, val member: String, val memberName: String?, val name: String,
        val public: String, val device: Boolean, val approvalPending: Boolean = false,
    )

    /**
     * Keeps only approvals whose kind is KIND and whose status is exactly "attente".
     */
    fun requestsOf(body: JsonObject): List<Request> =
        body["approvals"]?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { item ->
            val o = item as? JsonObject ?: return@mapNotNull null
            fun s(name: String) = o[name]?.takeIf { it.isJsonPrimitive }?.asString
            if (s("kind") != KIND || s("status") != "attente") return@mapNotNull null
            val public = s("public") ?: return@mapNotNull null
            val kid = s("kid") ?: return@mapNotNull null
            // Une demande n'est retenue que si son kid découle bien de sa clé publique.
            val derived = runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(public)) }.getOrNull()
            // An undecodable public key gives a null derived kid, which never equals a present
            // kid, so that request is dropped too.
            if (derived != kid) return@mapNotNull null
            // id, member and name are required; expiresAt becomes "" when absent.
            Request(
                id = s("id") ?: return@mapNotNull null,
                member = s("member") ?: return@mapNotNull null,
                name = s("name") ?: return@mapNotNull null,
                public = public,
                kid = kid,
                expiresAt = s("expires_at") ?: "",
            )
        } ?: emptyList()

    /**
     * Lecteurs manquants à qui envoyer un wrap : hors approbations en attente, kid cohérent,
     * et clé de confiance (appareil propre, racine propre, ou clé épinglée).
     */
    fun toWrap(
        missing: List<Reader>, me: String?,
        ownDevices: Set<String>,
        pending: Set<String> = emptySet(),
        ownRoot: String? = null,
        pinned: (Reader) -> Boolean,
    ): List<Reader> = missing.filter { r ->
        if (r.approvalPending || r.member in pending) return@filter false
        // A device reader must be mine and its key listed in ownDevices. For my non-device
        // readers, ownRoot, when given, must equal the key. Anything else goes to pinned. With me
        // null no device reader passes; a device of member "bob" when me is "alice" is refused
        // even if pinned would accept it.
        runCatching { AudioEnvelope.kid(AudioEnvelope.unb64u(r.public)) == r.kid }.getOrDefault(false) &&
            if (r.device) r.member == me && r.public in ownDevices
            else if (ownRoot != null && r.member == me) r.public == ownRoot
            else pinned(r)
    }

    /** Paires (nom, clé publique) des lecteurs d'un membre. */
    fun createReaders(
        member: String, keys: List<Approvals.Key>,
        ownPublic: String?, pinnedSign: String?,
    ): List<Pair<String, String>> =
        DeviceApprovals.memberReaders(member, keys, ownPublic, pinnedSign)
            .map { it.name to it.public }

    /** Corps de création d'une clé : clé publique, clé de signature, signature, horodatage et wraps. */
    @Throws(java.security.GeneralSecurityException::class)
    fun createBody(
        conclave: String, conclavePrivate: ByteArray, signingSeed: ByteArray, at: String,
        wraps: List<JsonObject>,
    ): JsonObject {
        // public is derived from the private key, so the signed message covers the key actually
        // sent. The conclave enters the body only through the signature.
        val public = AudioEnvelope.b64u(AudioEnvelope.publicOf(conclavePrivate))
        return JsonObject().apply {
            addProperty("public", public)
            addProperty("sign_public", Approvals.signingPublic(signingSeed))
            // message may throw IllegalArgumentException if conclave or at contains a line break.
            addProperty("signature", Approvals.sign(signingSeed, message(conclave, public, at)))
            addProperty("at", at)
            add("wraps", JsonArray().apply { wraps.forEach { add(it) } })
        }
    }

    /** Nombre de wraps acceptés d'après la réponse, ou `sent` si elle n'en dit rien. */
    fun wrappedCount(body: JsonObject?, sent: Int): Int =
        (body?.get("wrapped") as? JsonArray)?.size() ?: sent

    /**
     * Keeps the wraps in list order; approveBody builds on this body.
     */
    fun wrapsBody(wraps: List<JsonObject>): JsonObject = JsonObject().apply {
        add("wraps", JsonArray().apply { wraps.forEach { add(it) } })
    }

    fun approveBody(wraps: List<JsonObject>): JsonObject = wrapsBody(wraps).apply { addProperty("decision", "approve") }

    /**
     * A refusal carries no wraps, only the decision.
     */
    fun refuseBody(): JsonObject = JsonObject().apply { addProperty("decision", "refuse") }
}
