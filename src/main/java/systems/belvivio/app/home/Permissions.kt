/*
 * Decides, for each sensitive permission group, whether it is granted, can still be requested, or
 * is blocked so that only the device settings can grant it, and builds the settings intent for the
 * blocked case. state maps a Kind to its Android permission strings through permissions, checks
 * them, and passes the grant result, the app's own asked-before record and the rationale flag to
 * the pure classify. The asked-before record lives in a private SharedPreferences file keyed by
 * permission string. Callers must call markAsked after the system dialog has really been shown, or
 * a denied permission can never read as BLOCKED.
 */
package systems.belvivio.app.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import systems.belvivio.app.ble.BlePermissions

/**
 * Permissions sensibles, dans l'ordre : micro → Bluetooth → notifications.
 */
object Permissions {

    enum class Kind { MICROPHONE, BLUETOOTH, NOTIFICATIONS }

    /** Les trois états qu'une permission peut avoir. */
    enum class State {
        /** Accordée. */
        GRANTED,
        /** Android sait encore poser la question. */
        ASK,
        /** Android ne redemande plus : seul le réglage de l'appareil rouvre la porte. */
        BLOCKED,
    }

    /** L'état réel de [kind]. */
    fun state(activity: Activity, kind: Kind): State {
        // Notifications avant Android 13 : l'autorisation est une case des
        // réglages, accordée en installant l'appli — on ne la « demande » pas.
        if (kind == Kind.NOTIFICATIONS && Build.VERSION.SDK_INT < 33) {
            // Before API 33 there is no runtime dialog for notifications, so a disabled switch is
            // BLOCKED rather than ASK: nothing the app requests can turn it on.
            return if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                State.GRANTED
            } else {
                State.BLOCKED
            }
        }
        val perms = permissions(kind)
        // For notifications on API 33+, holding POST_NOTIFICATIONS is not enough, because the user
        // can still switch notifications off in settings, so both checks must pass.
        val granted =
            perms.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED } &&
                (
                    kind != Kind.NOTIFICATIONS ||
                        NotificationManagerCompat.from(activity).areNotificationsEnabled()
                )
        // Sans justification à afficher, on ne distingue pas « première fois »
        // de « ne plus demander » sauf à avoir déjà posé la question, ce que
        // [markAsked] mémorise.
        val askedBefore = perms.any { askedBefore(activity, it) }
        // A single permission in the group that Android would still explain is enough to count the
        // group as askable again.
        val mayAskAgain = perms.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        // Worked cases: denied, never asked, no rationale gives ASK (first request); denied, asked
        // before, no rationale gives BLOCKED.
        return classify(granted, askedBefore, mayAskAgain)
    }

    /**
     * Pur. Une permission refusée n'est bloquée que si la question a déjà été
     * posée et qu'Android ne propose plus de justification.
     */
    fun classify(granted: Boolean, askedBefore: Boolean, showRationale: Boolean): State =
        when {
            granted -> State.GRANTED
            // Granted is tested first, so a stale asked flag can never mark a granted permission
            // BLOCKED; (false, true, true) gives ASK because Android still allows the dialog.
            askedBefore && !showRationale -> State.BLOCKED
            else -> State.ASK
        }

    /** Les autorisations Android derrière chaque [Kind]. */
    fun permissions(kind: Kind): Array<String> = when (kind) {
        Kind.MICROPHONE -> arrayOf(Manifest.permission.RECORD_AUDIO)
        // The Bluetooth set comes from BlePermissions.required().
        Kind.BLUETOOTH -> BlePermissions.required()
        // The empty array below API 33 is never reached by state, which returns early for
        // notifications on those versions.
        Kind.NOTIFICATIONS ->
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
    }

    /** Android ne dit jamais « refusé définitivement » tout seul : l'app doit le mémoriser. */
    fun markAsked(context: Context, perms: Array<String>) {
        // Each permission string becomes its own key set to true; nothing in this object clears
        // these keys, so a permission stays asked once marked, and the write is asynchronous.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .apply { perms.forEach { putBoolean(it, true) } }
            .apply()
    }

    /**
     * An absent key reads as false, meaning never asked.
     */
    fun askedBefore(context: Context, perm: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(perm, false)

    /** L'écran de l'appli dans les réglages. */
    fun settingsIntent(context: Context, kind: Kind): Intent =
        if (kind == Kind.NOTIFICATIONS && Build.VERSION.SDK_INT >= 26) {
            // On API 26+ notifications open their own settings page; every other case opens the
            // app details page, where permissions are reached.
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }

    /**
     * Name of the preferences file shared by markAsked and askedBefore.
     */
    private const val PREFS = "conclave_permissions"
}
