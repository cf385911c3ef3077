package systems.belvivio.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigInteger
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Interceptor
import okhttp3.Response
import systems.belvivio.app.sync.Notifications

/**
 * Versioning logiciel des clients.
 *
 *  - Chaque requête embarque « X-Conclave-Client » ({plateforme}/{n}) ; les réponses annoncent
 *    « X-Conclave-Minimum-Version » (plancher, au-dessous → 426) et
 *    « X-Conclave-Recommended-Version » (bannière douce).
 *  - Un 426 « client_outdated » sous le plancher montre [OutdatedActivity] bloquante.
 *  - État PAR HÔTE, en mémoire et persisté (Gson) dans les prefs.
 *  - Bannière douce : hôte sous la recommandation, fermée jusqu'au lendemain.
 */
object ClientVersion {
    const val HEADER = "X-Conclave-Client"
    const val MINIMUM_HEADER = "X-Conclave-Minimum-Version"
    const val RECOMMENDED_HEADER = "X-Conclave-Recommended-Version"

    /** Code d'erreur porté par le corps d'un refus 426. */
    const val OUTDATED_CODE = "client_outdated"

    /** Statut HTTP du refus « client trop ancien ». */
    const val UPGRADE_REQUIRED = 426

    const val PLATFORM = "android"
    private const val PREFS = "client_version"
    private const val KEY_STATE = "state:"
    private const val KEY_DISMISSED = "banner_dismissed_on"

    /** ID stable de la notification « mettez à jour ». */
    const val NOTIFICATION_ID = 4511

    private const val KEY_NOTIFIED = "notified_minimum:"

    /** Routes joignables même refusé : elles ne posent pas de refus. */
    val OPEN: Set<String> = setOf("/api/conclave/app/version", "/api/conclave/app/apk", "/api/devices/self/revoke")

    /** Écrans jamais recouverts par la garde globale. */
    private val EXEMPT = setOf("BiometricActivity")

    private val states = ConcurrentHashMap<String, State>()
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun header(versionCode: Int = 481): String = "$PLATFORM/$versionCode"

    /** Compare deux versions numériques partie par partie ; null si l'une est illisible. */
    fun compare(a: String, b: String): Int? {
        val left = parts(a) ?: return null
        val right = parts(b) ?: return null
        val max = maxOf(left.size, right.size)
        for (i in 0 until max) {
            val cmp = left.getOrElse(i) { BigInteger.ZERO }.compareTo(right.getOrElse(i) { BigInteger.ZERO })
            if (cmp != 0) return cmp
        }
        return 0
    }

    private fun parts(v: String): List<BigInteger>? {
        val trimmed = v.trim()
        if (trimmed.isEmpty()) return null
        return trimmed.split(*charArrayOf()).map { part ->
            part.takeIf { it.isNotEmpty() && it.all { c -> c.isDigit() } }?.let { BigInteger(it) } ?: return null
        }
    }

    /** Vrai si [installed] est strictement sous [target] (illisible → faux). */
    fun below(installed: String, target: String?): Boolean =
        target != null && (compare(installed, target) ?: 0) < 0

    /** Lit le corps d'un 426 ; null si ce n'est pas un refus « client_outdated ». */
    fun parseRefusal(status: Int, body: String?): Refusal? {
        if (status != UPGRADE_REQUIRED || body.isNullOrBlank()) return null
        val obj = runCatching { JsonParser.parseString(body).asJsonObject }.getOrNull() ?: return null
        if (text(obj, "code") != OUTDATED_CODE) return null
        val error = text(obj, "error")?.takeIf { !it.isBlank() }
            ?: L.t(R.string.client_version_trop_ancienne_detail)
        val minimum = text(obj, "minimum")
        val updateUrl = text(obj, "update_url")?.takeIf { !it.isBlank() }
        return Refusal(error, minimum, updateUrl)
    }

    private fun text(obj: JsonObject, name: String): String? =
        obj.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Nouvel état d'un hôte après une réponse. Un 426 illisible garde l'état précédent ; une
     * route [OPEN] ne pose pas de refus mais rafraîchit plancher et recommandation.
     */
    fun next(
        previous: State?, status: Int, minimum: String?, recommended: String?,
        open: Boolean = false, body: () -> String?,
    ): State {
        val refusal = if (status == UPGRADE_REQUIRED) parseRefusal(status, body()) else null
        if (status == UPGRADE_REQUIRED && refusal == null) return previous ?: State()
        if (open && status != UPGRADE_REQUIRED) {
            val floor = minimum?.trim()?.takeIf { it.isNotEmpty() }
            return State(
                floor ?: previous?.minimum,
                recommended?.trim()?.takeIf { it.isNotEmpty() } ?: previous?.recommended,
                previous?.refusal?.let { if (floor != null) it.copy(minimum = floor) else it },
            )
        }
        return State(
            minimum?.trim()?.takeIf { it.isNotEmpty() } ?: refusal?.minimum,
            recommended?.trim()?.takeIf { it.isNotEmpty() },
            refusal,
        )
    }

    /** Refusé et sous le plancher (plancher inconnu → bloqué). */
    fun blocked(state: State?, installed: Int = 481): Boolean {
        val refusal = state?.refusal ?: return false
        val minimum = refusal.minimum ?: state.minimum ?: return true
        return below(installed.toString(), minimum)
    }

    fun bannerDue(state: State?, dismissedOn: String?, today: String, installed: Int = 481): Boolean =
        state != null && !blocked(state, installed) &&
            below(installed.toString(), state.recommended) && dismissedOn != today

    /** Minimum à signaler par notification, ou null si pas bloqué / déjà signalé. */
    fun notifyDue(state: State?, notifiedMinimum: String?, installed: Int = 481): String? {
        if (!blocked(state, installed)) return null
        val minimum = state?.refusal?.minimum ?: state?.minimum ?: ""
        return if (minimum != notifiedMinimum) minimum else null
    }

    /** Dernier état connu d'un hôte donné (mémoire d'abord, puis prefs — survit au redémarrage),
     *  null = aucun. */
    fun state(host: String?): State? {
        val key = host?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        states[key]?.let { return it }
        val stored = prefs()?.getString(KEY_STATE + key, null) ?: return null
        val parsed = runCatching { gson.fromJson(stored, State::class.java) }.getOrNull() ?: return null
        states[key] = parsed
        return parsed
    }

    /** État de l'hôte courant. */
    fun current(context: Context): State? =
        state(currentHost(context))

    /** Hôte résolu de l'hôte actif (ou null si non configuré). */
    fun currentHost(context: Context): String? {
        val base = AppSettings(context).baseUrl
        return if (base.isNullOrBlank()) null else DirectMode.hostOf(base)
    }

    /** Persiste l'état d'un hôte (mémoire + prefs), prévient les observateurs si changé. */
    fun record(host: String, state: State) {
        val key = host.trim().lowercase().takeIf { it.isNotEmpty() } ?: return
        if (state(key) == state) return // inchangé
        states[key] = state
        prefs()?.edit()?.putString(KEY_STATE + key, gson.toJson(state))?.apply()
        main.post { listeners.forEach { runCatching { it() } } }
    }

    /** Observe tout changement d'état (UI qui rafraîchit ses indicateurs). */
    fun listen(listener: () -> Unit) {
        listeners.addIfAbsent(listener)
    }

    fun unlisten(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Faut-il montrer la bannière « mise à jour » maintenant ? Un hôte sous la recommandation,
     * sans refus actif, encore non fermé aujourd'hui.
     */
    fun bannerShown(context: Context): Boolean =
        bannerDue(
            current(context),
            prefs()?.getString(KEY_DISMISSED, null),
            LocalDate.now().toString(),
        )

    /** Ferme la bannière jusqu'à demain. */
    fun dismissBanner() {
        prefs()?.edit()?.putString(KEY_DISMISSED, LocalDate.now().toString())?.apply()
        main.post { listeners.forEach { runCatching { it() } } }
    }

    /**
     * Notifie si l'hôte courant est au-dessous de son plancher et que ce minimum ne l'a pas
     * déjà été. Idempotente par « minimum signalé ».
     */
    fun notifyIfRefused(context: Context) {
        val host = currentHost(context) ?: return
        val prefs = prefs() ?: return
        val minimum = notifyDue(state(host), prefs.getString(KEY_NOTIFIED + host, null))
            ?: return // pas dû (pas refusé / déjà notifié)
        val app = context.applicationContext
        val title = L.t(R.string.client_version_mettez_jour)
        val body = state(host)?.refusal?.error
            ?: L.t(R.string.client_version_trop_ancienne_detail)
        Notifications.post(
            app,
            "notify_update_available",
            "update_available",
            NOTIFICATION_ID,
            title,
            body,
            Intent(app, OutdatedActivity::class.java),
        )
        prefs.edit().putString(KEY_NOTIFIED + host, minimum).apply()
    }

    // ── Réseau ─────────────────────────────────────────────────────────────

    /**
     * Observe un échange pour l'[host] dont l'URL a servi à construire la requête.
     *
     * Enregistre UNIQUEMENT sur signal pertinent (426, en-tête de plancher ou de
     * recommandation, ou état déjà connu) → pas d'entrée fantôme. Toute erreur est ignorée.
     */
    internal fun observe(host: String, response: Response) {
        runCatching {
            val code = response.code
            val minimum = response.header(MINIMUM_HEADER)
            val recommended = response.header(RECOMMENDED_HEADER)
            if (code != UPGRADE_REQUIRED && minimum == null && recommended == null && state(host) == null) return
            val open = response.request.url.encodedPath.trimEnd(*charArrayOf()) in OPEN
            record(host, next(state(host), code, minimum, recommended, open) {
                runCatching { response.peekBody(65536).string() }.getOrNull()
            })
        }
    }

    /** Interceptor OkHttp : tamponne l'en-tête et observe toutes les réponses. */
    val interceptor: Interceptor = Interceptor { chain ->
        val sent = chain.request().newBuilder().header(HEADER, header()).build()
        val response = chain.proceed(sent)
        observe(sent.url.host, response)
        response
    }

    private val main by lazy { Handler(Looper.getMainLooper()) }
    @Volatile private var app: Context? = null
    private val gson = Gson()

    /** À appeler le plus tôt possible — garde le contexte d'application (pas de fuite
     *  d'activité) et donne accès aux prefs depuis la garde globale. */
    fun init(context: Context) {
        app = context.applicationContext
    }

    private fun prefs(): SharedPreferences? =
        app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Garde globale : ouvre [OutdatedActivity] par-dessus l'écran visible dès que l'hôte courant est bloqué. */
    fun install(application: Application) {
        init(application)
        var foreground: Activity? = null

        fun gate(activity: Activity?) {
            if (activity == null || activity is OutdatedActivity || activity.isFinishing) return
            if (activity.javaClass.simpleName in EXEMPT) return
            if (!blocked(current(activity))) return
            activity.startActivity(Intent(activity, OutdatedActivity::class.java))
        }

        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {
                foreground = activity
                gate(activity)
            }
            override fun onActivityPaused(activity: Activity) {
                if (foreground === activity) foreground = null
            }
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        listen { gate(foreground) }
    }

    /** Refus « client trop ancien » porté par un 426. */
    data class Refusal(val error: String, val minimum: String?, val updateUrl: String?)

    /** État versioning d'un hôte. */
    data class State(
        val minimum: String? = null,
        val recommended: String? = null,
        val refusal: Refusal? = null,
    )
}
