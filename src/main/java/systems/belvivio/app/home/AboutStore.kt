/*
 * Keeps the About page for each space. The last body fetched is stored in the "about" preferences
 * and shown at once, with local edits from a persisted change layer laid over it. fetch reloads
 * the page from the server, stores the raw body and reconciles the layer against it. submit
 * records an edit in the layer right away, then posts it in the background and marks it refused if
 * the server rejects it. Every key includes the space, so each server and active account keeps its
 * own page and edits.
 */
package systems.belvivio.app.home

import android.content.Context
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Pending

/**
 * La page About juste servie, persistée : l'écran s'ouvre à l'instant sur la dernière version
 * lue, le réseau ne répond que pour la corriger.
 */
object AboutStore {

    private const val PREFS = "about"

    /**
     * Returns null when nothing is stored for the space or the stored body does not parse;
     * otherwise the local edits are applied over it at the current time.
     */
    fun cached(ctx: Context, space: String = space(ctx)): About.Page? =
        About.parse(prefs(ctx).getString("page:$space", null))?.let { layer(ctx, space).apply(it, now()) }

    data class Answer(val page: About.Page? = null, val error: String? = null, val missing: Boolean = false)

    // blocant : appeler depuis un thread d'arrière-plan.
    fun fetch(ctx: Context, space: String = space(ctx)): Answer {
        val s = AppSettings(ctx)
        if (!s.isConfigured) return Answer(error = L.t(R.string.whats_new_aucun_conclave_lie))
        val res = runCatching { ServerApi(s.baseUrl, s.deviceToken).call("GET", "/api/conclave/about") }
        res.onFailure { return Answer(error = it.message ?: L.t(R.string.direct_mode_conclave_injoignable)) }
        val raw = res.getOrThrow()
        /**
         * A server error leaves the stored page untouched; missing is set only for code 404.
         */
        raw.error?.let { return Answer(error = it, missing = raw.code == 404) }
        val page = About.parse(raw.body) ?: return Answer(error = L.t(R.string.server_api_reponse_conclave_illisible))
        /**
         * The body is stored only after it parses, so cached never reads back an unreadable page.
         */
        prefs(ctx).edit().putString("page:$space", raw.body).apply()
        val nowMs = now()
        val changes = layer(ctx, space)
        /**
         * The local edits are reconciled against the fresh page before they are applied to it.
         */
        changes.reconcile(page, nowMs)
        return Answer(page = changes.apply(page, nowMs))
    }

    fun submit(ctx: Context, c: About.Change, done: (String?) -> Unit): Boolean {
        val app = ctx.applicationContext
        val space = space(app)
        // If a send is already running under the same space and change key, this returns false and
        // does not record the change again.
        if (Pending.running(key(space, c))) return false
        val store = layer(app, space)
        // The change is recorded before the request goes out, so the screen shows the edit while
        // it is pending.
        store.add(c.key, c, now())
        return Pending.send(key(space, c), work = {
            val s = AppSettings(app)
            runCatching { ServerApi(s.baseUrl, s.deviceToken).call("POST", About.path(c), About.body(c)).error }
                .getOrElse { it.message ?: L.t(R.string.direct_mode_conclave_injoignable) }
        }) { err ->
            if (err != null) store.refused(c.key)
            // Any error, including a network failure caught by runCatching, marks the edit
            // refused; done receives a sentence built from the error, or null on success.
            done(if (err != null) ServerApi.sentence(err) else null)
        }
    }

    fun running(ctx: Context, c: About.Change): Boolean =
        Pending.running(key(space(ctx), c))

    fun space(ctx: Context): String =
        Spaces.keyOf(AppSettings(ctx).baseUrl, AccountStore.cached(ctx).account?.active?.id)

    fun layer(ctx: Context, space: String = space(ctx)): PersistedChanges<About.Page, About.Change> =
        About.layer(store(ctx, space))

    private fun store(ctx: Context, space: String) = object : PersistedChanges.Store {
        private val p = ctx.applicationContext.getSharedPreferences("local_changes", Context.MODE_PRIVATE)
        private val key = "about:$space"
        override fun read(): String? = p.getString(key, null)
        override fun write(text: String?) { p.edit().apply { if (text == null) remove(key) else putString(key, text) }.apply() }
    }

    /**
     * Because the key includes the space, the same change key in two spaces never shares a running
     * send.
     */
    private fun key(space: String, c: About.Change) = "about:${space}:${c.key}"

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun now() = System.currentTimeMillis()
}
