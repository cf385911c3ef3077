/*
 * Renders a recovery kit page as a one-page PDF and hands it to the Android print framework. The
 * static print entry asks PrintManager to start a job with A4 monochrome defaults, backed by a new
 * adapter instance. The framework first calls onLayout, which only records the chosen attributes
 * and reports one page. Later it calls onWrite, which needs those attributes to build a
 * PrintedPdfDocument. It draws the title, facts, optional QR bitmap, code, boxed warning and
 * grouped lists from top to bottom, then streams the result to the descriptor it was given.
 */
package systems.belvivio.app.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.print.pdf.PrintedPdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.FileOutputStream
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.RecoveryKit

/**
 * Envoie la page à l'imprimante système. TOUT est dessiné dans onWrite,
 * jamais dans onLayout : onLayout ne fait que garder les attributs.
 */
class RecoveryKitPdf(
    private val context: Context,
    private val page: RecoveryKit.Page,
    private val qr: Bitmap?,
) : PrintDocumentAdapter() {

    companion object {
        /**
         * Document name reported to the framework in onLayout, separate from the job name used in
         * print.
         */
        const val FILE = "conclave-kit-de-recuperation.pdf"

        /** Ouvre le panneau d'impression du système, en A4 monochrome. */
        fun print(context: Context, page: RecoveryKit.Page, qr: Bitmap?) {
            val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
            // These attributes are only the initial selection; the user can still change size or
            // colour in the dialog, which triggers onLayout again.
            manager.print(
                RecoveryKit.NAME,
                RecoveryKitPdf(context, page, qr),
                PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build(),
            )
        }
    }

    /** onLayout garde les attributs ; onWrite produit le document. */
    private var attributes: PrintAttributes? = null

    /**
     * The framework may call this several times before any write, each time the user changes
     * options.
     */
    override fun onLayout(
        old: PrintAttributes?,
        new: PrintAttributes,
        cancel: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancel.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // Kept for onWrite, which cannot size the PDF page without it; the most recent layout
        // wins.
        attributes = new
        // Reporting new != old says the content changed only when the attributes differ, so an
        // identical relayout does not force a rewrite. The page count is fixed at one because draw
        // never starts a second page.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(FILE)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build(),
            new != old,
        )
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancel: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        // A write with no prior layout has no page size, so the job fails rather than assuming A4.
        val attributes = attributes ?: run {
            callback.onWriteFailed(L.t(R.string.recovery_kit_pdf_format_page_inconnu))
            return
        }
        // PrintedPdfDocument takes its page size in points from the media size in the attributes;
        // A4 gives about 595 by 842.
        val document = PrintedPdfDocument(context, attributes)
        try {
            // Index 0 is the only page, so the requested ranges are not consulted and ALL_PAGES is
            // reported at the end.
            val pdfPage = document.startPage(0)
            draw(pdfPage.canvas, pdfPage.info.pageWidth, pdfPage.info.pageHeight)
            document.finishPage(pdfPage)
            // Cancellation is checked after drawing but before any bytes go to the destination, so
            // a cancelled job writes nothing.
            if (cancel.isCanceled) {
                callback.onWriteCancelled()
                return
            }
            // Écrit le PDF vers la destination fournie par le service d'impression.
            FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        } catch (e: Exception) {
            // Any exception from drawing or writing becomes a write failure; the message passed on
            // may be null.
            callback.onWriteFailed(e.message)
        } finally {
            // Runs on every path, including cancel and failure, so the document is always closed.
            document.close()
        }
    }

    /**
     * Lays content out from the top with a running y cursor. margin and inner are vars because the
     * warning block indents them for a while, and the nested text helper reads their current
     * values.
     */
    private fun draw(c: Canvas, width: Int, height: Int) {
        var margin = 48f
        // This is the wrapping width; on a 595-point page it is 595 - 96 = 499.
        var inner = (width - 2 * margin).toInt()
        var y = margin

        // Dessine du texte (plusieurs lignes s'il le faut), et en avance y.
        fun text(text: String, size: Float, bold: Boolean = false, mono: Boolean = false, gap: Float = 6f) {
            val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                textSize = size
                typeface = when {
                    mono -> Typeface.MONOSPACE
                    bold -> Typeface.DEFAULT_BOLD
                    else -> Typeface.DEFAULT
                }
            }
            // Wrapping to inner breaks a long code or fact onto several lines instead of running
            // past the right edge.
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, inner)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .build()
            // A layout draws at the origin, so the canvas is shifted to (margin, y) and then
            // restored so that later drawing is not offset.
            c.save(); c.translate(margin, y); layout.draw(c); c.restore()
            // y moves by the full wrapped height plus the gap; for example, a layout 24 high with
            // gap 2 moves y by 26.
            y += layout.height + gap
        }

        text(page.title, 22f, bold = true, gap = 10f)
        page.facts.forEach { text(it, 10f, gap = 2f) }
        y += 14f

        qr?.let {
            // The bitmap is scaled into a fixed 190-point square whatever its own size; the null
            // source rect takes the whole bitmap.
            val size = 190
            c.drawBitmap(
                it, null,
                Rect(margin.toInt(), y.toInt(), margin.toInt() + size, y.toInt() + size), null,
            )
            y += size + 14f
        }

        text(L.t(R.string.recovery_kit_pdf_code_secours), 10f, bold = true, gap = 2f)
        text(page.code, 13f, mono = true, gap = 14f)

        // L'avertissement, en retrait et dans un cadre.
        if (page.warning.isNotEmpty()) {
            // The frame top is taken before the 10-point padding, so the box encloses that space
            // above the heading.
            val top = y
            y += 10f
            val inset = 12f
            // Indent by 12 and narrow by 24 so the text keeps 12 clear on both sides inside the
            // frame. Both values are restored straight after, so the rectangle uses the outer
            // margin and the full width.
            margin += inset
            inner -= 24
            text("Attention", 13f, bold = true, gap = 4f)
            page.warning.forEach { text(it, 11f, gap = 3f) }
            margin -= inset
            inner += 24
            y += 7f
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 1.5f
            }
            // Drawn after the text because the bottom edge is known only once the wrapped warning
            // lines have moved y.
            c.drawRect(margin, top, margin + inner, y, paint)
            y += 16f
        }

        // Groups are drawn in order. The page-end test runs after each whole group and stops
        // before the next group once y passes height minus margin.
        for ((title, items) in page.groups) {
            text(title, 11f, bold = true, gap = 3f)
            items.forEach { text("•  $it", 10f, gap = 2f) }
            y += 8f
            // S'arrête avant de déborder de la page.
            if (y > height - margin) return
        }
    }
}
