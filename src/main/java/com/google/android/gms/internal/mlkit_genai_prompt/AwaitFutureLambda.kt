package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.guava.await

/** Coroutine body that suspends until [future] completes and yields its result. */
fun <T> awaitFutureLambda(future: ListenableFuture<T>): suspend CoroutineScope.() -> T = { future.await() }
