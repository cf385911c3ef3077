/*
 * Turns per-recording name lists into counts of how many recordings mention each name, then ranks
 * those names against typed text. Names are compared only through their Search.fold form, so
 * spellings that fold alike merge and the first spelling seen is the one reported.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.recordings.Search

object KnownNames {
  /** Les noms tels qu’on les a écrits (première graphie rencontrée),
   *  dédupliqués par forme pliée. */
  fun counted(perRecording: List<List<String>>): Map<String, Int> {
    // LinkedHashMap keeps first-appearance order and putIfAbsent keeps the first spelling, so the
    // result lists names in that order.
    val display = LinkedHashMap<String, String>() // clé pliée -> graphie d’origine
    val occurrences = HashMap<String, Int>()
    for (names in perRecording) {
      val clean = names.map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.isNotEmpty() && !RAW.matches(it) }
      val seen = HashSet<String>()
      for (name in clean) {
        // seen is reset for each recording, so a name repeated in one list counts once: [Ana, Ana]
        // then [Ana] gives Ana=2.
        if (!seen.add(Search.fold(name))) continue
        val key = Search.fold(name)
        display.putIfAbsent(key, name)
        occurrences[key] = (occurrences[key] ?: 0) + 1
      }
    }
    return LinkedHashMap<String, Int>().apply {
      for ((key, name) in display) put(name, occurrences[key] ?: 0)
    }
  }

  /** Classement pour ce qui a été tapé : commence par… (le plus fréquent d’abord),
   *  contient ensuite… (idem). Le nom identique au tapé n’a rien à proposer. */
  fun matching(typed: String?, known: Map<String, Int>, limit: Int = 5): List<String> {
    val needle = Search.fold(typed).trim().replace(Regex("\\s+"), " ")
    if (needle.isEmpty()) return emptyList()
    // Sorted by rank, then higher count, then folded name: folded needle ma puts marie (0) before
    // anne-mathilde (1) before emma (2), whatever their counts.
    return known.entries
      .mapNotNull { (name, count) -> rank(needle, name)?.let { Triple(name, it, count) } }
      .sortedWith(
        compareBy<Triple<String, Int, Int>> { it.second }
          .thenByDescending { it.third }
          .thenBy { Search.fold(it.first) },
      )
      .take(limit)
      .map { it.first }
  }

  // 0 = commence par, 1 = un mot commence par, 2 = contient, null = écarté.
  private fun rank(needle: String, name: String): Int? {
    val hay = Search.fold(name)
    if (hay == needle) return null // c’est déjà ce qu’on a tapé
    return when {
      hay.startsWith(needle) -> 0
      hay.split(Regex("[^a-z0-9]+")).any { it.startsWith(needle) } -> 1
      hay.contains(needle) -> 2
      else -> null
    }
  }

  /**
   * Case-insensitive; drops labels such as Speaker 1 or voix_2 before counting.
   */
  private val RAW = Regex("(?i)^(voix|speaker|locuteur)[ _]?\\d+$")
}
