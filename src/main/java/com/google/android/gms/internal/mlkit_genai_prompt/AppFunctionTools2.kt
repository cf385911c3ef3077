/*
 * Adapts an AppFunctionManager to AppFunctionClient, turning a missing manager into empty or null
 * results instead of errors. The manager is fetched once, on first use, and that outcome, null
 * included, is cached, so a failed lookup is never retried.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import androidx.appfunctions.AppFunctionManager
import androidx.appfunctions.AppFunctionSearchSpec
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse

class AppFunctionTools2(private val context: Context) : AppFunctionClient {
  // Resolves to null when the device offers no AppFunctionManager.
  private val managerLazy = lazy {
    try {
      AppFunctionManager.getInstance(context)
    } catch (e: Exception) {
      // Any exception from getInstance is logged and swallowed, so a failed lookup never reaches
      // callers.
      Log.w("AppFunctionTools", "AppFunctionManager unavailable", e)
      null
    }
  }
  private val appFunctionManager by managerLazy

  override val isAvailable: Boolean
    get() = appFunctionManager != null

  override suspend fun searchAppFunctions(spec: AppFunctionSearchSpec): List<AppFunctionMetadata> {
    // An empty list can mean no manager or no matches; only isAvailable tells them apart.
    val manager = appFunctionManager ?: return emptyList()
    return manager.searchAppFunctions(spec)
  }

  override suspend fun getAppFunctionStates(
    functionIds: List<String>
  ): List<AppFunctionState> {
    val manager = appFunctionManager ?: return emptyList()
    return manager.getAppFunctionStates(functionIds)
  }

  override suspend fun executeAppFunction(
    request: ExecuteAppFunctionRequest
  ): ExecuteAppFunctionResponse? {
    val manager = appFunctionManager ?: return null
    return manager.executeAppFunction(request)
  }
}
