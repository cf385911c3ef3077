/*
 * Turns the server's JSON reply about recognising one's own voice into an Offer, gives every label
 * on screen, builds the JSON answer to post back, and compares voice names loosely. A typical run
 * parses the fetched object, shows the labels and uses offersItsMe to decide whether to offer
 * "it's me", posts body(), then shows answered(). The only shared state is the private "own_voice"
 * preferences file: keepName writes the name to it and cachedName reads it back. Every label is a
 * getter or a function, so each use fetches the text from the catalogue again.
 */
package systems.belvivio.app.voix

import android.content.Context
import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.Search

/**
 * « Se reconnaître dans une voix » : la proposition de reconnaître sa propre voix, lue depuis le serveur,
 * et le corps de la réponse à lui renvoyer.
 *
 * Ce fichier ne garde en dur que ce qui n'est pas une phrase : le chemin, la version du texte, les
 * identifiants techniques (slugs, clefs de champ — `conclave`, `mine`, `own_voice`…). Le reste — titres,
 * textes, étiquettes, boutons, messages — se lit par le catalogue, au rendu ([L]).
 */
object OwnVoiceOffer {

    /** Préférences locales où l'on garde le nom. */
    private const val PREFS = "own_voice"

    /** Version du texte de consentement, envoyée avec un « oui ». */
    const val TEXT_VERSION = "voix-moi-v1-2026-12-05"

    /** Chemin de la proposition côté serveur. */
    const val PATH = "/api/conclave/voices/offer"

    /** Clef du nom gardé dans [PREFS]. */
    private const val KEY_NAME = "name"

    /** Tout ce qu'il faut savoir de la proposition renvoyée par le serveur. */
    data class Offer(
        /** Faut-il montrer la proposition. */
        val show: Boolean,
        /** La réponse déjà donnée, s'il y en a une. */
        val answer: String?,
        /** Date du prochain rappel (`next_at`), s'il y en a une. */
        val nextAt: String?,
        /** Tu as déjà donné ton consentement, pour TA voix. */
        val consented: Boolean,
        /** La portée par défaut (`default_scope`), CONCLAVE à défaut. */
        val defaultScope: Scope,
        /** La portée déjà choisie, s'il y en a une. */
        val scope: Scope?,
        /** Le nom reconnu, s'il y en a un. */
        val name: String?
    )

    /** Décortique la réponse. Sans section `offer`, rien (null) ; dans la section, un champ absent ou mal
     *  formé prend un défaut : faux, null, ou CONCLAVE pour la portée par défaut. */
    fun parse(o: JsonObject?): Offer? {
        /**
         * An "offer" field that is missing, null or not an object gives null, so a caller can tell
         * "no offer" apart from an offer with show false.
         */
        val offer = (o?.get("offer") as? JsonObject) ?: return null
        return Offer(
            show = offer.get("show")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            answer = parseString(offer, "answer"),
            nextAt = parseString(offer, "next_at"),
            consented = offer.get("consented")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false,
            defaultScope = parseScope(offer, "default_scope") ?: Scope.CONCLAVE,
            scope = parseScope(offer, "scope"),
            name = parseString(offer, "name")
        )
    }

    /**
     * Only JSON primitives are read, so a nested object or array counts as absent. Empty or
     * whitespace-only text also becomes null, which lets every optional field treat "" the same as
     * a missing field.
     */
    private fun parseString(obj: JsonObject, key: String): String? =
        obj.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    /**
     * The cleaned string must equal an enum key exactly, including case, so "Mine" gives null. A
     * missing field never matches, because no key equals null.
     */
    private fun parseScope(obj: JsonObject, key: String): Scope? =
        Scope.entries.firstOrNull { it.key == parseString(obj, key) }

    /**
     * key is the wire slug, used both when parsing the offer and when body() writes the scope.
     */
    enum class Scope(val key: String) {
        /** Reconnue dans tout Conclave. */
        CONCLAVE("conclave"),

        /** Reconnue dans mes enregistrements seulement. */
        MINE("mine")
    }

    /**
     * key is sent as "answer". autoDetail compares against the same slugs as plain strings, so
     * renaming a key means changing both places.
     */
    enum class Answer(val key: String) {
        YES("yes"), LATER("later"), NEVER("never")
    }

    /**
     * This is a getter and not a stored value, so each read calls L.t again and follows the
     * current catalogue.
     */
    val TITLE: String get() = L.t(R.string.own_voice_titre)

    val KEPT: String get() = L.t(R.string.own_voice_garde)
    val KEPT_ITEMS: List<String> get() = listOf(
        L.t(R.string.own_voice_profil_repliques),
        L.t(R.string.own_voice_sur_conclave),
    )
    val USE: String get() = L.t(R.string.own_voice_usage)
    val USE_ITEMS: List<String> get() = listOf(L.t(R.string.own_voice_reconnaitre))
    val SCOPE: String get() = L.t(R.string.own_voice_reconnue_dans)
    val SCOPE_CONCLAVE: String get() = L.t(R.string.own_voice_tout_conclave)
    val SCOPE_MINE: String get() = L.t(R.string.own_voice_mes_enregistrements)
    val UNDO: String get() = L.t(R.string.own_voice_reversible)

    val YES: String get() = L.t(R.string.own_voice_oui)
    val LATER: String get() = L.t(R.string.own_voice_plus_tard)
    val NEVER: String get() = L.t(R.string.own_voice_ne_plus_demander)
    val ITS_ME: String get() = L.t(R.string.own_voice_c_est_moi)
    val ACTIVATE: String get() = L.t(R.string.own_voice_activer)

    /**
     * error is passed as an argument and placed inside the catalogue sentence.
     */
    fun notSent(error: String): String =
        L.t(R.string.own_voice_non_envoye, error)

    val CONSENT: String get() = L.t(R.string.own_voice_consentement)
    /**
     * A null date picks a separate "not given" sentence rather than leaving an empty placeholder.
     */
    fun consentGiven(date: String?): String =
        if (date != null) L.t(R.string.own_voice_donne_le, date)
        else L.t(R.string.own_voice_pas_donne)

    /**
     * Every scope other than CONCLAVE, which today means only MINE, gets the "my recordings"
     * label.
     */
    fun scopeLabel(s: Scope): String = if (s == Scope.CONCLAVE) SCOPE_CONCLAVE else SCOPE_MINE

    /** Message après une réponse ; rien pour « plus tard ». */
    fun answered(answer: Answer): String? = when (answer) {
        Answer.YES -> L.t(R.string.own_voice_active)
        // null tells the caller to show no message.
        Answer.LATER -> null
        Answer.NEVER -> L.t(R.string.own_voice_plus_demande)
    }

    /** La réponse à poster. Pour un « oui » : la portée (CONCLAVE à défaut) et la version du texte ;
     *  l'enregistrement et la voix ne partent qu'ensemble, et seulement s'ils sont tous deux renseignés. */
    fun body(answer: Answer, scope: Scope?, recording: String? = null, voice: String? = null): JsonObject =
        JsonObject().apply {
            addProperty("answer", answer.key)
            // Only YES carries scope and text version. LATER and NEVER post just the answer, for
            // example {"answer":"later"}.
            if (answer == Answer.YES) {
                addProperty("scope", (scope ?: Scope.CONCLAVE).key)
                addProperty("text_version", TEXT_VERSION)
                // If only one of the two is given, neither is sent. For example, body(YES, null,
                // "r1", null) gives answer "yes", scope "conclave" and text_version, with no
                // recording.
                if (!recording.isNullOrBlank() && !voice.isNullOrBlank()) {
                    addProperty("recording", recording)
                    addProperty("voice", voice)
                }
            }
        }

    /** Le nom [voice] désigne-t-il [me] ? Comparaison souple (repli par Search.fold, espaces, prénom seul
     *  d'un côté ou de l'autre). Ce n'est pas une preuve d'identité. */
    fun namesMe(voice: String?, me: String?): Boolean {
        // Folds with Search.fold, trims, then turns every run of whitespace into one space, so "
        // a   b " becomes "a b" before comparing.
        fun norm(s: String?) =
            Search.fold(s).trim().replace(Regex("\\s+"), " ")
        val v = norm(voice)
        val m = norm(me)
        // An empty name on either side never matches, so a missing name can never claim a voice.
        if (v.isEmpty() || m.isEmpty()) return false
        // Three cases match after folding. The names are equal. The voice is the first word of me:
        // me "ann lee" and voice "ann" give true. Or me is one word equal to the voice's first
        // word: me "ann" and voice "ann lee" give true. Me "ann lee" and voice "ann ray" give
        // false.
        return v == m || v == m.substringBefore(' ') || (!m.contains(' ') && v.substringBefore(' ') == m)
    }

    /** « C'est moi » ne se propose que si l'on a un nom et qu'il ne désigne pas déjà la voix courante. */
    fun offersItsMe(me: String?, current: String?): Boolean =
        !me.isNullOrBlank() && !namesMe(current, me)

    // ─────────────────────────── À mon nom ───────────────────────────

    val WAITING: String get() = L.t(R.string.own_voice_attente_echantillons)
    /**
     * Both the collected seconds and the minimum are formatted by VoicePicker.duration before they
     * go into the sentence.
     */
    fun collected(seconds: Int, min: Int) =
        L.t(R.string.own_voice_collecte, VoicePicker.duration(seconds), VoicePicker.duration(min))

    val READY: String get() = L.t(R.string.own_voice_profil_pret)
    /**
     * The detail for this row comes from autoDetail. Any answer other than "never" or "later",
     * including null and "yes", reads as "not activated".
     */
    val AUTO_ROW: String get() = L.t(R.string.own_voice_depuis_c_est_moi)

    /** Détail de la ligne automatique selon la réponse donnée. */
    fun autoDetail(answer: String?): String = when (answer) {
        "never" -> L.t(R.string.own_voice_refuse)
        "later" -> L.t(R.string.own_voice_reporte)
        else -> L.t(R.string.own_voice_pas_active)
    }

    // ─────────────────────────── nom gardé localement ───────────────────────────

    /** Le nom gardé localement, s'il y en a un. */
    fun cachedName(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_NAME, null)
            ?.takeIf { it.isNotBlank() }

    fun keepName(context: Context, name: String?) {
        // A null or blank name is ignored, so a stored name is never overwritten with an empty
        // one. apply() writes in the background, and cachedName also turns a blank value into
        // null.
        if (name.isNullOrBlank()) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_NAME, name).apply()
    }
}
