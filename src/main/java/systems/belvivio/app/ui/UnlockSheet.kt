/*
 * The sheet that asks for the vault's four-digit code. pin() sets what happens with a complete
 * code (and an extra action, such as "code forgotten"); the caller answers with again() (ask
 * again, with a word), wrong() (refused), or unlocked() (checks the key, then closes and goes on).
 */
package systems.belvivio.app.ui

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import systems.belvivio.app.R

class UnlockSheet(private val activity: Activity, private val title: String, private val detail: String) {
    private val ui = Ui(activity)

    val dialog = BottomSheetDialog(activity)

    private val message: TextView = ui.body(detail, size = 14f, top = Space.XS, center = true)

    /** Where the code is typed. */
    val field: EditText = EditText(activity).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(LENGTH))
        gravity = Gravity.CENTER
        textSize = 28f
        letterSpacing = 0.5f
        typeface = ui.sansMedium
        setTextColor(ui.color(R.color.text_primary))
    }

    private val column = ui.column().apply {
        setPadding(ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET), ui.dp(Space.SHEET_BOTTOM))
        setBackgroundColor(ui.color(R.color.app_background))
        addView(ui.title(title, 19f).apply { gravity = Gravity.CENTER_HORIZONTAL })
        addView(message)
        addView(field, LinearLayout.LayoutParams(ui.dp(200), LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(Space.L) })
    }

    init {
        dialog.setContentView(column)
    }

    fun show(): UnlockSheet = apply {
        dialog.show()
        field.requestFocus()
    }

    /** Hands each complete code to [submit]; [extra] adds a text button under the field. */
    fun pin(extra: Pair<String, () -> Unit>? = null, submit: (String) -> Unit) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s?.length == LENGTH) submit(s.toString())
            }
        })
        extra?.let { (label, action) ->
            column.addView(ui.text(label) { action() }.apply {
                (layoutParams as LinearLayout.LayoutParams).apply { gravity = Gravity.CENTER_HORIZONTAL; topMargin = ui.dp(Space.S) }
            })
        }
    }

    /** Asks for the code again, saying [text]. */
    fun again(text: String) = reset(text, R.color.text_secondary)

    /** The code was refused: says [text] and asks again. */
    fun wrong(text: String) = reset(text, R.color.status_error)

    private fun reset(text: String, color: Int) {
        message.text = text
        message.setTextColor(ui.color(color))
        field.post { field.text.clear() }
    }

    /** The code is right: when [check] passes (or there is none), closes and runs [then]. */
    fun unlocked(check: (() -> Boolean)?, then: () -> Unit) {
        if (check != null && !check()) {
            wrong(activity.getString(R.string.unlock_sheet_key_unreadable))
            return
        }
        dialog.dismiss()
        then()
    }

    companion object {
        /** Digits in a code. */
        const val LENGTH = 4
    }
}
