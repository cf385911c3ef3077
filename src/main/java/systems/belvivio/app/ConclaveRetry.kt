/*
 * Turns raw failures from the Conclave server into retry decisions without doing any I/O.
 * maintenance reads a 503 body and the retry header value into a Maintenance, and
 * maintenanceDelayMs checks its clamped delay against a budget that the caller accumulates. For
 * network errors, dropOf sorts the exception chain into REFUSED, CUT or OTHER. dropDelayMs then
 * combines that cause, the HTTP verb and the number of replays already done into the next pause.
 */
package systems.belvivio.app

import com.google.gson.JsonParser
import java.io.EOFException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException

/**
 * Décisions de relance face au pôle Conclave :
 *
 *  1. [maintenance] : ce 503 est-il une MAINTENANCE du pôle ? Reconnu au drapeau `maintenance`
 *     ou au code `maintenance`.
 *  2. [maintenanceDelayMs] : dans le budget, on ATTEND [Maintenance.retryAfterS] et on relance.
 *  3. [dropOf] + [dropDelayMs] : la COUPURE réseau. On classe trois causes — refus, coupure en
 *     plein échange, autre — et on donne le délai avant rejeu, ou null.
 *
 * Le parsing est PUR : il reçoit le code HTTP, le corps et l'en-tête déjà lus, sans jamais ouvrir de
 * connexion.
 */
object ConclaveRetry {

    /* --- Constantes --- */

    /** Repli ([Maintenance.retryAfterS]) quand ni le corps ni l'en-tête ne donnent de délai. */
    const val DEFAULT_S = 3
    /** Plancher du délai (secondes). */
    const val MIN_S = 1
    /** Plafond du délai (secondes). */
    const val MAX_S = 30
    /** Budget total d'une maintenance : temps déjà écoulé plus prochaine attente. */
    const val MAINTENANCE_BUDGET_MS = 120_000L

    /** Les pauses avant chaque rejeu : 2 s, puis 4 s, puis 4 s ; trois tentatives au plus. */
    val DROP_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)

    /** Ce qu'un 503 de maintenance apprend. [text] peut être null (→ repli) ; [retryAfterS] borné. */
    data class Maintenance(val text: String?, val retryAfterS: Int)

    /** Cause d'une coupure réseau. */
    enum class Drop {
        /** Connexion refusée : on rejoue quel que soit le verbe. */
        REFUSED,
        /** Le tuyau s'est fermé EN PLEIN échange : rejouable seulement si le verbe est idempotent ([dropDelayMs] tranche). */
        CUT,
        /** Tout le reste (TLS, délai dépassé…) : on ne rejoue jamais. */
        OTHER,
    }

    /* --- Maintenance --- */

    /**
     * Déchiffre un 503 : renvoie la [Maintenance] s'il porte `maintenance: true` ou `code` ==
     * `maintenance`. Un 503 nu ou un corps illisible renvoient `null`. Le texte vient de `error` ;
     * le délai de `retry_after_s`, sinon de l'en-tête [retryAfter], sinon [DEFAULT_S], borné dans
     * tous les cas.
     */
    fun maintenance(code: Int, body: String?, retryAfter: String?): Maintenance? {
        if (code != 503) return null
        // A null, empty, non-JSON or non-object body is caught by runCatching and yields null, so
        // a bare 503 is never treated as maintenance.
        val obj = runCatching { JsonParser.parseString(body.orEmpty()).asJsonObject }.getOrNull()
            ?: return null
        // Le drapeau ou le code suffit à reconnaître une maintenance.
        val flag = runCatching { obj.get("maintenance")?.asBoolean ?: false }.getOrDefault(false)
        // A code that is not a string, such as an object, throws inside runCatching and counts as
        // false.
        val signedMaintenanceCode = runCatching { obj.get("code")?.asString == "maintenance" }
            .getOrDefault(false)
        if (!flag && !signedMaintenanceCode) return null
        val text = runCatching {
            // A non-primitive error, or one that trims to empty, leaves text null, so line later
            // falls back to FALLBACK.
            obj.get("error")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        val etaBody = runCatching {
            obj.get("retry_after_s")?.takeIf { it.isJsonPrimitive }?.asDouble?.toInt()
        }.getOrNull()
        // The header is used only when the body gives no usable delay. A date or "2.5" fails
        // toIntOrNull and drops to DEFAULT_S.
        val eta = etaBody
            ?: retryAfter?.trim()?.toIntOrNull()   // entier seul, pas de date
            ?: DEFAULT_S
        // Clamping covers every source: 45.7 from the body truncates to 45 and becomes 30, and a
        // header of 0 becomes 1.
        return Maintenance(text, eta.coerceIn(MIN_S, MAX_S))
    }

    /**
     * Durée de la prochaine attente de maintenance — exactement [Maintenance.retryAfterS]×1000 — ou
     * `null` si [waitedMs] plus cette attente dépasse [MAINTENANCE_BUDGET_MS].
     */
    fun maintenanceDelayMs(m: Maintenance, waitedMs: Long): Long? {
        val ranMs = m.retryAfterS * 1000L
        // The check uses greater-than. With a 30 s wait, waitedMs 90 000 gives 30 000 ms (a total
        // of exactly 120 000), while 95 000 gives null.
        return if (waitedMs + ranMs > MAINTENANCE_BUDGET_MS) null else ranMs
    }

    /* --- Classification de la coupure --- */

    /**
     * Classe une exception en remontant jusqu'à six niveaux de [Throwable.cause].
     */
    fun dropOf(error: Throwable): Drop {
        var cur: Throwable? = error
        // Looks at the error and at most five causes below it. A longer chain, or one that ends
        // early, comes out as OTHER.
        repeat(6) {
            val t = cur ?: return Drop.OTHER
            // Order matters. SocketTimeoutException, SSLException and EOFException are
            // IOExceptions, and ConnectException and NoRouteToHostException are SocketExceptions,
            // so each must be tested before its broader branch.
            when (t) {
                // Cas précis avant le cas générique IOException.
                is SocketTimeoutException -> return Drop.OTHER
                is SSLException,
                is CertificateException -> return Drop.OTHER
                is ConnectException -> return Drop.REFUSED
                is NoRouteToHostException -> return Drop.OTHER
                is EOFException -> return Drop.CUT
                is SocketException -> return Drop.CUT   // Connection reset / broken pipe
                is IOException -> {
                    // Flux terminé avant la fin de la réponse.
                    val msg = t.message.orEmpty()
                    // Any other IOException without this message falls through, and the search
                    // moves on to its cause.
                    if (msg.contains("unexpected end of stream", ignoreCase = true)) return Drop.CUT
                }
            }
            cur = t.cause
        }
        return Drop.OTHER
    }

    /* --- Objectif de la reprise --- */

    /** Le verbe est-il rejouable après une coupure ? GET, HEAD, PUT, DELETE, OPTIONS. */
    fun idempotent(method: String): Boolean =
        method.uppercase() in setOf("GET", "HEAD", "PUT", "DELETE", "OPTIONS")

    /** Délai avant le rejeu numéro [done] sur cette panne. `null` = fin de reprise. */
    fun dropDelayMs(method: String, drop: Drop, done: Int): Long? = when (drop) {
        Drop.OTHER -> null                                     // jamais de rejeu en aveugle
        // Here done counts the replays already made. Done 0, 1 and 2 give 2 000, 4 000 and 4 000
        // ms, and done 3 gives null. A cut POST gets null at once, while a lowercase "get" still
        // counts as idempotent.
        Drop.CUT -> if (idempotent(method)) DROP_DELAYS_MS.getOrNull(done) else null
        Drop.REFUSED -> DROP_DELAYS_MS.getOrNull(done)
    }

    /* --- Texte du bandeau ([ConclaveMaintenance]) --- */

    // Texte de repli ([Maintenance.text] vide), localisé par L.
    val FALLBACK: String
        get() = L.t(R.string.maintenance_fallback)

    /**
     * La ligne du bandeau : la cause si elle existe, sinon [FALLBACK], sans point ni espace
     * final.
     */
    fun line(text: String?): String {
        val cause = (text?.trim()?.takeIf { it.isNotEmpty() } ?: FALLBACK)
        // Only trailing periods, spaces, no-break spaces and narrow no-break spaces are stripped,
        // so "Update in progress. " becomes "Update in progress".
        return cause.trimEnd('.', ' ', '\u00a0', '\u202f')
    }
}
