/*
 * Decides how a corrected transcript's arrival is presented. The result of announce, which is
 * gated on the memo being opened and, if confidential, unlocked, feeds shown. shown picks nothing,
 * a banner or a modal, and lines renders the segment text.
 */
package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

object CorrectedArrival {

    enum class Shown { NOTHING, BANNER, MODAL }

    /**
     * Which arrival affordance is shown. Until the result is ready, announced and its
     * difference known, nothing is shown. Returns MODAL when the corrected transcript
     * differs, else a quiet BANNER.
     */
    fun shown(ready: Boolean, diff: Boolean?, announces: Boolean): Shown = when {
        // A null diff means the comparison is not yet known, and it is handled like not ready.
        !ready || diff == null -> Shown.NOTHING
        !announces -> Shown.NOTHING
        diff -> Shown.MODAL
        else -> Shown.BANNER
    }

    /**
     * The corrected reading shown per segment; redacted segments collapse to an empty line.
     */
    fun lines(segments: List<ServerApi.Segment>): List<String> =
        segments.map { if (it.redacted) "" else it.text }

    /**
     * Whether the corrected arrival should be announced: only when opened and, for a
     * confidential memo, the vault is unlocked.
     */
    fun announce(opened: Boolean, confidential: Boolean, vaultUnlocked: Boolean): Boolean =
        opened && (!confidential || vaultUnlocked)
}
