// Stand-in (stubs/): the metadata keys of a recognition call of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzbd private constructor(private val name: String) {
    fun zza(): String = name

    companion object {
        @JvmField val zza = zzbd("audio-pfd")
        @JvmStatic fun zza() = zzbd("attribution-source")
    }
}
