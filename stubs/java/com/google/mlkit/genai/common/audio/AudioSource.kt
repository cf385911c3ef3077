// Stand-in (stubs/): the audio input of a recognition request, not in the tree; written from its
// callers. A file or a file descriptor, read as 16 kHz mono 16-bit PCM; mode 1 is one-shot.
package com.google.mlkit.genai.common.audio

import android.media.AudioFormat
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File

class AudioSource private constructor(val pfd: ParcelFileDescriptor?, val mode: Int) : Closeable {
    val audioFormat: AudioFormat = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(16000)
        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
        .build()

    override fun close() {
        pfd?.close()
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun fromPfd(pfd: ParcelFileDescriptor, mode: Int = 0): AudioSource = AudioSource(pfd, mode)

        /** A recorded file is read whole: one-shot. */
        @JvmStatic
        fun fromFile(file: File): AudioSource =
            AudioSource(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 1)
    }
}
