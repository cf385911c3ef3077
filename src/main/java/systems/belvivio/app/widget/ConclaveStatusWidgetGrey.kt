/*
 * Reuses all status widget behaviour and overrides only the skin it draws with.
 */
package systems.belvivio.app.widget

// The grey twin of the status widget.
class ConclaveStatusWidgetGrey : ConclaveStatusWidget() {
    override val skin = Skin.GREY
}
