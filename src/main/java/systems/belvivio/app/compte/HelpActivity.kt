/*
 * Builds a help screen with the administrators to contact, the online guides and an entry to the
 * diagnostic settings. Every change goes through render(), which redraws the whole content.
 * onCreate draws once while the admin list is still null, then loads the members off the main
 * thread, stores admins and error, and draws again. The support card is built once and reattached
 * on each redraw. Taps open a browser, a mail app or the settings screen, and a failure shows a
 * notice.
 */
package systems.belvivio.app.compte

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SettingsActivity
import systems.belvivio.app.admin.SupportCard
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * Écran d'aide : les administrateurs à joindre, les guides en ligne et
 * le diagnostic de l'application.
 *
 * Les administrateurs viennent de la liste des membres.
 */
class HelpActivity : ReglagesScreen() {

    /**
     * Null means not loaded yet, so render shows a waiting row. After loading it is never null,
     * only possibly empty.
     */
    private var admins: List<MembresApi.Member>? = null
    private var error: String? = null

    /** Carte « nous joindre », chargée une fois et gardée. */
    private var support: SupportCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { MembresApi(settings).members() }
            // Skips the redraw when the activity is already closing.
            if (isFinishing) return@launch
            // A missing value becomes an empty list, so render leaves the waiting state. error
            // then picks which empty message appears.
            admins = result.value?.let { Help.admins(it) } ?: emptyList()
            error = result.error
            render()
        }
    }

    private fun render() {
        val account = AccountStore.cached(this).account
        val admin = account?.admin == true
        val portee = intent.getStringExtra(EXTRA_BACK)
        // With EXTRA_BACK the header is built from that title and "Administration". Otherwise it
        // uses the account settings titles. The returned value is passed to Ui.stagger at the end.
        val animate = if (portee != null) header(portee, "Administration", Help.title(admin))
        else header(L.t(R.string.account_page_parametres), L.t(R.string.main_activity_compte), Help.title(admin))

        // Nous joindre, pour un compte administrateur actif.
        // Chargée une fois et gardée.
        if (account?.active != null && admin) {
            // Reuses the kept card, so render() and load() run only when it is first created and
            // not on every redraw.
            val card = support ?: SupportCard(this, ui, true, Help.TROUBLESHOOTING).also {
                support = it
                it.render()
                it.load()
            }
            (card.view.parent as? ViewGroup)?.removeView(card.view)
            // The view is first detached from its old parent, because render is called again and
            // an Android view can have only one parent.
            content.addView(card.view)
        }

        // Only non-admin accounts see the administrators to contact.
        if (!admin) {
            section(Help.ADMINS)
            val adminList = admins
            when {
                adminList == null -> content.addView(
                    waiting(L.t(R.string.help_activity_lecture_administrateurs))
                )
                // An empty list with no error means the user is the only admin. An empty list with
                // an error shows the unavailable message and the server sentence.
                adminList.isEmpty() && error == null -> content.addView(
                    ui.empty(Help.ONLY_ADMIN, Help.ONLY_ADMIN_DETAIL)
                )
                adminList.isEmpty() -> content.addView(
                    ui.empty(L.t(R.string.help_activity_administrateurs_indisponibles), ServerApi.sentence(error ?: ""))
                )
                else -> content.addView(ui.section {
                    adminList.forEachIndexed { i, member ->
                        if (i > 0) addView(ui.divider())
                        // With no email, the row shows the unknown-address text and can be neither
                        // tapped nor copied.
                        val mail = member.email
                        addView(
                            ui.row(
                                member.name,
                                mail ?: L.t(R.string.help_activity_adresse_inconnue),
                                tappable = mail != null,
                                copy = mail != null
                            ) { mail?.let(::write) }
                        )
                    }
                })
            }
        }

        section(Guides.TITLE)
        content.addView(ui.section {
            Guides.all.forEachIndexed { i, guide ->
                if (i > 0) addView(ui.divider())
                addView(
                    ui.row(guide.title, guide.detail, tappable = true) { open(guide.url) }
                )
            }
        })

        section("Application mobile")
        content.addView(ui.section {
            addView(ui.row(Help.DIAGNOSTIC, Help.DIAGNOSTIC_DETAIL, tappable = true) {
                startActivity(Intent(this@HelpActivity, SettingsActivity::class.java))
            })
        })

        Ui.stagger(content, animate, 3)
    }

    /** Ouvre une page ; sans navigateur, le disant au lieu de planter. */
    private fun open(url: String) {
        // runCatching turns a failed startActivity, as when no app can handle the link, into a
        // notice.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Notice.failed(this, L.t(R.string.help_activity_aucun_navigateur_sur_ce_telephone)) }
    }

    /** Ouvre l'application de mail, sujet et adresse déjà posés. */
    private fun write(to: String) {
        // SENDTO with a bare mailto: targets mail apps. The address travels in EXTRA_EMAIL.
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, Help.SUBJECT)
        runCatching { startActivity(mail) }
            .onFailure { Notice.failed(this, L.t(R.string.help_activity_aucune_application_messagerie_sur_ce)) }
    }

    companion object {
        /** Titre de l'écran précédent ; présent, l'en-tête passe par « Administration ». */
        const val EXTRA_BACK = "back"
    }
}
