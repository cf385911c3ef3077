/*
 * Pairs a new card that an administrator prepared: the QR code on the card names its serial, and
 * the card's key bundle waits for this member on the Conclave (card-keys/me), sealed for this
 * phone's audio key. The scan picks the serial; CardKeyDelivery opens and stores the bundle.
 */
package systems.belvivio.app.recorder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault

class CardPairActivity : AppCompatActivity() {
    private lateinit var status: TextView

    private val scanner = registerForActivityResult(ScanContract()) { result ->
        result.contents?.let(::pair)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.card_pair_activity_title)
        val pad = (16 * resources.displayMetrics.density).toInt()
        status = TextView(this).apply { text = getString(R.string.card_pair_activity_intro) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(status)
            addView(Button(context).apply {
                text = getString(R.string.card_pair_activity_scan)
                setOnClickListener { scan() }
            })
        })
    }

    private fun scan() = scanner.launch(
        ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE).setBeepEnabled(false).setOrientationLocked(false),
    )

    /** Takes the card's serial from the scanned text and receives its bundle for that serial. */
    fun pair(contents: String) {
        val serial = SERIAL.find(contents.uppercase())?.value
        if (serial == null) {
            status.text = getString(R.string.recorder_wifi_bad_qr)
            return
        }
        val settings = AppSettings(this)
        val app = applicationContext
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                val privateKey = AudioKeyVault(app).privateKey()
                try {
                    val reply = privateKey?.let {
                        runCatching { ServerApi(settings.baseUrl, settings.deviceToken).call("GET", CardKeyDelivery.PATH) }
                            .getOrNull()?.let { CardKeyDelivery.Reply(it.body, it.error, it.code) }
                    }
                    CardKeyDelivery.receive(reply, privateKey, serial) { RecorderKeyVault.store(app, it) }
                } finally {
                    privateKey?.fill(0)
                }
            }
            when (result) {
                is CardKeyDelivery.Result.Imported -> {
                    status.text = getString(R.string.card_pair_activity_done, result.serial)
                    WifiJournal.note(app, "Card ${result.serial} paired (key ${result.keyId})")
                }
                is CardKeyDelivery.Result.Failed -> status.text = result.message
            }
        }
    }

    companion object {
        /** A card serial: 16 hex digits starting with a model code. */
        private val SERIAL = Regex("(881|888|880|882|860)[0-9A-F]{13}")

        fun intent(ctx: Context): Intent = Intent(ctx, CardPairActivity::class.java)
    }
}
