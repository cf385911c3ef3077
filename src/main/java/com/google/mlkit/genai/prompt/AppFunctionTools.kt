/*
 * Declares the contract for finding app functions as FunctionDeclaration lists, running a
 * FunctionCall to get a FunctionResponsePart, and checking a name without suspending. Callers get
 * an instance only through the companion's getClient overloads, and every overload ends by
 * building a zzzk from a zzyt client and a package-name filter. The Context overload wraps the
 * application context in zzabh and casts it to zzyt. It falls back to the given context when
 * applicationContext is null. The overload without a Context takes its context from the
 * MlKitContext singleton instead.
 */
package com.google.mlkit.genai.prompt

import android.content.Context
import com.google.android.gms.internal.mlkit_genai_prompt.zzabh
import com.google.android.gms.internal.mlkit_genai_prompt.zzyt
import com.google.android.gms.internal.mlkit_genai_prompt.zzzk
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.schema.tools.FunctionDeclaration

/**
 * Interface for managing app functions.
 *
 * App functions are tools that an agent can call to interact with the Android apps. This interface
 * is provided to discover app functions exposed by other Android apps and execute them.
 *
 * You can get access to an instance of the implementation of this interface by calling
 * [getClient].
 */
public interface AppFunctionTools {
  /**
   * Returns a list of [FunctionDeclaration] representing all available app functions exposed by
   * this app.
   *
   * @return A list of [FunctionDeclaration] objects, each describing an app function.
   */
  public suspend fun getAppFunctions(): List<FunctionDeclaration>

  /**
   * Executes an app function identified by the function call.
   *
   * @param call The [FunctionCall] describing the app function to execute.
   * @return The [FunctionResponsePart] containing the result of the app function execution.
   */
  public suspend fun executeAppFunction(call: FunctionCall): FunctionResponsePart

  /**
   * Checks if a given function name corresponds to a known app function.
   *
   * @param name The name of the function to check.
   * @return True if the function is an app function, false otherwise.
   */
  public fun isAppFunction(name: String): Boolean

  public companion object {
    /**
     * This is evaluated again on each call. The no-context getClient can call it twice, once for
     * the default filter and once in the body, and both calls resolve to the same application
     * context.
     */
    private fun defaultContext() = MlKitContext.getInstance().applicationContext

    /**
     * Gets an instance of [AppFunctionTools] for discovering and executing app functions exposed by
     * this app and other Android apps on the device.
     *
     * @param context The application context.
     * @param filteredPackageNames A set of [packageName]. Only app functions exposed by these apps
     *   will be discoverable and executable by the agent. By default, this is set to the package
     *   name of the app calling `getClient()`.
     */
    @JvmStatic
    @JvmOverloads
    public fun getClient(
      context: Context,
      filteredPackageNames: Set<String> = setOf(context.packageName),
    ): AppFunctionTools =
      zzzk(
        zzabh(context.applicationContext ?: context) as zzyt,
        filteredPackageNames,
      )

    /** @param filteredPackageNames A set of `packageName`s (Android application IDs). */
    @JvmStatic
    @JvmOverloads
    public fun getClient(
      filteredPackageNames: Set<String> = setOf(defaultContext().packageName)
    ): AppFunctionTools = getClient(defaultContext(), filteredPackageNames)

    public fun getClient(
      client: zzyt,
      filteredPackageNames: Set<String>? = null,
    ): AppFunctionTools = zzzk(client, filteredPackageNames)
  }
}
