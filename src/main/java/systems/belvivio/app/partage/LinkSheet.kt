/*
 * A recording's new shared link, from the recording's actions: the space's defaults for new links
 * (scope, form, duration, views) are read in one call, the server's preview of what the link will
 * show is drawn, and the link is made once confirmed behind the vault gate (as every widening
 * share); its address is then shown, selectable.
 */
package systems.belvivio.app.partage

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.vault.ShareConfirm

object LinkSheet {
    fun open(activity: FragmentActivity, recording: String) {
        val api = PartageApi(AppSettings(activity))
        activity.lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { api.reglages() }
            val rg = r.value ?: return@launch Notice.failed(activity, r.error.orEmpty())
            val s = rg.settings
            val p = withContext(Dispatchers.IO) { api.preview(recording, s.scope, s.mode) }
            val preview = p.value ?: return@launch Notice.failed(activity, p.error.orEmpty())
            val shown = preview.doc.entrySet().mapNotNull { (_, v) -> v.takeIf { it.isJsonPrimitive }?.asString }
            val lines = listOf("${PartageApi.MODE_LABELS[preview.mode] ?: preview.mode} · ${PartageApi.hoursLabel(s.hours)}") + shown +
                listOfNotNull(L.t(R.string.read_requests_noms_adresses_numeros_liens_remplaces).takeIf { (preview.counts?.total ?: 0) > 0 },
                    L.t(R.string.partage_reglages_activit_contenu_fige_creation_identique_apercu))
            val action = ShareConfirm.Action.ExternalLink
            AlertDialog.Builder(activity).setTitle(action.title).setMessage(lines.joinToString("\n\n"))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(action.title) { _, _ -> ShareConfirm.confirm(activity, action) { create(activity, api, recording, rg, preview.mode) } }
                .show()
        }
    }

    private fun create(activity: FragmentActivity, api: PartageApi, recording: String, rg: PartageApi.Reglages, mode: String) {
        val s = rg.settings
        activity.lifecycleScope.launch {
            val c = withContext(Dispatchers.IO) { api.create(recording, s.scope, mode, s.hours, s.maxViews) }
            val made = c.value ?: return@launch Notice.failed(activity, c.error.orEmpty())
            val text = listOfNotNull(made.url, rg.policy.limit?.takeIf { made.capped }).joinToString("\n\n")
            AlertDialog.Builder(activity).setTitle(L.t(R.string.account_page_liens_partages)).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show()
                .findViewById<TextView>(android.R.id.message)?.setTextIsSelectable(true)
        }
    }
}
