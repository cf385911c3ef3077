/*
 * Opens sealed titles for the given pairs, returning an empty map if SealedTitles.open throws.
 */
package systems.belvivio.app.notices

import android.content.Context
import kotlin.Pair
import systems.belvivio.app.recordings.SealedTitles

fun openSealedTitles(ctx: Context, todo: List<Pair<String, String>>): Map<String, SealedTitles.Known> =
    runCatching { SealedTitles.open(ctx, todo) }.getOrDefault(emptyMap())
