/*
 * Inspects the first bytes of a pulled audio file to explain playback failures. readHead loads up
 * to HEAD bytes, and kind matches them against known container signatures. classify turns the head
 * and file size into an AudioFailure, and describe joins the head with a Trace filled during the
 * pull into a localized diagnosis text.
 */
package systems.belvivio.app.audio

import systems.belvivio.app.L
import systems.belvivio.app.R
import java.io.File

/**
 * Hex + container kind for audio diagnosis.
 */
object AudioContainer {

    /** Number of file-head bytes read for the container diagnosis. */
    const val HEAD = 16

    /** Head bytes as spaced lowercase hex. */
    fun hex(head: ByteArray): String =
        head.take(HEAD).joinToString(" ") { "%02x".format(it.toInt() and 0xff) }

    /** Container kind from the file head. */
    fun kind(head: ByteArray): String {
        // Positions past the end read as -1, which matches no signature byte, so short heads fail
        // each check instead of throwing.
        fun at(i: Int): Int = if (i < head.size) head[i].toInt() and 0xff else -1
        fun starts(s: String, i: Int = 0): Boolean = s.indices.all { at(i + it) == s[it].code }
        return when {
            head.isEmpty() -> "vide"
            starts("PDA1") -> L.t(R.string.audio_container_pda1_chiffre)
            starts("OggS") -> "OggS"
            starts("ID3") -> "ID3 (MP3)"
            // This test must stay ahead of the raw MP3 one: a second byte of 0xf1 passes both
            // masks (0xf1 and 0xf6 = 0xf0, 0xf1 and 0xe0 = 0xe0), and order alone picks ADTS.
            at(0) == 0xff && at(1) and 0xf6 == 0xf0 -> "ADTS (AAC brut)"
            at(0) == 0xff && at(1) and 0xe0 == 0xe0 -> "MP3 brut"
            // The MP4 signature is checked at offset 4, not at the start.
            starts("ftyp", 4) -> "ftyp (MP4)"
            starts("RIFF") -> "RIFF (WAV)"
            starts("#!AMR") -> "AMR"
            starts("fLaC") -> "FLAC"
            at(0) == 0x1a && at(1) == 0x45 && at(2) == 0xdf && at(3) == 0xa3 -> "EBML (WebM)"
            else -> "inconnu"
        }
    }

    /**
     * Failure class for a failed pull, derived from the file head: an
     * empty file or one whose kind starts with "PDA1" is a decrypt
     * failure, anything else yields null.
     */
    fun classify(head: ByteArray, size: Long): AudioFailure? {
        // Only a non-empty file with a head whose kind text does not start with "PDA1" is left
        // unclassified; an empty size or empty head always yields DECRYPT.
        if (size > 0L && head.isNotEmpty() && !kind(head).startsWith("PDA1")) return null
        return AudioFailure.DECRYPT
    }

    /** Reads up to [HEAD] head bytes, empty on I/O errors. */
    fun readHead(file: File): ByteArray = runCatching {
        file.inputStream().use { input ->
            val buffer = ByteArray(HEAD)
            var read = 0
            // A single read may return fewer bytes than asked for, so the loop keeps reading until
            // HEAD bytes or end of stream.
            while (read < HEAD) {
                val n = input.read(buffer, read, HEAD - read)
                if (n < 0) break
                read += n
            }
            // Trimmed to the bytes actually read, so a 5-byte file gives a 5-byte head.
            buffer.copyOf(read)
        }
    }.getOrDefault(ByteArray(0))

    /** Diagnosis text: source, track, size, head bytes and container
     *  kind of the file. */
    fun describe(trace: Trace?, size: Long, head: ByteArray): String {
        // A null trace counts as the original audio, not the playable copy.
        val source = if (trace?.playable == true) {
            L.t(R.string.audio_container_copie_lisible_conclave)
        } else {
            L.t(R.string.audio_container_audio_origine)
        }
        return L.t(
            R.string.audio_container_source_piste_taille_octets_debut,
            trace?.source ?: "?",
            trace?.part ?: "-",
            source,
            size,
            hex(head),
            kind(head),
        )
    }

    /**
     * Pull trace for the diagnosis. Filled from the async pull callback,
     * hence volatile.
     */
    class Trace {
        /**
         * Written from the pull callback and read by describe on another thread, so each field is
         * volatile.
         */
        @Volatile var encrypted: Boolean? = null
        @Volatile var part: Int? = null
        @Volatile var playable: Boolean = false
        @Volatile var source: String? = null
    }
}
