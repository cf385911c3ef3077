/*
 * Drives the locked screen built by sealedGate through its unlocking. unlocking finds the gate by
 * tag and starts an Unlocking, which fades the tagged views, opens the seal and shows the key
 * check. Callers then feed steps through step and end with one of done or cancel. Whichever comes
 * first sets over, after which every later call is ignored. Steps share one free time stamp, so
 * the line never changes faster than STEP_MS, and how picks the hint from biometric and PIN state.
 */
package systems.belvivio.app.ui

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.vault.BiometricStatus
import systems.belvivio.app.vault.Vault

/** The locked gate's unlocking as named acts: the seal goes up, each step is shown on the line at least [STEP_MS] after the one before it, then the seal answers and the gate yields. */
object SealedGate {
    val TITLE get() = L.t(R.string.sealed_gate_verrouille)
    val ACTION get() = L.t(R.string.sealed_gate_deverrouiller)
    /**
     * A missing PIN wins over everything, whatever the biometric state.
     */
    fun how(biometric: Boolean, pin: Boolean): String = when {
        !pin -> L.t(R.string.sealed_gate_code_conclave_choisir_premier_deverrouil)
        biometric -> L.t(R.string.sealed_gate_biometrie_ou_code_conclave_si)
        else -> L.t(R.string.sealed_gate_code_conclave_biometrie_indisponible)
    }

    /**
     * Biometrics count only when the hardware reports them available and the vault allows them.
     */
    fun how(context: Context): String =
        how(BiometricStatus.read(context).available && Vault.biometricAllowed(context), Vault.hasPin(context))

    /** Minimum time between two steps on the line, in milliseconds. */
    const val STEP_MS = 400L

    /** Tags by which the gate and its parts are found. */
    const val GATE_TAG = "sealed-gate"
    /**
     * These must match the tags sealedGate sets. A part whose tag is not found becomes null and
     * its calls are skipped.
     */
    const val SEAL_TAG = "sealed-gate-seal"
    const val LINE_TAG = "sealed-gate-line"
    const val FADE_TAG = "sealed-gate-fade"

    /**
     * Returns null when root holds no gate, so callers can skip the animation.
     */
    fun unlocking(root: View): Unlocking? = root.findViewWithTag<View>(GATE_TAG)?.let(::Unlocking)

    /** Whether the audio private key can be read; the copy read is zeroed right away. */
    fun checkKey(context: Context): Boolean {
        return AudioKeyVault(context).privateKey()?.also { it.fill(0) } != null
    }

    class Unlocking(private val gate: View) {
        private val seal = gate.findViewWithTag<SealMotion>(SEAL_TAG)
        private val line = gate.findViewWithTag<SealLine>(LINE_TAG)
        /**
         * Walks the whole gate tree depth first, gathering every view tagged FADE_TAG at any
         * depth.
         */
        private val faded = ArrayList<View>().also { out ->
            fun collect(v: View) {
                if (v.tag == FADE_TAG) out.add(v)
                if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
            }
            collect(gate)
        }
        /**
         * The line's starting text, kept so cancel can put it back.
         */
        private val detail = line?.text
        /** The instant the line is next free for a step. */
        private var free = SystemClock.uptimeMillis()
        private var over = false
        /** Steps posted for later, removed again by cancel. */
        private val pending = ArrayList<Runnable>()

        init {
            // Faded views end INVISIBLE, not GONE, so the layout keeps its size while the seal
            // moves.
            faded.forEach { v -> v.animate().alpha(0f).setDuration(150).withEndAction { v.visibility = View.INVISIBLE }.start() }
            seal?.unlock()
            show { line?.step(SealWords.KEY_CHECK) }
        }

        private fun show(action: () -> Unit) {
            val now = SystemClock.uptimeMillis()
            // If free is 1000 and now is 900, the action is posted 100 ms later and free moves to
            // 1400. A further call at 950 then waits 450 ms, until 1400.
            val at = maxOf(now, free)
            free = at + STEP_MS
            // Runs at once when the line is free, otherwise waits for its turn.
            if (at == now) action() else gate.postDelayed(Runnable { action() }.also { pending.add(it) }, at - now)
        }

        /** Queues the next step on the line, unless the gate is already done or cancelled. */
        fun step(text: String) {
            if (!over) show { line?.step(text) }
        }

        /** Queues the last step, then lets the seal answer before running [then]. */
        fun done(confirmation: String?, then: () -> Unit) {
            if (over) return
            // Set before show, so a second done, or a cancel arriving while the last step waits,
            // is ignored.
            over = true
            show {
                if (confirmation != null) {
                    line?.confirm(confirmation)
                    // Spoken so that screen-reader users hear the gate open.
                    gate.announceForAccessibility(confirmation)
                }
                // Without a seal, then runs as soon as the final step shows.
                if (seal != null) seal.answer(then) else then()
            }
        }

        /** Brings the faded views and the line's own wording back, relocks the seal and shakes it. */
        fun cancel() {
            if (over) return
            over = true
            free = 0L
            pending.forEach { gate.removeCallbacks(it) }
            pending.clear()
            // The running fade is cancelled first so its end action cannot hide the view again
            // after it is restored.
            faded.forEach { v -> v.animate().cancel(); v.visibility = View.VISIBLE; v.alpha = 1f }
            detail?.let { line?.plain(it) }
            seal?.lock()
            seal?.shake()
        }
    }
}
