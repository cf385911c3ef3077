// Stand-in (stubs/): the channel's inbound parcel policy of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzaya private constructor() {
    companion object {
        @JvmField val zza = zzaya()
    }
}
