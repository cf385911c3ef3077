/*
 * Returns copies of the entries, marking one confidential when its key is marked or the vault
 * flags it.
 */
package systems.belvivio.app

import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.vault.Vault

fun MainActivity.markedEntries(list: List<Entry>, marked: Set<String>): List<Entry> =
    list.map { e -> e.copy(locked = e.key in marked || Vault.isConfidential(this, e.key, e.projects, e.startedAt)) }
