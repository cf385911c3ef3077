/*
 * Builds a ReglagesApi.Result from its three parts, passing them unchanged.
 */
package systems.belvivio.app.partage

import systems.belvivio.app.reglages.ReglagesApi

fun <T> ReglagesApiResult(
    value: T?,
    error: String?,
    missing: Boolean,
): ReglagesApi.Result<T> =
    ReglagesApi.Result(value, error, missing)
