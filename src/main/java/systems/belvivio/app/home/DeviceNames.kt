/*
 * Stores and reads per-device nicknames in a private shared-preferences file, one string per key,
 * with keys built by recorderKey or PHONE. set trims and caps the input before writing, and get
 * filters what it reads back. A caller therefore only ever gets a non-blank name or null, and on
 * null falls back to the device's own name.
 */
package systems.belvivio.app.home

import android.content.Context
import systems.belvivio.app.recorder.LegacyNames

/**
 * Local nicknames for the devices shown in the Devices tab, kept in shared preferences on the
 * phone. Keyed by the device's identifier (`recorder:<serial-tail>` for the recorder).
 */
object DeviceNames {
    private const val PREFS = "conclave_device_names"

    /** Longest nickname kept. */
    const val MAX = 40

    /** Key for the connected recorder, from its advertised serial's tail. */
    fun recorderKey(serialTail: String) = "recorder:$serialTail"

    /** Key for the phone itself. */
    const val PHONE = "phone"

    /** The nickname for a device, or null when none is set, so the caller shows the device's name. */
    fun get(context: Context, key: String): String? {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null)
        // A recorder's nickname that is an old default card name is ignored.
        if (saved.isNullOrBlank() || (key.startsWith("recorder:") && LegacyNames.isOldCardName(saved))) return null
        return saved
    }

    /** Saves a nickname. A blank one clears it back to the device's own name. */
    fun set(context: Context, key: String, name: String?) {
        // A null or all-space name becomes empty here. For example, "  Studio  " is stored as
        // "Studio", and a 50-character name keeps only its first 40.
        val cleaned = name?.trim()?.take(MAX).orEmpty()
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().apply {
            // Removing the key rather than storing an empty string means get returns null for a
            // cleared name.
            if (cleaned.isEmpty()) remove(key) else putString(key, cleaned)
        }.apply()
    }
}
