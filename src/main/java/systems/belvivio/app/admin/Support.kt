/*
 * Turns the support endpoint's JSON into a State and computes optimistic transitions on it, so the
 * screen can show the result of open, extend, close or decline before the next poll replaces it
 * with server data. parse and error are read-only decoders that return null, not an exception,
 * when they cannot read the text. asking, extending, closing and declining are pure functions:
 * each takes a State and returns a copy. asking and extending derive their deadlines from capFor,
 * hoursFor and formatIso. Texts builds the display strings on top of these values.
 */
package systems.belvivio.app.admin

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.sync.RecordingsDiff

/**
 * Support : logique de l'écran « Support Conclave » — le schéma de
 * [PATH] et ses transitions optimistes. Le téléphone affiche la demande, ouvre
 * un accès limité dans le temps, permet de le prolonger et de le fermer
 * immédiatement.
 */
object Support {

    /** Issue de `GET /support` : l'accès (ouvert ou non) et une demande éventuelle,
     *  plus ce que le poste sait faire ([allowed] = il applique, [ca] = sa CA est armée). */
    data class State(
        val allowed: Boolean,
        val ca: Boolean,
        val access: Access,
        val request: Request?,
        /** Le portail sait faire une collecte BORNÉE à la demande ("machine") sur CE
         *  conclave. Absent/false : l'option n'est pas offerte. */
        val machineAllowed: Boolean = false,
    ) {
        /**
         * Only a shortcut to access.open, so the state and its access can never disagree on
         * whether access is open.
         */
        val open: Boolean get() = access.open
    }

    /**
     * L'accès ouvert. [level] est le plafond de l'homologation qui l'a porté : l'UI
     * l'affiche (ce qu'il permet) et borne la prolongation à ce plafond. [offbox] —
     * `null` | `"pending"` (en attente d'accès) | `"failed"` (non confirmée) — ne compte
     * qu'au niveau `"machine"` : il dit où en est la copie hors conclave (cf. [Texts.offbox]).
     * [forwardFailing] signale une copie en retard.
     */
    data class Access(
        val open: Boolean,
        val id: String?,
        val name: String?,
        val until: String?,
        val note: String,
        val origin: String,
        val level: String = SERVICE,
        val offbox: String? = null,
        val forwardFailing: Boolean = false,
        val extended: Int = 0,
    ) {
        /**
         * True only for the exact protocol string; parse turns any other level value into SERVICE,
         * so a parsed Access is always one of the two.
         */
        val machine: Boolean get() = level == MACHINE
    }

    /**
     * Une demande en attente. [level] est le niveau DEMANDÉ (il prend [Support.SERVICE]
     * par défaut si le portail n'en dit rien). [at] est l'ISO UTC de la demande.
     */
    data class Request(
        val id: String,
        val name: String,
        val note: String,
        val hours: Int,
        val at: String?,
        val level: String = SERVICE,
    )

    /** État fermé : la valeur de repli quand la réponse ne porte pas d'accès. */
    val CLOSED = Access(false, null, null, null, "", "admin")

    /**
     * Returns null when the key is missing or holds an array, primitive or JSON null, so callers
     * can fall back with the elvis operator.
     */
    private fun obj(json: JsonObject, k: String): JsonObject? =
        json.get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Accepts any primitive, so a JSON number such as 3 comes back as its Gson string form "3";
     * objects, arrays and JSON null give null.
     */
    private fun str(json: JsonObject, k: String): String? =
        json.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Only a real JSON boolean true gives true; a missing key, the string "true" or a number all
     * give false.
     */
    private fun bool(json: JsonObject, k: String): Boolean {
        val v = json.get(k)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive ?: return false
        return v.isBoolean && v.asBoolean
    }

    /**
     * Lit la réponse (enveloppée `{"support":{…}}`, ou nue — tolère les deux).
     * Tolérant comme le reste : un champ absent tombe sur une valeur sûre (accès
     * fermé, pas de demande, rien de réalisable). Une réponse INILLISIBLE donne
     * `null`, pour que l'appelant sache différencier "rien" de "je n'ai pas pu lire".
     */
    fun parse(text: String?): State? = runCatching {
        // Empty or null text, or text that parses to a non-object, throws inside runCatching, so
        // parse returns null rather than an empty State.
        val root0 = JsonParser.parseString(text.orEmpty()).asJsonObject
        // Unwraps the "support" envelope only when it is an object; otherwise the root itself is
        // read, so both response shapes give the same State.
        val root = root0.get("support")?.takeIf { it.isJsonObject }?.asJsonObject ?: root0

        // A missing or non-object "access" falls to CLOSED, and a "request" object without a
        // string id is dropped, which leaves request null.
        val a = obj(root, "access")
        val req = obj(root, "request")
        // The hours default of 2 applies only when the key is absent or not a primitive; a
        // primitive that Gson cannot read as an int throws, and the whole State becomes null.
        State(
            allowed = bool(root, "allowed"),
            ca = bool(root, "ca"),
            // Accès : tolérant comme le reste — un champ manquant tombe sur une
            // valeur sûre (pas d'accès ouvert). Un objet access absent = fermé.
            access = if (a != null) Access(
                open = bool(a, "open"),
                id = str(a, "id"),
                name = str(a, "name"),
                until = str(a, "until"),
                note = str(a, "note") ?: "",
                origin = str(a, "origin") ?: "admin",
                // L'homologation qui a porté l'accès ; non dite → service.
                level = if (str(a, "level") == MACHINE) MACHINE else SERVICE,
                // Tenue hors conclave + prolongation : absentes → inertes.
                offbox = str(a, "offbox"),
                forwardFailing = obj(a, "forward")?.let { bool(it, "failing") } ?: false,
                extended = a.get("extended")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt ?: 0,
            ) else CLOSED,
            request = if (req != null && str(req, "id") != null) Request(
                id = str(req, "id")!!,
                name = str(req, "name") ?: Texts.SUPPORT,
                note = str(req, "note") ?: "",
                hours = req.get("hours")?.takeIf { it.isJsonPrimitive }?.asInt ?: 2,
                at = str(req, "at"),
                level = if (str(req, "level") == MACHINE) MACHINE else SERVICE,
            ) else null,
            // Ce qui ACTIVE l'offre du niveau machine. Non dit → false : le niveau
            // machine n'est jamais offert par défaut.
            machineAllowed = bool(root, "machine_allowed"),
        )
    }.getOrNull()

    /**
     * Le message d'erreur lisible d'une réponse d'échec (champ `error`), sinon `null`.
     * Tolérant, comme le reste.
     */
    fun error(text: String?): String? = runCatching {
        // Takes the same path as parse, so a body that is not an object, or that has no primitive
        // "error", gives null.
        JsonParser.parseString(text.orEmpty()).asJsonObject.let { str(it, "error") }
    }.getOrNull()

    // ----- Transitions optimistes (la réalité arrive au prochain poll) -----

    /**
     * Pose l'accès tel qu'il sera : aussitôt ouvert pour [hours], nommé support,
     * horodaté `nowMs`, à durée finie. [level] = SERVICE (défaut) ou MACHINE ; son échéance
     * est BORNÉE par [hoursFor] — un machine ne dépasse jamais 1 h, quoi qu'on ait demandé.
     * [request] défini = c'est l'acceptation d'une demande de l'opérateur. MACHINE
     * pose [Access.offbox] = `"pending"`. L'ISO est optimiste, le serveur fait foi.
     */
    fun asking(
        state: State,
        hours: Int,
        note: String,
        nowMs: Long,
        request: Request? = null,
        level: String = SERVICE,
    ): State {
        // The id stays null because only the server assigns it. Worked example: level MACHINE with
        // hours 4 goes through hoursFor, which gives 1, so until is nowMs plus 3,600,000 ms. A
        // SERVICE level keeps the requested hours with no cap here.
        val accessBorne = Access(
            open = true,
            id = null,
            name = Texts.SUPPORT,
            until = formatIso(nowMs + hoursFor(level, hours) * 3_600_000L),
            note = note,
            origin = if (request != null) "support" else "admin",
            level = level,
            offbox = if (level == MACHINE) "pending" else null,
        )
        // Any pending request is cleared, whether this call accepts it or opens access directly,
        // so the screen stops offering accept or decline.
        return state.copy(access = accessBorne, request = null)
    }

    /**
     * Prolonge l'accès existant : l'échéance (parsée depuis l'ISO, sinon `nowMs`) avance
     * de [hours], plafonnée à `nowMs` + le plafond du niveau, sans jamais reculer.
     */
    fun extending(state: State, hours: Int, nowMs: Long): State {
        // An until that is missing or cannot be parsed counts as expiring now, so extending starts
        // from the current time.
        val base = state.access.until?.let { RecordingsDiff.parseIso(it) } ?: nowMs
        // An expired deadline is lifted to nowMs before the hours are added, so extending never
        // adds time that is already past.
        val vise = kotlin.math.max(base, nowMs) + hours * 3_600_000L
        // The cap is counted from now and not from the old deadline: 8 h for service, 1 h for
        // machine or any level treated as machine.
        val plafond = nowMs + capFor(state.access.level) * 3_600_000L
        // Worked example for service with until at now+30 min and hours 2: the target is now+2.5
        // h, below the cap of now+8 h, so it is kept. For machine with the same inputs and hours
        // 1: the target is now+1.5 h, which is cut to now+1 h. If the server's until already lies
        // past the cap, the outer max keeps it, so the deadline never moves back. extended counts
        // each call.
        return state.copy(
            access = state.access.copy(
                until = formatIso(kotlin.math.max(minOf(vise, plafond), base)),
                extended = state.access.extended + 1,
            ),
        )
    }

    /** Ferme l'accès. */
    fun closing(state: State): State = state.copy(access = state.access.copy(open = false))

    /** Décline la demande en cours. */
    fun declining(state: State): State = state.copy(request = null)

    /**
     * Les textes affichés : les libellés relisent `@string/support_*` via [L], et ces
     * accesseurs composent par-dessus (durée, plafond, niveau).
     */
    object Texts {
        /** Libellés fixes : [SUPPORT] sert aussi de repli à [Request.name]. */
        const val SUPPORT = "Support Conclave"
        // Plain constants, unlike the getters below, so they do not go through L.
        const val PENDING = "En cours"

        /** Section « Aide ». */
        val SECTION get() = L.t(R.string.support_aide)
        /** Titre de l'écran. */
        val TITLE get() = L.t(R.string.support_technique)
        // Each getter calls L.t again on every read; nothing is cached here.
        val ENTRY get() = L.t(R.string.support_technique_entree)
        /** L'action quand aucun accès n'est ouvert. */
        val ASK get() = L.t(R.string.support_ouvrir_acces)
        // The detail line shown under the ASK action.
        val ASK_DETAIL get() = L.t(R.string.support_acces_limite_dans_temps_fermer)
        val CLOSE get() = L.t(R.string.support_fermer_maintenant)
        /** Prolonger un accès déjà ouvert. */
        val EXTEND get() = L.t(R.string.support_prolonger)
        /** Titre du sélecteur de prolongation. */
        val EXTEND_TITLE get() = L.t(R.string.support_prolonger_acces)

        /** Le plafond du niveau, en durée lisible. */
        fun extendCap(level: String) = L.t(R.string.support_prolonger_plafond, duration(capFor(level)))

        val ACCEPT get() = L.t(R.string.support_accepter)
        val DECLINE get() = L.t(R.string.support_refuser)
        val INCOMING get() = L.t(R.string.support_support_demande_acces)
        val NOTE_HINT get() = L.t(R.string.support_ce_qui_ne_va_pas)
        // Reads a string resource from the main_activity prefix, not from support_.
        val CONFIRM_DETAIL get() = L.t(R.string.main_activity_confirmez_que_c_est_bien)
        val NOT_ALLOWED get() = L.t(R.string.support_ce_conclave_n_applique_pas)
        val NO_CA get() = L.t(R.string.support_ce_conclave_ne_connait_pas)

        /** « Accès ouvert », avec l'heure d'échéance quand elle est connue. */
        fun open(until: String?): String =
            until?.let { L.t(R.string.support_acces_ouvert_jusqu, hour(it)) } ?: L.t(R.string.support_acces_ouvert)

        /** Libellé en clair d'un niveau (portée de l'accès ouvert). */
        fun level(level: String) = if (level == MACHINE) "Machine" else "Service"

        /** L'accès ouvert, sur UNE ligne : « ouvert jusqu'à HH:MM · niveau ». */
        fun openLevel(a: Access) = open(a.until) + " · " + level(a.level)

        /** Titre du bloc de portée. */
        val LEVEL get() = L.t(R.string.support_niveau)

        /** Les points de portée d'un niveau, localisés. */
        fun points(level: String): List<String> =
            if (level == MACHINE) listOf(
                R.string.support_machine_point_1,
                R.string.support_machine_point_2,
                R.string.support_machine_point_3,
                R.string.support_machine_point_4,
                R.string.support_machine_point_5,
            ).map { L.t(it) }
            else listOf(
                R.string.support_service_point_1,
                R.string.support_service_point_2,
                R.string.support_service_point_3,
                R.string.support_service_point_4,
                R.string.support_service_point_5,
            ).map { L.t(it) }

        /** Les points de [points] joints, un par ligne, précédés d'une puce. */
        fun detail(level: String): String = points(level).joinToString("\n") { "•  $it" }

        /** Ce que dit le poste sur la copie hors conclave, au seul niveau machine : en
         *  attente d'accès, non confirmée, ou en retard ; sinon rien. */
        fun offbox(a: Access): String? = when {
            // The order of the cases matters. A non-machine access never shows an offbox line,
            // even with offbox or forwardFailing set. "pending" and "failed" take precedence over
            // forwardFailing.
            !a.machine -> null
            a.offbox == "pending" -> L.t(R.string.support_copie_hors_conclave_attente_acces)
            a.offbox == "failed" -> L.t(R.string.support_copie_hors_conclave_non_confirmee)
            // Reached only for a machine access whose offbox is null or another value, so lateness
            // shows only when no state from the first two cases applies.
            a.forwardFailing -> L.t(R.string.support_copie_hors_conclave_retard)
            else -> null
        }

        /** Une durée lisible (« 1 heure », « x heures »). */
        fun duration(h: Int) = if (h == 1) L.t(R.string.support_1_heure) else L.t(R.string.support_heures, h)

        /** « Support Conclave · 1 heure · Service » — la demande lisible d'un coup d'œil,
         *  niveau compris. */
        fun incoming(r: Request) = listOfNotNull(r.name, duration(r.hours), level(r.level)).joinToString(" · ")

        /** Ce que l'accès permet au support, point par point. */
        val EFFECTS get() = listOf(
            L.t(R.string.support_support_se_connecte_pour_temps),
            L.t(R.string.support_il_lit_ce_que_conclave),
            L.t(R.string.support_jamais_texte_scelle_vos_enregistrements),
            L.t(R.string.support_chaque_commande_va_journal_acces),
        )

        // The closing reminder shown with the access details; like the other getters, it is read
        // through L.t each time.
        val NOTE get() = L.t(R.string.support_vous_fermez_acces_quand_vous)

        /** L'heure locale de l'échéance, lisible d'un coup d'œil. */
        fun hour(iso: String): String = RecordingsDiff.parseIso(iso)
            ?.let { Clock.time(it) } ?: iso
        // The fixed label for the machine duration, matching MACHINE_MAX_HOURS of 1.
        val MACHINE_DURATION get() = L.t(R.string.support_machine_une_heure)
    }

    /** Le chemin de l'API du support. */
    const val PATH = "/api/conclave/support"

    /**
     * Les niveaux d'accès, tels que les écrit le protocole. [MACHINE] = la collecte
     * BORNÉE à la demande : une heure maximum.
     */
    const val MACHINE = "machine"
    /**
     * Both the default level and the fallback: parse, capFor and hoursFor treat every value other
     * than MACHINE as SERVICE.
     */
    const val SERVICE = "service"

    /** PLAFOND de l'échéance par niveau, en heures. */
    const val MACHINE_MAX_HOURS = 1
    /**
     * Used by capFor. With HOURS set to 1, 2, 4, 8, extendHours offers all four options for
     * service and only 1 for machine.
     */
    const val SERVICE_MAX_HOURS = 8

    /** Le plafond d'un niveau (tout niveau autre que machine prend celui du service). */
    fun capFor(level: String): Int = if (level == MACHINE) MACHINE_MAX_HOURS else SERVICE_MAX_HOURS

    /** La durée effectivement posée : seul un machine est ramené à son plafond. */
    fun hoursFor(level: String, hours: Int): Int = if (level == MACHINE) minOf(hours, MACHINE_MAX_HOURS) else hours

    /** Les durées de prolongation plafonnées à ce que porte l'homologation de l'accès :
     *  étendre n'autorise PAS à dépasser son plafond. */
    fun extendHours(a: Access): List<Int> = HOURS.filter { it <= capFor(a.level) }

    /**
     * Le format ISO UTC Conclave (`+00:00`, secondes) — l'inverse de
     * [RecordingsDiff.parseIso] : `+00:00`, jamais `Z` ; secondes entières.
     */
    private fun formatIso(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    /** Les durées proposées (heures). */
    val HOURS = listOf(1, 2, 4, 8)
}
