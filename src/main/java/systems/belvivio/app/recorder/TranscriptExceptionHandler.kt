/*
 * Catches coroutine exceptions that nothing else handles during recording and writes them to the
 * crash log instead of losing them.
 */
package systems.belvivio.app.recorder

import kotlinx.coroutines.CoroutineExceptionHandler

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import systems.belvivio.app.CrashLog

/** Filet des coroutines sans encadrement : on consigne, on ne cache pas. */
private class TranscriptExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * It only logs and never rethrows, so nothing further handles the failure.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        CrashLog.caught("enregistrement", exception)
    }
}
