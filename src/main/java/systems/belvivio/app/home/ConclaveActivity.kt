/*
 * The space screen: the setup checklist, the sensitive-passages card (once), the invite card, the
 * server update card, the space's about section, the state of its machines, the web panel link,
 * its members and leaving the space. The extra
 * "focus" ("invite" or "update") scrolls to that card once it is drawn.
 */
package systems.belvivio.app.home

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.admin.PanelRoute
import systems.belvivio.app.admin.UpdateCard
import systems.belvivio.app.gestion.GestionActivity
import systems.belvivio.app.membres.MembresActivity
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/** The space (conclave) screen, opened from notices, the setup checklist and administration. */
class ConclaveActivity : ThemedActivity() {

    lateinit var ui: Ui
    private lateinit var scroll: NestedScrollView
    private lateinit var content: LinearLayout
    private val setup by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val nodes by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private lateinit var invite: View
    private lateinit var update: UpdateCard
    private lateinit var about: AboutSection
    internal val membres by lazy { MembresApi(AppSettings(this)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24))
        }
        scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        setContentView(scroll)
        SystemBars.pad(scroll, top = true, bottom = true, ime = true)

        content.addView(ui.hero(ConclaveWords.title(AccountStore.activeName(this).orEmpty())))
        content.addView(setup)
        SetupSection.draw(ui, setup, SetupSection.cached(this), ::openSetup)
        var intro: View? = null
        intro = SensitiveIntroCard.view(this, ui) { content.removeView(intro) }?.also { content.addView(it) }
        invite = inviteCard()
        content.addView(invite)
        update = UpdateCard(this, ui)
        content.addView(update.view)
        about = AboutSection(this, ui, openRules = { startActivity(Intent(this, GestionActivity::class.java).putExtra(GestionActivity.EXTRA_ORGANISATION, true)) },
            onAnswered = { about.render() })
        content.addView(about.view)
        content.addView(nodes)
        panelHost()?.let { host ->
            content.addView(ui.section {
                addView(ui.row(L.t(R.string.conclave_activity_panneau), host, chevron = true) {
                    lifecycleScope.launch { openPanelLink(this@ConclaveActivity, PanelRoute.page(host, PanelRoute.LOGIN_PATH)) }
                })
            })
        }
        content.addView(ui.section {
            addView(ui.row(L.t(R.string.membres_titre), null, chevron = true) { startActivity(Intent(this@ConclaveActivity, MembresActivity::class.java)) })
            addView(ui.row(L.t(R.string.conclave_activity_quitter), null, chevron = true) { leave() })
        })
        load()
    }

    /** Back from a setup step: the checklist is read again. */
    override fun onRestart() {
        super.onRestart()
        load()
    }

    /** The web panel's host, only for a direct HTTPS server. */
    private fun panelHost(): String? {
        val base = AppSettings(this).baseUrl
        return if (DirectMode.isDirect(base)) DirectMode.hostOf(base) else null
    }

    private fun load() {
        update.load()
        about.load()
        val settings = AppSettings(this)
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { SetupSection.refresh(this@ConclaveActivity) }
            val admin = withContext(Dispatchers.IO) { loadAdminResult(settings) }.admin
            if (isFinishing || isDestroyed) return@launch
            SetupSection.draw(ui, setup, list, ::openSetup)
            nodes.removeAllViews()
            if (admin != null && admin.nodes.isNotEmpty()) {
                nodes.addView(ui.heading(L.t(R.string.conclave_activity_machines)))
                nodes.addView(ui.section {
                    admin.nodes.forEach { node ->
                        val state = NodeStatus.state(node.status, NodeStatus.hasAlert(node.id, admin.alerts))
                        addView(ui.row(node.name, NodeStatus.line(state, node.lastSeenAt), clickable = false))
                    }
                })
            }
            focus()
        }
    }

    private fun openSetup(item: SetupChecklist.Item) =
        SetupSection.open(this, item, panelHost()) { url -> lifecycleScope.launch { openPanelLink(this@ConclaveActivity, url) } }

    /** Scrolls once to the card the launch intent names. */
    private fun focus() {
        val target = when (intent.getStringExtra("focus")) {
            "invite" -> invite
            "update" -> update.view
            else -> return
        }
        intent.removeExtra("focus")
        scroll.post { scroll.smoothScrollTo(0, target.top) }
    }

    /** A card to invite someone by name and e-mail; the invitation's link is shown once made. */
    private fun inviteCard(): View = ui.card {
        addView(ui.title(L.t(R.string.conclave_activity_inviter), 16f))
        val name = EditText(context).apply { hint = L.t(R.string.conclave_activity_nom) }
        val email = EditText(context).apply {
            hint = L.t(R.string.conclave_activity_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val made = ui.body(null, dim = false).apply { setTextIsSelectable(true); visibility = View.GONE }
        addView(name); addView(email); addView(made)
        addView(ui.primary(L.t(R.string.conclave_activity_inviter)) {
            if (name.text.isBlank() || email.text.isBlank()) return@primary
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { membres.invite(name.text.toString(), email.text.toString()) }
                val invitation = r.value?.invitation
                if (invitation == null) { Notice.failed(this@ConclaveActivity, r.error.orEmpty()); return@launch }
                made.text = L.t(R.string.conclave_activity_invitation_prete, invitation.link ?: invitation.code ?: invitation.qr)
                made.visibility = View.VISIBLE
            }
        })
    }

    /** Leaving: the costs first; the sole admin is refused up front or on the server's 409. */
    private fun leave() {
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) { membres.members() }.value
            val name = AccountStore.activeName(this@ConclaveActivity).orEmpty()
            if (list != null && LeaveRule.soleAdmin(list.me, list.members)) {
                Keyboard.show(ui.dialog(LeaveRule.SOLE_ADMIN_TITLE, LeaveRule.SOLE_ADMIN).setPositiveButton(android.R.string.ok, null))
                return@launch
            }
            val dialog = ui.dialog(LeaveRule.title(ConclaveWords.title(name)),
                points = listOf(null to LeaveRule.effects(list?.admin == true)), note = LeaveRule.NOTE)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.conclave_activity_quitter) { _, _ -> leaveNow() }
            Keyboard.show(dialog)
        }
    }

    private fun leaveNow() {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { membres.leave() }
            if (r.value != null) {
                withContext(Dispatchers.IO) { AccountStore.refresh(this@ConclaveActivity) }
                finish()
            } else if (LeaveRule.refusedAsSoleAdmin(r.code, r.error)) {
                Keyboard.show(ui.dialog(LeaveRule.SOLE_ADMIN_TITLE, LeaveRule.SOLE_ADMIN).setPositiveButton(android.R.string.ok, null))
            } else Notice.failed(this@ConclaveActivity, r.error.orEmpty())
        }
    }
}
