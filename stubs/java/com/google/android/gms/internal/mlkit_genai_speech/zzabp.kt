// Stand-in (stubs/): the builder of the recognizer config named in the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzabp {
    private var locale: String? = null
    private var modes: List<zzabq> = emptyList()

    fun zza(value: String?) { locale = value }
    fun zzb(value: List<zzabq>) { modes = value }
    fun zzc(): zzabr = zzabr(locale, modes)
}
