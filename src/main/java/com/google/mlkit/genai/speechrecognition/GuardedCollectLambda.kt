/*
 * Wraps the receiving collector in a FlagGuardedCollector tied to an AtomicBoolean that the caller
 * supplies, so several collections can be given the same flag.
 */
package com.google.mlkit.genai.speechrecognition

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects |source| into |this| |FlowCollector<T>| through a |FlagGuardedCollector|
 * that shares |emittedFlag|.
 */
internal suspend fun <T> FlowCollector<T>.guardedCollect(
  source: Flow<T>,
  emittedFlag: AtomicBoolean,
) {
  source.collect(FlagGuardedCollector(this, emittedFlag))
}
