/*
 * Turns what a share or picker hands over into import decisions without calling the system. shared
 * picks the parts of an intent, and mimeFor settles a type from the reported hint and the name.
 * refusal rejects a part with no type or a bad size, and fileName and displayName derive names
 * that agree with that type. A null type from mimeFor is what refusal reports as an unsupported
 * format.
 */
package systems.belvivio.app.recordings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * The pure part of the import. What the system sends (from the share window
 * or from a picker) is an address and a type hint that is often wrong, so the
 * type, the file name and the title are worked out here, without the system.
 */
object AudioImport {
    /**
     * These equal the values of Intent.ACTION_SEND and ACTION_SEND_MULTIPLE, which shared compares
     * against.
     */
    const val ACTION_SEND = "android.intent.action.SEND"
    const val ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE"

    /** Largest file accepted for import (1 GiB). */
    const val MAX_BYTES = 1024L * 1024 * 1024

    /**
     * Extension → media type the part is labelled with. `mp4` and `3gp` are
     * treated as audio.
     */
    val TYPE_OF_EXTENSION: Map<String, String> = linkedMapOf(
        "m4a" to "audio/mp4", "mp4" to "audio/mp4",
        "mp3" to "audio/mpeg",
        "wav" to "audio/wav",
        "ogg" to "audio/ogg", "oga" to "audio/ogg",
        "opus" to "audio/opus",
        "aac" to "audio/aac",
        "flac" to "audio/flac",
        "3gp" to "audio/3gpp", "3gpp" to "audio/3gpp",
        "amr" to "audio/amr",
        "webm" to "audio/webm",
    )

    /**
     * Gives one extension per type, used when a name must be given or fixed: audio/mp4 maps back
     * to m4a, and audio/ogg to ogg.
     */
    private val EXTENSION_OF_TYPE: Map<String, String> =
        mapOf(
            "audio/mp4" to "m4a",
            "audio/mpeg" to "mp3",
            "audio/wav" to "wav",
            "audio/ogg" to "ogg",
            "audio/opus" to "opus",
            "audio/aac" to "aac",
            "audio/flac" to "flac",
            "audio/3gpp" to "3gp",
            "audio/amr" to "amr",
            "audio/webm" to "webm",
        )

    /**
     * Other names senders use for the types of the table, mapped onto the
     * table's own type.
     */
    private val ALIASES: Map<String, String> =
        mapOf(
            "audio/x-m4a" to "audio/mp4",
            "audio/m4a" to "audio/mp4",
            "audio/aac-adts" to "audio/aac",
            "audio/x-aac" to "audio/aac",
            "audio/mp3" to "audio/mpeg",
            "audio/x-mp3" to "audio/mpeg",
            "audio/mpeg3" to "audio/mpeg",
            "audio/x-wav" to "audio/wav",
            "audio/wave" to "audio/wav",
            "audio/vnd.wave" to "audio/wav",
            "audio/x-flac" to "audio/flac",
            "application/ogg" to "audio/ogg",
            "audio/x-ogg" to "audio/ogg",
            "video/3gpp" to "audio/3gpp",
            "audio/3gp" to "audio/3gpp",
            "video/webm" to "audio/webm",
            "audio/amr-nb" to "audio/amr",
            "audio/x-amr" to "audio/amr",
        )

    /** The types offered to the file picker. */
    val PICKER_TYPES = arrayOf(
        "audio/*", "application/ogg", "video/3gpp", "video/webm", "video/mp4",
    )

    /** The list of common formats, as one reads it. */
    val COMMON: String
        get() = L.t(R.string.audio_import_m4a_mp3_wav_ogg_opus)

    /** Lower-case extension of a [name] or of an address, at most five characters. */
    fun extension(name: String?): String? {
        // The dot must sit after the last slash, so "a.b/file" gives null rather than "b/file";
        // "Talk.backup" gives null because its suffix has six characters.
        val tail = name?.substringAfterLast('/')?.takeIf { '.' in it } ?: return null
        return tail.substringAfterLast('.').lowercase()
            .takeIf { it.isNotBlank() && it.length <= 5 }
    }

    /**
     * The type of the part. A known type reported by the sender comes first,
     * the extension follows, then any other reported audio type.
     */
    fun mimeFor(name: String?, reported: String?): String? {
        val hint = reported?.substringBefore(';')?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val known = hint?.let { ALIASES[it] ?: it }
        // An alias or table type wins over the name: "audio/x-m4a" with "talk.mp3" gives
        // audio/mp4.
        if (known != null && known in EXTENSION_OF_TYPE) return known
        val byExtension = extension(name)
            // ".mp4" reported with a video type is not taken as audio/mp4.
            ?.takeIf { it != "mp4" || known == null || !known.startsWith("video/") }
        // With reported "video/mp4" and the name "talk.mp4", no type comes from the name and the
        // fallback below gives null, so the part is refused; with no report, "talk.mp4" gives
        // audio/mp4.
        val fromName = byExtension?.let { TYPE_OF_EXTENSION[it] }
        if (fromName != null) return fromName
        // As a last resort an unlisted audio type such as "audio/x-ms-wma" is kept; the wildcard
        // and non-audio types give null.
        return known?.takeIf { it.startsWith("audio/") && it != "audio/*" }
    }

    /**
     * Final name of the part: no path, no control or reserved character, and
     * an extension consistent with the type. The sender's name is kept when
     * its extension already fits.
     */
    fun fileName(name: String?, mime: String): String {
        // Both / and \ paths are cut, control characters and " * : < > ? | become underscores, and
        // the base is capped at 120 characters before any extension is appended.
        val base = (name?.substringAfterLast('/')?.substringAfterLast('\\')?.trim().orEmpty())
            .replace(Regex("[\\u0000-\\u001f\"*:<>?|]"), "_")
            .take(120)
        val fromType = EXTENSION_OF_TYPE[mime]
        // An empty or dot-leading base, such as ".m4a" with audio/mp4, becomes "import.m4a"; with
        // no known extension at all it becomes "import.bin".
        if (base.isEmpty() || base.startsWith(".")) return "import." + (fromType ?: extension(name) ?: "bin")
        val carried = extension(base)
        // The sender's extension stays when it maps to the same type, or when the type has none in
        // the table: "rec.mp4" stays under audio/mp4, "rec.mp3" under audio/wav becomes
        // "rec.mp3.wav", and "voice" under audio/ogg becomes "voice.ogg".
        val hasExtension = carried != null && (TYPE_OF_EXTENSION[carried] == mime || fromType == null)
        return if (hasExtension) base else if (fromType != null) "$base.$fromType" else base
    }

    /**
     * A readable label for the part: the sender's name without its extension,
     * underscores and runs of whitespace turned into single spaces.
     */
    fun displayName(name: String?): String {
        val base = name?.substringAfterLast('/')?.trim().orEmpty()
        val extension = extension(base)
        // The extra one removes the dot; a suffix longer than five characters is not an extension,
        // so "Team_Sync.backup" shows as "Team Sync.backup".
        val stem = if (extension != null) base.dropLast(extension.length + 1) else base
        return stem.replace('_', ' ').replace(Regex("\\s+"), " ").trim().take(80)
            .ifEmpty { L.t(R.string.audio_import_fichier_audio) }
    }

    /** Title of an import, in local time: "Import 21/07 14:32". */
    fun title(startedAt: Long, zone: TimeZone = TimeZone.getDefault()): String =
        SimpleDateFormat("dd/MM HH:mm", L.locale()).apply { timeZone = zone }
            .let { "Import ${it.format(Date(startedAt))}" }

    /**
     * Time at which the recording started: the file's last-modified time,
     * minus its duration when that is shorter, as long as the last-modified
     * time is not later than a minute after the import. Otherwise the import
     * time.
     */
    fun startedAt(lastModified: Long?, durationMs: Long?, importedAt: Long): Long {
        // A non-positive time, or one later than a minute after the import, is not trusted and the
        // import time is used.
        val end = lastModified?.takeIf { it in 1..(importedAt + 60_000) } ?: return importedAt
        val duration = durationMs?.takeIf { 1 <= it && it < end } ?: 0L
        // Modified at 10:00 with 30 minutes of audio gives 9:30; a duration that is null, zero or
        // not below end leaves end unchanged.
        return end - duration
    }

    /**
     * The parts of a share intent, in the order the sender put them, each one
     * only once.
     */
    fun <T : Any> shared(action: String?, single: T?, multiple: List<T?>?): List<T> = when (action) {
        ACTION_SEND -> listOfNotNull(single)
        // A multiple share with a null, empty or all-null list falls back to the single part;
        // distinct drops repeats and keeps the first occurrence.
        ACTION_SEND_MULTIPLE -> multiple.orEmpty().filterNotNull().ifEmpty { listOfNotNull(single) }
        else -> emptyList()
    }.distinct()

    /**
     * Why a part is refused, from its type and size, or null when it is
     * accepted.
     */
    fun refusal(mime: String?, bytes: Long?): String? = when {
        // The type is checked first, so an empty file of unknown type reports the format; an
        // unknown size (null) passes both size checks, and exactly MAX_BYTES is accepted.
        mime == null -> L.t(R.string.audio_import_ce_fichier_n_est_pas, COMMON)
        bytes == 0L -> L.t(R.string.audio_imports_ce_fichier_est_vide)
        bytes != null && bytes > MAX_BYTES ->
            L.t(R.string.audio_imports_ce_fichier_depasse_1_go)
        else -> null
    }
}
