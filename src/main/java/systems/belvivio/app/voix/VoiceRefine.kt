/*
 * Builds the user-facing strings of the voice-profile refine action, looking each one up through
 * L.t every time it is read instead of keeping it. done joins the date, the number of recordings
 * used and the voice duration of a VoixApi.Refined into one status line.
 */
package systems.belvivio.app.voix

import systems.belvivio.app.L
import systems.belvivio.app.R

/** The sentences of the voice-profile refine action. */
object VoiceRefine {
    val ACTION: String
        get() = L.t(R.string.voice_refine_affiner_ce_profil)
    val DETAIL: String
        get() = L.t(R.string.voice_refine_recalcul_depuis_enregistrements_ou_voix)
    val NOT_REFINED: String
        get() = L.t(R.string.voice_refine_profil_inchange)

    /** Key of the refine action for `who`. */
    fun key(who: String): String = "voix:affiner:$who"

    /** `date` is passed in by the caller; without it the undated wording is used. */
    fun done(r: VoixApi.Refined, date: String?): String {
        // A date is passed as the argument of the dated wording, and a null date selects the
        // undated wording.
        val when_ = date?.let { L.t(R.string.voice_refine_affine, it) } ?: L.t(R.string.voice_refine_affine_2)
        // The suffix is "s" only when more than one recording was used, and the "sur" part is
        // appended only when there were more candidates than used recordings, as with 3 used out
        // of 5.
        val fed = L.t(R.string.gestion_activity_enregistrement, r.used, if (r.used > 1) "s" else "") +
            if (r.candidates > r.used) L.t(R.string.share_activity_sur, r.candidates) else ""
        // Zero or negative seconds leave the voice part null, so listOfNotNull drops it.
        val voice = r.seconds
            .takeIf { it > 0 }
            ?.let { L.t(R.string.voice_refine_voix, VoicePicker.duration(it)) }
        // The parts are joined with a middle dot, giving date · recordings · voice.
        return listOfNotNull(when_, fed, voice).joinToString(" · ")
    }

    /** Says the profile was left unchanged, followed by the error. */
    fun notRefined(error: String): String = "$NOT_REFINED\n$error"
}
