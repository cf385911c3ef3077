/*
 * Suspends on a Guava ListenableFuture and returns its result as an untyped value.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.guava.await

suspend fun ListenableFuture<*>.await(): Any? {
    val result = await()
    return result
}
