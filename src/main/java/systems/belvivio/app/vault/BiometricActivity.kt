/*
 * Builds a settings screen for biometric unlock of the vault, the ask-on-opening switch and the
 * Conclave code, and rebuilds it from current stored state on every resume and after every change.
 * render reads BiometricStatus and Vault, then takes one of three paths: active (test or disable),
 * available (enable, with a code required first) or needing enrollment (open Android settings).
 * Every sensitive change goes through one VaultGate, whose callbacks store the new setting and
 * call render again. A scope section links to confidential records and holds the ask-on-opening
 * switch, and a last section sets or changes the code.
 */
package systems.belvivio.app.vault

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.materialswitch.MaterialSwitch
import java.text.SimpleDateFormat
import java.util.Date
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.SealView
import systems.belvivio.app.ui.Ui

/**
 * Réglages de la biométrie du coffre, de l'ouverture de l'application et du
 * code Conclave.
 */
class BiometricActivity : ThemedActivity() {

    private lateinit var ui: Ui
    private lateinit var content: LinearLayout

    /**
     * Formats the timestamp returned by Vault.biometricSince as day, full month name and year, in
     * the locale L gives when the activity is built.
     */
    private val date = SimpleDateFormat("d MMMM yyyy", L.locale())

    /**
     * Only the empty scroll container is built here; the content is filled by render from
     * onResume, so coming back from Android settings or ConfidentialActivity shows fresh state.
     */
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
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Clears and rebuilds the whole screen each time; opening is true only right after enabling,
     * so the seal plays its opening animation once on the new layout.
     */
    private fun render(opening: Boolean = false) {
        content.removeAllViews()
        val status = BiometricStatus.read(this)
        val available = status.available
        // Active needs both device availability and the stored vault flag, so if biometrics stop
        // being available the screen shows the unavailable state while the flag stays stored.
        val active = available && Vault.biometricAllowed(this)

        content.addView(ui.back(L.t(R.string.account_page_parametres)) { finish() })

        content.addView(ui.eyebrow(L.t(R.string.account_page_securite)).apply {
            setPadding(0, ui.dp(8), 0, 0)
        })
        content.addView(ui.hero(L.t(R.string.account_page_biometrie)).apply {
            setPadding(0, ui.dp(10), 0, 0)
        })

        // Le sceau, fermé au départ.
        val seal = SealView(this).apply {
            openness = 0f
            layoutParams = LinearLayout.LayoutParams(ui.dp(120), ui.dp(80)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = ui.dp(10)
            }
        }
        val card = ui.card(false) {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(seal)
            addView(ui.pill(
                L.t(when {
                    active -> R.string.account_page_activee
                    available -> R.string.account_page_desactivee
                    else -> R.string.recovery_kit_activity_indisponible
                }),
                when { active -> Ui.Tone.OK; available -> Ui.Tone.MUTED; else -> Ui.Tone.WARN },
                false,
                true,
            ).apply {
                (layoutParams as LinearLayout.LayoutParams).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = ui.dp(14)
                }
            })
            addView(ui.title(
                when {
                    active -> status.title
                    available -> L.t(R.string.account_page_contenu_confidentiel_ouvert_par_seul)
                    else -> status.title
                },
                17f,
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(10), 0, 0)
            })
            addView(ui.body(
                when {
                    // When biometricSince returns null, orEmpty drops the validation-date prefix
                    // and only the status detail and the reminder about the code remain.
                    active -> Vault.biometricSince(this@BiometricActivity)
                        ?.let { L.t(R.string.biometric_activity_validee, date.format(Date(it))) }
                        .orEmpty() + status.detail +
                        L.t(R.string.biometric_activity_code_conclave_reste_utilisable)
                    available -> status.detail +
                        L.t(R.string.biometric_activity_lecture_biometrique_suffit_pour_reactive)
                    else -> status.detail
                },
                size = 13f,
            ).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(4), 0, ui.dp(4))
            })
        }
        content.addView(card)

        // One gate serves every handler built in this pass; each handler calls render again after
        // a change, so the gate is replaced along with the views.
        val gate = VaultGate(this)
        if (active) {
            // Tester valide la biométrie et ouvre le sceau, sans rien déverrouiller.
            content.addView(ui.buttons(
                arrayOf<View>(
                    ui.primary("Tester", onClick = {
                        gate.validateBiometric { ok, message ->
                            if (ok) { seal.openness = 0f; seal.open() }
                            else message?.let(::toast)
                        }
                    }),
                    ui.text(L.t(R.string.biometric_activity_desactiver)) {
                        // Avec un code, la désactivation passe par une confirmation.
                        if (Vault.hasPin(this)) {
                            // With a code set, the biometric flag is cleared and the screen
                            // rebuilt only after the gate confirms; without a code the change is
                            // immediate.
                            gate.require(L.t(R.string.biometric_activity_desactiver_biometrie), withBiometric = true) {
                                Vault.setBiometric(this, false)
                                Notice.done(this, L.t(R.string.biometric_activity_desactivee_code_conclave_ouvre_contenu))
                                render()
                            }
                        } else { Vault.setBiometric(this, false); render() }
                    },
                ),
                20,
            ))
        } else if (available) {
            // enable is kept as a lambda so it can run directly or as the continuation of
            // choosePin, and the flag is stored only when validateBiometric reports success.
            content.addView(ui.primary(L.t(R.string.biometric_activity_activer), onClick = {
                val enable = {
                    gate.validateBiometric { ok, message ->
                        if (ok) {
                            Vault.setBiometric(this, true)
                            // Rebuilding with opening set makes the new seal play its animation;
                            // the success notice is shown after the rebuild.
                            render(opening = true)
                            Notice.done(this, L.t(R.string.biometric_activity_activee_pour_ouvrir_contenu_confidentiel))
                        } else message?.let { toast(L.t(R.string.biometric_activity_pas_activee, it)) }
                    }
                }
                // Un code Conclave doit exister avant d'activer la biométrie.
                if (!Vault.hasPin(this)) {
                    // When no code exists, biometric activation starts only after the user has
                    // chosen one, so the code is always there as a fallback.
                    gate.choosePin(
                        L.t(R.string.biometric_activity_choisir_abord_code_conclave),
                        L.t(R.string.biometric_activity_quatre_chiffres_si_biometrie_echoue),
                    ) { enable() }
                } else enable()
            }).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(20) }
            })
        } else if (status.enroll) {
            // Biométrie à enregistrer : ouvre les réglages Android, ceux de
            // sécurité en repli.
            content.addView(ui.primary(L.t(R.string.biometric_activity_configurer_biometrie_dans_android)) {
                // On API 30 and later the enrollment screen is asked for weak biometrics; earlier
                // versions go to the security settings, and if starting the intent throws, the
                // security settings are opened instead.
                val intent = if (Build.VERSION.SDK_INT >= 30) {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        .putExtra(
                            Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BiometricManager.Authenticators.BIOMETRIC_WEAK,
                        )
                } else Intent(Settings.ACTION_SECURITY_SETTINGS)
                runCatching { startActivity(intent) }
                    .onFailure { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(20) }
            })
        }
        // post defers the animation until the rebuilt seal has been attached and laid out.
        if (opening) seal.post { seal.open() }

        content.addView(ui.heading(L.t(R.string.conclave_devices_section_portee)))
        content.addView(ui.section {
            addView(ui.row(
                title = L.t(R.string.biometric_activity_enregistrements_confidentiels),
                subtitle = L.t(R.string.biometric_activity_ouverts_cinq_minutes_apres_deverrouillag),
                chevron = true,
                onClick = {
                    startActivity(Intent(this@BiometricActivity, ConfidentialActivity::class.java))
                    overridePendingTransition(R.anim.enter_up, R.anim.hold)
                },
            ))
            addView(ui.divider())
            // The switch shows the stored preference only while biometrics are active; otherwise
            // it is unchecked and disabled, but the stored value is left unchanged.
            val askOnOpen = AppOpening.askOnOpen(this@BiometricActivity)
            addView(ui.row(
                title = AppOpening.TITLE,
                subtitle = if (active) AppOpening.DETAIL
                    else L.t(R.string.biometric_activity_avec_biometrie_activee),
                action = MaterialSwitch(this@BiometricActivity).apply {
                    isChecked = askOnOpen && active
                    isEnabled = active
                    trackTintList = ContextCompat.getColorStateList(this@BiometricActivity, R.color.switch_track)
                    thumbTintList = ContextCompat.getColorStateList(this@BiometricActivity, R.color.switch_thumb)
                    trackDecorationTintList = ContextCompat.getColorStateList(this@BiometricActivity, R.color.switch_outline)
                    // Turning on is stored at once. Turning off snaps the switch back on, which
                    // calls this listener again and stores true, and false is stored only once the
                    // gate confirms, followed by a rebuild; cancelling leaves it on.
                    setOnCheckedChangeListener { view, checked ->
                        if (checked) AppOpening.setAskOnOpen(this@BiometricActivity, true)
                        else { view.isChecked = true; gate.require(
                            AppOpening.TITLE,
                            true,
                            L.t(R.string.biometric_activity_ne_plus_demander_ouverture),
                            L.t(R.string.main_activity_confirmez_que_c_est_bien),
                        ) {
                            AppOpening.setAskOnOpen(this@BiometricActivity, false)
                            render()
                        } }
                    }
                },
            ))
        })

        content.addView(ui.heading("Code Conclave"))
        content.addView(ui.section {
            // The row title reflects whether a code already exists, checked at render time.
            addView(ui.row(
                if (Vault.hasPin(this@BiometricActivity)) L.t(R.string.biometric_activity_changer_code) else L.t(R.string.biometric_activity_choisir_code),
                L.t(R.string.biometric_activity_quatre_chiffres_si_biometrie_echoue), chevron = true,
            ) {
                // Changing an existing code needs a confirmation first, with biometrics accepted,
                // before the new code is chosen; a first code is chosen with no confirmation.
                if (Vault.hasPin(this@BiometricActivity)) {
                    gate.require(L.t(R.string.biometric_activity_changer_code), withBiometric = true) {
                        gate.choosePin(
                            L.t(R.string.biometric_activity_nouveau_code_conclave),
                            L.t(R.string.biometric_activity_quatre_chiffres),
                        ) { render() }
                    }
                } else gate.choosePin(
                    L.t(R.string.biometric_activity_choisir_code_conclave),
                    L.t(R.string.biometric_activity_quatre_chiffres),
                ) { render() }
            })
        })
    }

    /**
     * Despite its name, shows a failure notice rather than a toast.
     */
    private fun toast(text: String) = Notice.failed(this, text)

    @Suppress("DEPRECATION")
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }
}
