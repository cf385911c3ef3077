package systems.belvivio.app.ask

/** Whether the on-device model can run here, and if not, why. NAME STABILITY:
 *  [AskModel] persists these by enum name to remember the last known state, so
 *  a rename here orphans saved answers — they read back as null, never a
 *  crash. */
enum class AskModelState {
    /** The model can run now. */
    READY,

    /** The model can be downloaded but is not on the device yet. */
    DOWNLOADABLE,

    /** The model is being downloaded. */
    DOWNLOADING,

    /** SDK below 26. */
    ANDROID_TOO_OLD,

    /** SDK fine, but the device is not eligible for the model. */
    DEVICE_NOT_ELIGIBLE,

    /** The package is not available. */
    AICORE_MISSING,

    /** The package is installed but too old. */
    AICORE_OUTDATED,

    /** A system update is needed first. */
    SYSTEM_UPDATE,

    /** Any other outcome. */
    OTHER,
}
