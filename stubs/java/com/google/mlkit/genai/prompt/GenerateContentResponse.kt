// Stand-in (stubs/): the model's reply to a request, not in the tree; written from its callers.
package com.google.mlkit.genai.prompt

class GenerateContentResponse private constructor(
    val candidates: List<Candidate>,
    val thoughtProcess: List<Candidate>,
    val usageMetadata: UsageMetadata?,
) {
    companion object {
        @JvmStatic
        fun create(candidates: List<Candidate>, thoughtProcess: List<Candidate>, usageMetadata: UsageMetadata?) =
            GenerateContentResponse(candidates, thoughtProcess, usageMetadata)
    }
}
