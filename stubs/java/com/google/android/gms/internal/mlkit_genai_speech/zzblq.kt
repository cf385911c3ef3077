// Stand-in (stubs/): the streaming calls of the recognition service of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object zzblq {
    /** The recognition stream: it needs the service bound. */
    @JvmStatic
    fun zza(channel: zzavk, method: zzaz, requests: Flow<zzcv>, options: zzash, metadata: zzavw): Flow<zzdt> = flow {
        channel.bind()
        throw IllegalStateException("no reply from the recognition service to ${method.name}")
    }

    /** The download stream, as download states: it needs the service bound. */
    @JvmStatic
    fun zzb(channel: zzavk, method: zzaz, request: zzbt, options: zzash, metadata: zzavw): Flow<DownloadStatus> = flow {
        channel.bind()
        throw IllegalStateException("no reply from the recognition service to ${method.name}")
    }
}
