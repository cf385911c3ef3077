/*
 * Turns the server's read-access requests into `Request` values, sorts them into those the owner
 * must answer and those the owner's rule already lets through, builds the prompt text, and sends
 * the owner's answer. Data goes `parse` → `requests` → `request`. Then `split` checks each request
 * against a rule using `recordingAsks` and `asks`, and `next` with `Shown` picks one request to
 * display. `prompt`, `shortName` and `untitled` produce the labels. `decision` maps the checkboxes
 * to a `Decision`, and `answer` always uploads the content before posting that decision. The only
 * shared state is the in-memory `Shown` set and the two date formats, which are locked on use.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.KeyWords

/** Demandes d'accès en lecture d'un enregistrement. */
object ReadRequests {

    const val ALWAYS_TOAST_SEEN = "always_toast_seen"
    /** Thème « tout » : une question qui vaut pour tous les thèmes. */
    const val CONCLAVE = "conclave"
    /** Règle qui vise mes propres enregistrements. */
    const val ME = "me"
    const val STATE: String = "read_requests_ui"

    /**
     * Une demande de lecture reçue du serveur. Le titre n'y est pas : il se
     * résout au moment de l'affichage.
     */
    data class Request(
        val id: String,
        val access: String,
        val assistant: String,
        val recordings: List<String>,
        val at: String?,
        val expires: String?,
        /** Vrai quand il faut demander avant la lecture. */
        val ask: Boolean = true,
        /** Thèmes par enregistrement, tels que le serveur les rend. */
        val themes: Map<String, List<String>> = emptyMap(),
        /** Enregistrements qui sont les miens. */
        val mine: Set<String> = emptySet(),
        /** Enregistrements scellés : sans thème connu, toute règle autre que
         *  « me » y demande. */
        val sealed: Set<String> = emptySet(),
    )

    /** Ids des demandes déjà montrées, gardés en mémoire seulement. */
    object Shown {
        /**
         * Calls from several threads are safe here, but iterating a synchronized set still needs
         * the set's own lock, which `all` takes.
         */
        private val ids =
            Collections.synchronizedSet(mutableSetOf<String>())

        /**
         * Returns a copy made under the lock, so callers can iterate it while other threads keep
         * adding or forgetting ids.
         */
        fun all(): Set<String> = synchronized(ids) { ids.toSet() }

        fun add(id: String) {
            ids.add(id)
        }

        fun forget(id: String) {
            ids.remove(id)
        }
    }

    /** Choix possibles du propriétaire face à une demande. */
    enum class Decision(val wire: String) {
        /** Autorisation ponctuelle. */
        ALLOW("allow"),

        /** Autorisation, sans question les fois suivantes. */
        ALWAYS("always"),

        /** Réponse par une version pseudonymisée. */
        PSEUDONYMISED("pseudonymised"),

        /** Refus. */
        DENY("deny");
    }

    /** Issue d'une réponse : [error] porte le message à montrer en cas d'échec. */
    data class Outcome(val ok: Boolean, val error: String? = null)

    /** Décide quoi répondre pour une demande selon les cases cochées. */
    fun decision(always: Boolean, pseudonymised: Boolean): Decision = when {
        // La version pseudonymisée prime : « toujours » ne vaut qu'avec l'original.
        pseudonymised -> Decision.PSEUDONYMISED
        /**
         * Reached only when the pseudonymised box is unchecked. For example, (always=true,
         * pseudonymised=true) gives PSEUDONYMISED, and (true, false) gives ALWAYS.
         */
        always -> Decision.ALWAYS
        else -> Decision.ALLOW
    }

    /** Demandes d'une réponse du serveur ; liste vide si le corps est absent
     *  ou illisible. */
    fun parse(body: String?): List<Request> = try {
        // A root that is valid JSON but not an object makes `asJsonObject` throw. Like malformed
        // text, that ends in the empty list below.
        if (body == null) emptyList() else requests(JsonParser.parseString(body).asJsonObject)
    } catch (_: Throwable) {
        emptyList()
    }

    /** Demandes du tableau `requests` d'une réponse déjà lue ; les entrées
     *  illisibles sont ignorées. */
    fun requests(o: JsonObject): List<Request> =
        o.get("requests")?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { obj(it)?.let(::request) }
            ?: emptyList()

    /**
     * Une entrée de la réponse : `{id, access, assistant, recordings, at,
     * expires[, ask][, themes][, mine][, sealed]}`. Une entrée sans
     * enregistrement, sans `id` ou sans `access` est ignorée.
     * `ask` absent ou non booléen vaut vrai : on demande.
     */
    fun request(o: JsonObject): Request? {
        // Drops non-primitive and blank entries and then duplicates, keeping first-seen order. For
        // example, `["a", "", {}, "a", "b"]` becomes `["a", "b"]`.
        val recordings = o["recordings"]?.takeIf { it.isJsonArray }?.asJsonArray
            ?.mapNotNull { el -> el.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() } }
            ?.distinct()
            ?: emptyList()
        // Checked before `id` and `access`, so an entry with no usable recording is rejected even
        // when everything else is present.
        if (recordings.isEmpty()) return null
        // `themes` est un objet d'id d'enregistrement vers la liste de ses thèmes.
        val themes = o["themes"]?.let { obj(it) }
            ?.entrySet()?.associate { it.key to strings(it.value) }
            ?: emptyMap()
        // A missing or non-primitive `id` or `access` makes the `return null` inside the argument
        // list discard the whole entry. Blank values are still accepted.
        return Request(
            id = str(o, "id") ?: return null,
            access = str(o, "access") ?: return null,
            assistant = str(o, "assistant")?.takeIf { it.isNotBlank() } ?: "Assistant",
            recordings = recordings,
            at = str(o, "at"),
            expires = str(o, "expires"),
            ask = o["ask"].let {
                // Only a real JSON boolean `false` turns asking off. The string `"false"`, a
                // number, or a missing key all give true.
                it == null || !it.isJsonPrimitive || !it.asJsonPrimitive.isBoolean || it.asBoolean
            },
            themes = themes,
            mine = o["mine"]?.let(::strings)?.toSet() ?: emptySet(),
            sealed = o["sealed"]?.let(::strings)?.toSet() ?: emptySet(),
        )
    }

    /**
     * Les thèmes à demander selon la configuration du propriétaire :
     * `ask_themes` prioritaire, sinon `ask: true` vaut « tout ».
     */
    fun askThemes(c: JsonObject?): List<String> {
        // An `ask_themes` array wins even when it is empty: `[]` yields no themes, so `ask` is
        // false even if `ask: true` is also set.
        val themes = c?.get("ask_themes")
        if (themes != null && themes.isJsonArray) return strings(themes)
        val ask = c?.get("ask")
        // Reached when `ask_themes` is absent or not an array. `ask: true` maps to the single
        // catch-all theme; anything else means no themes.
        return if (ask != null && ask.isJsonPrimitive && ask.asJsonPrimitive.isBoolean &&
            ask.asBoolean
        ) listOf(CONCLAVE) else emptyList()
    }

    /**
     * Doit-on demander ? Vrai dès qu'au moins un thème est à demander.
     */
    fun ask(c: JsonObject?): Boolean = askThemes(c).isNotEmpty()

    /**
     * La configuration dit-elle quoi demander ? Vrai si elle porte
     * `ask_themes` ou un `ask` booléen.
     */
    fun askKnown(c: JsonObject?): Boolean {
        // A null configuration counts as unknown. `catchesUp` then returns true whatever `ask`
        // says.
        if (c == null) return false
        // The key only needs to be present: a non-array value still counts as known here, even
        // though `askThemes` ignores it.
        if (c.has("ask_themes")) return true
        val ask = c.get("ask")
        return ask != null && ask.isJsonPrimitive && ask.asJsonPrimitive.isBoolean
    }

    /**
     * Faux seulement quand on demande et que la configuration le disait
     * explicitement.
     */
    fun catchesUp(ask: Boolean, askKnown: Boolean): Boolean = !ask || !askKnown

    /**
     * Vrai si [rule] demande pour « tout », pour mes enregistrements quand
     * [mine] est vrai, ou pour l'un des [themes].
     */
    fun asks(rule: Collection<String>, themes: Collection<String>, mine: Boolean): Boolean =
        CONCLAVE in rule || (mine && ME in rule) || themes.any { it in rule }

    /**
     * Vrai si une question compte, parmi [rule], pour [theme]. Vrai aussi si
     * « tout » y est : la question vaut alors pour tout.
     */
    fun asksFor(rule: Collection<String>, theme: String): Boolean =
        theme in rule || CONCLAVE in rule

    /**
     * L'état des questions du propriétaire après avoir posé [ask] pour [theme].
     *
     * « Tout » est un choix d'ensemble, pas un thème de plus : en décocher un
     * sujet pendant que « tout » règne remplace « tout » par les autres sujets
     * de [all].
     */
    fun withTheme(rule: List<String>, theme: String, ask: Boolean,
                  all: List<String>): List<String> = when {
        // Asking for a theme appends it once and keeps the existing order, so re-checking a theme
        // already in the rule changes nothing.
        ask -> (rule + theme).distinct()
        // Unchecking the catch-all itself, or any theme while the catch-all is absent, just
        // removes that theme.
        theme == CONCLAVE || CONCLAVE !in rule -> rule - theme
        else -> ((rule - CONCLAVE) + all.filter { it != CONCLAVE && it != theme }).distinct() - theme
    }

    /**
     * Répond à une demande : hors refus, envoie d'abord la version
     * pseudonymisée ([prepare]) ou l'original ([wrap]), puis la décision
     * ([post]). Chaque étape rend null en cas de succès, sinon le message à
     * montrer.
     */
    fun answer(
        r: Request,
        d: Decision,
        wrap: (Request) -> String?,
        post: (String, Decision) -> String?,
        prepare: (Request) -> String? = { L.t(R.string.read_requests_version_pseudonymisee_indisponible_sur_c) },
    ): Outcome {
        // Only `prepare` runs for the pseudonymised choice. The default `prepare` returns the
        // "unavailable" message, so unless a caller supplies one, this choice always fails before
        // anything is posted.
        if (d == Decision.PSEUDONYMISED) {
            // A thrown exception becomes the generic try-later message, and its text goes to
            // `KeyWords.detail`, so the owner sees a plain message.
            val error = runCatching { prepare(r) }.getOrElse { e ->
                KeyWords.TRY_LATER.also {
                    KeyWords.detail(L.t(R.string.read_requests_demande_lecture_copie_reduite, e.message))
                }
            }
            // Returning here means the decision is never posted without its content having been
            // sent first.
            if (error != null) return Outcome(false, error)
        } else if (d != Decision.DENY) {
            val error = runCatching { wrap(r) }.getOrElse { e ->
                KeyWords.TRY_LATER.also {
                    KeyWords.detail(L.t(R.string.read_requests_demande_lecture_accord, e.message))
                }
            }
            if (error != null) return Outcome(false, error)
        }
        // If `post` throws, the outcome carries the exception's message, or a generic message when
        // that is null.
        val error = runCatching { post(r.id, d) }.getOrElse { e ->
            e.message ?: L.t(R.string.read_requests_reponse_impossible)
        }
        return if (error == null) Outcome(true) else Outcome(false, error)
    }

    /**
     * Le texte du premier enregistrement que [one] sait préparer, précédé de
     * son titre quand la demande en porte plusieurs ; null si aucun.
     */
    fun prepareAll(r: Request, titles: Map<String, String>, one: (String) -> String?): String? {
        // Tries recordings in request order and skips any that `one` cannot prepare, returning
        // only the first success.
        for (id in r.recordings) {
            val text = one(id) ?: continue
            // A single-recording request returns the bare text, since there is no other recording
            // to tell it apart from.
            if (r.recordings.size == 1) return text
            // With several recordings, a missing or blank title becomes the untitled label, so the
            // quoted prefix is never empty.
            val title = titles[id]?.takeIf { it.isNotBlank() } ?: Texts.UNTITLED
            return "${L.quote(title)} : $text"
        }
        return null
    }

    /**
     * Sépare les demandes à poser au propriétaire (premier) de celles que sa
     * règle autorise sans question (second).
     */
    fun split(
        requests: List<Request>,
        local: (String) -> List<String> = { emptyList() },
        ruleOf: (String) -> List<String>?,
    ): Pair<List<Request>, List<Request>> =
        requests.partition { request ->
            val rule = ruleOf(request.access)
            // No known rule for this access, or a server flag saying to ask, always sends the
            // request to the owner. Otherwise only a recording that triggers the rule does.
            // `local` is called once per recording, and `any` stops at the first match.
            rule == null || request.ask ||
                request.recordings.any { recordingAsks(rule, request, it, local(it)) }
        }

    /**
     * Vrai si [rule] demande pour l'enregistrement [id], d'après les thèmes
     * du serveur et ceux connus localement ([local]).
     */
    fun recordingAsks(rule: List<String>, r: Request, id: String, local: List<String>): Boolean {
        // Server and local themes are merged without duplicates, so a theme known only on this
        // phone can still trigger a question.
        val themes = ((r.themes[id] ?: emptyList()) + local).distinct()
        // Owned recordings also match a rule containing "me". For example, rule `["me"]` with an
        // id in `mine` asks even when the recording has no theme.
        if (asks(rule, themes, id in r.mine)) return true
        // A sealed recording with no theme from either source asks under any rule holding
        // something other than "me". For example, rule `["work"]` asks, but rule `["me"]` does
        // not.
        return id in r.sealed && themes.isEmpty() && rule.any { it != ME }
    }

    /**
     * Uses the short assistant name, so the toast never shows the text after the " · " separator
     * or a device identifier.
     */
    fun alwaysToast(assistant: String): String =
        L.t(R.string.read_requests_always_toast, shortName(assistant))

    /** Clé de notification : l'id et une empreinte des enregistrements demandés. */
    fun notifyKey(r: Request): String =
        "${r.id}:${r.recordings.sorted().joinToString(",").hashCode().toString(16)}"

    /**
     * La première demande pas encore montrée, dans l'ordre reçu ; null s'il
     * n'y en a pas.
     */
    fun next(requests: List<Request>, shown: Set<String>): Request? =
        requests.firstOrNull { it.id !in shown }

    /**
     * Le contenu de la fenêtre ouverte sur la demande : le titre, la liste des
     * enregistrements quand il y en a plusieurs, et la connexion complète
     * seulement si elle diffère du nom court.
     */
    fun prompt(r: Request, titles: Map<String, String>): Prompt {
        // Null and blank titles both become the untitled label, so `items` always has one entry
        // per recording.
        val items = r.recordings.map { id ->
            titles[id].takeUnless { it.isNullOrBlank() } ?: Texts.UNTITLED
        }
        val assistant = shortName(r.assistant)
        // The full name is shown only when it differs from the short name, meaning it had a " · "
        // suffix or was replaced by the generic label.
        val connection = r.assistant.takeIf { it != assistant }
        val binomial = connection?.let { L.t(R.string.assistant_reads_connexion, it) }
        // A single recording is named in the title itself, so the item list stays empty. Several
        // recordings give a count in the title plus the list.
        return if (items.size == 1) {
            return Prompt(L.t(R.string.read_requests_veut_lire, assistant, items[0]),
                emptyList(), binomial)
        } else {
            Prompt(L.t(R.string.read_requests_veut_lire_enregistrements, assistant, items.size), items, binomial)
        }
    }

    /**
     * Le nom d'une assistante sans ce qui suit « · ». Un nom vide ou qui n'est
     * qu'un identifiant d'appareil est remplacé par le libellé générique.
     */
    fun shortName(name: String): String {
        // With no separator, `substringBefore` returns the whole name. Trimming then handles names
        // that are only spaces.
        val short = name.substringBefore(" \u00b7 ").trim()
        // Identifiant d'appareil : un préfixe de une à trois lettres, un tiret
        // ou un souligné, puis au moins six caractères hexadécimaux.
        if (short.isEmpty() || short.matches(Regex("^[a-z]{1,3}[-_][0-9a-f]{6,}$"))) return L.t(R.string.device_approvals_assistant)
        return short
    }

    /**
     * `SimpleDateFormat` is not thread-safe, which is why both formats are locked on every use.
     * The output locale is read once, when the object loads.
     */
    private val dayIn = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    private val dayOut = SimpleDateFormat("d MMMM yyyy", L.locale())

    /**
     * Titre de secours : la date de l'enregistrement, ou le libellé « sans
     * titre » si elle manque ou ne se lit pas.
     */
    fun untitled(date: String?): String {
        // Keeps the first ten characters, so a full timestamp is reduced to its `yyyy-MM-dd`
        // prefix before parsing.
        val day = date?.take(10) ?: return Texts.UNTITLED
        val parsed = try {
            // A parse error or an unparseable prefix falls back to the untitled label rather than
            // failing the caller.
            synchronized(dayIn) { dayIn.parse(day) }
        } catch (_: Throwable) {
            null
        } ?: return Texts.UNTITLED
        return L.t(R.string.read_requests_enregistrement, synchronized(dayOut) { dayOut.format(parsed) })
    }

    /** Message montré quand la réponse n'a pas pu partir et que la demande reste en attente. */
    fun kept(error: String): String =
        L.t(R.string.read_requests_demande_lecture_toujours_attente, ServerApi.sentence(error))

    /** Libellés de l'écran de demande, relus à chaque accès. */
    object Texts {
        // Each getter calls `L.t` on every access, so the labels follow the current language.
        // `LIST` instead holds the values read once, when `Texts` first loads.
        val ALLOW get() = L.t(R.string.read_requests_autoriser_lecture)
        val ALWAYS get() = L.t(R.string.read_requests_toujours_autoriser)
        val ALWAYS_BOX get() = L.t(R.string.read_requests_ne_plus_demander_pour_cet)
        val DENY get() = L.t(R.string.support_refuser)
        val PSEUDO_BOX get() = L.t(R.string.read_requests_version_pseudonymisee_seulement)
        val PSEUDO_DETAIL get() = L.t(R.string.read_requests_noms_adresses_numeros_liens_remplaces)

        val ASK get() = L.t(R.string.read_requests_demander_avant_chaque_lecture)
        val ASK_DETAIL get() = L.t(R.string.read_requests_question_sur_ce_telephone_avant)
        val ALL get() = L.t(R.string.read_requests_tout_autoriser)
        val ALL_DETAIL get() = L.t(R.string.read_requests_lecture_sans_question_selon_options)
        val MODE get() = L.t(R.string.read_requests_quand_veut_lire)
        val ADVANCED get() = L.t(R.string.read_requests_options_avancees)
        val ADVANCED_DETAIL get() = L.t(R.string.read_requests_versions_par_theme_partages_periode)

        val ALL_RULE get() = L.t(R.string.read_requests_allow_all)
        val ALL_RULE_DETAIL get() = L.t(R.string.read_requests_allow_all_detail)
        val ASK_EVERY get() = L.t(R.string.read_requests_ask_every)
        val ADVANCED_TITLE get() = L.t(R.string.read_requests_advanced)
        val ADVANCED_RULE get() = L.t(R.string.read_requests_advanced_rule)

        /** Le même libellé que pour un enregistrement sans titre ailleurs. */
        val UNTITLED get() = L.t(R.string.analyse_activity_enregistrement)

        val LEAD get() = L.t(R.string.read_requests_texte_transcription_seulement_jamais_lau)

        /** Le texte d'une notification de demande. */
        val NOTIFY_TEXT get() = L.t(R.string.read_requests_touchez_pour_autoriser_ou_refuser)

        /** Tous les libellés, figés au chargement de la classe. */
        val LIST = listOf(ALLOW, ALWAYS, ALWAYS_BOX, DENY,
            PSEUDO_BOX, PSEUDO_DETAIL, ASK, ASK_DETAIL, ALL, ALL_DETAIL,
            MODE, ADVANCED, ADVANCED_DETAIL, ALL_RULE, ALL_RULE_DETAIL,
            ASK_EVERY, ADVANCED_TITLE, ADVANCED_RULE, UNTITLED, LEAD, NOTIFY_TEXT)
    }

    /**
     * La fenêtre ouverte sur la demande : le titre, les titres des
     * enregistrements demandés s'il y en a plusieurs, et un détail facultatif.
     */
    data class Prompt(val title: String, val items: List<String>, val detail: String? = null)

    /**
     * Returns null for arrays, primitives and JSON null, so callers can chain with `?.`.
     */
    private fun obj(el: JsonElement): JsonObject? =
        el.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * `asString` also accepts numbers and booleans and returns their text, so a numeric `id` is
     * read as a string.
     */
    private fun str(o: JsonObject, k: String): String? =
        o.get(k)?.takeIf { it.isJsonPrimitive }?.asString

    /** Chaînes non vides et distinctes d'un tableau ; vide si ce n'en est pas un. */
    private fun strings(el: JsonElement): List<String> =
        if (!el.isJsonArray) emptyList()
        else el.asJsonArray.mapNotNull { item ->
            item.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }
        }.distinct()
}
