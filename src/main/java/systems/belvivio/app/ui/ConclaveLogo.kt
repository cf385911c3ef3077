/*
 * The picture of a space (its logo) or of a person: prepare() turns a picked image into the
 * square JPEG that is uploaded, and remember() keeps the uploaded bytes as the local copy of the
 * address the server gave them, which the tiles of Ui then draw (local(), no download).
 */
package systems.belvivio.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

object ConclaveLogo {
    /** Side of the uploaded square, in px. */
    const val SIZE = 512

    /** The image at [uri], cut square on its centre and scaled to [SIZE], as JPEG bytes and their type; null when unreadable. */
    fun prepare(context: Context, uri: Uri): Pair<ByteArray, String>? {
        val picked = runCatching {
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        }.getOrNull() ?: return null
        val side = minOf(picked.width, picked.height)
        val square = Bitmap.createBitmap(picked, (picked.width - side) / 2, (picked.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(square, minOf(SIZE, side), minOf(SIZE, side), true)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray() to "image/jpeg"
    }

    /** Keeps [bytes] as the picture at [url] on the server at [baseUrl]. */
    fun remember(context: Context, baseUrl: String, url: String, bytes: ByteArray) {
        val dir = File(File(context.filesDir, DIR), hash(baseUrl)).apply { mkdirs() }
        File(dir, hash(url)).writeBytes(bytes)
    }

    /** The remembered picture at [url], if any. */
    fun local(context: Context, url: String?): Bitmap? {
        if (url == null) return null
        val name = hash(url)
        val file = File(context.filesDir, DIR).listFiles()?.map { File(it, name) }?.firstOrNull { it.isFile } ?: return null
        return BitmapFactory.decodeFile(file.path)
    }

    private const val DIR = "logos"

    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(12).joinToString("") { "%02x".format(it) }
}
