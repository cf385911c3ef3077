package systems.belvivio.app.recorder

import systems.belvivio.app.ServerApi
import systems.belvivio.app.membres.MembresApi

/** id→name lookup of the members; null if the call fails or returns no members. */
internal suspend fun fetchMemberNames(api: ServerApi): Map<String, String>? = runCatching {
    // An empty member list gives an empty map rather than null, and a repeated id keeps the last
    // name seen.
    MembresApi(api).members().value?.members?.associate { it.id to it.name }
}.getOrNull()
