/*
 * Endpoint of the Conclave stand-in for the voice-sharing default: whether a member's
 * voice profile is shared with the space unless they choose otherwise, as the organisation's
 * management page shows it. The default is set by the conclave's panel, here [State.default].
 */
package systems.belvivio.app.stub

import com.google.gson.JsonObject

object VoicePolicyRoutes {
    class State { @Volatile var default = true }

    fun state(s: ConclaveServer): State = s.store.extra.getOrPut("voice_policy") { State() } as State

    fun register(s: ConclaveServer) {
        s.route("GET", "/api/conclave/voices/policy") {
            Reply.json(JsonObject().apply {
                add("sharing", JsonObject().apply {
                    addProperty("default", state(s).default); addProperty("source", "conclave"); addProperty("can_edit_default", false)
                })
            })
        }
    }
}
