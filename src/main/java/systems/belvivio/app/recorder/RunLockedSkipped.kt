/*
 * Exposes RecorderPuller.say as a String callback, forwarding every message as is.
 */
package systems.belvivio.app.recorder

internal class RunLockedSkipped(
    private val p: RecorderPuller): Function1<String, Unit> {
    override fun invoke(message: String) {
        this.p.say(message)
    }
}
