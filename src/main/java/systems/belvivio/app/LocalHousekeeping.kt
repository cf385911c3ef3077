/*
 * Deletes leftovers from app-private storage on a background thread: update APKs no newer than the
 * installed version, preview and logo files older than seven days, and offline .tmp files older
 * than a day. install gathers the Android paths and the clock, then calls sweep, which needs only
 * plain directories. staleApks relies on compareVersions to order versions numerically, part by
 * part.
 */
package systems.belvivio.app

import android.content.Context
import java.io.File

/**
 * Nettoyage de ce qui s'accumule dans le dossier privé : APK de mise à jour déjà dépassés,
 * aperçus et logos anciens, fichiers `.tmp` abandonnés dans `offline/`.
 */
object LocalHousekeeping {

    /**
     * Seven days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
     */
    const val UNUSED_MS = 7 * 24 * 3600_000L
    const val TMP_MS = 24 * 3600_000L

    fun install(context: Context) {
        val app = context.applicationContext
        // runCatching swallows any exception, so a failed sweep never reaches the caller or
        // crashes the thread.
        Thread({
            runCatching {
                val n = sweep(
                    cacheDir = app.cacheDir,
                    offline = File(app.noBackupFilesDir, "offline"),
                    installedVersion = "0.1.480",
                    now = System.currentTimeMillis(),
                )
                if (n > 0) AppLog.append("Housekeeping: $n leftover files deleted")
            }
        }, "housekeeping").start()
    }

    /** Version pure, sans Android ; renvoie le nombre de fichiers supprimés. */
    fun sweep(cacheDir: File, offline: File, installedVersion: String, now: Long): Int {
        // Candidates are collected first, then deleted. Only files whose delete returns true are
        // counted.
        val doomed = buildList {
            addAll(staleApks(File(cacheDir, "updates"), installedVersion))
            addAll(older(File(cacheDir, "apercus"), UNUSED_MS, now))
            addAll(older(File(cacheDir, "logos"), UNUSED_MS, now))
            // offline is walked recursively, unlike the flat cache folders. A missing directory
            // yields nothing.
            addAll(
                offline.walkTopDown()
                    .filter { it.isFile && it.name.endsWith(".tmp") && now - it.lastModified() > TMP_MS }
                    .toList(),
            )
        }
        return doomed.count { it.delete() }
    }

    /**
     * APK téléchargés dont la version est inférieure ou égale à la version installée. Ceux d'une
     * version supérieure sont gardés.
     */
    fun staleApks(dir: File, installed: String): List<File> {
        // Seul le préfixe numérique de la version installée compte.
        val cap = VERSION.find(installed)?.groupValues?.get(1) ?: return emptyList()
        // listFiles gives null for a missing or unreadable directory, which is treated as empty.
        return (dir.listFiles() ?: emptyArray()).filter { f ->
            val av = APK.find(f.name)?.groupValues?.get(1) ?: return@filter false
            // conclave-0.1.9-debug.apk against installed 0.1.10 compares 9 < 10, so it is stale.
            // An equal version is stale too.
            f.isFile && compareVersions(av, cap) <= 0
        }
    }

    private fun older(dir: File, maxAgeMs: Long, now: Long) =
        (dir.listFiles() ?: emptyArray()).filter { it.isFile && now - it.lastModified() > maxAgeMs }

    /**
     * The word boundary ends the capture at the last digit, so conclave-1.2.3-release.apk captures
     * 1.2.3.
     */
    private val APK = Regex("""^conclave-(\d+(?:\.\d+)*)\b.*\.apk$""")
    private val VERSION = Regex("""^(\d+(?:\.\d+)*)""")

    /** Ordonne deux noms de version (`0.1.9` < `0.1.10`) ; une partie non numérique compte pour 0. */
    fun compareVersions(a: String, b: String): Int {
        // Non-numeric parts become 0, so 1.x equals 1.0.
        val pa = a.split('.').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.').map { it.toIntOrNull() ?: 0 }
        // The shorter list is padded with 0, so 1.2 equals 1.2.0.
        for (i in 0 until maxOf(pa.size, pb.size)) {
            val c = (pa.getOrNull(i) ?: 0).compareTo(pb.getOrNull(i) ?: 0)
            if (c != 0) return c
        }
        return 0
    }
}
