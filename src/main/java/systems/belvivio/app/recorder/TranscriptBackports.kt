/*
 * Declares an empty class with no members or behaviour.
 */
package systems.belvivio.app.recorder

class TranscriptBackports
