/*
 * Turns RecorderPuller.say into a function value that relays each message untouched.
 */
package systems.belvivio.app.recorder

internal class RunLockedLink(
    private val p: RecorderPuller): Function1<String, Unit> {
    override fun invoke(message: String) {
        this.p.say(message)
    }
}
