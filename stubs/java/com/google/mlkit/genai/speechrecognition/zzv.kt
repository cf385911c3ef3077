// Stand-in (stubs/): the block run when a session's request channel closes (see zzw): the
// recognizer's stop callback goes back to doing nothing. Not in the tree; written from its caller.
package com.google.mlkit.genai.speechrecognition

internal class zzv(private val recognizer: SpeechRecognizer) : () -> Unit {
    override fun invoke() {
        SpeechRecognizer.zza(recognizer, UnitSuspendLambda)
    }
}
