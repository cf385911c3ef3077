/*
 * Keeps a bounded, synchronized history of input levels, oldest first. Once full, it shifts the
 * whole array left so snapshots keep chronological order.
 */
package systems.belvivio.app.record

/**
 * Les [size] derniers niveaux d'entrée (200 par défaut) ; au-delà, le plus
 * ancien est écrasé.
 */
class LevelHistory(private val size: Int = 200) {
    private val values = FloatArray(size)
    private var count = 0

    @Synchronized
    fun add(level: Float) {
        if (count < size) {
            values[count++] = level
        } else {
            System.arraycopy(values, 1, values, 0, size - 1)
            values[size - 1] = level
        }
    }

    @Synchronized
    fun clear() {
        count = 0
    }

    /**
     * Copie de taille [size] : les niveaux connus sont alignés à droite,
     * précédés de zéros.
     */
    @Synchronized
    fun snapshot(): FloatArray {
        val out = FloatArray(size)
        // With count 3 and size 200, the known levels land in indices 197 to 199. clear only
        // resets count, so stale values are never copied.
        System.arraycopy(values, 0, out, size - count, count)
        return out
    }
}
