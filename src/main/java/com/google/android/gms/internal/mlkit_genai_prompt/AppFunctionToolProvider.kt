/*
 * Exposes the app functions installed on the device as tools a model can call, and runs the
 * model's calls against them. getAppFunctions searches the platform under one mutex, drops
 * disabled functions and functions whose response resolves to PendingIntent, converts the rest
 * into declarations, and caches the list in tools and the lookup map in functionsByName.
 * executeAppFunction sends each call through dispatchCall and then invokeAppFunction, and every
 * path there ends in a FunctionResult. Discovery and each call log their outcome, error category
 * and elapsed clock time to the logger.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.os.Build
import android.util.Log
import androidx.appfunctions.AppFunctionException
import androidx.appfunctions.AppFunctionSearchSpec
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.metadata.AppFunctionMetadata
import androidx.appfunctions.metadata.AppFunctionParcelableTypeMetadata
import com.google.mlkit.genai.common.FunctionCall
import com.google.mlkit.genai.prompt.AppFunctionTools
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.schema.tools.FunctionDeclaration
import com.google.android.gms.internal.mlkit_genai_prompt.AppFunctionUtils.makeUniqueId
import com.google.android.gms.internal.mlkit_genai_prompt.AppFunctionUtils.toErrorCode
import com.google.android.gms.internal.mlkit_genai_prompt.AppFunctionUtils2.errorMessageOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Implementation of [AppFunctionTools].
 *
 * The class covers the stack from discovering the functions to invoking them:
 * - selecting the functions to discover from the package name filter
 * - reading the states and filtering out the disabled functions
 * - converting the results into the model's format
 *
 * @param client the client used to talk to the Android platform
 * @param packageFilter the package names to search, null for all apps
 * @param logger the telemetry logger used to record the discovery and invocation results
 * @param clock the clock used to time discovery and invocations
 */
internal class AppFunctionToolProvider(
  private val client: AppFunctionClient,
  private val packageFilter: Set<String>?,
  private val logger: TelemetryLogger = TelemetryLoggerImpl("genai-prompt"),
  private val clock: () -> Long = ElapsedRealtimeClock,
) : AppFunctionTools {
  // Serializes discovery.
  private val mutex = Mutex()

  /**
   * The cached tool declarations. Null while discovery has yet to complete; a failed discovery
   * leaves it null so the next call retries.
   */
  @Volatile private var tools: List<FunctionDeclaration>? = null

  /** The discovered functions keyed by the tool's name. */
  @Volatile private var functionsByName: Map<String, FunctionEntry> = emptyMap()

  /** The package scope of the current [packageFilter], recorded with each discovery. */
  private val packageScope: PackageScope =
    when (packageFilter) {
      // A null filter searches every package. An empty set, handled by the 0 branch below, makes
      // getAppFunctions return no tools without searching.
      null -> PackageScope.PACKAGE_SCOPE_ALL_PACKAGES
      else ->
        when (packageFilter.size) {
          0 -> PackageScope.PACKAGE_SCOPE_NONE
          1 -> PackageScope.PACKAGE_SCOPE_SINGLE_PACKAGE
          else -> PackageScope.PACKAGE_SCOPE_MULTIPLE_PACKAGES
        }
    }

  /**
   * The timed span covers all of dispatchCall, so a call that triggers the first discovery also
   * counts that discovery's time.
   */
  override suspend fun executeAppFunction(call: FunctionCall): FunctionResponsePart {
    val startElapsedRealtime = clock()
    val result = dispatchCall(call)
    // Every path through dispatchCall returns a FunctionResult instead of throwing, apart from
    // rethrown cancellations, so each completed call is logged once with its outcome and category.
    logger.logExecution(
      result.outcome,
      result.category,
      clock() - startElapsedRealtime,
    )
    return result.response
  }

  /**
   * Holding the mutex for the whole search means concurrent first calls wait for a single
   * discovery, and later callers return the cached list at once.
   */
  override suspend fun getAppFunctions(): List<FunctionDeclaration> =
    mutex.withLock {
      tools?.let {
        return@withLock it
      }
      val startElapsedRealtime = clock()
      // This case caches an empty list, unlike a failed search, so later calls never search again
      // on this instance.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !client.isAvailable) {
        Log.w(TAG, "App functions are not available on this device; offering no tools.")
        logger.logDiscovery(
          OutcomeCode.OUTCOME_UNAVAILABLE,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
          clock() - startElapsedRealtime,
          packageScope,
          toolCount = 0,
          disabledFunctionCount = 0,
        )
        return@withLock cacheTools(emptyList())
      }
      // An empty filter matches no package.
      if (packageFilter?.isEmpty() == true) {
        Log.w(TAG, "The package name filter is empty; offering no tools.")
        logger.logDiscovery(
          OutcomeCode.OUTCOME_SUCCESS,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
          clock() - startElapsedRealtime,
          packageScope,
          toolCount = 0,
          disabledFunctionCount = 0,
        )
        return@withLock cacheTools(emptyList())
      }
      val functions =
        try {
          // packageNames receives the filter unchanged, so null asks the platform for every
          // package.
          client.searchAppFunctions(AppFunctionSearchSpec(packageNames = packageFilter))
        } catch (e: CancellationException) {
          // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
          // instead of being logged as a discovery failure.
          throw e
        } catch (e: Exception) {
          if (e is AppFunctionException) {
            val errorCode = e.toErrorCode()
            Log.w(TAG, "Discovery failed: $errorCode.")
            logger.logDiscovery(
              OutcomeCode.OUTCOME_DISCOVERY_FAILED,
              ErrorCategoryMapper.toErrorCategory(e),
              clock() - startElapsedRealtime,
              packageScope,
              toolCount = 0,
              disabledFunctionCount = 0,
            )
          } else {
            Log.w(TAG, "Could not read the device's app functions.", e)
            logger.logDiscovery(
              OutcomeCode.OUTCOME_DISCOVERY_FAILED,
              ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
              clock() - startElapsedRealtime,
              packageScope,
              toolCount = 0,
              disabledFunctionCount = 0,
            )
          }
          // Nothing is cached, so the next call retries.
          return@withLock emptyList()
        }
      // When the states cannot be read this set is empty, so every function found is offered.
      val disabled = getDisabledFunctionNames(functions)
      // Names are assigned in this order and each one depends on the names already in usedNames,
      // so sorting by package and then id gives the same names on every discovery.
      val sorted =
        functions.sortedWith(compareBy({ it.packageName }, { it.id }))
      // Function ids are prefixed with their package unless a single package is searched.
      val disambiguatePackage = packageFilter?.size != 1
      val usedNames = HashSet<String>()
      val declarations = mutableListOf<FunctionDeclaration>()
      val entries = mutableMapOf<String, FunctionEntry>()
      for (metadata in sorted) {
        // The disabled set holds function names read back from states queried by metadata.name, so
        // the same key is compared here.
        if (metadata.name in disabled) {
          continue
        }
        // A reference `valueType` is resolved so that a reference to PendingIntent is found.
        val responseType =
          AppFunctionTypeResolver.resolveReference(
            metadata.response.valueType,
            metadata.packageMetadata.components,
          )
        // The resolved type is checked, so a response declared through a reference that resolves
        // to PendingIntent is also skipped.
        if (
          responseType is AppFunctionParcelableTypeMetadata &&
            responseType.qualifiedName == PENDING_INTENT_TYPE
        ) {
          // A PendingIntent cannot be read as a value.
          continue
        }
        // usedNames holds only names whose declaration was built, so a function whose conversion
        // fails reserves no name.
        val name =
          makeUniqueId(
            metadata.packageName,
            metadata.id,
            usedNames,
            disambiguatePackage,
          )
        val declaration = FunctionSchemaConverter2.toFunctionDeclaration(metadata, name)
        if (declaration != null) {
          usedNames.add(name)
          declarations.add(declaration)
          entries[name] = FunctionEntry(metadata, declaration)
        }
      }
      // The map is replaced before the tools are cached, and both writes happen under the mutex,
      // so a dispatch that sees tools set also finds these entries.
      functionsByName = entries
      logger.logDiscovery(
        OutcomeCode.OUTCOME_SUCCESS,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        clock() - startElapsedRealtime,
        packageScope,
        toolCount = declarations.size,
        disabledFunctionCount = functions.count { it.name in disabled },
      )
      return@withLock cacheTools(declarations)
    }

  /**
   * Before the first successful discovery the map is empty, so this returns false for every name.
   */
  override fun isAppFunction(name: String): Boolean = functionsByName.containsKey(name)

  /**
   * Dispatches a single [call] to the app function and returns the result of the call as a
   * [FunctionResult].
   */
  private suspend fun dispatchCall(call: FunctionCall): FunctionResult {
    // Availability is checked again on each call, so a call fails cleanly even when discovery has
    // already run.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || !client.isAvailable) {
      return errorResponse(
        call,
        "App functions are unavailable on this device",
        OutcomeCode.OUTCOME_UNAVAILABLE,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
      )
    }
    // If that discovery fails, tools stays null and the map keeps its earlier contents, so the
    // lookup below usually reports not found.
    if (tools == null) {
      // Discovery fills the function map that calls are resolved from.
      getAppFunctions()
    }
    val entry =
      functionsByName[call.name]
        ?: return errorResponse(
          call,
          "The app function could not be found",
          OutcomeCode.OUTCOME_FUNCTION_NOT_FOUND,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
    return invokeAppFunction(entry.metadata, call)
  }

  private suspend fun invokeAppFunction(
    metadata: AppFunctionMetadata,
    call: FunctionCall,
  ): FunctionResult {
    // The extracted name is used only in log messages.
    val functionName = FunctionSchemaConverter2.extractFunctionName(metadata.id)
    // The model's arguments are converted into raw values.
    val arguments =
      call.arguments.mapValues { (_, value) ->
        AppFunctionUtils2.toRawValue(value)
      }
    val parameters =
      try {
        // An IllegalArgumentException here means the arguments do not fit the function's
        // parameters, and its message is passed to the model so the model can correct the call.
        AppFunctionDataConverter.convertArguments(metadata, arguments)
      } catch (e: IllegalArgumentException) {
        return errorResponse(
          call,
          e.message ?: "The arguments did not fit the function",
          OutcomeCode.OUTCOME_INVALID_ARGUMENTS,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
      }
    val response =
      try {
        // The request addresses the function by package name and the full metadata id, not by the
        // tool name shown to the model.
        client.executeAppFunction(
          ExecuteAppFunctionRequest(
            metadata.packageName,
            metadata.id,
            parameters,
          )
        )
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        val category: ErrorCategory
        if (e is AppFunctionException) {
          val errorCode = e.toErrorCode()
          Log.w(TAG, "App function $functionName failed: $errorCode.")
          category = ErrorCategoryMapper.toErrorCategory(e)
        } else {
          Log.w(TAG, "App function $functionName could not be invoked.", e)
          category = ErrorCategory.ERROR_CATEGORY_UNSPECIFIED
        }
        // A throwing or unavailable service reaches the model as a failed call.
        return errorResponse(
          call,
          "The app function could not be invoked",
          OutcomeCode.OUTCOME_INVOCATION_FAILED,
          category,
        )
      }
        ?: // A missing response is reported as unavailable.
        return errorResponse(
          call,
          "App functions are unavailable on this device",
          OutcomeCode.OUTCOME_UNAVAILABLE,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
    // Because this when is an expression with no else branch, Success and Error must cover every
    // response, so each path returns a result.
    return when (response) {
      is ExecuteAppFunctionResponse.Success -> {
        successResponse(metadata, functionName, call, response)
      }
      is ExecuteAppFunctionResponse.Error -> {
        val errorCode = response.error.toErrorCode()
        Log.w(TAG, "App function $functionName failed with $errorCode.")
        errorResponse(
          call,
          errorMessageOf(response.error),
          OutcomeCode.OUTCOME_APP_ERROR,
          ErrorCategoryMapper.toErrorCategory(response.error),
        )
      }
    }
  }

  private fun successResponse(
    metadata: AppFunctionMetadata,
    functionName: String,
    call: FunctionCall,
    response: ExecuteAppFunctionResponse.Success,
  ): FunctionResult {
    // The unresolved type is passed on, along with the package components, so that
    // containsPendingIntent can follow references itself.
    val responseType = metadata.response.valueType
    val value =
      try {
        AppFunctionDataConverter.convertResult(metadata, response.returnValue)
      } catch (e: RuntimeException) {
        // A result that does not match its metadata is reported as a failed call.
        Log.w(TAG, "App function $functionName returned a value that does not match its metadata.", e)
        return errorResponse(
          call,
          "The app function returned a value that could not be read",
          OutcomeCode.OUTCOME_UNREADABLE_RESULT,
          ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
        )
      }
    // A non-empty value is still returned when the type contains a PendingIntent. Only a null
    // value or an empty map is treated as screens alone.
    if ((value == null || (value as? Map<*, *>)?.isEmpty() == true) &&
      AppFunctionTypeResolver.containsPendingIntent(
        responseType,
        metadata.packageMetadata.components,
      )
    ) {
      // A result holding only screens has no value for the model.
      Log.w(TAG, "App function $functionName returned only screens, which are not values to read.")
      return errorResponse(
        call,
        "The app function returned screens rather than a value",
        OutcomeCode.OUTCOME_UNDELIVERABLE_RESULT,
        ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
      )
    }
    // Wrapping the value under "result" lets a null, scalar or list result travel in the same map
    // shape as a failed call's "error" entry.
    val resultMap = mapOf("result" to value)
    return FunctionResult(
      FunctionResponsePart(call.id, call.name, resultMap),
      OutcomeCode.OUTCOME_SUCCESS,
      ErrorCategory.ERROR_CATEGORY_UNSPECIFIED,
    )
  }

  /**
   * Returns the names of the disabled functions of [functions] so that the disabled ones are not
   * offered to the model, or an empty set if the states cannot be read.
   */
  private suspend fun getDisabledFunctionNames(
    functions: List<AppFunctionMetadata>
  ): Set<String> {
    // With nothing to check, the platform is not queried for states.
    if (functions.isEmpty()) {
      return emptySet()
    }
    return try {
      // The states are queried by metadata name and only the disabled ones are kept, so functions
      // missing from the reply count as enabled.
      client.getAppFunctionStates(functions.map { it.name })
        .filter { !it.isEnabled }
        .mapTo(mutableSetOf()) { it.functionName }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (e is AppFunctionException) {
        val errorCode = e.toErrorCode()
        Log.w(TAG, "Reading states failed: $errorCode.")
      } else {
        Log.w(TAG, "Could not read the app functions' states.", e)
      }
      // A failed state read does not fail discovery; it only stops disabled functions from being
      // filtered out.
      emptySet()
    }
  }

  /** Caches the tools, even an empty list, and marks discovery as done. */
  private fun cacheTools(declarations: List<FunctionDeclaration>): List<FunctionDeclaration> {
    // This is the only place tools is set, and getAppFunctions returns early once it is non-null.
    tools = declarations
    return declarations
  }

  /**
   * errorResponse uses the call's id and name like a success, but puts the message under "error"
   * instead of "result", so the model can tell the two apart by key.
   */
  private companion object {
    const val TAG = "AppFunctionTools"
    /**
     * This is compared with the qualifiedName of a resolved parcelable response type.
     */
    const val PENDING_INTENT_TYPE = "android.app.PendingIntent"

    /** Builds a failed call's result, carrying [message] to the model as the error. */
    fun errorResponse(
      call: FunctionCall,
      message: String,
      outcome: OutcomeCode,
      category: ErrorCategory,
    ): FunctionResult =
      FunctionResult(
        FunctionResponsePart(call.id, call.name, mapOf("error" to message)),
        outcome,
        category,
      )
  }
}
