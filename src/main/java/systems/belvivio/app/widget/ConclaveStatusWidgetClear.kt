/*
 * Reuses all status widget behaviour and overrides only the skin it draws with.
 */
package systems.belvivio.app.widget

// The transparent twin of the status widget.
class ConclaveStatusWidgetClear : ConclaveStatusWidget() {
    override val skin = Skin.CLEAR
}
