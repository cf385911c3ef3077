/*
 * Chooses the input device recordings use and, for a Bluetooth headset, opens the audio link it
 * needs. route reads the stored switch through usesExternal, lists the input devices, lets pick
 * choose a device type and opens a link when that type is Bluetooth SCO or BLE headset. The Route
 * it returns carries the device for the recorder and, only when a link was opened, the
 * AudioManager needed to tear that link down in close.
 */
package systems.belvivio.app.record

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import systems.belvivio.app.AppLog

/**
 * Which microphone recordings use: the phone's own, or the first
 * attached external input. The choice is a switch in the
 * "sync_settings" preferences under [KEY].
 */
object MicChoice {

    const val KEY = "external_microphone"

    /** AudioDeviceInfo.TYPE_BLE_HEADSET, which older platforms lack. */
    private const val TYPE_BLE_HEADSET = 26

    /** External input types, in order of preference. */
    private val EXTERNAL = listOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
    )

    /** The input device to record from, handed to
     *  `AudioRecord.setPreferredDevice`, and the audio manager whose
     *  Bluetooth link was opened for it — torn down by [close]. */
    class Route(val device: AudioDeviceInfo?, private val microphone: AudioManager?) {
        // Does nothing when no link was opened; on API 31 and above it clears the communication
        // device, below that it turns SCO off and stops it.
        fun close() {
            val microphone = microphone ?: return
            try {
                if (Build.VERSION.SDK_INT >= 31) microphone.clearCommunicationDevice()
                else {
                    microphone.setBluetoothScoOn(false)
                    microphone.stopBluetoothSco()
                }
            } catch (_: Throwable) {
                // Best effort: a link that cannot be closed is left as it is.
            }
        }
    }

    /**
     * An unset switch reads as false, so the phone's own microphone is the default.
     */
    fun usesExternal(ctx: Context): Boolean =
        ctx.getSharedPreferences("sync_settings", Context.MODE_PRIVATE).getBoolean(KEY, false)

    /** The input type to record from among [inputs]: the first external
     *  type present when [external] is set, otherwise the built-in
     *  microphone if it is present. Null leaves the system's choice. */
    fun pick(external: Boolean, inputs: List<Int>): Int? =
        if (external) EXTERNAL.firstOrNull { it in inputs }
        else inputs.firstOrNull { it == AudioDeviceInfo.TYPE_BUILTIN_MIC }

    fun route(ctx: Context): Route {
        // Below API 23 there is no device list to read, so the system's choice stands.
        if (Build.VERSION.SDK_INT < 23) return Route(null, null)
        val microphone = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val external = usesExternal(ctx)
        // A failed device query counts as no inputs, which pick turns into null.
        val inputs = try { microphone.getDevices(AudioManager.GET_DEVICES_INPUTS).toList() }
            catch (_: Throwable) { emptyList() }
        // No matching input: no preferred device and no link opened.
        val wanted = pick(external, inputs.map { it.type }) ?: return Route(null, null)
        // Cannot throw, because pick only returns a type taken from this list. With the switch on
        // and inputs of built-in mic and wired headset, the wired headset is picked and no link is
        // opened.
        val device = inputs.first { it.type == wanted }
        val link =
            if (wanted == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                wanted == TYPE_BLE_HEADSET) {
                try {
                    // On API 31 and above the link counts as opened only if setCommunicationDevice
                    // accepts the matching available communication device.
                    if (Build.VERSION.SDK_INT >= 31) {
                        val communication = microphone.availableCommunicationDevices
                            .firstOrNull { it.type == wanted }
                        communication != null && microphone.setCommunicationDevice(communication)
                    } else {
                        microphone.startBluetoothSco()
                        microphone.isBluetoothScoOn = true
                        true
                    }
                } catch (e: Throwable) {
                    AppLog.append("Record: Bluetooth microphone refused: ${e.javaClass.simpleName}")
                    false
                }
            } else false
        AppLog.append("Record: microphone ${if (external) "external" else "phone"} (type $wanted)")
        // The manager is kept only when a link was opened, so close never tears down a link this
        // call did not open.
        return Route(device, if (link) microphone else null)
    }
}
