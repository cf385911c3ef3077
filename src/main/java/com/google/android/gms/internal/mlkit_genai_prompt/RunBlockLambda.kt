package com.google.android.gms.internal.mlkit_genai_prompt

import kotlinx.coroutines.CoroutineScope

/** Wraps [block] so it can be started as a coroutine body; the scope is not used. */
internal fun <T> runBlockLambda(block: suspend () -> T): suspend CoroutineScope.() -> T = { block() }
