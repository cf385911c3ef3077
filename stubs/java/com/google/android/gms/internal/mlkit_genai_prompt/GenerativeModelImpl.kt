// Stand-in (stubs/): the prompt SDK's model client, which the tree lacks; written from its callers
// (Generation, the session cache lambdas). It runs through the tree's BaseGenAiEngine over the
// stand-in engine: with no model service on this host, status is 0 (unavailable), a download ends
// in DownloadFailed and an answer throws the engine's GenAiException.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import com.google.mlkit.genai.prompt.GenerativeModel
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class GenerativeModelImpl(private val config: GenerationConfig) : GenerativeModel {
    private val engine = object : BaseGenAiEngine(null, 1, -1, EventLogger("genai-prompt")) {
        override fun zze(aiCoreClient: zzed, aiFeature: zzel): zzek =
            zzjg.create(zzjj.zzd(aiCoreClient).apply { zzc(aiFeature) })
    }

    val sessionCacheManager: zzaga by lazy { zzaga.zza.zza(null) }

    override suspend fun checkStatus(): Int = engine.checkFeatureStatus()

    override fun download(): Flow<DownloadStatus> = flow {
        try {
            engine.download(null)
            emit(DownloadStatus.DownloadCompleted)
        } catch (e: GenAiException) {
            emit(DownloadStatus.DownloadFailed(e))
        }
    }

    override suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse =
        generateContentDirect(request)

    override fun generateContentStream(request: GenerateContentRequest): Flow<GenerateContentResponse> = flow {
        emit(generateContentDirect(request))
    }

    suspend fun getBaseModelName(): String = engine.getBaseModelName()

    suspend fun getTokenLimit(): Int = engine.getTokenCapacity()

    suspend fun generateContentDirect(request: GenerateContentRequest): GenerateContentResponse {
        val wrapper = RequestWrapper(request, null, request.zzb())
        val result = engine.runInference(zzacv.zzg(wrapper, null, null), null) as zzja
        return zzacv.zzf(result, 0)
    }

    suspend fun generateCachedDirect(
        request: GenerateContentRequest,
        sessionId: String,
        modelName: String,
        metadata: zzafh,
        transcript: List<Content>,
        cacheEntry: PromptCacheKey,
        callback: StreamingCallback?,
        responseType: KClass<out Any>,
        streamed: Boolean,
    ): Any? = generateContentDirect(request)

    suspend fun generateRemoteDirect(
        request: GenerateContentRequest,
        sessionId: String,
        modelName: String,
        transcript: List<Content>,
        cacheEntry: PromptCacheKey,
        callback: StreamingCallback?,
        responseType: KClass<out Any>,
        streamed: Boolean,
    ): Any? = generateContentDirect(request)

    override fun close() {
        engine.close()
    }

    companion object {
        @JvmField
        val appContextLazy: Lazy<Context> = lazy { MlKitContext.getInstance().applicationContext }
    }
}

/** The session cache under the names the session lambdas call. */
suspend fun zzaga.getCacheMetadata(context: Context, sessionId: String, modelName: String): zzafh? =
    `access$4000`(context, sessionId, modelName)

suspend fun zzaga.clearSession(context: Context, sessionId: String): Boolean = zzi(context, sessionId)

suspend fun zzaga.deleteCache(context: Context, sessionId: String, modelName: String) =
    `access$4400`(context, sessionId, modelName)

/** Request mapping under the names the cache code calls (zzacv holds the work). */
object PromptRequestMapper {
    @JvmStatic fun buildSortedTools(request: GenerateContentRequest): List<zzkj> = zzacv.zzb(request)

    @JvmStatic
    fun shouldUsePrefixCache(prefix: com.google.mlkit.genai.prompt.PromptPrefix, hasTools: Boolean, hasSystemInstruction: Boolean) =
        zzacv.zzd(prefix, hasTools, hasSystemInstruction)
}

/** Cache keys under the names the cache code calls (zzaey holds the work). */
object PromptPrefixUtils {
    @JvmStatic
    fun staticPrefixKey(systemInstruction: String?, tools: List<zzkj>, textPrefix: String): String =
        zzaga.zza.zzh(systemInstruction, tools, textPrefix)
}
