/*
 * Lets the Assistants receiver's screen method be passed wherever a (JsonObject) ->
 * Assistants.Screen function is expected.
 */
package systems.belvivio.app.membres

import com.google.gson.JsonObject

class AssistantsRef(private val receiver: Assistants) : (JsonObject) -> Assistants.Screen {
    override fun invoke(json: JsonObject): Assistants.Screen = receiver.screen(json)
}
