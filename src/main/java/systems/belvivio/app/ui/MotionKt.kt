/*
 * Builds the loading block: a looping seal, a caption and a sheen step line stacked and centred.
 * `loaderOffset` computes how far that block moves so it sits at the screen centre while staying
 * inside the page.
 */
@file:JvmName("MotionKt")

package systems.belvivio.app.ui

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R

/** Taille du sceau de chargement, en dp. */
const val LOADER_SEAL = 88

/** Sceau de chargement central, libelle dessous : l'attente dit ce qu'elle attend. */
fun Ui.loading(text: String? = null, step: String = ""): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(0, dp(24), 0, dp(24))
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) }
        addView(SealMotion(context).apply {
            load()
            layoutParams = LinearLayout.LayoutParams(dp(LOADER_SEAL), dp(LOADER_SEAL))
        })
        // A null text falls back to the localized default loading text.
        addView(title(text ?: L.t(R.string.motion_chargement_cours), 15f).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, 0)
        })
        addView(SheenText(context, LoadingSteps.of(step)).apply {
            textSize = 12.5f
            gravity = Gravity.CENTER
            setPadding(dp(24), dp(6), dp(24), 0)
            setTextColor(color(R.color.text_secondary))
        })
        // Racine qui s'etire sur la hauteur de page : au centre, le bloc.
        LoaderCentring(this, dp(24)).attach()
    }

/** [Ui.loading] with [message] as its text. */
fun loading(ui: Ui, message: String): View = ui.loading(message)

/** Deplacement du loader ramene au centre de l'ecran. S'efface quand le bloc depasse : la page n'a qu'a defiler. */
fun loaderOffset(centre: Int, block: Int, height: Int, gap: Int): Int {
    // Room is half the spare height, floored at zero when the block is taller than the page.
    val room = ((height - block) / 2).coerceAtLeast(0)
    // The lower bound is capped at room so coerceIn never gets min above max. Example: centre 800,
    // block 200, height 1000, gap 48 gives room 400 and 700 clamped into 48..400, so 400; with
    // block 1100 and height 1000 the range is 0..0, so 0.
    return (centre - block / 2).coerceIn(gap.coerceAtMost(room), room)
}
