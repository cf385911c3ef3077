/*
 * Decides and prepares background update downloads: a switch stored in the private "sync_settings"
 * preferences defaults to on, and shouldDownload combines it with version and network facts the
 * caller supplies. The battery checks let a screen see whether the app is exempt from battery
 * optimisation and open the system page that grants the exemption. sizeLabel turns a download size
 * into French-formatted text.
 */
package systems.belvivio.app.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale
import systems.belvivio.app.sync.SyncPolicy

/**
 * Travail en arrière-plan : le téléchargement automatique des mises à jour et l'exemption
 * d'optimisation de batterie dont il dépend.
 */
object BackgroundWork {

    const val KEY_UPDATE_DOWNLOAD = "background_update_download"

    /** Vrai si la machinerie dormante doit télécharger une mise à jour à notre place. */
    fun updateDownload(context: Context): Boolean =
        context.getSharedPreferences("sync_settings", Context.MODE_PRIVATE)
            .getBoolean(KEY_UPDATE_DOWNLOAD, true)

    /**
     * Faut-il lancer le téléchargement ? Seulement si le réglage est actif, qu'une version plus
     * récente existe et que le réseau n'est pas facturé.
     */
    fun shouldDownload(enabled: Boolean, phone: SyncPolicy.Phone, newer: Boolean): Boolean =
        enabled && newer && phone.unmetered

    /**
     * L'application est-elle exemptée d'optimisation de batterie ? Toujours vrai avant Android M
     * ou sans [PowerManager].
     */
    fun batteryExempt(context: Context): Boolean {
        // Before API 23 there is no battery optimisation to escape, so the app counts as exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            ?: return true
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Le dialogue système qui demande l'exemption pour cette application ; à défaut d'une activité
     * pour le prendre en charge, la liste des réglages d'optimisation de batterie.
     */
    @SuppressLint("BatteryLife")
    fun exemptionIntent(context: Context): Intent {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // Some devices have no activity for the per-app request. Falling back to the general list
        // keeps startActivity from failing for lack of a handler.
        return if (direct.resolveActivity(context.packageManager) != null) direct
        else Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }

    /** La taille en Mo/Go qu'un humain lit, [empty] à zéro ou en dessous. */
    fun sizeLabel(bytes: Long, empty: String, locale: Locale = Locale.FRANCE): String {
        // Sizes use binary units: 1,048,576 bytes per Mo and 1024 Mo per Go. With the default
        // French locale, 5,242,880 bytes gives "5 Mo", and 1,610,612,736 bytes gives 1536 Mo,
        // shown as "1,5 Go".
        val mb = bytes / 1_048_576.0
        return when {
            bytes <= 0 -> empty
            mb < 1 -> "< 1 Mo"
            mb < 1024 -> String.format(locale, "%.0f Mo", mb)
            else -> String.format(locale, "%.1f Go", mb / 1024)
        }
    }

}
