/*
 * Wraps a StreamingCallback so that every text, function-call or thought event first runs a
 * supplied hook. The same argument is then forwarded to the delegate.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.common.StreamingCallback

/**
 * StreamingCallback wrapper that executes onBeforeCallback() before any streaming event.
 */
class InvokingStreamingCallback(
    private val onBeforeCallback: () -> Unit,
    private val delegate: StreamingCallback,
) : StreamingCallback {
    override fun onNewText(additionalText: String) {
        // The hook runs synchronously before the delegate is called, so if it throws, the delegate
        // never receives the event.
        onBeforeCallback()
        delegate.onNewText(additionalText)
    }

    override fun onNewFunctionCall(functionCall: FunctionCall) {
        onBeforeCallback()
        delegate.onNewFunctionCall(functionCall)
    }

    override fun onNewThought(additionalThought: String) {
        onBeforeCallback()
        delegate.onNewThought(additionalThought)
    }
}
