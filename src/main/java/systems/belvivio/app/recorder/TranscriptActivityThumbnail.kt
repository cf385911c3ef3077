/*
 * Decodes a slide image on the IO pool, caches it by slide id and fades it into the image view.
 */
package systems.belvivio.app.recorder

import android.widget.ImageView
import com.google.android.material.card.MaterialCardView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Décode l'image sur le pool IO à la largeur du cadre (ou la largeur attendue),
 * la met en cache puis l'affiche en fondu.
 */
internal suspend fun TranscriptActivity.loadThumbnail(
    frame: MaterialCardView, expected: Int, slideId: String, iv: ImageView, full: File,
) {
    // A frame not yet measured has width 0, so the expected width is used instead.
    val target = frame.width.takeIf { it > 0 } ?: expected
    // A failed decode returns early, so nothing is cached or shown.
    val bmp = withContext(Dispatchers.IO) { thumbnailBitmap(full, target) } ?: return
    Thumbnails.put(slideId, bmp)
    frame.minimumHeight = 0
    iv.alpha = 0f
    iv.setImageBitmap(bmp)
    iv.animate().alpha(1f).setDuration(300).start()
}
