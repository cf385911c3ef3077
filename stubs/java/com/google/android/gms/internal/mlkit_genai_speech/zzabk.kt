// Stand-in (stubs/): the create event of the stats of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzabk {
    private var config: zzabr? = null

    fun zza(value: zzabr) { config = value }
    fun zzb(): String = "create $config"
}
