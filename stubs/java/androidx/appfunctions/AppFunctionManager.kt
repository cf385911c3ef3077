// Stand-in (stubs/): androidx.appfunctions' manager of the device's app functions, which no registry
// here serves; written from its callers. The platform service behind it (API 36) is absent on this
// host, so getInstance() fails as it does on a device without it.
package androidx.appfunctions

import android.content.Context
import androidx.appfunctions.metadata.AppFunctionMetadata

class AppFunctionManager private constructor() {
    suspend fun searchAppFunctions(spec: AppFunctionSearchSpec): List<AppFunctionMetadata> = emptyList()

    suspend fun getAppFunctionStates(functionIds: List<String>): List<AppFunctionState> = emptyList()

    suspend fun executeAppFunction(request: ExecuteAppFunctionRequest): ExecuteAppFunctionResponse =
        ExecuteAppFunctionResponse.Error(AppFunctionSystemUnknownException("app functions are not available"))

    companion object {
        @JvmStatic
        fun getInstance(context: Context): AppFunctionManager =
            throw UnsupportedOperationException("AppFunctionManager is not available on this device")
    }
}
