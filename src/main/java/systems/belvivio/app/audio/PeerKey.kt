/*
 * Asks the server to approve this device's key under a member's owner root, pins the root signing
 * key the server reports, and keeps the pending approval id and a comparison code for the current
 * server. ask reads the member from the audio keys endpoint, builds a signed body with askBody,
 * posts it, parses the reply with asked and stores root_sign, waiting and code in one put. poll
 * then reads the approval status by id and clears the pending entries once the status is final. On
 * approval it calls checkTrusted, which re-reads the member's keys and runs isPeer against the
 * pinned root. Every stored value goes through get, put and remove, which tie it to the current
 * base URL, and poll returns null until ask has stored a pending request.
 */
package systems.belvivio.app.audio

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.GeneralSecurityException
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ScopedKeys
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.KeyUploads
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

/**
 * Demande au serveur une clé d'appareil approuvée sous la racine du membre,
 * épingle cette racine et retient un code de comparaison à confirmer de l'autre
 * côté.
 */
object PeerKey {

    private const val PREFS = "cle_pair"

    /**
     * [pinnedSign] est la clé de signature racine épinglée, jamais celle que le
     * serveur désigne lui-même. Sans épingle, seule notre propre clé de
     * propriétaire peut servir de racine.
     */
    fun rootOf(
        member: String, keys: List<Approvals.Key>, ownPublic: String?,
        pinnedSign: String?,
    ): Root? {
        // Only owner keys that are not revoked and whose binding verifies for this member can
        // become the root.
        val owners = keys.filter {
            it.role == "owner" && !it.revoked && Approvals.bindingOk(member, it)
        }
        // With a pin, the root is the owner whose signing key equals it; without one, our own
        // owner key must be among the owners. For example, with pin S1 and owners A (S1) and B
        // (S2), A is chosen whatever ownPublic is.
        val root = if (pinnedSign != null) {
            owners.find { it.signPublic == pinnedSign }
        } else {
            owners.find { ownPublic != null && it.public == ownPublic }
        } ?: return null
        // mine is true when the chosen root is our own owner key; isPeer rejects that case.
        return Root(root.name, root.public, root.signPublic!!, mine = root.public == ownPublic)
    }

    /** Vrai si notre clé d'appareil, non révoquée, est approuvée sous une racine qui n'est pas la nôtre. */
    fun isPeer(
        member: String, keys: List<Approvals.Key>, ownPublic: String?, pinnedSign: String?,
    ): Boolean {
        val root = rootOf(member, keys, ownPublic, pinnedSign) ?: return false
        if (root.mine || ownPublic == null) return false
        // trusted holds the key names Approvals.trusted accepts under the root; our device key
        // must be one of them, matched by public key and not revoked.
        val trusted = Approvals.trusted(member, keys, root.public)
        return keys.any {
            it.role == "device" && !it.revoked && it.public == ownPublic && it.name in trusted
        }
    }

    /**
     * Vrai si [kitPrivate] est bien la clé de la racine [root] et signe avec la
     * clé racine épinglée.
     */
    fun kitIsTheRoot(kitPrivate: ByteArray, root: Root, pinnedSign: String): Boolean =
        runCatching {
            // Both checks must hold: the public key derived from kitPrivate equals the root's, and
            // the signing seed derived from it yields the pinned signing key.
            val mine = AudioEnvelope.b64u(AudioEnvelope.publicOf(kitPrivate))
            val seed = Approvals.signingSeed(kitPrivate)
            try {
                mine == root.public && root.signPublic == pinnedSign &&
                    Approvals.signingPublic(seed) == pinnedSign
            } finally {
                // The seed is zeroed even when a comparison throws; runCatching then turns any
                // exception into false.
                seed.fill(0)
            }
        }.getOrDefault(false)

    /** Le code de comparaison. */
    fun code(member: String, rootSign: String, public: String, signPublic: String): String =
        Approvals.comparisonCode(member, rootSign, public, signPublic)

    /**
     * Corps de la demande envoyée au serveur : chaque clé jointe est liée au
     * membre par une signature faite avec [seed].
     */
    fun askBody(
        seed: ByteArray,
        member: String,
        public: String,
        xwing: String? = null,
        pq: String? = null,
    ): JsonObject {
        // sign_public is derived from the same seed that signs every binding, so the server can
        // check them all against it.
        val signPublic = Approvals.signingPublic(seed)
        return JsonObject().apply {
            addProperty("kind", "device_key")
            addProperty("role", "device")
            addProperty("public", public)
            addProperty("sign_public", signPublic)
            addProperty("binding", Approvals.sign(seed, Approvals.bindingMessage(member, public, signPublic)))
            // Each optional key is added only together with its own binding signature; ask always
            // passes null for xwing.
            xwing?.let {
                addProperty("xwing", it)
                addProperty(
                    "xwing_binding",
                    Approvals.sign(seed, Approvals.hybridBindingMessage(member, public, it)),
                )
            }
            pq?.let {
                addProperty("pq_kem", "mlkem1024-p384")
                addProperty("pq", it)
                addProperty(
                    "pq_binding",
                    Approvals.sign(seed, Approvals.pqBindingMessage(member, public, it)),
                )
            }
        }
    }

    /** La racine sous laquelle on travaille : épinglée si on en a une, sinon la sienne. */
    fun rootSign(context: Context, ownSign: String): String = pinned(context) ?: ownSign

    /**
     * Tout ce que cette classe stocke est lié au serveur joint : on garde
     * l'origine à côté de ce qu'on épingle, et l'on ne relit rien qui vienne
     * d'un autre serveur.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A scoped value is returned only while the stored scoped server equals the current base URL.
     * For example, stored server a and current server b give null even though the value exists.
     */
    private fun get(context: Context, name: String): String? {
        val prefs = prefs(context)
        val base = prefs.getString(ScopedKeys.key(context, "server"), null)
        if (base != null) {
            val value = prefs.getString(ScopedKeys.key(context, name), null)
            return if (value != null && base == AppSettings(context).baseUrl) value else null
        }
        // Entrées écrites avant la portée par serveur : gardées seulement si elles
        // viennent du serveur actuel.
        val legacy = prefs.getString(name, null) ?: return null
        return if (prefs.getString("server", null) == AppSettings(context).baseUrl) legacy else null
    }

    /**
     * Every write also records the current base URL under the scoped server key, so later reads
     * made against another server return nothing.
     */
    private fun put(context: Context, vararg pairs: Pair<String, String>) {
        val prefs = prefs(context)
        val editor = prefs.edit()
            .putString(ScopedKeys.key(context, "server"), AppSettings(context).baseUrl)
        for ((name, value) in pairs) editor.putString(ScopedKeys.key(context, name), value)
        // Les anciennes entrées du serveur actuel passent sous la portée, sauf
        // celles qu'on vient de remplacer, puis disparaissent.
        if (ScopedKeys.key(context, "server") != "server" &&
            prefs.getString("server", null) == AppSettings(context).baseUrl) {
            for (name in listOf("root_sign", "waiting", "code")) {
                if (pairs.any { it.first == name }) continue
                prefs.getString(name, null)?.let {
                    editor.putString(ScopedKeys.key(context, name), it)
                }
            }
            editor.remove("root_sign").remove("server").remove("waiting").remove("code")
        }
        editor.apply()
    }

    /**
     * Scoped names are always removed, and legacy entries with the same names go too when they
     * belong to the current server. Removing server through forget makes get take the legacy path
     * until the next put.
     */
    private fun remove(context: Context, vararg names: String) {
        val editor = prefs(context).edit()
        for (name in names) editor.remove(ScopedKeys.key(context, name))
        // Les entrées non portées ne s'effacent que si elles viennent du serveur actuel.
        if (ScopedKeys.key(context, "server") != "server" &&
            prefs(context).getString("server", null) == AppSettings(context).baseUrl) {
            for (name in names) editor.remove(name)
        }
        editor.apply()
    }

    /** La clé de signature racine épinglée pour le serveur actuel, s'il y en a une. */
    fun pinned(context: Context): String? = get(context, "root_sign")

    /** Oublie l'épingle et la demande en cours. */
    fun forget(context: Context) = remove(context, "root_sign", "server", "waiting", "code")

    /** Réponse du serveur à une demande de clé. */
    data class Asked(val id: String, val expiresAt: String, val rootSign: String)
    /** La racine reconstituée à partir des clés du membre. */
    data class Root(val name: String, val public: String, val signPublic: String, val mine: Boolean)

    /** Le travail en cours, si on en a un. */
    fun waiting(context: Context): Pair<String, String>? {
        val id = get(context, "waiting") ?: return null
        // A pending id with no stored code yields an empty code rather than null.
        return id to (get(context, "code") ?: "")
    }

    /** Demande une clé d'appareil au serveur et retient le code de comparaison. */
    @Throws(GeneralSecurityException::class)
    fun ask(context: Context): Step {
        val settings = AppSettings(context)
        val vault = AudioKeyVault(context)
        // Without configuration or vault support nothing is sent.
        if (!settings.isConfigured || !vault.supported) return Step.Failed(KeyWords.TRY_LATER)
        val api = ServerApi(settings.baseUrl, settings.deviceToken)

        // Le membre tel que le serveur le connaît.
        val me = api.call("GET", "/api/audio/keys")
        // The reply is used only if it carries no error and parses as a JSON object; otherwise its
        // error, or a generic message, is returned.
        val keysBody = me.body
            ?.takeIf { me.error == null }
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return Step.Failed(me.error ?: KeyWords.TRY_LATER)
        val member = keysBody["member"]?.takeIf { it.isJsonPrimitive }?.asString
            ?: return Step.Failed(L.t(R.string.peer_key_update_conclave))

        // A missing vault key is created first; if creation fails, the request stops.
        if (!vault.hasKey) runCatching { vault.create() }.onFailure { return Step.Failed(KeyWords.TRY_LATER) }
        val ownPublic = vault.ownerPublic ?: return Step.Failed(KeyWords.TRY_LATER)
        val seed = vault.signingSeed() ?: return Step.Failed(KeyWords.TRY_LATER)
        // Le matériel post-quantique est créé au besoin ; s'il manque, la demande
        // part sans lui.
        runCatching { vault.ensurePq() }
        // pq stays null if ensurePq failed or produced nothing, and the body then omits the pq
        // fields.
        val pq = vault.pqPublic()?.let(AudioEnvelope::b64u)
        val body = try {
            askBody(seed, member, ownPublic, null, pq)
        } finally {
            // The seed is zeroed once the body is signed, whether or not askBody throws.
            seed.fill(0)
        }

        val reply = api.call("POST", "/api/conclave/approvals", body.toString())
        // Any failure (transport error, unparsable body or missing fields) is logged and recorded
        // in KeyUploads with the HTTP code and error text before returning.
        val approval = reply.body
            ?.takeIf { reply.error == null }
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?.let(::asked)
            ?: run {
                KeyWords.detail("demande de clé d'appareil : ${reply.code} ${reply.error}")
                KeyUploads.failed(
                    context, KeyUploads.Kind.APPROVAL, reply.code, listOfNotNull(reply.error, reply.errorBody).joinToString(" "),
                )
                return Step.Failed(reply.error ?: L.t(R.string.peer_key_no_root))
            }
        KeyUploads.succeeded(context, KeyUploads.Kind.APPROVAL)

        // The signing key is read back from the body because the seed has already been zeroed.
        val code = code(member, approval.rootSign, ownPublic, body["sign_public"].asString)
        // Une racine différente de celle qu'on avait épinglée : notre clé attend
        // d'être ré-emballée pour elle.
        pinned(context)?.let { prior ->
            if (prior != approval.rootSign) {
                RootRewrap.pending(context, AudioEnvelope.kid(AudioEnvelope.unb64u(ownPublic)))
            }
        }
        // The three values are written in one put, so poll sees the id and code for the same
        // request.
        put(context, "root_sign" to approval.rootSign, "waiting" to approval.id, "code" to code)
        KeyWords.detail("clé d'appareil demandée, racine épinglée ${approval.rootSign.take(6)}…")
        return Step.Waiting(code)
    }

    /**
     * Both the approval and root objects are required, with an id and a root signing key; a
     * missing expires_at becomes an empty string.
     */
    fun asked(body: JsonObject): Asked? {
        fun str(obj: JsonObject, name: String): String? =
            obj[name]?.takeIf { it.isJsonPrimitive }?.asString
        val approval = body["approval"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val root = body["root"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val id = str(approval, "id") ?: return null
        // A non-string expires_at is also read as missing.
        val expiresAt = str(approval, "expires_at") ?: ""
        val rootSign = str(root, "sign_public") ?: return null
        return Asked(id, expiresAt, rootSign)
    }

    /** Consulte le serveur : [Step.Approved] dès que la demande est approuvée et nos clés chaînées. */
    fun poll(context: Context): Step? {
        val settings = AppSettings(context)
        val waiting = waiting(context) ?: return null
        val (id, code) = waiting
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val reply = api.call("GET", "/api/conclave/approvals/$id")
        // The reply error is not checked here. An unreadable status means the request is gone when
        // the server answers 404, and otherwise the same code is kept waiting.
        val status = reply.body
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?.get("approval")?.takeIf { it.isJsonObject }?.asJsonObject
            ?.get("status")?.takeIf { it.isJsonPrimitive }?.asString
            ?: return if (reply.code == 404) {
                remove(context, "waiting", "code")
                Step.Failed(L.t(R.string.peer_key_expired))
            } else Step.Waiting(code)

        // Final statuses clear the pending id and code but keep the root_sign pin. Approval still
        // fails unless checkTrusted finds our key chained to that root.
        return when (status) {
            "approuvee" -> {
                remove(context, "waiting", "code")
                if (checkTrusted(context)) Step.Approved
                else Step.Failed(L.t(R.string.peer_key_not_chained))
            }

            "refusee" -> { remove(context, "waiting", "code"); Step.Failed(L.t(R.string.peer_key_refused)) }
            "expiree" -> { remove(context, "waiting", "code"); Step.Failed(L.t(R.string.peer_key_expired)) }
            else -> Step.Waiting(code)
        }
    }

    /**
     * Nos clés sont-elles rattachées à la racine retenue ? Relit les clés du
     * membre sur le serveur et les soumet à [isPeer].
     */
    fun checkTrusted(context: Context): Boolean {
        val settings = AppSettings(context)
        val me = ServerApi(settings.baseUrl, settings.deviceToken).call("GET", "/api/audio/keys")
        val body = me.body
            ?.takeIf { me.error == null }
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
            ?: return false
        val member = body["member"]?.takeIf { it.isJsonPrimitive }?.asString ?: return false
        // Without a keys array the device is not treated as trusted.
        val keys = DeviceApprovals.keysOf(body.getAsJsonArray("keys") ?: return false)
        // A vault without an owner key gives null here, and isPeer then returns false.
        return isPeer(member, keys, AudioKeyVault(context).ownerPublic, pinned(context))
    }

    /**
     * Waiting carries the code to compare on the other side, and Failed carries the message to
     * show.
     */
    sealed class Step {
        data class Waiting(val code: String) : Step()
        object Approved : Step()
        data class Failed(val why: String) : Step()
    }
}
