// Stand-in (stubs/): the recognition request builder of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzcw private constructor(private val builder: zzci) {
    fun zzb(value: zzco) { builder.zza(value) }
    fun zza(): zzcv = builder.zzs() as zzcv

    companion object {
        @JvmStatic fun zza(builder: zzci) = zzcw(builder)
    }
}
