/*
 * The account tab of the home screen: who this phone is linked as (initials, name, e-mail, the
 * active Conclave and the server address), and the rows that lead to the account's screens
 * (profile, security, biometrics, shared links, own code, data, the space) and to the app's settings,
 * notifications, what's new and help. render() paints the cached account at once and refreshes it
 * from the server in the background; a second render while a refresh runs starts no other one.
 * The devices row opens the devices page (linking this phone, its card); the other saved
 * Conclaves (Spaces) switch the app to them; the address opens the connection's details (its
 * checks and the evidence the Conclave publishes), and a reach notice sits under it.
 */
package systems.belvivio.app.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.time.OffsetDateTime
import java.util.Date
import systems.belvivio.app.ConclaveMaintenance
import systems.belvivio.app.DirectMode
import systems.belvivio.app.MainActivity
import systems.belvivio.app.NetworkWatch
import systems.belvivio.app.Reach
import systems.belvivio.app.ReachBanner
import systems.belvivio.app.evidenceBoxRun
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.ConnectionStatus
import systems.belvivio.app.tunnel.Evidence
import systems.belvivio.app.tunnel.KnownAddresses
import systems.belvivio.app.tunnel.NetTrace
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.R
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.compte.DonneesActivity
import systems.belvivio.app.compte.RemoteAccessState
import systems.belvivio.app.compte.Profile
import systems.belvivio.app.compte.ProfileActivity
import systems.belvivio.app.compte.WhatsNewActivity
import systems.belvivio.app.partage.SharesActivity
import systems.belvivio.app.settings.NotificationsActivity
import systems.belvivio.app.settings.SettingsFragment
import systems.belvivio.app.vault.BiometricActivity

class AccountPage(private val activity: MainActivity) {

    private val ui = activity.ui
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(24))
    }

    /** The page, scrolling, as the tab shows it. */
    val view: View = NestedScrollView(activity).apply { addView(content) }

    private var refreshing = false

    /** Paints the page from what is known, then asks the server for the account once. */
    fun render() {
        paint()
        if (refreshing || !activity.settings.isConfigured) return
        refreshing = true
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { AccountStore.refresh(activity.applicationContext) } }
            refreshing = false
            if (!activity.isFinishing) paint()
        }
    }

    private fun paint() {
        content.removeAllViews()
        content.addView(activity.tabHeader(activity.getString(R.string.main_tab_settings)))
        val settings = activity.settings
        val account = AccountStore.cached(activity).account
        if (!settings.isConfigured) {
            content.addView(line(activity.getString(R.string.account_page_pas_encore_lie), R.color.text_secondary))
        } else {
            val name = account?.user?.name ?: settings.pairing?.deviceName.orEmpty()
            content.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, ui.dp(8), 0, ui.dp(16))
                addView(avatar(account?.user?.initials ?: initialsOf(name)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ui.dp(14), 0, 0, 0)
                    addView(line(name.ifBlank { activity.getString(R.string.account_page_compte) }, R.color.text_primary, 18f))
                    account?.user?.email?.let { addView(line(it, R.color.text_secondary)) }
                    account?.active?.name?.let { addView(line(it, R.color.text_secondary)) }
                })
            })
            content.addView(activity.withPadlock(line(settings.baseUrl, R.color.text_secondary).apply { setOnClickListener { connection() } }))
            ReachBanner.shown(activity)?.let { cause ->
                content.addView(ReachBanner.header(activity, ui, cause, Reach.checking(cause), null, ::connection, ::render, activity::openDevices))
            }
            content.addView(row(Profile.Texts.TITLE) { start(ProfileActivity::class.java) })
            content.addView(row(activity.getString(R.string.account_page_double_authentification)) { SecondFactorActivity.open(activity) })
            content.addView(row(activity.getString(R.string.account_page_biometrie)) { start(BiometricActivity::class.java) })
            content.addView(row(activity.getString(R.string.account_page_liens_partages)) { start(SharesActivity::class.java) })
            content.addView(row(activity.getString(R.string.account_page_votre_code)) { OwnKeyCodeSheet.open(activity) })
            content.addView(row(activity.getString(R.string.donnees_activity_vos_donnees)) { start(DonneesActivity::class.java) })
            content.addView(row(ConclaveWords.title(account?.active?.name.orEmpty())) { start(ConclaveActivity::class.java) })
            val others = Spaces.others(Spaces.saved(activity), Spaces.currentKey(activity))
            if (others.isNotEmpty()) content.addView(ui.heading(activity.getString(R.string.account_page_autres_conclaves)))
            for (space in others) content.addView(ui.row(space.name, DirectMode.hostOf(space.baseUrl)) { switchTo(space) })
        }
        content.addView(row(activity.getString(R.string.main_activity_appareils)) { activity.openDevices() })
        content.addView(row(activity.getString(R.string.account_page_parametres)) { start(SettingsActivity::class.java) })
        content.addView(row(activity.getString(R.string.conclave_activity_statistiques)) { start(systems.belvivio.app.recordings.StatsActivity::class.java) })
        content.addView(row(activity.getString(R.string.pref_notifications)) { start(NotificationsActivity::class.java) })
        content.addView(row(activity.getString(R.string.xml_settings_nouveautes_version)) { WhatsNewActivity.open(activity) })
        content.addView(row(activity.getString(R.string.pref_about)) { SettingsFragment.openHelp(activity) })
        content.addView(row(activity.getString(R.string.account_page_mise_a_jour)) { activity.checkForUpdate(true) })
    }

    /** Flips the app to a saved Conclave: the list kept for this one goes, the home screen starts again. */
    private fun switchTo(space: Spaces.Space) {
        if (!Spaces.switchTo(activity, space)) return paint()
        MainActivity.forgetCachedRecordings(activity)
        activity.recreate()
    }

    /** The connection's details: its light, the checks of the last call, then the Conclave's evidence. */
    private fun connection() {
        val settings = activity.settings
        val host = DirectMode.hostOf(settings.baseUrl)
        val trace = TunnelRoute.lastTrace?.takeIf { it.host.equals(host, true) }
        val cause = ReachBanner.cause(activity)
        val online = NetworkWatch.isOnline(activity)
        val live = cause == null && trace != null
        val kept = ConclavePins.Store.get(host)
        val pin = ConclavePins.pinState(host)
        val date = { t: Long -> DateFormat.getDateInstance().format(Date(t)) }
        val moment = { t: Long -> DateFormat.getDateTimeInstance().format(Date(t)) }
        val at = { s: String -> runCatching { moment(OffsetDateTime.parse(s).toInstant().toEpochMilli()) }.getOrDefault(s) }
        val light = ConnectionStatus.light(live, online, Reach.connecting(), cause != null, ConclaveMaintenance.active())
        val box = ui.column().apply { setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(8)) }
        val route = TunnelRoute.lastPath?.let { RemoteAccessState.knownRoute(it, TunnelRoute.vpnActive(), KnownAddresses.Store.current()) }
        val checks = ConnectionStatus.guarantees(
            live, online, route, TunnelRoute.lastPathSince, null, settings.baseUrl.startsWith("https"), System.currentTimeMillis(),
            pin, kept?.pins?.firstOrNull(), kept?.anchor == ConclavePins.Anchor.QR, trace,
            NetTrace.TunnelState.parse(TunnelController.tunnelStatus()), cause?.let(Reach::line), moment, date,
        )
        for (c in checks) box.addView(ui.row(c.title, listOfNotNull(c.detail, c.tech).joinToString("\n").ifEmpty { null }, clickable = false))
        val evidence = ui.column()
        box.addView(evidence)
        activity.lifecycleScope.launch {
            evidenceBoxRun(Evidence, activity, evidence, trace, ConclavePins.Store.history(host), date, moment, { it }, at)
        }
        val dialog = AlertDialog.Builder(activity).setTitle(light.spoken).setView(NestedScrollView(activity).apply { addView(box) })
        val fix = cause?.let { ReachBanner.fix(activity, it, ::render, activity::openDevices) }
        if (fix != null) dialog.setPositiveButton(fix.first) { _, _ -> fix.second() } else dialog.setPositiveButton(android.R.string.ok, null)
        dialog.show()
    }

    private fun start(screen: Class<out Activity>) = activity.startActivity(Intent(activity, screen))

    private fun line(text: String, color: Int, size: Float = 14f) = TextView(activity).apply {
        this.text = text
        textSize = size
        setTextColor(ContextCompat.getColor(activity, color))
    }

    private fun row(title: String, onClick: () -> Unit) = line(title, R.color.text_primary, 16f).apply {
        setPadding(0, ui.dp(14), 0, ui.dp(14))
        setOnClickListener { onClick() }
    }

    private fun avatar(initials: String) = TextView(activity).apply {
        text = initials
        gravity = Gravity.CENTER
        textSize = 18f
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(ContextCompat.getColor(activity, R.color.brand_primary))
        }
        layoutParams = LinearLayout.LayoutParams(ui.dp(52), ui.dp(52))
    }

    companion object {
        /** Up to two capital letters: the first of the first and last words ("Ana de Sá" → "AS"). */
        fun initialsOf(name: String): String {
            val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            return when (words.size) {
                0 -> "?"
                1 -> words[0].take(1).uppercase()
                else -> (words.first().take(1) + words.last().take(1)).uppercase()
            }
        }
    }
}
