/*
 * Exposes cardName as a String-to-String function value bound to this activity.
 */
package systems.belvivio.app

fun MainActivity.cardNameRef(): (String) -> String = ::cardName
