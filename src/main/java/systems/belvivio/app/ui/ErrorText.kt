/*
 * Turns server replies, exceptions and raw strings into sentences fit for the screen. technical()
 * runs a set of regexes over the text, with guillemet-quoted spans blanked first. Anything flagged
 * is logged and replaced by a failure sentence from failed(). server() reads the JSON body's error
 * and code fields and picks a message by HTTP status. exception() walks the cause chain, and
 * shown() filters already extracted text. Every user string is read from L.t resources at each
 * access.
 */
package systems.belvivio.app.ui

import com.google.gson.JsonParser
import java.io.IOException
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.Reach
import systems.belvivio.app.tunnel.ConclavePins

/**
 * Aucun message technique ne doit atteindre l'écran : les textes jugés
 * techniques sont remplacés par une phrase générique et journalisés.
 */
object ErrorText {
    /**
     * Whenever the status is not 0, this code field makes server return UPDATE_NEEDED, whatever
     * the HTTP status.
     */
    const val UNKNOWN_ROUTE_CODE = "unknown_route"

    /** Route absente côté serveur : l'application et le serveur ne sont pas à la même version. */
    val UPDATE_NEEDED: String
        get() = L.t(R.string.profile_disponible_apres_mise_jour_conclave)

    private val AGAIN: String
        get() = L.t(R.string.merge_failure_reessayez_si_cela_recommence_prevenez)

    /** Pour toute cause qu'on n'a pas su nommer. */
    val GENERIC: String
        get() = L.t(R.string.error_text_conclave_n_pas_pu_traiter, AGAIN)

    /**
     * Joins the ConclavePins mismatch message and its help text with a space.
     */
    val PIN_MISMATCH: String
        get() = ConclavePins.MISMATCH + " " + ConclavePins.MISMATCH_HELP

    /**
     * Case-sensitive, so these words trigger only in lower case; line, column or char followed by
     * a number catches parser messages.
     */
    private val ENGLISH = Regex(
        "\\b(the|of|is|are|was|not|to|for|with|from|cannot|can't|could|does|did|" +
            "no such|unable|line \\d+|column \\d+|char \\d+)\\b")

    private val ENGLISH_ANY_CASE = Regex(
        "\\b(unknown|invalid|error|errors|failed|failure|expected|expecting|missing|" +
            "required|unsupported|denied|forbidden|timeout|timed out|not found|" +
            "exception|null|none|true|false|traceback|unauthorized|" +
            "http|errno|status)\\b", RegexOption.IGNORE_CASE)

    /**
     * Matches a path of at least two segments after the start or whitespace, a file name with one
     * of the listed extensions, or /api/ anywhere.
     */
    private val PATH = Regex("(^|\\s)/[\\w.-]+/[\\w./<>-]*|\\b\\w+\\.(py|kt|java|json|toml|sh)\\b|/api/")

    /**
     * Matches names ending in Error or Exception, or a CamelCase word directly before a colon.
     */
    private val EXCEPTION = Regex("\\b[A-Z][A-Za-z]*(Error|Exception)\\b|[A-Z][a-z]+[A-Z]\\w+:")

    /** Un code, un identifiant ou une chaîne entre guillemets, seul. */
    private val CODE_ALONE = Regex(
        "^\\s*(\\d{3}|[\\w.:-]*[_\\d][\\w.:-]*" +
            "|[\\w-]+[.:][\\w.:-]+" +
            "|'[^']*'|\"[^\"]*\")\\s*$")

    /**
     * Flags text starting with a bracket or brace, a Python traceback's File " line, or a stack
     * frame such as at a.b.C(.
     */
    private val JSONISH = Regex("^\\s*[\\[{]|\\bFile \"|\\bat [\\w.$]+\\(")

    /** Noms de formats audio et de codecs. */
    private val FORMAT = Regex("\\b(ogg|opus|opushead|crc|wav|flac|aac|pcm|codec|ffmpeg)\\b",
        RegexOption.IGNORE_CASE)

    /** Une clé en minuscules en tête, suivie d'un deux-points ou seule. */
    private val KEY_FIRST = Regex("^[a-z_]+(\\s*:|$)")

    /** Un code HTTP en position de code : seul, en fin, ou précédé de son nom. */
    private val HTTP_CODE = Regex(
        "(^|\\s)[45]\\d\\d\\s*$|^[45]\\d\\d\\b" +
            "|\\b(HTTP|erreur|error|code|status)\\s*[1-5]\\d\\d\\b", RegexOption.IGNORE_CASE)

    private val QUOTED = Regex("«[^»]*»")

    /**
     * Must match the whole string, case-insensitive, with an optional final period: Not found.
     * matches, but Page not found does not.
     */
    private val UNKNOWN_ROUTE =
        Regex("^(route inconnue|unknown route|not found)\\.?$", RegexOption.IGNORE_CASE)

    /** Vrai pour un texte vide, trop long, en anglais ou technique. Le contenu
     * entre guillemets français n'est pas examiné. */
    fun technical(text: String?): Boolean {
        val t = text?.trim().orEmpty()
        // Null, blank and over-300-character texts count as technical, so readable() is false for
        // them.
        if (t.isEmpty() || t.length > 300) return true
        // For example, Fichier «report.json» introuvable becomes Fichier «» introuvable and
        // passes, whereas the bare file name would match PATH.
        val unquoted = t.replace(QUOTED, "«»")
        // CODE_ALONE must match the whole text while the others search within it; a single hit is
        // enough.
        return ENGLISH.containsMatchIn(unquoted) || ENGLISH_ANY_CASE.containsMatchIn(unquoted)
            || PATH.containsMatchIn(unquoted) || EXCEPTION.containsMatchIn(unquoted)
            || CODE_ALONE.matches(unquoted) || JSONISH.containsMatchIn(unquoted)
            || FORMAT.containsMatchIn(unquoted) || KEY_FIRST.containsMatchIn(unquoted)
            || HTTP_CODE.containsMatchIn(unquoted)
    }

    /** L'inverse de [technical]. */
    fun readable(text: String?): Boolean = !technical(text)

    /** Phrase d'échec nommant le sujet et, s'il est donné, l'action. */
    fun failed(action: String?, subject: String = CONCLAVE): String {
        // Trailing periods and spaces are stripped so the action fits inside the template
        // sentence.
        val verbe = action?.trim()?.trimEnd('.', ' ')
        return if (!verbe.isNullOrEmpty()) {
            L.t(R.string.error_text_n_pas_pu, subject, verbe, AGAIN)
        } else if (subject == CONCLAVE) {
            GENERIC
        } else {
            L.t(R.string.error_text_n_pas_pu_terminer, subject, AGAIN)
        }
    }

    private val CONCLAVE: String
        get() = L.t(R.string.admin_activity_conclave)

    /** Traduit une réponse d'erreur du serveur en phrase montrable. Le champ
     * « error » du corps JSON est montré s'il est lisible ; sinon un texte
     * selon le code HTTP, et le texte écarté est journalisé. */
    fun server(code: Int, body: String?, action: String? = null): String {
        // A missing, invalid or non-object body yields null, and every lookup below then gives
        // null.
        val error = runCatching { JsonParser.parseString(body ?: "").asJsonObject }
            .getOrNull()
        // The error field must be a non-empty primitive; numbers and booleans are read as strings
        // too.
        val text = error?.get("error")?.takeIf { it.isJsonPrimitive }?.asString?.trim()
            ?.takeIf { it.isNotEmpty() }
        val errorCode = error?.get("code")?.takeIf { it.isJsonPrimitive }?.asString
        // Cases are tried in order, and readable error text is checked only after the auth and
        // rate-limit cases. It therefore wins over the 5xx and fallback messages, but never over
        // 405, 501 or 429.
        return when {
            // 0 : pas de réponse du serveur.
            code == 0 -> Reach.line(Reach.current ?: Reach.Cause.NOT_ANSWERING)
            errorCode == UNKNOWN_ROUTE_CODE -> UPDATE_NEEDED
            // For example, 404 with error Not found gives UPDATE_NEEDED, while 404 with a readable
            // French error falls through and is shown.
            code == 404 && (text == null || UNKNOWN_ROUTE.matches(text) || technical(text)) -> {
                log(text ?: body)
                UPDATE_NEEDED
            }
            code == 405 || code == 501 -> UPDATE_NEEDED
            code == 401 || code == 403 ->
                if (text != null && readable(text)) sentence(text)
                else L.t(R.string.server_api_acces_refuse_liez_nouveau_ce)
            code == 429 ->
                L.t(R.string.server_api_trop_demandes_reessayez_dans_instant)
            text != null && readable(text) -> sentence(text)
            // Gateway and unavailable statuses get the busy message only when no readable text was
            // given.
            code == 502 || code == 503 || code == 504 -> {
                log(text ?: body)
                L.t(R.string.error_text_conclave_etait_occupe_ou_train)
            }
            else -> {
                log(text ?: body)
                failed(action)
            }
        }
    }

    /** Le texte s'il est lisible, sinon une phrase d'échec. */
    fun shown(raw: String?, action: String? = null, subject: String = CONCLAVE): String {
        val text = raw?.trim().orEmpty()
        // Empty or blank input returns an empty string, not a failure sentence.
        if (text.isEmpty()) return text
        // A bare not-found phrase is reported as a missing route before the readability test.
        if (UNKNOWN_ROUTE.matches(text)) return UPDATE_NEEDED
        return if (readable(text)) sentence(text) else {
            log(text)
            failed(action, subject)
        }
    }

    /** Une erreur locale ne doit pas s'afficher brute non plus. */
    fun exception(error: Throwable, action: String? = null, subject: String = CONCLAVE): String {
        // The class and message are logged first, whatever is finally shown.
        log("${error.javaClass.simpleName}: ${error.message.orEmpty()}")
        // Parcourt au plus six niveaux de causes.
        var cause: Throwable? = error
        var hops = 0
        // At most six links are examined, which also bounds the walk on a cyclic cause chain.
        while (cause != null && hops < 6) {
            // Links are checked outermost first, so an IOException wrapping a pin mismatch reports
            // reachability instead of the pin.
            if (cause is ConclavePins.PinMismatchException) return PIN_MISMATCH
            // I/O failures report reachability only for the default subject; for other subjects
            // the walk goes on.
            if (cause is IOException && subject == CONCLAVE)
                return Reach.line(Reach.current ?: Reach.Cause.NOT_ANSWERING)
            cause = cause.cause
            hops++
        }
        return failed(action, subject)
    }

    /** Texte nettoyé, première lettre minuscule mise en capitale. */
    fun sentence(text: String): String {
        val t = text.trim()
        if (t.isEmpty()) return t
        val first = t[0]
        // Only a lowercase first character changes, using the locale's titlecase: accès refusé
        // becomes Accès refusé.
        return (if (first.isLowerCase()) first.titlecase(L.locale()) else first.toString()) + t.substring(1)
    }

    /** Le message écarté rejoint le journal. */
    private fun log(raw: String?) {
        raw?.trim().orEmpty().takeIf { it.isNotEmpty() }?.let {
            // Entries are capped at 300 characters and newlines are flattened, so each one stays
            // on one log line.
            AppLog.append("Erreur remplacée à l'écran : ${it.take(300).replace('\n', ' ')}")
        }
    }
}
