/*
 * The update dialog. show() offers a release with its notes; taking the offer, or calling
 * downloadAndInstall() directly, turns the same dialog into the download's progress: the download
 * runs as UpdateDownload's unique work (resumed, verified by SHA-256 and signer in AppUpdates),
 * the dialog follows UpdateDownload.state, and a verified file goes to the installer. Without the
 * permission to install, the system screen that grants it opens and the release is remembered in
 * AppSettings (updateAwaitingCode/At) so that coming back resumes the install. The buttons each
 * state offers come from UpdateProgress.words.
 */
package systems.belvivio.app

import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import systems.belvivio.app.ui.Ui

object UpdatePrompt {

    /** Offers [release]: its notes, then Update or Later. */
    fun show(activity: AppCompatActivity, settings: AppSettings, release: AppUpdates.Release): AlertDialog =
        open(activity, settings, release, UpdateProgress.State.OFFER, askPermission = true)

    /**
     * Downloads [release] and installs it, in a dialog that follows the download. With
     * [askPermission] false, a missing install permission is not asked for again.
     */
    fun downloadAndInstall(
        activity: AppCompatActivity,
        settings: AppSettings,
        release: AppUpdates.Release,
        askPermission: Boolean = true,
    ): AlertDialog = open(activity, settings, release, UpdateProgress.State.DOWNLOADING, askPermission)

    private fun open(
        activity: AppCompatActivity,
        settings: AppSettings,
        release: AppUpdates.Release,
        first: UpdateProgress.State,
        askPermission: Boolean,
    ): AlertDialog {
        val ui = Ui(activity)
        val body = UpdateProgress(activity, ui, release.notes?.takeIf { it.isNotBlank() }).apply {
            version = release.versionName
            setPadding(ui.dp(24), ui.dp(12), ui.dp(24), 0)
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(L.t(R.string.update_title, release.versionName))
            .setView(body)
            // Listeners are set once shown, so a tap does not close the dialog by itself.
            .setPositiveButton(R.string.update_download, null)
            .setNegativeButton(R.string.update_later, null)
            .create()
        val flow = Flow(activity, settings, release, body, dialog, askPermission)
        dialog.setOnShowListener {
            flow.buttons(first)
            if (first != UpdateProgress.State.OFFER) flow.start()
        }
        dialog.setOnDismissListener { flow.stop() }
        dialog.show()
        return dialog
    }

    /** One dialog's run: the download it follows and the buttons of each state. */
    private class Flow(
        val activity: AppCompatActivity,
        val settings: AppSettings,
        val release: AppUpdates.Release,
        val body: UpdateProgress,
        val dialog: AlertDialog,
        var askPermission: Boolean,
    ) {
        private var following: Job? = null
        private var file: File? = null

        /** The installer, started for its result: a refused install says why ([AppUpdates.installFailure]). */
        private val installer = activity.activityResultRegistry.register("update-install", ActivityResultContracts.StartActivityForResult()) { r ->
            AppUpdates.installFailure(r.resultCode, r.data?.extras?.getInt(Intent.EXTRA_INSTALL_RESULT), release.versionName)
                ?.let { move(UpdateProgress.State.INSTALL_FAILED, it) }
        }

        /** Starts (or joins) the download and follows its phases. */
        fun start() {
            body.show(UpdateProgress.State.DOWNLOADING)
            buttons(UpdateProgress.State.DOWNLOADING)
            if (following == null) UpdateDownload.watch()
            following?.cancel()
            UpdateDownload.start(activity, release)
            following = activity.lifecycleScope.launch {
                UpdateDownload.state.collect { phase -> follow(phase) }
            }
        }

        fun stop() {
            following?.cancel() ?: return
            following = null
            UpdateDownload.unwatch()
        }

        private fun follow(phase: UpdateDownload.Phase) {
            when (phase) {
                is UpdateDownload.Phase.Running -> {
                    if (body.state != UpdateProgress.State.DOWNLOADING) move(UpdateProgress.State.DOWNLOADING)
                    body.progress(phase.fraction)
                }
                is UpdateDownload.Phase.Verifying -> move(UpdateProgress.State.VERIFYING)
                is UpdateDownload.Phase.Done -> {
                    UpdateDownload.consume(phase)
                    file = File(phase.path)
                    move(UpdateProgress.State.READY)
                    install()
                }
                is UpdateDownload.Phase.Failed -> {
                    UpdateDownload.consume(phase)
                    move(UpdateProgress.State.FAILED, phase.message)
                }
                UpdateDownload.Phase.Idle -> Unit
            }
        }

        /** Hands the verified file to the installer, or asks for the permission to install. */
        fun install() {
            val apk = file ?: return
            if (AppUpdates.install(activity, apk, askPermission, installer::launch)) {
                move(UpdateProgress.State.INSTALLING)
            } else {
                // Coming back from the permission screen resumes from here (AppUpdates.resume).
                settings.updateAwaitingCode = release.versionCode
                settings.updateAwaitingAt = System.currentTimeMillis()
                move(UpdateProgress.State.ALLOW)
            }
        }

        private fun move(state: UpdateProgress.State, error: String? = null) {
            body.show(state, error)
            buttons(state, error)
        }

        /** Sets the dialog's buttons to what [state] offers. */
        fun buttons(state: UpdateProgress.State, error: String? = null) {
            val look = UpdateProgress.words(state, error, release.versionName)
            if (look.title.isNotEmpty()) dialog.setTitle(look.title)
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            when {
                look.update -> {
                    positive.setText(R.string.update_download)
                    positive.setOnClickListener { start() }
                }
                look.retry -> {
                    positive.setText(R.string.main_activity_retry)
                    positive.setOnClickListener { if (state == UpdateProgress.State.INSTALL_FAILED) install() else start() }
                }
                look.install -> {
                    positive.setText(R.string.update_install)
                    positive.setOnClickListener { askPermission = true; install() }
                }
            }
            positive.visibility = if (look.update || look.retry || look.install) android.view.View.VISIBLE else android.view.View.GONE
            positive.isEnabled = !look.running
            negative.setText(if (look.later) R.string.update_later else R.string.update_close)
            negative.setOnClickListener { dialog.dismiss() }
        }
    }
}
