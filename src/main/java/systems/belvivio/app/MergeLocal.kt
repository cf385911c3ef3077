/*
 * Builds the list entries in one pass. Server rows go through ReadState.view and then
 * SensitiveReview.view before Recordings.merge combines them with the local recordings. The merge
 * judges sealed rows with SealedTitles callbacks bound to the caller's failed, closed, opening and
 * key state. Unsealed entries with a server id then take any pending local edits. Confidential ids
 * are collected separately from the raw rows.
 */
package systems.belvivio.app

import systems.belvivio.app.recorder.LocalChangesStore
import systems.belvivio.app.recorder.SensitiveReview
import systems.belvivio.app.recordings.Entry
import systems.belvivio.app.recordings.Local
import systems.belvivio.app.recordings.ReadState
import systems.belvivio.app.recordings.Recordings
import systems.belvivio.app.recordings.SealedTitles
import systems.belvivio.app.recordings.ServerSessions
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.reglages.SensitiveThemes
import systems.belvivio.app.vault.ConfidentialMark
import systems.belvivio.app.vault.Vault

/**
 * Merges the server's recordings with the local ones into the entries the
 * list shows, lays pending local edits over the unsealed entries, and returns
 * them together with the ids of the confidential recordings.
 */
internal fun mergeLocal(
    activity: MainActivity,
    rows: List<ServerApi.Recording>,
    local: List<Local>,
    untitled: (Long) -> String,
    sessions: ServerSessions.State,
    failed: Set<String>,
    closed: Set<String>,
    canOpen: Boolean,
    failedWhy: Map<String, String>,
    hasKey: Boolean,
    themes: Catalogue,
): Pair<List<Entry>, Set<String>> {
    // A null activity.sealedTitles becomes an empty map, so the merge starts with no known sealed
    // titles.
    val entries = Recordings.merge(
        SensitiveReview.view(activity.applicationContext, ReadState.view(activity.applicationContext, rows)),
        local, untitled, sessions, activity.sealedTitles ?: emptyMap(),
        deciphering = { row, known -> SealedTitles.deciphering(row, known, failed, closed, canOpen) },
        unreadable = { row, known, ai -> SealedTitles.unreadable(row, known, ai, failedWhy, closed, hasKey) },
    ) {
        // Tagged in the vault, or a theme the catalogue knows as sensitive.
        Vault.tagged(listOf(it)) || SensitiveThemes.known(it, themes)
    }.map { entry ->
        if (entry.sealedCause != null) return@map entry
        // Sealed entries have already returned unchanged, so pending edits never reach them;
        // without a server id, ui is null and the merged values stay. A null title in an edit
        // keeps the merged title.
        val ui = entry.serverId?.let { LocalChangesStore.pending(activity.applicationContext, it) }
        // Pending local edits take precedence over the merged values.
        entry.copy(
            projects = ui?.tags ?: entry.projects,
            title = ui?.title ?: entry.title,
        )
    }
    // Confidential ids are read from the raw rows, so local-only recordings never join this set.
    val confidential = ConfidentialMark.view(activity.applicationContext, rows)
        .filter { it.confidential }
        .map { it.id }
        .toSet()
    // The entries come first in the pair and the confidential ids second.
    return entries to confidential
}
