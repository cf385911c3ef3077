/*
 * Reads and starts server updates through ServerApi, mapping each reply to a Result with the
 * parsed update state, an error text and the HTTP code. Run either starts an update or, given a
 * candidate, sends its version and fingerprint as approval.
 */
package systems.belvivio.app.admin

import com.google.gson.JsonObject
import systems.belvivio.app.AppSettings
import systems.belvivio.app.L
import systems.belvivio.app.R
import systems.belvivio.app.ServerApi

/**
 * Pont vers les mises à jour du serveur Conclave : aucune logique propre, on
 * parle au serveur.
 */
class UpdateApi(private val api: ServerApi) {
    constructor(settings: AppSettings) : this(ServerApi(settings.baseUrl, settings.deviceToken))

    data class Result(
        val state: Update.State? = null,
        val error: String? = null,
        /** Code HTTP de la réponse. */
        val code: Int = 0,
    ) {
        /** Vrai pour 404 ou 403. */
        val unavailable: Boolean get() = code == 404 || code == 403
    }

    private fun read(r: ServerApi.Raw): Result {
        val state = Update.parse(r.body)
        // Unlike the support bridge, the server's error text is looked for in the body only, then
        // falls back to the transport error.
        if (r.error != null) return Result(state, Update.error(r.body) ?: r.error, r.code)
        return if (state != null) Result(state, code = r.code)
        else Result(error = L.t(R.string.server_api_reponse_conclave_illisible), code = r.code)
    }

    fun state(): Result = read(api.call("GET", "/api/conclave/updates"))

    /**
     * Lance la mise à jour ; avec [approve], la version et l'empreinte du
     * candidat sont envoyées comme approbation.
     */
    fun run(approve: Update.Candidate?): Result = read(api.call(
        "POST", "/api/conclave/updates/run",
        JsonObject().apply {
            // With a null candidate the body is just an empty object, {}.
            if (approve != null) {
                addProperty("approve", true)
                addProperty("version", approve.version)
                addProperty("empreinte", approve.fingerprint)
            }
        }.toString(),
    ))
}
