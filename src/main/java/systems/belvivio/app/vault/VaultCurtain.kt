package systems.belvivio.app.vault

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.SealLine
import systems.belvivio.app.ui.SealMotion
import systems.belvivio.app.ui.SealWords
import systems.belvivio.app.ui.SealedGate
import systems.belvivio.app.ui.Ui

/**
 * Covers the window with a sealed curtain while the vault key is checked,
 * plays the opening steps and then reveals the vault.
 */
object VaultCurtain {
  const val TAG = "vault-curtain"

  /** One-shot flag: the opening steps play only on the first open. */
  private const val SEEN = "vault_curtain_seen"

  /**
   * The checklist steps for a run: the opening steps on the first open,
   * none afterwards.
   */
  fun steps(first: Boolean): List<String> =
    if (first) listOf(
      L.t(R.string.vault_curtain_ouverture_coffre),
      SealWords.DECIPHERING,
    )
    else emptyList()

  /**
   * Guard one vault navigation. Puts the curtain over the whole window, checks
   * the key on an IO thread, plays the steps and then calls [then] before
   * fading the curtain out. If the activity is finishing once the check
   * returns, the curtain is removed and [then] is not called.
   */
  fun open(activity: Activity, scope: CoroutineScope = MainScope(), then: () -> Unit) {
    // Without a decor view there is nothing to cover; continue straight away.
    val decor = activity.window.decorView as? ViewGroup ?: run { then(); return }
    // A curtain is already showing.
    if (decor.findViewWithTag<View>(TAG) != null) return

    val ui = Ui(activity)
    val seen = activity.getSharedPreferences("vault", Context.MODE_PRIVATE)
    val first = !seen.getBoolean(SEEN, false)
    val curtain =
      FrameLayout(activity).apply {
        tag = TAG
        setBackgroundColor(ui.color(R.color.app_background))
        // Swallow touches meant for the content underneath.
        isClickable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
      }
    val body =
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        tag = "sealed-gate"
      }
    body.addView(
      SealMotion(activity).apply {
        tag = "sealed-gate-seal"
        lock()
        contentDescription = L.t(R.string.sealed_open_coffre_fort_deverrouillage)
        layoutParams = LinearLayout.LayoutParams(ui.dp(108), ui.dp(72))
      },
    )
    body.addView(
      SealLine(activity).apply {
        tag = "sealed-gate-line"
        text = L.t(R.string.nav_confidential)
        textSize = 14f
        typeface = ui.sans
        setTextColor(ui.color(R.color.text_secondary))
        gravity = Gravity.CENTER
        setPadding(0, ui.dp(16), 0, 0)
      },
    )
    curtain.addView(
      body,
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
    )
    decor.addView(curtain, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    // No unlocking available: take the curtain down and continue.
    val unlocking = SealedGate.unlocking(curtain)
    if (unlocking == null) {
      decor.removeView(curtain)
      then()
      return
    }

    scope.launch {
      // A failing key check counts as an unverified key.
      val ok = withContext(Dispatchers.IO) {
        runCatching { SealedGate.checkKey(activity.applicationContext) }.getOrDefault(false)
      }
      if (activity.isFinishing) {
        // The activity is going away; just take the curtain down.
        decor.removeView(curtain)
        return@launch
      }
      for (step in steps(first)) {
        unlocking.step(step)
      }
      seen.edit().putBoolean(SEEN, true).apply()
      // Show the verified label only when the key check succeeded.
      unlocking.done(if (ok) SealWords.KEY_VERIFIED else null) {
        then()
        curtain.animate().alpha(0f).setStartDelay(300).setDuration(if (Ui.animates(activity)) 200L else 0L).withEndAction { decor.removeView(curtain) }.start()
      }
    }
  }
}
