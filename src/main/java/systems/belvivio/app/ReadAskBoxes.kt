/*
 * The two boxes of a read request's question: no more asking for this assistant, and the
 * pseudonymised version only. The decision follows ReadRequests.decision; an "always" answer
 * gets its toast once (ReadRequests.ALWAYS_TOAST_SEEN).
 */
package systems.belvivio.app

import android.content.Context
import android.widget.CheckBox
import systems.belvivio.app.membres.ReadRequests
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

internal class ReadAskBoxes(private val ui: Ui) {
    private val always = CheckBox(ui.context).apply { text = ReadRequests.Texts.ALWAYS_BOX }
    private val pseudonymised = CheckBox(ui.context).apply { text = ReadRequests.Texts.PSEUDO_BOX }
    val view = ui.column().apply {
        addView(always); addView(pseudonymised)
        addView(ui.body(ReadRequests.Texts.PSEUDO_DETAIL, size = 12f))
    }

    fun decision(): ReadRequests.Decision = ReadRequests.decision(always.isChecked, pseudonymised.isChecked)

    /** After an answer taken by the server: the first "always" says what it means. */
    fun answered(request: ReadRequests.Request, decision: ReadRequests.Decision) {
        val prefs = ui.context.getSharedPreferences(ReadRequests.STATE, Context.MODE_PRIVATE)
        if (decision != ReadRequests.Decision.ALWAYS || prefs.getBoolean(ReadRequests.ALWAYS_TOAST_SEEN, false)) return
        prefs.edit().putBoolean(ReadRequests.ALWAYS_TOAST_SEEN, true).apply()
        Notice.toast(ui.context, ReadRequests.alwaysToast(request.assistant))
    }
}
