/*
 * Manages sensitive themes whose names and recognition settings are stored sealed. It creates
 * opaque ids, builds JSON plaintexts, seals them for recipients through AccessKeys and opens them
 * with local private keys. Opening a catalogue runs each tag through opened(Tag, keys), which
 * either copies in the decrypted label and recognition or sets the name to PROTECTED and drops
 * sealedLabel. The tags are then re-arranged by ThemeTree. The volatile providers key and former
 * can be swapped from any thread; openWithPhoneKey reads both, tries key first and zeroes the
 * fetched arrays afterwards.
 */
package systems.belvivio.app.reglages

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.AccessKeys
import systems.belvivio.app.audio.SealedText
import systems.belvivio.audio.AudioEnvelope
import java.security.GeneralSecurityException
import java.security.SecureRandom
import kotlin.text.Charsets

/**
 * Thèmes sensibles : ce qui est manié est un identifiant opaque
 * `s-<12 hex>`, et le contenu (label, reconnaissance) est scellé.
 */
object SensitiveThemes {

    const val BOX = "boite"

    /** Ancienne clé locale, essayée après [key]. */
    @Volatile
    var former: (() -> ByteArray?)? = null

    /** Clé locale qui ouvre les noms des thèmes scellés vus par ce poste. */
    @Volatile
    var key: (() -> ByteArray?)? = null

    /**
     * Anchored, so only "s-" followed by exactly 12 lowercase hex digits matches: "s-0a1b2c3d4e5f"
     * passes, while uppercase digits or 11 digits fail. This is exactly the form newId produces.
     */
    private val SEALED_ID = Regex("^s-[0-9a-f]{12}$")

    /**
     * Texte affiché à la place d'un thème scellé illisible ici : jamais
     * l'identifiant opaque `s-xxx…`.
     */
    val PROTECTED: String
        get() = L.t(R.string.sensitive_themes_theme_protege)

    fun isSealedId(id: String): Boolean = SEALED_ID matches id

    /**
     * Nom affichable d'un identifiant : le nom du catalogue si connu,
     * sinon, pour un thème scellé, le mot protégé, JAMAIS l'identifiant
     * opaque. Tout autre identifiant passe inchangé.
     */
    fun shown(id: String, catalogue: Catalogue?): String =
        catalogue?.tag(id)?.label
            ?: if (isSealedId(id)) PROTECTED else id

    /** Le poste connaît-il ce thème ? */
    fun known(id: String, catalogue: Catalogue?): Boolean =
        catalogue?.tag(id) != null

    /** Les thèmes connus de ce poste seulement, l'ordre d'origine gardé. */
    fun visible(ids: List<String>, catalogue: Catalogue?): List<String> =
        ids.filter { known(it, catalogue) }

    /**
     * Thèmes scellés ouverts et marqués pour la reposition, qui n'ont
     * pas déjà été essayés ([tried]).
     */
    fun toRekey(cat: Catalogue, tried: Set<String>): List<Tag> =
        cat.tags.filter {
            // A tag with no sensitive part yields null, and the elvis turns that into false.
            // Rekey, opened and a present sealedLabel are all required.
            it.sensitive?.let { s -> s.rekey && s.opened && s.sealedLabel != null }
                ?: false
        }.filter { it.id !in tried }

    /** Référence du label scellé d'un thème. */
    fun labelRef(id: String): String = "theme:$id:label"

    /** Référence de la reconnaissance scellée d'un thème. */
    fun recognitionRef(id: String): String = "theme:$id:recognition"

    /** Nouvel identifiant opaque : 6 octets aléatoires. */
    fun newId(random: SecureRandom = SecureRandom()): String {
        // Six bytes give twelve hex digits, so the id always satisfies SEALED_ID. "%02x" formats a
        // negative byte as unsigned, so -1 gives "ff" and 10 gives "0a".
        val b = ByteArray(6)
        random.nextBytes(b)
        return "s-" + b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Clair à sceller pour un label. Le [base] porte des champs déjà
     * présents ; le nom et la reconnaissance donnés l'emportent.
     */
    fun labelPayload(name: String, recognition: Recognition?, base: JsonObject? = null): JsonObject {
        // deepCopy keeps the caller's base unmutated. Fields already in base survive, and label is
        // always overwritten. A null recognition leaves any recognition already in base in place.
        val obj = base?.deepCopy() ?: JsonObject()
        obj.addProperty("label", name)
        if (recognition != null) {
            obj.add("recognition", JsonObject().apply {
                addProperty("prompt", recognition.prompt)
                add("keywords", strings(recognition.keywords))
                add("speakers", strings(recognition.speakers))
            })
        }
        return obj
    }

    /** Reconnaissance en clair ; absente : prompt vide, listes vides. */
    fun recognitionPayload(name: String, recognition: Recognition?): JsonObject =
        JsonObject().apply {
            // Unlike labelPayload, the result always carries all four keys, even when no
            // recognition is given.
            addProperty("label", name)
            addProperty("prompt", recognition?.prompt ?: "")
            add("keywords", strings(recognition?.keywords ?: emptyList()))
            add("speakers", strings(recognition?.speakers ?: emptyList()))
        }

    /**
     * Copies the elements in list order; an empty list gives an empty JSON array.
     */
    private fun strings(v: List<String>): JsonArray =
        JsonArray().also { a -> v.forEach { a.add(it) } }

    /**
     * Scelle [payload] pour [recipients] sous [ref]. Jamais de
     * scellement sans destinataire.
     */
    fun seal(payload: JsonObject, recipients: List<Pair<String, ByteArray>>, ref: String): JsonObject {
        // An empty list throws IllegalArgumentException before anything is sealed. The payload is
        // sealed as its compact JSON text in UTF-8.
        require(recipients.isNotEmpty()) { "no recipient" }
        return AccessKeys.seal(
            payload.toString().toByteArray(Charsets.UTF_8), recipients, ref
        )
    }

    /** Ouvre un bloc scellé avec une clé privée. */
    fun open(sealed: JsonObject, `private`: ByteArray): JsonObject =
        JsonParser.parseString(SealedText.plain(sealed, `private`).toString(Charsets.UTF_8))
            .asJsonObject

    /**
     * Ouvre un thème scellé avec la première clé qui convient ; si
     * impossible, le nom affiché est [PROTECTED], jamais l'identifiant.
     */
    fun opened(t: Tag, key: ByteArray?): Tag = opened(t, listOfNotNull(key))

    fun opened(t: Tag, keys: List<ByteArray>): Tag {
        // Tags without a sensitive part are returned as the same instance.
        val s = t.sensitive ?: return t
        // Keys are tried in list order, and the first one whose open succeeds wins. runCatching
        // swallows failures so the next key is tried. With no sealedLabel or no working key, label
        // stays null.
        val label = s.sealedLabel?.let { sealed ->
            keys.firstNotNullOfOrNull { runCatching { open(sealed, it) }.getOrNull() }
        }
        return if (label != null) {
            // Only a JSON primitive counts as a name, and it is trimmed. A blank value such as "
            // " becomes null and falls through to PROTECTED.
            val name = (label.get("label") as? JsonPrimitive)?.asString?.trim()
                ?.takeIf { it.isNotEmpty() }
            // On success, the decrypted plaintext object becomes the payload (the theme counts as
            // opened) and the sealed label stays for wraps. Recognition is rebuilt only when the
            // plaintext holds a recognition object, with a missing prompt becoming "". In every
            // failure path sealedLabel is cleared.
            if (name != null) {
                t.copy(
                    label = name, sensitive = s.copy(payload = label),
                    recognition = (label.get("recognition") as? JsonObject)?.let { r ->
                        t.recognition.copy(
                            prompt = (r.get("prompt") as? JsonPrimitive)?.asString ?: "",
                            keywords = r.strings("keywords"), speakers = r.strings("speakers"),
                        )
                    } ?: t.recognition,
                )
            } else t.copy(label = PROTECTED, sensitive = s.copy(sealedLabel = null))
        } else t.copy(label = PROTECTED, sensitive = s.copy(sealedLabel = null))
    }

    /**
     * An absent or non-array field gives an empty list, and non-primitive elements are dropped.
     */
    private fun JsonObject.strings(key: String): List<String> =
        (get(key) as? JsonArray)?.mapNotNull { e -> (e as? JsonPrimitive)?.asString }
            ?: emptyList()

    /** Les thèmes lisibles ici sont ouverts, les autres prennent le nom [PROTECTED]. */
    fun opened(cat: Catalogue, key: ByteArray?): Catalogue =
        opened(cat, listOfNotNull(key))

    fun opened(cat: Catalogue, keys: List<ByteArray>): Catalogue {
        // With no sensitive tags, the same catalogue is returned without re-arranging the tree.
        if (cat.tags.none { it.sensitive != null }) return cat
        return cat.copy(tags = ThemeTree.arranged(cat.tags.map { opened(it, keys) }))
    }

    /**
     * Catalogue rouvert sous les clés locales : [key] d'abord, [former]
     * ensuite. Les clés sont effacées après usage.
     */
    fun openWithPhoneKey(cat: Catalogue): Catalogue {
        // This shortcut also avoids invoking the key providers at all.
        if (cat.tags.none { it.sensitive != null }) return cat
        // Exceptions and nulls from either provider are dropped. If both fail, keys is empty and
        // every sensitive tag ends up PROTECTED.
        val keys = listOfNotNull(
            runCatching { key?.invoke() }.getOrNull(),
            runCatching { former?.invoke() }.getOrNull(),
        )
        try {
            return opened(cat, keys)
        } finally {
            // Runs even if opened throws. It overwrites the very arrays the providers returned, so
            // a provider that hands out a shared array will find it zeroed.
            keys.forEach { it.fill(0) }
        }
    }

    /** Un lecteur possible d'un scellement : le membre, son nom affiché et sa clé publique. */
    data class Reader(val member: String, val name: String, val `public`: ByteArray) {
        /**
         * Recomputed from the public key on every access, and it may throw
         * GeneralSecurityException.
         */
        val kid: String
            @Throws(GeneralSecurityException::class)
            get() = AudioEnvelope.kid(`public`)
    }

    /** Blocs-wrap du label pour les lecteurs encore [missing], indexés par kid. */
    fun wraps(
        sealed: JsonObject, mine: ByteArray, readers: List<Reader>,
        missing: Collection<String>,
    ): JsonObject =
        readers.filter { it.member in missing }.fold(JsonObject()) { acc, r ->
            val w = SealedText.wrapFor(mapOf("label" to sealed), mine, r.`public`, r.name)
                .getAsJsonObject("label")
            // Each entry is keyed by the wrap's own "kid" field. Two readers with the same kid
            // leave only the later wrap, and the result is empty when no reader is missing.
            acc.also { it.add(w.get("kid").asString, w) }
        }

    /** Le libellé du chip, selon l'issue d'ouverture d'un thème. */
    fun chips(t: Tag): List<String> {
        // A sensitive tag gets exactly one chip, chosen by the opened flag rather than by whether
        // the label actually decrypted here. Other tags get none.
        val s = t.sensitive ?: return emptyList()
        return listOf(
            if (s.opened) L.t(R.string.sensitive_themes_nom_scelle)
            else L.t(R.string.sensitive_themes_nom_illisible_ici),
        )
    }
}
