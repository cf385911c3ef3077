/*
 * Private helper that hands body parsing to ParsedBody.of.
 */
package systems.belvivio.app.recorder

private fun parseBody(b: String): ParsedBody = ParsedBody.of(b)
