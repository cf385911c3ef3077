// Stand-in (stubs/): a request to the model, not in the tree; written from its callers (the SDK
// sources and the app's generateContentRequest(TextPart(..)) { temperature; topK; maxOutputTokens }).
package com.google.mlkit.genai.prompt

import com.google.mlkit.genai.schema.response.ResponseSchema
import com.google.mlkit.genai.schema.tools.FunctionDeclaration

class GenerateContentRequest private constructor(builder: Builder) {
    val contents: List<Content> = builder.contents.toList()
    val temperature: Float? = builder.temperature
    val topK: Int? = builder.topK
    val topP: Float? = builder.topP
    val seed: Int? = builder.seed
    val candidateCount: Int = builder.candidateCount
    val maxOutputTokens: Int? = builder.maxOutputTokens
    val enableThinking: Boolean = builder.enableThinking
    val promptPrefix: PromptPrefix? = builder.promptPrefix
    val systemInstruction: SystemInstruction? = builder.systemInstruction
    val dynamicTools: List<FunctionDeclaration>? = builder.dynamicTools
    val sessionId: String? = builder.sessionId
    val enableSessionCacheWrite: Boolean = builder.enableSessionCacheWrite
    private val responseSchema: ResponseSchema? = builder.responseSchema
    private val includeSchemaInPrompt: Boolean = builder.includeSchemaInPrompt

    /** The schema the answer must follow, if any. */
    fun zza(): ResponseSchema? = responseSchema

    /** Whether the schema is written into the prompt. */
    fun zzb(): Boolean = includeSchemaInPrompt

    class Builder(vararg parts: Part) {
        internal val contents = mutableListOf<Content>()
        var temperature: Float? = null
        var topK: Int? = null
        var topP: Float? = null
        var seed: Int? = null
        var candidateCount: Int = 1
        var maxOutputTokens: Int? = null
        var enableThinking: Boolean = false
        var promptPrefix: PromptPrefix? = null
        var systemInstruction: SystemInstruction? = null
        var dynamicTools: List<FunctionDeclaration>? = null
        var sessionId: String? = null
        var enableSessionCacheWrite: Boolean = false
        var responseSchema: ResponseSchema? = null
        var includeSchemaInPrompt: Boolean = true

        init {
            if (parts.isNotEmpty()) contents.add(Content.builder().parts(*parts).build())
        }

        fun build(): GenerateContentRequest {
            require(contents.isNotEmpty()) { "Contents cannot be empty" }
            return GenerateContentRequest(this)
        }
    }
}

fun generateContentRequest(vararg parts: Part, init: GenerateContentRequest.Builder.() -> Unit = {}): GenerateContentRequest =
    GenerateContentRequest.Builder(*parts).apply(init).build()
