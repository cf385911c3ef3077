/*
 * The texts of the phone-recorder import: the offer made before the recordings list opens, the
 * settings summaries and the older-files picker.
 */
package systems.belvivio.app.record

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.home.Permissions
import systems.belvivio.app.ui.Unavailable

/** Textes de l'import depuis l'enregistreur du téléphone. */
object PhoneRecorderText {
    val ASK_TITLE: String get() = L.t(R.string.phone_recorder_ask_title)
    val ASK_LEAD: String get() = L.t(R.string.phone_recorder_ask_lead)
    val ASK_NOTE: String get() = L.t(R.string.phone_recorder_ask_note)
    val ALLOW: String get() = L.t(R.string.phone_recorder_allow)
    val NOT_NOW: String get() = L.t(R.string.phone_recorder_not_now)

    /** Before Android 10 MediaStore does not say who made a file. */
    val UNAVAILABLE: Unavailable get() = Unavailable.device(L.t(R.string.phone_recorder_unavailable))

    val ON: String get() = L.t(R.string.phone_recorder_on)

    /** The switch's summary while off, by how the media permission stands. */
    fun off(state: Permissions.State): String = L.t(when (state) {
        Permissions.State.BLOCKED -> R.string.phone_recorder_off_blocked
        else -> R.string.phone_recorder_off
    })

    val OLDER: String get() = L.t(R.string.phone_recorder_older)
    val OLDER_LEAD: String get() = L.t(R.string.phone_recorder_older_lead)
    val OLDER_IMPORT: String get() = L.t(R.string.phone_recorder_older_import)
    val OLDER_NONE: String get() = L.t(R.string.phone_recorder_older_none)
    val OLDER_ADDED: String get() = L.t(R.string.phone_recorder_older_added)
}
