// Stand-in (stubs/): the prompt SDK's usage statistics (event builders, event types, the logger),
// which the tree lacks; written from their callers. There is no statistics service here: events
// are kept as named values and written to the log.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import java.time.Duration

/** A built event: its kind and its values. */
data class TelemetryRecord(val kind: String, val values: Map<String, Any?>)

typealias GenerationRequest = TelemetryRecord
typealias RequestOptions = TelemetryRecord
typealias TelemetryEvent = TelemetryRecord

/** Base of the event builders: each setter keeps one named value. */
abstract class TelemetryFields<B : TelemetryFields<B>> {
    private val values = LinkedHashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    protected fun put(name: String, value: Any?): B {
        values[name] = value
        return this as B
    }

    fun build(): TelemetryRecord = TelemetryRecord(javaClass.simpleName.removeSuffix("Builder"), values.toMap())
}

class GenerationEventOptionsBuilder : TelemetryFields<GenerationEventOptionsBuilder>() {
    fun setGenerationMode(value: GenerationMode) = put("generationMode", value)
}

class ModalityCountBuilder : TelemetryFields<ModalityCountBuilder>() {
    fun setModalityType(value: ModalityType) = put("modalityType", value)
    fun setTokenCount(value: Long) = put("tokenCount", value)
    fun setTokenCountDetails(value: TelemetryRecord) = put("tokenCountDetails", value)
}

class TokenCountBuilder : TelemetryFields<TokenCountBuilder>() {
    fun setTotal(value: Int) = put("total", value)
    fun setText(value: Int) = put("text", value)
}

class GenerationRequestBuilder : TelemetryFields<GenerationRequestBuilder>() {
    fun setTemperature(value: Float?) = put("temperature", value)
    fun setSeed(value: Int?) = put("seed", value)
    fun setTopK(value: Int?) = put("topK", value)
    fun setCandidateCount(value: Int) = put("candidateCount", value)
    fun setMaxOutputTokens(value: Int?) = put("maxOutputTokens", value)
    fun setModalities(value: List<TelemetryRecord>) = put("modalities", value)
    fun setRequestOptions(value: RequestOptions) = put("requestOptions", value)
    fun setTokenBudget(value: Int) = put("tokenBudget", value)
}

class RequestOptionsBuilder : TelemetryFields<RequestOptionsBuilder>() {
    fun setEnableThinking(value: Boolean) = put("enableThinking", value)
    fun setHasOutputSpec(value: Boolean) = put("hasOutputSpec", value)
    fun setIncludeSchema(value: Boolean) = put("includeSchema", value)
    fun setHasPromptPrefix(value: Boolean) = put("hasPromptPrefix", value)
    fun setHasSystemInstruction(value: Boolean) = put("hasSystemInstruction", value)
    fun setToolCount(value: Int) = put("toolCount", value)
}

class CreateEventBuilder : TelemetryFields<CreateEventBuilder>() {
    fun setOptions(value: TelemetryRecord) = put("options", value)
}

class CloseEventBuilder : TelemetryFields<CloseEventBuilder>() {
    fun setOptions(value: TelemetryRecord) = put("options", value)
}

class CommonEventBuilder : TelemetryFields<CommonEventBuilder>() {
    fun setEventCode(value: Int) = put("eventCode", value)
    fun setErrorCode(value: Int) = put("errorCode", value)
    fun setStatusDetail(value: Int) = put("statusDetail", value)
    fun setStatusSubtype(value: Int) = put("statusSubtype", value)
    fun setCharacterCount(value: Int) = put("characterCount", value)
    fun setMaxCandidateLength(value: Int) = put("maxCandidateLength", value)
    fun setLatencyMillis(value: Long) = put("latencyMillis", value)
}

class InferenceEventBuilder : TelemetryFields<InferenceEventBuilder>() {
    fun setOptions(value: TelemetryRecord) = put("options", value)
    fun setCommonEvent(value: TelemetryRecord) = put("commonEvent", value)
    fun setRequest(value: GenerationRequest) = put("request", value)
    fun setResult(value: TelemetryRecord) = put("result", value)
}

class InferenceResultBuilder : TelemetryFields<InferenceResultBuilder>() {
    fun setThoughtLength(value: Int) = put("thoughtLength", value)
    fun setFunctionCallCount(value: Int) = put("functionCallCount", value)
    fun setFunctionCallingStatus(value: FunctionCallingStatus) = put("functionCallingStatus", value)
}

class CountTokensEventBuilder : TelemetryFields<CountTokensEventBuilder>() {
    fun setOptions(value: TelemetryRecord) = put("options", value)
    fun setCommonEvent(value: TelemetryRecord) = put("commonEvent", value)
    fun setRequestOptions(value: RequestOptions) = put("requestOptions", value)
    fun setCount(value: Int) = put("count", value)
}

class TelemetryEventBuilder : TelemetryFields<TelemetryEventBuilder>() {
    fun setOperation(value: Operation) = put("operation", value)
    fun setOutcome(value: OutcomeCode) = put("outcome", value)
    fun setErrorCategory(value: ErrorCategory) = put("errorCategory", value)
    fun setDurationMillis(value: Long) = put("durationMillis", value)
    fun setPackageScope(value: PackageScope) = put("packageScope", value)
    fun setUid(value: Int) = put("uid", value)
    fun setVersionCode(value: Int) = put("versionCode", value)
}

class LogEventBuilder : TelemetryFields<LogEventBuilder>() {
    fun setCreateEvent(value: TelemetryRecord) = put("create", value)
    fun setCloseEvent(value: TelemetryRecord) = put("close", value)
    fun setInferenceEvent(value: TelemetryRecord) = put("inference", value)
    fun setCountTokensEvent(value: TelemetryRecord) = put("countTokens", value)
    fun setEvent(value: TelemetryEvent) = put("event", value)
}

object LogEvents {
    @JvmStatic fun fromBuilder(builder: LogEventBuilder): TelemetryRecord = builder.build()
}

object LogEventFactory {
    @JvmStatic fun create(builder: LogEventBuilder): TelemetryRecord = builder.build()
}

object FeatureSet {
    @JvmStatic fun copyOf(items: List<TelemetryRecord>): List<TelemetryRecord> = items.toList()
}

object ErrorCodeMapper {
    /** The GenAiException code as the statistics carry it. */
    @JvmStatic fun map(errorCode: Int): Int = errorCode
}

/** Writes events to the log. */
class Logger internal constructor(private val library: String) {
    fun log(event: TelemetryRecord, type: SapiEventType) {
        Log.d("MlKitStats", "$library $type $event")
    }
}

object LoggerFactory {
    @JvmStatic fun create(library: String) = Logger(library)
}

class StatsLoggerFactory(private val library: String) : () -> Logger? {
    override fun invoke(): Logger? = Logger(library)
}

class EventTypes(private val discovery: SapiEventType, private val execution: SapiEventType) {
    fun discovery() = discovery
    fun execution() = execution
}

/** Numbers the chat sessions of a client, in order of first use. */
class SessionIdMapper private constructor() {
    private val ids = LinkedHashMap<String, Int>()

    @Synchronized fun indexOf(sessionId: String): Int = ids.getOrPut(sessionId) { ids.size }
    @Synchronized fun findIndex(sessionId: String): Int? = ids[sessionId]

    companion object {
        @JvmStatic fun create() = SessionIdMapper()
    }
}

data class InferenceTelemetrySnapshot(
    val chatSessionId: String?,
    val turnIndex: Int,
    val toolCount: Int,
    val functionCallCount: Int,
    val functionCallingStatusValue: Int,
    val functionCallingStatusName: String,
    val isSuccess: Boolean,
)

/** Keeps the last inference's statistics. */
class StatsHolder(@Volatile var last: InferenceTelemetrySnapshot?) {
    companion object {
        @JvmStatic fun record(holder: StatsHolder, snapshot: InferenceTelemetrySnapshot) {
            holder.last = snapshot
        }
    }
}

interface PromptMetricsListener {
    fun logCreate()
    fun logError(eventCode: Int, errorCode: Int)
    fun logClose()
    fun logResult(commonEventBuilder: CommonEventBuilder, requestWrapper: Any, result: Any, aiCoreResult: Any?)
    fun logInferenceMetrics(requestWrapper: Any?, eventCode: Int, errorCode: Int, statusDetail: Int, statusSubtype: Int)
    fun logInferenceSimple(requestWrapper: Any?, eventCode: Int, errorCode: Int)
    fun logCountTokensError(eventCode: Int, errorCode: Int)
    fun logCountTokensLatency(commonEventBuilder: CommonEventBuilder, requestWrapper: Any, count: Int, duration: Duration?)
    fun logCountTokensMetrics(requestWrapper: Any?, eventCode: Int, errorCode: Int, statusDetail: Int, statusSubtype: Int)
    fun logCountTokensSimple(requestWrapper: Any?, eventCode: Int, errorCode: Int)
}

interface TelemetryLogger {
    fun logDiscovery(
        outcome: OutcomeCode,
        errorCategory: ErrorCategory,
        durationMillis: Long,
        packageScope: PackageScope,
        toolCount: Int,
        disabledFunctionCount: Int,
    )

    fun logExecution(outcome: OutcomeCode, errorCategory: ErrorCategory, durationMillis: Long)
}

enum class GenerationMode { GENERATION_MODE_REGENERATIVE }

enum class ModalityType { MODALITY_TYPE_TEXT, MODALITY_TYPE_IMAGE }

enum class RequestType { CREATE, CLOSE, INFERENCE, COUNT_TOKENS }

enum class ProcessorType { DEFAULT, WITH_CACHE }

enum class FeatureType { FREE, PAID }

enum class Operation { OPERATION_DISCOVERY, OPERATION_EXECUTION }

enum class SapiEventType {
    SAPI_PROMPT_CREATE,
    SAPI_PROMPT_CLOSE,
    SAPI_PROMPT_INFERENCE,
    SAPI_PROMPT_COUNT_TOKENS,
    SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE,
    SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE,
    SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE,
    SAPI_PROMPT_SYSTEM_FUNCTION_DISCOVERY,
    SAPI_PROMPT_SYSTEM_FUNCTION_EXECUTION,
}

enum class FunctionCallingStatus(val number: Int) {
    FUNCTION_CALLING_STATUS_UNSPECIFIED(0),
    FUNCTION_CALLING_STATUS_CALLED(1);

    companion object {
        @JvmStatic fun fromNumber(number: Int) = entries.firstOrNull { it.number == number } ?: FUNCTION_CALLING_STATUS_UNSPECIFIED
    }
}

enum class OutcomeCode {
    OUTCOME_SUCCESS,
    OUTCOME_UNAVAILABLE,
    OUTCOME_DISCOVERY_FAILED,
    OUTCOME_FUNCTION_NOT_FOUND,
    OUTCOME_INVALID_ARGUMENTS,
    OUTCOME_INVOCATION_FAILED,
    OUTCOME_APP_ERROR,
    OUTCOME_UNREADABLE_RESULT,
    OUTCOME_UNDELIVERABLE_RESULT,
}

enum class ErrorCategory {
    ERROR_CATEGORY_UNSPECIFIED,
    ERROR_CATEGORY_DENIED,
    ERROR_CATEGORY_INVALID_ARGUMENT,
    ERROR_CATEGORY_DISABLED,
    ERROR_CATEGORY_FUNCTION_NOT_FOUND,
    ERROR_CATEGORY_ELEMENT_NOT_FOUND,
    ERROR_CATEGORY_ELEMENT_ALREADY_EXISTS,
    ERROR_CATEGORY_LIMIT_EXCEEDED,
    ERROR_CATEGORY_PERMISSION_REQUIRED,
    ERROR_CATEGORY_NOT_SUPPORTED,
    ERROR_CATEGORY_CANCELLED,
    ERROR_CATEGORY_APP_UNKNOWN,
    ERROR_CATEGORY_SYSTEM_UNKNOWN,
    ERROR_CATEGORY_UNKNOWN,
}

enum class PackageScope {
    PACKAGE_SCOPE_ALL_PACKAGES,
    PACKAGE_SCOPE_NONE,
    PACKAGE_SCOPE_SINGLE_PACKAGE,
    PACKAGE_SCOPE_MULTIPLE_PACKAGES,
}
