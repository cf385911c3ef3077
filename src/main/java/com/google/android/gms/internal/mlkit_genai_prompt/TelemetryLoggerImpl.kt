/*
 * Builds telemetry events for AppFunction discovery and execution and passes them to a stats
 * logger that is created on the first event. Both public methods fill a TelemetryEventBuilder,
 * build the event and hand it, with its matching event type, to the shared log method. The logger
 * and a failure flag are volatile fields shared across calls. An exception from the provider turns
 * logging off for the life of the object, and an error while logging is only written to the
 * Android log and never reaches the caller.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log

class TelemetryLoggerImpl(library: String) : TelemetryLogger {
  private val loggerProvider: () -> Logger?
  private val eventTypes: EventTypes

  @Volatile
  private var logger: Logger? = null
  @Volatile
  private var loggerFailed = false

  init {
    loggerProvider = StatsLoggerFactory(library)
    // Construction throws IllegalArgumentException for any library name other than genai-prompt,
    // because event types are set up only for the prompt library.
    require(library == "genai-prompt") { "AppFunction telemetry is not set up for library \"$library\"." }
    eventTypes = EventTypes(SapiEventType.SAPI_PROMPT_SYSTEM_FUNCTION_DISCOVERY, SapiEventType.SAPI_PROMPT_SYSTEM_FUNCTION_EXECUTION)
  }

  private fun log(event: TelemetryEvent, eventType: SapiEventType) {
    // The stats logger is created on first use; a failed creation turns logging off.
    val currentLogger = logger ?: run {
      if (loggerFailed) return

      val newLogger =
        try {
          loggerProvider()
        } catch (exception: RuntimeException) {
          loggerFailed = true
          Log.w(
            "AppFunctionLogger",
            "No stats logger is available; AppFunction events will not be logged.",
            exception
          )
          return
        }
      // If the provider returns null, logger stays null and the method returns, so the next event
      // asks the provider again. Unlike an exception, a null result does not set loggerFailed.
      logger = newLogger
      newLogger
    } ?: return
    try {
      val logEvent = LogEventFactory.create(LogEventBuilder().apply { setEvent(event) })
      currentLogger.log(logEvent, eventType)
    } catch (exception: RuntimeException) {
      Log.w(
        "AppFunctionLogger",
        "Could not log the AppFunction event $eventType.",
        exception
      )
    }
  }

  override fun logDiscovery(
    outcome: OutcomeCode,
    errorCategory: ErrorCategory,
    durationMillis: Long,
    packageScope: PackageScope,
    uid: Int,
    versionCode: Int
  ) {
    val event =
      TelemetryEventBuilder()
        .apply {
          setOperation(Operation.OPERATION_DISCOVERY)
          setOutcome(outcome)
          setErrorCategory(errorCategory)
          setDurationMillis(durationMillis)
          setPackageScope(packageScope)
          setUid(uid)
          setVersionCode(versionCode)
        }
        .build()!!
    // Discovery events also carry package scope, uid and version code. Execution events below
    // carry only outcome, error category and duration.
    log(event, eventTypes.discovery())
  }

  override fun logExecution(
    outcome: OutcomeCode,
    errorCategory: ErrorCategory,
    durationMillis: Long
  ) {
    val event =
      TelemetryEventBuilder()
        .apply {
          setOperation(Operation.OPERATION_EXECUTION)
          setOutcome(outcome)
          setErrorCategory(errorCategory)
          setDurationMillis(durationMillis)
        }
        .build()!!
    log(event, eventTypes.execution())
  }
}
