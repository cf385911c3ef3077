/*
 * The letters a fast scroller shows beside a list: each row's initial, when the list is in
 * alphabetical order (otherwise letters would jump about, and there are none).
 */
package systems.belvivio.app.ui

import java.text.Collator

object SectionLabels {
    /** The initial of each of [names] when they are sorted; nulls when they are not. */
    fun lettersIfSorted(names: List<String>): List<String?> {
        val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
        val sorted = names.zipWithNext().all { (a, b) -> collator.compare(a, b) <= 0 }
        return names.map { name -> if (sorted) initial(name) else null }
    }

    private fun initial(name: String): String? =
        name.trim().firstOrNull()?.let { java.text.Normalizer.normalize(it.toString(), java.text.Normalizer.Form.NFD).first().uppercase() }
}
