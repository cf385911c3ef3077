/*
 * Lists the recorders paired with this phone and tracks recorders declared lost. The linked list
 * comes only from the key vault and holds at most one entry. Lost markers sit in a separate
 * preferences file as "lost:" plus serial, mapped to the declaration time. declareLost forgets the
 * vault key and then writes the marker, so the recorder leaves linked and shows up in lost;
 * dismissLost removes only the marker.
 */
package systems.belvivio.app.home

import android.content.Context
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recorder.RecorderKeyVault

/**
 * Les enregistreurs associés à ce téléphone, lus depuis le coffre de clés,
 * sans scan BLE.
 */
object Recorders {

    /**
     * The label is computed once, when the enum is initialised.
     */
    enum class Type(val label: String) { RECORDER(L.t(R.string.admin_activity_carte)) }

    data class Known(
        val serial: String,
        val type: Type,
        val keyImportedAt: Long,
        val hardwareBacked: Boolean?,
    )

    /** Un enregistreur déclaré perdu, et quand. */
    data class Lost(val serial: String, val type: Type, val at: Long)

    private const val PREFS = "conclave_recorders"
    private const val KEY_PREFIX = "lost:"

    /** Les enregistreurs dont la clé est sur ce téléphone. Jamais de scan. */
    fun linked(context: Context): List<Known> {
        // Coffre illisible ou vide : aucun enregistreur listé.
        val status = runCatching { RecorderKeyVault(context).status() }.getOrNull()
            ?: return emptyList()
        // Always a single-element list, built from the vault status.
        return listOf(Known(status.serial, Type.RECORDER, status.importedAt, status.hardwareBacked))
    }

    /** Les enregistreurs signalés perdus, du plus récent au plus ancien. */
    fun lost(context: Context): List<Lost> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Keys without the prefix are ignored, a missing value reads as 0, and newer declarations
        // come first.
        return prefs.all.keys
            .filter { it.startsWith(KEY_PREFIX) }
            .map { Lost(it.removePrefix(KEY_PREFIX), Type.RECORDER, prefs.getLong(it, 0)) }
            .sortedByDescending { it.at }
    }

    /** Délier : oublie la clé de l'enregistreur ; un échec est ignoré. */
    fun unlink(context: Context) {
        // Any failure is swallowed, so the caller cannot tell whether the key was actually
        // forgotten.
        runCatching { RecorderKeyVault(context).forget() }
    }

    /** Les quatre derniers caractères du numéro de série. */
    fun tail(serial: String): String = serial.takeLast(4)


    /** Déclarer un enregistreur perdu : on délie d'abord, puis on écrit la marque. */
    fun declareLost(context: Context, serial: String, now: Long = System.currentTimeMillis()) {
        // unlink does not take the serial; it forgets whichever key the vault holds.
        unlink(context)
        // Declaring the same serial again overwrites its time, so there is never a duplicate
        // entry.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_PREFIX + serial, now)
            .apply()
    }

    /** Retire la marque « perdu » de [serial]. */
    fun dismissLost(context: Context, serial: String) {
        // Removing a serial that has no marker does nothing.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_PREFIX + serial)
            .apply()
    }
}
