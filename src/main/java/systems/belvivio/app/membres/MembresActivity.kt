package systems.belvivio.app.membres

import android.os.Bundle
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.ReglagesScreen

/** L'écran d'administration des membres : la liste ([Membres]) et la facturation de l'espace. */
class MembresActivity : ReglagesScreen() {
    /** Les membres facturés et le total TTC, tel que le serveur l'écrit. */
    data class Facturation(val count: Int, val total: String)

    override val refreshes: Boolean get() = true
    private lateinit var page: Membres

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        header("Conclave", "", L.t(R.string.membres_titre))
        intro(L.t(R.string.membres_intro))
        val billing = ui.body("")
        content.addView(billing)
        val list = ui.column()
        content.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        page = Membres(this, list)
        reload { }
        lifecycleScope.launch {
            val f = withContext(Dispatchers.IO) { facturation() }
            billing.text = L.t(R.string.membres_facturation_format, f.count, f.total)
        }
    }

    override fun reload(done: (String?) -> Unit) = page.load { done(null) }

    /** La facturation jointe à la liste des membres ; zéro quand elle manque. */
    private fun facturation(): Facturation {
        val raw = ServerApi(settings.baseUrl, settings.deviceToken).call("GET", "/api/conclave/members")
        val o = runCatching { JsonParser.parseString(raw.body ?: "").asJsonObject.getAsJsonObject("facturation") }.getOrNull()
        return MembresApi.Json.facturation(o)
    }
}
