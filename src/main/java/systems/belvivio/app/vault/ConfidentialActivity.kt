/*
 * The confidential recordings screen (opened from the biometric settings and the vault tab): once
 * the vault gate lets the member in, it lists the recordings marked confidential (the server's
 * flag with the queued marks of ConfidentialMark applied) and lets each mark be taken off.
 */
package systems.belvivio.app.vault

import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.ui.Ui

class ConfidentialActivity : ThemedActivity() {
    private lateinit var ui: Ui
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(4), ui.dp(20), ui.dp(40))
        }
        val scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        setContentView(scroll)
        SystemBars.pad(scroll, true, true, false)
        VaultGate(this).require(L.t(R.string.coffre_page_enregistrements_confidentiels), refused = { finish() }) { load() }
    }

    private fun load() {
        val settings = AppSettings(this)
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ServerApi(settings.baseUrl, settings.deviceToken).fetchRecordings() }
            if (isFinishing) return@launch
            render(ConfidentialMark.view(this@ConfidentialActivity, result.recordings).filter { it.confidential }, result.error)
        }
    }

    private fun render(rows: List<ServerApi.Recording>, error: String?) {
        content.removeAllViews()
        content.addView(ui.back(L.t(R.string.account_page_parametres)) { finish() })
        content.addView(ui.hero(L.t(R.string.coffre_page_enregistrements_confidentiels)))
        when {
            error != null -> content.addView(ui.body(error))
            rows.isEmpty() -> content.addView(ui.body(L.t(R.string.coffre_page_aucun_sceau_toucher_sur_carte)))
            else -> content.addView(ui.section {
                rows.forEach { r ->
                    addView(ui.row(r.displayTitle?.takeIf { it.isNotBlank() } ?: r.title, r.date, onClick = {
                        ConfidentialMark.toggle(this@ConfidentialActivity, ui, ConfidentialMark.key(r.id), r.id, false) { load() }
                    }))
                }
            })
        }
    }
}
