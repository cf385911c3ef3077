// Stand-in (stubs/): a collector that forwards values and marks, in a flag its callers share,
// that something was emitted; not in the tree, written from its caller (guardedCollect).
package com.google.mlkit.genai.speechrecognition

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector

internal class FlagGuardedCollector<T>(
    private val downstream: FlowCollector<T>,
    private val emitted: AtomicBoolean,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        emitted.set(true)
        downstream.emit(value)
    }
}
