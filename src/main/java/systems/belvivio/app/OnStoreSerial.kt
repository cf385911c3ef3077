/*
 * Runs recorder-store work only when an enrolled serial is available, taking the serial from the
 * key vault.
 */
package systems.belvivio.app

import android.content.Context
import systems.belvivio.app.recorder.RecorderKeyVault
import systems.belvivio.app.recorder.RecorderPuller
import systems.belvivio.app.recorder.RecorderStore

/** Runs [block] with the recorder store and the enrolled serial; does nothing
 *  when no serial can be read. */
internal suspend fun onStoreSerial(ctx: Context, block: (RecorderStore, String) -> Unit) {
    // An exception, a null status or a null serial all end in a silent return.
    val serial = runCatching { RecorderKeyVault(ctx).status()?.serial }.getOrNull() ?: return
    block(RecorderPuller(ctx).store, serial)
}
