/*
 * Renders a document's first page and crops it to a thumbnail; any exception yields null.
 */
package systems.belvivio.app.recorder

import android.graphics.Bitmap
import java.io.File
import systems.belvivio.app.document.RecapDocument

/** Première page rognée à une vignette bornée. */
fun thumbnailBitmap(file: File, w: Int): Bitmap? = runCatching {
    val b = RecapDocument.render(file, w, 0..0).firstOrNull() ?: return null
    // Height is capped at 0.62 × width, so a 200×400 page gives 200×124.
    Bitmap.createBitmap(b, 0, 0, b.width, minOf(b.height, (b.width * 0.62f).toInt()))
}.getOrNull()
