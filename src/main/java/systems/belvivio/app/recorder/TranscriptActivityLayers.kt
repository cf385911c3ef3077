/*
 * The layers of the recording screen that go through the sealing flows (RedactionFlow and the
 * flows built on it): redactions, sensitive passages, segment tags and their library, comments,
 * sealed corrections, follow-up proposals, context re-transcription.
 */
package systems.belvivio.app.recorder

import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.reglages.TagsStore
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.ui.RunningLine

    /** Dessine la ligne d'étiquettes du segment [index] dans [layout]. */
    fun TranscriptActivity.Companion.renderTagsAction(
        firstMap: Map<*, *>, identityMap: IdentityHashMap<*, *>, segment: ServerApi.Segment,
        secondMap: Map<*, *>, activity: TranscriptActivity, transcript: ServerApi.Transcript,
        text: String, firstList: List<*>, thirdMap: Map<*, *>, layout: LinearLayout, index: Int,
        secondList: List<*>,
    ): Any? {
        val tags = SegmentTags.of(segment.start, segment.end, activity.annotations)
        layout.removeAllViews()
        tags.forEach { layout.addView(activity.tagPill(it, segment)) }
        layout.visibility = if (tags.isEmpty()) View.GONE else View.VISIBLE
        return Unit
    }


    /** Un appui long sur une étiquette la retire de la bibliothèque. */
    fun TranscriptActivity.Companion.onTagLongClick(
        activity: TranscriptActivity, tag: String, flag: Boolean, themeTags: SegmentTags.ThemeTags,
        catalogue: Catalogue, tagsFlow: SegmentTagsFlow, firstRef: Ref.ObjectRef<*>, chipGroup: ChipGroup,
        secondRef: Ref.ObjectRef<*>, view: View?,
    ): Boolean {
        activity.lifecycleScope.launch {
            val out = withContext(Dispatchers.IO) { forgetTag(tagsFlow, activity, tag, flag, themeTags) }
            out.library?.let { activity.tagLibrary = it; activity.drawTagScopes(chipGroup, themeTags.id, catalogue) }
                ?: Notice.failed(activity, out.error ?: L.t(R.string.direct_mode_conclave_injoignable))
        }
        return true
    }


    /** La ligne de saisie d'étiquette ajoutée sous le segment. */
    fun TranscriptActivity.Companion.onOfferReplaceLayout(
        layout: LinearLayout, activity: TranscriptActivity, chipGroup: ChipGroup, input: TextInputEditText,
        segment: ServerApi.Segment, range: Redactions.Range, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>,
        tagsFlow: SegmentTagsFlow, thirdRef: Ref.ObjectRef<*>, catalogue: Catalogue, row: LinearLayout,
    ): Any? {
        layout.addView(row)
        return Unit
    }


    /** Entrée dans le champ d'étiquette : pose l'étiquette tapée sur le passage. */
    fun TranscriptActivity.Companion.onOfferReplaceEditorAction(
        input: TextInputEditText, activity: TranscriptActivity, segment: ServerApi.Segment, range: Redactions.Range,
        firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>, tagsFlow: SegmentTagsFlow, thirdRef: Ref.ObjectRef<*>,
        chipGroup: ChipGroup, catalogue: Catalogue, view: TextView?, actionId: Int, event: KeyEvent?,
    ): Boolean {
        if (actionId != EditorInfo.IME_ACTION_DONE && event?.keyCode != KeyEvent.KEYCODE_ENTER) return false
        val tag = SegmentTags.label(input.text?.toString().orEmpty()) ?: return true
        input.setText("")
        activity.tagRange(tagsFlow, range, tag, true)
        return true
    }


    /** Montre la fenêtre de remplacement : le bouton lit les deux champs et lance l'aperçu. */
    fun TranscriptActivity.Companion.onDialogBodyShown(
        dialog: AlertDialog, firstInput: TextInputEditText, secondInput: TextInputEditText, stateRef: Ref.ObjectRef<*>,
        textView: TextView, runningLine: RunningLine, activity: TranscriptActivity, api: ServerApi, text: String,
        dialogInterface: android.content.DialogInterface?,
    ) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            val from = RenameEverywhere.clean(firstInput.text?.toString().orEmpty())
            val to = RenameEverywhere.clean(secondInput.text?.toString().orEmpty())
            RenameEverywhere.check(from, to)?.let { textView.text = it; return@setOnClickListener }
            dialog.dismiss()
            activity.replaceEverywhere(from, to)
        }
    }


    /** Action de l'offre : pose l'étiquette du passage. */
    fun TranscriptActivity.Companion.offerReplaceAction(
        layout: LinearLayout, activity: TranscriptActivity, segment: ServerApi.Segment, range: Redactions.Range,
        firstRef: Ref.ObjectRef<*>, catalogue: Catalogue, tagsFlow: SegmentTagsFlow, chipGroup: ChipGroup,
        secondRef: Ref.ObjectRef<*>,
    ): Any? {
        (firstRef.element as? String)?.let { activity.tagRange(tagsFlow, range, it, true) }
        return Unit
    }


/** Masque ([on]) ou rétablit les répliques [turn]. */
internal fun TranscriptActivity.redactTurn(turn: List<ServerApi.Segment>, on: Boolean) {
    val t = transcript ?: return
    turn.forEach { pendingRedactions[it.start] = on }
    redraw()
    val pairs = turn.map { s -> s to t.segments.getOrNull(t.segments.indexOf(s) + 1) }
    lifecycleScope.launch { applyRedaction(turn, on, RedactionFlow(this@redactTurn), pairs) }
}

// ── Commentaires et étiquettes ───────────────────────────────────────────

internal fun TranscriptActivity.rangeOf(seg: ServerApi.Segment): Redactions.Range {
    val t = transcript
    return Redactions.rangeOf(seg, t?.segments?.getOrNull(t.segments.indexOf(seg) + 1))
}

internal fun TranscriptActivity.askComment(seg: ServerApi.Segment) = askText(L.t(R.string.transcript_activity_commenter)) { typed ->
    val text = SegmentComments.text(typed) ?: return@askText
    val flow = SegmentCommentsFlow(this)
    lifecycleScope.launch {
        val out = withContext(Dispatchers.IO) { addCommentOut(flow, this@askComment, rangeOf(seg), text) }
        commentDone(out, L.t(R.string.transcript_activity_commentaire_pas_ajoute))
    }
}

/** Supprime un commentaire (hors du fil principal). */
internal fun TranscriptActivity.deleteComment(comment: SegmentComments.Comment) {
    lifecycleScope.launch { DeleteCommentJob(this@deleteComment, SegmentCommentsFlow(this@deleteComment), comment).run() }
}

internal suspend fun TranscriptActivity.deleteCommentOutcome(flow: SegmentCommentsFlow, comment: SegmentComments.Comment): SegmentCommentsFlow.Outcome =
    askDeleteComment(flow, this, comment)

/** Le résultat d'un ajout ou d'une suppression de commentaire : la liste relue, ou l'échec. */
internal fun TranscriptActivity.commentDone(outcome: SegmentCommentsFlow.Outcome, failed: String) {
    val v = outcome.view
    if (v == null) { Notice.failed(this, failed + (outcome.error?.let { " $it" } ?: "")); return }
    comments = v.comments
    redraw()
}

/** Le choix d'étiquette : celles de la bibliothèque (un appui long retire une des miennes), ou une nouvelle, gardée. */
internal fun TranscriptActivity.askTag(seg: ServerApi.Segment) {
    val flow = SegmentTagsFlow(this)
    val sheet = BottomSheetDialog(this)
    val chips = ChipGroup(this)
    val scopes = ChipGroup(this)
    val cat = TagsStore.cached(this) ?: Catalogue(emptyList(), emptyMap(), false, false, emptySet(), emptyList())
    var query = ""
    fun draw() {
        chips.removeAllViews()
        for (t in (tagLibrary?.all() ?: SegmentTags.DEFAULTS).filter { SegmentTags.shown(it).contains(query.trim(), true) }) chips.addView(Chip(this).apply {
            text = SegmentTags.shown(t)
            setOnClickListener { sheet.dismiss(); tagRange(flow, rangeOf(seg), t, true) }
            val mine = tagLibrary?.mine?.contains(t) == true
            val theme = tagLibrary?.themes?.firstOrNull { t in it.removable }
            if (mine || theme != null) setOnLongClickListener { lifecycleScope.launch { tagPickerLoad(flow, t, mine, theme, ::draw, scopes, "", cat) }; true }
        })
    }
    val field = EditText(this).apply {
        setSingleLine(); hint = L.t(R.string.transcript_tag_new); imeOptions = EditorInfo.IME_ACTION_DONE
        setOnEditorActionListener { _, _, _ ->
            SegmentTags.label(text.toString())?.let { tag ->
                tagRange(flow, rangeOf(seg), tag, true)
                lifecycleScope.launch { tagPickerAddNew(flow, tag, null, sheet, ::draw, scopes, "", cat) }
            }
            true
        }
    }
    field.addTextChangedListener(TagSearchWatcher { query = it; draw() })
    sheet.setContentView(LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16))
        addView(TextView(this@askTag).apply { text = L.t(R.string.transcript_activity_etiqueter); textSize = 18f })
        addView(field); addView(chips); addView(scopes)
    })
    sheet.show()
    draw()
    lifecycleScope.launch { tagPickerReload(flow, sheet, ::draw, scopes, "", cat) }
}

/** Pose ([on]) ou retire l'étiquette [tag] sur le passage [range]. */
internal fun TranscriptActivity.tagRange(flow: SegmentTagsFlow, range: Redactions.Range, tag: String, on: Boolean) {
    val next = if (on) SegmentTags.add(annotations, range, tag) else SegmentTags.remove(annotations, range, tag)
    // The passage's tags as they were: nothing to send.
    TranscriptActions.stageTags(SegmentTags.of(range.start, range.end, next), SegmentTags.of(range.start, range.end, annotations), false) ?: return
    annotations = next
    val layer = tagLayer()
    val now = System.currentTimeMillis()
    layer.add("tags", next, now, false)
    redraw()
    lifecycleScope.launch {
        val out = withContext(Dispatchers.IO) { applyTags(flow, this@tagRange, next) }
        out.view?.let { layer.markSent("tags", now); annotations = it.annotations; redraw() }
            ?: run { layer.refused("tags"); Notice.failed(this@tagRange, out.error ?: L.t(R.string.direct_mode_conclave_injoignable)) }
    }
}

/** Les étiquettes posées ici et pas encore vues du serveur, gardées dans les préférences. */
internal fun TranscriptActivity.tagLayer() = PersistedChanges<List<SegmentTags.Annotation>, List<SegmentTags.Annotation>>(
    TagLayerStore(getSharedPreferences("local_changes", android.content.Context.MODE_PRIVATE), this), SegmentTags.codec, SegmentTags::sameList,
    { _, pending -> pending },
)

/** Redessine les portées d'étiquettes du thème [scope] dans [group]. */
internal fun TranscriptActivity.drawTagScopes(group: ChipGroup, scope: String, catalogue: Catalogue) {
    group.removeAllViews()
    // Without a theme ("") the scopes would only draw the library again, inert.
    if (scope.isEmpty()) return
    val lib = tagLibrary ?: return
    for (t in lib.all()) group.addView(Chip(this).apply { text = SegmentTags.shown(t); isCheckable = true; isChecked = catalogue.tag(t)?.id == scope })
}

// ── Passages sensibles ───────────────────────────────────────────────────

/** Le passage vient d'être revu : la bannière de revue se met à jour. */
internal fun TranscriptActivity.sensitiveReviewed() {
    val open = sensitive?.passages?.count { !it.struck && !it.dismissed && it.id !in sensitiveHidden } ?: 0
    postStatus("sensitive", SensitivePassages.reviewPill(open))
}

/** Retire le passage sensible [p] du texte (ou le rétablit avec [undo]). */
internal fun TranscriptActivity.strikeSensitive(p: SensitivePassages.Passage, undo: Boolean) {
    val t = transcript ?: return
    val covered = t.segments.filter { SensitivePassages.covers(p, it.start, it.end ?: it.start) }
    covered.forEach { pendingRedactions[it.start] = !undo }
    redraw()
    lifecycleScope.launch { applyStrike(this@strikeSensitive, covered, undo, id, p) }
}

/** Garde le passage sensible [p] tel quel (ou annule ce choix avec [undo]). */
internal fun TranscriptActivity.keepSensitive(p: SensitivePassages.Passage, undo: Boolean) {
    if (undo) sensitiveHidden.remove(p.id) else sensitiveHidden.add(p.id)
    redraw()
    lifecycleScope.launch { KeepSensitiveDone(undo, this@keepSensitive, p, id).execute() }
}

internal fun TranscriptActivity.reviewSensitive() {
    val open = sensitive?.passages?.filter { !it.struck && !it.dismissed && it.id !in sensitiveHidden }.orEmpty()
    if (open.isEmpty()) { Notice.toast(this, L.t(R.string.transcript_activity_rien_revoir)); return }
    val p = open.first()
    val text = transcript?.segments?.filter { SensitivePassages.covers(p, it.start, it.end ?: it.start) }?.joinToString(" ") { it.text }
    AlertDialog.Builder(this).setTitle(p.kinds.joinToString { SensitivePassages.label(it) }).setMessage(text)
        .setPositiveButton(L.t(R.string.transcript_activity_retirer)) { _, _ -> strikeSensitive(p, false) }
        .setNegativeButton(L.t(R.string.transcript_activity_garder)) { _, _ -> keepSensitive(p, false) }.show()
}


internal fun TranscriptActivity.followProposal() {
    lifecycleScope.launch {
        val p = withContext(Dispatchers.IO) { if (sealed) rebaseSafely(applicationContext, id, currentMode); loadProposal(this@followProposal, applicationContext, id) }
        val rid = id
        AlertDialog.Builder(this@followProposal).setTitle(p?.first ?: L.t(R.string.transcript_activity_proposition_attente))
            .setMessage(p?.second)
            .setPositiveButton(L.t(R.string.transcript_activity_accepter)) { _, _ -> lifecycleScope.launch { applyProposalDecision(applicationContext, true, rid) } }
            .setNegativeButton(L.t(R.string.transcript_activity_refuser)) { _, _ -> lifecycleScope.launch { applyProposalDecision(applicationContext, false, rid) } }
            .show()
    }
}

internal fun TranscriptActivity.regenerate() {
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) { regenerateError(id, applicationContext, follows ?: FollowPrompt.State(0, "", "", emptyList(), emptyList(), false), recaps) }
        if (err != null) Notice.failed(this@regenerate, err) else { Notice.toast(this@regenerate, L.t(R.string.transcript_activity_mise_jour_en_cours)); refreshFollows() }
    }
}


// ── Retranscription avec contexte ────────────────────────────────────────

internal fun TranscriptActivity.askContext() = askText(ContextPass.ACTION, message = ContextPass.HELP, ok = ContextPass.ACTION) { typed ->
    val text = ContextPass.clean(typed)
    ContextPass.check(text)?.let { Notice.failed(this, it); return@askText }
    lifecycleScope.launch {
        val raw = withContext(Dispatchers.IO) {
            ServerApi(settings.baseUrl, settings.deviceToken)
                .call("POST", ContextPass.path(id), JsonObject().apply { addProperty("context", text) }.toString())
        }
        Notice.toast(this@askContext, ContextPass.message(raw.code, raw.error))
        // The names the context brings are offered for a lexicon.
        if (raw.error == null) LexiconSuggestSheet(this@askContext, ui, settings, id, ContextPass.answer(raw.body.orEmpty())).show()
        discoverModes()
    }
}


/** Applique des modifications sur un texte scellé : elles passent par la correction scellée. */
internal fun TranscriptActivity.sealedApply(
    change: String, ops: List<JsonObject>, local: List<LocalChanges.Change>, correctionId: String,
    proposal: List<Correct.Item>, seenTitle: String?, tries: Int, fromProposal: Boolean, settled: (String?) -> Unit,
) {
    val now = System.currentTimeMillis()
    local.forEach { persisted.add(it.key, it, now, false) }
    lifecycleScope.launch {
        val err = withContext(Dispatchers.IO) {
            runCatching { RedactionFlow(this@sealedApply).correct(id, currentMode, change, ops, null, correctionId, proposal, seenTitle, false, fromProposal) }
                .fold({ it }, { it.message ?: L.t(R.string.direct_mode_conclave_injoignable) })
        }
        if (err != null && tries < 3 && !SealedEdits.isRefusal(err)) {
            sealedApplyRetry(tries, this@sealedApply, change, ops, local, correctionId, proposal, seenTitle, fromProposal, settled)
            return@launch
        }
        local.forEach { if (err == null) persisted.markSent(it.key, now) else persisted.refused(it.key) }
        settled(err)
        if (err == null) load(currentMode, true) else redraw()
    }
}


/** Aperçu du remplacement partout : compte, après une courte pause, ce que le remplacement changerait. */
internal fun updateReplaceSheetPreview(
    previewJob: Ref.ObjectRef<Job?>, go: Button, src: TextInputEditText, dst: TextInputEditText, counts: TextView,
    line: RunningLine, activity: TranscriptActivity, api: ServerApi, rid: String,
) {
    previewJob.element?.cancel()
    val from = RenameEverywhere.clean(src.text?.toString().orEmpty())
    val to = RenameEverywhere.clean(dst.text?.toString().orEmpty())
    val problem = RenameEverywhere.check(from, to)
    go.isEnabled = problem == null
    if (problem != null) { counts.text = problem; return }
    previewJob.element = activity.lifecycleScope.launch {
        delay(400)
        val raw = withContext(Dispatchers.IO) { api.call("POST", RenameEverywhere.path(rid), RenameEverywhere.body(from, to, true)) }
        counts.text = raw.body?.let { RenameEverywhere.answer(it) }?.let { ReplaceOffer.question(ReplaceOffer.Span(from, to), it.counts) }
            ?: raw.error.orEmpty()
    }
}


/** Les couches lues avec la transcription : étiquettes, commentaires, passages sensibles. */
internal suspend fun TranscriptActivity.loadLayerViews() {
    val tags = withContext(Dispatchers.IO) { runCatching { SegmentTagsFlow(this@loadLayerViews).view(id) }.getOrNull() }
    tags?.view?.let { v -> val now = System.currentTimeMillis(); annotations = tagLayer().run { reconcile(v.annotations, now); apply(v.annotations, now) } }
    val notes = withContext(Dispatchers.IO) { runCatching { SegmentCommentsFlow(this@loadLayerViews).view(id) }.getOrNull() }
    notes?.view?.let { comments = it.comments }
    val passages = withContext(Dispatchers.IO) { SensitivePassagesLoader(this@loadLayerViews, id).load() }
    passages?.let { l -> sensitive = SensitivePassages.View(false, l.passages, emptySet(), null) }
}

/** Ce que les couches ajoutent au menu d'une ligne. */
internal fun TranscriptActivity.layerLineItems(seg: ServerApi.Segment): List<Pair<String, () -> Unit>> =
    listOf<Pair<String, () -> Unit>>(
        L.t(R.string.transcript_activity_commenter) to { askComment(seg) },
        L.t(R.string.transcript_activity_etiqueter) to { askTag(seg) },
    ) + if (readOnly) emptyList() else listOf<Pair<String, () -> Unit>>(
        L.t(if (seg.redacted) R.string.transcript_activity_retablir_replique else R.string.transcript_activity_masquer_replique) to {
            redactTurn(listOf(seg), !seg.redacted)
        },
    )

/** Ce que les couches ajoutent aux actions de l'écran. */
internal fun TranscriptActivity.layerActions(): List<Pair<String, () -> Unit>> {
    val items = mutableListOf<Pair<String, () -> Unit>>()
    if (contextAskable()) items += ContextPass.ACTION to { askContext() }
    if (sensitive?.passages?.isNotEmpty() == true) items += L.t(R.string.transcript_activity_passages_sensibles) to { reviewSensitive() }
    if (follows?.proposal != null) items += L.t(R.string.transcript_activity_proposition_attente) to { followProposal() }
    if (follows?.let { FollowPrompt.menu(it) } == true) items += L.t(R.string.transcript_activity_mettre_jour) to { regenerate() }
    return items
}
