/*
 * Builds one access-list row in a single call: a leading image, a weighted text column and an
 * optional remove control. initials() derives up to two capital letters from a display name. The
 * caller owns the remove callback, which is wired only when removable is true.
 */
package systems.belvivio.app.membres

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import systems.belvivio.app.R
import systems.belvivio.app.ui.Ui

/**
 * One row in the list of who has access: an avatar or the Conclave mark, the name with an
 * optional detail line, and an optional × to remove the access.
 */
object AccessRow {

    fun view(
        context: Context,
        ui: Ui,
        name: String,
        avatar: MembresApi.Avatar?,
        detail: String?,
        removable: Boolean,
        conclave: Boolean = false,
        remove: () -> Unit,
    ): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, ui.dp(8), 0, ui.dp(8))

        // The avatar and the Conclave mark are checked separately, so passing both adds both
        // images.
        if (avatar != null) {
            addView(ui.avatar(avatar.initials, avatar.color, size = 32).apply {
                (layoutParams as LinearLayout.LayoutParams).marginEnd = ui.dp(12)
            })
        }
        // The whole Conclave is not a person, so it gets the app's mark instead of a face.
        if (conclave) {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_mark)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(ui.dp(4), ui.dp(8), ui.dp(4), ui.dp(8))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)).also { it.marginEnd = ui.dp(12) })
        }
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A zero width with weight 1 gives the text column all the remaining space, so the ×
            // stays at the end and a long name is cut with an ellipsis.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            addView(ui.title(name, sp = 15f).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            if (detail != null) addView(ui.body(detail, sp = 12f))
        })
        if (removable) {
            addView(ui.text("×") { remove() }.apply {
                textSize = 20f
                // The screen-reader label names the person, so each × in a list can be told apart.
                contentDescription = "Retirer $name"
                minWidth = ui.dp(48)
            })
        }
    }

    /**
     * The name is split on spaces and hyphens, and blank pieces from repeated separators are
     * dropped. For example, "blue-green sky" gives "BG", and an empty name gives an empty string.
     */
    fun initials(name: String): String =
        name.split(' ', '-').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
}
