// The coroutine base classes used here are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.google.mlkit.genai.speechrecognition

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the suspended state of SpeechRecognizer.stopRecognition so the call can be resumed.
 */
internal class zzx(
    private val zzb: SpeechRecognizer,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * Outcome of the awaited call, read back after resuming.
     */
    var zza: Result<Any?> = Result.success(null)

    /**
     * Suspension-point label whose top bit is a flag.
     */
    var zzc = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.zza = result
        // Setting the top bit lets the re-entered stopRecognition tell it is resuming this call,
        // not starting a new one.
        this.zzc = zzc or Int.MIN_VALUE
        // Calls stopRecognition again with this continuation.
        val r = (zzb::stopRecognition).startCoroutineUninterceptedOrReturn(this)
        return r
    }
}
