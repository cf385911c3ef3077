package systems.belvivio.app.recorder

/**
 * Nests the option, result and Wi-Fi stop types that describe a single recorder pull.
 */
class RecorderPuller {
    /** Which legs a connect may use. `AUTO` is the default. */
    enum class Transport {
        /**
         * AUTO comes first and is also the fallback in of(), so "wifi" resolves to WIFI while
         * "usb", an empty string or null all resolve to AUTO.
         */
        AUTO, BLUETOOTH, WIFI;

        companion object {
            /** Looks a transport up by name, ignoring case; an unknown or null name resolves to AUTO. */
            fun of(name: String?): Transport = values().firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: AUTO
        }
    }

    /**
     * With every default left in place, this describes a background poll on AUTO with the default
     * scan. The default defer always returns false, so the run is never deferred, and onPull does
     * nothing.
     */
    data class Options(
        /** The user asked to connect to the recorder, rather than a background poll. */
        val directConnect: Boolean = false,
        /** Scan override in ms; null keeps the default scan. */
        val scanMs: Long? = null,
        /** Asks to defer the run to the given time in ms; returns whether it did. */
        val defer: (atMs: Long) -> Boolean = { false },
        /** Fires when the pull is about to start. */
        val onPull: () -> Unit = {},
        val transport: Transport = Transport.AUTO,
        /** Force a whole-card drain. */
        val wholeCard: Boolean = false,
    )

    /**
     * Only inRange is required. Every other field defaults to empty, zero, false or null, so
     * Outcome(false) is a complete out-of-range result.
     */
    data class Outcome(
        val inRange: Boolean,
        val pulled: List<String> = emptyList(),
        val uploaded: Int = 0,
        val pendingUploads: Int = 0,
        val recordings: List<DeviceRecording> = emptyList(),
        val battery: RecorderProtocol.BatteryInfo? = null,
        val storage: RecorderProtocol.StorageInfo? = null,
        val waiting: Int? = null,
        val autoSync: Long? = null,
        /** What the transfer moved. */
        val bytes: Long = 0L,
        val transferSeconds: Double = 0.0,
        val error: String? = null,
        /** Whether a failed attempt is worth another try. */
        val retryable: Boolean = false,
        val busy: Boolean = false,
        val deferred: Int = 0,
        val recordingNow: Boolean = false,
        val stopped: Boolean = false,
        val listUnread: Boolean = false,
    ) {
        // This is null when transferSeconds is zero or negative, which avoids dividing by zero.
        // For example, 3,000,000 bytes over 2.0 seconds gives 1,500,000.0.
        val bytesPerSecond: Double? get() = if (transferSeconds > 0) bytes / transferSeconds else null
    }

    /** Where and why the Wi-Fi leg stopped. */
    private class WifiStop(
        val step: WifiLeg.Step,
        val cause: String,
        val elapsedMs: Long,
        val refused: Boolean = false,
        val networkLost: Boolean = false,
        val note: String? = WifiLeg.note(step),
        val fatal: Boolean = false,
    )
}
