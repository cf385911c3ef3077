/*
 * Wraps the profile webservice calls: each call builds a small Gson JSON body, sends it through
 * ServerApi, and turns the raw answer into a Result with read. read takes the "user" object and
 * any pending "email_change" from the answer body. Outgoing input is normalised the same way the
 * companion's checks measure it, so nameProblem and emailProblem match what rename and
 * requestEmail send. An address change takes two calls: requestEmail, then confirmEmail or
 * cancelEmail. Texts gathers the sheet's strings from L.t.
 */
package systems.belvivio.app.compte

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Calls of the profile sheet. Every method answers a [Result] built from the
 * webservice answer: a person to repaint, or an error to show.
 */
class Profile(private val api: ServerApi) {

    /**
     * Builds the ServerApi from the settings' base URL and device token.
     */
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    /**
     * The outcome of one call: a [person] to repaint, or an [error] and its HTTP [code].
     * [pendingEmail] is the address waiting on its code, null when nothing is pending.
     */
    data class Result(
        val person: Person? = null,
        val error: String? = null,
        val code: Int = 0,
        val pendingEmail: String? = null,
    ) {
        // Decided by the code alone, so a 404 or 405 counts as unavailable even when a person was
        // parsed.
        val unavailable: Boolean get() = code == 404 || code == 405
    }

    /** The webservice answer, reduced to what the sheet paints. */
    data class Person(val name: String, val email: String?, val initials: String?, val color: String?, val photoUrl: String?)

    // region The calls

    fun rename(name: String): Result {
        /**
         * The name goes out cleaned, so "  Ann   Lee " is sent as "Ann Lee", the same form
         * nameProblem measured.
         */
        val body = JsonObject().apply { addProperty("name", clean(name)) }
        return read(api.call("PATCH", PROFILE, body.toString()))
    }

    fun setEmailAlerts(on: Boolean): Result {
        val body = JsonObject().apply { addProperty("email_alerts", on) }
        return read(api.call("PATCH", PROFILE, body.toString()))
    }

    /**
     * Sent as a PUT upload, with the given type passed along unchanged.
     */
    fun setPhoto(bytes: ByteArray, type: String): Result =
        read(api.upload(PHOTO, bytes, type, "PUT"))

    fun removePhoto(): Result = read(api.call("DELETE", PHOTO))

    /** Starts an address change, completed by [confirmEmail]. */
    fun requestEmail(email: String): Result {
        val body = JsonObject().apply { addProperty("email", email.trim()) }
        return read(api.call("POST", EMAIL, body.toString()))
    }

    fun confirmEmail(code: String): Result {
        // Only digits are sent, so "123 456" goes out as "123456".
        val body = JsonObject().apply { addProperty("code", digits(code)) }
        return read(api.call("POST", "/api/conclave/members/me/email/confirm", body.toString()))
    }

    fun cancelEmail(): Result = read(api.call("DELETE", EMAIL))

    private fun read(raw: ServerApi.Raw): Result {
        // A transport or HTTP error returns at once and the body is never parsed.
        if (raw.error != null) return Result(error = raw.error, code = raw.code)
        // An answer without a readable "user" object becomes an error that keeps the answer's
        // code, so a 200 can still come back as an error.
        val person = parse(raw.body) ?: return Result(error = L.t(R.string.server_api_reponse_conclave_illisible), code = raw.code)
        // The pending address is read from the same body on its own, so a failure there only
        // leaves it null.
        return Result(person = person, code = raw.code, pendingEmail = pending(raw.body))
    }

    // endregion

    companion object {
        const val PROFILE = "/api/conclave/members/me/profile"
        const val PHOTO = "/api/conclave/members/me/photo"
        const val EMAIL = "/api/conclave/members/me/email"
        /** Maximum length of a display name. */
        const val NAME_MAX = 80

        // region Input rules

        /** null when the name can be sent, the reason otherwise. */
        fun nameProblem(typed: String): String? {
            // Measured after cleaning: spaces alone become empty and give the required-name
            // message, and 81 letters exceed NAME_MAX.
            val name = clean(typed)
            return when {
                name.isEmpty() -> L.t(R.string.profile_nom_requis)
                name.length > NAME_MAX -> L.t(R.string.profile_80_caracteres_plus)
                else -> null
            }
        }

        /**
         * null when the address can be asked to change; the reason otherwise: not an
         * address, or the address already on the account.
         */
        fun emailProblem(typed: String, current: String?): String? {
            // The comparison is trimmed and case-insensitive on both sides, and a null current
            // address never matches.
            val wanted = typed.trim().lowercase()
            return when {
                !Regex("""^[^@\s]+@[^@\s]+\.[^@\s]+$""").matches(wanted) ->
                    L.t(R.string.profile_adresse_invalide)
                wanted == current?.trim()?.lowercase() ->
                    L.t(R.string.profile_deja_ladresse_votre_compte)
                else -> null
            }
        }

        /** Collapsed spaces and trimmed edges. */
        fun clean(typed: String): String =
            typed.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

        /** Only the digits of the field. */
        fun digits(typed: String): String = typed.filter { it.isDigit() }

        // endregion

        // region Parsing

        // Reads the "user" object of an answer; null when the answer cannot be read.
        fun parse(body: String?): Person? = runCatching {
            // A null body is parsed as an empty string; that, a non-object answer or a missing
            // "user" all throw and are caught, giving null.
            val user = JsonParser.parseString(body ?: "").asJsonObject.getAsJsonObject("user")
            // The avatar is skipped unless it is a JSON object, which leaves initials, color and
            // photoUrl null.
            val avatar = user["avatar"]?.takeIf { it.isJsonObject }?.asJsonObject
            Person(
                name = user.primitiveString("name") ?: "",
                email = user.primitiveString("email"),
                initials = avatar?.primitiveString("initials"),
                color = avatar?.primitiveString("color"),
                photoUrl = avatar?.primitiveString("url"),
            )
        }.getOrNull()

        // The address waiting on its code, null when nothing is pending.
        fun pending(body: String?): String? = runCatching {
            // Null when "email_change" is absent or not an object; a non-primitive "email" throws
            // inside runCatching and also gives null.
            JsonParser.parseString(body ?: "").asJsonObject["email_change"]
                ?.takeIf { it.isJsonObject }?.asJsonObject?.get("email")?.asString
        }.getOrNull()

        /**
         * Only primitives are turned into strings, so a number comes back as its text and a JSON
         * null, array or object gives null.
         */
        private fun JsonObject.primitiveString(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive }?.asString

        // endregion
    }

    /** Every string the sheet shows, in one place. */
    object Texts {
        /**
         * Each property is a getter, so every read calls L.t again instead of keeping the first
         * value.
         */
        val TITLE get() = L.t(R.string.profile_mes_informations)
        val NAME get() = L.t(R.string.profile_nom)
        val NAME_DETAIL get() = L.t(R.string.profile_nom_affiche_membres_vos_conclaves)
        val PHOTO get() = L.t(R.string.profile_photo_profil)
        val PHOTO_DETAIL get() = L.t(R.string.profile_gardee_sur_conclave)
        val EMAIL get() = L.t(R.string.profile_adresse)
        val EMAIL_DETAIL get() = L.t(R.string.profile_changement_confirme_par_code_envoye)
        val EMAIL_NEW get() = L.t(R.string.profile_nouvelle_adresse)
        val EMAIL_LEAD get() = L.t(R.string.profile_code_six_chiffres_part_cette)
        val EMAIL_WAITING get() = L.t(R.string.profile_code_envoye)
        val CODE get() = L.t(R.string.profile_code_recu)
        val CODE_LEAD get() = L.t(R.string.profile_six_chiffres_envoyes_valables_15)
        val SIGN_IN get() = L.t(R.string.main_activity_connexion)
        val SIGN_IN_ROW get() = L.t(R.string.profile_moyens_connexion)
        val SIGN_IN_DETAIL get() = L.t(R.string.profile_cle_acces_google_ou_microsoft)
        val SENDING get() = L.t(R.string.lier_ordinateur_activity_envoi_cours)
        val TOO_OLD get() = L.t(R.string.profile_disponible_apres_mise_jour_conclave)
    }
}
