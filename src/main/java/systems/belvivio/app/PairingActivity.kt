/*
 * Receives a link through its intent data, hands it to MainActivity as an extra, and finishes
 * without showing anything.
 */
package systems.belvivio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * porte d'entrée du couplage : reçoit le lien, le passe à l'hôte
 * ([MainActivity]), puis se referme sans rien afficher.
 */
class PairingActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(L.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val link = intent?.dataString
        if (link != null) {
            startActivity(
                Intent(this, MainActivity::class.java)
                    .putExtra("systems.belvivio.app.extra.PAIRING_LINK", link)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
        }
        // Runs even when no link arrived.
        finish()
    }
}
