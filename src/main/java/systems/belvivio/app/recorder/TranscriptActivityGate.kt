/*
 * The vault gate over a confidential recording's screen: while the vault is locked, the sealed gate
 * stands over the text and load() waits. The vault is asked for as the vault page asks it (PIN or
 * biometrics through VaultGate), then the gate's unlocking checks the key (UnlockCompletion) and
 * reveal() loads the text.
 */
package systems.belvivio.app.recorder

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.sealedGate
import systems.belvivio.app.vault.Vault
import systems.belvivio.app.vault.VaultGate

/** Whether load() must wait: a confidential recording under a locked vault gets the gate (asked once at once); else the gate goes. */
internal fun TranscriptActivity.gated(): Boolean {
    val content = findViewById<ViewGroup>(android.R.id.content)
    val gate = content.findViewWithTag<View>(SealedGate.GATE_TAG)
    if (!confidential || Vault.isUnlocked()) { gate?.let(content::removeView); return false }
    if (gate == null) {
        content.addView(ui.sealedGate(L.t(R.string.bell_enregistrement_confidentiel)) { unlockGate() },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        unlockGate()
    }
    return true
}

/** The vault's PIN or biometrics, then the gate's unlocking, which checks the key and reveals the text. */
private fun TranscriptActivity.unlockGate() {
    VaultGate(this).require(L.t(R.string.bell_enregistrement_confidentiel)) {
        val g = SealedGate.unlocking(window.decorView) ?: return@require reveal()
        lifecycleScope.launch { UnlockCompletion(this@unlockGate, g).run() }
    }
}
