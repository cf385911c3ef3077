/*
 * Serves files like FileProvider, but also offers a PNG of a PDF's first page. query builds a
 * one-row cursor over the requested columns. getStreamTypes advertises image/png alongside
 * application/pdf. openTypedAssetFile answers image requests with a thumbnail rendered once and
 * cached, and hands every other request to FileProvider unchanged.
 */
package systems.belvivio.app.document

import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.File
import kotlin.io.use

/**
 * `FileProvider` qui propose, pour un PDF, une vignette PNG de la première page.
 */
class PreviewFileProvider : FileProvider() {

    override fun query(
        uri: Uri, projection: Array<out String>?,
        selection: String?, selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val type = super.getType(uri)
        // Without a projection, Columns.DEFAULT is used, and Columns.base(wanted) sets what
        // FileProvider is asked for.
        val wanted = projection ?: Columns.DEFAULT
        val from = super.query(uri, Columns.base(wanted), selection, selectionArgs, sortOrder)
        from.use { source ->
            // Sans ligne source, le curseur rendu reste vide.
            val cursor = MatrixCursor(wanted, 1)
            if (!source.moveToFirst()) return cursor

            // A non-null value from Columns.extra takes precedence over the source, and a column
            // the source lacks becomes null.
            val row = wanted.map { column ->
                Columns.extra(column, type) ?: source.getColumnIndex(column).takeIf { it >= 0 }?.let { index ->
                    // Les entiers restent des Long, le reste se lit en chaîne.
                    if (source.getType(index) == Cursor.FIELD_TYPE_INTEGER) source.getLong(index) else source.getString(index)
                }
            }
            cursor.addRow(row)
            return cursor
        }
    }

    override fun getStreamTypes(uri: Uri, mimeTypeFilter: String): Array<String>? {
        val type = super.getType(uri)
        return when {
            type == "application/pdf" && ClipMatches.image(mimeTypeFilter) -> arrayOf("image/png")
            type == "application/pdf" && mimeTypeFilter == "*/*" -> arrayOf(type, "image/png")
            type != null && ClipMatches.matches(type, mimeTypeFilter) -> arrayOf(type)
            else -> null
        }
    }

    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? {
        val type = super.getType(uri)
        if (type != "application/pdf" || !ClipMatches.image(mimeTypeFilter)) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts)
        }
        val size = opts?.getParcelable<Point>("android.content.extra.SIZE")
        // The longer requested side sets the edge, so 300×200 gives 300; with no size or zero
        // sides, the edge is 512.
        val edge = maxOf(size?.x ?: 0, size?.y ?: 0).takeIf { it > 0 } ?: 512
        val png = thumbnail(uri, edge) ?: return null
        return AssetFileDescriptor(
            ParcelFileDescriptor.open(png, ParcelFileDescriptor.MODE_READ_ONLY),
            0, png.length(),
        )
    }

    /**
     * Vignette de la première page, mise en cache ; null si elle ne peut pas être produite.
     */
    private fun thumbnail(uri: Uri, edge: Int): File? = runCatching {
        // This return and the page-count one make thumbnail itself return null, not just the
        // lambda.
        val dir = File(context?.cacheDir ?: return null, "apercus").apply { mkdirs() }
        val file = File(dir, "${uri.lastPathSegment.hashCode()}-$edge.png")
        // A file already cached for this segment hash and edge is reused without rendering.
        if (file.isFile) return@runCatching file
        openFile(uri, "")?.use { pfd ->
            PdfRenderer(pfd).use { document ->
                if (document.pageCount == 0) return null
                document.openPage(0).use { page ->
                    val scale = edge.toFloat() / maxOf(page.width, page.height)
                    val bitmap = Bitmap.createBitmap(
                        (page.width * scale).toInt().coerceAtLeast(1),
                        (page.height * scale).toInt().coerceAtLeast(1),
                        Bitmap.Config.ARGB_8888,
                    )
                    // A new ARGB_8888 bitmap is transparent, so it is filled white before the page
                    // is drawn.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    bitmap.recycle()
                }
            }
        }
        // Exceptions become null through getOrNull, and the file is returned only if it exists.
        file.takeIf { it.isFile }
    }.getOrNull()
}
