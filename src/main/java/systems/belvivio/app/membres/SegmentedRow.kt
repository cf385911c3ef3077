/*
 * Builds a horizontal row of TextView cells, one per key/label option, with the selected cell
 * drawn as a filled pill and disabled ones dimmed and not tappable. Each cell is added to the row
 * as it is created. onMeasure shrinks every label to one shared text size before LinearLayout
 * measures, so the equal-weight cells can fit their labels.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * A segmented control: one rounded track of equal-width cells, the selected one a filled
 * pill. Options in [disabled] are shown dimmed and cannot be picked.
 *
 * Auto-fit: on measure, all labels are shrunk together (14 sp down to 10 sp in 0.5 sp steps)
 * until the widest label times the cell count fits the row's width; the size used is
 * exposed as [fittedSp].
 */
class SegmentedRow(
	context: Context,
	private val ui: Ui,
	options: List<Pair<String, String>>,
	selected: String,
	private val disabled: Set<String> = emptySet(),
	onPick: (String) -> Unit,
) : LinearLayout(context) {

	private val pad = ui.dp(4)
	var fittedSp = MAX_SP
		private set
	/**
	 * This initializer runs before the init block, so cells are already attached when orientation
	 * and padding are set.
	 */
	private val cells = options.map { (key, label) ->
		val picked = key == selected
		TextView(context).apply {
			text = label
			gravity = Gravity.CENTER
			maxLines = 1
			setHorizontallyScrolling(false)
			typeface = ui.sansMedium
			textSize = MAX_SP
			setTextColor(ui.color(if (picked) R.color.app_background else R.color.text_primary))
			background = if (picked) GradientDrawable().apply {
				cornerRadius = ui.dpf(19f)
				setColor(ui.color(R.color.text_primary))
			} else null
			setPadding(pad, 0, pad, 0)
			// Zero width with weight 1 splits the row equally between cells.
			layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
			contentDescription = L.t(R.string.whats_new_version_2, label)
			isSelected = picked
			tag = key
			if (key in disabled) {
				// shown, but not tappable
				alpha = 0.4f
				isEnabled = false
			} else {
				ui.tappable(this) { onPick(key) }
			}
			addView(this)
		}
	}

	init {
		orientation = HORIZONTAL
		setPadding(ui.dp(3), ui.dp(3), ui.dp(3), ui.dp(3))
		background = GradientDrawable().apply {
			cornerRadius = ui.dpf(22f)
			setStroke(ui.dp(1), ui.color(R.color.divider))
		}
		layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(46)).apply { topMargin = ui.dp(6) }
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val available = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
		// An unspecified width, no room, or no options skips fitting and keeps the last fitted
		// size.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED && available > 0 && cells.isNotEmpty()) {
			// The paint is copied so that trial sizes do not change the first cell's real text
			// size.
			val measure = TextPaint(cells[0].paint)
			val scale = resources.displayMetrics.scaledDensity
			var sp = MAX_SP
			// The widest label is checked against its equal share. For 3 cells in 300 px, a widest
			// of 110 px gives 330 > 300, so the size steps down 0.5 sp. It stops at MIN_SP even if
			// the labels still do not fit.
			while (sp > MIN_SP && measureWidths(measure, scale, sp).max() * cells.size > available) sp -= 0.5f
			fittedSp = sp
			cells.forEach {
				// labels are sized in SP
				it.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
				(it.layoutParams as LayoutParams).let { lp -> lp.width = 0; lp.weight = 1f }
			}
		}
		// Runs after the sizes are set so LinearLayout measures the resized labels.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
	}

	private fun measureWidths(paint: TextPaint, scale: Float, sp: Float): List<Float> {
		paint.textSize = sp * scale
		// Adds the cell's left and right padding so that each width matches what the cell
		// occupies.
		return cells.map { paint.measureText(it.text.toString()) + pad * 2 }
	}

	companion object {
		const val MAX_SP = 14f
		const val MIN_SP = 10f
	}
}
