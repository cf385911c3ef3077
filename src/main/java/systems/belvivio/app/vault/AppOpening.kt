/*
 * Decides when the app must ask for an unlock on opening by combining an in-memory return detector
 * with persisted settings. install registers lifecycle callbacks that count started activities.
 * When that count rises from zero after at least AWAY_MS with nothing visible, pending is raised,
 * openedAt is reset and MainActivity is brought forward, unless the returning screen is
 * MainActivity or listed in KEEP. Callers take pending once through consume, while due checks the
 * stored switch, biometric availability, the vault PIN and the time since authenticated last
 * recorded a success. The counters live only as long as the process, while the switch and last
 * success time persist in SharedPreferences.
 */
package systems.belvivio.app.vault

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R

/**
 * Verrouillage à l'ouverture de l'application.
 *
 * On garde à jour le nombre d'écrans visibles : si, à l'arrivée d'un écran au premier plan, `started` vaut 0
 * et qu'on a été masqué assez longtemps ([AWAY_MS]), le drapeau [pending] est relevé et l'accueil ramené au
 * premier plan.
 */
object AppOpening {

    /** 24 h entre deux demandes. */
    const val INTERVAL_MS = 24 * 60 * 60 * 1000L

    /** Absence minimale (plus aucune activité visible) avant de redemander au retour. */
    const val AWAY_MS = 5 * 60 * 1000L

    /** Activités devant lesquelles on ne ramène pas l'accueil au retour. */
    internal val KEEP = setOf(
        "PairingActivity", "DeviceEnrolActivity", "AddDeviceActivity",
        "LierOrdinateurActivity", "RecoveryKitActivity", "OutdatedActivity",
    )

    private const val PREFS = "app_opening"
    private const val KEY_ON = "ask_on_open"
    private const val KEY_LAST = "last_auth_at"

    // État en mémoire, réinitialisé au lancement du processus ([pending] vaut alors vrai).
    @Volatile internal var started = 0
    /**
     * Stays zero until the visible count first drops to zero, so the first screen after process
     * launch is never treated as a return; pending already starts true to cover that case.
     */
    @Volatile internal var awayAt = 0L
    /** Levé au retour après une absence ; remis à faux par [consume]. */
    @Volatile var pending = true
        internal set
    /** Instant du dernier retour au premier plan après une absence (ou du lancement du processus). */
    @Volatile var openedAt = System.currentTimeMillis()
        internal set

    val TITLE: String
        get() = L.t(R.string.app_opening_demander_ouverture)
    val DETAIL: String
        get() = L.t(R.string.app_opening_biometrie_ou_code_conclave_fois)

    /** Suit le démarrage / l'arrêt des activités (compteur d'écrans visibles + horodatage de départ). */
    fun install(app: Application) {
        // Each call registers another callback, so calling install twice would count every start
        // and stop twice.
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Read before the increment below, so only the first screen to appear while none
                // was visible can trigger. With the last stop at 0, a start at 4 minutes changes
                // nothing, while a start at 6 minutes raises pending.
                val returning = started == 0 && awayAt > 0L
                val gone = returning && System.currentTimeMillis() - awayAt >= AWAY_MS
                // Counted before the early return so the visible-screen total stays balanced with
                // onActivityStopped, whether or not a return fired.
                started++
                if (!gone) return
                pending = true
                openedAt = System.currentTimeMillis()
                // Ramène l'accueil au premier plan, sauf depuis les écrans de [KEEP].
                if (activity !is MainActivity && activity.javaClass.simpleName !in KEEP) {
                    activity.startActivity(
                        Intent(activity, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                    )
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped so that a stop with no matching counted start cannot push the count
                // below zero and hide later returns.
                started = (started - 1).coerceAtLeast(0)
                if (started == 0) awayAt = System.currentTimeMillis()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Vrai si un déverrouillage est à faire (et le consomme). */
    fun consume(): Boolean = pending.also { pending = false }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun askOnOpen(context: Context): Boolean = prefs(context).getBoolean(KEY_ON, true)

    fun setAskOnOpen(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ON, on).apply()
    }

    /**
     * Faut-il demander le déverrouillage maintenant ? Oui si :
     * - le réglage est actif (par défaut) ;
     * - un capteur biométrique est utilisable et le déverrouillage biométrique est autorisé ;
     * - un code conclave est défini ;
     * - qu'on n'a pas déjà authentifié depuis moins de 24 h.
     */
    fun due(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        if (!askOnOpen(context)) return false
        if (!BiometricStatus.read(context).available) return false
        if (!Vault.biometricAllowed(context)) return false
        if (!Vault.hasPin(context)) return false
        val last = prefs(context).getLong(KEY_LAST, 0L)
        // A missing timestamp reads as 0, so a prompt is due as soon as the other checks pass.
        // With the last success 23 hours ago this returns false; at 24 hours it returns true.
        return now - last >= INTERVAL_MS
    }

    /** Marque un déverrouillage réussi — reporte la prochaine demande de 24 h. */
    fun authenticated(context: Context, now: Long = System.currentTimeMillis()) {
        prefs(context).edit().putLong(KEY_LAST, now).apply()
    }
}
