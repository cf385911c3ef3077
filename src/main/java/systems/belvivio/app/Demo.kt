/*
 * Runs the app in a separate demo session by renaming storage. While active is true, prefs puts
 * "demo." in front of the app's preference names, leaving library-owned names alone, and dir
 * returns a "demo" subfolder. start and stop set the flag, wipe every demo-prefixed preference
 * file and demo subfolder, then relaunch MainActivity in a fresh task so everything reopens under
 * the new names. start snapshots language and appearance before the wipe and writes them back
 * after the flag is set. The flag lives only in memory and starts false.
 */
package systems.belvivio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Mode démo.
 *
 * ISOLATION : les préférences sont renommées et le dossier d'espace
 * changé. Les données de la démo tiennent donc dans des noms à part ;
 * l'entrée et la sortie les effacent.
 */
object Demo {

    /** L'hôte et l'adresse du serveur de la démo. */
    const val HOST = "exemple.clients.vendor.example"
    const val BASE_URL = "https://$HOST"

    /** Le jeton d'accès de la démo. */
    const val TOKEN = "demo"

    /**
     * Le code de revue qui ouvre la démo ; comparé sans tenir compte de
     * la casse ni de ce qui n'est ni lettre ni chiffre.
     */
    const val REVIEW_CODE = "VENDOR-DEMO"

    /**
     * Both sides keep only letters and digits and are compared ignoring case, so spaces, dashes or
     * a different case in the typed code still match. A null input gives false.
     */
    fun isReviewCode(typed: String?): Boolean =
        typed?.filter { it.isLetterOrDigit() }
            .equals(REVIEW_CODE.filter { it.isLetterOrDigit() }, ignoreCase = true)

    /**
     * Les préférences qui suivent le visiteur d'un bac à l'autre.
     */
    private val CARRIED = listOf("language", "appearance")

    /** La démo est-elle active pour cette session ? */
    @Volatile var active: Boolean = false
        /**
         * Only start and stop change the flag.
         */
        private set

    /**
     * Renomme une préférence dans le bac de la démo.
     */
    fun prefs(name: String?): String? =
        if (active && name != null && !name.startsWith(PREFIX) &&
            // Les préférences des bibliothèques (androidx, Google,
            // Firebase) gardent leur nom.
            !name.startsWith("androidx.") &&
            !name.startsWith("com.google.") &&
            !name.contains("firebase", ignoreCase = true)
        ) PREFIX + name else name

    /** Préfixe des préférences de la démo. */
    private const val PREFIX = "demo."

    /**
     * Le sous-dossier de la démo dans [base], créé au besoin. Hors mode,
     * le dossier demandé.
     */
    fun dir(base: File): File =
        if (active) File(base, DIR).also { it.mkdirs() } else base

    /** Nom du sous-dossier de la démo. */
    private const val DIR = "demo"

    /**
     * Entre dans la démo : efface le bac, garde les préférences réglées
     * (langue, apparence), puis redémarre.
     */
    fun start(activity: Activity) {
        val app = activity.applicationContext
        // Snapshot taken before wipe, so these values survive it, and written back only once
        // active is true.
        val carried = SyncSettingsCarry.read(app, CARRIED)
        wipe(app)
        active = true
        SyncSettingsCarry.write(app, carried)
        AppLog.append("démo : entrée")
        restart(activity)
    }

    /**
     * Sort de la démo : le bac s'efface, puis l'app redémarre.
     */
    fun stop(activity: Activity) {
        active = false
        val app = activity.applicationContext
        // Unlike start, nothing is carried across on the way out.
        wipe(app)
        AppLog.append("démo : sortie")
        restart(activity)
    }

    private fun restart(activity: Activity) {
        // NEW_TASK together with CLEAR_TASK drops the whole back stack, so every screen is rebuilt
        // and reads storage under the current flag.
        activity.startActivity(
            Intent(activity, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        // Un fondu pour le redémarrage.
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** Efface les préférences et les dossiers de la démo. */
    private fun wipe(app: Context) {
        // Matches preference files by the demo prefix and the .xml extension. listFiles returns
        // null when the folder is missing, and the safe call then skips the loop.
        File(app.applicationInfo.dataDir, "shared_prefs")
            .listFiles { f -> f.name.startsWith(PREFIX) && f.name.endsWith(".xml") }
            ?.forEach { f ->
                // commit : écriture synchrone.
                runCatching {
                    // Each file is emptied through the SharedPreferences API rather than deleted,
                    // so an instance Android has already cached is emptied too. commit finishes
                    // before the restart.
                    app.getSharedPreferences(f.name.removeSuffix(".xml"), Context.MODE_PRIVATE)
                        .edit().clear().commit()
                }
            }
        // Les sous-dossiers de la démo : fichiers, cache, hors sauvegarde.
        for (d in listOf(app.filesDir, app.cacheDir, app.noBackupFilesDir)) {
            // Each folder is deleted in its own runCatching, so one failure does not keep the
            // others from being removed.
            runCatching { File(d, DIR).deleteRecursively() }
        }
    }

    /**
     * Photographie et restitution des préférences de voyage. Écriture
     * synchrone.
     */
    private object SyncSettingsCarry {
        fun read(app: Context, keys: List<String>): Map<String, String> {
            val sp = systems.belvivio.app.settings.SyncSettings.prefs(app)
            // Keys with no string value are left out, so write never creates them.
            return keys.mapNotNull { k -> sp.getString(k, null)?.let { k to it } }.toMap()
        }

        fun write(app: Context, values: Map<String, String>) {
            val ed = systems.belvivio.app.settings.SyncSettings.prefs(app).edit()
            for ((k, v) in values) ed.putString(k, v)
            // commit is synchronous, so the values are stored before the wipe or restart that
            // follows.
            ed.commit()
        }
    }
}
