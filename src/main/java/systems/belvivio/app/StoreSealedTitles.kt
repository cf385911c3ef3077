/*
 * Persists the found sealed titles, which are held in a shared reference.
 */
package systems.belvivio.app

import android.content.Context
import kotlin.jvm.internal.Ref
import systems.belvivio.app.recordings.SealedTitles

/**
 * Stores the found sealed titles; any failure is swallowed.
 */
internal fun storeSealedTitles(context: Context?, found: Ref.ObjectRef<Map<String, SealedTitles.Known>>) {
    // A null context fails at !! inside runCatching, so nothing is stored.
    runCatching { SealedTitles.store(context!!, found.element) }
}
