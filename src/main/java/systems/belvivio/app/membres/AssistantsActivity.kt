package systems.belvivio.app.membres

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.home.OptionsFilter
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.app.recorder.IntranetUploader
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.reglages.Tag
import systems.belvivio.app.reglages.TagsStore

/**
 * Les assistants IA connectés : la liste, renommer, déconnecter, le journal des lectures, la
 * portée ; connecter un assistant par un lien d'appairage, puis approuver ou refuser sa
 * connexion (par code, notification ou lien `conclave://assistant?c=CODE`).
 */
class AssistantsActivity : ReglagesScreen() {
    val api: MembresApi by lazy { MembresApi(settings) }
    private var screen: Assistants.Screen? = null
    /** Each assistant's scope opened on this phone, by [scopeKey]; null when it does not open. */
    private var scopes: Map<String, AccessKeys.Portee?> = emptyMap()
    private var waiting: Job? = null

    override val refreshes: Boolean get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = cachedScreen(this)
        draw()
        reload { }
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** Un lien de connexion ouvre la demande ; la demande de connexion propose l'appairage ; la notification d'une lecture ouvre sa feuille. */
    private fun handle(intent: Intent?) {
        val code = intent?.data?.getQueryParameter("c")?.let { Assistants.cleanCode(it) }?.also { AssistantLogins.markShown(it) }
        when {
            code != null -> openRequest(code, named = true)
            intent?.getBooleanExtra(EXTRA_CONNECT, false) == true -> sendLink()
            else -> intent?.getStringExtra(AssistantReadsSheet.EXTRA_NOTICE)?.let { AssistantReadsSheet.cached(this, it) }?.let { AssistantReadsSheet.show(this, it) }
        }
    }

    override fun reload(done: (String?) -> Unit) {
        lifecycleScope.launch {
            val (r, raw) = withContext(Dispatchers.IO) { api.assistants() }
            r.value?.let { screen = it; saveCache(applicationContext, raw) }
            r.value?.assistants?.filter { scopeKey(it) !in scopes }?.let { todo ->
                scopes = scopes + withContext(Dispatchers.IO) { openedScopes(todo, this@AssistantsActivity, TextKeys(applicationContext)) }
            }
            if (!isFinishing) draw(r.error.takeIf { r.value == null })
            done(r.error)
            // A connection waiting for an answer, not shown yet, opens once.
            if (r.value != null && !isFinishing) withContext(Dispatchers.IO) { api.pendingLogins() }.value
                ?.let { Assistants.nextLogin(it, AssistantLogins.shown()) }?.let { AssistantLogins.markShown(it.code); openRequest(it.code, named = true) }
        }
    }

    private fun draw(error: String? = null) {
        header("Conclave", "", L.t(R.string.assistants_activity_connecter_vos_assistants))
        val s = screen
        if (s == null) {
            content.addView(error?.let { ui.empty(L.t(R.string.assistants_activity_assistants_indisponibles), it) }
                ?: waiting(L.t(R.string.assistants_activity_recuperation_assistants)))
            return
        }
        content.addView(ui.primary(L.t(R.string.assistants_activity_connecter)) { sendLink() })
        content.addView(ui.ghost(L.t(R.string.assistants_activity_saisir_code)) { askCode() })
        section(L.t(R.string.assistants_activity_connectes))
        s.assistants.forEach { a ->
            setting(listOfNotNull(a.nom, Assistants.computerOf(a)).joinToString(" · "),
                Assistants.rowDetail(a, scopes[scopeKey(a)]?.let { AccessKeys.summary(it, ::themeName) }), chevron = true) { details(a) }.also { content.addView(it) }
        }
        if (s.oldTokens.isNotEmpty()) section(L.t(R.string.assistants_anciens_acces))
        s.oldTokens.forEach { t -> content.addView(setting(t.name, t.enCours ?: Assistants.date(t.createdAt), chevron = t.enCours == null) { if (t.enCours == null) disconnectOld(t) }) }
        if (s.others.isNotEmpty()) section(L.t(R.string.assistants_du_conclave))
        s.others.forEach { o -> content.addView(setting(o.nom, Assistants.otherDetail(o))) }
        section(L.t(R.string.assistants_activity_duree))
        content.addView(setting(L.t(R.string.assistants_activity_duree), Assistants.dureeLabel(s.reglages.dureeJours), chevron = true) {
            pickDuree(s.reglages.choix) { j -> save({ api.saveDuree(j) }, { Assistants.dureeKept(s.reglages.dureeJours, it) }) { screen = screen?.let { Assistants.withDuree(it, j) }; draw() } }
        })
        if (s.admin) content.addView(setting(L.t(R.string.assistants_activity_duree_max), Assistants.dureeLabel(s.reglages.maxJours), chevron = true) {
            pickDuree(s.reglages.choix) { j -> save({ api.saveDureeMax(j) }) { screen = screen?.let { Assistants.withDureeMax(it, j) }; draw() } }
        })
    }

    private fun pickDuree(choix: List<Int>, then: (Int) -> Unit) {
        AlertDialog.Builder(this).setItems(choix.map { Assistants.dureeLabel(it) }.toTypedArray()) { _, i -> then(choix[i]) }.show()
    }

    /** La feuille d'un assistant : journal, ouvertures, portée, demander avant, renommer, déconnecter. */
    private fun details(a: Assistants.Assistant) {
        sheet(a.nom, Assistants.detail(a)) { dialog ->
            val ouvre = ui.body("")
            addView(ouvre)
            val scopeRow = setting(L.t(R.string.assistants_activity_ce_quil_lit), "")
            addView(scopeRow)
            val journal = ui.column()
            addView(journal)
            addView(setting(ReadRequests.Texts.MODE, Assistants.askSummary(a.askThemes), chevron = a.active) { if (a.active) { dialog.dismiss(); pickAsk(a) } })
            addView(ui.ghost(L.t(R.string.assistants_activity_renommer_lassistant)) { dialog.dismiss(); rename(a) })
            if (a.active) addView(ui.ghost(L.t(R.string.assistants_activity_deconnecter)) {
                dialog.dismiss()
                screen = screen?.let { Assistants.disconnecting(it, a.id) }; draw()
                save({ api.revokeAccessKey(a.id) }, { Assistants.stillConnected(a.nom, it) }) {
                    screen = screen?.let { Assistants.disconnected(it, a.id) }
                    draw()
                }
            })
            lifecycleScope.launch {
                val opens = withContext(Dispatchers.IO) { api.ouvre(a.id) }
                ouvre.text = L.t(R.string.assistants_activity_ouvre_aujourdhui_2) +
                    (opens.value?.let { MembresApi.Json.ouvreTexte(it) } ?: opens.error ?: "")
                showPorteeRow(scopeRow, a, dialog)
                loadJournal(journal, a)
            }
        }.show()
    }

    private fun rename(a: Assistants.Assistant) {
        val field = EditText(this).apply { setText(a.nom) }
        AlertDialog.Builder(this).setTitle(L.t(R.string.assistants_activity_renommer_lassistant)).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val nom = Assistants.cleanName(field.text.toString())
                save({ api.renameAssistant(a.id, nom) }, { Assistants.nameKept(a.nom, it) }) {
                    screen = screen?.let { Assistants.renamed(it, a.id, nom ?: a.originalName ?: a.nom) }
                    draw()
                }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Le journal : une ligne par lot lu. */
    fun fillJournal(journal: LinearLayout, batches: List<AssistantActivity.Batch>, textes: Map<String, String>) {
        journal.removeAllViews()
        journal.addView(ui.heading(AssistantActivity.TITLE))
        if (batches.isEmpty()) journal.addView(ui.body(AssistantActivity.EMPTY))
        batches.forEach { b ->
            val (title, detail) = AssistantActivity.row(b, textes)
            journal.addView(ui.row(title = title, detail = detail, clickable = false))
        }
    }

    /** Le nom d'un thème, depuis le catalogue ; le thème personnel et le reste ont le leur. */
    fun themeName(id: String): String =
        TagsStore.cached(this)?.tags?.firstOrNull { it.id == id }?.label ?: AccessKeys.themeLabel(id)

    fun scopeKey(a: Assistants.Assistant): String = "${a.id}:${a.porteeScellee?.hashCode() ?: 0}"

    /** Choisir ce que lit l'assistant dans l'éditeur de portée ; le choix part à [then]. */
    fun pickScope(p: AccessKeys.Portee, then: (AccessKeys.Portee) -> Unit) {
        var chosen = p
        AlertDialog.Builder(this).setTitle(L.t(R.string.assistants_activity_changer_ce_que_lassistant_lit))
            .setView(ScrollView(this).apply { addView(scopeEditor(p) { chosen = it }.apply { setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0) }) })
            .setPositiveButton(android.R.string.ok) { _, _ -> then(chosen) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Change la portée d'un assistant : scellée à nouveau, puis envoyée. */
    fun change(a: Assistants.Assistant, p: AccessKeys.Portee) {
        val before = scopes[scopeKey(a)]
        screen = screen?.let { Assistants.changing(it, a.id) }; draw()
        save({
            val sealed = seal(p, a.`public`) ?: return@save MembresApi.Result<JsonObject>(null, L.t(R.string.assistants_activity_illisible_sur_ce_telephone))
            api.updateAccessKey(a.id, sealed, AccessKeys.sens(before, p), ReadRequests.catchesUp(a.ask, a.askKnown))
        }, { Assistants.scopeKept(a.nom, it) }) { reload { } }
    }

    /** When it wants to read: allow all, ask each time, or ask for the themes picked. */
    private fun pickAsk(a: Assistants.Assistant) {
        fun put(rule: List<String>) {
            screen = screen?.let { Assistants.withAsk(it, a.id, rule) }; draw()
            save({ api.setAskThemes(a.id, rule) }, { Assistants.askKept(a.nom, a.askThemes, it) }) { }
        }
        ui.choices(ReadRequests.Texts.MODE, listOf(
            ReadRequests.Texts.ALL to { put(emptyList()) },
            ReadRequests.Texts.ASK to { put(listOf(ReadRequests.CONCLAVE)) },
            L.t(R.string.assistants_activity_par_theme) to {
                lifecycleScope.launch {
                    val themes = withContext(Dispatchers.IO) { TagsStore.refresh(applicationContext) }?.tags.orEmpty().map { it.id }
                    var rule = a.askThemes
                    AlertDialog.Builder(this@AssistantsActivity).setTitle(ReadRequests.Texts.MODE)
                        .setMultiChoiceItems(themes.map(::themeName).toTypedArray(), themes.map { ReadRequests.asksFor(rule, it) }.toBooleanArray()) { _, i, on ->
                            rule = ReadRequests.withTheme(rule, themes[i], on, themes)
                        }
                        .setPositiveButton(android.R.string.ok) { _, _ -> put(rule) }
                        .setNegativeButton(android.R.string.cancel, null).show()
                }
            },
        ))
    }

    /** A former access: confirmed, then disconnected. */
    private fun disconnectOld(t: Assistants.OldToken) {
        AlertDialog.Builder(this).setTitle(t.name)
            .setPositiveButton(L.t(R.string.assistants_activity_deconnecter)) { _, _ ->
                screen = screen?.let { Assistants.disconnecting(it, t.id) }; draw()
                save({ api.revokeMcp(t.id) }, { Assistants.stillConnected(t.name, it) }) { screen = screen?.let { Assistants.disconnected(it, t.id) }; draw() }
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** La portée scellée pour la boîte, l'assistant ([keyPublic]) et moi ; null sans mes clés. */
    private fun seal(p: AccessKeys.Portee, keyPublic: String): JsonObject? = runCatching {
        val vault = AudioKeyVault(applicationContext)
        val mine = vault.ownerPublic ?: return null
        val box = vault.pinned("rivoli")
            ?: AudioKeyVault.boxKey(IntranetUploader(settings.baseUrl, settings.deviceToken, "").servedKeys())
            ?: return null
        AccessKeys.sealScope(p, AudioEnvelope.unb64u(keyPublic), AudioEnvelope.unb64u(box), "moi", AudioEnvelope.unb64u(mine))
    }.getOrNull()

    private fun askCode() {
        val field = EditText(this)
        AlertDialog.Builder(this).setTitle(L.t(R.string.assistants_activity_saisir_code)).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val code = Assistants.cleanCode(field.text.toString()) ?: Assistants.codeFromLink(field.text.toString())
                if (code == null) toast(L.t(R.string.assistants_activity_code_fait_huit_caracteres_lettres))
                else openRequest(code, named = false)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun openRequest(code: String, named: Boolean) {
        val wait = AlertDialog.Builder(this).setMessage(L.t(R.string.assistants_activity_recherche_demande)).show()
        lifecycleScope.launch { runOpenRequest(this@AssistantsActivity, wait, named, code) }
    }

    /** Crée un lien d'appairage, le partage et guette l'ordinateur. */
    private fun sendLink() {
        val wait = AlertDialog.Builder(this).setMessage(L.t(R.string.assistants_activity_attente_lien)).show()
        lifecycleScope.launch { runSendLink(this@AssistantsActivity, wait) }
    }

    fun share(p: Assistants.Pairing) {
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, Assistants.Ordinateur.linkMessage(p)), null))
    }

    /** Attend que l'ordinateur ouvre le lien : sa demande de connexion passe alors à l'approbation. */
    fun waitForComputer(p: Assistants.Pairing) {
        waiting?.cancel()
        waiting = lifecycleScope.launch {
            repeat(120) {
                val logins = withContext(Dispatchers.IO) { api.pendingLogins() }.value.orEmpty()
                val login = Assistants.loginFor(logins, p.id)
                if (login != null) { approve(login, null); return@launch }
                delay(POLL_MS)
            }
            withContext(Dispatchers.IO) { cancelPairingQuietly(p) }
        }
    }

    /** Approuver ou refuser une connexion : nom, durée et portée scellée. */
    fun approve(p: Assistants.Pending, previous: AccessKeys.Portee?) {
        val name = EditText(this).apply { setText(Assistants.startingName(p)) }
        val choix = Assistants.choixPour(p)
        var jours = p.reglages.dureeJours
        var portee = Assistants.startingScope(p, previous)
        val box = ui.column().apply {
            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
            addView(ui.body(Assistants.origin(p)))
            addView(ui.body(MembresApi.spaced(p.controle)))
            addView(name)
            addView(ChipGroup(context).apply {
                isSingleSelection = true
                choix.forEach { j -> addView(Chip(context).apply {
                    text = Assistants.dureeLabel(j); isCheckable = true; isChecked = j == jours
                    setOnClickListener { jours = j }
                }) }
            })
            addView(scopeEditor(portee) { portee = it })
        }
        AlertDialog.Builder(this).setTitle(Assistants.loginTitle(p)).setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(L.t(R.string.assistants_activity_approuver)) { _, _ ->
                val nom = Assistants.chosenName(p, name.text.toString())
                save({
                    val sealed = seal(portee, p.`public`)
                        ?: return@save MembresApi.Result<JsonObject>(null, L.t(R.string.assistants_activity_illisible_sur_ce_telephone))
                    api.approveLogin(p.code, sealed, jours, nom)
                }) { toast(L.t(R.string.assistants_activity_est_connecte_pour, nom ?: p.nom, Assistants.dureeLabel(jours))); reload { } }
            }
            .setNegativeButton(L.t(R.string.assistants_activity_refuser)) { _, _ ->
                save({ api.refuseLogin(p.code) }) { reload { } }
            }.show()
    }

    private fun <T> save(call: () -> MembresApi.Result<T>, kept: ((String) -> String)? = null, then: (T) -> Unit) {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { call() }
            val v = r.value
            val error = r.error ?: L.t(R.string.membres_api_reponse_serveur_illisible)
            // A change shown in progress goes back to what the Conclave keeps.
            if (v == null) { toast(kept?.invoke(error) ?: error); if (kept != null && !isFinishing) reload { } }
            else if (!isFinishing) then(v)
        }
    }

    /** Le texte de détail d'une ligne de réglage : le deuxième texte de sa colonne. */
    fun View.detailOf(): TextView? = ((this as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? TextView

    companion object {
        private const val PREFS = "assistants"
        private const val SCREEN = "screen"
        private const val POLL_MS = 3_000L
        const val EXTRA_CONNECT = "systems.belvivio.app.extra.ASSISTANT_CONNECT"

        /** L'écran gardé de la dernière lecture ; null sans lecture ou illisible. */
        fun cachedScreen(ctx: Context): Assistants.Screen? =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SCREEN, null)
                ?.let { runCatching { Assistants.parse(it) }.getOrNull() }

        fun saveCache(ctx: Context, raw: String) {
            if (raw.isNotBlank()) ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(SCREEN, raw).apply()
        }

        /** L'écran ouvert directement sur la connexion d'un assistant. */
        fun connectIntent(ctx: Context): Intent = Intent(ctx, AssistantsActivity::class.java).putExtra(EXTRA_CONNECT, true)

        /** Met l'éditeur de portée à [p] sans redéclencher ses écouteurs, puis le signale. */
        fun setScopeEditor(
            portee: Ref.ObjectRef<AccessKeys.Portee?>, syncing: Ref.BooleanRef, full: CheckBox,
            privee: ChipGroup, reste: ChipGroup, priveeConsigne: LinearLayout, resteConsigne: LinearLayout,
            partages: CheckBox, activity: AssistantsActivity, byTheme: LinearLayout,
            onChange: (AccessKeys.Portee) -> Unit, update: Ref.ObjectRef<((AccessKeys.Portee) -> Unit)?>,
            p: AccessKeys.Portee,
        ) {
            syncing.element = true
            portee.element = p
            val personal = p.themes[AccessKeys.PERSONAL] ?: p.autres
            full.isChecked = p.autres == "complete" && p.themes.values.all { it == "complete" }
            fun check(group: ChipGroup, v: String) {
                for (i in 0 until group.childCount) (group.getChildAt(i) as? Chip)?.let { it.isChecked = it.tag == v }
            }
            check(privee, personal)
            check(reste, p.autres)
            priveeConsigne.visibility = if (personal == AccessKeys.CONSIGNE) View.VISIBLE else View.GONE
            resteConsigne.visibility = if (p.autres == AccessKeys.CONSIGNE) View.VISIBLE else View.GONE
            partages.isChecked = p.partages
            byTheme.removeAllViews()
            p.themes.filterKeys { it != AccessKeys.PERSONAL }.forEach { (id, v) ->
                byTheme.addView(activity.ui.row(title = activity.themeName(id), detail = AccessKeys.valueLabel(p, id, v), clickable = false))
            }
            syncing.element = false
            update.element = onChange
            onChange(p)
        }

        /** La liste des thèmes filtrée par [filter] ; toucher un thème ferme la feuille et le rend. */
        fun fillThemes(list: LinearLayout, themes: List<Tag>, activity: AssistantsActivity, dialog: BottomSheetDialog, then: (Tag) -> Unit, filter: String) {
            list.removeAllViews()
            themes.filter { OptionsFilter.matches(filter, it.label, it.path) }.forEach { t ->
                list.addView(activity.ui.row(title = t.label).apply { setOnClickListener { dialog.dismiss(); then(t) } })
            }
        }
    }
}
