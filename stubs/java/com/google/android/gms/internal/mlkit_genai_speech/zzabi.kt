// Stand-in (stubs/): the close event of the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzabi {
    private var config: zzabr? = null

    fun zza(value: zzabr) { config = value }
    fun zzb(): String = "close $config"
}
