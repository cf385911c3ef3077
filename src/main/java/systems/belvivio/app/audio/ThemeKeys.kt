/*
 * Derives theme and recording key sets from 32-byte seeds, seals recording seeds into tagged
 * access cases, and builds the newline-joined byte strings that get signed for theme keys and
 * metadata. Every secret comes from the single-block HKDF in hkdf, keyed by a label and a suffix,
 * so one seed yields independent X25519, post-quantum and tag secrets. A case is found again only
 * by recomputing its tag from the theme tag key and the two identifiers, hashing it to a verifier
 * and matching that against the stored one. padded hides how many real cases exist by adding
 * same-sized random decoys and shuffling. One SecureRandom serves seeds, decoys and shuffling.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import systems.belvivio.audio.AudioEnvelope
import systems.belvivio.audio.PqWrap

/**
 * Les clés d'un thème, les cases d'accès des enregistrements et les
 * textes signés des clés de thème et des métadonnées.
 *
 * Tout repose sur des graines de 32 octets. D'une graine sortent une
 * paire X25519, une paire post-quantique et, pour un thème, la clé
 * des étiquettes de cases.
 */
object ThemeKeys {
  /** La taille d'une graine, en octets. */
  const val SEED = 32

  /** Le libellé de dérivation des clés d'un thème. */
  const val THEME_LABEL = "conclave theme key v1"

  /** Le libellé de dérivation des clés d'un enregistrement. */
  const val RECORDING_LABEL = "conclave recording key v1"

  /** Le libellé de l'étiquette d'une case. */
  const val CASE_LABEL = "conclave case v1"

  /** Le libellé du texte signé d'une clé de thème (voir [themeMessage]). */
  const val SIGNED_LABEL = "conclave cle de theme v1"

  /** Le libellé du texte signé des métadonnées (voir [attestationMessage]). */
  const val ATTESTATION_LABEL = "conclave metadonnees v2"

  const val RECORDING_RECIPIENT = "recording"

  const val ADMIN_CASES = 8

  /** La taille d'une étiquette, en octets. */
  const val TAG_BYTES = 16

  /** Le nombre de cases d'un enregistrement, leurres compris (voir [padded]). */
  const val CASES = 8

  /** Le plafond de cases d'un enregistrement. */
  const val CASES_MAX = 16

  /**
   * Shared by newSeed, decoy and padded; it is never reseeded here.
   */
  private val RANDOM = SecureRandom()

  /**
   * It extends GeneralSecurityException, so a catch of that type, as in newSeed, also catches
   * these errors.
   */
  class ThemeKeyError(message: String) : GeneralSecurityException(message)

  /** HKDF-SHA256 d'une graine vers un secret nommé. */
  @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, ThemeKeyError::class)
  fun hkdf(seed: ByteArray, info: String): ByteArray {
    if (seed.size != SEED) throw ThemeKeyError("a seed is 32 bytes")
    // Extract then expand: the seed is HMAC'd under a fixed salt key into a pseudorandom key,
    // which then keys the expand step over the info string.
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
    val prk = mac.doFinal(seed)
    mac.init(SecretKeySpec(prk, "HmacSHA256"))
    mac.update(info.toByteArray())
    // The single counter byte 1 makes the result exactly the first 32-byte HMAC block, so every
    // derived secret is 32 bytes.
    mac.update(1)
    val out = mac.doFinal()
    // Only the intermediate key is cleared; the caller owns and must wipe the returned secret.
    prk.fill(0)
    return out
  }

  /**
   * Holds the private X25519 scalar and post-quantum seed with their public keys and key ids;
   * tagKey is present only for theme keys.
   */
  class Keys(
    val x25519: ByteArray,
    val public: ByteArray,
    val kid: String,
    val pqSeed: ByteArray,
    val pq: ByteArray,
    val pqKid: String,
    val tagKey: ByteArray?,
  ) {
    /**
     * Recomputed on every read from public; nothing is cached.
     */
    val publicB64: String get() = AudioEnvelope.b64u(public)
    val pqB64: String get() = AudioEnvelope.b64u(pq)

    /** La clé est finie : on l'efface. */
    fun wipe() {
      // Only the private material is zeroed; public keys and kids stay usable after wipe.
      x25519.fill(0)
      pqSeed.fill(0)
      tagKey?.fill(0)
    }
  }

  /**
   * Suffixes " x25519", " pq" and " tag" give each secret its own info string, and the theme and
   * recording labels differ, so the same seed produces unrelated theme and recording keys.
   */
  private fun keys(seed: ByteArray, label: String, withTag: Boolean): Keys {
    val x25519 = hkdf(seed, "$label x25519")
    val pqSeed = hkdf(seed, "$label pq")
    val public = AudioEnvelope.publicOf(x25519)
    val pq = PqWrap.publicOf(pqSeed)
    return Keys(
      x25519, public, AudioEnvelope.kid(public),
      pqSeed, pq, PqWrap.kid(pq),
      if (withTag) hkdf(seed, "$label tag") else null,
    )
  }

  fun theme(seed: ByteArray) = keys(seed, THEME_LABEL, true)

  fun recording(seed: ByteArray) = keys(seed, RECORDING_LABEL, false)

  /** Une graine neuve de 32 octets, dont les deux dérivations passent. */
  fun newSeed(): ByteArray {
    while (true) {
      val s = ByteArray(SEED).also { RANDOM.nextBytes(it) }
      try {
        // Both derivations run because the seed may later serve as either kind; any
        // GeneralSecurityException from them discards this seed and draws another.
        theme(s).wipe(); recording(s).wipe() // la construction dit si elle est sûre
        return s
      } catch (_: GeneralSecurityException) {
        s.fill(0)
      }
    }
  }

  private fun noBreak(vararg parts: String) {
    if (parts.any { '\n' in it }) throw ThemeKeyError("no line break in a signed field")
  }

  /**
   * L'étiquette (16 octets, en base64url) d'un enregistrement sous la
   * clé d'étiquette du thème : HMAC-SHA-256 tronqué du libellé et des
   * deux identifiants, ligne par ligne.
   */
  fun tag(tagKey: ByteArray, conclave: String, recordingId: String): String {
    // Fields are joined with newlines, so a newline inside one could shift the boundary: "a\nb"
    // with "c" and "a" with "b\nc" would hash the same body.
    if (conclave.isEmpty() || recordingId.isEmpty() || '\n' in conclave || '\n' in recordingId) {
      throw ThemeKeyError("no line break in a tag's fields")
    }
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(tagKey, "HmacSHA256"))
    val body = listOf(CASE_LABEL, conclave, recordingId).joinToString("\n")
    // The 32-byte HMAC is cut to its first 16 bytes before encoding.
    return AudioEnvelope.b64u(mac.doFinal(body.toByteArray()).copyOf(TAG_BYTES))
  }

  /**
   * Le vérificateur d'une étiquette : le SHA-256 de ses 16
   * octets, en hexadécimal minuscule.
   */
  fun verifier(tag: String): String {
    val raw = runCatching { AudioEnvelope.unb64u(tag) }.getOrNull()
      ?: throw ThemeKeyError("a tag is base64url")
    if (raw.size != TAG_BYTES) throw ThemeKeyError("a tag is 16 bytes")
    // Yields 64 lowercase hex characters, the length caseOk requires.
    return hex(MessageDigest.getInstance("SHA-256").digest(raw))
  }

  /** La référence d'une case, liée à son enveloppe. */
  fun caseRef(conclave: String, recordingId: String) = "case:$conclave:$recordingId"

  /** La référence d'une clé de thème, par époque. */
  fun themeRef(conclave: String, theme: String, epoch: Int) = "theme-key:$conclave:$theme:$epoch"

  /** Le « clé publique,kid pq » d'un jeu de clés. */
  fun rkey(k: Keys) = "${k.publicB64},${k.pqKid}"

  /**
   * Une case : la graine de l'enregistrement enveloppée pour la clé
   * post-quantique du thème, sous le vérificateur de son étiquette.
   */
  fun makeCase(
    recordingSeed: ByteArray, themePq: ByteArray, tagKey: ByteArray,
    conclave: String, recordingId: String,
  ): JsonObject {
    if (recordingSeed.size != SEED) throw ThemeKeyError("a seed is 32 bytes")
    // The case reference is bound into the wrap, so a case moved to another conclave or recording
    // id fails to unwrap.
    val wrap = PqWrap.wrap(
      recordingSeed, themePq, caseRef(conclave, recordingId), "",
      null,
    )
    return JsonObject().apply {
      // Only the hash of the tag is stored; opening a case means recomputing the tag from the tag
      // key.
      addProperty("verifier", verifier(tag(tagKey, conclave, recordingId)))
      addProperty("enc", wrap.enc)
      addProperty("wrapped", wrap.wrapped)
    }
  }

  /** Une case leurre : mêmes tailles, contenu aléatoire. */
  fun decoy(): JsonObject {
    fun b(n: Int) = ByteArray(n).also { RANDOM.nextBytes(it) }
    return JsonObject().apply {
      // 32 random bytes give 64 hex characters, and the enc and wrapped sizes match what caseOk
      // checks, so decoys pass the same shape test as real cases.
      addProperty("verifier", hex(b(32)))
      addProperty("enc", AudioEnvelope.b64u(b(1665)))
      addProperty("wrapped", AudioEnvelope.b64u(b(48)))
    }
  }

  /**
   * La graine de l'enregistrement depuis une case et la graine du
   * thème. Lève [ThemeKeyError] si la case n'est pas de ce thème ou ne
   * tient pas une graine de 32 octets.
   */
  @Throws(GeneralSecurityException::class)
  fun openCase(case: JsonObject, themeSeed: ByteArray, conclave: String, recordingId: String): ByteArray {
    val t = theme(themeSeed)
    return try {
      openCase(case, t, conclave, recordingId)
    } finally {
      // The derived theme keys are wiped even when opening throws.
      t.wipe()
    }
  }

  /**
   * [openCase] depuis des clés déjà dérivées : une liste de cases se
   * parcourt sans refaire la dérivation.
   */
  @Throws(GeneralSecurityException::class)
  fun openCase(case: JsonObject, t: Keys, conclave: String, recordingId: String): ByteArray {
    // Recording key sets carry no tag key, so passing one here fails.
    val tagKey = t.tagKey ?: throw ThemeKeyError("a theme key has a tag key")
    // The verifier is checked before any unwrap; a missing field reads as "" and never matches.
    if (case.str("verifier") != verifier(tag(tagKey, conclave, recordingId))) {
      throw ThemeKeyError("this case is not this theme's")
    }
    val seed = PqWrap.unwrap(
      AudioEnvelope.Recipient.hybrid(
        "",
        t.pqKid,
        case.str("enc"),
        case.str("wrapped"),
        null,
        "mlkem1024-p384",
      ),
      caseRef(conclave, recordingId), t.pqSeed,
    )
    // Any other length is refused, keeping the 32-byte seed rule of hkdf.
    if (seed.size != SEED) throw ThemeKeyError("a case holds a 32-byte seed")
    return seed
  }

  /**
   * Vrai si une case a la forme exigée : vérificateur hexadécimal de
   * 64 caractères, enc de 1665 octets, wrapped de 48.
   */
  fun caseOk(case: JsonObject): Boolean = runCatching {
    val v = case.str("verifier")
    // Upper-case hex is accepted here even though verifier emits lower case; matching and padded
    // compare case-insensitively to agree.
    v.length == 64 && v.all { it in "0123456789abcdefABCDEF" } &&
      AudioEnvelope.unb64u(case.str("enc")).size == 1665 &&
      AudioEnvelope.unb64u(case.str("wrapped")).size == 48
  }.getOrDefault(false)

  /**
   * La case d'une étiquette dans une liste, vérificateur comparé sans
   * tenir compte de la casse ; null si l'étiquette est invalide ou
   * qu'aucune case ne correspond.
   */
  fun matching(cases: List<JsonObject>, tag: String): JsonObject? {
    // A tag that is not base64url or not 16 bytes yields null instead of an error.
    val v = runCatching { verifier(tag) }.getOrNull() ?: return null
    return cases.firstOrNull {
      it.str("verifier").equals(v, ignoreCase = true)
    }
  }

  /**
   * Dédoublonne les cases par vérificateur, puis complète de leurres
   * jusqu'à [CASES] (ou [CASES_MAX] au-delà) et mélange. Plus de
   * [CASES_MAX] cases est refusé.
   */
  @Throws(ThemeKeyError::class)
  fun padded(real: List<JsonObject>, kept: List<JsonObject> = emptyList()): List<JsonObject> {
    val seen = HashSet<String>()
    val all = ArrayList<JsonObject>()
    // Real cases come before kept ones, so when both share a verifier the real case is the one
    // retained.
    for (c in real + kept) {
      if (seen.add(c.str("verifier").lowercase())) all.add(c)
    }
    if (all.size > CASES_MAX) throw ThemeKeyError("a recording has at most $CASES_MAX cases")
    // Example: 3 distinct cases get 5 decoys to reach 8; 9 get 7 to reach 16; 17 are rejected
    // above.
    val target = if (all.size > CASES) CASES_MAX else CASES
    val out = all.toMutableList()
    while (out.size < target) out.add(decoy())
    // Shuffling keeps position from revealing which entries are real.
    out.shuffle(RANDOM)
    return out
  }

  /** Le texte signé d'une clé de thème, ligne par ligne. */
  fun themeMessage(
    conclave: String, theme: String, epoch: Int, public: String, pq: String, at: String,
  ): ByteArray {
    // epoch is an Int and the label is constant, so only the string fields need the newline check.
    noBreak(conclave, theme, public, pq, at)
    return listOf(SIGNED_LABEL, conclave, theme, epoch.toString(), public, pq, at)
      .joinToString("\n").toByteArray()
  }

  /**
   * Le texte signé d'une métadonnée : [ATTESTATION_LABEL] puis les
   * champs, ligne par ligne ; la part de la boucle en `conclave=`
   * (vide sans part), les membres triés.
   */
  fun attestationMessage(
    conclave: String, recordingId: String, author: String, signer: String, seq: Int,
    rkey: String, conclaveShare: String?, members: Map<String, String>, deleteAfter: String,
    at: String,
  ): ByteArray {
    // A null share gives an empty line while an empty share gives "conclave=", so the two stay
    // distinct in the signed bytes.
    val conclaveLine = if (conclaveShare == null) "" else "conclave=$conclaveShare"
    // Sorting by member key makes the bytes independent of map iteration order, e.g. {b=2, a=1}
    // becomes "a=1,b=2".
    val roster = members.keys.sorted().joinToString(",") { "$it=${members[it]}" }
    val parts = listOf(
      ATTESTATION_LABEL, conclave, recordingId, author, signer, seq.toString(),
      rkey, conclaveLine, roster, deleteAfter, at,
    )
    // The check runs on the assembled parts, so a newline in a member name or value is caught as
    // well.
    noBreak(*parts.toTypedArray())
    return parts.joinToString("\n").toByteArray()
  }

  /** Enveloppe la graine pour un lecteur, en entrées JSON. */
  @Throws(GeneralSecurityException::class)
  fun wrapSeed(
    seed: ByteArray, readerPublic: ByteArray, ref: String, name: String,
    pq: ByteArray? = HybridKeys.pqFor(readerPublic),
  ): List<JsonObject> =
    WrapEntries.wrapFor(seed, readerPublic, ref, name, pq = pq).map { WrapEntries.json(it) }

  /** Rouvre la graine avec l'identité du lecteur. */
  @Throws(GeneralSecurityException::class)
  fun openSeed(entries: List<JsonObject>, ref: String, readerPrivate: ByteArray): ByteArray {
    val wraps = entries.map { WrapEntries.of(it) }
    val seed = AudioEnvelope.unwrap(wraps, ref, readerPrivate)
    if (seed.size != SEED) {
      // A wrongly sized result is zeroed before the error so it does not linger.
      seed.fill(0)
      throw ThemeKeyError("a theme seed is 32 bytes")
    }
    return seed
  }

  /**
   * Byte.format prints negatives as their unsigned value, so -1 becomes "ff" and every byte is two
   * characters.
   */
  fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

  /**
   * Missing or non-primitive fields read as "", which callers treat as a non-matching value.
   */
  internal fun JsonObject.str(k: String): String =
    get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

  /**
   * Cases are added in list order, so a shuffled list keeps its shuffle.
   */
  fun array(cases: List<JsonObject>): JsonArray = JsonArray().apply { cases.forEach { add(it) } }
}
