/*
 * Holds two completion flags, one for the device and one for the card, both false by default.
 */
package systems.belvivio.app.enrol

data class Progress(val deviceDone: Boolean = false, val cardDone: Boolean = false)
