/*
 * Handles the platform's companion-device appear and disappear callbacks: each address is mapped
 * to a known device id, that device's presence flag is saved, and for one specific id a contact is
 * noted in CardContactStore. Only an appearance goes on to ConclaveSync.onPresence.
 */
package systems.belvivio.app.sync

import android.companion.CompanionDeviceService
import android.content.Context

import systems.belvivio.app.AppLog
import systems.belvivio.app.recorder.CardContactStore

class PresenceService : CompanionDeviceService() {

    @Deprecated("Android 12 signature, still dispatched on later releases")
    override fun onDeviceAppeared(address: String) {
        // An address that maps to no device ends the callback with nothing recorded.
        val id = CompanionPresence.deviceFor(this, address) ?: return
        CompanionPresence.setPresent(this, id, true)
        if (id == "plaud") {
            CardContactStore.contact(this)
        }
        AppLog.append("Presence: $id in range")
        ConclaveSync.onPresence(this, id)
    }

    @Deprecated("Android 12 signature, still dispatched on later releases")
    override fun onDeviceDisappeared(address: String) {
        val id = CompanionPresence.deviceFor(this, address) ?: return
        CompanionPresence.setPresent(this, id, false)
        if (id == "plaud") CardContactStore.contact(this)
        AppLog.append("Presence: $id out of range")
    }
}
