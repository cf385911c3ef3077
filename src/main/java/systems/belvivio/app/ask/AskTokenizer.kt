package systems.belvivio.app.ask

import java.text.Normalizer
import kotlin.math.max
import kotlin.math.min

/** Unigram (SentencePiece) tokenizer in pure Kotlin.
 *
 *  Keeps the highest-scoring segmentation of each normalized, ▁-prefixed word (Viterbi over
 *  the vocabulary scores); a span with no vocabulary cover becomes one <unk> token. *pure*. */
class AskTokenizer(vocab: String) {

    private val ids = HashMap<String, Int>()
    private val scores: FloatArray
    private val maxLength: Int
    private val unkScore: Float

    init {
        // One "piece<TAB>score" row per id; the special rows (ids up to UNK) are not matched
        // as content.
        val rows = vocab.split('\n')
        val lines = if (rows.lastOrNull()?.isEmpty() == true) rows.dropLast(1) else rows
        scores = FloatArray(lines.size)
        var maxLen = 1
        lines.forEachIndexed { id, line ->
            val tab = line.indexOf('\t')
            val piece = if (tab < 0) line else line.substring(0, tab)
            scores[id] = if (tab < 0) 0f else line.substring(tab + 1).toFloatOrNull() ?: 0f
            if (id > UNK) {
                ids[piece] = id
                maxLen = max(maxLen, piece.codePointCount(0, piece.length))
            }
        }
        maxLength = maxLen
        // <unk> scores 10 below the lowest real piece.
        unkScore = (scores.drop(UNK + 1).minOrNull() ?: 0f) - 10f
    }

    val size: Int get() = scores.size

    /** Best-scoring segmentation of one space-free word. Pure. */
    internal fun word(cps: IntArray): List<Int> {
        val n = cps.size
        val best = FloatArray(n + 1) { Float.NEGATIVE_INFINITY }
        val back = IntArray(n + 1)
        val via = IntArray(n + 1) { -1 }
        best[0] = 0f
        for (start in 0 until n) {
            if (best[start] == Float.NEGATIVE_INFINITY) continue
            // Whether the single code point at [start] is itself a piece.
            var covered = false
            val sb = StringBuilder()
            for (end in start + 1..min(n, start + maxLength)) {
                sb.appendCodePoint(cps[end - 1])
                val id = ids[sb.toString()] ?: continue
                if (end == start + 1) covered = true
                val score = best[start] + scores[id]
                if (score > best[end]) {
                    best[end] = score; back[end] = start; via[end] = id
                }
            }
            if (!covered) {
                val score = best[start] + unkScore
                if (score > best[start + 1]) {
                    best[start + 1] = score; back[start + 1] = start; via[start + 1] = UNK
                }
            }
        }
        val covered = ArrayList<Int>()
        var e = n
        while (e > 0) { covered.add(via[e]); e = back[e] }
        covered.reverse()
        // Consecutive <unk> pieces collapse into one.
        val fused = ArrayList<Int>(covered.size)
        for (id in covered) {
            if (id == UNK && fused.lastOrNull() == UNK) continue
            fused += id
        }
        return fused
    }

    /** Token ids for [text]: BOS, the pieces of each ▁-prefixed normalized word, then EOS;
     *  at most [maxTokens] ids. */
    fun encode(text: String, maxTokens: Int = 256): IntArray {
        val out = arrayListOf(BOS)
        for (part in normalize(text).split(' ')) {
            if (part.isEmpty()) continue
            out.addAll(word(("▁" + part).codePoints().toArray()))
            if (out.size >= maxTokens) break
        }
        // Head truncation that keeps EOS last.
        return (out.take(maxTokens - 1) + EOS).toIntArray()
    }

    companion object {
        // Special token ids.
        const val BOS = 0
        const val PAD = 1
        const val EOS = 2
        const val UNK = 3

        /** NFKC, with control, format, surrogate, private-use and unassigned code points
         *  dropped, and whitespace runs collapsed to one space. *pure*. */
        fun normalize(text: String): String {
            val s = Normalizer.normalize(text, Normalizer.Form.NFKC)
            val out = StringBuilder()
            var lastSpace = true
            s.codePoints().forEach { cp ->
                when {
                    Character.isWhitespace(cp) || Character.isSpaceChar(cp) -> {
                        if (!lastSpace) out.append(' ')
                        lastSpace = true
                    }
                    // Dropped without affecting whitespace collapsing.
                    Character.getType(cp).let {
                        it == Character.CONTROL.toInt() || it == Character.FORMAT.toInt() ||
                        it == Character.SURROGATE.toInt() ||
                        it == Character.PRIVATE_USE.toInt() ||
                        it == Character.UNASSIGNED.toInt()
                    } -> Unit
                    else -> { out.appendCodePoint(cp); lastSpace = false }
                }
            }
            if (out.endsWith(" ")) out.setLength(out.length - 1)
            return out.toString()
        }
    }
}
