/*
 * Turns edits of sensitive themes into sealed server writes and returns either the updated
 * catalogue or an error message. create, rename and recognition seal the label to self() only, add
 * a recognition seal when the box key is available, and call ReglagesApi. thenWrap then runs
 * wrapMissing, which uses this device's private key to add label wraps for the other readers.
 * maintain chains rekey and wrapMissing for background upkeep. The companion's TRIED and REKEYED
 * sets are shared by every instance and keep each attempt to once per process. install gives
 * SensitiveThemes its key suppliers.
 */
package systems.belvivio.app.reglages

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap
import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.audio.AudioKeyVault
import systems.belvivio.app.audio.KeyPinning
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.recordings.TagChoices
import systems.belvivio.audio.AudioEnvelope

/**
 * Writes for sensitive themes: the label is sealed to this device's own key,
 * the recognition blob to the pinned "rivoli" box while that key is pinned,
 * and missing label wraps are added for the members' pinned keys.
 */
class ThemeSealing(context: Context) {

    private val app = context.applicationContext
    private val vault = AudioKeyVault(app)
    private val settings = AppSettings(app)
    /**
     * Builds a new client on each call, so baseUrl and deviceToken are read at that moment.
     */
    private fun members() = MembresApi(ServerApi(settings.baseUrl, settings.deviceToken))

    /** The members' keys as readers, plus this device's own key, or a reason.
     *  A member whose pinned key changed is left out. */
    private fun readers(): Pair<List<SensitiveThemes.Reader>?, String?> {
        // Without this device's public key there is nothing to seal to, so the call fails with
        // NO_KEY before any network request.
        val me = vault.ownerPublic ?: return null to NO_KEY
        // A null value means the members' keys could not be fetched, and the caller gets a retry
        // message.
        val keys = members().keys().value
            ?: return null to L.t(R.string.theme_sealing_cles_membres_indisponibles_reessayez)
        val list = keys.mapNotNull { cle ->
            val pub = runCatching { AudioEnvelope.unb64u(cle.public) }.getOrNull()
            // Keys that fail to decode or are not 32 bytes long are dropped silently.
            if (pub == null || pub.size != 32) return@mapNotNull null
            // Own-key detection compares the encoded strings, not the decoded bytes.
            val mine = cle.public == me
            // Only other members' keys are checked against their pins, stored under "membre-" plus
            // the member id.
            val pin = if (mine) null else vault.observe("membre-" + cle.member, cle.public)
            // Any pin decision other than CHANGED keeps the reader, and this device's own key is
            // always kept.
            if (mine || pin != KeyPinning.Decision.CHANGED)
                SensitiveThemes.Reader(cle.member, cle.name, pub) else null
        }.toMutableList()
        val meBytes = AudioEnvelope.unb64u(me)
        // Adds this device's own key as reader "moi" with an empty member id when the server's
        // list does not contain it.
        if (list.none { it.public.contentEquals(meBytes) })
            list += SensitiveThemes.Reader("", "moi", meBytes)
        return list to null
    }

    /** The (name, key) pairs a label is sealed to. */
    private fun recipients(readers: List<SensitiveThemes.Reader>) =
        readers.map { it.name to it.public }

    fun create(api: ReglagesApi, cat: Catalogue, typed: String): ReglagesApi.Result<Catalogue> {
        val (parent, leaf) = ThemeTree.split(typed)
        // The duplicate check compares TagChoices.key of the new leaf against every tag in the
        // catalogue, whatever its parent.
        if (cat.tags.any { TagChoices.key(it.label) == TagChoices.key(leaf) })
            return ReglagesApi.Result(null, L.t(R.string.theme_sealing_ce_theme_existe_deja))
        // The parent is resolved before the key check, so an unknown parent is reported even on a
        // device that has no key.
        val (parentId, perr) = parentOf(cat, parent)
        if (perr != null) return ReglagesApi.Result(null, perr)
        val (readers, err) = self()
        if (readers == null) return ReglagesApi.Result(null, err)
        // The id is made here so the seals can be bound to it through labelRef and recognitionRef
        // before the server sees it.
        val id = SensitiveThemes.newId()
        // A new theme starts with an empty recognition.
        val score = Recognition("", emptyList(), emptyList(), emptyList(), 1, null, emptyList())
        // When the box key is not pinned, the recognition argument is null and the theme is
        // created with a sealed label only.
        return api.createSensitiveTag(
            id,
            SensitiveThemes.seal(
                SensitiveThemes.labelPayload(leaf, score),
                recipients(readers), SensitiveThemes.labelRef(id),
            ),
            box()?.let { b ->
                SensitiveThemes.seal(
                    SensitiveThemes.recognitionPayload(leaf, score),
                    listOf("boite" to b), SensitiveThemes.recognitionRef(id),
                )
            },
            parentId,
        ).thenWrap(api, id)
    }

    fun rename(api: ReglagesApi, cat: Catalogue, t: Tag, typed: String): ReglagesApi.Result<Catalogue> {
        val st = t.sensitive ?: return ReglagesApi.Result(null, NOT_OPENED)
        if (!st.opened) return ReglagesApi.Result(null, NOT_OPENED)
        val (parent, leaf) = ThemeTree.split(typed)
        val move = JsonObject()
        // A null parent leaves the move object empty, so the theme stays where it is. An empty
        // parent string makes parentOf return a null id, and the move then sets "parent" to JSON
        // null.
        if (parent != null) {
            val (parentId, perr) = parentOf(cat, parent)
            if (perr != null) return ReglagesApi.Result(null, perr)
            if (parentId == null) move.add("parent", JsonNull.INSTANCE) else move.addProperty("parent", parentId)
        }
        val (readers, err) = self()
        if (readers == null) return ReglagesApi.Result(null, err)
        // The score rides unchanged; an unknown recognition stays unknown.
        val score = if (st.recognitionKnown) t.recognition else null
        return api.resealTag(
            t.id,
            SensitiveThemes.seal(
                SensitiveThemes.labelPayload(leaf, score, st.payload),
                recipients(readers), SensitiveThemes.labelRef(t.id),
            ),
            if (st.classified && score != null) box()?.let { b ->
                SensitiveThemes.seal(
                    SensitiveThemes.recognitionPayload(leaf, score),
                    listOf("boite" to b), SensitiveThemes.recognitionRef(t.id),
                )
            } else null,
            move,
        ).thenWrap(api, t.id)
    }

    /** Reseals a theme with a new recognition and publishes its devices.
     *  Fails while the "rivoli" box key is not pinned. */
    fun recognition(api: ReglagesApi, t: Tag, r: Recognition): ReglagesApi.Result<Catalogue> {
        val st = t.sensitive ?: return ReglagesApi.Result(null, NOT_OPENED)
        if (!st.opened) return ReglagesApi.Result(null, NOT_OPENED)
        // Unlike create and rename, this call fails when the box key is missing, because the
        // recognition is the whole point of the write.
        val b = box() ?: return ReglagesApi.Result(
            null, L.t(R.string.theme_sealing_cle_conclave_pas_encore_confirmee)
        )
        val (readers, err) = self()
        if (readers == null) return ReglagesApi.Result(null, err)
        return api.resealTag(
            t.id,
            SensitiveThemes.seal(
                SensitiveThemes.labelPayload(t.label, r, st.payload),
                recipients(readers), SensitiveThemes.labelRef(t.id),
            ),
            SensitiveThemes.seal(
                SensitiveThemes.recognitionPayload(t.label, r),
                listOf("boite" to b), SensitiveThemes.recognitionRef(t.id),
            ),
            JsonObject().apply {
                add(
                    "recognition",
                    JsonObject().apply { add("devices", JsonArray().apply { r.devices.forEach { add(it) } }) },
                )
            },
        ).thenWrap(api, t.id)
    }

    /** Reseals the labels of themes due for a new key, each at most once per process. */
    fun rekey(api: ReglagesApi, cat: Catalogue): ReglagesApi.Result<Catalogue>? {
        // REKEYED.add both removes duplicates and marks each theme before the attempt, so a failed
        // reseal is not tried again in this process.
        val batch = SensitiveThemes.toRekey(cat, REKEYED).filter { REKEYED.add(it.id) }
        if (batch.isEmpty()) return null
        // Without an own key this returns null, but the batch stays marked in REKEYED.
        val me = self().first ?: return null
        var last: ReglagesApi.Result<Catalogue>? = null
        batch.forEach { t ->
            val st = t.sensitive!!
            // If sealing throws, that theme is skipped and the next one is tried.
            val resealed = runCatching {
                SensitiveThemes.seal(
                    SensitiveThemes.labelPayload(t.label, if (st.recognitionKnown) t.recognition else null, st.payload),
                    recipients(me), SensitiveThemes.labelRef(t.id),
                )
            }.getOrNull() ?: return@forEach
            val r = api.resealTag(t.id, resealed, null)
            AppLog.append("thème sensible : nom rescellé avec une nouvelle clé (${if (r.value != null) "ok" else "refusé"})")
            if (r.value != null) {
                // A new label invalidates earlier wrap attempts, so the theme's TRIED entries are
                // cleared and wrapMissing can try again.
                TRIED.removeAll { it.startsWith("${t.id}:") }
                // Only the last successful reseal is returned, and refused ones are just logged.
                last = r
            }
        }
        return last
    }

    /** Rekeys, then adds missing wraps; returns the latest catalogue result, if any. */
    fun maintain(api: ReglagesApi, cat: Catalogue): ReglagesApi.Result<Catalogue>? {
        // Exceptions from either step are swallowed. A successful rekey passes its fresher
        // catalogue on to wrapMissing.
        val rekeyed = runCatching { rekey(api, cat) }.getOrNull()
        // The wrap result is used only if it carries a catalogue. Otherwise the rekey result, or
        // null, is returned.
        return runCatching { wrapMissing(api, rekeyed?.value ?: cat) }.getOrNull()?.takeIf { it.value != null }
            ?: rekeyed
    }

    /** Adds label wraps for readers still missing on opened themes; each missing set is tried once. */
    fun wrapMissing(api: ReglagesApi, cat: Catalogue): ReglagesApi.Result<Catalogue>? {
        // Marks are keyed as id plus the sorted missing list, for example "t1" missing [b, a]
        // gives "t1:[a, b]". TRIED.add runs last in the condition, so only eligible themes are
        // marked, and each is marked before the attempt.
        val batch = cat.tags.filter {
            val st = it.sensitive ?: return@filter false
            st.opened && st.sealedLabel != null && st.missing.isNotEmpty() &&
                TRIED.add(it.id + ":" + st.missing.sorted().toString())
        }
        if (batch.isEmpty()) return null
        // Here the full member list is used, not self(), and the reason for any failure is
        // dropped.
        val (readers, _) = readers()
        if (readers == null) return null
        // The private key is fetched once for the whole batch.
        val priv = vault.privateKey() ?: return null
        return try {
            var last: ReglagesApi.Result<Catalogue>? = null
            for (t in batch) {
                val st = t.sensitive!!
                val wraps = runCatching {
                    SensitiveThemes.wraps(st.sealedLabel!!, priv, readers, st.missing)
                }.getOrNull()
                // A theme is skipped when it yields no wraps or its wrapping throws.
                if (wraps == null || wraps.size() == 0) continue
                // last holds the response for the last theme sent, whether or not it succeeded, so
                // callers check its value.
                last = api.addLabelWraps(t.id, wraps)
            }
            last
        } finally {
            // The key bytes are zeroed whether the loop finishes or throws.
            priv.fill(0)
        }
    }

    /** Resolves a typed parent path to its id, or an error if it is unknown;
     *  no parent gives (null, null). */
    private fun parentOf(cat: Catalogue, parent: String?): Pair<String?, String?> {
        // A null or empty parent means top level, which is not an error.
        if (parent.isNullOrEmpty()) return null to null
        val pt = ThemeTree.find(cat.tags, parent)
        // A match without an id counts as unknown.
        if (pt?.id != null) return pt.id to null
        return null to L.t(R.string.theme_sealing_theme_parent_inconnu, parent)
    }

    /** This device's own key as the only reader, or a reason. */
    private fun self(): Pair<List<SensitiveThemes.Reader>?, String?> {
        val me = vault.ownerPublic ?: return null to NO_KEY
        // Writes seal the label to this device alone. Other readers get access later through
        // wrapMissing.
        return listOf(SensitiveThemes.Reader("", "moi", AudioEnvelope.unb64u(me))) to null
    }

    private fun ReglagesApi.Result<Catalogue>.thenWrap(api: ReglagesApi, id: String): ReglagesApi.Result<Catalogue> {
        // A failed write is returned as it is, and no wrapping is attempted.
        val created = value ?: return this
        // Clearing this id's TRIED entries lets wrapMissing reconsider the theme, even when an
        // identical missing set was tried earlier.
        TRIED.removeAll { it.startsWith("$id:") }
        return runCatching { wrapMissing(api, created) }.getOrNull()?.takeIf { it.value != null } ?: this
    }

    /**
     * Returns null when "rivoli" is not pinned or its key does not decode.
     */
    private fun box(): ByteArray? =
        vault.pinned("rivoli")?.let { runCatching { AudioEnvelope.unb64u(it) }.getOrNull() }

    companion object {
        /**
         * Process-wide and thread-safe. Entries are removed only by thenWrap and rekey.
         */
        private val TRIED = ConcurrentHashMap.newKeySet<String>()
        private val REKEYED = ConcurrentHashMap.newKeySet<String>()
        /**
         * These are getters, so the text is looked up again on each access.
         */
        val NO_KEY get() = L.t(R.string.theme_sealing_ce_telephone_na_pas_encore)
        val NOT_OPENED get() = L.t(R.string.theme_sealing_ce_telephone_nouvre_pas_nom)

        /** Supplies SensitiveThemes with this device's current private key and
         *  the former one from before a rotation. */
        fun install(context: Context) {
            val vault = AudioKeyVault(context.applicationContext)
            // The lambda reads the vault on every call, so a rotated key is picked up without
            // reinstalling.
            SensitiveThemes.key = { vault.privateKey() }
            SensitiveThemes.former = {
                vault.formerPublic?.let {
                    // The former private key is looked up by the kid of the decoded former public
                    // key. Any failure yields null.
                    runCatching {
                        vault.formerKey(AudioEnvelope.kid(AudioEnvelope.unb64u(it)))
                    }.getOrNull()
                }
            }
        }
    }
}
