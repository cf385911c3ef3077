/*
 * Builds the Settings block of recovery-kit cards from RecoveryKitStore.nudges, leaving out KIT,
 * or returns null when nothing is due. Each card offers the nudge's action plus "later" and "never
 * again" buttons. The latter two write to the store and call onChanged so the caller can rebuild,
 * while the action goes through act to open the matching screen.
 */
package systems.belvivio.app.settings

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.audio.RecoveryKit
import systems.belvivio.app.devices.AddDeviceActivity
import systems.belvivio.app.ui.Ui

/**
 * Le bloc « kit de récupération » des Paramètres : une carte par proposition
 * due, sauf la création du kit. Rien quand il n'y a rien à faire.
 */
object RecoveryNudgeCard {

    /** Les cartes dues maintenant, sauf la création du kit. Null quand rien
     *  n'est à dire. */
    fun view(activity: Activity, ui: Ui, onChanged: () -> Unit): View? {
        // With KIT filtered out, only the remaining nudges, such as KIT_V2 and SECOND_DEVICE,
        // produce cards.
        val due = RecoveryKitStore.nudges(activity)
            .filter { it != RecoveryKit.Nudge.KIT }
        if (due.isEmpty()) return null

        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            for (nudge in due) {
                addView(ui.card(nudge.primary) {
                    addView(ui.title(nudge.title, if (nudge.primary) 17f else 15f))
                    addView(ui.body(nudge.detail, size = 13f).apply { setPadding(0, ui.dp(4), 0, 0) })
                    val action = nudge.action
                    // A primary nudge gets the emphasised button and a 17-point title; both button
                    // styles call act.
                    val primary = if (nudge.primary) ui.primary(action) { act(activity, nudge) }
                        else ui.ghost(action) { act(activity, nudge) }
                    addView(
                        ui.buttons(
                            primary,
                            ui.text(L.t(R.string.conclave_key_approval_plus_tard)) {
                                // The deadline is a single shared key, not one per nudge. The view
                                // does not refresh itself, hence onChanged.
                                RecoveryKitStore.later(activity)
                                onChanged()
                            },
                            ui.text(L.t(R.string.recovery_nudge_card_ne_plus_proposer)) {
                                // Dismissal sets only this nudge's key.
                                RecoveryKitStore.dismiss(activity, nudge)
                                onChanged()
                            },
                        ),
                    )
                })
            }
        }
    }

    private fun act(activity: Activity, nudge: RecoveryKit.Nudge) {
        when (nudge) {
            // Les deux propositions de kit mènent à l'écran du kit.
            RecoveryKit.Nudge.KIT,
            RecoveryKit.Nudge.KIT_V2 -> RecoveryKitActivity.open(activity)
            RecoveryKit.Nudge.SECOND_DEVICE -> {
                activity.startActivity(Intent(activity, AddDeviceActivity::class.java))
                // Replaces the default activity transition for the new screen.
                activity.overridePendingTransition(R.anim.enter_up, R.anim.hold)
            }
        }
    }
}
