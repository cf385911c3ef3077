/*
 * Runs on-device speech recognition through a channel bound to a service component of the
 * com.google.android.tts package, with a client (speechClient) on top used for status queries,
 * model downloads and streaming recognition. Every public entry point first checks that the
 * installed package's version code reaches a fixed threshold; if it does not, it returns status 0,
 * fails with GenAiException code 8, emits an ErrorResponse or does nothing. A recognition session
 * sends a single config request and keeps the request stream open until stopRecognition closes it
 * through the shared stopCallback field. Service responses are turned into
 * SpeechRecognizerResponse values by parseResponse. Creation, each inference and close are each
 * reported through mlKitStatsLogger.
 */
package com.google.mlkit.genai.speechrecognition

import android.content.ComponentName
import android.content.Context
import android.content.ContextParams
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.gms.internal.mlkit_genai_speech.zzaa
import com.google.android.gms.internal.mlkit_genai_speech.zzaao
import com.google.android.gms.internal.mlkit_genai_speech.zzabi
import com.google.android.gms.internal.mlkit_genai_speech.zzabk
import com.google.android.gms.internal.mlkit_genai_speech.zzabm
import com.google.android.gms.internal.mlkit_genai_speech.zzabn
import com.google.android.gms.internal.mlkit_genai_speech.zzabp
import com.google.android.gms.internal.mlkit_genai_speech.zzabq
import com.google.android.gms.internal.mlkit_genai_speech.zzabr
import com.google.android.gms.internal.mlkit_genai_speech.zzadk
import com.google.android.gms.internal.mlkit_genai_speech.zzadl
import com.google.android.gms.internal.mlkit_genai_speech.zzah
import com.google.android.gms.internal.mlkit_genai_speech.zzai
import com.google.android.gms.internal.mlkit_genai_speech.zzajb
import com.google.android.gms.internal.mlkit_genai_speech.zzash
import com.google.android.gms.internal.mlkit_genai_speech.zzau
import com.google.android.gms.internal.mlkit_genai_speech.zzavk
import com.google.android.gms.internal.mlkit_genai_speech.zzavw
import com.google.android.gms.internal.mlkit_genai_speech.zzax
import com.google.android.gms.internal.mlkit_genai_speech.zzaxt
import com.google.android.gms.internal.mlkit_genai_speech.zzaxx
import com.google.android.gms.internal.mlkit_genai_speech.zzaxy
import com.google.android.gms.internal.mlkit_genai_speech.zzay
import com.google.android.gms.internal.mlkit_genai_speech.zzaya
import com.google.android.gms.internal.mlkit_genai_speech.zzaz
import com.google.android.gms.internal.mlkit_genai_speech.zzbb
import com.google.android.gms.internal.mlkit_genai_speech.zzbd
import com.google.android.gms.internal.mlkit_genai_speech.zzbh
import com.google.android.gms.internal.mlkit_genai_speech.zzblq
import com.google.android.gms.internal.mlkit_genai_speech.zzbn
import com.google.android.gms.internal.mlkit_genai_speech.zzbr
import com.google.android.gms.internal.mlkit_genai_speech.zzbt
import com.google.android.gms.internal.mlkit_genai_speech.zzcd
import com.google.android.gms.internal.mlkit_genai_speech.zzco
import com.google.android.gms.internal.mlkit_genai_speech.zzcv
import com.google.android.gms.internal.mlkit_genai_speech.zzcw
import com.google.android.gms.internal.mlkit_genai_speech.zzdt
import com.google.android.gms.internal.mlkit_genai_speech.zzdx
import com.google.android.gms.internal.mlkit_genai_speech.zzes
import com.google.android.gms.internal.mlkit_genai_speech.zzfz
import com.google.android.gms.internal.mlkit_genai_speech.zzgc
import com.google.android.gms.internal.mlkit_genai_speech.zzgg
import com.google.android.gms.internal.mlkit_genai_speech.zzjf
import com.google.android.gms.internal.mlkit_genai_speech.zzl
import com.google.android.gms.internal.mlkit_genai_speech.zzn
import com.google.android.gms.internal.mlkit_genai_speech.zzr
import com.google.android.gms.internal.mlkit_genai_speech.zzv
import com.google.android.gms.internal.mlkit_genai_speech.zzw
import com.google.android.gms.internal.mlkit_genai_speech.zzww
import com.google.android.gms.internal.mlkit_genai_speech.zzwx
import com.google.android.gms.internal.mlkit_genai_speech.zzwy
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.MlKitThreadPool
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.audio.AudioSource
import java.io.Closeable
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion

/**
 * Speech recognizer backed by on-device models.
 *
 * This class provides methods for querying the feature status, downloading the models, and
 * running recognition.
 */
public class SpeechRecognizer internal constructor(
  private val options: SpeechRecognizerOptions,
  private val mlKitStatsLogger: zzadk,
  private val clientOverride: zzbb? = null
) : Closeable {

  /**
   * Application context used for the package lookup, the client package name and, on API 35 and
   * up, the attribution context.
   */
  private val context: Context = MlKitContext.getInstance().applicationContext

  /**
   * Without an executor in the options, each recognizer creates its own MlKitThreadPool. The same
   * executor is passed to zzjf.zza and to the channel builder.
   */
  private val executor: Executor = options.executor ?: MlKitThreadPool()

  /**
   * Lazy, so the package lookup runs once; the first read happens during construction, because the
   * supported initializer reads it.
   */
  private val versionCode: Lazy<Long> = lazy { fetchTtsVersionCode() }

  /**
   * Built on first use: by speechClient when no clientOverride is given, otherwise only when
   * close() reads it.
   */
  private val channel: zzavk by lazy {
    val channelBuilder =
      zzaxt.zza(ComponentName(
        "com.google.android.tts",
        "com.google.android.libraries.speech.transcription.recognition.grpc.GoogleAsrService"
      ))
    val transferOption =
      zzaxy.zzd(channelBuilder, context)
    transferOption.zzf(
      zzjf.zza(
        context,
        zzgg.zzg("com.google.android.tts"),
        executor
      )
    )
    // Chooses the zzaxx value by SDK level: 34 and up sets both zzc and zza, 29 to 33 sets only
    // zzc, and older versions use zzaxx.zza unchanged.
    transferOption.zze(
      if (Build.VERSION.SDK_INT >= 34) {
        val builder = zzaxx.zza.zzb()
        builder.zzc(true)
        builder.zza(true)
        builder.zzd()
      } else if (Build.VERSION.SDK_INT >= 29) {
        val builder = zzaxx.zza.zzb()
        builder.zzc(true)
        builder.zzd()
      } else {
        zzaxx.zza
      }
    )
    transferOption.zzg(zzaya.zza)
    transferOption.zzc(executor)
    // The value of zzb() becomes the channel.
    transferOption.zzb()
  }

  /**
   * A non-null clientOverride takes precedence, and the channel is then not built here.
   */
  private val speechClient: zzbb =
    clientOverride ?: zzbb(channel, zzash.zza)

  /**
   * Recognizer configuration used for logging; preferred mode 0 is basic and 1 is advanced.
   */
  private val recognizerConfig: zzabr = run {
    val builder = zzabp()
    builder.zza(zzgc.zzi(options.locale.toLanguageTag()))

    // Every preferred mode is mapped, and values other than 0 and 1 become MODE_UNKNOWN; for
    // example, preferredModes [1, 5] gives [MODE_ADVANCED, MODE_UNKNOWN].
    val premiumModesBuilder = zzfz<zzabq>()
    options.preferredModes.forEach { mode ->
      when (mode) {
        0 -> premiumModesBuilder.zzb(zzabq.MODE_BASIC)
        1 -> premiumModesBuilder.zzb(zzabq.MODE_ADVANCED)
        else -> premiumModesBuilder.zzb(zzabq.MODE_UNKNOWN)
      }
    }
    builder.zzb(premiumModesBuilder.zzc())
    builder.zzc()
  }

  // The installed com.google.android.tts package must be recent enough.
  private val supported: Boolean = versionCode.value >= 210665810L

  // Called by stopRecognition(); replaced while a recognition session is running.
  private var stopCallback: suspend () -> Unit = {}

  /**
   * Runs after the property initializers above it, so recognizerConfig is already built when it
   * goes into the create event.
   */
  init {
    val data = zzwy()
    val createEvent = zzabk()
    createEvent.zza(recognizerConfig)
    data.zzc(createEvent.zzb())
    mlKitStatsLogger.zza(zzadl.zzg(data, 1), zzwx.SAPI_SPEECH_RECOGNITION_CREATE)
  }

  /**
   * Determines the overall availability of the speech recognition feature.
   *
   * This function checks the availability of the continuous and oneshot models
   * and returns a status based on the combined results.
   *
   * @return 0 if the feature is unavailable or unsupported, 1 if a model is downloadable,
   *         2 if a model is downloading and 3 if both models are available.
   */
  public suspend fun checkStatus(): Int {
    if (!supported) {
      return 0
    }
    // The two queries run one after the other, and an exception from either one escapes
    // checkStatus. The checks below go from lowest to highest status: continuous 3 with one-shot 2
    // gives 2, and continuous 1 with one-shot 0 gives 0.
    val continuousStatus = fetchModelStatus(zzajb.AMBIENT_CONTINUOUS)
    val oneshotStatus = fetchModelStatus(zzajb.AMBIENT_ONESHOT)
    return when {
      // If either model is unavailable, then the feature is unavailable.
      continuousStatus == 0 || oneshotStatus == 0 -> 0
      // If either model is downloadable, then the feature is downloadable.
      continuousStatus == 1 || oneshotStatus == 1 -> 1
      // If either model is downloading, then the feature is downloading.
      continuousStatus == 2 || oneshotStatus == 2 -> 2
      // Otherwise, the feature is available.
      else -> 3
    }
  }

  /**
   * Downloads the continuous and one-shot models that are not available yet.
   */
  public fun download(): Flow<DownloadStatus> = flow {
    // The body runs only when the flow is collected, so an unsupported device fails the collector,
    // not the call to download().
    if (!supported) {
      throw GenAiException(null, 8)
    }
    // Continuous comes first, then one-shot. Each download flow is collected to completion before
    // the next one starts, and its items are discarded.
    for (modelType in listOf(zzajb.AMBIENT_CONTINUOUS, zzajb.AMBIENT_ONESHOT)) {
      // checkModelAvailable reports a failed status query as not available, so such a failure
      // leads to a download attempt instead of an error.
      if (!checkModelAvailable(modelType)) {
        downloadModelFlow(modelType).collect {}
      }
    }
  }

  /**
   * Starts speech recognition with the given request.
   *
   * @param request The request containing the [AudioSource] and [RecognitionOptions].
   * @return A flow of [SpeechRecognizerResponse] objects representing the recognition results,
   *         including partial and final transcriptions, and any errors.
   * @throws IllegalArgumentException if word timing is enabled with a one-shot audio source, as
   *         this combination is not supported.
   */
  public fun startRecognition(
    request: SpeechRecognizerRequest
  ): Flow<SpeechRecognizerResponse> {
    // This check runs before the supported check, and at call time rather than on collection, so
    // the IllegalArgumentException is thrown even on an unsupported device.
    val recognitionOptions = request.recognitionOptions
    // Mode 1 is AudioSource.Mode.ONE_SHOT.
    require(
      !(recognitionOptions != null &&
        recognitionOptions.enableWordTiming &&
        request.audioSource.mode == 1)
    ) {
      "Word timing is not supported with AudioSource.Mode.ONE_SHOT."
    }
    // Unsupported devices get a one-item flow holding an ErrorResponse instead of an exception.
    if (!supported) {
      return flowOf(
        SpeechRecognizerResponse.ErrorResponse(
          GenAiException(null, 8)
        )
      )
    }

    // Whether a PFD is present picks the logged source (PFD or mic) and decides whether
    // buildRecognitionRequest adds an audio format config.
    val usePfd = request.audioSource.pfd != null
    val requestMetadata = zzavw()
    // The attribution source goes into the request metadata only on API 35 and up.
    if (Build.VERSION.SDK_INT >= 35) {
      // Attach this app's attribution source to the request.
      val attributionContext = context.createContext(ContextParams.Builder()
          .setShouldRegisterAttributionSource(true)
        .build())
      requestMetadata.zzc(zzbd.zza().zza(),
        attributionContext.attributionSource
      )
    }
    // The PFD itself travels in the request metadata, while its audio format goes in the config
    // message.
    if (usePfd) {
      requestMetadata.zzc(zzbd.zza.zza(),
        checkNotNull(request.audioSource.pfd)
      )
    }

    // Sends exactly one config message and then stays open without sending more until it is
    // closed. Setting stopCallback lets stopRecognition close it. Because stopCallback is a single
    // field, starting a second session replaces the first session's callback. awaitClose puts back
    // the no-op only if the field still holds this session's callback, so a later stopRecognition
    // does nothing unless another session is running.
    val clientRequests = callbackFlow<zzcv> {
      send(buildRecognitionRequest(request))
      // Stopping ends the stream of client requests.
      val stop: suspend () -> Unit = { this@callbackFlow.close() }
      stopCallback = stop
      awaitClose {
        if (stopCallback === stop) {
          stopCallback = {}
        }
      }
    }

    // Timing starts when startRecognition is called, not when the returned flow is collected;
    // logInferenceStats subtracts this value at completion.
    val timeStarted = SystemClock.elapsedRealtime()
    val inferenceLog = zzaao()
    val inferenceSummaryLog = zzabm()
    inferenceSummaryLog.zza(recognizerConfig)
    inferenceSummaryLog.zze(if (usePfd) zzabn.SOURCE_PFD else zzabn.SOURCE_MIC)
    // These values are read only once, inside onCompletion, when they are handed to
    // logInferenceStats.
    val inputBytes = AtomicInteger(0)
    val inputSampleRateHz = AtomicInteger(0)
    val inputAudioDurationMs = AtomicInteger(0)
    val responseCode = AtomicReference<zzww?>(null)

    // Combines the clientRequests flow and requestMetadata with zzaz.zzc() and speechClient's
    // zzb() and zzc() values.
    val responses =
      zzblq.zza(
        speechClient.zzb(),
        zzaz.zzc(),
        clientRequests,
        speechClient.zzc(),
        requestMetadata
      )

    // Responses that parseResponse maps to null are dropped, so the caller sees only partial,
    // final, audio-level and error responses.
    return flow {
      responses.collect { response ->
        val speechResponse = parseResponse(response) ?: return@collect
        emit(speechResponse)
      }
    }
      .onCompletion {
        // onCompletion runs once per collection, on normal end, on failure and on cancellation. It
        // sits before catch, so stats are logged before any error is turned into a response.
        logInferenceStats(
          Pair(inferenceLog, inferenceSummaryLog),
          timeStarted,
          inputAudioDurationMs.get(),
          inputBytes.get(),
          inputSampleRateHz.get(),
          responseCode.get()
        )
      }
      .catch {
        // Upstream failures end the flow with one ErrorResponse. A GenAiException is passed
        // through as is; anything else is wrapped with its message and cause and code 0.
        emit(
          SpeechRecognizerResponse.ErrorResponse(
            it as? GenAiException ?: GenAiException(it.message, it, 0)
          )
        )
      }
  }

  /**
   * Unsupported devices never touch stopCallback. With no running session, stopCallback is the
   * no-op.
   */
  public suspend fun stopRecognition() {
    if (!supported) {
      return
    }
    stopCallback()
  }

  /**
   * Warms up the speech recognition model by running a recognition on a short buffer of
   * silence. Nothing is done when the basic mode is among the preferred modes. Failures are
   * logged and not thrown.
   */
  public suspend fun warmup() {
    // Preferred mode 0 is the basic mode, so warm-up is skipped whenever basic mode is listed,
    // even when advanced mode is listed too.
    if (options.preferredModes.contains(0)) {
      return
    }
    try {
      // The write end is closed after 1024 zero bytes are written, so the reader reaches end of
      // stream right after the silence.
      val (readFd, writeFd) = ParcelFileDescriptor.createPipe()
      writeFd.use { fd ->
        FileOutputStream(fd.fileDescriptor).use { fos -> fos.write(silenceBuffer) }
      }
      // Only the audio source is set. The audio therefore comes from the PFD, which also makes it
      // count as a PFD source in the stats.
      val request =
        speechRecognizerRequest { audioSource = AudioSource.fromPfd(readFd) }
      try {
        // Recognition errors arrive as ErrorResponse items through startRecognition's catch and
        // are ignored here; readFd is closed whatever the outcome.
        startRecognition(request).collect {}
      } finally {
        try {
          readFd.close()
        } catch (e: IOException) {
          Log.e("SpeechRecognizer", "IOException while closing readFd in warmup.", e)
        }
      }
    } catch (e: Exception) {
      Log.e("SpeechRecognizer", "Warm up failed due to exception.", e)
    }
  }

  override fun close() {
    // Because channel is lazy, close() builds it if it was never used, for example when
    // clientOverride supplied the client.
    channel.zzd()
    val data = zzwy()
    val closeEvent = zzabi()
    closeEvent.zza(recognizerConfig)
    data.zze(closeEvent.zzb())
    mlKitStatsLogger.zza(zzadl.zzf(data), zzwx.SAPI_SPEECH_RECOGNITION_CLOSE)
  }

  /**
   * Each model list becomes a list of names: in advanced mode zzc().zza().toString(), otherwise
   * zza().zza().
   */
  public fun getFeatureStatus(
    response: zzbr
  ): Int {
    val downloadedModels: List<String> =
      response.zza().map {
        if (options.preferredModes.contains(1)) {
          it.zzc().zza().toString()
        } else {
          it.zza().zza()
        }
      }
    val downloadableModels: List<String> =
      response.zzc().map {
        if (options.preferredModes.contains(1)) {
          it.zzc().zza().toString()
        } else {
          it.zza().zza()
        }
      }
    val downloadingModels: List<String> =
      response.zzd().map {
        if (options.preferredModes.contains(1)) {
          it.zzc().zza().toString()
        } else {
          it.zza().zza()
        }
      }
    val languageTag = options.locale.toLanguageTag()
    val isAdvanced = options.preferredModes.contains(1)
    // Downloading wins over downloadable, which wins over downloaded. For "en-US" in basic mode,
    // with "en-US" both downloaded and downloading, the result is 2. In advanced mode any
    // non-empty list matches whatever the locale.
    return when {
      matchesLocale(downloadingModels, languageTag, isAdvanced) -> 2
      matchesLocale(downloadableModels, languageTag, isAdvanced) -> 1
      matchesLocale(downloadedModels, languageTag, isAdvanced) -> 3
      else -> 0
    }
  }

  /**
   * Looks up the package only when SDK_INT is above 29. On older versions, or if the lookup fails,
   * it returns -1, which is below the threshold, so supported becomes false.
   */
  private fun fetchTtsVersionCode(): Long {
    var result = -1L
    if (Build.VERSION.SDK_INT > 29) {
      try {
        val packageInfo = context.packageManager.getPackageInfo("com.google.android.tts", 0)
        if (packageInfo != null) {
          result = PackageInfoCompat.getLongVersionCode(packageInfo)
        }
      } catch (e: Exception) {
        Log.e("SpeechRecognizer", "Failed to check SBG version code", e)
      }
    }
    return result
  }

  private fun logInferenceStats(
    inferenceInfo: Pair<zzaao, zzabm>,
    timeStarted: Long,
    inputAudioDurationMs: Int,
    inputBytes: Int,
    inputSampleRateHz: Int,
    responseCode: zzww?
  ) {
    // Latency is the time from startRecognition's call to completion. responseCode may be null.
    inferenceInfo.first.apply {
      zzc(SystemClock.elapsedRealtime() - timeStarted)
      zzb(inputAudioDurationMs)
      zza(responseCode)
    }
    val data = zzwy()
    val inferenceSummary = inferenceInfo.second
    // The inference log is finished first and then nested into the summary, together with the byte
    // count and sample rate.
    inferenceSummary.zzb(inferenceInfo.first.zze())
    inferenceSummary.zzc(inputBytes)
    inferenceSummary.zzd(inputSampleRateHz)
    data.zzd(inferenceSummary.zzf())
    mlKitStatsLogger.zza(
      zzadl.zzf(data),
      zzwx.SAPI_SPEECH_RECOGNITION_INFERENCE
    )
  }

  /**
   * Builds the single config message sent at the start of a session. Audio mode 1 selects
   * AMBIENT_ONESHOT and every other mode selects AMBIENT_CONTINUOUS. The request always uses the
   * locale tag and RECOGNIZER_MODE_ONDEVICE_ONLY.
   */
  private fun buildRecognitionRequest(
    request: SpeechRecognizerRequest
  ): zzcv {
    val requestBuilder = zzcw.zza(zzcv.zza())
    val configBuilder = zzco.zza()
    configBuilder.zza(buildClientInfo())
    configBuilder.zzb(
      if (request.audioSource.mode == 1)
        zzajb.AMBIENT_ONESHOT else zzajb.AMBIENT_CONTINUOUS
    )
    configBuilder.zzc(options.locale.toLanguageTag())
    configBuilder.zzd(zzl.RECOGNIZER_MODE_ONDEVICE_ONLY)

    val recognitionConfig = zzau.zza()
    val embeddedConfig = zzay.zza()
    // The embedded config always asks for OPTIMIZE_LATENCY and has zza set to true; the endpointer
    // config below likewise always has zza set to true.
    embeddedConfig.zzb(zzax.OPTIMIZE_LATENCY)
    embeddedConfig.zza(true)
    recognitionConfig.zzb(embeddedConfig.zzs() as zzay)

    val endpointerConfig = zzcd.zza()
    endpointerConfig.zza(true)
    recognitionConfig.zza(endpointerConfig.zzs() as zzcd)

    // The second-pass config is set to ALWAYS_ENFORCED only when advanced mode (1) is preferred.
    if (options.preferredModes.contains(1)) {
      val secondPassConfig = zzw.zza()
      secondPassConfig.zza(zzv.ALWAYS_ENFORCED)
      recognitionConfig.zze(secondPassConfig.zzs() as zzw)
    }
    val recognitionOptions = request.recognitionOptions
    // Word timing is requested only when the options enable it. startRecognition has already
    // rejected this for one-shot audio.
    if (recognitionOptions != null && recognitionOptions.enableWordTiming) {
      val wordTimingConfig = zzes.zza()
      wordTimingConfig.zza(true)
      recognitionConfig.zzc(wordTimingConfig.zzs() as zzes)
    }
    val mediaRequestConfig = zzdx.zza()
    mediaRequestConfig.zza(true)
    recognitionConfig.zzf(mediaRequestConfig.zzs() as zzdx)

    // For a PFD, the encoding, sample rate and channel count come from audioFormat, and zze is
    // true only for one-shot mode.
    if (request.audioSource.pfd != null) {
      // Audio read from a PFD needs its format described.
      val audioSource = request.audioSource
      val audioFormat = audioSource.audioFormat
      val audioConfig = zzaa.zza()
      audioConfig.zzd(false)
      audioConfig.zzc(audioFormat.encoding)
      audioConfig.zze(audioSource.mode == 1)
      audioConfig.zza(audioFormat.sampleRate)
      audioConfig.zzb(audioFormat.channelCount)
      recognitionConfig.zzd(audioConfig.zzs() as zzaa)
    }
    // Each nested builder is completed with zzs() and cast before it is attached to its parent.
    // The outer request is finished last.
    configBuilder.zze(recognitionConfig.zzs() as zzau)
    requestBuilder.zzb(configBuilder.zzs() as zzco)
    return requestBuilder.zza()
  }

  /**
   * Advanced mode adds a zzr entry with zza(0). The service reply goes through getFeatureStatus,
   * so the result is always 0 to 3.
   */
  private suspend fun fetchModelStatus(
    modelType: zzajb?
  ): Int {
    val requestBuilder = zzbn.zza()
    requestBuilder.zza(buildClientInfo())
    requestBuilder.zzb(modelType)
    if (options.preferredModes.contains(1)) {
      val advancedRequest = zzr.zza()
      advancedRequest.zza(0)
      requestBuilder.zzc(advancedRequest.zzs() as zzr)
    }
    return getFeatureStatus(
      speechClient.zza(requestBuilder.zzs() as zzbn, zzavw())
    )
  }

  /**
   * Generates a client info proto that can be used to identify the client.
   */
  private fun buildClientInfo(): zzai {
    // Identifies the caller by this app's package name and tags it MLKIT_SDK.
    val builder = zzai.zza()
    builder.zza(context.packageName)
    builder.zzb(zzah.MLKIT_SDK)
    return builder.zzs() as zzai
  }

  /**
   * CancellationException is rethrown so that cancelling download() still stops it. Any other
   * failure is logged and reported as not available.
   */
  private suspend fun checkModelAvailable(
    modelType: zzajb
  ): Boolean {
    return try {
      fetchModelStatus(modelType) == 3
    } catch (ce: CancellationException) {
      throw ce
    } catch (e: Exception) {
      Log.w(
        "SpeechRecognizer",
        "Failed to check availability for $modelType; requesting download.",
        e
      )
      false
    }
  }

  /**
   * Advanced mode sends a zzn entry with zza(0). Basic mode instead sends a language request
   * carrying the locale tag and the model type.
   */
  internal fun downloadModelFlow(
    modelType: zzajb
  ): Flow<DownloadStatus> {
    val requestBuilder = zzbt.zza()
    requestBuilder.zzc(buildClientInfo())
    requestBuilder.zza(modelType)
    requestBuilder.zzb(true)
    if (options.preferredModes.contains(1)) {
      val advancedRequest = zzn.zza()
      advancedRequest.zza(0)
      requestBuilder.zze(advancedRequest.zzs() as zzn)
    } else {
      val languageRequest = zzbh.zza()
      languageRequest.zza(options.locale.toLanguageTag())
      languageRequest.zzb(modelType)
      languageRequest.zzc(false)
      requestBuilder.zzd(languageRequest.zzs() as zzbh)
    }
    val responses = zzblq.zzb(
      speechClient.zzb(),
      zzaz.zzb(),
      requestBuilder.zzs() as zzbt,
      speechClient.zzc(),
      zzavw()
    )
    // Every failure reaches download()'s collector as a GenAiException; other exceptions are
    // wrapped with code 0.
    return responses.catch {
      throw it as? GenAiException ?: GenAiException(it.message, it, 0)
    }
  }

  internal fun isSupported(): Boolean = supported

  internal suspend fun isModelAvailable(modelType: zzajb): Boolean = checkModelAvailable(modelType)

  companion object {
    internal fun zza(recognizer: SpeechRecognizer, stop: suspend () -> Unit) {
      recognizer.stopCallback = stop
    }

    internal fun zzb(recognizer: SpeechRecognizer, request: SpeechRecognizerRequest): zzcv =
      recognizer.buildRecognitionRequest(request)

    /**
     * 1024 bytes, all zero, written once per warm-up.
     */
    private val silenceBuffer = ByteArray(1024)

    /**
     * Checks run in a fixed order: partial, final, audio level, error state, busy. The first match
     * wins, and anything else gives null.
     */
    private fun parseResponse(
      response: zzdt
    ): SpeechRecognizerResponse? {
      if (response.zzc()) {
        return SpeechRecognizerResponse.PartialTextResponse(response.zzd().zza())
      }
      if (response.zze()) {
        val finalEvent = response.zzf()
        return SpeechRecognizerResponse.FinalTextResponse(
          finalEvent.zza().firstOrNull() ?: "",
          finalEvent.zzc().mapNotNull {
            if (it.zza() > 0) {
              SpeechRecognizerResponse.WordTiming(it.zzc(0), it.zzd())
            } else {
              null
            }
          }
        )
      }

      if (response.zzg()) {
        return SpeechRecognizerResponse.AudioLevelResponse(response.zzh())
      }

      // The status code uses zze() - 1, while the name uses zze() itself. For example, zze() 9
      // gives status 9 and "ERROR_TYPE_SODA", zze() 12 gives status 27 and
      // "ERROR_TYPE_AICORE_APP_QUOTA", and zze() 7 gives status -107. Any value not in the table
      // gives status 0.
      if (response.zza().zzd() == 6) {
        val errorType = response.zza().zze() - 1
        val status = when (errorType) {
          8 -> 9
          9 -> 7
          11 -> 27
          6 -> -107
          else -> 0
        }
        val errorName = when (response.zza().zze()) {
          1 -> "ERROR_TYPE_UNKNOWN"
          2 -> "ERROR_TYPE_INVALID_REQUEST"
          3 -> "ERROR_TYPE_NO_SPEECH_DETECTED"
          4 -> "ERROR_TYPE_NETWORK"
          5 -> "ERROR_TYPE_INSUFFICIENT_PERMISSION"
          6 -> "ERROR_TYPE_MIC_BUSY"
          7 -> "ERROR_TYPE_AUDIO_BUFFER_OVERFLOW"
          8 -> "ERROR_TYPE_SODA"
          9 -> "ERROR_TYPE_RECOGNIZER_BUSY"
          10 -> "ERROR_TYPE_CANCELLED"
          11 -> "ERROR_TYPE_AICORE_NOT_ENABLED_RUNTIME_LIMITS"
          12 -> "ERROR_TYPE_AICORE_APP_QUOTA"
          13 -> "ERROR_TYPE_S3_ERROR"
          else -> "ERROR_TYPE_AICORE"
        }
        return SpeechRecognizerResponse.ErrorResponse(
          GenAiException(
            "Speech recognition engine is closed due to internal error: $errorName",
            null,
            status
          )
        )
      }

      // Reached only when no other case matched. It uses status 9, the same code that error type 8
      // maps to.
      if (response.zzi().zzc().zzc()) {
        // The recognition engine reports that it is busy.
        return SpeechRecognizerResponse.ErrorResponse(
          GenAiException(
            "Speech recognition engine is busy, please retry later",
            null,
            9
          )
        )
      }
      return null
    }

    // In advanced mode any listed model counts as a match.
    private fun matchesLocale(
      modelNames: List<String>,
      languageTag: String,
      isAdvancedModel: Boolean
    ): Boolean =
      modelNames.contains(languageTag) ||
        (isAdvancedModel && modelNames.isNotEmpty())
  }

}
