package systems.belvivio.app.recorder

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The card transfer journal shown on the card screen and in the settings: the last [KEEP] lines
 * the puller reported, each stamped with the local time, oldest first.
 */
object WifiJournal {
    private const val KEEP = 300

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "plaud/journal.txt")

    @Synchronized
    fun note(ctx: Context, line: String) {
        val f = file(ctx)
        f.parentFile?.mkdirs()
        val stamp = SimpleDateFormat("dd/MM HH:mm:ss", Locale.ROOT).format(Date())
        val lines = read(ctx) + "$stamp ${line.replace('\n', ' ')}"
        f.writeText(lines.takeLast(KEEP).joinToString("\n", postfix = "\n"))
    }

    @Synchronized
    fun read(ctx: Context): List<String> =
        file(ctx).takeIf { it.isFile }?.readLines()?.filter { it.isNotBlank() }.orEmpty()
}
