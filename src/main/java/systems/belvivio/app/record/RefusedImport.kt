package systems.belvivio.app.record

import android.content.Context
import android.net.Uri
import systems.belvivio.app.recorder.AudioImports

/**
 * Adds the given recordings through [AudioImports] with its default options.
 */
class RefusedImport(private val app: Context, private val uris: List<Uri>) {
    /** Whatever [AudioImports.add] reports for these recordings. */
    fun run(): List<String> = AudioImports.add(app, uris)
}
