/*
 * The card's technical screen: key status, key import over the cable (the localhost route, a
 * six-digit code shown here) or over Wi-Fi (a QR code from the computer), forgetting the key,
 * manual list / pull / send through RecorderTransferWorker, the live progress the puller
 * publishes, and the transfer journal.
 */
package systems.belvivio.app.recorder

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppLog
import systems.belvivio.app.R

class RecorderActivity : AppCompatActivity() {
    private lateinit var keyStatus: TextView
    private lateinit var usbCode: TextView
    private lateinit var live: TextView
    private lateinit var journal: TextView
    private var receiver: RecorderKeyReceiver? = null
    private lateinit var wifiImport: RecorderWifiImport

    private val onLive: () -> Unit = { runOnUiThread { showLive() } }
    private val forward = TransferBatch.Forward()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recorder)
        title = getString(R.string.recorder_title)
        keyStatus = findViewById(R.id.recorderKeyStatus)
        usbCode = findViewById(R.id.recorderUsbCode)
        live = findViewById(R.id.recorderLive)
        journal = findViewById(R.id.recorderJournal)
        wifiImport = RecorderWifiImport(this, ::note, { showKey() }, ::importOverUsb)
        findViewById<Button>(R.id.recorderUsbImport).setOnClickListener { importOverUsb() }
        findViewById<Button>(R.id.recorderWifiImport).setOnClickListener { wifiImport.start() }
        findViewById<Button>(R.id.recorderForget).setOnClickListener {
            runCatching { RecorderKeyVault(this).forget() }
            showKey()
        }
        findViewById<Button>(R.id.recorderList).setOnClickListener { list() }
        findViewById<Button>(R.id.recorderPull).setOnClickListener {
            RecorderTransferWorker.enqueue(this, RecorderTransferWorker.ACTION_ALL)
        }
        findViewById<Button>(R.id.recorderSend).setOnClickListener {
            RecorderTransferWorker.enqueue(this, RecorderTransferWorker.ACTION_SEND)
        }
        findViewById<Button>(R.id.recorderStop).setOnClickListener {
            RecorderPuller.requestStop(getString(R.string.recorder_transfer_worker_travail_annule))
        }
        showKey()
    }

    override fun onStart() {
        super.onStart()
        RecorderPuller.onLive(onLive)
        showLive()
    }

    override fun onStop() {
        RecorderPuller.offLive(onLive)
        super.onStop()
    }

    override fun onDestroy() {
        receiver?.cancel()
        super.onDestroy()
    }

    private fun showKey() {
        val status = runCatching { RecorderKeyVault(this).status() }.getOrNull()
        keyStatus.text = if (status == null) getString(R.string.recorder_activity_no_key)
        else getString(R.string.recorder_activity_key_status, status.serial, status.keyId)
    }

    private fun showLive() {
        val now = RecorderPuller.current()
        val state = TransferBatch.state(RecorderPuller.batchItems, RecorderPuller.batchFinished, now?.sessionId, now?.done ?: 0, now?.total ?: 0)
        val shown = forward.clamp(RecorderPuller.batchToken, state.fraction)
        live.text = listOfNotNull(
            now?.let { "${it.step} ${it.sessionId ?: ""}".trim() },
            if (now != null && state.total > 0) TransferBatch.label(state) + (shown?.let { " · ${(it * 100).toInt()} %" } ?: "") else null,
            TransferBatch.wifiNote(RecorderPuller.wifiNote, now != null, state.remaining),
            RecorderPuller.lastResult,
        ).joinToString("\n")
        journal.text = WifiJournal.read(this).takeLast(80).joinToString("\n")
        // A stop asked once holds the button on "stopping" until the transfer ends.
        findViewById<Button>(R.id.recorderStop).apply {
            isEnabled = !RecorderPuller.stopping()
            text = getString(if (RecorderPuller.stopping()) R.string.recorder_activity_stopping else R.string.recorder_activity_stop)
        }
    }

    private fun note(line: String) {
        AppLog.append("Recorder: $line")
        WifiJournal.note(this, line)
        runOnUiThread { showLive() }
    }

    /** The cable route: listen on localhost and show the code the computer's sender asks for. */
    private fun importOverUsb() {
        if (receiver != null) return
        val listener = RecorderKeyReceiver(onBundle = { text ->
            val bundle = RecorderKeyBundle.parse(text)
            RecorderKeyVault(this).import(bundle)
            bundle.keyId
        }, log = ::note)
        receiver = listener
        usbCode.text = getString(R.string.recorder_activity_usb_code, listener.code)
        usbCode.visibility = View.VISIBLE
        lifecycleScope.launch {
            val imported = withContext(Dispatchers.IO) { runCatching { listener.run() }.getOrDefault(false) }
            receiver = null
            usbCode.visibility = View.GONE
            if (!imported) note(getString(R.string.recorder_activity_import_failed, "USB"))
            showKey()
        }
    }

    /** Lists the card's sessions without pulling; each one goes to the journal. */
    private fun list() {
        lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) { RecorderPuller(this@RecorderActivity, ::note).run(RecorderPuller.Mode.LIST, true) }
            out.error?.let(::note)
            if (!out.inRange) note(getString(R.string.recorder_sync_not_here))
            out.recordings.forEach { note("${it.info.sessionId} ${it.info.startUtc} ${it.info.size} B" + if (it.stored) " ✓" else "") }
        }
    }
}
