/*
 * Compares passages by start alone, so passages with equal starts compare as equal.
 */
package systems.belvivio.app.recorder

/**
 * Orders two passages by where they begin.
 */
internal class SensitivePassageStartComparator : Comparator<SensitivePassages.Passage> {
    override fun compare(first: SensitivePassages.Passage, second: SensitivePassages.Passage): Int =
        compareValues(first.start, second.start)
}
