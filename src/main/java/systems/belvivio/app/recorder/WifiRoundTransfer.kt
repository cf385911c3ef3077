/*
 * Adapts RecorderPuller.say to Function1 so callers can report messages through it unchanged.
 */
package systems.belvivio.app.recorder

internal class WifiRoundTransfer(
    private val p: RecorderPuller): Function1<String, Unit> {
    override fun invoke(message: String) {
        this.p.say(message)
    }
}
