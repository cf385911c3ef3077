// Stand-in (stubs/): the stats logger factory of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

object zzads {
    @JvmStatic fun zza(feature: String): zzadk = zzadk(feature)
}
