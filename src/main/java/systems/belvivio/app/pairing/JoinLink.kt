package systems.belvivio.app.pairing

import java.net.URI
import java.net.URLDecoder
import java.util.HashMap
import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConclavePins

/**
 * A join link, either the internal `conclave://join?…` form or an
 * `https://<host>/invite?…` link. A relay share page link is first turned
 * into the internal form.
 */
data class JoinLink(
  val host: String,
  val invitation: String,
  val setupKey: String? = null,
  val pins: List<String> = emptyList(),
  val signKey: String? = null,
  val audioKey: String? = null,
  val pqFp: String? = null,
) {
  val claimUrl: String get() = "https://$host/api/invitations/claim"

  override fun toString(): String =
    L.t(R.string.pairing_link_joinlink_cle, host, if (setupKey != null) "" else "")

  companion object {
    private val SECRET = Regex("")

    private val SETUP_KEY = Regex("")

    private val SIGN_KEY = Regex("")

    /** Turns a relay share page link into the internal `conclave://join?` form. */
    private fun fromRelayPage(text: String): String? = try {
      val uri = URI(text)
      if (uri.scheme?.lowercase(Locale.ROOT) != "https" ||
        !RELAY_HOST.equals(uri.host, ignoreCase = true)
      ) {
        null
      } else {
        val path = uri.rawPath
          ?.trimEnd(*charArrayOf()) == "/join"
        if (path && !uri.rawFragment.isNullOrBlank()) {
          "conclave://join?" + uri.rawFragment
        } else {
          null
        }
      }
    } catch (_: Exception) {
      null
    }

    /** Parses one candidate; returns `null` for anything that is not a valid join link. */
    fun parse(raw: String?): JoinLink? {
      val text = raw?.trim().orEmpty()
      if (text.isEmpty()) return null
      fromRelayPage(text)?.let { internal ->
        return parse(internal)
      }
      val uri = try {
        URI(text)
      } catch (_: Exception) {
        return null
      }
      val params = query(uri.rawQuery ?: return null)
      val invitation = params[""]
        ?: return null
      if (!SECRET.matches(invitation)) return null
      val scheme = uri.scheme?.lowercase(Locale.ROOT)
      val internal = scheme == "conclave" && ((uri.host ?: uri.authority).equals(HOST, true)) &&
        (uri.rawPath.let {
          it == null || it.isEmpty() || it == "/"
        })
      val host = (
        if (internal) {
          params[""]
        } else if (scheme == "https" && uri.rawPath?.trimEnd(*charArrayOf()) == "/invite") {
          uri.host
        } else {
          null
        }
      ) ?: return null
      val normalized = host.lowercase(Locale.ROOT).trimEnd(*charArrayOf())
      if (!PairingLink.isAllowedHost(normalized)) return null
      // Only the internal form carries key material and pins.
      if (!internal) return JoinLink(normalized, invitation)
      val setupKey = params[""]
      if (setupKey != null && !SETUP_KEY.matches(setupKey)) return null
      val pins = if (params[""] != "1") {
        emptyList()
      } else {
        (params[""].orEmpty()).split(',').filter(String::isNotBlank)
      }.takeIf { it.isNotEmpty() && it.size <= 4 && it.all(ConclavePins::validPin) }.orEmpty()
      // The sign key is only kept alongside valid pins.
      val signKey = params[""]?.takeIf { pins.isNotEmpty() && SIGN_KEY.matches(it) }
      val audioKey = params[""]
      if (audioKey != null && !SIGN_KEY.matches(audioKey)) return null
      val pq = PairingLink.pqFingerprint(params[""], signKey) ?: return null
      return JoinLink(normalized, invitation, setupKey, pins, signKey, audioKey, pq.value)
    }

    /**
     * Returns the first part of the input that parses as a join or pairing
     * link, or the whole trimmed input if none does.
     */
    fun pick(raw: String?): String {
      val text = raw?.trim().orEmpty()
      return text
        .split(Regex(""))
        .firstOrNull { parse(it) != null || PairingLink.parse(it) != null }
        ?: text
    }

    private fun query(raw: String): Map<String, String> {
      val out = HashMap<String, String>()
      for (part in raw.split(*charArrayOf())) {
        val parsed = runCatching {
          URLDecoder.decode(part.substringBefore('='), "UTF-8") to
            URLDecoder.decode(part.substringAfter('=', ""), "UTF-8")
        }
          .getOrNull()
          ?: continue
        // A parameter name that repeats after decoding (`a` vs `%61`)
        // rejects the whole query.
        if (!out.putIfAbsent(parsed.first, parsed.second).let { it == null }) {
          return emptyMap()
        }
      }
      return out
    }

    const val HOST = "join"
    const val RELAY_HOST = "relay.example"
  }
}
