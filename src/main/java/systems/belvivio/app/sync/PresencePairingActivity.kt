/*
 * Runs companion-device pairing for the device named by EXTRA_DEVICE and always finishes itself
 * afterwards. onCreate starts the association, and the association callback launches the system
 * chooser. The chooser's result becomes a Bluetooth address, which CompanionPresence observes
 * before the sync is told the device is present.
 */
package systems.belvivio.app.sync

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import systems.belvivio.app.AppLog
import systems.belvivio.app.L

class PresencePairingActivity : ComponentActivity() {

    companion object {
        const val EXTRA_DEVICE = "device"
    }

    private lateinit var device: String

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L.wrap(newBase))
    }

    /**
     * The launcher is registered as a field so it exists before the activity starts. The activity
     * finishes after any result, including a cancel.
     */
    private val chooser =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            if (result.resultCode == RESULT_OK && CompanionPresence.supported()) {
                selectedAddress(result.data)?.let { address ->
                    CompanionPresence.observe(this, device, address)
                    // Pairing done: let the sync react to the device's presence right away.
                    ConclaveSync.onPresence(this, device)
                }
            }
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the extra, a fixed default device name is used.
        device = intent.getStringExtra(EXTRA_DEVICE) ?: "plaud"
        if (!CompanionPresence.supported()) {
            finish()
            return
        }
        // This is skipped on recreation so association is not requested twice, and a pending
        // result still reaches chooser.
        if (savedInstanceState == null) associate()
    }

    private fun associate() {
        val manager = getSystemService(CompanionDeviceManager::class.java)
        // Callbacks run on the main looper, so launching the chooser and finishing happen on the
        // main thread.
        manager.associate(CompanionPresence.request(device), object : CompanionDeviceManager.Callback() {
            @Deprecated("Android 12 signature")
            override fun onDeviceFound(chooserLauncher: IntentSender) {
                chooser.launch(IntentSenderRequest.Builder(chooserLauncher).build())
            }

            override fun onFailure(error: CharSequence?) {
                AppLog.append("Presence: association failed: $error")
                finish()
            }
        }, Handler(Looper.getMainLooper()))
    }

    private fun selectedAddress(data: Intent?): String? {
        val selected = data?.getParcelableExtra<Parcelable>(CompanionDeviceManager.EXTRA_DEVICE)
        // The chooser returns either a ScanResult or a BluetoothDevice, and anything else yields
        // null, so nothing is observed.
        return when (selected) {
            is ScanResult -> selected.device.address
            is BluetoothDevice -> selected.address
            else -> null
        }
    }
}
