/*
 * The transcript screen's documents, joined from the pieces of this package and of document/:
 * a document asked on a sealed recording goes out sealed for the Conclave's box; the documents area
 * (the slot's state, marks, first pages, Redo, all documents) with the asked documents kept across a
 * restart until the server lists them; opening with the fetch's own words, and sharing under the title.
 */
package systems.belvivio.app.recorder

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.Rescope
import systems.belvivio.app.document.DocumentNames
import systems.belvivio.app.document.RecapDocument
import systems.belvivio.app.document.RecapList
import systems.belvivio.app.ui.Notice
import systems.belvivio.audio.AudioEnvelope

/** Asks for [request]; when the Conclave refuses it for a sealed text (texte_chiffre), the readable
 *  text goes again sealed for the Conclave's box, with the plain title. */
internal suspend fun TranscriptActivity.askDocument(request: ServerApi.RecapRequest): ServerApi.RecapFetch {
    val named = title.text.toString()
    val opened = body
    return withContext(Dispatchers.IO) {
        val api = ServerApi(settings.baseUrl, settings.deviceToken)
        val got = api.requestRecap(id, request)
        val text = opened?.takeIf { got.sealedText }?.let { runCatching { Rescope.readable(JsonParser.parseString(it).asJsonObject.getAsJsonObject("transcript")) }.getOrNull() }
            ?: return@withContext got
        val box = runCatching { AudioKeyVault.boxKey(IntranetUploader(settings.baseUrl, settings.deviceToken, "").servedKeys()) }.getOrNull()
        val pinned = AudioKeyVault(applicationContext).pinned("rivoli") ?: box ?: return@withContext got
        val sealedText = runCatching {
            Rescope.sealForBox(text.toByteArray(), pinned, listOfNotNull(box).map { AudioEnvelope.kid(AudioEnvelope.unb64u(it)) }, "recap:$id")
        }.getOrElse { return@withContext got.copy(error = it.message ?: got.error) }
        api.requestSealedRecap(id, request, sealedText, named)
    }
}

/** What the documents area shows beside the list: a send under way and its format, the last refusal
 *  in plain words, and the watch that rereads the list while a document is being written. */
internal class DocumentsState {
    var sending = false
    var asked: String? = null
    var error: String? = null
    var watch: Job? = null
}

/** How often the list is read again while a document is being written. */
private const val DOC_POLL_MS = 3_000L

/** The server's list with the documents asked here that it does not list yet, shown as queued;
 *  [server] null (an answer without a list) keeps the list shown. */
internal fun TranscriptActivity.withAsked(server: List<ServerApi.Recap>?): List<ServerApi.Recap> {
    val layer = recapLayer(this, id)
    val now = System.currentTimeMillis()
    server?.let { layer.reconcile(it, now) }
    return RecapList.shown(layer.apply(server ?: recaps.filter { it.where != "local" || it.id != null }, now))
}

/** Keeps the request [r] as asked (it shows queued until the server lists it) and marks the send. */
internal fun TranscriptActivity.documentAsked(r: ServerApi.RecapRequest): RecapList.Asked {
    val a = RecapList.Asked(null, r.format, r.consigne)
    recapLayer(this, id).add(RecapList.key(a), a, System.currentTimeMillis(), false)
    documents.sending = true; documents.asked = r.format; documents.error = null
    recaps = withAsked(null)
    return a
}

/** The answer to a request: a refusal drops the asked row and is told in plain words. */
internal fun TranscriptActivity.documentAnswered(a: RecapList.Asked, got: ServerApi.RecapFetch) {
    documents.sending = false
    val layer = recapLayer(this, id)
    if (got.error != null) {
        layer.refused(RecapList.key(a))
        documents.error = got.error
        Notice.failed(this, TranscriptActions.recapFailed(DocumentFailure.explain(got.error)))
    } else layer.markSent(RecapList.key(a), layer.entries(System.currentTimeMillis()).firstOrNull { it.key == RecapList.key(a) }?.at ?: 0)
    recaps = withAsked(got.recaps)
}

/** The documents area: the slot's state, each document with its marks and its first page, Redo on an
 *  outdated one, all documents behind one button; the list is read again while one is being written. */
internal fun TranscriptActivity.drawDocuments(box: LinearLayout) {
    box.removeAllViews()
    val docs = RecapList.newestFirst(recaps)
    val busy = docs.any { it.busy }
    docs.firstOrNull()?.let { d ->
        val (label, tail) = RecordingLayout.recapEyebrow(RecapDocument.Format.of(d.format).label, d.provisional, d.outdated)
        box.addView(TextView(this).apply { text = label + tail.orEmpty(); textSize = 12f })
    }
    val slot = when (val s = DocumentSlot.of(recaps, documents.sending, documents.asked, documents.error)) {
        is DocumentSlot.State.Sending -> L.t(R.string.main_activity_envoi_conclave)
        is DocumentSlot.State.Failed -> DocumentFailure.explain(s.error, s.doc?.where)
        DocumentSlot.State.Empty -> RecordingLayout.GENERATE.takeIf { RecordingLayout.documentExpected(versions, sealed) && !readOnly }
        else -> null
    }
    slot?.let { box.addView(TextView(this).apply { text = it; setPadding(0, ui.dp(4), 0, ui.dp(4)) }) }
    for (d in docs) {
        box.addView(TextView(this).apply {
            text = listOfNotNull(d.title ?: RecapDocument.Format.of(d.format).label, RecapList.step(recaps, d, sealed),
                RecordingLayout.docPill(d.provisional, d.outdated)).joinToString(" · ")
            setPadding(0, ui.dp(4), 0, ui.dp(4))
            if (d.readable) setOnClickListener { openDocument(d) }
            else if (RecapList.toAsk(d, sealed)) setOnClickListener { request(ServerApi.RecapRequest(d.format!!, d.consigne)) }
        })
        if (d.readable) box.addView(firstPage(d))
        if (!readOnly && RecordingLayout.canRedo(d, recaps)) box.addView(Button(this).apply {
            text = L.t(R.string.transcript_documents_refaire)
            setOnClickListener { request(ServerApi.RecapRequest(d.format!!, d.consigne)) }
        })
    }
    if (docs.size > 1) box.addView(Button(this).apply {
        text = RecordingLayout.allDocumentsButton(docs.size)
        setOnClickListener {
            AlertDialog.Builder(this@drawDocuments).setTitle(RecordingLayout.allDocuments(docs.size))
                .setItems(docs.map { d -> listOfNotNull(d.title ?: RecapDocument.Format.of(d.format).label,
                    RecordingLayout.docMark(d.provisional, d.outdated, RecordingLayout.PROVISIONAL_TAIL)).joinToString(" · ") }.toTypedArray()) { _, i ->
                    if (docs[i].readable) openDocument(docs[i])
                }.show()
        }
    })
    box.setPadding(0, 0, 0, ui.dp(RecordingLayout.bottomDp(busy, 0f)))
    if (busy && documents.watch?.isActive != true) documents.watch = lifecycleScope.launch {
        while (recaps.any { it.busy } && !isDestroyed) { delay(DOC_POLL_MS); loadRecaps() }
    }
}

/** A readable document's first page, in a frame a page high until it is drawn. */
private fun TranscriptActivity.firstPage(d: ServerApi.Recap): View {
    val iv = ImageView(this).apply { adjustViewBounds = true; contentDescription = d.title }
    val frame = MaterialCardView(this).apply { minimumHeight = pageHeightForFrame(); addView(iv) }
    val expected = Thumbnails.expectedWidth(frame.width, resources.displayMetrics.widthPixels, ui.dp(32))
    val docs = recaps
    lifecycleScope.launch {
        val file = withContext(Dispatchers.IO) { runCatching { RecapDocument.cachedDoc(applicationContext, id, d, docs) }.getOrNull() } ?: return@launch
        val key = Thumbnails.key(file)
        val kept = Thumbnails.get(key)?.takeIf { Thumbnails.sharpFor(it.width, expected) }
        if (kept != null) { frame.minimumHeight = 0; iv.setImageBitmap(kept) } else loadThumbnail(frame, expected, key, iv, file)
    }
    frame.setOnClickListener { openDocument(d) }
    return frame
}

/** The PDF of [d], kept in the cache; null after telling why it could not be had: the owner must open
 *  it first, or the fetch's own error. */
internal suspend fun TranscriptActivity.documentFile(d: ServerApi.Recap): File? {
    val docs = recaps
    val file = withContext(Dispatchers.IO) { runCatching { RecapDocument.cachedDoc(applicationContext, id, d, docs) }.getOrNull() }
    if (file != null) return file
    val got = withContext(Dispatchers.IO) {
        runCatching { ServerApi(settings.baseUrl, settings.deviceToken).fetchRecapPdf(id, d.id ?: RecapList.legacyHolder(docs) ?: "") { AudioKeyVault(applicationContext).privateKey() } }
            .getOrElse { ServerApi.RecapFetch(error = it.message) }
    }
    Notice.failed(this, DocWords.notOpened(got, readOnly) ?: L.t(R.string.document_activity_document_illisible))
    return null
}

/** A copy of the cached [file] named after the document's title and kind, for sharing. */
internal fun namedCopy(file: File, d: ServerApi.Recap): File {
    val name = DocumentNames.fileName(d.title ?: RecapDocument.Format.of(d.format).label, DocumentNames.kindOf(d.format))
    return File(file.parentFile, "shared/$name").also { it.parentFile?.mkdirs(); file.copyTo(it, overwrite = true) }
}
