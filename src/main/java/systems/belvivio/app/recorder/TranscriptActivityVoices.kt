/*
 * The voice edits of the recording screen as the voice helpers plan them: "It's me" (the name kept
 * from the own-voice offer), a name another voice already has (merge with it, or "Name (2)"), a
 * merge confirmed from its plan (lines that move, the name taken), and a split previewed from its
 * plan (from here, or this line only; the whole voice is refused).
 */
package systems.belvivio.app.recorder

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.ui.Notice
import systems.belvivio.app.voix.OwnVoiceOffer
import systems.belvivio.app.voix.OwnVoiceSheet

private fun TranscriptActivity.changes() = LocalChanges.view(persisted.entries(System.currentTimeMillis()).map { it.change })

/** « C'est moi » au menu d'une voix, si l'on a un nom qui ne la désigne pas déjà. */
internal fun TranscriptActivity.itsMeItems(key: String, name: String): List<Pair<String, () -> Unit>> {
    val me = OwnVoiceOffer.cachedName(this)?.takeIf { OwnVoiceOffer.offersItsMe(it, name) } ?: return emptyList()
    return listOf(OwnVoiceOffer.ITS_ME to {
        nameVoice(key, me, false)
        OwnVoiceSheet.askAfterItsMe(this, settings, id, key)
    })
}

/** Nomme la voix [key] ; un nom qu'une autre voix porte déjà propose la fusion ou « Nom (2) ». */
internal fun TranscriptActivity.nameVoice(key: String, name: String, learn: Boolean, current: String? = null) {
    val t = transcript ?: return
    val v = changes()
    val other = Voices.sameName(name, key, t.segments, v.speakers, v.merges)
    val rename = { to: String ->
        renameSpeaker(key, to, false)
        if (learn && current != null) learnCorrections(CorrectionLog.voiceEntries(mapOf(current to to), id, java.time.Instant.now().toString()))
    }
    if (other == null) return rename(name)
    val numbered = Voices.numbered(name, Voices.choices(t.segments, v.edits, v.speakers, v.merges).map { it.name })
    val items = listOf(L.t(R.string.voices_fusionner_avec, other.name) to { confirmMerge(key, other.key) }, numbered to { rename(numbered) })
    AlertDialog.Builder(this).setTitle(L.t(R.string.voices_nom_deja_pris, name))
        .setItems(items.map { it.first }.toTypedArray()) { _, i -> items[i].second() }
        .setNegativeButton(android.R.string.cancel, null).show()
}

/** La fusion de [from] dans [into] se confirme d'après son plan : lignes déplacées, nom repris. */
internal fun TranscriptActivity.confirmMerge(from: String, into: String) {
    val t = transcript ?: return
    val v = changes()
    val plan = Voices.mergePlan(from, into, t.segments, v.edits, v.speakers, v.merges)
    val said = L.plural(R.plurals.voices_lignes_rejoignent, plan.lines, plan.lines, plan.name) +
        if (plan.takesName) " " + L.t(R.string.voices_prend_le_nom, plan.name) else ""
    AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_activity_fusionner_voix)).setMessage(said)
        .setPositiveButton(L.t(R.string.main_activity_fusionner)) { _, _ -> merge(from, into) }
        .setNegativeButton(android.R.string.cancel, null).show()
}

/** La ligne [seg] (et la suite de la réplique, ou elle seule) passe à la voix [into], d'après le plan montré. */
internal fun TranscriptActivity.planSplit(seg: ServerApi.Segment, into: String) {
    val t = transcript ?: return
    val v = changes()
    fun plan(single: Boolean) = Voices.splitPlan(seg, t.segments, v.edits, v.merges, v.splits, single)?.copy(into = into)
    val all = plan(false) ?: run { Notice.failed(this, L.t(R.string.voices_toute_la_voix)); return }
    val one = plan(true)
    val dialog = AlertDialog.Builder(this).setTitle(L.t(R.string.transcript_activity_autre_voix))
        .setMessage(L.plural(R.plurals.voices_lignes_rejoignent, all.lines.size, all.lines.size, into))
        .setPositiveButton(L.t(R.string.voices_depuis_ici)) { _, _ -> stageSplit(all) }
        .setNegativeButton(android.R.string.cancel, null)
    if (one != null && all.lines.size > 1) dialog.setNeutralButton(L.t(R.string.voices_cette_ligne)) { _, _ -> stageSplit(one) }
    dialog.show()
}

private fun TranscriptActivity.stageSplit(split: Voices.Split) {
    val now = System.currentTimeMillis()
    val change = LocalChanges.Change.Split(split)
    persisted.add(change.key, change, now, false)
    redraw()
    lifecycleScope.launch {
        val (err, _) = withContext(Dispatchers.IO) {
            ServerApi(settings.baseUrl, settings.deviceToken).splitSpeaker(id, split.line, split.from, split.into, split.until)
        }
        settle(change.key, now, err)
    }
}
