/*
 * Compares rows by AutoShare.millis of dueAt. A null result becomes Long.MAX_VALUE, so those rows
 * sort last and tie with each other.
 */
package systems.belvivio.app.notices

import systems.belvivio.app.reglages.AutoShare

/**
 * Ordonne les lignes en attente par échéance ; une ligne sans échéance
 * lisible passe en dernier.
 */
class NoticesWaitingComparator : Comparator<AutoShare.Row> {
  override fun compare(a: AutoShare.Row, b: AutoShare.Row): Int =
    compareValues(AutoShare.millis(a.dueAt) ?: Long.MAX_VALUE,
      AutoShare.millis(b.dueAt) ?: Long.MAX_VALUE)
}
