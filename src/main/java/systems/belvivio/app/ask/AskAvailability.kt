/*
 * Turns the SDK level, the model's reported status and error code, and whether the AICore package
 * is installed into one AskModelState. It then turns that state into the sentence, optional fix
 * label and fix kind shown to the user. state works on the raw reports, and its result is what of
 * takes. of returns null only for READY, when there is nothing to explain.
 */
package systems.belvivio.app.ask

import systems.belvivio.app.L
import systems.belvivio.app.R

/**
 * Maps what the on-device model reports to an [AskModelState], and each state to the words (and
 * the fix, if any) shown to the user.
 */
object AskAvailability {

    /** Feature status values as reported for the on-device model. */
    const val FEATURE_UNAVAILABLE = 0
    const val FEATURE_DOWNLOADABLE = 1
    const val FEATURE_DOWNLOADING = 2
    const val FEATURE_AVAILABLE = 3

    const val ERROR_NOT_SUPPORTED = 16
    const val ERROR_NEEDS_SYSTEM_UPDATE = 604
    const val ERROR_FEATURE_NOT_FOUND = 606
    const val ERROR_AICORE_INCOMPATIBLE = -101

    const val AICORE_PACKAGE = "com.google.android.aicore"

    /**
     * Status is checked before error; a missing AICore package is checked before the error codes
     * that only make sense once it is installed.
     */
    fun state(
        sdk: Int,
        status: Int?,
        error: Int?,
        aicoreInstalled: Boolean,
    ): AskModelState = when {
        // The SDK check comes first, so below 26 nothing else is looked at, whatever the status or
        // error.
        sdk < 26 -> AskModelState.ANDROID_TOO_OLD
        status == FEATURE_AVAILABLE -> AskModelState.READY
        status == FEATURE_DOWNLOADABLE -> AskModelState.DOWNLOADABLE
        status == FEATURE_DOWNLOADING -> AskModelState.DOWNLOADING
        status == FEATURE_UNAVAILABLE -> AskModelState.DEVICE_NOT_ELIGIBLE
        // This comes before the AICore check, so error 604 gives SYSTEM_UPDATE even when the
        // package is absent. Example: status null, error -101, not installed gives AICORE_MISSING,
        // not AICORE_OUTDATED.
        error == ERROR_NEEDS_SYSTEM_UPDATE -> AskModelState.SYSTEM_UPDATE
        !aicoreInstalled -> AskModelState.AICORE_MISSING
        error == ERROR_AICORE_INCOMPATIBLE -> AskModelState.AICORE_OUTDATED
        // This is reached only when the status is null or unknown, AICore is installed, and the
        // error is none of the earlier ones.
        error == ERROR_NOT_SUPPORTED || error == ERROR_FEATURE_NOT_FOUND ->
            AskModelState.DEVICE_NOT_ELIGIBLE
        else -> AskModelState.OTHER
    }

    /** The sentence shown for a state, an optional label for its fix, and how to act on it. */
    data class Why(
        val reason: String,
        val fixLabel: String? = null,
        val fix: FixKind = FixKind.NONE,
    )

    /** NONE means the row has no button. */
    enum class FixKind { NONE, HINT, DOWNLOAD, OPEN_PLAY }

    /**
     * Each non-ready state gets a Why. Download gives a download button, and AICore problems open
     * Play. DOWNLOADING and SYSTEM_UPDATE use HINT, so their second string is guidance rather than
     * an action.
     */
    fun of(s: AskModelState): Why? = when (s) {
        AskModelState.READY -> null
        AskModelState.DOWNLOADABLE -> Why(
            L.t(R.string.ask_why_model_download), L.t(R.string.ask_download), FixKind.DOWNLOAD)
        AskModelState.DOWNLOADING -> Why(
            L.t(R.string.ask_why_model_downloading), L.t(R.string.ask_why_wifi_charge), FixKind.HINT)
        // With no label, the defaults apply and FixKind is NONE, so this row has no button.
        AskModelState.ANDROID_TOO_OLD -> Why(L.t(R.string.ask_why_android))
        AskModelState.DEVICE_NOT_ELIGIBLE -> Why(L.t(R.string.ask_why_device))
        AskModelState.AICORE_MISSING -> Why(
            L.t(R.string.ask_why_aicore_missing), L.t(R.string.ask_why_aicore_install), FixKind.OPEN_PLAY)
        AskModelState.AICORE_OUTDATED -> Why(
            L.t(R.string.ask_why_aicore_outdated), L.t(R.string.ask_why_aicore_update), FixKind.OPEN_PLAY)
        AskModelState.SYSTEM_UPDATE -> Why(
            L.t(R.string.ask_why_system_update), L.t(R.string.ask_why_system_update_where), FixKind.HINT)
        AskModelState.OTHER -> Why(L.t(R.string.ask_why_other))
    }
}
