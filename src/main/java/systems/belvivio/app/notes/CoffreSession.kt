/*
 * Decides whether the vault must be locked again when the app comes back to the foreground, using
 * a count of started activities. install registers lifecycle callbacks: the first start calls
 * onForeground, and the last stop calls onBackground, which takes a snapshot of tabOpen. handedOut
 * records a time that onForeground consumes, and a recent handoff skips the relock. Opened files
 * are wiped at install, on every return, and on going to the background unless a handoff was
 * recorded within 5 s.
 */
package systems.belvivio.app.notes

import kotlin.math.abs
import systems.belvivio.app.vault.Vault

/**
 * Session du coffre-fort avancé : re-verrouille le coffre au retour au premier plan
 * s'il était affiché au passage en arrière-plan.
 *
 * [CoffrePasskeyScreen] annonce via [handedOut] l'ouverture volontaire du navigateur
 * pour la passkey. Règle appliquée au retour :
 *  - handedOut + proche de onBackground + < [HANDOFF_MS] → retour volontaire, pas de
 *    re-verrouillage ;
 *  - sinon → re-verrouillage du coffre et appel de [onRelock].
 */
object CoffreSession {
    /** Le navigateur a été ouvert VOLONTAIREMENT (retour vers la passkey attendu). */
    @Volatile private var handedOutAt: Long? = null

    /** Le coffre-fort avancé est-il affiché ? */
    @Volatile var tabOpen: Boolean = false

    /** Compteur d'activités startées — détecte la première montée/dernière descente app. */
    private var started = 0

    /** La dernière activité s'est arrêtée pour être recréée (rotation, etc.). */
    private var changingConfig = false

    /**
     * Time of the last move to the background; null means no return is pending, so onForeground
     * does nothing.
     */
    @Volatile private var backgroundSince: Long? = null

    /** Le coffre était-il affiché au passage en arrière-plan ? (figé dans [onBackground]) */
    @Volatile private var openAtBackground = false

    /** Le sélecteur de passkey vient d'être ouvert volontairement. */
    fun handedOut(now: Long = System.currentTimeMillis()) {
        handedOutAt = now
    }

    /** L'application passe en arrière-plan : on FIGE "tabOpen" maintenant. */
    fun onBackground(now: Long = System.currentTimeMillis()) {
        backgroundSince = now
        openAtBackground = tabOpen
    }

    /**
     * L'application revient au premier plan. Renvoie s'il faut re-verrouiller le
     * coffre, en consommant et purgeant l'état de retour vers la passkey.
     */
    fun onForeground(now: Long = System.currentTimeMillis()): Boolean {
        // If onBackground never ran, as on the first start after install, there is no relock, and
        // clearing the time here makes a repeated call return false as well.
        val bgAt = backgroundSince ?: return false
        backgroundSince = null
        val handoff = handedOutAt
        // The handoff time is consumed on every return, so it covers only a single round trip.
        handedOutAt = null
        // On n'agit que si le coffre-fort était affiché quand l'app est PASSÉE en
        // arrière-plan. Si l'utilisateur a quitté l'onglet avant, on ne verrouille pas.
        // Hors retour passkey, tout aller-retour re-verrouille, quelle que soit sa durée.
        if (!openAtBackground) return false
        // Example: handedOut at 0, background at 2000, foreground at 60000 gives |2000 - 0| = 2000
        // ≤ 5000 and 60000 < 120000, so no relock; a foreground at 130000 would relock.
        val livingOpen = handoff != null &&
            abs(bgAt - handoff) <= 5_000L &&
            now - handoff < HANDOFF_MS
        return !livingOpen
    }

    /**
     * Délai restant avant re-verrouillage : [unlockedUntil] (date de fin de
     * déverrouillage) moins [now]. Nul si déjà expiré.
     */
    fun relockIn(unlockedUntil: Long, now: Long = System.currentTimeMillis()): Long? =
        (unlockedUntil - now).takeIf { it > 0 }

    /** Branche le verrouillage du coffre sur le cycle de vie de l'app. */
    fun install(app: android.app.Application) {
        // Efface ce qui reste d'une ouverture précédente.
        CoffreFileFlow.wipeOpened(app)
        app.registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(a: android.app.Activity) {
                // Only the step from zero started activities counts as a return to the foreground;
                // later starts only increment the counter.
                if (started++ != 0) return
                if (changingConfig) { changingConfig = false; return }
                val relock = onForeground()
                // onForeground has already taken its decision, so opened files are wiped whether
                // or not the vault is locked.
                CoffreFileFlow.wipeOpened(app)
                if (relock) { Vault.lock(); onRelock?.invoke() }
            }
            override fun onActivityStopped(a: android.app.Activity) {
                if (--started > 0) return
                // Resets the counter to zero so that the next start is always treated as the
                // first.
                started = 0
                if (a.isChangingConfigurations) { changingConfig = true; return }
                val now = System.currentTimeMillis()
                onBackground(now)
                // Sauf retour passkey annoncé juste avant, on efface ce qui a été ouvert.
                val hv = handedOutAt
                // Uses the same 5 s tolerance as onForeground, so opened files are kept while the
                // browser is open for the passkey; handedOutAt itself is only cleared by
                // onForeground.
                if (hv == null || abs(now - hv) > 5_000L) CoffreFileFlow.wipeOpened(app)
            }
            override fun onActivityCreated(a: android.app.Activity, b: android.os.Bundle?) {}
            override fun onActivityResumed(a: android.app.Activity) {}
            override fun onActivityPaused(a: android.app.Activity) {}
            override fun onActivitySaveInstanceState(a: android.app.Activity, b: android.os.Bundle) {}
            override fun onActivityDestroyed(a: android.app.Activity) {}
        })
    }

    /** Rappelé lors d'un re-verrouillage imposé. */
    @Volatile var onRelock: (() -> Unit)? = null

    /** Fenêtre maximale pour un retour volontaire vers la passkey. */
    const val HANDOFF_MS = 120_000L   // 2 minutes
}
