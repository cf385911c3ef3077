/*
 * Carries the audio source and optional recognition options for one recognition run. Callers set
 * the Builder's properties directly or through the nested DSL, then call build, which copies both
 * values into a request through the private constructor.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.audio.AudioSource

/** Represents a request to start speech recognition. */
class SpeechRecognizerRequest
private constructor(val audioSource: AudioSource, val recognitionOptions: RecognitionOptions?) {

  companion object {
    /** Creates an instance of [SpeechRecognizerRequest.Builder]. */
    fun builder(): Builder = Builder()
  }

  /** Builds [SpeechRecognizerRequest] instances. */
  class Builder {
    /** The audio source. */
    lateinit var audioSource: AudioSource

    /**
     * The config options for speech recognition.
     *
     * <p>This is optional.
     */
    var recognitionOptions: RecognitionOptions? = null

    /** Sets the config options for speech recognition using a builder DSL. */
    fun recognitionOptions(init: RecognitionOptions.Builder.() -> Unit) {
      // Each call replaces any options set earlier, by this DSL or by direct assignment.
      val builder = RecognitionOptions.Builder()
      builder.init()
      this.recognitionOptions = builder.build()
    }

    /** Builds the [SpeechRecognizerRequest] instance. */
    fun build(): SpeechRecognizerRequest {
      // If audioSource was never assigned, reading the lateinit property throws, so it must be set
      // first; null options pass through unchanged.
      return SpeechRecognizerRequest(this.audioSource, this.recognitionOptions)
    }
  }
}
