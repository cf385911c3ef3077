/*
 * Clears one session from an index and its storage. deleteMatching is the left operand of ||, so
 * it always runs, even after entry files were deleted.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

/**
 * Drops every entry of [sessionId] from [index], deleting each entry's file, then deletes the
 * remaining stored data of that session. Yields true if anything was deleted.
 */
internal fun removeSessionEntriesLambda(
    index: CacheIndex,
    sessionId: String,
    context: Context,
): suspend () -> Boolean = {
  var removed = false
  val iterator = index.sessionEntries.entries.iterator()
  while (iterator.hasNext()) {
    val entry = iterator.next()
    if (entry.value.sessionId != sessionId) continue
    // Removal goes through the iterator because the map is being walked. The entry leaves the
    // index even if deleting its file fails.
    iterator.remove()
    if (index.storage.deleteFile(context, entry.value.path)) {
      removed = true
    }
  }
  index.storage.deleteMatching(context, SessionFilter(sessionId)) || removed
}
