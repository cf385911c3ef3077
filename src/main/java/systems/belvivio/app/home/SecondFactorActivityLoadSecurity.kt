package systems.belvivio.app.home

import systems.belvivio.app.membres.MembresApi

/** The account's security, read through the activity's api. */
internal suspend fun SecondFactorActivity.loadSecurity(): MembresApi.Result<MembresApi.Security> =
    api.security()
