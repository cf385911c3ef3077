/*
 * Turns the lifecycle points of prompt generation (create, close, inference and token counting)
 * into structured log events. Each event is tagged with an event type chosen from the processor
 * type, and inference also records a telemetry snapshot into the shared statsReporter. Every event
 * carries the same generationOptions, built once in regenerative mode. The inference and
 * count-tokens paths share buildInferenceRequest and buildRequestOptions, which read the wrapped
 * GenerateContentRequest to count text characters, image pixels, tools and function responses. The
 * error and metrics overrides cast their untyped request to RequestWrapper and pass it to
 * logInference or logCountTokens, while logResult is the success path and the only one that marks
 * the snapshot successful.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart

import java.time.Duration
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements PromptMetricsListener, so callers report lifecycle points through the override
 * methods, and each instance logs under the processorType it was built with.
 */
class PromptClient(options: GenerationConfig, processorType: ProcessorType) :
  PromptMetricsListener {

  /**
   * Built once per client and attached as options to every create, close, inference and
   * count-tokens event, so all events from one client report the regenerative generation mode.
   */
  private val generationOptions =
    GenerationEventOptionsBuilder()
      .apply { setGenerationMode(GenerationMode.GENERATION_MODE_REGENERATIVE) }
      .build()

  private val processorType: ProcessorType = processorType

  /**
   * Maps session ids to indexes: logInference uses indexOf and logResult uses findIndex, and the
   * result feeds both the request's token budget and the snapshot turnIndex.
   */
  private val sessionTracker = SessionIdMapper.create()

  private val logger: Logger = LoggerFactory.create("genai-prompt")

  /**
   * Counts characters, not tokens. It adds the prefix text length (0 when the prefix or its text
   * is null) to the length of every TextPart across all contents, and images and other parts add
   * 0. Example: prefix "Hi" and one content with TextParts "abc" and "de" gives 2 + 5 = 7.
   */
  private fun countCharacters(request: GenerateContentRequest): Int {
    return (request.promptPrefix?.textString?.length ?: 0) +
      request.contents.sumOf { content ->
        content.parts.sumOf { part -> if (part is TextPart) part.textString.length else 0 }
      }
  }

  // Logging the InferenceRequest
  private fun buildInferenceRequest(
    requestWrapper: RequestWrapper,
    hasCalls: Boolean,
    sessionIndex: Int?,
  ): GenerationRequest {
    // Builds one modality entry per image plus one text entry, then wraps them with the sampling
    // settings and request options. hasCalls is forwarded to buildRequestOptions, and sessionIndex
    // becomes the token budget, or 0 when there is no session.
    val request = requestWrapper.generateContentRequest
    val modalities =
      request.contents
        .flatMap { it.parts }
        .filterIsInstance<ImagePart>()
        .map {
          ModalityCountBuilder()
            .apply {
              setModalityType(ModalityType.MODALITY_TYPE_IMAGE)
              // The image entry's token count is its pixel area, so a 100 by 200 bitmap records
              // 20000.
              setTokenCount((it.bitmap.height * it.bitmap.width).toLong())
            }
            .build()
        }
        .toMutableList()
    val inputTextLength = request.let { countCharacters(it) }

    // The text entry is appended after all image entries, so the list always holds at least one
    // element, even for a request with no images.
    modalities.add(
      ModalityCountBuilder()
        .apply {
          setModalityType(ModalityType.MODALITY_TYPE_TEXT)
          setTokenCount(inputTextLength.toLong())
          setTokenCountDetails(
            TokenCountBuilder()
              .apply {
                // The total is the same sum as countCharacters, so it equals the token count set
                // above, while the text field holds only the prefix length. With prefix "Hi" and
                // one part "abc", this gives a total of 5 and a text value of 2.
                setTotal(
                  (request.promptPrefix?.textString?.length ?: 0) +
                    request.contents.sumOf { content ->
                      content.parts.sumOf { part ->
                        if (part is TextPart) part.textString.length else 0
                      }
                    }
                )
                setText(request.promptPrefix?.textString?.length ?: 0)
              }
              .build()
          )
        }
        .build()
    )
    return GenerationRequestBuilder()
      .apply {
        setTemperature(request.temperature)
        setSeed(request.seed)
        setTopK(request.topK)
        setCandidateCount(request.candidateCount)
        setMaxOutputTokens(request.maxOutputTokens)
        setModalities(FeatureSet.copyOf(modalities))
        setRequestOptions(buildRequestOptions(requestWrapper, hasCalls))
        setTokenBudget(sessionIndex ?: 0)
      }
      .build()
  }

  /**
   * Logs a create event that carries only the shared options, under the CREATE event type for this
   * client's processorType.
   */
  override fun logCreate() {
    val inferenceLogEvent =
      LogEvents.fromBuilder(
        LogEventBuilder()
          .setCreateEvent(CreateEventBuilder().setOptions(generationOptions).build())
      )
    logger.log(inferenceLogEvent, resolveEventType(processorType, RequestType.CREATE))
  }

  override fun logError(eventCode: Int, @GenAiException.ErrorCode errorCode: Int) {
    // Error events carry no request, so the event has no request section and the snapshot gets no
    // session id, turnIndex 0 and toolCount 0.
    logInference(null, eventCode, errorCode, 0, 0)
  }

  override fun logClose() {
    val inferenceLogEvent =
      LogEvents.fromBuilder(
        LogEventBuilder()
          .setCloseEvent(CloseEventBuilder().setOptions(generationOptions).build())
      )
    logger.log(inferenceLogEvent, resolveEventType(processorType, RequestType.CLOSE))
  }

  /**
   * Failure-side inference logging, shared by logError, logInferenceMetrics and
   * logInferenceSimple. It writes an inference event with no result section, then records a
   * snapshot with isSuccess false, zero function calls and an unspecified function-calling status.
   */
  fun logInference(
    requestWrapper: RequestWrapper?,
    eventCode: Int,
    errorCode: Int,
    statusDetail: Int,
    statusSubtype: Int,
  ) {
    // Without a request wrapper the request part of the event is left out.
    val commonEvent =
      CommonEventBuilder().setEventCode(eventCode).setErrorCode(ErrorCodeMapper.map(errorCode))
    // Zero means absent: statusDetail and statusSubtype are set only when nonzero, so callers pass
    // 0 to leave them out.
    if (statusDetail != 0) {
      commonEvent.setStatusDetail(statusDetail)
    }
    if (statusSubtype != 0) {
      commonEvent.setStatusSubtype(statusSubtype)
    }
    val inferenceEventBuilder =
      InferenceEventBuilder().setOptions(generationOptions).setCommonEvent(commonEvent.build())
    // The index is looked up once and reused for both the request's token budget and the snapshot
    // turnIndex, and it stays null when there is no wrapper or no session id.
    val sessionIndex = requestWrapper?.generateContentRequest?.sessionId?.let { sessionTracker.indexOf(it) }
    if (requestWrapper != null) {
      inferenceEventBuilder.setRequest(buildInferenceRequest(requestWrapper, false, sessionIndex))
    }
    val inferenceLogEvent =
      LogEvents.fromBuilder(LogEventBuilder().setInferenceEvent(inferenceEventBuilder.build()))
    logger.log(inferenceLogEvent, resolveEventType(processorType, RequestType.INFERENCE))

    // Recorded after the log call, into the statsReporter that all clients in the process share.
    StatsHolder.record(
      statsReporter,
      InferenceTelemetrySnapshot(
        chatSessionId = requestWrapper?.generateContentRequest?.sessionId,
        turnIndex = sessionIndex ?: 0,
        toolCount = requestWrapper?.generateContentRequest?.dynamicTools?.size ?: 0,
        functionCallCount = 0,
        functionCallingStatusValue = FunctionCallingStatus.FUNCTION_CALLING_STATUS_UNSPECIFIED.number,
        functionCallingStatusName = FunctionCallingStatus.FUNCTION_CALLING_STATUS_UNSPECIFIED.name,
        isSuccess = false,
      )
    )
  }

  /**
   * Count-tokens counterpart of logInference with the same status handling, but the event holds
   * only request options, never modalities, and no telemetry snapshot is recorded.
   */
  fun logCountTokens(
    requestWrapper: RequestWrapper?,
    eventCode: Int,
    errorCode: Int,
    statusDetail: Int,
    statusSubtype: Int,
  ) {
    val commonEvent =
      CommonEventBuilder().setEventCode(eventCode).setErrorCode(ErrorCodeMapper.map(errorCode))
    if (statusDetail != 0) {
      commonEvent.setStatusDetail(statusDetail)
    }
    if (statusSubtype != 0) {
      commonEvent.setStatusSubtype(statusSubtype)
    }
    val countTokensEventBuilder =
      CountTokensEventBuilder()
        .setOptions(generationOptions)
        .setCommonEvent(commonEvent.build())
    if (requestWrapper != null) {
      countTokensEventBuilder.setRequestOptions(buildRequestOptions(requestWrapper, false))
    }
    val countTokensLogEvent =
      LogEvents.fromBuilder(LogEventBuilder().setCountTokensEvent(countTokensEventBuilder.build()))
    logger.log(countTokensLogEvent, resolveEventType(processorType, RequestType.COUNT_TOKENS))
  }

  override fun logCountTokensError(eventCode: Int, @GenAiException.ErrorCode errorCode: Int) {
    logCountTokens(null, eventCode, errorCode, 0, 0)
  }

  /**
   * Success path for generation. requestWrapper and result must be a RequestWrapper and a
   * GenerateContentResponse or the casts throw ClassCastException, while aiCoreResult may be null
   * or another type. It writes the character count and the longest candidate length into the
   * caller's commonEventBuilder before building it, so the caller must set any other common fields
   * beforehand.
   */
  override fun logResult(
    commonEventBuilder: CommonEventBuilder,
    requestWrapper: Any,
    result: Any,
    aiCoreResult: Any?,
  ) {
    val requestWrapper = requestWrapper as RequestWrapper
    val generateContentResponse = result as GenerateContentResponse
    val generateContentRequest = requestWrapper.generateContentRequest
    // Sums function calls over all candidates. A positive total is passed as hasCalls, so the
    // request options mark function execution even when the request held no function responses.
    val totalFunctionCalls = generateContentResponse.candidates.sumOf { it.functionCalls.size }
    // The thought length is the summed character length of all thought texts.
    val totalThoughtLength = generateContentResponse.thoughtProcess.sumOf { it.text.length }
    val sessionIndex =
      requestWrapper.generateContentRequest.sessionId?.let {
        sessionTracker.findIndex(it)
      }

    // The status is CALLED when the candidates hold at least one function call, else UNSPECIFIED.
    val functionCallStatus =
      if (totalFunctionCalls > 0) FunctionCallingStatus.FUNCTION_CALLING_STATUS_CALLED
      else FunctionCallingStatus.FUNCTION_CALLING_STATUS_UNSPECIFIED
    commonEventBuilder.setCharacterCount(countCharacters(generateContentRequest))
    // The length of the longest candidate text in characters, or 0 when there are no candidates.
    commonEventBuilder.setMaxCandidateLength(
      generateContentResponse.candidates.maxOfOrNull { it.text.length } ?: 0
    )

    val inferenceLogEvent =
      LogEvents.fromBuilder(
        LogEventBuilder()
          .setInferenceEvent(
            InferenceEventBuilder()
              .setOptions(generationOptions)
              .setRequest(
                buildInferenceRequest(requestWrapper, totalFunctionCalls > 0, sessionIndex)
              )
              .setCommonEvent(commonEventBuilder.build())
              .setResult(
                InferenceResultBuilder()
                  .setThoughtLength(totalThoughtLength)
                  .setFunctionCallCount(totalFunctionCalls)
                  .setFunctionCallingStatus(functionCallStatus)
                  .build()
              )
              .build()
          )
      )
    logger.log(inferenceLogEvent, resolveEventType(processorType, RequestType.INFERENCE))

    // Unlike the failure path, this snapshot carries the real function-call count and status and
    // sets isSuccess to true.
    StatsHolder.record(
      statsReporter,
      InferenceTelemetrySnapshot(
        chatSessionId = generateContentRequest.sessionId,
        turnIndex = sessionIndex ?: 0,
        toolCount = generateContentRequest.dynamicTools?.size ?: 0,
        functionCallCount = totalFunctionCalls,
        functionCallingStatusValue = functionCallStatus.number,
        functionCallingStatusName = functionCallStatus.name,
        isSuccess = true,
      )
    )
  }

  /**
   * The untyped entry points cast to RequestWrapper?. A null passes through and yields an event
   * with no request data, while any other type throws ClassCastException.
   */
  override fun logInferenceMetrics(
    requestWrapper: Any?,
    eventCode: Int,
    errorCode: Int,
    statusDetail: Int,
    statusSubtype: Int,
  ) {
    logInference(
      requestWrapper as RequestWrapper?,
      eventCode,
      errorCode,
      statusDetail,
      statusSubtype,
    )
  }

  override fun logInferenceSimple(requestWrapper: Any?, eventCode: Int, errorCode: Int) {
    logInference(requestWrapper as RequestWrapper?, eventCode, errorCode, 0, 0)
  }

  /**
   * Success path for token counting. Latency is set only when duration is non-null, the character
   * count is written into the caller's builder before it is built, and request options are always
   * attached because the wrapper is required.
   */
  override fun logCountTokensLatency(
    commonEventBuilder: CommonEventBuilder,
    requestWrapper: Any,
    count: Int,
    duration: Duration?,
  ) {
    val requestWrapper = requestWrapper as RequestWrapper
    if (duration != null) {
      commonEventBuilder.setLatencyMillis(duration.toMillis())
    }
    val builder = CountTokensEventBuilder()
    builder.setOptions(generationOptions)
    builder.setCount(count)
    commonEventBuilder.setCharacterCount(countCharacters(requestWrapper.generateContentRequest))
    builder.setCommonEvent(commonEventBuilder.build())

    builder.setRequestOptions(buildRequestOptions(requestWrapper, false))

    val event = LogEvents.fromBuilder(LogEventBuilder().setCountTokensEvent(builder.build()))
    logger.log(event, resolveEventType(processorType, RequestType.COUNT_TOKENS))
  }

  override fun logCountTokensMetrics(
    requestWrapper: Any?,
    eventCode: Int,
    errorCode: Int,
    statusDetail: Int,
    statusSubtype: Int,
  ) {
    logCountTokens(
      requestWrapper as RequestWrapper?,
      eventCode,
      errorCode,
      statusDetail,
      statusSubtype,
    )
  }

  override fun logCountTokensSimple(requestWrapper: Any?, eventCode: Int, errorCode: Int) {
    logCountTokens(requestWrapper as RequestWrapper?, eventCode, errorCode, 0, 0)
  }

  /**
   * Shared by all PromptClient instances in the process.
   */
  companion object {
    @JvmField
    val statsReporter = StatsHolder(null)
    private val listeners = CopyOnWriteArraySet<Any>()

    @Volatile
    private var lastRequestStats: InferenceTelemetrySnapshot? = null

    /**
     * Picks the logging event type from the processor type and the request type, and both when
     * blocks cover every enum value. COUNT_TOKENS maps to the same event type for both processor
     * types, so count-tokens events are not split by cache use.
     */
    private fun resolveEventType(
      processorType: ProcessorType,
      requestType: RequestType,
    ) =
      when (processorType) {
        ProcessorType.DEFAULT -> {
          when (requestType) {
            RequestType.CREATE -> SapiEventType.SAPI_PROMPT_CREATE
            RequestType.CLOSE -> SapiEventType.SAPI_PROMPT_CLOSE
            RequestType.INFERENCE -> SapiEventType.SAPI_PROMPT_INFERENCE
            RequestType.COUNT_TOKENS -> SapiEventType.SAPI_PROMPT_COUNT_TOKENS
          }
        }
        ProcessorType.WITH_CACHE -> {
          when (requestType) {
            RequestType.CREATE -> SapiEventType.SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE
            RequestType.CLOSE -> SapiEventType.SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE
            RequestType.INFERENCE -> SapiEventType.SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE
            RequestType.COUNT_TOKENS -> SapiEventType.SAPI_PROMPT_COUNT_TOKENS
          }
        }
      }

    /**
     * Summarises the request as flags: thinking, output spec, prompt prefix, system instruction,
     * and a function-execution flag passed as includeSchema. That flag is true when hasCalls is
     * set or any content part is a FunctionResponsePart. The tool count is written only when at
     * least one dynamic tool exists, so a null or empty tool list leaves it unset.
     */
    private fun buildRequestOptions(
      requestWrapper: RequestWrapper,
      hasCalls: Boolean,
    ): RequestOptions {
      val request = requestWrapper.generateContentRequest
      val toolCount = request.dynamicTools?.size ?: 0
      val hasFunctionExecution =
        hasCalls || request.contents.any { content ->
          content.parts.any { part -> part is FunctionResponsePart }
        }
      return RequestOptionsBuilder()
        .setEnableThinking(request.enableThinking)
        .setHasOutputSpec(requestWrapper.hasOutputSpec())
        .setIncludeSchema(hasFunctionExecution)
        .setHasPromptPrefix(request.promptPrefix != null)
        .setHasSystemInstruction(request.systemInstruction != null || false)
        .apply {
          if (toolCount > 0) {
            setToolCount(toolCount)
          }
        }
        .build()
    }

    @JvmStatic
    fun getListeners(): CopyOnWriteArraySet<Any> = listeners

    @JvmStatic
    fun setLastRequestStats(stats: InferenceTelemetrySnapshot?) {
      lastRequestStats = stats
    }
  }
}
