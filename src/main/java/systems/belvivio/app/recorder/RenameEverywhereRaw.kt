package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi

/** The raw POST behind the replace sheet's preview. */
internal suspend fun renameEverywhereRaw(
    api: ServerApi,
    rid: String,
    from: String,
    to: String,
): ServerApi.Raw = api.call(
    "POST",
    RenameEverywhere.path(rid),
    RenameEverywhere.body(from, to, true),
)
