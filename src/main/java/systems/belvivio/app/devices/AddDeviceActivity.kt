/*
 * Presents the "add a device" screen: a grid of device types and, for the card type, a four-step
 * walkthrough that leads into enrolment. One vertical LinearLayout inside a scroll view is cleared
 * and rebuilt by showKinds or showSteps. Its tag records which of the two is showing, so the back
 * button can return from the steps to the grid. Ready types route to an invitation, computer
 * linking, assistant connection or the steps. Unready types are drawn dimmed and have no click
 * handler. open() and finish() pair a slide-up entry with a slide-down exit.
 */
package systems.belvivio.app.devices

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import com.google.android.material.card.MaterialCardView
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.compte.LierOrdinateurActivity
import systems.belvivio.app.enrol.DeviceEnrolActivity
import systems.belvivio.app.enrol.Step
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.membres.AssistantsActivity
import systems.belvivio.app.membres.Membres
import systems.belvivio.app.ui.Ui

/**
 * "Ajouter un appareil" : choix du type d'appareil, puis les étapes
 * du parcours carte.
 */
class AddDeviceActivity : ThemedActivity() {
    /**
     * Created in onCreate before the first showKinds, since every view builder below goes through
     * it.
     */
    private lateinit var ui: Ui
    /**
     * The only container whose children change; both screens are rebuilt into it from scratch.
     */
    private lateinit var content: LinearLayout

    /**
     * Resolved when the activity instance is constructed. List order sets grid position, two per
     * row. The fourth argument is ready, and the phone entry's fifth positional true sets invite.
     */
    private val kinds = listOf(
        Kind(L.t(R.string.admin_activity_carte),
             L.t(R.string.add_device_activity_se_colle_dos_telephone_transfert),
             R.drawable.ill_card, true),
        Kind(L.t(R.string.add_device_activity_ordinateur),
             L.t(R.string.add_device_activity_application_conclave_mac_approuvee_depui),
             R.drawable.ill_computer, true, computer = true),
        Kind(L.t(R.string.add_device_activity_autre_telephone),
             L.t(R.string.add_device_activity_telephone_membre_conclave),
             R.drawable.ill_phone, true, true),
        Kind(L.t(R.string.add_device_activity_assistant),
             L.t(R.string.assistants_claude_autres_assistants),
             R.drawable.ill_computer, true, assistant = true),
        Kind(L.t(R.string.add_device_activity_badge_ou_broche),
             L.t(R.string.add_device_activity_porter_sur_soi_aujourd_hui),
             R.drawable.ill_pin, false),
        Kind(L.t(R.string.add_device_activity_micro_table),
             L.t(R.string.add_device_activity_sans_fil_pour_salle_reunion),
             R.drawable.ill_mic, false),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            addView(content)
        }
        // The scroll view is the root, so content can grow past the screen height on either
        // screen.
        setContentView(scroll)
        SystemBars.pad(scroll, true, true, false, false)
        showKinds()
    }

    /** Sortie vers le bas, symétrique de l'entrée d'open(). */
    override fun finish() {
        super.finish()
        // Called after super.finish so the exit_down animation applies to this close while the
        // screen underneath holds still.
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }

    /**
     * onBackPressed is deprecated on recent platform levels; the override is kept for the
     * tag-based routing below.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Depuis les étapes, le retour du téléphone revient aux types d'appareils.
        if (content.tag == STEPS) showKinds() else super.onBackPressed()
    }

    private fun showKinds() {
        // Set before rebuilding so onBackPressed sees the grid state and lets the system close the
        // activity.
        content.tag = KINDS
        content.removeAllViews()
        content.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(32))
        // The label comes from the extra set by open(); a launch without it falls back to the
        // generic devices label.
        content.addView(ui.back(intent?.getStringExtra(EXTRA_BACK) ?: L.t(R.string.main_activity_appareils)) { finish() })
        val hero = ui.hero(L.t(R.string.recovery_kit_ajouter_appareil))
        hero.setPadding(0, ui.dp(10), 0, 0)
        content.addView(hero)
        content.addView(ui.subtitle(L.t(R.string.add_device_activity_type_appareil_ajouter)))
        // Deux types par ligne.
        kinds.chunked(2).forEach { pair ->
            content.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Negative padding cancels the 5dp start and end margins each card gets, so outer
                // card edges line up with content's 16dp padding (16 − 5 + 5 = 16).
                setPadding(-ui.dp(5), 0, -ui.dp(5), 0)
                // With six kinds, chunked(2) yields three full rows. An odd count would leave a
                // lone card that, weighted 1 of 1, spans the whole row.
                pair.forEach { addView(kindCard(it)) }
            })
        }
        Ui.stagger(content, true)
    }

    /**
     * Click precedence is invite, then computer, then assistant, and otherwise the card steps.
     * Only the plain card kind reaches showSteps, and unready kinds get a null handler.
     */
    private fun kindCard(k: Kind): MaterialCardView = ui.card(
        onClick = if (k.ready) {
            { if (k.invite) invite() else if (k.computer) startActivity(Intent(this, LierOrdinateurActivity::class.java)) else if (k.assistant) startActivity(AssistantsActivity.connectIntent(this)) else showSteps(k) }
        } else null,
    ) {
        gravity = Gravity.CENTER_HORIZONTAL
        // Unready kinds are faded to 60% and labelled with a muted pill below.
        alpha = if (k.ready) 1f else 0.6f
        addView(ImageView(this@AddDeviceActivity).apply {
            setImageResource(k.art)
            layoutParams = LinearLayout.LayoutParams(ui.dp(84), ui.dp(84)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        })
        addView(ui.title(k.name, 15f).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(8), 0, 0)
        })
        addView(ui.body(k.detail, size = 12f).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(2), 0, 0)
        })
        if (!k.ready) {
            addView(ui.pill(L.t(R.string.add_device_activity_bientot), Ui.Tone.MUTED).apply {
                (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
            })
        }
    }.apply {
        // Zero width with weight 1 splits the row evenly, and MATCH_PARENT height keeps both cards
        // in a row the same height.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            topMargin = ui.dp(10)
            marginStart = ui.dp(5)
            marginEnd = ui.dp(5)
        }
    }

    private fun invite() {
        // Reads the cached account only; a missing account counts as not admin.
        val account = AccountStore.cached(this).account
        // Admins get the invitation prompt, driven through a Membres helper built on a fresh,
        // unattached layout. Everyone else gets a dialog explaining that only an administrator can
        // invite.
        if (account?.admin == true) Membres(this, LinearLayout(this)).askInvite()
        else AlertDialog.Builder(this)
            .setTitle(L.t(R.string.add_device_activity_inviter_membre))
            .setMessage(L.t(R.string.add_device_activity_administrateur_conclave_invite_membres_d))
            .setPositiveButton(L.t(R.string.main_activity_compris), null)
            .show()
    }

    private fun showSteps(k: Kind) {
        // Marks the steps state so the hardware back button returns to the grid instead of
        // closing.
        content.tag = STEPS
        content.removeAllViews()
        // The label is a fixed string here, unlike the grid's back label, which comes from the
        // extra.
        content.addView(ui.back("Types d'appareils") { showKinds() })
        content.addView(ImageView(this).apply {
            setImageResource(k.art)
            layoutParams = LinearLayout.LayoutParams(ui.dp(140), ui.dp(140)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(8)
            }
        })
        content.addView(ui.hero(k.name).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(8), 0, 0)
        })
        // La première étape est cochée si ce téléphone est déjà lié à Conclave.
        val connected = AppSettings(this).isConfigured
        // Only the first step can appear done. Unchecked steps show their 1-based position, so
        // with a linked phone the list reads ✓, 2, 3, 4.
        listOf(
            Triple(L.t(R.string.add_device_activity_lier_ce_telephone_conclave),
                   L.t(R.string.add_device_activity_depuis_appareils_ce_telephone),
                   connected),
            Triple(L.t(R.string.add_device_activity_placer_carte_pres_telephone),
                   L.t(R.string.add_device_activity_appuyez_sur_son_bouton_pour),
                   false),
            Triple(L.t(R.string.add_device_activity_lier_carte),
                   L.t(R.string.add_device_activity_carte_neuve_qr_que_votre),
                   false),
            Triple(L.t(R.string.add_device_activity_c_est_pret),
                   L.t(R.string.add_device_activity_enregistrements_recuperes_quand_elle_est),
                   false),
        ).forEachIndexed { i, (titre, detail, fait) ->
            content.addView(ui.card {
                addView(LinearLayout(this@AddDeviceActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(ui.title(if (fait) "✓" else (i + 1).toString(), 20f).apply {
                        // Done steps use the OK status colour; pending ones use the cardinal
                        // accent.
                        setTextColor(ui.color(if (fait) R.color.status_ok else R.color.cardinal))
                        typeface = ui.serif
                        layoutParams = LinearLayout.LayoutParams(ui.dp(36), LinearLayout.LayoutParams.WRAP_CONTENT)
                    })
                    addView(LinearLayout(this@AddDeviceActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(ui.title(titre, 15f))
                        addView(ui.body(detail,size = 13f).apply { setPadding(0, ui.dp(2), 0, 0) })
                    })
                })
            })
        }
        // Enrolment always starts at the CARD step, whatever the first step's state.
        content.addView(ui.primary("Commencer") {
            startActivity(DeviceEnrolActivity.intent(this, Step.CARD))
            // Finishing here means back from enrolment skips this screen, and it also plays the
            // slide-down exit.
            finish()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(20) }
        })
        Ui.stagger(content, true)
    }

    /**
     * The boolean flags are not checked against each other; kindCard's precedence decides the
     * route if several are set.
     */
    private data class Kind(
        val name: String,
        val detail: String,
        val art: Int,
        val ready: Boolean,
        val invite: Boolean = false,
        val computer: Boolean = false,
        val assistant: Boolean = false,
    )

    companion object {
        /**
         * Tag values compared by equality in onBackPressed; the tag is null until the first
         * showKinds.
         */
        private const val KINDS = "kinds"
        private const val STEPS = "steps"

        /** Libellé du bouton retour de l'écran des types d'appareils. */
        const val EXTRA_BACK = "back"

        /**
         * The caller's back label is passed as EXTRA_BACK. overridePendingTransition runs on the
         * launching activity right after startActivity so the enter_up animation applies.
         */
        fun open(activity: Activity, back: String) {
            activity.startActivity(Intent(activity, AddDeviceActivity::class.java).putExtra(EXTRA_BACK, back))
            activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }
    }
}
