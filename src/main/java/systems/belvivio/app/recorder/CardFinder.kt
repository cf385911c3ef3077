/*
 * Shows a bottom sheet that listens for one card's BLE advertisements, matched by serial, and
 * turns the recent signal strengths into a proximity word and a signal line. open either shows a
 * permission or Bluetooth-off prompt and returns, or builds the readout views and starts both a
 * low-latency scan and a repaint loop on the main looper. Scan results are appended to a readings
 * list shared under a lock and then posted to paint, which the loop also calls. Dismissing the
 * sheet, directly or when the activity stops, cancels the loop, stops the scan, removes the
 * lifecycle observer and calls onClose.
 */
package systems.belvivio.app.recorder

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.AppLog
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.ui.StatusShimmer
import systems.belvivio.app.ui.Ui

/**
 * « Find the Card »: listens for the card's BLE advertisement and shows how near
 * it is from the received signal strength. The readout refreshes every tick,
 * whether or not a new reading arrived.
 */
internal object CardFinder {

    // Most recent readings kept for the proximity estimate.
    private const val KEEP = 30

    /**
     * Period of the repaint loop in milliseconds; each run of tick repaints and then schedules
     * itself again after this delay.
     */
    private const val TICK_MS = 1_000L

    /** Listen for this card until the sheet is dismissed. */
    fun open(activity: MainActivity, serial: String, onClose: () -> Unit = {}) {

        val ui = Ui(activity)
        val dialog = BottomSheetDialog(activity)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(24))
        }
        root.addView(ui.title(L.t(R.string.card_contact_chercher), 18f).apply {
            setPadding(0, ui.dp(8), 0, 0)
        })
        dialog.setContentView(root)

        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter

        // The permission is checked before the adapter is used; both prompts call askPermission,
        // and only the button label differs between BLOCKED and other non-granted states.
        val permission = Permissions.state(activity, Permissions.Kind.BLUETOOTH)
        if (permission != Permissions.State.GRANTED) {
            root.addView(ui.body(L.t(R.string.card_contact_bluetooth_non_autorise), false, 15f).apply {
                setPadding(0, ui.dp(12), 0, 0)
            })
            val label = if (permission == Permissions.State.BLOCKED)
                R.string.devices_page_ouvrir_parametres_android
            else
                R.string.devices_page_autoriser_bluetooth
            root.addView(ui.buttons(
                ui.ghost(L.t(label)) {
                    dialog.dismiss()
                    activity.askPermission(Permissions.Kind.BLUETOOTH)
                }
            ))
            // Each early-exit path sets its own dismiss listener, so onClose still runs when no
            // scan was ever started.
            dialog.setOnDismissListener { onClose() }
            dialog.show()
            return
        }

        // A missing adapter, a disabled adapter and a null LE scanner all lead to the same prompt
        // instead of a scan, which is why the later non-null assertion on bluetoothLeScanner holds
        // at this point.
        if (adapter == null || !adapter.isEnabled || adapter.bluetoothLeScanner == null) {
            root.addView(ui.body(L.t(R.string.card_contact_bluetooth_eteint), false, 15f).apply {
                setPadding(0, ui.dp(12), 0, 0)
            })
            root.addView(ui.buttons(
                ui.ghost(L.t(R.string.card_contact_ouvrir_bluetooth)) {
                    dialog.dismiss()
                    // If startActivity throws, the failure is swallowed; the sheet has already
                    // been dismissed either way.
                    runCatching {
                        activity.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    }
                }
            ))
            dialog.setOnDismissListener { onClose() }
            dialog.show()
            return
        }

        // The word stays hidden until a proximity can be shown; the line under it
        // carries the signal readout.
        val status = ui.title(L.t(R.string.card_contact_pas_a_portee), 34f).apply {
            setPadding(0, ui.dp(20), 0, 0)
            visibility = View.INVISIBLE
            setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE)
        }
        val detail = ui.body(" ", false, 15f).apply {
            setPadding(0, ui.dp(4), 0, 0)
        }
        val listening = StatusShimmer(activity, L.t(R.string.card_contact_ecoute)).apply {
            textSize = 13f
            setTextColor(ui.color(R.color.text_secondary))
            setPadding(0, ui.dp(16), 0, 0)
        }
        root.addView(status)
        root.addView(detail)
        root.addView(listening)

        // Written by the scan callback and read by paint; every access locks on the list itself.
        val readings = ArrayList<CardContact.Reading>()
        // Session start time, which paint passes to proximityAfter together with the current time.
        val opened = System.currentTimeMillis()

        val handler = Handler(Looper.getMainLooper())
        val appContext = activity.applicationContext

        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val heard = RecorderBleLink.advert(result) ?: return
                // Adverts from other cards are ignored; serials are compared without regard to
                // case.
                if (!heard.serial.equals(serial, ignoreCase = true)) return
                val now = System.currentTimeMillis()
                synchronized(readings) {
                    readings.add(CardContact.Reading(now, result.rssi))
                    // This keeps only the newest KEEP readings. For example, with 31 entries
                    // subList(0, 1) is cleared and 30 remain, so the list never grows past KEEP.
                    if (readings.size > KEEP) readings.subList(0, readings.size - KEEP).clear()
                }
                // Note the contact against the application context.
                CardContactStore.contact(appContext, serial, now)
                // The views are only touched on the main thread, so the repaint is posted to the
                // handler rather than run here.
                handler.post { paint(readings, opened, status, ui, detail) }
            }

            override fun onScanFailed(errorCode: Int) {
                AppLog.append("Find the Card: scan failed ($errorCode)")
            }
        }

        val tick = object : Runnable {
            override fun run() {
                paint(readings, opened, status, ui, detail)
                // The loop has no end condition of its own and stops only when stopScanning
                // removes tick from the handler.
                handler.postDelayed(this, TICK_MS)
            }
        }

        // Leaving the activity ends the session.
        val activityObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) dialog.dismiss()
        }
        activity.lifecycle.addObserver(activityObserver)

        // This is the single cleanup point for a started session, whatever caused the dismissal.
        dialog.setOnDismissListener {
            stopScanning(handler, tick, adapter, callback)
            activity.lifecycle.removeObserver(activityObserver)
            onClose()
        }
        dialog.show()

        // A failed start is only logged; the sheet stays open and the tick keeps painting with
        // whatever readings exist, possibly none.
        runCatching {
            adapter.bluetoothLeScanner!!.startScan(
                listOf(RecorderBleLink.cardFilter()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                callback,
            )
        }.onFailure { AppLog.append("Find the Card: scan not started") }

        // Repaint every tick, whether or not a new reading has arrived.
        handler.postDelayed(tick, TICK_MS)
    }

    private fun paint(
        readings: ArrayList<CardContact.Reading>,
        opened: Long,
        word: TextView,
        ui: Ui,
        signal: TextView,
    ) {
        val now = System.currentTimeMillis()
        // Copying under the lock gives proximityAfter and signal a stable snapshot while callbacks
        // keep appending.
        val window = synchronized(readings) { readings.toList() }
        val proximity = CardContact.proximityAfter(window, now, opened)
        // When no proximity is available, the word keeps its previous text, colour and visibility,
        // so it stays hidden until the first estimate.
        if (proximity != null) {
            word.text = CardContact.word(proximity)
            word.setTextColor(ui.color(
                if (proximity == CardContact.Proximity.OUT_OF_RANGE) R.color.text_secondary
                else R.color.text_primary
            ))
            word.visibility = View.VISIBLE
        }
        // A single space, the same text the line was created with, is used when signal gives null.
        signal.text = CardContact.signal(window, now) ?: " "
    }

    private fun stopScanning(
        handler: Handler,
        tick: Runnable,
        adapter: BluetoothAdapter,
        callback: ScanCallback,
    ) {
        handler.removeCallbacks(tick)
        // The scanner is fetched again with a safe call, and any exception from stopScan is
        // swallowed, so dismissal always completes.
        runCatching { adapter.bluetoothLeScanner?.stopScan(callback) }
    }
}
