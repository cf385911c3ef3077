/*
 * Builds the two lists of a tag picker. key folds labels into a form used for deduplication,
 * search and sorting. sections applies it to drop blanks and repeats, filter by a substring, split
 * off likely choices, and sort both parts.
 */
package systems.belvivio.app.recordings

import java.text.Normalizer
import java.util.Locale

/**
 * Folds displayed names to a matching key: trimmed, interior spacing collapsed,
 * combining marks removed after NFD decomposition, and lowercased.
 */
object TagChoices {

  /**
   * Example: "  Café   Noir " becomes "cafe noir".
   */
  fun key(label: String): String {
    val collapsed = label.trim().replace(Regex("\\s+"), " ")
    val decomposed = Normalizer.normalize(collapsed, Normalizer.Form.NFD)
    return decomposed.replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)
  }

  data class Choice(val id: String, val label: String)

  data class Sections(val suggested: List<Choice>, val others: List<Choice>)

  /**
   * Remove blank labels and duplicate keys before filtering by [query]. [likely]
   * accepts both ids and display names. Both lists are sorted by [group], then by
   * key.
   */
  fun sections(
    all: List<Choice>,
    likely: Collection<String>,
    query: String = "",
    group: (Choice) -> Int = { 0 }
  ): Sections {
    val seen = HashSet<String>()
    // The first occurrence of each folded label wins. seen.add returns false for a repeated key,
    // and blank labels are dropped before their key is recorded.
    val unique = all.filter { it.label.isNotBlank() && seen.add(key(it.label)) }
    val normalizedQuery = key(query)
    // A query that folds to empty, such as spaces only, keeps every choice.
    val filtered =
      if (normalizedQuery.isEmpty()) unique
      else unique.filter { key(it.label).contains(normalizedQuery) }
    // Holds both the raw and the folded entries, so ids match exactly while names also match after
    // folding.
    val likelyKeys = likely.mapTo(HashSet(), ::key) + likely
    val (suggested, others) = filtered.partition {
      it.id in likelyKeys || key(it.label) in likelyKeys
    }
    val ordering = compareBy<Choice>({ group(it) }, { key(it.label) })
    return Sections(
      suggested = suggested.sortedWith(ordering),
      others = others.sortedWith(ordering)
    )
  }
}
