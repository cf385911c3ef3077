// The coroutine base classes used here are internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.google.mlkit.genai.speechrecognition

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/**
 * A suspend lambda of arity one whose body only completes with Unit.
 */
internal class zzu(completion: Continuation<Any?>?) :
    SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {

    override fun invoke(p1: Continuation<Any?>): Any? {
        // Each call builds a fresh instance through create, so one object is never resumed twice,
        // then starts it with a Unit result.
        return (create(p1) as zzu).invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows if resumed with a failure.
        result.getOrThrow()
        return Unit
    }

    override fun create(completion: Continuation<*>): Continuation<Unit> {
        return zzu(completion as Continuation<Any?>) as Continuation<Unit>
    }
}
