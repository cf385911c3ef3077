/*
 * Builds rows of tinted icon buttons from Action values and sets them at the end of section
 * headings. row turns each Action into an ImageView through icon and gives it a square TARGET_DP
 * cell, in list order. heading puts a one-line title, which takes up all the free width, beside
 * such a row. icons and walk go the other way, collecting every ImageView under a view so a built
 * row can be checked.
 */
package systems.belvivio.app.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import systems.belvivio.app.R

/**
 * A uniform row of tappable icons. Icons tint to @color/text_secondary and get a
 * [TARGET_DP] touch target.
 */
object IconActions {

    /** How far a heading's icon row reaches past its box, in dp, to cancel the icons' own padding. */
    private const val OVERFLOW = 8

    /** Size of each icon's touch target, in dp. */
    const val TARGET_DP = 40

    /**
     * One tappable icon. @param icon a drawableRes; @param description names it for
     * TalkBack. @param tag set as the view's tag when given.
     */
    class Action(
        @DrawableRes val icon: Int,
        val description: String,
        val tag: String? = null,
        val onTap: () -> Unit
    )

    /**
     * Eight units of padding on each side of a TARGET_DP cell leave 24 of the 40 for the image,
     * which FIT_CENTER scales into. The tag is set only when given, so a null tag leaves the
     * view's own tag alone.
     */
    fun icon(ui: Ui, a: Action) = ImageView(ui.context).apply {
        setImageResource(a.icon)
        setColorFilter(ui.color(R.color.text_secondary))
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        contentDescription = a.description
        a.tag?.let { tag = it }
        ui.tappable(this) { a.onTap() }
    }

    /** The icons in @param actions, in order. An empty list gives an empty row. */
    fun row(ui: Ui, actions: List<Action>) = LinearLayout(ui.context).apply {
        // Each icon is laid out as a fixed TARGET_DP square whatever its drawable's size, so every
        // row has the same spacing.
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        actions.forEach { a ->
            addView(icon(ui, a), LinearLayout.LayoutParams(ui.dp(TARGET_DP), ui.dp(TARGET_DP)))
        }
    }

    /** A section heading with its icons on the right. */
    fun heading(ui: Ui, title: TextView, actions: List<Action>) =
        LinearLayout(ui.context).apply {
            // The title has zero width and weight 1, so it takes whatever the icons leave and is
            // cut to one line instead of pushing them off the end.
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.beside(title).apply { maxLines = 1 }, LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
            ))
            // With no actions no row is added, so the title alone sets the heading's height and no
            // negative margin pulls at the edge.
            if (actions.isNotEmpty()) {
                // Pull the row flush so the first icon's padding doesn't inset the page margin.
                val r = row(ui, actions)
                val p = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(TARGET_DP)
                )
                // OVERFLOW on top and bottom makes the 40-tall row count as 24 toward the
                // heading's height, and OVERFLOW at the end lets the row's end pass the heading's
                // edge by the last icon's padding, so that icon's image meets the edge.
                p.topMargin = -ui.dp(OVERFLOW); p.bottomMargin = -ui.dp(OVERFLOW); p.marginEnd = -ui.dp(OVERFLOW)
                addView(r, p)
            }
        }

    /** Every icon under [row], for tests and debugging. */
    fun icons(row: View): List<ImageView> = buildList { walk(this, row) }

    /**
     * Depth-first in child-index order, so icons come back in the order they appear in each row.
     */
    private fun walk(out: MutableList<ImageView>, v: View) {
        when (v) {
            is ImageView -> out.add(v)
            is ViewGroup -> for (i in 0 until v.childCount) walk(out, v.getChildAt(i))
        }
    }
}
