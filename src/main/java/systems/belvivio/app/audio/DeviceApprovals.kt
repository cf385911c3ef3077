/*
 * Turns server JSON about a member's keys, pending device approvals and pending unlocks into typed
 * lists, works out which devices should receive wrapped keys, and builds the signed approve or
 * refuse replies. Parsing is lenient: a malformed entry is dropped instead of failing the whole
 * list. The recipient helpers all start from PeerKey.rootOf and then go through Approvals.trusted
 * via devicesToWrap, so they return nothing when no root is found. Requests and unlocks are shown
 * one at a time by nextToShow and nextUnlock, which take the set of ids already shown. Each is
 * then answered with approval, unlockApproval or refusal.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Recordings

/** Approbation des appareils d'un membre : demandes, déverrouillages et
 *  destinataires des clés. */
object DeviceApprovals {

    /** Demande d'approbation en attente. */
    data class Request(
        val id: String,
        val role: String,
        val name: String,
        val platform: String,
        val public: String,
        val signPublic: String,
        val expiresAt: String,
    )

    /**
     * Reads a field as text only when it is a JSON primitive. A missing key, a JSON null, an
     * object or an array all give null, while numbers and booleans come back in their string form.
     */
    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /** Décode les clés publiques d'un tableau JSON ; les entrées sans nom ou sans
     *  clé publique sont ignorées. */
    fun keysOf(keys: JsonArray): List<Approvals.Key> =
        keys.filter { it.isJsonObject }.mapNotNull { element ->
            val o = element.asJsonObject
            // A certificate that is absent or not an object leaves by, at and sig null, but the
            // key itself is still kept.
            val cert = o["certificate"]?.takeIf { it.isJsonObject }?.asJsonObject
            // The return@mapNotNull inside the arguments drops the whole entry when name or public
            // is missing. Role becomes empty when absent, and revoked is true only for a status
            // exactly equal to "révoquée".
            Approvals.Key(
                name = o.str("name") ?: return@mapNotNull null,
                role = o.str("role").orEmpty(),
                public = o.str("public") ?: return@mapNotNull null,
                signPublic = o.str("sign_public"),
                binding = o.str("binding"),
                certBy = cert?.str("by"), certAt = cert?.str("at"), certSig = cert?.str("sig"),
                revoked = o.str("status") == "révoquée",
            )
        }

    /** Demandes d'approbation en attente : ne sont retenues que celles dont
     *  la signature de liaison est valide. */
    fun requestsOf(body: JsonObject, member: String): List<Request> {
        // A missing or non-array "approvals" field counts as an empty array, so the result is an
        // empty list rather than an error.
        val approvals = body["approvals"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        return approvals.filter { it.isJsonObject }.map { it.asJsonObject }.mapNotNull { o ->
            val public = o.str("public") ?: return@mapNotNull null
            val signPublic = o.str("sign_public") ?: return@mapNotNull null
            val binding = o.str("binding") ?: return@mapNotNull null
            // Only entries whose status is exactly "attente" are kept; any other or missing status
            // drops the entry.
            if (o.str("status") != "attente") return@mapNotNull null
            // The binding must verify under the entry's own sign_public over the message built
            // from member, public and signPublic. A request whose binding fails is skipped
            // silently, before id and name are even read.
            if (!Approvals.verify(signPublic, Approvals.bindingMessage(member, public, signPublic), binding)) {
                return@mapNotNull null
            }
            // id and name are required; role falls back to "device", and platform and expiresAt
            // fall back to empty strings.
            Request(
                id = o.str("id") ?: return@mapNotNull null,
                role = o.str("role") ?: "device",
                name = o.str("name") ?: return@mapNotNull null,
                platform = o.str("platform").orEmpty(),
                public = public,
                signPublic = signPublic,
                expiresAt = o.str("expires_at").orEmpty(),
            )
        }
    }

    /** Vrai si aucune clé « owner » ne porte déjà ma clé publique, ma clé de
     *  signature et une liaison. */
    fun rootNeedsSigning(keys: List<Approvals.Key>, ownPublic: String, ownSignPublic: String): Boolean =
        keys.none { it.role == "owner" && it.public == ownPublic && it.signPublic == ownSignPublic && it.binding != null }

    /** Appareils (rôle « device ») auxquels la racine fait confiance. */
    fun devicesToWrap(member: String, keys: List<Approvals.Key>, rootPublic: String): List<ServedAgent> {
        // These are the names trusted by the root. The filter below keeps only keys with role
        // "device" whose name is in that set, so an owner key never appears here, and each result
        // starts with no token envelope.
        val trusted = Approvals.trusted(member, keys, rootPublic)
        return keys.filter { it.role == "device" && it.name in trusted }
            .map { ServedAgent(name = it.name, public = it.public, kid = null, active = true) }
    }

    /** Les appareils de confiance de la racine du membre, hormis le mien et
     *  [formerPublic]. Vide si aucune racine n'est trouvée. */
    fun otherDevices(
        member: String, keys: List<Approvals.Key>, ownPublic: String?, pinnedSign: String?,
        formerPublic: String? = null,
    ): List<ServedAgent> {
        // Without a root there is nothing to trust, so the caller gets an empty list. Otherwise my
        // own key and the former key, when given, are removed from the root's trusted devices.
        val root = PeerKey.rootOf(member, keys, ownPublic, pinnedSign) ?: return emptyList()
        return devicesToWrap(member, keys, root.public)
            .filter { it.public != ownPublic && it.public != formerPublic }
    }

    /** Comme [otherDevices], mais vide si une clé est épinglée et que l'on n'en
     *  est pas pair. */
    fun catchUpTargets(
        member: String, keys: List<Approvals.Key>, ownPublic: String?, pinnedSign: String?,
        formerPublic: String? = null,
    ): List<ServedAgent> {
        // When no key is pinned the peer check is skipped, and the result is the same as
        // otherDevices.
        if (pinnedSign != null && !PeerKey.isPeer(member, keys, ownPublic, pinnedSign)) return emptyList()
        return otherDevices(member, keys, ownPublic, pinnedSign, formerPublic)
    }

    /** La racine du membre suivie de ses appareils de confiance, sans doublon de
     *  clé publique. Vide si aucune racine n'est trouvée. */
    fun memberReaders(
        member: String, keys: List<Approvals.Key>, ownPublic: String?,
        pinnedSign: String?,
    ): List<ServedAgent> {
        val root = PeerKey.rootOf(member, keys, ownPublic, pinnedSign) ?: return emptyList()
        // buildMap keeps insertion order, so the root always comes first. Because of putIfAbsent,
        // a device sharing the root's public key is dropped in favour of the root entry, which
        // carries the member's name.
        return buildMap {
            put(root.public, ServedAgent(name = member, public = root.public, kid = null, active = true))
            devicesToWrap(member, keys, root.public).forEach { putIfAbsent(it.public, it) }
        }.values.toList()
    }

    /** Les autres appareils, précédés de la racine quand elle n'est pas la mienne.
     *  Vide si aucune racine n'est trouvée. */
    fun audioReaders(
        member: String, keys: List<Approvals.Key>, ownPublic: String?,
        pinnedSign: String?, formerPublic: String? = null,
    ): List<ServedAgent> {
        val root = PeerKey.rootOf(member, keys, ownPublic, pinnedSign) ?: return emptyList()
        val others = otherDevices(member, keys, ownPublic, pinnedSign, formerPublic)
        return when {
            // A root that is not mine is prepended under its own name. When the root is mine, only
            // the other devices are returned, since otherDevices already excludes my key. Example:
            // a foreign root R with trusted devices A and B gives [R, A, B].
            !root.mine -> listOf(ServedAgent(name = root.name, public = root.public, kid = null, active = true)) + others
            else -> others
        }
    }

    /** Retrouve une demande encore présente. */
    fun requestById(requests: List<Request>, id: String?): Request? =
        if (id == null) null else requests.firstOrNull { it.id == id }

    /** Retrouve un déverrouillage encore présent et encore valable. */
    fun unlockById(unlocks: List<Unlock>, id: String?, nowMs: Long): Unlock? =
        if (id == null) null else unlocks.firstOrNull { it.id == id && unlockRemainingMs(it.expiresAt, nowMs) > 0L }

    /** Première demande pas encore montrée ; si [asked], la première tout court. */
    fun nextToShow(requests: List<Request>, shown: Set<String>, asked: Boolean): Request? =
        if (asked) requests.firstOrNull() else requests.firstOrNull { it.id !in shown }

    /** Intervalle par défaut du rattrapage périodique. */
    const val CATCH_UP_EVERY_MS = 120_000L

    /** Rattrapage périodique : dû au premier passage, puis dès que [everyMs]
     *  s'est écoulé depuis le dernier. */
    fun catchUpDue(lastMs: Long, nowMs: Long, everyMs: Long = 120_000): Boolean =
        lastMs == 0L || nowMs - lastMs >= everyMs

    /** Réponse d'approbation : certificat signé de la demande. */
    fun approval(seed: ByteArray, member: String, r: Request, at: String): JsonObject =
        JsonObject().apply {
            // The certificate's fields are copied one by one from the pairs returned by
            // Approvals.certify, all as string properties.
            addProperty("decision", "approve")
            add("certificate", JsonObject().apply {
                for ((k, v) in Approvals.certify(seed, member, r.role, r.name, r.public, r.signPublic, at)) {
                    addProperty(k, v)
                }
            })
        }

    /** Une demande de déverrouillage en attente. */
    data class Unlock(
        val id: String,
        val name: String,
        val platform: String,
        val signPublic: String,
        val nonce: String,
        val expiresAt: String,
    )

    /** Durée maximale restante d'un déverrouillage. */
    const val UNLOCK_TTL_MS = 120_000L

    /** Déverrouillages en attente bien formés : champs requis présents et non
     *  vides, sans retour à la ligne dans le nom, la clé ou le nonce. */
    fun unlocksOf(body: JsonObject): List<Unlock> {
        // As in requestsOf, a missing or non-array "unlocks" field yields an empty list.
        val unlocks = body["unlocks"]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        return unlocks.filter { it.isJsonObject }.map { it.asJsonObject }.mapNotNull { o ->
            if (o.str("status") != "attente" || (o.str("kind") ?: "unlock") != "unlock") {
                return@mapNotNull null
            }
            Unlock(
                id = o.str("id") ?: return@mapNotNull null,
                name = o.str("name") ?: return@mapNotNull null,
                platform = o.str("platform").orEmpty(),
                signPublic = o.str("sign_public") ?: return@mapNotNull null,
                nonce = o.str("nonce") ?: return@mapNotNull null,
                expiresAt = o.str("expires_at").orEmpty(),
            ).takeIf {
                // id, nonce and signPublic must be non-blank, while name may be blank. Name,
                // signPublic and nonce are the values later passed to Approvals.unlockMessage, and
                // none of them may contain a newline.
                it.id.isNotBlank() && it.nonce.isNotBlank() && it.signPublic.isNotBlank() &&
                    listOf(it.name, it.signPublic, it.nonce).none { s -> s.contains('\n') }
            }
        }
    }

    /** Temps restant borné à [UNLOCK_TTL_MS] ; une date illisible compte comme
     *  le délai complet. */
    fun unlockRemainingMs(expiresAt: String, nowMs: Long): Long =
        Recordings.parseDate(expiresAt)?.let { (it - nowMs).coerceIn(0L, UNLOCK_TTL_MS) } ?: UNLOCK_TTL_MS

    /** Premier déverrouillage encore valable et pas encore montré ; si [asked],
     *  le premier encore valable. */
    fun nextUnlock(unlocks: List<Unlock>, shown: Set<String>, asked: Boolean, nowMs: Long): Unlock? {
        // Expired unlocks are removed first, so with asked this returns the first still-valid
        // unlock, not simply the first one. Examples of remaining time: an expiry 30 s ahead gives
        // 30000, one 5 min ahead is capped at 120000, and a past expiry gives 0 and is dropped. An
        // unparsable date counts as 120000 and is kept.
        val alive = unlocks.filter { unlockRemainingMs(it.expiresAt, nowMs) > 0L }
        return if (asked) alive.firstOrNull() else alive.firstOrNull { it.id !in shown }
    }

    /**
     * Formats an instant as UTC text in ISO-8601 form, to whole seconds, ending in a literal Z. A
     * new SimpleDateFormat is built on each call because that class is not thread-safe.
     */
    fun unlockAt(nowMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(nowMs))

    /** Approbation d'un déverrouillage : le message lie le membre, l'appareil,
     *  le nonce et l'instant, et il est signé avec la graine. */
    fun unlockApproval(seed: ByteArray, member: String, u: Unlock, at: String): JsonObject =
        JsonObject().apply {
            addProperty("decision", "approve")
            add("unlock", JsonObject().apply {
                // "by" is the public signing key derived from the seed. The same at string goes
                // both into the object and into the signed message, so the signature is tied to
                // that exact instant text.
                addProperty("by", Approvals.signingPublic(seed))
                addProperty("at", at)
                addProperty("sig", Approvals.sign(
                    seed,
                    Approvals.unlockMessage(member, u.name, u.signPublic, u.nonce, at),
                ))
            })
        }

    /** Réponse de refus. */
    fun refusal(): JsonObject = JsonObject().apply { addProperty("decision", "refuse") }

    /** Libellé de l'appareil selon sa plateforme ; libellé générique sinon. */
    fun deviceLabel(platform: String): String =
        when (platform) {
            "agent" -> L.t(R.string.device_approvals_assistant)
            "windows" -> L.t(R.string.device_approvals_pc)
            "mac" -> L.t(R.string.device_approvals_mac)
            "android" -> L.t(R.string.device_approvals_telephone)
            else -> L.t(R.string.device_approvals_appareil)
        }
}
