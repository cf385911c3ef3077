/*
 * Shows the device's own key code in a dialog. open hands the read to Pending.send under a fixed
 * key. Its result callback either shows a failure notice or calls dialog, which wraps codeView in
 * a dialog with a single OK button.
 */
package systems.belvivio.app.home

import android.app.Activity
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.Approvals
import systems.belvivio.app.audio.OwnKeyCode
import systems.belvivio.app.ui.InlineValue
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * Affiche le code de la clé propre à l'appareil, lu par [OwnKeyCode.read] ; sans code, un avis
 * d'échec.
 */
object OwnKeyCodeSheet {
    fun open(activity: Activity) {
        // The action lambda captures only the application context; the activity is used only in
        // onResult.
        val app = activity.applicationContext
        Pending.send(
            "own-key-code",
            action = { OwnKeyCode.read(app) },
            onResult = { read ->
                val code = read.code
                if (code == null) Notice.failed(activity, read.problem ?: L.t(R.string.own_key_code_sans_cle)) else dialog(activity, code)
            },
        )
    }

    /** Dialogue qui montre le code, avec un bouton OK. */
    fun dialog(activity: Activity, code: String): AlertDialog {
        val ui = Ui(activity)
        val dialog = ui.dialog(
            L.t(R.string.account_page_votre_code),
            L.t(R.string.own_key_code_lead),
            view = codeView(ui, code),
        )
            .setPositiveButton(L.t(R.string.own_key_code_ok), null)
            .create()
        // The dialog is shown before it is returned, so the caller receives a visible dialog.
        dialog.show()
        return dialog
    }

    /**
     * Le code tel qu'affiché ([Approvals.memberCodeShown]), en grand, sur une ligne ; le même texte
     * sert de description d'accessibilité.
     */
    fun codeView(ui: Ui, code: String): TextView {
        val shown = Approvals.memberCodeShown(code)
        return TextView(ui.context).apply {
            text = InlineValue.of(ui, shown)
            textSize = 20f
            maxLines = 1
            setTextColor(ui.color(R.color.text_primary))
            setPadding(0, ui.dp(12), 0, ui.dp(4))
            // The plain shown string, rather than the styled InlineValue text, is what
            // accessibility reads.
            contentDescription = shown
        }
    }
}
