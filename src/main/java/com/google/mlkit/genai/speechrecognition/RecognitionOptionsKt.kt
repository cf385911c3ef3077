/*
 * Builds RecognitionOptions by running the caller's block on a new Builder, then returning what
 * build gives once the block returns.
 */
@file:JvmName("RecognitionOptionsKt")

package com.google.mlkit.genai.speechrecognition

/** Constructs [RecognitionOptions] using a Kotlin DSL that configures a builder. */
inline fun recognitionOptions(init: RecognitionOptions.Builder.() -> Unit): RecognitionOptions {
  val builder = RecognitionOptions.Builder()
  builder.init()
  return builder.build()
}
