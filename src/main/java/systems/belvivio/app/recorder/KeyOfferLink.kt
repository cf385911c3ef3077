/*
 * Validates a conclave-key link and turns it into host, port and one or two fingerprints,
 * returning null for anything that does not fit. parse first matches the whole trimmed text
 * against PATTERN, then reads query values through param. isBoxPairing only checks the prefix of a
 * different scheme.
 */
package systems.belvivio.app.recorder

import java.util.Locale

/**
 * A parsed conclave-key:// offer link.
 */
data class KeyOfferLink(val host: String, val port: Int, val fingerprint: String, val fingerprint384: String? = null) {

    companion object {
        /**
         * The host allows 1 to 253 letters, digits, dots and hyphens, and the port 1 to 5 digits.
         * An optional slash may follow, and everything after the question mark is the query.
         */
        private val PATTERN = Regex("""^conclave-key://([A-Za-z0-9.\-]{1,253}):([0-9]{1,5})/?\?(.*)$""")
        /**
         * Exactly 16 lowercase hex digits; param lowercases values first, so uppercase input still
         * matches.
         */
        private val FP = Regex("^[0-9a-f]{16}$")

        fun parse(raw: String?): KeyOfferLink? {
            if (raw == null) return null
            val m = PATTERN.matchEntire(raw.trim()) ?: return null
            val (host, portS, query) = m.destructured
            // Five digits allow up to 99999, so a port of 0 or 70000 returns null here.
            val port = portS.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val fp = param(query, "f") ?: return null
            if (!FP.matches(fp)) return null
            // The g param is optional; a malformed one is dropped.
            val g = param(query, "g")?.takeIf { FP.matches(it) }
            return KeyOfferLink(host, port, fp, g)
        }

        private fun param(s: String, name: String): String? {
            for (part in s.split('&')) {
                val eq = part.indexOf('=')
                // Parts with no '=' or an empty name (eq 0) are skipped.
                if (eq <= 0) continue
                // The first matching name wins, so f=aa&f=bb reads aa.
                if (part.substring(0, eq) == name) return part.substring(eq + 1).lowercase(Locale.ROOT)
            }
            return null
        }

        /** True when the text is a conclave:// box pairing link. */
        fun isBoxPairing(raw: String?): Boolean =
            raw?.trim()?.startsWith("conclave://") == true
    }
}
