/*
 * Subclassing TypeToken keeps the full List<ServerApi.Recording> type at runtime for Gson.
 */
package systems.belvivio.app

import com.google.gson.reflect.TypeToken

class ReadHeadRecordingsType: TypeToken<List<ServerApi.Recording>>()
