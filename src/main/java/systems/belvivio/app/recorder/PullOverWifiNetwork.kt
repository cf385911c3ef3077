/*
 * Wraps RecorderPuller.say as a one-argument function that passes messages through unchanged.
 */
package systems.belvivio.app.recorder

internal class PullOverWifiNetwork(
    private val p: RecorderPuller): Function1<String, Unit> {
    override fun invoke(message: String) {
        this.p.say(message)
    }
}
