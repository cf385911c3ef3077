// The coroutine base classes used here are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.google.mlkit.genai.speechrecognition

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the suspended state of SpeechRecognizer.warmup so the call can be resumed.
 */
internal class zzy(
    private val zzc: SpeechRecognizer,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {

    /**
     * A value warmup keeps across a suspension point.
     */
    var zza: Any? = null

    var zzb: Result<Any?> = Result.success(null)

    /**
     * Suspension-point label whose top bit is a flag.
     */
    var zzd = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.zzb = result
        // Setting the top bit lets the re-entered warmup tell it is resuming this call, not
        // starting a new one.
        this.zzd = zzd or Int.MIN_VALUE
        // Calls warmup again with this continuation.
        val r = (zzc::warmup).startCoroutineUninterceptedOrReturn(this)
        return r
    }
}
