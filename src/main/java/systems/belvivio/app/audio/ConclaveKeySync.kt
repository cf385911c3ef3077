/*
 * Keeps this phone's copy of the Conclave's shared key in step with the server. run() reads the
 * server's view of the key and creates the key when it is absent and creation is allowed. It then
 * checks the signature, unwraps this phone's copy into the vault, wraps the key for readers still
 * missing one, and lets the author rewrap their own objects. approve, refuse and wrapForDevice
 * reuse the same view, open and wrap steps for single requests. Key material read from the vault
 * is zeroed in finally blocks as soon as it has been used.
 */
package systems.belvivio.app.audio

import android.content.Context

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URLEncoder

import systems.belvivio.app.AppLog
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi
import systems.belvivio.app.notices.Notices
import systems.belvivio.app.recorder.RecorderStore
import systems.belvivio.app.ui.KeyWords
import systems.belvivio.audio.AudioEnvelope

/**
 * Synchronisation de la clé du Conclave avec le serveur : création,
 * ouverture de la copie de ce téléphone, emballage pour les lecteurs qui
 * n'en ont pas encore, et traitement des demandes d'approbation.
 */
class ConclaveKeySync(private val context: Context) {

  private val vault = AudioKeyVault(context)
  private val settings = AppSettings(context)
  /**
   * A getter rather than a stored value, so every call builds a ServerApi from the current base
   * URL and device token in settings.
   */
  private val api: ServerApi get() = ServerApi(settings.baseUrl, settings.deviceToken)

  /**
   * Collapses a call result to a JSON object, giving null on a reported error, a missing body or a
   * body that is not a JSON object; callers read null as "no usable answer".
   */
  private fun json(result: ServerApi.Raw): JsonObject? =
    if (result.error != null) null
    else result.body?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }

  private fun post(path: String, body: JsonObject, method: String = "POST"): ServerApi.Raw =
    api.call(method, path, body.toString())

  /** Etat de la clé de l'espace, ou null si le serveur n'a pas pu répondre. */
  fun view(): ConclaveTextKey.View? =
    json(api.call("GET", TEXT_KEY_PATH))?.let(ConclaveTextKey::viewOf)

  /**
   * Crée la clé si elle manque et que l'on peut le faire, ouvre la copie
   * de ce téléphone, emballe celles des lecteurs qui n'en disposent pas,
   * puis fait reprendre par l'auteur ses objets.
   */
  fun run(member: String?, keys: JsonArray?): Outcome {
    // Without settings or a private key in the vault nothing can be unwrapped or signed, so an
    // all-default Outcome (false, false, 0, 0) is returned.
    if (!settings.isConfigured || !vault.hasKey) return Outcome()
    val own = vault.ownerPublic ?: return Outcome()
    var view = view() ?: return Outcome()
    val devices = ownDevices(member, keys, own)
    // Reader keys are only taken from the payload when both the member and the keys are given;
    // otherwise creation and root lookup see an empty list.
    val onDevice = if (member != null && keys != null)
      DeviceApprovals.keysOf(keys) else emptyList()
    // Identité d'origine épinglée, s'il y en a une.
    val ancestor = PeerKey.pinned(context)
    var created = false
    // Creation needs three things: the server has no key, it allows creation, and the member is
    // known. On success, view is replaced by the server's answer so the later steps work on the
    // new key.
    if (view.key == null) {
      if (!view.canCreate || member == null) return Outcome()
      view = create(member, createReaders(member, onDevice, own, ancestor)) ?: return Outcome()
      created = view.key?.let { vault.hasConclaveKey(it.kid) } ?: false
    }
    val key = view.key ?: return Outcome(created = created)
    // The signature is checked before any wrapping, so a key whose signature fails never gets
    // copies made from this phone.
    if (!ConclaveTextKey.signatureHolds(key)) {
      AppLog.append("Clé du Conclave : signature invalide, rien n'est emballé (${key.kid})")
      return Outcome(created = created)
    }
    // Also runs right after creation; create() has already stored the material, so open() returns
    // false in that case.
    val opened = open(key, view.wraps)

    val material = vault.conclaveKey(key.kid)
    // Without material (no copy addressed to this phone, or an unreadable one), nothing can be
    // wrapped or rewrapped.
    if (material == null) return Outcome(created = created, opened = opened)
    try {
      // Les demandes en attente ne sont lues que si un membre attend sa copie.
      val holders = view.missing.any { !it.device && !it.approvalPending }
      val has = if (holders) requests().map { it.member }.toSet() else emptySet()
      val holdersOf = if (member == null) null else PeerKey.rootOf(member, onDevice, own, ancestor)?.public
      // The predicate drops any reader whose public key vault.observe reports as CHANGED for
      // "membre-<member>"; any other decision lets the reader through.
      val targets = ConclaveTextKey.toWrap(view.missing, member, devices.values.toSet(),
        has, holdersOf) { reader ->
        vault.observe("membre-" + reader.member, reader.public) != KeyPinning.Decision.CHANGED
      }

      // All wraps go in one request. A refused request counts as 0, and otherwise the count is
      // taken from the server's answer with wraps.size passed alongside.
      val wrapped = if (targets.isEmpty()) 0 else {
        val wraps = targets.map { reader ->
          ConclaveTextKey.wrap(
            material, AudioEnvelope.unb64u(reader.public),
            key.conclave, if (reader.device) reader.name else reader.member)
        }
        val result = post(WRAPS_PATH, ConclaveTextKey.wrapsBody(wraps))
        if (result.error != null) {
          AppLog.append("Clé du Conclave : emballages refusés (${result.code} ${result.error})")
          0
        } else {
          ConclaveTextKey.wrappedCount(json(result), wraps.size)
        }
      }
      // Reprise par l'auteur : sa clé racine si elle est connue, sinon la
      // nôtre, à moins qu'une identité d'origine ne soit épinglée.
      val rewrapping = holdersOf ?: own.takeIf { ancestor == null }
      val rewrapped = rewrap(member, rewrapping, key, material)
      return Outcome(created, opened, wrapped, rewrapped)
    } finally {
      // Runs on every exit, including exceptions from wrapping or posting.
      material.fill(0)
    }
  }

  /** Nos autres appareils, par nom, avec leur clé publique. */
  private fun ownDevices(authorMember: String?, readers: JsonArray?, own: String): Map<String, String> {
    // Either argument null gives an empty map; when several entries share a name, associate keeps
    // the last key.
    if (authorMember == null || readers == null) return emptyMap()
    return DeviceApprovals.otherDevices(
      authorMember, DeviceApprovals.keysOf(readers), own,
      PeerKey.pinned(context),
      vault.formerPublic,
    ).associate { it.name to it.public }
  }

  /**
   * Crée la clé du Conclave, emballée pour chacun de [readers]
   * (membre, clé publique).
   */
  private fun create(authorMember: String, readers: List<Pair<String, String>>): ConclaveTextKey.View? {
    // No key is generated when there is no reader or no active Conclave id.
    if (readers.isEmpty()) return null
    val conclave = conclaveId() ?: return null
    val key = AudioEnvelope.newPrivateKey()
    val seed = vault.signingSeed()
    // If the signing seed is missing, the freshly generated key is zeroed before returning, since
    // the finally block below is not reached.
    if (seed == null) { key.fill(0); return null }
    try {
      val wraps = readers.map { (member, public) ->
        ConclaveTextKey.wrap(key, AudioEnvelope.unb64u(public), conclave, member)
      }
      val body = ConclaveTextKey.createBody(conclave, key, seed, RecorderStore.utcNow(), wraps)
      val result = post(TEXT_KEY_PATH, body)
      val createdView = json(result)?.let(ConclaveTextKey::viewOf)
      val keyView = createdView?.key
      // The result only counts as created if the server returns a key whose public part equals the
      // one just sent. Otherwise the new key is discarded unstored.
      if (keyView == null || keyView.public != body.get("public").asString) {
        AppLog.append("Clé du Conclave : création refusée (${result.code} ${result.error})")
        // Sur 409, on relit l'état du serveur.
        return if (result.code == 409) view() else null
      }
      // Stored under the kid the server assigned, before the finally block zeroes the local array.
      vault.storeConclaveKey(keyView.kid, key)
      AppLog.append("Clé du Conclave créée sur ce téléphone (${keyView.kid})")
      return createdView
    } finally {
      key.fill(0)
      seed.fill(0)
    }
  }

  /** Lecteurs de la clé à sa création, hormis l'ancienne clé de ce téléphone. */
  private fun createReaders(
    authorMember: String,
    readers: List<Approvals.Key>,
    own: String,
    ancestorKey: String?,
  ): List<Pair<String, String>> {
    val fromReaders = ConclaveTextKey.createReaders(authorMember, readers, own, ancestorKey)
      .filter { it.second != vault.formerPublic }
    // Example: if the only candidate was this phone's former key, the filter leaves nothing. The
    // author's own key is then used alone, or an empty list is returned when an ancestor is
    // pinned, which makes create() return null.
    if (fromReaders.isNotEmpty()) return fromReaders
    // Faute d'autre lecteur, ce téléphone seul, sauf si une identité
    // d'origine est épinglée.
    return if (ancestorKey == null) listOf(authorMember to own) else emptyList()
  }

  /**
   * Null when the account call gives no account or no active Conclave.
   */
  private fun conclaveId(): String? = api.fetchAccount().account?.active?.id

  /**
   * Ouvre la copie adressée à ce téléphone et la conserve sous le kid de
   * la clé. Rend true si elle vient d'être ouverte.
   */
  private fun open(key: ConclaveTextKey.Key, wraps: List<JsonObject>): Boolean {
    // Returning false when the key is already held makes the result mean "newly opened"; fetchOwn
    // checks the vault afterwards instead.
    if (vault.hasConclaveKey(key.kid)) return false
    val own = vault.ownerPublic ?: return false
    // The copy addressed to this phone is found by comparing each wrap's "kid" with the kid
    // derived from our public key bytes; the first match is used.
    val kid = AudioEnvelope.kid(AudioEnvelope.unb64u(own))
    val mine = wraps.firstOrNull { it.get("kid")?.asString == kid } ?: return false
    val key_ = vault.privateKey() ?: return false
    try {
      val material = ConclaveTextKey.unwrap(mine, key_, key.conclave, key.kid)
      try {
        vault.storeConclaveKey(key.kid, material)
      } finally {
        material.fill(0)
      }
    } catch (e: Exception) {
      AppLog.append("Clé du Conclave : copie illisible (${e.message})")
      return false
    } finally {
      key_.fill(0)
    }
    return true
  }

  /** Reprise par l'auteur de ses objets ; rend le nombre d'objets réemballés. */
  private fun rewrap(
    authorMember: String?,
    authorPublic: String?,
    key: ConclaveTextKey.Key,
    material: ByteArray,
  ): Int {
    // No author or no author key means no rewrapping, so 0 is returned.
    if (authorMember == null || authorPublic == null) return 0
    try {
      // Kids, members and ids are URL-encoded before they go into query strings and path segments.
      val encode = { s: String -> URLEncoder.encode(s, "UTF-8") }
      // Passes three callbacks: a fetch of items to wrap, which yields an empty object on failure,
      // and two posts that throw on a server error. Any exception that escapes is logged and
      // counted as 0.
      val outcome = AuthorRewrap.run(
        authorMember, authorPublic, key.kid, material,
        { kid, member ->
          json(api.call("GET", "/api/audio/text-to-wrap?kid=${encode(kid)}&reader=${encode(member)}")) ?: JsonObject()
        },
        { id, wrap -> api.call("POST", "/api/audio/recordings/${encode(id)}/text-wraps", wrap.toString()).error?.let { throw IllegalStateException(it.toString()) } },
        { id, wrap -> api.call("POST", "/api/conclave/tags/${encode(id)}/sealed-label/wraps", wrap.toString()).error?.let { throw IllegalStateException(it.toString()) } },
      )
      // Logs only when at least one object was attempted.
      if (outcome.wrapped + outcome.failed > 0)
        AppLog.append(
          "Clé du Conclave : ${outcome.wrapped} objet(s) repris par leur auteur" +
            if (outcome.failed > 0) ", ${outcome.failed} en échec" else "",
        )
      return outcome.wrapped
    } catch (e: Exception) {
      AppLog.append("Clé du Conclave : reprise par l'auteur : ${e.message}")
      return 0
    }
  }

  /** Récupère et ouvre notre copie de la clé du Conclave. */
  fun fetchOwn(): Boolean {
    val view = view() ?: return false
    val key = view.key ?: return false
    if (!ConclaveTextKey.signatureHolds(key)) return false
    open(key, view.wraps)
    // True also when the key was already held before this call, not only when it was just opened.
    return vault.hasConclaveKey(key.kid)
  }

  /**
   * Copie de la clé du Conclave pour un appareil, ou null si ce téléphone
   * ne la détient pas.
   */
  fun wrapForDevice(devicePublic: String, deviceName: String): JsonObject? {
    val view = view() ?: return null
    val key = view.key ?: return null
    if (!ConclaveTextKey.signatureHolds(key)) return null
    open(key, view.wraps)
    // Opening first lets a copy be produced even when this phone had not yet stored its own.
    val material = vault.conclaveKey(key.kid) ?: return null
    try {
      return ConclaveTextKey.wrap(
        material, AudioEnvelope.unb64u(devicePublic), key.conclave, deviceName)
    } finally {
      material.fill(0)
    }
  }

  /** Demandes d'approbation en attente. */
  fun requests(): List<ConclaveTextKey.Request> =
    json(api.call("GET", APPROVALS_PATH))?.let(ConclaveTextKey::requestsOf) ?: emptyList()

  /** Approuve une demande : emballe la copie de la clé du Conclave pour le demandeur. */
  fun approve(r: ConclaveTextKey.Request): Reply {
    // Unlike run(), approve does not check whether the settings are configured before calling the
    // server.
    val view = view() ?: return Reply(L.t(R.string.direct_mode_conclave_injoignable))
    val key = view.key
    if (key == null || !ConclaveTextKey.signatureHolds(key)) {
      val reply = Reply(KeyWords.TRY_LATER)
      KeyWords.detail(L.t(R.string.conclave_key_sync_cle_conclave_introuvable_ou_mal))
      return reply
    }
    open(key, view.wraps)
    // A requester whose pinned key has changed is refused before any key material is read.
    if (vault.observe("membre-" + r.member, r.public) == KeyPinning.Decision.CHANGED)
      return Reply(KeyWords.PERSON_CHANGED)
    val material = vault.conclaveKey(key.kid)
    if (material == null) {
      val reply = Reply(KeyWords.TRY_LATER)
      KeyWords.detail(L.t(R.string.conclave_key_sync_cle_conclave_absente_ce_telephone))
      return reply
    }
    val wrap = try {
      ConclaveTextKey.wrap(
        material, AudioEnvelope.unb64u(r.public),
        key.conclave, r.member)
    } finally {
      material.fill(0)
    }
    // The single wrap is posted to the request's own path, keyed by its id.
    val result = post("$APPROVALS_PATH/${r.id}", ConclaveTextKey.approveBody(listOf(wrap)))
    return Reply(result.error, result.code)
  }

  /** Refuse une demande. */
  fun refuse(r: ConclaveTextKey.Request): Reply {
    val result = post("$APPROVALS_PATH/${r.id}", ConclaveTextKey.refuseBody())
    return Reply(result.error, result.code)
  }

  /** Résultat d'une synchronisation. */
  data class Outcome(
    val created: Boolean = false,
    val opened: Boolean = false,
    val wrapped: Int = 0,
    val rewrapped: Int = 0,
  )

  /**
   * A null error means success. settled is only true when there is an error and Notices.settled
   * accepts the code.
   */
  data class Reply(val error: String?, val code: Int = 0) {
    val settled: Boolean get() = error != null && Notices.settled(code)
  }

  companion object {
    const val APPROVALS_PATH = "/api/conclave/approvals"
    const val TEXT_KEY_PATH = "/api/conclave/text-key"
    const val WRAPS_PATH = "/api/conclave/text-key/wraps"

    /**
     * Installs a process-wide lookup on SealedText. The application context keeps it from holding
     * a shorter-lived context. The former key wins, and the Conclave key is only returned when
     * this phone holds it.
     */
    fun install(context: Context) {
      // Clé supplémentaire pour le texte scellé : l'ancienne clé, sinon
      // celle du Conclave si ce téléphone la détient.
      val vault = AudioKeyVault(context.applicationContext)
      SealedText.extraKey = { kid ->
        vault.formerKey(kid) ?: if (vault.hasConclaveKey(kid)) vault.conclaveKey(kid) else null
      }
    }
  }
}
