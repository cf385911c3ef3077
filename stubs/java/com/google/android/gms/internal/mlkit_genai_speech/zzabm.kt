// Stand-in (stubs/): the inference summary of the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzabm {
    private var config: zzabr? = null
    private var source: zzabn? = null
    private var inference: String? = null
    private var bytes = 0
    private var sampleRate = 0

    fun zza(value: zzabr) { config = value }
    fun zze(value: zzabn) { source = value }
    fun zzb(value: String) { inference = value }
    fun zzc(value: Int) { bytes = value }
    fun zzd(value: Int) { sampleRate = value }
    fun zzf(): String = "inference $config $source $inference bytes=$bytes rate=$sampleRate"
}
