/*
 * Decodes the server's JSON about conclave members into immutable data classes. It covers members,
 * invitations and security settings such as passkeys, TOTP, recovery codes and step-up, plus the
 * results of leaving, editing and sending links. The nested Json object holds private readers that
 * turn absent, JSON-null or wrongly shaped values into null, false, 0 or empty lists. Its public
 * parsers combine those readers, add defaults and drop array entries that lack an identifying
 * field. Member then derives its display text from role and invitation fields through Roles and L.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R

class MembresApi {

    companion object

    /** Un événement d'invitation : qui, quand, par qui, et s'il s'agit d'une relance. */
    data class InvitationEvent(
        val id: String,
        val kind: String,
        val at: String,
        val name: String,
        val email: String?,
        val byName: String?,
        val again: Boolean,
    )

    data class Invited(val member: Member?, val invitation: Invitation)
    data class AccountLink(val url: String, val signedIn: Boolean)

    /**
     * Flattens the security response: Json.security fills these fields from top-level keys and
     * from the totp, second_factor, recovery_codes and step_up sub-objects, and any missing
     * sub-object leaves its fields at false, 0, null or empty.
     */
    data class Security(
        val passkeys: Int,
        val identities: Int,
        val totpEnabled: Boolean,
        val enrolledAt: String?,
        val isProtected: Boolean,
        val keys: List<Key>,
        val accounts: List<LinkedAccount>,
        val linkable: List<String>,
        val removable: Boolean,
        val why: String?,
        val required: String?,
        val last: Boolean,
        val secondFactorRequired: Boolean,
        val enrol: Boolean,
        val recoveryRemaining: Int,
        val recoveryTotal: Int,
        val recoveryShown: List<String>,
        val stepUpRequired: Boolean,
        val stepUpMethods: List<String>,
        /** Message de politique posé par le serveur. */
        val lastWarning: String?,
    )

    /**
     * Built by Json.security, where presented is read from the key's created_at value.
     */
    data class Key(
        val id: String,
        val label: String,
        val kind: String,
        val presented: String?,
        val lastUsed: String?,
        val removable: Boolean,
        val why: String?,
        val last: Boolean,
    )

    data class LinkedAccount(val provider: String, val label: String, val email: String?)

    /** Le conclave, quitté, et les membres qui y restent. */
    data class Left(
        val fellBackId: String?,
        val fellBackName: String?,
        val devicesRevoked: Int,
        val remaining: List<Remaining>,
    )

    data class TotpSetup(val secret: String, val grouped: String, val uri: String)

    /**
     * Built by Json.refusal from an error body; the all-false, empty instance also stands for a
     * body that could not be read.
     */
    data class Refusal(val stepUp: Boolean, val methods: List<String>, val confirmLast: Boolean)
    data class Remaining(val id: String, val name: String)

    data class Member(
        val id: String,
        val name: String,
        val email: String?,
        val role: String,
        val status: String,
        val avatar: Avatar,
        val joinedAt: String?,
        val invitationState: String?,
        /** Date d'expiration de l'invitation. */
        val invitationExpires: String?,
        /** Appareils associés. Nul = inconnu. */
        val devices: Int?,
        /** Nul = inconnu. */
        val keyUsed: Boolean?,
        val emailEditable: Boolean,
    ) {
        val isLead: Boolean get() = role == Roles.LEAD
        val canInvite: Boolean get() = Roles.canInvite(role)
        // Is null unless the invitation state is exactly "pending". An expiry containing a space
        // goes into the invitation_attente format string, one without a space into the
        // invitee_attente format, and both receive the raw expiry text.
        val gateSummary: String? get() {
            if (invitationState != "pending") return null
            if (invitationExpires == null) return L.t(R.string.membres_invitee_en_attente)
            return if (invitationExpires.contains(' ')) L.t1(R.string.membres_invitation_attente_expire_format, invitationExpires) else L.t1(R.string.membres_invitee_attente_expire_format, invitationExpires)
        }
    }

    data class Avatar(val initials: String, val color: String?)

    /** Le membre tel que le serveur vient de l'écrire et le message de
     *  confirmation. */
    data class Edited(val member: Member?, val message: String?)

    data class Invitation(
        val pseudonym: String,
        val pseudonymText: String,
        val role: String,
        val expiresAt: String,
        val email: String?,
    )

    data class LinksSent(val sent: Boolean, val email: String?, val message: String?)

    object Json {

        /**
         * Trims primitives, so a number comes back as its text; absent keys, JSON null, arrays,
         * objects and blank strings all give null, which lets callers chain ?: defaults.
         */
        private fun str(o: JsonObject, key: String): String? =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.ifEmpty { null }

        /**
         * Missing keys and non-primitives give false; Gson parses a string primitive, so "true"
         * gives true, while a number gives false.
         */
        private fun bool(o: JsonObject, key: String): Boolean =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

        /**
         * A non-array value gives an empty list, and elements that are not objects are skipped
         * silently.
         */
        private fun objects(o: JsonObject, key: String): List<JsonObject> =
            o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { it.takeIf { e -> e.isJsonObject }?.asJsonObject }
                ?: emptyList()

        /**
         * Drops blank entries but, unlike str, does not trim the ones it keeps.
         */
        private fun strings(o: JsonObject, key: String): List<String> =
            o.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
                ?.map { it.asString }?.filter { it.isNotBlank() }
                ?: emptyList()

        private fun integer(o: JsonObject, key: String): Int =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

        /**
         * The member fallen back to comes from the nested "left" object, and both of its fields
         * are null when that object is absent.
         */
        fun left(o: JsonObject): Left {
            val fellBack = o.getAsJsonObject("left")
            return Left(
                fellBackId = fellBack?.let { str(it, "id") },
                fellBackName = fellBack?.let { str(it, "name") },
                devicesRevoked = o.get("devices_revoked")
                    ?.takeIf { it.isJsonPrimitive }?.asInt ?: 0,
                // Un membre restant sans id est ignoré.
                remaining = o.getAsJsonArray("remaining")?.mapNotNull { el ->
                    val m = el.takeIf { it.isJsonObject }?.asJsonObject
                        ?: return@mapNotNull null
                    // A missing name becomes an empty string here, whereas member() falls back to
                    // the id.
                    Remaining(id = str(m, "id") ?: return@mapNotNull null, name = str(m, "name") ?: "")
                } ?: emptyList(),
            )
        }

        fun security(o: JsonObject): Security {
            val totp = o.getAsJsonObject("totp")
            val sf = o.get("second_factor")?.takeIf { it.isJsonObject }?.asJsonObject
            val codes = o.get("recovery_codes")?.takeIf { it.isJsonObject }?.asJsonObject
            val stepUp = o.get("step_up")?.takeIf { it.isJsonObject }?.asJsonObject
            fun n(k: String): Int = o.get(k)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
            // Keys without an id are dropped. A missing label becomes the localized passkey label
            // and a missing kind becomes "passkey". For example, {"totp":{"enabled":true}} yields
            // totpEnabled and removable true and everything else false, 0 or empty.
            return Security(
                passkeys = n("passkeys"),
                identities = n("identities"),
                secondFactorRequired = sf?.let { bool(it, "required") } ?: false,
                enrol = sf?.let { bool(it, "enrol") } ?: false,
                totpEnabled = totp?.let { bool(it, "enabled") } ?: false,
                enrolledAt = totp?.let { str(it, "enrolled_at") },
                isProtected = bool(o, "protected"),
                recoveryRemaining = codes?.let { integer(it, "remaining") } ?: 0,
                recoveryTotal = codes?.let { integer(it, "total") } ?: 0,
                recoveryShown = strings(o, "recovery_codes_shown"),
                keys = objects(o, "keys").mapNotNull { k ->
                    Key(
                        id = str(k, "id") ?: return@mapNotNull null,
                        label = str(k, "label") ?: L.t(R.string.second_factor_activity_cle_acces),
                        kind = str(k, "kind") ?: "passkey",
                        presented = str(k, "created_at"),
                        lastUsed = str(k, "last_used"),
                        removable = bool(k, "removable"),
                        why = str(k, "why"),
                        last = bool(k, "last"),
                    )
                },
                accounts = objects(o, "accounts").mapNotNull { a ->
                    val provider = str(a, "provider") ?: return@mapNotNull null
                    // The label falls back to the provider string, so {"provider":"google"} is
                    // shown as "google"; entries without a provider were skipped just above.
                    LinkedAccount(
                        provider = provider,
                        label = str(a, "label") ?: provider,
                        email = str(a, "email"),
                    )
                },
                linkable = strings(o, "linkable"),
                // Retirable seulement si le TOTP est actif et que le serveur ne
                // l'interdit pas explicitement.
                removable = totp?.let { bool(it, "enabled") && (!it.has("removable") || bool(it, "removable")) } ?: false,
                why = totp?.let { str(it, "why") },
                required = str(o, "required"),
                last = totp?.let { bool(it, "last") } ?: false,
                stepUpRequired = stepUp?.let { bool(it, "required") } ?: false,
                stepUpMethods = stepUp?.let { strings(it, "methods") } ?: emptyList(),
                lastWarning = str(o, "last_warning"),
            )
        }

        /** Décode le corps d'un refus ; un corps illisible donne un refus vide. */
        fun refusal(body: String?): Refusal {
            // A null body is parsed as an empty string. runCatching catches every parse failure,
            // empty input and non-object top level, and each of these returns the empty refusal.
            val o = runCatching { JsonParser.parseString(body ?: "").asJsonObject }
                .getOrNull() ?: return Refusal(false, emptyList(), false)
            return Refusal(
                stepUp = bool(o, "step_up_required"),
                methods = strings(o, "methods"),
                confirmLast = bool(o, "confirm_last"),
            )
        }

        /**
         * A missing or blank url throws IllegalStateException with the message "url"; signedIn
         * defaults to false.
         */
        fun accountLink(o: JsonObject): AccountLink =
            AccountLink(
                url = str(o, "url") ?: throw IllegalStateException("url"),
                signedIn = bool(o, "signed_in"),
            )

        /**
         * Arguments are evaluated in written order, so secret has already thrown if absent; the !!
         * on the grouped fallback therefore reuses a value known to exist.
         */
        fun totpSetup(o: JsonObject): TotpSetup =
            TotpSetup(
                secret = str(o, "secret") ?: throw IllegalStateException("secret"),
                grouped = str(o, "grouped") ?: str(o, "secret")!!,
                uri = str(o, "uri") ?: throw IllegalStateException("uri"),
            )

        /**
         * Splits on spaces, hyphens, straight and typographic apostrophes and periods, then keeps
         * only pieces that start with a letter. "Jean-Luc d'Arcy" gives Jean, Luc, d and Arcy, so
         * the result is "JA". "Marie" gives "M", and a name such as "42" gives "?".
         */
        fun initials(name: String): String {
            val words = name.split(' ', '-', '\'', '’', '.').filter { it.isNotEmpty() && it[0].isLetter() }
            if (words.isEmpty()) return "?"
            val a = words.first().take(1)
            val b = if (words.size > 1) words.last().take(1) else ""
            // Uses Locale.ROOT so the uppercasing does not change with the device's language.
            return (a + b).uppercase(Locale.ROOT)
        }

        /**
         * Initials sent by the server take precedence over those computed from the name, and the
         * color stays null unless the server sends one.
         */
        private fun avatar(o: JsonObject, name: String): Avatar {
            val av = o.get("avatar")?.takeIf { it.isJsonObject }?.asJsonObject
            return Avatar(
                initials = av?.let { str(it, "initials") } ?: initials(name),
                color = av?.let { str(it, "color") },
            )
        }

        /** La fiche telle que le serveur la rend après l'enregistrement, et son
         *  message. */
        fun edited(o: JsonObject): Edited = Edited(
            member = o.get("member")?.takeIf { it.isJsonObject }?.asJsonObject?.let { member(it) },
            message = str(o, "message"),
        )

        /**
         * Returns null when the id is missing, so callers must handle a fiche that could not be
         * used.
         */
        fun member(o: JsonObject): Member? {
            val id = str(o, "id") ?: return null
            // The name falls back to the id, and role and status default to "membre" and "actif".
            val name = str(o, "name") ?: id
            val inv = o.get("invitation")?.takeIf { it.isJsonObject }?.asJsonObject
            return Member(
                id = id,
                name = name,
                email = str(o, "email"),
                role = str(o, "role") ?: "membre",
                status = str(o, "status") ?: "actif",
                avatar = avatar(o, name),
                joinedAt = str(o, "joined_at"),
                invitationState = inv?.let { str(it, "state") },
                invitationExpires = inv?.let { str(it, "expires_at") },
                devices = o.get("devices")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
                    ?.asInt,
                keyUsed = inv?.get("key_used")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }
                    ?.asBoolean,
                emailEditable = bool(o, "email_editable"),
            )
        }

        /**
         * The arguments are positional, in the order sent, email, message; a missing sent flag
         * reads as false.
         */
        fun linksSent(o: JsonObject): LinksSent =
            LinksSent(bool(o, "sent"), str(o, "email"), str(o, "message"))
    }
}
