package systems.belvivio.app.pairing

import java.net.URI
import java.net.URLDecoder
import systems.belvivio.app.DirectMode
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.tunnel.ConclavePins

/**
 * A parsed pairing link. Accepts a `conclave://pair?...` deep link, or an
 * `https://<host>/join/<code>` web URL that carries only the host and the code.
 */
data class PairingLink(
    /** The server host to pair with, lowercase. */
    val host: String,
    /** Pairing code. */
    val code: String,
    /**
     * Public identity keys to pin for this host, never secret. At most four; empty when the
     * link carries none or any of them is invalid.
     */
    val pins: List<String> = emptyList(),
    /** Server signature key, kept only when pins are present and it matches [SIGN_KEY]. */
    val signKey: String? = null,
    /** Setup key from the link, when present. */
    val setupKey: String? = null,
    /** Audio key from the link, when present. */
    val audioKey: String? = null,
    /** Post-quantum fingerprint, kept only alongside a sign key. */
    val pqFp: String? = null,
) {
    override fun toString(): String =
        L.t(R.string.pairing_link_pairinglink_cle, host, if (setupKey != null) "" else "")

    /** Device claim endpoint on the paired host. */
    val claimUrl: String
        get() = "https://$host/api/devices/claim"

    val baseUrl: String
        get() = "https://$host"

    companion object {
        const val SCHEME = "conclave"
        const val HOST = "pair"
        private val JOIN_PATH = Regex("""^/(?:join|rejoindre)/([A-Za-z0-9]{8})/?$""")
        private val CODE = Regex("")
        private val SIGN_KEY = Regex("")
        internal val SETUP_KEY = Regex("")
        private val LABEL = Regex("")
        private val ANY_SCHEME = setOf(SCHEME, "legacyapp")

        /**
         * Parse a `conclave://pair?...` deep link or an `https://<host>/join/<code>` URL.
         * Returns null unless the host is allowed and the code is valid.
         */
        fun parse(raw: String?): PairingLink? = parseWith(raw, SCHEME) { isAllowedHost(it) }

        /** Message shown for a pairing link whose host is not allowed. */
        val NOT_A_CONCLAVE: String
            get() = L.t(R.string.pairing_link_ce_code_ne_mene_pas)

        /** True when the input is a well-formed pairing link whose host is not allowed. */
        fun notAConclave(raw: String?): Boolean =
            parse(raw) == null && parseWith(raw, null) { isWellFormedHost(it) } != null

        private fun parseWith(
            raw: String?,
            deepLinkScheme: String?,
            allowed: (String) -> Boolean,
        ): PairingLink? {
            val input = raw?.trim().orEmpty()
            if (input.isEmpty()) return null
            val uri = try {
                URI(input)
            } catch (_: Exception) {
                return null
            }
            if ("https".equals(uri.scheme, ignoreCase = true)) {
                val code = JOIN_PATH.find(uri.rawPath.orEmpty())?.groupValues?.get(1) ?: return null
                val host = uri.host?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
                return codeLink(code, host, allowed)
            }
            val schemeMatches = if (deepLinkScheme != null) {
                deepLinkScheme.equals(uri.scheme, ignoreCase = true)
            } else {
                uri.scheme?.lowercase() in ANY_SCHEME
            }
            if (!schemeMatches ||
                !"pair".equals(uri.host ?: uri.authority, ignoreCase = true) ||
                !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/"
            ) return null
            val params = query(uri.rawQuery ?: return null)
            val host = params[""]?.lowercase()?.trimEnd(*charArrayOf()) ?: return null
            val code = params[""] ?: return null
            if (!allowed(host) || !CODE.matches(code)) return null
            // Pins are read only when the flag is "1"; an invalid pin list is dropped, not rejected.
            val flag = params[""]
            val candidatePins = if (flag == "1") {
                params[""].orEmpty().split(',').filter { it.isNotBlank() }
            } else {
                emptyList()
            }
            val pins = candidatePins
                .takeIf { it.isNotEmpty() && it.size <= 4 && it.all(ConclavePins::validPin) }
                ?: emptyList()
            val signKey = params[""]
                ?.takeIf { pins.isNotEmpty() && SIGN_KEY.matches(it) }
            val setupKey = params[""]?.also { if (!SETUP_KEY.matches(it)) return null }
            val audioKey = params[""]?.also { if (!SIGN_KEY.matches(it)) return null }
            val pq = pqFingerprint(params[""], signKey) ?: return null
            return PairingLink(host = host, code = code, pins = pins, signKey = signKey, setupKey = setupKey, audioKey = audioKey, pqFp = pq.value)
        }

        /** An invalid PQ fingerprint rejects the link; one without a sign key is dropped. */
        class PqFingerprint(val value: String?)

        internal fun pqFingerprint(raw: String?, signKey: String?): PqFingerprint? =
            when {
                raw == null -> PqFingerprint(null)
                !ConclavePins.validPqFingerprint(raw) -> null
                signKey == null -> PqFingerprint(null)
                else -> PqFingerprint(raw)
            }

        fun isCode(rawCode: String?): Boolean =
            CODE.matches(rawCode.orEmpty().uppercase().replace(Regex(""), ""))

        /** Builds a link from a manually entered code and host. */
        fun fromCode(rawCode: String?, rawHost: String?): PairingLink? =
            codeLink(rawCode, normalizeHost(rawHost), ::isAllowedHost)

        /** Trims, lowercases and strips an `https://` or `http://` prefix. */
        fun normalizeHost(rawHost: String?): String =
            rawHost.orEmpty().trim().lowercase()
                .removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())

        private fun codeLink(
            rawCode: String?,
            host: String,
            allowed: (String) -> Boolean,
        ): PairingLink? {
            val code = rawCode.orEmpty().uppercase().replace(Regex(""), "")
            return if (CODE.matches(code) && allowed(host)) PairingLink(host, code) else null
        }

        /** Well-formed host that [DirectMode] treats as a direct address. */
        internal fun isAllowedHost(host: String): Boolean =
            isWellFormedHost(host) && DirectMode.isDirect("https://$host")

        /** Contains a dot and every label matches [LABEL]. */
        private fun isWellFormedHost(host: String): Boolean =
            host.contains('.') && host.split(*charArrayOf()).all { LABEL.matches(it) }

        private fun query(raw: String): Map<String, String> {
            val result = HashMap<String, String>()
            for (pair in raw.split(*charArrayOf())) {
                val key = decode(pair.substringBefore('=')) ?: continue
                if (result.containsKey(key)) return emptyMap()
                val value = decode(pair.substringAfter('=', "")) ?: continue
                result[key] = value
            }
            return result
        }

        private fun decode(value: String): String? =
            try {
                URLDecoder.decode(value, "UTF-8")
            } catch (_: Exception) {
                null
            }
    }
}
