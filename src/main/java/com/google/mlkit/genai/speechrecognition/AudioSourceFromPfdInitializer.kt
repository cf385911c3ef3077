/*
 * Function object that wraps the held file descriptor in an AudioSource and assigns it to the
 * builder it is applied to, so it can serve as a request builder's init block.
 */
package com.google.mlkit.genai.speechrecognition

import android.os.ParcelFileDescriptor

import com.google.mlkit.genai.common.audio.AudioSource

/** Sets the request's audio source from the given file descriptor. */
internal class AudioSourceFromPfdInitializer(private val pfd: ParcelFileDescriptor) :
  Function1<SpeechRecognizerRequest.Builder, Unit> {
  /**
   * Overwrites any audio source already on the builder.
   */
  override operator fun invoke(builder: SpeechRecognizerRequest.Builder) {
    val audioSource = AudioSource.fromPfd(pfd, 0)
    builder.audioSource = audioSource
  }
}
