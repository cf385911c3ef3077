/*
 * Turns a PersonalThemes.Mark into drawables and small views. drawable is the one place that
 * loads, tints and bounds the resource; view, before, explain and onChip each call it and place
 * the result in a row, a compound drawable, a popup or a chip icon. The conclave mark is never
 * tinted and is bounded by CC_RATIO rather than squared, so every caller that sets its own size
 * for it repeats the same arithmetic. PERSON has no resource, so callers get null and skip the
 * icon.
 */
package systems.belvivio.app.reglages

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * The marks themes are read by, as drawables.
 *
 * [PersonalThemes] only names which symbol a theme wears; this object paints it,
 * at whatever size and colour the surface asks for.
 */
object ThemeMarks {

    /** Tag set on the view built by [view]. */
    const val TAG = "theme-mark"

    /** The conclave mark's width over its height. */
    private const val CC_RATIO = 1.6486957f

    /**
     * Drawable for a mark, or null if it wears none.
     */
    fun icon(mark: PersonalThemes.Mark): Int? = when (mark) {
        PersonalThemes.Mark.CONCLAVE -> R.drawable.ic_mark
        PersonalThemes.Mark.EVERYONE,
        PersonalThemes.Mark.PEOPLE -> R.drawable.ic_theme_people
        PersonalThemes.Mark.PERSON -> null
    }

    /**
     * A mark sized to sit beside a label of [size] px, in [tint]. The conclave mark is
     * sized by its own aspect instead of being forced square.
     */
    fun drawable(context: Context, mark: PersonalThemes.Mark, size: Int, tint: Int): Drawable? {
        val res = icon(mark) ?: return null
        // mutate() gives this drawable its own state, so the tint and bounds set here do not leak
        // into other uses of the same resource.
        return ContextCompat.getDrawable(context, res)!!.mutate().apply {
            if (mark == PersonalThemes.Mark.CONCLAVE) {
                // No tint: the conclave mark keeps its own colours, at two thirds of the size.
                val canvas = size * 2 / 3
                // For size 48 px, canvas is 32 and the width is (32 * CC_RATIO).toInt() = 52, so
                // the bounds are 52 by 32.
                setBounds(0, 0, (canvas * CC_RATIO).toInt(), canvas)
            } else {
                setTint(tint)
                setBounds(0, 0, size, size)
            }
        }
    }

    /**
     * A theme's mark as a row, with the count of people for a shared theme. The row as a
     * whole carries the description for screen readers.
     */
    fun view(ui: Ui, t: Tag): View {
        val row = LinearLayout(ui.context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        val mark = PersonalThemes.mark(t)
        // Describe the row, not its parts; each part is hidden from accessibility.
        row.setContentDescription(PersonalThemes.markLabel(t))
        row.tag = TAG
        val size = ui.dp(16)

        // The image's layout width repeats the bounds arithmetic of drawable so the conclave
        // mark's box matches its bounds; other marks get a size-by-size box.
        drawable(ui.context, mark, size, ui.color(R.color.text_secondary))?.let { icon ->
            row.addView(ImageView(ui.context).apply { setImageDrawable(icon); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(if (mark == PersonalThemes.Mark.CONCLAVE) (size * 2 / 3 * CC_RATIO).toInt() else size, size))
        }
        // Only PEOPLE shows a count; EVERYONE uses the same icon without one.
        if (mark == PersonalThemes.Mark.PEOPLE) {
            row.addView(Ui.beside(TextView(ui.context).apply {
                setPadding(ui.dp(4), 0, 0, 0)
                text = PersonalThemes.people(t).toString()
                textSize = 12f
                typeface = ui.sansMedium
                setTextColor(ui.color(R.color.text_secondary))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }), LinearLayout.LayoutParams(-2, -2))
        }
        return row
    }

    /**
     * Put the mark before a label, sized to its type.
     */
    fun before(text: TextView, ui: Ui, mark: PersonalThemes.Mark, tint: Int = ui.color(R.color.text_secondary)) {
        // The mark is 1.15 times the text size in px, so 40 px text gives a 46 px mark; with no
        // drawable the TextView is left unchanged.
        val icon = drawable(ui.context, mark, (text.textSize * 1.15f).toInt(), tint) ?: return
        text.setCompoundDrawablesRelative(icon, null, null, null)
        text.compoundDrawablePadding = ui.dp(6)
        text.gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Show, below [anchor], a popup saying what a theme's mark means.
     */
    fun explain(anchor: View, ui: Ui, t: Tag): PopupWindow {
        val context = ui.context
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12))
            background = GradientDrawable().apply {
                setColor(ui.color(R.color.surface))
                cornerRadius = ui.dpf(12f)
                setStroke(ui.dp(1), ui.color(R.color.divider))
            }
        }
        val head = TextView(context).apply {
            text = PersonalThemes.markLabel(t)
            textSize = 15f
            typeface = ui.sansMedium
            setTextColor(ui.color(R.color.text_primary))
        }
        val name = Ui.beside(head)
        val icon = drawable(context, PersonalThemes.mark(t), ui.dp(16), ui.color(R.color.text_primary))
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // With no drawable, as for PERSON, the row holds only the name.
        if (icon == null) {
            row.addView(name)
        } else {
            val image = ImageView(context).apply {
                setImageDrawable(icon)
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            row.addView(image,
                LinearLayout.LayoutParams(ui.dp(16), ui.dp(16)).apply { marginEnd = ui.dp(8) })
            row.addView(name)
            Ui.keepCapCentred(image, name)
        }
        box.addView(row)
        box.addView(TextView(context).apply {
            text = PersonalThemes.scopeDetail(t)
            textSize = 13f
            typeface = ui.sans
            setTextColor(ui.color(R.color.text_secondary))
            setPadding(0, ui.dp(4), 0, 0)
        })
        box.elevation = ui.dpf(4f)
        // The popup wraps its content (-2 is WRAP_CONTENT), is focusable and is dismissed by
        // outside touches; it is shown 4 dp below the anchor and returned so the caller can
        // dismiss it.
        return PopupWindow(box, -2, -2, true).apply {
            isOutsideTouchable = true
            elevation = ui.dpf(4f)
            showAsDropDown(anchor, 0, ui.dp(4))
        }
    }

    /**
     * Put the mark on a filter chip.
     */
    fun onChip(chip: Chip, ui: Ui, mark: PersonalThemes.Mark?) {
        // A null mark leaves the chip untouched, as does a mark with no drawable.
        if (mark == null) return
        val size = ui.dp(16)
        val icon = drawable(ui.context, mark, size, ui.color(R.color.text_secondary)) ?: return
        // The conclave mark is wider than tall: inset it vertically to keep its aspect.
        val inset = if (mark == PersonalThemes.Mark.CONCLAVE) {
            ((size - size / CC_RATIO) / 2).toInt()
        } else 0
        // With size 48 px, 48 / CC_RATIO is about 29.1, so the inset is 9 px above and below;
        // other marks use the icon as is.
        chip.chipIcon = if (inset > 0) InsetDrawable(icon, 0, inset, 0, inset) else icon
        // The conclave mark gets no tint list, so it keeps its own colours, as in drawable.
        if (mark != PersonalThemes.Mark.CONCLAVE) {
            // Checked chips show the icon in the background colour, unchecked in the secondary text colour.
            chip.chipIconTint = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                intArrayOf(ui.color(R.color.app_background), ui.color(R.color.text_secondary)),
            )
        }
        // The icon size is set to 16 dp for every mark, matching the size the drawable was built
        // at.
        chip.chipIconSize = ui.dp(16).toFloat()
        chip.isChipIconVisible = true
    }
}
