// Stand-in (stubs/): one answer of the model, not in the tree; written from its callers.
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.common.FunctionCall

class Candidate private constructor(
    val text: String,
    val functionCalls: List<FunctionCall>,
    val finishReason: Int,
) {
    companion object {
        /** An on-device answer: text (null when it holds only calls) and its calls. */
        @JvmStatic
        fun zzb(text: String?, functionCalls: List<FunctionCall>, finishReason: Int) =
            Candidate(text ?: "", functionCalls, finishReason)

        /** An answer from a remote model: text only. */
        @JvmStatic
        fun zza(text: String, finishReason: Int) = Candidate(text, emptyList(), finishReason)
    }
}
