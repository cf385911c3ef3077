/*
 * Full-screen gate shown while ClientVersion reports the running version as blocked. onResume
 * closes it as soon as the block is lifted, otherwise registers the changed listener (removed in
 * onPause), redraws, and may restart an update that was waiting on the install-permission screen.
 * render rebuilds every view from the server refusal. update fetches the latest release in
 * lifecycleScope, refuses one whose code is not above 481, and keeps the download dialog in
 * updating so a second dialog is not opened.
 */
package systems.belvivio.app

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.Ui

/**
 * écran plein quand le serveur juge cette version trop vieille
 * ([ClientVersion.blocked]) : la consigne et, si le serveur fournit un
 * lien, le bouton de mise à jour. retour envoie l'app en arrière-plan.
 */
class OutdatedActivity : ThemedActivity() {

    private lateinit var ui: Ui
    private lateinit var content: LinearLayout
    private var updating: AlertDialog? = null

    /**
     * Held in a field so that the exact same lambda instance is passed to listen and unlisten.
     */
    private val changed: () -> Unit = {
        // plus bloqué : l'utilisateur n'a plus rien à faire ici.
        if (!ClientVersion.blocked(ClientVersion.current(this))) finish() else render()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = Ui(this)
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(40))
        }
        // tout l'écran défile ; le contenu reste centré quand il tient.
        val scroll = NestedScrollView(this).apply {
            setBackgroundColor(ui.color(R.color.app_background))
            // Stretches content to the viewport height, which lets CENTER_VERTICAL actually center
            // it when it fits.
            isFillViewport = true
            addView(content)
        }
        setContentView(scroll)
        SystemBars.pad(scroll, true, true, false)
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Sends the whole task to the background instead of finishing, so back never
                    // reveals the blocked screens underneath.
                    moveTaskToBack(true)
                }
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // Checked before listen so an already unblocked client leaves without registering
        // anything.
        if (!ClientVersion.blocked(ClientVersion.current(this))) {
            finish()
            return
        }
        ClientVersion.listen(changed)
        render()
        // reprise au retour des réglages système où l'autorisation
        // d'installer vient d'être accordée.
        if (updating?.isShowing == true) return
        val s = AppSettings(this)
        // Gets the stored awaiting code and time, the current time, 481 and whether installs are
        // allowed; any answer other than NONE restarts the update.
        val resume = AppUpdates.resume(
            s.updateAwaitingCode, s.updateAwaitingAt, System.currentTimeMillis(),
            481, AppUpdates.canInstall(this),
        )
        if (resume != AppUpdates.Resume.NONE) {
            AppLog.append("Update: resuming after the install permission screen ($resume)")
            // The code is cleared on both branches, so a stored request is resumed at most once.
            s.updateAwaitingCode = 0
            // Passing false skips asking for the install permission again.
            update(false)
        } else {
            s.updateAwaitingCode = 0
        }
    }

    override fun onPause() {
        super.onPause()
        ClientVersion.unlisten(changed)
    }

    private fun render() {
        val current = ClientVersion.current(this)
        val refusal = current?.refusal
        // Clearing first keeps repeated calls from the listener from stacking views.
        content.removeAllViews()
        content.addView(ui.hero(L.t(R.string.client_version_trop_ancienne_titre)))
        content.addView(
            ui.subtitle(
                refusal?.error
                    ?: L.t(R.string.client_version_trop_ancienne_detail),
            ),
        )
        // le lien de mise à jour est optionnel côté serveur : sans lui,
        // seule la consigne reste ; avec lui, le bouton de mise à jour.
        if (refusal?.updateUrl != null) {
            content.addView(
                ui.buttons(
                    ui.primary(L.t(R.string.client_version_mettre_a_jour)) { update() },
                ),
            )
        }
    }

    private fun update(askPermission: Boolean = true) {
        val settings = AppSettings(this)
        lifecycleScope.launch {
            // runCatching turns any exception from latest into null, so it gets the same retry
            // notice as a missing release.
            val release = runCatching { AppUpdates.latest(settings) }.getOrNull()
            if (release == null) {
                // The retry goes back through update() with askPermission at its default of true.
                Notice.failed(this@OutdatedActivity, L.t(R.string.pref_check_update_failed)) {
                    update()
                }
                return@launch
            }
            // jamais reculer : le serveur peut servir une version qui
            // n'est pas plus récente que celle de ce client.
            if (release.versionCode <= 481) {
                Notice.failed(
                    this@OutdatedActivity,
                    L.t(R.string.update_conclave_pas_plus_recente),
                ) { update() }
                return@launch
            }
            // Skips opening a dialog on a finishing activity or on top of one still showing.
            if (!isFinishing && updating?.isShowing != true) {
                updating = UpdatePrompt.downloadAndInstall(this@OutdatedActivity, settings, release, askPermission)
            }
        }
    }
}
