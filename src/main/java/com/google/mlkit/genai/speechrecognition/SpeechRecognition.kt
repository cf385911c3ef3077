/*
 * Hands out SpeechRecognizer clients. Each getClient call constructs a new recognizer from the
 * given options plus the value zzads.zza returns, with nothing cached between calls.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.android.gms.internal.mlkit_genai_speech.zzads

/** Entry point for the Speech Recognition API. */
object SpeechRecognition {

  /**
   * Obtains the Speech Recognition client from the given options.
   *
   * @param options Options used to configure the Speech Recognition client.
   * @return A [SpeechRecognizer] instance for performing speech recognition, based on the given
   *   [options].
   */
  fun getClient(options: SpeechRecognizerOptions): SpeechRecognizer {
    // The argument is a fixed string, identical for every client created here.
    val logger = zzads.zza("genai-speech-recognition")
    return SpeechRecognizer(options, logger)
  }
}
