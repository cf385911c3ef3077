/*
 * Builds and shows a bottom sheet for one device from a title, text lines, an optional headed
 * block and a list of `Item`s. `show` fills a vertical `LinearLayout` from top to bottom and adds
 * a divider only when there are actions. It then adds one row per `Item`, and every row's click
 * dismisses the sheet before running that item's action. `row` picks a switch or a plain row from
 * `Item.checked`, and `titleOf` searches the built row to recolour danger titles. Each call builds a
 * new dialog, and nothing is kept afterwards.
 */
package systems.belvivio.app.devices

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * The bottom sheet for one device: its title and lines, an optional block,
 * then its actions.
 */
object DeviceSheet {

    /** One action; the sheet closes before it runs. */
    class Item(
        val label: String,
        val detail: String? = null,
        val danger: Boolean = false,
        /** Non-null renders a switch, not a tappable row. */
        val checked: Boolean? = null,
        val run: () -> Unit,
    )

    fun show(
        activity: AppCompatActivity,
        title: String,
        lines: List<String>,
        items: List<Item>,
        /** Explanatory rows between the identity and the actions. */
        block: Pair<String, List<String>>? = null,
    ) {
        val ui = Ui(activity)
        val sheet = BottomSheetDialog(activity)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(24))
        }

        /**
         * The title gets 8dp of top padding, while the content already has 8dp above it.
         */
        content.addView(ui.title(title, 18f).apply { setPadding(0, ui.dp(8), 0, 0) })
        // Blank lines are skipped; the first line reads larger, the rest are secondary.
        lines.filter { it.isNotBlank() }.forEachIndexed { n, line ->
            content.addView(ui.body(line, n > 0, if (n == 0) 15f else 13f).apply { setPadding(0, ui.dp(if (n == 0) 4 else 2), 0, 0) })
        }

        block?.let { (heading, body) ->
            content.addView(ui.heading(heading))
            // Unlike `lines`, the block's body is not filtered for blank strings. Its first row is
            // again the larger one.
            body.forEachIndexed { n, line ->
                content.addView(ui.body(line, n > 0, if (n == 0) 15f else 13f).apply { setPadding(0, ui.dp(if (n == 0) 4 else 2), 0, 0) })
            }
        }

        if (items.isNotEmpty()) {
            // The -1 width fills the sheet's width, and the divider is 1dp high with a 16dp gap
            // above it.
            content.addView(View(activity).apply {
                setBackgroundColor(ui.color(R.color.divider))
            }, LinearLayout.LayoutParams(-1, ui.dp(1)).apply { topMargin = ui.dp(16) })
        }

        items.forEach { item ->
            content.addView(row(ui, item) {
                // The sheet is dismissed before the action runs, so the action never sees this
                // sheet still open.
                sheet.dismiss()
                item.run()
            })
        }

        /**
         * The content is set only after every view has been added.
         */
        sheet.setContentView(content)
        sheet.show()
    }

    /** A switch row when the item has a state, else a tappable row; danger rows get an error-coloured title. */
    private fun row(ui: Ui, item: Item, onClick: () -> Unit): View {
        val row = when (val on = item.checked) {
            // Danger rows get no chevron, and their title is recoloured only if `titleOf` finds
            // one.
            null -> ui.row(item.label, item.detail, chevron = !item.danger, onClick = onClick).also { v ->
                if (item.danger) v.titleOf()?.setTextColor(ui.color(R.color.status_error))
            }
            else -> ui.switchRow(item.label, item.detail, on) { onClick() }
        }
        return row
    }

    /** The first child of the row's first vertical column, if it is a TextView. */
    private fun View.titleOf(): TextView? {
        // A row that is not a `ViewGroup` yields null, which leaves the title colour unchanged.
        val vg = this as? ViewGroup ?: return null
        for (i in 0 until vg.childCount) {
            // Only the first vertical `LinearLayout` child is used. If its first child is not a
            // `TextView`, the search stops with null.
            val column = vg.getChildAt(i) as? LinearLayout
            if (column != null && column.orientation == LinearLayout.VERTICAL) {
                return column.getChildAt(0) as? TextView
            }
        }
        return null
    }
}
