package systems.belvivio.app.home

import android.view.View
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.vault.AppOpening
import systems.belvivio.app.vault.VaultGate

/**
 * The lock on opening, at the home's resume: when [AppOpening] has a return pending and an unlock is due,
 * the home's content stays hidden while the vault gate asks; it shows again once the check passes. A failed or
 * cancelled check keeps it hidden, and the next resume asks again.
 */
fun MainActivity.lockOnOpening() {
    val root = findViewById<View>(R.id.mainRoot)
    if (root.visibility != View.INVISIBLE && !(AppOpening.consume() && AppOpening.due(this))) return
    root.visibility = View.INVISIBLE
    VaultGate(this).require(title = AppOpening.TITLE, detail = AppOpening.DETAIL, redemand = true) {
        root.visibility = View.VISIBLE
        AppOpening.authenticated(this)
    }
}
