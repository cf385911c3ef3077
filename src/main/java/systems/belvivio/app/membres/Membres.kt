package systems.belvivio.app.membres

import android.graphics.Bitmap
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui

/**
 * La page des membres dans [container] : la liste, l'invitation (avec son code QR), et pour
 * chaque membre réinviter, révoquer, modifier ou renvoyer les liens ; quitter l'espace.
 */
class Membres(private val activity: AppCompatActivity, private val container: LinearLayout) {
    private val ui = Ui(activity)
    private val api = MembresApi(AppSettings(activity))

    /** La liste, relue depuis le serveur. */
    fun load(done: (MembresApi.Members?) -> Unit = {}) {
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { api.members() }
            if (activity.isFinishing) return@launch
            show(r)
            done(r.value)
        }
    }

    private fun show(r: MembresApi.Result<MembresApi.Members>) {
        container.removeAllViews()
        val list = r.value
        if (list == null) {
            container.addView(ui.empty(L.t(R.string.membres_indisponibles), r.error))
            return
        }
        if (list.admin) container.addView(ui.primary(L.t(R.string.membres_inviter)) { askInvite() })
        if (list.members.isEmpty()) container.addView(ui.empty(L.t(R.string.membres_aucun), null))
        list.members.forEach { m ->
            val detail = listOfNotNull(m.email, m.gateSummary ?: MemberState.sheetLine(m, null), L.t(R.string.membres_admin).takeIf { m.admin })
                .joinToString(" · ")
            container.addView(ui.row(title = m.name, detail = detail).apply {
                if (list.admin && m.id != list.me) setOnClickListener { actions(m, this) }
            })
        }
        container.addView(ui.ghost(L.t(R.string.membres_quitter)) { askLeave() })
    }

    /** Le formulaire d'invitation : nom et adresse ; l'invitation créée montre son code QR. */
    fun askInvite() {
        val name = EditText(activity).apply { hint = L.t(R.string.membres_nom) }
        val email = EditText(activity).apply {
            hint = L.t(R.string.membres_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val form = ui.column().apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(name)
            addView(email)
        }
        AlertDialog.Builder(activity).setTitle(L.t(R.string.membres_inviter)).setView(form)
            .setPositiveButton(L.t(R.string.membres_inviter)) { _, _ ->
                val n = name.text.toString()
                val e = email.text.toString()
                if (n.isBlank() || e.isBlank()) return@setPositiveButton
                send({ api.invite(n, e, mail = true) }) { keep(it); showInvitation(it.invitation); load() }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Le code QR de l'invitation et son lien. */
    private fun showInvitation(inv: MembresApi.Invitation) {
        val text = inv.scan ?: inv.link ?: inv.qr
        val box = ui.column().apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            qr(text, ui.dp(220))?.let { addView(ImageView(activity).apply { setImageBitmap(it) }) }
            addView(ui.body(inv.link ?: inv.qr))
            inv.code?.let { addView(ui.body(it)) }
        }
        AlertDialog.Builder(activity).setTitle(L.t(R.string.membres_invitation_prete)).setView(box)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Garde l'invitation créée, pour la revoir sans nouveau mail. */
    private fun keep(r: MembresApi.Invited) {
        r.member?.let { InvitationStore.keep(activity, it.id, r.invitation) }
    }

    private fun actions(m: MembresApi.Member, row: View) {
        val choices = buildList {
            if (m.invited) add(L.t(R.string.membres_reinviter) to { send({ api.reinvite(m.id, mail = true) }, row) { keep(it); showInvitation(it.invitation); load() } })
            InvitationStore.shown(activity, m.id)?.takeIf { m.invited && MemberState.mayShowAgain(m) }
                ?.let { inv -> add(L.t(R.string.membres_revoir_invitation) to { showInvitation(inv) }) }
            add(L.t(R.string.membres_modifier) to { askEdit(m, row) })
            if (m.active) add(L.t(R.string.membres_envoyer_liens) to { send({ api.sendLinks(m.id) }, row) { done(it.message ?: L.t(R.string.membres_liens_envoyes)) } })
            if (!m.revoked && !m.isLead) add(L.t(R.string.membres_revoquer) to { send({ api.revoke(m.id) }, row) { InvitationStore.forget(activity, m.id); load() } })
        }
        AlertDialog.Builder(activity).setTitle(m.name)
            .setItems(choices.map { it.first }.toTypedArray()) { _, i -> choices[i].second() }.show()
    }

    private fun askEdit(m: MembresApi.Member, row: View) {
        val name = EditText(activity).apply { setText(m.name) }
        val email = EditText(activity).apply { setText(m.email.orEmpty()); isEnabled = m.emailEditable }
        val form = ui.column().apply { setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0); addView(name); addView(email) }
        AlertDialog.Builder(activity).setTitle(L.t(R.string.membres_modifier)).setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val n = name.text.toString().takeIf { it != m.name }
                val e = email.text.toString().takeIf { m.emailEditable && it != m.email.orEmpty() }
                send({ api.edit(m.id, n, e) }, row) { load() }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun askLeave() {
        AlertDialog.Builder(activity).setTitle(L.t(R.string.membres_quitter))
            .setPositiveButton(L.t(R.string.membres_quitter)) { _, _ ->
                send({ api.leave() }) { done(L.t(R.string.membres_espace_quitte)); activity.finish() }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun done(text: String) = Notice.done(activity, text)

    /** Envoie [call] hors du fil principal ; l'erreur s'affiche, le succès va à [then]. */
    private fun <T> send(call: () -> MembresApi.Result<T>, row: View? = null, then: (T) -> Unit) {
        val undo = markRow(ui, row, Pending.SAVING)
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { call() }
            undo()
            val value = r.value
            if (value == null) Notice.failed(activity, r.error ?: L.t(R.string.membres_api_reponse_serveur_illisible))
            else if (!activity.isFinishing) then(value)
        }
    }

    companion object {
        /** Le code QR de [text], carré de [sizePx] pixels ; null quand le texte ne s'y code pas. */
        fun qr(text: String, sizePx: Int): Bitmap? = runCatching {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1))
            val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
            Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
        }.getOrNull()

        /** Marque une ligne en cours : la ligne s'estompe et son titre dit [label] ; rend l'annulation. */
        fun markRow(ui: Ui, view: View?, label: String?): () -> Unit {
            val title = ((view as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.getChildAt(0) as? TextView
            val dim = Pending.mark(view)
            val text = title?.text
            if (title != null && label != null) title.text = label
            return { dim(); if (title != null && text != null) title.text = text }
        }
    }
}

