// Stand-in (stubs/): a stats event of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzadl private constructor(val data: zzwy, val count: Int) {
    override fun toString() = listOfNotNull(data.create, data.inference, data.close).joinToString()

    companion object {
        @JvmStatic fun zzg(data: zzwy, count: Int) = zzadl(data, count)
        @JvmStatic fun zzf(data: zzwy) = zzadl(data, 1)
    }
}
