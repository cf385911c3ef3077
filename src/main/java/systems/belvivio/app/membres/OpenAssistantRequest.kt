/*
 * Asks the API to open the given assistant by its id.
 */
package systems.belvivio.app.membres

internal suspend fun ouvreAssistant(activity: AssistantsActivity, a: Assistants.Assistant): MembresApi.Result<Map<String, Int>> =
    activity.api.ouvre(a.id)
