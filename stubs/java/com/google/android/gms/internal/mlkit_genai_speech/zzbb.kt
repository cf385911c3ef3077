// Stand-in (stubs/): the client of the recognition service of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzbb(private val channel: zzavk, private val options: zzash) {
    fun zzb(): zzavk = channel
    fun zzc(): zzash = options

    /** The model status call: it needs the service bound. */
    suspend fun zza(request: zzbn, metadata: zzavw): zzbr {
        channel.bind()
        throw IllegalStateException("no reply from the recognition service")
    }
}
