/*
 * Keeps decoded thumbnails in a process-wide LRU cache and judges whether a bitmap is sharp
 * enough. The key joins path, modification time and length, so a rewritten file gets a new key and
 * its old bitmap simply ages out. Callers compare a bitmap's width against expectedWidth through
 * sharpFor and store fresh decodes with put.
 */
package systems.belvivio.app.recorder

import android.graphics.Bitmap
import android.util.LruCache
import java.io.File

/**
 * Vignettes en cache et calculs de netteté.
 *
 * Une vignette n'est réutilisable que si elle est assez proche de la
 * largeur affichée et décodée depuis l'état actuel du fichier.
 */
object Thumbnails {
    /** Cache en mémoire, borné à 16 Mo. */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        // Sizes are counted in bytes, so the 16 MiB bound applies to pixel memory, not to the
        // number of entries.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /** Fichier réel -> clé de cache liée à son dernier état. */
    fun key(file: File): String = key(file.absolutePath, file.lastModified(), file.length())

    fun key(path: String, modified: Long, size: Long): String = "$path|$modified|$size"

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }

    /**
     * Largeur attendue : celle du cadre si connue, sinon l'écran,
     * moins les marges, au moins 1.
     */
    fun expectedWidth(content: Int, screen: Int, margins: Int): Int =
        ((content.takeIf { it > 0 } ?: screen) - margins).coerceAtLeast(1)

    /** Nette si la largeur atteint 90 % de la largeur attendue. */
    fun sharpFor(bitmapWidth: Int, expected: Int): Boolean =
        bitmapWidth >= expected * 0.9f
}
