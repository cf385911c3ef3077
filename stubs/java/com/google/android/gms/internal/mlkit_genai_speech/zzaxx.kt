// Stand-in (stubs/): the channel's binding flags of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

data class zzaxx(val allowBackground: Boolean, val allowActivityStarts: Boolean) {
    fun zzb(): Builder = Builder(this)

    class Builder(from: zzaxx) {
        private var c = from.allowBackground
        private var a = from.allowActivityStarts

        fun zzc(value: Boolean) { c = value }
        fun zza(value: Boolean) { a = value }
        fun zzd(): zzaxx = zzaxx(c, a)
    }

    companion object {
        @JvmField val zza = zzaxx(false, false)
    }
}
