/*
 * Sorts the reasons playback stopped into cases, each carrying a display line and a flag saying
 * whether a new attempt may succeed. The companion maps HTTP status codes and decrypt exceptions
 * onto those cases, and reads a recording's JSON metadata to find this phone's wrapped key
 * envelope. That envelope may sit under "audio_envelope" as one object or under "audio_envelopes"
 * as an array of parts. envelope and needsPart use the same order: a single object under
 * "audio_envelope" always wins over the array.
 */
package systems.belvivio.app.audio

import com.google.gson.JsonObject
import systems.belvivio.app.L
import systems.belvivio.app.R
import java.security.GeneralSecurityException

/**
 * Why a playback attempt stopped. Each case names the condition and carries the line shown for it.
 *
 * [retryable] means a new attempt may succeed. Every other case is terminal.
 */
enum class AudioFailure(val line: String, val retryable: Boolean) {
    /** The download did not complete. */
    DOWNLOAD(L.t(R.string.audio_failure_telechargement_interrompu), retryable = true),
    /** The recording carries no envelope for this audio. */
    NO_ENVELOPE(L.t(R.string.audio_failure_audio_indisponible_sur_conclave), retryable = true),
    /** This phone holds no audio key. */
    NO_KEY(L.t(R.string.audio_failure_cle_audio_absente_telephone), retryable = false),
    /** Wrapped for another key. */
    NOT_WRAPPED(L.t(R.string.audio_failure_chiffre_pour_autre_cle), retryable = false),
    /** The cipher rejected the data. */
    DECRYPT(L.t(R.string.audio_failure_audio_illisible), retryable = true),
    /** This device cannot decode the format. */
    FORMAT(L.t(R.string.audio_failure_format_non_lu_par_ce), retryable = false),
    /** The server no longer has the audio. */
    GONE(L.t(R.string.audio_failure_audio_supprime_ou_expire), retryable = false);

    /**
     * retryPlayable gives FORMAT its own retry rule, separate from the retryable flag, which is
     * false for FORMAT.
     */
    companion object {
        /** A [FORMAT] failure is worth another attempt only while nothing has played yet. */
        fun retryPlayable(failure: AudioFailure, alreadyPlayable: Boolean): Boolean =
            failure == FORMAT && !alreadyPlayable

        /**
         * Only 404 and 410 count as the audio being gone. Every other code, including server
         * errors, becomes DOWNLOAD, which is retryable.
         */
        fun fromHttp(code: Int): AudioFailure = when (code) {
            404, 410 -> GONE
            else -> DOWNLOAD
        }

        /**
         * Classify a decrypt throw into the failure that names it: a security error whose message says
         * "not wrapped for" is `NOT_WRAPPED`, anything else is a decrypt problem.
         */
        fun fromDecrypt(error: Throwable): AudioFailure =
            if (error is GeneralSecurityException &&
                error.message?.contains("not wrapped for") == true
            ) NOT_WRAPPED else DECRYPT

        /**
         * This phone's wrapped key from a recording's metadata, tolerating both envelope shapes: a single
         * envelope, or a list of parts where part 0 is preferred and the first entry is the fallback.
         */
        fun envelope(recording: JsonObject): JsonObject? {
            // A value under "audio_envelope" that is not an object is ignored, so the lookup moves
            // on to the array.
            recording.get("audio_envelope")?.takeIf { it.isJsonObject }?.let { return it.asJsonObject }
            // A missing value, or one that is not an array, means there is no envelope and the
            // result is null.
            val parts = recording.get("audio_envelopes")?.takeIf { it.isJsonArray }?.asJsonArray
                ?: return null
            // Part 0 wins wherever it sits in the array. [{part:1,envelope:A},{part:0,envelope:B}]
            // gives B, while [{part:2,envelope:A}] falls back to the first entry and gives A. The
            // fallback looks only at the first entry, so an empty array gives null.
            return parts
                .filter { it.isJsonObject }
                .map { it.asJsonObject }
                .firstOrNull { it.get("part")?.takeIf { part -> part.isJsonPrimitive }?.asInt == 0 }
                ?.get("envelope")?.takeIf { it.isJsonObject }?.asJsonObject
                ?: parts.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.get("envelope")
                    ?.takeIf { it.isJsonObject }?.asJsonObject
        }

        /** True when the recording has no single envelope but a non-empty list of part envelopes. */
        fun needsPart(recording: JsonObject): Boolean {
            // This check must match envelope's precedence, so a single object here means no part
            // lookup is needed.
            val single = recording.get("audio_envelope")?.takeIf { it.isJsonObject }
            if (single != null) return false
            val parts = recording.get("audio_envelopes")?.takeIf { it.isJsonArray }
            // This is true for any non-empty array, even one where no entry holds a usable
            // envelope.
            return parts != null && parts.asJsonArray.size() > 0
        }
    }
}
