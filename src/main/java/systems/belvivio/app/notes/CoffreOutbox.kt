/*
 * Keeps a persisted queue of file and version uploads that have not finished, and replays them
 * against the conclave through a `Wire`. Each intention is a `Job` stored as one JSON array in
 * `PersistedChanges.Store`. Every accessor rereads the whole list and every change rewrites it.
 * `run` picks the replay path from the job type and then settles the result: `Done` removes the
 * job, `Refused` stores its reason on the job, and `Wait` leaves it unchanged. A file replay saves
 * its upload id and each sent part as it goes, so a later `run` continues where the last one
 * stopped.
 */
package systems.belvivio.app.notes

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import systems.belvivio.app.L
import systems.belvivio.app.PersistedChanges
import systems.belvivio.app.R

/**
 * File d'envoi du Coffre : les envois de fichiers et de versions qui n'ont pas pu finir.
 * Chaque intention est gardee dans le [PersistedChanges.Store] avec tout le necessaire pour la
 * rejouer, et [run] la rejoue.
 *
 * Un envoi morcele garde son `upload`, son `part_bytes` et les morceaux deja envoyes : il
 * reprend la ou il en etait.
 */
class CoffreOutbox(
  private val store: PersistedChanges.Store,
  private val now: () -> Long = System::currentTimeMillis,
) {
  /**
   * Chooses the replay path: FILE sends an upload in parts, while VERSION makes a single JSON PUT.
   */
  enum class Type { FILE, VERSION }

  /**
   * The key is unique in the store because `put` replaces any job with the same key. The fields
   * after `path` are read only by the FILE path, and the VERSION path uses only `file` and `kind`.
   */
  data class Job(
    val key: String,
    val type: Type,
    val file: String,
    val path: String,
    val at: Long,

    // ── Les endroits d'un envoi fichier : tout ce qu'il faut pour rejouer PUT sans le brouillon
    val ext: String = "",
    val mime: String = "",
    val plainBytes: Long = 0,
    val cipherBytes: Long = 0,
    val sha256: String = "",
    val envelope: JsonObject? = null,
    val nameSealed: JsonObject? = null,
    val from: String? = null,
    val kind: CoffreFiles.Kind? = null,
    val upload: String? = null,
    val partBytes: Long = 8L * 1024 * 1024,
    val sent: Set<Int> = emptySet(),

    // ── Refus definitif : jamais rejoue tel quel
    val reason: String? = null,
  ) {
    /**
     * Once `reason` is set, `run` returns that reason without calling the wire.
     */
    val refused: Boolean get() = reason != null

    /**
     * The part count comes from `CoffreFiles.parts` using the encrypted size and the part size the
     * conclave chose.
     */
    val parts: Int get() = CoffreFiles.parts(cipherBytes, partBytes)

    /** de 0 a 1 — la part des morceaux deja poussee. */
    val fraction: Float
      get() = if (type == Type.VERSION || parts == 0) 0f else sent.size / (parts + 1).toFloat()
  }

  fun all(): List<Job> = read()

  /**
   * Refused jobs stay in `all()` so their reason can still be shown, but they are left out here.
   */
  fun pending(): List<Job> = all().filterNot { it.refused }

  fun get(key: String): Job? = read().firstOrNull { it.key == key }

  /** Met une intention en file, ou la remplace si meme clef. */
  fun put(job: Job) = write(read().filterNot { it.key == job.key } + job)

  /** Mute une intention ; rend la nouvelle, ou null si la clef est absente. */
  fun update(key: String, f: (Job) -> Job): Job? {
    // This read-modify-write is not synchronised within this class, so two concurrent callers can
    // overwrite each other's change.
    val jobs = read()
    val current = jobs.firstOrNull { it.key == key } ?: return null
    val next = f(current)
    write(jobs.map { if (it.key == key) next else it })
    return next
  }

  /**
   * Dropping a key that is absent still rewrites the list, unchanged.
   */
  fun drop(key: String) = write(read().filterNot { it.key == key })

  /** Plus de 24 h en file, sans refus. */
  fun late(job: Job): Boolean = !job.refused && now() - job.at >= TTL_MS

  // ── Rejeu ──────────────────────────────────────────────────────────────────
  sealed class Outcome {
    /** Envoye. [body] : reponse JSON du conclave, ou null. */
    data class Done(val body: String?) : Outcome()

    /** Ca ne partira jamais tel quel : le message se dit, l'intention reste marquee refusee. */
    data class Refused(val reason: String) : Outcome()

    /** Conclave injoignable, reseau coupe : on garde, on retentera. */
    object Wait : Outcome()
  }

  /**
   * When `error` is present, it is used as the refusal message in place of the default string.
   */
  data class Reply(val code: Int, val body: String?, val error: String?)

  /**
   * Coutures du rejeu : un appel JSON ([json]), l'envoi d'un morceau ([part]) et la lecture
   * des octets a envoyer ([read]), morceau par morceau pour ne jamais tenir un fichier entier
   * en memoire.
   */
  interface Wire {
    fun json(method: String, path: String, body: String?): Reply
    fun part(path: String, bytes: ByteArray): Reply
    /**
     * `start` and `length` are byte offsets into the encrypted payload, and `version` passes
     * `Int.MAX_VALUE` to read all of it.
     */
    @Throws(IOException::class)
    fun read(job: Job, start: Long, length: Int): ByteArray
  }

  /**
   * Rejoue une intention, ou rend [Outcome.Wait]. [progress] recoit la part deja poussee.
   * L'intention ne sort de la file que sur [Outcome.Done] ; un refus la garde, marquee refusee.
   */
  @Throws(IOException::class)
  fun run(key: String, wire: Wire, progress: (Float) -> Unit = {}): Outcome {
    // A key that is no longer queued is treated as already sent, so there is nothing to replay.
    val job = get(key) ?: return Outcome.Done(null)
    // The `!!` is safe here because `refused` is defined as `reason != null`.
    if (job.refused) return Outcome.Refused(job.reason!!)
    val outcome =
      when (job.type) {
        Type.FILE -> file(job, wire, progress, restarted = false)
        Type.VERSION -> version(job, wire)
      }
    // Only `Done` removes the job. A refused job stays queued with its reason so it is not retried
    // silently.
    when (outcome) {
      is Outcome.Done -> drop(key)
      is Outcome.Refused -> update(key) { it.copy(reason = outcome.reason) }
      Outcome.Wait -> {}
    }
    return outcome
  }

  private fun version(job: Job, wire: Wire): Outcome {
    // The whole version payload is read in one call and sent as UTF-8 text.
    val body = wire.read(job, 0, Int.MAX_VALUE).toString(Charsets.UTF_8)
    // A VERSION job must carry a `kind`, otherwise this throws.
    val reply = wire.json("PUT", "$FILES/${job.file}/versions/${job.kind!!.wire}", body)
    return when {
      reply.code == 200 -> Outcome.Done(reply.body)
      waits(reply.code) -> Outcome.Wait
      // 409 : une version plus recente est deja sur le conclave.
      reply.code == STALE -> Outcome.Refused(L.t(R.string.coffre_outbox_version_plus_recente_est_sur))
      else -> Outcome.Refused(reply.error ?: L.t(R.string.coffre_outbox_version_refusee_par_conclave))
    }
  }

  private fun file(job: Job, wire: Wire, progress: (Float) -> Unit, restarted: Boolean): Outcome {
    var cur = job

    // 1. Deposer (ou reprendre) l'envoi morcele.
    if (cur.upload == null) {
      // The upload is declared with the encrypted size and hash before any part is sent.
      val create = JsonObject().apply {
        addProperty("bytes", cur.cipherBytes)
        addProperty("sha256", cur.sha256)
      }
      val reply = wire.json("POST", "$FILES/uploads", create.toString())
      if (waits(reply.code)) return Outcome.Wait
      // Both 201 and 200 are accepted as a created or existing upload.
      if (reply.code != 201 && reply.code != 200) {
        return Outcome.Refused(reply.error ?: L.t(R.string.coffre_outbox_fichier_refuse_par_conclave))
      }
      val json = runCatching { JsonParser.parseString(reply.body).asJsonObject }.getOrNull()
        ?: return Outcome.Refused(L.t(R.string.server_api_reponse_conclave_illisible))
      val id = json.get("upload")?.asString
        ?: return Outcome.Refused(L.t(R.string.server_api_reponse_conclave_illisible))
      // The part size defaults to 8 MiB when the reply omits `part_bytes`.
      val partBytes = json.get("part_bytes")?.asLong ?: (8L * 1024 * 1024)
      // The upload id is saved before any part goes out, and `sent` is reset because it belongs to
      // that id. If the job has vanished in the meantime, the replay ends as `Done`.
      cur = update(job.key) { it.copy(upload = id, partBytes = partBytes, sent = emptySet()) }
        ?: return Outcome.Done(null)
    }
    // Reports progress at once, which matters when resuming with parts already sent.
    progress(cur.fraction)

    // 2. Les morceaux manquants, un par un.
    for (i in 0 until cur.parts) {
      // Parts recorded in `sent` are skipped, so a resumed upload only sends what is missing.
      if (i in cur.sent) continue
      // The range is a (start, length) pair, read part by part so the file is never held whole in
      // memory.
      val range = CoffreFiles.partRange(i, cur.cipherBytes, cur.partBytes)
      val reply = wire.part("$FILES/uploads/${cur.upload}/$i", wire.read(cur, range.first, range.second))
      when {
        // 404 : le conclave ne connait plus cet envoi ; on recommence une fois.
        reply.code == 404 && !restarted -> return restart(cur, wire, progress)
        // A 404 on a second attempt is not restarted again; it falls through to the checks below.
        waits(reply.code) -> return Outcome.Wait
        reply.code != 200 -> return Outcome.Refused(reply.error ?: L.t(R.string.coffre_outbox_morceau_refuse_par_conclave))
      }
      // Each part is recorded right after it succeeds, so an interruption resumes after it.
      cur = update(cur.key) { it.copy(sent = it.sent + i) } ?: return Outcome.Done(null)
      progress(cur.fraction)
    }

    // 3. Creer l'entree.
    val body =
      CoffreFiles.putBody(
        upload = cur.upload!!,
        envelope = cur.envelope!!,
        nameSealed = cur.nameSealed!!,
        type = CoffreFiles.Type(cur.ext, cur.mime),
        from = cur.from,
      )
    // The entry is created only after every part is in `sent`. The `!!` fields must have been set
    // when the job was queued.
    val reply = wire.json("PUT", "$FILES/${cur.file}", body.toString())
    return when {
      reply.code == 200 -> {
        progress(1f)
        Outcome.Done(reply.body)
      }
      waits(reply.code) -> Outcome.Wait
      // 404, ou 409 avec la liste des morceaux manquants : on les renvoie et on recommence une fois.
      (reply.code == 404 || reply.code == 409 && missing(reply.body) != null) && !restarted -> {
        // For example, if sent is {0,1,2} and the 409 lists missing [1], sent becomes {0,2}, and
        // the rerun sends only part 1 and then retries this PUT once.
        val lost = missing(reply.body)
        if (lost != null) {
          val after = update(cur.key) { it.copy(sent = it.sent - lost) }
            ?: return Outcome.Done(null)
          file(after, wire, progress, restarted = true)
        } else {
          // A 404 with no missing list means the upload is gone, so a fresh one is created.
          restart(cur, wire, progress)
        }
      }
      // 409 : si le conclave a deja ce fichier avec le meme sha256, l'envoi est fait.
      reply.code == CONFLICT -> stored(cur, wire)?.let { Outcome.Done(it) }
        ?: Outcome.Refused(L.t(R.string.coffre_outbox_version_plus_recente_ce_fichier))
      else -> Outcome.Refused(reply.error ?: L.t(R.string.coffre_outbox_fichier_refuse_par_conclave))
    }
  }

  /**
   * L'entree que le conclave a pour le fichier de [job], sous la forme `{"file": ...}`, si son
   * sha256 est celui de l'envoi ; null sinon ou sans lecture possible.
   */
  private fun stored(job: Job, wire: Wire): String? {
    // Reads the whole file listing and searches it for the entry whose id matches the job's file.
    val reply = wire.json("GET", FILES, null)
    if (reply.code != 200) return null
    val entry =
      runCatching {
          JsonParser.parseString(reply.body).asJsonObject
            .getAsJsonArray("files")
            ?.map { it.asJsonObject }
            ?.firstOrNull { it.get("id")?.asString == job.file }
        }
        .getOrNull() ?: return null
    // Sans sha256 identique, rien ne dit que c'est notre version.
    val sha = entry.get("sha256")?.takeIf { it.isJsonPrimitive }?.asString ?: return null
    // An empty local hash never matches, so a 409 on such a job is always refused.
    if (job.sha256.isEmpty() || !sha.equals(job.sha256, ignoreCase = true)) return null
    // Shapes the existing entry like a PUT reply, so callers of `Done` get the same form of body.
    return JsonObject().apply { add("file", entry) }.toString()
  }

  private fun restart(job: Job, wire: Wire, progress: (Float) -> Unit): Outcome {
    // Clears the upload and sent parts so step 1 creates a new upload. Passing `restarted = true`
    // allows only one restart per `run`.
    val fresh = update(job.key) { it.copy(upload = null, sent = emptySet()) }
      ?: return Outcome.Done(null)
    return file(fresh, wire, progress, restarted = true)
  }

  private fun missing(body: String?) =
    runCatching {
        // Returns null when the body is absent, unparsable, or has no `missing` array.
        JsonParser.parseString(body).asJsonObject.getAsJsonArray("missing")
          ?.map { it.asInt }?.toSet()
      }
      .getOrNull()

  // ── Persistance ────────────────────────────────────────────────────────────
  private fun read(): List<Job> =
    runCatching {
        // A store with nothing in it reads as an empty queue, and an unparsable store also reads
        // as empty.
        val raw = store.read() ?: return emptyList()
        // Entries that fail to decode are skipped, so the next write leaves them out for good.
        JsonParser.parseString(raw).asJsonArray.mapNotNull { runCatching { decode(it.asJsonObject) }.getOrNull() }
      }
      .getOrDefault(emptyList())

  /**
   * An empty queue is written as null rather than as an empty array.
   */
  private fun write(jobs: List<Job>) {
    val raw =
      if (jobs.isEmpty()) null
      else JsonArray().apply { jobs.forEach { add(encode(it)) } }.toString()
    store.write(raw)
  }

  private fun encode(j: Job): JsonObject =
    JsonObject().apply {
      addProperty("key", j.key)
      addProperty("type", j.type.name)
      addProperty("file", j.file)
      addProperty("path", j.path)
      addProperty("at", j.at)
      addProperty("ext", j.ext)
      addProperty("mime", j.mime)
      addProperty("plain_bytes", j.plainBytes)
      addProperty("cipher_bytes", j.cipherBytes)
      addProperty("sha256", j.sha256)
      j.envelope?.let { add("envelope", it) }
      j.nameSealed?.let { add("name_sealed", it) }
      j.from?.let { addProperty("from", it) }
      j.kind?.let { addProperty("kind", it.name) }
      j.upload?.let { addProperty("upload", it) }
      addProperty("part_bytes", j.partBytes)
      // `sent` is written sorted, so the stored form does not depend on set order.
      add("sent", JsonArray().apply { j.sent.sorted().forEach { add(it) } })
      j.reason?.let { addProperty("reason", it) }
    }

  private fun decode(o: JsonObject): Job {
    // Non-primitive values read as absent, which lets the optional fields fall back to their
    // defaults.
    fun s(key: String) = o.get(key)?.takeIf { it.isJsonPrimitive }?.asString
    return Job(
      key = s("key")!!,
      type = Type.valueOf(s("type")!!),
      file = s("file")!!,
      path = s("path")!!,
      at = o.get("at").asLong,
      ext = s("ext") ?: "",
      mime = s("mime") ?: "",
      plainBytes = o.get("plain_bytes")?.asLong ?: 0,
      cipherBytes = o.get("cipher_bytes")?.asLong ?: 0,
      sha256 = s("sha256") ?: "",
      envelope = o.get("envelope")?.takeIf { it.isJsonObject }?.asJsonObject,
      nameSealed = o.get("name_sealed")?.takeIf { it.isJsonObject }?.asJsonObject,
      from = s("from"),
      kind = s("kind")?.let(CoffreFiles.Kind::valueOf),
      upload = s("upload"),
      partBytes = o.get("part_bytes")?.asLong ?: (8L * 1024 * 1024),
      sent = o.getAsJsonArray("sent")?.map { it.asInt }?.toSet() ?: emptySet(),
      reason = s("reason"),
    )
  }

  companion object {
    /**
     * All conclave calls build their paths from this base.
     */
    const val FILES = "/api/conclave/vault/files"

    /** 24 heures. */
    const val TTL_MS = 24L * 60 * 60 * 1000

    /** Clef d'une intention d'envoi de fichier. */
    fun fileKey(id: String) = "file:$id"

    /**
     * The key includes the kind, so one file can have a pending version for each kind without
     * replacing the others.
     */
    fun versionKey(id: String, kind: CoffreFiles.Kind) = "version:$id:${kind.wire}"

    /** Codes pour lesquels on garde l'intention et on retentera plus tard. */
    fun waits(code: Int) = CoffreDrafts.waits(code)

    /**
     * Both codes are 409. In `version`, a 409 always means refused, while in `file` it is first
     * checked for a missing list and then against the stored hash.
     */
    private const val STALE = 409
    private const val CONFLICT = 409
  }
}
