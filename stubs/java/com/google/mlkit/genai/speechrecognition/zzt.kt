// Stand-in (stubs/): the stop callback a recognition session hands its recognizer (see zzw):
// it closes the session's request channel. Not in the tree; written from its caller.
package com.google.mlkit.genai.speechrecognition

import kotlinx.coroutines.channels.ProducerScope
import kotlin.coroutines.Continuation

internal class zzt(
    private val scope: ProducerScope<*>,
    private val recognizer: SpeechRecognizer,
    private val completion: Continuation<Any?>?,
) : suspend () -> Unit {
    override suspend fun invoke() {
        scope.close()
    }
}
