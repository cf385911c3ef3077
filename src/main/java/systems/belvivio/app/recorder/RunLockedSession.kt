/*
 * Presents RecorderPuller.say as a one-argument callback that forwards messages without change.
 */
package systems.belvivio.app.recorder

internal class RunLockedSession(
    private val p: RecorderPuller): Function1<String, Unit> {
    override fun invoke(message: String) {
        this.p.say(message)
    }
}
