/*
 * Four transcript states a recording can be in.
 */
package systems.belvivio.app.recordings

/** The transcript state of a recording. */
enum class Transcript {
  NONE,
  PENDING,
  READY,
  DEEP
}
