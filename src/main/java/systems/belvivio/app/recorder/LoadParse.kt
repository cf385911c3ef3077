/*
 * Suspend wrapper that returns whatever ParsedBody.of produces for the stored body.
 */
package systems.belvivio.app.recorder

/** Parses a response body into a [ParsedBody]. */
internal class LoadParse(private val body: String) {
    suspend fun execute() = ParsedBody.of(body)
}
