// Stand-in (stubs/): the prompt SDK's app-function pieces the tree lacks (the client interface the
// tree's AppFunctionTools2 implements, the schema builder's state, the argument and result
// converter, the provider's records); written from their callers.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.os.SystemClock
import androidx.appfunctions.AppFunctionData
import androidx.appfunctions.AppFunctionSearchSpec
import androidx.appfunctions.ExecuteAppFunctionRequest
import androidx.appfunctions.ExecuteAppFunctionResponse
import androidx.appfunctions.metadata.AppFunctionComponentsMetadata
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.schema.tools.FunctionDeclaration

typealias AppFunctionMetadata = androidx.appfunctions.metadata.AppFunctionMetadata
typealias AppFunctionState = androidx.appfunctions.AppFunctionState

/** The device's app functions, as the tool provider reads and runs them. */
interface AppFunctionClient {
    val isAvailable: Boolean

    suspend fun searchAppFunctions(spec: AppFunctionSearchSpec): List<AppFunctionMetadata>

    suspend fun getAppFunctionStates(functionIds: List<String>): List<AppFunctionState>

    suspend fun executeAppFunction(request: ExecuteAppFunctionRequest): ExecuteAppFunctionResponse?
}

typealias zzyt = AppFunctionClient
typealias zzabh = AppFunctionTools2
internal typealias zzzk = AppFunctionToolProvider

/** A tool the provider offers, with the function behind it. */
class FunctionEntry(val metadata: AppFunctionMetadata, val declaration: FunctionDeclaration)

/** The answer to a call, with its outcome for the statistics. */
class FunctionResult(val response: FunctionResponsePart, val outcome: OutcomeCode, val category: ErrorCategory)

/** The clock of the provider's timings. */
object ElapsedRealtimeClock : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}

/** The state of one function's schema building: its id for the log, the data types it may
 *  reference, the references it is inside, and a budget of 512 reference expansions shared by all. */
class LogMessageBuilder private constructor(
    private val functionId: String,
    private val components: AppFunctionComponentsMetadata,
    private val visited: Set<String>,
    private val budget: IntArray,
) {
    constructor(functionId: String, components: AppFunctionComponentsMetadata) :
        this(functionId, components, emptySet(), intArrayOf(512))

    fun functionId() = functionId
    fun components() = components
    fun visitedRefs(): Set<String> = visited
    fun expansionBudget(): IntArray = budget
    fun canExpand(): Boolean = budget[0] > 0

    fun withReference(ref: String): LogMessageBuilder {
        budget[0]--
        return LogMessageBuilder(functionId, components, visited + ref, budget)
    }
}

/** Turns the model's arguments into a function's parameters, and its result back into values. */
object AppFunctionDataConverter {
    @JvmStatic
    fun convertArguments(metadata: AppFunctionMetadata, arguments: Map<String, Any?>): AppFunctionData {
        for (p in metadata.parameters) {
            require(!p.isRequired || arguments[p.name] != null || p.dataType.isNullable) { "Missing argument '${p.name}'" }
        }
        val known = metadata.parameters.map { it.name }.toSet()
        val unknown = arguments.keys - known
        require(unknown.isEmpty()) { "Unknown arguments: ${unknown.joinToString()}" }
        return AppFunctionData(arguments)
    }

    @JvmStatic
    fun convertResult(metadata: AppFunctionMetadata, returnValue: AppFunctionData): Any? = returnValue.values["result"]
}
