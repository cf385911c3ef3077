/*
 * Feeds zzcv values into a channel: it gives the recognizer a zzt tied to this scope, sends one
 * derived request, then waits for the channel to close.
 */
package com.google.mlkit.genai.speechrecognition

import com.google.android.gms.internal.mlkit_genai_speech.zzcv
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<zzcv>.zzw(
    recognizer: SpeechRecognizer,
    request: SpeechRecognizerRequest,
) {
    SpeechRecognizer.zza(recognizer, zzt(this, recognizer, null))
    val recognizeRequest = SpeechRecognizer.zzb(recognizer, request)
    this.send(recognizeRequest)
    // Suspends until the channel closes or the scope is cancelled, then runs zzv(recognizer).
    this.awaitClose(zzv(recognizer))
}
