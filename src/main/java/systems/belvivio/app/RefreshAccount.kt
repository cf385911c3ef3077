/*
 * Runs the two refreshes in order, account first.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.home.AccountStore
import systems.belvivio.app.reglages.Catalogue
import systems.belvivio.app.reglages.TagsStore

/** Refreshes the account data, then the tag catalogue, and returns the catalogue. */
internal suspend fun refreshAccount(ctx: Context): Catalogue? {
    // An exception here stops the catalogue refresh from running.
    AccountStore.refresh(ctx)
    // Only the catalogue is passed back to the caller.
    return TagsStore.refresh(ctx)
}
