/*
 * Offers a newly joined member, once, to protect their account. The security state is read on the
 * IO dispatcher. If it has no value, nothing is written, so the offer can be tried again later.
 * Otherwise the flag is set, and the dialog appears only for an unprotected account whose activity
 * is still alive.
 */
package systems.belvivio.app.home

import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.membres.MembresApi
import systems.belvivio.app.ui.Ui

/**
 * Invites a member who has just joined, and has not protected their account, to do so — once.
 * The flag is set as soon as the account's security could be read.
 */
internal suspend fun offerAfterJoin(
    prefs: SharedPreferences,
    key: String,
    activity: AppCompatActivity,
    settings: AppSettings
) {
    val info = withContext(Dispatchers.IO) { MembresApi(settings).security() }
    val security = info.value ?: return
    // The flag is written before the protected check, so an already protected account also counts
    // as offered.
    prefs.edit().putBoolean(key, true).apply()
    if (security.protected) return
    // The activity may be closing by the time the network call returns, so no dialog is shown
    // then.
    if (activity.isFinishing) return
    Ui(activity).dialog(
        L.t(R.string.second_factor_activity_proteger_votre_compte),
        null,
        listOf(
            null to listOf(
                L.t(R.string.second_factor_activity_cle_acces_ou_application_authentificatio),
                L.t(R.string.second_factor_activity_deuxieme_facteur_chaque_connexion)
            )
        ),
        left = L.t(R.string.second_factor_activity_toujours_possible_plus_tard_depuis)
    )
        .setPositiveButton(L.t(R.string.second_factor_activity_proteger)) { _, _ ->
            SecondFactorActivity.open(activity)
        }
        .setNegativeButton(L.t(R.string.conclave_key_approval_plus_tard), null)
        .show()
}
