// Stand-in (stubs/): the data of a stats event of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzwy {
    var create: Any? = null
    var inference: Any? = null
    var close: Any? = null

    fun zzc(value: Any?) { create = value }
    fun zzd(value: Any?) { inference = value }
    fun zze(value: Any?) { close = value }
}
