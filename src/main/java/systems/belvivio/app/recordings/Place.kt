/*
 * Lists four places a recording can be in, with no behaviour attached.
 */
package systems.belvivio.app.recordings

enum class Place { RECORDER, PHONE, CANCELLED, SERVER }
