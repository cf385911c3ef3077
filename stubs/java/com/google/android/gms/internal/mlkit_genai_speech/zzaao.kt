// Stand-in (stubs/): the inference log of the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzaao {
    private var latencyMs = 0L
    private var audioMs = 0
    private var code: zzww? = null

    fun zzc(value: Long) { latencyMs = value }
    fun zzb(value: Int) { audioMs = value }
    fun zza(value: zzww?) { code = value }
    fun zze(): String = "latency=${latencyMs}ms audio=${audioMs}ms code=$code"
}
