/*
 * Shows and changes a member's second-factor setup on the paired server: a status card, passkeys,
 * an authenticator app, one-time recovery codes and linked sign-in accounts. load() fetches the
 * security state on the IO dispatcher. header() then clears the panel, and draw() rebuilds it from
 * that snapshot, or keys() alone when the screen was opened for keys only. Every later action
 * either redraws from the state it returns or calls load() again. Sensitive actions first pass
 * VaultGate, then run through Pending.send under a per-action key. guarded() replays an action
 * after a step-up proof when the server's refusal asks for one. The companion opens the screen,
 * and offers it once per server and device after joining.
 */
package systems.belvivio.app.home

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L.t
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.SystemBars
import systems.belvivio.app.ThemedActivity
import systems.belvivio.app.membres.Membres
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.FirstPaint
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Pending
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.firstPaint
import systems.belvivio.app.vault.VaultGate

/**
 * Le second facteur et les clés d'accès du compte, en plein écran :
 * état, application d'authentification, codes de récupération et comptes
 * de connexion liés.
 */
class SecondFactorActivity : ThemedActivity() {

    /**
     * Lazy, so AppSettings receives the activity as context only on first use, which happens
     * inside load() after onCreate.
     */
    internal val api by lazy { MembresApi(AppSettings(this)) }
    /** Ouvert sur la seule section « Clés d'accès » (voir EXTRA_KEYS). */
    private val keysOnly by lazy {
        // Read once from the launching intent. A missing extra counts as false, which gives the
        // full screen.
        intent.getBooleanExtra(EXTRA_KEYS, false)
    }

    /**
     * Built first in onCreate, because the padding of content below already depends on ui.dp.
     */
    private lateinit var ui: Ui
    /**
     * The single vertical column inside the scroll view. Every redraw removes all its children, so
     * it keeps nothing between reads except the views themselves.
     */
    private lateinit var content: LinearLayout

    /** Attente du premier affichage, levée quand l'état « security » arrive. */
    private var paint: FirstPaint? = null

    /** Vrai tant que la page du compte est ouverte dans un onglet : l'état est relu au retour. */
    private var awayOnAccountPage = false

    /**
     * Builds the scroll shell, pads it for the system bars, then calls load() straight away. The
     * panel is empty until load() paints its placeholder.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.dp(20), ui.dp(8), ui.dp(20), ui.dp(40))
        }
        setContentView(
            NestedScrollView(this).apply {
                setBackgroundColor(ui.color(R.color.app_background))
                addView(content)
            },
        )
        // content.parent is the NestedScrollView set just above. Padding it top and bottom keeps
        // the back row and the last section clear of the system bars.
        SystemBars.pad(content.parent as View, top = true, bottom = true)
        load()
    }

    /**
     * A plain resume keeps the drawn state. Only a return from the account page, flagged by
     * openAccountPage, triggers a new read.
     */
    override fun onResume() {
        super.onResume()
        if (awayOnAccountPage) {
            // Cleared before load(), so a second resume without a new trip to the account page
            // does not read the state again.
            awayOnAccountPage = false
            load()
        }
    }

    /**
     * Plays the slide-down exit that pairs with the enter_up animation used in open() and
     * offerAfterJoin. It applies both to the system back action and to the back row in header().
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.hold, R.anim.exit_down)
    }

    private fun header() {
        // Vide le panneau et repose l'en-tête à chaque lecture.
        content.removeAllViews()
        // The back row ends the screen through finish(), so it also gets the exit animation above.
        content.addView(ui.back(t(R.string.account_page_parametres)) { finish() })
        content.addView(
            ui.eyebrow(t(R.string.account_page_securite)).apply { setPadding(0, ui.dp(8), 0, 0) },
        )
        // The large title follows the mode: the keys heading when opened on keys only, otherwise
        // the two-factor title.
        content.addView(
            ui.hero(
                if (keysOnly) Texts.KEYS
                else t(R.string.account_page_double_authentification),
            ).apply { setPadding(0, ui.dp(10), 0, ui.dp(12)) },
        )
    }

    /**
     * The first call draws the header plus a FirstPaint placeholder that waits on the "security"
     * key. Later calls, from onResume or after a removal, skip that step, leave the old content on
     * screen and only fetch again.
     */
    private fun load() {
        if (paint == null) {
            header()
            paint = ui.firstPaint(
                content,
                t(R.string.second_factor_activity_lecture_vos_facteurs_securite),
                arrayOf("security"),
            )
        }
        // Runs on lifecycleScope, so the coroutine is cancelled when the activity is destroyed.
        // The request runs on IO and the drawing resumes on the main thread.
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { api.security() }
            // The user may have left while the request was in flight. Returning here avoids
            // building views into a finishing activity.
            if (isFinishing) return@launch
            // header() wipes everything, including the placeholder, before ready() reports the
            // awaited key as arrived.
            header()
            paint?.ready("security")
            val s = r.value
            // With no state there is nothing to draw except one empty message. A 404 gets the "not
            // available yet" pair; any other failure shows the unreachable title with the server's
            // error sentence.
            if (s == null) {
                // 404 : le conclave n'a pas encore cette route.
                val missing = r.code == 404
                content.addView(
                    ui.empty(
                        if (missing) t(R.string.donnees_activity_pas_encore_disponible)
                        else t(R.string.direct_mode_conclave_injoignable),
                        if (missing) t(R.string.second_factor_activity_double_authentification_absente_cette_ve)
                        else ServerApi.sentence(r.error.orEmpty()),
                    ),
                )
                return@launch
            }
            // Only reached with a state, and with content already reset by header() just above.
            draw(s)
        }
    }

    /**
     * Only appends to content. Every caller runs header() first, otherwise sections would pile up
     * under the old ones. In keys-only mode it adds the intro and the keys section, then stops.
     */
    private fun draw(s: MembresApi.Security) {
        if (keysOnly) {
            content.addView(
                ui.body(Texts.KEYS_INTRO, size = 14f)
                    .apply { setPadding(0, 0, 0, 0) },
            )
            keys(s)
            return
        }

        // The status card. The pill is OK when s.protected and WARN otherwise. The headline and
        // detail come from Texts.headline and Texts.detail, which check the same cases in the same
        // order: required, enrol, passkeys with totp, passkeys, totp.
        content.addView(
            ui.card {
                gravity = Gravity.CENTER_HORIZONTAL
                addView(
                    ui.pill(
                        if (s.protected) t(R.string.account_page_activee) else t(R.string.second_factor_activity_activer),
                        if (s.protected) Ui.Tone.OK else Ui.Tone.WARN,
                        outlined = true,
                    ).apply {
                        (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
                    },
                )
                addView(
                    ui.title(Texts.headline(s), 17f).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ui.dp(10), 0, 0)
                    },
                )
                addView(
                    ui.body(Texts.detail(s), size = 13f).apply {
                        gravity = Gravity.CENTER
                        setPadding(0, ui.dp(4), 0, ui.dp(4))
                    },
                )
                // La règle des administrateurs, quand aucune obligation plus forte ne s'affiche déjà.
                if (s.secondFactorRequired && !s.enrol && s.required == null) {
                    addView(
                        ui.body(Texts.RULE, size = 13f).apply {
                            gravity = Gravity.CENTER
                            setPadding(0, 0, 0, ui.dp(4))
                        },
                    )
                }
            },
        )

        // In the full mode the keys section sits between the status card and the app section.
        keys(s)

        content.addView(ui.heading(Texts.APP))
        content.addView(
            ui.section {
                addView(
                    ui.row(
                        Texts.CODES,
                        Texts.codeDetail(s),
                        trailing = ui.pill(
                            if (s.totp) t(R.string.account_page_activee) else t(R.string.account_page_desactivee),
                            if (s.totp) Ui.Tone.OK else Ui.Tone.MUTED,
                        ),
                        chevron = true,
                    ) {
                        // An active app opens the manage dialog. Otherwise the tap starts a fresh
                        // enrolment with replace = false.
                        if (s.totp) manageCode(s) else start(replace = false)
                    },
                )
            },
        )

        // Shown only when the account is protected and the server sent a lastWarning. When either
        // is missing the recovery section is left out entirely.
        if (s.protected && s.lastWarning != null) {
            content.addView(ui.heading(Texts.RECOVERY))
            content.addView(
                ui.section {
                    // The click lambda needs the row it belongs to, as the Pending source view. So
                    // the name is declared first and then assigned by the same call that builds
                    // the row. The lambda only runs on a tap, after the assignment.
                    lateinit var row: View
                    row = ui.row(
                        Texts.RECOVERY,
                        Texts.recoveryDetail(s),
                        chevron = true,
                    ) { recovery(s, row) }
                    addView(row)
                },
            )
        }

        // Les comptes liés et le lien vers la page du compte.
        if (s.accounts.isNotEmpty() || s.linkable.isNotEmpty()) {
            content.addView(ui.heading(Texts.SIGN_IN))
            content.addView(
                ui.section {
                    // A divider goes before every account except the first, so the dividers only
                    // fall between rows.
                    s.accounts.forEachIndexed { i, a ->
                        if (i > 0) addView(ui.divider())
                        addView(
                            ui.row(
                                Texts.ACCOUNT, Texts.accountDetail(a),
                                trailing = ui.pill(t(R.string.second_factor_activity_facteur), Ui.Tone.MUTED),
                            ),
                        )
                    }
                    if (s.linkable.isNotEmpty()) {
                        // Separates the listed accounts from the link row. It is skipped when the
                        // link row is the only row.
                        if (s.accounts.isNotEmpty()) addView(ui.divider())
                        lateinit var link: View
                        link = ui.row(
                            if (s.accounts.isEmpty()) Texts.ACCOUNT else Texts.OTHER_ACCOUNT,
                            Texts.NO_ACCOUNT,
                            chevron = true,
                        ) { openAccountPage(link) }
                        addView(link)
                    }
                },
            )
        }
    }

    /**
     * Each listed key opens onKey with the current snapshot. A divider follows every key,
     * including the last, because the add row always comes after the keys.
     */
    private fun keys(s: MembresApi.Security) {
        content.addView(ui.heading(Texts.KEYS))
        content.addView(
            ui.section {
                for (k in s.keys) {
                    lateinit var r: View
                    r = ui.row(k.label, Texts.keyDetail(k), chevron = true) { onKey(s, k, r) }
                    addView(r)
                    addView(ui.divider())
                }
                // Des clés comptées sans être listées : on n'affiche que leur nombre.
                if (s.keys.isEmpty() && s.passkeys > 0) {
                    addView(
                        ui.row(Texts.KEY, Texts.passkeys(s.passkeys)),
                    )
                    addView(ui.divider())
                }
                lateinit var add: View
                // Adding a key has no in-app flow; the row sends the user to the account page.
                add = ui.row(Texts.ADD_KEY, Texts.ADD_KEY_DETAIL, chevron = true) { openAccountPage(add) }
                addView(add)
            },
        )
    }

    // ── La page du compte ────────────────────────────────────────────────────

    private fun openAccountPage(source: View?) {
        // The link request runs only inside VaultGate's callback. Pending.send runs it under
        // KEY_LINK with the tapped view as source; source is null when opened from a dialog.
        VaultGate(this).require(t(R.string.second_factor_activity_ouvrir_page_votre_compte), redemand = true, t(R.string.second_factor_activity_page_votre_compte), t(R.string.main_activity_confirmez_que_c_est_bien)) {
            Pending.send(KEY_LINK, source, call = { api.accountLink() }) { r ->
            if (isFinishing) return@send
            val link = r.value
            if (link == null) {
                // A 404 means the server lacks the route and shows TOO_OLD. Any other failure
                // prefixes the server's error sentence.
                val why = if (r.code == 404) Texts.TOO_OLD
                    else t(R.string.second_factor_activity_page_non_ouverte) + ServerApi.sentence(r.error.orEmpty())
                toast(why)
                return@send
            }
            // N'ouvre que l'hôte du conclave appairé, en https.
            if (!Texts.sameConclave(link.url, AppSettings(this).baseUrl)) {
                toast(t(R.string.second_factor_activity_page_non_ouverte_adresse_inattendue))
                return@send
            }
            // Set before launching so that onResume reloads the state when the user comes back
            // from the tab.
            awayOnAccountPage = true
            // A launch failure clears the flag again, since no tab opened and there is nothing to
            // reload for.
            runCatching {
                CustomTabsIntent.Builder().setShowTitle(true).build()
                    .launchUrl(this, Uri.parse(link.url))
            }.onFailure {
                awayOnAccountPage = false
                toast(t(R.string.help_activity_aucun_navigateur_sur_ce_telephone))
            }
            }
        }
    }

    // ── Les preuves d'un facteur ─────────────────────────────────────────────

    /**
     * Une action gardée : si le serveur la refuse en demandant une preuve
     * d'un facteur, on la demande puis l'action est relancée telle quelle.
     */
    private fun <T> guarded(
        key: String, source: View?,
        call: () -> MembresApi.Result<T>, handle: (MembresApi.Result<T>) -> Unit,
    ) {
        // The result goes through Pending.send under the caller's key. On failure the error body
        // is parsed for a refusal. If it asks for a step-up and the screen is still alive, the
        // proof is requested, and guarded() is then called again with the very same arguments, so
        // a second refusal asks once more. Every other outcome, including a non-step-up refusal,
        // goes to handle.
        Pending.send(key, source, call = call) { r ->
            val refusal = if (r.value == null) MembresApi.Json.refusal(r.errorBody) else null
            if (refusal != null && refusal.stepUp && !isFinishing) {
                askStepUp(refusal.methods) { guarded(key, source, call, handle) }
            } else {
                handle(r)
            }
        }
    }

    /**
     * methods lists the proofs the server accepts. withKey decides whether the dialog also offers
     * the passkey route through the account page.
     */
    private fun askStepUp(methods: List<String>, retry: () -> Unit) {
        val withKey = methods.contains("passkey")
        // For example, methods = ["passkey"] is not typed, so no field is shown and the only way
        // forward is the account page.
        if (!Texts.typed(methods)) {
            // Seule une clé d'accès peut prouver : on renvoie vers la page du compte.
            ui.dialog(
                "Confirmation", Texts.STEP_UP_LEAD,
                note = Texts.STEP_UP_KEY,
            ).setPositiveButton(t(R.string.second_factor_activity_ouvrir_page)) { _, _ -> openAccountPage(null) }
                .setNegativeButton(R.string.cancel, null).show()
            return
        }
        // Capitals and no suggestions, unlike codeField's number-only input, because the same
        // field also takes recovery codes.
        val input = TextInputEditText(this).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        // The hint follows stepUpHint. ["totp", "recovery_code"] gives the combined hint, ["totp"]
        // the app-code hint, and anything else the recovery-code hint.
        val layout = TextInputLayout(this).apply { hint = Texts.stepUpHint(methods); addView(input); layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) }
        val shell = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(layout) }
        val builder = ui.dialog("Confirmation", Texts.STEP_UP_LEAD, view = shell)
            // Le bouton ne ferme pas le dialogue tout seul : le code est vérifié d'abord.
            .setPositiveButton(t(R.string.second_factor_activity_confirmer), null)
            .setNegativeButton(R.string.cancel, null)
        // The passkey route opens the account page but does not call retry. The guarded action
        // must be tapped again after coming back.
        if (withKey) builder.setNeutralButton(Texts.KEY) { _, _ -> openAccountPage(null) }
        val dialog = builder.create()
        // The positive button exists only once the dialog is shown. Replacing its listener here
        // keeps the dialog open when the field is empty.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text?.toString().orEmpty().trim()
                // Only blank input is refused locally. Any other text is trimmed and left for the
                // server to judge.
                if (code.isEmpty()) { layout.error = "Code attendu"; return@setOnClickListener }
                dialog.dismiss()
                // Runs under its own KEY_STEP so it does not replace the pending action being
                // proven. Success calls retry(), which replays guarded(); failure shows a toast
                // and does not replay.
                Pending.send(KEY_STEP, call = { api.stepUp(code) }) { r ->
                    if (!isFinishing) {
                        if (r.value != null) retry()
                        else toast(
                            t(R.string.second_factor_activity_code_refuse) +
                                ServerApi.sentence(r.error.orEmpty()),
                        )
                    }
                }
            }
        }
        Keyboard.show(dialog, input)
    }

    // ── Les codes de récupération ────────────────────────────────────────────

    /** Crée ou renouvelle les codes, puis les montre une fois. */
    private fun recovery(s: MembresApi.Security, source: View?) {
        // With no codes created yet the button says create; otherwise it says renew, and the
        // dialog warns that the old codes are cancelled.
        val verb = if (s.recoveryTotal > 0) R.string.second_factor_activity_renouveler
        else R.string.second_factor_activity_creer
        ui.dialog(
            Texts.RECOVERY, Texts.recoveryDetail(s),
            listOf(
                null to listOf(
                    Texts.RECOVERY_LEAD,
                    "Usage unique",
                    t(R.string.second_factor_activity_anciens_codes_annules_par_nouveaux),
                ),
            ),
            note = Texts.RECOVERY_NOTE,
        ).setPositiveButton(t(verb)) { _, _ ->
            VaultGate(this).require(
                Texts.RECOVERY,
                redemand = true, Texts.RECOVERY,
                t(R.string.main_activity_confirmez_que_c_est_bien),
            ) {
                // On success the returned state replaces the whole panel, through header() then
                // draw(), and its recoveryShown list is displayed.
                guarded(KEY_CODES, source, { api.recoveryCodes() }) { r ->
                    if (isFinishing) return@guarded
                    val redone = r.value
                    if (redone == null) {
                        toast(t(R.string.second_factor_activity_codes_non_crees) + ServerApi.sentence(r.error.orEmpty()))
                    } else {
                        header(); draw(redone)
                        // Called after redrawing, so the codes dialog sits on top of the refreshed
                        // panel.
                        showCodes(redone.recoveryShown)
                    }
                }
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Montrés une seule fois, dans un dialogue qui ne se ferme pas d'un tapotement. */
    private fun showCodes(codes: List<String>) {
        // An empty list shows nothing. So does a finishing screen, since a dialog needs a live
        // window.
        if (codes.isEmpty() || isFinishing) return
        // The same newline-joined block is displayed in the dialog and copied to the clipboard.
        val block = codes.joinToString("\n")
        // Not cancelable, so a tap outside or the back action cannot close it. Only the stored
        // button or the copy button does.
        ui.dialog(
            Texts.RECOVERY, Texts.RECOVERY_ONCE,
            code = block, note = Texts.RECOVERY_NOTE,
        ).setPositiveButton(t(R.string.second_factor_activity_c_est_range), null)
            .setNeutralButton(t(R.string.main_activity_copier)) { _, _ ->
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The clip is labelled with the recovery title and holds the codes one per line.
                cm.setPrimaryClip(ClipData.newPlainText(Texts.RECOVERY, block))
                done(t(R.string.second_factor_activity_codes_copies))
            }
            .setCancelable(false).show()
    }

    /**
     * The branches are checked in order. A key that is both removable and under a requirement goes
     * to the account page. A non-removable key only gets an explanation. Everything else gets a
     * removal confirmation.
     */
    private fun onKey(s: MembresApi.Security, key: MembresApi.Key, source: View?) {
        when {
            s.required != null && key.removable -> {
                // Sous obligation, le retrait se fait sur la page du compte.
                ui.dialog(
                    key.label, Texts.keyDetail(key),
                    note = Texts.REMOVE_ON_PAGE,
                ).setPositiveButton(t(R.string.second_factor_activity_ouvrir_page)) { _, _ -> openAccountPage(source) }
                    .setNegativeButton(R.string.cancel, null).show()
            }
            !key.removable -> {
                // Shows the server's reason in key.why, or the generic kept text when it sent
                // none.
                ui.dialog(key.label, Texts.keyDetail(key), note = key.why ?: Texts.KEPT)
                    .setPositiveButton(t(R.string.main_activity_fermer), null).show()
            }
            else -> {
                // The last key gets its own title and points, and the snapshot's lastWarning as
                // note. Other keys get two plain points and no note.
                val title = if (key.last) Texts.LAST_TITLE else t(R.string.second_factor_activity_retirer_cette_cle)
                ui.dialog(
                    title, key.label,
                    listOf(
                        null to if (key.last) Texts.LAST_POINTS else listOf(
                            t(R.string.second_factor_activity_connexion_impossible_avec_cette_cle),
                            t(R.string.second_factor_activity_autres_facteurs_conserves),
                        ),
                    ),
                    note = if (key.last) s.lastWarning else null,
                ).setPositiveButton("Retirer") { _, _ ->
                    VaultGate(this).require(t(R.string.second_factor_activity_retirer_cle_acces), redemand = true, t(R.string.second_factor_activity_retirer_cle_acces), t(R.string.main_activity_confirmez_que_c_est_bien)) {
                        // The pending key embeds key.id, so removing one key does not overwrite a
                        // pending removal of another.
                        guarded("compte:second-facteur:" + key.id, source, {
                            // acknowledgeLosingLast is key.last. It is true only when this dialog
                            // showed the last-factor title, points and warning.
                            api.removePasskey(key.id, confirmLast = key.last)
                        }) { r ->
                            if (r.value != null) done(t(R.string.second_factor_activity_cle_retiree))
                            else toast(t(R.string.second_factor_activity_cle_gardee) + ServerApi.sentence(r.error.orEmpty()))
                            // L'état renvoyé par le retrait est affiché tel quel, sinon on relit.
                            if (!isFinishing) r.value?.let { header(); draw(it) } ?: load()
                        }
                    }
                }.setNegativeButton(R.string.cancel, null).show()
            }
        }
    }

    // ── Ajouter une application d'authentification ──────────────────────────

    private fun start(replace: Boolean) {
        // The title serves three places: the vault prompt title, its subject, and nothing else
        // downstream.
        val title = t(
            if (replace) R.string.second_factor_activity_changer_application_authentification
            else R.string.second_factor_activity_ajouter_application_authentification,
        )
        VaultGate(this).require(title, redemand = true, title, t(R.string.main_activity_confirmez_que_c_est_bien)) {
            // Shares KEY with the TOTP confirmation and removal, with no source view. A step-up
            // refusal is handled by guarded before this handler sees the result.
            guarded(KEY, null, { api.startTotp(replace) }) { r ->
            if (isFinishing) return@guarded
            // A prepared handshake opens the setup dialog. A null value ends in a toast carrying
            // the server's sentence.
            r.value?.let { setup(it, replace) }
                ?: toast(
                    t(R.string.second_factor_activity_code_non_prepare) +
                        ServerApi.sentence(r.error.orEmpty()),
                )
            }
        }
    }

    /**
     * Le lien d'ajout ouvre l'application installée ; le QR et la clé de
     * configuration restent derrière « sur un autre appareil ». La
     * confirmation attend un code à six chiffres.
     */
    private fun setup(handshake: MembresApi.TotpSetup, replace: Boolean) {
        // Screen metrics, used only to size the QR image.
        val s = resources.displayMetrics
        // For example, a screen 1080 px wide gives 594 px, kept unless ui.dp(240) is smaller.
        val size = (s.widthPixels * 0.55f).toInt().coerceAtMost(ui.dp(240))
        // A number-only field and its layout. The layout holds the error text set by the confirm
        // check.
        val (input, field) = codeField()
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                if (replace) t(R.string.second_factor_activity_nouvelle_application) else Texts.APP,
            )
            .setView(
                NestedScrollView(this).apply {
                    addView(
                        LinearLayout(this@SecondFactorActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER_HORIZONTAL
                            setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
                            addView(ui.body(Texts.SETUP_LEAD, size = 13f).apply { gravity = Gravity.CENTER })
                            addView(
                                ui.primary(t(R.string.second_factor_activity_ajouter_mon_application)) {
                                    // Hands handshake.uri to whatever app handles it. If none
                                    // does, the failure is caught and shown as a toast.
                                    runCatching {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(handshake.uri)))
                                    }.onFailure {
                                        toast(t(R.string.second_factor_activity_aucune_application_authentification_sur_))
                                    }
                                }.apply {
                                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(14) }
                                },
                            )
                            // Hidden at first. It holds the QR code and the key for another
                            // device, and the text button below toggles it.
                            val other = LinearLayout(this@SecondFactorActivity).apply {
                                orientation = LinearLayout.VERTICAL
                                gravity = Gravity.CENTER_HORIZONTAL
                                visibility = View.GONE
                            }
                            // When Membres.qr returns null, the block shows only the written key.
                            Membres.qr(handshake.uri, size)?.let { bitmap ->
                                other.addView(
                                    ImageView(this@SecondFactorActivity).apply {
                                        setImageBitmap(bitmap)
                                        setBackgroundColor(android.graphics.Color.WHITE)
                                        setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10))
                                        layoutParams = LinearLayout.LayoutParams(size, size).apply { topMargin = ui.dp(8) }
                                        contentDescription = t(R.string.second_factor_activity_qr_lire_avec_application_authentificatio)
                                    },
                                )
                            }
                            other.addView(
                                ui.eyebrow(t(R.string.second_factor_activity_cle_configuration)).apply { setPadding(0, ui.dp(12), 0, 0) },
                            )
                            other.addView(
                                ui.body(handshake.grouped, size = 14f).apply {
                                    setTextIsSelectable(true)
                                    typeface = Typeface.MONOSPACE
                                    gravity = Gravity.CENTER
                                },
                            )
                            addView(
                                ui.buttons(
                                    arrayOf<View>(
                                        ui.text(t(R.string.second_factor_activity_sur_autre_appareil)) {
                                            other.visibility = if (other.visibility == View.GONE) View.VISIBLE else View.GONE
                                        },
                                    ),
                                    4,
                                ),
                            )
                            addView(other)
                            // The code field comes last, below the optional block, so it stays in
                            // place whether that block is open or not.
                            addView(field)
                        },
                    )
                },
            )
            .setPositiveButton(t(R.string.second_factor_activity_confirmer), null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Same pattern as the step-up dialog: the confirm button is rewired after show, so a bad
        // code keeps the dialog open.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text?.toString().orEmpty()
                // For example, "123 456" passes. "12345" has too few digits and "12-3456" has a
                // character that is neither digit nor space, so both fail.
                if (!Texts.looksLikeCode(code)) {
                    field.error = t(R.string.second_factor_activity_six_chiffres)
                    return@setOnClickListener
                }
                dialog.dismiss()
                // Runs under guarded, so a step-up refusal asks for a proof and then confirms the
                // same code again.
                guarded(KEY, null, { api.confirmTotp(code) }) { r ->
                    if (r.value != null) {
                        done(
                            t(
                                if (replace) R.string.second_factor_activity_application_remplacee
                                else R.string.second_factor_activity_application_authentification_activee,
                            ),
                        )
                    } else toast(t(R.string.second_factor_activity_code_refuse) + ServerApi.sentence(r.error.orEmpty()))
                    // The state is read again whatever the outcome, so the card and app row
                    // reflect the server.
                    if (!isFinishing) load()
                    // Only a successful confirmation carries codes to show. showCodes returns
                    // early if the screen is finishing.
                    r.value?.let { showCodes(it.recoveryShown) }
                }
            }
        }
        Keyboard.show(dialog)
    }

    private fun manageCode(s: MembresApi.Security) {
        // The note explains removal. If the app is not removable it shows the server's totpWhy or
        // the kept text. If it is the last factor it shows lastWarning, or the last-factor title.
        // Otherwise it says that removal is confirmed with an app code.
        val withWarning = if (!s.totpRemovable) s.totpWhy ?: Texts.KEPT
            else if (s.totpLast) s.lastWarning ?: Texts.LAST_TITLE
                else t(R.string.second_factor_activity_retrait_confirme_par_code_application)
        val kit = ui.dialog(
            Texts.APP, Texts.codeDetail(s),
            listOf(
                null to listOf(
                    t(R.string.second_factor_activity_remplacement_par_autre_application),
                    t(R.string.second_factor_activity_ancien_code_valable_jusqu_confirmation),
                ),
            ),
            note = withWarning,
        ).setPositiveButton(t(R.string.second_factor_activity_remplacer)) { _, _ -> start(replace = true) }
            .setNegativeButton(R.string.cancel, null)
        // The remove button exists only when the server marks the app removable. After the vault
        // check it asks for the current code.
        if (s.totpRemovable) kit.setNeutralButton("Retirer") { _, _ ->
            VaultGate(this).require(t(R.string.second_factor_activity_retirer_application_authentification), redemand = true, t(R.string.second_factor_activity_retirer_application_authentification), t(R.string.main_activity_confirmez_que_c_est_bien)) {
                askRemoveCode(last = s.totpLast)
            }
        }
        kit.show()
    }

    /**
     * Removal goes straight through Pending.send, not guarded, so any refusal ends as a failure
     * toast. last is passed on as acknowledgeLosingLast.
     */
    private fun askRemoveCode(last: Boolean) {
        val (input, field) = codeField()
        val dialog = AlertDialog.Builder(this)
            .setTitle("Code actuel")
            .setView(
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(ui.dp(24), ui.dp(4), ui.dp(24), 0)
                    addView(field)
                },
            )
            .setPositiveButton("Retirer", null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val code = input.text?.toString().orEmpty()
                if (!Texts.looksLikeCode(code)) {
                    field.error = t(R.string.second_factor_activity_six_chiffres)
                    return@setOnClickListener
                }
                dialog.dismiss()
                Pending.send(KEY, call = { api.removeTotp(code, confirmLast = last) }) { r ->
                    if (r.value != null) done(t(R.string.second_factor_activity_application_authentification_retiree))
                    else toast(t(R.string.second_factor_activity_application_gardee) + ServerApi.sentence(r.error.orEmpty()))
                    // Reloads after success or failure, so the panel matches the server either
                    // way.
                    if (!isFinishing) load()
                }
            }
        }
        Keyboard.show(dialog, input)
    }

    /**
     * Returns the number-only input together with its layout. Callers read the text from the first
     * and set errors on the second.
     */
    private fun codeField(): Pair<TextInputEditText, TextInputLayout> {
        val input = TextInputEditText(this).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_NUMBER
        }
        val field = TextInputLayout(this).apply {
            hint = t(R.string.second_factor_activity_code_application)
            addView(input)
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.dp(12) }
        }
        return input to field
    }

    /**
     * toast reports failures through Notice.failed and done reports success through Notice.done,
     * both with the application context.
     */
    private fun toast(text: String) = Notice.failed(applicationContext, text)
    private fun done(text: String) = Notice.done(applicationContext, text)

    // ── Après une adhésion ──────────────────────────────────────────────────

    companion object {
        // Public so that callers outside the companion can build the same intent.
        const val EXTRA_KEYS = "systems.belvivio.app.home.SECOND_FACTOR_KEYS"

        /** Ouvre l'écran, éventuellement sur les seules clés d'accès. */
        fun open(context: Context, keys: Boolean = false) {
            // The enter animation is applied only when the context is an Activity. Any other
            // context starts the screen with the default transition.
            context.startActivity(
                Intent(context, SecondFactorActivity::class.java)
                    .putExtra(EXTRA_KEYS, keys),
            )
            (context as? Activity)?.overridePendingTransition(R.anim.enter_up, R.anim.hold)
        }

        // Holds one boolean mark per server and device, written by offerAfterJoin.
        private const val PREFS = "conclave_second_factor"
        // Une clé d'attente par action, pour qu'une action n'en écrase pas une autre.
        private const val KEY = "compte:second-facteur"
        private const val KEY_LINK = "compte:page-du-compte"
        private const val KEY_STEP = "compte:preuve-d-un-facteur"
        private const val KEY_CODES = "compte:codes-de-recuperation"

        /**
         * La proposition qui suit l'adhésion à un conclave, une fois par
         * (conclave, appareil) : la marque est lue dans PREFS.
         */
        fun offerAfterJoin(activity: AppCompatActivity) {
            val settings = AppSettings(activity)
            // Without a configured server there is nothing to ask and nothing is marked.
            if (!settings.isConfigured) return
            val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The mark key is baseUrl then "#" then the device id, which is empty when there is no
            // pairing. The same server paired from another device therefore gets its own offer.
            val who = "${settings.baseUrl}#${settings.pairing?.deviceId.orEmpty()}"
            // Once marked, the offer never runs again for that server and device.
            if (prefs.getBoolean(who, false)) return
            activity.lifecycleScope.launch {
                val security = withContext(Dispatchers.IO) {
                    MembresApi(settings).security()
                }.value
                // No mark is written when the fetch fails, when enrolment is not requested, or
                // when the activity is gone. A later call will check again.
                if (security == null || !security.enrol || activity.isDestroyed) return@launch
                // Marked before starting the screen, so the offer is not repeated even if the user
                // leaves at once.
                prefs.edit().putBoolean(who, true).apply()
                activity.startActivity(
                    Intent(activity, SecondFactorActivity::class.java).putExtra(EXTRA_KEYS, false),
                )
                activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
            }
        }
    }

    /** Textes du panneau (strings.xml). */
    object Texts {
        const val STEP_UP = "Confirmation"

        /**
         * Each of these is a getter, so every read calls t() again instead of keeping a stored
         * string.
         */
        val KEYS: String get() = t(R.string.second_factor_activity_cles_acces)
        val KEYS_ENTRY: String get() = t(R.string.second_factor_activity_connexion_sans_mot_passe_ajout)
        val KEYS_INTRO: String get() = t(R.string.second_factor_activity_cle_telephone_ou_cle_securite)
        val KEY: String get() = t(R.string.second_factor_activity_cle_acces)
        val ADD_KEY: String get() = t(R.string.second_factor_activity_ajouter_cle_acces)
        val ADD_KEY_DETAIL: String get() = t(R.string.second_factor_activity_telephone_ou_cle_securite_nfc)
        val APP: String get() = t(R.string.second_factor_activity_application_authentification)
        val CODES: String get() = t(R.string.second_factor_activity_codes_usage_unique)
        val SIGN_IN: String get() = t(R.string.main_activity_connexion)
        val ACCOUNT: String get() = t(R.string.second_factor_activity_compte_connexion)
        val OTHER_ACCOUNT: String get() = t(R.string.second_factor_activity_autre_compte_connexion)
        val NO_ACCOUNT: String get() = t(R.string.second_factor_activity_aucun_compte_lie)
        val KEPT: String get() = t(R.string.second_factor_activity_facteur_garder)
        val REMOVE_ON_PAGE: String get() = t(R.string.second_factor_activity_retrait_sur_page_votre_compte)
        val TOO_OLD: String get() = t(R.string.second_factor_activity_page_compte_absente_cette_version)

        val SETUP_LEAD: String get() = t(R.string.second_factor_activity_ajoutez_ce_compte_votre_application)

        val SUMMARY: String
            get() = t(R.string.second_factor_activity_cle_acces_ou_application_authentificatio)

        val RECOVERY: String get() = t(R.string.second_factor_activity_codes_recuperation)

        val RECOVERY_LEAD: String
            get() = t(R.string.second_factor_activity_second_facteur_remplacement_connexion)

        /** Nombre de codes restants. */
        fun recoveryDetail(s: MembresApi.Security): String = when {
            // The checks go in order. Zero codes created reads as none. Exactly one remaining uses
            // the fixed singular text. Otherwise the count is formatted, so 3 gives the plural
            // text with 3.
            s.recoveryTotal == 0 -> t(R.string.second_factor_activity_aucun_code_cree)
            s.recoveryRemaining == 1 -> "1 restant"
            else -> t(R.string.second_factor_activity_restants, s.recoveryRemaining)
        }
        val RECOVERY_ONCE: String
            get() = t(R.string.second_factor_activity_affiches_seule_fois_ranger_hors)
        val RECOVERY_NOTE: String get() = t(R.string.second_factor_activity_sans_lien_avec_kit_recuperation)

        val STEP_UP_LEAD: String
            get() = t(R.string.second_factor_activity_facteur_deja_enregistre_prouver_avant)
        val STEP_UP_KEY: String get() = t(R.string.second_factor_activity_confirmation_avec_votre_cle_acces)

        val RULE: String
            get() = t(R.string.second_factor_activity_second_facteur_obligatoire_pour_administ)
        val LAST_TITLE: String get() = t(R.string.second_factor_activity_retirer_votre_dernier_facteur)

        /**
         * A plain val, unlike the getters around it: the list is built once, when Texts is first
         * used.
         */
        val LAST_POINTS: List<String> = listOf(
            t(R.string.second_factor_activity_compte_connexion_seul_pour_ouvrir),
            t(R.string.second_factor_activity_codes_recuperation_annules),
        )

        /** Vrai si une des preuves acceptées se tape dans un champ. */
        fun typed(methods: List<String>): Boolean =
            "totp" in methods || "recovery_code" in methods

        /** L'indication du champ, selon les preuves acceptées par le serveur. */
        fun stepUpHint(methods: List<String>): String = when {
            "totp" in methods && "recovery_code" in methods ->
                t(R.string.second_factor_activity_code_application_ou_code_recuperation)
            "totp" in methods -> t(R.string.second_factor_activity_code_application)
            else -> t(R.string.second_factor_activity_code_recuperation)
        }

        /**
         * The first matching case wins. For example, a state with required set and totp true still
         * gets the mandatory security-key headline.
         */
        fun headline(s: MembresApi.Security): String = when {
            s.required != null -> t(R.string.second_factor_activity_cle_securite_obligatoire)
            s.enrol -> t(R.string.second_factor_activity_second_facteur_ajouter)
            s.passkeys > 0 && s.totp -> t(R.string.second_factor_activity_cle_acces_application_authentification)
            s.passkeys > 0 -> KEY
            s.totp -> APP
            else -> t(R.string.second_factor_activity_seul_facteur)
        }

        /**
         * Same order as headline, so the title and detail of the status card always come from the
         * same case.
         */
        fun detail(s: MembresApi.Security): String = when {
            s.required != null ->
                t(R.string.second_factor_activity_regle_administrateur_ce_conclave)
            s.enrol ->
                t(R.string.second_factor_activity_obligatoire_pour_administrateurs_ce_conc)
            s.passkeys > 0 && s.totp ->
                t(R.string.second_factor_activity_deux_facteurs_enregistres)
            s.passkeys > 0 ->
                t(R.string.second_factor_activity_deux_facteurs_geste)
            s.totp ->
                t(R.string.second_factor_activity_code_usage_unique_apres_connexion)
            else -> t(R.string.second_factor_activity_cle_acces_ou_application_authentificatio_2)
        }

        /**
         * Zero and one have their own texts; from two on, the count is formatted into the plural
         * text.
         */
        fun passkeys(count: Int): String = when (count) {
            0 -> t(R.string.second_factor_activity_aucune_cle)
            1 -> t(R.string.second_factor_activity_1_cle)
            else -> t(R.string.second_factor_activity_cles, count)
        }

        /**
         * Only the kind "security_key" adds the verified-key label, and only a parsable createdAt
         * adds the date. With neither, the row falls back to the key text.
         */
        fun keyDetail(k: MembresApi.Key): String {
            val added = day(k.createdAt)
            val kind = if (k.kind == "security_key") t(R.string.second_factor_activity_cle_securite_verifiee) else null
            return when {
                kind != null && added != null -> t(R.string.second_factor_activity_ajoutee, kind, added)
                kind != null -> kind
                added != null -> t(R.string.second_factor_activity_ajoutee_2, added)
                else -> KEY
            }
        }

        /**
         * An active app whose enrolledAt cannot be parsed shows the same text as an inactive one.
         */
        fun codeDetail(s: MembresApi.Security): String =
            if (!s.totp) t(R.string.second_factor_activity_code_demande_apres_connexion)
            else day(s.enrolledAt)?.let { t(R.string.second_factor_activity_activee, it) }
                ?: t(R.string.second_factor_activity_code_demande_apres_connexion)

        /**
         * Null parts are dropped. A label with an email joins as "label · email", and an account
         * with neither gives an empty string.
         */
        fun accountDetail(a: MembresApi.LinkedAccount): String =
            listOfNotNull(a.label, a.email).joinToString(" · ")

        /** La date d'un horodatage ISO, en jour/mois/année. */
        fun day(iso: String?): String? {
            // Anchored at the start, so only a leading yyyy-mm-dd counts and anything after it is
            // ignored. A null input becomes "" and returns null.
            val match = Regex("""^(\d{4})-(\d{2})-(\d{2})""").find(iso.orEmpty())
                ?: return null
            return "${match.groupValues[3]}/${match.groupValues[2]}/${match.groupValues[1]}"
        }

        /**
         * L'adresse d'une réponse face au conclave appairé : https, même
         * hôte, même port, sans identifiants.
         */
        fun sameConclave(url: String, baseUrl: String): Boolean {
            // An address that cannot be parsed fails the check rather than throwing.
            val a = runCatching { URI(url) }.getOrNull() ?: return false
            val b = runCatching { URI(baseUrl) }.getOrNull() ?: return false
            // The link must be https, have a non-empty host equal to the base host ignoring case,
            // and have the same port number without user info. The base's scheme is not checked.
            return a.scheme == "https" && !a.host.isNullOrEmpty() &&
                a.host.equals(b.host, ignoreCase = true) &&
                a.port == b.port && a.userInfo == null
        }

        /** Six chiffres, espaces tolérés. */
        fun looksLikeCode(code: String): Boolean =
            code.filter(Char::isDigit).length == 6 && code.all { it.isDigit() || it == ' ' }
    }
}
