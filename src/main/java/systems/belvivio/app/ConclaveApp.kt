/*
 * Sets up the application process. WorkManager builds its workers through RenamedWorkers. Every
 * preference name, and the files, cache and no-backup directories, pass through Demo before
 * reaching the platform, so all code using this context sees the mapped names and folders.
 * onCreate runs a fixed start-up order: localisation and crash capture, then appearance, vault,
 * notes and housekeeping installers, then the status widget hook on Reach, then background sync,
 * link maintenance, push and pin storage, and last the tunnel. Tunnel failures are swallowed, and
 * the tunnel sync runs on its own thread so onCreate returns without waiting for it.
 */
package systems.belvivio.app

import android.app.Application
import android.content.SharedPreferences
import androidx.work.Configuration
import java.io.File
import systems.belvivio.app.audio.ConclaveKeySync
import systems.belvivio.app.audio.GoneRecordings
import systems.belvivio.app.audio.ThemeAccessSync
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.maintenance.LinkMaintenance
import systems.belvivio.app.notes.CoffreSession
import systems.belvivio.app.notes.LexiconToasts
import systems.belvivio.app.push.ConclavePush
import systems.belvivio.app.recorder.AppScreen
import systems.belvivio.app.recorder.RenamedWorkers
import systems.belvivio.app.reglages.ThemeSealing
import systems.belvivio.app.settings.SyncSettings
import systems.belvivio.app.sync.ConclaveSync
import systems.belvivio.app.tunnel.ConclavePins
import systems.belvivio.app.tunnel.TunnelController
import systems.belvivio.app.ui.Appearance
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.SealSound
import systems.belvivio.app.ui.SignedColors
import systems.belvivio.app.vault.AppOpening
import systems.belvivio.app.widget.ConclaveStatusWidget

class ConclaveApp : Application(), Configuration.Provider {

    // Les workers sont créés par RenamedWorkers.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(RenamedWorkers)
            .build()

    // Préférences et dossiers de l'application passent par Demo.
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences(Demo.prefs(name), mode)

    /**
     * Maps the name exactly as getSharedPreferences does, so a delete reaches the file that was
     * actually written, including the one onCreate issues for the old tag colours.
     */
    override fun deleteSharedPreferences(name: String): Boolean =
        super.deleteSharedPreferences(Demo.prefs(name))

    /**
     * Each directory getter hands the platform directory to Demo.dir and returns whatever Demo.dir
     * gives back.
     */
    override fun getFilesDir(): File = Demo.dir(super.getFilesDir())

    override fun getCacheDir(): File = Demo.dir(super.getCacheDir())

    override fun getNoBackupFilesDir(): File = Demo.dir(super.getNoBackupFilesDir())

    override fun onCreate() {
        super.onCreate()
        // Localisation : mémoriser le contexte d'application (pour L) et appliquer la langue.
        L.init(this)
        Lang.apply(this)
        // Capture des plantages.
        CrashLog.install(this)
        SignedColors.install(this)
        AppScreen.install(this)
        Appearance.apply(this)
        ThemeSealing.install(this)
        ConclaveKeySync.install(this)
        GoneRecordings.install(this)
        ThemeAccessSync.install(this)
        CoffreSession.install(this)
        AppOpening.install(this)
        Notice.install(this)
        RecapDocument.closeAll(this)
        LocalHousekeeping.install(this)
        SealSound.load(this)
        // Bandeau de joignabilité + version du client.
        ReachBanner.install(this)
        ClientVersion.install(this)
        LexiconToasts.install(this)
        // Widget de statut : mis à jour à chaque signal de Reach.
        Reach.listen { ConclaveStatusWidget.note(this) }
        // Supprime les anciennes préférences de couleurs d'étiquettes.
        deleteSharedPreferences("conclave_tag_colors")
        SyncSettings.autoFetchOnce(this)
        // Synchronisation en arrière-plan et écoute des changements.
        ConclaveSync.schedule(this)
        LinkMaintenance.schedule(this)
        ConclaveSync.listen(this)
        SyncSettings.actions = ConclaveSync.settingsActions
        ConclavePush.init(this)
        ConclavePins.Store.init(this)
        // Tunnel : installation du contrôleur puis synchronisation sur un fil à part ;
        // les erreurs sont ignorées.
        runCatching { TunnelController.install(this) }
        // TunnelController.install has returned or thrown before this thread starts, so sync never
        // overlaps install, and anything sync throws stays on this thread.
        Thread({
            runCatching { TunnelController.sync(this) }
        }, "tunnel-sync").start()
    }
}
