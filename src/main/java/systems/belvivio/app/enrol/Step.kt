/*
 * Lists the enrolment steps in declaration order; each title is resolved through L.t once, when
 * the enum initialises.
 */
package systems.belvivio.app.enrol

import systems.belvivio.app.L
import systems.belvivio.app.R

/** The enrolment steps, in order. */
enum class Step(val title: String) {
    ACCOUNT(L.t(R.string.main_activity_votre_compte)),
    DEVICE(L.t(R.string.enrol_plan_cet_appareil)),
    KIT(L.t(R.string.enrol_plan_votre_kit)),
    CARD(L.t(R.string.enrol_plan_votre_carte)),
}
