/*
 * Shows the inventory of the data the server keeps for the account, exports it as a ZIP handed to
 * a share sheet, and erases it after two confirmations. The page is never patched: every change
 * sets the fields below and calls render(), which rebuilds the whole screen from them. load()
 * fills summary at creation and on each refresh through reload. export() and erase() each set
 * their busy flag, render, run the server call on the IO dispatcher and render again. Erasing goes
 * through confirmErase, then typeName, then erase, and on success unlinks the server and restarts
 * MainActivity.
 */
package systems.belvivio.app.compte

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import systems.belvivio.app.L
import systems.belvivio.app.MainActivity
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.compte.CompteApi.Summary
import systems.belvivio.app.compte.CompteApi.Texts
import systems.belvivio.app.reglages.ReglagesScreen
import systems.belvivio.app.ui.Keyboard
import systems.belvivio.app.ui.Ui

/**
 * Vos données : l'inventaire que le serveur garde à votre nom, son export en ZIP et
 * son effacement. La confirmation oblige à retaper le nom du compte.
 */
class DonneesActivity : ReglagesScreen() {
    /**
     * Setting this to true makes the base screen use reload below for refreshing.
     */
    override val refreshes = true

    private var summary: Summary? = null
    /**
     * Set after the first answer, so a null summary can mean either "still loading" (spinner) or
     * "finished without data" (empty state).
     */
    private var loaded = false
    /**
     * Chosen over the generic failure wording when the server reports the feature as unavailable.
     */
    private var missing = false
    private var error: String? = null
    /**
     * exporting and erasing each disable the other's button, so the page starts only one of these
     * operations at a time.
     */
    private var exporting = false
    private var erasing = false
    /**
     * Defaults to including audio and is passed to CompteApi.export as is.
     */
    private var withAudio = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        render()
        load()
    }

    /**
     * Passes the base screen's callback through so it learns whether the refresh failed.
     */
    override fun reload(done: (String?) -> Unit) = load(done)

    private fun load(done: ((String?) -> Unit)? = null) {
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { CompteApi(settings).summary() }
            // If the activity is closing, the result is dropped and nothing is drawn.
            if (isFinishing) return@launch
            // On garde le dernier inventaire sous une actualisation ratée : la page reste
            // exploitable, l'échec n'est rapporté qu'à l'appelant.
            summary = result.value ?: summary
            // error and missing are replaced on every answer, even when an older summary is kept.
            error = result.error
            missing = result.unavailable
            loaded = true
            render()
            // The callback gets an error only when this fetch failed while an older summary is
            // still shown. For example, the first load succeeds and a refresh then fails with
            // "timeout": the old summary stays and done receives "timeout". If there was no
            // summary, the failure is already on the page and done receives null.
            done?.invoke(result.error.takeIf { result.value == null && summary != null })
        }
    }

    private fun render() {
        val views = header(L.t(R.string.account_page_parametres), L.t(R.string.main_activity_compte), L.t(R.string.donnees_activity_vos_donnees))
        intro(L.t(R.string.donnees_activity_donnees_gardees_votre_nom_par))

        val data = summary
        // With no summary, the page shows a spinner before the first answer and an empty state
        // after it, then stops, without the export or erase sections.
        if (data == null) {
            content.addView(when {
                !loaded -> waiting(L.t(R.string.donnees_activity_inventaire_vos_donnees))
                else -> ui.empty(
                    L.t(if (missing) R.string.donnees_activity_pas_encore_disponible else R.string.donnees_activity_donnees_indisponibles),
                    if (missing) L.t(R.string.donnees_activity_serveur_ce_conclave_ne_sert)
                    else error.orEmpty(),
                )
            })
            return
        }

        section(L.t(R.string.donnees_activity_ce_que_garde_conclave))
        content.addView(ui.section {
            addView(ui.row(L.t(R.string.donnees_activity_enregistrements),
                if (data.recordings == 0) L.t(R.string.donnees_activity_aucun_dont_vous_etes_auteur)
                else "${Texts.count(data.recordings, "enregistrement")} · ${Texts.size(data.audioBytes)} d'audio"))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.analysis_voix_2),
                when {
                    // The profile is checked first, so the consent-only wording appears only when
                    // no profile exists.
                    data.voiceProfile -> L.t(R.string.donnees_activity_profil_voix_consentement)
                    data.voiceConsent -> L.t(R.string.donnees_activity_consentement_sans_profil)
                    else -> L.t(R.string.donnees_activity_aucun_profil_voix)
                }))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.main_activity_appareils),
                "${Texts.count(data.devices, L.t(R.string.compte_api_appareil_lie), L.t(R.string.compte_api_appareils_lies))} · " +
                    Texts.count(data.passkeys, L.t(R.string.donnees_activity_cle_acces), L.t(R.string.donnees_activity_cles_acces))))
            addView(ui.divider())
            addView(ui.row(L.t(R.string.donnees_activity_journal_acces),
                Texts.count(data.journal, L.t(R.string.donnees_activity_ligne_ou_vous_agissez), L.t(R.string.donnees_activity_lignes_ou_vous_agissez))))
            // The remote access row is added only when the server reports such access.
            if (data.remoteAccess) {
                addView(ui.divider())
                addView(ui.row(L.t(R.string.main_activity_acces_distance), L.t(R.string.donnees_activity_votre_acces_reseau_prive)))
            }
        })

        section("Exporter")
        content.addView(ui.section {
            addView(setting(
                L.t(R.string.donnees_activity_avec_audio),
                if (withAudio) L.t(R.string.donnees_activity_zip_avec_audio_enregistrements)
                else L.t(R.string.donnees_activity_zip_transcriptions_sans_audio),
                null,
                switch(withAudio, !exporting) { withAudio = it; render() },
            ))
            addView(ui.body(L.t(R.string.donnees_activity_zip_avec_manifeste_empreinte_chaque), size = 13f).apply {
                setPadding(0, ui.dp(4), 0, 0)
            })
            // Greyed out while either an export or an erase is running.
            addView(ui.buttons(ui.primary(
                if (exporting) L.t(R.string.donnees_activity_preparation_zip) else L.t(R.string.donnees_activity_exporter_mes_donnees),
                !exporting && !erasing,
            ) { export() }))
        })

        section(L.t(R.string.donnees_activity_effacer))
        content.addView(ui.card(danger = true) {
            addView(ui.title(L.t(R.string.donnees_activity_effacer_mes_donnees), size = 16f))
            // A refusal reason from the server replaces the standard irreversibility warning.
            addView(ui.body(data.whyNot?.let { ServerApi.sentence(it) }
                ?: L.t(R.string.donnees_activity_irreversible_votre_compte_vos_enregistre), size = 13f)
                .apply { setPadding(0, ui.dp(4), 0, 0) })
            // Without mayErase the card only explains, and no erase button is shown.
            if (data.mayErase) {
                addView(ui.buttons(ui.ghost(
                    if (erasing) "Effacement en cours" else L.t(R.string.donnees_activity_effacer_mes_donnees),
                    !erasing && !exporting,
                ) { confirmErase(data) }.apply {
                    setTextColor(ui.color(R.color.status_error))
                }))
            }
        })
        Ui.stagger(content, views, 3)
    }

    /** Le ZIP part tout de suite dans une feuille de partage. */
    private fun export() {
        // The flag is set and the page redrawn before any file work, so the buttons are disabled
        // at once.
        exporting = true
        render()
        // The folder is emptied each time, so only the latest archive stays in the cache.
        // listFiles returns null if the folder is missing, and then nothing is deleted.
        val directory = File(cacheDir, "exports").also {
            it.mkdirs()
            it.listFiles()?.forEach(File::delete)
        }
        val archive = File(directory, "conclave-mes-donnees.zip")
        lifecycleScope.launch {
            val error = withContext(Dispatchers.IO) { CompteApi(settings).export(archive, withAudio) }
            // Cleared whatever the outcome, before the closing check.
            exporting = false
            if (isFinishing) return@launch
            render()
            // On failure the user sees a toast and no share sheet opens.
            if (error != null) return@launch toast(error)

            // The authority is built from the package name and must match a FileProvider declared
            // for the app.
            val uri = FileProvider.getUriForFile(this@DonneesActivity, "$packageName.fileprovider", archive)
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, L.t(R.string.donnees_activity_mes_donnees_conclave))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                L.t(R.string.donnees_activity_enregistrer_ou_partager_zip),
            ))
        }
    }

    private fun confirmErase(data: Summary) {
        // First step: lists what will be deleted. Continue opens the name prompt and cancel ends
        // the flow.
        ui.dialog(
            L.t(R.string.donnees_activity_effacer_vos_donnees),
            L.t(R.string.donnees_activity_c_est_irreversible),
            listOf(L.t(R.string.donnees_activity_ce_qui_est_supprime) to Texts.erased(data)),
            null,
            L.t(R.string.donnees_activity_exportez_abord_pour_garder_copie),
        ).setPositiveButton(L.t(R.string.donnees_activity_continuer)) { _, _ -> typeName(data) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun typeName(data: Summary) {
        val input = EditText(this).apply {
            // The hint shows the exact name to type back.
            hint = data.name
            // Turning off suggestions keeps the keyboard from changing the typed name.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            isSingleLine = true
        }
        Keyboard.show(AlertDialog.Builder(this)
            .setTitle(L.t(R.string.donnees_activity_recopiez_votre_nom))
            .setMessage(L.t(R.string.donnees_activity_pour_confirmer_effacement, data.name))
            .setView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(ui.dp(24), ui.dp(8), ui.dp(24), 0)
                addView(input)
            })
            .setPositiveButton(L.t(R.string.donnees_activity_effacer)) { _, _ -> erase(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null),
            input)
    }

    private fun erase(confirm: String) {
        // Setting the flag first disables both buttons while the request runs.
        erasing = true
        render()
        lifecycleScope.launch {
            val outcome = withContext(Dispatchers.IO) { CompteApi(settings).erase(confirm) }
            erasing = false
            if (isFinishing) return@launch
            // On failure the link to the server is kept and the page is redrawn with its buttons
            // enabled again.
            if (outcome.error != null) {
                render()
                return@launch toast(outcome.error)
            }
            // Le compte n'existe plus : on oublie le serveur lié.
            settings.unlink()
            done(L.t(R.string.donnees_activity_vos_donnees_sont_effacees_conclave))
            // Repart de l'accueil dans une pile vidée.
            startActivity(Intent(this@DonneesActivity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish()
        }
    }
}
