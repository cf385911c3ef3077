/*
 * Builds the default voice-sharing summary: a label, and a detail reading active or inactive from
 * Sharing.default followed by GestionActivity.PANEL.
 */
package systems.belvivio.app.gestion

import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.voix.VoixApi

/** Ligne de résumé du partage des voix par défaut : l'état, puis le renvoi
 *  au panneau. */
object VoiceSharingRule {

    val LABEL get() = L.t(R.string.gestion_activity_voix_partagees_par_defaut)

    fun detail(s: VoixApi.Sharing): String =
        "${if (s.default) L.t(R.string.gestion_activity_active) else L.t(R.string.gestion_activity_desactive)} · ${GestionActivity.PANEL}"
}
