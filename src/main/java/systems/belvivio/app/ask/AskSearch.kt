package systems.belvivio.app.ask

import android.content.Context
import kotlin.math.max

/** On-device search over the Ask index: BM25 and, when a query vector is given, vector
 *  similarity, fused by [Ask.fuse]. Retrieval only. Pure-JVM ranking is in [Ask]; this wires
 *  it to the on-disk store. */
object AskSearch {

    /** Ranked passage indices (best first) for [question] over [index], or empty if nothing
     *  matches. Uses vector similarity (when [query] is given) and BM25, fused, over the
     *  passages the question's recording filters admit. *pure* with respect to Android. */
    fun rank(index: AskStore.Loaded, question: String, query: FloatArray?, now: Long = System.currentTimeMillis()): List<Int> {
        if (index.passages.isEmpty()) return emptyList()

        // Recording filters parsed from the question, over the recordings that have passages.
        val meta = index.records.filterValues { it.passages.isNotEmpty() }.mapValues { it.value.meta }
        val filters = Ask.filters(
            question, now,
            meta.values.flatMap { it.participants }.distinct(),
            meta.values.flatMap { it.themes }.distinct(),
        )
        val ok = Ask.allowed(meta, filters)
        val candidates = index.passages.indices.filter { index.passages[it].fiche in ok }
        if (candidates.isEmpty()) return emptyList()

        // BM25 over the candidates (lexical, exact codes/names).
        val lists = ArrayList<DoubleArray>().apply {
            add(Ask.bm25(Ask.terms(question), candidates.map { index.terms[it] }))
            // Vector similarity when a query vector is given; otherwise BM25 alone ranks.
            if (query != null) {
                add(DoubleArray(candidates.size) { k ->
                    val i = candidates[k]
                    val v = index.vectors[i]
                    if (v.isEmpty()) 0.0 else max(0.0, Ask.dot(query, v, index.scales[i]))
                })
            }
        }
        val fused = Ask.fuse(lists)
        return candidates.indices
            .filter { fused[it] > 0.0 }
            .sortedByDescending { fused[it] }
            .map { candidates[it] }
    }

    /** Excerpts for the [ranked] passages. */
    fun excerpts(index: AskStore.Loaded, ranked: List<Int>): List<Ask.Excerpt> =
        Ask.excerpts(ranked, index.passages, index.metas)

    /** Structural search — "list my recordings about/matching …": for each recording not in
     *  [skip], its best passage (newlines flattened) among the passages that contain ALL of
     *  [text]'s terms, ranked by BM25; at most [limit] recordings, empty where nothing matches. */
    fun listHits(context: Context, text: String, skip: Set<String>, limit: Int = 50): Map<String, String> {
        if (!AskStore.exists(context)) return emptyMap()
        val index = AskStore.loaded(context)
        val q = Ask.terms(text)
        if (q.isEmpty() || index.passages.isEmpty()) return emptyMap()
        val all = q.toSet()
        val hits = index.passages.indices.filter {
            index.passages[it].fiche !in skip && index.terms[it].containsAll(all)
        }
        val scores = Ask.bm25(q, hits.map { index.terms[it] })
        val out = LinkedHashMap<String, String>()
        for (k in hits.indices.filter { scores[it] > 0.0 }.sortedByDescending { scores[it] }) {
            val p = index.passages[hits[k]]
            if (!out.containsKey(p.fiche)) out[p.fiche] = p.text.replace('\n', ' ')
            if (out.size >= limit) break
        }
        return out
    }
}
