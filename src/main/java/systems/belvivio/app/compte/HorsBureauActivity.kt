/*
 * Shows the remote access settings: the private network route, this phone's enrolment, the
 * enrolled devices, enrolling another device, and the conclave addresses the phone knows. load()
 * fetches the account's remote data and syncs the tunnel on the IO dispatcher, then writes the
 * results into the activity's fields on the main thread. render() builds the views only from those
 * fields. Each user action (folding the section, asking for a key, removing a device, adding an
 * address) changes a field and calls render(), load(), or both. A field must therefore be set
 * before the render() that should show it.
 */
package systems.belvivio.app.compte

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.tunnel.KnownAddresses
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.tunnel.TunnelRoute
import systems.belvivio.app.ui.InlineValue
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui
import systems.belvivio.app.ui.value

/**
 * Accès à distance : état du réseau privé, appareils inscrits, inscription
 * d'un autre appareil et adresses connues du conclave.
 */
class HorsBureauActivity : ReglagesScreen() {

    override val refreshes: Boolean get() = true

    /**
     * Last account data that loaded successfully. A failed load leaves it unchanged, so the screen
     * keeps showing older data.
     */
    private var remote: CompteApi.Remote? = null
    /**
     * Error text from the most recent load, overwritten on every load. knowledge() shows it under
     * the known addresses.
     */
    private var error: String? = null
    /**
     * True when the last load reported the feature as unavailable; RemoteAccessState.screen turns
     * this into the UNAVAILABLE screen.
     */
    private var missing = false
    /**
     * False until a load finishes. Retry and adding an address set it back to false so render()
     * shows the LOADING screen while the new load runs.
     */
    private var loaded = false
    /**
     * Tunnel state from the last sync. It is null before the first load or when the sync threw;
     * callers then fall back to TunnelController.hasStoredDevice or TunnelController.state.
     */
    private var tunnel: TunnelController.State? = null
    /**
     * Setup key from the last successful newKey call. Folding the section clears it, so the key is
     * not shown again after reopening.
     */
    private var key: CompteApi.SetupKey? = null
    /**
     * True while a newKey request is running; the key button is disabled and relabelled during
     * that time.
     */
    private var asking = false
    private var othersOpen = false
    /**
     * Formats a device's last-seen date as day number and abbreviated month, in the app's locale.
     */
    private val stamp = SimpleDateFormat("d MMM", L.locale())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Permet d'ouvrir directement sur la section « autre appareil » dépliée.
        othersOpen = intent.getBooleanExtra(EXTRA_ADD_OTHER, false)
        // The first render runs with loaded false, so it shows the LOADING screen until load()
        // finishes.
        render()
    }

    // Recharge à chaque retour sur l'écran, même déjà chargé.
    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so the first load of the screen starts here.
        load()
    }

    override fun reload(done: (String?) -> Unit) {
        // Refresh entry point from the base screen. done receives an error only when the refresh
        // failed while older data is still on screen, and null otherwise.
        load(done = done)
    }

    private fun load(done: ((String?) -> Unit)? = null) {
        // Réseau et synchronisation du tunnel en arrière-plan, hors du fil d'interface.
        lifecycleScope.launch {
            val (result, controllerState) = withContext(Dispatchers.IO) {
                // A failing sync becomes a null tunnel state instead of stopping the account
                // fetch.
                val synced = runCatching { TunnelController.sync(this@HorsBureauActivity, settings) }.getOrNull()
                // Both results return as a pair so the fields can be set together on the main
                // thread.
                CompteApi(settings).remote() to synced
            }
            // Skips updating fields and building views once the activity is finishing.
            if (isFinishing) return@launch
            result.value?.let { remote = it }
            error = result.error
            missing = result.unavailable
            loaded = true
            tunnel = controllerState
            render()
            // Example: a first load that fails leaves remote null, so done gets null. A later
            // failed refresh with remote already set passes result.error.
            done?.invoke(if (result.value == null && remote != null) result.error else null)
        }
    }

    private fun render() {
        val panes = header(
            L.t(R.string.account_page_parametres),
            L.t(R.string.hors_bureau_activity_acces),
            L.t(R.string.main_activity_acces_distance)
        )
        intro(L.t(R.string.hors_bureau_activity_reseau_organisation_bureau_reseau_prive))
        // Inscription : état du tunnel s'il a été lu, sinon appareil enregistré localement.
        val currentTunnel = tunnel
        // Uses the tunnel state read by the last sync when there is one; otherwise uses whether a
        // device is stored locally.
        val enrolled = currentTunnel?.enrolled ?: TunnelController.hasStoredDevice(this)
        val shown = RemoteAccessState.screen(
            loaded = loaded,
            hasRemote = remote != null,
            unavailable = missing,
            enabled = remote?.enabled == true,
            enrolled = enrolled
        )

        // LOADING, UNAVAILABLE and UNREACHABLE end render() early, without route pills or lists.
        // Every other screen continues below.
        when (shown) {
            RemoteAccessState.Screen.LOADING -> {
                content.addView(waiting(L.t(R.string.hors_bureau_activity_lecture_acces_distance)))
                return
            }
            RemoteAccessState.Screen.UNAVAILABLE -> {
                content.addView(
                    ui.empty(
                        L.t(R.string.donnees_activity_pas_encore_disponible),
                        L.t(R.string.hors_bureau_activity_acces_distance_pas_encore_servi)
                    )
                )
                return
            }
            RemoteAccessState.Screen.UNREACHABLE -> {
                unreachable()
                return
            }
            else -> {}
        }

        // If no account data has ever loaded, nothing more is drawn.
        val remote = remote ?: return

        // Où passent les connexions en ce moment (qu'il soit inscrit ou non).
        val route = RemoteAccessState.route(
            path = TunnelRoute.chooser.current,
            viaVpn = remote.viaVpn,
            known = KnownAddresses.Store.current()
        )
        // The route pill uses the OK tone only for the PRIVATE route and the muted tone for every
        // other route.
        val pills = ui.pills(
            buildList {
                add(
                    ui.pill(
                        route.label,
                        if (route == RemoteAccessState.Route.PRIVATE) Ui.Tone.OK else Ui.Tone.MUTED,
                        marker = true
                    )
                )
                // Pastille d'inscription seulement quand inscrit ou en cours.
                if (shown == RemoteAccessState.Screen.ENROLLED) {
                    add(ui.pill(L.t(R.string.hors_bureau_activity_ce_telephone_est_inscrit), Ui.Tone.OK))
                } else if (shown == RemoteAccessState.Screen.ENROLLING) {
                    add(ui.pill("Inscription en cours", Ui.Tone.MUTED))
                }
            }
        )
        pills.setPadding(ui.dp(4), ui.dp(12), 0, 0)
        content.addView(pills)

        // Feature not enabled on the account: only the pills and an explanation are shown, with no
        // device list or key section.
        if (shown == RemoteAccessState.Screen.NOT_ENABLED) {
            content.addView(
                ui.empty(
                    L.t(R.string.hors_bureau_activity_pas_encore_branche),
                    L.t(R.string.hors_bureau_activity_reseau_prive_faire_brancher_sur)
                )
            )
            Ui.stagger(content, panes, 3)
            return
        }

        // Ce téléphone : déjà inscrit, ou en cours de l'être.
        section(L.t(R.string.main_activity_ce_telephone))
        // The else branch covers ENROLLING and any other screen that gets this far. Each of them
        // shows the enrolment explanation and the phone's own knowledge.
        if (shown == RemoteAccessState.Screen.ENROLLED) {
            content.addView(ui.section {
                addView(ui.body(L.t(R.string.hors_bureau_activity_reseau_prive_utilise_hors_bureau), false))
            })
        } else {
            // Inscription en cours : explication, puis ce que sait le téléphone.
            content.addView(ui.section {
                addView(ui.body(L.t(R.string.hors_bureau_activity_inscription_se_fait_toute_seule), false))
            })
            // No retry button here, because the server has answered.
            knowledge(retry = false)
        }

        // Appareils inscrits sur le réseau privé ; toucher une ligne propose de le retirer.
        section(L.t(R.string.hors_bureau_activity_vos_appareils))
        content.addView(ui.section {
            // Shows the server's device-list error as a sentence. The "no device" message appears
            // only when there is no error, so an error with an empty list shows just the error.
            remote.error?.let { addView(ui.body(ServerApi.sentence(it), size = 13f)) }
            if (remote.devices.isEmpty() && remote.error == null) {
                addView(ui.body(L.t(R.string.hors_bureau_activity_aucun_appareil_sur_reseau_prive), size = 13f))
            }
            // Dividers go between rows only, never before the first device.
            remote.devices.forEachIndexed { index, device ->
                if (index > 0) addView(ui.divider())
                // Blank parts are dropped before joining. If a device's os is blank, only the
                // last-seen text is shown, without the " · " separator.
                val where = listOf(
                    // Dernier contact, puis système de l'appareil.
                    CompteApi.Texts.lastSeen(device) { iso ->
                        Recordings.parseDate(iso)?.let { stamp.format(Date(it)) }
                    }, device.os
                ).filter { it.isNotBlank() }.joinToString(" · ")
                // Tapping a device row opens the removal confirmation for that device.
                addView(ui.row(
                    device.name,
                    where,
                    arrow = true
                ) { confirmRemove(device) })
            }
        })

        otherDevice(remote = remote)
        Ui.stagger(content, panes, 3)
    }

    /**
     * Inscription d'un autre appareil, dans une section repliable. La clé
     * n'est demandée qu'après confirmation ([warnThenNewKey]).
     */
    private fun otherDevice(remote: CompteApi.Remote) {
        // Collapsible section. Its header row is always shown; the steps below it are shown only
        // while othersOpen is true.
        content.addView(ui.section {
            val chevron = TextView(this@HorsBureauActivity).apply {
                text = "›"
                textSize = 22f
                setTextColor(ui.color(R.color.text_secondary))
                setPadding(ui.dp(10), 0, 0, ui.dp(2))
                // The chevron is turned 90 degrees when the section is open and left flat when it
                // is closed.
                rotation = if (othersOpen) 90f else 0f
            }
            addView(ui.row(
                RemoteAccessState.ADD_OTHER,
                L.t(R.string.hors_bureau_activity_ordinateur_tablette_ou_autre_telephone),
                chevron
            ) {
                othersOpen = !othersOpen
                // Replié : la clé n'est plus affichée ; en obtenir une autre
                // repasse par [warnThenNewKey].
                if (!othersOpen) key = null
                // Redraws the whole screen so the section opens or closes.
                render()
            })
            // Closed: the section ends after its header row.
            if (!othersOpen) return@section

            addView(ui.divider())
            addView(ui.row(
                "1  Installer NetBird",
                L.t(R.string.hors_bureau_activity_sur_ordinateur_ou_tablette_application)
            ))

            addView(ui.divider())
            // When the server address is known, it is shown, gets an arrow, and is copied on tap.
            // When it is null, placeholder text is shown and tapping does nothing.
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_2_choisir_serveur),
                InlineValue.code(
                    ui, L.t(
                        R.string.hors_bureau_activity_dans_ses_reglages_adresse_serveur,
                        remote.server ?: L.t(R.string.hors_bureau_activity_celle_que_donne_conclave)
                    ), remote.server
                ),
                arrow = remote.server != null,
            ) {
                remote.server?.let { copy(L.t(R.string.hors_bureau_activity_serveur_netbird), it) }
            })

            addView(ui.divider())
            // The key row offers copying only once a key exists; before that it explains where the
            // key will appear.
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_3_saisir_cle),
                key?.let { L.t(R.string.hors_bureau_activity_copier_toucher, RemoteAccessState.ONE_DEVICE) }
                    ?: L.t(R.string.hors_bureau_activity_cle_ci_dessous_fois_obtenue),
                arrow = key != null
            ) { key?.let { copy(L.t(R.string.hors_bureau_activity_cle_installation), it.key) } })
            key?.let {
                addView(ui.value(it.key, size = 14f).apply {
                    typeface = android.graphics.Typeface.DEFAULT
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin = ui.dp(8)
                })
            }
            // The label has three states: request running, no key yet, and key present. The button
            // is disabled while asking. Every tap goes through the warning dialog first.
            addView(ui.buttons(
                ui.primary(
                    when {
                        asking -> L.t(R.string.hors_bureau_activity_demande_cours)
                        key == null -> L.t(R.string.hors_bureau_activity_obtenir_cle)
                        else -> L.t(R.string.hors_bureau_activity_obtenir_autre_cle)
                    }, !asking
                ) { warnThenNewKey() }
            ))

            addView(ui.body(L.t(R.string.hors_bureau_activity_cle_precedente_remplacee_par_nouvelle), size = 12f)
                .apply { setPadding(0, ui.dp(8), 0, 0) })
            addView(ui.body(
                L.t(R.string.hors_bureau_activity_autre_telephone_android_lie_par),
                size = 12f
            ).apply { setPadding(0, ui.dp(4), 0, 0) })
            addView(ui.body(
                L.t(R.string.hors_bureau_activity_sur_tablette_android_netbird_est),
                size = 12f
            ).apply { setPadding(0, ui.dp(4), 0, 0) })
            addView(ui.body(
                L.t(R.string.hors_bureau_activity_sur_mac_enregistreur_mac_inscrit),
                size = 12f
            ).apply { setPadding(0, ui.dp(4), 0, 0) })
        })
    }

    /**
     * Le conclave ne répond pas : on l'indique, puis ce que le téléphone sait
     * de ses adresses, avec un bouton pour réessayer.
     */
    private fun unreachable() {
        // Shown when the conclave cannot be reached. The message is followed by the phone's own
        // knowledge and a retry button.
        content.addView(ui.empty(
            L.t(R.string.direct_mode_conclave_injoignable),
            L.t(R.string.hors_bureau_activity_autres_adresses_connues_votre_conclave)
        ))
        knowledge(retry = true)
    }

    /**
     * Ce que le téléphone sait de ce conclave : état de l'inscription au
     * réseau privé, dernière adresse qui a répondu, autres adresses connues
     * (cf. [KnownAddresses]) et ajout manuel d'une adresse. Bouton
     * « Réessayer » si [retry].
     */
    private fun knowledge(retry: Boolean) {
        val stored = KnownAddresses.Store.current()
        // Prefers the state from the last sync and reads TunnelController directly only when that
        // state is null.
        val state = tunnel ?: TunnelController.state(this)
        section(L.t(R.string.hors_bureau_activity_ce_que_sait_ce_telephone))
        content.addView(ui.section {
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_reseau_prive),
                when {
                    // connected is checked before enrolled, so a phone that is both shows as
                    // enrolled and connected.
                    state.connected -> L.t(R.string.hors_bureau_activity_inscrit_connecte)
                    state.enrolled -> L.t(R.string.hors_bureau_activity_inscrit_attente_connexion)
                    state.error != null -> TunnelController.refusal(state.error)
                    else -> L.t(R.string.hors_bureau_activity_pas_encore_inscrit)
                }
            ))
            addView(ui.divider())
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_derniere_adresse_qui_repondu),
                stored?.lastWorking?.let { InlineValue.of(ui, it) }
                    ?: L.t(R.string.hors_bureau_activity_aucune_encore)
            ))
            addView(ui.divider())
            // With no stored entry for this conclave, the list is empty and a "no other address"
            // message is shown.
            val fallbacks = stored?.fallbacks() ?: emptyList()
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_adresses_essayees),
                if (fallbacks.isEmpty()) L.t(R.string.hors_bureau_activity_aucune_autre_adresse_connue)
                else fallbacks.joinToString(" · ")
            ))
            addView(ui.divider())
            addView(ui.row(
                L.t(R.string.hors_bureau_activity_ajouter_adresse),
                L.t(R.string.hors_bureau_activity_adresse_conclave_sur_votre_reseau),
                arrow = true
            ) { askAddress() })
            (error ?: state.error?.takeIf { !state.enrolled })?.let {
                addView(ui.body(ServerApi.sentence(it), size = 12f).apply {
                    setPadding(0, ui.dp(8), 0, 0)
                })
            }
            // Retry sets loaded to false and renders first, which shows LOADING, then starts a new
            // load.
            if (retry) addView(ui.buttons(
                ui.primary(L.t(R.string.main_activity_reessayer)) {
                    loaded = false
                    render()
                    load()
                }
            ))
        })
    }

    private fun askAddress() {
        // Manual addresses are stored under the host of the configured base URL.
        val host = DirectMode.hostOf(settings.baseUrl)
        val input = EditText(this).apply {
            hint = L.t(R.string.hors_bureau_activity_par_exemple_100_101_102)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }
        Ui.wrapping(input)
        val layout = TextInputLayout(this)
        layout.setPadding(ui.dp(20), ui.dp(8), ui.dp(20), 0)
        layout.addView(input)
        // The positive button gets a null listener here so it does not close the dialog by itself.
        // Its real handler is attached in the show listener, because getButton returns the button
        // only once the dialog is shown.
        val dialog = AlertDialog.Builder(this)
            .setTitle(L.t(R.string.hors_bureau_activity_adresse_conclave))
            .setMessage(L.t(R.string.hors_bureau_activity_nom_conclave_reste_verifie_cette))
            .setView(layout)
            .setPositiveButton(L.t(R.string.hors_bureau_activity_ajouter), null)
            .setNegativeButton(R.string.cancel, null)
            .create()
        // Le bouton ne ferme la boîte que si l'adresse est valable.
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val address = (input.text?.toString() ?: "").trim()
                // If the address is not an IP, an error appears on the field and the dialog stays
                // open.
                if (!KnownAddresses.isIp(address)) {
                    layout.error = L.t(R.string.hors_bureau_activity_adresse_chiffres_comme_100_101)
                    return@setOnClickListener
                }
                // Adds the address as a manual entry to this host's stored addresses, then closes
                // the dialog and reloads so the new address is tried and shown.
                KnownAddresses.Store.update(host) { it.withManual(address) }
                dialog.dismiss()
                loaded = false
                render()
                load()
            }
        }
        Keyboard.show(dialog, input)
    }

    private fun copy(label: String, text: String) {
        // Puts the text on the clipboard as plain text under the given label, then shows the
        // "copied" confirmation.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        done(L.t(R.string.main_activity_copie))
    }

    /**
     * Confirmation explicite avant de demander une nouvelle clé d'inscription.
     */
    private fun warnThenNewKey() {
        // Nothing is requested unless the user confirms; cancelling leaves the current key
        // unchanged.
        AlertDialog.Builder(this)
            .setTitle(L.t(R.string.hors_bureau_activity_obtenir_cle))
            .setMessage(RemoteAccessState.KEY_WARNING)
            .setPositiveButton(RemoteAccessState.KEY_WARNING_OK) { _, _ -> newKey() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun newKey() {
        // Set and rendered before the request starts, so the button is disabled at once and double
        // taps are blocked.
        asking = true
        render()
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { CompteApi(settings).newKey() }
            // Cleared before the isFinishing check, so the flag never stays stuck on.
            asking = false
            if (isFinishing) return@launch
            // On failure the previous key is kept and shown, and the error appears in a toast.
            result.value?.let { key = it }
            result.error?.let { toast(it) }
            render()
        }
    }

    /**
     * Retirer un appareil du réseau privé, après une confirmation qui le
     * nomme ; la liste est ensuite rechargée.
     */
    private fun confirmRemove(device: CompteApi.Device) {
        // The title names the device so the user knows which one will be removed.
        AlertDialog.Builder(this)
            .setTitle("Retirer ${device.name} ?")
            .setMessage(L.t(R.string.hors_bureau_activity_cet_appareil_ne_joindra_plus))
            .setPositiveButton("Retirer") { _, _ ->
                lifecycleScope.launch {
                    val result = withContext(Dispatchers.IO) {
                        CompteApi(settings).removeDevice(device.id)
                    }
                    if (isFinishing) return@launch
                    // Shows the error in a toast; when there is no error, it confirms the removal
                    // with the device's name.
                    result.error?.let { toast(it) }
                        ?: done(L.t(R.string.hors_bureau_activity_retire_reseau_prive, device.name))
                    // Reloads whether or not the removal succeeded, so the list matches the
                    // server.
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * addOther builds an Intent for this screen with EXTRA_ADD_OTHER set to true, so onCreate
     * opens the other-device section unfolded.
     */
    companion object {
        /** Ouvre l'écran avec la section « autre appareil » dépliée. */
        const val EXTRA_ADD_OTHER = "add_other"

        /** Intent qui ouvre directement sur « Ajouter un autre appareil » déroulé. */
        fun addOther(context: Context) = Intent(context, HorsBureauActivity::class.java)
            .putExtra(EXTRA_ADD_OTHER, true)
    }
}
