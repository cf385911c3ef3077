/*
 * Runs block while a sibling watcher coroutine waits for cancellation, and calls stop if the scope
 * is cancelled before block returns.
 */
@file:JvmName("TransferStopKt")

package systems.belvivio.app.recorder

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Exécute [block] sous surveillance : si la coroutine est annulée avant la fin
 * de [block], [stop] est appelé.
 */
suspend fun <T> stopOnCancel(stop: () -> Unit, block: () -> T): T = coroutineScope {
    val finished = AtomicBoolean(false)
    // UNDISPATCHED makes the watcher reach awaitCancellation before block starts, so an early
    // cancellation is not missed.
    val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
        try {
            awaitCancellation()
        } finally {
            if (!finished.get()) stop()
        }
    }
    try {
        block()
    } finally {
        finished.set(true)
        watcher.cancel()
    }
}
