/*
 * Exposes themeHidden as a String-to-Boolean predicate bound to this activity.
 */
package systems.belvivio.app

fun MainActivity.themeHiddenRef(): (String) -> Boolean = ::themeHidden
