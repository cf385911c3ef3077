/*
 * Keeps each device's last readings in one private SharedPreferences file, with keys made from a
 * field prefix plus the device string. Writes go through apply, which updates memory at once and
 * writes to disk in the background. Reads fall back to sentinels when a key is absent: -1 for
 * battery level and waiting count, 0 for the battery timestamp, and null for storage.
 */
package systems.belvivio.app.sync

import android.content.Context
import android.content.SharedPreferences

/**
 * The last-known state of each device — battery, storage and waiting count — kept in one
 * key-value store.
 */
object DeviceState {
    data class Battery(val level: Int, val charging: Boolean)
    data class Storage(val free: Long, val total: Long)

    /**
     * Using applicationContext means any Context passed in reaches the same named file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("conclave_sync_state", Context.MODE_PRIVATE)

    /** Save a battery reading for [device], stamped with the current time (read back by [batteryAt]). */
    fun saveBattery(context: Context, device: String, level: Int, charging: Boolean) {
        /**
         * All three keys go through one editor, so they are applied together.
         */
        prefs(context).edit()
            .putInt("battery_$device", level)
            .putBoolean("charging_$device", charging)
            .putLong("battery_at_$device", System.currentTimeMillis())
            .apply()
    }

    /** Forget a device's battery reading, its charging flag and its timestamp. */
    fun forgetBattery(context: Context, device: String) {
        prefs(context).edit()
            .remove("battery_$device").remove("charging_$device").remove("battery_at_$device")
            .apply()
    }

    /**
     * Returns 0 when the device has never been saved or has been forgotten.
     */
    fun batteryAt(context: Context, device: String): Long = prefs(context).getLong("battery_at_$device", 0L)

    fun battery(context: Context, device: String): Battery {
        val p = prefs(context)
        // Charging defaults to false when unset.
        return Battery(p.getInt("battery_$device", -1), p.getBoolean("charging_$device", false))
    }

    /** Save a storage reading for [device] — free and total bytes. */
    fun saveStorage(context: Context, device: String, free: Long, total: Long) {
        prefs(context).edit()
            .putLong("storage_free_$device", free)
            .putLong("storage_total_$device", total)
            .apply()
    }

    fun storage(context: Context, device: String): Storage? {
        val p = prefs(context)
        val total = p.getLong("storage_total_$device", 0L)
        // A missing or zero total means no reading and returns null. Free falls back to 0 if only
        // the total was saved.
        return if (total > 0) Storage(p.getLong("storage_free_$device", 0L), total) else null
    }

    /** Save [device]'s waiting-entry count. */
    fun saveWaiting(context: Context, device: String, count: Int) {
        // Only the latest count is kept, because each save overwrites the previous value.
        prefs(context).edit().putInt("waiting_$device", count).apply()
    }

    /** The last-known waiting count for [device], or -1 if none. */
    fun waiting(context: Context, device: String): Int = prefs(context).getInt("waiting_$device", -1)
}
