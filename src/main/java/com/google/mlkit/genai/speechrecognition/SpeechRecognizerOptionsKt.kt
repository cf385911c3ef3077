/*
 * Builds SpeechRecognizerOptions by applying the caller's block to a builder from the builder()
 * factory, then returning its build result.
 */
@file:JvmName("SpeechRecognizerOptionsKt")

package com.google.mlkit.genai.speechrecognition

/** Constructs [SpeechRecognizerOptions] using a Kotlin DSL that configures a builder. */
inline fun speechRecognizerOptions(
  init: SpeechRecognizerOptions.Builder.() -> Unit
): SpeechRecognizerOptions {
  val builder = SpeechRecognizerOptions.builder()
  builder.init()
  return builder.build()
}
