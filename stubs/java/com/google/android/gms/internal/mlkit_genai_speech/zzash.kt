// Stand-in (stubs/): the default call options of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzash private constructor() {
    companion object {
        @JvmField val zza = zzash()
    }
}
