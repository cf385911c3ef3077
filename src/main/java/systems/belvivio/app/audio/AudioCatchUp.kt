/*
 * Adds this identity's serving agents as extra recipients of audio envelopes it already sealed.
 * For each agent, run pages through an injected listing and uses wrapOne to recover each
 * envelope's DEK with the owner private key and re-wrap it for the agent's key. It hands the
 * result to the caller's post callback and returns the totals as an Outcome. Listing, posting and
 * wrapping are all passed in, so run itself only does paging, deduplication and counting.
 * uploadRecipients applies the same 32-byte key check and MAX_RECIPIENTS cap when a new upload's
 * recipient list is built, and body shapes a post request.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.security.GeneralSecurityException
import systems.belvivio.audio.AudioEnvelope

/**
 * Catches up the audio envelopes this identity sealed for its serving
 * agents: opens each envelope's DEK with the owner key and posts an
 * additional recipient wrapped for the agent next to the existing ones.
 */
object AudioCatchUp {
  /** Upper bound on the recipients of an upload's list. */
  const val MAX_RECIPIENTS = 8

  /** Cap on the list pages walked per agent in one pass. */
  const val MAX_PAGES = 10

  /** List key and post kind of the agent-fetched playable copies. */
  const val PLAYABLE = "playable"

  /**
   * Totals for one pass. Envelopes skipped as already handled, or because the reader filter
   * rejects them, count in neither field.
   */
  data class Outcome(val wrapped: Int, val failed: Int)

  /** One recipient wrap: unwrapped DEK plus target device in, wrapped
   *  recipient out. Defaults to [AudioEnvelope.wrap]. */
  fun interface Wrap {
    /**
     * wrapOne catches any Throwable from an implementation, so a throwing wrap becomes a null
     * result and run counts it as failed.
     */
    @Throws(GeneralSecurityException::class)
    fun wrap(dek: ByteArray, devicePublic: ByteArray, ref: String, name: String): AudioEnvelope.Recipient
  }

  /**
   * Default Wrap, which delegates straight to AudioEnvelope.wrap.
   */
  private val random = Wrap { dek, devicePublic, ref, name ->
    AudioEnvelope.wrap(dek, devicePublic, ref, name)
  }

  /**
   * For every served agent with a valid 32-byte key, walks its listing
   * of stored recordings and playable copies, wraps each envelope not
   * yet handled in this pass for the agent and posts the recipient.
   *
   * A page only advances to the next one while wraps were stored there.
   *
   * @param list listing of one page for one serving kid; entries carry
   *   id and the envelope.
   * @param post posts a wrapped recipient; failures are counted, they
   *   never abort the pass.
   */
  @Throws(GeneralSecurityException::class)
  fun run(
    devices: List<ServedAgent>,
    ownerPrivate: ByteArray,
    list: (kid: String) -> JsonObject,
    post: (recordingId: String, body: JsonObject, kind: String?) -> Unit,
    wrap: Wrap = random,
    reader: String? = null
  ): Outcome {
    var wrapped = 0
    var failed = 0
    for (device in devices) {
      // A key that does not decode or is not exactly 32 bytes skips the whole agent, and nothing
      // is counted as failed for it.
      val agentPublic = runCatching { AudioEnvelope.unb64u(device.`public`) }
        .getOrNull()?.takeIf { it.size == 32 } ?: continue
      // Without an explicit kid, the kid is derived from the decoded agent key.
      val kid = device.kid ?: AudioEnvelope.kid(agentPublic)
      // Items already handled for this agent, keyed by store and id, so
      // repeated pages wrap each of them only once.
      val handled = LinkedHashSet<String>()
      // list receives only the kid, so later iterations rely on the listing returning entries not
      // yet in handled. A page made up only of handled entries leaves progressed false and ends
      // the loop.
      for (page in 0 until MAX_PAGES) {
        val response = list(kid)
        var progressed = false
        // Each store is posted with its own kind: recordings with null and playable copies with
        // PLAYABLE.
        for ((storeKey, kind) in listOf("recordings" to null as String?, PLAYABLE to PLAYABLE)) {
          val entries = response.getAsJsonArray(storeKey)
            ?.mapNotNull(::obj) ?: emptyList()
          for (item in entries) {
            // Entries without a primitive id are skipped silently.
            val id = item.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
            // The key is prefixed with the store, so id "a" in both stores is handled twice, as
            // "recordings/a" and "playable/a". The key is added before the reader filter, so a
            // filtered entry is not reconsidered on later pages.
            if (!handled.add("$storeKey/$id")) continue
            // With a reader given, only envelopes that reader can open are wrapped.
            if (reader != null && !opens(item.getAsJsonObject("envelope"), reader)) continue
            // A missing envelope object leaves recipient null, which counts as failed below.
            val recipient = item.getAsJsonObject("envelope")?.let { envelope ->
              wrapOne(envelope, ownerPrivate, agentPublic, device.name, wrap)
            }
            // A failed wrap or post counts as failed; the item is not
            // retried within this pass.
            if (recipient != null && runCatching { post(id, recipient, kind) }.isSuccess) {
              wrapped++
              progressed = true
            } else {
              failed++
            }
          }
        }
        // Keep paging only while items are left and this page stored a wrap.
        val left = response.get("left")?.takeIf { it.isJsonPrimitive }?.asInt ?: 0
        if (left <= 0 || !progressed) break
      }
    }
    return Outcome(wrapped, failed)
  }

  /** True if [envelope] carries a recipient for the kid [reader]. */
  fun opens(envelope: JsonObject?, reader: String): Boolean {
    // A missing envelope never opens for any reader.
    if (envelope == null) return false
    return WrapEntries.readerKids(envelope.getAsJsonArray("recipients")).contains(reader)
  }

  /**
   * Unwraps the envelope's DEK with the owner key under its ref and
   * wraps it for the device; null if the ref is missing or either step
   * fails. The DEK is wiped afterwards.
   */
  fun wrapOne(
    envelope: JsonObject,
    ownerPrivate: ByteArray,
    devicePublic: ByteArray,
    name: String,
    wrap: Wrap = random
  ): JsonObject? {
    // Without a primitive ref there is nothing to unwrap under, so the result is null before any
    // key work.
    val ref = envelope.get("ref")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
    // Any exception while unwrapping, including from AudioSeal.recipientsOf, turns into null.
    val dek = runCatching {
      AudioEnvelope.unwrap(AudioSeal.recipientsOf(envelope), ref, ownerPrivate)
    }.getOrNull() ?: return null
    return try {
      // The wrapped recipient is turned into JSON here, before the DEK is wiped below.
      WrapEntries.json(wrap.wrap(dek, devicePublic, ref, name))
    } catch (e: Throwable) {
      null
    } finally {
      // Runs on success and on failure, so the DEK bytes are zeroed on every path past the unwrap.
      dek.fill(0)
    }
  }

  /**
   * Keeps the first [MAX_RECIPIENTS] base recipients and appends served
   * agents with a valid key behind them, skipping duplicates by key or
   * name, up to that cap.
   */
  fun uploadRecipients(base: List<AudioSeal.Recipient>, devices: List<ServedAgent>): List<AudioSeal.Recipient> {
    // With a base of 6 entries and 4 distinct valid agents, only 2 agents are appended before the
    // cap of 8 stops the loop.
    val result = base.take(MAX_RECIPIENTS).toMutableList()
    for (device in devices) {
      if (result.size >= MAX_RECIPIENTS) break
      val key = runCatching { AudioEnvelope.unb64u(device.`public`) }
        .getOrNull()?.takeIf { it.size == 32 } ?: continue
      // Duplicates are checked against base entries and against agents appended earlier, so two
      // agents sharing a name keep only the first.
      if (result.any { it.`public`.contentEquals(key) || it.name == device.name }) continue
      result.add(AudioSeal.Recipient(device.name, key))
    }
    return result
  }

  /** Request body for a recipient post, with an optional copy field. */
  fun body(recipient: JsonObject, copy: String?): JsonObject = JsonObject().apply {
    add("recipient", recipient)
    // When copy is null the field is left out entirely rather than written as JSON null.
    if (copy != null) addProperty("copy", copy)
  }

  /**
   * Array elements that are not objects are dropped by mapNotNull in run.
   */
  private fun obj(element: JsonElement): JsonObject? =
    if (element.isJsonObject) element.asJsonObject else null
}
