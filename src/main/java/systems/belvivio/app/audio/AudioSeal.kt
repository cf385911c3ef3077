/*
 * Encrypts an audio file in one streamed pass with a freshly generated data key. It then wraps
 * that key for each recipient through WrapEntries and returns a JSON envelope describing the
 * ciphertext and listing the wraps. The data key exists only inside seal and is zeroed before seal
 * returns or throws.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import systems.belvivio.audio.AudioEnvelope
import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * Seals an audio file: one streamed encryption pass with a fresh data key, and that one key
 * wrapped for every recipient.
 */
object AudioSeal {
    /**
     * Seal the plaintext [audio] into [out] and return the filled envelope; the data key is wiped
     * in a `finally`.
     */
    @Throws(IOException::class, GeneralSecurityException::class)
    fun seal(
        audio: File,
        out: File,
        ref: String,
        plainType: String,
        recipients: List<Recipient>,
    ): JsonObject {
        // An empty list fails with IllegalArgumentException before any key is made or out is
        // touched.
        require(recipients.isNotEmpty()) { "no recipient" }
        val key = AudioEnvelope.newDataKey()
        try {
            // The count that AudioEnvelope.encrypt returns is recorded as plain_bytes. Both
            // streams are closed before the wrapping starts.
            val plainBytes = audio.inputStream().buffered().use { input ->
                out.outputStream().buffered().use { output ->
                    AudioEnvelope.encrypt(key, input, output)
                }
            }
            val wraps = JsonArray()
            // A recipient may produce several entries. All of them go into one "recipients" array,
            // in recipient order.
            recipients.forEach { recipient ->
                WrapEntries.jsonFor(key, recipient.public, ref, recipient.name).forEach { wraps.add(it) }
            }
            return JsonObject().apply {
                addProperty("v", 1)
                addProperty("ref", ref)
                addProperty("cipher", "aes-256-gcm-stream-64k")
                addProperty("plain_type", plainType)
                addProperty("plain_bytes", plainBytes)
                add("recipients", wraps)
            }
        } finally {
            // The key is zeroed even when encryption or wrapping throws.
            key.fill(0) // do not leave the data key in memory
        }
    }

    /** Recipients listed in [envelope]. */
    fun recipientsOf(envelope: JsonObject): List<AudioEnvelope.Recipient> =
        WrapEntries.list(envelope)

    /** One recipient: name (for the wrap entry) and public key. */
    data class Recipient(val name: String, val `public`: ByteArray)
}
