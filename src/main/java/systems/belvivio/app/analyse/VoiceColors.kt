/*
 * Assigns each speaker key a colour slot and turns slots into opaque ARGB colours. slots() pins
 * numbered backend labels to their own number and packs every other key in after them. at() reads
 * the twelve fixed stops for low slots and computes HSV colours beyond them, and of() chains the
 * two. No state is held, so the same key list always yields the same colours.
 */
package systems.belvivio.app.analyse

import kotlin.Triple
import kotlin.math.abs
import kotlin.ranges.coerceIn
import kotlin.text.Regex

/**
 * The voice palette: one stable colour per speaker key, via [of] or [at].
 *
 *  - **Labels keep their index.** Keys of the form `SPEAKER_n` take `n` as
 *    their slot; every other key takes the next free slot after the highest
 *    such index, in order of first appearance.
 *  - **Slots never collide.** The curated [PALETTE] covers the first twelve
 *    slots, and further slots take golden-angle hues, alternating between
 *    two brightness levels.
 *
 * Pure data in, colours out: [slots]/[of] take speaker keys and return one
 * slot or ARGB colour per key, and [at] maps a slot to its colour.
 */
object VoiceColors {

    // Backend speaker labels: the captured digits are the label's slot.
    private val SPEAKER = Regex("""^SPEAKER_(\d+)$""")

    /**
     * The twelve curated ARGB stops.
     */
    val PALETTE = intArrayOf(
        0xFFC41E3A.toInt(), 0xFF2F6FB0.toInt(), 0xFF2C7A4B.toInt(), 0xFFA8650F.toInt(),
        0xFF7A4BB0.toInt(), 0xFF1E8C8C.toInt(), 0xFFB02E7C.toInt(), 0xFF6B7F1A.toInt(),
        0xFF3D4BC0.toInt(), 0xFF9A4A2A.toInt(), 0xFF55657A.toInt(), 0xFF9C7A00.toInt(),
    )

    /**
     * The colour for an already-resolved [slot].
     */
    fun at(slot: Int): Int {
        // Slots 0 to 11 read the fixed table directly.
        if (slot in PALETTE.indices) return PALETTE[slot]
        val i = slot - PALETTE.size
        // Example: slot 12 gives i 0, hue 17.0 and value 0.62, and slot 13 gives hue 154.508 and
        // value 0.52, so neighbouring slots differ in both hue and brightness.
        val hue = ((i * 137.508 + 17.0) % 360.0).toFloat()
        val value = if (i % 2 == 0) 0.62f else 0.52f
        return hsv(hue, 0.62f, value)
    }

    /**
     * One slot per key: `SPEAKER_n` keys keep slot `n`, and other keys pack
     * in after the highest such slot, in order of first appearance.
     */
    fun slots(keys: Iterable<String>): Map<String, Int> {
        val out = linkedMapOf<String, Int>()
        // distinct keeps each key's first appearance, which sets the packing order for unnumbered
        // keys.
        val order = keys.filterNotNull().distinct()
        for (k in order) {
            // Keys that are not exactly SPEAKER_ followed by digits are left for the second pass.
            val slot = SPEAKER.find(k)?.groupValues?.get(1)?.toInt() ?: continue
            out[k] = slot
        }
        // Example: keys SPEAKER_2, Ann, SPEAKER_0, Bo give SPEAKER_2 slot 2 and SPEAKER_0 slot 0;
        // next then starts at 3, so Ann gets 3 and Bo gets 4. With no numbered keys, packing
        // starts at 0.
        var next = (out.values.maxOrNull() ?: -1) + 1
        for (k in order) {
            if (k !in out) {
                out[k] = next
                next += 1
            }
        }
        // The linked map lists numbered keys first, then unnumbered ones, each group in
        // first-appearance order.
        return out
    }

    /**
     * The ARGB colour for every key, from its slot in [slots].
     */
    fun of(keys: Iterable<String>): Map<String, Int> =
        slots(keys).mapValues { (_, slot) -> at(slot) }

    // Minimal HSV→ARGB (h in [0,360), s and v in [0,1]), fully opaque.
    private fun hsv(h: Float, s: Float, v: Float): Int {
        val c = v * s
        val x = c * (1f - abs((h / 60f) % 2 - 1f))
        val m = v - c
        // The hue's 60-degree sector decides which channel gets the chroma c and which gets the
        // intermediate x.
        val (r, g, b) = when ((h / 60f).toInt() % 6) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        fun ch(v: Float) = ((v + m) * 255f).toInt().coerceIn(0, 255)
        // Alpha is always 0xFF.
        return (0xFF shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }
}
