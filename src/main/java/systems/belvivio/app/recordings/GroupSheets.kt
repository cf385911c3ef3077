/*
 * Builds the shared pieces of the group-action sheets: a scrolling bottom sheet with a heading and
 * subtitle that the caller fills through a callback, a checkable chip styled for those sheets, and
 * a count label. The dialog comes back unshown, so the caller decides when to show it.
 */
package systems.belvivio.app.recordings

import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import systems.belvivio.app.R
import systems.belvivio.app.reglages.PersonalThemes
import systems.belvivio.app.reglages.ThemeMarks
import systems.belvivio.app.ui.Ui

// The heading-plus-subtitle bottom sheet the group actions use.
internal fun sheet(
    activity: AppCompatActivity,
    ui: Ui,
    title: String,
    subtitle: String,
    content: (LinearLayout) -> Unit,
): BottomSheetDialog {
    val dialog = BottomSheetDialog(activity)
    val scroll = NestedScrollView(activity)
    val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(28))
    }
    column.addView(ui.title(title, 18f).apply { setPadding(0, ui.dp(8), 0, 0) })
    column.addView(ui.body(subtitle, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
    // The caller's views go in below the title and subtitle, and every view is in the column
    // before the column is attached to the scroll view.
    content(column)
    scroll.addView(column)
    dialog.setContentView(scroll)
    return dialog
}

// A toggleable selection chip.
internal fun chip(
    activity: AppCompatActivity,
    ui: Ui,
    label: String,
    checked: Boolean,
    // The tag's colour mark from the catalogue, handed to ThemeMarks. Null for the
    // actions that pick no tag.
    mark: PersonalThemes.Mark? = null,
    onClick: () -> Unit,
): Chip = Chip(activity).apply {
    text = label
    typeface = ui.sansMedium
    // There is no leading icon and no check mark, so only the colours set below show whether the
    // chip is checked.
    setChipIcon(null)
    isCheckable = true
    isCheckedIconVisible = false
    isChecked = checked
    val onChip = ui.color(R.color.text_primary)
    // Checked chips are shown inverted; unchecked ones are outlined on a transparent fill.
    chipBackgroundColor = android.content.res.ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
        intArrayOf(onChip, android.graphics.Color.TRANSPARENT),
    )
    setTextColor(
        android.content.res.ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(ui.color(R.color.app_background), onChip),
        )
    )
    chipStrokeWidth = ui.dpf(1f)
    chipStrokeColor = android.content.res.ColorStateList.valueOf(ui.color(R.color.divider))
    // This runs last, after the base background, text and stroke colours are set, so it gets a
    // fully styled chip; a null mark is passed on as is.
    ThemeMarks.onChip(this, ui, mark)
    setOnClickListener { onClick() }
}

/**
 * Puts the count before the noun that GroupActions picks for that count.
 */
internal fun countLabel(n: Int) = "$n ${GroupActions.noun(n)}"
