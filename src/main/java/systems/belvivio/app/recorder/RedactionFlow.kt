/*
 * Reads and rewrites the redactions and corrections of a recording whose transcript may be sealed
 * to a set of readers' public keys. Each write follows the same path: fetch the server's view,
 * take the vault's private key, open the sealed passes and the fiche, change them locally, reseal
 * them for the readers resolved from the view, then PUT the result. The public writers (apply,
 * correct, stripThemes) wrap one attempt in silently, so a result meaning our own key was dropped
 * leads to a key republication and one retry. The @Volatile last* fields report side results of
 * the most recent call and are overwritten by the next one, so callers read them right after the
 * call. carryNames reuses correct, and handOver hands the work to HandOverPlan through an object
 * implementing its Port.
 */
package systems.belvivio.app.recorder

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.MemberKey
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.ConclaveKeySync
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.audio.SealedText
import systems.belvivio.app.audio.TextKeys
import systems.belvivio.app.audio.ThemeAccessSync
import systems.belvivio.app.notes.CoffreLexique
import systems.belvivio.app.notes.CoffreLexiqueFlow
import systems.belvivio.app.partage.HandOverPlan
import systems.belvivio.app.partage.SealedOpen
import systems.belvivio.app.recordings.SealedFollow
import systems.belvivio.app.recordings.SealedThemesOut
import systems.belvivio.app.ui.ErrorText
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.app.voix.VoicePrints
import systems.belvivio.app.voix.VoiceTurns
import systems.belvivio.audio.AudioEnvelope

/**
 * Masquer / corriger du texte scellé : on déchiffre avec la clé privée du
 * coffre, on modifie localement, et on rescelle pour chaque lecteur.
 *
 * [view] pour l'état, [apply] pour écrire.
 */
class RedactionFlow(context: Context) {
    /**
     * The application context is kept rather than the Context passed in, so every helper built
     * here shares it.
     */
    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)

    /**
     * Every Outcome built in this class carries exactly one non-null member: a parsed view, or a
     * readable error.
     */
    data class Outcome(val view: Redactions.View?, val error: String?)

    /** Nombre de lecteurs écartés à la dernière correction enregistrée. */
    @Volatile var lastDropped = 0
        /**
         * Set to 0 at the start of each correction attempt, and to the number of dropped readers
         * only once the sealed-passes PUT answers 200.
         */
        private set

    /**
     * Remplacements suivis à la dernière correction, et leur nombre dans la
     * fiche rescellée.
     */
    @Volatile var lastReplaced: Pair<List<FollowReplace.Pair>, Int>? = null
        /**
         * Cleared at the start of each correction attempt and set only when FollowReplace found
         * pairs; after a 200 its pairs are also handed to SealedFollow.remember.
         */
        private set

    /** Items de la proposition qui ne s'appliquaient plus à la version courante. */
    @Volatile var lastMoved: List<Correct.Item> = emptyList()
        /**
         * Filled from Correct.current whenever a proposal is given, even when every item moved and
         * ALL_MOVED is returned.
         */
        private set

    /** Noms nouvellement appris à la dernière correction. */
    @Volatile var lastLearned: List<String> = emptyList()
        /**
         * Set only when follow names exist and at least one replacement landed in the fiche;
         * emptied again when the server answers that it learned 0 names.
         */
        private set

    /** Transitions journalisées pour la dernière correction. */
    @Volatile var lastTransitions: List<CorrectionLog.Entry> = emptyList()
        /**
         * A failure inside CorrectionLog leaves this empty instead of aborting the correction.
         */
        private set

    /** Code HTTP de la dernière requête (-1 si aucune). */
    @Volatile var lastCode = -1
        /**
         * view writes it on every GET; correctOnce puts it back to -1 after its view, so on that
         * path it holds only the final PUT's code.
         */
        private set

    /**
     * A new ServerApi is built for every request, reading the base URL and device token at that
     * moment.
     */
    private fun api() = ServerApi(settings.baseUrl, settings.deviceToken)

    /**
     * The id is URL-encoded as UTF-8, so characters such as a slash or a space stay inside one
     * path segment.
     */
    private fun path(id: String) =
        "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/redactions"

    /**
     * GETs the redaction view; a non-200 code or a missing body gives the server's readable error,
     * and any parse failure gives the generic unreadable-response text.
     */
    fun view(id: String): Outcome {
        val raw = api().call("GET", path(id))
        lastCode = raw.code
        val body = raw.body
        if (raw.code != 200 || body == null) return Outcome(null, readable(raw))
        return try {
            Outcome(Redactions.parseView(body), null)
        } catch (_: Throwable) {
            Outcome(null, L.t(R.string.gestion_activity_reponse_illisible))
        }
    }

    /** Exécute [run] ; si [isLost] juge la réponse perdue, republie les clés et retente une fois. */
    private fun <T> silently(isLost: (T) -> Boolean, run: () -> T): T =
        KeyWords.repairOnce(run, isLost, { TextKeys(app).republish() == MemberKey.OnConclave.Held })

    /**
     * Applique [ranges] ; si notre propre clé a été écartée, republie les clés
     * et retente une fois.
     */
    fun apply(id: String, ranges: List<Redactions.Range>): Outcome =
        silently<Outcome>({ it.error == GoneReaders.OWN_KEY_GONE }) {
            applyOnce(id, ranges)
        }

    private fun applyOnce(id: String, ranges: List<Redactions.Range>): Outcome {
        // A fresh view is fetched on every attempt, so the retry after republishing the keys works
        // from the current reader list.
        val outcome = view(id)
        val v = outcome.view ?: return Outcome(null, outcome.error)
        var dropped = emptySet<String>()
        val envelope = if (v.sealed) {
            // Readers the view lists as unknown; they are passed unchanged to Redactions.dropped
            // and reseal.
            val held = v.unknownReaders.toSet()
            // Without a private key nothing is fetched and the caller gets KeyWords.RESTORE.
            val priv = vault.privateKey()
                ?: return Outcome(null, KeyWords.RESTORE)
            try {
                // Resolves every reader to a public key first, so one unreadable, inconsistent or
                // changed key stops the write before any pass is opened.
                val (publics, error) = publics(v)
                if (publics == null) return Outcome(null, error)
                // Segments en clair de chaque membre, puis chaque passe ouverte.
                val plainSegments = LinkedHashMap<String, JsonArray>()
                // Each member's private box is opened; a missing or non-array "segments" field
                // still gives that member an entry, an empty array.
                for ((member, box) in v.private) {
                    val plain = SealedText.plain(box, priv)
                    plainSegments[member] = JsonParser.parseString(String(plain, Charsets.UTF_8))
                        .asJsonObject.get("segments")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
                }
                val sealedByPass = LinkedHashMap<String, Redactions.Opened>()
                // Every pass listed in the view is fetched and opened; the first missing body or
                // missing "sealed" object ends the whole apply with that response's error.
                for (pass in v.passes) {
                    val passRaw = api().fetchTranscriptRaw(id, pass)
                    val body = passRaw.body ?: return Outcome(null, readable(passRaw))
                    val box = JsonParser.parseString(body).asJsonObject
                        .getAsJsonObject("sealed") ?: return Outcome(null, readable(passRaw))
                    val plain = SealedText.plain(box, priv)
                    // The kids of the box are kept with the opened JSON, so the reseal can target
                    // the readers the pass had.
                    sealedByPass[pass] = Redactions.Opened(
                        JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject,
                        Redactions.kids(box),
                    )
                }
                // La fiche ne s'ouvre que si la saisie ajoute des plages.
                val added = Redactions.added(v.ranges, ranges)
                // The fiche is fetched and opened only when the new ranges add to the existing
                // ones and the view says a fiche exists; otherwise it stays null.
                val ficheOpened = if (added && v.fiche) {
                    val ficheRaw = api().fetchTranscriptRaw(id, "fiche")
                    val raw = ficheRaw.body
                        ?: return Outcome(null, readable(ficheRaw))
                    val box = JsonParser.parseString(raw).asJsonObject
                        .getAsJsonObject("sealed")
                        ?: return Outcome(null, readable(ficheRaw))
                    val plain = SealedText.plain(box, priv)
                    Redactions.Opened(
                        JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject,
                        Redactions.kids(box),
                    )
                } else null
                // The dropped readers are computed across every opened pass and the fiche before
                // anything is sealed.
                dropped = Redactions.dropped(
                    sealedByPass.values, ficheOpened, publics, held,
                )
                // If our own kid would be dropped, nothing is written; apply's retry predicate
                // matches this exact error and republishes the keys before trying once more.
                if (ownKid() in dropped) {
                    return Outcome(null, GoneReaders.OWN_KEY_GONE)
                }
                // The returned envelope is what the PUT below sends.
                Redactions.reseal(
                    id, ranges, sealedByPass, plainSegments, publics,
                    v.authorKeys, ficheOpened, added, held,
                )
            } catch (e: Exception) {
                // Any failure while opening or sealing becomes one readable message; the finally
                // block still runs.
                return Outcome(null, ErrorText.exception(e, L.t(R.string.redaction_flow_sceller_nouveau_texte), L.t(R.string.update_prompt_telephone)))
            } finally {
                // The private key bytes are zeroed whether sealing succeeded, returned early or
                // threw.
                priv.fill(0)
            }
        } else {
            // Texte non scellé : on envoie les plages telles quelles.
            Redactions.body(ranges)
        }
        val put = api().call("PUT", path(id), envelope.toString())
        val body = put.body
        if (put.code == 200 && body != null) {
            // The dropped-readers notice is given only after a 200; for unsealed text the dropped
            // set stays empty.
            GoneReaders.say(app, "redaction", id, dropped, 2500L)
            return try {
                Outcome(Redactions.parseView(body), null)
            } catch (_: Throwable) {
                Outcome(null, L.t(R.string.gestion_activity_reponse_illisible))
            }
        }
        return Outcome(null, readable(put))
    }

    /** Le kid de notre propre clé publique, ou null. */
    internal fun ownKid(): String? = runCatching {
        // Any failure decoding or hashing the stored public key gives null, and a null kid never
        // matches an entry in a dropped set, so no own-key refusal follows from it.
        vault.ownerPublic?.let {
            AudioEnvelope.kid(AudioEnvelope.unb64u(it))
        }
    }.getOrNull()

    /** Lecteurs → clés publiques, ou une erreur lisible. */
    private fun publics(v: Redactions.View):
        Pair<Map<String, Pair<String, ByteArray>>?, String?> = publics(v.readers)

    /** Lecteurs → clés publiques, ou une erreur lisible. */
    internal fun publics(readers: List<Redactions.Reader>):
        Pair<Map<String, Pair<String, ByteArray>>?, String?> {
        // Our own stored public key, compared with each reader's key so our own entry skips
        // pinning.
        val own = vault.ownerPublic
        val out = LinkedHashMap<String, Pair<String, ByteArray>>()
        // Readers are checked in order and the first failure discards the whole map.
        for (r in readers) {
            val raw = runCatching {
                AudioEnvelope.unb64u(r.public)
            }.getOrNull()
            // A reader key must decode to exactly 32 bytes; anything else, including a decode
            // error, stops here.
            if (raw == null || raw.size != 32) {
                return Pair(null, L.t(R.string.redaction_flow_cle_lecteur_illisible))
            }
            // The kid is recomputed from the decoded bytes and must equal the kid the server sent
            // with it.
            if (AudioEnvelope.kid(raw) != r.kid) {
                // The caller sees the generic TRY_LATER while the specific reason goes to
                // KeyWords.detail through also.
                return Pair(null, KeyWords.TRY_LATER
                    .also { KeyWords.detail(L.t(R.string.redaction_flow_cle_lecteur_incoherente)) })
            }
            // Non-device readers other than ourselves are pinned per member under "membre-" plus
            // the member; a CHANGED decision blocks the write. Device readers and our own key are
            // not pinned.
            if (!r.device && r.public != own &&
                vault.observe("membre-${r.member}", r.public)
                == KeyPinning.Decision.CHANGED
            ) {
                return Pair(null, L.t(R.string.redaction_flow_cle_dun_lecteur_change_rien))
            }
            // Entries are keyed by kid, so a repeated kid overwrites the earlier one and keeps the
            // later reader's name.
            out[r.kid] = Pair(r.name, raw)
        }
        return Pair(out, null)
    }

    // ── Correction sémantique : ajouts, mots, titre, résumé ─────────────────

    /** Un champ texte de l'objet, ou null s'il manque ou n'est pas primitif. */
    private fun piece(o: JsonObject, name: String): String? =
        o[name]?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Corrige la passe [mode] et/ou la fiche. Rend un message lisible, ou null
     * si enregistré. Appels réseau : à appeler hors du fil d'affichage. Si notre
     * propre clé a été écartée, republie les clés et retente une fois.
     */
    fun correct(
        id: String,
        mode: String,
        change: String,
        ops: List<JsonObject>,
        shownSha: String? = null,
        correctionId: String? = null,
        proposal: List<Correct.Item>? = null,
    seenTitle: String? = null,
    carried: Boolean = false,
    fromProposal: Boolean = false,
    documents: Boolean = false,
    rebase: Boolean = false,
    ): String? = silently<String?>({ it == GoneReaders.OWN_KEY_GONE }) {
        // Each run of the block starts at attempt 0, including the retry after republication; only
        // TitleWrite's retry below raises the attempt.
        correctOnce(
            id, mode, change, ops, shownSha, correctionId, proposal,
            seenTitle, attempt = 0,
            carried = carried, fromProposal = fromProposal,
            documents = documents, rebase = rebase,
        )
    }

    private fun correctOnce(
        id: String,
        mode: String,
        change: String,
        ops: List<JsonObject>,
        shownSha: String?,
        correctionId: String?,
        proposal: List<Correct.Item>?,
        seenTitle: String?,
        attempt: Int,
        carried: Boolean = false,
        fromProposal: Boolean = false,
        documents: Boolean = false,
        rebase: Boolean = false,
    ): String? {
        // Side results are cleared first, so an early return never leaves values from an earlier
        // correction.
        lastMoved = emptyList()
        lastReplaced = null
        lastLearned = emptyList()
        lastTransitions = emptyList()
        lastCode = -1
        // Saisie qui ne touche que la fiche : la passe source n'est pas réécrite.
        val ficheOnly = proposal == null && ops.isNotEmpty() &&
            ops.all { it["op"]?.asString in SealedCorrection.FICHE_OPS }
        // With no ops and no proposal items there is nothing to write: null, which callers read as
        // saved, is returned without any request.
        if (ops.isEmpty() && proposal.isNullOrEmpty()) return null
        val outcome = view(id)
        val v = outcome.view ?: return outcome.error
        // view set lastCode; it goes back to -1 so a failure before the PUT leaves -1.
        lastCode = -1
        val priv = vault.privateKey()
            ?: return KeyWords.RESTORE
        // Filled by readers() for every box resealed; a set, so a reader dropped from both the
        // pass and the fiche counts once.
        val dropped = HashSet<String>()
        lastDropped = 0
        val payload = try {
            val (publics, error) = publics(v)
            if (publics == null) return error
            var sourceEnvelope: JsonObject? = null
            val held = v.unknownReaders.toSet()
            // L'objet scellé d'une passe ; retient l'enveloppe de la passe source.
            fun sealedOf(pass: String): JsonObject? {
                // A missing body gives null, while a parse error throws and is caught below;
                // fetching the source pass also records its envelope for VoicePrints.open.
                val envelope = api().fetchTranscriptRaw(id, pass).body
                    ?.let { JsonParser.parseString(it).asJsonObject } ?: return null
                if (pass == mode) sourceEnvelope = envelope
                return envelope.getAsJsonObject("sealed")
            }
            // The source pass must still exist, otherwise the version is reported as gone.
            val sourceBox = sealedOf(mode)
                ?: return L.t(R.string.redaction_flow_cette_version_nest_plus_sur)
            val sourceBefore = SealedText.plain(sourceBox, priv)
            val sourceSha = SealedText.sha256(sourceBefore)
            // STALE only when the caller gave the hash it displayed and the current source
            // differs, e.g. shown hash A while another save made it B; a fiche-only change skips
            // the check because the source pass is not rewritten.
            if (!ficheOnly && shownSha != null && sourceSha != shownSha) {
                return SealedCorrection.STALE
            }
            val plain = JsonParser.parseString(String(sourceBefore, Charsets.UTF_8)).asJsonObject
            // Les opérations à écrire : la saisie, ou les items de la proposition
            // encore applicables à la version courante.
            val list: List<JsonObject> =
                if (proposal == null) ops
                else {
                    // Proposal items are split into those still matching the current lines and
                    // those that moved.
                    val (kept, moved) = Correct.current(proposal, Correct.lines(plain))
                    lastMoved = moved
                    if (kept.isEmpty()) {
                        return Correct.ALL_MOVED
                    }
                    SealedCorrection.opsOf(kept)
                }
            // title, summary and replace ops change the fiche, so its opening must succeed.
            val touchesFiche = list.any {
                it["op"]?.asString in setOf("title", "summary", "replace")
            }
            // La fiche est ouverte si la correction la touche ; sinon son
            // ouverture peut échouer sans bloquer.
            val ficheBox = if (!touchesFiche && ficheOnly) null else sealedOf("fiche")
            // When the fiche is touched, a failure to open it throws and aborts; otherwise it
            // gives null and the correction goes on without the fiche.
            val ficheBefore = when {
                ficheBox == null -> null
                touchesFiche -> SealedText.plain(ficheBox, priv)
                else -> runCatching {
                    SealedText.plain(ficheBox, priv)
                }.getOrNull()
            }
            val fichePlain = ficheBefore?.let {
                JsonParser.parseString(String(it, Charsets.UTF_8)).asJsonObject
            }
            // A fiche-only change has nowhere to go without an opened fiche.
            if (ficheOnly && fichePlain == null) {
                return L.t(R.string.redaction_flow_fiche_cet_enregistrement_nest_pas)
            }
            // Un titre déjà en place ne se réécrit pas.
            if (ficheOnly && fichePlain != null) {
                // Only the last title op counts.
                val name = list.lastOrNull { it["op"]?.asString == "title" }
                if (name != null) {
                    val text = name["title"]?.asString ?: ""
                    val current = fichePlain["title"]?.takeIf { it.isJsonPrimitive }?.asString
                    // AlreadyThere returns null, reported as saved, without writing anything.
                    when (TitleWrite.plan(seenTitle, text, current)) {
                        TitleWrite.Plan.AlreadyThere -> return null
                        TitleWrite.Plan.Write -> {}
                    }
                }
            }
            // The timestamp is UTC ISO-8601 at whole seconds, so the offset prints as Z.
            val result = SealedCorrection.apply(
                plain, fichePlain, list,
                OffsetDateTime.now(ZoneOffset.UTC).withNano(0).toString(),
                mode,
                v.merges,
            )
            val passes = JsonObject()
            val shas = JsonObject()
            // The corrected pass is written unless only the fiche changes; its base hash is that
            // of the source plaintext it came from.
            if (!ficheOnly) {
                // Sealed for the readers of the source box, through readers(), which records drops
                // and may throw.
                passes.add(
                    "corrected",
                    SealedCorrection.seal(
                        SealedCorrection.withoutThemes(result.transcript, "corrected"),
                        readers(dropped, publics, held, sourceBox),
                        id,
                        "corrected",
                    ),
                )
                shas.addProperty("corrected", sourceSha)
            }
            // Termes suivis : les remplacements se reportent aussi dans le
            // titre et le résumé de la fiche rescellée.
            val follow = if (!ficheOnly && fichePlain != null) runCatching {
                // Fiche-only changes, a missing fiche or a classification failure all leave follow
                // null.
                FollowReplace.classify(plain, result.transcript)
            }.getOrNull() else null
            val pairs = follow?.pairs
            var fiche = result.fiche
            var replaced = 0
            if (pairs != null) {
                val texts = listOf(piece(fiche, "title"), piece(fiche, "summary"))
                // Counts how many follow replacements occur in the fiche's title and summary; at 0
                // the fiche is left as the correction produced it.
                replaced = FollowReplace.count(pairs, texts)
                if (replaced > 0) {
                    // A deep copy keeps result.fiche unchanged while its title and summary are
                    // rewritten.
                    fiche = fiche.deepCopy()
                    for (k in listOf("title", "summary")) {
                        piece(fiche, k)?.let {
                            fiche.addProperty(k, FollowReplace.apply(it, pairs))
                        }
                    }
                }
            }
            // The fiche is resealed only if it was opened and its title, summary or a followed
            // replacement changed.
            if (ficheBox != null && ficheBefore != null &&
                (result.counts.title || result.counts.summary || replaced > 0)
            ) {
                passes.add(
                    "fiche",
                    SealedCorrection.seal(
                        SealedCorrection.withoutThemes(fiche, "fiche"),
                        readers(dropped, publics, held, ficheBox),
                        id,
                        "fiche",
                    ),
                )
                shas.addProperty("fiche", SealedText.sha256(ficheBefore))
            }
            // Neither the corrected pass nor the fiche changed, so nothing is sent.
            if (passes.size() == 0) {
                return L.t(R.string.redaction_flow_rien_corriger_dans_cette_version)
            }
            // Suivi dans les docs joints : rien pour une fiche seule, le choix
            // de l'appelant si des remplacements sont suivis, sinon selon ce que
            // la correction touche (oui en cas de doute).
            val follow2: Boolean? = if (ficheOnly) null
                else if (pairs != null) documents else {
                    // If diffing or the touch check fails, the documents are followed anyway.
                    runCatching {
                        val dif = FollowTouches.diff(
                            plain, result.transcript,
                        )
                        FollowTouches.touches(
                            dif.lines, result.counts.voices + dif.moved,
                            listOf(
                                fichePlain?.let { piece(it, "title") },
                                fichePlain?.let { piece(it, "summary") },
                            ),
                        )
                    }.getOrDefault(true)
                }
            if (pairs != null) {
                lastReplaced = Pair(pairs, replaced)
            }
            // The transition log compares the plaintext before and after for the ops written.
            lastTransitions = runCatching {
                CorrectionLog.transitions(
                    plain, result.transcript, list,
                    id, Instant.now().toString(),
                )
            }.getOrDefault(emptyList())
            // Une correction portée ne ressort pas en noms de profil.
            val profileNames = if (carried) emptyMap()
                else SealedCorrection.profileNames(
                    SealedCorrection.namesIn(list), v.consented,
                )
            // Une correction portée, ou rattachée à [correctionId], n'apprend rien.
            val memoryOn = v.learnNames &&
                correctionId == null && !carried
            // Name memory needs the view's learnNames flag and neither a correctionId nor a
            // carried correction.
            val refs = if (memoryOn) SealedCorrection.memoryNames(
                plain,
                list,
            ) else emptyList()
            val replacements = if (refs.isNotEmpty()) SealedCorrection.memoryReplacements(
                plain,
                list,
            ) else emptyList()
            // Follow names are learned only when memory is on and follow was classified.
            val learned = if (memoryOn && follow != null)
                SealedFollow.learnedFrom(follow)
            else Pair(emptyList<String>(), emptyList())
            val (followNames, followPairs) = learned
            val seen = HashSet<String>()
            // Names are de-duplicated ignoring case, keeping the first spelling, and capped at 12;
            // refs ["Anne"] with followNames ["anne", "Marc"] give ["Anne", "Marc"].
            val memoryNames = (refs + followNames)
                .filter { seen.add(it.lowercase()) }
                .take(12)
            // A replacement pair stays only if its meaning is, with exact case, one of the kept
            // names; duplicates are removed and at most 12 remain.
            val memoryPairs = (replacements + followPairs).distinct()
                .filter { (_, means) -> means in memoryNames }.take(12)
            // The learned-names notice needs at least one replacement actually placed in the
            // fiche.
            if (followNames.isNotEmpty() && replaced > 0) {
                lastLearned = SealedFollow.fresh(app, followNames)
            }
            // The sealed-passes payload: resealed passes, change kind, base hashes and counts,
            // with every optional section omitted when empty.
            JsonObject().apply {
                add("passes", passes)
                addProperty("change", change)
                add("base_sha256", shas)
                add("counts", result.counts.json())
                if (result.counts.merges.isNotEmpty()) {
                    add("merges", JsonObject().apply {
                        for ((name, into) in result.counts.merges) addProperty(name, into)
                    })
                }
                if (profileNames.isNotEmpty()) {
                    add("profile_names", JsonObject().apply {
                        for ((uuid, name) in profileNames) addProperty(uuid, name)
                    })
                }
                // Voice prints come from the source envelope recorded by sealedOf; a null result
                // leaves the field out.
                if (profileNames.isNotEmpty()) {
                    val prints = VoicePrints.profilePrints(
                        VoicePrints.open(sourceEnvelope, priv),
                        profileNames.keys,
                    )
                    if (prints != null) add("profile_prints", prints)
                }
                // Each profile's turns come from the corrected transcript; profiles with no turns
                // are left out, though the object is always sent.
                if (profileNames.isNotEmpty()) {
                    // Tours de parole par profil.
                    val turns = JsonObject()
                    for (uuid in profileNames.keys) {
                        val voiceTurns = VoiceTurns.of(result.transcript, uuid)
                        if (voiceTurns.size() > 0) turns.add(uuid, voiceTurns)
                    }
                    add("profile_turns", turns)
                }
                if (memoryNames.isNotEmpty()) {
                    add("memory_names", JsonArray().apply {
                        for (name in memoryNames) add(name)
                    })
                }
                if (memoryPairs.isNotEmpty()) {
                    add("memory_replacements", JsonArray().apply {
                        for ((from, means) in memoryPairs) {
                            add(JsonObject().apply {
                                addProperty("as", from)
                                addProperty("means", means)
                            })
                        }
                    })
                }
                // Voice guesses and hints that the ops dismissed, each sent only when non-empty.
                val dismissed = SealedCorrection.dismissedVoices(list)
                    .takeIf { it.isNotEmpty() }
                if (dismissed != null) add("dismissed_guesses", JsonArray().apply {
                    for (uuid in dismissed) add(uuid)
                })
                val dismissedHints = SealedCorrection.dismissedHintVoices(list)
                    .takeIf { it.isNotEmpty() }
                if (dismissedHints != null) add("dismissed_hints", JsonArray().apply {
                    for (uuid in dismissedHints) add(uuid)
                })
                if (correctionId != null) addProperty("correction_id", correctionId)
                if (follow2 != null) addProperty("follow", follow2)
                if (replaced > 0) addProperty("replaced", replaced)
                if (fromProposal) addProperty("from_proposal", true)
                if (rebase) addProperty("rebase", true)
            }
        } catch (_: SealedCorrection.ReaderGone) {
            // No reader was left for a box.
            return SealedCorrection.READER_GONE
        } catch (_: GoneReaders.OwnKeyGone) {
            // Our own key would have been dropped; correct's retry predicate matches this value.
            return GoneReaders.OWN_KEY_GONE
        } catch (e: Exception) {
            return ErrorText.exception(e, L.t(R.string.redaction_flow_sceller_nouveau_texte), L.t(R.string.update_prompt_telephone))
        } finally {
            // The private key bytes are zeroed on every exit from the sealing block.
            priv.fill(0)
        }
        val passesPath = "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/sealed-passes"
        var put = api().call("PUT", passesPath, payload.toString())
        // If the server refuses the prints as mismatched or malformed, the same payload is sent
        // once more without them and that second response replaces the first.
        if (payload.has("profile_prints")) {
            val outcome = VoicePrints.outcome(
                put.code, put.errorBody ?: put.body,
            )
            if (outcome == VoicePrints.Outcome.MISMATCH ||
                outcome == VoicePrints.Outcome.FORMAT) {
                // Empreintes refusées : on renvoie sans elles.
                payload.remove("profile_prints")
                put = api().call("PUT", passesPath, payload.toString())
            }
        }
        lastCode = put.code
        return if (put.code == 200) {
            // lastDropped is set only on success.
            lastDropped = dropped.size
            // Followed replacements are remembered for this recording only after a 200.
            lastReplaced?.let { SealedFollow.remember(app, id, it.first) }
            // Le serveur dit combien de noms il a retenus : 0 annule l'annonce.
            runCatching {
                // An unreadable answer or a missing "learned" field leaves lastLearned as it was.
                JsonParser.parseString(put.body).asJsonObject
                    .get("learned")?.asInt
            }.getOrNull()?.let { if (it == 0) lastLearned = emptyList() }
            null
        } else if (TitleWrite.retry(put.code, ficheOnly, attempt)) {
            // TitleWrite.retry decides from the code, fiche-only flag and attempt whether to
            // rerun; the rerun refetches and reopens everything with attempt plus one.
            correctOnce(id, mode, change, ops, shownSha, correctionId,
                proposal, seenTitle, attempt + 1,
                carried, fromProposal, documents, rebase,
            )
        } else {
            // A 400 after readers were dropped is reported as READER_GONE rather than the server's
            // text.
            if (dropped.isNotEmpty() && put.code == 400) SealedCorrection.READER_GONE
            else readable(put)
        }
    }

    /**
     * Lecteurs à qui resceller [box] ; les lecteurs écartés s'ajoutent à
     * [dropped]. Lève [GoneReaders.OwnKeyGone] si notre clé en fait partie,
     * [SealedCorrection.ReaderGone] si aucun lecteur ne reste.
     */
    private fun readers(
        dropped: HashSet<String>,
        publics: Map<String, Pair<String, ByteArray>>,
        held: Set<String>,
        box: JsonObject,
    ): List<Pair<String, ByteArray>> {
        // The readers a box is sealed to are identified by its kids.
        val ids = Redactions.kids(box)
        dropped.addAll(SealedCorrection.droppedOf(ids, publics, held))
        // Dropped readers are recorded before the own-key check, so the set also reflects the box
        // that caused the refusal.
        if (ownKid() in dropped) throw GoneReaders.OwnKeyGone()
        // Null from readersOf means no reader is left to seal to.
        return SealedCorrection.readersOf(ids, publics, held)
            ?: throw SealedCorrection.ReaderGone()
    }

    // ── Thèmes et report des noms ───────────────────────────────────────────

    /** Issue de [carryNames]. */
    enum class Carry { NOTHING, CARRIED, LATER }

    /** Issue du retrait des thèmes (voir [stripThemes]). */
    enum class ThemesOut { DONE, LATER, REFUSED }

    /**
     * REFUSED covers both our key being dropped and no reader being left; this flag lets
     * stripThemes' retry predicate act only on the first.
     */
    @Volatile private var lastStripOwnKey = false

    /**
     * Retire les thèmes des passes scellées et les rescelle pour les mêmes
     * lecteurs. Si notre propre clé a été écartée, republie les clés et
     * retente une fois.
     */
    fun stripThemes(id: String): ThemesOut =
        silently<ThemesOut>({ it == ThemesOut.REFUSED && lastStripOwnKey }) {
            // The flag is reset inside each attempt, so the predicate sees only the last attempt's
            // cause.
            stripThemesOnce(id)
        }

    private fun stripThemesOnce(id: String): ThemesOut {
        lastStripOwnKey = false
        val v = view(id).view
            ?: return ThemesOut.LATER
        // Unsealed recordings or recordings without a fiche have nothing to strip.
        if (!v.sealed || !v.fiche) return ThemesOut.DONE
        val priv = vault.privateKey()
            ?: return ThemesOut.LATER
        val out = JsonObject()
        val shas = JsonObject()
        var consented = emptyList<String>()
        try {
            // Any reader key problem postpones, without a message.
            val publics = publics(v).first
                ?: return ThemesOut.LATER
            val held = v.unknownReaders.toSet()
            // Keyed by pass: bet holds the sealed box, younds its plaintext bytes, reset the
            // parsed plaintext.
            val bet = HashMap<String, JsonObject>()
            val younds = HashMap<String, ByteArray>()
            val reset = LinkedHashMap<String, JsonObject>()
            // A pass answering 404 is skipped; any other missing body or sealed object postpones
            // the whole strip.
            for (pass in SealedThemesOut.objects(v.passes)) {
                val raw = api().fetchTranscriptRaw(id, pass)
                if (raw.code == 404) continue
                val obj = JsonParser.parseString(raw.body ?: return ThemesOut.LATER)
                    .asJsonObject.getAsJsonObject("sealed")
                    ?: return ThemesOut.LATER
                val before = SealedText.plain(obj, priv)
                bet[pass] = obj
                younds[pass] = before
                reset[pass] = JsonParser.parseString(String(before, Charsets.UTF_8)).asJsonObject
            }
            // Only passes whose themes must go are returned; none means done with nothing written.
            val themes = SealedCorrection.themesOut(reset)
            if (themes.isEmpty()) return ThemesOut.DONE
            // The consented theme list is read before the rewrite and kept for the access step.
            consented = SealedCorrection.themesIn(reset)
            for ((pass, reset) in themes) {
                val kids = Redactions.kids(bet.getValue(pass))
                // Our own key being dropped refuses the strip and sets the flag for the retry.
                if (ownKid() in SealedCorrection.droppedOf(kids, publics, held)) {
                    lastStripOwnKey = true
                    return ThemesOut.REFUSED
                }
                val readers = SealedCorrection.readersOf(kids, publics, held)
                    ?: return ThemesOut.REFUSED
                // Each rewritten pass is resealed to the same readers and sent with the hash of
                // its plaintext before.
                out.add(pass, SealedCorrection.seal(reset, readers, id, pass))
                shas.addProperty(pass, SealedText.sha256(younds.getValue(pass)))
            }
        } catch (e: Exception) {
            // Only the exception's class name is logged.
            AppLog.append("thèmes scellés : pas retirés (${e.javaClass.simpleName})")
            return ThemesOut.LATER
        } finally {
            priv.fill(0)
        }
        // Les accès aux thèmes gardés sont posés avant la réécriture.
        val access = ThemeAccessSync(app)
        // Access to kept themes must be settled first; if that has to wait, nothing is rewritten.
        if (access.keepSealedThemes(id, consented) ==
            ThemeAccessSync.Keep.LATER) return ThemesOut.LATER
        val payload = JsonObject().apply {
            add("passes", out)
            addProperty("change", "themes")
            add("base_sha256", shas)
        }
        val raw = api().call(
            "PUT",
            "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/sealed-passes",
            payload.toString(),
        )
        // The PUT's code and error body are mapped to DONE, LATER or REFUSED, and the result is
        // logged with the object count.
        val deno = SealedThemesOut.outcome(raw.code, raw.errorBody ?: raw.body)
        AppLog.append(
            "thèmes scellés : ${out.size()} objet(s), " +
                "${deno.name.lowercase()} (${raw.code})",
        )
        return deno
    }

    // ── Report des noms de la passe rapide ──────────────────────────────────

    /**
     * Reporte les noms de la passe rapide sur la passe [mode] (voir [Carry]).
     */
    fun carryNames(id: String, mode: String): Carry {
        // Without the private key the carry waits.
        val priv = vault.privateKey() ?: return Carry.LATER
        val plan = try {
            // No fast pass means nothing to carry; a missing target pass means later.
            val fast = carryOpened(id, priv, "fast") ?: return Carry.NOTHING
            val slow = carryOpened(id, priv, mode) ?: return Carry.LATER
            // The plan compares both transcripts and, when present, their voice prints.
            CarryNames.plan(fast.first, slow.first, fast.second, slow.second)
        } catch (e: Exception) {
            AppLog.append("noms de la rapide : pas ouverts (${e.javaClass.simpleName})")
            return Carry.LATER
        } finally {
            priv.fill(0)
        }
        // An empty plan writes nothing.
        if (plan.isEmpty()) return Carry.NOTHING
        // Correction portée : ni noms de profil ni mémoire de noms.
        return if (correct(id, mode, "voice", listOf(SealedCorrection.rename(plan)), carried = true) == null) {
            AppLog.append("noms de la rapide : ${plan.size} reportés")
            Carry.CARRIED
        } else {
            AppLog.append("noms de la rapide : ${plan.size} pas reportés")
            Carry.LATER
        }
    }

    /**
     * Le transcript d'une passe scellée ouvert (`null` si la passe manque ou
     * n'est pas scellée), avec les empreintes de ses voix.
     */
    private fun carryOpened(
        id: String,
        priv: ByteArray,
        pass: String,
    ): Pair<JsonObject, Map<String, FloatArray>?>? {
        // Only a 404 means the pass is absent; other errors fall through to the body check.
        val raw = api().fetchTranscriptRaw(id, pass)
        if (raw.code == 404) return null
        // A missing body throws, which carryNames catches and reports as LATER.
        val envelope = JsonParser.parseString(raw.body ?: error("pass")).asJsonObject
        // An envelope without a sealed object is treated as unsealed and gives null.
        val sealed = envelope.getAsJsonObject("sealed") ?: return null
        val transcript = JsonParser.parseString(
            String(SealedText.plain(sealed, priv), Charsets.UTF_8),
        ).asJsonObject
        // Prints are null when the envelope holds no openable voice box.
        val box = VoicePrints.open(envelope, priv)
        val prints = box?.voices?.mapValues { VoicePrints.floats(it.value.print) }
        return Pair(transcript, prints)
    }

    /** La proposition de correction, ouverte si elle est scellée. */
    fun proposal(id: String): String? {
        // A request error gives null; an unsealed proposal is returned as raw text.
        val raw = api().call("GET", Correct.path(id))
        if (raw.error != null) return null
        // Without a private key the raw body is returned unopened.
        val priv = vault.privateKey() ?: return raw.body
        try {
            // When openProposal gives null the raw body is returned instead.
            return SealedCorrection.openProposal(raw.body, priv) ?: raw.body
        } finally {
            priv.fill(0)
        }
    }

    // ── Conclave : le passe-plat de la boîte ─────────────────────────────────

    fun handOverStep(
        id: String,
        mode: String,
        shownSha: String?,
        task: String,
        confirmedOnly: Boolean = false,
    ): HandOverPlan.Given = HandOverPlan.run(port(id), mode, shownSha, task, confirmedOnly)

    /** Texte remis, ou le motif d'échec. */
    fun handOver(
        id: String,
        mode: String,
        shownSha: String?,
        task: String,
        confirmedOnly: Boolean = false,
    ): Pair<JsonObject?, String?> =
        when (val got = handOverStep(id, mode, shownSha, task, confirmedOnly)) {
            is HandOverPlan.Given.Text -> Pair(got.text, null)
            is HandOverPlan.Given.Failed -> Pair(null, got.why)
        }

    /**
     * Adapter giving HandOverPlan the view, vault, passes, keys and log for this recording id.
     */
    private fun port(id: String) = object : HandOverPlan.Port {
        override fun view(): Pair<Redactions.View?, String?> {
            val got = this@RedactionFlow.view(id)
            return Pair(got.view, got.error)
        }
        override fun pinnedBox() = vault.pinned("rivoli")
        override fun confirmedBox() = vault.confirmed("rivoli")
        // Any failure fetching or pinning the served keys gives null.
        override fun refreshBox() = runCatching {
            val keys = IntranetUploader(
                settings.baseUrl, settings.deviceToken,
                "0.1.480",
            ).servedKeys()
            vault.observe("rivoli", AudioKeyVault.boxKey(keys))
        }.getOrNull()
        override fun pass(mode: String) = api().fetchTranscriptRaw(id, mode)
        // The private key is handed to SealedOpen.Keys; it is not zeroed here.
        override fun keys() = SealedOpen.Keys(
            vault.privateKey(),
            vault.conclaveKids(),
            vault::conclaveKey,
        )
        // A failed fetch of our conclave key counts as false.
        override fun fetchConclaveKey() = runCatching {
            ConclaveKeySync(app).fetchOwn()
        }.getOrDefault(false)
        override fun vaultLexicon() =
            CoffreLexique.handed(
                CoffreLexiqueFlow(app).load().text,
            )
        override fun log(line: String) {
            AppLog.append(line)
        }
    }

    /** Titre et résumé de la proposition de suivi, ou null. */
    @Throws(UnsupportedEncodingException::class)
    fun followProposal(id: String): Pair<String?, String?>? {
        val raw = api().call(
            "GET", "/api/audio/recordings/${URLEncoder.encode(id, "UTF-8")}/follow/proposal",
        )
        // A missing body or a body without a "proposal" object gives null before the key is read.
        val box = raw.body?.let {
            runCatching {
                JsonParser.parseString(it).asJsonObject.getAsJsonObject("proposal")
            }.getOrNull()
        } ?: return null
        // Without a private key nothing can be opened, so null.
        val priv = vault.privateKey() ?: return null
        return try {
            val plain = SealedText.plain(box, priv)
            val o = JsonParser.parseString(String(plain, Charsets.UTF_8)).asJsonObject
            val text = Pair(followProposalText(o, "title"), followProposalText(o, "summary"))
            // Null when both title and summary are missing or blank.
            text.takeIf { it.first != null || it.second != null }
        } catch (_: Exception) {
            null
        } finally {
            priv.fill(0)
        }
    }

    /** Un champ texte non vide, sans espaces autour, ou null. */
    private fun followProposalText(o: JsonObject, name: String): String? =
        (o[name]?.takeIf { it.isJsonPrimitive }?.asString)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Prefers the server's error body, then the transport error, then the generic unreachable
     * text.
     */
    private fun readable(raw: ServerApi.Raw): String =
        raw.errorBody?.let { ErrorText.server(raw.code, it) }
            ?: raw.error
            ?: L.t(R.string.direct_mode_conclave_injoignable)
}
