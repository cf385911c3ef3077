/*
 * Keeps a trace of crashes in a file in the app's private files directory, so a crash that would
 * otherwise vanish leaves something to read later. install sets the target file and places a
 * default uncaught-exception handler in front of the previous one. caught logs handled errors too.
 * Both go through write, which puts a formatted entry at the head of the existing text and
 * truncates the result. read and clear build the path from a Context themselves, so they work
 * without install; write does nothing until install has set the file.
 */
package systems.belvivio.app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * `crash.log` — le fichier par lequel un plantage laisse une trace.
 *
 * Android ferme l'app sans rien dire quand une exception non
 * rattrapée remonte : ni dialogue, ni journal visible.
 *
 * La trace n'inclut jamais de message : noms de classes et lignes de
 * la pile. Le fichier est tenu à 65 536 caractères et se vide à la
 * demande. Si l'écriture elle-même échoue, on laisse passer sans
 * recommencer.
 */
object CrashLog {

    private const val FILE = "crash.log"
    /**
     * Applied with take on a String, so the cap counts characters, not bytes: 65,536 characters.
     */
    private const val MAX_BYTES = 64 * 1024
    /**
     * Frames kept per exception of the cause chain; any excess is summarised in one line with its
     * count.
     */
    private const val MAX_FRAMES = 40

    /** Posé à l'installation ; null tant que [install] n'est pas passé. */
    @Volatile private var file: File? = null

    /**
     * Installe l'écouteur global, qui trace le plantage puis passe la
     * main à l'écouteur précédent.
     */
    fun install(context: Context) {
        // Built from applicationContext, so the path is the same whichever context the caller
        // passes.
        file = File(context.applicationContext.filesDir, FILE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The write is wrapped in runCatching, so a logging failure cannot stop the hand-off to
        // the previous handler, which still runs after the trace is written.
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { write("Plantage (fil ${thread.name})", error) }
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Trace une erreur rattrapée — celles que l'écouteur global ne voit
     * jamais car elles n'ont pas tué l'app.
     */
    fun caught(where: String, error: Throwable) {
        // Same file and format as crashes, but the title comes from a string resource that
        // includes where.
        runCatching { write(L.t(R.string.crash_log_rattrape, where), error) }
        AppLog.append("erreur rattrapée ($where) : ${error.javaClass.name}")
    }

    /** Contenu du fichier, vide s'il n'y a jamais eu de plantage. */
    fun read(context: Context): String = runCatching {
        val f = File(context.applicationContext.filesDir, FILE)
        // A missing file gives an empty string, and any read error also falls back to empty
        // through getOrDefault.
        if (f.isFile) f.readText() else ""
    }.getOrDefault("")

    fun clear(context: Context) {
        // The result of delete is ignored, so clearing an absent file is not an error.
        runCatching { File(context.applicationContext.filesDir, FILE).delete() }
    }

    /**
     * Serialises the read-then-rewrite, so two threads logging at once cannot overwrite each
     * other's entry.
     */
    @Synchronized
    private fun write(title: String, error: Throwable) {
        // Before install has run there is no file, and the call returns without writing.
        val f = file ?: return
        // The whole file is reread and rewritten on every entry. Because the new entry comes first
        // and take keeps the head, the oldest text is what gets cut. For example, a
        // 2,000-character entry added to 65,000 existing characters keeps only 63,536 of the old
        // ones.
        val previous = if (f.isFile) f.readText() else ""
        val entry = format(
            title = title,
            error = error,
            at = Date(),
            version = "0.1.480",
            code = 481,
        )
        // Le plus récent en tête.
        f.writeText((entry + "\n" + previous).take(MAX_BYTES))
    }

    /**
     * Une entrée complète : version, horodatage, puis la trace de
     * chaque exception de la chaîne des causes.
     */
    fun format(
        title: String,
        error: Throwable,
        at: Date,
        version: String,
        code: Int,
    ): String = buildString {
        // Format d'horodatage fixe, quelle que soit la locale.
        appendLine(
            L.t(
                R.string.crash_log_version,
                SimpleDateFormat("dd/MM HH:mm:ss", L.locale()).format(at),
                title,
                version,
                code,
            ),
        )
        // Walks the cause chain. It stops after six exceptions, and the seen set stops a chain
        // that loops back on itself. Throwable does not override equals, so the set compares by
        // identity.
        var cause: Throwable? = error
        var level = 0
        val seen = HashSet<Throwable>()
        while (cause != null && level < 6 && seen.add(cause)) {
            // The first exception has no prefix; each cause gets the caused-by label.
            val prefix = if (level == 0) "" else L.t(R.string.crash_log_cause_par)
            appendLine("$prefix${cause.javaClass.name}")
            val frames = cause.stackTrace
            frames.take(MAX_FRAMES).forEach { appendLine("    at $it") }
            // For example, 55 frames gives 40 printed lines plus one line reporting 15 more.
            if (frames.size > MAX_FRAMES) {
                appendLine(L.t(R.string.crash_log_plus, frames.size - MAX_FRAMES))
            }
            cause = cause.cause
            level++
        }
    }
}
