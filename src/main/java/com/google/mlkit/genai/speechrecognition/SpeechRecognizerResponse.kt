package com.google.mlkit.genai.speechrecognition

import com.google.mlkit.genai.common.GenAiException

/** Represents a response from speech recognition. */
sealed class SpeechRecognizerResponse {
  /** The partial text transcription which can be modified in the future. */
  data class PartialTextResponse(val text: String) : SpeechRecognizerResponse()

  /** The final transcription that will not change. */
  data class FinalTextResponse(val text: String, val wordTimings: List<WordTiming>) :
    SpeechRecognizerResponse()

  /** A recognized word and its timestamp in milliseconds. */
  data class WordTiming(val text: String, val timestampMs: Long)

  /** The sound level of audio being recorded. */
  data class AudioLevelResponse(val audioLevel: Int) : SpeechRecognizerResponse()

  /** The recognition process completed. */
  object CompletedResponse : SpeechRecognizerResponse()

  /** An error occurred. */
  data class ErrorResponse(val e: GenAiException) : SpeechRecognizerResponse()
}
