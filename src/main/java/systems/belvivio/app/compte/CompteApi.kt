/*
 * Wraps the member-record REST endpoints of the server and turns their JSON replies into typed
 * values and screen texts. Each request method sends its call through ServerApi and hands the raw
 * reply to read, which either keeps the transport error with its status or parses the body with a
 * decoder from Json. Every outcome comes back as a Result, so failures never escape as exceptions.
 * Texts then reads those values, or user input, to build the localized strings, counts, sizes and
 * pairing-code formats the screen displays.
 */
package systems.belvivio.app.compte

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.tunnel.KnownAddresses
import java.io.File
import java.net.URLEncoder
import java.util.Locale

/**
 * La façade « mon dossier » côté appli : les appels REST de l'écran et les
 * textes qui en présentent les réponses.
 */
class CompteApi(private val api: ServerApi) {

    /**
     * Builds the ServerApi from the stored base URL and device token, so callers holding only
     * settings get the same calls.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /** Le résumé que l'écran monte : les chiffres, l'éligibilité, l'accès distance. */
    fun summary(): Result<Summary> =
        read(api.call("GET", "/api/conclave/members/me/data"), Json::summary)

    /**
     * L'export du dossier, écrit dans [dest].
     * `audio=false` demande l'archive SANS le son.
     */
    fun export(dest: File, audio: Boolean): String? =
        api.downloadTo("$ME/data/export" + if (audio) "" else "?audio=0", dest)

    /** L'effacement total. [confirm] est envoyé sans ses espaces de bord. */
    fun erase(confirm: String): Result<Receipt> {
        // The confirmation is trimmed before sending, so surrounding spaces typed by the user do
        // not change what the server compares.
        val body = com.google.gson.JsonObject().apply {
            addProperty("confirm", confirm.trim())
        }
        return read(api.call("POST", "$ME/data/erase", body.toString()), Json::receipt)
    }

    /** L'état de l'accès distance. */
    fun remote(): Result<Remote> =
        read(api.call("GET", "$ME/remote-access"), Json::remote)

    /** Demande une nouvelle clé d'activation de l'accès distance. */
    fun newKey(): Result<SetupKey> =
        read(api.call("POST", "$ME/remote-access", "{}"), Json::setupKey)

    /** Demande un code d'appairage pour un autre appareil. */
    fun linkCode(): Result<LinkCode> =
        read(api.call("POST", "/api/conclave/devices/link-code", "{}"), Json::linkCode)

    /** La demande de rattachement d'un Mac, lue par son code. */
    fun macRequest(code: String): Result<MacRequest> =
        read(api.call("GET", "/api/conclave/device-requests/${"UTF-8".let { URLEncoder.encode(code, it) }}"), Json::macRequest)

    /**
     * Rattache un ordinateur : envoie la clé publique et le nom de [link]
     * (lu dans le QR), et reçoit le scellé à lui remettre.
     */
    fun linkComputer(link: Handover.Link): Result<ComputerLink> {
        // The public key and machine name come straight from the scanned link.
        val body = com.google.gson.JsonObject().apply {
            addProperty("public", link.key); addProperty("name", link.machine)
        }
        // A missing "sealed" object throws here, and read turns that into the generic
        // unreadable-reply error. A missing or non-text "name" falls back to the machine name the
        // user scanned.
        return read(api.call("POST", "/api/conclave/devices/link-computer", body.toString())) { o ->
            val sealed = o.getAsJsonObject("sealed") ?: error("sealed")
            val name = o.get("name")?.takeIf { it.isJsonPrimitive }?.asString ?: link.machine
            ComputerLink(sealed, name)
        }
    }

    /** Valider ou refuser une demande de rattachement. */
    fun decideMac(code: String, approve: Boolean): Result<MacRequest> {
        // The code is URL-encoded so spaces or reserved characters cannot alter the request path.
        val s = "/api/conclave/device-requests/${"UTF-8".let { URLEncoder.encode(code, it) }}"
        val body = com.google.gson.JsonObject().apply {
            addProperty("decision", if (approve) "approve" else "refuse")
        }
        return read(api.call("POST", s, body.toString()), Json::macRequest)
    }

    /** Envoie par mail au membre ses liens de téléchargement. */
    fun mailDownloadLinks(): Result<LinksMail> =
        read(api.call("POST", "$ME/download-links", "{}"), Json::linksMail)

    /** Retire un appareil de l'accès distance. */
    fun removeDevice(id: String): Result<Unit> =
        read(api.call("DELETE", "$ME/remote-access/devices/${"UTF-8".let { URLEncoder.encode(id, it) }}")) {}

    /**
     * Shared by every call. A transport error returns at once with its status code, and the body
     * is never parsed.
     */
    private fun <T> read(raw: ServerApi.Raw, parse: (JsonObject) -> T): Result<T> {
        raw.error?.let { return Result(error = it, code = raw.code) }
        return runCatching {
            // A missing body, a reply that is not a JSON object, or a decoder that throws all end
            // in the catch below. That error carries code 0, so it never counts as unavailable.
            Result(value = parse(JsonParser.parseString(raw.body ?: "").asJsonObject))
        }.getOrElse {
            Result(error = L.t(R.string.server_api_reponse_conclave_illisible))
        }
    }

    /**
     * Un résultat : soit la valeur, soit le texte d'échec localisé. [code]
     * garde le statut de l'échec ; 404 ⇒ [unavailable].
     */
    data class Result<T>(val value: T? = null, val error: String? = null, val code: Int = 0) {
        /**
         * Only a 404 sets this. Parse failures and other statuses leave it false.
         */
        val unavailable get() = code == 404
    }

    /** Le résumé du dossier du membre. */
    data class Summary(
        val name: String,
        val recordings: Int, val audioBytes: Long,
        val voiceProfile: Boolean, val voiceConsent: Boolean, val voiceNamed: Int,
        val conclaves: Int, val devices: Int, val passkeys: Int, val journal: Int,
        val remoteAccess: Boolean, val hardware: Int,
        val mayErase: Boolean, val whyNot: String?,
    )

    /** Le reçu de l'effacement. */
    data class Receipt(val erasedAt: String?, val recordings: Int, val kept: Int, val devices: Int)

    /** L'état de l'accès distance et les appareils du membre. */
    data class Remote(
        val enabled: Boolean, val viaVpn: Boolean,
        val server: String?, val androidApp: String?,
        val devices: List<Device>, val error: String?,
        val addresses: KnownAddresses? = null,
    )

    data class Device(val id: String, val name: String, val os: String, val connected: Boolean, val lastSeen: String?)

    data class SetupKey(val key: String, val server: String, val expiresAt: String?)

    /** Un code d'appairage, valable [minutes] minutes. */
    data class LinkCode(val code: String, val host: String, val minutes: Int, val expiresAt: String?)

    data class MacRequest(val name: String, val machine: String?, val ip: String?, val approved: Boolean)

    data class ComputerLink(val sealed: JsonObject, val name: String)

    /** Le résultat de l'envoi des liens : envoyé ou non (`sent`), et l'adresse. */
    data class LinksMail(val sent: Boolean, val email: String?)

    /** Décodage des réponses. */
    object Json {
        /**
         * A missing "user" object yields an empty name. Every absent counter reads as 0 and every
         * absent flag as false.
         */
        fun summary(o: JsonObject): Summary {
            val user = o.get("user")?.takeIf { it.isJsonObject }?.asJsonObject
            return Summary(
                name = user?.let { str(it, "name") } ?: "",
                recordings = int(o, "recordings"), audioBytes = long(o, "audio_bytes"),
                voiceProfile = bool(o, "voice_profile"), voiceConsent = bool(o, "voice_consent"),
                voiceNamed = int(o, "voice_named"),
                conclaves = int(o, "conclaves"), devices = int(o, "devices"),
                passkeys = int(o, "passkeys"), journal = int(o, "journal"),
                remoteAccess = bool(o, "remote_access"), hardware = int(o, "hardware"),
                mayErase = bool(o, "may_erase"), whyNot = str(o, "why_not"),
            )
        }

        fun receipt(o: JsonObject): Receipt {
            // Both lookups tolerate a missing "receipt" or "deleted" object by falling back to an
            // empty one, so the counts become 0 rather than failing.
            val deleted = o.getAsJsonObject("receipt")?.getAsJsonObject("deleted") ?: JsonObject()
            val receipt = o.getAsJsonObject("receipt") ?: JsonObject()
            return Receipt(
                erasedAt = str(receipt, "erased_at"),
                recordings = int(deleted, "enregistrements"),
                kept = int(deleted, "enregistrements_gardes"),
                devices = int(deleted, "appareils_lies"),
            )
        }

        fun remote(o: JsonObject): Remote = Remote(
            enabled = bool(o, "enabled"), viaVpn = bool(o, "via_vpn"),
            server = str(o, "server"),
            androidApp = o.getAsJsonObject("apps")?.let { str(it, "android") },
            devices = (o.getAsJsonArray("devices") ?: JsonArray()).mapNotNull {
                // Entries that are not objects, or that lack a non-blank id, are dropped rather
                // than failing the whole list. A missing name shows the id instead.
                if (!it.isJsonObject) return@mapNotNull null
                val d = it.asJsonObject
                val id = str(d, "id") ?: return@mapNotNull null
                Device(
                    id = id,
                    name = str(d, "name") ?: id, os = str(d, "os") ?: "",
                    connected = bool(d, "connected"),
                    lastSeen = str(d, "last_seen"),
                )
            },
            error = str(o, "error"),
            addresses = KnownAddresses.parse("", o),
        )

        /**
         * Missing or blank key or server fields become empty strings, never null.
         */
        fun setupKey(o: JsonObject) = SetupKey(
            key = str(o, "cle") ?: "", server = str(o, "serveur") ?: "",
            expiresAt = str(o, "expires_at"),
        )

        /**
         * The name defaults to "Mac" when absent. "approved" is read from the top level, not from
         * inside "request".
         */
        fun macRequest(o: JsonObject): MacRequest {
            val r = o.getAsJsonObject("request") ?: JsonObject()
            return MacRequest(
                name = str(r, "name") ?: "Mac", machine = str(r, "machine"),
                ip = str(r, "ip"), approved = bool(o, "approved"),
            )
        }

        fun linksMail(o: JsonObject) = LinksMail(bool(o, "sent"), str(o, "email"))

        /**
         * A missing, zero or negative "minutes" becomes 10. For example, {"minutes":0} gives
         * LinkCode.minutes = 10.
         */
        fun linkCode(o: JsonObject) = LinkCode(
            code = str(o, "code") ?: "", host = str(o, "host") ?: "",
            minutes = int(o, "minutes").takeIf { it > 0 } ?: 10,
            expiresAt = str(o, "expires_at"),
        )

        /**
         * Non-primitive values and blank strings both give null, so callers' ?: fallbacks also
         * cover empty text.
         */
        private fun str(o: JsonObject, k: String): String? =
            o.get(k)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

        private fun bool(o: JsonObject, k: String) =
            o.get(k)?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false

        /**
         * A primitive that is a non-numeric string makes Gson's asInt throw, which fails the whole
         * reply in read.
         */
        private fun int(o: JsonObject, k: String) =
            o.get(k)?.takeIf { it.isJsonPrimitive }?.asInt ?: 0

        private fun long(o: JsonObject, k: String) =
            o.get(k)?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
    }

    /** Les textes de l'écran du dossier. */
    object Texts {
        val MAIL_LINKS: String get() = L.t(R.string.compte_api_m_envoyer_liens_par_mail)

        /** Le verdict d'un envoi des liens. */
        fun linksMailed(r: Result<LinksMail>): String {
            val v = r.value
            // The 404 case is checked before the error text, so an endpoint the server does not
            // offer gets its own message. A sent mail names the address when one is returned.
            return when {
                r.unavailable -> L.t(R.string.compte_api_pas_encore_servi_par_ce)
                r.error != null -> r.error
                v != null && v.sent -> v.email
                    ?.let { L.t(R.string.compte_api_liens_envoyes, it) }
                    ?: L.t(R.string.compte_api_liens_envoyes_adresse_votre_compte)
                else -> L.t(R.string.compte_api_mail_non_envoye)
            }
        }

        /**
         * Bytes are converted in decimal units. For example, 2_500_000 gives "2 Mo", truncated,
         * and 1_500_000_000 gives 1500.0 Mo, shown as 1.5 Go formatted in the app locale.
         */
        fun size(bytes: Long) = if (bytes < 1_000_000) L.t(R.string.compte_api_moins_mo)
        else (bytes / 1_000_000.0).let { if (it < 1000) "${it.toInt()} Mo" else String.format(L.locale(), "%.1f Go", it / 1000) }

        /**
         * For example, count(2, "enregistrement") gives "2 enregistrements" and count(0,
         * "enregistrement") gives "0 enregistrement". Only n > 1 takes the plural.
         */
        fun count(n: Int, one: String, many: String = "${one}s") =
            "$n ${if (n > 1) many else one}"

        /** Les paragraphes du résumé avant effacement : ce dossier-ci, nommément. */
        fun erased(s: Summary) = buildList {
            // The account line and the device line are always present. Recordings, voice and
            // remote access appear only when the summary shows them.
            add(L.t(R.string.compte_api_votre_compte_votre_acces_ce))
            if (s.recordings > 0) add(L.t(R.string.compte_api_dont_vous_etes_auteur_avec, count(s.recordings, "enregistrement")))
            if (s.voiceProfile || s.voiceConsent) add(L.t(R.string.compte_api_votre_profil_voix_votre_consentement))
            add(L.t(R.string.compte_api_ce_telephone_compris, count(s.devices, L.t(R.string.compte_api_appareil_lie), L.t(R.string.compte_api_appareils_lies))))
            if (s.remoteAccess) add(L.t(R.string.compte_api_votre_acces_distance))
        }

        /**
         * Un lien `conclave://device?h=<hôte>&c=<code>` ? Rend (hôte, code),
         * ou null si le lien, l'hôte ou le code ne vont pas.
         */
        fun macLink(raw: String?): Pair<String, String>? {
            // Input is trimmed first, and null counts as empty. Everything after "?" is split into
            // key=value pairs.
            val m = Regex("^conclave://device\\?(.*)$").find(raw?.trim().orEmpty()) ?: return null
            val params = m.groupValues[1].split("&").mapNotNull {
                // Pieces without "=" are dropped. Values are taken as they stand, with no
                // percent-decoding, and a repeated key keeps its last value.
                val (k, v) = it.split("=", limit = 2).takeIf { p -> p.size == 2 } ?: return@mapNotNull null
                k to v
            }.toMap()
            val code = macCode(params["c"]) ?: return null
            val host = params["h"]?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
            return host to code
        }

        /** Le code du Mac : 8 caractères sans 0, 1, I ni O ; espaces et tirets ignorés. */
        fun macCode(text: String?): String? {
            // Uppercasing happens before the check, so lowercase input is accepted. Spaces and
            // hyphens anywhere are removed.
            val c = text?.uppercase(Locale.ROOT)?.replace(Regex("[\\s-]"), "") ?: return null
            // The result must be exactly 8 characters from the listed alphabet. Anything else
            // returns null.
            return c.takeIf { it.matches(Regex("^[ABCDEFGHJKLMNPQRSTUVWXYZ23456789]{8}$")) }
        }

        /**
         * The machine and IP paragraphs appear only when known. The closing notice is always
         * there, and a blank line separates paragraphs.
         */
        fun macDetail(r: MacRequest) = listOfNotNull(
            r.machine?.let { "Machine : $it" },
            r.ip?.let { L.t(R.string.compte_api_demande_depuis_adresse, it) },
            L.t(R.string.compte_api_ce_mac_enverra_ses_enregistrements),
        ).joinToString("\n\n")

        /** Le code groupé par 4 (`XXXX XXXX`), séparé par une espace fine (U+2009). */
        fun grouped(code: String) = code.chunked(4).joinToString("\u2009")

        /** Le compte à rebours du code d'appairage. Zéro ou moins ⇒ expiré. */
        fun remaining(seconds: Long): String =
            if (seconds <= 0) L.t(R.string.compte_api_code_expire)
            else String.format(L.t(R.string.compte_api_valable_encore_02d), seconds / 60, seconds % 60)

        /** « connecté », « vu <date> » ou « jamais connecté ». */
        fun lastSeen(d: Device, date: (String?) -> String?) =
            if (d.connected) L.t(R.string.compte_api_connecte)
            else date(d.lastSeen)?.let { L.t(R.string.compte_api_vu, it) } ?: L.t(R.string.compte_api_jamais_connecte)
    }

    /**
     * ME prefixes most of the member endpoints above.
     */
    companion object {
        /** Le chemin du membre courant. */
        const val ME = "/api/conclave/members/me"
        /** Le paquet de l'appli NetBird et sa fiche sur le store. */
        const val NETBIRD_PACKAGE = "io.netbird.client"
        /**
         * The store URI is built from the package constant, so the two stay in step.
         */
        const val NETBIRD_STORE = "market://details?id=$NETBIRD_PACKAGE"
    }
}
