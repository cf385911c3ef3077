/*
 * Averages every factor consecutive input samples into one 16-bit little-endian output sample,
 * carrying the partial sum and count across feed calls. The buffer is sized from the samples
 * already held plus n: with factor 3, two held and n = 4, it holds two samples, or four bytes.
 */
package systems.belvivio.app.record

/**
 * Réduit la cadence d'échantillonnage d'un facteur entier ([factor], 3 par
 * défaut) en moyennant chaque groupe d'échantillons. La sortie est en PCM
 * 16 bits little-endian ; le groupe entamé reste en état jusqu'au
 * prochain appel.
 */
class Downsampler(private val factor: Int = 3) {

    private var held = 0
    private var sum = 0

    /** Accumule [n] échantillons de [input] et renvoie les moyennes complètes. */
    fun feed(input: ShortArray, n: Int): ByteArray {
        val outAll = ByteArray((held + n) / factor * 2)
        var o = 0
        for (i in 0 until n) {
            sum += input[i]
            held++
            if (held == factor) {
                // Integer division truncates toward zero, so a sum of -5 with factor 3 gives -1.
                val v = sum / factor
                outAll[o++] = (v and 0xFF).toByte()
                outAll[o++] = (v shr 8 and 0xFF).toByte()
                sum = 0
                held = 0
            }
        }
        return outAll
    }
}
