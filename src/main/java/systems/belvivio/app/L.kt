/*
 * Resolves string and plural resources in one locale chosen by precedence: a forced locale first
 * (from the conclave.lang system property or from override), then the stored Lang choice, then the
 * app or system locale limited to Lang.SUPPORTED, with English as the fallback. init must receive
 * the Application before t and plural can read resources. Until then, t returns the R.string field
 * name and plural returns the bare count. Resources come from a cache of configured contexts keyed
 * by language tag, which override empties. The French punctuation helpers read the same locale.
 */
package systems.belvivio.app

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/**
 * Source unique de traduction : les chaînes passent par [t] et [plural], résolues dans la
 * locale courante.
 */
object L {
    /**
     * Set once by init. Every resource path checks isInitialized before it reads this.
     */
    private lateinit var app: Application

    /**
     * Force une locale ; avec null, revient à celle de la propriété `conclave.lang`, s'il y en a
     * une. Vide le cache des contextes configurés.
     */
    fun override(locale: Locale?) {
        // A null argument restores the locale read from the startup property rather than plain
        // null, so that property keeps priority over the stored choice.
        forced = locale ?: fromProperty
        synchronized(contexts) { contexts.clear() }
    }

    /**
     * Volatile, so a locale set by override on one thread is seen by readers on other threads
     * without locking. A blank or absent property gives null, meaning no forced locale. For
     * example, conclave.lang=fr forces French whatever the stored choice.
     */
    @Volatile
    private var forced: Locale? = System.getProperty("conclave.lang")?.takeIf { it.isNotBlank() }?.let { Locale.forLanguageTag(it) }
    /**
     * Copies the startup value of forced. It must be declared after forced, since object
     * properties initialize in order.
     */
    private val fromProperty: Locale? = forced

    /** Langue de la locale forcée, s'il y en a une. */
    internal fun forcedTag(): String? = forced?.language

    fun init(application: Application) {
        app = application
    }

    /** Langue effectivement utilisée. */
    fun locale(): Locale =
        forced ?: when (val choice = if (::app.isInitialized) Lang.choice(app) else Lang.SYSTEM) {
            // SYSTEM prefers the AppCompat per-app list, then the device's first locale. Only the
            // language is compared, so fr-CA gives fr and de-DE gives English.
            Lang.SYSTEM -> {
                val list = AppCompatDelegate.getApplicationLocales()
                val system = if (list.isEmpty) Resources.getSystem().configuration.locales[0] else list[0]
                Lang.SUPPORTED.firstOrNull { it == system?.language }?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
            }
            else -> Locale.forLanguageTag(choice)
        }

    /** Un seul Context configuré par locale, réutilisé d'un appel à l'autre. */
    private val contexts = HashMap<String, Context>()

    /**
     * Throws IllegalStateException if init was skipped. The public callers test this first and
     * fall back instead.
     */
    private fun resources(): Resources {
        check(::app.isInitialized) { "L.init n'a pas été appelé" }
        val target = locale()
        val tag = target.toLanguageTag()
        // Lookup and insert run under the map's lock, so two threads asking for the same tag store
        // a single context.
        val context = synchronized(contexts) {
            contexts[tag] ?: app.createConfigurationContext(
                Configuration(app.resources.configuration).apply { setLocale(target) },
            ).also { contexts[tag] = it }
        }
        return context.resources
    }

    /**
     * Nom de l'identifiant de ressource, cherché dans [R.string] : repli quand [init] n'a pas
     * été appelé.
     */
    private fun bare(id: Int) = R.string::class.java.fields.firstOrNull { field ->
        runCatching { field.getInt(null) }.getOrNull() == id
    }?.name ?: "string#$id"

    fun t(@StringRes id: Int): String =
        if (!::app.isInitialized) bare(id) else resources().getString(id)

    /**
     * On the fallback path, the format arguments are ignored.
     */
    fun t(@StringRes id: Int, vararg args: Any?): String =
        if (!::app.isInitialized) bare(id) else resources().getString(id, *args)

    /**
     * n both selects the plural form and is the only format argument. Before init, plural(id, 3)
     * gives "3".
     */
    fun plural(@PluralsRes id: Int, n: Int): String =
        if (!::app.isInitialized) n.toString() else resources().getQuantityString(id, n, n)

    /**
     * Here n only selects the form, so a placeholder for the count must be passed again in args.
     */
    fun plural(@PluralsRes id: Int, n: Int, vararg args: Any?): String =
        if (!::app.isInitialized) n.toString() else resources().getQuantityString(id, n, *args)

    /** Contexte configuré sur la locale courante, à envelopper dans attachBaseContext. */
    fun wrap(base: Context): Context {
        // Copies base's configuration so that only the locale differs.
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(locale())
        return base.createConfigurationContext(configuration)
    }

    /**
     * Compares only the language, so fr-CA and fr-FR both count as French.
     */
    val french: Boolean get() = locale().language == "fr"

    /**
     * Assemblage bilingue : espace fine insécable avant les deux-points, espace insécable devant
     * les %, en français seulement.
     */
    fun colon(label: Any?, value: Any?): String = if (french) "$label\u202F: $value" else "$label: $value"

    /**
     * percent(42) gives 42, a no-break space and % in French, and 42% otherwise.
     */
    fun percent(n: Number): String = if (french) "$n\u00A0%" else "$n%"

    fun quote(text: Any?): String = if (french) "« $text »" else "“$text”"
}
