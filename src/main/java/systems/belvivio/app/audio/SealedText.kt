/*
 * Recognises, decrypts, verifies and re-wraps sealed transcript objects held as Gson JSON.
 * Decryption always goes through dataKey, which unwraps the envelope's data key from its recipient
 * wraps, and then plain, which decrypts the ciphertext with that key. open, verify and wrapFor are
 * all built on those two steps. verify builds an ordered list of Checks for one proof object, and
 * text turns a list of Reports into a message. The remaining functions pull objects, documents and
 * reader kids out of a proof body so they can be re-wrapped one at a time, and every data key is
 * zeroed after use.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.recordings.AccessLog
import systems.belvivio.audio.AudioEnvelope
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest

/**
 * Sealed (end-to-end) transcripts: recognising, opening, verifying and
 * re-wrapping them.
 *
 *   • [isSealed]   — recognise a body that carries a sealed transcript
 *   • [open]       — sealed → (plain transcript JSON, e2e meta to show)
 *   • [verify]     — the auditable claims about ONE opened version, judged on
 *                    the bytes the client received + the keys it holds
 */
object SealedText {

    /** A body is sealed when it carries a "sealed" object and no (or a null) "transcript". */
    fun isSealed(body: String?): Boolean = runCatching {
        // A null body returns false at once; a parse failure or a top level that is not an object
        // is caught by runCatching and also gives false.
        val o = JsonParser.parseString(body ?: return false).asJsonObject
        // A missing "transcript" counts the same as an explicit JSON null, but a non-null
        // transcript makes the body unsealed even when a "sealed" object is present.
        o.get("sealed")?.isJsonObject == true && (o.get("transcript")?.isJsonNull ?: true)
    }.getOrDefault(false)

    /** Every reader wrap of the sealed envelope as a [AudioEnvelope.Recipient]. */
    private fun recipients(env: JsonObject): List<AudioEnvelope.Recipient> =
        WrapEntries.list(env)

    /**
     * Missing keys, JSON null, objects and arrays all read as the empty string, so callers never
     * get null; for example, a missing "ref" passes "" on to unwrap.
     */
    private fun str(o: JsonObject, k: String): String =
        (o.get(k)?.takeIf { it.isJsonPrimitive }?.asString) ?: ""

    /**
     * Produces lowercase hex with two digits per byte, so the result is always 64 characters;
     * callers compare it as a string against the hashes in a proof.
     */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The decrypted plain octets of one version (needs the recipient key). */
    fun plain(sealed: JsonObject, privateKey: ByteArray): ByteArray {
        val env = sealed.getAsJsonObject("envelope")
        // The key is unwrapped before the try block, so a failed unwrap leaves nothing to wipe.
        val dk = dataKey(env, privateKey)
        try {
            val out = ByteArrayOutputStream()
            AudioEnvelope.decrypt(
                dk,
                ByteArrayInputStream(AudioEnvelope.unb64u(str(sealed, "ciphertext"))),
                out,
            )
            return out.toByteArray()
        } finally {
            // The data key is wiped whether decryption succeeds or throws; the returned plain
            // bytes are not wiped and belong to the caller.
            dk.fill(0)
        }
    }

    /**
     * The envelope's data key, unwrapped with [privateKey]. When that fails,
     * each distinct reader kid of the envelope is offered to [extraKey], and
     * the key it returns is tried instead.
     */
    fun dataKey(env: JsonObject, privateKey: ByteArray): ByteArray {
        // The list is computed once and reused for the first attempt and for every fallback
        // attempt.
        val recipients = recipients(env)
        val ref = str(env, "ref")
        try {
            // Only a GeneralSecurityException from this first attempt leads to the fallback; any
            // other exception propagates unchanged.
            return AudioEnvelope.unwrap(recipients, ref, privateKey)
        } catch (e: GeneralSecurityException) {
            // Fall back to a kid-matched extra key.
            val resolver = extraKey ?: throw e
            // Wraps without a reader kid are never offered, and duplicate kids are removed, so the
            // resolver is asked at most once per kid, in wrap order.
            val kids = recipients.mapNotNull { it.readerKid() }.distinct()
            for (kid in kids) {
                // A null from the resolver means it has no key for this kid, and the loop moves on
                // to the next kid.
                val priv = resolver(kid) ?: continue
                // The first resolved key that unwraps wins, and a failing key just moves the loop
                // on. Every resolved array is zeroed after its attempt, so a resolver that returns
                // a shared array will later find it zeroed.
                return try { AudioEnvelope.unwrap(recipients, ref, priv) }
                    catch (_: GeneralSecurityException) { continue }
                    finally { priv.fill(0) }
            }
            // When no kid yields a working key, the caller sees the exception from the first
            // attempt, not from the last fallback.
            throw e
        }
    }

    /** Opt-in resolver for an extra private key by its recipient kid.
     *  Null ⇒ only the given private key is tried. */
    @Volatile var extraKey: ((String) -> ByteArray?)? = null

    /** KEMs this client can unwrap. */
    private val KNOWN_KEMS = setOf("x25519", "xwing", "mlkem1024-p384")

    /** True when the sealed envelope carries a recipient under an unknown KEM. */
    fun unknownKem(body: String): Boolean = runCatching {
        val env = JsonParser.parseString(body).asJsonObject.getAsJsonObject("sealed")
            .getAsJsonObject("envelope")
        // Non-object entries are skipped, and a single recipient whose KEM is outside the known
        // set is enough to return true. A missing level or a parse failure gives false.
        env.getAsJsonArray("recipients")
            .filter { it.isJsonObject }
            .any { WrapEntries.kemOf(it.asJsonObject) !in KNOWN_KEMS }
    }.getOrDefault(false)

    /**
     * Result of opening locally: the body to merge into the stored event (plain
     * transcript + e2e meta), the plain text's hash, and whether it matches the
     * hash the sealed object claims (null when it claims none).
     */
    data class Opened(val body: String, val plainSha256: String, val matchesBox: Boolean?)

    /**
     * A wrong key, bad ciphertext or non-JSON plaintext throws straight out of open, because
     * nothing is caught here.
     */
    fun open(body: String, privateKey: ByteArray): Opened {
        val obj = JsonParser.parseString(body).asJsonObject
        val sealed = obj.getAsJsonObject("sealed")
        val plainBytes = plain(sealed, privateKey)
        val plainSha = sha256(plainBytes)
        val out = JsonObject().apply {
            // Only mode and version are copied over; every other top-level field, including the
            // sealed object itself, is left out of the result body.
            obj.get("mode")?.let { add("mode", it) }
            obj.get("version")?.let { add("version", it) }
            // The plain bytes must themselves be JSON: they are decoded, parsed and nested as the
            // transcript value.
            add("transcript", JsonParser.parseString(String(plainBytes, Charsets.UTF_8)))
            add("e2e", JsonObject().apply { addProperty("plain_sha256", plainSha) })
        }
        // Cross-check with the sealed object's claim when it carries one.
        val expected = sealed.get("plain_sha256")?.takeIf { it.isJsonPrimitive }?.asString
        // matchesBox is null when the sealed object has no primitive plain_sha256. Otherwise it is
        // the result of an exact string comparison, so an uppercase claim would not match.
        return Opened(out.toString(), plainSha, expected?.let { it == plainSha })
    }

    /**
     * Re-wrap objects for another reader, unwrapping their data keys on this
     * device. [sealed] maps each object name to its sealed version; the
     * result maps each name to the new recipient wrap.
     */
    fun wrapFor(
        sealed: Map<String, JsonObject>,
        myPrivate: ByteArray,
        recipientPublic: ByteArray,
        recipientName: String,
    ): JsonObject {
        val out = JsonObject()
        // Any single failure, in unwrap or in wrap, throws out of the whole call, which is why the
        // callers below pass one object at a time.
        for ((objet, sv) in sealed) {
            val env = sv.getAsJsonObject("envelope")
            // The same ref is passed to wrap, so the new wrap carries the envelope's ref.
            val ref = str(env, "ref")
            val dk = dataKey(env, myPrivate)
            try {
                out.add(
                    objet,
                    WrapEntries.json(
                        AudioEnvelope.wrap(dk, recipientPublic, ref, recipientName),
                    ),
                )
            } finally {
                // The key is wiped after each object, even when wrapping throws.
                dk.fill(0)
            }
        }
        return out
    }

    /** Share of letters, digits, whitespace and common punctuation in the UTF-8 text. */
    fun printableRatio(bytes: ByteArray): Double {
        val s = String(bytes, Charsets.UTF_8)
        // Empty input gives 0.0 instead of dividing by zero, so an empty body counts as
        // unreadable.
        if (s.isEmpty()) return 0.0
        // Counts UTF-16 chars after lenient decoding; invalid UTF-8 becomes replacement
        // characters, which are not counted. Example: "ab!" followed by a control char gives 3 of
        // 4, so 0.75.
        val n = s.count { it.isLetterOrDigit() || it.isWhitespace() || it in ".,;:!?'\"()-«»’" }
        return n.toDouble() / s.length
    }

    private fun isJson(bytes: ByteArray): Boolean = runCatching {
        // True only when the whole byte string parses as a JSON object; arrays, primitives and
        // parse errors give false.
        JsonParser.parseString(String(bytes, Charsets.UTF_8)).isJsonObject
    }.getOrDefault(false)

    /** One auditable claim. [label] is what the user reads; [ok] is whether it
     *  held. */
    data class Check(val ok: Boolean, val label: String, val detail: String? = null)

    /** The report for one object: every claim, judged locally, in order. */
    data class Report(
        val objet: String,
        val checks: List<Check>,
        val recipients: List<String>,
    ) {
        // A report with no checks counts as ok, because all over an empty list is true.
        val ok: Boolean get() = checks.all { it.ok }
    }

    /**
     * Verify one object's proof against the bytes THIS client holds.
     *
     * [privateKey] is optional: without it the round trip is not attempted and
     * its check is omitted rather than failed (the claim was not judged, not
     * passed).
     */
    fun verify(
        proof: JsonObject, raw: ByteArray, sealed: JsonObject,
        privateKey: ByteArray?, names: Map<String, String> = emptyMap(),
    ): Report {
        // Checks are appended in a fixed order, and text prints them in that same order; the
        // round-trip checks appear only when a key is given.
        val checks = mutableListOf<Check>()

        // 1. The proof's hash names exactly these bytes — nothing else substituted.
        val hashHeld = sha256(raw) == str(proof, "cipher_sha256") &&
            raw.size == (proof["cipher_bytes"]?.asInt ?: -1)
        checks += Check(
            hashHeld, L.t(R.string.sealed_text_octets_recus_sont_ceux_que),
            L.t(R.string.sealed_text_octets_sha_256, raw.size, sha256(raw).take(16)),
        )

        // 2. Those bytes are THIS format's ciphertext.
        val isSealed = raw.size >= 4 && raw.copyOf(4).contentEquals(AudioEnvelope.MAGIC)
        checks += Check(
            isSealed, L.t(R.string.sealed_text_format_chiffre_pda1),
            L.t(R.string.sealed_text_aes_256_gcm_par_blocs),
        )

        // 3. No cleartext showing through.
        val body = raw.copyOfRange(minOf(4, raw.size), raw.size)
        val pr = printableRatio(body)
        // Cleartext is suspected when the whole blob parses as a JSON object, or when at least 80%
        // of the bytes after the magic are printable. A ratio of 0.81 fails the check and 0.79
        // passes; the shown percentage is truncated, so 0.799 is displayed as 79.
        val clearOnServer = isJson(raw) || pr >= 0.80
        checks += Check(
            !clearOnServer, L.t(R.string.sealed_text_illisible_sans_cle),
            L.t(R.string.sealed_text_caracteres_imprimables_aucun_json, (pr * 100).toInt()),
        )

        // 4. No other reader: a throwaway key opens nothing.
        val bystander = runCatching {
            // A fresh random key should unwrap nothing, and no extra key is tried in its place.
            // Any failure of the unwrap, whatever its cause, makes this check pass.
            val env = sealed.getAsJsonObject("envelope")
            AudioEnvelope.unwrap(recipients(env), str(env, "ref"), AudioEnvelope.newPrivateKey()).fill(0)
        }.isFailure
        checks += Check(bystander, L.t(R.string.sealed_text_personne_dautre_ne_louvre))

        // 5. Who can read it, judged from the wraps — and the Conclave is not
        // one of them. Readers are named by their reader kid, resolved to
        // names locally.
        val allRecipients = recipients(sealed.getAsJsonObject("envelope"))
        // Every wrap carrying a reader kid, once per kid.
        val allKids = allRecipients.filter { it.readerKid() != null }
            .distinctBy { it.readerKid() }
        // Each distinct kid is shown by its name from the caller's map when one exists, and
        // otherwise as the wrap's name followed by the kid in parentheses.
        val kids = allKids.map { r ->
            names[r.readerKid()] ?: "${r.name} (${r.readerKid()})"
        }
        // The box counts as a reader only when a locally resolved name starts with that prefix; a
        // kid with no entry in the names map never fails this check.
        val conclaveWrapped =
            allKids.any { names[it.readerKid()]?.startsWith("le Conclave") == true }
        checks += Check(
            !conclaveWrapped, L.t(R.string.sealed_text_conclave_ne_peut_pas_lire),
            L.t(R.string.sealed_text_il_nen_garde_aucune_cle),
        )

        // 6. The round trip: the given key opens it, to THIS text.
        if (privateKey != null) {
            // A failure is kept instead of thrown, so the report is still built and the exception
            // message becomes the check's detail.
            val opened = runCatching { plain(sealed, privateKey) }
            val plainSha = opened.getOrNull()?.let { sha256(it) }
            // The claimed hash is read from the proof here, whereas open reads it from the sealed
            // object.
            val claimed = proof["plain_sha256"]?.takeIf { it.isJsonPrimitive }?.asString
            checks += Check(
                opened.isSuccess,
                L.t(R.string.sealed_text_ouverte_sur_ce_telephone_avec),
                opened.exceptionOrNull()?.message,
            )
            // The hash comparison is added only when both sides exist; a failed open or a proof
            // with no claim leaves the check out instead of failing it.
            if (plainSha != null && claimed != null) {
                checks += Check(
                    plainSha == claimed, L.t(R.string.sealed_text_texte_ouvert_est_celui_que),
                    L.t(R.string.sealed_text_sha_256_clair, plainSha.take(16)),
                )
            }
        }

        // A missing "objet" gives an empty object name.
        return Report(str(proof, "objet"), checks, kids)
    }

    /**
     * The same verification as text — what to send in a message. The auditor
     * is told their key, the Conclave's key and what each object claims is true
     * for them.
     */
    fun text(
        reports: List<Report>,
        clair: List<String>,
        myFingerprint: String?,
        boxFingerprint: String?,
    ): String = buildString {
        // Both fingerprints are cut to their first 39 characters.
        myFingerprint?.let { append(L.t(R.string.sealed_text_ma_cle, it.take(39))); append('\n') }
        boxFingerprint?.let { append(L.t(R.string.sealed_text_cle_conclave, it.take(39))); append('\n') }
        for (r in reports) {
            append('\n')
            // Each report gets a header with its readable label and reader names, followed by one
            // line per check: ✓ or ✗, the label, and the detail after a middle dot.
            append(L.t(R.string.sealed_text_emballee_pour, label(r.objet), r.recipients.joinToString(", ")))
            append('\n')
            for (c in r.checks) {
                append(if (c.ok) "✓" else "✗")
                append(' ')
                append(c.label)
                append(c.detail?.let { " · $it" }.orEmpty())
                append('\n')
            }
        }
        // The line about data still in the clear is added only when there are such names, and each
        // name is shown through label.
        if (clair.isNotEmpty()) {
            append('\n')
            append(L.t(R.string.sealed_text_encore_clair_sur_serveur_davant, clair.joinToString(", ") { label(it) }))
            append('\n')
        }
    }.trimEnd()

    /** Object names are technical ("filtre") + a version; people read a
     *  product. Unknown objects pass through unchanged. */
    fun label(raw: String): String =
        when (val base = AccessLog.productName(raw) ?: raw) {
            "filtre" -> L.t(R.string.sealed_text_copie_filtree)
            "retouched" -> L.t(R.string.sealed_text_version_corrigee)
            "deep" -> L.t(R.string.sealed_text_transcription_approfondie)
            "fast" -> L.t(R.string.sealed_text_transcription_rapide)
            "context" -> L.t(R.string.sealed_text_version_amelioree)
            else -> if (base.startsWith("version-")) L.t(R.string.sealed_text_version_partagee) else base
        }

    /** One readable line per "transcription produite" access entry: mode,
     *  timing, node, models, sealed readers and erase time. */
    fun productions(body: String): List<String> = runCatching {
        // A missing "access" array gives an empty list. Any other shape error, such as a
        // non-object entry or a non-string model, is caught and empties the whole result instead
        // of leaving a partial one.
        val access = JsonParser.parseString(body).asJsonObject.getAsJsonArray("access")
            ?: return emptyList()
        access.mapNotNull { el ->
            val o = el.asJsonObject
            // Only entries whose "what" is exactly this phrase produce a line.
            if (str(o, "what") != "transcription produite") return@mapNotNull null
            // Each sealed reader is written as name (version); a missing array leaves that part
            // empty.
            val scelle = (o["scelle_pour"] as? JsonArray)?.joinToString(", ") { it.asJsonObject.let { m -> str(m, "nom") + " (" + str(m, "version") + ")" } } ?: ""
            val modeles = (o["modeles"] as? JsonArray)?.joinToString(", ") { it.asString } ?: ""
            // Only the first 16 characters of each timestamp string are kept.
            val claimed = str(o, "claimed_at").take(16)
            val finished = str(o, "finished_at").take(16)
            // The value is typed Any so it can be either the integer or "?", which is used when
            // the duration is absent or null.
            val duree: Any = o["duree_s"]?.takeIf { !it.isJsonNull }?.asInt ?: "?"
            val noeud = str(o, "noeud").ifBlank { L.t(R.string.sealed_text_conclave) }
            val sur = if (modeles.isNotBlank()) ", $modeles" else ""
            // A blank erase time is replaced by a localised placeholder.
            val effaceAt = str(o, "efface_at").take(16).ifBlank { L.t(R.string.sealed_text_pas_encore_note) }
            "• " + str(o, "mode") + " : prise " + claimed + ", finie " + finished + " (" + duree + " s), " +
                L.t(R.string.sealed_text_scellee_pour_clair_efface, noeud, sur, scelle, effaceAt)
        }
    }.getOrDefault(emptyList())

    /** The proof's "objets" entries and the object names still in the clear
     *  on the server. */
    fun proofObjects(body: String): Pair<List<JsonObject>, List<String>> {
        // Unlike the runCatching lookups, this throws when the body does not parse or its top
        // level is not an object.
        val doc = JsonParser.parseString(body).asJsonObject
        // Entries that are not objects are dropped without notice.
        val objets = (doc["objets"] as? JsonArray)?.mapNotNull {
            if (it.isJsonObject) it.asJsonObject else null
        } ?: emptyList()
        val clair = (doc["en_clair_sur_le_serveur"] as? JsonArray)
            ?.mapNotNull { if (it.isJsonPrimitive) it.asString else null } ?: emptyList()
        return objets to clair
    }

    /** The objects it makes sense to reshare: every proof object except the
     *  documents'. */
    fun shareObjects(body: String): List<String> =
        proofObjects(body).first
            .mapNotNull { it["objet"]?.takeIf { o -> o.isJsonPrimitive }?.asString?.takeIf { s -> s.isNotBlank() } }
            .filterNot { it.startsWith("doc:") }
            .distinct()

    /** The wrap map of the objects THIS device can actually open and re-wrap,
     *  composed object by object. Returns the map and the count skipped. */
    fun wrapEachObject(
        proof: String, myPrivate: ByteArray, recipientPublic: ByteArray,
        recipientName: String, sealed: (String) -> JsonObject?,
    ): Pair<JsonObject, Int> {
        val out = JsonObject()
        var skipped = 0
        // Objects come from shareObjects, so "doc:" objects are never wrapped here; wrapDocuments
        // handles them.
        for (objet in shareObjects(proof)) {
            val sv = sealed(objet)
            // An object the lookup cannot supply counts as skipped, just like one that fails to
            // wrap.
            val wrapped = if (sv == null) {
                null
            } else {
                // A failure skips only this object.
                runCatching {
                    wrapFor(mapOf(objet to sv), myPrivate, recipientPublic, recipientName)
                }.getOrNull()
            }
            if (wrapped == null) {
                skipped++
            } else {
                // Example: three share objects, one missing and one failing to unwrap, give a map
                // with one entry and a skipped count of 2.
                for ((k, v) in wrapped.entrySet()) out.add(k, v)
            }
        }
        return out to skipped
    }

    /** The body's "doc:" documents by object name, each as a sealed object
     *  holding only its envelope. */
    fun documentObjects(body: String): Map<String, JsonObject> = runCatching {
        // Any failure while reading the documents gives an empty map.
        val docs = JsonParser.parseString(body).asJsonObject["documents"] as? JsonArray
            ?: return emptyMap()
        docs.mapNotNull { el ->
            if (!el.isJsonObject) return@mapNotNull null
            val o = el.asJsonObject
            val objet = o["objet"]?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
            if (!objet.startsWith("doc:")) return@mapNotNull null
            val env = o["envelope"]?.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            // Each envelope is placed under "envelope" in a fresh object, the shape wrapFor and
            // dataKey read. If two entries share an objet, the later one replaces the earlier one
            // in toMap.
            objet to JsonObject().apply { add("envelope", env) }
        }.toMap()
    }.getOrDefault(emptyMap())

    /** Re-wrap every document for another reader; a document that cannot be
     *  re-wrapped is left out. */
    fun wrapDocuments(
        docs: Map<String, JsonObject>, myPrivate: ByteArray,
        recipientPublic: ByteArray, recipientName: String,
    ): JsonObject {
        val out = JsonObject()
        for ((objet, doc) in docs) {
            // A document that fails is dropped without notice; unlike wrapEachObject, nothing
            // counts the losses.
            val wrapped = runCatching {
                wrapFor(mapOf(objet to doc), myPrivate, recipientPublic, recipientName)
            }.getOrNull()
            if (wrapped != null) {
                for ((k, v) in wrapped.entrySet()) out.add(k, v)
            }
        }
        return out
    }

    /** The reader kids of each document's envelope, by object name. */
    fun documentKids(body: String): Map<String, Set<String>> =
        documentObjects(body).mapValues { (_, doc) ->
            WrapEntries.readerKids(doc.getAsJsonObject("envelope").get("recipients") as? JsonArray).toSet()
        }

    /** The reader kids of each non-document proof object, by object name. */
    fun recipientKids(body: String): Map<String, Set<String>> =
        proofObjects(body).first
            .mapNotNull { o ->
                val objet = o["objet"]?.takeIf { it.isJsonPrimitive }?.asString ?: return@mapNotNull null
                if (objet.startsWith("doc:")) return@mapNotNull null
                // Kids are read from the proof entry's own "recipients", whereas documentKids
                // reads them from each envelope.
                objet to WrapEntries.readerKids(o["recipients"] as? JsonArray).toSet()
            }.toMap()
}
