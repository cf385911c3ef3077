// Stand-in (stubs/): the prompt SDK's inference engine over the on-device model service (AICore),
// which the tree lacks; written from its callers. AICore is a device service this host does not
// have: binding to it fails the way the SDK reports it, with a GenAiException, so status checks
// give 0 (unavailable), downloads fail and inferences throw.
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.content.Intent
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentResponse
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** The on-device model service's client. */
class zzed(private val context: Context?) {
    /** Binds the service: it must be installed on the device. */
    fun bind() {
        val found = context?.packageManager?.resolveService(Intent(ACTION).setPackage(PACKAGE), 0)
        if (found == null) throw GenAiException("AICore is not available on this device", null, NOT_AVAILABLE)
    }

    companion object {
        const val PACKAGE = "com.google.android.aicore"
        const val ACTION = "com.google.android.aicore.service.BIND"
        /** The SDK's code for a model service that cannot be reached. */
        const val NOT_AVAILABLE = -101
    }
}

/** A model feature the service runs. */
class zzel(val id: Int) {
    companion object {
        @JvmField val zza = zzel(0)
    }
}

/** A feature's inference client: runs a request through the service. */
class zzek(private val client: zzed, val feature: zzel) {
    fun zza(request: Any): zzja {
        client.bind()
        throw GenAiException("AICore gave no result", null, zzed.NOT_AVAILABLE)
    }
}

/** The options of a feature's inference client. */
class zzjj private constructor(val client: zzed) {
    var feature: zzel = zzel.zza

    fun zzc(value: zzel) { feature = value }
    fun zzd(): zzjj = this

    companion object {
        @JvmStatic fun zzd(client: zzed) = zzjj(client)
    }
}

/** Makes a feature's inference client. */
object zzjg {
    @JvmStatic fun create(options: zzjj) = zzek(options.client, options.feature)
    @JvmStatic fun zzA(options: zzjj) = zzek(options.client, options.feature)
}

/** The engine's event logger (EventLogger is its other name). */
class zzbbn(val library: String)

typealias EventLogger = zzbbn

/** The token counts of a request. */
class TokenInfo(val tokenCount: Int, val tokenLimit: Int)

/** What the service reports with a result. */
class AiCoreResult(val usageMetadata: com.google.mlkit.genai.prompt.UsageMetadata?)

/** A settable future of a cache write (zza makes one). */
class zzro<T> private constructor(private val future: SettableFuture<T>) : ListenableFuture<T> by future {
    /** Fails the write. */
    fun zzi(e: Throwable) { future.setException(e) }

    /** Ends the write: done when error is null. */
    @Suppress("UNCHECKED_CAST")
    fun zzh(error: Throwable?) {
        if (error == null) future.set(true as T) else future.setException(error)
    }

    companion object {
        @JvmStatic fun <T> zza(): zzro<T> = zzro(SettableFuture.create())
    }
}

/** Ends a pending cache write from the service's callback. */
class zzage(private val pending: zzro<Boolean>) : (Throwable?) -> Unit {
    override fun invoke(error: Throwable?) = pending.zzh(error)
}

/** The answer that came with a failed cache write. */
class zzagd(val response: GenerateContentResponse) : RuntimeException("cache write failed")

/** A request's prefix parameters and its pending cache write. */
class zzagf(private val parameters: PrefixParameters, private val pending: zzro<Boolean>?) {
    fun zza(): PrefixParameters = parameters
    fun zzb(): zzro<Boolean>? = pending
}

typealias zzagl = PrefixParameters

fun zzagl.zza(): List<zzip> = prefixMessages
fun zzagl.zzb() = fileDescriptorToWrite

/** The engine (BaseEngine is its other name): status, download and inference go to the service. */
abstract class zzbck(
    executor: ExecutorService?,
    private val runnerMemPoolSize: Int,
    private val startMethodId: Int,
    private val eventLogger: zzbbn,
) : AutoCloseable {
    val workerExecutor: ExecutorService = executor ?: Executors.newSingleThreadExecutor()
    private val client = zzed(runCatching { MlKitContext.getInstance().applicationContext }.getOrNull())

    fun zzv(): ExecutorService = workerExecutor

    /** The feature's inference client over the service. */
    abstract fun zze(aiCoreClient: zzed, aiFeature: zzel): zzek

    open fun zzg(requestWrapper: RequestWrapper, callback: StreamingCallback?): Any =
        zzacv.zzg(requestWrapper, callback, null)

    open fun zzg(request: Any, callback: StreamingCallback): Any = request

    open fun zzh(request: RequestWrapper, aicoreResult: zzja): GenerateContentResponse = zzacv.zzf(aicoreResult, 0)

    open fun zzh(request: Any, result: Any): Any = result

    open fun zzi(aicoreResult: zzja): GenerateContentResponse = zzacv.zzf(aicoreResult, 0)

    open fun zzi(result: Any): Any = result

    /** The feature's status: it needs the service. */
    open suspend fun zzb(): Int {
        client.bind()
        return 0
    }

    /** Runs one request through the service. */
    suspend fun zzS(request: Any, callback: StreamingCallback?): GenerateContentResponse {
        val inference = zze(client, zzel.zza)
        if (request is RequestWrapper) return zzh(request, inference.zza(zzg(request, callback)))
        return zzi(inference.zza(zzg(request, callback ?: NO_CALLBACK)))
    }

    private fun <T> call(block: () -> T): ListenableFuture<T> =
        try {
            Futures.immediateFuture(block())
        } catch (e: GenAiException) {
            Futures.immediateFailedFuture(e)
        }

    fun getBaseModelNameInternal(): ListenableFuture<String> = call { client.bind(); "" }

    fun runInferenceInternal(request: Any?, callback: StreamingCallback?): ListenableFuture<zzja> =
        call { zze(client, zzel.zza).zza(request ?: Unit) }

    fun downloadFeatureInternal(callback: DownloadCallback?): ListenableFuture<Unit> = call { client.bind() }

    fun prepareInferenceEngineInternal(): ListenableFuture<Unit> = call { client.bind() }

    fun getTokenInfoInternal(request: Any?): ListenableFuture<TokenInfo> = call { client.bind(); TokenInfo(0, 0) }

    fun getTokenCapacityInternal(): ListenableFuture<Int> = call { client.bind(); 0 }

    fun checkFeatureStatusInternal(): ListenableFuture<Int> = call { client.bind(); 0 }

    override fun close() {
        workerExecutor.shutdown()
    }

    private companion object {
        val NO_CALLBACK = object : StreamingCallback {
            override fun onNewText(additionalText: String) {}
        }
    }
}

typealias BaseEngine = zzbck
