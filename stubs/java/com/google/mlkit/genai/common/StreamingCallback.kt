// Stand-in (stubs/): receives a streamed answer piece by piece, not in the tree; written from its
// callers.
package com.google.mlkit.genai.common

interface StreamingCallback {
    fun onNewText(additionalText: String)

    fun onNewFunctionCall(functionCall: FunctionCall) {}

    fun onNewThought(additionalThought: String) {}
}
