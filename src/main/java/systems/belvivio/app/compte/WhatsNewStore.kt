/*
 * Keeps the "what's new" page in private shared preferences under "page", and the newest release
 * date the user acknowledged under "seen". fetch queries the server, lets pick choose between the
 * server body, a relay fallback on 404, or an error, and caches only a body that parsed. cached,
 * markSeen and hasUnread read that stored state, so unread status reflects the last successful
 * fetch.
 */
package systems.belvivio.app.compte

import android.content.Context
import android.content.SharedPreferences
import systems.belvivio.app.AppSettings
import systems.belvivio.app.AppUpdates
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Cache et relève locaux de « Quoi de neuf ».
 */
object WhatsNewStore {

    private const val PREFS = "whats_new"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Dernières notes en cache, filtrées pour ce téléphone. */
    fun cached(ctx: Context): WhatsNew.Page? =
        WhatsNew.parse(prefs(ctx).getString("page", null))?.let(WhatsNew::forThisPhone)

    /** Version la plus récente dont on a dit avoir vu les notes (null = jamais). */
    fun seen(ctx: Context): String? = prefs(ctx).getString("seen", null)

    /**
     * On enregistre comme vue la version **la plus récente** de la page, pas
     * celle affichée.
     */
    fun markSeen(ctx: Context, page: WhatsNew.Page) {
        // An empty release list returns early and leaves "seen" unchanged; otherwise the largest
        // date string is stored.
        val newest = page.releases.maxOfOrNull { it.date } ?: return
        prefs(ctx).edit().putString("seen", newest).apply()
    }

    /**
     * Either argument may be null: no cached page yet, or nothing ever seen.
     */
    fun hasUnread(ctx: Context): Boolean = WhatsNew.unread(cached(ctx), seen(ctx))

    /** Résultat d'une relève : une page à afficher, ou une erreur. */
    data class Answer(
        val page: WhatsNew.Page? = null,
        val error: String? = null,
        val missing: Boolean = false,
        val fromRelay: Boolean = false,
    )

    /**
     * Tranche la *réponse brute* du conclave.
     *
     * @param relay texte de secours, lu seulement quand le conclave répond 404.
     */
    fun pick(raw: ServerApi.Raw, relay: () -> String?): Picked {
        if (raw.error != null) {
            // Sur un 404, on se rabat sur les notes du relais.
            if (raw.code == 404) {
                // The relay supplier is invoked only on this 404 path.
                val bundled = relay()
                val page = WhatsNew.parse(bundled)
                // Unparsable relay text yields missing = true with the server's error and no body
                // to cache.
                return if (page == null)
                    Picked(null, Answer(error = raw.error, missing = true))
                else Picked(bundled, Answer(page = WhatsNew.forThisPhone(page), fromRelay = true))
            }
            // Any other error returns a null body, so the existing cache is kept.
            return Picked(null, Answer(error = raw.error))
        }
        // A successful response whose body does not parse becomes an error, and nothing is cached.
        val page = WhatsNew.parse(raw.body)
            ?: return Picked(null, Answer(error = L.t(R.string.server_api_reponse_conclave_illisible)))
        // The unfiltered raw body is cached; phone filtering is reapplied on every read through
        // cached.
        return Picked(raw.body, Answer(page = WhatsNew.forThisPhone(page)))
    }

    /**
     * Interroge le conclave ; un corps lisible remplace la page mise en cache.
     * À appeler hors du fil principal.
     */
    fun fetch(ctx: Context): Answer {
        val settings = AppSettings(ctx)
        // No network call is made until settings are configured.
        if (!settings.isConfigured)
            return Answer(error = L.t(R.string.whats_new_aucun_conclave_lie))
        // Any exception from the call is turned into an error Answer, using its message or a
        // localized fallback.
        return runCatching {
            ServerApi(settings.baseUrl, settings.deviceToken).call("GET", "/api/conclave/changelog")
        }.fold(
            onSuccess = { raw ->
                val picked = pick(raw) { AppUpdates.relayText("nouveautes.json") }
                // Met en cache le corps utilisable pour la prochaine ouverture hors ligne.
                picked.body?.let { prefs(ctx).edit().putString("page", it).apply() }
                picked.answer
            },
            onFailure = { e ->
                Answer(error = e.message ?: L.t(R.string.direct_mode_conclave_injoignable))
            })
    }

    /** Corps brut à mettre en cache (s'il est lisible) et réponse à afficher. */
    data class Picked(val body: String?, val answer: Answer)
}
