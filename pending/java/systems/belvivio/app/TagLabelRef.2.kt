/*
 * Exposes tagLabel as a String-to-String function value bound to this activity.
 */
package systems.belvivio.app

fun MainActivity.tagLabelRef(): (String) -> String = ::tagLabel
