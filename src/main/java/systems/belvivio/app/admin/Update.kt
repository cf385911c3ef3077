/*
 * Turns the JSON answer of the update route into a State snapshot and supplies the strings the
 * admin page shows for it. parse accepts the body with or without an update wrapper and reads it
 * through the obj, str and bool helpers, so a field of the wrong type yields null or false rather
 * than an exception. From the nested objects it builds Candidate, Last and News values. asking
 * derives the state shown right after a request is sent, before the server answers again. Texts
 * reads only State, Candidate and Last, so its State-based helpers need a State that parse or
 * asking produced.
 */
package systems.belvivio.app.admin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.Clock
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.sync.RecordingsDiff
import java.text.SimpleDateFormat
import java.util.Date

/**
 * La mise à jour du système Conclave, vue par la page d'administration :
 * [parse] lit la réponse de [PATH], [Texts] fournit les libellés.
 */
object Update {

    /** Le chemin de la ressource des mises à jour. */
    const val PATH = "/api/conclave/updates"

    /** Le mode sans approbation. */
    const val BYPASS = "bypass"

    const val DIMMED = 0.4f

    /** Une version prête à être installée, avec de quoi dire ce qu'elle apporte. */
    data class Candidate(
        val version: String,
        val label: String, // l'étiquette courte, sept caractères par défaut
        val fingerprint: String, // l'empreinte sha256
        val status: String, // par exemple en_attente ou approuvee
        val changelog: List<String>,
        val name: String? = null, // le nom humain de la version, s'il existe
        val news: List<News> = emptyList(),
    ) {
        /** Vrai tant que la version attend une approbation. */
        val waiting get() = status == "en_attente"

        /** Le nom sous lequel on nomme la version partout où l'on en parle. */
        val shown get() = name ?: label
    }

    /** Le dernier passage de mise à jour côté serveur. */
    data class Last(
        val state: String?,
        val endedAt: String?,
        val before: String?,
        val after: String?,
        val by: String?,
        val note: String?,
        val via: String? = null, // button / ssh / automatic
        val label: String? = null,
    )

    /** Un groupe de nouveautés d'une version, daté et titré. */
    data class News(
        val date: String?,
        val title: String?,
        val items: List<String>,
    )

    /** L'état des mises à jour, tel que [parse] le lit, sans l'enveloppe `update`. */
    data class State(
        val enabled: Boolean,
        val mode: String,
        val version: String?,
        val pending: Boolean, // une demande en cours, non périmée
        val running: Boolean,
        val canRequest: Boolean,
        val nextAllowedAt: String?,
        val last: Last?,
        val installed: String?, // le commit installé
        val candidate: Candidate?,
        /** Quand ce qui tourne a été installé, s'il en reste la trace. */
        val installedAt: String? = null,
        /** Le nom humain de ce qui tourne : c'est lui qu'on affiche, pas l'empreinte. */
        val installedName: String? = null,
        /** La somme de contrôle de ce qui est installé. */
        val installedChecksum: String? = null,
    ) {
        /** Vrai en mode [BYPASS]. */
        val bypass get() = mode == BYPASS

        /** L'approbation à donner, si une version en attend une. */
        val toApprove get() = candidate?.takeIf { it.waiting }

        /** La version en attente ou déjà approuvée. */
        val available
            get() = candidate?.takeIf { it.status == "en_attente" || it.status == "approuvee" }

        /** Vrai en mode contournement ou quand une version est disponible. */
        val offersRequest get() = bypass || available != null
    }

    /**
     * Lit la réponse de la route, avec ou sans l'enveloppe `update` ; null si
     * elle est illisible.
     */
    fun parse(text: String?): State? = runCatching {
        // A null body becomes an empty string, so parsing fails inside runCatching. A root that is
        // not an object also throws from asJsonObject, and in both cases parse returns null.
        val root = JsonParser.parseString(text ?: "").asJsonObject
        // Only an object under update is unwrapped. If update is missing or is a scalar, the root
        // itself is read as the state, so both response shapes give the same State.
        val u = root.get("update")?.takeIf { it.isJsonObject }?.asJsonObject ?: root

        // The candidate and the installed name and checksum all live under software, so a missing
        // software object leaves all three null.
        val software = u.obj("software")
        val candidateObj = software?.obj("candidate")
        val lastObj = u.obj("last")
        val pendingObj = u.obj("pending")
        // The object named installed is read here, while the State field of the same name receives
        // only its commit string.
        val installed = u.obj("installed")
        // pending is true only when pending.stale is literally false: no pending object, a missing
        // stale key or stale true all give false. last is kept only when it carries a string
        // state. Its end time falls back from at to ended_at to started_at, and a blank label
        // becomes null.
        State(
            enabled = u.bool("enabled"),
            mode = u.str("mode") ?: "off",
            version = u.str("version"),
            // Une demande périmée ne compte pas.
            pending = pendingObj?.bool("stale") == false,
            running = u.bool("running"),
            canRequest = u.bool("can_request"),
            nextAllowedAt = u.str("next_allowed_at"),
            last = lastObj?.takeIf { it.str("state") != null }?.let { j ->
                Last(
                    state = j.str("state"),
                    endedAt = j.str("at") ?: j.str("ended_at") ?: j.str("started_at"),
                    before = j.str("before"),
                    after = j.str("after"),
                    by = j.str("by_name"),
                    note = j.str("note"),
                    via = j.str("via"),
                    label = j.str("label")?.takeIf { it.isNotBlank() },
                )
            },
            // Le commit de `installed` d'abord, sinon le résumé de `software`.
            installed = installed?.str("commit") ?: software?.str("installed"),
            installedAt = installed?.str("installed_at"),
            installedName = software?.str("installed_name")?.takeIf { it.isNotBlank() },
            installedChecksum = software?.str("installed_checksum")?.takeIf { it.isNotBlank() },
            candidate = candidateObj?.let { c ->
                val version = c.str("version") ?: return@let null
                // A candidate with no version string is dropped entirely. A missing libelle falls
                // back to the first LABEL_LENGTH characters of the version, so a 40-character
                // commit gives its 7-character prefix. changelog keeps only primitive entries, and
                // news keeps only entries that newsOf can read.
                Candidate(
                    version = version,
                    label = c.str("libelle") ?: version.take(LABEL_LENGTH),
                    fingerprint = c.str("empreinte") ?: "",
                    status = c.str("statut") ?: "",
                    changelog = c["changelog"]?.takeIf { it.isJsonArray }
                        ?.asJsonArray
                        ?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }
                        ?: emptyList(),
                    name = c.str("name")?.takeIf { it.isNotBlank() },
                    news = c["news"]?.takeIf { it.isJsonArray }
                        ?.asJsonArray
                        ?.mapNotNull { it.newsOf() }
                        ?: emptyList(),
                )
            },
        )
    }.getOrNull()

    /** L'erreur renvoyée par la route, s'il y en a une. */
    fun error(text: String?): String? = runCatching {
        // Gives the error value only when the body is an object whose error key holds a primitive.
        // Otherwise, including for unreadable bodies, it gives null.
        JsonParser.parseString(text ?: "").asJsonObject.str("error")
    }.getOrNull()

    /**
     * L'état affiché juste après une demande : demande en cours, plus de
     * nouvelle demande possible, et la version en attente passe à approuvée.
     */
    fun asking(s: State): State = s.copy(
        pending = true,
        canRequest = false,
        candidate = s.candidate?.let { c -> if (c.waiting) c.copy(status = "approuvee") else c },
    )

    /**
     * EFFECTS and the other get() properties build their strings again on every read.
     */
    object Texts {
        /** Les effets d'une mise à jour approuvée. */
        val EFFECTS get() = listOf(
            L.t(R.string.update_conclave_installe_nouvelle_version),
            L.t(R.string.update_ses_services_redemarrent),
            L.t(R.string.update_modele_langue_se_recharge_quelques),
            L.t(R.string.update_approbation_va_journal_acces),
        )

        val SECTION get() = L.t(R.string.update_mise_jour)

        val RUN get() = L.t(R.string.update_approuver_mise_jour)

        // CONFIRM and RUNNING are fixed constants, unlike the getters around them.
        const val CONFIRM = "Approuver"

        val NEW get() = L.t(R.string.update_nouvelle_version_disponible)

        val UP_TO_DATE get() = L.t(R.string.update_jour)

        /** Le mode sans approbation, dit avant qu'un bouton n'apparaisse. */
        val RUN_BYPASS_DETAIL get() = L.t(R.string.update_sans_approbation_derniere_version_avant)

        /** Le texte à lire avant de toucher au bouton, selon le mode en vigueur. */
        fun detail(s: State) = if (s.bypass) RUN_BYPASS_DETAIL else RUN_DETAIL

        // Declared after detail, which is fine because a getter is only evaluated when detail
        // calls it.
        val RUN_DETAIL get() = L.t(R.string.update_version_approuvee_par_vous)

        val PENDING get() = L.t(R.string.update_approuvee)

        val ASKED_LINE get() = L.t(R.string.update_etat_demandee)

        val RUNNING_LINE get() = L.t(R.string.update_etat_en_cours)

        // The ISO time goes through hour, so an unreadable value is inserted into the text as
        // given.
        fun nextAllowed(iso: String) = L.t(R.string.update_nouveau_possible, hour(iso))

        const val RUNNING = "En cours"

        val CONFIRM_DETAIL get() = L.t(R.string.main_activity_confirmez_que_c_est_bien)

        val NOTE get() = L.t(R.string.update_approbation_toutes_dix_minutes_plus)

        val WHATS_NEW get() = L.t(R.string.update_voir_nouveautes)

        /** Le nom de la version installée, ou à défaut son commit. */
        fun name(s: State): String? = s.installedName ?: s.installed

        /** Ce qui se lit sur la ligne « version installée ». */
        fun installed(s: State): String = listOfNotNull(
            L.t(R.string.update_version_installee),
            name(s),
            s.installedAt?.let { short(it) },
        ).joinToString(" · ")

        /** « version actuelle → version demandée », dans l'écran de confirmation. */
        fun versions(s: State, c: Candidate) =
            (name(s) ?: "?") + " → " + c.shown

        fun changesTitle(c: Candidate) =
            L.t(R.string.update_nouveautes_version, c.shown)

        /**
         * Les nouveautés, groupées sous un titre et une date. Sans nouvelles, le
         * journal des changements forme un seul groupe, sans titre.
         */
        fun changes(c: Candidate): List<Pair<String?, List<String>>> =
            if (c.news.isEmpty()) {
                // Without news, the whole changelog becomes one group with a null head, even when
                // the changelog is empty.
                listOf(null to c.changelog)
            } else {
                // Each head joins the title and the first ten characters of the date, so a date of
                // the form yyyy-MM-ddThh:mm keeps only yyyy-MM-dd. When both are null, the joined
                // string is blank and the head becomes null.
                c.news.map { n ->
                    val head = listOfNotNull(n.title, n.date?.take(10))
                        .joinToString(" · ")
                        .ifBlank { null }
                    head to n.items
                }
            }

        // The sha256: prefix is added only when missing, so a fingerprint that already carries it
        // is not doubled. An empty fingerprint gives just the prefix.
        fun checksum(fp: String) =
            L.t(R.string.update_somme_controle) + " · " +
                (if (fp.startsWith("sha256:")) fp else "sha256:$fp")

        /** Ce que l'approbation déclenche : la version approuvée, s'il y en a une, puis [EFFECTS]. */
        fun effects(approve: Candidate?): List<String> = buildList {
            // The approved version is named through shown, so a version with a human name appears
            // by that name and otherwise by its short label.
            approve?.let { add(L.t(R.string.update_vous_approuvez_version, it.shown)) }
            addAll(EFFECTS)
        }

        /** Le dernier passage côté serveur, rendu lisiblement. */
        fun last(l: Last): String? {
            // A missing state, or any state other than failed, done or ignored, gives null, so no
            // line is shown.
            val state = l.state ?: return null
            // When a label is present, the result uses the heading of the state followed by the
            // label, and the end date is dropped.
            val head = when (state) {
                "failed" -> L.t(R.string.update_derniere_mise_jour_echouee)
                "done" -> L.t(R.string.update_derniere_mise_jour)
                "ignored" -> L.t(R.string.update_demande_ignoree)
                else -> return null
            }
            // Une étiquette l'emporte sur la date.
            l.label?.let { label ->
                return head + " · " + label
            }
            // Without a label, the head is followed by the short end date when there is one,
            // giving head · dd/MM HH:mm. With no date, only the head remains.
            return listOfNotNull(head, l.endedAt?.let { short(it) }).joinToString(" · ")
        }

        /** Par quel moyen la mise à jour a été lancée. */
        fun via(v: String?) = when (v) {
            "button" -> L.t(R.string.update_par_bouton)
            "ssh" -> L.t(R.string.update_ligne_commande)
            "automatic" -> "automatique"
            // A missing via is treated as a button launch. Any value outside the three known ones
            // gives null.
            null -> L.t(R.string.update_par_bouton)
            else -> null
        }

        /** La date au format court ; la chaîne telle quelle si elle est illisible. */
        fun short(iso: String): String {
            // The result of parseIso is used as epoch milliseconds. A null result makes the raw
            // string the answer.
            val ms = RecordingsDiff.parseIso(iso) ?: return iso
            // A new SimpleDateFormat is built on each call, in the locale returned by L.locale().
            // It gives day/month and 24-hour time, without the year.
            return SimpleDateFormat("dd/MM HH:mm", L.locale()).format(Date(ms))
        }

        /** L'heure seule ; la chaîne telle quelle si elle est illisible. */
        fun hour(iso: String): String {
            val ms = RecordingsDiff.parseIso(iso) ?: return iso
            return Clock.time(ms)
        }
    }

    /**
     * Returns null unless the key holds an object, so callers can chain with ?. without type
     * checks.
     */
    private fun JsonObject.obj(k: String) = get(k)?.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Any primitive is accepted and converted by asString, so a number or a boolean comes back as
     * its text form. JSON null, arrays and objects give null.
     */
    private fun JsonObject.str(k: String) = get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * True only for a literal boolean true. A missing key, the string "true" or a number all read
     * as false.
     */
    private fun JsonObject.bool(k: String) = get(k)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean == true

    /** Un groupe de nouveautés, lu tant que la source le permet. */
    private fun JsonElement.newsOf(): News? =
        takeIf { it.isJsonObject }?.asJsonObject?.let { o ->
            News(
                date = o.str("date"),
                title = o.str("title"),
                items = o["items"]?.takeIf { it.isJsonArray }
                    ?.asJsonArray
                    ?.mapNotNull { i ->
                        when {
                            // Items may be objects carrying a text field, or bare primitives.
                            // Objects without a text primitive, and nested arrays, are dropped.
                            i.isJsonObject -> i.asJsonObject.str("text")
                            i.isJsonPrimitive -> i.asString
                            else -> null
                        }
                    }
                    ?: emptyList(),
            )
        }

    /** Le nombre de caractères de la version pris pour une version sans étiquette. */
    private const val LABEL_LENGTH = 7
}
