// Stand-in (stubs/): the methods of the recognition service of the speech SDK, not in the tree; written from its callers.
package com.google.android.gms.internal.mlkit_genai_speech

class zzaz private constructor(val name: String) {
    companion object {
        @JvmStatic fun zzc() = zzaz("Recognize")
        @JvmStatic fun zzb() = zzaz("DownloadModel")
    }
}
