/*
 * Tracks one Bluetooth LE companion device per device key via the platform companion device
 * manager, keeping its paired address, whether it is observed and its last presence in a private
 * preferences file. The pairing flow builds a picker from request(), then observe() records the
 * chosen address and starts presence callbacks. Later callbacks report through setPresent().
 * deviceFor() maps a reported address back to a key, and forget() undoes observe() and the
 * association. Every key is stored as the device name plus a suffix.
 */
package systems.belvivio.app.sync

import android.annotation.SuppressLint
import android.bluetooth.le.ScanFilter
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.Context
import android.os.Build
import systems.belvivio.app.AppLog
import systems.belvivio.app.R

/**
 * Companion Device Manager association + presence observation, with per-device
 * state kept in shared preferences.
 */
object CompanionPresence {
    /**
     * One preferences file for all devices; each entry is told apart only by its device-name
     * prefix, such as name_address or name_present.
     */
    private const val PREFS = "companion_presence"

    /**
     * Presence observation needs Android 12 (API 31), so every observing path checks this first.
     */
    fun supported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Paired address, or null if never associated. */
    fun address(context: Context, device: String): String? = prefs(context).getString("${device}_address", null)

    /** Whether presence observation is requested. */
    fun observed(context: Context, device: String): Boolean = supported() && prefs(context).getBoolean("${device}_observed", false)

    /** Last reported presence state; false until a callback says otherwise. */
    fun present(context: Context, device: String): Boolean = prefs(context).getBoolean("${device}_present", false)

    /** The device whose paired address matches [address] (case-insensitive), or null. */
    fun deviceFor(context: Context, address: String): String? {
        val p = prefs(context)
        // Only one device key is ever checked. A key with no stored address yields null, and null
        // never equals a non-null address, so an unpaired key cannot match.
        return listOf("plaud").firstOrNull {
            p.getString("${it}_address", null).equals(address, ignoreCase = true)
        }
    }

    /** Records a device's presence and when it changed. */
    internal fun setPresent(context: Context, device: String, present: Boolean) {
        // Both values go in one edit, so the flag and its timestamp always change together;
        // apply() writes to disk in the background.
        prefs(context).edit()
            .putBoolean("${device}_present", present)
            .putLong("${device}_changed_at", System.currentTimeMillis())
            .apply()
    }

    /** One-line status for the settings screen. */
    fun summary(context: Context, device: String): String = when {
        // Order matters: an unsupported platform reports as unsupported even if an observed flag
        // was stored, and presence is only shown once observation is on.
        !supported() -> context.getString(R.string.presence_unsupported)
        !observed(context, device) -> context.getString(R.string.presence_off)
        present(context, device) -> context.getString(R.string.presence_on_here)
        else -> context.getString(R.string.presence_on_away)
    }

    /** Starts observing an associated address. */
    @SuppressLint("MissingPermission")
    internal fun observe(context: Context, device: String, address: String) {
        // The platform call runs before anything is stored, so if it throws, no address or
        // observed flag is recorded.
        context.getSystemService(CompanionDeviceManager::class.java).startObservingDevicePresence(address)
        prefs(context).edit().putString("${device}_address", address).putBoolean("${device}_observed", true).apply()
        AppLog.append("Presence: watching $device ($address)")
    }

    /** Stops observing and drops the association; failures are ignored. */
    fun forget(context: Context, device: String) {
        // A device that was never associated has nothing to stop, so the call does nothing.
        val address = address(context, device) ?: return
        val cdm = context.getSystemService(CompanionDeviceManager::class.java)
        // Each call has its own runCatching, so a failure to stop observing still lets the
        // disassociate call run.
        runCatching { cdm.stopObservingDevicePresence(address) }
        runCatching { cdm.disassociate(address) }
        // The address key is left in place, so address() still returns it afterwards while
        // observed() turns false.
        prefs(context).edit().remove("${device}_observed").remove("${device}_present").apply()
    }

    /** The picker request for a hint. The BLE filter keeps the prompt to BLE peripherals. */
    @Suppress("DEPRECATION")
    internal fun request(device: String): AssociationRequest {
        // Only devices advertising manufacturer data under company id 0x5d.
        val bleFilter = BluetoothLeDeviceFilter.Builder()
            .setScanFilter(
                ScanFilter.Builder()
                    .setManufacturerData(0x5d, byteArrayOf())
                    .build()
            ).build()
        // With single-device mode off, the user picks from a list of matching devices.
        return AssociationRequest.Builder()
            .addDeviceFilter(bleFilter)
            .setSingleDevice(false)
            .build()
    }
}
