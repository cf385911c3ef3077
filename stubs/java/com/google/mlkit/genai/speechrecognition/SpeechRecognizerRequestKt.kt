// Stand-in (stubs/): the request DSL, not in the tree; written from its callers (beside
// speechRecognizerOptions and recognitionOptions, which are).
@file:JvmName("SpeechRecognizerRequestKt")
package com.google.mlkit.genai.speechrecognition

inline fun speechRecognizerRequest(init: SpeechRecognizerRequest.Builder.() -> Unit): SpeechRecognizerRequest {
    val builder = SpeechRecognizerRequest.builder()
    builder.init()
    return builder.build()
}
