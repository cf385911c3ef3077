/*
 * Holds fixed identifiers for keystore aliases, file markers, key exchange schemas, HKDF labels,
 * preference files and keys, work names and worker class names, plus a check for older card names.
 * These strings are matched against keys, files, preferences and work the app wrote earlier.
 * Changing a value would stop the app finding that data. OLD_TITLE_PREFIX is looked up through L.t
 * on every access rather than held as a constant.
 */
package systems.belvivio.app.recorder

import java.util.Locale
import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Names that predate the rename and are kept as they shipped.
 */
object LegacyNames {

    // Keystore aliases.
    const val KEYSTORE_RSA = "plaud_note_rsa"
    /**
     * Aliases are matched by exact text, so a changed value refers to a different key entry.
     */
    const val KEYSTORE_WRAP = "plaud_note_wrap"

    // File markers and paths.
    const val FILE_MAGIC = "PLAUD.AI"
    const val FILE_KEY_BLOB = "plaud/keys/device.bin"
    const val STORE_SCHEMA = "plaud-local/1"

    // Key exchange schema names.
    const val KEY_SEALED_SCHEMA = "plaud-key-sealed/1"
    /**
     * The /1 and /2 variants are separate constants, so code can tell the two schema versions
     * apart.
     */
    const val KEY_SEALED_SCHEMA_2 = "plaud-key-sealed/2"
    const val KEY_TRANSFER_SCHEMA = "plaud-key-transfer/1"
    const val KEY_OFFER_SCHEMA = "plaud-key-offer/1"
    const val KEY_OPEN_SCHEMA = "plaud-key-open/1"
    const val KEY_OPEN_SCHEMA_2 = "plaud-key-open/2"

    // HKDF info labels.
    const val KEY_HKDF_INFO = "conclave:plaud-key/1"
    /**
     * HKDF info takes part in key derivation, so changing even one character of either label
     * yields a different derived key.
     */
    const val KEY_HKDF_INFO_2 = "conclave:plaud-key/2"

    // Title prefix of old recordings.
    val OLD_TITLE_PREFIX: String
        get() = L.t(R.string.legacy_names_note_pro)

    // Preference files and keys of the sync settings.
    const val PREFS_RECORDER = "plaud_note"
    const val PREFS_KEYS = "plaud_keys"
    const val KEY_ENABLED = "sync_plaud_enabled"
    const val KEY_SERIAL = "plaud_serial"
    const val KEY_LAST_CHECK = "plaud_last_check"
    const val KEY_WAITING_SINCE = "plaud_waiting_since"
    const val KEY_WAITING_NOTIFIED = "plaud_waiting_notified"
    const val KEY_STORAGE_NOTIFIED = "plaud_storage_notified"
    const val KEY_OLDER_CHARGE = "charge_notified_plaud"

    // Internal paths, sources and channels.
    const val DEVICE = "plaud"
    /**
     * DEVICE, DIR and SOURCE hold the same text but stay separate constants, so each use can be
     * changed on its own.
     */
    const val DIR = "plaud"
    const val DIR_STORE = "plaud/store"
    const val PREFS_PARTICIPANTS = "plaud_participants"
    const val SOURCE = "plaud"
    const val LOCAL_KEY_PREFIX = "plaud:"
    const val CHANNEL_STALE = "plaud_stale"
    const val KEY_NOTIFY_STALE = "notify_plaud_stale"

    // Recorder settings keys and work names.
    const val KEY_DROP_SHORT = "plaud_drop_short"
    const val KEY_FAST_NANO = "plaud_fast_nano"
    const val KEY_WIFI_FAST = "plaud_wifi_fast"
    const val KEY_LARGE_ON_CHARGE_WIFI = "plaud_large_on_charge_wifi"
    const val KEY_CHARGE_STEP = "plaud_charge_step"
    const val KEY_LOW_STEP = "plaud_low_step"
    const val KEY_LAST_PULL_AT = "plaud_last_pull_at"
    const val WORK_PARTICIPANTS = "plaud-participants"
    const val WORK_AFTER_RECORDING = "plaud_after_recording"
    const val WORK_UPLOAD_RETRY = "plaud_upload_retry"

    // Transfer work name and worker class names.
    const val WORK_TRANSFER = "plaud_transfer"
    /**
     * Class names are stored as plain text, so nothing ties them to a real class when the code is
     * built.
     */
    const val WORKER_TRANSFER = "systems.belvivio.app.plaud.PlaudTransferWorker"
    const val WORKER_PARTICIPANTS = "systems.belvivio.app.plaud.ParticipantsWorker"

    // Display name of the recorder.
    const val DEVICE_NAME = "Plaud"

    /** Card names the recorder had before the rename. */
    private val OLD_CARD_NAMES = setOf("recorder", "enregistreur", "l'enregistreur", "l’enregistreur", "card recorder")

    fun isOldCardName(name: String?): Boolean {
        // Null input returns false. Trimming and lowercasing with Locale.ROOT makes " Recorder "
        // match "recorder" on any device locale. Both apostrophe forms are listed because set
        // lookup is exact.
        val n = name?.trim()?.lowercase(Locale.ROOT) ?: return false
        // Any name that starts with DEVICE_NAME in lowercase also counts, whatever suffix follows
        // it.
        return n in OLD_CARD_NAMES || n.startsWith(DEVICE_NAME.lowercase(Locale.ROOT))
    }
}
