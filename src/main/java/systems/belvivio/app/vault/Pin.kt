/*
 * Derives a 256-bit key from the code and salt using 120,000 PBKDF2 iterations, and maps
 * consecutive failures to a waiting time.
 */
package systems.belvivio.app.vault

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Le code conclave : sa dérivation (**`PBKDF2WithHmacSHA1`**) et son barème anti-bruteforce.
 */
object Pin {

    private const val ITERATIONS = 120_000

    fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        } finally {
            spec.clearPassword()
        }
    }

    /**
     * Temps d'attente avant le prochain essai, en ms, selon le nombre d'échecs consécutifs. Aucun jusqu'à 4
     * échecs, puis un backoff exponentiel plafonné à 1 h.
     */
    fun backoffMs(fails: Int): Long {
        if (fails < 5) return 0L
        val exp = (fails - 5).coerceAtMost(7)
        // The wait is 30 s at 5 failures and doubles each time: 6 failures give 60 s and 11 give
        // 1,920,000 ms. From 12 failures the shift stays at 7, and 3,840,000 is capped to
        // 3,600,000.
        return (30_000L shl exp).coerceAtMost(3_600_000L)
    }
}
