/*
 * Stores the user's language choice (system, or a supported tag) in SyncSettings preferences and
 * pushes it to AppCompat's per-app locale list. A forced locale from L wins over the stored choice
 * when applying. Choosing writes synchronously, resets L's override and cache, applies the locale,
 * then restarts through a replaceable callback.
 */
package systems.belvivio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import systems.belvivio.app.settings.SyncSettings

/**
 * Choix de langue, persisté dans les préférences de [SyncSettings].
 */
object Lang {
    const val KEY = "language"
    const val SYSTEM = "system"

    val SUPPORTED = listOf("fr", "en")

    /**
     * Any stored value other than system, fr or en, including a missing one, reads as SYSTEM.
     */
    fun choice(context: Context): String =
        SyncSettings.prefs(context).getString(KEY, SYSTEM)?.takeIf { it == SYSTEM || it in SUPPORTED } ?: SYSTEM

    /** Applique la locale forcée ou, à défaut, le choix persisté. */
    fun apply(context: Context) {
        // forcedTag returns only the language, e.g. fr, so any region of a forced locale is not
        // passed on.
        val tag = L.forcedTag() ?: choice(context)
        // An empty list tells AppCompat to follow the system locale.
        AppCompatDelegate.setApplicationLocales(
            if (tag == SYSTEM) LocaleListCompat.getEmptyLocaleList() else LocaleListCompat.forLanguageTags(tag),
        )
    }

    /** Enregistre le choix puis redémarre. */
    fun choose(context: Context, value: String) {
        // commit et non apply : le redémarrage qui suit tuerait le processus avant l'écriture.
        SyncSettings.prefs(context).edit().putString(KEY, value).commit()
        // Retour à la locale de la propriété système, s'il y en a une, et vidage du cache.
        L.override(null)
        // Must follow override(null), so that a property-forced locale still wins over the newly
        // stored value.
        apply(context)
        restart(context)
    }

    /**
     * Remplaçable. Par défaut : programme la relance de l'activité de lancement, puis termine
     * le processus.
     */
    var restart: (Context) -> Unit = { context ->
        val relaunch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (relaunch != null) {
            // FLAG_CANCEL_CURRENT replaces any relaunch intent still pending from an earlier call.
            // The alarm fires 300 ms from now, later than the kill scheduled 100 ms out. Without a
            // launch intent, nothing is scheduled and the process is not killed.
            val pending = PendingIntent.getActivity(context, 0, relaunch, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 300, pending)
            // Fin du processus différée de 100 ms sur la boucle principale.
            Handler(Looper.getMainLooper()).postDelayed({ Process.killProcess(Process.myPid()) }, 100)
        }
    }
}
